import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Part of the game screen class. It covers saving and restoring progress,
// the boss readiness check, and the drawing routines for the cursor, bottom bar, background,
// border tiles, pillars, HUD and scenery row. Members used here but declared elsewhere:
//   private static byte[] loadRecord(String name)
//   private static void saveRecord(String name, byte[] data)
//   private static void drawSprite(int id, int x, int y, int anchor, int flip)
//   private static void drawClippedFrame(int id, int x, int y, int anchor, int w, int h, int cx, int cy)
//   private static void playSound(int id, int x, int y)
//   private static void vibrate(int ms)
//   private static void setLevel2(int value)
//   private static int getRowSpacing()
//   private static int getRowHeight()
//   private static int absValue(int v)
//   private static int approxDistance(int dx, int dy)
//   private static int getFrameWidth(int id)
//   private static int getFrameHeight(int id)
//   private static int nextRandom()
//   private static int getLevelFrameA()
//   private static int getLevelFrameB()
//   private static int getLevelFrameC()
//   private static int getLevelFrameD()
//   private static int getLevelFrameE()
//   private static int getLevelFrameF()
//   private static int getLevelFrameG()
//   private static int getLevelColor()
//   private static int getLevelBackground()
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int screenWidth;
    private static int screenHeight;
    private static int actorCount;
    private static int frameDelta;
    private static int freeCount;
    private static int dragMode;
    private static int dragOriginX;
    private static int dragStartX;
    private static byte[] flagBytes;
    private static short[] commandTable;
    private static int pointerX;
    private static int pointerY;
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBytesOut;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream saveReader;
    private static boolean inGame;
    private static boolean fadeIn;
    private static boolean menuOpen;
    private static int aimX;
    private static int aimY;
    private static int ammo;
    private static int hudY2;
    private static int frameTimer;
    private static int stepCounter;
    private static int menuIndex;
    private static int menuOffset;
    private static int keyState;
    private static int lastKeyCode;
    private static int idleTimer;
    private static int[] spriteTable;
    private static boolean inMenu;
    private static String titleText;
    private static String messageText;
    private static String promptText;
    private static String statusText;
    private static int[] colorTable;
    private static boolean buttonsVisible;
    private static int[] paletteTable;
    private static int[] rowOffsets;
    private static int bulletSpeed;
    private static boolean allowRetry;
    private static boolean hasBackground;
    private static PlayerState player;
    private static int cellX;
    private static int cellY;
    private static int chordCount;
    private static boolean aiming;
    private static int particleCount;
    private static int particleIndex;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int boardBottom;
    private static int buttonX2;
    private static int buttonY2;
    private static int marginY;
    private static int cursorRow;
    private static int fogDepth;
    private static boolean compactLayout;
    private static int[] decorX;
    private static int[] decorY;
    private static int[] decorSprite;
    private static int[] decorSpeed;
    private static int moodCue;
    private static int blinkTimer;
    private static boolean doubleBlink;
    private static int dxSmooth;
    private static int dySmooth;
    private static int cstpos;
    private static int cstpos2;
    private static int barX;
    private static int barY;
    private static int amplitude2;
    private static int effectA;
    private static int effectB;
    private static int effectC;
    private static int effectTimer;
    private static int scrollOffset;
    private static int moodLevel;
    private static Tile[] tiles;
    private static Actor[] actors;

    /**
     * Needs tiles 6, 25 and 27 active, plus 8 and 29 unless allowRetry. Returns true whenever they
     * are, even when the reward below is skipped; mode 200 keeps the reward from repeating on
     * every call while it is set.
     */
    private static boolean checkBossReady() {
        if (!tiles[6].active) return false;
        if (!tiles[8].active && !allowRetry) return false;
        if (!tiles[25].active) return false;
        if (!tiles[27].active) return false;
        if (!tiles[29].active && !allowRetry) return false;
        if (player.respawnTimer <= 0 && player.mode != 200) {
            vibrate(100);
            player.score = player.score + 25;
            if (player.health <= 0) {
                player.respawnTimer = 3000;
                player.mode = 200;
                player.flags = 8192;
            }
            setEffectA(5);
            setEffectC(2);
        }
        return true;
    }

    private static void drawCursor() {
        // Only cells x -2..2, y -1..2 get a cursor, and none while spawnDelay is positive; with
        // allowRetry, columns 1 and 2 are hidden as well.
        if (cellY >= -1 && cellY <= 2 && cellX >= -2 && cellX <= 2 && player.spawnDelay <= 0) {
            if (allowRetry && cellX > 0) {
                return;
            }
            int colX = cellX * getRowSpacing();
            int rowY = (cellY + 1) * getRowHeight();
            int left = colX - (getRowSpacing() >> 1);
            int x = left + (boardOffsetX + cursorRow);
            int y = rowY + (boardOffsetY + marginY);
            // even columns sit half a cell lower
            if ((cellX & 1) == 0) {
                // The + binds tighter than >>, so this is (cell + 2) >> 1: 30 px in landscape, 36
                // in portrait.
                y += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int centerX = x + (getRowSpacing() >> 1);
            int centerY = y + (getRowHeight() >> 1);
            int px = pointerX;
            int py = pointerY;
            if (px != -1 && py != -1 && aiming) {
                // Distance from (particleIndex, particleCount) to the pointer, passed in 16.16
                // fixed point and shifted back to pixels.
                int distance = approxDistance(absValue(px - particleIndex) << 16, absValue(py - particleCount) << 16) >> 16;
                // Threshold is the cell size times 4096 / 3500: (58 << 12) / 3500 = 67 in
                // landscape, 81 in portrait. With no pointer (-1), chordCount keeps its last
                // value.
                if (distance > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500) {
                    chordCount = -1;
                } else {
                    chordCount = 1;
                }
            }
            int flip = 0;
            // The cursor is flipped when the player's aimSide matches the side picked above.
            if (player.aimSide == chordCount) {
                flip = 4;
            }
            drawSprite(1208, centerX, centerY, 3, flip);
        }
    }

    private static void saveGame() {
        // Nothing is saved while buttonsVisible is set; checkSaveVersion clears it when
        // flagBytes[14] is 1.
        if (buttonsVisible) return;
        try {
            saveBytesOut = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBytesOut);
            // The same int opens the header and, at 204, closes it; loadSavedGame skips both
            // without checking them. The record is 105 bytes: 2 ints, 7 player ints, 2 bytes, 2
            // booleans, the count byte, the closing int, then 3 bytes for each of tiles 5 to 24.
            // loadSavedGame must read the fields in exactly this order.
            saveWriter.writeInt(1401102);
            saveWriter.writeInt(bulletSpeed);
            saveWriter.writeInt(player.ammoCount);
            saveWriter.writeInt(player.keys);
            saveWriter.writeInt(player.coins);
            saveWriter.writeInt(player.gems);
            saveWriter.writeInt(player.energy);
            saveWriter.writeInt(player.shots);
            saveWriter.writeInt(player.bonus);
            saveWriter.writeByte(player.weaponSlot);
            saveWriter.writeByte(player.worldIndex);
            saveWriter.writeBoolean(player.gravityFlip);
            saveWriter.writeBoolean(allowRetry);
            // Starts from the byte value of bonusCount and adds every live, collected actor among
            // the first 50; only the top end is capped, at 14.
            byte count = (byte)player.bonusCount;
            for (int i = 0; i < 50; i++) {
                if (actors[i].alive && actors[i].collected) count++;
            }
            if (count > 14) count = 14;
            saveWriter.writeByte(count);
            saveWriter.writeInt(1401102);
            for (int i = 5; i < 25; i++) {
                saveWriter.writeByte(tiles[i].kind);
                saveWriter.writeByte(tiles[i].subCol);
                saveWriter.writeBoolean(tiles[i].locked);
            }
        } catch (Exception e) {
        }
        // If writing threw, the bytes written so far are still stored as the save.
        byte[] data = saveBytesOut.toByteArray();
        saveBytesOut = null;
        saveWriter = null;
        saveRecord("droplitzSavegame", data);
    }

    private static void checkSaveVersion() {
        byte v = flagBytes[15];
        byte v1 = (byte)(v + 1);
        // In byte arithmetic (v + 1) & 1 is zero only for odd v, including -1 and 127 after
        // wrapping, so the check below runs only when flagBytes[15] is odd.
        byte and = (byte)(v1 & 1);
        if (and != 0) {
            return;
        }
        byte[] record = loadRecord("droplitzSavegame");
        if (record == null) return;

        int valid = 0;
        try {
            loadBuffer = new ByteArrayInputStream(record);
            saveReader = new DataInputStream(loadBuffer);
            saveReader.readInt();
            // This is the second int of the record, the slot saveGame fills from bulletSpeed. Only
            // 181 and 187 to 190 let the method go on; any other value returns at the valid check.
            // If reading throws, valid stays 0 and the method goes on as for an accepted value.
            int ver = saveReader.readInt();
            switch (ver) {
                default:
                    valid = 1;
                    break;
                case 181:
                case 187:
                case 188:
                case 189:
                case 190:
                    break;
            }
            loadBuffer = null;
            saveReader = null;
        } catch (Exception e) {
        }

        if (valid == 1) return;
        commandTable[2854] = 0;

        if (flagBytes[14] == 1) {
            buttonsVisible = false;
            hasBackground = true;
            menuOpen = true;
        }
    }

    private static boolean loadSavedGame() {
        byte[] data = loadRecord("droplitzSavegame");
        if (data == null) {
            return false;
        }
        try {
            loadBuffer = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadBuffer);
            saveReader.readInt();
            bulletSpeed = saveReader.readInt();
            player.ammoCount = saveReader.readInt();
            player.keys = saveReader.readInt();
            player.coins = saveReader.readInt();
            player.gems = saveReader.readInt();
            player.energy = saveReader.readInt();
            player.shots = saveReader.readInt();
            player.bonus = saveReader.readInt();
            player.weaponSlot = saveReader.readByte();
            player.worldIndex = saveReader.readByte();
            player.gravityFlip = saveReader.readBoolean();
            allowRetry = saveReader.readBoolean();
            // Java % keeps the sign: worldIndex 1 and 7 both give 0, 6 gives 5, and 0 would give
            // -1.
            setLevel2((player.worldIndex - 1) % 6);
            player.bonusCount = saveReader.readByte();
            player.bonusStart = player.bonusCount;
            saveReader.readInt();
            for (int i = 5; i < 25; i++) {
                tiles[i].kind = saveReader.readByte();
                tiles[i].subCol = saveReader.readByte();
                // col and row are not in the record, so the sound uses the tile's current
                // position; it plays before locked is read.
                if (tiles[i].kind == 9) playSound(i, tiles[i].col, tiles[i].row);
                tiles[i].locked = saveReader.readBoolean();
                // Each kind spans 18 sprite frames, 6 sub-columns of 3; kind 2 with subCol 1 gives
                // 36 + 3 = 39.
                tiles[i].spriteBase = tiles[i].kind * 6 * 3;
                tiles[i].spriteBase += tiles[i].subCol * 3;
                tiles[i].timer = 100;
            }
            loadBuffer = null;
            saveReader = null;
        } catch (Exception e) {
        }
        // Loading consumes the save: the record is deleted whether the read succeeded or threw
        // partway, and the method returns false on every path. A read that throws leaves the
        // fields already assigned above in place.
        deleteSaveRecord();
        return false;
    }

    private static void deleteSaveRecord() {
        String name = "droplitzSavegame";
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        // Set to 2 even when the store was missing and the delete threw; checkSaveVersion sets the
        // same slot to 0.
        commandTable[2854] = 2;
    }

    private static void drawMenuButtons() {
        if (inMenu) return;
        // 25 px in from the left and bottom; both frames share the point.
        buttonX2 = 25;
        buttonY2 = screenHeight - 25;
        drawSprite(70, buttonX2, buttonY2, 3, 0);
        drawSprite(71, buttonX2, buttonY2, 3, 0);
    }

    private static void drawBottomBar() {
        // Compact layouts centre on x 160 of a 320 px area, others on the screen centre.
        int v = compactLayout ? 160 : screenWidth >> 1;
        int baseY = screenHeight;

        if (compactLayout) {
            // This reduces to (screenHeight >> 1) + 322 - 38 - (58 + 2) * 9 / 4 in landscape; in
            // portrait at height 480 it gives 240 + 386 - 47 - 162 = 417. drawBackground and
            // drawPillars repeat the same expression, so change them together.
            int y = baseY - (screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47)
                    - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2)));
            if (allowRetry) {
                drawSprite(getLevelFrameB(), v, y, 40, 4);
                drawSprite(getLevelFrameB(), v, y, 36, 0);
                return;
            }
            drawSprite(getLevelFrameA(), v, y, 40, 4);
            int clipWidth = screenWidth > screenHeight ? 160 : 192;
            // Keeps the right half inside x 320: with v at 160, landscape 160 + 160 fits, while
            // portrait 160 + 192 overshoots by 32, so 160 px are drawn.
            if (v + (screenWidth > screenHeight ? 160 : 192) > 320) {
                clipWidth = (screenWidth > screenHeight ? 160 : 192) - (v + (screenWidth > screenHeight ? 160 : 192) - 320);
            }
            drawClippedFrame(getLevelFrameA(), v, y, 36, clipWidth, screenWidth > screenHeight ? 322 : 386, 0, 0);
            return;
        }
        if (allowRetry) {
            drawSprite(getLevelFrameB(), v, baseY, 40, 4);
            drawSprite(getLevelFrameB(), v, baseY, 36, 0);
            return;
        }
        drawSprite(getLevelFrameA(), v, baseY, 40, 4);
        drawSprite(getLevelFrameA(), v, baseY, 36, 0);
    }

    private static void drawBackground() {
        int barBottom = screenHeight
                - (screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47)
                        - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2)));
        int barTop = barBottom - (screenWidth > screenHeight ? 322 : 386);
        graphics.setColor(getLevelColor());
        // Strip height is 322 / 40 + 11 = 19 in landscape, 386 / 40 + 11 = 20 in portrait.
        graphics.fillRect(0, barTop - 10, 320, (screenWidth > screenHeight ? 322 : 386) / 40 + 11);
        int halfWidth = screenWidth > screenHeight ? 160 : 192;
        if (allowRetry) {
            halfWidth = screenWidth > screenHeight ? 110 : 131;
        }
        // Tiles step half a tile, 16 or 17 px, outward from 160 - halfWidth. The do loops always
        // draw at least one column and one row, and each column ends with a tile at or above y 0.
        int tileX = 160 - halfWidth;
        int column = 0;
        do {
            int row = 0;
            int tileY;
            do {
                tileY = screenHeight - (screenWidth > screenHeight ? 32 : 35) * (row + 1);
                if ((column & 1) == 0) {
                    tileY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                }
                drawSprite(getLevelFrameC(), tileX, tileY, 3, 0);
                // The mirror copy is drawn only when tileX is greater than 17.
                if (320 - tileX + 17 < 320) {
                    drawSprite(getLevelFrameC(), 320 - tileX, tileY, 3, 0);
                }
                row++;
            } while (tileY > 0);
            tileX -= (screenWidth > screenHeight ? 32 : 35) >> 1;
            column++;
        } while (tileX > 0);
        int innerX = 160 - halfWidth;
        int innerColumn = 0;
        do {
            int row = 0;
            int tileY;
            do {
                tileY = screenHeight - (screenWidth > screenHeight ? 32 : 35) * (row + 1);
                if ((innerColumn & 1) == 0) {
                    tileY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                }
                // leave the board area free
                if (tileY < boardOffsetY - 36 || tileY > boardBottom + 24) {
                    drawSprite(getLevelFrameC(), innerX, tileY, 3, 0);
                    // Mirrored about x 160; the copy is dropped once innerX is 0 or less.
                    int mirroredX = 160 + (160 - innerX);
                    if (mirroredX < 320) {
                        drawSprite(getLevelFrameC(), mirroredX, tileY, 3, 0);
                    }
                }
                row++;
            } while (tileY > 0);
            innerX += (screenWidth > screenHeight ? 32 : 35) >> 1;
            innerColumn++;
        } while (innerX <= 160);
        int edgeColor;
        switch (fogDepth) {
            case 1:
                edgeColor = 46005;
                break;
            case 2:
                edgeColor = 43776;
                break;
            case 3:
                edgeColor = 16777215;
                break;
            case 4:
                edgeColor = 4043850;
                break;
            case 5:
                edgeColor = 16777215;
                break;
            default:
                edgeColor = 54528;
                break;
        }
        graphics.setColor(edgeColor);
        // A 4 px divider at x 320: 1 px in the fogDepth edge colour, 2 px of level background, 1
        // px black.
        graphics.fillRect(320, 0, 1, screenHeight);
        graphics.setColor(getLevelBackground());
        graphics.fillRect(321, 0, 2, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(323, 0, 1, screenHeight);
    }

    private static void drawBorderTiles() {
        int halfWidth = screenWidth > screenHeight ? 160 : 192;
        if (allowRetry) {
            halfWidth = screenWidth > screenHeight ? 110 : 131;
        }
        int edgeX;
        // Runs only when the screen is wider than 2 * halfWidth; width 400 in landscape gives
        // edgeX 40. The step is frame D's width, which must be positive or the loop never ends.
        if ((edgeX = (screenWidth >> 1) - halfWidth) > 0) {
            do {
                drawSprite(getLevelFrameD(), edgeX, screenHeight - (screenWidth > screenHeight ? 322 : 386), 24, 0);
                drawSprite(getLevelFrameD(), screenWidth - edgeX - 1, screenHeight - (screenWidth > screenHeight ? 322 : 386), 20, 0);
            } while ((edgeX -= getFrameWidth(getLevelFrameD())) > 0);
            int tileX = (screenWidth >> 1) - halfWidth - 8;
            int column = 0;
            do {
                for (int row = 0; row < 11; row++) {
                    int tileY = screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 32 : 35) * row
                            + ((screenWidth > screenHeight ? 32 : 35) >> 1);
                    // Odd columns are shifted here, the opposite parity from drawBackground.
                    if ((column & 1) == 1) {
                        tileY += (screenWidth > screenHeight ? 32 : 35) >> 1;
                    }
                    drawSprite(getLevelFrameC(), tileX, tileY, 3, 0);
                    drawSprite(getLevelFrameC(), screenWidth - tileX, tileY, 3, 0);
                }
                tileX -= (screenWidth > screenHeight ? 32 : 35) >> 1;
                column++;
            } while (tileX > 0);
        }
    }

    private static void drawPillars() {
        // (58 << 12) / 13198 = 18 px in landscape, (70 << 12) / 13198 = 21 in portrait; each side
        // adds a quarter, 4 or 5 px.
        int pillarWidth = ((screenWidth > screenHeight ? 58 : 70) << 12) / 13198;
        int leftEdge = pillarWidth >> 2;
        int rightEdge = pillarWidth >> 2;
        int top = screenHeight - 5;
        if (compactLayout) {
            // In the compact layout this puts top 5 px above the bar y used in drawBottomBar.
            top -= screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47)
                    - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2));
        }
        int innerTop = top - 2;
        int pillarX = tiles[20].col * getRowSpacing() + boardOffsetX;
        graphics.setColor(getLevelBackground());
        graphics.fillRect(pillarX - (pillarWidth >> 1) - leftEdge, top, pillarWidth + leftEdge + rightEdge, screenHeight - top);
        graphics.setColor(0);
        // The black core starts 2 px higher than the outer frame, so it shows above it.
        graphics.fillRect(pillarX - (pillarWidth >> 1), innerTop, pillarWidth, screenHeight - innerTop);
        int secondX = tiles[22].col * getRowSpacing() + boardOffsetX;
        graphics.setColor(getLevelBackground());
        graphics.fillRect(secondX - (pillarWidth >> 1) - leftEdge, top, pillarWidth + leftEdge + rightEdge, screenHeight - top);
        graphics.setColor(0);
        graphics.fillRect(secondX - (pillarWidth >> 1), innerTop, pillarWidth, screenHeight - innerTop);
        // With allowRetry only the pillars under tiles 20 and 22 are drawn.
        if (!allowRetry) {
            int thirdX = tiles[24].col * getRowSpacing() + boardOffsetX;
            graphics.setColor(getLevelBackground());
            graphics.fillRect(thirdX - (pillarWidth >> 1) - leftEdge, top, pillarWidth + leftEdge + rightEdge, screenHeight - top);
            graphics.setColor(0);
            graphics.fillRect(thirdX - (pillarWidth >> 1), innerTop, pillarWidth, screenHeight - innerTop);
        }
    }

    /**
     * Each effect setter restarts effectTimer at 2000.
     */
    private static void setEffectA(int v) {
        effectTimer = 2000;
        effectA = v;
    }

    private static void setEffectB(int v) {
        effectTimer = 2000;
        effectB = v;
    }

    private static void setEffectC(int v) {
        effectTimer = 2000;
        effectC = v;
    }

    private static void drawHud() {
        int mood = 1;
        // Respawning outranks a streak over 3, which outranks any streak. moodCue is set only when
        // the mood changes, and never for mood 1.
        if (player.respawnTimer > 0) {
            mood = 4;
            if (moodLevel != 4) {
                moodCue = 20;
            }
        } else if (player.comboStreak > 3) {
            mood = 3;
            if (moodLevel != 3) {
                moodCue = 19;
            }
        } else if (player.comboStreak > 0) {
            mood = 2;
            if (moodLevel != 2) {
                moodCue = 18;
            }
        }
        moodLevel = mood;
        drawSprite(28, barX, barY, 3, 0);
        int eyes = 1;
        int pupils = 3;
        // While health is positive these setters run every frame, so effectTimer stays at 2000.
        if (player.health > 0) {
            setEffectA(5);
            setEffectB(1);
            setEffectC(2);
            pupils = 4;
        }
        // eyes closed while blinking
        if (blinkTimer < 150 && effectA != 3) {
            eyes = 2;
            pupils = 0;
            // A new choice is made on every frame below 150, so the last such frame decides
            // whether a second closure follows between 250 and 400.
            if ((nextRandom() & 1) == 0) {
                doubleBlink = true;
            } else {
                doubleBlink = false;
            }
        }
        if (doubleBlink && blinkTimer > 250 && blinkTimer < 400) {
            eyes = 2;
            pupils = 0;
        }
        switch (effectC) {
            case 1:
                // Offsets carry 13 fractional bits, so scrollOffset 16384 moves by 2 px. The mouth
                // moves up by that amount while the eyes move down.
                drawSprite(31, barX, barY + amplitude2 - (scrollOffset >> 13), 17, 0);
                break;
            case 2:
                drawSprite(1048, barX, barY - (scrollOffset >> 13), 17, 0);
                drawSprite(1050, barX, barY - (scrollOffset >> 13), 3, 0);
                break;
            case 3:
                drawSprite(1049, barX, barY - (scrollOffset >> 13), 17, 0);
                break;
            default:
                break;
        }
        if (eyes == 1) {
            if (effectA == 3) {
                drawSprite(1046, barX - 18, (scrollOffset >> 13) + barY - 18, 3, 0);
            } else {
                drawSprite(29, barX - 18, (scrollOffset >> 13) + barY - 18, 3, 0);
            }
            if (effectA == 3) {
                drawSprite(1046, barX + 18, (scrollOffset >> 13) + barY - 18, 3, 4);
            } else {
                drawSprite(29, barX + 18, (scrollOffset >> 13) + barY - 18, 3, 4);
            }
        } else {
            drawSprite(1046, barX - 18, (scrollOffset >> 13) + barY - 18, 3, 0);
            drawSprite(1046, barX + 18, (scrollOffset >> 13) + barY - 18, 3, 4);
        }
        if (pupils == 3) {
            if (effectA != 3) {
                drawSprite(30, barX - 18 + (dxSmooth >> 13), (scrollOffset >> 13) + barY - 18 + (dySmooth >> 13), 3, 0);
            }
            if (effectA != 3) {
                drawSprite(30, barX + 18 + (cstpos >> 13), (scrollOffset >> 13) + barY - 18 + (cstpos2 >> 13), 3, 0);
            }
        } else if (pupils == 4) {
            if (effectA != 3) {
                drawSprite(1047, barX - 18 + (dxSmooth >> 13), (scrollOffset >> 13) + barY - 18 + (dySmooth >> 13), 3, 0);
            }
            drawSprite(1047, barX + 18 + (cstpos >> 13), (scrollOffset >> 13) + barY - 18 + (cstpos2 >> 13), 3, 0);
        }
    }

    private static void drawPowerupRow() {
        int sceneryY = screenHeight / 14;
        // x is a fraction of screenWidth in 1/8192 steps: 6042 gives 236 px at width 320, and 8000
        // gives 312.
        int sceneryX = 6042;
        int scenery;
        switch (fogDepth) {
            case 1:
                scenery = 1282;
                break;
            case 2:
                scenery = 1318;
                break;
            case 3:
                scenery = 1270;
                break;
            case 4:
                scenery = 1306;
                break;
            case 5:
                scenery = 1294;
                break;
            default:
                scenery = 1258;
                break;
        }
        int deferredX = 0;
        int deferredY = 0;
        if (compactLayout) {
            sceneryX = 8000;
            if (scenery == 1258) {
                sceneryY += screenHeight >> 3;
            } else if (scenery == 1282) {
                sceneryY += screenHeight >> 1;
            } else {
                sceneryY = screenHeight - getFrameHeight(scenery);
            }
            if (scenery == 1318) {
                // Converts a pixel position 142 px right of the centred 320 px area's right edge
                // into that fraction; at width 320 it comes back as 461 px, one lost to
                // truncation.
                sceneryX = ((screenWidth - (screenWidth - 320 >> 1) + 142) << 13) / screenWidth;
            }
        } else if (scenery == 1318) {
            sceneryX = (((screenWidth >> 1) + 142) << 13) / screenWidth;
            sceneryY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - 111;
        } else if (scenery != 1258) {
            sceneryY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - getFrameHeight(scenery);
        }
        if (scenery == 1306) {
            int tileLimit = screenHeight;
            if (!compactLayout) {
                tileLimit = screenHeight - (screenWidth > screenHeight ? 322 : 386);
            }
            int tileX = 0;
            int tileY = 0;
            while (true) {
                drawSprite(scenery, tileX, tileY, 20, 0);
                // Tiles of 333 by 83 from the top left; a full first row is always drawn, even
                // when tileLimit is not positive.
                tileX += 333;
                if (tileX >= screenWidth) {
                    tileX = 0;
                    tileY += 83;
                    if (tileY >= tileLimit) {
                        break;
                    }
                }
            }
        } else if (fogDepth != 5 && fogDepth != 2) {
            drawSprite(scenery, sceneryX * screenWidth >> 13, sceneryY, 24, 0);
        } else {
            // drawn after the decorations
            deferredX = sceneryX;
            deferredY = sceneryY;
        }
        // Only slot 3 is compared, so a level change is detected through frame E alone.
        if (decorSprite[3] != getLevelFrameE()) {
            decorSprite[0] = getLevelFrameG();
            decorSprite[1] = getLevelFrameF();
            decorSprite[2] = getLevelFrameF();
            decorSprite[3] = getLevelFrameE();
        }
        for (int i = 0; i < 4; i++) {
            // decorX uses 32768 per screen width; on wrapping it restarts at 40960, a quarter
            // width past the right edge.
            int x = decorX[i] * screenWidth >> 15;
            int y;
            if (compactLayout) {
                if (decorSprite[i] != 1284 && decorSprite[i] != 1272) {
                    // After a wrap decorY is 0..255: compact maps it over the full height,
                    // otherwise it lands in a band starting at a quarter of the height and about
                    // 3% of it tall.
                    y = decorY[i] * screenHeight >> 8;
                } else {
                    // Frames 1284 and 1272 are placed half their height above the bottom edge
                    // instead.
                    y = screenHeight - (getFrameHeight(decorSprite[i]) >> 1);
                }
            } else if (decorSprite[i] != 1284 && decorSprite[i] != 1272) {
                y = screenHeight / 4 + (decorY[i] * screenHeight >> 13);
            } else {
                y = screenHeight - (screenWidth > screenHeight ? 322 : 386) - (getFrameHeight(decorSprite[i]) >> 1);
            }
            drawSprite(decorSprite[i], x, y, 3, 0);
            // Decorations stop moving only when inMenu and buttonsVisible are both set.
            if (!inMenu || !buttonsVisible) {
                decorX[i] -= frameDelta * decorSpeed[i];
                // wrap around to the right with a new height
                if (decorX[i] < -32768) {
                    decorX[i] = (8192 << 2) + 8192;
                    decorY[i] = nextRandom() & 0xff;
                }
            }
        }
        // Same fogDepth test as the deferral above, so deferredX and deferredY are always set when
        // this runs.
        if (fogDepth == 5 || fogDepth == 2) {
            drawSprite(scenery, deferredX * screenWidth >> 13, deferredY, 24, 0);
        }
    }
}
