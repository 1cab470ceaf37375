import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Main game canvas. One thread runs run() as the whole game loop, and almost all state is static,
 * so only one instance is in use at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixels;
    private static int pixelWidth;
    private static int pixelHeight;
    private static boolean transparent;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] bufferA = new byte[1277890];
    private static byte[] bufferB = new byte[1277890];
    private static int selectedIndex;
    private static int[] colorTable = new int[1387];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static byte[] chunkData;
    private static Player player;
    private static int volume = 100;
    private static boolean paused = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipWidth;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int activeNode2 = -1;
    private static int focusedId = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth2;
    private static int clipHeight;
    private static int tickCount;
    private static int frameCount;
    private static int elapsedTime;
    private static int frameDelta;
    private static int lives;
    private static int animFrameA;
    private static int frameDelay;
    private static int[] buttonStates = new int[4];
    private static byte[] flagBytes;
    private static byte[] glyphWidths;
    private static short[] commandTable;
    private static int[] offsetTable;
    private static boolean gameOver2;
    private static boolean active;
    private static byte defaultValue;
    private static boolean dirty;
    private static int cameraX;
    private static int pointerX;
    private static int pointerY;
    private static int cursorTarget;
    private static DataInputStream resourceStream;
    private static String[] stringTable = new String[250];
    private static boolean dirty3;
    private static boolean dirty4;
    private static boolean hasFocus;
    private static ByteArrayOutputStream saveBytesOut;
    private static boolean edgeFlag;
    private static boolean inGame;
    private static boolean fadeIn;
    public static boolean isActive;
    private static boolean drawPending;
    private static boolean bouncing;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object frameLock = new Object();
    private static boolean idleFlag;
    private static boolean bossSpawned;
    private static boolean menuOpen;
    private static boolean canPause;
    private static boolean isMenuOpen;
    private static boolean assetsLoaded;
    private static boolean dataLoaded;
    private static String hintText;
    private static int[] buttonStates2 = new int[5];
    private static int activeIndex;
    private static int comboCount;
    private static int maxCursor;
    private static int bulletTimer;
    private static boolean hintVisible;
    private static int counter;
    private static int boardOffset;
    private static boolean editing;
    private static SceneNode[] nodes;
    private static int[] actorX;
    private static int actorIndex;
    private static int[] freeList;
    private static int freeCount;
    private static int accumulatedTime;
    private static int dragMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int animFrameB;
    private static int animFrameC;
    private static int animFrameD;
    private static int dragVelocityX;
    private static int dragVelocityY;
    private static int focusId;
    private static DrawOp[] effects;
    private static int effectCount;
    private static int activeEntry;
    private static int cursorPosition;
    private static int cursorY;
    private static int animFrame3;
    private static int animFrame;
    private static int animTick;
    private static int controlMode;
    private static int savedControlMode;
    private static boolean buttonHeld;
    private static int delayMs;
    private static int dragDelta;
    private static int dragPrev;
    private static boolean dragging;
    private static String statusText;
    private static short[] lineBreaks = new short[300];
    private static int curveSize;
    private static int messageId;
    private static int messageParent;
    private static int messageX;
    private static int messageY;
    private static String message;
    private static boolean autoSave;
    private static int savedLeft;
    private static int savedTop;
    private static int savedWidth;
    private static int savedHeight;
    private static int savedLineWidth;
    private static int savedLineHeight;
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int cachedLineWidth;
    private static int cachedLineHeight;
    private static Command okCommand;
    private static String commandTarget;
    private static int commandLevel;
    private static boolean lastSoundFlag;
    private static boolean commandSent;
    private static boolean promptPending;
    private static String titleText;
    private static int buttonLeft;
    private static int buttonRight;
    private static int buttonTop;
    private static int buttonBottom;
    private static int cancelButtonId;
    private static int displayTimer;
    private static int bandwidth;
    private static boolean connected;
    private static int hideCountdown;
    private static int iconTop;
    private static int bytesSent;
    private static int bytesRecv;
    private static int hintLeft;
    private static int hintRight;
    private static int flagIndex;
    private static int cellLeft;
    private static int cellTop;
    private static int bodySize;
    private static int cellBottom;
    private static int cellIndex;
    private static int cellRight;
    private static int backdropColor;
    private static int backdropAlpha;
    private static int backdropStep;
    private static int ballX;
    private static int ballVelX;
    private static int ballY;
    private static int ballVelY;
    private static int marqueeX;
    private static int bulletBase;
    private static String subtitleText;
    private static String hintText3;
    private static boolean layoutReady;
    private static byte fileFlags;
    private static int[] iconIndexes;
    private static int[] iconOffsets;
    private static String buildTag;
    private static int buttonYesId;
    private static int buttonNoId;
    private static int bodyWidgetId;
    private static int listRight;
    private static int[] backgroundColor;
    private static boolean bonusMode;
    private static int pendingKind;
    private static boolean isCleared;
    private static short[] sineTable;
    private static boolean fireHeld;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletDx;
    private static int levelId;
    private static boolean limitReached;
    private static boolean exitRequested;
    private static int tickSetting;
    private static boolean hasBackground;
    private static boolean compactLayout;
    private static int lastTimerMs;

    /**
     * Game thread body. It loads tables, builds defaults on the first pass only (gameOver2 guards
     * it), then loops until gameThread is cleared. Every gameThread null check is an exit point,
     * so stopGame() ends the loop within one pass.
     */
    public final void run() {
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        clipWidth = screenWidth;
        gameOver2 = false;
        activeEntry = -1;
        hasFocus = true;
        controlMode = 0;
        startScroll(0, 0);
        cursorPosition = 0;
        animTick = 0;
        animFrame3 = 0;
        statusText = null;
        try {
            // Any read failure is swallowed, so the three tables may be left partly filled with
            // zeros. Later code indexes commandTable up to 3010, so it must be allocated before
            // the loop starts.
            openResource("i", 0L);
            glyphWidths = new byte[3902];
            readFully(0, 3902, glyphWidths);
            commandTable = new short[4324];
            for (int idx = 0; idx < 4324; idx++) {
                commandTable[idx] = resourceStream.readShort();
            }
            offsetTable = new int[85];
            for (int idx = 0; idx < 85; idx++) {
                offsetTable[idx] = resourceStream.readInt();
            }
            closeStream();
        } catch (Exception ex) {
        }
        edgeFlag = false;
        inGame = false;
        fadeIn = false;
        drawPending = false;
        bouncing = true;
        if (!gameOver2) {
            frameDelay = (int) System.currentTimeMillis();
            frameCount = 0;
            lives = 0;
            animFrameA = 0;
            resetTimer();
            // A stored options record is only accepted at exactly 16 bytes. Anything else,
            // including no record, is replaced by defaults.
            if ((flagBytes = loadRecord("ropt")) == null || flagBytes.length != 16) {
                flagBytes = new byte[16];
                for (int idx = 0; idx < 16; idx++) {
                    flagBytes[idx] = 0;
                }
                flagBytes[0] = 1;
                flagBytes[1] = 1;
                flagBytes[2] = 0;
            }
            // Byte 0 is forced to 0 after loading whatever was stored. Byte 2 is read into
            // defaultValue first and then cleared.
            flagBytes[0] = 0;
            defaultValue = flagBytes[2];
            flagBytes[2] = 0;
            int zeroed = 0;
            if (!paused) {
                initSound();
            }
            if (chunkData[0] <= 0) {
                chunkData[0] = 1;
                if (flagBytes[0] != 0) {
                    loadSounds();
                }
            }

            editing = true;
            nodes = new SceneNode[250];
            for (int slot = 0; slot < 250; slot++) {
                nodes[slot] = new SceneNode();
            }
            freeList = new int[250];
            freeCount = 0;
            actorX = new int[4];
            effects = new DrawOp[25];
            for (int slot = 0; slot < 25; slot++) {
                effects[slot] = new DrawOp();
            }
            effectCount = 0;
            actorIndex = 1;
            setDragMode(1);
            animFrameB = -1;

            dragVelocityY = 0;
            dragVelocityX = 0;
            animFrameC = -1;
            animFrameD = -1;
            initScene();
            bossSpawned = false;
            canPause = true;
            maxCursor = -1;
            assetsLoaded = false;
            dataLoaded = false;
            comboCount = -1;
            bulletTimer = -1;
            isMenuOpen = false;
            hintVisible = false;
            exitRequested = false;
            isCleared = false;
            layoutReady = false;

            int pad = 0;

            int slot = 9 + 5;
            // 512-step cosine table scaled by 16384: the first quarter comes from a
            // recurrence, the rest is filled in by symmetry
            short[] wave = new short[128 * 4];
            long seedA = 1073741824L;
            long seedB = 1073660973L;
            wave[0] = 16384;
            wave[1] = 16382;
            // Chebyshev recurrence cos((n+1)t) = 2cos(t)cos(nt) - cos((n-1)t) with t = 2π/512,
            // kept in 2^30 fixed point. The multiplier is about 2cos(t)·2^30, and >>16 rescales
            // each value to 2^14. Index 128 is never written and keeps the array default 0, which
            // is cos(90°).
            for (int step = 2; step < 128; step++) {
                long seedC = (seedB * 2147321946L >> 30) - seedA;
                wave[(step + 0) & ((512) - 1)] = (short) (seedC >> 16);
                seedA = seedB;
                seedB = seedC;
            }
            // cos(π - x) = -cos(x): fills indexes 129..256. Step 0 gives wave[256] = -16384.
            for (int step = 128 - 1; step >= 0; step--) {
                wave[(256 - step) & ((512) - 1)] = (short) (-wave[(step + 0) & ((512) - 1)]);
            }
            // cos(x + π) = -cos(x): fills indexes 257..511 from 1..255.
            for (int step = 256 - 1; step > 0; step--) {
                wave[(step + 256) & ((512) - 1)] = (short) (-wave[(step + 0) & ((512) - 1)]);
            }
            sineTable = wave;

            fireHeld = false;
            loadStrings(0);
            gameOver2 = true;
            loadFrameGroup(0);
            active = true;
        }
        edgeFlag = false;
        inGame = false;
        fadeIn = false;
        drawPending = false;
        bouncing = true;
        dirty = false;
        isActive = false;
        resetState2();
        resetInput();
        while (gameThread != null) {
            idleFlag = false;
            // While paused, poll every 100 ms and leave run() as soon as the thread is cleared.
            while (isActive) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateStars();
            processInput();
            if (gameThread == null) {
                return;
            }
            // controlMode bits: 1 lets keys 68/69 scroll, 2 lets pointer drags scroll, and 4 adds
            // the soft-key hits inside drag mode. cursorPosition is in pixels <<10, and
            // lineBreaks[curveSize - 1] << 10 is its upper bound. That bound needs curveSize >= 1.
            if (controlMode != 0) {
                if ((controlMode & 1) != 0) {
                    if (isKeyDown(68) && !isScrolling() && cursorPosition > 0) {
                        flingScroll(-frameDelta * 48);
                    }
                    if (isKeyDown(69) && !isScrolling() && cursorPosition < lineBreaks[curveSize - 1] << 10) {
                        flingScroll(frameDelta * 48);
                    }
                }
                if ((controlMode & 2) != 0) {
                    if ((controlMode & 4) != 0 && isKeyDown(57) && (isSoftkeyHit(2) || isSoftkeyHit(3)) && !buttonHeld) {
                        if (isSoftkeyHit(2) && cursorPosition > 0) {
                            flingScroll(-frameDelta * 48);
                        }
                        if (isSoftkeyHit(3) && cursorPosition < lineBreaks[curveSize - 1] << 10) {
                            flingScroll(frameDelta * 48);
                        }
                        buttonHeld = false;
                    } else if (isKeyDown(57) && buttonHeld) {
                        int newAt;
                        // The shift binds after the subtraction: (cursorTarget - pointerY) << 10,
                        // added to the drag start offset delayMs.
                        cursorPosition = newAt = delayMs + (cursorTarget - pointerY << 10);
                        clampScroll();
                        cursorY = cursorPosition;
                        animFrame = 0;
                        // dragPrev holds the last per-frame pointer step (previous minus current
                        // y). On release it becomes the fling speed.
                        dragPrev = dragDelta - pointerY;
                        dragDelta = pointerY;
                        dragging = true;
                    } else if (dragging) {
                        flingScroll(dragPrev << 10);
                        dragging = false;
                    }
                }
            }
            if (boardOffset == 2) {
                int pointerItem = getPointerItem();
                int dx = pointerX - dragStartX;
                int dy = getPointerY() - dragStartY;
                // Pointer speed in pixels per second, e.g. dx = 10 over frameDelta = 20 ms gives
                // 500. dx * 1000 << 10 overflows int once |dx| passes about 2097.
                int vx = frameDelta > 0 ? (dx * 1000 << 10) / frameDelta >> 10 : 0;
                int vy = frameDelta > 0 ? (dy * 1000 << 10) / frameDelta >> 10 : 0;
                // Smooth the drag velocity, weighting the new sample by the frame time
                int blendA;
                // Weight of the new sample is frameDelta/50 in 16.16, e.g. 20 ms gives 26214
                // (0.4). At 50 ms or more the new sample replaces the old one entirely.
                if ((blendA = (frameDelta << 16) / 50) > 65536) {
                    blendA = 65536;
                }
                int blendB = 65536 - blendA;
                dragVelocityX = (blendA * vx >> 16) + (blendB * dragVelocityX >> 16);
                dragVelocityY = (blendA * vy >> 16) + (blendB * dragVelocityY >> 16);
                int foundIndex;
                // Forget the previously tracked item once findItemIndex no longer finds it.
                if ((findItemIndex(foundIndex = animFrameB) != -1 ? 1 : 0) == 0) {
                    animFrameB = -1;
                }
                if (pointerItem == -1) {
                    if (animFrameB != -1) {
                        moveToBack(animFrameB);
                    }
                } else {
                    switch (dragMode) {
                        default:
                            break;
                        // Falls through on purpose: mode 3 runs the pointer drag and then the same
                        // front/back handling as mode 1.
                        case 3:
                            handlePointerDrag();
                        case 1:
                            if (animFrameB != pointerItem && animFrameB != -1 && getNodeState(animFrameB) != 3) {
                                moveToBack(animFrameB);
                            }
                            if (exists(pointerItem)) {
                                if (getNodeState(pointerItem) != 1 && getNodeState(pointerItem) != 3) {
                                    moveToFront(pointerItem);
                                }
                            } else {
                                pointerItem = -1;
                            }
                            break;
                        case 2:
                            if (pointerItem != animFrameB) {
                                setNodeState(animFrameB, 0);
                            }
                            handlePointerDrag();
                            break;
                    }
                    dragStartX = getPointerX();
                    dragStartY = getPointerY();
                    // Remember this frame's item and pointer so the next frame can send the old
                    // one back and measure dx/dy.
                    animFrameB = pointerItem;
                }
            }
            int savedFrameDelta = frameDelta;
            accumulatedTime += frameDelta;
            // Fixed 16 ms simulation steps
            while (accumulatedTime >= 16) {
                if (boardOffset == 2) {
                    switch (dragMode) {
                        case 3:
                            if (animFrameC != -1) {
                                setOffsetAlt(animFrameC, getPointerX(), -1);
                            }
                            if (animFrameD != -1) {
                                setOffsetAlt(animFrameD, -1, getPointerY());
                            }
                            break;
                        default:
                            break;
                    }
                } else if (boardOffset == 1 && !exists(focusId)) {
                    focusId = 0;
                }
                updatePhysics(nodes[0]);
                updateFlags(nodes[0]);
                accumulatedTime -= 16;
            }
            traverseNode(nodes[0]);
            counter = savedFrameDelta;
            if (inGame) {
                boolean keep;
                if (isCleared) {
                    keep = false;
                } else {
                    drawPending = true;
                    if (dirty3) {
                        int diff;
                        // fireHeld is set only when the pointer has moved more than 5 pixels
                        // either way from cursorTarget.
                        if ((diff = cursorTarget - pointerY) < 0) {
                            diff = -diff;
                        }
                        if (diff > 5) {
                            fireHeld = true;
                        } else {
                            fireHeld = false;
                        }
                    }
                    keep = update();
                }
                // The game reported it is over. Tear down and return to the menu state through
                // resetState2().
                if (!keep) {
                    if (gameThread == null) {
                        return;
                    }
                    finishGame();
                    resetTimer();
                    edgeFlag = false;
                    inGame = false;
                    bouncing = true;
                    drawPending = false;
                    resetState2();
                    resetInput();
                }
            } else if (!updateScreen()) {
                if (gameThread == null) {
                    return;
                }
                drawPending = false;
                bouncing = true;
                inGame = true;
                if (!edgeFlag) {
                    unloadFrameGroup(1);
                    clearStrings(2);
                    hintText = null;
                    resetTimer();
                    edgeFlag = true;
                    startGame();
                } else if (message != null) {
                    layoutText(messageId, messageParent, message, messageX, messageY, false, autoSave);
                    cachedLeft = savedLeft;
                    cachedTop = savedTop;
                    cachedWidth = savedWidth;
                    cachedHeight = savedHeight;
                    cachedLineWidth = savedLineWidth;
                    cachedLineHeight = savedLineHeight;
                    controlMode = savedControlMode;
                }
                resetInput();
            }
            if (gameThread == null) {
                return;
            }
            updateScroll();
            if (drawPending) {
                // Only a width change is detected here. A height-only change does not call
                // onSizeChanged.
                if (clipWidth != ((Displayable) instance).getWidth()) {
                    onSizeChanged(((Displayable) instance).getWidth(), ((Displayable) instance).getHeight());
                }
                instance.requestRepaint();
                // Wait until the repaint has been carried out
                do {
                    dirty4 = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!hasFocus || dirty4);
                drawPending = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // Idle outside the game: block for up to 10 s unless woken
            if (!inGame & idleFlag & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (frameLock) {
                    try {
                        frameLock.wait(10000L);
                    } catch (Exception ex) {
                        // An interrupted wait counts as activity and restarts the 10 s idle
                        // window.
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread is the stop signal that run() checks at each of its return points.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        loadSettings();
    }

    private static void restartGame() {
        int mode = 1;
        stopAllSounds();
        inGame = false;
        bouncing = true;
        resetState2();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            synchronized (okCommand) {
                ((Object) okCommand).notifyAll();
            }
            return;
        }
    }

    /**
     * Returns to a menu. With canPause set it goes straight to tryStartLevel(8). In a game
     * (edgeFlag) it pushes the pending or default menu. Otherwise the menu data is built once,
     * guarded by dataLoaded.
     */
    private static void resetState2() {
        if (canPause) {
            loadStrings(1);
            flagBytes[0] = 0;
            int mode = 8;
            tryStartLevel(mode);
            return;
        }
        menuOpen = false;
        activeIndex = -1;
        if (edgeFlag) {
            if (bulletTimer != -1) {
                pushMenu(bulletTimer);
                bulletTimer = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadFrameGroup(1);
        loadStrings(2);
        if (!dataLoaded && !dataLoaded) {
            lastTimerMs = 0;
            bonusMode = false;
            levelId = 187;
            limitReached = false;
            bulletX = null;
            bulletY = null;
            bulletDx = null;
            iconIndexes = null;
            iconOffsets = null;
            backgroundColor = null;
            if (screenWidth > screenHeight) {
                compactLayout = true;
            } else {
                compactLayout = false;
            }
            backdropColor = -40960;
            backdropAlpha = 0;
            backdropStep = 1;
            bulletBase = -1;
            buttonYesId = 0;
            buttonNoId = 0;
            bodyWidgetId = 0;
            listRight = 0;
            buildTag = "";
            hasBackground = false;
            subtitleText = null;
            tickSetting = 9;
            // Start position as a fraction of width with 8192 = full width. E.g. width 240: (240 -
            // 80) << 13 / 240 = 5461, about two thirds.
            marqueeX = screenWidth - screenWidth / 3;
            marqueeX <<= 13;
            marqueeX /= screenWidth;

            hintText3 = null;
            String label = "empty";
            buildHintText(label);
            commandSent = false;
            commandTarget = null;
            commandLevel = -1;
            lastSoundFlag = false;
            promptPending = false;
            titleText = null;
            buttonLeft = -1;
            buttonRight = -1;
            buttonTop = -1;
            buttonBottom = -1;
            cancelButtonId = -1;
            displayTimer = -1;
            bandwidth = -1;
            connected = false;
            hideCountdown = -1;
            iconTop = -1;
            bytesSent = -1;
            bytesRecv = -1;
            hintLeft = -1;
            hintRight = -1;
            flagIndex = -1;
            cellLeft = -1;
            cellTop = -1;
            bodySize = -1;
            cellBottom = -1;
            cellIndex = -1;
            cellRight = -1;
            checkSaveVersion();
            layoutReady = true;
            pendingKind = 187;
            fileFlags = flagBytes[0];
            // These write the third short of 4-short records that start at 2852, the same layout
            // tryStartLevel reads. 2950 is record 24 and 3010 is record 39.
            commandTable[2998] = 0;
            commandTable[3002] = 0;
            commandTable[3006] = 0;
            commandTable[2994] = 0;
            commandTable[3010] = 0;
            commandTable[2986] = 0;
            commandTable[2986] = 0;
            commandTable[2950] = 2;
            commandTable[3010] = 0;
            commandTable[2954] = 2;
            byte level;
            // A flagBytes[4] value in 1..40 sets record 29 to 2 and records 30..32 to 0. Other
            // values reverse them.
            if ((level = flagBytes[4]) > 0 && level < 41) {
                commandTable[2970] = 2;
                commandTable[2974] = 0;
                commandTable[2978] = 0;
                commandTable[2982] = 0;
            } else {
                commandTable[2970] = 0;
                commandTable[2974] = 2;
                commandTable[2978] = 2;
                commandTable[2982] = 2;
            }
            iconIndexes = loadIntBlock(0, 0, 160, (int[]) null);
            iconOffsets = loadIntBlock(0, 2304, 132, (int[]) null);
            ballX = nextRandom() % 8192;
            ballVelX = 8;
            ballY = nextRandom() % 8192;
            ballVelY = nextRandom() % 8;
            backgroundColor = loadIntBlock(0, 160, 76, (int[]) null);
            dataLoaded = true;
        }
        // Menu 0 is always pushed first. A deferred menu in maxCursor is stacked on top once and
        // then cleared.
        pushMenu(0);
        if (maxCursor != -1) {
            pushMenu(maxCursor);
            maxCursor = -1;
        }
    }

    /**
     * Returns false to hand the frame over, either to the game or to a screen switch when menuOpen
     * is set. Returns true to stay on the current screen and request a draw.
     */
    private static boolean updateScreen() {
        if (canPause) {
            if (!assetsLoaded && !isMenuOpen) {
                initScene();
                enemyVx = new int[16];
                cellSizes = new int[16];
                enemyX = new int[4];
                enemyY = new int[4];
                enemyX[0] = 32;
                enemyX[1] = 33;
                enemyX[2] = 33;
                enemyX[3] = 34;
                enemyY[0] = 1;
                enemyY[1] = 2;
                enemyY[2] = 2;
                enemyY[3] = 3;
                for (int idx = 0; idx < 16; idx++) {
                    // enemyVx values fall in 0..32764 and cellSizes in 0..8191.
                    enemyVx[idx] = (nextRandom() & 0x1fff) << 2;
                    cellSizes[idx] = nextRandom() & 0x1fff;
                }
                int span;
                // Scales by screen height, e.g. height 320: span = 5120, mid = 7680, enemyCount =
                // -17408, bulletCount = -9728.
                int mid = (span = (1024 * 1600) / screenHeight) + (span >> 1);
                enemyCount = -(mid + 2048 + mid);
                bulletCount = -(mid + 2048);
                bulletIndex = -2048;
                if (getLeftCommand() != -1) {
                    // The left-command button is 45 pixels wider than its label and sits flush
                    // with the right edge.
                    int textWidth = measureText(3, stringTable[getLeftCommand()]) + 45;
                    int nodeId;
                    setFlags((nodeId = addNamedNode(6, 0, stringTable[getLeftCommand()], screenWidth - textWidth, 0, textWidth, 45)), 128, false);
                    queueEntry(nodeId, 72, 1);
                }
                stopSound(5);
                stopSound(4);
                fileFlags = flagBytes[0];
                playSound(4, 200, 0);
                assetsLoaded = true;
            }
            if (bossSpawned) {
                reset();
                return true;
            }
            drawPending = true;
            return true;
        }
        if (menuOpen) {
            switchScreen((dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0), 1, 1);
            return false;
        }
        if (exitRequested && active) {
            exitRequested = false;
            stopAllSounds();
            playSound(4, 200, 0);
        }
        drawPending = true;
        return true;
    }

    /**
     * kind 1 clears the scene and scrolls to the top. Screen 2 with a nonzero flag also requests
     * exit and shows a pending message. kind 2 lays out the two-choice prompt. kinds 0, 3 and 4
     * lay out the menu, and any other kind does nothing.
     */
    private static void switchScreen(int screen, int kind, int flag) {
        int flagValue = flag;
        int kindValue = kind;
        int screenValue = screen;
        if (kindValue == 1) {
            int hasFlag = flagValue != 0 ? 1 : 0;
            initScene();
            if (screenValue == 2 && hasFlag != 0) {
                exitRequested = true;
                if (commandSent) {
                    commandSent = false;
                    showMessageDialog(commandTarget, commandLevel, lastSoundFlag, true);
                    return;
                }
            }
            setScrollTarget(0, true);
            return;
        }
        if (kindValue != 0 && kindValue != 4) {
            if (kindValue == 2) {
                initScene();
                resetInput();
                // Body spans the width minus a 1/32 margin on each side and starts below a 120 +
                // h/64 + 25 pixel header.
                int bodyWidth = screenWidth - (screenWidth >> 5) - (screenWidth >> 5);
                bodyWidgetId = addNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, bodyWidth, screenHeight - (120 + (screenHeight >> 6) + 25), true);
                // The two 51-pixel buttons sit at one and two thirds of the height above a
                // 37-pixel bottom band. The first is pulled up so they don't overlap. E.g. height
                // 320: band 133, gap1 44, gap2 88, and since 95 > 88, gap1 becomes 37.
                int gap1 = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / 3;
                int gap2 = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25) << 1) / 3;
                if (gap1 + 51 > gap2) {
                    gap1 = gap2 - 51;
                }
                int titleId = addNamedNode(4, bodyWidgetId, stringTable[2], 0, gap1, bodyWidth, 51);
                addNamedNode(3, bodyWidgetId, stringTable[3], 0, gap2, bodyWidth, 51);
                setFlags(titleId, 128, true);
                int textTop = 120 + (screenHeight >> 6) + 25;
                int lineHeight = fontHeightFor(5);
                int textWidth = measureText(5, hintText);
                // The hint must end by the first third of the body. E.g. height 320 gives 150 + 44
                // = 194.
                int textBottom = 120 + (screenHeight >> 6) + 25 + (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / 3;
                // Text wider than the screen wraps onto a second line
                if (textWidth > screenWidth) {
                    lineHeight <<= 1;
                }
                if (textTop + lineHeight > textBottom) {
                    textTop = textBottom - lineHeight;
                }
                setTextBounds(5, hintText, 0, textTop, screenWidth, screenHeight - textTop, 0, 0, 8, true);
                return;
            }
            if (kindValue == 3) {
                layoutMenu(screenValue);
            }
            return;
        }
        layoutMenu(screenValue);
    }

    /**
     * Opens the confirmation prompt only when record levelIndex has type code 1 and no prompt is
     * already open. Returns false when it opened one and true otherwise. The record's fourth short
     * indexes the name put into stringTable[4].
     */
    private static boolean tryStartLevel(int levelIndex) {
        short typeCode = commandTable[2852 + ((levelIndex << 2) + 1 + 0)];
        if (!isMenuOpen && typeCode == 1) {
            isMenuOpen = true;
            focusedItem = levelIndex;
            lastFocus = controlMode;
            hintText = replacePlaceholder(stringTable[4], stringTable[commandTable[2852 + ((levelIndex << 2) + 3 + 0)]], 1);
            switchScreen((dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0), 2, levelIndex);
            return false;
        }
        return true;
    }
}
