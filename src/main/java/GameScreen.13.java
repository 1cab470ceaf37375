import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   private static int[] palette;
   private static int frameCounter;
   private static int tickCounter;
   /**
    * This is the PNG image-data chunk type name, kept as bytes for matching chunk headers.
    */
   private static byte[] idatChunkType = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] bufferB = new byte[1277890];
   private static int frameDelay2 = 100;
   private static int screenWidth;
   private static int screenHeight;
   private static int clipHeight;
   private static int frameDelta;
   private static int lives;
   private static int animFrame;
   private static int animPhase;
   private static int animFrame2;
   private static byte[] flagBytes;
   private static int cameraX;
   private static int pointerX;
   private static String[] stringTable = new String[250];
   private static DataOutputStream saveWriter;
   private static ByteArrayInputStream loadBuffer;
   private static boolean inGame;
   private static boolean bouncing;
   private static int focusedItem;
   private static int[] keyLast = new int[5];
   private static int activeIndex;
   private static int nextLevel;
   private static int itemCount;
   private static int colIndex;
   private static int comboCount;
   private static int n1;
   private static int n2;
   private static int n3;
   private static int n4;
   private static int n5;
   private static int n6;
   private static int itemOffsetD;
   private static int[] iconIdRow;
   private static int menuCursor;
   private static int focusX;
   private static int buttonCount;
   private static boolean inMenu;
   private static String titleText;
   private static boolean buttonsVisible;
   private static short[] shortTable;
   private static int[] presetTiles;
   private static int[] bonusThresholds;
   private static int mode;
   private static boolean actorsPaused;
   private static boolean statsShown;
   private static boolean noticeShown;
   private static boolean boosting;
   private static boolean allowRetry;
   private static short columns;
   private static int offsetX;
   private static int nextShotTimer;
   private static boolean bossActive;
   private static int deviceType;
   private static PlayerState player;
   private static int progressPercent;
   private static int cursorY;
   private static Tile[] tiles;
   private static int[] neighbors;
   private static Actor[] actors;
   private static Bullet[] particles;
   private static Layer[] layers;
   private static int stageIndex;
   private static boolean isDirty;

   private static void showLevelIntro() {
      StringBuffer msg = new StringBuffer();
      if (mode == 181) {
         msg.append(replacePlaceholder(stringTable[204], player.level + "", 1));
      } else {
         msg.append(stringTable[203]);
      }

      String text = msg.toString();
      showMessageDialog(text, 1235, true, false);
   }

   private static void showStats() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(stringTable[238]);
      buffer.append(replacePlaceholder(stringTable[242], getLabel(player.score), 1));
      buffer.append(replacePlaceholder(stringTable[239], getLabel(player.accuracy), 1));
      buffer.append(replacePlaceholder(stringTable[240], getLabel(player.maxCombo), 1));
      buffer.append(replacePlaceholder(stringTable[243], getLabel(player.bossKills), 1));
      buffer.append(replacePlaceholder(stringTable[241], getLabel(player.enemiesKilled), 1));
      String text = buffer.toString();
      showMessageDialog(text, 1235, true, false);
   }

   private static void showLevelNotice() {
      StringBuffer msg = new StringBuffer();
      switch (mode) {
         case 181:
            msg.append(replacePlaceholder(stringTable[248], player.level + "", 1));
            // Retry is allowed below level 5, or below level 3 in hard mode. The same limits clear
            // it in onTileCleared.
            if (player.level < 5 && (!player.hardMode || player.level < 3)) {
               allowRetry = true;
            } else {
               allowRetry = false;
            }
            break;
         case 187:
            msg.append(stringTable[244]);
            break;
         case 188:
            msg.append(stringTable[245]);
            break;
         case 189:
            msg.append(stringTable[246]);
            break;
         case 190:
            msg.append(stringTable[247]);
      }

      String text = msg.toString();
      showMessageDialog(text, 1235, true, false);
   }

   private static void showHint() {
      StringBuffer msg = new StringBuffer();
      msg.append(stringTable[212]);
      String text = msg.toString();
      showMessageDialog(text, 1235, true, false);
   }

   private static void updateBoard() {
      if (player.shotsFired == 0 && player.enemyCount > 0) {
         player.showHint = false;

         // This resets glow and charge on all 30 board tiles before any clearing.
         for(int i = 0; i < 30; ++i) {
            tiles[i].glow = 0;
            tiles[i].charge = 0;
         }

         // clear marked tiles
         for(int col = 0; col < columns; ++col) {
            // Rows are scanned from the bottom row (5) upward, and tiles are indexed row-major by
            // columns.
            for(int row = 5; row >= 0; --row) {
               int idx = col + row * columns;
               if (tiles[idx].active && tiles[idx].marked) {
                  if (tiles[idx].kind < 5) {
                     if (tiles[idx].kind != 9) {
                        tiles[idx].kind = 9;
                        tiles[idx].dropped = false;
                        if (mode == 181 && tiles[idx].selected) {
                           onTileCleared(idx);
                        }

                        ++player.enemiesKilled;
                        spawnFromZone(idx, 3);
                        spawnFromZone(idx, 4);
                        player.scoreChanged = true;
                        player.stunTimer = 300;
                        player.toggleFlag = !player.toggleFlag;
                        resolveLinks();
                     }
                  } else {
                     tiles[idx].active = false;
                     tiles[idx].marked = false;
                  }
               }
            }
         }

         int i5 = -1;

         // move tiles into the empty neighbour cell
         for(int col = 0; col < columns; ++col) {
            for(int row = 5; row >= 0; --row) {
               int num = col + row * columns;
               int num2;
               // Only tiles of kind 5 or below whose scale is at most 8 << 16 (524288) may fall
               // into neighbour slot 3. A tile that has just moved gets the larger scale set
               // below, so it is not moved again until that scale drops. Kind 9 marks an empty
               // cell, and -1 means there is no neighbour.
               if (tiles[num].kind <= 5 && tiles[num].scale <= 8 << 16 && (num2 = neighbors[num * 6 + 3]) != -1 && tiles[num2].kind == 9) {
                  tiles[num2].kind = tiles[num].kind;
                  tiles[num2].variant = tiles[num].variant;
                  tiles[num2].frame = tiles[num].frame;
                  tiles[num2].selected = tiles[num].selected;
                  // The sprite index is kind * 18 + frame * 3, giving 6 frames of 3 entries per
                  // kind. For example, kind 2 with frame 1 gives 36 + 3 = 39.
                  tiles[num2].spriteIndex = tiles[num2].kind * 6 * 3;
                  tiles[num2].spriteIndex += tiles[num2].frame * 3;
                  tiles[num2].frameDelay = 100;
                  tiles[num2].active = tiles[num].active;
                  // The shift binds after the addition, so this is ((base + 2) << 13) /
                  // screenHeight, with base 58 in landscape and 70 otherwise. A 240-high landscape
                  // screen gives 60 * 8192 / 240 = 2048, and the shift below makes the scale 2048
                  // << 10 = 32 << 16.
                  int num3 = ((screenWidth > screenHeight ? 70 - 12 : 70) + 2 << 13) / screenHeight;
                  tiles[num2].scale = num3 << 10;
                  tiles[num2].angle = tiles[num].angle - 2048;
                  if (!tiles[num].dropped) {
                     player.pendingPoints += 1;
                     addPopup(tiles[num].x, tiles[num].y, 1);
                  }

                  tiles[num].kind = 9;
                  tiles[num].dropped = false;
                  ++player.enemiesKilled;
                  resolveLinks();
                  player.scoreChanged = true;
                  player.stunTimer = 300;
               }
            }
         }

         // Refill and the bonus-pool charge wait until the stun timer runs out. Every move or
         // clear resets it to 300, so the board settles first.
         if (player.stunTimer <= 0) {
            if (player.scoreChanged) {
               switch (mode) {
                  case 181:
                     break;
                  case 186:
                  case 187:
                     player.bonusPool -= 150;
                     break;
                  case 189:
                     player.bonusPool -= 200;
                     break;
                  case 190:
                     player.bonusPool -= 0;
                     break;
                  default:
                     player.bonusPool -= 175;
               }

               // The bonus pool never drops below 1000.
               if (player.bonusPool < 1000) {
                  player.bonusPool = 1000;
               }
            }

            // A pending clear is turned into a due bonus here, and updateGameLogic saves once no
            // chain is active.
            if (player.clearPending) {
               player.clearBonusDue = true;
               ++player.clears;
            }

            player.clearPending = false;
            player.scoreChanged = false;
            player.chainTicks = 0;
            if (buttonsVisible && (stageIndex == 9 || stageIndex == 14 || stageIndex == 19 || stageIndex == 24 || stageIndex == 29 || stageIndex == 32 || stageIndex == 35 || stageIndex == 38)) {
               advanceTutorial();
            }

            // refill empty cells
            for(int col = 0; col < columns; ++col) {
               for(int row = 5; row >= 0; --row) {
                  int i6 = col + row * columns;
                  if (tiles[i6].kind == 9) {
                     // The position is passed relative to column 2 and row 2.
                     initSprite(i6, (byte)(col - 2), (byte)(row - 2));
                     // The first candidate cell is always picked, and each later one replaces it
                     // with a 1-in-2 chance. Only the last pick stays selected. While allowRetry
                     // is set, only columns 0 to 2 qualify.
                     if (player.freeShots > 0 && (!allowRetry || col <= 2) && (i5 == -1 || (nextRandom() & 1) == 1)) {
                        if (i5 != -1) {
                           tiles[i5].selected = false;
                        }

                        i5 = i6;
                        tiles[i6].selected = true;
                     }

                     if (buttonsVisible) {
                        int i8 = col;
                        if (stageIndex <= 36) {
                           for(int i9 = 0; i9 < 20; ++i9) {
                              int i11;
                              // presetTiles holds 20 (kind, frame) pairs per column. Column 1,
                              // pair 3 reads index 46 for the kind and 47 for the frame. The first
                              // unused pair is taken and then overwritten with -1, so each preset
                              // is placed once.
                              if ((i11 = presetTiles[(i8 * 20 << 1) + (i9 << 1)]) != -1) {
                                 int i10 = presetTiles[(i8 * 20 << 1) + (i9 << 1) + 1];
                                 tiles[i6].kind = (byte)i11;
                                 tiles[i6].frame = i10;
                                 tiles[i6].spriteIndex = tiles[i6].kind * 6 * 3;
                                 tiles[i6].spriteIndex += tiles[i6].frame * 3;
                                 tiles[i6].frameDelay = 100;
                                 presetTiles[(i8 * 20 << 1) + (i9 << 1)] = -1;
                                 break;
                              }
                           }
                        }
                     } else {
                        boolean belowEmpty = true;
                        if (row == 1 && deviceType > 3) {
                           for(int i12 = 0; i12 < 3; ++i12) {
                              if (tiles[col + (row + 1) * 5].kind != 0) {
                                 belowEmpty = false;
                              }
                           }

                           if (belowEmpty) {
                              if ((nextRandom() & 1) == 1) {
                                 tiles[i6].kind = 4;
                              } else {
                                 tiles[i6].kind = 1;
                              }
                           }
                        }
                     }

                     player.stunTimer = 300;
                     tiles[i6].spriteIndex = tiles[i6].kind * 6 * 3;
                     tiles[i6].spriteIndex += tiles[i6].frame * 3;
                     tiles[i6].frameDelay = 100;
                  }
               }
            }
         }

         // A free shot is spent only when a refilled cell was actually selected. The level-1 hint
         // is shown once.
         if (player.freeShots > 0 && i5 != -1) {
            if (!player.hintGiven && player.level == 1) {
               StringBuffer msg = new StringBuffer();
               msg.append(stringTable[206]);
               String text = msg.toString();
               showMessageDialog(text, 1235, true, false);
               player.hintGiven = true;
            }

            --player.freeShots;
            player.hintTimer = 3000;
            progressPercent = 0;
         }
      }
   }

   private static void updateGameLogic() {
      // In hard mode past level 5, bossTimer running out starts the 2000 end countdown.
      if (player.hardMode && player.level > 5 && player.bossTimer > 0) {
         player.bossTimer -= frameDelta;
         if (player.bossTimer <= 0) {
            player.endTimer = 2000;
         }
      }

      if (isDirty) {
         isDirty = false;
         startNewGame();
      }

      // While a menu is open, only entities (and particles during a boss) advance, and all game
      // rules are skipped.
      if (inMenu) {
         for(int k = 0; k < 30; ++k) {
            updateEntity(k);
         }

         if (bossActive) {
            for(int k = 0; k < 500; ++k) {
               updateParticle(k);
            }
         }

         return;
      }

      if (inMenu) {
         for(int k = 0; k < 30; ++k) {
            updateEntity(k);
         }

         if (!player.clearPending && stageIndex < 35) {
            player.multiplier = 0;
         }

         return;
      }

      // chainActive is cleared and rebuilt during this frame's updates. The saved value lets a
      // chain's end (true to false) request a refresh below.
      boolean wasChainActive = player.chainActive;
      player.chainActive = false;

      for(int k = 0; k < 30; ++k) {
         updateEntity(k);
         // Any tile still turning by more than 256 per time unit keeps the board unsettled. With a
         // frameDelta of 20 the threshold is 5120.
         if (absValue(tiles[k].angle) > 256 * frameDelta) {
            player.stunTimer = 300;
         }

         if (tiles[k].marked) {
            ++player.enemyCount;
         }
      }

      if (player.clearBonusDue && !player.chainActive) {
         saveGame();
         player.clearBonusDue = false;
      }

      // Points are banked only on a settled board with no clear pending. A multiplier of 0 counts
      // as 1, so 3 pending points at multiplier 4 add 12. The multiplier is then reset.
      if ((!buttonsVisible || stageIndex < 28) && !player.clearPending && player.stunTimer <= 0) {
         if (player.pendingPoints > 0) {
            short multiplier;
            if (player.multiplier == 0) {
               multiplier = 1;
            } else {
               multiplier = player.multiplier;
            }

            player.score += player.pendingPoints * multiplier;
            player.pendingPoints = 0;
            // bonusAwarded limits this reward to once.
            if (mode != 190 && !buttonsVisible && player.score > player.bonusThreshold && !player.bonusAwarded) {
               if (player.shieldTimer <= 0) {
                  player.effectTimer = 3000;
                  player.effectId = 25;
                  player.alertX = 8192;
               }

               player.bonusAwarded = true;
               vibrate(300);
               setEffectA(5);
               setEffectB(2);
               setEffectC(3);
            }
         }

         player.multiplier = 0;
      }

      if (cursorY != -1) {
         cursorY = -1;
      }

      if (wasChainActive && !player.chainActive) {
         player.refreshRequested = true;
      }

      if (buttonsVisible && !player.chainActive && (stageIndex == 10 || stageIndex == 15 || stageIndex == 20 || stageIndex == 25 || stageIndex == 30 || stageIndex == 33 || stageIndex == 36 || stageIndex == 39)) {
         advanceTutorial();
      }

      if (player.shieldTimer <= 0 && player.freezeTimer <= 0) {
         offsetX = frameDelta;

         for(int k = 0; k < 50; ++k) {
            int l = k;
            if ((!player.hardMode || player.level <= 5) && !actorsPaused) {
               boolean hit = false;
               int num = l;
               boolean moved;
               if (actors[num].firing) {
                  // Cooldown drops in steps of 100 and never goes below zero.
                  if (actors[num].cooldown >= 100) {
                     actors[num].cooldown -= 100;
                  }

                  // advance in steps of at most 16 time units
                  if (offsetX > 16) {
                     moved = moveProjectile(num, offsetX);
                  } else {
                     actors[num].tickAccum += offsetX;
                     if (actors[num].tickAccum > 16) {
                        actors[num].tickAccum -= 16;
                        moved = moveProjectile(num, 16);
                     } else {
                        moved = false;
                     }
                  }
               } else {
                  moved = false;
               }

               if (moved) {
                  actors[l].prevX = actors[l].x;
                  actors[l].prevY = actors[l].y;
                  int i6 = actors[l].tileIndex;
                  if (actors[l].isPlayer) {
                     tiles[i6].marked = true;
                  }

                  // A shot ending on a kind 7 or kind 3 tile scores 2 for the player or 1
                  // otherwise, counts a boss kill and stops the actor.
                  if (tiles[i6].kind != 7 && tiles[i6].kind != 3) {
                     int b = 0;
                     // There are at most two passes, with b = 0 and then b = 1, and the second
                     // runs only if nothing hit. Within a pass, directions 3, 2 and 4 are tried in
                     // that order. The first success claims the target, and later successes fire a
                     // projectile instead.
                     do {
                        if (canAttack(l, i6, 3, b)) {
                           hit = assignTarget(l, i6, 3);
                        }

                        if (canAttack(l, i6, 2, b)) {
                           if (!hit) {
                              hit = assignTarget(l, i6, 2);
                           } else {
                              spawnActorEffect(l, 0);
                              fireProjectile(i6, 2, actors[l].isPlayer, actors[l].bulletType);
                              actors[l].canFire = false;
                           }
                        }

                        if (canAttack(l, i6, 4, b)) {
                           if (!hit) {
                              hit = assignTarget(l, i6, 4);
                           } else {
                              spawnActorEffect(l, 0);
                              fireProjectile(i6, 4, actors[l].isPlayer, actors[l].bulletType);
                              actors[l].canFire = false;
                           }
                        }

                        ++b;
                     } while(!hit && b == 1);

                     // If the tile has none of parts 3, 4 or 2, the shot ends, and the player is
                     // penalised.
                     if (!isPartSet(i6, 3) && !isPartSet(i6, 4) && !isPartSet(i6, 2)) {
                        spawnActorEffect(l, 2);
                        actors[l].firing = false;
                        if (actors[l].isPlayer) {
                           addPenalty();
                        }
                     }
                  } else if (actors[l].isPlayer) {
                     if (actors[l].firing) {
                        spawnActorEffect(l, 10);
                        ++player.bossKills;
                        player.pendingPoints += 2;
                        addPopup(actors[l].prevX, actors[l].prevY, 2);
                        spawnActorEffect(l, 1);
                        actors[l].firing = false;
                        addPenalty();
                        if (stageIndex == 22) {
                           advanceTutorial();
                        }
                     }
                  } else if (actors[l].firing) {
                     ++player.bossKills;
                     player.pendingPoints += 1;
                     addPopup(actors[l].prevX, actors[l].prevY, 1);
                     spawnActorEffect(l, 1);
                     actors[l].firing = false;
                     addPenalty();
                  }
               } else {
                  actors[l].blocked = false;
                  // With no tile, or with the part opposite the actor's slot unset, a persistent
                  // actor stops. Others are only flagged blocked for this frame, and that flag is
                  // cleared again at the top of every frame.
                  if ((actors[l].tileIndex == -1 || !isPartSet(actors[l].tileIndex, wrap6(actors[l].slot + 3))) && actors[l].firing) {
                     if (actors[l].persistent) {
                        spawnActorEffect(l, 2);
                        actors[l].firing = false;
                        if (actors[l].isPlayer) {
                           addPenalty();
                        }
                     } else {
                        actors[l].blocked = true;
                     }
                  }
               }
            }

            // This counts once per frame for each firing player actor.
            if (actors[k].isPlayer && actors[k].firing) {
               ++player.shotsFired;
            }
         }
      }

      if (player.burstPending) {
         if (player.alertX != 0) {
            // Each of the 7 rounds takes the first free particle (life <= 0), and setting l to 500
            // ends the search. A burst therefore spawns at most 7 particles. Even slots spawn at
            // alertX + 4096, and odd slots alternate between +2048 and -2048 by round.
            for(int burst = 0; burst < 7; ++burst) {
               for(int l = 0; l < 500; ++l) {
                  if (particles[l].life <= 0) {
                     if ((l & 1) == 0) {
                        spawnParticle(l, 2, player.alertX + 4096, player.alertY);
                     } else if ((burst & 1) == 0) {
                        spawnParticle(l, 2, player.alertX + 4096 + 2048, player.alertY);
                     } else {
                        spawnParticle(l, 2, player.alertX + 4096 - 2048, player.alertY);
                     }

                     l = 500;
                  }
               }
            }
         }

         player.burstPending = false;
      }

      for(int l = 0; l < 500; ++l) {
         updateParticle(l);
      }

      // Live layers rise by 3 per time unit and expire when their life runs out.
      for(int l = 0; l < 10; ++l) {
         if (layers[l].life > 0) {
            layers[l].life -= frameDelta;
            layers[l].y -= 3 * frameDelta;
         }
      }

      updateBoard();
      // levelEndPending latches while the board is stunned. fillEnemyGaps then runs exactly once,
      // on the first frame after the stun ends.
      if (player.stunTimer > 0) {
         player.levelEndPending = true;
      }

      if (player.stunTimer <= 0 && player.levelEndPending) {
         player.levelEndPending = false;
         fillEnemyGaps();
      }

      // The label lets the actor scan leave the block early, which skips the end countdown while
      // any actor is still firing.
      endCheck: {
         if (player.endTimer > 0) {
            // The end countdown is frozen while a menu is open or the shield is up.
            if (!inMenu && player.shieldTimer <= 0) {
               player.endTimer -= frameDelta;
            }

            // In hard mode, the first pass shows the notice and restarts the countdown at 1750,
            // and stats follow at 1500. Otherwise stats appear at 1750.
            if (player.hardMode) {
               if (player.endTimer > 0 && !noticeShown) {
                  StringBuffer msg = new StringBuffer();
                  msg.append(stringTable[205]);
                  String text = msg.toString();
                  showMessage(text, 1235, true);
                  noticeShown = true;
                  player.endTimer = 1750;
               }

               if (player.endTimer <= 1500 && !statsShown) {
                  showStats();
                  statsShown = true;
               }
            } else if (player.endTimer <= 1750 && !statsShown) {
               showStats();
               statsShown = true;
            }

            if (player.endTimer <= 0) {
               player.endTimer = 0;
               finishLevel();
            }
         } else if (player.waveTimer <= 0) {
            for(int l = 0; l < 50; ++l) {
               if (actors[l].firing) {
                  break endCheck;
               }
            }

            setEffectA(4);
            if (player.endTimer <= 0) {
               player.endTimer = 2000;
               deleteSaveRecord();
            }
         }
      }

      checkBossReady();
      checkUnlocks();
      if (mode == 181) {
         updateBonusLevel();
      }

      boosting = false;
   }

   private static void updateBonusLevel() {
      // The bounds check turns this into a no-op past the last threshold. At most one threshold,
      // and so one free shot, is passed per call.
      if (player.bonusIndex >= 0 && player.bonusIndex < bonusThresholds.length) {
         int i = bonusThresholds[player.bonusIndex];
         if (player.score + player.pendingPoints > i) {
            ++player.bonusIndex;
            ++player.freeShots;
         }
      }
   }

   private static void onTileCleared(int index) {
      tiles[index].selected = false;
      ++player.level;
      player.ticksSinceHit = 0;

      // Every tile of kind below 5 is emptied and marked, and each releases its zone 3 and 4
      // spawns.
      for(int i = 0; i < 30; ++i) {
         if (tiles[i].kind < 5) {
            spawnFromZone(i, 3);
            spawnFromZone(i, 4);
            tiles[i].kind = 9;
            if (mode == 181 && tiles[i].selected) {
               tiles[index].selected = false;
               ++player.level;
            }

            tiles[i].dropped = false;
            tiles[i].marked = true;
            tiles[i].selected = false;
            resolveLinks();
         }
      }

      if (player.hardMode && player.level > 5) {
         player.bossTimer = 2000;
         // The large stun value keeps the board from refilling and banking points. The return
         // skips the normal level-up handling below.
         player.stunTimer = 2048000;
         return;
      }

      player.scoreChanged = true;
      player.stunTimer = 300;
      flagBytes[4] = player.level;
      if (player.level >= 5 || player.hardMode && player.level >= 3) {
         allowRetry = false;
      }

      // Above level 40 the boss starts, except when deviceType is 8, which finishLevel sets.
      if (player.level > 40 && deviceType != 8) {
         nextShotTimer = 500;
         bossActive = true;
         // Bit 2 of flagBytes[13] chooses between checking unlocks and ending the run with a hint.
         if ((flagBytes[13] & 2) == 0) {
            checkUnlocks();
         } else if (player.level > 40 && deviceType != 8) {
            showHint();
            player.endTimer = 2000;
            flagBytes[4] = 0;
            deleteSaveRecord();
         }
      }

      // Vibration and the alert fire only if the shield was not already up. The shield is then
      // always refreshed to 4000.
      if (player.level <= 40) {
         if (player.shieldTimer <= 0) {
            vibrate(100);
            if (player.jumpTimer <= 0) {
               player.effectId = 211;
               player.alertX = 8192;
            }
         }

         player.shieldTimer = 4000;
      }

      loadSettings();
   }

   private static void finishLevel() {
      deleteSaveRecord();
      // Mode 190 records no ranking. The other modes map to ranking tables 3, 0, 1 and 2.
      if (mode != 190) {
         int type = 0;
         switch (mode) {
            case 181:
               type = 3;
               break;
            case 187:
               type = 0;
               break;
            case 188:
               type = 1;
               break;
            case 189:
               type = 2;
         }

         int score = player.score;
         // Rankings are reloaded only when the cached table is for another type or nothing is
         // loaded.
         if (itemOffsetD != type || iconIdRow == null) {
            loadRankings(type);
         }

         int rank = -1;

         // The score takes the first of the 10 entries it strictly beats, so a tie does not place.
         for(int i = 0; i < 10; ++i) {
            if (score > iconIdRow[i]) {
               rank = i;
               break;
            }
         }

         if (rank != -1) {
            initScene();
            String name = promptText(stringTable[25], "", 22, 8);
            if (mode == 181) {
               // In mode 181 the recorded level is capped at 40.
               int v = player.level > 40 ? 40 : player.level;
               insertScore(type, name, player.score, v, player.rank, null);
            } else {
               insertScore(type, name, player.score, player.maxCombo, player.rank, null);
            }
         }
      }

      // Setting deviceType to 8 stops the level-40 boss trigger in onTileCleared.
      deviceType = 8;
   }
}
