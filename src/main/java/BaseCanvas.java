/*
 * Runs the game on its own thread, turns key events into GameScreen's key bits, and draws
 * GameScreen's state each frame. run repeats step (one GameScreen.tick plus any tone it asked
 * for), a synchronous repaint, and a sleep that fills out the frame plus any pause the game
 * requested. The Web command sets requesting and starts PlatformRequestThread; step then does
 * nothing until finishRequest clears the flag. paint draws back to front: background layers,
 * tiles, layer-0 parts, layer-1 parts, popups, the HUD, and a white flash over everything.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The canvas: runs the game loop, turns key events into the game's key bits and paints the room
 * (background layers, tiles, every shown part, popups, the HUD and messages). Pictures are blank
 * rectangles in each animation set's colour until the art is there.
 */
public final class BaseCanvas extends Canvas implements Runnable, CommandListener {
   public static final long FRAME_MS = 60;
   public final String url;
   public final GameScreen game;
   final Command web = new Command("Web", Command.SCREEN, 1);
   private final Command exit = new Command("Exit", Command.EXIT, 2);
   /**
    * The thread that owns the loop. stop sets it to null, and run then exits after its current
    * frame. start makes a thread only when none is set.
    */
   private volatile Thread loop;
   /**
    * Written by commandAction and finishRequest and read by the loop thread every frame, hence
    * volatile.
    */
   volatile boolean requesting;

   public BaseCanvas(String url) {
      this.url = url;
      this.game = new GameScreen();
      this.addCommand(this.exit);
      if (url != null) {
         this.addCommand(this.web);
      }
      this.setCommandListener(this);
   }

   public synchronized void start() {
      if (this.loop == null) {
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   public synchronized void stop() {
      this.loop = null;
   }

   public void run() {
      // Because of this identity check, a thread left over from before a stop/start pair quits
      // once loop points at the new thread, so only one thread keeps ticking.
      while (this.loop == Thread.currentThread()) {
         long begin = System.currentTimeMillis();
         this.step();
         this.repaint();
         this.serviceRepaints();
         // The frame's own time is subtracted from the budget. Example: a frame that took 25 ms
         // with pauseMs 0 sleeps 35 ms; with pauseMs 200 it sleeps 235 ms. pauseMs is reset so
         // each pause applies once.
         long wait = FRAME_MS + this.game.pauseMs - (System.currentTimeMillis() - begin);
         this.game.pauseMs = 0;
         try {
            // Sleeps at least 1 ms even when the frame overran, so other threads still get to run.
            Thread.sleep(wait > 1 ? wait : 1);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /** One frame of the game, unless a web request holds it. */
   public void step() {
      if (this.requesting) {
         return;
      }
      this.game.tick();
      // A sound of 0 or more is a pending request. It plays as the tone 60 + sound for 60 ms at
      // volume 40 and is then reset to -1, so each request sounds only once.
      if (this.game.sound >= 0) {
         try {
            Manager.playTone(60 + this.game.sound, 60, 40);
         } catch (Exception e) {
            this.game.sound = -1;
         }
         this.game.sound = -1;
      }
   }

   public void commandAction(Command c, Displayable d) {
      if (c == this.web) {
         this.requesting = true;
         new PlatformRequestThread(this).start();
      } else {
         // Any command other than Web, which here can only be Exit, ends the MIDlet.
         MIDletSM.midlet.notifyDestroyed();
      }
   }

   /** The web request is over: the game goes on. */
   public void finishRequest() {
      this.requesting = false;
   }

   /** Key bits: 0-9 the number keys, 10 up, 11 down, 12 left, 13 right, 14 fire. */
   public int keyBit(int keyCode) {
      // Number keys map by their offset from KEY_NUM0, so KEY_NUM5 gives 5. Other keys go through
      // getGameAction, and a key with no mapping gives -1, which keyPressed and keyReleased
      // ignore.
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return keyCode - KEY_NUM0;
      }
      switch (this.getGameAction(keyCode)) {
      case UP:
         return 10;
      case DOWN:
         return 11;
      case LEFT:
         return 12;
      case RIGHT:
         return 13;
      case FIRE:
         return 14;
      }
      return -1;
   }

   protected void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      if (bit >= 0) {
         this.game.keyPressed(bit);
      }
   }

   protected void keyReleased(int keyCode) {
      int bit = this.keyBit(keyCode);
      if (bit >= 0) {
         this.game.keyReleased(bit);
      }
   }

   protected void paint(Graphics g) {
      GameScreen game = this.game;
      TiledCamera camera = game.camera;
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(0x102030);
      g.fillRect(0, 0, width, height);
      // Each row is a background layer: [0] set, [1] horizontal scroll, [2] y, [3] frame, and [5]
      // set to -1 for a hidden layer. The frame's width is the span it repeats at.
      short[][] layers = camera.parts;
      for (int i = 0; i < layers.length; i++) {
         Animation set = game.spriteSets[layers[i][0]];
         short[] picture = set == null || layers[i][5] == -1 ? null : set.frames[layers[i][3]];
         // A positive span keeps the modulo below from dividing by zero and makes the loop move
         // forward.
         if (picture != null && picture.length > 0 && picture[2] > picture[0]) {
            g.setColor(set.color);
            int span = picture[2] - picture[0];
            // The first copy starts one span left of scroll % span, so the left edge is covered.
            // Example: scroll -70 and span 32 give -6 - 32 = -38, so copies sit at -38, -6, 26 and
            // so on, each inset 1 px per side.
            for (int x = layers[i][1] % span - span; x < width; x += span) {
               g.fillRect(x + picture[0] + 1, layers[i][2] + camera.y + picture[1], span - 2, picture[3] - picture[1]);
            }
         }
      }
      this.paintTiles(g, camera, width, height);
      // Two passes, so every layer-1 part covers every layer-0 part whatever the sprite order. The
      // player's parts are drawn only while tint is nonzero.
      for (int layer = 0; layer <= 1; layer++) {
         for (int i = 0; i < game.sprites.length; i++) {
            Sprite s = game.sprites[i];
            // what its own code has removed is not drawn until it comes back
            if (!s.active) {
               continue;
            }
            // map objects without parts show their own frame; trigger zones (type 1) are not drawn
            if (layer == 0 && s instanceof HeroController && s.parts == null && s.type != 1) {
               // Positions are 8.8 fixed point: >> 8 gives pixels, and the camera offset turns
               // world pixels into screen pixels.
               this.paintFrame(g, s.animation, s.frameNo, (s.posX >> 8) + camera.x, (s.posY >> 8) + camera.y, s.facing);
            }
            this.paintParts(g, s.parts, layer);
         }
         this.paintParts(g, game.spawner.parts, layer);
         if (game.tint != 0) {
            this.paintParts(g, game.player.parts, layer);
         }
      }
      // A popup is shown while [1] (ticks left) is above 0. It shows set 48's frame [0] when [0]
      // is 0 or more, then the value [4] 12 px further right when [4] is 0 or more.
      Animation icons = game.spriteSets[48];
      for (int i = 0; i < game.popups.length; i++) {
         int[] popup = game.popups[i];
         if (popup[1] > 0) {
            int x = popup[2] + camera.x;
            int y = popup[3] + camera.y;
            if (popup[0] >= 0 && icons != null) {
               this.paintFrame(g, icons, popup[0], x, y, 0);
               x += 12;
            }
            if (popup[4] >= 0) {
               g.setColor(0xffffff);
               g.drawString(String.valueOf(popup[4]), x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
         }
      }
      this.paintHud(g, game, width, height);
      if (game.flash > 0) {
         g.setColor(0xffffff);
         g.fillRect(0, 0, width, height);
      }
   }

   private void paintTiles(Graphics g, TiledCamera camera, int width, int height) {
      int size = camera.tileSize;
      // The start row -camera.y / size is the first row that reaches the screen. Example: camera.y
      // -50 with size 16 starts at row 3, drawn at y -2. Tile 1 is a 4 px ledge, 4 a bordered
      // block, 5 a slope high on the right and 6 a slope high on the left; other codes draw
      // nothing.
      for (int row = -camera.y / size; row * size + camera.y < height; row++) {
         for (int col = -camera.x / size; col * size + camera.x < width; col++) {
            int x = col * size + camera.x;
            int y = row * size + camera.y;
            switch (camera.tileAt(col, row)) {
            case 1:
               g.setColor(0x8a6a3a);
               g.fillRect(x, y, size, 4);
               break;
            case 4:
               g.setColor(0x606878);
               g.fillRect(x, y, size, size);
               g.setColor(0x404858);
               g.drawRect(x, y, size - 1, size - 1);
               break;
            case 5:
               g.setColor(0x606878);
               g.fillTriangle(x, y + size, x + size, y + size, x + size, y);
               break;
            case 6:
               g.setColor(0x606878);
               g.fillTriangle(x, y, x, y + size, x + size, y + size);
               break;
            }
         }
      }
   }

   private void paintParts(Graphics g, short[][] parts, int layer) {
      if (parts == null) {
         return;
      }
      TiledCamera camera = this.game.camera;
      for (int i = 0; i < parts.length; i++) {
         short[] p = parts[i];
         // A set index out of range or not loaded skips the part. When p[6] is below 0, p[3] is a
         // frame id; otherwise p[6] is an action and p[3] its tick. p[4] is the transform.
         Animation set = p[0] >= 0 && p[0] < this.game.spriteSets.length ? this.game.spriteSets[p[0]] : null;
         if (p[5] == layer && set != null) {
            this.paintFrame(g, set, p[6] < 0 ? p[3] : set.frameAt(p[6], p[3]), p[1] + camera.x, p[2] + camera.y, p[4]);
         }
      }
   }

   /**
    * Both corners are turned, and min/abs are taken because turning can swap them. Example:
    * (-8,-16)-(8,0) under transform 2 (x negated) becomes x 8 and -8, so the fill starts at x-8
    * and is 16 wide. A frame shorter than 4 values, such as a blank one, draws nothing.
    */
   private void paintFrame(Graphics g, Animation set, int frame, int x, int y, int direction) {
      short[] r = frame >= 0 && frame < set.frames.length ? set.frames[frame] : null;
      if (r == null || r.length < 4) {
         return;
      }
      int x1 = Animation.turnX(r[0], r[1], direction);
      int y1 = Animation.turnY(r[0], r[1], direction);
      int x2 = Animation.turnX(r[2], r[3], direction);
      int y2 = Animation.turnY(r[2], r[3], direction);
      g.setColor(set.color);
      g.fillRect(x + (x1 < x2 ? x1 : x2), y + (y1 < y2 ? y1 : y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
   }

   private void paintHud(Graphics g, GameScreen game, int width, int height) {
      g.setColor(0);
      g.fillRect(0, 0, width, GameScreen.HUD_HEIGHT);
      this.paintBar(g, 2, 2, game.hudHealth, 0xd03030);
      this.paintBar(g, 2, 7, game.hudEnergy, 0x3060e0);
      this.paintBar(g, 2, 12, game.hudExp, 0xe0c030);
      if (game.bossType != 0) {
         // The boss bar is healthBar scaled to BAR_WIDTH by maxHealthBar.
         this.paintBar(g, 60, 2, game.healthBar * GameScreen.BAR_WIDTH / game.maxHealthBar, 0xa020c0);
      }
      g.setColor(0xffffff);
      if (game.statusTime > 0) {
         // Anchored on the right 4 px left of levelLeft, so the text ends just before the level
         // digits.
         g.drawString("A" + game.player.damageRating + " D" + game.player.defense, game.levelLeft - 4, 1, Graphics.TOP | Graphics.RIGHT);
      }
      byte[] digits = game.levelDigits;
      if (digits != null) {
         for (int i = 0; i < digits.length; i++) {
            g.drawChar((char) ('0' + digits[i]), game.levelLeft + i * game.digitWidth, 1, Graphics.TOP | Graphics.LEFT);
         }
      }
      if (game.itemsShown) {
         g.drawString("Items " + Integer.toHexString(game.flags), 4, GameScreen.HUD_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
      }
      if (game.prompt != null) {
         g.drawString(game.prompt, width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
      }
      if (game.message != null) {
         g.setColor(0x000040);
         g.fillRect(4, height / 2 - 20, width - 8, 40);
         g.setColor(0xffffff);
         String text = game.message;
         int y = height / 2 - 18;
         // Each newline ends a drawn line and the next starts 14 px lower. The piece after the
         // last newline is drawn after the loop.
         for (int end; (end = text.indexOf('\n')) >= 0; text = text.substring(end + 1), y += 14) {
            g.drawString(text.substring(0, end), 8, y, Graphics.TOP | Graphics.LEFT);
         }
         g.drawString(text, 8, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * A grey track BAR_WIDTH wide and 3 px tall, then the filled part over it. The GameScreen.bar
    * values stay from 0 to BAR_WIDTH.
    */
   private void paintBar(Graphics g, int x, int y, int filled, int color) {
      g.setColor(0x404040);
      g.fillRect(x, y, GameScreen.BAR_WIDTH, 3);
      g.setColor(color);
      g.fillRect(x, y, filled, 3);
   }
}
