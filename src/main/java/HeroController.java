/**
 * Runs one interactive room object whose behaviour depends on its type: a pickup gated by an
 * unlock (1), objects acting on the confirm input (19, 20, 24), an item giver that reads
 * screen.items (21), a two-part timed sequence (23), falling pickups (31) and a rising gate (53).
 * The constructor reads entries 6 to 10 of params, lays out parts and checks stored screen
 * conditions, so objects already dealt with start inactive. tick runs each frame while the object
 * is active and visible. It tests overlap with the player through touchesPlayer and reports
 * outcomes through screen.sendEvent, setCondition and queueAction. pendingAction, triggerCode,
 * stage and hasTarget carry state from the constructor into tick.
 */
public final class HeroController extends Sprite {
   /**
    * Action code put into the events this object sends. It starts as slot, and types 20 and 24
    * replace it in the constructor. Type 23 zeroes it after delivery and then counts it down once
    * per animation cycle as a timer.
    */
   private short pendingAction;
   /**
    * Passed to screen.isUnlocked. Type 1 waits for it, and type 23 starts by itself on unlock when
    * this value is above zero.
    */
   private short triggerCode;
   /**
    * The high byte of startPos, e.g. startPos 512 gives 2. Type 21 overwrites it with the state of
    * the item entry it picks.
    */
   private short stage;
   /**
    * Means something different per type. Type 1 latches true once triggerCode is unlocked, type 21
    * is true while an item entry is picked, and type 23 is true once its sequence has started.
    */
   private boolean hasTarget;
   // the room entry's parameters: event, item or room; the code that unlocks it; stage * 256; kind; speed of the gate
   private short slot;
   private short defaultCode;
   private short startPos;
   private short kind;
   /**
    * Pixels per frame used by reachedGoal; type 53 overrides the parameter with 2.
    */
   private short step;

   /**
    * params must hold at least 11 entries, because entries 6 to 10 are read here.
    */
   public HeroController(short[] params, int mode) {
      super(params, mode);
      this.slot = params[6];
      this.defaultCode = params[7];
      this.startPos = params[8];
      this.kind = params[9];
      this.step = params[10];
      this.pendingAction = this.slot;
      this.triggerCode = (short)this.defaultCode;
      this.stage = (short)(this.startPos >> 8);
      switch(this.type) {
      case 1:
         this.hasTarget = true;
         // A stored condition of 1 or -1 means this object was already handled, so it starts
         // inactive. Otherwise only kind 12 looks at stage.
         if(!screen.hasCondition(this.code, (byte)1) && !screen.hasCondition(this.code, (byte)-1)) {
            if(this.kind == 12) {
               switch(this.stage) {
               case 0:
                  // In stage 0 the pickup is reachable only if triggerCode is already unlocked.
                  // The condition is set now, so the next construction turns the object off.
                  this.hasTarget = screen.isUnlocked(this.triggerCode);
                  screen.setCondition(this.code, (byte)1);
                  return;
               case 1:
                  // In stage 1, an object whose triggerCode is already unlocked starts inactive.
                  if(screen.isUnlocked(this.triggerCode)) {
                     this.active = false;
                     screen.setCondition(this.code, (byte)1);
                  }

                  return;
               case 2:
                  // Stage 2 only records -1, which the check above treats the same as 1 on the
                  // next construction.
                  screen.setCondition(this.code, (byte)-1);
                  return;
               default:
                  return;
               }
            }
         } else {
            this.active = false;
         }
         break;
      case 5:
         this.active = false;
         break;
      case 19:
         this.settleState();
         break;
      case 20:
         this.pendingAction = (short) 19;
         // Six parts: 0 and 1 sit at the base position, 2 and 3 at the first anchor of frame 0,
         // and 4 and 5 at the second anchor. tick shows the pairs 2-3 and 4-5 according to
         // screen.flags.
         this.setPattern(new byte[]{20, 20, 31, 31, 31, 31});
         short baseX = (short)(this.posX >> 8);
         short baseY = (short)(this.posY >> 8);
         short anchorFrame = (short)animation.frameAt(0, 0);
         short[] anchor = animation.anchors[anchorFrame];
         this.initPart(this.parts[0], baseX, baseY, (short) 0, (short) 0, (short) 0);
         this.initPart(this.parts[1], baseX, baseY, (short) 2, this.facing, (short) 0);
         // An anchor holds two points. The first is relative to the base, and the second is
         // relative to the first. E.g. base (100, 50) with anchor {4, -10, 12, -10} puts the first
         // pair at (104, 40) and the second pair at (112, 40).
         short firstX = (short)(baseX + anchor[0]);
         short firstY = (short)(baseY + anchor[1]);
         this.initPart(this.parts[2], firstX, firstY, (short) 1, (short) 0, (short) -1);
         this.initPart(this.parts[3], firstX, firstY, (short)29, (short) 0, (short) -1);
         short secondX = (short)(firstX + (anchor[2] - anchor[0]));
         short secondY = (short)(firstY + (anchor[3] - anchor[1]));
         this.initPart(this.parts[4], secondX, secondY, (short) 1, (short) 0, (short) -1);
         this.initPart(this.parts[5], secondX, secondY, (short)29, (short) 0, (short) -1);
         break;
      case 21:
         this.hasTarget = false;
         break;
      case 23:
         screen.loadSlot(17);
         // tick sets condition 1 once the sequence starts, so a rebuilt object starts inactive.
         if(screen.hasCondition(this.code, (byte)1)) {
            this.active = false;
         } else {
            this.setPattern(new byte[]{17, 17});
            this.hasTarget = false;
         }
         break;
      case 24:
         this.pendingAction = (short) 17;
         break;
      case 31:
         // A negative slot makes this a pool of 30 parts, all using this type, which spawnSprite
         // fills in pairs.
         if(this.slot < 0) {
            this.setPattern(new byte[30]);
            int partIndex = this.parts.length;

            while(--partIndex >= 0) {
               this.parts[partIndex][0] = this.type;
            }
         } else if(screen.hasCondition(this.code, (byte)1)) {
            this.active = false;
         } else {
            // A placed item sits on the ground at once, with a pickup delay ([7]) of 0. Its
            // companion gets 0 rather than spawnSprite's -1, so tick treats the item as already
            // landed.
            this.posY = this.findGround();
            this.setPattern(new byte[]{31, 31});
            int itemX = this.posX >> 8;
            int itemY = this.posY >> 8;
            this.initPart(this.parts[0], (short)itemX, (short)itemY, (short)this.state, this.facing, (short) 0);
            this.parts[0][7] = 0;
            this.initPart(this.parts[1], (short)itemX, (short)itemY, (short)29, this.facing, (short) 0);
         }
         break;
      case 53:
         // Condition -1 lets this object appear only once; later constructions start it inactive.
         if(screen.hasCondition(this.code, (byte)-1)) {
            this.active = false;
         } else {
            screen.setCondition(this.code, (byte)-1);
         }

         // Facing 0 starts with the right bound on the map's right edge; any other facing starts
         // with the left bound at x 0. Both are fixed point, e.g. a 320 pixel map gives 81920 -
         // bounds[2].
         if(this.facing == 0) {
            this.posX = (camera.mapPixelWidth << 8) - this.bounds[2];
         } else {
            this.posX = -this.bounds[0];
         }

         // Overrides the speed read from params[10].
         this.step = (short) 2;
      }

   }

   /**
    * Puts the object into the state its stored condition and unlock call for, leaving state 1
    * alone. Condition 1 gives state 2; otherwise an unlocked triggerCode gives state 0; if neither
    * holds, the current state is kept.
    */
   public final void settleState() {
      if(this.state == 1) {
         return;
      }

      if(screen.hasCondition(this.code, (byte)1)) {
         this.setState(2);
      } else if(screen.isUnlocked(this.triggerCode)) {
         this.setState(0);
      }

      if(this.state != 3 && screen.mode != 3 && !screen.isAtStart()) {
         screen.setMode(screen.mode);
         screen.queueEvent(2);
      }

   }

   /**
    * Fills a pair of pool parts with a falling pickup at posX, posY (fixed point, shifted down to
    * pixels) and a hidden companion that tick shows on landing.
    */
   public final void spawnSprite(int frame, int posX, int posY) {
      int slotIndex = 0;
      short oldestAge = 0;

      // Take a free slot, otherwise reuse the oldest one.
      for(int index = 0; index < 30; index += 2) {
         short[] candidate;
         // Only even indices hold items. [5] of -1 marks a free pair, and otherwise the largest
         // age [3], which tick increments, picks the oldest pair. If every age is 0, pair 0 is
         // reused.
         if((candidate = this.parts[index])[5] == -1) {
            slotIndex = index;
            break;
         }

         if(oldestAge < candidate[3]) {
            oldestAge = candidate[3];
            slotIndex = index;
         }
      }

      short startX = (short)(posX >> 8);
      short startY = (short)(posY >> 8);
      short[] spawned;
      this.initPart(spawned = this.parts[slotIndex], startX, startY, (short)frame, this.facing, (short) 1);
      spawned[7] = 0;
      // part[8] and part[9] are per-frame pixel speeds that tick applies, adding 3 to part[9] each
      // frame. A negative screen.lastState gives a strong upward push with small drift; otherwise
      // the push is softer and the drift gets a random sign.
      if(screen.lastState < 0) {
         spawned[8] = (short)(randomInt(0, 10) - 5);
         spawned[9] = (short)(-randomInt(20, 26));
      } else {
         if(randomInt(0, 2) == 1) {
            spawned[8] = (short) randomInt(0, 10);
         } else {
            spawned[8] = (short)(-randomInt(0, 10));
         }

         spawned[9] = (short)(-randomInt(5, 15));
      }

      // The companion stays hidden (-1) while the item falls; tick's landing code shows it.
      this.initPart(this.parts[slotIndex + 1], startX, startY, (short)29, this.facing, (short) -1);
   }

   /**
    * An invisible object never counts as touching, even when its bounds overlap the player's.
    */
   private boolean touchesPlayer() {
      return !this.visible?false:overlaps(this.posX, this.posY, this.bounds, player.posX, player.posY, player.bounds);
   }

   /**
    * Advances the animation, then runs the branch for the type. Types not listed do nothing beyond
    * the animation.
    */
   public final void tick() {
      if(this.active && this.visible) {
         this.updateAnimation();
         switch(this.type) {
         case 1:
            // hasTarget latches on the first frame triggerCode is unlocked, so later ticks skip
            // isUnlocked. The event goes to the player with kind as its third value, and the
            // object disappears.
            if((this.hasTarget || (this.hasTarget = screen.isUnlocked(this.triggerCode))) && this.touchesPlayer()) {
               this.active = false;
               screen.sendEvent(player.code, this.pendingAction, this.kind);
               screen.queueAction(-1);
               // Kind 13 also stores condition 1, so the constructor keeps the object inactive
               // afterwards.
               if(this.kind == 13) {
                  screen.setCondition(this.code, (byte)1);
                  return;
               }
            }
            break;
         case 19: {
            // Leaving state 1 stores condition 1 only when changeState(2) returns true and the
            // screen is in mode 3 or not at its start. A later settleState then restores state 2
            // from that condition.
            if(this.state == 1 && this.changeState(2) && (screen.mode == 3 || !screen.isAtStart())) {
               screen.setCondition(this.code, (byte)1);
            }

            if(this.touchesPlayer()) {
               player.nearObject = true;
               boolean confirmPressed = screen.isPressed(16416);
               short action = this.pendingAction;
               // The action sent depends on the state. State 0 sends -pendingAction - 1 (e.g. 4
               // becomes -5) unless confirm is pressed. State 2 sends it unchanged and, on
               // confirm, also sets screen.mode. State 3 adds 19. Any other state stops here.
               switch(this.state) {
               case 0:
                  if(confirmPressed) {
                     this.setState(1);
                     return;
                  }

                  action = (short)(-action - 1);
                  break;
               case 2:
                  if(confirmPressed) {
                     screen.mode = action;
                     screen.triggerEvent(5);
                  }
                  break;
               case 3:
                  action = (short)(action + 19);
                  break;
               default:
                  return;
               }

               // && binds tighter than ||. No event is sent when the screen is out of mode 3 with
               // lockCount 0 and at its start, or when it already targets this object or the
               // player.
               if(screen.mode != 3 && screen.lockCount == 0 && screen.isAtStart() || screen.targeting && (screen.target == this.code || screen.target == screen.player.code)) {
                  break;
               }

               screen.sendEvent(this.code, action, (short) 13);
            }
            break;
         }
         case 20: {
            // Each of the six parts steps its frame counter [3], wrapping to 0 at its length [7].
            int partIndex = 6;

            while(--partIndex >= 0) {
               this.part = this.parts[partIndex];
               if(++this.part[3] >= this.part[7]) {
                  this.part[3] = 0;
               }
            }

            this.facePlayer();
            this.parts[1][4] = this.facing;
            // Pair 2-3 follows whether screen.flags has any bit set outside 0x7f800, and pair 4-5
            // whether any bit inside it is set. [5] is flipped between -1 and 0 only when it
            // disagrees.
            int shown = this.parts[2][5] != -1?1:0;
            if(((screen.flags & ~0x7f800) != 0?1:0) != shown) {
               short visibility = shown != 0? (short) -1 : (short) 0;
               this.parts[2][5] = visibility;
               this.parts[3][5] = visibility;
            }

            shown = this.parts[4][5] != -1?1:0;
            if(((screen.flags & 0x7f800) != 0?1:0) != shown) {
               short visibility = shown != 0? (short) -1 : (short) 0;
               this.parts[4][5] = visibility;
               this.parts[5][5] = visibility;
            }

            if(this.touchesPlayer()) {
               player.nearObject = true;
               // Confirm sends pendingAction (19 from the constructor) with kind 12. Otherwise
               // event 39 with kind 13 is sent unless the screen already targets this object.
               if(screen.isPressed(16416)) {
                  screen.itemsShown = true;
                  screen.sendEvent(this.code, this.pendingAction, (short) 12);
               } else if(!screen.targeting || screen.target != this.code) {
                  screen.sendEvent((short)this.code, (short) 39, (short) 13);
                  if(screen.flags != 0) {
                     screen.queueAction(-1);
                  }
               }
            }
            break;
         }
         case 21: {
            this.facePlayer();
            // With no entry picked, entries in state 1 take priority, taking the first match from
            // the front. Only if none match are state-0 entries scanned from the back.
            if(!this.hasTarget) {
               byte[][] items = screen.items;

               for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                  if(items[itemIndex][2] == 1 && screen.isUnlocked((int)items[itemIndex][0])) {
                     this.slot = (short)itemIndex;
                     this.pendingAction = (short)items[itemIndex][1];
                     this.stage = (short)items[itemIndex][2];
                     this.hasTarget = true;
                     break;
                  }
               }

               if(!this.hasTarget) {
                  int itemIndex = items.length;

                  while(--itemIndex >= 0) {
                     // The last unlocked state-0 entry is picked, and each earlier unlocked
                     // state-0 entry is set to -1. E.g. if entries 2 and 5 both match, 5 is picked
                     // and 2 becomes -1. slot is left unchanged here, since it is only read for
                     // state-1 entries.
                     if(items[itemIndex][2] == 0 && screen.isUnlocked((int)items[itemIndex][0])) {
                        if(this.hasTarget) {
                           items[itemIndex][2] = -1;
                           continue;
                        }

                        this.pendingAction = (short)items[itemIndex][1];
                        this.stage = (short)items[itemIndex][2];
                        this.hasTarget = true;
                     }
                  }
               }

               // The frame that picks an entry never delivers it; touching is checked from the
               // next tick.
               return;
            }

            if(this.touchesPlayer()) {
               // A state-1 entry is handed over on contact without confirm and marked -1.
               // hasTarget is then cleared, so the next tick searches again. A state-0 entry needs
               // confirm and stays picked.
               if(this.stage == 1) {
                  screen.sendEvent((short)this.code, this.pendingAction, (short) 12);
                  screen.items[this.slot][2] = -1;
                  this.hasTarget = false;
               } else if(screen.isPressed(16416)) {
                  screen.sendEvent((short)this.code, this.pendingAction, (short) 12);
               } else if(!screen.targeting || screen.target != this.code) {
                  screen.sendEvent((short)this.code, (short) 40, (short) 13);
               }
            }
            break;
         }
         case 23:
            if(this.hasTarget) {
               this.facePlayer();
               this.part = this.parts[0];
               if(this.part[5] != -1) {
                  // When [6] is 1, part 0 restarts on frame 2 once advanceAnim returns true.
                  // Otherwise each wrap of [3] at [7] is one cycle: the first cycle delivers
                  // pendingAction to the player and zeroes it, each later cycle counts it down,
                  // and at -15, fifteen cycles later, part 1 starts on frame 1.
                  if(this.part[6] == 1) {
                     if(advanceAnim(this.part)) {
                        this.initPart(this.part, this.part[1], this.part[2], (short)2, this.facing, (short) 0);
                     }
                  } else if(++this.part[3] >= this.part[7]) {
                     if(this.pendingAction > 0) {
                        screen.sendEvent(player.code, this.pendingAction, (short) 12);
                        this.pendingAction = (short) 0;
                     } else if(--this.pendingAction == -15) {
                        this.initPart(this.parts[1], this.part[1], this.part[2], (short)1, this.facing, (short) 0);
                     }
                  }
               }

               this.part[4] = this.facing;
               // Once advanceAnim returns false for part 1 and it is past half its length, the
               // outcome depends on part 1's [6]. If it is 1, part 0 is hidden and the object
               // ends; otherwise part 0 is shown again.
               if(!advanceAnim(this.part = this.parts[1])) {
                  if(this.part[3] > this.part[7] / 2) {
                     if(this.part[6] == 1) {
                        this.parts[0][5] = (short) -1;
                        this.active = false;
                     } else {
                        this.parts[0][5] = (short) 0;
                     }
                  }
               }

               // queueAction(-1) runs on every frame while the sequence is active.
               screen.queueAction(-1);
            } else {
               // A positive triggerCode starts the sequence on unlock, with part 0 on frame 1;
               // otherwise touching starts it on frame 0. Both parts are placed at the player's x
               // and this object's y.
               if(this.triggerCode > 0) {
                  if(!screen.isUnlocked(this.triggerCode)) {
                     return;
                  }

                  this.initPart(this.parts[0], (short)(player.posX >> 8), (short)(this.posY >> 8), (short) 1, this.facing, (short) -1);
               } else {
                  if(!this.touchesPlayer()) {
                     return;
                  }

                  this.initPart(this.parts[0], (short)(player.posX >> 8), (short)(this.posY >> 8), (short) 0, this.facing, (short) -1);
               }

               this.initPart(this.parts[1], (short)(player.posX >> 8), (short)(this.posY >> 8), (short) 0, this.facing, (short) 0);
               // Condition 1 makes later constructions of this object start inactive.
               screen.setCondition(this.code, (byte)1);
               this.hasTarget = true;
            }
            break;
         case 24:
            switch(this.state) {
            case 0:
               // State 0 waits for contact and confirm. It then moves to state 1 and sends
               // pendingAction (17) once with kind 12, and state 1 moves on to state 2 through
               // changeState.
               if(this.touchesPlayer()) {
                  player.nearObject = true;
                  if(screen.isPressed(16416)) {
                     this.setState(1);
                     screen.confirmed = true;
                     screen.sendEvent((short)this.code, this.pendingAction, (short) 12);
                  } else if(!screen.targeting || screen.target != this.code) {
                     screen.sendEvent((short)this.code, (short) 38, (short) 13);
                     screen.queueAction(-1);
                  }
               }
               break;
            case 1:
               this.changeState(2);
            }
            break;
         case 31: {
            // Positions here are fixed point, 256 per pixel. A 16 pixel tile gives a span of 4096,
            // and a 320 pixel wide map gives maxX = 319 * 256.
            int tileSpan = camera.tileSize << 8;
            int maxX = camera.mapPixelWidth - 1 << 8;

            // Parts come in pairs: the item and its companion, which is hidden while the item is still falling.
            for(int partIndex = 0; partIndex < this.parts.length; partIndex += 2) {
               if((this.part = this.parts[partIndex])[5] != -1) {
                  this.part[3]++;
                  short[] companion;
                  if((companion = this.parts[partIndex + 1])[5] != -1) {
                     companion[3]++;
                     // [7] is a pickup delay counted down once per frame. After it runs out, the
                     // item is taken only while the player moves and overlaps it. If consumeItem
                     // returns false, the item waits 20 frames before the next try.
                     if(this.part[7] > 0) {
                        this.part[7]--;
                     } else if((player.velX | player.velY) != 0 && overlaps(this.part[1] << 8, this.part[2] << 8, this.bounds, player.posX, player.posY, player.bounds)) {
                        if(screen.consumeItem(this.part[6])) {
                           this.part[5] = (short) -1;
                           companion[5] = (short) -1;
                           // Only a placed item (slot 0 or more) records condition 1; pooled
                           // pickups leave no record.
                           if(this.slot >= 0) {
                              screen.setCondition(this.code, (byte)1);
                           }
                        } else {
                           this.part[7] = (short) 20;
                        }
                     }
                  } else {
                     // While a part falls, the object's own posX, posY, velX and velY serve as
                     // scratch for it, so after the loop they hold the last falling part's values.
                     this.velX = this.part[8];
                     this.posX = this.part[1] + this.velX << 8;
                     this.posY = this.part[2] << 8;
                     int row = this.posY / tileSpan;
                     int column = this.posX / tileSpan;
                     // A tile of 4 in the way stops horizontal movement. Moving left, x snaps to
                     // the tile's right edge, e.g. 10000 becomes 10000 - 1808 + 4096 = 12288 with
                     // a span of 4096.
                     if(this.velX < 0) {
                        if(4 == camera.tileAt(column, row)) {
                           this.posX = this.posX - this.posX % tileSpan + tileSpan;
                        }
                     } else if(this.velX > 0 && 4 == camera.tileAt(column, row)) {
                        this.posX = snapToTile(this.posX, tileSpan);
                     }

                     // Clamped so the left bound stays at least one pixel inside the map and the
                     // right bound at or before maxX.
                     if(this.posX < 256 - this.bounds[0]) {
                        this.posX = 256 - this.bounds[0];
                     } else if(this.posX > maxX - this.bounds[2]) {
                        this.posX = maxX - this.bounds[2];
                     }

                     this.part[1] = (short)(this.posX >> 8);
                     int landingColumn = this.posX / tileSpan;
                     this.velY = this.part[9] << 8;
                     // Falling moves in pieces no longer than the distance to the next tile
                     // boundary, so no row is skipped; e.g. posY 5000 with a span of 4096 moves at
                     // most 3192 before the next tile is read. Tiles 1 and 4 land the part at
                     // once, slope tiles 5 and 6 land it when the surface is reached, and landing
                     // shows the companion.
                     if(this.velY > 0) {
                        while(this.velY > 0) {
                           switch(camera.tileAt(landingColumn, this.posY / tileSpan)) {
                           case 1:
                           case 4:
                              this.posY = snapToTile(this.posY, tileSpan);
                              companion[5] = (short) 1;
                              this.velY = 0;
                              continue;
                           case 5: {
                              int move;
                              if((move = slopeSurfaceY(this.posX, this.posY, tileSpan) - this.posY) > this.velY) {
                                 move = this.velY;
                              } else if(move == 0) {
                                 companion[5] = (short) 1;
                                 this.velY = 0;
                                 continue;
                              }

                              this.posY += move;
                              this.velY -= move;
                              continue;
                           }
                           case 6: {
                              int move;
                              if((move = mirroredSlopeSurfaceY(this.posX, this.posY, tileSpan) - this.posY) > this.velY) {
                                 move = this.velY;
                              } else if(move == 0) {
                                 companion[5] = (short) 1;
                                 this.velY = 0;
                                 continue;
                              }

                              this.posY += move;
                              this.velY -= move;
                              continue;
                           }
                           default: {
                              int move;
                              if((move = this.posY - this.posY % tileSpan + tileSpan - this.posY) > this.velY) {
                                 move = this.velY;
                              } else if(move == 0) {
                                 this.velY = 0;
                                 continue;
                              }

                              this.posY += move;
                              this.velY -= move;
                              continue;
                           }
                           }
                        }
                     } else {
                        // Rising stops under a tile of 4. The part is placed at the tile's lower
                        // edge and part[9] is set to 3, which the gravity step below raises to 6.
                        while(this.velY < 0) {
                           switch(camera.tileAt(landingColumn, this.posY / tileSpan)) {
                           case 4:
                              this.posY = this.posY - this.posY % tileSpan + tileSpan;
                              this.part[9] = (short) 3;
                              this.velY = 0;
                              continue;
                           default: {
                              int move;
                              if((move = snapToTile(this.posY, tileSpan) - this.posY) < this.velY) {
                                 move = this.velY;
                              } else if(move == 0) {
                                 this.velY = 0;
                                 continue;
                              }

                              this.posY += move;
                              this.velY -= move;
                              continue;
                           }
                           }
                        }
                     }

                     this.part[2] = (short)(this.posY >> 8);
                     // Gravity: the vertical speed grows by 3 pixels per frame.
                     this.part[9] += 3;
                     // This runs on the landing frame. Landing inside a tile of 4 removes both
                     // parts; otherwise the companion starts ageing at the item's spot.
                     if(companion[5] != -1) {
                        if(4 == camera.tileAt(this.posX / tileSpan, this.posY / tileSpan)) {
                           this.part[5] = (short) -1;
                           companion[5] = (short) -1;
                        } else {
                           companion[3]++;
                           companion[1] = this.part[1];
                           companion[2] = this.part[2];
                        }
                     }
                  }
               }
            }

            return;
         }
         case 53:
            switch(this.state) {
            case 0:
               this.changeState(1);
               break;
            case 1:
               // State 1 waits until player.boundOffset is 256. State 2 then moves the gate
               // through reachedGoal until the object ends.
               if(player.boundOffset == 256) {
                  this.setState(2);
               }
               break;
            case 2:
               if(this.reachedGoal()) {
                  this.active = false;
               }
            }
         default:
         }
      }
   }

   /** The boss gate slides up by step pixels a frame; true once it has gone by its height. */
   private boolean reachedGoal() {
      this.posY -= this.step << 8;
      // The gate is done once its bottom edge, posY + bounds[3], has risen to or above its
      // starting top edge, startY + bounds[1]. At step 2 it moves 512 units a frame.
      return this.posY + this.bounds[3] <= this.startY + this.bounds[1];
   }

   /**
    * setFacing gets true when the player is to the left of this object.
    */
   private void facePlayer() {
      setFacing(this.posX > player.posX);
   }
}
