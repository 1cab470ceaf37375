import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int crc;
    private static int frameCounter;
    private static int cursor;
    private static boolean isPaused;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static boolean loaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] bufferA = new byte[1277890];
    private static int bitPosition;
    private static boolean isLoaded;
    private static int bitCount;
    private static byte[] bufferB = new byte[1277890];
    private static int[] colorTable = new int[1387];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int tickRate = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static int activeNode2 = -1;
    private static int focusedId = -1;
    private static int clipY;
    private static int clipWidth2;
    private static int frameTime;
    private static boolean gameOver;
    private static int hudX;
    private static int hudY;
    private static int hudSpacing;
    private static byte[] headerBytes;
    private static boolean gameOver2;
    private static int cameraX;
    private static boolean dirty2;
    private static int[] keyQueue = new int[20];
    private static boolean dirty4;
    private static DataOutputStream saveWriter;
    private static boolean inGame;
    private static boolean fadeIn;
    private static boolean drawPending;
    private static boolean bouncing;
    private static String hintText2;
    private static int ammo2;
    private static boolean inMenu;
    private static String titleText;
    private static boolean buttonsVisible;
    private static int[] cellSizes;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int bulletSpeed;
    private static boolean bulletFired;
    private static boolean allowRetry;
    private static short columns;
    private static int deviceType;
    private static PlayerState player;
    private static int baseX;
    private static int baseY;
    private static int aimX;
    private static int aimY;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int bombButtonY;
    private static int marginY;
    private static int cursorRow;
    private static int cursorCol;
    private static int colCount;
    private static boolean compactLayout;
    private static Tile[] tiles;
    /**
     * Holds six entries per cell, one per direction; -1 means no neighbour.
     */
    private static int[] neighbors;
    private static int[] neighborFlags;
    private static int activeTile;
    private static int effectMax;
    private static int optionIndex;
    private static Actor[] actors;

    private static void updateEntity(int index) {
        if (player.exploding && player.wave > 5 || bulletFired) {
            return;
        }
        if (tiles[index].height != 0 || tiles[index].velocity != 0) {
            // Any motion marks the player state changed, and fireProjectile then returns without
            // firing.
            player.changed = true;
        }
        int tile = index;
        if (player.blindTimer <= 0 && player.jamTimer <= 0) {
            // Height integrates velocity over frameTime. On reaching the ground the tile bounces
            // back with a third of its speed: -6000 becomes 2000, which exceeds 1024 and flags
            // pendingReset, while -3000 becomes 1000 and does not.
            tiles[tile].height += tiles[tile].velocity * frameTime;
            if (tiles[tile].height <= 0) {
                tiles[tile].height = 0;
                tiles[tile].velocity = -tiles[tile].velocity / 3;
                if (absValue(tiles[tile].velocity) > 1024) {
                    if (frameTime > 150) {
                        tiles[tile].velocity = 0;
                    }
                    tiles[tile].pendingReset = true;
                    if (cursorCol >= 512) {
                        cursorCol = 0;
                    }
                }
            }
            if (tiles[tile].velocity != 0) {
                // Gravity is 40 per frameTime unit. The stun timer set here stops the spawn block
                // further down from running in this update.
                int drop = 40 * frameTime;
                tiles[tile].velocity -= drop;
                player.stunTimer = 300;
                // Once the remaining speed is within one gravity step while on the ground, it is
                // zeroed so the tile cannot keep oscillating at rest.
                if (absValue(tiles[tile].velocity) <= drop && tiles[tile].height == 0) {
                    tiles[tile].velocity = 0;
                }
            }
            if (tiles[tile].velocity == 0) {
                tiles[tile].height = 0;
            }
        }
        int cell = index;
        // All six direction flags are cleared first, so a rotated tile keeps no stale open side.
        for (int dir = 0; dir < 6; dir++) {
            neighborFlags[cell * 6 + dir] = 0;
        }
        // mark the open sides of the tile according to its type and facing
        switch (tiles[cell].type) {
            // Type 0 opens opposite sides, type 1 four sides, type 2 two sides two steps apart,
            // types 3 and 7 only the facing, and type 4 every other side. Type 8 opens the side
            // opposite its facing, and only outside the menu with no blind or jam timer running.
            case 0:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 3)] = 1;
                break;
            case 1:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 2)] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 3)] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 5)] = 1;
                break;
            case 2:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 2)] = 1;
                break;
            case 3:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                break;
            case 4:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 2)] = 1;
                neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 4)] = 1;
                break;
            case 7:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                break;
            case 8:
                if (!inMenu && player.blindTimer <= 0 && player.jamTimer <= 0) {
                    neighborFlags[cell * 6 + wrap6(tiles[cell].facing + 3)] = 1;
                    if (deviceType == 7 && !buttonsVisible) {
                        // reloadTimer counts down first, and only then does spawnTimer run. On
                        // expiry spawnTimer restarts at fireInterval, and spawnReady is raised
                        // only if an earlier non-expired update cleared spawnedOnce.
                        if (tiles[cell].reloadTimer <= 0) {
                            tiles[cell].spawnTimer -= frameTime;
                            if (tiles[cell].spawnTimer <= 0) {
                                tiles[cell].spawnTimer = player.fireInterval;
                                if (!tiles[cell].spawnedOnce) {
                                    tiles[cell].spawnReady = true;
                                    tiles[cell].spawnedOnce = true;
                                }
                                // Reload time shrinks as the stored speed in optionIndex grows.
                                // optionIndex 0 gives 4096 / 6 = 682, and optionIndex 524288 gives
                                // (4096 - 512) / 6 = 597.
                                tiles[cell].reloadTimer = (4096 - (optionIndex >> 10)) / 6;
                                break;
                            }
                            tiles[cell].spawnedOnce = false;
                            break;
                        }
                        tiles[cell].reloadTimer -= frameTime;
                    }
                }
                break;
            default:
                break;
        }
        int cellIndex = index;
        if (tiles[cellIndex].pendingReset) {
            tiles[cellIndex].pendingReset = false;
            if (player.phase == 200) {
                player.phase = 0;
            }
        }
        if (deviceType == 7 && player.stunTimer <= 0 && !player.finished) {
            int unit = index;
            if (tiles[unit].type == 7) {
                tiles[unit].charge += spawnUnit(unit, 0);
                int firstNeighbor = neighbors[unit * 6];
                // Type 7 pulls charge through direction 0. When the tile there has spawned, it
                // triggers a zone spawn with a one-in-four chance (both low random bits zero).
                if (tiles[unit].charge > 0 && tiles[firstNeighbor].spawned && (nextRandom() & 3) == 0) {
                    spawnFromZone(unit, 9);
                }
            }
            if (tiles[unit].type == 3) {
                if (isPartSet(unit, 0)) {
                    tiles[unit].charge += spawnUnit(unit, 0);
                }
                if (isPartSet(unit, 1)) {
                    tiles[unit].charge += spawnUnit(unit, 1);
                }
                if (isPartSet(unit, 5)) {
                    tiles[unit].charge += spawnUnit(unit, 5);
                }
            }
            if (player.allClear && player.unitKilled) {
                player.moves++;
                if (player.blindTimer <= 0) {
                    player.countdown = 3000;
                    player.phase = 201;
                    player.shake = 8192;
                }
                vibrate(100);
                player.allClear = false;
                setEffectA(4);
                setEffectC(2);
            }
            if (!allowRetry || tiles[index].side < 0) {
                int target = index;
                if (tiles[target].type == 8 && tiles[target].spawnReady) {
                    tiles[target].spawnReady = false;
                    fireProjectile(target, 3, false, target);
                }
                // A type 3 tile fires only when facing 2, 3 or 4, and it fires in that direction.
                // Type 8 always fires along direction 3.
                if (tiles[target].type == 3 && tiles[target].spawnReady) {
                    if (tiles[target].facing == 2) {
                        tiles[target].spawnReady = false;
                        fireProjectile(target, 2, false, target);
                    }
                    if (tiles[target].facing == 3) {
                        tiles[target].spawnReady = false;
                        fireProjectile(target, 3, false, target);
                    }
                    if (tiles[target].facing == 4) {
                        tiles[target].spawnReady = false;
                        fireProjectile(target, 4, false, target);
                    }
                }
            }
        }
        updateTargets(index, false);
        if (tiles[index].animStep < 100) {
            tiles[index].animStep += frameTime;
            // When the 100-unit turn animation finishes, frameIndex selects three frames per
            // facing and six facings per type. For example, type 2 facing 4 gives (12 + 4) * 3 =
            // 48.
            if (tiles[index].animStep >= 100) {
                tiles[index].animStep = 100;
                tiles[index].frameIndex = tiles[index].type * 6 * 3;
                tiles[index].frameIndex += tiles[index].facing * 3;
                return;
            }
        } else {
            tiles[index].animStep = 100;
        }
    }

    private static void updateTargets(int index, boolean force) {
        // The first five cells are still checked even when dead.
        if (index > 4 && tiles[index].dead) {
            return;
        }
        for (int actor = 0; actor < 50; actor++) {
            if (actors[actor].active) {
                boolean hit = false;
                // A shot is removed when it is within half a row height of this tile, measured in
                // 1/8192 of screen height. This applies only if its source or target tile is type
                // 9, or if the caller forces the test.
                if ((tiles[actors[actor].source].type == 9 || tiles[actors[actor].target].type == 9 || force) && approxDistance(tiles[index].posX - actors[actor].x << 16,
                        tiles[index].posY - actors[actor].y << 16) >> 16 < ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1 << 13) / screenHeight) {
                    hit = true;
                }
                if (hit) {
                    spawnActorEffect(actor, 2);
                    actors[actor].active = false;
                    if (actors[actor].playerOwned) {
                        addPenalty();
                    }
                }
            }
        }
    }

    /**
     * The tile's side value can close a side before neighborFlags is consulted. With allowRetry, a
     * positive side closes all directions and side 0 closes 1 and 2. Regardless of allowRetry,
     * side -2 closes 4 and 5, and side 2 closes 1 and 2.
     */
    private static boolean isPartSet(int index, int dir) {
        byte side;
        if ((side = tiles[index].side) > 0 && allowRetry) {
            return false;
        }
        if (side == 0 && allowRetry && (dir == 1 || dir == 2)) {
            return false;
        }
        if (tiles[index].side == -2 && (dir == 5 || dir == 4)) {
            return false;
        }
        if (tiles[index].side == 2 && (dir == 2 || dir == 1)) {
            return false;
        }
        if (neighborFlags[index * 6 + dir] != 0) {
            return true;
        }
        return false;
    }

    private static int moveToCell(int x, int y, int step) {
        // These resets happen on every call, including when no cell is hit.
        player.allClear = false;
        player.moves = 0;
        int cellIndex;
        // Cells are numbered x + y * columns, and only indices 0..29 are accepted.
        if ((cellIndex = x + y * columns) >= 0 && cellIndex < 30) {
            // While buttons are shown, only activeTile or effectMax may be turned.
            if (buttonsVisible && cellIndex != -1 && cellIndex != activeTile && cellIndex != effectMax) {
                return -1;
            }
            if (tiles[cellIndex].dead) {
                return -1;
            }
            if (!tiles[cellIndex].dead) {
                int tile = cellIndex;
                // Kinds -2 and 3 never rotate. frameIndex is taken from the old facing so the turn
                // animates from there.
                if (tiles[tile].kind != -2 && tiles[tile].kind != 3 && !tiles[tile].dead) {
                    tiles[tile].frameIndex = tiles[tile].type * 6 * 3;
                    tiles[tile].frameIndex += tiles[tile].facing * 3;
                    tiles[tile].animStep = 0;
                    tiles[tile].facing -= step;
                    tiles[tile].facing = wrap6(tiles[tile].facing);
                    if (step == 1) {
                        tiles[tile].flip = true;
                    } else {
                        tiles[tile].flip = false;
                    }
                }
            }
            if (tiles[cellIndex].type < 5) {
                aimX = x - 2;
                aimY = y - 2;
            }
            updateTargets(cellIndex, true);
            return cellIndex;
        }
        return -1;
    }

    private static int getColumn() {
        int cellWidth = (getRowSpacing() << 13) / screenWidth;
        int offsetX = (boardOffsetX << 13) / screenWidth;
        int rel = baseX - offsetX;
        // Adding two and a half cell widths makes rel = -2.5 cells map to column 0; with cellWidth
        // 100, rel 0 gives column 2. The negative check is needed because integer division would
        // turn -50 into 0.
        int area = rel + (cellWidth >> 1) + (cellWidth << 1);
        if (area < 0) {
            return -1;
        }
        int tile = area / cellWidth;
        if (tile > 4) {
            return -1;
        }
        return tile;
    }

    private static int getRow(int column) {
        // Row height is measured in 1/8192 of screen height. In portrait, ((70 + 2) << 13) / 320 =
        // 1843.
        int cellHeight = ((screenWidth > screenHeight ? 58 : 70) + 2 << 13) / screenHeight;
        int offsetY = (boardOffsetY << 13) / screenHeight;
        int rel = baseY - offsetY;
        // Even columns sit half a cell lower, so their rows are measured from half a cell further
        // down. Rows run 0..5.
        if ((column & 1) == 0) {
            rel -= cellHeight >> 1;
        }
        int area = rel + cellHeight;
        if (area < 0) {
            return -1;
        }
        int tile = area / cellHeight;
        if (tile > 5) {
            return -1;
        }
        return tile;
    }

    private static int findCell(int step) {
        int col;
        // The column is found first because the row depends on its parity.
        if ((col = getColumn()) == -1) {
            return -1;
        }
        int row;
        if ((row = getRow(col)) == -1) {
            return -1;
        }
        return moveToCell(col, row, step);
    }

    /**
     * Returns 1 when the neighbour in dir is open on the facing side (dir + 3). From there it
     * follows directions 0, 1 and 5.
     */
    private static int spawnUnit(int slot, int dir) {
        int unit;
        if ((unit = neighbors[slot * 6 + dir]) == -1) {
            return 0;
        }
        if (tiles[unit].side > 0 && allowRetry) {
            return 0;
        }
        if (buttonsVisible && unit > 4 && unit < 25 && !tiles[unit].active) {
            return 0;
        }
        if (isPartSet(unit, wrap6(dir + 3))) {
            if (isPartSet(unit, 0)) {
                spawnUnit(unit, 0);
            }
            if (isPartSet(unit, 1)) {
                spawnUnit(unit, 1);
            }
            if (isPartSet(unit, 5)) {
                spawnUnit(unit, 5);
            }
            // charge counts the connections that reached this tile. After its first, queued
            // projectile, a type 8 or type 3 tile fires again only while spawnsMade is below
            // charge.
            tiles[unit].charge++;
            if (tiles[unit].type == 8 || tiles[unit].type == 3 || tiles[unit].dead) {
                if (!buttonsVisible || activeTile == -1 && effectMax == -1) {
                    if (!tiles[unit].dead && !tiles[unit].queued) {
                        fireProjectile(unit, wrap6(dir + 3), true, unit);
                        tiles[unit].queued = true;
                        tiles[unit].spawnsMade++;
                    } else if ((tiles[unit].type == 8 || tiles[unit].type == 3) && tiles[unit].spawnsMade < tiles[unit].charge) {
                        fireProjectile(unit, wrap6(dir + 3), true, unit);
                        tiles[unit].spawnsMade++;
                    }
                }
                if (buttonsVisible) {
                    if (unit == activeTile || slot == activeTile) {
                        activeTile = -1;
                    }
                    if (unit == effectMax || slot == effectMax) {
                        effectMax = -1;
                    }
                }
                // On the first visit only, this runs the zone spawn, kill count and popup. Both
                // tiles are then marked dead.
                if (!tiles[unit].spawned) {
                    spawnFromZone(unit, 8);
                    tiles[unit].spawned = true;
                    player.kills++;
                    addPopup(tiles[unit].posX, tiles[unit].posY, 1);
                }
                tiles[unit].dead = true;
                tiles[slot].dead = true;
                player.unitKilled = true;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Brings a value into 0..5 with at most one correction of 6, so inputs must lie in -6..11. For
     * example, facing 4 + 3 = 7 gives 1.
     */
    private static int wrap6(int value) {
        if (value < 0) {
            value += 6;
        }
        if (value > 5) {
            value -= 6;
        }
        return value;
    }

    private static boolean moveProjectile(int actor, int step) {
        int speed;
        if (buttonsVisible) {
            speed = step * 512 * 3;
        } else {
            int baseSpeed;
            switch (bulletSpeed) {
                case 181:
                    // Mode 181 example: wave 11 and combo 5 give 512 + 60 + 50 = 622, and
                    // fireInterval 10000 - 200 - 200 = 9600. fireInterval never drops below 1000.
                    baseSpeed = 512 + 6 * (player.wave - 1) + player.combo * 10;
                    player.fireInterval = 10000 - 100 * ((player.wave - 1) / 5);
                    player.fireInterval -= player.combo * 40;
                    if (player.fireInterval < 1000) {
                        player.fireInterval = 1000;
                    }
                    break;
                case 186:
                case 187:
                    baseSpeed = 512 + 10 * player.upgrades;
                    break;
                case 188:
                    baseSpeed = 768 + 15 * player.upgrades;
                    break;
                case 189:
                    baseSpeed = 1024 + 20 * player.upgrades;
                    break;
                case 190:
                    baseSpeed = 1024;
                    break;
                default:
                    baseSpeed = 512;
                    break;
            }
            // Speed is capped at 4096 per step unit, whatever the upgrades.
            if (baseSpeed > 4096) {
                baseSpeed = 4096;
            }
            speed = baseSpeed * step;
        }
        // Kept in optionIndex because the type 8 reload time in updateEntity is derived from it.
        optionIndex = speed;
        if (actors[actor].returning) {
            speed = step * 4608;
        }
        if (compactLayout && tiles[actors[actor].target].type == 7) {
            actors[actor].targetY = 8192;
        }
        int dx = actors[actor].targetX - actors[actor].x;
        int dy = actors[actor].targetY - actors[actor].y;
        int distance;
        // Both deltas are shifted up 16 bits for approxDistance and the result is shifted back, so
        // distance stays in 1/8192 screen units. A zero distance is raised to 1 because it is used
        // as a divisor below.
        if ((distance = approxDistance(dx << 16, dy << 16) >> 16) == 0) {
            distance = 1;
        }
        // This is half a row height as a fraction of screen width. In portrait (70 + 2) >> 1 = 36
        // px, and (36 << 13) / 240 = 1228 on a 240-wide screen.
        int snapRange = ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1 << 13) / screenWidth;
        // An upward move that is still farther away than snapRange jumps straight to the target
        // and stops for this step.
        if (dy < 0 && distance > snapRange) {
            actors[actor].x = actors[actor].targetX;
            actors[actor].y = actors[actor].targetY;
            speed = 0;
            distance = 0;
        }
        if (distance < snapRange) {
            actors[actor].nearTarget = true;
        } else {
            actors[actor].nearTarget = false;
        }
        int mult;
        if (actors[actor].playerOwned) {
            mult = 2;
        } else {
            mult = 1;
        }
        int travel;
        if (player.fastForward && actors[actor].playerOwned) {
            travel = speed * mult << 2;
        } else {
            travel = speed * mult;
        }
        actors[actor].travel += travel;
        // dx * travel is scaled down by 1024 and divided by distance, so each step is travel >> 10
        // long along the line to the target. For example, dx 300, dy 400, distance 500 and travel
        // 10240 give stepX 6 and stepY 8. The product overflows int once |dx| * travel reaches
        // 2^31.
        int stepX = dx * travel >> 10;
        int stepY = dy * travel >> 10;
        if (distance != 0) {
            stepX /= distance;
            stepY /= distance;
        }
        int stepLength = travel >> 10;
        // returning shots follow an arc: up during the first half, down during the second
        if (actors[actor].returning && actors[actor].returnTimer < 400) {
            actors[actor].returnTimer += step;
            if (actors[actor].returnTimer < 400) {
                stepY = -(stepLength * (200 - actors[actor].returnTimer)) / 200;
            } else {
                stepY = stepLength * (actors[actor].returnTimer - 200) / 200;
            }
            stepX = stepX * 100 / 50;
        }
        actors[actor].x += stepX;
        actors[actor].y += stepY;
        if (stepY > snapRange >> 1) {
            actors[actor].nearTarget = true;
        }
        // Arrival returns true, except for a returning shot, which clears the flag, gets a new
        // targetY at its target row's centre and keeps flying. In portrait, kind 0 gives rowY 72 +
        // 36 = 108, or 144 on an even side.
        if (distance <= stepLength) {
            if (actors[actor].returning) {
                actors[actor].returning = false;
                int rowY = (tiles[actors[actor].target].kind + 1) * ((screenWidth > screenHeight ? 58 : 70) + 2) + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                if ((tiles[actors[actor].target].side & 1) == 0) {
                    rowY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int targetBits = (rowY + (boardOffsetY + marginY) << 13) / screenHeight;
                actors[actor].targetY = targetBits;
                return false;
            }
            return true;
        }
        return false;
    }

    private static void fireProjectile(int sourceUnit, int direction, boolean playerShot, int origin) {
        // Enemy shots need a positive penalty and a non-zero fireInterval, while player shots skip
        // that test. While any tile is moving (player.changed), nothing fires.
        if (player.penalty > 0 && player.fireInterval != 0 || playerShot) {
            if (player.changed) {
                return;
            }
            // A source that has already made a spawn fires no further enemy shots.
            if (tiles[sourceUnit].spawnsMade > 0 && !playerShot) {
                return;
            }
            int startX = tiles[sourceUnit].posX;
            int startY = tiles[sourceUnit].posY;
            // The first free slot of 50 is used; if all are busy, nothing is fired.
            for (int slot = 0; slot < 50; ++slot) {
                if (actors[slot].active) continue;
                actors[slot].source = sourceUnit;
                actors[slot].target = neighbors[sourceUnit * 6 + direction];
                if (actors[slot].target == -1) {
                    spawnActorEffect(slot, 2);
                    actors[slot].active = false;
                    if (actors[slot].playerOwned) {
                        addPenalty();
                    }
                    return;
                }
                actors[slot].active = true;
                actors[slot].x = startX;
                actors[slot].y = startY;
                actors[slot].hitSomething = false;
                actors[slot].returning = false;
                actors[slot].returnTimer = 0;
                actors[slot].direction = direction;
                int offX = tiles[actors[slot].target].side * getRowSpacing();
                int offY = (tiles[actors[slot].target].kind + 1) * getRowHeight();
                if (bulletSpeed != 190 && !playerShot && !compactLayout && player.penalty > 0 && tiles[sourceUnit].type == 8) {
                    offY -= (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int yPx = offY + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                if ((tiles[actors[slot].target].side & 1) == 0) {
                    yPx += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int xPx = offX + (boardOffsetX + cursorRow);
                int yTotal = yPx + (boardOffsetY + marginY);
                // Converts pixels to 1/8192 of the screen; for example, 120 px on a 240-wide
                // screen gives 4096.
                int xBits = (xPx << 13) / screenWidth;
                int yBits = (yTotal << 13) / screenHeight;
                actors[slot].targetX = xBits;
                actors[slot].targetY = yBits;
                actors[slot].playerOwned = playerShot;
                actors[slot].origin = origin;
                // source is overwritten with origin, so later checks on source refer to the origin
                // tile.
                actors[slot].source = origin;
                actors[slot].armed = true;
                if (tiles[sourceUnit].type == 8 || tiles[sourceUnit].type == 3) {
                    if (playerShot) {
                        player.chain++;
                        if (player.chain > player.maxChain) {
                            player.maxChain = player.chain;
                        }
                        if (!buttonsVisible) {
                            player.shots++;
                            player.combo++;
                            if (player.chain > 1) {
                                colCount = 1250;
                            }
                        }
                        int match = nextRandom() & 1;
                        setEffectC(1);
                        switch (match) {
                            case 0:
                                setEffectA(2);
                                break;
                            default:
                                setEffectA(3);
                                setEffectB(1);
                                break;
                        }
                        player.projectiles++;
                        // Cells 1 and 3 act as a pair. Firing from one restarts its own spawn
                        // timer, sets the other's to half the interval, and clears both reload
                        // timers.
                        if (tiles[sourceUnit].type == 8) {
                            tiles[sourceUnit].spawnTimer = 0;
                            if (sourceUnit == 1) {
                                tiles[3].spawnTimer = player.fireInterval >> 1;
                            } else {
                                tiles[1].spawnTimer = player.fireInterval >> 1;
                            }
                            tiles[1].reloadTimer = 0;
                            tiles[3].reloadTimer = 0;
                        }
                    }
                    // An enemy shot with a pending penalty consumes one penalty. On the full
                    // layout with frameTime below 150, it starts from the screen centre at bomb
                    // button height, and a type 8 source makes it arc.
                    if (bulletSpeed != 190 && player.penalty > 0 && !playerShot) {
                        player.penalty--;
                        if (!compactLayout && frameTime < 150) {
                            actors[slot].x = (screenWidth >> 1 << 13) / screenWidth;
                            actors[slot].y = (bombButtonY << 13) / screenHeight;
                            if (tiles[sourceUnit].type == 8) {
                                actors[slot].returning = true;
                                actors[slot].returnTimer = 0;
                            }
                        }
                    }
                }
                spawnActorEffect(slot, 7);
                return;
            }
            return;
        }
    }

    private static void addPenalty() {
        player.penalty++;
        if (player.penalty > 14) {
            player.penalty = 14;
        }
    }

    private static boolean canAttack(int actor, int unit, int dir, int kind) {
        int target = neighbors[unit * 6 + dir];
        if (tiles[unit].side == 0 && allowRetry && (dir == 1 || dir == 2)) {
            return false;
        }
        if (target == -1) {
            return false;
        }
        // Enemy shots may attack any open side. Player shots attack only a dead target, and only
        // when the kind argument is 1 or the target's charge still exceeds its damage.
        if (isPartSet(unit, dir) && (!actors[actor].playerOwned || tiles[target].dead && (kind == 1 || tiles[target].charge - tiles[target].damage > 0))) {
            return true;
        }
        return false;
    }
}
