/**
 * Scrolls the view of a tile map after the player and answers tile lookups for movement.
 * updatePosition moves x and y toward where the player should appear, by stepSize per frame. It
 * adds shake from triggerJitter and clamps to the limits that setTileMap computes. applyScale then
 * sets the x of up to four background parts to x scaled by scaleFactors. setTileMap has to run
 * before tick, and setScaleTable before applyScale. findBlockX and findBlockY use tileAt to cut a
 * move short at tiles of 4.
 */
public final class TiledCamera extends Sprite {
   public int originX;
   public int viewWidth;
   public int originY;
   public int viewHeight;
   private int mapCols;
   private int mapRows;
   public int tileSize;
   private byte[][] tileMap;
   public int mapPixelHeight;
   public int mapPixelWidth;
   /**
    * Layer per part index used by refreshSprites: three parts on layer 0 and the last on layer 1.
    */
   private short[] partLayers;
   /**
    * Per-part factors from setScaleTable, where 256 means 1.
    */
   private short[] scaleFactors;
   /**
    * Scroll limits set by setTileMap. max is the view origin, and min is where the map's far edge
    * meets the view's far edge.
    */
   private int minCameraX;
   private int minCameraY;
   private int maxCameraX;
   private int maxCameraY;
   private byte frameSet;
   public int offsetX;
   public int offsetY;
   /**
    * Shake counters set by triggerJitter and counted down once per frame.
    */
   private int bounceY;
   private int bounceX;
   // the scroll: where the map's top left corner is on the screen (pixels, <= 0)
   public int x;
   public int y;
   /**
    * The gap to the target while updatePosition runs; afterwards, the scroll actually done this
    * frame.
    */
   private int dx;
   private int dy;
   private int prevX;
   private int prevY;

   /**
    * Bounds are fixed point, 256 per pixel.
    */
   public TiledCamera(int id, int left, int top, int width, int height) {
      super(-1, 0, 0, 0, 0, 0);
      this.partLayers = new short[]{0, 0, 0, 1};
      this.tileSize = 16;
      this.originX = 0;
      this.viewWidth = width;
      this.originY = top;
      this.viewHeight = height;
      this.bounds[0] = 0;
      this.bounds[1] = top << 8;
      this.bounds[2] = width << 8;
      this.bounds[3] = top + height << 8;
      this.bounds[4] = 1;
      this.setPattern(new byte[4]);
   }

   /** Follows the player and moves the background layers with the view. */
   public final void tick() {
      this.updatePosition(false, player);
      this.applyScale();
   }

   /**
    * Outside the map, rows below it read as 4 and everything else reads as 0; e.g. row -1 gives 0
    * and row mapRows gives 4.
    */
   public final int tileAt(int col, int row) {
      return row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols ? this.tileMap[row][col] : row >= this.mapRows ? 4 : 0;
   }

   // Distance the camera moves this frame towards its target.
   private static int stepSize(int distance, int speed) {
      int step = 0;
      if (distance == 0) {
         return step;
      } else {
         // With speed 0 the step grows in bands: 1 under 8 pixels, 2 under 32, else 4. With speed,
         // the step is a ninth of the distance (within 60) or an eighth, plus one toward the
         // target; e.g. 45 gives 6 and -100 gives -13. A nonzero distance never gets step 0.
         if (speed == 0) {
            if (distance > 0) {
               if (distance < 8) {
                  step = 1;
               } else if (distance < 32) {
                  step = 2;
               } else {
                  step = 4;
               }
            } else if (distance > -8) {
               step = -1;
            } else if (distance > -32) {
               step = -2;
            } else {
               step = -4;
            }
         } else {
            int sign = distance > 0 ? 1 : -1;
            if (distance <= 60 && distance >= -60) {
               step = distance / 9 + sign;
            } else {
               step = distance / 8 + sign;
            }
         }

         return step;
      }
   }

   /**
    * Checks each row spanned by y1..y2 at the column that x + dx reaches. The first tile of 4 cuts
    * the move so it ends 256 units before the tile's left edge when going right, or at its right
    * edge when going left. E.g. span 4096, x 7800, dx 500 hits column 2 and returns 8192 - 256 -
    * 7800 = 136. With no hit, dx is returned unchanged.
    */
   public final int findBlockX(int y1, int y2, int x, int dx, int mode) {
      if (dx == 0) {
         return 0;
      } else {
         int tileSpan = this.tileSize << 8;
         int row = (y1 > y2 ? y2 : y1) / tileSpan;
         int col = (x + dx) / tileSpan;
         int lastRow = (y1 > y2 ? y1 : y2) / tileSpan;

         do {
            if (this.tileAt(col, row) == 4) {
               return (col * tileSpan - (dx > 0 ? 256 : -tileSpan)) - x;
            }
         } while(++row <= lastRow);

         return dx;
      }
   }

   /**
    * Works like findBlockX with rows and columns swapped.
    */
   public final int findBlockY(int x1, int x2, int y, int dy, int mode) {
      if (dy == 0) {
         return 0;
      } else {
         int tileSpan = this.tileSize << 8;
         int col = (x1 > x2 ? x2 : x1) / tileSpan;
         int row = (y + dy) / tileSpan;
         int lastCol = (x1 > x2 ? x1 : x2) / tileSpan;

         do {
            if (this.tileAt(col, row) == 4) {
               return (row * tileSpan - (dy > 0 ? 256 : -tileSpan)) - y;
            }
         } while(++col <= lastCol);

         return dy;
      }
   }

   /**
    * The gap is where the target appears on screen (its position plus x) minus where it should
    * appear (focus minus offset). snap jumps straight there. Otherwise the destination is first
    * limited to the scroll limits, and the view moves by stepSize toward it using the target's
    * pixel speed.
    */
   public final void updatePosition(boolean snap, Player target) {
      this.prevX = this.x;
      this.prevY = this.y;
      int targetX = target.posX >> 8;
      int targetY = target.posY >> 8;
      this.dy = targetY;
      this.dx = targetX;
      this.dy += this.y;
      this.dx += this.x;
      this.dx -= screen.focusX - this.offsetX;
      this.dy -= screen.focusY - this.offsetY;
      if (snap) {
         this.x -= this.dx;
         this.y -= this.dy;
      } else {
         if (this.dx != 0) {
            if (this.x - this.dx > this.maxCameraX) {
               this.dx = this.x - this.maxCameraX;
            } else if (this.x - this.dx < this.minCameraX) {
               this.dx = this.x - this.minCameraX;
            }

            if (this.dx != 0) {
               this.x -= stepSize(this.dx, target.velX >> 8);
            }
         }

         if (this.dy != 0) {
            if (this.y - this.dy > this.maxCameraY) {
               this.dy = this.y - this.maxCameraY;
            } else if (this.y - this.dy < this.minCameraY) {
               this.dy = this.y - this.minCameraY;
            }

            if (this.dy != 0) {
               this.y -= stepSize(this.dy, target.velY >> 8);
               // When moving down, the view keeps the target at least 30 pixels above the view's
               // bottom.
               if (this.dy > 0 && this.y + targetY > this.originY + this.viewHeight - 30) {
                  this.y = this.originY + this.viewHeight - 30 - targetY;
               }
            }
         }

         // Shake: alternate direction each frame, doubled for the first frames.
         int shake;
         // Starting from 8, bounceY gives +2, -2, +2, -2, +1, -1, +1, -1, which sums to zero, so
         // the view returns to place.
         if (this.bounceY > 0) {
            shake = (this.bounceY & 1) == 1 ? -1 : 1;
            if (this.bounceY >= 5) {
               shake <<= 1;
            }

            this.y += shake;
            this.bounceY--;
         }

         if (this.bounceX > 0) {
            shake = (this.bounceX & 1) == 1 ? -1 : 1;
            if (this.bounceX >= 5) {
               shake <<= 1;
            }

            this.x += shake;
            this.bounceX--;
         }
      }

      // This final clamp also covers snap and shake.
      if (this.x > this.maxCameraX) {
         this.x = this.maxCameraX;
      } else if (this.x < this.minCameraX) {
         this.x = this.minCameraX;
      }

      if (this.y > this.maxCameraY) {
         this.y = this.maxCameraY;
      } else if (this.y < this.minCameraY) {
         this.y = this.minCameraY;
      }

      // dx and dy end as this frame's actual scroll.
      this.dx = this.x - this.prevX;
      this.dy = this.y - this.prevY;
   }

   public final void applyScale() {
      short height = (short)this.mapPixelHeight;

      // Parts whose [5] is -1 are skipped. Factor 256 moves a layer with the map and 128 moves it
      // at half speed, e.g. x -200 with 128 gives -100.
      for(int index = 0; index < 4; ++index) {
         if ((this.part = this.parts[index])[5] != -1) {
            this.part[2] = height;
            this.part[1] = (short)(this.x * this.scaleFactors[index] >> 8);
         }
      }

   }

   /**
    * The map needs at least one row. Example limits: origin 0 and a 240 pixel wide view over 40
    * columns of 16 pixels give minCameraX 240 - 640 = -400 and maxCameraX 0.
    */
   public final void setTileMap(byte[][] tiles) {
      this.tileMap = tiles;
      this.mapRows = this.tileMap.length;
      this.mapCols = this.tileMap[0].length;
      this.mapPixelHeight = this.tileSize * this.mapRows;
      this.mapPixelWidth = this.tileSize * this.mapCols;
      this.minCameraY = this.originY + this.viewHeight - this.mapPixelHeight;
      this.minCameraX = this.originX + this.viewWidth - this.mapPixelWidth;
      this.maxCameraY = this.originY;
      this.maxCameraX = this.originX;
   }

   /**
    * Each part takes its frame from the current sprite set; a part whose frame is empty is hidden.
    */
   public final void refreshSprites(int frame) {
      for (int index = 0; index < this.parts.length; index++) {
         short[] spritePart;
         (spritePart = this.parts[index])[3] = (short) screen.spriteSets[this.frameSet].frameAt(frame, index);
         if (screen.spriteSets[this.frameSet].frames[spritePart[3]].length == 0) {
            spritePart[5] = -1;
         } else {
            spritePart[5] = (short) this.partLayers[index];
         }
      }
   }

   /**
    * Also selects the sprite set that refreshSprites reads.
    */
   public final void setFrameType(int type) {
      for (int index = 0; index < this.parts.length; index++) {
         this.parts[index][0] = (short) type;
      }

      this.frameSet = (byte)type;
   }

   /**
    * Bit 1, or else bit 4, sets offsetX to minus or plus an eighth of the width. Bit 2, or else
    * bit 8, sets offsetY to minus a fifth or plus a seventh of the height. An axis with neither
    * bit keeps its value, and 0 clears both.
    */
   public final void setOffset(int directions) {
      if (directions == 0) {
         this.offsetX = 0;
         this.offsetY = 0;
      } else {
         if ((directions & 1) != 0) {
            this.offsetX = -this.viewWidth >> 3;
         } else if ((directions & 4) != 0) {
            this.offsetX = this.viewWidth >> 3;
         }

         if ((directions & 2) != 0) {
            this.offsetY = -this.viewHeight / 5;
         } else if ((directions & 8) != 0) {
            this.offsetY = this.viewHeight / 7;
         }

      }
   }

   /**
    * Keeping the old parity (8 or 7) lets a running shake continue its alternation without two
    * steps in the same direction. Axes 0 and 1 shake y, 2 and 3 shake x, and any other value stops
    * both.
    */
   public final void triggerJitter(int axis) {
      switch(axis) {
      case 0:
      case 1:
         this.bounceY = 8 - (this.bounceY & 1);
         break;
      case 2:
      case 3:
         this.bounceX = 8 - (this.bounceX & 1);
         break;
      default:
         this.bounceX = 0;
         this.bounceY = 0;
      }

   }

   /**
    * Two bytes per factor, read from the end; e.g. 3 and 0 give 300 - 256 = 44.
    */
   public final void setScaleTable(byte[] table) {
      int index = table.length;
      this.scaleFactors = new short[index >> 1];

      // Each factor is stored as two decimal digits pairs: high * 100 + low.
      while(--index >= 0) {
         this.scaleFactors[index >> 1] = (short)(table[index] + table[index - 1] * 100 - 256);
         --index;
      }

   }
}
