import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] m_width_h;
    private static int queueHead;
    private static int queueLen;
    /**
     * Four-byte PNG chunk type names, held as bytes.
     */
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[1277890];
    private static int frameDelay2 = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipHeight;
    private static int animFrame3;
    private static int animFrame;
    private static int animFrame2;
    private static byte[] flagBytes;
    private static short[] commandTable;
    private static boolean active;
    /**
     * Entries up to index 230 are read in this class.
     */
    private static String[] stringTable = new String[250];
    private static Graphics graphics2;
    private static boolean idleFlag;
    private static int initFrame;
    private static int initCountdown;
    private static int hudPhase;
    private static int hudTextWidth;
    private static int pendingSave;
    private static int pendingOption;
    private static int loadMenuTimer;
    private static int buttonBottom;
    private static int cancelButtonId;
    private static boolean buttonsVisible;
    private static int pendingKind;
    private static short[] sineTable;
    private static int bulletSpeed;
    private static boolean boosting;
    private static boolean allowRetry;
    private static short columns;
    private static PlayerState player;
    private static int colCount;
    private static boolean compactLayout;
    private static Tile[] tiles;
    private static int[] neighbors;
    private static int activeTile;
    private static int effectMax;
    private static int stageIndex;

    // Steps the scripted tutorial sequence one stage further.
    private static void advanceTutorial() {
        initScene();
        // Stages not listed here (33, or anything above 40) match no case, so the call changes
        // nothing and stageIndex stays put.
        switch (stageIndex) {
            case 0:
                tiles[1].highlighted = true;
                tiles[27].highlighted = true;
                // Jumps from 0 straight to 3, so stages 1 and 2 are not visited from here.
                stageIndex += 3;
                showDialog(stringTable[218]);
                break;
            case 1:
                stageIndex++;
                break;
            case 2:
                stageIndex++;
                break;
            case 3:
                stageIndex++;
                showDialog(stringTable[219]);
                break;
            case 4:
                stageIndex++;
                showDialog(stringTable[220]);
                break;
            case 5:
                stageIndex++;
                break;
            case 6:
                // Pre-increment plus one moves two stages, 6 to 8, so stage 7 is never reached on
                // this path.
                stageIndex = ++stageIndex + 1;
                showDialog(stringTable[221]);
                break;
            case 7:
                stageIndex++;
                break;
            case 8:
            case 11:
            case 13:
            case 16:
            case 18:
            case 21:
            case 23:
            case 26:
            case 28:
            case 34:
            case 37:
                stageIndex++;
                break;
            case 9:
            case 14:
            case 19:
            case 24:
            case 29:
            case 35:
            case 38:
                // Reset tiles for next section
                clearTileFlags();
                stageIndex++;
                break;
            case 10:
                stageIndex++;
                showDialog(stringTable[222]);
                clearTileFlags();
                // Activate tiles in pattern
                tiles[1].highlighted = true;
                tiles[3].highlighted = true;
                tiles[25].highlighted = true;
                tiles[29].highlighted = true;
                tiles[6].highlighted = true;
                tiles[11].highlighted = true;
                tiles[10].highlighted = true;
                tiles[15].highlighted = true;
                tiles[20].highlighted = true;
                tiles[8].highlighted = true;
                tiles[9].highlighted = true;
                tiles[14].highlighted = true;
                tiles[19].highlighted = true;
                tiles[24].highlighted = true;
                activeTile = 11;
                effectMax = 9;
                break;
            case 12:
                showDialog(stringTable[223]);
                colCount = 5000;
                stageIndex++;
                break;
            case 15:
                stageIndex++;
                showDialog(stringTable[225]);
                clearTileFlags();

                tiles[25].highlighted = true;
                tiles[20].highlighted = true;
                tiles[15].highlighted = true;
                tiles[16].highlighted = true;
                tiles[12].highlighted = true;
                activeTile = 12;
                effectMax = -1;

                for (int i = 1; i < 5; i++) for (int j2 = 0; j2 < columns; j2++) tiles[j2 + i * columns].enabled = false;
                break;
            case 17:
                // Advances by two, 17 to 19, skipping 18.
                stageIndex = ++stageIndex + 1;
                break;
            case 20:
                // Advances by two, 20 to 22, skipping 21.
                stageIndex = ++stageIndex + 1;
                clearTileFlags();

                tiles[3].highlighted = true;
                tiles[12].highlighted = true;
                tiles[13].highlighted = true;
                tiles[8].highlighted = true;
                activeTile = 12;
                effectMax = -1;
                break;
            case 22:
                showDialog(stringTable[226]);
                stageIndex++;
                break;
            case 25:
                stageIndex++;
                showDialog(stringTable[227]);
                clearTileFlags();
                tiles[1].highlighted = true;
                tiles[3].highlighted = true;
                tiles[27].highlighted = true;
                tiles[29].highlighted = true;
                tiles[6].highlighted = true;
                tiles[7].highlighted = true;
                tiles[8].highlighted = true;
                tiles[9].highlighted = true;
                tiles[12].highlighted = true;
                tiles[14].highlighted = true;
                tiles[17].highlighted = true;
                tiles[18].highlighted = true;
                tiles[19].highlighted = true;
                tiles[22].highlighted = true;
                tiles[24].highlighted = true;
                activeTile = 7;
                effectMax = 14;
                break;
            case 27:
                showDialog(stringTable[228]);
                colCount = 5000;
                stageIndex++;
                break;
            case 30:
            case 40:
                showDialog(stringTable[230]);
                stageIndex++;
                break;
            // Stages 31 and 32 leave stageIndex unchanged, so every further call restarts the game
            // again. The body repeats startNewGame step for step.
            case 31:
            case 32:
                clearTileFlags();
                buttonsVisible = false;

                player.bonusPoints = player.score = 0;
                player.comboCount = player.maxCombo = player.hitCount = player.missCount = player.bonusCount = 0;
                player.streak = player.elapsed = 0;
                player.burstTrail = 2000;

                bulletSpeed = pendingKind;

                flagBytes[15] = 1;

                loadSettings();

                commandTable[2914] = 2;
                resetState();

                if ((flagBytes[6] & 0x1) == 0)
                    unlockBonus(0, 1, 119, 69);

                if (bulletSpeed == 186) {
                    allowRetry = true;
                }
                for (int i = 0; i < 30; i++) {
                    if (tiles[i].state < 5) {
                        if (tiles[i].kind == 0 && allowRetry) {
                            neighbors[i * 6 + 1] = -1;
                            neighbors[i * 6 + 2] = -1;
                        }

                        spawnFromZone(i, 3);
                        tiles[i].state = 9;
                        tiles[i].locked = false;
                        tiles[i].enabled = true;
                        resolveLinks();
                    }
                }
                break;
            case 36:
                // Advances by two, 36 to 38, skipping 37.
                stageIndex = ++stageIndex + 1;
                clearTileFlags();
                tiles[3].highlighted = true;
                tiles[25].highlighted = true;
                tiles[27].highlighted = true;
                tiles[16].highlighted = true;
                tiles[20].highlighted = true;
                tiles[21].highlighted = true;
                tiles[22].highlighted = true;
                tiles[8].highlighted = true;
                tiles[13].highlighted = true;
                tiles[12].highlighted = true;
                tiles[17].highlighted = true;
                tiles[22].highlighted = true;
                break;
            case 39:
                showDialog(stringTable[229]);
                colCount = 5000;
                stageIndex++;
                break;
        }
    }

    private static void startNewGame() {
        clearTileFlags();
        buttonsVisible = false;

        player.bonusPoints = player.score = 0;
        player.comboCount = player.maxCombo = player.hitCount = player.missCount = player.bonusCount = 0;
        player.streak = player.elapsed = 0;
        player.burstTrail = 2000;

        bulletSpeed = pendingKind;

        flagBytes[15] = 1;

        loadSettings();

        commandTable[2914] = 2;
        resetState();

        // allowRetry is only set here, never cleared, so a true value from an earlier game carries
        // into later games of other kinds.
        if (bulletSpeed == 186) {
            allowRetry = true;
        }
        // Each tile whose state is below 5 is handled once. spawnFromZone still sees the old
        // state, and state becomes 9 only afterwards. resolveLinks runs after every handled tile,
        // not once at the end.
        for (int i = 0; i < 30; i++) {
            if (tiles[i].state < 5) {
                if (tiles[i].kind == 0 && allowRetry) {
                    // Each tile owns six consecutive neighbors entries starting at i*6; only slots
                    // 1 and 2 are set to -1.
                    neighbors[i * 6 + 1] = -1;
                    neighbors[i * 6 + 2] = -1;
                }

                spawnFromZone(i, 3);
                tiles[i].state = 9;
                tiles[i].locked = false;
                tiles[i].enabled = true;
                resolveLinks();
            }
        }
    }

    private static void clearTileFlags() {
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < columns; j++) {
                // Row-major layout: tile j + i*columns is column j of row i. All six rows are
                // cleared.
                int n = j + i * columns;
                tiles[n].highlighted = false;
                tiles[n].enabled = false;
            }
    }

    /**
     * Each bonus is granted once. Every check tests its flag bit first, and unlockBonus sets that
     * bit. One call can still grant several different bonuses, each showing its own message.
     */
    private static void checkUnlocks() {
        if (!buttonsVisible) {
            // Score thresholds use a strict >, so a score of exactly 2500 does not unlock. The
            // chain and combo checks below use >=.
            switch (bulletSpeed) {
                case 181:
                    // Level > 5 means level 6 or above.
                    if (player.level > 5 && (flagBytes[7] & 0x4) == 0)
                        unlockBonus(1, 4, 161, 111);
                    if (player.level > 15 && (flagBytes[7] & 0x8) == 0)
                        unlockBonus(1, 8, 162, 112);
                    if (player.level > 25 && (flagBytes[9] & 0x1) == 0)
                        unlockBonus(3, 1, 163, 113);
                    if (player.level > 30 && (flagBytes[11] & 0x2) == 0)
                        unlockBonus(5, 2, 164, 114);
                    if (player.level > 35 && (flagBytes[11] & 0x4) == 0)
                        unlockBonus(5, 4, 165, 115);
                    if (player.level > 40 && (flagBytes[13] & 0x2) == 0)
                        unlockBonus(7, 2, 160, 110);
                    break;
                case 187:
                    if ((flagBytes[6] & 0x4) == 0 && player.score > 2500)
                        unlockBonus(0, 4, 125, 75);
                    if ((flagBytes[6] & 0x8) == 0 && player.score > 5000)
                        unlockBonus(0, 8, 126, 76);
                    if ((flagBytes[8] & 0x2) == 0 && player.score > 7500)
                        unlockBonus(2, 2, 127, 77);
                    if ((flagBytes[10] & 0x2) == 0 && player.score > 10000)
                        unlockBonus(4, 2, 128, 78);
                    if ((flagBytes[12] & 0x1) == 0 && player.score > 15000)
                        unlockBonus(6, 1, 129, 79);
                    break;
                case 188:
                    if ((flagBytes[6] & 0x10) == 0 && player.score > 2500)
                        unlockBonus(0, 16, 130, 80);
                    if ((flagBytes[8] & 0x4) == 0 && player.score > 5000)
                        unlockBonus(2, 4, 131, 81);
                    if ((flagBytes[10] & 0x4) == 0 && player.score > 7500)
                        unlockBonus(4, 4, 132, 82);
                    if ((flagBytes[10] & 0x8) == 0 && player.score > 10000)
                        unlockBonus(4, 8, 133, 83);
                    if ((flagBytes[12] & 0x2) == 0 && player.score > 15000)
                        unlockBonus(6, 2, 134, 84);
                    break;
                case 189:
                    if ((flagBytes[6] & 0x20) == 0 && player.score > 2000)
                        unlockBonus(0, 32, 135, 85);
                    if ((flagBytes[8] & 0x8) == 0 && player.score > 3000)
                        unlockBonus(2, 8, 136, 86);
                    if ((flagBytes[10] & 0x10) == 0 && player.score > 4000)
                        unlockBonus(4, 16, 137, 87);
                    if ((flagBytes[12] & 0x4) == 0 && player.score > 5000)
                        unlockBonus(6, 4, 138, 88);
                    if ((flagBytes[12] & 0x8) == 0 && player.score > 6000)
                        unlockBonus(6, 8, 139, 89);
                    break;
                default:
                    break;
            }

            if (player.chain >= 3 && (flagBytes[7] & 0x2) == 0)
                unlockBonus(1, 2, 152, 102);
            if (player.chain >= 4 && (flagBytes[8] & 0x40) == 0)
                unlockBonus(2, 64, 153, 103);
            if (player.chain >= 5 && (flagBytes[10] & 0x80) == 0)
                unlockBonus(4, 128, 154, 104);

            if ((flagBytes[7] & 0x10) == 0 && player.comboCount >= 10)
                unlockBonus(1, 16, 157, 107);
            if ((flagBytes[9] & 0x80) == 0 && player.comboCount >= 20)
                unlockBonus(3, 128, 158, 108);
            if ((flagBytes[11] & 0x1) == 0 && player.comboCount >= 25)
                unlockBonus(5, 1, 159, 109);
            if ((flagBytes[13] & 0x4) == 0 && player.comboCount >= 30)
                unlockBonus(7, 4, 166, 116);
            if ((flagBytes[13] & 0x8) == 0 && player.comboCount >= 35)
                unlockBonus(7, 8, 167, 117);
        }

        // Checked even while buttonsVisible is true, unlike every other bonus here.
        if (stageIndex == 33 && (flagBytes[6] & 0x1) == 0)
            unlockBonus(0, 1, 119, 69);

        if (!buttonsVisible && boosting) {
            if (player.specialCount > 0 && (flagBytes[10] & 0x1) == 0)
                unlockBonus(4, 1, 124, 74);
            // If the 3-combo test fails, because the count is below 3 or that bonus is already
            // held, the 1-combo test runs instead. The two never fire in the same call.
            if (player.comboCount >= 3 && (flagBytes[8] & 0x1) == 0)
                unlockBonus(2, 1, 123, 73);
            else if (player.comboCount >= 1 && (flagBytes[6] & 0x2) == 0)
                unlockBonus(0, 2, 122, 72);

            if (player.comboCount > 0 && player.invincibleTime <= 0) {
                vibrate(100);
                player.bonusPoints += 99;
                // While shieldTime is positive, invincibleTime is not set. The outer test then
                // stays true, so the vibration and the 99 points repeat on each call while
                // comboCount > 0. Effect and overlay are set either way.
                if (player.shieldTime <= 0) {
                    player.invincibleTime = 3000;
                    player.spriteId = 202;
                    player.spriteFlags = 8192;
                }
                setEffect(4);
                setOverlay(1);
            }
        }
    }

    // flagByte selects the flag byte (6..13) and, in pairs, the subtitle string (64..67).
    private static void unlockBonus(int flagByte, int flagBit, int titleResId, int descResId) {
        resetInput();
        vibrate(300);

        // Example: flagByte 5 writes flagBytes[11] and picks subtitle stringTable[66]. A flagBit
        // of 128 makes the stored byte negative after the cast, but later & 0x80 tests still see
        // the bit.
        switch (flagByte) {
            case 0:
                flagBytes[6] = (byte) (flagBytes[6] | flagBit);
                showMessage(stringTable[titleResId], stringTable[64], stringTable[descResId]);
                break;
            case 1:
                flagBytes[7] = (byte) (flagBytes[7] | flagBit);
                showMessage(stringTable[titleResId], stringTable[64], stringTable[descResId]);
                break;
            case 2:
                flagBytes[8] = (byte) (flagBytes[8] | flagBit);
                showMessage(stringTable[titleResId], stringTable[65], stringTable[descResId]);
                break;
            case 3:
                flagBytes[9] = (byte) (flagBytes[9] | flagBit);
                showMessage(stringTable[titleResId], stringTable[65], stringTable[descResId]);
                break;
            case 4:
                flagBytes[10] = (byte) (flagBytes[10] | flagBit);
                showMessage(stringTable[titleResId], stringTable[66], stringTable[descResId]);
                break;
            case 5:
                flagBytes[11] = (byte) (flagBytes[11] | flagBit);
                showMessage(stringTable[titleResId], stringTable[66], stringTable[descResId]);
                break;
            case 6:
                flagBytes[12] = (byte) (flagBytes[12] | flagBit);
                showMessage(stringTable[titleResId], stringTable[67], stringTable[descResId]);
                break;
            case 7:
                flagBytes[13] = (byte) (flagBytes[13] | flagBit);
                showMessage(stringTable[titleResId], stringTable[67], stringTable[descResId]);
                break;
            // An index outside 0..7 sets no flag bit but still shows the message with subtitle 64.
            default:
                showMessage(stringTable[titleResId], stringTable[64], stringTable[descResId]);
                break;
        }
        loadSettings();
    }

    private static void showMessage(String title, String subtitle, String description) {
        initScene();
        StringBuffer sb;
        (sb = new StringBuffer()).append('\026');
        sb.append(title);
        sb.append(subtitle);
        sb.append(description);
        String str = sb.toString();
        showMessageDialog(str, 1235, true, false);
    }

    private static void layoutButtons(int leftX, int rightX, boolean centered) {
        // For a 240-pixel-wide screen: btnSize = 20 + 11 = 31 and targetX = 240 - 20 - 22 = 198.
        int btnSize = screenWidth / 12 + 11;
        int targetX = screenWidth - screenWidth / 12 - 22;

        // For a 480-pixel-wide screen: btnSize is 51 and targetX is 418. Since 418 - 51 = 367 >
        // 216, targetX becomes 240 + 108 = 348. btnSize is used only in this test.
        if (compactLayout && targetX - btnSize > 216)
            targetX = (screenWidth >> 1) + 108;

        // Both buttons share the same centred-or-targetX value, minus 34. They differ only in the
        // value taken from leftX (minus 58) or rightX (minus 11).
        buttonBottom = addNamedNode(1010, 0, "",
                centered ? (screenWidth / 2) - 12 - 22 : targetX - 12 - 22,
                leftX - 25 - 33,
                69, 69);

        cancelButtonId = addNamedNode(1011, 0, "",
                centered ? (screenWidth / 2) - 12 - 22 : targetX - 12 - 22,
                rightX - 11,
                69, 69);

        setChecked(buttonBottom, 128, false);
        setChecked(cancelButtonId, 128, false);
        setValue(buttonBottom, 1234);
        setValue(cancelButtonId, 1234);
    }

    private static int mapDifficulty(int index) {
        // Maps 1..5 to 3..7, that is index + 2. Zero, negative or above-5 indexes fall back to 3,
        // the same as 1.
        switch (index) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 7;
            default:
                return 3;
        }
    }

    private static void drawSplash() {
        fillGradientRect(0, 0, screenWidth, screenHeight, 0x73BD, 0xFFFF, 64);
        // For a 240-pixel-wide screen: orbit radius 30 and dot size 7.
        int orbitRadius = screenWidth >> 3;
        int pointSize = screenWidth >> 5;
        // Eight dots circling below the centre, fading from white to yellow
        for (int i = 0; i < 8; i++) {
            // The blue channel falls from 255 at i = 0 (white, 0xFFFFFF) to 31 at i = 7
            // (0xFFFF1F).
            int color = 0xFFFF00 | 255 * (8 - i) / 8;
            // sineTable covers a full turn in 512 steps, as fixed point with 14 fraction bits.
            // Adding 128, a quarter turn, gives the cosine. Dots sit 32 steps apart, so the eight
            // span 224 of 512 steps, just under half a turn. The phase moves one step every 4
            // counts of animFrame3.
            int orbitX = sineTable[((animFrame3 >> 2) + (i << 5)) % 512] * orbitRadius >> 14;
            int orbitY = sineTable[((animFrame3 >> 2) + (i << 5) + 128) % 512] * orbitRadius >> 14;
            graphics2.setColor(color);
            graphics2.fillArc((screenWidth >> 1) + orbitX, (screenHeight >> 1) + (screenHeight >> 2) + orbitY, pointSize, pointSize, 0, 360);
        }
        // The dots animate even when inactive; only the text depends on active.
        if (!active) return;
        drawText2(0, stringTable[19], screenWidth >> 1, screenHeight >> 3, 33);
    }

}
