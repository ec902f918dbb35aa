/**
 * Runs four enemy kinds picked by the inherited type (4, 6, 7 and 18). The constructor reads three
 * extra spawn parameters, sets up each kind's parts and derives level-scaled stats from
 * game.statTable. While active, tick runs a per-kind state machine that moves the body, hurts the
 * player through fireWeapon, hitOnContact or a moving pellet, then resolves walls and ledges or
 * clamps to the map; while inactive it counts frames and respawns. render advances the part
 * animations and places them at the body, and takeHit applies damage, awards score, may drop items
 * and switches state. Positions and velocities are in 1/256-pixel units (shifted right by 8 for
 * pixels), and a part whose slot 5 holds -1 is switched off.
 */
public final class Enemy2 extends Sprite {

	/**
	 * Set only for type 4 with variant 1; in the Ready state it replaces the move to Prepare with
	 * a counter reset.
	 */
	private boolean flying;
	
	/**
	 * Shared flag whose meaning depends on type: type 6 uses it for a chase run that ends in an
	 * attack, type 7 tracks the player while melting, and type 18 homes in on the player. It is
	 * cleared on respawn.
	 */
	private boolean turning = false;
	
	/**
	 * Starts from stats[6] plus level * 4; on a kill the score is this minus the player's level *
	 * 4, floored at 1.
	 */
	private int reward = 1;
	
	/**
	 * Multiplied by the level to give damageRating.
	 */
	private int attackPerLevel = 1;

	private int baseHealth = 1;

	private int baseDefense = 1;

	/**
	 * Pixels a type 4 pellet moves per render, taken as the difference of columns 10 and 8 in row
	 * 52 of the pellet part's sprite table.
	 */
	private int stepSize;
	
	/**
	 * Only type 18 sets this, to a squared pixel radius, so it can be compared with a squared
	 * distance without a square root.
	 */
	private int sightRange;

	/**
	 * Shared counter: a negative value blocks contact hits, type 4 needs it above 0 to attack, and
	 * while inactive it counts frames until respawn.
	 */
	private int cooldown;

	/**
	 * Upper bound in pixels on the type 18 range, applied before squaring.
	 */
	private static final int maxSight = 160;

	// the room entry's parameters
	private int variant;

	/**
	 * Spawn spread in position units; the sign is dropped on the first reset.
	 */
	private int jitter;

	/**
	 * The value 2 spreads Y like X; any other value snaps Y to the ground.
	 */
	private int axis;
	
	/**
	 * params[6] to params[8] are read after super and before resetPosition, which depends on
	 * jitter and axis.
	 */
	public Enemy2(final short[] params, final int level) {
		super(params, level);
		variant = params[6];
		jitter = params[7];
		axis = params[8];

		// reset the position
		resetPosition();

		// Each kind loads its sprite slot (type 7 loads none), sets its part pattern and chooses
		// the slot 5 value for part 2.
		switch (type) {
		case 4:
			game.loadSlot(26);

			setPattern(new byte[] {10, 8, 4, 8, 26, 10, 26});
			parts[2][5] = 0;

			parts[6][3] = 52;
			// The pellet part is given pose 52 first, so its sprite table row 52 sets the step.
			stepSize = game.spriteSets[parts[6][0]].table[52][10] - game.spriteSets[parts[6][0]].table[52][8];

			if (variant == 1) {
				flying = true;
			}
			break;
		case 6:
			game.loadSlot(28);

			setPattern(new byte[] {10, 8, 6, 8, 28, 10, 28});
			parts[2][5] = 0;
			break;
		case 7:
			setPattern(new byte[] {10, 8, 7, 8, 7, 10, 7});
			parts[2][5] = 1;
			break;
		case 18:
			game.loadSlot(27);

			setPattern(new byte[] {10, 8, 18, 8, 27, 10, 27});
			parts[2][5] = 1;
			parts[4][5] = 1;

			// Example: level 10 gives 100, and level 50 gives 180, which is capped to 160.
			sightRange = (this.level << 1) + 80;
			if (sightRange > maxSight) {
				sightRange = maxSight;
			}
			// Level 10 thus stores 10000, a radius of 100 pixels.
			sightRange *= sightRange;
			break;
		default:
			// Any other type skips facing and stats, keeping the field defaults of 1.
			return;
		}
		setFacing(posX > player.posX);

		// generate stats
		final short[] stats = game.statTable[type];
		baseDefense = stats[0];
		baseHealth = stats[1] * 10;
		attackPerLevel = stats[2];

		// stats[3] and stats[4] become 16.16 fixed-point fractions of 10000 and of 100.
		scaleRatio = (stats[3] << 16) / 10000;
		percentRatio = (stats[4] << 16) / 100;
		reward = stats[6];

		// Example: stats[5] of 15 gives 384 units, 1.5 pixels.
		speed = (stats[5] << 8) / 10;
		// Example: stats[1] of 20 gives a base of 200, and level 3 gives 200 + 100 * 3 = 500; type
		// 18 does not scale with level.
		maxHealth = type == 18 ? baseHealth : baseHealth + ((baseHealth - 100) * this.level);
		health = maxHealth;

		damageRating = attackPerLevel * this.level;
		// Example: base 6 at level 3 gives 18 / 3 + 6 + 4 = 16.
		defense = (baseDefense * this.level) / 3 + baseDefense + ((this.level - 1) << 1);

		reward += this.level << 2;
	}

	/**
	 * An invisible enemy never collides; otherwise the given box, placed at this position, is
	 * tested against the player's bounds.
	 */
	private boolean collidesWith(final int[] box) {
		if (visible) {
			return overlaps(posX, posY, box, player.posX, player.posY, player.bounds);
		}
		return false;
	}
	
	/**
	 * Passes when the player is within 1279 units vertically, unless facing 2 with the player more
	 * than detectRange to the right, or facing 0 with the player more than detectRange to the
	 * left. For example, facing 0, posX 20000, player at 5000 and range 12288 gives 20000 > 17288,
	 * so it fails.
	 */
	private boolean canSeeTarget(final int detectRange) {
		// check Y-axis, must be in same plane as player
		if (posY < player.posY - 1279 || posY > player.posY + 1279) {
			return false;
		}

		// player too far on the facing side
		if (posX < player.posX - detectRange && facing == 2 || posX > player.posX + detectRange && facing == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * The last flag tells onHit whether the enemy stands left of the player.
	 */
	private void fireWeapon() {
		if (damage <= 0 || player.immune || player.health <= 0) {
			return;
		}

		// check weapon hits player
		if (collidesWith(attackBounds)) {
			player.onHit(damage, level, posX < player.posX, this);
		}
	}
	
	/**
	 * Body overlap hurts the player at most once per cooldown window.
	 */
	private void hitOnContact() {
		if (!collidesWith(bounds)) {
			return;
		}

		if (cooldown < 0) {
			return;
		}

		// The player's contact counter is pre-incremented and must rise above 0 before a hit
		// lands.
		if (++player.contactTime > 0) {
			player.onHit(rollDamage(0), level, player.facing == 0, this);

			// A window of 20 to 40 counts; only the type 4 Ready and Prepare states count cooldown
			// back up, and a respawn resets it to 0.
			cooldown = -random(20, 40);
		}
	}
	
	/** update X/Y velocity and apply effect of gravity */
	private void updatePosition() {
		// Part 2's slot 5 doubles as the "motion finished" mark for this method.
		if (parts[2][5] == -1) {
			return;
		}
		// Once the action ends, marking part 2 off makes later calls return at once.
		if (isActionDone()) {
			parts[2][5] = -1;
			return;
		}

		// update horizontal position
		posX += velX;
		// Reverses direction when the pixel X plus camera.x leaves 0 to displayWidth.
		if (velX > 0 && (posX >> 8) + camera.x > game.displayWidth || velX < 0 && (posX >> 8) + camera.x < 0) {
			velX = -velX;
		}
		posY += velY;

		// check limits
		if (velY < 0) {
			// Clamps the top at 20 pixels below camera.originY.
			if ((posY >> 8) + camera.y < camera.originY + 20) {
				posY = camera.originY + 20 - camera.y << 8;
			}

			// bounce back once gravity turns the motion
			final int nextVelY;
			// Here speed acts as gravity. When one step would flip the sign, the smaller magnitude
			// is kept upward: velY -300 with speed 512 gives 212, which is under 300, so velY
			// becomes -212; velY -100 gives 412, so velY becomes +100.
			if ((nextVelY = velY + speed) > 0) {
				if (nextVelY < -velY) {
					velY = -nextVelY;
				} else {
					velY = -velY;
				}
			} else {
				velY += speed;
			}
		} else {
			// Clamps the bottom to the view height below camera.originY.
			if (velY > 0 && (posY >> 8) + camera.y > camera.originY + camera.viewHeight) {
				posY = camera.originY + camera.viewHeight - camera.y << 8;
			}

			// apply gravity
			velY += speed;
		}
	}
	
	/** set a random delay once the pose is reached, else keep walking */
	private void changeDirection(final int action, final int maxDelay) {
		// The timer gets 1 to maxDelay once the target action is reached.
		if (changeState(action)) {
			timer = random(1, maxDelay);
		} else {
			// Fixed walking speed of 384 units, not the stat speed.
			velX = facing == 0 ? 768 / 2 : -(768 / 2);
		}
	}
	
	/** move horizontally, stopping at walls and ledges, and turn around when stopped */
	private void resolveTileCollision() {
		if (velX == 0 || health <= 0) {
			return;
		}

		// The row is the tile holding the pixel just above the bottom of the bounds.
		final int tileSize = camera.tileSize << 8;
		final int row = (posY + bounds[3] - 256) / tileSize;
		int offset = 0;
		int x = posX;
		if (velX > 0) {
			// The leading edge is the right bound, and the tile one pixel ahead must be empty (0)
			// for any move; otherwise velX stays positive and the turn below runs.
			x += offset = bounds[2];

			if (camera.tileAt((x + 256) / tileSize, row) == 0) {
				// The move goes at most one tile per step, so no tile is skipped: with 16-pixel
				// tiles (4096 units) a velX of 5000 steps 4096 and then 904.
				do {
					if (velX > tileSize) {
						x += tileSize;
						velX -= tileSize;
					} else {
						x += velX;
						velX = 0;
					}
					final int column = x / tileSize;
					int below;
					// stop at a wall or where no ground is below
					if (camera.tileAt(column, row) != 0 || (below = camera.tileAt(column, row + 1)) != 4 && below != 1) {
						// Only tile kinds 4 and 1 count as ground. On a stop, the body snaps so
						// its right edge sits one pixel before that tile, and velX 1 forces the
						// turn.
						posX = x - x % tileSize - bounds[2] - 256;
						velX = 1;
						break;
					}
				} while (velX != 0);
			}
		}
		if (velX < 0) {
			x += offset = bounds[0];

			// The same logic mirrored on the left bound.
			if (camera.tileAt((x - 256) / tileSize, row) == 0) {
				do {
					if (-velX > tileSize) {
						x -= tileSize;
						velX += tileSize;
					} else {
						x += velX;
						velX = 0;
					}
					final int column = x / tileSize;
					int below;
					// stop at a wall or where no ground is below
					if (camera.tileAt(column, row) != 0 || (below = camera.tileAt(column, row + 1)) != 4 && below != 1) {
						// Snaps the left edge to one pixel past the blocking tile's right side.
						posX = x + tileSize - x % tileSize - offset + 256;
						velX = -1;
						break;
					}
				} while (velX != 0);
			}
		}

		// The whole move fit, so the body takes the leading-edge x minus its offset.
		if (velX == 0) {
			posX = x - offset;
			return;
		}

		// turn around
		velX = 0;

		// Type 4 turns unless in a Wait sub-state, and type 6 unless in state 1; other types only
		// stop.
		switch (type) {
		case 4:
			if (state % 4 != 2) {
				setFacing(facing != 0);
				return;
			}
			break;
		case 6:
			if (state != 1) {
				setFacing(facing != 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Active enemies run their type's behaviour; inactive ones wait for a respawn.
	 */
	public final void tick() {
		if (active) {
			updateAnimation();

			switch (this.type) {
			case 4:
				// The type 4 state is a group base (a multiple of 4) plus a sub-state: 0 Ready, 1
				// Prepare, 2 Wait, 3 Attack. For example, state 9 gives sub-state 1 in group 8.
				// Groups of 8 and up attack with a pellet.
				final int value = this.state % 4;
				final int action = this.state - value;
				switch (value) {
				default:
					break;
				// Attack
				case 3:
					if (this.changeState(action)) {
						// The cooldown becomes level / 4 - 2 * (30 - state); level 8 with state 8
						// gives 2 - 44 = -42.
						this.cooldown = (this.level / 4) - ((30 - this.state) << 1);
					}

					// The pellet spawns into part 6 two frames before the attack ends; lower
					// groups hit directly through attackBounds.
					if (this.state >= 8) {
						if (this.stateTime == this.maxTime - 2) {
							// spawn super pellet FX
							setAnim(this.parts[6], (short) (this.posX >> 8), (short) (this.posY >> 8), (short) -1, this.facing, (short) 1);
						}
					} else {
						// fire weapon
						fireWeapon();
					}
					// Attacking skips the tile collision step.
					return;
				// Wait
				case 2:
					// A dead body in Wait falls under updatePosition. Otherwise a roll of
					// random(0, 20 - state) below 2 picks Attack over Ready; state 2 rolls
					// random(0, 18).
					if (this.health <= 0) {
						updatePosition();
					} else {
						// change direction
						this.changeDirection(action + (random(0, 20 - this.state) < 2 ? 3 : 0), 4);
					}
					break;
				// Prepare
				case 1:
					hitOnContact();

					// The attack needs cooldown above 0, a lucky roll and the player in range:
					// sightRange for groups 8 and up, else 12288 units (48 pixels).
					if (++this.cooldown > 0 && random(0, 20 - this.state) < 2 && canSeeTarget(this.state >= 8 ? this.sightRange : 16384 * 3 / 4)) {
						// attack
						this.setState(action + 3);
					} else {
						// While still preparing, velX is set toward the facing on even frames
						// only.
						if (!this.changeState(action) && (this.stateTime & 1) == 0) {
							this.velX = this.facing == 0 ? -this.speed : this.speed;
						}
					}
					break;
				// Ready
				case 0:
					// Ready counts cooldown back toward an attack.
					this.cooldown++;
					hitOnContact();

					if (isActionDone()) {
						// The roll range shrinks as the group rises: state 0 rolls random(0, 64)
						// and state 8 rolls random(0, 32). Only 1 attacks, 2, 4 and 6 prepare, and
						// other values do nothing.
						switch (random(0, (16 - this.state) << 2)) {
						default:
							return;
						case 1:
							if (this.cooldown > 0) {
								// attack
								this.setState(action + 3);
							}
							return;
						case 2:
						case 4:
						case 6:
							if (!flying) {
								// prepare
								this.setState(action + 1);
								this.timer = random(3, 6);
							} else {
								this.counter = 0;
							}
							return;
						}
					} else if (!flying && canSeeTarget(this.sightRange)) {
						// When the action is not done, a walking enemy turns toward a player in
						// range and prepares.
						this.setFacing(this.posX > player.posX);

						this.setState(action + 1);
						this.timer = random(3, 6);
					}
					return;
				} // switch() action
				// Reached only from Wait and Prepare.
				resolveTileCollision();
				return;
			case 6:
				switch (state) {
				// Waiting for player
				case 0:
					// Type 6 state 0 hurts on contact and, when its action ends, rolls 0 to 20: 1
					// attacks, 4 and 6 prepare, 9, 12 and 14 go to state 7, and other rolls wait
					// again.
					hitOnContact();

					// check next step
					if (isActionDone()) {
						switch (random(0, 20)) {
						case 1:
							setState(2);
							break;
						case 4:
						case 6:
							// prepare
							setState(4);
							break;
						case 9:
						case 12:
						case 14:
							setState(7);
							break;
						default:
							break;
						}
					}
					break;
				// Turning on point
				case 1:
					// State 1 is the hit reaction that takeHit sets. A dead body falls; otherwise
					// a roll below 2 of random(0, 10) waits and any other roll prepares.
					if (health <= 0) {
						updatePosition();
					} else {
						// change direction
						changeDirection(random(0, 10) < 2 ? 0 : 4, 2);
					}
					// Reaching Prepare from a hit starts a chase run aimed at the player.
					if (state == 4) {
						turning = true;
					}
					break;
				// Attack
				case 2:
					// The chance of the follow-up attack state 3 grows with player level L as
					// random(0, 10 + L / 2) < L / 2; L 10 needs random(0, 15) < 5.
					changeState(random(0, 10 + (player.level / 2)) < player.level / 2 ? 3 : 0);

					if (state != 0) {
						// fire weapon
						fireWeapon();
					}
					break;
				// After attack
				case 3:
					// check if action is finished
					if (!changeState(0)) {
						// fire weapon
						fireWeapon();
					}
					break;
				// Prepare
				case 4:
					// check if action is finished
					if (changeState(5)) {
						// With turning, the timer spreads the remaining distance over the action
						// length: dx 25600 at velX 512 gives (50 + 1) * 2 = 102, and maxTime 6
						// gives 17.
						velX = facing == 0 ? -speed : speed;
						// check turning
						if (turning) {
							// calculate timer based on speed (velX) to reach the player
							timer = ((((player.posX - posX) / velX) + 1) << 1) / maxTime;
						} else {
							timer = random(10, 20);
						}
					} else if (stateTime > 0) {
						// Until the run starts, the body creeps 768 units per frame.
						velX = facing == 0 ? -768 : 768;
					}
					break;
				// Run & Jump
				case 5:
					// Contact hits only while the run lasts.
					if (!changeState(6)) {
						hitOnContact();
					}

					// apply horizontal velocity
					velX = facing == 0 ? -speed : speed;
					break;
				// Jump moving on air
				case 6:
					// A chase run continues into state 7; otherwise the enemy waits.
					changeState(turning ? 7 : 0);
					break;
				// Turning after jumping
				case 7:
					if (stateTime > 0) {
						// apply horizontal velocity
						velX = facing == 0 ? -768 : 768;
					}

					// check if turning is finished
					if (changeState(random(0, 15) < (turning ? 10 : 2) ? turning ? 2 : 5 : 0)) {
						// When state 7 ends, random(0, 15) below 10 (turning) or below 2 picks
						// attack (turning) or a new run, else wait, and the facing flips.
						setFacing(facing != 0);
					}
					// A new run uses the fixed 768 speed, and reaching the attack ends the chase.
					if (state == 5) {
						// update horizontal velocity
						velX = facing == 0 ? -768 : 768;
					} else if (state == 2) {
						turning = false;
					}
					break;
				default:
					break;
				} // switch() index

				// check wall collisions
				resolveTileCollision();
				return;
			case 7:
				states: switch (state) {
				// Waiting for player
				case 0:
					// Without velocity, the idle body wobbles 200 units per frame, the direction
					// switching on bit 1 of stateTime.
					if (velX == 0) {
						posX += (stateTime & 2) == 0 ? -200 : 200;
					} else {
						posX += velX;
					}
					if (velY == 0) {
						posY += (stateTime & 2) != 0 ? 200 : -200;
					} else {
						posY += velY;
					}
					// Death moves to state 6, which waits for part 1's animation.
					if (health <= 0) {
						setState(6);
						break;
					}

					// check if ready to attack
					if (player.health > 0 && collidesWith(attackBounds)) {
						// Body overlap also deals damage, but attack box overlap alone already
						// starts melting with player tracking.
						if (collidesWith(bounds)) {
							player.onHit(rollDamage(0), level, posX < player.posX, this);
						}

						// melt
						setState(1);
						turning = true;
						break;
					}

					// check next step
					if (isActionDone()) {
						// Rolls 0 to 30: 0 melts, 1 to 3 pick a vertical move and fall into the
						// rightward move, 6, 16 and 26 aim at the player, 11 to 13 move left and
						// fall into a vertical move, and anything else stops.
						switch (random(0, 30)) {
						case 0:
							// melt
							setState(1);
							break states;
						case 1:
						case 2:
						case 3:
							// ascent or descent together with the horizontal move
							velY = random(1, 10) > 5 ? 220 : -220;
						// Cases 1 to 3 fall through here, so they also get velX 128.
						case 4:
						case 5:
							// apply horizontal velocity
							velX = 128;
							break;
						case 6:
						case 16:
						case 26:
							// check if the player has not died
							if (visible && player.health > 0) {
								// fly diagonally
								setState(0);
								// Velocity spreads the distance over timer * maxTime frames,
								// capped at player.speed: dx 30000, timer 4 and maxTime 5 give
								// 1500.
								timer = random(3, 5);

								velX = (player.posX - posX) / (timer * maxTime);
								velY = (player.posY - posY) / (timer * maxTime);

								// make sure not to pass the player
								if (velX > 0) {
									if (velX > player.speed) {
										velX = player.speed;
									}
								} else {
									if (velX < -player.speed) {
										velX = -player.speed;
									}
								}
								if (velY > 0) {
									if (velY > player.speed) {
										velY = player.speed;
									}
								} else {
									if (velY < -player.speed) {
										velY = -player.speed;
									}
								}
							}
							break states;
						case 11:
						case 12:
						case 13:
							// horizontal move together with the vertical one
							velX = -128;
						// Cases 11 to 13 fall through here for the vertical speed.
						case 14:
						case 15:
							// apply vertical velocity
							velY = random(1, 10) > 5 ? 220 : -220;
							break;
						default:
							velX = 0;
							velY = 0;
							break;
						}
						// Every handled roll restarts the idle timer.
						counter = 0;
						timer = random(3, 10);
					}
					break;
				// Melting
				case 1:
					// When melting ends, the body moves to state 2, shifts down by speed and stops
					// tracking.
					if (changeState(2)) {
						posY += (this.speed);

						turning = false;
					}
					// While tracking, the body moves 768 units per frame toward the player's X.
					if (turning) {
						// adjust horizontal position based on player
						if (posX < player.posX) {
							posX += 12 * 64;
						} else if (posX > player.posX) {
							posX -= 12 * 64;
						}
					}
					break;
				// Flying before attack
				case 2:
					// State 2 sinks by speed each frame and hits if damage is set; on finishing it
					// sinks a further stateTime pixels.
					if (changeState(3)) {
						posY += (this.stateTime << 8);
					}

					posY += (this.speed);

					if (damage > 0) {
						// fire weapon
						fireWeapon();
					}
					break;
				// Flying after attack
				case 3:
					// check if action finished
					if (changeState(0)) {
						// State 3 rises three times as fast, and on finishing rises 3 * stateTime
						// pixels more.
						posY -= ((stateTime * 3) << 8);
					}

					posY -= ((speed) * 3);
					break;
				case 4:
					// The hit reaction returns to wait with a delay of up to 4.
					changeDirection(0, 4);
					break;
				case 5:
					// The knocked body skips the map clamp.
					updatePosition();
					return;
				case 6:
					// The object is removed once its action ends; until then part 1 is switched
					// off.
					if (isActionDone()) {
						// remove object
						active = false;
						return;
					}
					part = parts[1];
					if (part[5] >= 0) {
						part[5] = -1;
					}
					return;
				default:
					break;
				}

				// check rollover limits
				final int mapMaxY = camera.mapPixelHeight << 8;
				// Keeps the body inside the map, in position units.
				final int mapMaxX = camera.mapPixelWidth << 8;
				if (posY > mapMaxY) {
					posY = mapMaxY;
				} else if (posY < 0) {
					posY = 0;
				}
				if (posX > mapMaxX) {
					posX = mapMaxX;
				} else if (posX < 0) {
					posX = 0;
				}
				return;
			case 18:
				switch (state) {
				// Attacking
				case 0:
					// Homing: health drains by 1 each frame and works as a countdown.
					if (turning) {
						// When the countdown reaches 0, the enemy enters state 2.
						if (--health <= 0) {
							setState(2);
						} else if (collidesWith(bounds)) {
							// Touching the player sets state 2 and then 3; state 3 later returns
							// to 2 when its action ends.
							setState(2);
							setState(3);
						} else {
							final int targetX = player.posX;
							// The target is the vertical middle of the player's bounds.
							final int targetY = player.posY + ((player.bounds[1] + player.bounds[3]) >> 1);

							int deltaX = this.posX - targetX;
							if (deltaX < 0) {
								deltaX = -deltaX;
							}
							int deltaY = this.posY - targetY;
							if (deltaY < 0) {
								deltaY = -deltaY;
							}

							// accelerate faster on the axis with the larger distance
							final int kx = deltaX < deltaY ? 256 : 512;
							// The farther axis accelerates by 512 and the nearer by 256: dx 4000
							// and dy 1000 give 512 and 256. Both speeds are then capped at
							// player.speed.
							if (this.posX < targetX) {
								this.velX += kx;
							} else {
								this.velX -= kx;
							}

							final int ky = deltaY < deltaX ? 256 : 512;
							if (this.posY < targetY) {
								this.velY += ky;
							} else {
								this.velY -= ky;
							}

							if (this.velX < 0) {
								if (this.velX < -player.speed) {
									this.velX = -player.speed;
								}
							} else {
								if (this.velX > player.speed) {
									this.velX = player.speed;
								}
							}
							if (this.velY < 0) {
								if (this.velY < -player.speed) {
									this.velY = -player.speed;
								}
							} else {
								if (this.velY > player.speed) {
									this.velY = player.speed;
								}
							}

							// update position
							this.posX += velX;
							this.posY += velY;
						}
						// Entering state 2 shows part 2 and hides part 4.
						if (state == 2) {
							this.parts[2][5] = 1;
							this.parts[4][5] = -1;
							return;
						}
					} else {
						// Idle: the body wobbles diagonally 256 units per frame.
						this.posX += (this.stateTime & 2) == 0 ? -256 : 256;
						this.posY += (this.stateTime & 2) != 0 ? -256 : 256;

						// check if player died
						if (player.health > 0) {
							// get distance to player
							int deltaX = this.posX - player.posX;
							// Distances are taken in pixels so their squared sum matches the
							// squared sightRange: dx 60 and dy 80 give 10000, which is not below a
							// level-10 range of 10000.
							deltaX >>= 8;
							int deltaY = this.posY - player.posY - ((player.bounds[1] + player.bounds[3]) >> 1);
							deltaY >>= 8;

							// check if player entered in range
							if (deltaX * deltaX + deltaY * deltaY < this.sightRange) {
								// attack
								this.turning = true;

								// Part 2 is hidden only if sprite set 27 is loaded.
								if (game.spriteSets[27] != null) {
									this.parts[2][5] = -1;
								}
							}
						}
					}
					break;
				case 1:
					// State 1 is the respawn state and gives way to idle.
					changeState(0);
					return;
				case 2:
					// State 2 removes the object when its action ends; until then it damages the
					// player and any other enemy inside attackBounds.
					if (isActionDone()) {
						// remove object
						active = false;

						this.parts[2][5] = -1;
						return;
					}

					// Null, dead, immune and invisible enemies are skipped. Action -1 makes
					// takeHit skip the score and hit effect, and a type 18 victim goes to state 2.
					if (damage > 0) {
						// fire weapon
						fireWeapon();

						// hit the other enemies in reach
						for (int i = game.enemies.length; --i >= 0;) {
							final Enemy2 enemy;
							if ((enemy = game.enemies[i]) == null || (enemy.health <= 0 || enemy.immune || !enemy.visible) || !overlaps(this.posX, this.posY, attackBounds, enemy.posX, enemy.posY, enemy.bounds)) {
								continue;
							}

							// apply damage
							enemy.takeHit(this.damage, this.level, -1, false, this.posX < enemy.posX);
						}
					}
					break;
				case 3:
					// State 3 waits, then moves to state 2 and hides part 4.
					if (changeState(2)) {
						this.parts[4][5] = -1;
						return;
					}
					break;
				default:
					break;
				} // switch() index
				break;
			default:
				break;
			} // switch() this.type
			return;
		}

		// check respawn timer
		if (respawning && ++cooldown > 50) {
			// Respawn needs the respawning flag and 51 inactive frames.
			cooldown = 0;

			// reset attributes
			resetPosition();

			facing = posX > player.posX ? (short) 0 : (short) 2;
			health = maxHealth;
			// the knockback of the death turned speed into the body's gravity
			speed = (game.statTable[type][5] << 8) / 10;

			// reset state
			active = true;
			turning = false;
			velY = 0;
			velX = 0;

			// init state
			switch (type) {
			// Type 18 starts in state 1 with both parts shown. The others start with all parts off
			// and play the spawn animation on part 3; render switches part 2 back on when that
			// animation ends.
			case 18:
				setState(1);
				parts[2][5] = 1;
				parts[4][5] = 1;
				break;
			default:
				setState(initialState);
				// disable parts
				for (int i = parts.length; --i >= 0;) {
					parts[i][5] = -1;
				}

				// generate enemy spawn FX
				setAnim(parts[3], (short) (posX >> 8), (short) (posY >> 8), (short) 0, facing, (short) 1);
				break;
			}
		}
	}
	
	public final void render() {
		if (!active) {
			return;
		}

		// move common parts
		advanceAnim(parts[0]);
		// Part 1 plays the death animation; its end removes the object. It is placed at the centre
		// of the body box, kept 20 pixels inside the view.
		if ((part = parts[1])[5] >= 0) {
			if (advanceAnim(part)) {
				// remove object
				active = false;
				return;
			}
			// center on the body box, kept inside the view
			short midX;
			part[1] = midX = (short) ((posX + ((bounds[2] + bounds[0]) >> 1)) >> 8);
			part[2] = (short) ((posY + ((bounds[1] + bounds[3]) >> 1)) >> 8);

			if (midX + camera.x < camera.originX + 20) {
				part[1] = (short) (camera.originX + 20 - camera.x);
			} else if (midX + camera.x > camera.originX + camera.viewWidth - 20) {
				part[1] = (short) ((camera.originX + camera.viewWidth - 20) - camera.x);
			}
		}
		// When the part 3 spawn animation ends and part 2 is off, part 2 is switched back on with
		// 0 for types 4 and 6 and 1 for type 7.
		if ((part = parts[3])[5] != -1 && advanceAnim(part) && (part = parts[2])[5] == -1) {
			switch (type) {
			case 4:
			case 6:
				part[5] = 0;
				break;
			case 7:
				part[5] = 1;
				break;
			default:
				break;
			}
		}

		// get center point
		final short x = (short) (posX >> 8);
		final short y = (short) (posY >> 8);
		final short spriteFrame = (short) this.frameNo;

		switch (type) {
		case 4:
			// get super pellet
			if ((part = parts[6])[5] >= 0) {
				// The pellet is switched off when its screen X leaves 0 to displayWidth.
				final int newX = part[1] + camera.x;
				// check out of stage or collision to player
				if (newX < 0 || newX > game.displayWidth) {
					// disable pellet
					part[5] = -1;
				} else {
					// The pellet moves stepSize pixels per render against part[4]: 0 moves it
					// left.
					part[1] -= part[4] == 0 ? stepSize : -stepSize;

					// update sprite
					game.spriteSets[part[0]].fillBox(attackBounds, part[6], part[3], 2, part[4]);

					// attackBounds is refilled from the pellet frame and then tested at the
					// pellet's position, converted from pixels to position units.
					if (overlaps(part[1] << 8, part[2] << 8, attackBounds, player.posX, player.posY, player.bounds)) {
						// disable pellet
						part[5] = -1;

						// hit player
						player.onHit(rollDamage(0), this.level, part[4] == 2, this);
					}
				}
			}
			break;
		case 6:
			break;
		case 7:
			// Type 7 draws only part 2.
			if ((part = parts[2])[5] != -1) {
				moveSegment(part, x, y, spriteFrame, this.facing, (short) 1);
			}
			return;
		// Type 18 draws parts 2 and 4 using their own slot 5 values.
		case 18: {
			part = parts[2];
			moveSegment(part, x, y, spriteFrame, this.facing, part[5]);

			part = parts[4];
			final short bodyFrame = game.animFrame(part[0], this.state, this.stateTime);
			moveSegment(part, x, y, bodyFrame, this.facing, part[5]);
			return;
		}
		default:
			return;
		}

		// Types 4 and 6 draw part 2 and the body, and advance part 5, the splash set in takeHit.
		if ((part = parts[2])[5] != -1) {
			moveSegment(part, x, y, spriteFrame, this.facing, (short) 0);
		}

		// move and transform body
		part = parts[4];
		final short bodyFrame = game.animFrame(part[0], this.state, this.stateTime);
		moveSegment(part, x, y, bodyFrame, this.facing, (short) 1);

		advanceAnim(parts[5]);
	}
	
	/** reset position */
	private void resetPosition() {
		// copy original position
		posX = startX;
		posY = startY;
		// With no jitter, the enemy spawns exactly at the start.
		if (jitter == 0) {
			return;
		}

		// apply spawn randomness
		if (jitter < 0) {
			// The absolute value is stored, so later resets skip this.
			jitter = -jitter;
		}
		// X becomes the start minus jitter plus a random amount up to jitter; jitter 2560 gives a
		// spread of 10 pixels.
		posX -= jitter;
		posX += random(0, jitter);

		if (axis == 2) {
			posY -= jitter;
			posY += random(0, jitter);
		} else {
			// Y is taken from findGround.
			posY = findGround();
		}
	}

	/**
	 * Damage is applied first, then score and kind-specific state, then hit effects, drops and
	 * knockback for a kill. Type 18 returns before the hit effect.
	 */
	@Override
	public final void takeHit(int damage, int attackerLevel, int action, boolean critical, boolean fromLeft) {
		// substract health point
		final int dealt = computeDamage(damage, attackerLevel);
		// Health can go negative; the effect then shows only what was left: 50 dealt to 20 health
		// leaves -30 and shows 20.
		health -= dealt;
		setFacing(fromLeft);

		// generate damage FX
		game.spawnEffect((short) -1, critical ? 20 : 72, ((posX + bounds[0]) >> 8), random(posY + bounds[1], posY + (bounds[1] >> 1)) >> 8, health < 0 ? (dealt + health) : dealt);

		// check if enemy is dead
		if (action >= 0 && health <= 0) {
			// generate scoring FX
			int score = (reward - (player.level << 2));
			// Example: reward 45 against player level 10 gives 5; level 12 gives -3, raised to 1.
			if (score <= 0) {
				score = 1;
			}
			if (Sprite.scoreMultiplier > 1) {
				score *= Sprite.scoreMultiplier;
			}
			player.gainExperience(score);
			// The score effect appears 16 pixels (4096 units) higher.
			game.spawnEffect((short) 71, 60, (posX >> 8), random(posY + bounds[1], posY + (bounds[1] >> 1)) - 4096 >> 8, score);
		}

		// update type
		switch (type) {
		case 4:
			// Moves to its group's Wait sub-state: state 9 becomes 10.
			setState((state - (state % 4)) + 2);

			// generate blood splash
			setAnim(parts[5], (short) (posX >> 8), (short) (posY >> 8), (short) 4, facing, (short) 1);
			break;
		case 6:
			setState(1);

			// generate blood splash
			setAnim(parts[5], (short) (posX >> 8), (short) (posY >> 8), (short) 4, facing, (short) 1);
			break;
		case 7:
			// Type 7: alive goes to 4, dead from a critical hit to 5, and otherwise 6.
			setState(health > 0 ? 4 : critical ? 5 : 6);
			break;
		case 18:
			// Type 18 reacts only to death: 2 for action -1, with part 4 hidden, else 3. It then
			// returns, so it gets no hit effect, drops or kill count.
			if (health <= 0) {
				setState(action < 0 ? 2 : 3);

				parts[2][5] = 1;

				if (state == 2) {
					parts[4][5] = -1;
				}
			}
			return;
		default:
			break;
		}

		// generate a hit FX
		if (action >= 0) {
			final short hitFacing;
			final short hitPose;
			// When enemy and player face the same way and the action is not 3, poses 0 and 1 swap
			// and the facing flips.
			if (facing == player.facing && action != 3) {
				hitFacing = facing == 0 ? (short) 2 : (short) 0;
				switch (action) {
				case 0:
					hitPose = 1;
					break;
				case 1:
					hitPose = 0;
					break;
				default:
					hitPose = (short) action;
					break;
				}
			} else {
				hitFacing = facing;
				hitPose = (short) action;
			}

			final short hitX = (short) (posX >> 8);
			// Pose 3 appears at the enemy's Y; others at the player's Y.
			final int hitY = hitPose == 3 ? posY >> 8 : player.posY >> 8;
			setAnim(parts[0], hitX, (short) hitY, hitPose, hitFacing, (short) 1);
		}

		// check if enemy is dead
		if (health <= 0) {
			// generate random power-up
			if (type != 18) {
				// Drops appear at the pixel just above the body's bottom.
				final int x = posX;
				final int y = posY + bounds[3] - 256;

				// The drop chance falls as the player's level rises above the enemy's.
				if (random(0, 100 + player.level - level) <= 35) {
					if (camera.tileAt((x / camera.tileSize) >> 8, (y / camera.tileSize) >> 8) != 4) {
						// spawn special item
						if (Sprite.respawning) {
							// With respawning on, a single item 26 drops.
							game.spawner.spawnSprite(26, x, y);
						} else {
							// select number of random drops
							int t = random(0, 100);
							// Rolls under 5 drop three items, under 20 two, and otherwise one.
							if (t < 5) {
								t = 3;
							} else if (t < 20) {
								t = 2;
							} else {
								t = 1;
							}
							while (--t >= 0) {
								// get random item
								int item;
								// Rolls 0 and 2 pick 0 or 3 plus up to one or two more by player
								// level 20 and 40; roll 1 picks 26 to 28; any other roll spawns
								// its own value.
								switch (item = random(0, 3)) {
								default:
									break;
								case 1:
									item = 26 + random(0, 3);
									break;
								case 0:
									item = 0;
									if (player.level >= 20) {
										if (player.level < 40) {
											item += random(0, 2);
										} else {
											item += random(0, 3);
										}
									}
									break;
								case 2:
									item = 3;
									if (player.level >= 20) {
										if (player.level < 40) {
											item += random(0, 2);
										} else {
											item += random(0, 3);
										}
									}
									break;
								}
								game.spawner.spawnSprite(item, x, y);
							}
						}
					}
				}
			}

			int drop;
			// A critical hit flings the body for actions 0 to 2, with larger ranges for higher
			// actions; other actions only change the drop range.
			if (critical) {
				// knock the body away
				knockback: {
					switch (action) {
					case 0:
						velX = random(1, 5) << 8;
						break;
					case 1:
						velX = random(4, 8) << 8;
						break;
					case 2:
						velX = random(7, 11) << 8;
						break;
					default:
						break knockback;
					}
					// Facing 2 sends the body left; it rises 25 to 35 pixels per frame.
					if (facing == 2) {
						velX = -velX;
					}
					velY = -random(25, 35) << 8;

					// fix body coordinates
					posY -= random(5, 10) << 8;
					posY += velY;

					// updatePosition uses this speed as gravity; respawn restores the stat value.
					speed = 2048;

					// update state
					facing = (short) (facing == 0 ? 5 : 4);
					this.timer = 3;
				}
				// The part 1 pose is 3 to 8 for a critical hit, else 0 to 5.
				drop = random(3, 8);
			} else {
				drop = random(0, 5);
			}

			// set sprite state
			setAnim(parts[1], (short) 0, (short) 0, (short) drop, facing, (short) 1);

			// increment kills
			kills[this.type]++;
			return;
		}
		// A survivor gets a one-count timer.
		this.timer = 1;
	}

}
