package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
   public static final int[][] SIN_TABLE;
   public static final int[][] moveTable;
   public static final int[][] stateTable;
   public static final int[][] KART_SHAPES;
   private static final int[][] DIR_TABLE;
   public static final int BASE_COUNT;
   public static final boolean[] visitedEntries;
   public int[] facing;
   private static String[] texts;
   private static int[] numbers;
   public static int cullFlags;
   public static int stageFlags;
   public static int entryMode;
   public static boolean running;
   public static int drawOffsetY;
   public static AnimatedSprite[] registry;
   public static int tickCount;
   public static int baseEntryState;
   public static Vector eventQueue;
   public static int entryTarget;
   public static int entryId;
   public static int stepCount;
   public static AnimatedSprite currentMap;
   public static Image sharedImage;
   public static String statusText;
   public static int entryState;
   public static int scaleY;
   public static int scaleX;
   public boolean roaming;
   public boolean following;
   public boolean passive;
   public boolean guarding;
   public boolean hunting;
   public byte[] nextSlot;
   public int[] spawnStates;
   public byte[] prevSlot;
   public byte[] slotFlags;
   public AnimatedSprite[] slotAnims;
   public AnimatedSprite objectSprite;
   public int posY;
   public boolean marked;
   public int posX;
   private short mapColumns;
   private short mapRows;
   private short mapDepth;
   private short blockWidth;
   private short blockHeight;
   private short blockShift;
   private int mapDataIndex;
   private String name;
   private int anchorX;
   private byte[] mapData;
   public int tileWidth;
   public int followTarget;
   public int followId;
   public String[] lines;
   public int cameraX;
   public int tileHeight;
   public short itemCount;
   public short[] itemValues;
   public byte[] objectTypes;
   public short[] slotType;
   public short[] slotX;
   public short[] slotY;
   public short[] slotDataIndex;
   public int levelKind;
   public int animIndex;
   public int entryPoint;
   public int startState;
   public int freeSlot;
   public String[] animNames;
   public UnitAgent[] groupUnits;
   public UnitAgent[] units;
   public int pendingCount;
   public UnitAgent[] unitPool;
   public AnimatedSprite sprite;
   public int visibleTotal;
   public int definitionId;
   public boolean sizeInBlocks;
   public int frameIndex;
   public int memberCount;
   public int memberFacing;
   public int[] memberIds;
   public int[] pendingData;
   public int cameraY;
   public int visibleUnits;
   public int firstSlot;
   public int lastColumn;
   public int lastRow;
   public int[][] memberPositions;
   public Animation player;
   public static int KEY_A = 58945;
   public static int KEY_D = 40011;
   public static int KEY_F = 7519;
   public static int KEY_I = 13553;
   public static int KEY_J = 9271;

   public void spawnPlayer(final AnimatedSprite desc) {
      if (KEY_D != IntegrityCheck.constants[2]) {
         return;
      }
      this.player = new Animation();
      // Stage flag 0x80 shifts every entry state by 6.
      entryState = baseEntryState;
      if ((stageFlags & 0x80) != 0) {
         entryState += 6;
      }
      setup: {
         int state;
         AnimatedSprite actor;
         int subSpot;
         int spot;
         chosen: {
            if (entryMode != 1) {
               if (entryMode == 2) {
                  if (desc.entryPoint != -1) {
                     // Only the first visit to an entry point records it as the current entry and
                     // takes its start state as the base. An entry point past the table is used
                     // for placement without being recorded.
                     if (desc.entryPoint < visitedEntries.length) {
                        if (!visitedEntries[desc.entryPoint]) {
                           visitedEntries[desc.entryPoint] = true;
                           entryId = desc.entryPoint;
                           entryTarget = -1;
                           baseEntryState = desc.startState;
                           entryState = desc.startState;
                           if ((stageFlags & 0x80) != 0) {
                              entryState += 6;
                           }
                           actor = this.player;
                           spot = entryId;
                           subSpot = entryTarget;
                           state = entryState;
                           break chosen;
                        }
                        actor = this.player;
                        spot = entryId;
                        subSpot = entryTarget;
                        state = entryState;
                        break chosen;
                     }
                     entryState = desc.startState;
                     actor = this.player;
                     spot = desc.entryPoint;
                     state = desc.startState;
                     subSpot = -1;
                     break chosen;
                  }
                  actor = this.player;
                  spot = entryId;
                  subSpot = entryTarget;
                  state = entryState;
                  break chosen;
               }
               // Modes other than 1, 2 and 3 leave the player unplaced.
               if (entryMode != 3) {
                  break setup;
               }
               if (getSceneType() == 11) {
                  entryState = 2;
                  state = 2;
                  actor = this.player;
                  subSpot = -1;
                  spot = 4;
                  break chosen;
               }
            }
            // default entry comes from the stage's row in the state table
            int row = (stageFlags & 0xf) - 1;
            entryState = stateTable[row][2];
            actor = this.player;
            spot = stateTable[row][0];
            subSpot = stateTable[row][1];
            state = stateTable[row][2];
         }
         actor.place(spot, subSpot, state);
      }
      loadDefinition(this.player, desc.definitionId);
      prepare(this.player);
      switch (getSceneType()) {
         case 0:
            this.player.roaming = true;
            return;
         case 2:
            this.player.following = true;
            this.player.followTarget = desc.followId;
            return;
         case 4:
            // In scene type 4 the player hunts only in levels of kind 2.
            if (currentLevel().levelKind == 2) {
               this.player.hunting = true;
               return;
            }
            break;
         case 5:
         case 8:
            this.player.passive = true;
            break;
         case 6:
            this.player.guarding = true;
            return;
         case 10:
            this.player.following = true;
            this.player.followTarget = 3;
            return;
         default:
            break;
      }
   }

   public void spawnGroup(final AnimatedSprite group) {
      if (KEY_J != IntegrityCheck.constants[7]) {
         return;
      }
      int found = 0;
      // Members whose definition is missing from the current map are set to -1 in the group
      // itself, so later calls skip them too.
      for (int m = 0; m < group.memberCount; m++) {
         if (currentMap.indexOfDefinition(group.memberIds[m]) == -1) {
            group.memberIds[m] = -1;
         } else {
            found++;
         }
      }
      // The array is sized to the members that remain and is empty when none do.
      this.groupUnits = new UnitAgent[found];
      if (found != 0) {
         int slot = 0;
         for (int m = 0; m < group.memberCount; m++) {
            if (group.memberIds[m] != -1) {
               if (group.animIndex == 2) {
                  this.groupUnits[slot] = new UnitAgent(2);
               } else {
                  this.groupUnits[slot] = new UnitAgent(5);
               }
               final UnitAgent unit = this.groupUnits[slot];
               unit.place(group.memberPositions[m][0], group.memberPositions[m][1], group.spawnStates[m]);
               prepare(unit);
               loadDefinition(unit, group.memberIds[m]);
               int sceneType = getSceneType();
               if (sceneType == 2) {
                  unit.assignOrder(-1, group.memberIds[m], 0, false);
                  unit.setStance(1);
                  unit.following = true;
                  unit.followTarget = currentLevel().followId;
               } else if (sceneType == 5) {
                  unit.passive = true;
               } else if (sceneType == 6) {
                  unit.assignOrder(-1, group.memberIds[m], 0, false);
                  unit.setStance(1);
                  unit.guarding = true;
               } else if (sceneType == 3) {
                  unit.assignOrder(-1, group.memberIds[m], 0, false);
                  // memberFacing 2 gives stance 0 and 1 gives stance 1; any other value keeps the
                  // stance set by assignOrder.
                  if (group.memberFacing != 2) {
                     if (group.memberFacing == 1) {
                        unit.setStance(1);
                     }
                  } else {
                     unit.setStance(0);
                  }
                  unit.anchored = true;
                  unit.anchorX = group.posX;
               } else if (sceneType == 4) {
                  unit.assignOrder(-11, -1, 0, true);
                  unit.setStance(3);
               } else if (sceneType == 11 || sceneType == 1) {
                  unit.assignOrder(-1, group.memberIds[m], 0, false);
                  unit.setStance(0);
                  unit.anchored = true;
                  unit.anchorX = group.posX;
                  unit.roaming = true;
               } else if (sceneType == 0) {
                  unit.assignOrder(-1, group.memberIds[m], 0, false);
                  unit.setStance(1);
                  unit.guarding = true;
               }
               slot++;
            }
         }
      }
   }

   public void updateUnits(final AnimatedSprite viewer, final int ticks) {
      if (KEY_F != IntegrityCheck.constants[4]) {
         return;
      }
      UnitAgent.resetStep();
      // visibleUnits is reset on every call, while visibleTotal keeps adding up.
      visibleUnits = 0;
      if (units != null) {
         AnimatedSprite map = AnimatedSprite.currentMap;
         for (int u = 0; u < units.length; u++) {
            if (units[u].isAlive()) {
               // Unit positions are in world units; dividing by the scale gives pixels.
               int pixelX = units[u].getX() / scaleX;
               int pixelY = units[u].getY() / scaleY;
               boolean outOfRange;
               if (map.mapData != null) {
                  int rangeX = map.tileWidth * map.blockWidth << 1;
                  int rangeY = map.tileHeight * map.blockHeight << 1;
                  int dx = pixelX - map.cameraX;
                  int dy = pixelY - map.cameraY;
                  if (dx >= -rangeX && dx <= rangeX + MainGameCanvas.screenWidth && dy >= -rangeY && dy <= rangeY + MainGameCanvas.screenHeight) {
                     outOfRange = false;
                  } else {
                     outOfRange = true;
                  }
               } else {
                  // Without map data, units are never culled by distance.
                  outOfRange = false;
               }
               // Cull flag 0x40 also drops units that are not near the viewer, unless they are
               // persistent.
               if ((cullFlags & 0x40) != 0 && !units[u].isNear(viewer) && !units[u].isPersistent()) {
                  outOfRange = true;
               }
               if (outOfRange) {
                  int dataIndex = units[u].mapDataIndex;
                  if (map.mapData != null) {
                     // Clearing bit 0 lets the map entry spawn this unit again.
                     map.mapData[dataIndex] &= ~1;
                     if (0 != 0) {
                        map.mapData[dataIndex] |= 2;
                     }
                  }
                  units[u].assignOrder(-1, -1, 0, false);
                  despawn(units[u]);
               }
               if (!outOfRange) {
                  visibleUnits++;
                  visibleTotal++;
                  // A tick count of 0 still counts the unit as visible but does not advance it.
                  if (ticks != 0) {
                     units[u].advance(ticks);
                  }
               }
            }
         }
      }
   }

   public void updateVisibleArea(final boolean limitToView, final boolean force) {
      if (KEY_A != IntegrityCheck.constants[1]) {
         return;
      }
      if (this.mapData != null) {
         int slot = this.firstSlot;
         int blockPixelW = tileWidth * blockWidth;
         int blockPixelH = tileHeight * blockHeight;
         // Slots and units are kept while within two blocks of the screen edges.
         int marginY = blockPixelH << 1;
         int marginX = blockPixelW << 1;
         int columns = this.mapColumns;
         int rows = this.mapRows;
         if (!sizeInBlocks) {
            // Otherwise the map size is counted in tiles and is turned into blocks here.
            columns /= blockWidth;
            rows /= blockHeight;
         }
         // release slots that left the view margin; advance animations of the rest
         while (true) {
            int current = slot;
            if (current == -1) {
               break;
            }
            // The successor is read before the current slot is unlinked below.
            slot = nextSlot[current];
            int dx = slotX[current] - cameraX;
            int dy = slotY[current] - cameraY;
            if (dx >= -marginX && dx <= marginX + MainGameCanvas.screenWidth && dy >= -marginY && dy <= marginY + MainGameCanvas.screenHeight) {
               // A finished animation on a slot with flags 4 and 0x40 switches to the type's byte
               // 7 animation or is dropped. Clearing 0x40 makes this happen once and switches
               // drawing to the byte 5 frame.
               if (slotAnims[current] != null && slotAnims[current].isAnimationDone(false) && (slotFlags[current] & 4) != 0 && (slotFlags[current] & 0x40) != 0) {
                  byte nextAnim = objectTypes[slotType[current] + 7];
                  if (nextAnim != -1) {
                     slotAnims[current].setAnimation(animNames[nextAnim]);
                  } else {
                     slotAnims[current] = null;
                  }
                  slotFlags[current] &= ~0x40;
               }
               continue;
            }
            if (this.mapData != null) {
               byte after = nextSlot[current];
               short dataIndex = slotDataIndex[current];
               this.mapData[dataIndex] &= ~1;
               // The free list is threaded through nextSlot and ends at -1; indices are stored as
               // bytes.
               byte oldFree = (byte) freeSlot;
               freeSlot = current;
               nextSlot[current] = oldFree;
               byte before = prevSlot[current];
               if (before != -1) {
                  nextSlot[before] = after;
               } else {
                  this.firstSlot = after;
               }
               if (after != -1) {
                  prevSlot[after] = before;
               }
            }
         }
         int rowStart = 0;
         int rowEnd = rows - 1;
         int colStart = 0;
         int colEnd = columns - 1;
         if (limitToView) {
            // The range is padded by one block at each end. With blocks 64 pixels high, cameraY
            // 200 and a screen 320 high, rows 2 to 10 are scanned.
            rowStart = (cameraY - blockPixelH) / blockPixelH;
            rowEnd = (cameraY + blockPixelH + MainGameCanvas.screenHeight) / blockPixelH + 1;
            // Scene type 0 always scans every column, even when limited to the view.
            if (getSceneType() != 0) {
               colStart = (cameraX - blockPixelW) / blockPixelW;
               colEnd = (cameraX + blockPixelW + MainGameCanvas.screenWidth) / blockPixelW + 1;
            }
            if (colStart < 0) {
               colStart = 0;
            }
            if (rowStart < 0) {
               rowStart = 0;
            }
            if (colEnd > columns - 1) {
               colEnd = columns - 1;
            }
            if (rowEnd > rows - 1) {
               rowEnd = rows - 1;
            }
            // The release loop above has already run, so an unchanged origin only skips the
            // rescan.
            if (lastColumn == colStart && lastRow == rowStart && !force) {
               return;
            }
         }
         lastColumn = colStart;
         lastRow = rowStart;
         for (int column = colStart; column <= colEnd; column++) {
            // The map data opens with a table of two big-endian bytes per column giving that
            // column's entry offset; 0 means the column has no entries. Bytes 0x01, 0x2C give
            // offset 300.
            int columnOffset = (this.mapData[column << 1] & 0xff) << 8 | this.mapData[(column << 1) + 1] & 0xff;
            if (columnOffset > 0) {
               int row = 0;
               int countPos = columnOffset + 1;
               // Two big-endian bytes at the column offset hold the entry count; entries start
               // right after them.
               int remaining = (short) ((this.mapData[columnOffset] & 0xff) << 8) | (short) (this.mapData[countPos] & 0xff);
               int pos = countPos + 1;
               int blockX = column << blockShift;
               while (remaining > 0) {
                  // A header with bit 7 clear is an entry. Bits 4-6 are the tile row inside the
                  // block, bits 0-2 the tile column, and bit 3 means three actor bytes follow the
                  // flags and type bytes.
                  byte header = this.mapData[pos];
                  int flagsPos = pos + 1;
                  boolean hasActor;
                  if ((header & 8) == 0) {
                     hasActor = false;
                  } else {
                     hasActor = true;
                  }
                  if ((header & 0x80) == 0) {
                     if (row >= rowStart) {
                        int flags = this.mapData[flagsPos] & 0xff;
                        int typePos = flagsPos + 1;
                        // A zero in the low three flag bits means the entry is not on screen yet.
                        // Bit 0 is set once it is placed and cleared again when its slot or unit
                        // is released, so it can be placed again later.
                        if ((flags & 7) == 0) {
                           // With row 3, blockShift 2 and header bits 4-6 equal to 1, the tile row
                           // is (3 << 2) + 1 = 13.
                           int tileRow = (row << blockShift) + (header >> 4 & 7);
                           int left = (blockX + (header & 7)) * tileWidth;
                           int top = tileRow * tileHeight;
                           int centerX = left + (tileWidth >> 1);
                           int centerY = top + (tileHeight >> 1);
                           // Object type records are 9 bytes: byte 3 holds the initial slot flags,
                           // byte 4 the draw flags, bytes 5 and 6 the static frames and byte 7 the
                           // animation, with -1 meaning none.
                           int typeOffset = (this.mapData[typePos] & 0xff) * 9;
                           int newFlags = flags | 1;
                           pos = typePos + 1;
                           // A type with no frame and no animation gets no slot; only its actor is
                           // spawned. Bit 0 is dropped when that spawn fails, so the entry is
                           // retried on a later scan.
                           if (objectTypes[typeOffset + 5] == -1 && objectTypes[typeOffset + 7] == -1) {
                              if (hasActor && !spawnMapActor(this.mapData[pos] & 0xff, centerX, centerY, flagsPos)) {
                                 newFlags &= ~1;
                              }
                              this.mapData[flagsPos] = (byte) newFlags;
                           } else if (hasActor) {
                              // When no slot is free the flags stay unset, so the entry is retried
                              // on a later scan.
                              if (addSlot(centerX, centerY, typeOffset, flagsPos, newFlags)) {
                                 spawnMapActor(this.mapData[pos] & 0xff, centerX, centerY, flagsPos);
                                 this.mapData[flagsPos] = (byte) newFlags;
                              }
                           } else if (addSlot(centerX, centerY, typeOffset, flagsPos, newFlags)) {
                              this.mapData[flagsPos] = (byte) newFlags;
                           }
                        } else {
                           pos = typePos + 1;
                        }
                     } else {
                        // Entries in rows above the view skip their flags and type bytes unread.
                        pos = flagsPos + 2;
                     }
                     if (hasActor) {
                        pos += 3;
                     }
                     remaining--;
                     continue;
                  }
                  // a header with the high bit set starts a new row
                  row = header & 0x7f;
                  // Rows in a column come in ascending order, so scanning stops once a row marker
                  // passes rowEnd.
                  if (row >= rowStart && row > rowEnd) {
                     break;
                  }
                  pos = flagsPos;
               }
            }
         }
         AnimatedSprite screen = MainGameCanvas.gameScreen;
         byte[] data = this.mapData;
         int count = this.pendingCount;
         int[] pending = this.pendingData;
         AnimatedSprite viewer = MainGameCanvas.gameScreen.player;
         int viewX = viewer.getX();
         int viewY = viewer.getY();
         int[] offset = new int[2];
         int[] facingDir = viewer.facing;
         boolean shuffle = false;
         // When there are more pending actors than free unit entries, they are created in the
         // order given by buildOrder instead of list order.
         if (screen.units != null && count > screen.units.length - screen.visibleUnits) {
            shuffle = true;
         }
         int[] order = null;
         if (shuffle) {
            order = MainGameCanvas.buildOrder(pending.length / 4, shuffle);
         }
         int n = 0;
         while (n < count) {
            int index;
            if (shuffle) {
               index = order[n];
            } else {
               index = n;
            }
            // Each pending record is four ints: cell x, cell y, map data position and the result
            // written below.
            int base = index * 4;
            int cellX = pending[base + 0];
            int cellY = pending[base + 1];
            int worldX = cellX * scaleX;
            int worldY = cellY * scaleY;
            int resultPos;
            int result;
            decide: {
               if ((AnimatedSprite.cullFlags & 0x10) != 0 && isBlocked(worldX, worldY, 15)) {
                  resultPos = base + 3;
                  result = 0;
               } else {
                  if ((AnimatedSprite.cullFlags & 0x20) != 0) {
                     // skip actors behind the player
                     offset[0] = worldX - viewX;
                     offset[1] = worldY - viewY;
                     FF42D.normalize(offset);
                     // A negative dot product means the actor lies more than 90 degrees away from
                     // the player's facing.
                     if (FF42D.dot(facingDir, offset) < 0) {
                        resultPos = base + 3;
                        result = 0;
                        break decide;
                     }
                  }
                  int dataPos = pending[base + 2];
                  resultPos = base + 3;
                  if (screen.createActor(data[dataPos + 2] & 0xff, worldX, worldY, data[dataPos + 3] & 0xff, data[dataPos + 4] & 0xff, dataPos)) {
                     result = 1;
                  } else {
                     result = 0;
                  }
               }
            }
            n++;
            pending[resultPos] = result;
         }
         for (int k = 0; k < this.pendingCount; k++) {
            int base = k * 4;
            // A failed creation clears bit 0 at the entry's data position, so the map can offer it
            // again.
            if (0 == this.pendingData[base + 3]) {
               int dataPos = this.pendingData[base + 2];
               byte cleared = (byte) (this.mapData[dataPos] & 0xff & ~1);
               this.mapData[dataPos] = cleared;
            }
         }
         // The pending list is used up on every call.
         this.pendingCount = 0;
         return;
      }
   }

   // takes a free slot and links it into the list kept sorted by y, then x
   private boolean addSlot(final int x, final int y, final int typeOffset, final int dataIndex, final int tileFlags) {
      if (KEY_I != IntegrityCheck.constants[6]) {
         return false;
      }
      if (mapData != null) {
         int slot = this.freeSlot;
         // There are 64 slots; a free slot of -1 means none are left, and the call returns false.
         if (slot >= 0 && slot < 64) {
            this.freeSlot = this.nextSlot[slot];
            // Positions and indices are stored as shorts, so they must fit in 16 bits.
            slotX[slot] = (short) x;
            slotY[slot] = (short) y;
            slotDataIndex[slot] = (short) dataIndex;
            slotType[slot] = (short) typeOffset;
            int flags = objectTypes[typeOffset + 3] & 0x3f;
            byte anim = objectTypes[typeOffset + 7];
            if (anim != -1) {
               slotAnims[slot] = new AnimatedSprite(objectSprite);
               slotAnims[slot].setPosition(x, y);
               slotAnims[slot].setAnimation(animNames[anim]);
            } else {
               slotAnims[slot] = null;
            }
            // Tile flag bit 3 sets slot flag 0x40, which selects the byte 6 frame when drawing.
            if ((tileFlags & 8) != 0) {
               flags |= 0x40;
            }
            slotFlags[slot] = (byte) flags;
            byte[] links;
            if (this.firstSlot != -1) {
               int cursor = this.firstSlot;
               int previous = -1;
               boolean searching = true;
               for (; cursor != -1 && searching; cursor = this.nextSlot[cursor]) {
                  // The new slot goes before the first slot lower on screen, or at the same y but
                  // further right. Equal positions go after the existing slot.
                  if (slotY[cursor] > y || slotY[cursor] == y && slotX[cursor] > x) {
                     prevSlot[slot] = (byte) previous;
                     this.nextSlot[slot] = (byte) cursor;
                     if (previous != -1) {
                        this.nextSlot[previous] = (byte) slot;
                     } else {
                        this.firstSlot = slot;
                     }
                     if (cursor != -1) {
                        prevSlot[cursor] = (byte) slot;
                     }
                     searching = false;
                  }
                  previous = cursor;
               }
               if (cursor != -1 || !searching) {
                  return true;
               }
               // No later slot was found, so the new slot is appended at the tail.
               prevSlot[slot] = (byte) previous;
               if (previous != -1) {
                  this.nextSlot[previous] = (byte) slot;
               } else {
                  this.firstSlot = slot;
               }
               links = this.nextSlot;
            } else {
               this.firstSlot = slot;
               this.nextSlot[slot] = -1;
               links = prevSlot;
            }
            // This ends the tail's next link, or for a sole slot its prev link.
            links[slot] = -1;
            return true;
         }
      }
      return false;
   }

   // layer is 0 or 2, matched against bit 2 of the object's draw flags
   private void drawSlots(final Graphics graphics, final int layer) {
      if (KEY_A != IntegrityCheck.constants[1]) {
         return;
      }
      if (mapData != null && objectSprite != null) {
         // Walking in y-then-x order draws lower objects over higher ones.
         for (int slot = this.firstSlot; slot != -1; slot = nextSlot[slot]) {
            short typeOffset = slotType[slot];
            byte drawFlags = this.objectTypes[typeOffset + 4];
            if ((drawFlags & 2) == layer) {
               int x = slotX[slot] - cameraX;
               int y = slotY[slot] - cameraY + drawOffsetY;
               int column;
               // Slot flag 0x40 chooses the frame in type byte 6 instead of byte 5.
               if ((slotFlags[slot] & 0x40) == 0) {
                  column = 5;
               } else {
                  column = 6;
               }
               byte frame = this.objectTypes[typeOffset + column];
               if (frame == -1) {
                  if (slotAnims[slot] != null) {
                     slotAnims[slot].setPosition(x, y);
                     AnimatedSprite anim = slotAnims[slot];
                     int mirror;
                     if ((drawFlags & 1) == 0) {
                        mirror = 1;
                     } else {
                        mirror = 2;
                     }
                     if (anim.animIndex >= 0) {
                        // A negative frame index is set to 0 before the current frame is read.
                        if (anim.frameIndex < 0) {
                           anim.frameIndex = 0;
                        }
                        int current = anim.currentFrame();
                        if (current >= 0) {
                           anim.sprite.drawFrame(graphics, current, anim.posX, anim.posY, mirror);
                        }
                     }
                  }
               } else if ((drawFlags & 1) == 0) {
                  objectSprite.drawFrame(graphics, frame, x, y, 1);
               } else {
                  objectSprite.drawFrame(graphics, frame, x, y, 2);
               }
            }
         }
      }
   }
}
