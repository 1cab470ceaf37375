import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int lineSpacing;
    private static int clipY;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int counter;
    private static byte[] imageBuffer = new byte[1277890];
    private static int boardOffset = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int renderPass;
    private static int animFrame3;
    private static int frameDelta;
    private static int scrollY;
    private static int zoomLevel;
    private static byte[] flagBytes;
    private static short[] commandTable;
    private static int entityCount;
    private static int fontIndex;
    private static int inputIndex;
    private static String[] stringTable = new String[250];
    private static int stringCount = 0;
    private static Graphics graphics2;
    private static DataInputStream dataStream;
    private static boolean isRunning;
    private static boolean soundOn;
    private static boolean isPaused;
    private static int lastKey;
    private static int queueLength;
    private static int tickCount;
    private static int updateCount;
    private static int viewMode;
    private static int waitTimer;
    private static int optionIndex;
    private static int extraLives;
    private static String statusText;
    private static boolean inMenu;
    private static String inputText;
    private static int displayTimer;
    private static boolean buttonsVisible;
    private static short[] sineTable;
    private static int[] scoreTable;
    private static int bulletSpeed;
    private static boolean bulletFired;
    private static boolean allowRetry;
    private static int nextShotTimer;
    private static boolean bossActive;
    private static boolean exitRequested;
    private static int deviceType;
    private static boolean hasBackground;
    private static Player player;
    private static int aimX;
    private static int aimY;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int hudY2;
    private static int emitterAngle;
    private static int gravityPull;
    private static int marginY;
    private static int cursorRow;
    private static int cursorCol;
    private static int colCount;
    private static boolean compactLayout;
    private static boolean isHighlighted;
    private static int frameTimer;
    private static int dxSmooth;
    private static int dySmooth;
    private static int dxSmooth2;
    private static int dySmooth2;
    private static int barX;
    private static int barY;
    private static int amplitude;
    private static int amplitude2;
    private static int effectA;
    private static int effectB;
    private static int effectC;
    private static int deathTimer;
    private static int scrollOffset;
    private static Tile[] tiles;
    private static int[] neighbors;
    private static Actor[] actors;
    private static Bullet[] particles;
    private static int stageIndex;

    private static boolean update() {
        // While stunned, cooldown is pinned at 2000 every frame, so it only starts counting down
        // once the stun ends.
        if (player.stunTimer > 0) {
            player.stunTimer -= frameDelta;
            player.cooldown = 2000;
        }

        if (exitRequested) {
            exitRequested = false;
            stopAllSounds();
            playSound(5, 200, 0);
        }

        selectLayout();

        if (displayTimer > 0) {
            displayTimer -= frameDelta;
        }

        if (player.cooldown > 0) {
            // Immune zeroes cooldown, then the subtraction below leaves it negative, so it is not
            // above 0 next frame.
            if (player.immune) {
                player.cooldown = 0;
            }
            player.cooldown -= frameDelta;
        }

        if (player.graceTimer > 0) {
            player.graceTimer -= frameDelta;
        }

        // Per-frame flags are cleared before updateEntity runs, so they hold only this frame's
        // results.
        player.dropCount = 0;
        player.lastHit = 0;

        for (int i = 0; i < 30; i++) {
            tiles[i].pulse = 0;
            tiles[i].sparked = false;
        }

        // Phase order: 0 spawns for one frame and goes to 2. Phase 2 waits until no tile is over
        // the energy limit. Phases 3 to 6 each last 1000 ms of phaseTimer, and 7 ends the level.
        // Phase 8 keeps particles moving and makes update return false unless a menu is open.
        switch (deviceType) {
            case 0:
                player.spawning = true;
                deviceType = 2;
                break;

            case 2:
                player.hitFlag = false;
                for (int i = 0; i < 30; i++) {
                    tiles[i].moveX = 0;
                    tiles[i].moveY = 0;
                    updateEntity(i);

                    // The threshold scales with frame time: at frameDelta 20, energy >> 10 must
                    // exceed 5120. Any tile over it re-arms stunTimer, which holds this phase
                    // until the tiles settle.
                    if (absValue(tiles[i].energy >> 10) > 256 * frameDelta) {
                        player.stunTimer = 300;
                    }
                }
                player.spawning = false;
                if (player.stunTimer <= 0 && !hasBackground && !inMenu) {
                    deviceType = 3;
                    if (buttonsVisible) {
                        playSound(5, 200, 0);
                        deviceType = 5; // Skip directly to state 5
                        // With phaseTimer at 0, the next frame advances straight on to 6.
                        player.phaseTimer = 0;
                        stageIndex = 0;
                        showMessageDialog(stringTable[217], 1234, true, false);
                        commandTable[2914] = 0;
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                player.hitFlag = false;
                for (int i = 0; i < 30; i++) {
                    updateEntity(i);
                }

                // phaseTimer is frozen while a menu is open, so phases don't run out behind it.
                if (player.phaseTimer <= 0) {
                    deviceType++;
                    player.phaseTimer = 1000;
                    if (deviceType == 7) {
                        playSound(5, 200, 0);
                    }
                } else if (!inMenu) {
                    player.phaseTimer -= frameDelta;
                }

                checkUnlocks();
                break;

            case 7:
                processEndOfLevel();
                break;

            case 8:
                if (bossActive) {
                    for (int i = 0; i < 500; i++) {
                        updateParticle(i);
                    }
                }
                if (!inMenu) {
                    return false;
                }
                break;
        }

        if (isHighlighted) {
            flagBytes[5] = 1;
            loadSettings();
            isHighlighted = false;
        }

        // Layout and effects are skipped only when a menu is open with buttons visible.
        if (!inMenu || !buttonsVisible) {
            if (screenWidth > screenHeight) {
                compactLayout = true;
            } else {
                compactLayout = false;
            }

            // cursorCol grows 4 per ms, so this intro wobble lasts 128 ms of frame time before
            // settling to 0.
            if (cursorCol < 512) {
                cursorCol += frameDelta << 2;
                marginY = sineTable[(170 + cursorCol) % 512] >> 14;
                cursorRow = marginY >> 1;
            } else {
                marginY = 0;
                cursorRow = 0;
            }

            if (compactLayout) {
                if (bulletSpeed == 190) {
                    barY = screenHeight >> 2;
                } else {
                    barY = screenHeight >> 1;
                }
                // >> binds looser than -, so this is screenWidth - ((screenWidth - 320) >> 1);
                // e.g. 640 gives 480.
                barX = screenWidth - (screenWidth - 320 >> 1);
                boardOffsetX = 160;
                if (allowRetry) {
                    boardOffsetX += getRowSpacing();
                }
                // Half the board height: (58 + 2) * 9 >> 2 = 135 in landscape, (70 + 2) * 9 >> 2 =
                // 162 in portrait.
                boardOffsetY = (screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
                hudY2 = (screenHeight >> 1) + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
            } else {
                barY = 50;
                if (bulletSpeed == 190) {
                    barX = screenWidth >> 1;
                } else {
                    barX = screenWidth / 29 + 50;
                }
                boardOffsetX = screenWidth >> 1;
                if (allowRetry) {
                    boardOffsetX += getRowSpacing();
                }
                // Works out to screenHeight - 284 in landscape and screenHeight - 339 in portrait.
                boardOffsetY = (screenHeight - (screenWidth > screenHeight ? 322 : 386)) + (screenWidth > screenHeight ? 38 : 47);
                // The two terms cancel, so hudY2 equals screenHeight.
                hudY2 = (screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1)) + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1);
            }

            amplitude = 9;
            amplitude2 = 9;

            switch (effectB) {
                case 1:
                    // absValue keeps the bob upward only; animFrame3 >> 1 runs it at half speed.
                    barY -= absValue(sineTable[(animFrame3 >> 1) % 512] * (amplitude << 1)) >> 14;
                    break;
                case 2:
                    barX += sineTable[animFrame3 % 512] * amplitude >> 14;
                    break;
            }

            // Guards the eases below against division by zero when no time has passed.
            int safeDelta = frameDelta != 0 ? frameDelta : 1;

            if (player.mode == 0) {
                // Moves 1/frameDelta of the remaining gap, so at frameDelta 1 it snaps. Integer
                // division stops it short once the gap is under frameDelta.
                scrollOffset += (294912 - scrollOffset) / safeDelta;
            } else {
                scrollOffset += (0 - scrollOffset) / safeDelta;
            }

            int tX1 = 0, tY1 = 0, tX2 = 0, tY2 = 0;

            switch (effectA) {
                case 0:
                    tX1 = 0; tY1 = 0; tX2 = 0; tY2 = 0;
                    break;
                case 1: {
                    int baseX = aimX * getRowSpacing();
                    int baseY = (aimY + 1) * getRowHeight();
                    // Half a cell width: (58 << 12) / 4569 = 51, >> 1 = 25 in landscape; 70 gives
                    // 62, >> 1 = 31 in portrait.
                    int cx = baseX - ((((screenWidth > screenHeight ? 58 : 70) << 12) / 4569) >> 1);
                    int cy = baseY;
                    int finalX = cx + (boardOffsetX + cursorRow);
                    int finalY = cy + boardOffsetY + marginY;
                    // Even columns sit half a cell lower: 30 px in landscape, 36 in portrait.
                    if ((aimX & 1) == 0) {
                        finalY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                    }
                    int px1 = finalX + (getRowSpacing() >> 1);
                    int py1 = finalY + (getRowHeight() >> 1);
                    // Parsed as (barX + 100) >> 1.
                    int px2 = barX + 100 >> 1;
                    int py2 = barY + 100 >> 1;
                    int dx = px1 - px2;
                    int dy = py1 - py2;
                    // Distance is taken in 16.16 fixed point and shifted back. dx and dy are then
                    // scaled to a length of amplitude and moved to << 13.
                    int dist = approxDistance(dx << 16, dy << 16) >> 16;
                    dx = (dx * amplitude) / dist;
                    dy = (dy * amplitude) / dist;
                    tX1 = dx << 13;
                    tY1 = dy << 13;
                    tX2 = dx << 13;
                    tY2 = dy << 13;
                    break;
                }
                case 2:
                    // Sine wave based offsets
                    tX1 = (sineTable[32] * amplitude) >> 14;
                    tY1 = (sineTable[160] * amplitude) >> 14;
                    tX1 = tX1 << 13;
                    tY1 = tY1 << 13;
                    tX2 = (sineTable[288] * amplitude) >> 14;
                    tY2 = (sineTable[416] * amplitude) >> 14;
                    tX2 = tX2 << 13;
                    tY2 = tY2 << 13;
                    break;
                case 3:
                    tX1 = 0; tY1 = 0; tX2 = 0; tY2 = 0;
                    break;
                case 4: {
                    int v1x = (sineTable[animFrame3 % 512] * amplitude) >> 14;
                    int v1y = (sineTable[(animFrame3 + 128) % 512] * amplitude) >> 14;
                    tX1 = v1x << 13;
                    tY1 = v1y << 13;
                    tX2 = -v1x << 13;
                    tY2 = -v1y << 13;
                    break;
                }
                case 5: {
                    int v1x = (sineTable[animFrame3 % 512] * amplitude) >> 14;
                    int v1y = (sineTable[(animFrame3 + 128) % 512] * amplitude) >> 14;
                    tX1 = v1x << 13;
                    tY1 = v1y << 13;
                    int v2x = (sineTable[(animFrame3 + 128) % 512] * amplitude) >> 14;
                    int v2y = (sineTable[(animFrame3 + 256) % 512] * amplitude) >> 14;
                    tX2 = -v2x << 13;
                    tY2 = -v2y << 13;
                    break;
                }
                case 6:
                    if ((animFrame3 & 0x80) == ((animFrame3 + 300) & 0x200)) {
                        tX1 = amplitude << 13;
                        tX2 = -amplitude << 13;
                    } else {
                        tX1 = -amplitude << 13;
                        tX2 = amplitude << 13;
                    }
                    if ((animFrame3 & 0x400) != 0) {
                        tX1 = tX2;
                    } else {
                        tX2 = tX1;
                    }
                    break;
            }

            // Below 3 ms the offsets snap. Otherwise smoothDiv is frameDelta / 3, e.g. 10 at 30
            // ms, so each frame closes a tenth of the gap.
            int smoothDiv = frameDelta < 3 ? 1 : frameDelta / 3;
            dxSmooth += (tX1 - dxSmooth) / smoothDiv;
            dySmooth += (tY1 - dySmooth) / smoothDiv;
            dxSmooth2 += (tX2 - dxSmooth2) / smoothDiv;
            dySmooth2 += (tY2 - dySmooth2) / smoothDiv;

            if (deathTimer > 0) {
                deathTimer -= frameDelta;
            } else {
                // Once deathTimer runs out, the effects fall back to these defaults every frame.
                effectA = 1;
                effectB = 0;
                effectC = 1;
            }

            frameTimer += frameDelta;
            // Wraps to 0 once past 2000; the remainder is dropped, not carried.
            if (frameTimer > 2000) {
                frameTimer = 0;
            }
        }

        if (bulletSpeed == 181 && bossActive) {
            spawnBullets();
        }

        return true;
    }

    private static void spawnBullets() {
        nextShotTimer -= frameDelta;
        if (nextShotTimer <= 0) {
            // Adding 500 instead of resetting keeps the remainder, so the 500 ms cadence holds
            // across uneven frames. At most one particle is spawned per call.
            nextShotTimer += 500;
            // Takes the highest free slot (life <= 0); if all 500 are busy, the shot is skipped.
            for (int i = 499; i >= 0; i--) {
                if (particles[i].life <= 0) {
                    spawnParticle(i, 10, 4096, 8192);
                    break;
                }
            }
        }
        // Each of zones 25, 27 and 29 gets an independent 1-in-4 chance per frame.
        if ((nextRandom() & 3) == 0) {
            spawnFromZone(25, 9);
        }
        if ((nextRandom() & 3) == 0) {
            spawnFromZone(27, 9);
        }
        if ((nextRandom() & 3) == 0) {
            spawnFromZone(29, 9);
        }
    }

    private static void resolveLinks() {
        for (int enemy = 0; enemy < 50; enemy++) {
            if (!actors[enemy].alive) {
                continue;
            }
            boolean shouldDestroy = false;

            int self = enemy;
            int nearestIdx = -1;
            // Search radius is 60 px in landscape and 72 in portrait; only tiles 5 to 24 are
            // candidates.
            int bestDist = (screenWidth > screenHeight ? 58 : 70) + 2;
            for (int t = 5; t < 25; t++) {
                int tileX = tiles[t].x;
                int tileY = tiles[t].y;
                int dist = approxDistance(tileX - actors[self].x << 16, tileY - actors[self].y << 16) >> 16;
                if (dist < bestDist) {
                    bestDist = dist;
                    nearestIdx = t;
                }
            }

            int nearest = nearestIdx;
            // nearestIdx stays -1 when nothing is in range. The energy limit matches the one in
            // update.
            if (nearestIdx > 0 && (tiles[nearest].kind == 9 || absValue(tiles[nearest].energy >> 10) > 256 * frameDelta)) {
                shouldDestroy = true;
            }

            if (!shouldDestroy && (tiles[actors[enemy].tileA].kind == 9 || tiles[actors[enemy].tileB].kind == 9)) {
                // Size as a share of screen width in 1/8192 units.
                int size = (getRowSpacing() << 13) / screenWidth;
                int ax1 = tiles[actors[enemy].tileA].x - (size >> 1);
                int ay1 = tiles[actors[enemy].tileA].y - (size >> 1);
                int bx1 = tiles[actors[enemy].tileB].x - (size >> 1);
                int by1 = tiles[actors[enemy].tileB].y - (size >> 1);

                // Only the tile the actor is closer to decides; a kind-9 tile on the far side
                // alone does not destroy it.
                if (approxDistance(actors[enemy].x - ax1 << 16, actors[enemy].y - ay1 << 16) >> 16
                        < approxDistance(actors[enemy].x - bx1 << 16, actors[enemy].y - by1 << 16) >> 16) {
                    if (tiles[actors[enemy].tileA].kind == 9) {
                        shouldDestroy = true;
                    }
                } else if (tiles[actors[enemy].tileB].kind == 9) {
                    shouldDestroy = true;
                }
            }

            if (shouldDestroy) {
                spawnActorEffect(enemy, 1);
                addPenalty();
                actors[enemy].alive = false;
                // Big actors score 2, others 1; killCount rises by one either way.
                if (actors[enemy].big) {
                    player.killCount++;
                    player.score += 2;
                    addPopup(actors[enemy].x, actors[enemy].y, 2);
                } else {
                    player.killCount++;
                    player.score++;
                    addPopup(actors[enemy].x, actors[enemy].y, 1);
                }
            }
        }
    }

    private static void fillEnemyGaps() {
        if (player.stunTimer <= 0) {
            for (int i = 0; i < 30; i++) {
                tiles[i].linked = false;
            }

            boolean reachable = false;

            int slot;
            // Tries slot 3 first when flipped, else slot 1. The other slot is tried only when
            // allowRetry is off.
            if (player.flipped && !allowRetry) {
                slot = 3;
            } else {
                slot = 1;
            }
            if (slot == 3 && allowRetry) {
                return;
            }

            reachable = canReach(slot, 3);
            if (!reachable && !allowRetry) {
                if (player.flipped) {
                    slot = 1;
                } else {
                    slot = 3;
                }
                reachable = canReach(slot, 3);
            }

            if (!reachable) {
                // Scans for the first tile of kind 3 that reaches out in direction 3, then 4, then
                // 2. The assignments inside the condition keep the result, so the loop stops on
                // the found slot. If nothing is found, slot ends at 30 with reachable false, and
                // the linked flag is never written with that index.
                for (slot = 0; slot < 30
                        && (tiles[slot].kind != 3 || !(reachable = canReach(slot, 3)) && !(reachable = canReach(slot, 4)) && !(reachable = canReach(slot, 2))); slot++) {
                }
            }

            if (reachable) {
                tiles[slot].linked = true;
            }

            if (!reachable) {
                // The banner and shake start only once; repeated failures don't restart them.
                if (player.messageId != 199) {
                    player.bannerTimer = 3000;
                    player.messageId = 199;
                    player.shakeAmount = 8192;
                }

                // Only extends a lockTimer that is already running.
                if (player.lockTimer > 0) {
                    player.lockTimer = 7000;
                }

                for (int i = 0; i < 30; i++) {
                    // Every tile below kind 5 turns into kind 9, and resolveLinks runs after each
                    // one so actors next to it are destroyed.
                    if (tiles[i].kind < 5) {
                        spawnFromZone(i, 3);
                        spawnFromZone(i, 4);

                        tiles[i].kind = 9;
                        if (bulletSpeed == 181 && tiles[i].bombed) {
                            resetActor(i);
                        }

                        tiles[i].open = false;
                        tiles[i].ready = true;
                        resolveLinks();
                    }
                }

                player.gameOver = true;
                player.stunTimer = 300;
            }
        }
    }

    private static boolean canReach(int startSlot, int targetSlot) {
        // neighbors holds 6 entries per slot, one per direction 0..5; -1 means no neighbour that
        // way.
        int nextSlot = neighbors[startSlot * 6 + targetSlot];
        if (nextSlot == -1) {
            return false;
        }

        // Only directions 2, 3 and 4 are followed; 0, 1 and 5 always fail, even when a neighbour
        // exists.
        if (targetSlot == 0 || targetSlot == 1 || targetSlot == 5) {
            return false;
        }

        if (allowRetry && (tiles[nextSlot].guard > 0 || tiles[startSlot].guard > 0)) {
            return false;
        }

        // Kind 0 passes straight on. Kind 1 tries the same direction, then ±1, then ±2. Kinds 2
        // and 4 must turn by one. Kind 7 ends the path only when heading 3, and kind 3 ends it in
        // any direction. linked is set on each tile of a successful path as the recursion unwinds.
        switch (tiles[nextSlot].kind) {
            case 0:
                if (canReach(nextSlot, targetSlot)) {
                    tiles[startSlot].linked = true;
                    return true;
                }
                break;
            case 1:
                if (canReach(nextSlot, wrap6(targetSlot))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrap6(targetSlot + 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrap6(targetSlot - 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrap6(targetSlot + 2))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrap6(targetSlot - 2))) {
                    tiles[startSlot].linked = true;
                    return true;
                }
                break;
            case 7:
                if (targetSlot == 3) {
                    tiles[startSlot].linked = true;
                    tiles[nextSlot].linked = true;
                    return true;
                }
                break;
            case 2:
            case 4:
                if (canReach(nextSlot, wrap6(targetSlot + 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrap6(targetSlot - 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                }
                break;
            case 3:
                tiles[startSlot].linked = true;
                tiles[nextSlot].linked = true;
                return true;
        }

        return false;
    }

    private static void drawHud(int rowY, boolean force) {
        int rowHeight = fontHeightFor(5);
        if (inMenu) {
            player.bannerTimer = 0;
            player.pulseTimer = 0;
            player.sparkTimer = 0;
            player.flashTimer = 0;
            player.lockTimer = 0;
            player.noticeTimer = 0;
            // -8193 is one below the cutoff checked below, so the banner stays hidden after the
            // menu until something sets shakeAmount again.
            player.shakeAmount = -8193;
            return;
        }

        if (player.messageId == 0 || player.shakeAmount < -8192) {
            return;
        }

        if (player.shakeAmount <= 0 && !force) {
            player.shakeAmount = 0;
        } else {
            // Slides 30 units per ms, so going from 8192 down to 0 takes about 273 ms. With force
            // set it keeps going negative and slides off the other side until it passes -8192.
            player.shakeAmount -= 30 * frameDelta;
        }

        // 8192 maps to a full screen width of offset; e.g. 4096 on a 240-wide screen gives 120.
        int offsetX = player.shakeAmount * screenWidth / 8192;
        if (player.messageId == 211) {
            rowY = screenHeight >> 1;
        }

        if (compactLayout) {
            rowY = screenHeight - rowHeight - 20 - 5;
        }

        // Stored as a fraction of screen height in 1/8192 units.
        player.bannerY = (rowY << 13) / screenHeight;
        player.hudVisible = true;

        // Bar thickness shrinks as the banner moves off centre: full rowHeight at offset 0, zero
        // at a full-width offset.
        int barWidth = rowHeight * (screenWidth - absValue(offsetX)) / screenWidth;
        int colorA, colorB;
        if (player.messageId == 211) {
            colorA = 67597;
            colorB = 562943;
        } else {
            colorA = 12321792;
            colorB = 16037632;
        }

        fillGradientRect(0, rowY - (barWidth >> 1) + rowHeight / 3, screenWidth, barWidth, colorA, colorB, 16);
        // Thin strips of 1/64 screen height go above and below the bar, with the gradient
        // reversed.
        int shadowH = screenHeight >> 6;
        fillGradientRect(0, rowY - (barWidth >> 1) + rowHeight / 3 - shadowH, screenWidth, shadowH, colorB, colorA, 8);
        fillGradientRect(0, rowY - (barWidth >> 1) + rowHeight / 3 + barWidth, screenWidth, shadowH, colorB, colorA, 8);
        graphics2.setColor(16777215);

        if (player.messageId != 211) {
            drawText2(5, stringTable[player.messageId], offsetX + (screenWidth >> 1), rowY, 17);
            return;
        }

        String valueText = replacePlaceholder(stringTable[211], new StringBuffer().append("").append(player.enemyCount).toString(), 1);
        // The sprite is placed left of centre by the width of the template, not of the filled-in
        // text.
        int valueWidth = measureText(5, stringTable[211]);
        drawSprite(1055, offsetX + (screenWidth >> 1) - valueWidth, rowY - (barWidth >> 1) + rowHeight / 3 + (barWidth >> 1), 6, 0);
        drawText2(5, valueText, offsetX + (screenWidth >> 1), rowY, 17);
    }

    private static void drawStatus() {
        if (!buttonsVisible) {
            // Countdown labels for phases 3 to 6, hidden while buttons are visible.
            switch (deviceType) {
                case 3:
                    drawText2(5, stringTable[213], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
                case 4:
                    drawText2(5, stringTable[214], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
                case 5:
                    drawText2(5, stringTable[215], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
                case 6:
                    drawText2(5, stringTable[216], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
            }
        }

        if (bulletSpeed != 190) {
            // A zero multiplier is shown as x1.
            short multiplier = player.multiplier == 0 ? (short) 1 : player.multiplier;
            String typeLabel = getLabel(player.typeId);
            String countLabel = getLabel(player.score);
            String countText = new StringBuffer().append(countLabel).append(" x").append(multiplier).toString();

            drawText2(7, typeLabel, player.labelX, player.labelY, 36);

            if (colCount > 0) {
                // Bit 0x80 flips every 128 ms of countdown, blinking the text between fonts 5 and
                // 7.
                if ((colCount & 0x80) == 0) {
                    drawText2(5, countText, player.countX, player.countY, 20);
                } else {
                    drawText2(7, countText, player.countX, player.countY, 20);
                }
                colCount -= frameDelta;
            } else {
                drawText2(7, countText, player.countX, player.countY, 20);
            }
        }

        if (player.bannerTimer > 0) {
            player.bannerTimer -= frameDelta;
            // When the banner ends while lockTimer is running, the 211 banner slides in from full
            // offset.
            if (player.bannerTimer <= 0 && player.lockTimer > 0) {
                player.messageId = 211;
                player.shakeAmount = 8192;
            }
        } else if (player.pauseTimer > 0) {
            // bulletFired latches, so the warning check runs once. The limit is 5 enemies when
            // bonusEligible, otherwise under 40.
            if (!bulletFired) {
                bulletFired = true;
                if (player.bonusEligible) {
                    if (player.enemyCount <= 5) startWarning();
                } else if (player.enemyCount < 40) startWarning();
            }
        } else {
            // These timers run only while neither the banner nor a pause is active.
            if (player.pulseTimer > 0) player.pulseTimer -= frameDelta;
            if (player.sparkTimer > 0) player.sparkTimer -= frameDelta;
            if (player.flashTimer > 0) player.flashTimer -= frameDelta;
            if (player.lockTimer > 0) player.lockTimer -= frameDelta;

            // fadeTimer counts down only while lockTimer is exactly 0 and no menu is open;
            // otherwise it is cleared.
            if (player.fadeTimer > 0 && player.lockTimer == 0 && !inMenu) {
                player.fadeTimer -= frameDelta;
            } else {
                player.fadeTimer = 0;
            }

            if (player.warnTimer > 0) {
                player.warnTimer -= frameDelta;
                if (player.warnTimer <= 0) {
                    StringBuffer buffer = new StringBuffer();
                    // 181 also turns allowRetry on; any other bulletSpeed gives an empty message.
                    switch (bulletSpeed) {
                        case 181: buffer.append(stringTable[236]); allowRetry = true; break;
                        case 186: buffer.append(stringTable[235]); break;
                        case 187: buffer.append(stringTable[231]); break;
                        case 188: buffer.append(stringTable[232]); break;
                        case 189: buffer.append(stringTable[233]); break;
                        case 190: buffer.append(stringTable[234]); break;
                    }
                    String msg = buffer.toString();
                    showMessageDialog(msg, 1235, true, false);
                }
            }

            if (player.noticeTimer > 0) player.noticeTimer -= frameDelta;
        }

        int baseX = screenWidth - screenWidth / 29;
        // E.g. width 240 gives baseX 232 and baseY 103.
        int baseY = 100 + (screenWidth / 32 >> 1);
        if (bulletSpeed == 190) {
            if (compactLayout) baseY = (screenHeight >> 2) + 50;
            else baseY = 56;
        }

        emitterAngle = baseX;
        gravityPull = baseY;
        if (compactLayout) emitterAngle = screenWidth;
        drawSprite(49, emitterAngle, gravityPull, 40, 0);
        drawGridTiles();

        if (player.enemyCount <= 40) {
            if (inMenu) updateSlider();
            drawCorners();
            paintRoot();
        }
    }
}
