import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] intBuffer;
   private static int regionB;
   private static int regionC;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunkType = "IDAT".getBytes();
   private static int bitPosition;
   private static byte[] bufferB = new byte[1277890];
   private static int selectedIndex;
   private static int bufferOffset;
   private static int scrollY = 0;
   private static byte[] chunkData;
   private static int screenWidth;
   private static int screenHeight;
   private static int activeNode2 = -1;
   private static int focusedId = -1;
   private static int clipY;
   private static int bufferA;
   private static int tickCounter;
   private static int accumulatedTime;
   private static int animTick;
   private static int frameTime;
   private static int animFrame;
   private static int animPhase;
   private static int animFrame2;
   private static byte[] headerBytes;
   private static byte[] glyphWidths;
   private static short[] commandTable;
   private static int[] offsetTable;
   private static int pointerX;
   private static int pointerY;
   private static boolean dirty2;
   private static boolean paused2 = false;
   private static boolean dirty3;
   private static int[] keyQueue = new int[20];
   private static boolean dirty4;
   private static Graphics graphics2;
   private static boolean autoScroll = false;
   private static ByteArrayOutputStream saveBytesOut;
   private static DataOutputStream saveWriter;
   private static ByteArrayInputStream loadBuffer;
   private static DataInputStream saveReader;
   private static boolean edgeFlag;
   private static boolean menuOpen;
   private static boolean dataLoaded;
   private static int[] buttonStates2 = new int[5];
   private static int[] scoreBuckets = new int[5];
   private static int activeIndex;
   private static int boardOffset;
   private static boolean editing;
   private static SceneNode[] nodes;
   private static int[] actorX;
   private static DrawOp[] effects;
   private static int effectCount;
   private static int boundsMinX;
   private static int boundsMinY;
   private static int boundsMaxX;
   private static int boundsMaxY;
   private static int lastLevelId;
   private static int[] thresholds;
   private static String[] labels;
   private static int cursorPosition;
   private static int cursorY;
   private static int scrollOffset;
   private static int buttonIndex;
   private static int animFrame4;
   private static int buttonWidth;
   private static int flingTime;
   private static int scrollTarget;
   private static int marginX;
   private static String helpText;
   private static short[] lineBreaks = new short[300];
   private static int curveSize;
   private static int currentPage;
   private static boolean inMenu;
   private static int flagIndex;
   private static int ackNumber;
   private static int[] iconIndexes;
   private static int[] iconOffsets;
   private static int bodyWidgetId;

   /**
    * Bits the node's flagMask lacks are passed up the parent chain until a node takes them or the
    * parent id is -1. Only the low 24 bits are timestamped, so values needs at least 24 entries.
    */
   private static void applyFlags(int nodeId, int flagBits) {
      if (!editing) {
         return;
      }

      if (nodeId == -1) {
         return;
      }

      SceneNode node = nodes[findItemIndex(nodeId)];
      if ((flagBits & node.flagMask) == 0) {
         applyFlags(node.parentId, flagBits);
         return;
      } else {
         int bits = flagBits;

         for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
               node.values[bit] = accumulatedTime;
            }

            bits >>= 1;
         }

         // These branches test for one exact bit, so they do nothing when several flags arrive
         // together.
         if (flagBits == 128) {
            node.extras[30] = computeBlendX(nodeId);
         }

         if (flagBits == 4096) {
            node.extras[31] = computeBlendY(nodeId);
         }

         if (flagBits == 131072) {
            // remove every effect that targets this node
            for (int k = 0; k < effectCount; k++) {
               if (effects[k].target == nodeId) {
                  int removed = k;
                  k--;
                  effectCount--;

                  for (int m = removed; m < effectCount; m++) {
                     int next = m + 1;
                     int cur = m;
                     effects[cur].opcode = effects[next].opcode;
                     effects[cur].target = effects[next].target;
                     effects[cur].arg1 = effects[next].arg1;
                     effects[cur].arg2 = effects[next].arg2;
                  }
               }
            }
         }

         if (node.kind != 0) {
            int flags2 = flagBits;
            int id2 = nodeId;
            SceneNode node1 = nodes[findItemIndex(id2)];
            switch (node1.kind) {
               case 1:
                  int flags4 = flags2;
                  int target3 = id2;
                  int kind2 = getNodeState(id2);
                  if (flags4 == 4194304) {
                     int index = getNodeAttr(id2, 0);
                     byte value = (byte) getNodeAttr(id2, 3);
                     if (index >= 0) {
                        headerBytes[index] = value;
                        // Header byte 2 also sets header byte 0: zero clears it, anything else
                        // sets it to 1 and loads sounds before the volume is applied.
                        if (index == 2) {
                           if (headerBytes[2] == 0) {
                              headerBytes[0] = 0;
                           } else {
                              headerBytes[0] = 1;
                              loadSounds();
                           }

                           setVolume(headerBytes[2]);
                        }
                        handleUpKey(index);
                     }
                  }

                  if (flags4 == 65536) {
                     if (kind2 != 3) {
                        updateValue(target3);
                     }
                  } else if (flags4 == 256 || flags4 == 8192) {
                     updateValue(target3);
                  }

                  // A vertical slider reacts only when the drag is mostly vertical, and upward
                  // raises it. A horizontal one reacts only when the drag is mostly horizontal,
                  // and rightward raises it. Each step is attribute 5.
                  if (flags4 == 2097152) {
                     int deltaX = actorX[0];
                     int deltaY = actorX[1];
                     int vertical = getNodeAttr(target3, 4) != 0 ? 1 : 0;
                     int increase = 0;
                     int decrease = 0;
                     if (vertical != 0) {
                        if ((deltaX < 0 ? -deltaX : deltaX) < (deltaY < 0 ? -deltaY : deltaY)) {
                           if (deltaY < 0) {
                              increase = 1;
                           }

                           if (deltaY > 0) {
                              decrease = 1;
                           }
                        }
                     } else if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
                        if (deltaX > 0) {
                           increase = 1;
                        }

                        if (deltaX < 0) {
                           decrease = 1;
                        }
                     }

                     int step = getNodeAttr(target3, 5);
                     if (increase != 0) {
                        setItemRange(target3, computeClampedValue(target3) + step);
                     }

                     if (decrease != 0) {
                        setItemRange(target3, computeClampedValue(target3) - step);
                     }
                  }

                  if (flags4 == 64) {
                     int rangeMin = getNodeAttr(target3, 1);
                     int rangeMax = getNodeAttr(target3, 2);
                     int width = getNodeWidth(target3);
                     int height = getNodeHeight(target3);
                     int rangeSize = rangeMax - rangeMin + 1;
                     int vertical = getNodeAttr(target3, 4) != 0 ? 1 : 0;
                     // Pointer positioning only applies when boardOffset is 2.
                     if (boardOffset == 2) {
                        int nodeX = sumEnergy(target3, 0);
                        int nodeY = sumOffsets(target3, 0);
                        int localX = pointerX - nodeX;
                        int localY = pointerY - nodeY;
                        int newValue;
                        if (vertical != 0) {
                           // Maps the pointer across the node onto rangeMin..rangeMax. With range
                           // 0..9, width 100 and localX 55: 10 * 55 / 100 = 5, and the correction
                           // (11 / 100) >> 1 is 0, so the value is 5. Width and height must be
                           // nonzero here.
                           newValue = rangeMin + (rangeSize * localY) / height - ((rangeSize + 1) / height >> 1);
                        } else {
                           newValue = rangeMin + (rangeSize * localX) / width - ((rangeSize + 1) / width >> 1);
                        }

                        setItemRange(target3, newValue);
                     }
                  }
                  break;
               case 3:
                  if (flags2 == 64) {
                     setChecked(id2, !isChecked(id2));
                  }
                  break;
               default:
                  break;
            }
         }

         int[] attrs = node.attrs;
         int flags2 = flagBits;
         int[] at = attrs;
         int target3 = nodeId;
         int kind3;
         // at[0] is read even when this test fails, because the switch below uses it.
         if ((kind3 = at[0]) == 7 && flags2 == 8388608) {
            int frame = getCurrentFrame(target3);
            // The label is redrawn only when the frame differs from the one last shown.
            if (flagIndex != frame) {
               flagIndex = frame;
               int lbl = getNodeParam(frame, 1);
               drawTrophyLabel(lbl);
            }
         }

         if (flags2 == 64) {
            // Each command owns four shorts starting at 2852; this reads the second one.
            short command = commandTable[(at[1] << 2) + 1 + 2852];
            byte value1;
            byte value2;
            // parity is headerBytes[15] + 1 with only the low bit kept, so a stored 0 or 1 flips
            // each time it is written back.
            byte parity = (byte)((value2 = (byte)((value1 = headerBytes[15]) + 1)) & 1);
            switch (kind3) {
               case 2:
                  int cmd;
                  handleCommand(cmd = at[1], 1);
                  int buttonState = dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0;
                  if (buttonState == 1) {
                     switch (command) {
                        case 15:
                           headerBytes[15] = parity;
                     }
                  }
               case 6:
               default:
                  break;
               case 3:
                  handleCommand(14, 1);
                  break;
               case 4:
                  handleCommand(13, 1);
                  break;
               case 5:
                  int btn = dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0;
                  if (btn == 1) {
                     loadSettings();
                  }

                  int state;
                  switch (state = dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) {
                     case 1:
                        ackNumber = 2;
                        break;
                     default:
                        ackNumber = -1;
                        break;
                     case 3:
                        ackNumber = 3;
                        break;
                     case 4:
                        ackNumber = 5;
                        break;
                     case 5:
                        ackNumber = 16;
                        break;
                     case 6:
                        // Leaving the menu resets the scroll target with force and rebuilds the
                        // scene before inMenu is cleared.
                        if (inMenu) {
                           setScrollTarget(0, true);
                           initScene();
                           inMenu = false;
                        }

                        ackNumber = 17;
                        break;
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                        int sub;
                        switch (sub = getNodeParam(flagIndex, 1)) {
                           case 0:
                              ackNumber = 18;
                              break;
                           case 1:
                              ackNumber = 19;
                              break;
                           case 2:
                              ackNumber = 20;
                              break;
                           case 3:
                              ackNumber = 21;
                              break;
                           case 4:
                              ackNumber = 22;
                              break;
                           default:
                              ackNumber = 23;
                        }
                        break;
                     case 15:
                        ackNumber = 28;
                        break;
                     case 16:
                        ackNumber = 27;
                        break;
                     case 17:
                        ackNumber = 1;
                        break;
                     case 19:
                        ackNumber = 33;
                        break;
                     case 20:
                     case 21:
                     case 22:
                     case 23:
                        switch (sub = getNodeParam(flagIndex, 1)) {
                           case 0:
                              ackNumber = 43;
                              break;
                           case 1:
                              ackNumber = 40;
                              break;
                           case 2:
                              ackNumber = 41;
                              break;
                           default:
                              ackNumber = 42;
                        }
                  }

                  // After ackNumber is chosen, a nested menu is popped. At the top level, command
                  // 4 runs unless edgeFlag is set, in which case only menuOpen is raised.
                  if (activeIndex > 0) {
                     popMenu();
                  } else if (!edgeFlag) {
                     handleCommand(4, 1);
                  } else {
                     menuOpen = true;
                  }
                  break;
               case 9:
                  checkRestart();
                  break;
               case 1010:
                  jumpCursor(3);
                  break;
               case 1011:
                  jumpCursor(1);
                  break;
               case 1013:
                  scrollRight();
                  break;
               case 1014:
                  scrollLeft();
                  break;
               case 1015:
                  setTargetClamped(bodyWidgetId, 0, computeBlendY(bodyWidgetId) + 51 + 11);
                  break;
               case 1016:
                  setTargetClamped(bodyWidgetId, 0, computeBlendY(bodyWidgetId) - 51 - 11);
            }
         }
      }
   }

   /**
    * The first two limits are the overflow past the width and height, minus one, or -1 when the
    * bounds fit. The last two are the overhang left of and above the origin, plus one, or 1. Width
    * 100 with boundsMaxX 150 gives -51; boundsMinX -20 gives 21.
    */
   private static void updateBounds(int nodeId, int unused) {
      computeBounds(nodeId);
      int height = getNodeHeight(nodeId);
      int width = getNodeWidth(nodeId);
      int minY = -boundsMinY;
      int bottom = height - boundsMaxY;
      int minX = -boundsMinX;
      int top = width - boundsMaxX;
      if (top < 0) {
         top--;
      } else {
         top = -1;
      }

      int left = bottom < 0 ? bottom - 1 : -1;
      int right = minX > 0 ? minX + 1 : 1;
      int lower = minY > 0 ? minY + 1 : 1;
      setLimits(nodeId, top, left, right, lower);
   }

   /**
    * thresholds is five columns of ten: score, rank, extra, time in seconds, key. labels is two
    * columns: name and an empty string. Rows are kept in descending score order. A new score goes
    * before the first row it strictly beats, so older equal scores stay above it.
    */
   private static int insertScore(int mode, String name, int score, int extra, int key, String suffix) {
      if (lastLevelId != mode || thresholds == null) {
         loadRankings(mode);
      }

      int slot = -1;
      int pos = 0;

      // This loop runs its insert at most once and then breaks; reaching pos 10 means the score is
      // too low and -1 is returned without saving.
      while (pos < 10) {
         if (score <= thresholds[pos]) {
            pos++;
            continue;
         }

         // A nonzero key allows one row per key. If that key already sits above pos, nothing is
         // inserted and -1 is returned. Otherwise the rows between pos and the old row move down
         // over it. Key 0 never matches and always pushes the tenth row out.
         if (key != 0) {
            int found = -1;

            // No break, so the last row holding the key wins.
            for (int j = 0; j < 10; j++) {
               if (thresholds[j + 40] == key) {
                  found = j;
               }
            }

            if (found == -1) {
               for (int row = 8; row >= pos; row--) {
                  for (int col = 0; col < 5; col++) {
                     thresholds[row + 1 + (col * 10)] = thresholds[row + (col * 10)];
                  }

                  for (int col = 0; col < 2; col++) {
                     labels[row + 1 + (col * 10)] = labels[row + (col * 10)];
                  }
               }
            } else {
               if (found < pos) {
                  break;
               }

               if (found > pos) {
                  for (int row = found - 1; row >= pos; row--) {
                     for (int col = 0; col < 5; col++) {
                        thresholds[row + 1 + (col * 10)] = thresholds[row + (col * 10)];
                     }

                     for (int col = 0; col < 2; col++) {
                        labels[row + 1 + (col * 10)] = labels[row + (col * 10)];
                     }
                  }
               }
            }
         } else {
            for (int row = 8; row >= pos; row--) {
               for (int col = 0; col < 5; col++) {
                  thresholds[row + 1 + (col * 10)] = thresholds[row + (col * 10)];
               }

               for (int col = 0; col < 2; col++) {
                  labels[row + 1 + (col * 10)] = labels[row + (col * 10)];
               }
            }
         }

         thresholds[pos] = score;
         thresholds[pos + 10] = pos;
         thresholds[pos + 20] = extra;
         // Seconds since the epoch, cut to int.
         thresholds[pos + 30] = (int)(System.currentTimeMillis() / 1000L);
         thresholds[pos + 40] = key;
         labels[pos] = name;
         labels[pos + 10] = "";
         slot = pos;
         break;
      }

      if (slot < 0) {
         return -1;
      }

      int rank = 1;
      int prev = -1;

      // Equal scores share the rank of the first row in the run, but only on rows with a nonzero
      // key. Scores 900, 900, 800 with keys give ranks 1, 1, 3; with key 0 they give 1, 2, 3.
      for (int j = 0; j < 10; j++) {
         if (thresholds[j] == prev && thresholds[j + 40] != 0) {
            thresholds[j + 10] = rank;
         } else {
            thresholds[j + 10] = j + 1;
            rank = j + 1;
            prev = thresholds[j];
         }
      }

      saveRankings();
      return slot;
   }

   private static boolean loadRankings(int mode) {
      if (thresholds == null) {
         thresholds = new int[50];
         labels = new String[20];
      }

      lastLevelId = mode;
      byte[] data;
      // Records are named "420" followed by the mode. The read order of 50 ints then 20 strings
      // must match saveRankings.
      if ((data = loadRecord(new StringBuffer().append("420").append(lastLevelId).toString())) != null) {
         try {
            loadBuffer = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadBuffer);
            int i = 0;

            while (i < thresholds.length) {
               thresholds[i] = saveReader.readInt();
               i++;
            }

            i = 0;

            while (i < labels.length) {
               labels[i] = saveReader.readUTF();
               i++;
            }

            loadBuffer = null;
            saveReader = null;
         } catch (Exception e) {
         }

         return true;
      } else {
         resetRankings(mode);
         return false;
      }
   }

   private static boolean saveRankings() {
      // A negative lastLevelId means no table has been loaded or reset, so nothing is written.
      if (lastLevelId < 0) {
         return false;
      } else {
         boolean ok = false;

         try {
            saveBytesOut = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBytesOut);
            int i = 0;

            while (i < thresholds.length) {
               saveWriter.writeInt(thresholds[i]);
               i++;
            }

            i = 0;

            while (i < labels.length) {
               saveWriter.writeUTF(labels[i]);
               i++;
            }

            byte[] bytes = saveBytesOut.toByteArray();
            saveBytesOut = null;
            saveWriter = null;
            ok = saveRecord("420" + lastLevelId, bytes);
         } catch (Exception e) {
         }

         return ok;
      }
   }

   private static void resetRankings(int mode) {
      if (thresholds == null) {
         thresholds = new int[50];
         labels = new String[20];
      }

      lastLevelId = mode;
      int i = 0;

      while (i < 10) {
         thresholds[i + 10] = i + 1;
         int[] table = thresholds;
         int idx = i;
         int src = i;
         int base = mode;
         int offset;
         int value;
         // Default scores come from iconIndexes: mode 0 uses 10..19, 1 uses 20..29, 2 uses 30..39,
         // 3 uses 0..9. Other modes get 0. Keys are 0, so defaults never share a rank.
         switch (mode) {
            case 0:
               offset = 10;
               value = iconIndexes[offset + src];
               break;
            case 1:
               offset = 20;
               value = iconIndexes[offset + src];
               break;
            case 2:
               offset = 30;
               value = iconIndexes[offset + src];
               break;
            case 3:
               offset = 0;
               value = iconIndexes[offset + src];
               break;
            default:
               value = 0;
         }

         table[idx] = value;
         thresholds[i + 20] = 0;
         labels[i] = "DRZ";
         thresholds[i + 40] = 0;
         thresholds[i + 30] = (int)(System.currentTimeMillis() / 1000L);
         labels[i + 10] = "";
         i++;
      }

      saveRankings();
   }

   private static String exportRankings(int mode) {
      if (lastLevelId != mode) {
         loadRankings(mode);
      }

      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < 10; i++) {
         buffer.append('\u0014');
         buffer.append(thresholds[i + 10]);
         buffer.append(' ');
         buffer.append(labels[i]);
         buffer.append('\u0015');
         buffer.append(thresholds[i]);
      }

      return buffer.toString();
   }

   private static boolean isScrolling() {
      if (buttonIndex + scrollOffset > accumulatedTime) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The first argument is the tween length in accumulatedTime units, the second the distance
    * added to the start position. Any fling velocity is cleared.
    */
   private static void startScroll(int offset, int duration) {
      cursorY = cursorPosition;
      buttonIndex = accumulatedTime;
      animFrame4 = duration;
      scrollOffset = offset;
      buttonWidth = 0;
   }

   /**
    * Zeroing the tween distance lets the fling branch of updateScroll drive the position.
    */
   private static void flingScroll(int velocity) {
      buttonWidth += velocity;
      animFrame4 = 0;
   }

   private static void clampScroll() {
      // cursorPosition carries 10 fractional bits, so it is bounded by the last line break shifted
      // left by 10. With no line breaks only the lower bound applies.
      if (cursorPosition < 0) {
         cursorPosition = 0;
      } else if (curveSize > 0 && cursorPosition > lineBreaks[curveSize - 1] << 10) {
         cursorPosition = lineBreaks[curveSize - 1] << 10;
      }
   }

   private static void updateScroll() {
      if (helpText == null) {
         return;
      }

      if (buttonIndex + scrollOffset > accumulatedTime && scrollOffset != 0) {
         int dist;
         int signed;
         // Ease-in-out over scrollOffset time units, with h = scrollOffset / 2 and frame = h ± (h
         // - (h - |elapsed - h|)² / h). With scrollOffset 100, elapsed 0, 25, 50, 75 give frame 0,
         // 12, 50, 88, so cursorPosition goes from cursorY to cursorY + animFrame4.
         int abs = (signed = (dist = accumulatedTime - buttonIndex) - (scrollOffset >> 1)) < 0 ? -signed : signed;
         int rem;
         int eased = (rem = (scrollOffset >> 1) - abs) * rem / (scrollOffset >> 1);
         int swing = (scrollOffset >> 1) - eased;
         if (signed < 0) {
            swing = -swing;
         }

         int frame = swing + (scrollOffset >> 1);
         cursorPosition = cursorY + frame * animFrame4 / scrollOffset;
      } else {
         if (buttonWidth != 0) {
            flingTime += frameTime;

            // advance the fling in fixed steps, decaying the velocity each step
            while (flingTime > 10) {
               // Each 10-unit step moves by the velocity and keeps cursorY equal to
               // cursorPosition, so once the velocity is 0 the branch below holds the position.
               cursorY = cursorPosition += buttonWidth;
               // Velocity decays to 920/1024 of itself each step (100 becomes 89, -100 becomes -90
               // by the arithmetic shift) and snaps to 0 inside -10..10.
               if ((buttonWidth = buttonWidth * 920 >> 10) > -10 && buttonWidth < 10) {
                  buttonWidth = 0;
               }

               clampScroll();
               flingTime -= 10;
            }
         } else {
            cursorPosition = cursorY + animFrame4;
         }

         clampScroll();

         // lineBreaks[i + 1] is read for the last break, so lineBreaks needs curveSize + 1 entries
         // and curveSize must stay below 300.
         for (int i = 0; i < curveSize; i++) {
            if (lineBreaks[i] <= cursorPosition >> 10 && lineBreaks[i + 1] > cursorPosition >> 10) {
               currentPage = i;
               break;
            }
         }
      }
   }

   private static void setScrollTarget(int target, boolean force) {
      // With force, marginX takes the target too; otherwise only scrollTarget changes.
      if (force) {
         marginX = target;
      }

      scrollTarget = target;
   }
}
