/**
 * A boss enemy that runs a per-type state machine in tick, draws and advances its animation slots
 * in render, and takes hits in takeDamage. The constructor loads stats from game.statTable by type
 * and marks the spawn code with condition -1. It also publishes the enemy as game.bossType and
 * fills the health bar. tick does nothing beyond animation until the player comes within 80 pixels
 * horizontally; after death it pays experience, scatters drops and opens a dialog once the death
 * animations end. State is shared through game fields (bossType, healthBar, guardAlive, bestTimes)
 * and player.boundOffset, and positions are fixed-point with 8 fractional bits.
 */
public final class Enemy extends Sprite {

	/**
	 * Wall-clock time of the previous live tick; zero means there is no baseline, so the next tick
	 * only records the time.
	 */
	private long lastTickMs;
	/**
	 * Fight time in milliseconds, turned into tenths in takeDamage for the best-time record.
	 */
	private int elapsedMs;
	/**
	 * Experience base paid once on death; it is cleared after the payout so it is not paid again.
	 */
	private short reward;
	/**
	 * Shake counter set on hits; its sign gives the direction and render steps it toward zero.
	 */
	public int wobble;
	/**
	 * Ticks left in type 22's state-1 dash; steerTowardTarget also uses it as the divisor that
	 * spreads the gap to the player.
	 */
	private int retreatTimer;
	/**
	 * Stays false until the player first comes in range; tick never clears it.
	 */
	public boolean engaged;
	/**
	 * Scratch reference to whichever animation slot is being worked on; it is reassigned before
	 * each use.
	 */
	private short[] current;
	/**
	 * Position at the moment health reached zero, used to place the experience popup.
	 */
	private int lastX;
	private int lastY;

	public Enemy(short[] spawnEntry, int kind) {
		super(spawnEntry, kind);

		// Condition -1 is set on this code at the end of the constructor, so a later construction
		// with the same code leaves the enemy inactive and skips all of the setup below.
		if (game.hasCondition(code, (byte) -1)) {
			active = false;
			return;
		}

		byte[] pattern = new byte[9];

		if (this.type == 5) {
			pattern[8] = 13;
		} else {
			pattern[8] = (byte) this.type;
		}

		pattern[0] = 9;
		pattern[1] = 13;
		pattern[2] = (byte) this.type;
		pattern[3] = 9;
		pattern[4] = 10;
		pattern[5] = 8;
		pattern[6] = 8;
		pattern[7] = 10;

		setPattern(pattern);

		engaged = false;
		// Fixed-point shifted right by 8 gives pixel coordinates for placing the opening
		// animations.
		short px = (short) (posX >> 8);
		short wy = (short) (posY >> 8);

		// Type 34 starts already engaged and sets game.guardAlive; its death branch in tick clears
		// that flag again.
		switch (this.type) {
			case 5:
				anims[2][5] = 0;
				game.playSound(13);
				game.playSound(9);
				game.playSound(17);
				setAnim(anims[0], px, wy, (short) 1, facing, (short) 0);
				setAnim(anims[3], px, wy, (short) 0, facing, (short) 1);
				break;
			case 22:
				anims[2][5] = 1;
				break;
			case 23:
			case 29:
				anims[2][5] = 0;
				break;
			case 34:
				anims[2][5] = 1;
				engaged = true;
				game.playSound(17);
				setAnim(anims[8], px, wy, (short) 5, facing, (short) -1);
				game.guardAlive = true;
				break;
		}

		// Health is stored in tens and read unsigned, e.g. stats[1]=300 gives 3000. stats[3]=10000
		// becomes 65536 (1.0 in 16.16), and stats[5]=20 gives speed (20<<8)/10 = 512.
		short[] stats = game.statTable[this.type];

		defense = stats[0];
		health = maxHealth = (stats[1] & 0xffff) * 10;
		damageRating = stats[2];
		scaleRatio = (stats[3] << 16) / 10000;
		percentRatio = (stats[4] << 16) / 100;
		reward = stats[6];
		speed = (stats[5] << 8) / 10;
		// The defeat sequence in tick sets this back to 256.
		player.boundOffset = -4096;
		game.setCondition(code, (byte) -1);
		game.bossType = this.type;
		game.healthBar = game.maxHealthBar;
	}

	/**
	 * The box is placed at this enemy's position and tested against the player's bounds; a hidden
	 * enemy never hits.
	 */
	private boolean canHit(int[] hitbox) {
		if (!visible) {
			return false;
		}
		return overlaps(posX, posY, hitbox, player.posX, player.posY, player.bounds);
	}

	/** In its counter stance (state 1) the guard of type 34 cannot be hit: a blow sets off its counter. */
	public void checkCritical() {
		super.checkCritical();
		if (type == 34 && state == 1) {
			immune = true;
		}
	}

	private void attemptAttack() {
		// Dead enemies do no contact damage, even while their body is still moving.
		if (health <= 0) {
			return;
		}
		if (canHit(bounds)) {
			// Overlap only raises contactTime, and damage lands once it exceeds 6.
			player.contactTime++;
			if (player.contactTime > 6) {
				player.onHit(rollDamage(0), level, player.facing == 0, this);
			}
		}
	}

	private void steerTowardTarget() {
		if (visible) {
			// Each axis gets a new random speed only while it is at rest. The vertical roll's
			// range is shifted so the enemy tends toward the player's height: the low bound is 8
			// when the enemy is above the player, and the high bound is 12 otherwise.
			if (velX == 0 && randomInt(0, 10) < 5) {
				velX = (randomInt(0, 21) - 10) << 8;
			}
			if (velY == 0 && randomInt(0, 10) < 5) {
				if (posY < player.posY) {
					velY = (randomInt(8, 21) - 10) << 8;
				} else {
					velY = (randomInt(0, 12) - 10) << 8;
				}
			}
			return;
		}
		// When hidden, the enemy dashes straight at the player over retreatTimer ticks, e.g. a
		// 2560 gap over 10 ticks gives velX 256, one pixel per tick.
		retreatTimer = randomInt(10, 20);
		velX = (player.posX - posX) / retreatTimer;
		velY = (player.posY - posY) / retreatTimer;
		setState(1);
	}

	private void tryShoot(int x, int y, int[] hitbox) {
		// No hit is made when this enemy has no damage, or when the player is immune or dead.
		if (damage <= 0 || player.immune || player.health <= 0) {
			return;
		}
		if (visible
				&& overlaps(x, y, hitbox, player.posX, player.posY, player.bounds)) {
			// Knockback direction follows whether the hitbox origin lies left of the player.
			player.onHit(damage, level, x < player.posX, this);
		}
	}

	// Alive enemies wrap around the map edges; dead ones are clamped to them.
	private void applyMotion() {
		// Alive: crossing an edge moves the enemy to the opposite edge and halves that speed with
		// an arithmetic shift (-3 becomes -2). Dead: it is pinned at the edge with zero speed.
		posX += velX;
		posY += velY;

		int mapW = camera.mapPixelWidth << 8;
		if (health > 0) {
			if (posX < 0) {
				posX = mapW;
				velX = velX >> 1;
			} else if (posX > mapW) {
				posX = 0;
				velX = velX >> 1;
			}
			int mapH = camera.mapPixelHeight << 8;
			if (posY < 0) {
				posY = mapH;
				velY = velY >> 1;
			} else if (posY > mapH) {
				posY = 0;
				velY = velY >> 1;
			}
		} else {
			if (posX < 0) {
				posX = 0;
				velX = 0;
			} else if (posX > mapW) {
				posX = mapW;
				velX = 0;
			}
			int mapH = camera.mapPixelHeight << 8;
			if (posY < 0) {
				posY = 0;
				velY = 0;
			} else if (posY > mapH) {
				posY = mapH;
				velY = 0;
			}
		}
	}

	public final void tick() {
		if (!active) {
			return;
		}

		// Animation runs even while unengaged, before the range check.
		updateAnimation();

		if (!engaged) {
			// The gap is in pixels; e.g. dx = -85 keeps the enemy waiting.
			int dx = (posX - player.posX) >> 8;

			if (dx < -80 || dx > 80) {
				return;
			}

			engaged = true;
		}

		// Two death phases run in order. Once slot 6 ends and reward remains, experience is paid;
		// because reward is then zeroed, later ticks reach the slot 5 check instead.
		if (health <= 0) {
			applyMotion();
			if (anims[6][5] == -1 && reward > 0) {
				// The popup sits on the bound facing the player, at the vertical middle of the
				// box.
				int ax = (lastX + bounds[posX < player.posX ? 0 : 2]) >> 8;
				int ay = (lastY + ((bounds[3] + bounds[1]) >> 1)) >> 8;
				// Experience drops by 4 per player level with a floor of 1: reward 100 gives 60 at
				// level 10 and 1 at level 30.
				int dmg = reward - (player.level << 2);
				if (dmg <= 0) {
					dmg = 1;
				}
				game.spawnEffect((short) 71, 60, ax, ay, dmg);
				player.gainExperience(dmg);
				reward = 0;
			} else if (anims[5][5] == -1) {
				// bx is the dialog shown at the end; by is an extra sprite to drop, and -1 means
				// none.
				int bx, by;
				switch (type) {
					case 5:
						by = 18;
						bx = 17;
						break;
					case 22:
						by = 18;
						bx = 16;
						break;
					case 23:
						if (game.roomId == 14) {
							by = -1;
							bx = 19;
							game.triggerEvent((short) 4);
						} else {
							by = 15;
							bx = 18;
						}
						break;
					case 29:
						by = 15;
						bx = 18;
						break;
					case 34:
						by = game.roomId == 11 ? 13 : 11;
						bx = 20;
						game.guardAlive = false;
						break;
					default:
						by = -1;
						bx = 0;
						break;
				}

				// Deactivating first makes this end sequence run only once.
				active = false;

				int sp = by;
				int cellSize = camera.tileSize << 8;
				int worldY = posY;
				int cellX = posX / cellSize;
				int cellY = posY / cellSize;
				// move the drop point up past tiles of kind 4
				while (4 == camera.tileAt(cellX, cellY)) {
					// The walk stops at row 0 so it never climbs above the map.
					cellY--;
					worldY -= cellSize;
					if (cellY <= 0) {
						break;
					}
				}

				int roll = randomInt(0, 100);
				// A roll below 5 gives 6 drops, below 20 gives 4, and otherwise 2; the
				// pre-decrement loop spawns exactly that many.
				int count = roll < 5 ? 6 : roll < 20 ? 4 : 2;
				while (--count >= 0) {
					int drop = randomInt(0, 3);
					switch (drop) {
						case 0:
							drop = 0;
							// From player level 20 a random bonus raises the drop id, with a wider
							// range from level 40.
							if (player.level >= 20) {
								if (player.level < 40) {
									drop += randomInt(0, 2);
								} else {
									drop += randomInt(0, 3);
								}
							}
							break;
						case 1:
							drop = randomInt(0, 100) < 80 ? 27 : 28;
							break;
						case 2:
							drop = 3;
							if (player.level >= 20) {
								if (player.level < 40) {
									drop += randomInt(0, 2);
								} else {
									drop += randomInt(0, 3);
								}
							}
							break;
					}
					game.spawner.spawnSprite(drop, posX, worldY);
				}

				// The extra sprite needs a positive id whose bit is clear in game.flags. The sp >
				// 0 test also keeps a -1 id out of the shift.
				if (sp > 0 && (game.flags & 1 << sp) == 0 && randomInt(0, 100) < 50) {
					game.spawner.spawnSprite(sp, posX, worldY);
				}

				if (level < player.level && randomInt(0, 100) < 50) {
					game.spawner.spawnSprite(6 + randomInt(0, 5), posX, worldY);
				}

				// This undoes the constructor's boundOffset and boss marker before the dialog
				// opens.
				player.boundOffset = 256;
				game.bossType = 0;
				game.showDialog(bx);
			}
			return;
		}

		long now = System.currentTimeMillis();
		if (lastTickMs > 0) {
			// A gap over 300 ms, e.g. after a pause, counts as only 100 ms, so stalls don't
			// inflate the fight time.
			if (now - lastTickMs > 300) {
				elapsedMs += 100;
			} else {
				elapsedMs += now - lastTickMs;
			}
		}
		lastTickMs = now;

		// Each type branch ends with attemptAttack, so contact damage is checked every live tick.
		switch (type) {
			case 23:
				switch (state) {
					case 0:
						changeState(1);
						return;
					case 1:
						changeState(2);
						break;
					case 2:
						applyMotion();

						boolean isLeft = (facing == 0);
						boolean isBehind = (posX > player.posX);

						// A mismatch between facing 0 and standing right of the player makes the
						// enemy either turn or keep drifting; attacks are rolled only when the two
						// agree.
						if (isLeft != isBehind) {
							if (randomInt(0, 10) > 4) {
								setFacing(!(facing == 0));
							} else {
								steerTowardTarget();
							}
						} else {
							int dx = (posX - player.posX) >> 8;
							if (dx < 0) {
								dx = -dx;
							}

							// Every later roll requires state 2, so at most one attack starts per
							// tick, and the first to succeed wins.
							if (dx < 180 && dx > 56 && randomInt(0, 20) > 16) {
								setState(3);
								setAnim(anims[8],
										(short) (posX >> 8), (short) (posY >> 8),
										(short) 4, facing, (short) 1);
							}

							// The state-5 attack is only possible below half health.
							if (state == 2 && health < maxHealth / 2 && randomInt(0, 20) > 16) {
								setState(5);
							}

							if (state == 2 && randomInt(0, 20) > 16) {
								setState(13);
							}

							if (state == 2) {
								steerTowardTarget();
							} else {
								velY = velX = 0;
							}
						}
						break;
					case 3:
						changeState(2);
						break;
					case 13:
						// The follow-up animation is started only when changeState reports the
						// switch.
						if (changeState(14)) {
							setAnim(anims[8],
									(short) ((posX >> 8) + (facing == 0 ? -40 : 40)),
									(short) (posY >> 8),
									(short) 8, facing, (short) 1);
						}
						break;
					case 5:
						if (changeState(6)) {
							setAnim(anims[8],
									(short) ((posX >> 8) + (facing == 0 ? -40 : 40)),
									(short) (posY >> 8),
									(short) 8, facing, (short) 1);
						}
						break;
					case 7:
					case 12:
					case 15:
						changeState(2);
						break;
					case 6:
					case 14:
						// States 6 and 14 hold until slot 8 has finished, meaning its entry 5 is
						// -1.
						if (anims[8][5] == -1) {
							setState(15);
						}
						break;
				}
				attemptAttack();
				break;

			case 22:
				switch (state) {
					case 1:
						// When the count runs out, the enemy stops and falls through into the idle
						// code in this same tick.
						retreatTimer--;
						if (0 < retreatTimer) {
							applyMotion();
							break;
						}
						velY = 0;
						velX = 0;
						setState(0);
						// retreat over: continue with the idle behaviour
					case 0:
						applyMotion();

							boolean isLeft = (facing == 0);
							boolean isBehind = (posX > player.posX);

							if (isLeft != isBehind) {
								if (randomInt(0, 10) > 4) {
									setFacing(!(facing == 0));
								} else {
									steerTowardTarget();
								}
							} else {
								int dx = (posX - player.posX) >> 8;
								if (dx < 0) {
									dx = -dx;
								}

								// The health-based checks ignore state, so a later check can
								// overwrite an attack already chosen. E.g. below a seventh of
								// health, state 3 can become 4 and then 5.
								if (dx < 160 && randomInt(0, 40) > 16) {
									setState(3);
								}

								if ((state == 0 && dx < 200 && dx > 120)
										|| health < (maxHealth / 3)) {
									if (randomInt(0, 40) > 16) {
										setState(4);
									}
								}

								if ((state == 0 && dx < 240 && dx > 150)
										|| health < (maxHealth / 7)) {
									if (randomInt(0, 40) > 16) {
										setState(5);
										setAnim(anims[8],
												(short) (posX >> 8), (short) (getBottomY() >> 8),
												(short) 6, facing, (short) 1);
									}
								}

								if (state == 0) {
									steerTowardTarget();
								} else {
									velY = velX = 0;
								}
						}
						break;
					case 2:
						changeState(0);
						return;
					case 5:
						// The countdown is reset to 4 after steering, so a dash speed computed
						// with a random divisor lasts just 4 ticks.
						if (changeState(1)) {
							steerTowardTarget();
							retreatTimer = 4;
						}
						break;
					case 3:
					case 4:
						if (changeState(1)) {
							steerTowardTarget();
							retreatTimer = 4;
						} else {
							// While attack 3 or 4 is still playing, the enemy's own attack box can
							// hurt the player.
							tryShoot(posX, posY, attackBounds);
						}
						break;
					default:
						break;
				}
				attemptAttack();
				break;

			case 29:
				switch (state) {
					case 0:
						applyMotion();

						boolean isLeft = (facing == 0);
						boolean isBehind = (posX > player.posX);

						if (isLeft != isBehind) {
							if (randomInt(0, 10) > 4) {
								setFacing(!(facing == 0));
							} else {
								steerTowardTarget();
							}
						} else {
							int dx = (posX - player.posX) >> 8;
							if (dx < 0) {
								dx = -dx;
							}

							// Only the first successful roll applies, because the later ones
							// require state 0. The state-3 slot is placed 40 pixels opposite the
							// facing offset.
							if (dx < 80 && dx > 32 && randomInt(0, 20) > 16) {
								setState(2);
							}

							if (state == 0 && dx < 170 && dx > 50 && randomInt(0, 20) > 16) {
								setState(3);
								int py = getBottomY() >> 8;
								int fc = facing == 0 ? -40 : 40;
								setAnim(anims[8],
										(short) ((posX >> 8) - fc), (short) py,
										(short) 4, facing, (short) 1);
							}

							if (state == 0 && dx < 190 && dx > 60 && randomInt(0, 20) > 16) {
								setState(7);
								int py = getBottomY() >> 8;
								setAnim(anims[8],
										(short) (posX >> 8), (short) py,
										(short) 8, facing, (short) 1);
							}

							if (state == 0 && dx < 160 && randomInt(0, 20) > 16) {
								setState(9);
							}

							if (state == 0) {
								steerTowardTarget();
							} else {
								velY = velX = 0;
							}
						}
						break;
					case 1:
						changeState(0);
						return;
					case 7:
						changeState(0);
						break;
					case 3:
						changeState(0);
						break;
					case 2:
					case 9:
						// States 2 and 9 can hurt only until the action is done, and a change back
						// to state 0 is tried every tick.
						if (!isActionDone()) {
							tryShoot(posX, posY, attackBounds);
						}
						changeState(0);
						break;
				}
				attemptAttack();
				break;

			case 34:
				switch (state) {
					case 0: {
						// The guard only turns to face the player; once its action is done and the
						// player enters attackBounds, it moves to state 4.
						setFacing(posX > player.posX);

							if (isActionDone()) {
								if (canHit(attackBounds)) {
									setState(4);
								}
							}
						break;
					}
					case 4:
						// On entering state 1, slot 8 restarts as anim 3 at its current spot.
						if (!changeState(1)) {
							break;
						}
						current = anims[8];
						int px = current[1];
						int py = current[2];
						setAnim(current,
								(short) px, (short) py,
								(short) 3, facing, current[5]);
						break;
					case 1:
						current = anims[8];
						// Anim 5 ends when the frame count reaches its length in entry 7. Under
						// anim 3, a player attack box touching the guard switches to anim 5 in
						// place.
						current[3]++;
						switch (current[6]) {
							case 5:
								if (current[3] >= current[7]) {
									setState(0);
								}
								break;
							case 3:
								if (visible && player.damage > 0) {
									if (overlaps(posX, posY, bounds, player.posX, player.posY, player.attackBounds)) {
										setAnim(current,
												(short) current[1], (short) current[2],
												(short) 5, current[5], current[5]);
										break;
									}
								}
								setFacing(posX > player.posX);
							default:
								break;
						}
						break;
					default:
						break;
				}
				attemptAttack();
				break;

			case 5:
				switch (state) {
					case 0:
						applyMotion();

							boolean isLeft = (facing == 0);
							boolean isBehind = (posX > player.posX);

							if (isLeft != isBehind) {
								if (randomInt(0, 10) > 4) {
									setFacing(!(facing == 0));
								} else {
									steerTowardTarget();
								}
							} else {
								int dx = (posX - player.posX) >> 8;
								if (dx < 0) {
									dx = -dx;
								}

								// This roll aims slots 1 and 8 at the player's position; the later
								// rolls apply only if it failed.
								if (randomInt(0, 20) > 16) {
									setState(2);
									int px = player.posX >> 8;
									int py = player.getCenterY() >> 8;
									setAnim(anims[1], (short) px, (short) py, (short) 1,
											(short) 0, (short) 0);
									setAnim(anims[8], (short) px, (short) py, (short) 0,
											(short) 0, (short) 1);
								}

								if (state == 0 && dx < 160 && dx > 80
										&& randomInt(0, 20) > 16) {
									setState(4);
									int px = posX >> 8;
									int py = getCenterY() >> 8;
									setAnim(anims[8],
											(short) px, (short) py,
											(short) 3, facing, (short) 1);
								}

								if (state == 0 && dx < 240 && dx > 150
										&& randomInt(0, 20) > 16) {
									setState(7);
									// The x of slot 8 is taken from the camera offset:
									// displayWidth - camera.x when facing 0, else -camera.x.
									int px = facing == 0
											? game.displayWidth - camera.x
											: -camera.x;
									int py = getBottomY() >> 8;
									setAnim(anims[8],
											(short) px, (short) py,
											(short) 2, facing, (short) 1);
								}

								if (state == 0) {
									steerTowardTarget();
								} else {
									velY = velX = 0;
								}
						}
						break;
					case 1:
						changeState(0);
						return;
					case 2:
						changeState(0);
						break;
					case 4:
						changeState(5);
						break;
					case 7:
						changeState(0);
						break;
					case 6:
						// The dash moves the enemy by 6144 per tick (24 pixels) until changeState
						// succeeds. It then stops, hides slot 8 and turns to face the player.
						if (changeState(0)) {
							velX = 0;
							anims[8][5] = -1;
							setFacing(posX > player.posX);
							break;
						}
						applyMotion();
						break;
					case 5:
						if (changeState(6)) {
							setAnim(anims[8],
									(short) (posX >> 8), (short) (getCenterY() >> 8),
									(short) 3, facing, (short) 1);
							timer = randomInt(10, 20);
							velX = facing == 0 ? -6144 : 6144;
							velY = 0;
						}
						break;
				}
				attemptAttack();
				break;
		}
	}

	public final void render() {
		if (!active) {
			return;
		}
		short px = (short) (posX >> 8);
		short py = (short) (posY >> 8);

		// Slot 4 holds the hit effect that takeDamage starts.
		advanceAnim(anims[4]);

		if (health <= 0) {
			current = anims[5];

			// Slot 5 advances only after slot 6 reports done. Type 5's extra effect 50 pixels
			// higher is added once, guarded by slot 2 not yet being hidden.
			if (advanceAnim(anims[6])) {
				if (anims[2][5] != -1) {
					if (type == 5) {
						anims[4][0] = 17;
						py -= 50;
						setAnim(anims[4],
								(short) px, (short) py,
								(short) 1, (short) 0, (short) 1);
						anims[4][3]++;
					}
				}

				anims[2][5] = -1;
				advanceAnim(current);
			}
		}

		advanceAnim(anims[7]);

		// Damage is rerolled whenever it is zero, so an attack that zeroes it gets a fresh value
		// next frame.
		if (damage <= 0) {
			damage = rollDamage(0);
		}

		switch (type) {
			case 5:
				// Body segments in slots 0 and 3 follow the enemy while it lives and are hidden
				// once it dies.
				if (health > 0) {
					current = anims[0];
					current[3]++;
					moveSegment(current,
							(short) px, (short) py,
							(short) current[3],
							facing, (short) 0);
					current = anims[3];
					current[3]++;
					moveSegment(current,
							(short) px, (short) py,
							(short) current[3],
							facing, (short) 1);
				} else {
					anims[0][5] = -1;
					anims[3][5] = -1;
				}

				current = anims[8];

				if (current[5] != -1) {
					// Anim 3 tracks the enemy's x, anim 2 stays pinned to the camera edge, and
					// anim 0 also steps slot 1. Any other anim zeroes damage.
					switch (current[6]) {
						default:
							damage = 0;
							break;
						case 3:
							current[1] = px;
							current[3]++;
							break;
						case 2:
							if (advanceAnim(current)) {
								damage = 0;
							} else {
								current[1] = (short) (current[4] == 0
										? game.displayWidth - camera.x
										: -camera.x);
							}
							break;
						case 0:
							if (advanceAnim(current)) {
								anims[1][5] = -1;
								damage = 0;
							} else {
								anims[1][3]++;
							}
							break;
					}

					// fillBox's result goes into attackBounds[4], and only a positive result hits.
					attackBounds[4] = game.spriteSets[current[0]].fillBox(
							attackBounds, current[6],
							current[3], 2,
							current[4]);

					if (attackBounds[4] > 0) {
						tryShoot(current[1] << 8, current[2] << 8, attackBounds);
					}
				}
				break;

			case 22:
			case 23:
				current = anims[8];

				if (current[5] != -1 && !advanceAnim(current)) {
					int frameNum = 1;
					int px2 = current[1] << 8;
					int py2 = current[2] << 8;

					// Boxes 1, 2, … are filled in turn, each one hitting, until fillBox returns a
					// non-positive value.
					do {
						attackBounds[4] = game.spriteSets[current[0]].fillBox(
								attackBounds,
								current[6],
								current[3],
								frameNum++,
								current[4]);

						if (attackBounds[4] > 0) {
							tryShoot(px2, py2, attackBounds);
						}
					} while (attackBounds[4] > 0);
				}
				break;

			case 29:
				current = anims[8];

				if (current[5] != -1) {
					switch (current[6]) {
						// Anim 4 switches to anim 5 when it ends, and anim 5 moves 4 pixels per
						// frame for 30 frames before turning into anim 6, which just plays out.
						// Anims 8 and 5 both hit with box 2.
						case 8:
							if (!advanceAnim(current)) {
								game.spriteSets[current[0]].fillBox(attackBounds, current[6],
										current[3], 2, current[4]);
								tryShoot(current[1] << 8, current[2] << 8, attackBounds);
							}
							break;
						case 6:
							advanceAnim(current);
							break;
						case 4:
							current[3]++;

							if (current[3] >= current[7]) {
								current[6] = 5;
								current[3] = 0;
								current[7] = game
										.getFrameLength(
												current[0],
												5);
								current[1]
										+= current[4] == 0
												? -4
												: 4;
							}
							break;
						case 5:
							current[3]++;

							if (current[3] >= 30) {
								current[6] = 6;
								current[3] = 0;
								current[7] = game
										.getFrameLength(
												current[0],
												6);
							} else {
								current[1]
										+= current[4] == 0
												? -4
												: 4;
							}

							game.spriteSets[current[0]].fillBox(attackBounds, current[6],
									current[3], 2, current[4]);
							tryShoot(current[1] << 8, current[2] << 8, attackBounds);
							break;
					}
				}
				break;

			case 34:
				// The guard's slot 8 is shown only in its counter stance.
				anims[8][5] = state == 1 ? (short) 0 : (short) -1;
				break;
		}

		current = anims[2];

		if (current[5] != -1) {
			if (wobble != 0) {
				// An odd wobble shifts the sprite by 4 pixels and an even one by none, e.g. 9
				// gives +4, 8 gives 0 and -9 gives -4.
				px += (wobble % 2) << 2;
				wobble -= wobble > 0 ? 1 : -1;
			}
			moveSegment(current,
					(short) px, (short) py,
					(short) frameNo, facing, current[5]);
		}
	}

	public final void takeDamage(int amount, int attackerLevel, int hitType,
			boolean critical, boolean fromLeft) {
		int dmg = computeDamage(amount, attackerLevel);
		health -= dmg;
		setFacing(fromLeft);
		// On overkill the popup shows only the health actually removed: 30 damage against 20
		// health shows 20.
		game.spawnEffect((short) -1, critical ? 20 : 72,
				(posX + bounds[0]) >> 8,
				randomInt(posY + bounds[1], posY + (bounds[1] >> 1)) >> 8,
				health < 0 ? dmg + health : dmg);

		switch (type) {
			default:
				break;
			case 34:
				// A surviving guard goes straight into its counter sequence.
				if (health > 0) {
					setState(4);
				}
				break;
			case 5:
			case 22:
			case 23:
			case 29:
				wobble = facing == 0 ? 10 : -10;
				break;
		}

		setAnim(anims[7],
				(short) (posX >> 8), (short) (posY >> 8),
				(short) 4, facing, (short) 1);

		// A negative hitType skips the hit effect. When the enemy faces the player's way and
		// hitType is not 3, types 0 and 1 swap and the column is mirrored.
		if (hitType >= 0) {
			short anim;
			short col;

			if (facing == player.facing && hitType != 3) {
				col = facing == 0 ? (short) 2 : (short) 0;

				switch (hitType) {
					case 0:
						anim = 1;
						break;
					case 1:
						anim = 0;
						break;
					default:
						anim = (short) hitType;
						break;
				}
			} else {
				col = facing;
				anim = (short) hitType;
			}

			setAnim(anims[4],
					(short) (posX >> 8),
					(short) (player.posY >> 8),
					anim, col, (short) 1);
		}

		if (health <= 0) {
			// The death position is kept for the experience popup in tick.
			lastX = posX;
			lastY = posY;
			int pix;
			int sp;

			if (critical) {
				// only hit types 0..2 launch the body
				launch: {
					// Only critical hits of type 0 to 2 launch the body, with a higher speed band
					// for each later type; the rest fall where they stand.
					switch (hitType) {
						case 0:
							velX = randomInt(1, 5) << 8;
							break;
						case 1:
							velX = randomInt(4, 8) << 8;
							break;
						case 2:
							velX = randomInt(7, 11) << 8;
							break;
						default:
							break launch;
					}

					if (facing == 2) {
						velX = -velX;
					}

					velY = -randomInt(10, 15) << 8;
					posY = posY - (randomInt(5, 10) << 8);
					posY += velY;
					speed = 2048;

					if (type != 5 && type != 29) {
						facing = facing == 0 ? (short) 5 : (short) 4;
					}

					timer = 2;
				}
				pix = randomInt(3, 8);
				sp = randomInt(3, 8);
			} else {
				pix = randomInt(0, 5);
				sp = randomInt(0, 5);
			}

			// Both death slots are centred on the middle of the bounds.
			short px = (short) ((posX + ((bounds[2] + bounds[0]) >> 1)) >> 8);
			short py = (short) ((posY + ((bounds[1] + bounds[3]) >> 1)) >> 8);
			setAnim(anims[5], (short) px, (short) py, (short) pix, facing,
					(short) 1);
			setAnim(anims[6], (short) px, (short) py, (short) sp,
					facing == 0 ? (short) 2 : (short) 0, (short) 1);
			// Time is recorded in tenths, e.g. 12345 ms gives 123; it is stored and saved when
			// there is no record yet or the new time is faster.
			int tenths = elapsedMs / 100;
			if (game.bestTimes[type] == 0 || game.bestTimes[type] > tenths) {
				game.bestTimes[type] = (short) tenths;
				game.saveRecord(9);
			}
			// Zero resets the baseline for the next fight timing.
			lastTickMs = 0;
		} else {
			timer = 1;
		}
		// The bar is scaled to maxHealthBar, e.g. 150 of 3000 health at 100 gives 5. A negative
		// value becomes 0, and a living enemy keeps at least 1 (20 of 3000 → 1).
		if ((game.healthBar = (game.maxHealthBar * health) / maxHealth) < 0) {
			game.healthBar = 0;
		} else if (game.healthBar <= 0 && health > 0) {
			game.healthBar = 1;
		}
	}
}
