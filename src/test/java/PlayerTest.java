/*
 * Checks the player's movement and combat by pressing keys on a GameScreen and reading Player
 * fields after whole ticks. frames holds the given keys down for n ticks and then releases them,
 * so frames(1, KEY) is a single press. place moves the player to pixel coordinates shifted into
 * 8-bit fixed point and then runs 2 ticks. Every test starts in a fresh room 0 after 20 ticks, and
 * states are checked as the plain numbers that Player.state holds.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The player's moves, attacks, sub-weapons, level-ups, hurt and restart, in room 0 through GameScreen. */
public class PlayerTest {
   /**
    * Key codes passed to keyPressed and keyReleased.
    */
   static final int FIRE = 14, UP = 10, DOWN = 11, RIGHT = 13, KEY1 = 1, KEY7 = 7;
   GameScreen game;
   Player player;

   @Before
   public void start() {
      this.game = new GameScreen();
      this.player = this.game.player;
      // 20 ticks before each test let the player settle, so posX and posY can serve as a baseline.
      this.frames(20);
   }

   void frames(int n, int... keys) {
      for (int k : keys) {
         this.game.keyPressed(k);
      }
      for (int i = 0; i < n; i++) {
         this.game.tick();
      }
      for (int k : keys) {
         this.game.keyReleased(k);
      }
   }

   void place(int x, int y) {
      this.player.posX = x << 8;
      this.player.posY = y << 8;
      this.frames(2);
   }

   @Test
   public void walksJumpsClimbsAndDropsThroughAPlatform() {
      int x = this.player.posX;
      this.frames(20, RIGHT);
      assertTrue(this.player.posX > x + (10 << 8));
      int ground = this.player.posY;
      // One UP tick starts the jump. 6 free ticks later he must be more than 30 pixels above the
      // ground line, and 30 more bring him back to exactly the same posY.
      this.frames(1, UP);
      this.frames(6);
      assertTrue("rises", this.player.posY < ground - (30 << 8));
      this.frames(30);
      assertEquals("lands", ground, this.player.posY);
      // Starting at pixel (260, 159), 30 ticks to the right must lift him more than 30 pixels up
      // the slope.
      this.place(260, 159);
      this.frames(30, RIGHT);
      assertTrue("climbs the slope", this.player.posY < ground - (30 << 8));
      // (176, 63) stands on the platform whose top RulesTest finds at 64. A first DOWN puts him in
      // state 12, and a second drops him through to the floor within 25 ticks.
      this.place(11 * 16, 4 * 16 - 1);
      this.frames(1, DOWN);
      this.frames(2);
      assertEquals(12, this.player.state);
      this.frames(1, DOWN);
      this.frames(25);
      assertEquals("dropped to the floor", ground, this.player.posY);
   }

   @Test
   public void diagonalJumpMovesSideways() {
      this.place(100, 159);
      this.frames(1, KEY1);
      this.frames(8);
      // Shift binds weaker than minus, so 100 - 8 << 8 is 92 << 8 = 23552. After KEY1 and 8 ticks
      // he must be more than 8 pixels to the left and more than 20 pixels up.
      assertTrue(this.player.posX < 100 - 8 << 8);
      assertTrue(this.player.posY < 159 - 20 << 8);
   }

   @Test
   public void wallStopsThePlayer() {
      this.place(600, 159);
      this.frames(30, RIGHT);
      assertEquals(623, this.player.posX >> 8);
   }

   @Test
   public void comboHitsAnEnemy() {
      Enemy2 enemy = this.game.enemies[0];
      // The player stands 14 pixels left of the enemy, and setFacing(false) faces him right, as
      // RulesTest's mirrored boxes show. He presses FIRE once a tick for 24 ticks, and state 4 on
      // any tick counts as the combo's second blow.
      this.place((enemy.posX >> 8) - 14, 159);
      this.player.setFacing(false);
      int health = enemy.health;
      boolean combo = false;
      for (int i = 0; i < 24; i++) {
         this.frames(1, FIRE);
         combo |= this.player.state == 4;
      }
      assertTrue(enemy.health < health);
      assertTrue("the second blow of the combo", combo);
   }

   @Test
   public void subWeaponFiresAHomingShotThatCostsEnergy() {
      Enemy2 enemy = this.game.enemies[0];
      // The player stands 80 pixels right of the enemy, facing left. KEY7 must enter state 18 and
      // cost energy. The loop stops at the first hit or after 60 ticks, recording whether
      // parts[7][6] ever reached 16.
      this.place((enemy.posX >> 8) + 80, 159);
      this.player.setFacing(true);
      int energy = this.player.energy;
      int health = enemy.health;
      this.frames(1, KEY7);
      assertEquals(18, this.player.state);
      assertTrue(this.player.energy < energy);
      boolean homing = false;
      for (int i = 0; i < 60 && enemy.health == health; i++) {
         this.frames(1);
         homing |= this.player.parts[7][6] == 16;
      }
      assertTrue(homing);
      assertTrue("the shot hit", enemy.health < health);
   }

   @Test
   public void shortEnergyShowsAMessage() {
      // With zero energy, KEY7 does not enter state 18, and the message joins texts 12 and 13 with
      // a newline.
      this.player.energy = 0;
      this.frames(1, KEY7);
      assertNotEquals(18, this.player.state);
      assertEquals(Resources.texts[12] + "\n" + Resources.texts[13], this.game.message);
   }

   @Test
   public void levelUpRaisesStatsAndShowsTheGains() {
      int maxHealth = this.player.maxHealth;
      this.player.health = 1;
      // Gaining exactly nextLevelExperience from health 1 lifts the level to 2, and hudHealth at
      // BAR_WIDTH shows a full health bar.
      this.player.gainExperience(this.player.nextLevelExperience);
      assertEquals(2, this.player.level);
      assertTrue(this.player.maxHealth > maxHealth);
      assertEquals(GameScreen.BAR_WIDTH, this.game.hudHealth);
      int gains = 0;
      // Counts the popups whose slot 1 is positive and whose slot 0 is at least 99. Five must
      // show, one for each gain.
      for (int i = 0; i < this.game.popups.length; i++) {
         gains += this.game.popups[i][1] > 0 && this.game.popups[i][0] >= 99 ? 1 : 0;
      }
      assertEquals("level, health, energy, attack and defense", 5, gains);
   }

   @Test
   public void hurtDieAndRestart() {
      Enemy2 enemy = this.game.enemies[0];
      // From full health, onHit(50, 1, true, enemy) gives state 14 and takes exactly
      // computeDamage(50, 1). After 10 ticks, a second hit at health 1 gives state 28, and 40
      // ticks later the state is 29.
      this.player.onHit(50, 1, true, enemy);
      assertEquals(14, this.player.state);
      assertEquals("the hit costs its computed damage", this.player.maxHealth - this.player.computeDamage(50, 1), this.player.health);
      this.frames(10);
      this.player.health = 1;
      this.player.onHit(50, 1, true, enemy);
      assertEquals(28, this.player.state);
      this.frames(40);
      assertEquals(29, this.player.state);
      // FIRE in state 29 restarts him in state 23 at full health, and a hit right after costs
      // nothing. tint must reach 0 within 4 ticks, and after 10 more ticks FIRE gives state 2.
      this.frames(1, FIRE);
      assertEquals(23, this.player.state);
      assertEquals(this.player.maxHealth, this.player.health);
      this.player.onHit(50, 1, true, enemy);
      assertEquals("invulnerable after the restart", this.player.maxHealth, this.player.health);
      boolean blinked = false;
      for (int i = 0; i < 4; i++) {
         this.frames(1);
         blinked |= this.game.tint == 0;
      }
      assertTrue(blinked);
      this.frames(10);
      this.frames(1, FIRE);
      assertEquals("up again, he strikes", 2, this.player.state);
   }
}
