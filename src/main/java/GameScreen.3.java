import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int frameCounter;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean loaded = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageData = new byte[1277890];
    private static byte[] inflatedData = new byte[1277890];
    private static int imageDataLength = 0;
    private static int inflatedDataLength = 0;
    private static Player musicPlayer;
    private static int volume = 100;
    private static Object[] soundCache;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenMode;
    /**
     * In MIDP, 64, 1 and 16 are the proportional face, the bold style and the large size.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int paintState = -1;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    private static byte[] settings;
    private static short[] dataTable;
    private static int[] stringOffsets;
    private static boolean levelRunning;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerEvent;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[250];
    private static boolean pointerPending = false;
    private static boolean dragging;
    /**
     * The queue of key events is filled by the event thread and drained by processInput.
     */
    private static int[] eventKeys = new int[20];
    /**
     * 75 slots match the shift of key codes by 10.
     */
    private static boolean[] keyStates = new boolean[75];
    private static boolean[] eventPressed = new boolean[20];
    private static int eventCount = 0;
    private static boolean keyEventReceived;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    private static boolean inGame;
    private static boolean waitingForPaint;
    public static boolean hidden;
    private static boolean fullRedraw;
    private static boolean screenDirty;
    private static Device midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean menuRefresh;
    private static boolean menuBusy;
    private static boolean menuOpen;
    private static boolean menuLocked;
    private static boolean menuReady;
    private static boolean softKeysVisible;
    private static int[] softKeyCommands = new int[5];
    private static int[] menuItems = new int[8];
    private static int selectedSoftKey;
    private static boolean softKeyHeld;
    private static int[] touchKeys;
    private static int[] touchTargets;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int scrollPos;
    private static int scrollLimit;
    private static int touchMode;
    private static boolean scrollDragging;
    private static int dragStartScroll;
    private static int dragStartY;
    private static int scrollAreaX;
    private static int scrollAreaY;
    private static int scrollAreaWidth;
    private static int scrollAreaHeight;
    private static boolean pauseLocked = false;
    private static boolean dialogShown;
    private static int resumeDelay;
    private static byte musicState;
    private static boolean hintActive;
    private static boolean fireConsumed;
    private static int[] laneX;
    private static int[] laneY;
    private static int levelId;
    private static boolean laneLimited;
    private static boolean musicResume;
    private static PlayerState player;
    private static int touchGridX;
    private static int touchGridY;
    private static int targetColumn;
    private static int targetRow;
    private static int lastColumn;
    private static int lastRow;
    private static int releaseHandled;
    private static boolean touchHeld;
    private static int pressStartY;
    private static int pressStartX;
    private static int jumpButtonX;
    private static int jumpButtonY;
    private static int turnButtonX;
    private static int turnButtonY;
    private static int pauseButtonX;
    private static int pauseButtonY;
    private static int itemBarX;
    private static int itemBarY;
    private static int itemBarTimer;
    private static int hintButtonX;
    private static int hintButtonY;
    private static int hintStep;

    public final void hideNotify() {
        // On hide, sounds are stopped and a running game is passed to restartGame, unless the
        // pause is locked.
        resumeDelay = 100;
        if (menuOpen && !menuLocked) {
            menuRefresh = true;
        }
        screenDirty = true;
        stopAllSounds();
        if (inGame && !pauseLocked) {
            restartGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Music is flagged to resume only if a level is running and music was on.
        if (levelRunning && musicState > 0) {
            musicResume = true;
        }
        // Keys or touches held while hidden would otherwise stay down after the screen returns.
        resetInput();
        screenDirty = true;
        fullRedraw = true;
        if (menuOpen && !menuLocked) {
            menuRefresh = true;
        }
        hidden = false;
    }

    /**
     * Only record 1 is used. Returns null if the store does not exist or cannot be read. The store
     * is closed in every case.
     */
    private static byte[] loadRecord(String name) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            result = rs.getRecord(1);
        } catch (Exception ignored) {}
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Adds record 1 to an empty store and overwrites it otherwise. Any failure, including null
     * data, returns false.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            byte[] bytes = bos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception ignored) {}
        return ok;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {}
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            tick(4, (int) offset);
            closeResource();
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
            long remaining = offset;
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            // If anything fails, resourceStream is left null.
            while (remaining > 0) {
                remaining -= dis.skip(remaining);
            }
            resourceStream = dis;
        } catch (Exception ignored) {}
    }

    private static void readFully(int offset, int len, byte[] dst) throws IOException {
        // read may return fewer bytes than asked, so it is repeated until len bytes are in dst.
        while (len > 0) {
            int n = resourceStream.read(dst, offset, len);
            offset += n;
            len -= n;
        }
    }

    private static byte[] loadBlock(int file, int offset, int size, byte[] dst) {
        // An array of the requested size is always returned. Bytes not read because of an error
        // stay zero.
        byte[] b = new byte[size];
        try {
            openResource("b" + file, offset);
            readFully(0, size, b);
            closeResource();
        } catch (Exception ignored) {}
        return b;
    }

    // Reads big-endian ints from block file "b0".
    private static int[] loadIntBlock(int file, int offset, int size, int[] dst) {
        // size must be a multiple of 4. For example, bytes 00 00 01 02 give 258.
        int[] arr = new int[size >> 2];
        byte[] b = loadBlock(0, offset, size, (byte[]) null);
        for (int i = 0; i < size; i += 4) {
            arr[i >> 2] = ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
        }
        return arr;
    }

    private static void vibrate(int ms) {
        // Vibrates only when settings[1] is nonzero.
        if (settings[1] != 0) Device.vibrator.vibrate(ms);
    }

    // The string range of a group is dataTable[1330 + group] .. dataTable[1330 + group + 1].
    private static void clearStrings(int group) {
        for (int i = dataTable[group + 1330]; i < dataTable[1330 + (group + 1)]; i++) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int group) {
        // A group counts as loaded if its first string is present. The strings are read in order
        // as UTF from file "l" at the group's offset.
        if (strings[dataTable[group + 1330]] != null) return;
        try {
            openResource("l", stringOffsets[group + 0]);
            for (int i = dataTable[group + 1330]; i < dataTable[1330 + (group + 1)]; i++) {
                strings[i] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception ignored) {}
    }

    // Replaces the first "%1" in text.
    private static String replacePlaceholder(String text, String replacement, int param) {
        String key = "%" + 1;
        int index = text.indexOf(key);
        if (index == -1) return text;
        // For example, "Level %1" with "3" gives "Level 3".
        return text.substring(0, index) + replacement + text.substring(index + key.length(), text.length());
    }

    public final void pointerDragged(int x, int y) {
        dragging = true;
        pointerX = x;
        pointerY = y;
        pointerPending = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerPending = true;

        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            // A press inside the screen is queued as key 47, which keyPressed stores at index 57.
            // That is why 57 is the touch key throughout processInput.
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;

        pointerPending = true;
        dragging = false;

        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            // The release maps to the same key 47, stored at index 57. A release outside the
            // screen queues nothing, so index 57 stays down until a later release or a resetInput.
            keyReleased(47);
        }
    }

    private static void resetInput() {
        eventCount = 0;

        for (int i = 0; i < 75; i++) {
            keyStates[i] = false;
        }

        // -1 means no pointer position. The release handling skips touches that still have -1.
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    // Key codes are shifted by 10 into the key state table; codes outside it are ignored.
    public final void keyPressed(int code) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (keyLock) {
            // Wakes any thread waiting on keyLock for the next key press.
            keyLock.notifyAll();
            tooHigh = code + 10 >= 75;
            tooLow = code < -10;
        }

        if (tooHigh | tooLow) {
            return;
        }

        keyEventReceived = true;

        // The queue has 20 slots. At 19 queued events, everything pending is dropped and all key
        // states are cleared, so a flood of events cannot overflow eventKeys.
        if (eventCount >= 19) {
            resetInput();
        }

        int activeKey = code + 10;

        eventKeys[eventCount] = activeKey;
        eventPressed[eventCount] = true;
        eventCount++;
    }

    public final void keyReleased(int code) {
        // Same valid range as keyPressed: -10 to 64.
        boolean invalidCode = (code + 10 >= 75) | (code < -10);

        if (invalidCode) {
            return;
        }

        keyEventReceived = true;

        if (eventCount >= 19) {
            resetInput();
        }

        int activeKey = code + 10;

        eventKeys[eventCount] = activeKey;
        eventPressed[eventCount] = false;
        eventCount++;
    }

    private static void processInput() {
        // Takes a snapshot of the pending pointer flag, so pointerEvent holds only for this pass
        // over the queue.
        if (pointerPending) {
            pointerPending = false;
            pointerEvent = true;
        } else {
            pointerEvent = false;
        }

        for (int k = 0; k < eventCount; k++) {
            int code = eventKeys[k];

            if (eventPressed[k]) {
                keyStates[code] = true;

                if (touchMode != 0) {
                    if (touchMode == 0) {
                        continue;
                    }
                    boolean menuHandled;
                    handleMenu: {
                        // Bit 1 of touchMode lets keys 68 and 69 move the menu selection. Bit 2
                        // lets a touch start a scroll drag.
                        if ((touchMode & 1) == 1) {
                            if (matchesKey(code, 68)) {
                                moveSelection(4);
                                menuHandled = true;
                                break handleMenu;
                            }
                            if (matchesKey(code, 69)) {
                                moveSelection(2);
                                menuHandled = true;
                                break handleMenu;
                            }
                        }
                        if ((touchMode & 2) == 2 && matchesKey(code, 57)) {
                            scrollDragging = false;
                            // The bounds are strict, so a touch exactly on the scroll area's edge
                            // does not start a drag. While popup 3 or 2 is open, only the drag
                            // origin is recorded.
                            if (pointerX > scrollAreaX && pointerY > scrollAreaY
                                    && pointerX < scrollAreaX + scrollAreaWidth && pointerY < scrollAreaY + scrollAreaHeight) {
                                if (!isPopupOpen(3) && !isPopupOpen(2)) {
                                    scrollDragging = true;
                                }
                                dragStartScroll = scrollPos;
                                dragStartY = pointerY;
                            }
                        }
                        menuHandled = false;
                    }
                    if (menuHandled) {
                        continue;
                    }
                }

                boolean handled;
                if (matchesKey(code, 57)) {
                    setState(2);
                    touchStartX = pointerX;
                    touchStartY = pointerY;
                    dragDeltaY = 0;
                    dragDeltaX = 0;
                    int dragStateFlags = hitTestRoot(pointerX, pointerY);
                    touchKeys[0] = 57;
                    applyFlags(dragStateFlags, 1);
                    setDragMode(2);
                    // A nonzero hit-test result means the touch was taken by the hit-tested
                    // target, so the menu and game handling below is skipped.
                    handled = dragStateFlags != 0;
                    dispatchNext();
                } else {
                    handled = false;
                }

                if (!handled) {
                    if (!inGame) {
                        if (!menuBusy && !menuLocked && menuOpen && menuReady) {
                            selectMenuItem();
                        }
                    } else {
                        if (hintActive) {
                            if (matchesKey(code, 73)) {
                                startNewGame();
                            }
                        } else if (matchesKey(code, 73)) {
                            restartGame();
                        }
                        if (matchesKey(code, 57)) {
                            fireConsumed = false;
                        }
                        if (matchesKey(code, 72) && dialogShown) {
                            checkRestart();
                        }
                        if (!dialogShown && player.lockTimer <= 0 && player.freezeTimer <= 0) {
                            pressStartX = pressX;
                            pressStartY = pressY;
                            if (pointerEvent && !matchesKey(code, 10)) {
                                touchGridX = pointerX;
                                touchGridY = pointerY;
                                // Scales the pixel position to a 0..8192 range across the screen.
                                // For example, x = 120 on a 240-wide screen gives 4096.
                                touchGridX = (touchGridX << 13) / screenWidth;
                                touchGridY = (touchGridY << 13) / screenHeight;
                                targetColumn = getColumn() - 2;
                                targetRow = getRow(targetColumn) - 2;
                                // Accepts columns -2..2 and rows -1..2 only. Otherwise, or while a
                                // move cooldown runs, the previous cell is reused.
                                if (targetRow < -1 || targetRow > 2 || targetColumn < -2 || targetColumn > 2
                                        || player.moveCooldown > 0) {
                                    // fall back to the previous cell
                                    targetColumn = lastColumn;
                                    targetRow = lastRow;
                                }
                                // When lanes are limited, columns to the right of 0 are not
                                // reachable.
                                if (laneLimited && targetColumn > 0) {
                                    targetColumn = lastColumn;
                                    targetRow = lastRow;
                                }
                                lastColumn = targetColumn;
                                lastRow = targetRow;
                                touchHeld = true;
                            }
                        } else if (hintActive && pointerEvent) {
                            int x = pressX;
                            int y = pressY;
                            if (x != -1 && y != -1 && x > hintButtonX - 20 && x < hintButtonX + 20
                                    && y > hintButtonY - 20 && y < hintButtonY + 20) {
                                startNewGame();
                                checkRestart();
                            }
                        }
                    }
                }
            } else if (keyStates[code]) {
                keyStates[code] = false;

                boolean handled;
                if (matchesKey(code, 57)) {
                    setState(2);
                    int dragStateFlags = hitTestRoot(pointerX, pointerY);
                    touchKeys[0] = 57;
                    applyFlags(dragStateFlags, 2);
                    setDragMode(1);
                    handled = dragStateFlags != 0;
                    dispatchNext();
                } else {
                    handled = false;
                }

                if (!handled) {
                    if (!inGame) {
                        int softkey = (softKeysVisible && selectedSoftKey >= 0) ? softKeyCommands[selectedSoftKey] : 0;
                        if (isSoftKeyCommand(softkey)) {
                            if (matchesKey(code, 131076)) {
                                scrollRight();
                            } else if (matchesKey(code, 131078)) {
                                scrollLeft();
                            }
                        }
                        softKeyHeld = false;
                    } else {
                        if (!dialogShown && player.lockTimer <= 0 && player.freezeTimer <= 0) {
                            // at these hint steps a swipe is taken and input is reset afterwards
                            boolean swipeAllowed = true;
                            if (hintActive) {
                                switch (hintStep) {
                                    case 6:
                                    case 12:
                                    case 17:
                                    case 22:
                                    case 27:
                                        break;
                                    default:
                                        swipeAllowed = false;
                                        break;
                                }
                            }

                            if (!dialogShown && player.lockTimer <= 0 && player.freezeTimer <= 0) {
                                int rawX = pressX;
                                int rawY = pressY;
                                int releaseX = pointerX;
                                int releaseY = pointerY;

                                touchHeld = false;

                                if (rawX != -1 && rawY != -1 && releaseX != -1 && releaseY != -1) {
                                    touchGridX = (rawX << 13) / screenWidth;
                                    touchGridY = (rawY << 13) / screenHeight;

                                    if (swipeAllowed && player.moveCooldown <= 0) {
                                        // Both legs are passed in 16.16 fixed point and the result
                                        // is shifted back to pixels.
                                        int distance = approxDistance(absValue(releaseX - pressStartX) << 16,
                                                absValue(releaseY - pressStartY) << 16) >> 16;
                                        // The threshold in pixels is 58 << 12 / 3500 = 67 in
                                        // landscape and 70 << 12 / 3500 = 81 in portrait. A longer
                                        // swipe steps against the facing direction, a shorter one
                                        // with it.
                                        if (distance > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500) {
                                            stepCursor(-player.direction);
                                        } else {
                                            stepCursor(player.direction);
                                        }
                                    }

                                    // The turn and jump boxes extend 50 pixels either side of
                                    // their X, but only 50 pixels below their Y. The pause box
                                    // lies 50 pixels to the left of and above its point.
                                    if (rawX > turnButtonX - 50 && rawX < turnButtonX + 50 && rawY > turnButtonY
                                            && rawY < turnButtonY + 50) {
                                        player.direction = (byte) -player.direction;
                                    }

                                    if (player.specialCount > 0 && !hintActive && !player.specialActive) {
                                        if (rawX > jumpButtonX - 50 && rawX < jumpButtonX + 50 && rawY > jumpButtonY
                                                && rawY < jumpButtonY + 50) {
                                            player.specialActive = true;
                                        }
                                    } else if (levelId != 187 && !laneLimited && rawX > jumpButtonX - 50
                                            && rawX < jumpButtonX + 50 && rawY > jumpButtonY && rawY < jumpButtonY + 50) {
                                        player.boostTimer = 3000;
                                        player.boostPhase = 0;
                                    }

                                    if (rawX > pauseButtonX - 50 && rawX < pauseButtonX && rawY > pauseButtonY - 50
                                            && rawY < pauseButtonY) {
                                        restartGame();
                                    }

                                    if (hintActive && rawX > hintButtonX - 20 && rawX < hintButtonX + 20
                                            && rawY > hintButtonY - 20 && rawY < hintButtonY + 20) {
                                        startNewGame();
                                    }

                                    // The item bar is 21 pixels wide per held item. The timer
                                    // blocks a second hit until it has run down.
                                    if (rawX > itemBarX && rawX < itemBarX + player.itemCount * 21 && rawY < itemBarY + 50
                                            && rawY > itemBarY && itemBarTimer <= 0) {
                                        itemBarTimer = 1000;
                                    }
                                }

                                releaseHandled = 1;

                                // Setting eventCount to 0 also ends the loop, so events still
                                // queued behind this release are discarded.
                                if (swipeAllowed) {
                                    resetInput();
                                }
                            }
                        }

                        if (matchesKey(code, 57)) {
                            if (!fireConsumed && dialogShown) {
                                checkRestart();
                            }
                            fireConsumed = false;
                        }
                    }
                }
            }
        }

        // Every queued event has been consumed; the next pass sees only events added after this
        // point.
        eventCount = 0;
    }

    // Keys of 65536 and above name a run of aliases in the data table:
    // the count in the high half, the start index in the low half.
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            if (key < 75) {
                return keyStates[key];
            }
        } else {
            int keyTotal = key >> 16;
            for (int i = 0; i < keyTotal; i++) {
                short curKey = dataTable[(key & 0xFFFF) + i];
                if (curKey < 75 && keyStates[curKey]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same packed form as isKeyDown. 131078 checks dataTable[6] and dataTable[7].
     */
    private static boolean matchesKey(int curKey, int keyOrMask) {
        if (keyOrMask < 65536) {
            if (curKey == keyOrMask) {
                return true;
            }
            return false;
        }
        int keyCount = keyOrMask >> 16;
        for (int i = 0; i < keyCount; i++) {
            if (dataTable[(keyOrMask & 0xFFFF) + i] == curKey) {
                return true;
            }
        }

        return false;
    }

    private void requestRepaint() {
        paintDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        paintState = -1;

        // Paints that were not asked for through requestRepaint draw nothing.
        if (!repaintRequested) {
            return;
        }

        repaintRequested = false;

        graphics = g;
        renderFrame();

        paintDone = true;
    }

    /**
     * Returns at once while an earlier paint is still pending. Otherwise it requests a paint and
     * yields until paint() has rendered the frame.
     */
    private static void waitForPaint() {
        if (!paintDone) {
            return;
        }

        fullRedraw = false;
        waitingForPaint = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);

        waitingForPaint = false;
        screenDirty = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(Device midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        thread = new Thread(this);
    }
}
