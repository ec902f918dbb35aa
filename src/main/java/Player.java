/**
 * Runs the player character. tick() advances timers, calls updateMovement and then steps a numeric
 * state machine. updateMovement turns input into state changes and velocities, starts attacks and
 * shots, and moves the player through the tile map in 1/256-pixel units. render() draws the body,
 * attachments and effects, and it also moves the projectile slots 7 to 11, spends their energy and
 * deals their damage, so it has gameplay effects. Vertical motion follows rows of jumpArcs walked
 * by pathStep and pathMode through pathOffset, with pathStep -1 meaning no path; several steps
 * index jumpArcs directly, so it must be set before tick runs. Levels, maxima and derived stats
 * are rebuilt through setLevel and recalculateStats.
 */
public final class Player extends Sprite {
    /**
     * State entered when turn state 13 completes: the state before the turn, 0 when the turn is
     * held through, or 24/25 when it is reversed.
     */
    private int nextState;
    /**
     * Per-state frame lookup for render: index state selects the frames[1] frame and index state +
     * tier * 30 the frames[2] one.
     */
    public byte[] frameIndex;
    public byte kind;
    /**
     * 1 for kinds below 15 and 2 otherwise, set by configure; it picks between paired attack
     * states (2 or 3, 19 or 20) and the frames[1] sprite set.
     */
    private byte tier;
    /**
     * Selects the firing branch in updateMovement (7 to 10) and how long state 18 lasts in tick.
     */
    public byte weaponType;
    /**
     * Distance, in 1/256 pixel units, that the bounds may pass beyond the left and right map edges
     * before horizontal movement clamps the position.
     */
    public int boundOffset;
    /**
     * Result of the last critical roll; damageTargets passes it to targets and uses it for camera
     * jitter, and render resets it per projectile slot.
     */
    private boolean critical;
    /**
     * While true, updateMovement ignores attack and fire input; tick clears it at its end, so it
     * must be set again for every tick it should block.
     */
    public boolean nearObject;
    /**
     * Buffers an attack press made near the end of a combo state so queueAction can chain the next
     * attack when the current one ends.
     */
    private boolean actionQueued;
    /**
     * Set when a downward move lands this pass; cleared at the start of each movement pass.
     */
    private boolean grounded;
    /**
     * Set by a fresh 10 press. While it is set, the no-input branch keeps the player moving in the
     * facing direction instead of stopping; landings and held-only input clear it.
     */
    private boolean walkStarted;
    public boolean crouching;
    public boolean lookingUp;
    /**
     * Index into jumpArcs[pathMode] for the current step; -1 means no vertical path is being
     * followed.
     */
    private short pathStep;
    /**
     * Row of jumpArcs being walked: 1 for a jump or fall, 3 after the 1038 press is repeated
     * during a jump.
     */
    private short pathMode;
    /**
     * Rows of per-step vertical offsets in pixels, read through pathOffset. The first entry of row
     * 0 is also read as a step boundary (steps up to it versus after it), and jumpArcs[2][0] as a
     * second boundary for air attacks.
     */
    public short[][] jumpArcs;
    /**
     * Percent chance of a critical: damageRating / 100 + baseCrit from recalculateStats. critBonus
     * is added when rolling.
     */
    public int critChance;
    private int baseCrit;
    private int critBonus;
    private int baseDefense;
    public int energy;
    /**
     * Energy charged per shot, or per frame of a sustained projectile phase; copied from
     * kindTable[kind][5] when firing.
     */
    private int energyCost;
    /**
     * Percentage applied to rolled projectile damage, copied from kindTable[kind][6] when firing.
     * 100 leaves the roll unchanged.
     */
    private int attackPower;
    public int maxEnergy;
    /**
     * 20 percent of maxEnergy; at or below it, sustained firing asks the game to use an energy
     * item.
     */
    public int lowEnergyLimit;
    /**
     * lowLimit, midLimit and highLimit are 10, 30 and 60 percent of maxHealth, all set together by
     * setMaxHealth.
     */
    public int lowLimit;
    public int midLimit;
    public int highLimit;
    public int experience;
    /**
     * Experience needed for the next level: ((level * 53 + 200)^2) >> 7, which is 500 at level 1
     * and 731 at level 2.
     */
    public int nextLevelExperience;
    public int maxLevel;
    private int baseStat;
    public int bonusAttack;
    public int baseAttack;
    public int totalAttack;
    public int bonusDefense;
    /**
     * contactTime as seen on the previous tick; tick counts contactTime down only when nothing
     * changed it in between.
     */
    private int lastContactTime;
    public int contactTime;
    /**
     * Ticks during which onHit ignores hits; each accepted hit sets it to 5.
     */
    private int hitCooldown;
    /**
     * Remaining invulnerability in milliseconds of wall time, counted down in tick. It also drives
     * the blinking in render and the immune flag in checkCritical.
     */
    public int invulnTimer;
    /**
     * Counts rendered frames while invulnerable; its low bits choose the blink pattern.
     */
    private int frameTick;
    /**
     * Wall-clock time of the last invulnerability countdown, in milliseconds.
     */
    private long lastTickTime;
    /**
     * Scratch reference to the frames row being worked on, valid only within one method call.
     */
    private short[] current;
    /**
     * posY before this movement pass. An unchanged posY with nonzero velY means the vertical move
     * was blocked.
     */
    private int prevPosY;
    /**
     * Reused buffer that holds a homing projectile's hit box.
     */
    private final int[] projectileBox = new int[5];
    /**
     * Set to 8 once running has lasted more than 8 ticks, then counted down one per tick. While it
     * is positive, attack, stop, crouch-move and jump choices change.
     */
    public int dashTimer;

    /**
     * Starts from fixed base values, configures kind 14 (tier 1) and loads base stats from
     * statTable[type]. It then calls recalculateStats, which also fills health and energy to their
     * maxima.
     */
    public Player(int x, int y) {
        super(1, 11, 0, 0, 0, -1);
        this.nextState = 0;
        this.actionQueued = false;
        this.grounded = false;
        this.walkStarted = false;
        this.crouching = false;
        this.lookingUp = false;
        this.weaponType = 0;
        this.pathStep = -1;
        this.pathMode = 0;
        this.critBonus = 20;
        this.baseDefense = 1;
        this.maxLevel = 30;
        this.baseStat = 1;
        this.setPattern(new byte[]{1, (byte)(this.tier == 1 ? 2 : 12), 3, 15, 10, 48, 48, 11, 11, 11, 11, 11});
        // Marks the body slot active. Index 5 of each frames row is tested against -1 throughout
        // to mean a free or hidden slot.
        this.frames[0][5] = 0;
        // Takes the attack and weapon values from kindTable row 14; 14 is below 15, so tier
        // becomes 1.
        this.configure(14, game.kindTable[14][2], game.kindTable[14][3]);
        final short[] statTable = game.statTable[this.type];
        this.baseStat = statTable[0];
        // maxHealth is ten times the table value, so 30 gives 300.
        this.health = this.maxHealth = statTable[1] * 10;
        this.baseDefense = statTable[2];
        // 16.16 fixed-point ratios: per ten thousand and per hundred
        this.scaleRatio = (statTable[3] << 16) / 10000;
        this.percentRatio = (statTable[4] << 16) / 100;
        // Converts tenths of a pixel to 1/256 units per tick: a table value of 30 gives 768, three
        // pixels per tick.
        this.speed = statTable[5] * 256 / 10;
        this.energy = (this.maxEnergy = statTable[6]);
        this.baseCrit = statTable[7];
        this.recalculateStats();
    }
    
    /**
     * Adds experience and levels up as many times as it covers, stopping at maxLevel. It then
     * shows each stat gain as floating text and refreshes the bar. Example: level 1 with 400
     * points gains 900 for a total of 1300. It spends 500 for level 2 (next 731), then 731 for
     * level 3, and 69 remain, below the 1006 needed next.
     */
    public final void gainExperience(final int amount) {
        if (this.level >= this.maxLevel) {
            return;
        }
        this.experience += amount;
        if (this.experience >= this.nextLevelExperience) {
            // Each delta starts at minus the old value, so adding the new value after the loop
            // leaves just the gain.
            int moreDmg = -this.damageRating;
            int moreDef = -this.defense;
            int moreHp = -this.maxHealth;
            int moreEnergy = -this.maxEnergy;
            do {
                // Leftover experience is discarded at maxLevel so no further level is owed.
                if (this.level == this.maxLevel) {
                    this.experience = 0;
                    break;
                }
                this.experience -= this.nextLevelExperience;
                // setLevel ends in recalculateStats, which updates nextLevelExperience before the
                // loop tests it again.
                this.setLevel(this.level + 1);
            } while (this.experience >= this.nextLevelExperience);
            moreDmg += this.damageRating;
            moreDef += this.defense;
            moreHp += this.maxHealth;
            moreEnergy += this.maxEnergy;
            final GameScreen game = Player.game;
            // Pixel position of the bounds' right edge and top, converted from 1/256 units.
            int screenX = game.player.posX + game.player.bounds[2] >> 8;
            int screenY = game.player.posY + game.player.bounds[1] >> 8;
            // Height of one line of floating text, taken from entry 101 of sprite set 48, so the
            // stacked numbers do not overlap.
            final int textHeight = game.spriteSets[48].table[101][3] - game.spriteSets[48].table[101][1];
            // stack the stat gains upwards above the player
            if (moreEnergy > 0) {
                game.spawnEffect((short)103, 82, screenX + 10, screenY, moreEnergy);
                screenY -= textHeight;
            }
            if (moreHp > 0) {
                game.spawnEffect((short)102, 82, screenX + 10, screenY, moreHp);
                screenY -= textHeight;
            }
            if (moreDef > 0) {
                game.spawnEffect((short)100, 82, screenX, screenY, moreDef);
                screenY -= textHeight;
            }
            if (moreDmg > 0) {
                game.spawnEffect((short)99, 82, screenX, screenY, moreDmg);
                screenY -= textHeight;
            }
            // The last effect gets -1 instead of an amount and sits above every stat line shown.
            game.spawnEffect((short)101, 82, screenX, screenY, -1);
            Player.game.useHealthItem();
            // Restarts the frames[5] effect. frames[6] starts at -camera.x with [7] = -10, which
            // render uses to slide it onto the player and later send it off.
            this.setAnim(this.frames[5], (short)0, (short)0, (short)0, (short)0, (short)1);
            this.frames[6][5] = 1;
            this.frames[6][1] = (short)(-Player.camera.x);
            this.frames[6][7] = -10;
        }
        // Runs on every call, whether or not a level was gained.
        Player.game.refreshExperienceBar();
    }
    
    /**
     * Frees projectile slots 7 to 11 by setting their active flag to -1; render skips slots in
     * that state.
     */
    public final void clearProjectiles() {
        for (int i = 7; i < 12; ++i) {
            this.frames[i][5] = -1;
        }
    }
    
    /**
     * Applies damage to every enemy that is alive, active and not immune and whose box meets
     * attackBounds placed at hitX, hitY. The boss is also hit if it is visible, engaged and not
     * wobbling. Returns how many were hit; positions are in 1/256 pixel units.
     */
    private int damageTargets(final int hitX, final int hitY) {
        if (this.damage <= 0) {
            return 0;
        }
        int hitType;
        // hitType comes from the player's current state, not from the source of the hit, so
        // projectile hits are classed by what the player is doing at that moment.
        switch (this.state) {
            case 2: case 3: {
                hitType = 0;
                break;
            }
            case 4: case 5: case 19: case 20: {
                hitType = 1;
                break;
            }
            case 6: {
                hitType = 2;
                break;
            }
            case 18: {
                hitType = 3;
                break;
            }
            default: {
                hitType = -1;
                break;
            }
        }
        int hits = 0;
        for (int i = Player.game.enemies.length; --i >= 0; ) {
            final Enemy2 enemy = Player.game.enemies[i];
            if (enemy != null && enemy.health > 0 && !enemy.immune && enemy.active && this.overlaps(hitX, hitY, this.attackBounds, enemy.posX, enemy.posY, enemy.bounds)) {
                // The last argument tells the target whether the player stands to its left.
                enemy.takeHit(this.damage, this.level, hitType, this.critical, this.posX < enemy.posX);
                ++hits;
            }
        }
        if (Player.game.bossIndex >= 0) {
            // The boss is read from sprites at bossIndex and cast to Enemy; a negative index skips
            // it.
            final Enemy target = (Enemy)Player.game.sprites[Player.game.bossIndex];
            if (target != null && target.health > 0 && !target.immune && target.active && target.visible && target.engaged && target.wobble == 0 && this.overlaps(hitX, hitY, this.attackBounds, target.posX, target.posY, target.bounds)) {
                target.takeDamage(this.damage, this.level, hitType, this.critical, this.posX < target.posX);
                ++hits;
            }
        }
        // Camera jitter depends only on critical and hitType, so it happens even when nothing was
        // hit.
        if (this.critical) {
            switch (hitType) {
                case 1: {
                    Player.camera.triggerJitter(0);
                    break;
                }
                case 2: {
                    Player.camera.triggerJitter(2);
                    break;
                }
            }
        }
        return hits;
    }
    
    /**
     * Returns the vertical velocity for the given step of jumpArcs[mode], negated and scaled to
     * 1/256 units, and records mode and the clamped step as the current path. Steps past the end
     * of a row reuse its last entry. Example: an entry of 3 returns -768, three pixels up per
     * tick. A mode outside 0 to 3 or a negative step ends the path, setting pathStep to -1 and
     * returning 0; callers pass -1, -1 to land.
     */
    private int pathOffset(final int mode, final int step) {
        // Without arcs, 0 is returned and pathStep is left as it was.
        if (this.jumpArcs == null) {
            return 0;
        }
        if (mode < 0 || mode > 3) {
            this.pathStep = -1;
            return 0;
        }
        if (step < 0) {
            this.pathStep = -1;
            return 0;
        }
        final int index = (step >= this.jumpArcs[mode].length) ? (this.jumpArcs[mode].length - 1) : step;
        this.pathMode = (short)mode;
        this.pathStep = (short)index;
        return -this.jumpArcs[mode][this.pathStep] << 8;
    }
    
    /**
     * One movement pass. It advances the path, turns input into state changes and velX, and
     * handles attack and fire input. It then moves horizontally and then vertically through the
     * tile map, and finally settles landings and ceiling hits. Positions and bounds are in 1/256
     * pixel units, and tile codes come from camera.tileAt by column and row.
     */
    private void updateMovement() {
        // While on a path, each pass takes the next arc entry as velY.
        if (this.pathStep >= 0) {
            ++this.pathStep;
            this.velY = this.pathOffset(this.pathMode, this.pathStep);
        }
        // Saved for the blocked-move test after both moves.
        this.prevPosY = this.posY;
        this.grounded = false;
        final int tileSize = Player.camera.tileSize << 8;
        final int left = this.bounds[0];
        final int top = this.bounds[1];
        // Right and bottom are pulled in by one pixel (256), so an edge touching the next tile
        // does not count as inside it.
        final int right = this.bounds[2] - 256;
        final int bottom = this.bounds[3] - 256;
        final int width = right - left;
        final int height = bottom - top;
        // A 2304 press puts the listed states into state 12 with crouching set. Pressed again
        // while crouched, it drops the player through the floor when the tiles below allow it.
        if (Player.game.isPressed(2304)) {
            switch (this.state) {
                case 0:
                case 13:
                case 24:
                case 25:
                case 26: {
                    if (!this.crouching) {
                        this.crouching = true;
                        if (this.state == 13) {
                            // A turn flips the facing only when it completes in tick, so leaving
                            // it early flips it here.
                            this.setFacing(this.facing != 0);
                        }
                        this.setState(12);
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.crouching) {
                        final int column = this.posX / tileSize;
                        final int row = (this.posY + bottom) / tileSize;
                        final int tileAt = Player.camera.tileAt(column, row);
                        final int tileBelow = Player.camera.tileAt(column, row + 1);
                        final int tileTwoBelow = Player.camera.tileAt(column, row + 2);
                        // drop through when there is open space underneath
                        if ((tileAt == 6 && tileBelow == 0) || (tileAt == 5 && tileBelow == 0) || (tileBelow != 4 && tileTwoBelow == 0)) {
                            // Moves four pixels down so the feet leave the current floor, then
                            // starts falling at the first step after the jumpArcs[0][0] boundary.
                            this.posY += 1024;
                            this.velY = this.pathOffset(1, this.jumpArcs[0][0] + 1);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        else if (Player.game.isPressed(1038)) {
            switch (this.state) {
                case 0:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 24:
                case 25:
                case 26: {
                    // Not on a path, so mode 1 starts at its first step.
                    if (this.pathStep < 0) {
                        this.velY = this.pathOffset(1, 0);
                        break;
                    }
                    if (this.pathMode == 1) {
                        // Within the first jumpArcs[0][0] steps the mode changes in place and
                        // keeps the step; later, row 3 restarts just after that boundary.
                        if (this.pathStep <= this.jumpArcs[0][0]) {
                            this.pathMode = 3;
                            break;
                        }
                        this.velY = this.pathOffset(3, this.jumpArcs[0][0] + 1);
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.dashTimer > 0) {
                        if (this.pathStep < 0) {
                            this.velY = this.pathOffset(1, 0);
                            break;
                        }
                        if (this.pathMode == 1) {
                            if (this.pathStep <= this.jumpArcs[0][0]) {
                                this.pathMode = 3;
                                break;
                            }
                            this.velY = this.pathOffset(3, this.jumpArcs[0][0] + 1);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // A fresh 10 press moves at full speed toward the side chosen by isHeld(2), which gives
        // negative x, and sets walkStarted. The states listed first keep their velX, and air
        // attacks 19 and 20 stop.
        if (Player.game.isPressed(10)) {
            final boolean leftHeld = Player.game.isHeld(2);
            switch (this.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 14:
                case 15:
                case 16:
                case 18:
                case 28:
                case 29: {
                    break;
                }
                case 12: {
                    // State 12 moves only while crouching or dashing.
                    if (!this.crouching && this.dashTimer <= 0) {
                        break;
                    }
                    this.velX = (leftHeld ? (-this.speed) : this.speed);
                    this.setFacing(leftHeld);
                    this.walkStarted = true;
                    break;
                }
                case 19:
                case 20: {
                    this.velX = 0;
                    break;
                }
                default: {
                    this.velX = (leftHeld ? (-this.speed) : this.speed);
                    this.setFacing(leftHeld);
                    this.walkStarted = true;
                    break;
                }
            }
        }
        else if (Player.game.isHeld(12368)) {
            final boolean leftHeld = Player.game.isHeld(4112);
            this.walkStarted = false;
            switch (this.state) {
                case 1:
                case 14:
                case 15:
                case 16:
                case 18:
                case 28:
                case 29: {
                    break;
                }
                case 0:
                case 24:
                case 25: {
                    // pressing against the facing direction starts a turn
                    if (leftHeld ^ this.facing == 0) {
                        this.nextState = this.state;
                        this.setState(13);
                        break;
                    }
                }
                default: {
                    this.velX = (leftHeld ? (-this.speed) : this.speed);
                    this.setFacing(leftHeld);
                    break;
                }
                case 12: {
                    if (!this.crouching && this.dashTimer <= 0) {
                        break;
                    }
                    this.velX = (leftHeld ? (-this.speed) : this.speed);
                    this.setFacing(leftHeld);
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    // Reversing during a ground attack cancels it into state 16 moving the held
                    // way. Holding forward cancels it into running only while dashing.
                    if (leftHeld ^ this.facing == 0) {
                        this.setState(16);
                        this.velX = (leftHeld ? (-this.speed) : this.speed);
                        break;
                    }
                    if (this.dashTimer > 0) {
                        this.setState(0);
                        this.velX = (leftHeld ? (-this.speed) : this.speed);
                        this.setFacing(leftHeld);
                        break;
                    }
                    break;
                }
                case 13: {
                    // During a turn, holding the new direction leads to running afterwards.
                    // Holding back reverses the turn again and ends in 24 or 25.
                    if (leftHeld ^ this.facing == 0) {
                        this.nextState = 0;
                    }
                    else {
                        this.setFacing(this.facing != 0);
                        this.setState(13);
                        this.nextState = this.lookingUp ? 24 : 25;
                    }
                    break;
                }
                case 19:
                case 20: {
                    this.velX = 0;
                    break;
                }
            }
        }
        else {
            // No horizontal input: hit and death states keep their velX, and state 26 slides at
            // half speed in the facing direction.
            switch (this.state) {
                case 14:
                case 15:
                case 16:
                case 18:
                case 28:
                case 29: {
                    break;
                }
                case 26: {
                    this.velX = ((this.facing == 0) ? (-this.speed >> 1) : (this.speed >> 1));
                    break;
                }
                default: {
                    // Movement continues only if walkStarted is set, or during the first 3 ticks
                    // of running without a dash; otherwise the player stops.
                    if (!this.walkStarted && (this.state != 0 || this.stateTime >= 3 || this.dashTimer != 0)) {
                        this.velX = 0;
                        break;
                    }
                    this.velX = (this.facing == 0) ? (-this.speed) : this.speed;
                    break;
                }
            }
        }
        actions: {
            // Attack and fire input is skipped while lookingUp or nearObject.
            if (!this.lookingUp && !this.nearObject) {
                // Holding 16416 chooses the attack from the current state. Jump states 7 to 11
                // give 19 or 20 by tier, and state 0 gives 2 or 3 by tier, or 6 while dashing.
                // States 12 and 25 give 2 or 3, and states 13 and 26 give 6.
                if (Player.game.isHeld(16416)) {
                    this.walkStarted = false;
                    switch (this.state) {
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.setState((this.tier == 1) ? 20 : 19);
                            this.velX = 0;
                            break actions;
                        }
                        case 0: {
                            this.setState((this.dashTimer > 0) ? 6 : ((this.tier == 1) ? 2 : 3));
                            Player.game.playSound(1);
                            this.velX = 0;
                            break actions;
                        }
                        case 12:
                        case 25: {
                            this.crouching = false;
                            this.setState((this.tier == 1) ? 2 : 3);
                            this.velX = 0;
                            break actions;
                        }
                        case 13: {
                            // A turn is flipped before falling through to the 26 case.
                            this.setFacing(this.facing != 0);
                        }
                        case 26: {
                            this.setState(6);
                            Player.game.playSound(2);
                            this.velX = 0;
                            break actions;
                        }
                        default: {
                            break actions;
                        }
                    }
                }
                else if (Player.game.isHeld(640)) {
                    // Only states 0, 13, 25 and 26 may fire; lookingUp is already false here, so
                    // all four go on to the fire check.
                    switch (this.state) {
                        case 0:
                        case 13:
                        case 26: {
                            if (!this.lookingUp) {
                                break;
                            }
                            break actions;
                        }
                        case 25: {
                            break;
                        }
                        default: {
                            break actions;
                        }
                    }
                    if (Player.game.isPressed(640)) {
                        // With less energy than this kind needs, useEnergyItem(true) is tried.
                        // Only if it also returns false is message 12/13 shown, with no shot
                        // fired. With enough energy it is not called.
                        if (this.energy < Player.game.kindTable[this.kind][5] && !Player.game.useEnergyItem(true)) {
                            Player.game.showMessage(Resources.texts, (short)12, (short)13);
                        }
                        else {
                            if (this.state == 13) {
                                this.setFacing(this.facing != 0);
                            }
                            this.setState(18);
                            final short[] kindStats = Player.game.kindTable[this.kind];
                            final short projTemplate = kindStats[4];
                            // Defaults are slot 7 and a spawn point at the player's pixel
                            // position.
                            short slot = 7;
                            short spawnX = (short)(this.posX >> 8);
                            short spawnY = (short)(this.posY >> 8);
                            // facing 0 maps to direction 2, the same mapping render uses.
                            final int direction = (this.facing == 0) ? 2 : 0;
                            this.energyCost = kindStats[5];
                            this.attackPower = kindStats[6];
                            // Type 7 fires separate shots into slots 7 to 11. Type 8 starts one
                            // sustained shot in slot 7. Type 9 advances or rewinds the phase of
                            // the shot in slot 7, or starts a new one. Type 10 uses slot 7, or
                            // slot 8 when 7 is busy. Only types 7 and 10 charge energy here.
                            fire: switch (this.weaponType) {
                                case 7: {
                                    // take a free slot, else reuse the one that has run longest
                                    short oldest = -1;
                                    // A free slot is taken at once. If all five are busy, the one
                                    // with the largest counter [3] is reused; counters 4, 9, 2, 9,
                                    // 1 pick slot 8, the first 9 seen.
                                    for (short candidate = 7; candidate < 12; ++candidate) {
                                        this.current = this.frames[candidate];
                                        if (this.current[5] == -1) {
                                            slot = candidate;
                                            break;
                                        }
                                        if (oldest < this.current[3]) {
                                            oldest = this.current[3];
                                            slot = candidate;
                                        }
                                    }
                                    // The first call gives the muzzle anchor for the spawn point.
                                    // The second stores the attachment anchor, and its result in
                                    // anchorPoint[2] is what render tests before drawing
                                    // attachments.
                                    this.animation.fillAnchor(this.anchorPoint, this.frameNo, 1, direction);
                                    spawnX = (short)(this.posX + this.anchorPoint[0] >> 8);
                                    spawnY = (short)(this.posY + this.anchorPoint[1] >> 8);
                                    this.anchorPoint[2] = this.animation.fillAnchor(this.anchorPoint, this.frameNo, 0, direction);
                                    this.energy -= this.energyCost;
                                    Player.game.useEnergyItem(false);
                                    Player.game.refreshEnergyBar();
                                    // Six pixels per frame, read by render as the flight speed in
                                    // phase 15.
                                    this.frames[slot][8] = (short)((direction == 2) ? -6 : 6);
                                    this.setAnim(this.frames[slot], spawnX, spawnY, projTemplate, (short)direction, (short)1);
                                    break;
                                }
                                case 8: {
                                    this.setAnim(this.frames[slot], spawnX, spawnY, projTemplate, (short)direction, (short)1);
                                    break;
                                }
                                case 9: {
                                    this.current = this.frames[7];
                                    if (this.current[5] != -1) {
                                        // Phases 6, 8 and 10 step to 7, 9 and 11 with that phase's
                                        // frame length; 7, 9 and 11 step back. Any other phase, or
                                        // a free slot, starts a new shot.
                                        switch (this.current[6]) {
                                            case 6:
                                            case 8:
                                            case 10: {
                                                ++this.current[6];
                                                this.current[3] = 0;
                                                this.current[7] = Player.game.getFrameLength(this.current[0], this.current[6]);
                                                break fire;
                                            }
                                            case 7:
                                            case 9:
                                            case 11: {
                                                --this.current[6];
                                                this.current[3] = 0;
                                                break fire;
                                            }
                                        }
                                    }
                                    this.setAnim(this.frames[slot], spawnX, spawnY, projTemplate, (short)direction, (short)1);
                                    break;
                                }
                                case 10: {
                                    if (this.frames[7][5] != -1) {
                                        slot = 8;
                                    }
                                    this.energy -= this.energyCost;
                                    Player.game.useEnergyItem(false);
                                    Player.game.refreshEnergyBar();
                                    this.setAnim(this.frames[slot], spawnX, spawnY, projTemplate, (short)direction, (short)1);
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // Releasing fire ends a type 8 shot by returning to state 25.
                    switch (this.state) {
                        case 18: {
                            if (this.weaponType == 8) {
                                this.setState(25);
                                this.velX = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
        int newX = this.posX;
        int newY = this.posY;
        // remaining is used up at most one tile per loop pass, checking the tile at foot level.
        // footY follows slopes, so the vertical move starts from the adjusted height.
        if (this.velX != 0) {
            int x = newX;
            int footY = newY + bottom;
            int remaining = this.velX;
            if (remaining > 0) {
                while (remaining > 0) {
                    final int column = x / tileSize;
                    // Tile 4 always blocks, and tile 1 blocks only while velY is 0. Tiles 0, 1 and
                    // 6 are crossed up to the tile edge, and tile 5 is climbed.
                    final int tile = Player.camera.tileAt(column, footY / tileSize);
                    if (tile == 5) {
                        // slope tile
                        final int offsetInTile = x % tileSize;
                        int step = (tileSize - footY % tileSize - 256) - offsetInTile;
                        if (step > 0) {
                            if (step > remaining) {
                                step = remaining;
                            }
                            final int moved;
                            if ((moved = Player.camera.findBlockX(footY - height, footY, x, step, 8)) != step) {
                                remaining = 0;
                            }
                            else {
                                remaining -= step;
                            }
                            x += moved;
                        }
                        if (remaining > 0) {
                            int climb;
                            // Climbing changes x and footY by the same amount. findBlockY checks
                            // head room and findBlockX checks the way ahead, and the shorter
                            // allowed distance is used.
                            if ((climb = tileSize - x % tileSize + 256) > remaining) {
                                climb = remaining;
                            }
                            final int blockedY = Player.camera.findBlockY(x, x - width, footY - height, -climb, 8);
                            final int movedX = Player.camera.findBlockX(footY - height, footY - climb, x, climb, 8);
                            if (blockedY <= -movedX) {
                                x += movedX;
                                footY -= movedX;
                                // Reaching the tile's right edge lifts the foot one more pixel
                                // onto the next row.
                                if (movedX == tileSize - x % tileSize - 256) {
                                    footY -= 256;
                                }
                            }
                            else {
                                x -= blockedY;
                                footY += blockedY;
                            }
                            // Unless both checks allowed the whole climb, the move ends here.
                            if (-climb == blockedY && climb == movedX) {
                                if (blockedY < -movedX) {
                                    remaining -= movedX;
                                }
                                else {
                                    remaining += blockedY;
                                }
                            }
                            else {
                                remaining = 0;
                            }
                        }
                    }
                    else if (tile != 4 && (tile != 1 || this.velY != 0)) {
                        if (tile == 0 || tile == 1 || tile == 6) {
                            int step;
                            // Steps to the next column: at x 5000 with 4096-unit tiles the step is
                            // 3192, ending at 8192.
                            if ((step = tileSize - x % tileSize) > remaining) {
                                step = remaining;
                            }
                            final int moved = Player.camera.findBlockX(footY - height, footY, x, step, 8);
                            x += moved;
                            if (moved != step) {
                                remaining = 0;
                            }
                            else {
                                remaining -= moved;
                            }
                        }
                    }
                    else {
                        // blocked: stop at the tile edge
                        remaining = 0;
                        // Stops one pixel (256) before the left edge of the blocking column.
                        x = column * tileSize - 256;
                    }
                    if (remaining < 0) {
                        remaining = 0;
                    }
                }
                // Keeps the right edge within the map width plus boundOffset.
                if (x + right > (Player.camera.mapPixelWidth << 8) + this.boundOffset) {
                    x = (Player.camera.mapPixelWidth << 8) + this.boundOffset - right;
                }
                // Ground following when not on a path. An empty foot tile over another empty tile
                // starts a fall after the jumpArcs[0][0] boundary; otherwise footY snaps onto the
                // row below or onto its slope.
                if (this.velY == 0) {
                    final int row = footY / tileSize;
                    final int column = x / tileSize;
                    switch (Player.camera.tileAt(column, row)) {
                        case 0: {
                            switch (Player.camera.tileAt(column, row + 1)) {
                                case 0: {
                                    this.velY = this.pathOffset(1, this.jumpArcs[0][0] + 1);
                                    break;
                                }
                                case 6: {
                                    footY = this.mirroredSlopeSurfaceY(x, footY + tileSize, tileSize);
                                    break;
                                }
                                default: {
                                    footY = this.snapToTile(footY + tileSize, tileSize);
                                    break;
                                }
                            }
                            break;
                        }
                        case 6: {
                            footY = this.mirroredSlopeSurfaceY(x, footY, tileSize);
                            break;
                        }
                    }
                }
            }
            else {
                // Mirror of the rightward loop: tile 6 is climbed, tiles 0, 1 and 5 are crossed,
                // and tile 4 or grounded tile 1 blocks.
                while (remaining < 0) {
                    final int row = footY / tileSize;
                    final int column = x / tileSize;
                    final int tile = Player.camera.tileAt(column, row);
                    if (tile == 6) {
                        // slope tile
                        final int offsetInTile = x % tileSize;
                        final int rowOffset = footY % tileSize;
                        int step;
                        if ((step = rowOffset - offsetInTile) < 0) {
                            if (step < remaining) {
                                step = remaining;
                            }
                            final int moved;
                            if ((moved = Player.camera.findBlockX(footY - height, footY, x, step, 8)) != step) {
                                remaining = 0;
                            }
                            else {
                                remaining -= step;
                            }
                            x += moved;
                        }
                        if (remaining < 0) {
                            int climb;
                            // In Java -x % tileSize is minus the offset into the tile, so this
                            // reaches one pixel before the tile's left edge.
                            if ((climb = -x % tileSize - 256) < remaining) {
                                climb = remaining;
                            }
                            final int blockedY = Player.camera.findBlockY(x, x + width, footY - height, climb, 8);
                            final int movedX = Player.camera.findBlockX(footY - height, footY + climb, x, climb, 8);
                            if (blockedY <= movedX) {
                                x += movedX;
                                footY += movedX;
                                if (movedX == -x % tileSize) {
                                    footY -= 256;
                                }
                            }
                            else {
                                x += blockedY;
                                footY += blockedY;
                            }
                            if (climb == blockedY && climb == movedX) {
                                if (blockedY < movedX) {
                                    remaining -= movedX;
                                }
                                else {
                                    remaining -= blockedY;
                                }
                            }
                            else {
                                remaining = 0;
                            }
                        }
                    }
                    else if (tile != 4 && (tile != 1 || this.velY != 0)) {
                        if (tile == 0 || tile == 1 || tile == 5) {
                            // At x 5000 with 4096-unit tiles the offset is 904, so the step is
                            // -1160, ending at 3840. Negative x needs one more tile because the
                            // remainder takes the sign of x.
                            int step = -x % tileSize - 256;
                            if (x < 0) {
                                step -= tileSize;
                            }
                            if (step < remaining) {
                                step = remaining;
                            }
                            final int moved = Player.camera.findBlockX(footY - height, footY, x, step, 8);
                            x += moved;
                            if (moved != step) {
                                remaining = 0;
                            }
                            else {
                                remaining -= moved;
                            }
                        }
                    }
                    else {
                        // blocked: stop at the tile edge
                        remaining = 0;
                        // Stops at the right edge of the blocking column.
                        x = column * tileSize + tileSize;
                    }
                    if (remaining > 0) {
                        remaining = 0;
                    }
                }
                // Keeps the left edge no more than boundOffset before the map start.
                if (x < -left - this.boundOffset) {
                    x = -left - this.boundOffset;
                }
                if (this.velY == 0) {
                    final int row = footY / tileSize;
                    final int column = x / tileSize;
                    switch (Player.camera.tileAt(column, row)) {
                        case 0: {
                            switch (Player.camera.tileAt(column, row + 1)) {
                                case 0: {
                                    this.velY = this.pathOffset(1, this.jumpArcs[0][0] + 1);
                                    break;
                                }
                                case 5: {
                                    footY = this.slopeSurfaceY(x, footY + tileSize, tileSize);
                                    break;
                                }
                                default: {
                                    footY = this.snapToTile(footY + tileSize, tileSize);
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            footY = this.slopeSurfaceY(x, footY, tileSize);
                            break;
                        }
                    }
                }
            }
            // newY is taken back from the adjusted foot height.
            newX = x;
            newY = footY - bottom;
        }
        // The vertical move uses the column at the new x: downward moves track footY, upward moves
        // track headY.
        if (this.velY != 0) {
            final int column = newX / tileSize;
            int remaining;
            if ((remaining = this.velY) > 0) {
                int footY = newY + bottom;
                while (remaining > 0) {
                    final int row = footY / tileSize;
                    // 0 = still falling, 1 = moved to next tile, 2 = landed on a slope
                    int phase = 0;
                    final int tile = Player.camera.tileAt(column, row);
                    // Tile 4 puts the feet one pixel above its row. Tile 1 does the same only when
                    // the feet are within 512 units (two pixels) of its top, so deeper feet pass
                    // through.
                    if (tile == 4 || (tile == 1 && footY % tileSize < 512 && footY / tileSize == row)) {
                        footY = row * tileSize - 256;
                        this.grounded = true;
                        break;
                    }
                    if (tile == 5) {
                        // Slope landing: steps to the surface height for this x within the row,
                        // then stops.
                        if (footY % tileSize - 512 <= tileSize - newX % tileSize && footY / tileSize == row) {
                            int step;
                            if ((step = row * tileSize + tileSize - newX % tileSize - 256 - footY) > remaining) {
                                step = remaining;
                            }
                            footY += step;
                            phase = 2;
                            remaining = 0;
                            this.grounded = true;
                        }
                    }
                    else if (tile == 6) {
                        int step;
                        if ((step = row * tileSize + newX % tileSize - footY) > remaining) {
                            step = remaining;
                        }
                        footY += step;
                        phase = 2;
                        remaining = 0;
                        this.grounded = true;
                    }
                    // Still falling, so the move goes to the start of the next row or by what
                    // remains.
                    if (phase == 0 && remaining > 0) {
                        int step;
                        if ((step = row * tileSize + tileSize - footY) > remaining) {
                            step = remaining;
                        }
                        remaining -= step;
                        footY += step;
                        phase = 1;
                    }
                    // Entering a tile 4 row from above snaps back to one pixel above it.
                    if (phase == 1 && row != footY / tileSize && 4 == Player.camera.tileAt(column, footY / tileSize)) {
                        footY = row * tileSize + tileSize - 256;
                        remaining = 0;
                        this.grounded = true;
                    }
                }
                newY = footY - bottom;
            }
            else {
                int headY = newY + top;
                while (remaining < 0) {
                    // Division rounds toward zero, so negative heads subtract one row to reach the
                    // row above the map top.
                    final int row = headY / tileSize - ((headY < 0) ? 1 : 0);
                    if (Player.camera.tileAt(column, row) == 4) {
                        // Hitting tile 4 puts the head just below that row.
                        headY = row * tileSize + tileSize;
                        break;
                    }
                    int step;
                    if ((step = row * tileSize - 256 - headY) < remaining) {
                        step = remaining;
                    }
                    remaining -= step;
                    headY += step;
                    // Stops once the head has risen past the allowance above the map top that the
                    // clamp below also uses.
                    if (headY + height - tileSize - tileSize < 0) {
                        break;
                    }
                }
                newY = headY - top;
            }
        }
        this.posX = newX;
        this.posY = newY;
        // keep the player within the vertical map limits
        final int margin = height - tileSize - tileSize;
        // Upward moves may take the bounds top up to margin past the map top, and downward moves
        // the bottom up to margin past the map bottom.
        if (this.velY < 0 && this.posY + this.bounds[1] < 0 - margin) {
            this.posY = 0 - margin - this.bounds[1];
        }
        if (this.velY > 0 && this.posY + this.bounds[3] > (Player.camera.mapPixelHeight << 8) + margin) {
            this.posY = (Player.camera.mapPixelHeight << 8) + margin - this.bounds[3];
        }
        // Vertical speed with an unchanged posY means the move was blocked. Falling ends the path
        // and picks a landing state; rising switches to state 10 with pathStep at a row boundary.
        if (this.prevPosY == this.posY) {
            if (this.velY > 0) {
                switch (this.state) {
                    case 11: {
                        // A landing faster than 6912 units (27 pixels per tick) goes to state 12;
                        // slower ones go to 24 or 25 by lookingUp.
                        this.setState((this.velY > 6912) ? 12 : (this.lookingUp ? 24 : 25));
                        this.velY = this.pathOffset(-1, -1);
                        this.walkStarted = false;
                        break;
                    }
                    case 10: {
                        this.setState(this.lookingUp ? 24 : 25);
                        this.velY = this.pathOffset(-1, -1);
                        this.walkStarted = false;
                        break;
                    }
                    case 28:
                    case 29: {
                        break;
                    }
                    default: {
                        this.velY = this.pathOffset(-1, -1);
                        this.walkStarted = false;
                        break;
                    }
                }
            }
            else if (this.velY < 0 && this.state != 28 && this.state != 29) {
                // The jump code sets pathMode to 1 or 3, so this reads the first entry of row 0 or
                // row 2.
                this.pathStep = this.jumpArcs[this.pathMode - 1][0];
                this.setState(10);
            }
        }
        // A landing in a fall state picks the landing state as above. Death states return early
        // and keep their velY.
        if (this.grounded) {
            switch (this.state) {
                case 28:
                case 29: {
                    return;
                }
                case 11: {
                    this.setState((this.velY > 6912) ? 12 : (this.lookingUp ? 24 : 25));
                    break;
                }
                case 10: {
                    this.setState(this.lookingUp ? 24 : 25);
                    break;
                }
            }
            this.velY = this.pathOffset(-1, -1);
            this.walkStarted = false;
        }
    }
    
    /**
     * Revives the player in state 23 with full health and energy and 60000 ms of invulnerability.
     * lastTickTime is reset so the first countdown measures from now.
     */
    public final void restart() {
        this.setState(23);
        this.setAnim(this.frames[5], (short)0, (short)0, (short)0, (short)0, (short)1);
        this.health = this.maxHealth;
        this.energy = this.maxEnergy;
        Player.game.refreshHealthBar();
        Player.game.refreshEnergyBar();
        this.lastTickTime = System.currentTimeMillis();
        this.invulnTimer = 60000;
    }
    
    /**
     * One game tick. It updates timers, runs updateMovement (skipped in state 29), then steps the
     * state machine, adjusts the camera offset, applies melee damage and drains energy for
     * sustained firing. Movement runs first, so the state checks see this tick's velX, velY and
     * pathStep.
     */
    public final void tick() {
        this.updateAnimation();
        // after running for a while the player dashes: he skids, dash-attacks and slides out of a crouch
        if (this.state == 0 && this.stateTime > 8) {
            // Each tick of running past the eighth resets it to 8, so it runs out eight ticks
            // after running stops.
            this.dashTimer = 8;
        }
        else if (this.dashTimer > 0) {
            --this.dashTimer;
        }
        // A new value is only recorded on its first tick and then counts down: one set to 5 reads
        // 5, then 4 and 3 on the following ticks.
        if (this.contactTime > 0) {
            if (this.lastContactTime == this.contactTime) {
                --this.contactTime;
                this.lastContactTime = this.contactTime;
            }
            else {
                this.lastContactTime = this.contactTime;
            }
        }
        if (this.invulnTimer > 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            // long pauses only count as 100 ms
            if (currentTimeMillis - this.lastTickTime > 300L) {
                this.invulnTimer -= 100;
            }
            else {
                // Normal gaps subtract the real time: 33 ms turns 60000 into 59967.
                this.invulnTimer = (int)(this.invulnTimer - (currentTimeMillis - this.lastTickTime));
            }
            this.lastTickTime = currentTimeMillis;
            if (this.invulnTimer <= 0) {
                this.invulnTimer = 0;
            }
        }
        if (this.hitCooldown > 0) {
            --this.hitCooldown;
        }
        switch (this.state) {
            case 11: {
                // Falling without a path joins mode 1 just past the jumpArcs[0][0] boundary.
                if (this.pathStep < 0) {
                    this.pathStep = (short)(this.jumpArcs[0][0] + 1);
                    this.pathMode = 1;
                }
                this.updateMovement();
                break;
            }
            case 24: {
                // States 24 and 25 swap to match lookingUp before moving.
                if (!this.lookingUp) {
                    this.setState(25);
                }
                this.updateMovement();
                break;
            }
            case 25: {
                if (this.lookingUp) {
                    this.setState(24);
                }
                this.updateMovement();
                break;
            }
            case 29: {
                break;
            }
            default: {
                this.updateMovement();
                break;
            }
        }
        switch (this.state) {
            // States 15 and 16 push the player backwards at full speed until changeState returns
            // true, then stop.
            case 15: {
                if (this.changeState(16)) {
                    this.velX = 0;
                    break;
                }
                this.velX = ((this.facing == 0) ? this.speed : (-this.speed));
                break;
            }
            case 10: {
                this.changeState(11);
                break;
            }
            case 16: {
                if (this.changeState(25)) {
                    this.velX = 0;
                    break;
                }
                this.velX = ((this.facing == 0) ? this.speed : (-this.speed));
                break;
            }
            case 18: {
                // While firing, the player drifts one pixel per tick backwards. Types 7 and 9 end
                // once stateTime passes 4 and type 10 once it passes 9; type 8 lasts until fire is
                // released or energy runs out.
                this.velX = ((this.facing == 0) ? 256 : -256);
                switch (this.weaponType) {
                    case 7:
                    case 9: {
                        if (this.stateTime > 4) {
                            this.setState(25);
                            this.velX = 0;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (this.stateTime > 9) {
                            this.setState(25);
                            this.velX = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Ground combos chain 2 to 4 to 6 and 3 to 5 to 6, and 6 back to 2 or 3 by tier. Each
            // link happens only if the attack was queued in time.
            case 2: {
                this.queueAction(4);
                break;
            }
            case 7: {
                this.changeState(8);
                break;
            }
            case 13: {
                if (this.changeState(this.nextState)) {
                    this.setFacing(this.facing != 0);
                    break;
                }
                break;
            }
            case 5: {
                this.queueAction(6);
                break;
            }
            case 26: {
                // State 26 moves to an air state if a path has begun, otherwise to 24 or 25.
                if (this.pathStep >= 0) {
                    this.setState((this.velY <= 0) ? 7 : 11);
                    break;
                }
                this.changeState(this.lookingUp ? 24 : 25);
                break;
            }
            case 12: {
                // A crouch lasts only while grounded and still. The flag is cleared and set again
                // only when neither a path nor velX leaves the crouch.
                if (this.crouching) {
                    this.crouching = false;
                    if (this.pathStep >= 0) {
                        this.setState((this.velY <= 0) ? 7 : 11);
                        break;
                    }
                    if (this.velX != 0) {
                        this.setState(0);
                        break;
                    }
                    this.crouching = true;
                    break;
                }
                else if (this.isActionDone()) {
                    if (this.pathStep >= 0) {
                        this.setState((this.velY <= 0) ? 7 : 11);
                        break;
                    }
                    if (this.velX != 0) {
                        this.setState(0);
                        break;
                    }
                    this.setState(this.lookingUp ? 24 : 25);
                    break;
                }
                else {
                    break;
                }
            }
            case 20:
            case 19: {
                // After an air attack the state comes from the path. Off the path it is 25, and up
                // to jumpArcs[0][0] steps it is 8. Mode 1 beyond that gives 11, and mode 3 up to
                // jumpArcs[2][0] gives 9, otherwise 11.
                if (this.isActionDone()) {
                    if (this.pathStep < 0) {
                        this.setState(25);
                        break;
                    }
                    if (this.pathStep <= this.jumpArcs[0][0]) {
                        this.setState(8);
                        break;
                    }
                    if (this.pathMode == 1) {
                        this.setState(11);
                        break;
                    }
                    if (this.pathStep <= this.jumpArcs[2][0]) {
                        this.setState(9);
                        break;
                    }
                    this.setState(11);
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                this.queueAction(5);
                break;
            }
            case 28: {
                // keep the player who dies inside the room while knocked back
                int limit = (10 - Player.camera.x << 8) - this.bounds[0];
                // The limits are 10 pixels inside the display's left and right edges, converted to
                // world units through the camera x.
                if (this.posX < limit) {
                    this.posX = limit;
                }
                else {
                    limit = (Player.game.displayWidth - 10 - Player.camera.x << 8) - this.bounds[2];
                    if (this.posX > limit) {
                        this.posX = limit;
                    }
                }
                // Entering state 29 stops the knockback and shortens the game pause to 80 ms;
                // until then it is 160 ms per tick.
                if (this.changeState(29)) {
                    this.velX = 0;
                    Player.game.pauseMs = 80L;
                    break;
                }
                Player.game.pauseMs = 160L;
                // Knockback drops by one pixel per tick of state time: with speed 768 it is 1536
                // at first and 768 after three ticks, directed away from the facing. velY gains
                // 1792 per tick, so the -7680 from onHit rises for five ticks before falling.
                final int knockback = (this.speed << 1) - (this.stateTime << 8);
                this.velX = ((this.facing == 0) ? knockback : (-knockback));
                this.velY += 1792;
                break;
            }
            case 29: {
                // Plays sound 12 when the final action ends and holds the player still.
                if (this.isActionDone()) {
                    Player.game.playSound(12);
                }
                this.velY = 0;
                this.velX = 0;
                break;
            }
            case 0: {
                // Leaving the ground from a run gives 7 when rising or level and 11 when falling.
                // Stopping gives 26 while dashing, else 24 or 25.
                if (this.pathStep >= 0) {
                    this.setState((this.velY <= 0) ? 7 : 11);
                    break;
                }
                if (this.velX == 0) {
                    this.setState((this.dashTimer > 0) ? 26 : (this.lookingUp ? 24 : 25));
                    break;
                }
                break;
            }
            case 9: {
                // State 9 becomes falling state 10 once velY is no longer negative.
                if (this.velY >= 0) {
                    this.setState(10);
                    break;
                }
                break;
            }
            case 8: {
                // State 8 moves on to 9 when a mode 3 path passes the boundary, or to 10 once
                // rising stops.
                if (this.pathMode == 3 && this.pathStep > this.jumpArcs[0][0]) {
                    this.setState(9);
                    break;
                }
                if (this.velY >= 0) {
                    this.setState(10);
                    break;
                }
                break;
            }
            case 6: {
                this.queueAction((this.tier == 1) ? 2 : 3);
                break;
            }
            case 4: {
                this.queueAction(6);
                break;
            }
            case 11: {
                if (this.velY < 0) {
                    this.setState(9);
                    break;
                }
                break;
            }
            case 23:
            case 1: {
                // States 23 and 1 return to 25 through changeState.
                this.changeState(25);
                break;
            }
            case 14: {
                // After a hit, the player drifts two pixels per tick backwards until state 14
                // ends.
                this.velX = ((this.facing == 0) ? 512 : -512);
                this.changeState(25);
                break;
            }
            case 24:
            case 25: {
                if (this.pathStep >= 0) {
                    this.setState((this.velY <= 0) ? 7 : 11);
                    break;
                }
                if (this.velX != 0) {
                    this.setState(0);
                    break;
                }
                break;
            }
        }
        // Camera offsets depend on death, crouching and facing; a crouch flag left over outside
        // state 12 is cleared here.
        if (this.state == 29) {
            Player.camera.setOffset(0);
        }
        else {
            if (this.crouching) {
                if (this.state != 12) {
                    this.crouching = false;
                }
                else if (Player.camera.offsetY < 0) {
                    Player.camera.setOffset(8);
                }
            }
            else if (Player.camera.offsetY > 0) {
                Player.camera.setOffset(2);
            }
            if (this.facing == 0) {
                if (Player.camera.offsetX > 0) {
                    Player.camera.setOffset(1);
                }
            }
            else if (Player.camera.offsetX < 0) {
                Player.camera.setOffset(4);
            }
        }
        switch (this.state) {
            // Melee states hit on every tick they last, with attackBounds placed at the player's
            // position.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                this.damageTargets(this.posX, this.posY);
                break;
            }
            case 18: {
                if (this.actionQueued) {
                    this.actionQueued = false;
                }
                // Sustained firing costs one energy per tick on top of the per-frame costs in
                // render, and empty energy ends the state.
                --this.energy;
                if (this.energy <= 0) {
                    this.setState(25);
                }
                if (this.energy <= this.lowEnergyLimit) {
                    Player.game.useEnergyItem(false);
                }
                Player.game.refreshEnergyBar();
                break;
            }
            case 19:
            case 20: {
                if (this.actionQueued) {
                    this.actionQueued = false;
                }
                this.damageTargets(this.posX, this.posY);
                break;
            }
            default: {
                if (this.actionQueued) {
                    this.actionQueued = false;
                    break;
                }
                break;
            }
        }
        if (this.nearObject) {
            this.nearObject = false;
        }
    }
    
    /**
     * Draws the body, hit and level effects and attachments for this frame, then runs projectile
     * slots 7 to 11. It moves them, spends their energy, rolls damage and applies it through
     * damageTargets, so projectiles only advance when this is called.
     */
    public final void render() {
        final short screenX = (short)(this.posX >> 8);
        final short screenY = (short)(this.posY >> 8);
        final int direction = (this.facing == 0) ? 2 : 0;
        // The body slot uses the current frame and the 0/2 direction.
        this.moveSegment(this.frames[0], screenX, screenY, (short)this.frameNo, (short)direction, (short)0);
        // Above 48000 ms left the sprite alternates every frame, above 12000 every two frames,
        // otherwise one frame in three gets alpha 0. At 100 ms or less, or in room type 12, alpha
        // stays 1.
        if (this.invulnTimer > 0) {
            ++this.frameTick;
            // blink faster while plenty of invulnerability is left
            int alpha;
            if (this.invulnTimer > 100 && Player.game.roomType != 12) {
                if (this.invulnTimer > 48000) {
                    alpha = (this.frameTick & 0x1);
                }
                else if (this.invulnTimer > 12000) {
                    alpha = (this.frameTick >> 1 & 0x1);
                }
                else {
                    alpha = ((this.frameTick % 3 == 1) ? 0 : 1);
                }
            }
            else {
                alpha = 1;
            }
            Player.game.setTint(alpha);
        }
        this.advanceAnim(this.frames[4]);
        this.current = this.frames[5];
        // Effect slot 5 is pinned to the player whenever advanceAnim returns false.
        if (!this.advanceAnim(this.current)) {
            this.current[1] = screenX;
            this.current[2] = screenY;
        }
        this.current = this.frames[6];
        // Slot 6 starts behind the player and halves the gap each frame (40, 20, 10 and so on),
        // snapping when one pixel remains. It then stays on the player for ten frames while [7]
        // counts up to 0, flies right at 4, 8, 12 pixels per frame, and is freed past the display
        // width.
        if (this.current[5] >= 0) {
            if (this.current[1] + Player.camera.x > Player.game.displayWidth) {
                this.current[5] = -1;
            }
            else {
                if (this.current[7] == -10 && this.current[1] < screenX) {
                    if (this.current[1] == screenX - 1) {
                        this.current[1] = screenX;
                    }
                    else {
                        this.current[1] += screenX - this.current[1] >> 1;
                    }
                }
                else if (this.current[7]++ < 0) {
                    this.current[1] = screenX;
                }
                else {
                    this.current[1] += (this.current[7] += 3);
                }
                this.current[2] = screenY;
            }
        }
        // Attachment slots 1 to 3 are drawn only while anchorPoint[2] is positive; otherwise they
        // are hidden.
        if (this.anchorPoint[2] > 0) {
            final short attachX = (short)(screenX + (this.anchorPoint[0] >> 8));
            final short attachY = (short)(screenY + (this.anchorPoint[1] >> 8));
            this.current = this.frames[1];
            this.moveSegment(this.current, attachX, attachY, Player.game.animFrame(this.current[0], this.frameIndex[this.state], this.stateTime), (short)direction, (short)0);
            this.current = this.frames[2];
            // frameIndex is offset by 30 per tier for this slot.
            this.moveSegment(this.current, attachX, attachY, Player.game.animFrame(this.current[0], this.frameIndex[this.state + this.tier * 30], this.stateTime), (short)direction, (short)1);
            this.current = this.frames[3];
            if (this.state == 25) {
                // Slot 3 advances its own counter only in state 25 and is hidden in every other
                // state.
                this.moveSegment(this.current, attachX, attachY, ++this.current[3], (short)direction, (short)1);
            }
            else {
                this.current[5] = -1;
            }
        }
        else {
            this.frames[1][5] = -1;
            this.frames[2][5] = -1;
            this.frames[3][5] = -1;
        }
        // carryDamage starts as the damage left from melee. A charging or flying slot zeroes it,
        // so beam slots handled later in the same frame add no bonus.
        int carryDamage = this.damage;
        int bonusDamage = 0;
        // projectile slots 7 to 11
        for (int i = 7; i < 12; ++i) {
            this.current = this.frames[i];
            if (this.current[5] != -1) {
                // Each slot makes its own critical roll; only the phases that set critical true
                // below may crit.
                this.critical = false;
                switch (this.current[6]) {
                    default: {
                        this.current[5] = -1;
                        continue;
                    }
                    case 0:
                    case 2:
                    case 4: {
                        // Charging phases follow the player while firing and deal no damage until
                        // [3] reaches [7]. They then move to the next phase and hit this frame.
                        if (this.state == 18) {
                            this.current[1] = (short)(this.posX >> 8);
                            this.current[2] = (short)(this.posY >> 8);
                            if (++this.current[3] >= this.current[7]) {
                                ++this.current[6];
                                break;
                            }
                            carryDamage = 0;
                            continue;
                        }
                        else {
                            this.current[5] = -1;
                            continue;
                        }
                    }
                    case 1:
                    case 3:
                    case 5: {
                        // Sustained phases charge energyCost every frame while firing, and running
                        // out ends both the shot and the state.
                        if (this.state == 18) {
                            this.current[1] = (short)(this.posX >> 8);
                            this.current[2] = (short)(this.posY >> 8);
                            this.energy -= this.energyCost;
                            Player.game.useEnergyItem(false);
                            Player.game.refreshEnergyBar();
                            if (this.energy <= 0) {
                                this.energy = 0;
                                this.setState(25);
                                this.current[5] = -1;
                                continue;
                            }
                            ++this.current[3];
                            this.critical = true;
                            break;
                        }
                        else {
                            this.current[5] = -1;
                            continue;
                        }
                    }
                    // Beam phases follow the player until death, each frame costing energy and
                    // adding carryDamage as a bonus. Out of energy, they move to closing phase 7,
                    // 9 or 11 with its frame length.
                    case 6:
                    case 8:
                    case 10: {
                        if (this.state != 28) {
                            this.current[1] = (short)(this.posX >> 8);
                            this.current[2] = (short)(this.posY >> 8);
                            ++this.current[3];
                            this.energy -= this.energyCost;
                            Player.game.useEnergyItem(false);
                            Player.game.refreshEnergyBar();
                            if (this.energy <= 0) {
                                this.energy = 0;
                                ++this.current[6];
                                this.current[3] = 0;
                                this.current[7] = Player.game.getFrameLength(this.current[0], this.current[6]);
                                continue;
                            }
                            bonusDamage = carryDamage;
                            this.critical = true;
                            break;
                        }
                        else {
                            this.current[5] = -1;
                            continue;
                        }
                    }
                    // Closing phases only animate and never hit.
                    case 7:
                    case 9:
                    case 11: {
                        this.advanceAnim(this.current);
                        continue;
                    }
                    case 12:
                    case 13:
                    case 14: {
                        this.advanceAnim(this.current);
                        break;
                    }
                    case 15: {
                        // Straight flight by [8] pixels per frame. When the flight frames end, the
                        // slot becomes homing phase 16 and [7] is reused as the target sprite
                        // index.
                        this.current[1] += this.current[8];
                        if (++this.current[3] >= this.current[7]) {
                            Player.game.spriteSets[this.current[0]].fillBox(this.projectileBox, this.current[6], this.current[3], 0, this.current[4]);
                            this.current[6] = 16;
                            this.current[7] = Player.game.findTarget(this.current[1] << 8, this.current[2] << 8);
                        }
                        carryDamage = 0;
                        continue;
                    }
                    case 16: {
                        // homing projectile: steer towards its target while on screen
                        ++this.current[3];
                        this.current[1] += this.current[8];
                        this.current[2] += this.current[9];
                        // The slot stays alive only inside the map area seen through the camera;
                        // outside it the slot is freed.
                        if (this.current[1] >= -Player.camera.x && this.current[1] <= Player.camera.mapPixelWidth - Player.camera.x && this.current[2] >= -Player.camera.y && this.current[2] <= Player.camera.originY + Player.camera.mapPixelHeight - Player.camera.y) {
                            if (this.current[7] >= 0 && !Player.game.sprites[this.current[7]].visible) {
                                this.current[7] = -1;
                            }
                            // A lost or invisible target is replaced by findTarget; a negative
                            // index means none.
                            if (this.current[7] < 0) {
                                this.current[7] = Player.game.findTarget(this.current[1] << 8, this.current[2] << 8);
                            }
                            if (this.current[7] >= 0) {
                                final Sprite sprite = Player.game.sprites[this.current[7]];
                                Player.game.spriteSets[this.current[0]].fillBox(this.projectileBox, this.current[6], this.current[3], 0, this.current[4]);
                                final int projX = this.current[1] << 8;
                                final int projY = this.current[2] << 8;
                                if (this.overlaps(sprite.posX, sprite.posY, sprite.bounds, projX, projY, this.projectileBox)) {
                                    // On contact it switches to explosion phase 17: [7] becomes
                                    // that phase's frame length, [3] is rounded down to a multiple
                                    // of it, and [8] restarts as a counter.
                                    this.current[6] = 17;
                                    this.current[7] = Player.game.getFrameLength(this.current[0], 17);
                                    this.current[3] -= this.current[3] % this.current[7];
                                    this.current[8] = 0;
                                    break;
                                }
                                final int centerX = sprite.posX + (sprite.bounds[2] + sprite.bounds[0] >> 1);
                                final int centerY = sprite.posY + (sprite.bounds[3] + sprite.bounds[1] >> 1);
                                int distX = projX - centerX;
                                int distY = projY - centerY;
                                if (distX < 0) {
                                    distX = -distX;
                                }
                                if (distY < 0) {
                                    distY = -distY;
                                }
                                // The axis with the smaller distance turns by 2 and the other by
                                // 1. With distances of 10 on x and 40 on y, x speed changes by 2
                                // and y speed by 1 toward the target.
                                final int turnX = (distX < distY) ? 2 : 1;
                                final int turnY = (distY < distX) ? 2 : 1;
                                if (projX < centerX) {
                                    this.current[8] += turnX;
                                }
                                else {
                                    this.current[8] -= turnX;
                                }
                                if (projY < centerY) {
                                    this.current[9] += turnY;
                                    continue;
                                }
                                this.current[9] -= turnY;
                                continue;
                            }
                            else {
                                // With no target, the projectile speeds up along x in its current
                                // direction.
                                if (this.current[8] > 0) {
                                    ++this.current[8];
                                    continue;
                                }
                                --this.current[8];
                                continue;
                            }
                        }
                        else {
                            this.current[5] = -1;
                            continue;
                        }
                    }
                    case 17: {
                        // The explosion hits each frame until [8] reaches the frame length, then
                        // frees the slot.
                        ++this.current[3];
                        ++this.current[8];
                        if (this.current[8] >= this.current[7]) {
                            this.current[5] = -1;
                            continue;
                        }
                        break;
                    }
                }
                // Hit box of the current frame; the fill result is kept in attackBounds[4].
                this.attackBounds[4] = Player.game.spriteSets[this.current[0]].fillBox(this.attackBounds, this.current[6], this.current[3], 2, direction);
                // The rolled value is scaled by attackPower percent, so 80 at 150 gives 120. A
                // critical then multiplies by 460 to 563 over 256, about 1.8 to 2.2 times. The
                // beam bonus is added after the multiplier.
                this.damage = this.rollDamage(0) * this.attackPower / 100;
                if (this.critical && randomInt(0, 100) < this.critChance + this.critBonus) {
                    this.critical = true;
                    this.damage = this.damage * randomInt(460, 563) >> 8;
                }
                else {
                    this.critical = false;
                }
                this.damage += bonusDamage;
                // Hits at the projectile's position, converted to 1/256 units.
                this.damageTargets(this.current[1] << 8, this.current[2] << 8);
            }
        }
    }
    
    /**
     * Switches kind and weapon: tier follows the kind, and the attachment sprite set and the
     * frames[3] phase are updated. damageRating is rebuilt from the new baseAttack, and all
     * projectile slots are freed so old shots do not run under the new settings.
     */
    public final void configure(final int kind, final int baseAttack, final int weaponType) {
        this.kind = (byte)kind;
        this.weaponType = (byte)weaponType;
        this.tier = (byte)((kind < 15) ? 1 : 2);
        this.frames[1][0] = (short)((this.tier == 1) ? 2 : 12);
        this.frames[3][6] = this.weaponType;
        this.baseAttack = baseAttack;
        this.damageRating = this.baseAttack + this.totalAttack;
        this.clearProjectiles();
    }
    
    /**
     * Extends the base check. While invulnerable, immune is set. A nonzero damage then rolls a
     * critical at critChance + critBonus percent, scaling by 460 to 563 over 256; 100 with a roll
     * of 512 becomes 200.
     */
    public final void checkCritical() {
        super.checkCritical();
        if (this.invulnTimer > 0) {
            this.immune = true;
        }
        if (this.damage == 0) {
            return;
        }
        if (randomInt(0, 100) < this.critChance + this.critBonus) {
            this.critical = true;
            this.damage = this.damage * randomInt(460, 563) >> 8;
        }
        else {
            this.critical = false;
        }
    }
    
    /**
     * Runs the base refresh with facing swapped between 0 and 2 and restores it afterwards,
     * matching the 0-to-2 direction mapping that render uses.
     */
    public final void refreshBoxes() {
        final short facing = this.facing;
        this.facing = (short)((this.facing == 0) ? 2 : 0);
        super.refreshBoxes();
        this.facing = facing;
    }
    
    /**
     * Raises both the stored bonus and the live value. recalculateStats adds bonusDefense back, so
     * the gain survives it.
     */
    public final void addDefense(final int amount) {
        this.bonusDefense += amount;
        this.defense += amount;
    }
    
    /**
     * Queues the attack if 16416 is held during the last three ticks before maxTime; with maxTime
     * 10, stateTime 8 or later counts. When the action is done, it starts nextAction if queued or
     * returns to 25.
     */
    private void queueAction(final int nextAction) {
        if (!this.actionQueued && this.stateTime > this.maxTime - 3 && Player.game.isHeld(16416)) {
            this.actionQueued = true;
        }
        if (this.isActionDone()) {
            if (this.actionQueued) {
                this.setState(nextAction);
                this.actionQueued = false;
                return;
            }
            this.setState(25);
        }
    }
    
    /**
     * Caps at 9999 and sets the 10, 30 and 60 percent thresholds: 2000 gives 200, 600 and 1200. It
     * then refills if asked and redraws the bar.
     */
    public final void setMaxHealth(int maxHealth, final boolean refill) {
        if (maxHealth > 9999) {
            maxHealth = 9999;
        }
        this.lowLimit = (maxHealth * 10 / 100);
        this.midLimit = (maxHealth * 30 / 100);
        this.highLimit = (maxHealth * 60 / 100);
        this.maxHealth = maxHealth;
        if (refill) {
            this.health = this.maxHealth;
        }
        Player.game.refreshHealthBar();
    }
    
    /**
     * Computes max health and energy for newLevel. It adds per-level gains to the current maxima,
     * or starts from the base table values when going down or below level 2. Reaching level n adds
     * 75 + n*n/128 health and 50 + n*n/512 energy, so level 21 adds 78 and 50. It then sets the
     * level, refills both and recalculates stats.
     */
    public final void setLevel(final int newLevel) {
        int health = this.maxHealth;
        int energy = this.maxEnergy;
        if (newLevel < 2) {
            health = Player.game.statTable[this.type][1] * 10;
            energy = Player.game.statTable[this.type][6];
        }
        else {
            int step;
            if (newLevel < this.level) {
                step = 1;
                health = Player.game.statTable[this.type][1] * 10;
                energy = Player.game.statTable[this.type][6];
            }
            else {
                step = this.level;
            }
            // step++ compares before incrementing, so each pass uses the level being reached.
            while (step++ < newLevel) {
                health = (step * step >> 7) + health + 75;
                energy = (step * step >> 9) + energy + 50;
            }
        }
        this.level = newLevel;
        Player.game.updateStatus(0);
        this.setMaxHealth(health, true);
        this.setMaxEnergy(energy, true);
        this.recalculateStats();
    }
    
    /**
     * Caps at 9999 and sets lowEnergyLimit to 20 percent, so 500 gives 100. It then refills if
     * asked and redraws the bar.
     */
    public final void setMaxEnergy(int maxEnergy, final boolean refill) {
        if (maxEnergy > 9999) {
            maxEnergy = 9999;
        }
        this.maxEnergy = maxEnergy;
        this.lowEnergyLimit = (maxEnergy * 20 / 100);
        if (refill) {
            this.energy = this.maxEnergy;
        }
        Player.game.refreshEnergyBar();
    }
    
    /**
     * Rebuilds nextLevelExperience, totalAttack, damageRating, defense and critChance from level,
     * refills health and energy, rebuilds the level digits and redraws all bars. With baseStat 5
     * at level 4, totalAttack is 5 + 6 + bonusAttack + 6 and defense is baseDefense + bonusDefense
     * + 8.
     */
    private void recalculateStats() {
        final int squared = (this.level * 53 + 200) * (this.level * 53 + 200);
        this.nextLevelExperience = squared >> 7;
        this.totalAttack = this.baseStat + this.baseStat * this.level / 3 + this.bonusAttack + (this.level - 1 << 1);
        this.damageRating = this.baseAttack + this.totalAttack;
        this.defense = this.baseDefense + this.bonusDefense + (this.level * this.level >> 1);
        this.critChance = this.damageRating / 100 + this.baseCrit;
        this.health = this.maxHealth;
        this.energy = this.maxEnergy;
        final GameScreen game = Player.game;
        game.levelDigits = null;
        game.levelDigits = GameScreen.toDigits(this.level, -1, -1);
        // Right-aligns the level number by moving its left edge one digit width per extra digit.
        game.levelLeft = game.levelRight - game.digitWidth * (game.levelDigits.length - 1);
        game.refreshEnergyBar();
        game.refreshHealthBar();
        game.refreshExperienceBar();
    }
    
    /**
     * Raises the stored bonus and both live totals; recalculateStats adds bonusAttack back, so the
     * gain survives it.
     */
    public final void addAttack(final int amount) {
        this.bonusAttack += amount;
        this.totalAttack += amount;
        this.damageRating += amount;
    }
    
    /**
     * Ignores the hit during invulnerability, after death, while immune or within the 5-tick
     * cooldown. Otherwise it subtracts computeDamage, or 1 when cheatFlag is set, and faces the
     * attacker unless its type is 18. It plays hit effect 4 and enters state 14, or on death state
     * 28, leaving any path with an upward launch of 7680 (30 pixels per tick).
     */
    public final void onHit(final int attack, final int attackerLevel, final boolean fromLeft, final Sprite attacker) {
        // contactTime is reset even when the hit is then ignored.
        this.contactTime = 0;
        if (this.invulnTimer > 0 || this.health <= 0 || this.immune || this.hitCooldown > 0) {
            return;
        }
        this.hitCooldown = 5;
        Player.game.flashScreen(-1);
        final int damage = this.computeDamage(attack, attackerLevel);
        this.health -= Player.game.cheatFlag == 0 ? damage : 1;
        if (attacker.type != 18) {
            this.setFacing(fromLeft);
        }
        this.setAnim(this.frames[4], (short)(this.posX >> 8), (short)(this.posY >> 8), (short)4, this.facing, (short)1);
        Player.game.onPlayerHurt();
        if (this.health <= 0) {
            this.setState(28);
            this.pathStep = -1;
            this.velY = -7680;
        }
        else {
            this.setState(14);
        }
        Player.game.refreshHealthBar();
    }
}
