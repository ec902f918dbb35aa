/*
 * Exercises the shared Sprite rules directly on room 0's first enemy and on the player, after one
 * tick of a fresh GameScreen. It plays part animations with setAnim and advanceAnim, and steps
 * whole actions with setState, updateAnimation and changeState. It compares attack and body boxes,
 * damage formulas and findGround results with values worked out from the room's layout.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The shared rules (damage, overlap, ground, animation timing and boxes), on room 0's sprites. */
public class RulesTest {
   GameScreen game;
   Enemy2 enemy;

   @Before
   public void start() {
      this.game = new GameScreen();
      this.game.tick();
      this.enemy = this.game.enemies[0];
   }

   @Test
   public void partPlaysItsActionThenHides() {
      short[] hit = this.enemy.parts[0];
      // advanceAnim returns true on the tick the action ends. For a part set from sprite set 10,
      // action 0, that takes hit[7] ticks, which equals the action's length, and afterwards slot 5
      // is -1 to hide the part.
      this.enemy.setAnim(hit, (short) 10, (short) 20, (short) 0, (short) 0, (short) 1);
      assertEquals(this.game.spriteSets[10].length(0), hit[7]);
      int ticks = 1;
      while (!Sprite.advanceAnim(hit)) {
         ++ticks;
      }
      assertEquals(hit[7], ticks);
      assertEquals(-1, hit[5]);
      short[] pellet = this.enemy.parts[6];
      // With -1 in place of an action, the part shows a raw frame: advanceAnim keeps returning
      // false, and slot 3 holds 52.
      this.enemy.setAnim(pellet, (short) 0, (short) 0, (short) -1, (short) 0, (short) 1);
      assertFalse("a raw frame never ends", Sprite.advanceAnim(pellet));
      assertEquals(52, pellet[3]);
   }

   @Test
   public void actionSwitchesOncePlayedOutTimerTimes() {
      Enemy2 e = this.enemy;
      // With timer 2, changeState(2) refuses until action 1 of set 4 has played through twice, so
      // ticks equals twice its length. The switch leaves timer at 1.
      e.setState(1);
      e.timer = 2;
      int ticks = 0;
      while (!e.changeState(2)) {
         e.updateAnimation();
         ++ticks;
      }
      assertEquals(2 * this.game.spriteSets[4].length(1), ticks);
      assertEquals(2, e.state);
      assertEquals(1, e.timer);
   }

   @Test
   public void boxesFollowTheFrameAndTheFacing() {
      Enemy2 e = this.enemy;
      e.setFacing(true);
      e.setState(3);
      // attackBounds[4] is 0 while a frame has no attack box. Slots 0 and 2 are the box's edges
      // relative to posX: facing left, the right edge is at or left of posX, and mirrored facing
      // right, the left edge is at or right of it. So a player 10 pixels to the right is hit and
      // one 10 pixels to the left is not.
      assertEquals("the first frame of the attack has no attack box", 0, e.attackBounds[4]);
      while (e.attackBounds[4] == 0) {
         e.updateAnimation();
      }
      assertTrue("drawn facing left, it strikes to the left", e.attackBounds[2] <= 0);
      assertTrue(e.damage > 0);
      e.setFacing(false);
      assertTrue("mirrored when facing right", e.attackBounds[0] >= 0);
      Player p = this.game.player;
      p.posX = e.posX + (10 << 8);
      p.posY = e.posY;
      assertTrue(Sprite.overlaps(e.posX, e.posY, e.attackBounds, p.posX, p.posY, p.bounds));
      p.posX = e.posX - (10 << 8);
      assertFalse(Sprite.overlaps(e.posX, e.posY, e.attackBounds, p.posX, p.posY, p.bounds));
   }

   @Test
   public void damageGrowsWithAttackAndLevelAndShrinksWithDefense() {
      Player p = this.game.player;
      int rolled = p.rollDamage(0);
      // percentRatio and scaleRatio are 16.16 fractions. base is damageRating scaled by
      // percentRatio, and the roll lies within base plus or minus base scaled by scaleRatio.
      int base = p.damageRating * p.percentRatio >> 16;
      int spread = base * p.scaleRatio >> 16;
      assertTrue(rolled >= base - spread && rolled <= base + spread);
      Enemy2 e = this.enemy;
      e.defense = 10;
      // With defense 10, damage 100 loses 5 and gives 95. An attacker 5 levels higher adds 10 for
      // 105, and damage 1 still yields 1.
      assertEquals(100 - 5, e.computeDamage(100, e.level));
      assertEquals(110 - 5, e.computeDamage(100, e.level + 5));
      assertEquals("at least one", 1, e.computeDamage(1, e.level));
   }

   @Test
   public void groundIsFoundOnFloorsPlatformsAndSlopes() {
      Enemy2 e = this.enemy;
      e.posX = 100 << 8;
      e.posY = 20 << 8;
      // findGround returns the ground's top in fixed point, less one pixel (256): a floor top at
      // 160 gives 40960 - 256 = 40704. On the '/' tile in column 17, 4 pixels in, the ground is 4
      // pixels higher. On the '\' tile in column 25 it is 144 plus 4 pixels, with no pixel
      // subtracted.
      assertEquals("the floor's top, less one pixel", (160 << 8) - 256, e.findGround());
      e.posX = 11 * 16 << 8;
      assertEquals("a platform", (64 << 8) - 256, e.findGround());
      e.posX = 17 * 16 + 4 << 8;
      e.posY = 130 << 8;
      assertEquals("'/' rises to the right", (160 << 8) - (4 << 8) - 256, e.findGround());
      e.posX = 25 * 16 + 4 << 8;
      assertEquals("'\\' falls to the right", (144 << 8) + (4 << 8), e.findGround());
   }
}
