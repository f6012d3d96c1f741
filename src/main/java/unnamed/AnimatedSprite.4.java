package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One class serves several roles. Instances hold sprite, trail, text-box or level-geometry data.
 * The statics hold the camera state that all of them share. Collision routines read geometry
 * through the instance's level field.
 */
public class AnimatedSprite {

   // Each entry point below does nothing unless its key matches the configured value.

   public static boolean updateCameraPath() {
      // Moves the camera along the level path tagged 80, one step per call. Returns true once the
      // path is finished or no such path exists. Returns false while it is running, and also when
      // current is null.
      if (integrityKey5 != GameConfig.constants[5]) {
         return false;
      } else {
         int[] delta = new int[2];
         if (current == null) {
            return false;
         } else {
            // A lastDir of -1 means the path has not started yet. The else branch finds the path
            // and places the camera on point 0.
            if (lastDir != -1) {
               // While a dialog is open the path does not advance, but the camera is still clamped
               // and scrolled below.
               if (!MainGameCanvas.isDialogShowing()) {
                  // Once bonusCount passes the last point the method returns early, so the scroll
                  // is not touched on that call.
                  if (bonusCount >= current.getFrameLength(lastDir)) {
                     return true;
                  }

                  int pointFlags = current.packedValueAt(lastDir, bonusCount);
                  // Flag bit 2 makes the camera jump straight to this point instead of travelling
                  // to it.
                  if ((pointFlags & 2) != 0) {
                     hitTimer = current.scaledCellX(lastDir, bonusCount);
                     animPhase = current.scaledCellY(lastDir, bonusCount);
                  }

                  // Pixels to move this frame, scaled by frame time. For example, cellHeight 16
                  // and frameDelta 50 give 14*16*50/1000 = 11, truncated from 11.2.
                  int step = 14 * current.cellHeight * MainGameCanvas.getFrameDelta() / 1000;
                  delta[0] = current.scaledCellX(lastDir, bonusCount) - hitTimer;
                  delta[1] = current.scaledCellY(lastDir, bonusCount) - animPhase;
                  // Compares squared lengths, so no square root is needed. Once within one step,
                  // the point counts as reached.
                  if (delta[0] * delta[0] + delta[1] * delta[1] < step * step) {
                     // Each point with flag bit 1 shows the next string in SPARK_IMAGE_IDS. The
                     // number of such points must not exceed that array's length.
                     if ((pointFlags & 1) != 0) {
                        hitTimer = current.scaledCellX(lastDir, bonusCount);
                        animPhase = current.scaledCellY(lastDir, bonusCount);
                        // Leaves a margin of viewWidth/32 on both sides. For example, 240 gives
                        // textX 7 and textWidth 226.
                        int textX = viewWidth >> 5;
                        int textWidth = viewWidth - (textX << 1);
                        int textY = maxIndex + (viewHeight >> 4);
                        if (currentGame != null) {
                           int indent = currentGame.getRowHeight(0) + 1;
                           MainGameCanvas.showDialogAt(MainGameCanvas.getString(SPARK_IMAGE_IDS[frameCounter]), textX, textY, textWidth, 1, indent, 0, textWidth - indent, 2000);
                           MainGameCanvas.showHighlight(1, 0, 0);
                        } else {
                           MainGameCanvas.showBubble(MainGameCanvas.getString(SPARK_IMAGE_IDS[frameCounter]), textX, textY, textWidth, 2000);
                        }

                        ++frameCounter;
                     }

                     ++bonusCount;
                  } else {
                     FF42D.normalize(delta);
                     // Shifting right by 8 treats the normalized delta as 8.8 fixed point, where
                     // 256 is length 1.
                     hitTimer += delta[0] * step >> 8;
                     animPhase += delta[1] * step >> 8;
                  }
               }
            } else {
               lastDir = current.findFrameByTag(80);
               if (lastDir == -1) {
                  return true;
               }

               bonusCount = 0;
               frameCounter = 0;
               hitTimer = current.scaledCellX(lastDir, 0);
               animPhase = current.scaledCellY(lastDir, 0);
            }

            // Clamps the camera centre to at least cameraMarginX and tickCounter from the map
            // edges. The upper clamp runs last, so it wins on a map smaller than the margins.
            bonusPoints = hitTimer;
            cameraY = animPhase;
            if (bonusPoints < cameraMarginX) {
               bonusPoints = cameraMarginX;
            }

            if (bonusPoints > current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX) {
               bonusPoints = current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX;
            }

            if (cameraY < tickCounter) {
               cameraY = tickCounter;
            }

            if (cameraY > current.mapHeight - current.cellHeight - 1 - tickCounter) {
               cameraY = current.mapHeight - current.cellHeight - 1 - tickCounter;
            }

            current.scrollX = bonusPoints - cameraMarginX;
            current.scrollY = cameraY - tickCounter;
            return false;
         }
      }
   }

   public synchronized int drawLines(Graphics graphics) {
      // Draws only a window of visibleRows lines starting at firstLine when there are more lines
      // than that. firstLine must stay within 0 to lines.length - visibleRows. Returns the y below
      // the last drawn line, or 0.
      if (integrityKey5 != GameConfig.constants[5]) {
         return 0;
      } else {
         if (this.lines != null) {
            int style;
            if (!this.hasFlag(-1, 2)) {
               style = 1;
            } else {
               style = 4;
            }

            int count = this.lines.length;
            int first = this.firstLine;
            boolean scrollable;
            if (count > this.visibleRows) {
               scrollable = true;
            } else {
               scrollable = false;
            }

            if (scrollable) {
               count = this.visibleRows;
            }

            // The top marker appears only when scrolled away from the first line.
            if (scrollable && first != 0) {
               paintCounter(graphics, MainGameCanvas.screenHeight * 35 / 40, -1, -1);
            }

            // Centres count rows of height animIndex2 inside cycle, starting at lapsDone. For
            // example, 20 + (100 - 4*15)/2 = 40.
            int lineY = this.lapsDone + (this.cycle - this.animIndex2 * count) / 2;

            for (int line = first; line < first + count; ++line) {
               // A null entry is skipped without advancing lineY.
               if (this.lines[line] != null) {
                  MainGameCanvas.drawAlignedText(graphics, this.lines[line], 5, lineY, style);
                  lineY = lineY + MainGameCanvas.charHeight + 3;
               }
            }

            // The bottom marker appears only when not scrolled to the last page.
            if (scrollable && first != this.lines.length - this.visibleRows) {
               paintCounter(graphics, -1, MainGameCanvas.screenHeight * 37 / 40, -1);
            }

            return lineY;
         } else {
            return 0;
         }
      }
   }

   public void draw(Graphics graphics) {
      if (integrityKey0 != GameConfig.constants[0]) {
         return;
      }
      int[] screenPos = toScreenPos(this.centerX(), this.centerY());
      if (this.initialized && this.dirty) {
         GameCanvas.setClipRect(graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

         // Slots are drawn in pairs (slot, slot+1) up to slot 18, so collisionA, collisionB and
         // bounds need at least 20 entries. Only the first slot of each pair is checked for
         // activity.
         for (int slot = 0; slot < 19; slot += 2) {
            if (this.activeSlots[slot]) {
               graphics.setColor(this.bounds[slot][0], this.bounds[slot][1], this.bounds[slot][2]);

               for (int side = 0; side < 2; ++side) {
                  if (this.activeSlots[slot]) {
                     int fromX = pixelToColumn(this.collisionA[slot][side]);
                     int fromY = pixelToRow(this.collisionB[slot][side]);
                     int toX = pixelToColumn(this.collisionA[slot + 1][side]);
                     int toY = pixelToRow(this.collisionB[slot + 1][side]);
                     graphics.drawLine(fromX, fromY, toX, toY);
                  }
               }
            }
         }

         // The trail head is drawn only during the 3 frames after the frame number stored in
         // culledCount.
         if (this.dirty && MainGameCanvas.getFrameCount() - this.culledCount < 3) {
            int last = this.pointIndex - 1;
            // pointIndex wraps in a ring of 20 entries, so the entry before index 0 is 19.
            if (last < 0) {
               last += 20;
            }

            int[] corners = this.cornerPos;
            int leftX = pixelToColumn(corners[10]);
            int leftY = pixelToRow(corners[11]);
            int rightX = pixelToColumn(corners[8]);
            int rightY = pixelToRow(corners[9]);
            int trailLeftX = pixelToColumn(this.collisionA[last][0]);
            int trailLeftY = pixelToRow(this.collisionB[last][0]);
            int trailRightX = pixelToColumn(this.collisionA[last][1]);
            int trailRightY = pixelToRow(this.collisionB[last][1]);
            // pointKinds[last] selects the colour. Kinds other than 1, 2 and 4 draw nothing.
            switch(this.pointKinds[last]) {
            case 1:
               graphics.setColor(0, 0, 0);
               graphics.drawLine(leftX, leftY, trailLeftX, trailLeftY);
               graphics.drawLine(rightX, rightY, trailRightX, trailRightY);
               break;
            case 2:
               graphics.setColor(162, 150, 121);
               graphics.drawLine(leftX, leftY, trailLeftX, trailLeftY);
               graphics.drawLine(rightX, rightY, trailRightX, trailRightY);
               break;
            case 4:
               graphics.setColor(255, 180, 100);
               graphics.drawLine(leftX, leftY, trailLeftX, trailLeftY);
               graphics.drawLine(rightX, rightY, trailRightX, trailRightY);
               break;
            default:
               break;
            }
         }
      }

      if (activeScreen != null && activeUnits != null && this.debugDraw) {
         int rearX = this.cornerPos[6];
         int rearY = this.cornerPos[7];
         int frontX = this.cornerPos[4];
         int frontY = this.cornerPos[5];
         int[] dir = new int[] { this.cornerPos[0] - this.cornerPos[6], this.cornerPos[1] - this.cornerPos[7] };
         FF42D.normalize(dir);
         // These points lie 1/4 and 3/4 of the way from corner 6/7 toward corner 4/5. Each unit is
         // then placed n half-rows back along dir, which uses a length of 256.
         int nearX = pixelToColumn(rearX - (rearX - frontX) / 4);
         int nearY = pixelToRow(rearY - (rearY - frontY) / 4);
         int farX = pixelToColumn(rearX - (rearX - frontX) * 3 / 4);
         int farY = pixelToRow(rearY - (rearY - frontY) * 3 / 4);

         for (int n = 0; n < activeUnits.length; ++n) {
            activeUnits[n].setOffset(nearX - dir[0] * (n * activeScreen.getRowHeight(1) / 2) / 256, nearY - dir[1] * (n * activeScreen.getColumnWidth(1) / 2) / 256);
            activeUnits[n].paintChild(graphics);
            activeUnits[n].setOffset(farX - dir[0] * (n * activeScreen.getRowHeight(1) / 2) / 256, farY - dir[1] * (n * activeScreen.getColumnWidth(1) / 2) / 256);
            activeUnits[n].paintChild(graphics);
         }
      }

      if (this.isVisible()) {
         this.drawn = false;
         this.drawWheels(graphics, screenPos[0], screenPos[1]);
      } else {
         this.drawn = true;
      }
   }

   public void trackPosition(AnimatedSprite target) {
      if (integrityKey4 != GameConfig.constants[4]) {
         return;
      } else {
         boolean empty = false;
         // The heading is compared below with culledCount, which keeps the heading at the last
         // recorded point.
         int heading = UnitAgent.angleBetween(target.centerX(), target.centerY(), target.centerX(), target.centerX() + 65536, target.velocity[0], target.velocity[1]);
         // With no recorded points, index 0 is compared and the point is always recorded.
         int lastIndex = this.frameLimit - 1;
         if (lastIndex == -1) {
            empty = true;
            lastIndex = 0;
         }

         int moved = FF42D.lengthSq(target.centerX() - this.pointKinds[lastIndex * 2], target.centerY() - this.pointKinds[lastIndex * 2 + 1]);
         // fuel counts points dropped from the front on this call, either 0 or 1. constrainBounds
         // uses it to shift waypoint indices.
         this.fuel = 0;
         // record a new point when the heading turned or the sprite moved far enough
         if (empty || (Math.abs(this.culledCount - heading) > 14 || moved > MAX_MOVE_DIST) && moved > MIN_MOVE_DIST) {
            this.culledCount = heading;
            // When the buffer is full, every x,y pair shifts down one slot and the oldest is
            // dropped. The new point goes in the last slot, so frameLimit stays equal to
            // bufferSize.
            if (this.frameLimit == this.bufferSize) {
               ++this.fuel;

               for (int n = 0; n < this.bufferSize * 2 - 2; ++n) {
                  this.pointKinds[n] = this.pointKinds[n + 2];
               }

               this.frameLimit = this.bufferSize - 1;
               this.pointKinds[this.frameLimit * 2] = target.centerX();
               this.pointKinds[this.frameLimit * 2 + 1] = target.centerY();
               return;
            }

            this.pointKinds[this.frameLimit * 2] = target.centerX();
            this.pointKinds[this.frameLimit * 2 + 1] = target.centerY();
            ++this.frameLimit;
         }

      }
   }

   // Returns 0 when there is no contact, 1 on contact and 2 when the velocity was reflected.
   private final int collideTile(int segmentMask, int px, int py, int[] pos, int[] vel) {
      if (integrityKey0 != GameConfig.constants[0]) {
         return 0;
      } else {
         if (this.level.bitmapOffsets != null) {
            // The masked index selects a group of 4 shorts: normal x, normal y, half-width and
            // half-height.
            int base = (segmentMask & this.level.actionCount) * 4;
            short nx = this.level.bitmapOffsets[base + 0];
            short ny = this.level.bitmapOffsets[base + 1];
            int hw = this.level.bitmapOffsets[base + 2];
            int hh = this.level.bitmapOffsets[base + 3];
            // Rounds down to the origin of the containing cell.
            int tileX = px / this.level.cellWidth * this.level.cellWidth;
            int tileY = py / this.level.cellHeight * this.level.cellHeight;
            int offX = tileX * tileWidth;
            int offY = tileY * tileHeight;
            // pos is 8.8 fixed point, so shifting right by 8 gives whole units.
            int relX = pos[0] - offX >> 8;
            int relY = pos[1] - offY >> 8;
            if (scaleFactor == 0x8000) {
               hw >>= 1;
               hh >>= 1;
            }

            // Penetration depth along the normal. Any value of 0 or more counts as contact.
            int dist = -((relX + hw) * nx + (relY + hh) * ny);
            if (dist >= 0) {
               // The push-out vector is the depth plus a fixed 1638 along the normal. The caller
               // reads it from bottomIndex and scrollX.
               this.bottomIndex = (dist + 1638) * nx >> 8;
               this.scrollX = (dist + 1638) * ny >> 8;
               this.resetSelection();
               // Velocity is only reflected when it points into the surface (dot < 0). Otherwise
               // the method returns 1 and leaves vel unchanged.
               int dot = nx * vel[0] + ny * vel[1] >> 8;

               boolean flag;
               if (dot < 0) {
                  flag = true;
               } else {
                  flag = false;
               }

               if (flag) {
                  this.applyImpulse(vel, nx, ny);
                  shiftPoint(vel, dot, nx, ny);
                  this.applyCollisionPush(vel, nx, ny);
                  return 2;
               } else {
                  return 1;
               }
            }
         }

         return 0;
      }
   }

   private final int collideBounds(int[] pos, int[] vel) {
      if (integrityKey3 != GameConfig.constants[3]) {
         return 0;
      } else {
         // Above the top edge, contact counts only when flagBits has bit 128 set. Outside a side,
         // the normal is ±256 pointing back into the map, and at a corner both axes apply.
         int tx = pos[0] / tileWidth;
         int ty = pos[1] / tileHeight;
         int mapW = this.level.mapPixelWidth * tileWidth;
         int mapH = this.level.mapHeight * tileHeight;
         int addX = 0;
         int addY = 0;
         int outX = 0;
         int outY = 0;
         if (ty >= 0) {
            if (ty > this.level.mapHeight - 1) {
               addY = -256;
               outY = pos[1] - mapH;
            }
         } else {
            if ((flagBits & 128) == 0) {
               return 0;
            }

            outY = pos[1];
            addY = 256;
         }

         if (tx >= 0) {
            if (tx > this.level.mapPixelWidth - 1) {
               addX = -256;
               outX = pos[0] - mapW;
            }
         } else {
            outX = pos[0];
            addX = 256;
         }

         int dotBase = -(outX >> 8) * addX - (outY >> 8) * addY;
         // These use /256 where the other routines shift right by 8. For negative values the two
         // differ by one, because division truncates toward zero.
         this.bottomIndex = (dotBase + 1638) * addX / 256;
         this.scrollX = (dotBase + 1638) * addY / 256;
         this.resetSelection();
         int dotV = (addX * vel[0] + addY * vel[1]) / 256;

         boolean flagB;
         if (dotV >= 0) {
            flagB = false;
         } else {
            flagB = true;
         }

         if (flagB) {
            this.applyImpulse(vel, addX, addY);
            shiftPoint(vel, dotV, addX, addY);
            this.applyCollisionPush(vel, addX, addY);
            return 2;
         } else {
            return 1;
         }
      }
   }

   private final int collideSegments(int segIndex, int[] pos, int[] pa, int[] pb, int[] vel, int segment) {
      if (integrityKey2 != GameConfig.constants[2]) {
         return 0;
      } else {
         int[] dir = new int[]{-(pos[0] - pa[0]), -(pos[1] - pa[1])};
         int startX;
         // If the first endpoint is within 256 units of pos, the sweep starts from pb instead.
         if (FF42D.lengthSq(dir[0], dir[1]) < 65536) {
            pa = pb;
            dir[0] = -(pos[0] - pb[0]);
            dir[1] = -(pos[1] - pb[1]);
            startX = pb[0] >> 8;
         } else {
            startX = pa[0] >> 8;
         }

         int startY = pa[1] >> 8;
         int base = segIndex + 5;
         int px = pos[0] >> 8;
         int py = pos[1] >> 8;
         // The polygon header's low byte holds the edge count. Edges follow at segIndex+5 as 5
         // shorts each: x, y, packed fraction, normal x, normal y.
         int count = this.level.gaugeX[segIndex] & 255;
         int edge = base;

         for (int n = 0; n < count; ++n) {
            short ex = this.level.gaugeX[edge + 3];
            short ey = this.level.gaugeX[edge + 4];
            // Only edges whose normal faces back toward the start point are tested.
            if (ex * dir[0] + ey * dir[1] >> 8 > 0) {
               short x0 = this.level.gaugeX[edge + 0];
               short y0 = this.level.gaugeX[edge + 1];
               int frac0 = this.level.gaugeX[edge + 2] & '\uffff';
               int frac1;
               short[] gauge;
               int nextBase;
               short x1;
               short y1;
               int fracOffset;
               // The last edge closes the polygon back to the first vertex, whose fraction is at
               // base+2.
               if (n >= count - 1) {
                  x1 = this.level.gaugeX[base + 0];
                  y1 = this.level.gaugeX[base + 1];
                  gauge = this.level.gaugeX;
                  nextBase = base;
                  fracOffset = 2;
               } else {
                  x1 = this.level.gaugeX[edge + 5];
                  y1 = this.level.gaugeX[edge + 6];
                  gauge = this.level.gaugeX;
                  nextBase = edge;
                  fracOffset = 7;
               }

               frac1 = gauge[nextBase + fracOffset] & '\uffff';
               // Vertex = coarse*scale/256 plus a fraction, with the high byte for x and the low
               // byte for y. For example, x0 10, scale 0x8000 and high byte 128 give 1280 + 64 =
               // 1344.
               int coarseX0 = x0 * scaleFactor >> 8;
               int coarseY0 = y0 * scaleY >> 8;
               int edgeX0 = coarseX0 + ((frac0 >> 8) * scaleFactor >> 16);
               int edgeY0 = coarseY0 + ((frac0 & 255) * scaleY >> 16);
               int coarseX1 = x1 * scaleFactor >> 8;
               int coarseY1 = y1 * scaleY >> 8;
               int edgeX1 = coarseX1 + ((frac1 >> 8) * scaleFactor >> 16);
               int edgeY1 = coarseY1 + ((frac1 & 255) * scaleY >> 16);
               // Cross product of the edge and the movement. Zero means they are parallel, so the
               // edge is skipped.
               int denom = (edgeY1 - edgeY0) * (px - startX) - (edgeX1 - edgeX0) * (py - startY) >> 8;
               if (denom != 0) {
                  // moveT and edgeT are 8.8 parameters. A hit needs both in (0, 256], meaning past
                  // the start and not beyond either end.
                  int moveT = ((edgeX1 - edgeX0) * (startY - edgeY0) - (edgeY1 - edgeY0) * (startX - edgeX0)) / denom;
                  if (moveT > 0 && moveT <= 256) {
                     int edgeT = ((px - startX) * (startY - edgeY0) - (py - startY) * (startX - edgeX0)) / denom;
                     if (edgeT > 0 && edgeT <= 256) {
                        // Push-back runs from pos to the intersection point. It is converted back
                        // to 8.8, and a margin of 1638 is added along the normal.
                        this.bottomIndex = -(px - (startX + (moveT * (px - startX) >> 8))) << 8;
                        this.scrollX = -(py - (startY + (moveT * (py - startY) >> 8))) << 8;
                        this.bottomIndex += 1638 * ex >> 7;
                        this.scrollX += 1638 * ey >> 7;
                        this.resetSelection();
                        int dot = ex * vel[0] + ey * vel[1] >> 8;
                        boolean approaching;
                        if (dot < 0) {
                           approaching = true;
                        } else {
                           approaching = false;
                        }

                        if (approaching) {
                           this.applyImpulse(vel, ex, ey);
                           shiftPoint(vel, dot, ex, ey);
                           this.applyCollisionPush(vel, ex, ey);
                           // hitSegment is recorded only for edges whose normal has positive y.
                           if (ey > 0) {
                              this.hitSegment = segment;
                           }

                           return 2;
                        }

                        return 1;
                     }
                  }
               }
            }

            // The stride of 5 applies to skipped edges too.
            edge += 5;
         }

         return 0;
      }
   }

   public int pickSprite(int px, int py) {
      // Returns the offset of the first polygon containing the point, or -1. Each polygon needs at
      // least 2 edges and a flags byte matching layerMask. Its box at s+1..s+4 must enclose the
      // grid point.
      if (integrityKey7 != GameConfig.constants[7]) {
         return 0;
      } else {
         int fineX = px >> 8;
         int gridX = px / scaleFactor;
         int gridY = py / scaleY;
         int fineY = py >> 8;

         for (int i = 0; i < this.cellTotal; ++i) {
            short s = this.cellOffsets[i];
            int cnt = this.gaugeX[s] & 255;
            int flagsVal = (this.gaugeX[s] & '\uff00') >> 8;
            if (cnt >= 2 && (flagsVal & this.layerMask) != 0 && gridX <= this.gaugeX[s + 3] && gridY <= this.gaugeX[s + 4] && gridX >= this.gaugeX[s + 1] && gridY >= this.gaugeX[s + 2]) {
               int idx = s + 5;

               for (int j = 0; j < cnt; ++j) {
                  // Each edge is 5 shorts: x, y, packed fraction, normal x, normal y.
                  short vx = this.gaugeX[idx++];
                  short vy = this.gaugeX[idx++];
                  int frac = this.gaugeX[idx++] & '\uffff';
                  int coarseX = vx * scaleFactor >> 8;
                  int coarseY = vy * scaleY >> 8;
                  int edgeX = coarseX + ((frac >> 8) * scaleFactor >> 16);
                  int edgeY = coarseY + ((frac & 255) * scaleY >> 16);
                  int normalXIndex = idx++;
                  short normalX = this.gaugeX[normalXIndex];
                  short[] gauge = this.gaugeX;
                  int normalYIndex = idx++;
                  short normalY = gauge[normalYIndex];
                  // the point lies outside this edge of the polygon
                  if (normalY * edgeY + normalX * edgeX >> 8 < normalY * fineY + normalX * fineX >> 8) {
                     s = -1;
                     break;
                  }
               }

               if (s != -1) {
                  return s;
               }
            }
         }

         return -1;
      }
   }

   public static void snapCameraToPath(int tag, int point) {
      // Uses the same clamping as updateCameraPath. An unknown tag leaves the camera unchanged.
      if (integrityKey6 != GameConfig.constants[6]) {
         return;
      } else {
         int pathIndex = current.findFrameByTag(tag);
         if (pathIndex != -1) {
            bonusPoints = current.scaledCellX(pathIndex, point);
            cameraY = current.scaledCellY(pathIndex, point);
            if (bonusPoints < cameraMarginX) {
               bonusPoints = cameraMarginX;
            }

            if (bonusPoints > current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX) {
               bonusPoints = current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX;
            }

            if (cameraY < tickCounter) {
               cameraY = tickCounter;
            }

            if (cameraY > current.mapHeight - current.cellHeight - 1 - tickCounter) {
               cameraY = current.mapHeight - current.cellHeight - 1 - tickCounter;
            }

            current.scrollX = bonusPoints - cameraMarginX;
            current.scrollY = cameraY - tickCounter;
         }

      }
   }

   public static void updateCameraFollow(AnimatedSprite target, boolean instant) {
      if (integrityKey6 != GameConfig.constants[6]) {
         return;
      } else {
         if (current != null) {
            // A locked camera ignores the target and pins the scroll to editValue and editTotal.
            if (cameraLocked) {
               current.scrollX = editValue;
               current.scrollY = editTotal;
               return;
            }

            int leadX = viewWidth * 33 / 100;
            int leadY = viewHeight * 33 / 100;
            int halfWidth = viewWidth * 50 / 100;
            int halfHeight = viewHeight * 50 / 100;
            int restWidth = viewWidth - halfWidth;
            int restHeight = viewHeight - halfHeight;
            int targetX = target.centerX();
            int targetY = target.centerY();
            int offsetY;
            if (!instant) {
               int speed = target.speed;
               // Speed is capped at 3000, which caps the look-ahead at leadX. For example,
               // velocity 256, speed 3000 and viewWidth 240 give 256*3000*79/3000 >> 8 = 79.
               if (speed > 3000) {
                  speed = 3000;
               }

               int aheadX = target.velocity[0] * speed * leadX;
               int aheadY = target.velocity[1] * speed * leadY;
               aheadX = aheadX / 3000 >> 8;
               aheadY = aheadY / 3000 >> 8;
               // Eases a quarter of the remaining distance per call. Instant mode resets the
               // offset to 0.
               scrollX2 += aheadX - scrollX2 >> 2;
               offsetY = shakeTimer + (aheadY - shakeTimer >> 2);
            } else {
               offsetY = 0;
               scrollX2 = 0;
            }

            shakeTimer = offsetY;
            // Target positions share pos's units, divided by tileWidth and tileHeight.
            bonusPoints = targetX / tileWidth + scrollX2;
            cameraY = targetY / tileHeight + shakeTimer;
            // Keeps the view inside the map. The centre stays half a view from the left and top
            // edges and the rest of the view from the right and bottom edges.
            if (bonusPoints < halfWidth) {
               bonusPoints = halfWidth;
            }

            if (bonusPoints > current.mapPixelWidth - 1 - restWidth) {
               bonusPoints = current.mapPixelWidth - 1 - restWidth;
            }

            if (cameraY < halfHeight) {
               cameraY = halfHeight;
            }

            if (cameraY > current.mapHeight - 1 - restHeight) {
               cameraY = current.mapHeight - 1 - restHeight;
            }

            current.scrollX = bonusPoints - halfWidth;
            current.scrollY = cameraY - halfHeight;
         }

      }
   }

   public void constrainBounds(UnitAgent agent) {
      if (integrityKey6 != GameConfig.constants[6]) {
         return;
      } else {
         boolean shifted = false;
         // Points dropped from the trail move the agent's waypoint index back by the same count.
         if (this.fuel != 0) {
            agent.waypointIndex -= this.fuel;
            shifted = true;
         }

         if (agent.waypointIndex < 0) {
            agent.waypointIndex = 0;
            if (!agent.isArrived()) {
               int lastHidden = -1;

               // Finds the last point of the leading run that is more than 15 off-screen. The loop
               // stops at the first visible point.
               for (int n = 0; n < this.frameLimit && !isOnScreen(this.pointKinds[n * 2], this.pointKinds[n * 2 + 1], 15); ++n) {
                  lastHidden = n;
               }

               if (lastHidden != -1) {
                  agent.setPath(-2, lastHidden);
               }
            }
         }

         if (shifted) {
            if (agent.waypointIndex == -1) {
               agent.waypointIndex = 0;
            }

            agent.setWaypoint(-2, agent.waypointIndex);
         }
      }
   }

   public static final int[][] moveTable;
   public static final int[][] KART_SHAPES;
   public static final int[][] DEFEND_TABLE;
   public static final int[][] CURVE_TABLE;
   private static final int[] SPARK_IMAGE_IDS;
   public static final int MIN_MOVE_DIST;
   public static final int MAX_MOVE_DIST;
   public int[] velocity;
   public int[][] cornerOffsets;
   private static int boostTimer;
   private static int[] pageOffsets;
   private static int[] scratchBuffer;
   private static int frameCounter;
   private static int animPhase;
   private static int lastDir;
   private static int scrollX2;
   private static int hitTimer;
   private static int bonusCount;
   private static int shakeTimer;
   public static int viewWidth;
   public static int viewHeight;
   public static int maxIndex;
   public static AnimatedSprite activeScreen;
   public static AnimatedSprite[] activeUnits;
   public static int lastTickCount;
   public static int flagBits;
   public static AnimatedSprite currentGame;
   public static int cameraMarginX;
   public static int tickCounter;
   public static Vector messages;
   public static int bonusPoints;
   public static int cameraY;
   public static boolean cameraLocked;
   public static AnimatedSprite current;
   public static int scaleY;
   public static int editValue;
   public static int tileHeight;
   public static int scaleFactor;
   public static int tileWidth;
   public static int editTotal;
   public int animIndex2;
   public int lapsDone;
   public int cycle;
   public boolean attackDone;
   public AnimatedSprite level;
   public boolean drawn;
   public boolean initialized;
   private int[][] collisionA;
   private int[][] collisionB;
   private boolean[] activeSlots;
   private int[] pointKinds;
   private int pointIndex;
   public int mapHeight;
   public int fuel;
   public int scrollX;
   public int mapPixelWidth;
   public short gaugeCount;
   public short cellTotal;
   public short[] gaugeX;
   public boolean dirty;
   public int visibleRows;
   public int speed;
   public String[] lines;
   public short[] cellOffsets;
   public int firstLine;
   public int[] cornerPos;
   public int layerMask;
   public int bufferSize;
   public int frameLimit;
   public int scrollY;
   public int culledCount;
   public int hitSegment;
   public int bottomIndex;
   public int[][] bounds;
   public boolean debugDraw;
   public static int integrityKey0 = 37456;
   public static int integrityKey2 = 40011;
   public static int integrityKey3 = 14934;
   public static int integrityKey4 = 7519;
   public static int integrityKey5 = 40011;
   public static int integrityKey6 = 13553;
   public static int integrityKey7 = 9271;
}
