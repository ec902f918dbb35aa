/*
 * Each test starts MIDletSM in the emulator through Host, takes its current canvas and game, then
 * pauses it. After that, frames run only when canvas.step() is called. hold turns a game action
 * into the device key code, sends the press and release through the emulator's display access, and
 * syncs the event thread both times.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start, the camera and the web link, through MIDletSM and its canvas in MicroEmulator. */
public class GameTest {
   MIDletSM midlet;
   BaseCanvas canvas;
   GameScreen game;

   @Before
   public void start() {
      this.midlet = Host.start();
      this.canvas = Host.canvas(this.midlet);
      this.game = this.canvas.game;
      // Pausing ends the game loop, so only the test advances frames and each step() runs exactly
      // one.
      Host.pause(this.midlet);
   }

   @After
   public void stop() {
      Host.stop();
   }

   void hold(int gameAction, int frames) {
      int key = this.canvas.getKeyCode(gameAction);
      Host.display(this.midlet).keyPressed(key);
      // The sync lets the event thread deliver the press before any step runs.
      Host.sync(this.midlet);
      for (int i = 0; i < frames; i++) {
         this.canvas.step();
      }
      Host.display(this.midlet).keyReleased(key);
      Host.sync(this.midlet);
   }

   @Test
   public void startShowsTheFirstRoomAndTheHud() {
      assertNull(this.game.message);
      assertEquals(0, this.game.roomId);
      assertTrue(this.game.enemies.length > 0);
      assertTrue(this.game.sprites.length > this.game.enemies.length);
      this.canvas.step();
      assertEquals(GameScreen.BAR_WIDTH, this.game.hudHealth);
      assertEquals(GameScreen.BAR_WIDTH, this.game.hudEnergy);
      assertEquals(1, this.game.levelDigits[0]);
      // Layer 0 on the player's first part means it is shown.
      assertEquals(0, this.game.player.parts[0][5]);
      int x = this.game.player.posX;
      this.hold(Canvas.RIGHT, 20);
      assertTrue("the arrow key moves the player", this.game.player.posX > x);
   }

   @Test
   public void cameraFollowsThePlayerToTheMapsEdgeAndShakes() {
      TiledCamera camera = this.game.camera;
      for (int i = 0; i < this.game.enemies.length; i++) {
         this.game.enemies[i].active = false; // a walker's hit turns the hero, and the look-ahead with him
      }
      assertEquals(0, camera.x);
      this.hold(Canvas.RIGHT, 400);
      // camera.x is a non-positive offset. At the right edge it equals the view width minus the
      // map width.
      assertEquals("stops at the map's right edge", camera.viewWidth - camera.mapPixelWidth, camera.x);
      // The player's screen x is its map pixel x plus the camera offset.
      int screenX = (this.game.player.posX >> 8) + camera.x;
      assertTrue(screenX > 0 && screenX < camera.viewWidth);
      assertTrue("far layers move less", camera.parts[0][1] > camera.parts[2][1]);
      assertTrue("looks ahead", camera.offsetX > 0);
      for (int i = 0; i < 20; i++) {
         this.canvas.step();
      }
      int y = camera.y;
      camera.triggerJitter(0);
      this.canvas.step();
      assertTrue("shakes", camera.y != y);
   }

   @Test
   public void webLinkReachesPlatformRequestAndTheGameGoesOn() throws InterruptedException {
      Host.display(this.midlet).commandAction(this.canvas.web, this.canvas);
      Host.sync(this.midlet);
      // Waits up to 200 × 10 ms for the canvas to finish its platformRequest call.
      for (int i = 0; i < 200 && this.canvas.requesting; i++) {
         Thread.sleep(10);
      }
      // The one recorded URL is the Web-URL property that Host loads from MIDletSM.jad.
      assertEquals("[http://localhost:8080/]", Host.requests.toString());
      assertFalse(this.canvas.requesting);
      int frame = this.game.frame;
      this.canvas.step();
      assertEquals(frame + 1, this.game.frame);
   }

   /**
    * Paints the canvas into an off-screen image of the same size and returns its pixels row by
    * row.
    */
   int[] picture() {
      int w = this.canvas.getWidth(), h = this.canvas.getHeight();
      Image image = Image.createImage(w, h);
      this.canvas.paint(image.getGraphics());
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      return rgb;
   }

   @Test
   public void aFallenWalkerLeavesNothingDrawn() {
      Enemy2 walker = this.game.enemies[0];
      this.game.player.posX = 200 << 8;
      // The player is moved off to x 200 before the walker is knocked out with a hit far above its
      // health.
      walker.takeHit(9999, 1, 2, true, true);
      for (int i = 0; i < 200 && walker.active; i++) {
         this.canvas.step();
      }
      int[] fallen = this.picture();
      // If nothing changes once the walker's parts are removed, those parts drew nothing after it
      // fell.
      walker.parts = null;
      assertArrayEquals(this.picture(), fallen);
   }
}
