/*
 * Drives GameScreen through its public fields and key events to check the map objects of rooms 0
 * and 1 from start to finish. Each test starts from a fresh GameScreen with every enemy switched
 * off and no message. It then moves the player with walkTo or by setting posX and posY, presses
 * keys through confirm, and reads prompt, message, flags, roomId and the sprites array. Positions
 * carry 8 fractional bits, so the pixel x is posX >> 8 and a pixel is stored as x << 8. Reloading
 * a room with loadRoom shows which objects stay put away.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Map objects of rooms 0 and 1: the player walks into each, confirms where it asks, and its result follows. */
public class ObjectsTest {
   static final int CONFIRM = 16416;
   GameScreen game;

   @Before
   public void start() {
      this.game = new GameScreen();
      this.calm();
   }

   /**
    * Switches off every enemy and clears the message, so only the object under test can change
    * health, prompt or message.
    */
   private void calm() {
      for (int i = 0; i < this.game.enemies.length; i++) {
         this.game.enemies[i].active = false;
      }
      this.game.message = null;
   }

   private void ticks(int n) {
      while (--n >= 0) {
         this.game.tick();
      }
   }

   /**
    * Holds key 13 when the target lies to the right and 12 otherwise, so a player at pixel 40
    * walking to 64 presses 13. It ticks until the player is within 2 pixels of x or 400 ticks have
    * passed, and the 2 ticks after the release let prompt and message settle at the new spot.
    */
   private void walkTo(int x) {
      int key = this.game.player.posX >> 8 < x ? 13 : 12;
      this.game.keyPressed(key);
      for (int i = 0; i < 400 && Math.abs((this.game.player.posX >> 8) - x) > 2; i++) {
         this.game.tick();
      }
      this.game.keyReleased(key);
      this.ticks(2);
   }

   /**
    * Presses 14 and 5 together for one tick, then releases both, so the following confirm presses
    * them again.
    */
   private void confirm() {
      this.game.keyPressed(14);
      this.game.keyPressed(5);
      this.game.tick();
      this.game.keyReleased(14);
      this.game.keyReleased(5);
   }

   /**
    * calm runs again after the load, so the room starts with no active enemy and no message
    * whatever the load set.
    */
   private void enterRoom1() {
      this.game.loadRoom(1, 0);
      this.calm();
      this.ticks(2);
   }

   @Test
   public void triggerShowsItsHintOnceAndActsWhileItsCodeIsLocked() {
      this.walkTo(64);
      assertEquals("Hint: 1 and 3 jump sideways", this.game.prompt);
      this.walkTo(110);
      assertEquals("the hint stays long enough to read", "Hint: 1 and 3 jump sideways", this.game.prompt);
      // Reloading room 0 leaves sprite slot 0 inactive, so the hint does not appear a second time.
      this.game.loadRoom(0, -1);
      assertFalse("shown once", this.game.sprites[0].active);
      this.enterRoom1();
      // With health 1 and the player at pixel (300, 79), 30 ticks must bring health back up to
      // maxHealth.
      this.game.player.health = 1;
      this.game.player.posX = 300 << 8;
      this.game.player.posY = 79 << 8;
      this.ticks(30);
      assertEquals("You feel restored", this.game.message);
      assertEquals(this.game.player.maxHealth, this.game.player.health);
   }

   @Test
   public void inertObjectIsPutAwayAtOnce() {
      this.game.loadRoom(1, 0);
      // Sprite slot 5, of type 5, is already inactive straight after the load, before any tick.
      assertEquals(5, this.game.sprites[5].type);
      assertFalse(this.game.sprites[5].active);
   }

   @Test
   public void doorOpensLeadsToTheNextRoomAndBack() {
      this.walkTo(616);
      assertEquals("5: open the door", this.game.prompt);
      this.confirm();
      this.ticks(14);
      assertEquals("5: go through", this.game.prompt);
      this.confirm();
      this.ticks(1);
      assertEquals(1, this.game.roomId);
      // Arriving in room 1, the player stands at pixel 24, the door back to room 0. Walking out to
      // 60 and back to 24 brings him to that door again before he confirms.
      assertEquals("at the door back to room 0", 24, this.game.player.posX >> 8);
      assertNull("no prompt where he arrives", this.game.prompt);
      this.walkTo(60);
      this.walkTo(24);
      this.confirm();
      this.ticks(14);
      this.confirm();
      this.ticks(1);
      assertEquals(0, this.game.roomId);
      assertEquals(616, this.game.player.posX >> 8);
      // After the return trip, sprite 8 still holds state 2.
      assertEquals("the door stays open", 2, this.game.sprites[8].state);
   }

   @Test
   public void counterShowsTheItems() {
      this.walkTo(420);
      HeroController counter = (HeroController) this.game.sprites[5];
      assertEquals("5: look at the items", this.game.prompt);
      // A part whose slot 5 is -1 is hidden, as RulesTest checks once an action plays out. Here
      // parts 2 and 4 must be visible.
      assertTrue("the items picked up on the way show", counter.parts[2][5] != -1 && counter.parts[4][5] != -1);
      this.confirm();
      assertEquals("Your items", this.game.message);
      assertTrue(this.game.itemsShown);
      // Key 11 closes the list, which is checked after one tick.
      this.game.keyPressed(11);
      this.ticks(1);
      assertFalse("another key closes the list", this.game.itemsShown);
   }

   @Test
   public void giverGivesOnTouchThenOnTheConfirmKey() {
      this.walkTo(540);
      assertEquals("Take this, traveller", this.game.message);
      // 1 << 12 is 4096, the flag bit for item 12. Touching the giver sets it without any key.
      assertTrue("item 12", (this.game.flags & 1 << 12) != 0);
      this.ticks(2);
      assertEquals("5: talk", this.game.prompt);
      this.confirm();
      assertTrue("an energy potion", (this.game.flags & 1 << 3) != 0);
   }

   @Test
   public void chestOpensGivesItsItemAndStaysOpened() {
      this.walkTo(580);
      // The 40 ticks after arriving let the chest open before its message and item 0 (flag bit 1)
      // are checked.
      this.ticks(40);
      assertEquals("You found something", this.game.message);
      assertTrue("item 0", (this.game.flags & 1) != 0);
      this.game.loadRoom(0, -1);
      assertFalse(this.game.sprites[7].active);
   }

   @Test
   public void switchOpensTheLockedDoor() {
      this.enterRoom1();
      this.game.player.posX = 440 << 8;
      // 30 ticks at pixel 440 come before the walk to the switch at 480. After it is pressed, the
      // door at 612 offers to open.
      this.ticks(30);
      this.walkTo(480);
      assertEquals("5: press the switch", this.game.prompt);
      this.confirm();
      assertEquals("Something opened far away", this.game.message);
      this.walkTo(612);
      assertEquals("5: open the door", this.game.prompt);
   }

   @Test
   public void placedItemIsTakenOnce() {
      this.walkTo(104);
      assertTrue("item 5", (this.game.flags & 1 << 5) != 0);
      this.game.loadRoom(0, -1);
      // Reloading room 0 leaves sprite slot 1 inactive, so the taken item does not come back.
      assertFalse(this.game.sprites[1].active);
   }
}
