import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static; actors, particles and popups are fixed pools reused by slot.
 */
public final class GameScreen
extends GameCanvas
implements Runnable, CommandListener
{
    private static int[] palette;
    private static int frameCounter;
    private static int cursor;
    /**
     * Type tag of the PNG image-data chunk.
     */
    private static byte[] IDAT = "IDAT".getBytes();
    private static int FPS = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameDelta;
    private static int shakePhase;
    private static ByteArrayInputStream imageStream;
    private static boolean inGame;
    private static boolean running;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int anchorX;
    private static int anchorY;
    private static boolean inMenu;
    private static String statusText;
    private static boolean buttonsVisible;
    private static short[] sineTable;
    private static int[] cellSizes;
    private static boolean bulletFired;
    private static boolean allowRetry;
    private static boolean bossActive;
    private static PlayerState player;
    private static int aimY;
    private static int aimX;
    private static int nextUpdate;
    private static int altCursorY;
    private static int marginY;
    private static int cursorRow;
    private static boolean compactLayout;
    private static Tile[] tiles;
    private static int[] neighbors;
    private static int activeTile;
    private static int effectMax;
    private static Actor[] actors;
    private static Bullet[] particles;
    private static Popup[] layers;
    private static int stageIndex;
    private static boolean isDirty;

    // Positions are fixed point: 8192 (1 << 13) spans the whole screen.
    private static boolean assignTarget(int actorIndex, int tileIndex, int direction) {
        boolean moved = false;
        // Each tile has six neighbour slots, indexed tile * 6 + direction, and -1 marks none. The
        // actor's tile is overwritten even then, with the old one kept in prevTile.
        int target = neighbors[tileIndex * 6 + direction];
        actors[actorIndex].prevTile = actors[actorIndex].tile;
        actors[actorIndex].tile = target;
        if (actors[actorIndex].tile != -1) {
            actors[actorIndex].direction = direction;
            int x = tiles[actors[actorIndex].tile].col * getCellWidth();
            // Columns are staggered: rows start one cell down plus half of 60 in landscape or 72
            // in portrait, 30 or 36 px; even columns sit a further half lower.
            int y = (tiles[actors[actorIndex].tile].row + 1) * getCellHeight() + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            if ((tiles[actors[actorIndex].tile].col & 1) == 0) {
                y += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            x += nextUpdate + cursorRow;
            y += altCursorY + marginY;
            // Pixels to fixed point. Example: x 120 on a 240-wide screen gives (120 << 13) / 240 =
            // 4096, mid-screen.
            int destX = (x << 13) / screenWidth;
            int destY = (y << 13) / screenHeight;
            actors[actorIndex].destX = destX;
            actors[actorIndex].destY = destY;
            moved = true;
            // Only armored actors count toward a tile's occupants.
            if (actors[actorIndex].armored) tiles[actors[actorIndex].tile].occupants++;
            if (buttonsVisible) {
                // The tutorial checks the tile being left, not the target.
                if (stageIndex == 6 && tileIndex == 12) advanceTutorial();
                if (stageIndex == 12 && tileIndex == 11) advanceTutorial();
                if (stageIndex == 17 && tileIndex == 15) advanceTutorial();
                if (stageIndex == 27 && tileIndex == 18) advanceTutorial();
            }
        }
        return moved;
    }

    private static void drawActors() {
        for (int i = 0; i < actors.length; i++) {
            // A hidden player hides every actor.
            if (!actors[i].alive || player.hidden) continue;
            // Fixed point back to pixels: 4096 * 240 >> 13 = 120.
            int x = actors[i].x * screenWidth >> 13;
            int y = actors[i].y * screenHeight >> 13;
            // Directions 4 and 2 share a sprite and differ only in the last drawSprite argument.
            if (actors[i].direction == 4) {
                drawSprite(actors[i].armored ? 41 : actors[i].fast ? 39 : 37, x, y, 3, 4);
            } else if (actors[i].direction == 2) {
                drawSprite(actors[i].armored ? 41 : actors[i].fast ? 39 : 37, x, y, 3, 0);
            } else {
                drawSprite(actors[i].armored ? 40 : actors[i].fast ? 38 : 36, x, y, 3, 0);
            }
        }
    }

    private static void updateParticle(int index) {
        // Updates run while the boss is active; otherwise a fired bullet, or a shield with
        // chargeLevel above 5 and negative verticalSpeed, freezes every particle for this call.
        if (bossActive || !(player.hasShield && player.chargeLevel > 5 && player.verticalSpeed < 0) && !bulletFired) {
            int i;
            // The ratio 61 * frameDelta / 62 * frameDelta multiplies velocity by 61/62 per step
            // whatever frameDelta is. Example: vx 62 << 13 becomes 61 << 13. Multiplying first
            // keeps the fraction, so the product must still fit in an int.
            int horizontalDamping = 61 * frameDelta;
            // Subtracting this adds 1024 * frameDelta to vy, pulling toward larger y; kind 2 uses
            // twice that, kinds 10 and 11 half, and kind 9 adds it halved, pushing toward smaller
            // y.
            int verticalDamping = -1024 * frameDelta;
            // The bump to 1 only avoids dividing by zero when frameDelta is 0.
            if ((i = 62 * frameDelta) == 0) i++;
            // Life drops before the velocity check, so particles spawned with speed 0 still age
            // out without moving.
            if (particles[index].life <= 0) return;
            particles[index].life -= frameDelta;
            if (particles[index].vx == 0 && particles[index].vy == 0) return;
            // Velocities are stored shifted left by 13; scaling by frameDelta / 16 and shifting
            // back gives the move in fixed point. Example: vx 32 << 13 at frameDelta 16 moves 32
            // units, 1/256 of the screen.
            particles[index].x += particles[index].vx * frameDelta / 16 >> 13;
            particles[index].y += particles[index].vy * frameDelta / 16 >> 13;
            switch (particles[index].kind) {
                case 1: {
                    particles[index].y += -6 * frameDelta / 16;
                    return;
                }
                case 2: {
                    particles[index].vy -= verticalDamping << 1;
                    particles[index].vx *= horizontalDamping;
                    particles[index].vy *= horizontalDamping;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
                case 7: {
                    particles[index].y += -7 * frameDelta / 16;
                    return;
                }
                case 12: {
                    particles[index].vx *= horizontalDamping;
                    particles[index].vy *= horizontalDamping;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
                case 9: {
                    particles[index].vy += verticalDamping >> 1;
                    particles[index].vx *= horizontalDamping;
                    particles[index].vy *= horizontalDamping;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
                case 4: {
                    particles[index].vx *= horizontalDamping;
                    particles[index].vy *= horizontalDamping;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
                case 3: {
                    return;
                }
                case 11: {
                    int multiplier = 58 * frameDelta;
                    particles[index].vy -= verticalDamping >> 1;
                    particles[index].vx *= multiplier;
                    particles[index].vy *= multiplier;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
                case 10: {
                    particles[index].vy -= verticalDamping >> 1;
                    // A rocket with life left leaves the switch and drops a trail below; it bursts
                    // only on the update where its life runs out.
                    if (particles[index].life > 0) break;
                    // burst: one flash plus a number of sparks
                    for (int i2 = 0; i2 < 500; i2++) {
                        // Skip the dying rocket's own slot: its life is already at or below zero,
                        // so it would look free and be overwritten before its x and y seed the
                        // sparks.
                        if (index == i2 || particles[i2].life > 0) continue;
                        spawnParticle(i2, 12, particles[index].x, particles[index].y);
                        break;
                    }
                    // Any active timer or the boss gives the full 30 sparks; otherwise two per
                    // power level, capped at 30. Example: powerLevel 7 gives 14, zero or less
                    // gives none. Sparks with no free slot are dropped.
                    int power = player.slowTimer > 0 || player.hasteTimer > 0 || player.rageTimer > 0 || player.magnetTimer > 0 || bossActive ? 30 : player.powerLevel * 2;
                    int totalSparks = power > 30 ? 30 : power;
                    for (int s = 0; s < totalSparks; s++) {
                        for (int i2 = 0; i2 < 500; i2++) {
                            if (index == i2 || particles[i2].life > 0) continue;
                            spawnParticle(i2, 11, particles[index].x, particles[index].y);
                            break;
                        }
                    }
                    return;
                }
                default: {
                    particles[index].vy -= verticalDamping;
                    particles[index].vx *= horizontalDamping;
                    particles[index].vy *= horizontalDamping;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
            }
            // still rising: leave a trail
            for (int i2 = 0; i2 < 2; i2++) {
                for (int sparks = 0; sparks < 500; sparks++) {
                    if (index == sparks || particles[sparks].life > 0) continue;
                    spawnParticle(sparks, 2, particles[index].x, particles[index].y);
                    // Overrides the 800 life set by spawnParticle: 400 plus 30 per power level,
                    // capped at 1000. Example: powerLevel 5 gives 550.
                    int life = player.slowTimer > 0 || player.hasteTimer > 0 || player.rageTimer > 0 || player.magnetTimer > 0 ? 1000 : 400 + player.powerLevel * 30;
                    particles[sparks].life = life > 1000 ? 1000 : life;
                    break;
                }
            }
        }
    }

    /**
     * Resets slot index entirely; callers pick a slot with life at or below zero.
     */
    private static void spawnParticle(int index, int kind, int x, int y) {
        // This draw is discarded, but dropping it shifts every later random value.
        nextRandom();
        int horizontal = 0;
        int angle = 0;
        particles[index].kind = kind;
        particles[index].x = x;
        particles[index].y = y;
        // Spin is 64..127 before the random sign flip below; the mask already keeps it
        // non-negative.
        particles[index].spin = 64 + absValue(nextRandom() & 0x3F);
        int speed = 32;
        switch (kind) {
            case 6: {
                speed = 0;
                particles[index].life = 2000;
                particles[index].spin = 0;
                break;
            }
            case 5: {
                speed = 0;
                particles[index].life = 1000;
                particles[index].spin = 0;
                break;
            }
            case 4: {
                speed = 64 + nextRandom() % 64;
                particles[index].life = 400;
                particles[index].spin = 0;
                break;
            }
            case 7: {
                speed = 8;
                particles[index].life = 800;
                break;
            }
            case 0: {
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 16 + absValue(nextRandom() & 0xF);
                break;
            }
            case 3:
            case 12: {
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 0;
                break;
            }
            case 8: {
                speed = 0;
                particles[index].life = 500;
                particles[index].spin = 16 + absValue(nextRandom() & 0xF);
                break;
            }
            case 2: {
                speed = 32 + nextRandom() % 32;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            }
            case 9: {
                int life2;
                speed = 32 + nextRandom() % 32;
                life2 = player.slowTimer > 0 || player.hasteTimer > 0 || player.rageTimer > 0 || player.magnetTimer > 0 ? 1000 : 400 + player.powerLevel * 30;
                particles[index].life = life2 > 1000 ? 1000 : life2;
                particles[index].spin = 0;
                break;
            }
            case 10: {
                // Below y 6144, the lowest quarter of the screen, rockets start from a base speed
                // of 96 instead of 64.
                speed = y > 6144 ? 96 + nextRandom() % 32 : 64 + nextRandom() % 32;
                particles[index].life = 1600;
                particles[index].spin = 0;
                break;
            }
            case 11: {
                speed = 64 + nextRandom() % 128;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            }
            default: {
                particles[index].life = 400;
            }
        }
        if ((nextRandom() & 1) == 1) {
            particles[index].spin = -particles[index].spin;
        }
        if (speed != 0) {
            // Angles are 9 bits, 512 steps per turn; adding 128, a quarter turn, and masking reads
            // the cosine from the same table. Shifting by 14 treats entries as fractions of 16384.
            angle = nextRandom() & 0x1FF;
            if (kind == 10) {
                // Right of centre (x > 4096) gives angles 128..159, left of centre 97..128,
                // exactly centre 96..159.
                angle = x > 4096 ? 128 + (nextRandom() & 0x1F) : x < 4096 ? 128 - (nextRandom() & 0x1F) : 96 + (nextRandom() & 0x3F);
            }
            horizontal = sineTable[angle] * speed >> 14;
            angle = sineTable[angle + 128 & 0x1FF] * speed >> 14;
            // Kind 9 never keeps a positive vertical speed: it is flipped and doubled, e.g. 20
            // becomes -40.
            if (kind == 9 && angle > 0) {
                angle = -(angle << 1);
            }
        }
        // Stored shifted by 13 so the 61/62 damping keeps fractional precision; updateParticle
        // shifts back when moving.
        particles[index].vx = horizontal << 13;
        particles[index].vy = angle << 13;
    }

    private static void spawnFromZone(int tileIndex, int kind) {
        // With allowRetry set, only tiles in column 0 spawn effects.
        if (allowRetry && tiles[tileIndex].col > 0) {
            return;
        }
        int i = 0;
        switch (kind) {
            case 3:
            case 8: {
                while (i < 500) {
                    if (particles[i].life <= 0) {
                        spawnParticle(i, kind, tiles[tileIndex].spawnX, tiles[tileIndex].spawnY);
                        break;
                    }
                    i++;
                }
                break;
            }
            case 9: {
                for (int count = 0; count < 3; count++) {
                    i = 0;
                    while (i < 500) {
                        if (particles[i].life > 0) {
                            i++;
                            continue;
                        }
                        if (kind == 9 && compactLayout) {
                            // In compact layout kind 9 starts at the bottom edge, y 8192, instead
                            // of the tile's spawn point.
                            spawnParticle(i, kind, tiles[tileIndex].spawnX, 8192);
                        } else {
                            spawnParticle(i, kind, tiles[tileIndex].spawnX, tiles[tileIndex].spawnY);
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                for (int count = 0; count < 6; count++) {
                    // Each call asks for six particles; a full pool yields fewer without notice.
                    // These loops expect at least 500 particles.
                    for (i = 0; i < 500; i++) {
                        if (particles[i].life > 0) continue;
                        spawnParticle(i, kind, tiles[tileIndex].spawnX, tiles[tileIndex].spawnY);
                        break;
                    }
                }
            }
        }
    }

    private static void spawnActorEffect(int actorIndex, int kind) {
        // Dead actors emit nothing.
        if (!actors[actorIndex].alive) {
            return;
        }
        int i = 0;
        switch (kind) {
            case 0:
            case 5:
            case 6: {
                while (i < 500) {
                    if (particles[i].life <= 0) {
                        spawnParticle(i, kind, actors[actorIndex].x, actors[actorIndex].y);
                        break;
                    }
                    i++;
                }
                break;
            }
            case 10: {
                // Rockets take the highest free slot, scanning down from 499, so they draw after
                // the low slots filled by the front-first scans.
                i = 499;
                while (i >= 0) {
                    if (particles[i].life <= 0) {
                        spawnParticle(i, kind, actors[actorIndex].x, actors[actorIndex].y);
                        break;
                    }
                    i--;
                }
                break;
            }
            case 7: {
                for (int count = 0; count < 3; count++) {
                    for (i = 0; i < 500; i++) {
                        if (particles[i].life > 0) continue;
                        spawnParticle(i, kind, actors[actorIndex].x, actors[actorIndex].y);
                        break;
                    }
                }
                break;
            }
            default: {
                for (int count = 0; count < 15; count++) {
                    for (i = 0; i < 500; i++) {
                        if (particles[i].life > 0) continue;
                        spawnParticle(i, kind, actors[actorIndex].x, actors[actorIndex].y);
                        break;
                    }
                }
            }
        }
    }

    private static void drawParticles() {
        for (int index = 0; index < particles.length; index++) {
            // Kind 0 is drawn only by drawSmoke: it matches the empty case 0, while every other
            // kind takes default and falls through to it after drawing.
            switch (particles[index].kind) {
                default: {
                    if (particles[index].life <= 0) break;
                    int x = particles[index].x;
                    int y = particles[index].y;
                    x = x * screenWidth >> 13;
                    y = y * screenHeight >> 13;
                    switch (particles[index].kind) {
                        default: {
                            drawSprite(1207, x, y, 3, 0);
                            break;
                        }
                        case 1: {
                            drawSprite(1212, x, y, 3, 0);
                            break;
                        }
                        case 2: {
                            if (particles[index].life < 500) {
                                // Fading frames: life * 3 / 500 drops from 2 to 0, picking offsets
                                // 1..3. Example: life 499 gives 1245, life 100 gives 1247.
                                drawSprite(3 - particles[index].life * 3 / 500 + 1244, x, y, 3, 0);
                                break;
                            }
                            // At 500 life or more, four frames cycle every 64 life units; life 700
                            // gives 1234.
                            drawSprite(1232 + (particles[index].life / 64 & 3), x, y, 3, 0);
                            break;
                        }
                        case 9: {
                            if (particles[index].life < 500) {
                                drawSprite(3 - particles[index].life * 3 / 500 + 1240, x, y, 3, 0);
                                break;
                            }
                            drawSprite(1236 + (particles[index].life / 64 & 3), x, y, 3, 0);
                            break;
                        }
                        case 0: {
                            drawSprite(1211, x, y, 3, 0);
                            break;
                        }
                        case 3: {
                            // From 1228 at the spawn life of 500 to 1231 near the end.
                            drawSprite(3 - particles[index].life * 3 / 500 + 1228, x, y, 3, 0);
                            break;
                        }
                        case 12: {
                            // Seven frames, from 1248 at the full 500 life to 1254 near the end.
                            drawSprite(6 - particles[index].life * 6 / 500 + 1248, x, y, 3, 0);
                            break;
                        }
                        case 4: {
                            drawSprite(1219, x, y, 3, 0);
                            break;
                        }
                        case 5: {
                            drawSprite(1215, x, y, 3, 0);
                            break;
                        }
                        case 6: {
                            drawSprite(1216, x, y, 3, 0);
                            break;
                        }
                        case 7: {
                            drawSprite(1217, x, y, 3, 0);
                            break;
                        }
                        case 8: {
                            drawSprite(1218, x, y, 3, 0);
                            break;
                        }
                        case 10: {
                            drawSprite(1222, x, y, 3, 0);
                            break;
                        }
                        case 11: {
                            int id = 1223;
                            // The slot number picks one of four sprites, so neighbouring sparks
                            // differ.
                            switch (index & 3) {
                                case 0: {
                                    id = 1221;
                                    break;
                                }
                                case 1: {
                                    id = 1219;
                                    break;
                                }
                                case 2: {
                                    id = 1225;
                                    break;
                                }
                            }
                            drawSprite(id, x, y, 3, 0);
                        }
                    }
                }
                case 0: 
            }
        }
    }

    private static void drawSmoke() {
        for (int index = 0; index < particles.length; index++) {
            if (particles[index].life <= 0 || particles[index].kind != 0) continue;
            int x = particles[index].x;
            int y = particles[index].y;
            x = x * screenWidth >> 13;
            y = y * screenHeight >> 13;
            drawSprite(1207, x, y, 3, 0);
        }
    }

    private static void addPopup(int x, int y, int value) {
        // Takes the first free popup; if all are showing, the value is dropped.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].timeLeft > 0) continue;
            layers[i].x = x;
            layers[i].y = y;
            layers[i].timeLeft = 600;
            layers[i].value = value;
            break;
        }
    }

    private static void drawPopups() {
        for (int i = 0; i < layers.length; i++) {
            // Opening a menu clears every popup so none reappears afterwards.
            if (inMenu) {
                layers[i].timeLeft = 0;
            }
            if (layers[i].timeLeft <= 0) continue;
            int x = layers[i].x;
            int y = layers[i].y;
            x = x * screenWidth >> 13;
            y = y * screenHeight >> 13;
            drawText(7, String.valueOf(layers[i].value), x, y, 33);
        }
    }

    private static void resetState() {
        activeTile = -1;
        effectMax = -1;
        isDirty = false;
        stageIndex = 0;
        aimY = 0;
        aimX = 0;
    }

    private static void showDialog(String message) {
        showMessageDialog(message, 1234, true, false);
    }
}
