import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int frameCounter;
    private static int cursor;
    private static boolean isPaused;
    // PNG chunk type tags
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] bufferA = new byte[1277890];
    private static int bitPosition;
    private static int lineSpacing;
    private static int bitCount;
    private static byte[] bufferB = new byte[1277890];
    private static int selectedIndex;
    private static int bufferOffset;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static byte[] chunkData;
    private static int frameDelay2 = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int activeNode2 = -1;
    private static int focusedId = -1;
    private static int clipX;
    private static int clipY;
    private static int animFrame3;
    private static int frameDelta;
    private static boolean gameOver;
    private static int frameDelay;
    private static byte[] flagBytes;
    private static boolean gameOver2;
    private static boolean dirty;
    private static String[] stringTable = new String[250];
    private static boolean dirty4;
    private static Graphics graphics2;
    private static boolean inGame;
    private static boolean fadeIn;
    private static int animFrameD;
    private static int dragDistance;
    private static int dragTicks;
    private static int focusId;
    private static int effectCount;
    private static int activeNode;
    private static int[] iconIdRow;
    private static boolean inMenu;
    private static String titleText;
    private static String apiKey;
    private static String hintText3;
    private static String buildTag;
    private static int[] backgroundColor;
    private static boolean buttonsVisible;
    private static short[] sineTable;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyVx;
    private static int[] cellSizes;
    private static int[] bulletDx;
    private static int bulletSpeed;
    private static boolean allowRetry;
    private static PlayerState player;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int particleSpeed;
    private static int emitterX;
    private static int emitterY;
    private static int emitterRate;
    private static int bombButtonX;
    private static int bombButtonY;
    private static int bombCooldown;
    private static int marginY;
    private static int cursorRow;
    private static int progressPercent;
    private static int fogDepth;
    private static boolean compactLayout;
    private static boolean isHighlighted;
    private static Tile[] tiles;
    private static int[] effectX;
    private static int[] neighbors;
    private static int cellSize;
    private static int activeTile;
    private static int effectMax;
    private static int[] effectTimer;
    private static Bullet[] particles;

    private static void layoutButtons() {
        int iconId = 47;
        if (player.mode == 1) {
            iconId = 48;
        }
        // bottomY leaves 322 pixels in landscape and 386 in portrait.
        int bottomY = screenHeight - (screenWidth > screenHeight ? 322 : 386);
        if (compactLayout) {
            // In compact layout, both coordinates come from width / 18, and the second is reduced
            // by 23 and clamped at 0. Width 360 gives 340 and 0.
            emitterY = screenWidth - (screenWidth / 9 << 1) / 4;
            if ((emitterRate = (screenWidth / 9 << 1) / 4 - 23) < 0) {
                emitterRate = 0;
            }
        } else {
            emitterY = screenWidth - screenWidth / 9;
            emitterRate = bottomY - screenWidth / 32;
        }
        drawSprite(iconId, emitterY, emitterRate, 17, 0);
        int iconId2 = 44;
        if (player.jammed) {
            iconId2 = 43;
        } else if (player.ammo > 0 && !buttonsVisible) {
            iconId2 = 42;
        }
        // The plain icon is swapped only when not stunned, not in mode 187 and not in retry. A
        // shield picks 46 over 45.
        if (iconId2 == 44 && player.stunTimer <= 0 && bulletSpeed != 187 && !allowRetry) {
            if (player.shield > 0) {
                iconId2 = 46;
            } else {
                iconId2 = 45;
            }
            // While flagBytes[5] is 0 outside the menu, message 1235 is shown with
            // stringTable[208] and the highlight is set.
            if (flagBytes[5] == 0 && !inMenu) {
                StringBuffer sb;
                (sb = new StringBuffer()).append(stringTable[208]);
                String text = sb.toString();
                String text2 = text;
                boolean flag = true;
                int msgId = 1235;
                String text3 = text;
                showMessageDialog(text, msgId, flag, false);
                isHighlighted = true;
            }
        }
        if (compactLayout) {
            particleSpeed = (screenWidth / 9 << 1) / 4;
            if ((emitterX = (screenWidth / 9 << 1) / 4 - 23) < 0) {
                emitterX = 0;
            }
        } else {
            particleSpeed = screenWidth / 9;
            emitterX = bottomY - screenWidth / 32;
        }
        drawSprite(iconId2, particleSpeed, emitterX, 17, 0);
    }

    private static void drawHealthBar() {
        // bulletSpeed 190 hides this bar and both troop displays.
        if (bulletSpeed == 190) {
            return;
        }
        int rowY = screenWidth - (screenWidth >> 1) - screenWidth / 29 - (screenWidth / 29 >> 1);
        int offsetX = 0;
        int baseX = screenWidth >> 1;
        if (compactLayout) {
            offsetX = screenWidth / 29;
            rowY = screenWidth - 320 - screenWidth / 29 - (screenWidth / 29 >> 1);
            baseX = 320;
        }
        drawFramedBox(baseX + offsetX, 20, rowY, 80, 1);
        fillGradientRect(baseX + offsetX, 33, rowY - 3, 54, 12982784, 16089600, 16);
        int fontHeight = fontHeightFor(7);
        player.barLeft = baseX + screenWidth / 32 + offsetX;
        player.barTop = 60;
        player.textX = baseX + screenWidth / 32 + offsetX;
        player.textY = 60 + (screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1) >> 6);
        int dy;
        // If the font is taller than barTop, the bar and text move down until the text top sits
        // one pixel below the top edge. fontHeight 62 gives dy = -3 and barTop = 63.
        if ((dy = player.barTop - fontHeight) <= 0) {
            dy--;
            player.barTop -= dy;
            player.textY -= dy;
        }
        int barTop = player.barTop - 6;
        graphics2.setColor(12189697);
        graphics2.fillRect(player.barLeft, barTop, rowY - (screenWidth / 32 << 1), 6);
        int barLen = rowY - (screenWidth / 32 << 1) - 2;
        int percent = 0;
        // Mode 181 measures score between the thresholds bulletDx[level - 1] and bulletDx[level],
        // and level 40 is always full. Thresholds 100 and 250 with score 175 give 50%. A zero
        // range is treated as 1.
        if (bulletSpeed == 181) {
            int prevScore = 0;
            if (player.level == 40) {
                percent = 100;
            } else {
                int maxScore = bulletDx[player.level];
                if (player.level > 0) {
                    prevScore = bulletDx[player.level - 1];
                }
                if (player.score > maxScore) {
                    percent = 100;
                } else {
                    int range;
                    if ((range = maxScore - prevScore) == 0) {
                        range = 1;
                    }
                    if ((percent = (player.score - prevScore) * 100 / range) > 100) {
                        percent = 100;
                    }
                }
            }
        } else if (player.score > player.targetScore) {
            percent = 100;
        } else if (player.targetScore == 0) {
            percent = 100;
        } else if ((percent = player.score * 100 / player.targetScore) > 100) {
            percent = 100;
        }
        // The shown percentage climbs one point per call toward percent and never drops here. It
        // holds still while buttons show.
        if (percent > progressPercent && !buttonsVisible) {
            progressPercent++;
        }
        int scaled;
        // barLen 100 at 50% gives a 50-pixel fill, and the knob is drawn at the fill's end.
        int fillWidth = (scaled = barLen * progressPercent) / 100;
        graphics2.setColor(16750848);
        graphics2.fillRect(player.barLeft + 1, barTop + 1, fillWidth, 4);
        graphics2.setColor(16711679);
        graphics2.fillArc(player.barLeft + 1 + fillWidth, barTop, 6, 6, 0, 360);
    }

    private static void drawTroopRow() {
        if (bulletSpeed == 190) {
            return;
        }
        int baseY = 110;
        int baseX = screenWidth >> 1;
        if (131 > screenHeight - (screenWidth > screenHeight ? 322 : 386)) {
            baseY = screenHeight - (screenWidth > screenHeight ? 322 : 386) - 21;
        }
        if (player.displayCount > player.targetCount) {
            // slideOffset runs between 0 and 172032 (21 << 13) and moves frameDelta << 9 per
            // frame. Each time it hits an end, displayCount moves one step toward targetCount.
            player.slideOffset -= frameDelta << 9;
            if (player.slideOffset <= 0) {
                player.slideOffset = 172032;
                player.displayCount--;
            }
        } else if (player.displayCount < player.targetCount) {
            player.slideOffset += frameDelta << 9;
            if (player.slideOffset >= 172032) {
                player.slideOffset = 172032;
                player.displayCount++;
            }
        }
        bombButtonX = baseX;
        bombButtonY = baseY;
        if (bombCooldown > 0) {
            bombCooldown -= frameDelta;
        }
        int offset;
        // Offsets alternate sides of centre, 21 pixels apart. Starting from 0 they run 0, -21, 21,
        // -42, 42; starting from -11 they run -11, 11, -32, 32.
        if ((player.displayCount & 1) == 0) {
            offset = 0;
        } else {
            offset = -11;
        }
        for (int troop = 0; troop < player.displayCount; troop++) {
            int startX = (screenWidth >> 1) + offset - 10;
            int x;
            if (offset >= 0) {
                // slideOffset >> 14 is 0..10, half a spacing. Right-side troops shift right by it
                // and left-side troops shift left, so the row opens or closes as the count
                // changes.
                x = startX + (player.slideOffset >> 13 >> 1);
            } else {
                x = startX - (player.slideOffset >> 13 >> 1);
                x += 21;
            }
            // While the row is shrinking, the first troop is left out.
            if (troop != 0 || player.displayCount <= player.targetCount) {
                if (bombCooldown > 0) {
                    int y0;
                    // For a short, abs(sine) >> 13 is 0..4. The bounce is phased 50 entries per
                    // troop over a 512-entry cycle and shrinks as bombCooldown counts down. A peak
                    // of 3 at cooldown 1000 lifts the sprite by 15.
                    int y = (y0 = bombButtonY) - (absValue(sineTable[(troop * 50 + animFrame3) % 512]) >> 13) * bombCooldown * 5 / 1000;
                    // The sprite choice flickers on bits of bombCooldown tested against the troop
                    // index.
                    if ((troop & bombCooldown >> 8) != 0) {
                        drawSprite(38, x, y, 20, 0);
                    } else if ((troop & bombCooldown >> 6) != 0 && (troop & 1) == 0) {
                        drawSprite(39, x, y, 20, 0);
                    } else {
                        drawSprite(39, x, y, 20, 4);
                    }
                } else {
                    int y0 = bombButtonY;
                    if (player.shakeTime > 0) {
                        // The shake uses the same wave at a quarter of the scale: shakeTime 4000
                        // with a peak of 3 lifts the sprite by 15.
                        y0 -= (absValue(sineTable[(troop * 50 + animFrame3) % 512]) >> 13) * player.shakeTime * 5 / 4000;
                    }
                    drawSprite(36, x, y0, 20, 0);
                }
            }
            if (troop < player.displayCount) {
                if (offset >= 0) {
                    offset = -(offset + 21);
                } else {
                    offset = -offset;
                }
            }
        }
    }

    private static void drawTroopColumn() {
        if (bulletSpeed == 190) {
            return;
        }
        int centerY = (screenHeight >> 1) + (screenHeight >> 2);
        int colX = screenWidth - (screenWidth - 320 >> 1) - 73;
        int shifted = 0;
        int cellX = 0;
        int cellY = 0;
        // displayCount moves one per call with no slide. shifted records a loss so that a particle
        // burst follows.
        if (player.displayCount > player.targetCount) {
            player.displayCount--;
            shifted = 1;
        } else if (player.displayCount < player.targetCount) {
            player.displayCount++;
        }
        bombButtonX = colX;
        bombButtonY = centerY;
        if (bombCooldown > 0) {
            bombCooldown -= frameDelta;
        }
        for (int slot = 0; slot < 14; slot++) {
            // The 14 slots fill from the end: with 5 troops, slots 9 to 13 are drawn.
            if (slot >= 14 - player.displayCount) {
                if (bombCooldown > 0) {
                    int y0;
                    int y = (y0 = bombButtonY) - (absValue(sineTable[(slot * 50 + animFrame3) % 512]) >> 13) * bombCooldown * 5 / 1000;
                    if ((slot & bombCooldown >> 8) != 0) {
                        drawSprite(38, colX, y, 20, 0);
                    } else if ((slot & bombCooldown >> 6) != 0 && (slot & 1) == 0) {
                        drawSprite(39, colX, y, 20, 0);
                    } else {
                        drawSprite(39, colX, y, 20, 4);
                    }
                } else {
                    int y0 = bombButtonY;
                    if (player.shakeTime > 0) {
                        y0 -= (absValue(sineTable[(slot * 50 + animFrame3) % 512]) >> 13) * player.shakeTime * 5 / 4000;
                    }
                    drawSprite(36, colX, y0, 20, 0);
                }
            }
            // cellX and cellY end on the last empty slot, or on slot 0 when every slot is full.
            // They are 13-bit screen fractions and mark where the burst appears.
            if (slot == 0 || slot < 14 - player.displayCount) {
                cellX = (colX + 10 << 13) / screenWidth;
                cellY = (bombButtonY + 10 << 13) / screenHeight;
            }
            colX += 21;
            // In compact layout, slots 7 onward wrap to a second line 21 pixels lower.
            if (compactLayout && slot == 6) {
                colX = screenWidth - (screenWidth - 320 >> 1) - 73;
                bombButtonY += 21;
                if (slot != 6 && slot < 14 - player.displayCount) {
                    cellX = (colX + 10 << 13) / screenWidth;
                    cellY = (bombButtonY + 10 << 13) / screenHeight;
                }
            }
        }
        if (shifted == 1) {
            // Seven particles are spawned, each in the first free one of 500 (life 0 or less).
            // When none is free, that particle is skipped.
            for (int slot = 0; slot < 7; slot++) {
                for (int pi = 0; pi < 500; pi++) {
                    if (particles[pi].life <= 0) {
                        spawnParticle(pi, 7, cellX, cellY);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Frame ids depend on fogDepth, with a separate set for landscape. Any depth outside 1..5 uses
     * the default.
     */
    private static int getLevelFrameA() {
        if (screenWidth > screenHeight) {
            switch (fogDepth) {
                case 1:
                    return 1287;
                case 2:
                    return 1323;
                case 3:
                    return 1275;
                case 4:
                    return 1311;
                case 5:
                    return 1299;
                default:
                    return 1263;
            }
        }
        switch (fogDepth) {
            case 1:
                return 1279;
            case 2:
                return 1315;
            case 3:
                return 1267;
            case 4:
                return 1303;
            case 5:
                return 1291;
            default:
                return 1255;
        }
    }

    private static int getLevelFrameB() {
        if (screenWidth > screenHeight) {
            switch (fogDepth) {
                case 1:
                    return 1288;
                case 2:
                    return 1324;
                case 3:
                    return 1276;
                case 4:
                    return 1312;
                case 5:
                    return 1300;
                default:
                    return 1264;
            }
        }
        switch (fogDepth) {
            case 1:
                return 1280;
            case 2:
                return 1316;
            case 3:
                return 1268;
            case 4:
                return 1304;
            case 5:
                return 1292;
            default:
                return 1256;
        }
    }

    private static int getLevelFrameC() {
        if (screenWidth > screenHeight) {
            switch (fogDepth) {
                case 1:
                    return 1290;
                case 2:
                    return 1326;
                case 3:
                    return 1278;
                case 4:
                    return 1314;
                case 5:
                    return 1302;
                default:
                    return 1262;
            }
        }
        switch (fogDepth) {
            case 1:
                return 1283;
            case 2:
                return 1319;
            case 3:
                return 1271;
            case 4:
                return 1307;
            case 5:
                return 1295;
            default:
                return 1262;
        }
    }

    private static int getLevelFrameD() {
        if (screenWidth > screenHeight) {
            switch (fogDepth) {
                case 1:
                    return 1289;
                case 2:
                    return 1325;
                case 3:
                    return 1277;
                case 4:
                    return 1313;
                case 5:
                    return 1301;
                default:
                    return 1265;
            }
        }
        switch (fogDepth) {
            case 1:
                return 1281;
            case 2:
                return 1317;
            case 3:
                return 1269;
            case 4:
                return 1305;
            case 5:
                return 1293;
            default:
                return 1257;
        }
    }

    /**
     * The same ids are used in both orientations.
     */
    private static int getLevelFrameE() {
        switch (fogDepth) {
            case 1:
                return 1284;
            case 2:
                return 1320;
            case 3:
                return 1272;
            case 4:
                return 1308;
            case 5:
                return 1296;
            default:
                return 1261;
        }
    }

    private static int getLevelFrameF() {
        switch (fogDepth) {
            case 1:
                return 1285;
            case 2:
                return 1321;
            case 3:
                return 1273;
            case 4:
                return 1309;
            case 5:
                return 1297;
            default:
                return 1260;
        }
    }

    private static int getLevelFrameG() {
        switch (fogDepth) {
            case 1:
                return 1286;
            case 2:
                return 1322;
            case 3:
                return 1274;
            case 4:
                return 1310;
            case 5:
                return 1298;
            default:
                return 1259;
        }
    }

    private static int getLevelColor() {
        switch (fogDepth) {
            case 1:
                return 29116;
            case 2:
                return 6305811;
            case 3:
                return 16576033;
            case 4:
                return 37445;
            case 5:
                return 43776;
            default:
                return 43776;
        }
    }

    private static int getLevelBackground() {
        switch (fogDepth) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return 16777215;
            default:
                return 65280;
        }
    }

    private static int getLevelAccent() {
        switch (fogDepth) {
            case 1:
                return 255;
            case 2:
                return 65535;
            case 3:
                return 65535;
            case 4:
                return 2301728;
            case 5:
                return 65535;
            default:
                return 29629;
        }
    }

    private static int getLevelHighlight() {
        switch (fogDepth) {
            case 1:
                return 65535;
            case 2:
                return 65535;
            case 3:
                return 65535;
            case 4:
                return 29116;
            case 5:
                return 65535;
            default:
                return 60652;
        }
    }

    private static void setLevel2(int level) {
        // Asking for the current level does nothing, so its frames are not reloaded.
        if (level == fogDepth) {
            return;
        }
        // clearLevel must run first: it unloads every group and resets fogDepth to -1, which the
        // next line overwrites.
        clearLevel();
        fogDepth = level;
        switch (level) {
            case 1:
                loadFrameGroup(5);
                return;
            case 2:
                loadFrameGroup(8);
                return;
            case 3:
                loadFrameGroup(4);
                return;
            case 4:
                loadFrameGroup(7);
                return;
            case 5:
                loadFrameGroup(6);
                return;
            default:
                loadFrameGroup(3);
                return;
        }
    }

    private static void clearLevel() {
        // -1 means no frame group is loaded.
        if (fogDepth == -1) {
            return;
        }
        unloadFrameGroup(4);
        unloadFrameGroup(5);
        unloadFrameGroup(6);
        unloadFrameGroup(7);
        unloadFrameGroup(8);
        unloadFrameGroup(3);
        fogDepth = -1;
    }

    /**
     * The row height scaled by 4096 / 4569: 70 gives 62 and 58 gives 51.
     */
    private static int getRowSpacing() {
        return ((screenWidth > screenHeight ? 58 : 70) << 12) / 4569;
    }

    /**
     * 72 in portrait and 60 in landscape.
     */
    private static int getRowHeight() {
        return (screenWidth > screenHeight ? 58 : 70) + 2;
    }

    private static void initSprite(int index, byte col, byte row) {
        tiles[index].row = row;
        tiles[index].col = col;
        tiles[index].fallSpeed = -2048;
        // yPos is fixed point with 10 fraction bits, on a scale where 8192 is one screen height.
        // Column 2 gives (8192 + 1024) << 10, so the tile starts 1.125 screens above its slot, and
        // columns further right start higher.
        tiles[index].yPos = 8192 + (col << 9) << 10;
        tiles[index].revealed = false;
        tiles[index].frame = 0;
        tiles[index].spawnTime = 0;
        tiles[index].wait = 0;
        tiles[index].flipped = false;
        tiles[index].targeted = false;
        tiles[index].variant = 0;
        tiles[index].landed = false;
        tiles[index].burst = 0;
        tiles[index].isBoss = false;
        tiles[index].inLine = false;
        tiles[index].hurt = false;
        tiles[index].dying = false;
        tiles[index].armored = false;
        // Row -2 and row 3 tiles return before the random pick, so their variant stays 0. Odd
        // columns in row -2 become kind 8, already at rest with no fall.
        if (row == -2) {
            if ((col & 1) == 1) {
                tiles[index].kind = 8;
                tiles[index].spawnTime = player.elapsed >> cellSize;
                // spawnTime uses the old cellSize. After the toggle cellSize is 0 or 1, so
                // successive odd-column tiles alternate between the full elapsed time and half of
                // it.
                cellSize = ++cellSize & 1;
                tiles[index].fallSpeed = 0;
                tiles[index].yPos = 0;
                return;
            }
            tiles[index].kind = 6;
            return;
        }
        if (row == 3) {
            if ((col & 1) == 1) {
                tiles[index].kind = 6;
                return;
            }
            tiles[index].kind = 7;
            return;
        }
        Tile tile = tiles[index];
        // weighted pick of the tile kind from a 10-bit random roll
        int roll = nextRandom() & 0x3ff;
        byte kind = 0;
        // effectX[0..4] are weights taken off the roll in turn. With 400 and 300 as the first two
        // weights, a roll of 500 passes the first (500 - 400 = 100) and lands in kind 1. A roll
        // beyond the sum of all five leaves kind 0.
        for (byte t = 0; t < 5; t++) {
            if (roll < effectX[t]) {
                kind = t;
                break;
            }
            roll -= effectX[t];
        }
        tile.kind = kind;
        tiles[index].variant = nextRandom() % 6;
        int owner;
        // neighbors holds six entries per tile, with -1 for none. A tile whose first neighbour is
        // kind 8 is kept at variant 0.
        if ((owner = neighbors[index * 6]) != -1 && tiles[owner].kind == 8) {
            tiles[index].variant = 0;
        }
        // Each kind has 6 variants of 3 frames, so 18 frames per kind. Kind 2, variant 4 starts at
        // 36 + 12 = 48.
        tiles[index].animBase = tiles[index].kind * 6 * 3;
        tiles[index].animBase += tiles[index].variant * 3;
        tiles[index].speed = 100;
    }

    // Landscape layouts use the frames 78 entries further on.
    private static void drawFrame(int id, int x, int y, int scale, int flags) {
        if (screenWidth > screenHeight) {
            drawSprite(id + 78, x, y, 3, flags);
            return;
        }
        drawSprite(id, x, y, 3, flags);
    }

    private static void drawSprites() {
        if (player.finished) {
            return;
        }
        for (int i = 0; i < tiles.length; i++) {
            int rowX = tiles[i].col * getRowSpacing();
            int rowBase;
            // Rows are one row height apart, starting half a row down. Even columns drop a further
            // half row, so neighbouring columns interlock.
            int yPos = (rowBase = (tiles[i].row + 1) * getRowHeight()) + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            if ((tiles[i].col & 1) == 0) {
                yPos += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int ty;
            int tyScaled;
            // yPos >> 10 is scaled so that 8192 equals screenHeight, then taken off the resting
            // position. The tile sits in its slot only when yPos is 0.
            int yBase = yPos - (tyScaled = (ty = tiles[i].yPos >> 10) * screenHeight) / 8192;
            int sx = rowX + (boardOffsetX + cursorRow);
            int sy = yBase + (boardOffsetY + marginY);
            // screenX and screenY are stored as 13-bit fractions of the screen size, where 8192 is
            // the full width or height. A negative Y is clamped to the top edge.
            tiles[i].screenX = (sx << 13) / screenWidth;
            tiles[i].screenY = (sy << 13) / screenHeight;
            if (tiles[i].screenY < 0) {
                tiles[i].screenY = 0;
            }
            // A tile is drawn only when all of these hold: no shake or freeze, unless its kind is
            // 5 or above; not in retry unless col is 0 or less; kind below 5, or kind 8 with
            // hasBonus; and kind 8 only once it is more than half a row below the top.
            if ((player.shakeTime <= 0 && player.freezeTime <= 0 || tiles[i].kind >= 5) && (!allowRetry || tiles[i].col <= 0)
                    && (tiles[i].kind < 5 || player.hasBonus && tiles[i].kind == 8)
                    && (tiles[i].kind != 8 || sy > (screenWidth > screenHeight ? 58 : 70) + 2 >> 1)) {
                int drawY = sy;
                int drawX = sx;
                int idx = i;
                // The glow sweeps diagonal bands. Tiles whose col + row matches glowTime / 128
                // modulo 7 light up, and the band moves every 128 units. The 128 - (...) keeps the
                // left side of % non-negative while col + row is at most 124.
                if (player.glowTime > 0 && player.glowTime / 128 % 7 == (128 - (tiles[idx].col + 2 + (tiles[idx].row + 2))) % 7) {
                    drawFrame(1055, drawX, drawY, 3, 0);
                } else if (tiles[idx].targeted && (tiles[idx].speed == 100 && !player.cloaked || tiles[idx].kind == 8)) {
                    if (tiles[idx].armored) {
                        drawFrame(1056, drawX, drawY, 3, 0);
                    } else {
                        drawFrame(1052, drawX, drawY, 3, 0);
                    }
                } else if (idx != activeTile && idx != effectMax) {
                    if (!buttonsVisible && (bulletSpeed == 187 || allowRetry || player.armed || player.shield > 0) && player.cooldown <= 0 && tiles[idx].inLine
                            && !player.cloaked && player.ammo == 0) {
                        if (tiles[idx].armored) {
                            drawFrame(1055, drawX, drawY, 3, 0);
                        } else {
                            drawFrame(1054, drawX, drawY, 3, 0);
                        }
                    } else if (tiles[idx].armored) {
                        drawFrame(1055, drawX, drawY, 3, 0);
                    } else {
                        drawFrame(1051, drawX, drawY, 3, 0);
                    }
                } else if (tiles[idx].armored) {
                    drawFrame(1055, drawX, drawY, 3, 0);
                } else {
                    drawFrame(1054, drawX, drawY, 3, 0);
                }
                int y2 = sy;
                int x2 = sx;
                int idx2 = i;
                int anim = tiles[idx2].animBase;
                int speedStep = tiles[idx2].speed * 3 / 100;
                if (tiles[idx2].kind == 8) {
                    // ticks is 10-bit fixed point: spawnTime * 6 / elapsed, with 1024 per step.
                    // With spawnTime equal to elapsed, ticks = 6144 + 3072 = 9216, which gives
                    // step 9 % 6 = 3, frame base 63 and speed 0.
                    int ticks = (tiles[idx2].spawnTime * 6 << 10) / player.elapsed;
                    if (player.elapsed <= 2000 || tiles[idx2].wait > 0) {
                        ticks = 0;
                    }
                    // Early in a round (elapsed 2000 or less), while waiting, or when targeted,
                    // the count sits at exactly three steps.
                    ticks += 3072;
                    if (tiles[idx2].targeted) {
                        ticks = 3072;
                    }
                    int step = (ticks >> 10) % 6;
                    // The low 10 bits set speed 0..93, which picks the frame within the group.
                    tiles[idx2].speed = (ticks & 0x3ff) / 11;
                    tiles[idx2].animBase = 54;
                    tiles[idx2].animBase += step * 3;
                    anim = tiles[idx2].animBase;
                    speedStep = tiles[idx2].speed * 3 / 100;
                }
                // speedStep is 0..3 from speed 0..100. 3 occurs only at speed 100 and wraps to the
                // group's first frame. Speed 70 gives 2.
                if (speedStep == 3) {
                    speedStep = 0;
                }
                int frame;
                // Reverse play steps backwards and wraps inside the kind's 18-frame block. Kind 1
                // with anim 18 and step 2 gives 16, which wraps to 34.
                if (tiles[idx2].reverse) {
                    frame = anim - speedStep;
                    if (frame < tiles[idx2].kind * 6 * 3) {
                        frame += 18;
                    }
                } else {
                    frame = anim + speedStep;
                }
                // effectTimer holds (sprite id, draw flags) pairs per frame
                int lookup = frame << 1;
                int spriteId = effectTimer[lookup];
                int spriteArg = effectTimer[lookup + 1];
                // Targeted tiles at full speed use the sprite 31 ids further on.
                if (tiles[idx2].targeted && tiles[idx2].speed == 100 && !player.cloaked) {
                    spriteId += 31;
                }
                // An id of -1 in the table draws nothing for this frame.
                if (spriteId != -1) {
                    // While buttons show, tiles draw one shared frame. Hurt tiles are the
                    // exception, unless the player is dead or stunned.
                    if (buttonsVisible && (!tiles[idx2].hurt || player.dead || player.stunTimer > 0)) {
                        drawFrame(1053, x2, y2, 3, 0);
                    } else {
                        drawFrame(spriteId, x2, y2, 3, spriteArg);
                    }
                }
            }
        }
    }
}
