import java.util.Random;

/**
 * Base of everything that lives in a room: position and velocity (8.8 fixed point), the action
 * and its timing, the parts (short[10] each, see setAnim) and the boxes taken from the animation
 * data, and the rules that all of them share (damage, overlap, tile surfaces).
 */
public abstract class Sprite {
   /**
    * Shared by all sprites. It must be set before any sprite with a non-negative type is built,
    * because the constructor loads its animation slot through it.
    */
   public static GameScreen game;
   /** HeroController's and TiledCamera's name for the game; set together with game. */
   public static GameScreen screen;
   public static TiledCamera camera;
   public static Player player;
   /** Enemies come back and drop the special item while this holds (the room data sets it). */
   public static boolean respawning;
   public static int scoreMultiplier = 1;
   /**
    * Indexed by sprite type, so only types below 64 can be counted here.
    */
   public static final int[] kills = new int[64];
   private static final Random rng = new Random();

   public short type;
   public int level = 1;
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public int startX;
   public int startY;
   public int state;
   public int initialState;
   public int stateTime;
   public int maxTime;
   public int timer = 1;
   public int frameNo;
   public short facing;
   public short code;
   public boolean active = true;
   public boolean visible;
   public boolean immune;
   public int damage;
   public int speed;
   public int scaleRatio;
   public int percentRatio;
   public int damageRating;
   public int defense;
   public int health;
   public int maxHealth;
   public int counter;
   public Animation animation;
   public short[][] parts;
   /** Enemy's and Player's names for parts; setPattern sets all three. */
   public short[][] anims;
   public short[][] frames;
   protected short[] part;
   /**
    * Layout as overlaps reads it: left, top, right and bottom offsets from the position, then [4],
    * where zero means no box.
    */
   public final int[] bounds = new int[5];
   public final int[] attackBounds = new int[5];
   /**
    * [2] holds what fillAnchor returns; refreshBoxes fills it from the first anchor.
    */
   public final int[] anchorPoint = new int[3];

   /** A room object: type, x, y, facing, code, initial state, then the parameters of its class. */
   protected Sprite(short[] entry, int level) {
      // Entry order is type, x, y, facing, code, state. Level is set after the chained
      // constructor, which has already loaded the animation.
      this(entry[0], entry[5], entry[1], entry[2], entry[3], entry[4]);
      this.level = level;
   }

   protected Sprite(int type, int state, int x, int y, int facing, int code) {
      this.type = (short) type;
      this.state = this.initialState = state;
      // Pixels to 8.8 fixed point: x = 10 gives 2560. startX keeps the spawn point.
      this.posX = this.startX = x << 8;
      this.posY = this.startY = y << 8;
      this.facing = (short) facing;
      this.code = (short) code;
      // A negative type has no animation, so animation stays null and every box stays zero. Such a
      // sprite can neither hit nor be hit through overlaps.
      if (type >= 0) {
         this.animation = game.loadSlot(type);
         this.maxTime = this.animation.length(state);
         this.frameNo = this.animation.frameAt(state, 0);
         this.refreshBoxes();
      }
   }

   public abstract void tick();

   public static int randomInt(int lo, int hi) {
      // nextInt needs a positive bound, hence the guard. The result lies in [lo, hi), so
      // randomInt(3, 6) gives 3, 4 or 5.
      return hi <= lo ? lo : lo + rng.nextInt(hi - lo);
   }

   /** Enemy2's name for randomInt. */
   protected static int random(int lo, int hi) {
      return randomInt(lo, hi);
   }

   /** Makes one hidden part for each set id (0: none yet). */
   public final void setPattern(byte[] sets) {
      // One array under three names: a write through any of them shows in all.
      this.parts = this.anims = this.frames = new short[sets.length][10];
      for (int i = sets.length; --i >= 0;) {
         this.parts[i][0] = sets[i];
         // Layer -1 hides the part, so advanceAnim reports it done at once. Action -1 means a
         // fixed frame.
         this.parts[i][5] = -1;
         this.parts[i][6] = -1;
         if (sets[i] > 0) {
            game.loadSlot(sets[i]);
         }
      }
   }

   /** Starts an action in a part: [1] x [2] y [3] tick [4] direction [5] layer [6] action [7] length. */
   public final void setAnim(short[] p, short x, short y, short action, short direction, short layer) {
      p[1] = x;
      p[2] = y;
      p[4] = direction;
      p[5] = layer;
      p[6] = action;
      // A negative action leaves tick and length alone; p[3] then holds a frame id set by
      // moveSegment.
      if (action >= 0) {
         p[3] = 0;
         p[7] = (short) game.getFrameLength(p[0], action);
      }
   }

   /** HeroController's name for setAnim. */
   protected final void initPart(short[] p, short x, short y, short action, short direction, short layer) {
      this.setAnim(p, x, y, action, direction, layer);
   }

   /** Places a part and sets its frame: a tick of its action, or a frame id when it has none. */
   public final void moveSegment(short[] p, short x, short y, short frame, short direction, short layer) {
      p[1] = x;
      p[2] = y;
      p[3] = frame;
      p[4] = direction;
      p[5] = layer;
   }

   /** Steps a part's action; true (and the part hidden) once it has played out. */
   public static boolean advanceAnim(short[] p) {
      if (p[5] == -1) {
         return true;
      }
      if (p[6] < 0) {
         return false;
      }
      // With length 4 the calls return false, false, false, then true, and the part is hidden.
      if (++p[3] >= p[7]) {
         p[5] = -1;
         return true;
      }
      return false;
   }

   public final void setState(int action) {
      this.state = action;
      this.stateTime = 0;
      // Back to one play-through; a caller wanting repeats raises timer after this call.
      this.timer = 1;
      if (this.animation != null) {
         this.maxTime = this.animation.length(action);
         this.frameNo = this.animation.frameAt(action, 0);
      }
      this.refreshBoxes();
   }

   /** The action has played out timer times. */
   public final boolean isActionDone() {
      // With maxTime 6 and timer 2 the action is done at stateTime 12. A zero-length action is
      // done at once.
      return this.stateTime >= this.timer * this.maxTime;
   }

   /** Switches to next once the action has played out. */
   public final boolean changeState(int next) {
      if (this.isActionDone()) {
         this.setState(next);
         return true;
      }
      return false;
   }

   /** The per-tick step: timing, body frame, boxes and the damage of the frame. */
   public final void updateAnimation() {
      // Counted before the frame lookup, so tick 0 from setState is shown only once.
      ++this.stateTime;
      if (this.animation != null) {
         this.frameNo = this.animation.frameAt(this.state, this.stateTime);
      }
      this.refreshBoxes();
      this.checkCritical();
   }

   /** Takes the body box, the attack box and the first anchor from the current frame. */
   public void refreshBoxes() {
      if (this.animation != null) {
         // Slot 1 is the body box and slot 2 the attack box. Both are mirrored by facing, so they
         // must be refreshed whenever facing changes.
         this.animation.fillBox(this.bounds, this.state, this.stateTime, 1, this.facing);
         this.animation.fillBox(this.attackBounds, this.state, this.stateTime, 2, this.facing);
         this.anchorPoint[2] = this.animation.fillAnchor(this.anchorPoint, this.frameNo, 0, this.facing);
      }
   }

   /** A frame with an attack box deals a rolled damage; one without a body box cannot be hit. */
   public void checkCritical() {
      // Rolled anew on every tick the attack box is present, so each tick of one attack can deal a
      // different amount.
      this.damage = this.attackBounds[4] > 0 ? this.rollDamage(0) : 0;
      this.immune = this.bounds[4] == 0;
   }

   public final void setFacing(boolean left) {
      // 0 faces left, 2 faces right.
      this.facing = left ? (short) 0 : (short) 2;
      this.refreshBoxes();
   }

   public static boolean overlaps(int x1, int y1, int[] a, int x2, int y2, int[] b) {
      // The comparisons are strict, so boxes whose edges only touch do not overlap. Positions and
      // boxes must be in the same units.
      return a[4] > 0 && b[4] > 0 && x1 + a[0] < x2 + b[2] && x2 + b[0] < x1 + a[2]
            && y1 + a[1] < y2 + b[3] && y2 + b[1] < y1 + a[3];
   }

   /** Attack scaled by the per-hundred ratio, spread by the per-ten-thousand ratio. */
   public final int rollDamage(int bonus) {
      // The ratios are fractions of 65536. damageRating 20, bonus 0 and percentRatio 65536 give
      // 20; scaleRatio 6554 then gives spread 2, so the result is 18 to 22.
      int base = (this.damageRating + bonus) * this.percentRatio >> 16;
      int spread = base * this.scaleRatio >> 16;
      base += randomInt(-spread, spread + 1);
      return base > 0 ? base : 1;
   }

   /** Damage taken: two percent more or less per level of difference, less half the defense. */
   public final int computeDamage(int amount, int attackerLevel) {
      // Minus binds before the shift, so the level difference is doubled. Amount 50 from level 3
      // against level 1 gives 50 * 104 / 100 = 52; less defense 10 >> 1 = 5, that is 47.
      int dealt = amount * (100 + (attackerLevel - this.level << 1)) / 100 - (this.defense >> 1);
      // At least 1 per hit, however high the defense.
      return dealt > 0 ? dealt : 1;
   }

   public void takeHit(int amount, int attackerLevel, int action, boolean critical, boolean fromLeft) {
      // Health may go below zero here; the other arguments are left to subclasses.
      this.health -= this.computeDamage(amount, attackerLevel);
   }

   public final int getBottomY() {
      return this.posY + this.bounds[3];
   }

   public final int getCenterY() {
      return this.posY + (this.bounds[1] + this.bounds[3] >> 1);
   }

   /** The line just above the tile that holds v (above the map too). */
   public static int snapToTile(int v, int span) {
      // The double remainder keeps the offset positive for negative v. With span 4096 (16 px),
      // 5000 gives 3840 (15 px), and -100 gives -4352, one pixel above the tile at -4096.
      return v - (v % span + span) % span - 256;
   }

   /** Surface of a '/' slope (tile 5) in the tile row of y. */
   public static int slopeSurfaceY(int x, int y, int span) {
      // The surface rises one unit per unit of x to the right. With span 4096, x at 305 px and row
      // top at 112 px: 28672 + 4096 - 256 - 256 = 32256, which is 126 px.
      return y - y % span + span - x % span - 256;
   }

   /** Surface of a '\' slope (tile 6) in the tile row of y. */
   public static int mirroredSlopeSurfaceY(int x, int y, int span) {
      // Rises to the left. With span 4096, x at 380 px and row top at 112 px: 28672 + 3072 =
      // 31744, which is 124 px.
      return y - y % span + x % span;
   }

   /** The position on the first platform, solid tile or slope at or below this one. */
   public final int findGround() {
      // Positions are 8.8, so the tile size is shifted to match.
      int span = camera.tileSize << 8;
      int column = this.posX / span;
      // Starts at the top of the sprite's own tile row, so a surface in that row counts, and stops
      // at the map's bottom.
      for (int y = this.posY - this.posY % span; y < camera.mapPixelHeight << 8; y += span) {
         switch (camera.tileAt(column, y / span)) {
         case 1:
         case 4:
            return y - 256;
         case 5:
            return slopeSurfaceY(this.posX, y, span);
         case 6:
            return mirroredSlopeSurfaceY(this.posX, y, span);
         }
      }
      // Nothing below, so the position stays as it was.
      return this.posY;
   }
}
