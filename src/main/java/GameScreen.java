import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The game: keys, the tables and rooms read from the resources, the sprites of the room, the
 * conditions and the inventory, events and prompts, popups, messages and the HUD's values.
 * BaseCanvas calls tick once a frame and paints what it holds.
 */
public final class GameScreen {
   public static final int VIEW_WIDTH = 176;
   public static final int VIEW_HEIGHT = 176;
   public static final int HUD_HEIGHT = 16;
   public static final int BAR_WIDTH = 50;

   /**
    * Keys down now, one bit each as BaseCanvas.keyBit numbers them.
    */
   private int held;
   /**
    * Keys pressed since the last tick, set from the key event thread and taken by tick.
    */
   private int latch;
   /**
    * The latch taken at the start of this frame; this is what isPressed tests.
    */
   private int pressed;
   public int frame;

   /**
    * These tables are indexed by each row's first number in /tables.txt.
    */
   public short[][] statTable;
   public short[][] kindTable;
   /** The item givers' list: condition, event, stage (1 give now, 0 waiting, -1 given). */
   public byte[][] items;
   private short[][] events;
   public final Animation[] spriteSets = new Animation[64];

   public Player player;
   public TiledCamera camera;
   public HeroController spawner;
   public Sprite[] sprites = new Sprite[0];
   public Enemy2[] enemies = new Enemy2[0];
   public int bossIndex = -1;
   public int roomId = -1;
   public int roomType;
   public int displayWidth = VIEW_WIDTH;
   public int focusX = VIEW_WIDTH / 2;
   /**
    * 16 + 160 * 2 / 3 = 122: two thirds of the way down the view below the HUD.
    */
   public int focusY = HUD_HEIGHT + (VIEW_HEIGHT - HUD_HEIGHT) * 2 / 3;

   /** Owned items, a bit each. */
   public int flags;
   /**
    * Counts of items 0-5, at most 9 each.
    */
   private final byte[] potions = new byte[6];
   /**
    * One byte per code, so codes must stay below 256.
    */
   private final byte[] conditions = new byte[256];
   /**
    * 64 times, saved as 128 bytes in record store r9.
    */
   public short[] bestTimes = new short[64];

   public int bossType;
   public int lastState;
   public int healthBar;
   public int maxHealthBar = BAR_WIDTH;
   /** Set while the boss of type 34 lives. */
   public boolean guardAlive;
   /** The room the last door leads to. */
   public int mode = -1;
   public int lockCount;
   public boolean targeting;
   public int target;
   public boolean itemsShown;
   public boolean confirmed;
   /**
    * Player x (fixed point) on entering the room. It becomes Integer.MIN_VALUE / 2 once he is more
    * than 16 px away; half the minimum keeps posX - arrivalX from overflowing.
    */
   private int arrivalX;
   private int pendingEvent;

   /**
    * Added once to the wait after the next frame, then cleared by BaseCanvas.
    */
   public long pauseMs;
   public int cheatFlag;
   public int tint = 1;
   public int flash;
   public int sound = -1;
   private int lastSound = -1;
   private int lastSoundFrame;
   public byte[] levelDigits;
   public int levelLeft;
   public int levelRight = VIEW_WIDTH - 8;
   public int digitWidth = 6;
   public int hudHealth;
   public int hudEnergy;
   public int hudExp;
   /** Frames for which the HUD shows the player's attack and defense. */
   public int statusTime;
   /** Popups: icon frame of set 48, ticks left, x, y (world px), value. */
   public final int[][] popups = new int[16][5];
   public String message;
   public int messageTime;
   public String prompt;
   private int promptTime;
   /** The frame in which the prompt was last sent. */
   private int promptFrame;

   public GameScreen() {
      Sprite.game = Sprite.screen = this;
      Resources.texts = Resources.lines("/texts.txt");
      String[] lines = Resources.lines("/tables.txt");
      this.statTable = table(lines, 's');
      this.kindTable = table(lines, 'k');
      this.events = table(lines, 'e');
      short[][] givers = table(lines, 'g');
      this.items = new byte[givers.length][];
      for (int i = 0; i < givers.length; i++) {
         // Giver values are narrowed to bytes, so they must lie within -128..127.
         this.items[i] = new byte[]{(byte) givers[i][0], (byte) givers[i][1], (byte) givers[i][2]};
      }
      this.loadRecord(9);
      // loadRoom below places the camera and the player, so both are made first.
      Sprite.camera = this.camera = new TiledCamera(0, 0, HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT - HUD_HEIGHT);
      Sprite.player = this.player = new Player(0, 0);
      this.player.jumpArcs = table(Resources.lines("/player.txt"), 'j');
      // The 'i' line must have index 0; its values are kept as bytes.
      short[] index = table(Resources.lines("/player.txt"), 'i')[0];
      this.player.frameIndex = new byte[index.length];
      for (int i = 0; i < index.length; i++) {
         this.player.frameIndex[i] = (byte) index[i];
      }
      this.player.setLevel(1);
      this.loadRoom(0, -1);
   }

   /** Rows of the lines that start with key, each at the index its first number gives. */
   private static short[][] table(String[] lines, char key) {
      Vector rows = new Vector();
      int size = 0;
      for (int i = 0; i < lines.length; i++) {
         if (lines[i].charAt(0) == key) {
            short[] row = Resources.numbers(lines[i]);
            rows.addElement(row);
            size = row[0] >= size ? row[0] + 1 : size;
         }
      }
      // Example: "s 3 10 20" puts {10, 20} at index 3. Indexes with no line stay null, and a later
      // line with the same index wins.
      short[][] result = new short[size][];
      for (int i = 0; i < rows.size(); i++) {
         short[] row = (short[]) rows.elementAt(i);
         result[row[0]] = new short[row.length - 1];
         System.arraycopy(row, 1, result[row[0]], 0, row.length - 1);
      }
      return result;
   }

   /**
    * Reads /rooms/N.txt: "t type", "l level", "w respawning", "g set scales..." (background), "p x y", object
    * lines "e" (Enemy2), "b" boss, "h" (HeroController) with type x y facing code state and five
    * parameters, and the tile rows "m" (digits, '.' empty). Coming from a room, the player stands
    * at the door that leads back to it.
    */
   public void loadRoom(int id, int from) {
      String[] lines = Resources.lines("/rooms/" + id + ".txt");
      this.roomId = id;
      this.roomType = 0;
      Sprite.respawning = false;
      int level = 1;
      int startX = 16;
      int startY = 16;
      Vector rows = new Vector();
      Vector entries = new Vector();
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];
         // Tile rows hold digits that are tiles, so they are not read as numbers.
         short[] v = line.charAt(0) == 'm' ? null : Resources.numbers(line);
         switch (line.charAt(0)) {
         case 't':
            this.roomType = v[0];
            break;
         case 'l':
            level = v[0];
            break;
         case 'w':
            Sprite.respawning = v[0] != 0;
            break;
         case 'g':
            byte[] scales = new byte[v.length - 1];
            for (int k = 1; k < v.length; k++) {
               scales[k - 1] = (byte) v[k];
            }
            this.loadSlot(v[0]);
            this.camera.setFrameType(v[0]);
            this.camera.setScaleTable(scales);
            break;
         case 'p':
            startX = v[0];
            startY = v[1];
            break;
         case 'm':
            // Characters after the "m " prefix; anything but a digit becomes tile 0.
            byte[] row = new byte[line.length() - 2];
            for (int k = 0; k < row.length; k++) {
               char c = line.charAt(k + 2);
               row[k] = (byte) (c >= '0' && c <= '9' ? c - '0' : 0);
            }
            rows.addElement(row);
            break;
         default:
            // Indexes 0-10 take up to 11 numbers of the line; more would not fit. [11] keeps the
            // line's letter.
            short[] entry = new short[12];
            entry[11] = (short) line.charAt(0);
            System.arraycopy(v, 0, entry, 0, v.length);
            entries.addElement(entry);
         }
      }
      byte[][] tiles = new byte[rows.size()][];
      rows.copyInto(tiles);
      this.camera.setTileMap(tiles);
      // Nothing of the last room's prompt, boss or popups carries over.
      this.prompt = null;
      this.targeting = false;
      this.promptTime = 0;
      this.sprites = new Sprite[entries.size()];
      Vector foes = new Vector();
      this.bossIndex = -1;
      this.guardAlive = false;
      this.bossType = 0;
      this.player.boundOffset = 0;
      for (int i = 0; i < this.sprites.length; i++) {
         short[] entry = (short[]) entries.elementAt(i);
         switch (entry[11]) {
         case 'e':
            Enemy2 foe = new Enemy2(entry, level);
            foes.addElement(foe);
            this.sprites[i] = foe;
            break;
         case 'b':
            this.bossIndex = i;
            this.sprites[i] = new Enemy(entry, level);
            break;
         default:
            this.sprites[i] = new HeroController(entry, level);
            // A door (type 19) whose first parameter is the room just left sets the start.
            if (entry[0] == 19 && entry[6] == from) {
               startX = entry[1];
               startY = entry[2];
            }
         }
      }
      this.enemies = new Enemy2[foes.size()];
      foes.copyInto(this.enemies);
      // An object of type 31 at 0,0, made anew for each room.
      this.spawner = new HeroController(new short[]{31, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0}, level);
      this.spawner.visible = true;
      // Room positions are in pixels and sprite positions have 8 fraction bits. Example: 16
      // becomes 4096.
      this.player.posX = this.arrivalX = startX << 8;
      this.player.posY = startY << 8;
      this.player.clearProjectiles();
      this.camera.setOffset(this.player.facing == 0 ? 3 : 6);
      // The camera is placed at once, so the first frame does not scroll in.
      this.camera.updatePosition(true, this.player);
      this.camera.applyScale();
      for (int i = 0; i < this.popups.length; i++) {
         this.popups[i][1] = 0;
      }
   }

   public void keyPressed(int bit) {
      // The latch keeps a press that is released before the next tick, so it still counts for one
      // frame.
      this.held |= 1 << bit;
      this.latch |= 1 << bit;
   }

   public void keyReleased(int bit) {
      // Only held is cleared; a press still in the latch counts.
      this.held &= ~(1 << bit);
   }

   public boolean isHeld(int mask) {
      return (this.held & mask) != 0;
   }

   /** A key of the mask went down since the last frame. */
   public boolean isPressed(int mask) {
      return (this.pressed & mask) != 0;
   }

   /** One frame: keys, every sprite's tick and render, the camera, popups, messages, events. */
   public void tick() {
      this.pressed = this.latch;
      this.latch = 0;
      ++this.frame;
      this.lastState = this.bossType != 0 ? -1 : 0;
      if (this.promptTime > 0 && --this.promptTime == 0) {
         this.targeting = false;
         this.prompt = null;
      }
      // The end of a message releases one dialog lock.
      if (this.messageTime > 0 && --this.messageTime == 0) {
         this.message = null;
         if (this.lockCount > 0) {
            --this.lockCount;
         }
      }
      // The shift binds after the minus: (-camera.x - 32) << 8. Sprites within 32 px around the
      // view count as visible. Example: camera.x -100 gives a left edge of 68 px.
      int left = -this.camera.x - 32 << 8;
      int top = -this.camera.y - 32 << 8;
      for (int i = 0; i < this.sprites.length; i++) {
         Sprite s = this.sprites[i];
         s.visible = s.posX > left && s.posX < left + (this.displayWidth + 64 << 8) && s.posY > top && s.posY < top + (VIEW_HEIGHT + 64 << 8);
      }
      // 4096 is 16 px; once moved, isAtStart stays false until the next room.
      if (this.player.posX - this.arrivalX > 4096 || this.arrivalX - this.player.posX > 4096) {
         this.arrivalX = Integer.MIN_VALUE / 2;
      }
      // Every tick runs before any render, so the parts show this frame's positions.
      this.player.tick();
      for (int i = 0; i < this.sprites.length; i++) {
         this.sprites[i].tick();
      }
      this.spawner.tick();
      this.camera.tick();
      this.tint = 1;
      this.player.render();
      for (int i = 0; i < this.enemies.length; i++) {
         this.enemies[i].render();
      }
      if (this.bossIndex >= 0) {
         ((Enemy) this.sprites[this.bossIndex]).render();
      }
      // The argument switches between 0 and 1 every 8 frames.
      this.camera.refreshSprites(this.frame >> 3 & 1);
      for (int i = 0; i < this.popups.length; i++) {
         if (this.popups[i][1] > 0) {
            --this.popups[i][1];
            // A living popup rises 1 px per frame.
            --this.popups[i][3];
         }
      }
      if (this.flash > 0) {
         --this.flash;
      }
      if (this.statusTime > 0) {
         --this.statusTime;
      }
      // 16416 is bits 5 and 14: number key 5 and fire. Any other key closes the item list.
      if (this.itemsShown && this.pressed != 0 && !this.isPressed(16416)) {
         this.itemsShown = false;
      }
      if (this.confirmed) {
         this.confirmed = false;
         this.playSound(5);
      }
      if (this.player.state == 29 && this.player.isActionDone() && this.isPressed(16416)) {
         this.player.restart();
      }
      // The event is taken and cleared first. A room change runs after every tick and render of
      // the frame and passes this room, so the player arrives at the door back.
      int event = this.pendingEvent;
      this.pendingEvent = 0;
      if (event == 5) {
         this.loadRoom(this.mode, this.roomId);
      }
   }

   // Conditions: a byte for each code, 1 done (opened, taken), -1 seen; code 0 has none.
   public boolean hasCondition(int code, byte value) {
      return code > 0 && this.conditions[code] == value;
   }

   public void setCondition(int code, byte value) {
      if (code > 0) {
         this.conditions[code] = value;
      }
   }

   /**
    * Codes of 0 or below are always unlocked; only 1 unlocks, and -1 does not.
    */
   public boolean isUnlocked(int code) {
      return code <= 0 || this.conditions[code] == 1;
   }

   /** Room objects' events: kind 13 shows the event's text as a prompt, kind 12 runs it. */
   public void sendEvent(int code, int action, int kind) {
      short[] event = action >= 0 && action < this.events.length ? this.events[action] : null;
      if (kind == 13) {
         this.targeting = true;
         this.target = code;
         // Text 1 when there is no action, 2 for an action with no event, otherwise the event's
         // first number.
         this.prompt = Resources.texts[action < 0 ? 1 : event != null ? event[0] : 2];
         // Two frames: an object that sends the prompt every frame keeps it up, and it goes in the
         // second frame after the last send.
         this.promptTime = 2;
         this.promptFrame = this.frame;
         return;
      }
      if (event == null) {
         return;
      }
      if (event[0] > 0) {
         this.showMessage(Resources.texts, event[0], event[0]);
      }
      // event[1]: 1 gives item event[2], 2 marks condition event[2] done, 3 refills health and
      // energy.
      switch (event[1]) {
      case 1:
         this.consumeItem(event[2]);
         break;
      case 2:
         this.setCondition(event[2], (byte) 1);
         // a locked door of this room that the code opens can be opened now
         for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i] instanceof HeroController && this.sprites[i].type == 19 && this.sprites[i].state == 3) {
               ((HeroController) this.sprites[i]).settleState();
            }
         }
         break;
      case 3:
         this.player.health = this.player.maxHealth;
         this.player.energy = this.player.maxEnergy;
         this.refreshHealthBar();
         this.refreshEnergyBar();
         break;
      }
   }

   /**
    * Keeps the prompt up for n more frames; n < 0: a prompt sent in this frame stays long enough
    * to be read, also once its object is gone (an object that asks again each frame holds nothing).
    */
   public void queueAction(int n) {
      if (n >= 0) {
         this.promptTime = n;
      } else if (this.promptFrame == this.frame && this.prompt != null) {
         this.promptTime = 40;
      }
   }

   /** The player has not yet left the place where he came into the room. */
   public boolean isAtStart() {
      return this.arrivalX != Integer.MIN_VALUE / 2;
   }

   public void setMode(int room) {
      this.mode = room;
   }

   /** Runs event k at the end of the frame: 5 goes through the door to room mode. */
   public void queueEvent(int k) {
      this.pendingEvent = k;
   }

   public void triggerEvent(int k) {
      // Event 4 also shows dialog 21. Both are queued, but tick acts on 5 only.
      if (k == 4) {
         this.showDialog(21);
      }
      this.queueEvent(k);
   }

   /**
    * Texts first..last, one per line; first > last shows just texts[first]. Kept for 60 frames.
    */
   public void showMessage(String[] texts, int first, int last) {
      StringBuffer text = new StringBuffer(texts[first]);
      while (++first <= last) {
         text.append('\n').append(texts[first]);
      }
      this.message = text.toString();
      this.messageTime = 60;
   }

   /**
    * A dialog holds the events (lockCount) while it is shown. One that comes while another is
    * still up goes above it, and the two end together.
    */
   public void showDialog(int id) {
      if (id > 0) {
         // Read before showMessage overwrites it, and only while a dialog holds the lock.
         String shown = this.lockCount > 0 ? this.message : null;
         this.showMessage(Resources.texts, id, id);
         this.messageTime = 100;
         if (shown == null) {
            ++this.lockCount;
         } else {
            // No second lock is taken, so the one message end releases the one lock.
            this.message = this.message + '\n' + shown;
         }
      }
   }

   /** Asks for a sound; one asked for again in the next frame goes on sounding, it does not start again. */
   public void playSound(int id) {
      // Example: asked at frames 10 and 11, it starts at 10 only; asked again at 13, it starts
      // again. A different id always starts.
      if (id != this.lastSound || this.frame > this.lastSoundFrame + 1) {
         this.sound = id;
      }
      this.lastSound = id;
      this.lastSoundFrame = this.frame;
   }

   /**
    * Overwrites the popup with the fewest ticks left, so a free one comes first; ties go to the
    * lowest index. An icon or value of -1 leaves that part out.
    */
   public void spawnEffect(short icon, int ticks, int x, int y, int value) {
      int oldest = 0;
      for (int i = 0; i < this.popups.length; i++) {
         if (this.popups[i][1] < this.popups[oldest][1]) {
            oldest = i;
         }
      }
      int[] popup = this.popups[oldest];
      popup[0] = icon;
      popup[1] = ticks;
      popup[2] = x;
      popup[3] = y;
      popup[4] = value;
   }

   /**
    * Sets load on first use and stay cached; ids outside 0-63 give null.
    */
   public Animation loadSlot(int id) {
      if (id < 0 || id >= this.spriteSets.length) {
         return null;
      }
      if (this.spriteSets[id] == null) {
         this.spriteSets[id] = Animation.load(id);
      }
      return this.spriteSets[id];
   }

   /**
    * set must be a loadable id, as loadSlot's null is not checked here.
    */
   public short getFrameLength(int set, int action) {
      return (short) this.loadSlot(set).length(action);
   }

   public short animFrame(int set, int action, int t) {
      return (short) this.loadSlot(set).frameAt(action, t);
   }

   /** The sprite that a homing projectile at x, y goes for: the nearest living enemy on screen. */
   public short findTarget(int x, int y) {
      short best = -1;
      int bestDistance = Integer.MAX_VALUE;
      for (int i = 0; i < this.sprites.length; i++) {
         Sprite s = this.sprites[i];
         if (s.visible && s.active && s.health > 0 && (s instanceof Enemy2 || s instanceof Enemy)) {
            // Pixel distance over both axes; the shift applies to each difference.
            int distance = Math.abs(s.posX - x >> 8) + Math.abs(s.posY - y >> 8);
            if (distance < bestDistance) {
               bestDistance = distance;
               best = (short) i;
            }
         }
      }
      // Ties keep the lower index; -1 when no enemy qualifies.
      return best;
   }

   // Inventory: items 0-2 heal and 3-5 give energy (nine of each at most), 6-10 raise a stat,
   // 11-25 are kept (one of each, a bit in flags, a weapon when the kinds table has a row), 26-28 give experience.
   public boolean consumeItem(int item) {
      Player p = this.player;
      if (item < 6) {
         // A full stack returns false and plays no sound.
         if (this.potions[item] >= 9) {
            return false;
         }
         ++this.potions[item];
         // The bit marks that some of the item is held; usePotion clears it at zero.
         this.flags |= 1 << item;
      } else if (item < 11) {
         switch (item) {
         case 6:
            p.addAttack(1);
            break;
         case 7:
            p.addDefense(1);
            break;
         case 8:
            p.setMaxHealth(p.maxHealth + 10, false);
            break;
         case 9:
            p.setMaxEnergy(p.maxEnergy + 10, false);
            break;
         default:
            // Item 10 gives a quarter of the experience the next level needs.
            p.gainExperience(p.nextLevelExperience >> 2);
         }
         this.updateStatus(0);
      } else if (item < 26) {
         // A kept item is owned once; a second one is refused.
         if ((this.flags & 1 << item) != 0) {
            return false;
         }
         this.flags |= 1 << item;
         if (item < this.kindTable.length && this.kindTable[item] != null) {
            // Columns 2 and 3 of the item's kind row configure the weapon.
            p.configure(item, this.kindTable[item][2], this.kindTable[item][3]);
         }
      } else {
         // Items 26, 27 and 28 give 5, 10 and 20 experience.
         p.gainExperience(5 << item - 26);
      }
      this.playSound(4);
      return true;
   }

   private boolean usePotion(int first) {
      // The three kinds from first are tried from the highest-numbered down.
      for (int i = first + 2; i >= first; i--) {
         if (this.potions[i] > 0) {
            if (--this.potions[i] == 0) {
               this.flags &= ~(1 << i);
            }
            return true;
         }
      }
      return false;
   }

   /** Drinks a healing potion when health is low. */
   public void useHealthItem() {
      Player p = this.player;
      // A dead player is not revived.
      if (p.health > 0 && p.health <= p.lowLimit && this.usePotion(0)) {
         p.health = p.maxHealth;
         this.refreshHealthBar();
      }
   }

   /** Drinks an energy potion when asked to or when energy is low; false when none is left. */
   public boolean useEnergyItem(boolean now) {
      Player p = this.player;
      if ((now || p.energy <= p.lowEnergyLimit) && this.usePotion(3)) {
         p.energy = p.maxEnergy;
         this.refreshEnergyBar();
         return true;
      }
      return false;
   }

   public void onPlayerHurt() {
      this.refreshHealthBar();
      this.useHealthItem();
      this.playSound(3);
   }

   public void flashScreen(int frames) {
      this.flash = frames < 0 ? 2 : frames;
   }

   public void setTint(int alpha) {
      this.tint = alpha;
   }

   private static int bar(int value, int max) {
      // Clamped to 0..BAR_WIDTH, and 0 when max is 0 or less. Example: 30 of 120 gives 12.
      return max <= 0 || value <= 0 ? 0 : value >= max ? BAR_WIDTH : value * BAR_WIDTH / max;
   }

   public void refreshHealthBar() {
      if (this.player != null) {
         this.hudHealth = bar(this.player.health, this.player.maxHealth);
      }
   }

   public void refreshEnergyBar() {
      if (this.player != null) {
         this.hudEnergy = bar(this.player.energy, this.player.maxEnergy);
      }
   }

   public void refreshExperienceBar() {
      if (this.player != null) {
         this.hudExp = bar(this.player.experience, this.player.nextLevelExperience);
      }
   }

   /** Shows the player's attack and defense in the HUD for a while. */
   public void updateStatus(int page) {
      this.statusTime = 60;
   }

   /** The digits of value, at least width of them, filled in front with fill. */
   public static byte[] toDigits(int value, int width, int fill) {
      int count = 1;
      for (int rest = value / 10; rest > 0; rest /= 10) {
         ++count;
      }
      // Example: toDigits(42, 4, 0) gives {0, 0, 4, 2}; toDigits(12345, 3, 0) keeps all five
      // digits.
      byte[] digits = new byte[count > width ? count : width];
      for (int i = digits.length - 1; i >= 0; i--) {
         digits[i] = (byte) (i >= digits.length - count ? value % 10 : fill);
         value /= 10;
      }
      return digits;
   }

   /** Saves the best kill times in record store id. */
   public void saveRecord(int id) {
      // Each time is stored big-endian in two bytes; the store holds one record, number 1.
      byte[] data = new byte[this.bestTimes.length << 1];
      for (int i = 0; i < this.bestTimes.length; i++) {
         data[i << 1] = (byte) (this.bestTimes[i] >> 8);
         data[(i << 1) + 1] = (byte) this.bestTimes[i];
      }
      try {
         RecordStore store = RecordStore.openRecordStore("r" + id, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         this.message = e.toString();
         this.messageTime = 60;
      }
   }

   private void loadRecord(int id) {
      try {
         RecordStore store = RecordStore.openRecordStore("r" + id, true);
         if (store.getNumRecords() > 0) {
            byte[] data = store.getRecord(1);
            for (int i = 0; i < this.bestTimes.length; i++) {
               // The low byte is masked so its sign does not spread; the high byte carries the
               // sign.
               this.bestTimes[i] = (short) (data[i << 1] << 8 | data[(i << 1) + 1] & 0xff);
            }
         }
         store.closeRecordStore();
      } catch (Exception e) {
         this.message = e.toString();
         this.messageTime = 60;
      }
   }
}
