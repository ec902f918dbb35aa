/*
 * Drives GameScreen the way a player would: keyPressed and keyReleased, then one tick per frame.
 * room() cuts a room down to a single enemy, walkTo and fight steer a simple hero, and the tests
 * read the enemy, the player, the spawner's parts and the popups after each frame. Sprite.kills
 * and Sprite.respawning are static, so they carry over from one GameScreen to the next; the tests
 * read them before comparing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Regular enemies (Enemy2) and item drops (the spawner, HeroController type 31), played by keys. */
public final class EnemiesTest {
   private static final int FIRE = 14, UP = 10, LEFT = 12, RIGHT = 13;

   /** Room 0 or 1 with only enemy i of it (room 1 sets Sprite.respawning with "w 1": enemies come back). */
   private static GameScreen room(int id, int i) {
      GameScreen g = new GameScreen();
      g.loadRoom(id, -1);
      Enemy2 e = g.enemies[i];
      // Both arrays are swapped, so the other room objects are no longer in enemies or sprites and
      // only e is left of them.
      g.enemies = new Enemy2[]{e};
      g.sprites = new Sprite[]{e};
      return g;
   }

   private static void key(GameScreen g, int bit, boolean down) {
      if (down) {
         g.keyPressed(bit);
      } else {
         g.keyReleased(bit);
      }
   }

   /** Walks to the hero's side of x (8..16 px off, facing it), or onto x when close is 0. */
   private static void walkTo(GameScreen g, int x, int close) {
      // dx is in whole pixels because the subtraction binds before the shift. With close 8: at dx
      // 20 RIGHT is held, at dx 12 RIGHT is held only while facing is 0, and at dx 4 LEFT is held
      // so the hero backs off.
      int dx = x - g.player.posX >> 8;
      key(g, RIGHT, dx > 2 * close || dx < 0 && dx > -close || dx >= close && g.player.facing == 0);
      key(g, LEFT, dx < -2 * close || dx >= 0 && dx < close || dx <= -close && g.player.facing == 2);
   }

   /** One frame of a hero who goes for e: walk up, jump now and then, attack when strike holds. */
   private static void fight(GameScreen g, Enemy2 e, int t, boolean strike) {
      walkTo(g, e.posX, 8);
      // UP is down one frame in 40 and released on every other frame, so each jump starts from a
      // released key.
      key(g, UP, t % 40 == 0);
      key(g, FIRE, strike && t % 8 == 4);
      g.tick();
      // Topping health back up keeps the hero alive through loops of thousands of frames.
      if (g.player.health < 20) {
         g.player.health = 100;
      }
   }

   @Test
   public void eachTypeFightsTheHero() {
      // Each pair is {room id, enemy index in that room}.
      int[][] cases = {{0, 0}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
      for (int c = 0; c < cases.length; c++) {
         GameScreen g = room(cases[c][0], cases[c][1]);
         Enemy2 e = g.enemies[0];
         int kills = Sprite.kills[e.type];
         boolean hurt = false, hit = false, gone = false, back = false;
         // The loop stops once the hero has been hurt and the enemy has come back (respawning) or
         // is gone (not respawning).
         for (int t = 0; t < 4000 && !((back || gone && !Sprite.respawning) && hurt); t++) {
            int hp = g.player.health, ehp = e.health, exp = g.player.experience;
            // Strikes start only after the hero is hurt, so the enemy gets to attack first, unless
            // enemies respawn.
            fight(g, e, t, hurt || Sprite.respawning);
            hurt |= g.player.health < hp;
            // Type 18 is left out of the hit, popup and kill checks.
            if (e.health < ehp && e.type != 18) {
               hit = true;
               assertTrue("a damage popup", popup(g, -1));
               if (e.health <= 0) {
                  assertTrue("experience", g.player.experience > exp);
                  assertTrue("score popup", popup(g, 71));
               }
            }
            // gone is updated only after this check, so back needs a later frame where the enemy
            // is active again. A returning enemy must have full health.
            if (gone && e.active && !back) {
               back = true;
               assertEquals("back whole", e.maxHealth, e.health);
            }
            gone |= !e.active;
         }
         String type = "type " + e.type;
         assertTrue(type + " hurts the hero", hurt);
         assertTrue(type + " dies and comes back while respawning", Sprite.respawning ? back : gone);
         if (e.type != 18) {
            assertTrue(type + " takes hits", hit);
            assertTrue(type + " counted", Sprite.kills[e.type] > kills);
         }
      }
   }

   private static boolean popup(GameScreen g, int icon) {
      for (int i = 0; i < g.popups.length; i++) {
         if (g.popups[i][1] > 0 && g.popups[i][0] == icon) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void aKnockedAwayWalkerComesBackAtItsPace() {
      GameScreen g = room(1, 0);
      Enemy2 e = g.enemies[0];
      int speed = e.speed;
      e.takeHit(9999, 1, 2, true, true);
      // Runs for at most 200 frames and stops early only when the enemy is inactive while its
      // health is above zero.
      for (int t = 0; t < 200 && (e.active || e.health <= 0); t++) {
         g.tick();
      }
      assertEquals(speed, e.speed);
   }

   @Test
   public void aKillDropsAnItemThatLandsAndIsPickedUp() {
      GameScreen g = room(1, 0);
      Enemy2 e = g.enemies[0];
      short[] drop = null;
      for (int t = 0; t < 20000 && drop == null; t++) {
         fight(g, e, t, true);
         // The spawner's parts come in pairs, the item at the even index. A drop counts once both
         // parts of its pair are on a layer (not -1).
         for (int i = 0; i < 30; i += 2) {
            if (g.spawner.parts[i][5] != -1 && g.spawner.parts[i + 1][5] != -1) {
               drop = g.spawner.parts[i];
            }
         }
      }
      assertNotNull("an enemy drops an item", drop);
      assertEquals("the special item while respawning", 26, drop[6]);
      // Drop coordinates are in pixels. The tile just below the drop's y must not be tile 0.
      assertTrue("on ground", g.camera.tileAt(drop[1] / 16, (drop[2] + 1) / 16) != 0);
      int exp = g.player.experience;
      key(g, FIRE, false);
      key(g, UP, false);
      for (int t = 0; t < 600 && drop[5] != -1; t++) {
         // exp is read before each tick, so after the loop it holds the value from just before the
         // pickup frame.
         exp = g.player.experience;
         walkTo(g, drop[1] << 8, 0);
         g.tick();
      }
      assertEquals("picked up", -1, drop[5]);
      assertEquals(exp + 5, g.player.experience);
   }

   /** Dropped still (no flight) over room 0's '/' and '\' slopes: lands on the slope's surface. */
   @Test
   public void dropsLandOnTheSlopeSurface() {
      GameScreen g = room(0, 0);
      g.enemies[0].active = false;
      int[][] cases = {{305, 126}, {380, 124}};
      for (int c = 0; c < cases.length; c++) {
         g.spawner.spawnSprite(3, cases[c][0] << 8, 100 << 8);
         short[] drop = g.spawner.parts[c * 2];
         drop[8] = drop[9] = 0;
         for (int t = 0; t < 20; t++) {
            g.tick();
         }
         assertEquals(cases[c][1], drop[2]);
         // The second part of the pair becomes visible once the drop has landed.
         assertTrue(g.spawner.parts[c * 2 + 1][5] != -1);
      }
   }

   @Test
   public void aPotionBeyondNineWaitsUntilOneIsDrunk() {
      GameScreen g = room(0, 0);
      g.enemies[0].active = false;
      for (int i = 0; i < 9; i++) {
         g.consumeItem(3);
      }
      g.spawner.spawnSprite(3, 60 << 8, 150 << 8);
      short[] drop = g.spawner.parts[0];
      drop[8] = drop[9] = 0;
      int refused = 0;
      for (int t = 0; t < 300 && drop[5] != -1; t++) {
         // Walks back and forth between x 90 and x 30, switching every 30 frames, so the hero
         // keeps crossing the drop at x 60.
         walkTo(g, (t / 30 % 2 == 0 ? 90 : 30) << 8, 0);
         g.tick();
         // drop[7] above zero marks a refused pickup. On the first refusal one potion is drunk,
         // which should let a later pass pick the drop up.
         if (drop[7] > 0 && refused++ == 0) {
            assertTrue(g.useEnergyItem(true));
         }
      }
      assertTrue("refused while nine are held", refused > 0);
      assertEquals("taken once one was drunk", -1, drop[5]);
      assertTrue((g.flags & 1 << 3) != 0);
   }
}
