import static org.junit.Assert.*;

import org.junit.Test;

/** The five bosses, each fought in its room through GameScreen with keys and frames. */
public class BossesTest {
   /**
    * Key bits as passed to keyPressed and keyReleased.
    */
   static final int FIRE = 14, LEFT = 12, RIGHT = 13;
   GameScreen game;
   Enemy boss;
   int drops;
   boolean countered;

   /** Loads the room: its boss is there once, with its bar, and holds the player in. */
   Enemy enter(int room, int type) {
      this.game.loadRoom(room, -1);
      Enemy b = (Enemy) this.game.sprites[this.game.bossIndex];
      assertEquals(type, b.type);
      assertTrue(b.active);
      assertEquals(type, this.game.bossType);
      assertEquals(this.game.maxHealthBar, this.game.healthBar);
      // boundOffset is -4096 while the boss holds the player in; kill expects 256 once the gate
      // opens.
      assertEquals(-4096, this.game.player.boundOffset);
      return b;
   }

   /** Walks to the boss and strikes until it is gone; true when it fought back. */
   boolean fight(boolean sleepOnce) throws InterruptedException {
      GameScreen g = this.game;
      Enemy b = this.boss;
      boolean foughtBack = false;
      g.player.setLevel(b.level); // the player comes to the boss at its level
      g.consumeItem(8); // more health, and with it the limit at which potions are drunk
      for (int i = 0; i < 9; i++) {
         g.consumeItem(0); // healing potions
      }
      // The tick cap turns an endless fight into the failure below rather than a hang.
      for (int t = 0; t < 30000 && b.active; t++) {
         int x = g.player.posX >> 8;
         int d = (b.posX >> 8) - x;
         // All keys go up every tick, so each fire on every fourth tick is a fresh press.
         g.keyReleased(FIRE);
         g.keyReleased(LEFT);
         g.keyReleased(RIGHT);
         // Outside 48..592 px the player turns back toward the middle; otherwise he closes to
         // within 30 px.
         if (d > 30 || d < -30 || x < 48 || x > 592) { // keep off the doors
            g.keyPressed(d > 0 && x < 592 || x < 48 ? RIGHT : LEFT);
         } else if (t % 4 == 0) {
            g.keyPressed(FIRE);
         }
         if (sleepOnce && b.engaged) {
            Thread.sleep(200); // the kill time counts real time
            sleepOnce = false;
         }
         int health = g.player.health;
         int healthBar = g.healthBar;
         g.tick();
         assertTrue(g.bossType == b.type || g.bossType == 0 && b.health <= 0); // the bar is its own
         // The stance is state 1 with part 8 showing action 5.
         this.countered |= b.state == 1 && b.anims[8][6] == 5 && b.anims[8][5] != -1;
         foughtBack |= g.player.health < health || this.countered;
         // The bar never rises, whether potions are drunk or not.
         assertTrue(g.healthBar <= healthBar);
         // Drops are counted once, on the first tick after the bar clears. Spawner parts come in
         // pairs, and each shown even part is one item.
         if (b.health <= 0 && this.drops == 0 && g.bossType == 0) {
            for (int i = 0; i < g.spawner.parts.length; i += 2) {
               this.drops += g.spawner.parts[i][5] != -1 ? 1 : 0;
            }
         }
      }
      assertFalse("boss " + b.type + " left with " + b.health + " in room " + g.roomId, b.active);
      return foughtBack;
   }

   void kill(int room, int type, int dialog) throws InterruptedException {
      this.game = new GameScreen();
      this.boss = this.enter(room, type);
      assertTrue(this.fight(false));
      assertEquals(0, this.game.healthBar);
      assertTrue(this.drops >= 2);
      // Boss 23 adds text 21 on a new line.
      assertEquals(Resources.texts[dialog] + (type == 23 ? '\n' + Resources.texts[21] : ""), this.game.message);
      assertEquals("the dialog holds the events", 1, this.game.lockCount);
      assertEquals(256, this.game.player.boundOffset); // the boss gate opens
      this.game.keyReleased(FIRE);
      this.game.keyReleased(LEFT);
      this.game.keyReleased(RIGHT);
      for (int t = 0; t < 60; t++) {
         this.game.tick();
      }
      // Checks 15 pairs: an item still shown must have its partner part shown too.
      for (int i = 0; i < 30; i += 2) {
         assertTrue("the drops land", this.game.spawner.parts[i][5] == -1 || this.game.spawner.parts[i + 1][5] != -1);
      }
      this.game.player.posX = 560 << 8; // the gate acts on screen
      for (int t = 0; t < 200; t++) {
         this.game.tick();
      }
      for (int i = 0; i < this.game.sprites.length; i++) {
         assertFalse("the gate slid away", this.game.sprites[i].type == 53 && this.game.sprites[i].active);
      }
      // Reloading keeps the boss dead and brings no bar back.
      this.game.loadRoom(room, -1);
      assertFalse(((Enemy) this.game.sprites[this.game.bossIndex]).active);
      assertEquals(0, this.game.bossType);
   }

   @Test
   public void redGiant() throws InterruptedException {
      this.kill(2, 5, 17);
   }

   @Test
   public void sorcerer() throws InterruptedException {
      this.kill(5, 22, 16);
   }

   @Test
   public void shadow() throws InterruptedException {
      this.kill(6, 29, 18);
   }

   @Test
   public void goldenGuardCounters() throws InterruptedException {
      this.kill(7, 34, 20);
      assertTrue(this.countered); // its stance (state 1) turned a blow into its counter
      assertFalse(this.game.guardAlive);
   }

   @Test
   public void shadowKingEndsTheGame() throws InterruptedException {
      this.kill(14, 23, 19);
   }

   @Test
   public void bestTimeSurvivesARestart() throws InterruptedException {
      // A fresh, empty record store, so the first best time is 0.
      Host.records();
      this.game = new GameScreen();
      assertEquals(0, this.game.bestTimes[5]);
      this.boss = this.enter(2, 5);
      this.fight(true);
      int best = this.game.bestTimes[5];
      assertTrue(best >= 2);
      // A new GameScreen reads the stored time back.
      assertEquals(best, new GameScreen().bestTimes[5]);
   }
}
