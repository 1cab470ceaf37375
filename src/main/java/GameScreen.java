import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Built on first use by updateCrc. Holds the 256 entries of the reflected CRC-32 polynomial
     * 0xEDB88320 that PNG chunk checksums use.
     */
    private static int[] crcTable;
    /**
     * Running CRC shared by writeChunk and updateCrc. writeChunk seeds it with -1 and writes its
     * complement.
     */
    private static int crc;
    private static int outPos, outEnd;

    /* Decoder state */
    private static boolean hasAlpha;
    /** PNG chunk type codes. */
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean loaded = false;
    /**
     * Scratch area for one chunk's data. encodePng sizes each stored deflate block so that the
     * block plus its 5-byte header fits in these 4096 bytes.
     */
    private static byte[] chunkBuf = new byte[4096];
    /**
     * The encoded PNG is written from index 0 upward, while decodeFrames puts the raw frame at the
     * tail. The two regions must not meet.
     */
    private static byte[] bufferA = new byte[1277890];
    private static int colorMode;
    private static boolean transposed;
    private static int srcWidth, srcHeight;
    /**
     * Unchanged copy of the raw frame. The mirror and transpose routines read from here because
     * every encode overwrites the start of bufferA.
     */
    private static byte[] bufferB = new byte[1277890];
    private static int srcOffset;
    private static Image[] frames = new Image[1387];

    /* Sheet metadata */
    private static int[] frameOps = new int[1387];
    private static int rowBytes;
    private static int scrollX = 0, scrollY = 0;
    private static byte[] chunkData;
    private static Player musicPlayer;

    private static int tickRate = 100;
    private static Object[] cachedObjects;

    private static boolean paused = false;
    private static int screenWidth, screenHeight;

    private static int clipWidth;

    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int activeNode2 = -1;
    private static int focusedId = -1;

    private static Graphics graphics = null;
    private static int clipX, clipY, clipWidth2, clipHeight;

    private static int animTick, animFrame3, accumulatedTime, frameTime;
    private static boolean blinkPhase;
    private static int animTimer;
    private static boolean gameOver;

    private static int lives;
    private static int animFrame;
    private static int animPhase;
    private static int animFrame2;
    private static int frameDelay;

    private static int[] buttonStates = new int[4];

    private static byte[] headerBytes;
    private static byte[] dataBytes;

    private static short[] commandTable;
    private static int[] offsetTable;

    private static boolean gameOver2;
    private static boolean active;
    private static byte defaultValue;
    private static boolean dirty;

    private static int startX, startY;
    private static int pointerY;
    private static int offsetY;
    private static int cursorTarget;
    private static boolean dirty2;

    private static DataInputStream resourceStream;
    private static String[] stringTable = new String[250];

    private static boolean paused2 = false;
    private static boolean inMenu;

    private static int[] keyQueue = new int[20];
    private static boolean[] flags = new boolean[75];
    private static boolean[] achieved = new boolean[20];

    private static int labelCount = 0;

    private static boolean connected;

    private static Graphics graphics2;

    private static boolean effectsOn = false;

    private static boolean hasFocus;

    private static ByteArrayOutputStream saveBytesOut;
    private static DataOutputStream saveWriter;

    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream saveReader;

    private static boolean fireHeld;
    private static boolean hintShown;

    private static boolean cancelled;
    public static boolean isActive;

    private static boolean warningShown;

    private static boolean redrawNeeded;

    private static GameMidlet device;
    public static Thread gameThread;
    private static GameScreen instance;

    private static int keyRepeat;
    private static Object frameLock = new Object();
    private static boolean bossActive, bossSpawned;
    private static boolean menuOpen;

    private static boolean canPause, isMenuOpen;
    private static boolean limitReached;
    private static boolean pauseRequested;
    private static int labelIndex;
    private static String hintText;
    private static int[] fontSizes = new int[5];
    private static int[] glyphWidths = new int[5];
    private static int[] sineTable = new int[8];
    private static int menuIndex, selectedOption, introStep;

    private static int pendingAction;
    private static int cursorX, cursorY, hudX, hudY, hudSpacing;
    private static String hintText2;
    private static boolean hintVisible;
    private static boolean isCleared;
    private static int cellSize, boardOffsetX;
    private static boolean isFinished;
    private static Entity[] entities;
    private static int sortedIndex;

    private static int[] nodeIndexes;
    private static int stageCount;

    private static int[] freeList;
    private static int effectCount, spawnCounter, ammo, animFrameA;
    private static int animFrameB, animFrameC, animFrameD;
    private static int dragDistance, dragTicks;
    private static int focusId;
    private static int effectCount2, ammo2;
    private static int boundsMinY;
    private static Element[] elements;
    private static int anchorY, anchorX, itemOffsetD;
    private static int cursorPosition, cursorY2, focusX;
    private static int buttonIndex;
    private static int[] iconIndexes;
    private static String[] labels;
    private static int buttonCount, buttonWidth;
    private static int buttonHeight;
    private static int bodySize;
    private static int cellLeft, cellTop, cellBottom, cellIndex;
    private static int backdropColor, backdropAlpha;
    private static boolean aiming;
    private static int backdropStep;
    private static int ballX, ballVelX;
    private static boolean ballActive;
    private static String message;
    private static short[] mapCells = new short[1800];
    private static short[] objectCells = new short[300];
    private static short[] pathCells = new short[80];
    private static int ackIndex;

    private static int ballVelY;
    private static int marqueeX, ackNumber;
    private static int buttonYesId, buttonNoId;
    private static int bodyWidgetId;

    private static int listRight;
    private static int pendingKind, enemyCount, bulletCount, bulletIndex;
    private static int bulletSpeed, offsetX, nextShotTimer;
    private static String hintText3;
    private static boolean showHint;
    private static int deviceType;
    private static int scoreValue, highScore, levelNumber, stageTimer;
    private static int comboCount, bonusValue, targetX, targetY;
    private static int moveStepX, moveStepY, shakeTimer, flashTimer;
    private static int fadeLevel, fadeStep;
    private static boolean soundOn;
    private static boolean vibrationOn = false;
    private static Command backCommand;
    private static Random random;
    private static String statusText;
    private static int statusTimer;
    private static boolean isLoading, isSaving, resumeAvailable;
    private static String titleText;
    private static int textX, textY, textWidth, textHeight;
    private static int lineCount, lineHeight, scrollLine;
    private static boolean textScrolling;
    private static int viewX, viewY, viewWidth, viewHeight;
    private static int worldWidth, worldHeight;
    private static int playerX, playerY, playerDir, playerSpeed;
    private static int playerState, playerFrame, playerHealth, maxHealth;
    private static int energy, maxEnergy, coins, keys;
    private static int timeLeft, timeBonus, menuScroll, menuCount;
    private static String infoText;
    private static String footerText;
    private static boolean infoVisible;
    private static byte difficulty;
    private static int[] iconOffsets;
    private static int[] lineRecords;
    private static String captionText;
    private static int popupX, popupY, popupWidth, popupHeight;
    private static int[] fileFlags;
    private static boolean popupVisible;
    private static int popupTimer;
    private static boolean popupModal;
    private static short[] levelData;
    private static boolean levelLoaded;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnType;
    private static int[] spawnDelay;
    private static int spawnCount, spawnIndex, spawnTimer;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathLength;
    private static int pathCount;
    private static boolean leftHeld, rightHeld, upHeld, downHeld, selectHeld;
    private static short keyState;
    private static int touchX, touchY;
    private static boolean touchActive, touchMoved;
    private static int touchTime;
    private static boolean stageReady;
    private static Stage stage;
    private static int camX, camY, camTargetX, camTargetY, camSpeed;
    private static int mapWidth, mapHeight, mapCols, mapRows, tileSize;
    private static int drawStartCol, drawStartRow, drawEndCol, drawEndRow;
    private static int layerCount, layerIndex;
    private static boolean mapDirty;
    private static int hudScore, hudLives, hudTime, hudLevel, hudFlash, hudBlink;
    private static int barX, barY, barWidth, barHeight, barValue, barMax;
    private static int dialogX, dialogY, dialogWidth, dialogHeight;
    private static int dialogLines, dialogPage, dialogPages;
    private static int dialogTimer, dialogSpeed, dialogChar;
    private static boolean dialogOpen, dialogDone;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int[] starColor;
    private static int starCount, starTimer;
    private static boolean starsOn;
    private static int effectX, effectY, effectFrame, effectTimer, effectType;
    private static int waveNumber, waveTimer, waveSize;
    private static int killCount, shotCount, hitCount, bestCombo;
    private static int bonusTimer, bonusX;
    private static Unit[] units;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitState;
    private static int unitCount, unitIndex, unitTimer;
    private static int[] unitOrder;
    private static boolean unitsActive, unitsMoved;
    private static int itemCount;
    private static Item[] items;
    private static Node[] nodes;
    private static Marker[] markers;
    private static int markerCount, nodeCount;
    private static boolean roundOver;
    private static int roundTimer;

    /**
     * Adds len bytes to the running crc, one table step per byte. The & 255 also strips the sign
     * that Java gives bytes.
     */
    private static void updateCrc(byte[] data, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c1 = n;
                for (int k = 0; k < 8; k++) {
                    if ((c1 & 1) != 0)
                        c1 = 0xedb88320 ^ (c1 >>> 1);
                    else
                        c1 = c1 >>> 1;
                }
                crcTable[n] = c1;
            }
        }
        for (int n = 0; n < len; n++) {
            crc = crcTable[(crc ^ data[n]) & 255] ^ (crc >>> 8);
        }
    }

    /**
     * Stores the value big-endian, as PNG requires for sizes and for the Adler-32 trailer.
     */
    private static void putIntToChunk(int pos, int value) {
        chunkBuf[pos] = (byte) (value >> 24);
        chunkBuf[pos + 1] = (byte) (value >>> 16);
        chunkBuf[pos + 2] = (byte) (value >>> 8);
        chunkBuf[pos + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int len) {
        for (int n = 0; n < len; n++)
            bufferA[outPos++] = data[n];
    }

    private static void appendInt(int value) {
        bufferA[outPos++] = (byte) (value >> 24);
        bufferA[outPos++] = (byte) (value >>> 16);
        bufferA[outPos++] = (byte) (value >>> 8);
        bufferA[outPos++] = (byte) value;
    }

    /**
     * Writes one PNG chunk: the length, the 4-byte type, len bytes of chunkBuf, then the CRC. The
     * CRC covers the type and the data but not the length, so only those two are fed to updateCrc.
     */
    private static void writeChunk(byte[] type, int len) {
        crc = -1;
        appendInt(len);
        appendBytes(type, 4);
        appendBytes(chunkBuf, len);
        updateCrc(type, 4);
        updateCrc(chunkBuf, len);
        appendInt(~crc);
    }

    /**
     * Encodes the raw frame at srcPos in bufferA as a PNG in bufferA[0..outEnd). The pixel data
     * goes out as stored, uncompressed deflate blocks. Returns srcPos moved past the bytes read.
     */
    private static int encodePng(int srcPos) {
        outPos = 0;
        byte[] pngSig;
        appendBytes(pngSig
                = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // copyRotated sets transposed, which swaps the header dimensions to fit its
        // height-by-width layout.
        int width = transposed ? srcHeight : srcWidth;
        int height = transposed ? srcWidth : srcHeight;
        int mode = colorMode;
        putIntToChunk(0, width);
        putIntToChunk(4, height);
        // Bit depth is 8. The color type is 6 (RGBA) for mode 255; otherwise it is 3 (indexed),
        // and mode selects the palette. Compression, filter and interlace stay 0.
        chunkBuf[8] = 8;
        if ((hasAlpha = mode == 255)) {
            chunkBuf[9] = 6;
        } else {
            chunkBuf[9] = 3;
        }
        chunkBuf[10] = 0;
        chunkBuf[11] = 0;
        chunkBuf[12] = 0;
        writeChunk(chunkIhdr, 13);
        if (mode != 255) {
            // Entry 0 is skipped, so its slot in chunkBuf still holds the width bytes written for
            // IHDR.
            for (int idx = 1; idx < palettes[mode].length; idx++) {
                short packed;
                // Entries are RGB565. Each field is widened to 8 bits by repeating its top bits at
                // the bottom, so full scale stays full: red 31 gives 248 + 7 = 255, and green 63
                // gives 252 + 3 = 255.
                int red = ((packed = palettes[mode][idx]) >> 11) & 0x1F;
                chunkBuf[idx * 3] = (byte) ((red << 3) + (red >> 2));
                int green = (packed >> 5) & 0x3F;
                chunkBuf[idx * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = packed & 0x1F;
                chunkBuf[idx * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            /* Emit the PLTE chunk; tRNS follows with a single alpha value,
             * taken from chunkBuf[0], for palette entry 0. */
            writeChunk(chunkPlte, palettes[mode].length * 3 + 3);
            // chunkBuf[0] is still the top byte of the width, which is 0 for any width below 2^24,
            // so palette entry 0 becomes fully transparent.
            writeChunk(chunkTRNS, 1);
        }
        // Offset of the read position past srcOffset. The copy routines start writing at srcOffset
        // + rowBytes in bufferA and reading at rowBytes in bufferB.
        rowBytes = srcPos - srcOffset;
        /* zlib stream header: CMF=0x78, FLG=0xDA. The image data follows as
         * stored (uncompressed) deflate blocks. */
        chunkBuf[0] = 0x78;
        chunkBuf[1] = -38;
        // The zlib header gets an IDAT chunk of its own. Decoders join all IDAT data into one
        // stream, so the split is allowed.
        writeChunk(idatChunkType, 2);
        // Adler-32 state over the uncompressed stream, carried across all blocks.
        int sumA = 1, sumB = 0;
        int total;
        // Each scanline is one filter byte plus width entries, so width 10 and height 4 give 44.
        // In RGBA mode an entry is a whole pixel.
        int remaining = total = (width + 1) * height;
        int rowIndex = 0;
        do {
            /* Pick the size of this stored block, counted in pixels for RGBA
             * and in bytes otherwise, so that it fits in chunkBuf. */
            int chunkLen = remaining;
            // At most 1015 pixels give 4060 bytes, and the other cap is 4087 bytes. Either one
            // plus the 5-byte block header stays within chunkBuf.
            if (mode == 255 && chunkLen > 1015) {
                chunkLen = 1015;
            } else if (chunkLen > 4087) {
                chunkLen = 4087;
            }
            remaining -= chunkLen;
            if (mode == 255) {
                int outIdx = 0;
                int count = 0;
                while (count < chunkLen) {
                    int filter = 0;
                    // Entry 0 of each run of width + 1 is the filter byte. It is always 0 (filter
                    // None) and reads no source bytes.
                    if (rowIndex % (width + 1) != 0) {
                        int b0 = bufferA[srcPos];
                        srcPos++;
                        int b1 = bufferA[srcPos];
                        srcPos++;
                        int b2 = bufferA[srcPos];
                        srcPos++;
                        int b3 = bufferA[srcPos];
                        srcPos++;
                        // Java bytes are signed; adding 256 brings each byte to 0..255 before it
                        // enters the Adler-32 sums.
                        if (b3 < 0) {
                            b3 += 256;
                        }
                        if (b2 < 0) {
                            b2 += 256;
                        }
                        if (b1 < 0) {
                            b1 += 256;
                        }
                        if (b0 < 0) {
                            b0 += 256;
                        }
                        // Source bytes b0..b3 are written as b2, b1, b0 and then b3, so the fourth
                        // source byte ends up as the PNG alpha.
                        chunkBuf[outIdx + 5] = (byte) b2;
                        int sumA1;
                        // Adler-32 step per byte in output order: A += byte, then B += A, both mod
                        // 65521.
                        int sumB1 = sumB + (sumA1 = sumA + b2);
                        int modA1 = sumA1 % 65521;
                        int modB1 = sumB1 % 65521;
                        outIdx++;
                        chunkBuf[outIdx + 5] = (byte) b1;
                        int sumA2;
                        int sumB2 = modB1 + (sumA2 = modA1 + b1);
                        int modA2 = sumA2 % 65521;
                        int modB2 = sumB2 % 65521;
                        outIdx++;
                        chunkBuf[outIdx + 5] = (byte) b0;
                        int sumA3;
                        int sumB3 = modB2 + (sumA3 = modA2 + b0);
                        sumA = sumA3 % 65521;
                        sumB = sumB3 % 65521;
                        outIdx++;
                        // filter now carries the alpha byte, so the shared code below writes it
                        // and adds it to the sums.
                        filter = b3;
                    }
                    rowIndex++;
                    chunkBuf[outIdx + 5] = (byte) filter;
                    if (filter < 0) {
                        filter += 256;
                    }
                    int sumA4;
                    int sumB4 = sumB + (sumA4 = sumA + filter);
                    sumA = sumA4 % 65521;
                    sumB = sumB4 % 65521;
                    count++;
                    outIdx++;
                }
                // count was in pixels, but the block length must be in bytes.
                chunkLen = outIdx;
            } else {
                for (int outIdx = 0; outIdx < chunkLen; outIdx++) {
                    int value = 0;
                    if (rowIndex % (width + 1) != 0) {
                        value = bufferA[srcPos];
                        srcPos++;
                    }
                    rowIndex++;
                    chunkBuf[outIdx + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA5;
                    int sumB5 = sumB + (sumA5 = sumA + value);
                    sumA = sumA5 % 65521;
                    sumB = sumB5 % 65521;
                }
            }
            // The BFINAL bit is set only on the last block. BTYPE 00 marks a stored block.
            if (remaining == 0) {
                chunkBuf[0] = 1;
            } else {
                chunkBuf[0] = 0;
            }
            // LEN is little-endian and is followed by NLEN, its ones' complement. For example,
            // 4087 gives LEN 0x0FF7 and NLEN 0xF008.
            chunkBuf[1] = (byte) chunkLen;
            chunkBuf[2] = (byte) (chunkLen >>> 8);
            chunkBuf[3] = (byte) (65535 - chunkLen);
            chunkBuf[4] = (byte) ((65535 - chunkLen) >>> 8);
            writeChunk(idatChunkType, chunkLen + 5);
        } while (remaining > 0);
        /* zlib trailer: big-endian Adler-32 of the uncompressed stream. */
        putIntToChunk(0, (sumB << 16) + sumA);
        writeChunk(idatChunkType, 4);
        // An empty IEND chunk ends the file.
        writeChunk(chunkIend, 0);
        outEnd = outPos;
        return srcPos;
    }

    private static Image createImageFromPng(byte[] data, int offset, int len) {
        Image image;
        return image = Image.createImage(data, 0, len);
    }

    /** 2D mirror (flip) of the source frame stored in bufferB. Walks the
     * source one row at a time, mirroring horizontally and/or vertically. */
    private static void copyFlipped(boolean flipX, boolean flipY) {
        // Mirroring keeps the width and height, so the header is not swapped.
        transposed = false;
        int step = 1;
        int skip = 0;
        int dst = srcOffset + rowBytes;
        int src = rowBytes;
        /* Compute start offset / row skip so each row is appended in mirror order. */
        if (flipX) {
            step = -1;
            // With flipX each row is written right to left from its last pixel. After a row, dst
            // sits one before the row start, and skip = 2 * width moves it to the end of the next
            // row. With width 4: start at 3, end at -1, plus 8 gives 7.
            dst += hasAlpha ? (srcWidth - 1) << 2 : srcWidth - 1;
            if (!flipY) {
                skip = srcWidth << 1;
            }
        }
        if (flipY) {
            // With flipY, rows go bottom to top, and skip = -2 * width returns from the end of a
            // row to the start of the row above. With both flips, dst starts at the last pixel,
            // and a plain backward walk with skip 0 covers the frame.
            dst += hasAlpha ? (srcWidth * (srcHeight - 1)) << 2 : srcWidth * (srcHeight - 1);
            if (!flipX) {
                skip = -srcWidth << 1;
            }
        }
        for (int row = 0; row < srcHeight; row++) {
            for (int col = 0; col < srcWidth; col++) {
                bufferA[dst] = bufferB[src];
                if (hasAlpha) {
                    bufferA[dst + 1] = bufferB[src + 1];
                    bufferA[dst + 2] = bufferB[src + 2];
                    bufferA[dst + 3] = bufferB[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    src++;
                }
            }
            // In RGBA mode every offset counts pixels and is multiplied by 4.
            dst += hasAlpha ? skip << 2 : skip;
        }
    }

    /** Same as copyFlipped but transposes the source (swaps rows and columns)
     * so that bufferA stores it as a (width×height) → (height×width)
     * layout. Used for orientations 1/3/6/7; the encoder reads `transposed`
     * on the next encodePng() call to swap the header width and height. */
    private static void copyRotated(boolean flipX, boolean flipY) {
        // The destination is srcHeight wide and srcWidth tall. So stepX = srcHeight moves one
        // destination row down per source column. After a source row, dst has gained width *
        // height, and stepY brings it back to the top of the next column: source row r becomes
        // destination column r.
        transposed = true;
        int stepX = srcHeight;
        int stepY = -srcWidth * srcHeight + 1;
        int dst = srcOffset + rowBytes;
        int src = rowBytes;
        // Both flips walk the plain transpose backwards, starting at the last element.
        if (flipX && flipY) {
            stepX = -srcHeight;
            stepY = srcHeight * srcWidth - 1;
            dst += hasAlpha ? ((srcWidth * srcHeight) - 1) << 2 : srcWidth * srcHeight - 1;
        } else if (flipX) {
            stepY = -srcHeight * srcWidth - 1;
            dst += hasAlpha ? (srcHeight - 1) << 2 : srcHeight - 1;
        } else if (flipY) {
            stepY = srcHeight * srcWidth + 1;
            stepX = -srcHeight;
            dst += hasAlpha ? (srcHeight * (srcWidth - 1)) << 2 : srcHeight * (srcWidth - 1);
        }
        for (int row = 0; row < srcHeight; row++) {
            for (int col = 0; col < srcWidth; col++) {
                bufferA[dst] = bufferB[src];
                if (hasAlpha) {
                    bufferA[dst + 1] = bufferB[src + 1];
                    bufferA[dst + 2] = bufferB[src + 2];
                    bufferA[dst + 3] = bufferB[src + 3];
                    dst += stepX << 2;
                    src += 4;
                } else {
                    dst += stepX;
                    src++;
                }
            }
            dst += hasAlpha ? stepY << 2 : stepY;
        }
    }

    /**
     * Returns the index of the frame made with op idx in the group's set, or the base frame for
     * idx 0. If no op matches, the scan stops on the 15 slot and returns that index.
     */
    private static int findFrameIndex(int group, int idx) {
        int index = commandTable[group + 1345];
        if (idx != 0) {
            /* Scan the op list (ended by 15) for the frame made with op idx. */
            int op;
            // frameOps[index] is the op of frame index + 1, hence the increment before the match
            // check.
            while ((op = frameOps[index]) != 15) {
                index++;
                if (op == idx) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getFrameHeight(int group) {
        int frameIndex = findFrameIndex(group, 0);
        return frames[frameIndex].getHeight();
    }

    private static int getFrameWidth(int group) {
        int frameIndex = findFrameIndex(group, 0);
        return frames[frameIndex].getWidth();
    }

    /** Loads the palettes once, then decodes every frame of `group` unless
     * the group is already loaded. */
    private static void loadFrameGroup(int group) {
        // commandTable[1335 + group] is the group's first frame, and the next entry is the first
        // frame of the next group.
        int first = commandTable[group + 1335];
        // Palettes are read once for all groups. Entry 0 of each palette is never read and stays
        // 0.
        if (!loaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                palettes = new short[paletteCount = resourceStream.readUnsignedByte()][];
                for (int p = 0; p < paletteCount; p++) {
                    int entries = resourceStream.readUnsignedByte();
                    palettes[p] = new short[entries];
                    for (int q = 1; q < entries; q++) {
                        palettes[p][q] = resourceStream.readShort();
                    }
                }
                loaded = true;
            } catch (Exception e1) {

            }
        }
        // A non-null first frame marks the group as decoded. unloadFrameGroup clears it.
        if (frames[first] != null) {
            return;
        }
        try {
            // The resource name is "g" followed by the group number, for example "g3".
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // decodeFrames returns the slot after the last frame it filled.
            for (; first < commandTable[1335 + (group + 1)]; first = decodeFrames(first)) {
                tick(2, first);
            }
            closeStream();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Drops the group's Images so that the next loadFrameGroup decodes them again.
     */
    private static void unloadFrameGroup(int group) {
        for (int f1 = commandTable[group + 1335]; f1 < commandTable[1335 + (group + 1)]; f1++) {
            frames[f1] = null;
        }
    }

    /**
     * Reads one frame and makes its Image at frameIndex, then one more Image per op at the
     * following indices. Returns the next free index.
     */
    private static int decodeFrames(int frameIndex) {
        try {
            srcWidth = resourceStream.readUnsignedShort();
            srcHeight = resourceStream.readUnsignedShort();
            // RGBA frames take 4 bytes per pixel and others take 1. For example, a 16 x 8 RGBA
            // frame is 512 bytes.
            int size = ((colorMode = resourceStream.readUnsignedByte()) == 255 ? srcWidth << 2 : srcWidth) * srcHeight;
            int pos;
            // The raw pixels go at the tail of bufferA, ending one byte short of the end, which
            // leaves the start free for the PNG output.
            readFully(pos = 1277890 - size - 1, size, bufferA);
            transposed = false;
            int count = size;
            int from = pos;
            int k;
            srcOffset = pos;
            for (k = 0; k < count; k++) {
                // Each op must start from the original frame, and every encode overwrites the
                // start of bufferA, so the original is kept in bufferB.
                bufferB[k] = bufferA[k + from];
            }
            encodePng(pos);
            frames[frameIndex] = createImageFromPng(bufferA, 0, outEnd);
            byte opByte;
            int opCount;
            // The low 4 bits of the op byte are the op count, so there are at most 15 derived
            // frames.
            if ((opCount = (opByte = resourceStream.readByte()) & 15) > 0) {
                int[] ops = new int[opCount];
                for (k = 0; k < opCount; k++) {
                    ops[k] = resourceStream.readByte();
                }
                for (k = 0; k < opCount; k++) {
                    int op = ops[k];
                    int j;
                    for (j = 0; j < rowBytes; j++) {
                        bufferA[j + srcOffset] = bufferB[j];
                    }
                    // Ops 1, 3, 6 and 7 transpose, and ops 2, 4 and 5 only mirror. Any other value
                    // skips the copy.
                    switch (op) {
                        case 3:
                            copyRotated(false, true);
                            break;
                        case 5:
                            copyFlipped(false, true);
                            break;
                        case 6:
                            copyRotated(false, false);
                            break;
                        case 1:
                            copyRotated(true, false);
                            break;
                        case 4:
                            copyFlipped(true, false);
                            break;
                        case 2:
                            copyFlipped(true, true);
                            break;
                        case 7:
                            copyRotated(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(srcOffset);
                    frames[frameIndex + 1] = createImageFromPng(bufferA, 0, outEnd);
                    // The op is recorded one slot behind its Image, which is the layout
                    // findFrameIndex expects.
                    frameOps[frameIndex] = ops[k];
                    frameIndex++;
                }
                frameOps[frameIndex] = 15;
            }
        } catch (Exception e1) {
        }
        return frameIndex + 1;
    }

    /** Scissored sprite draw. Sets a clip rect inside `graphics2`, draws the
     *  frame with the anchor offset applied, then calls applyClip(). */
    private static void drawClippedFrame(int sprite, int x, int y, int group, int w, int h, int bx, int by) {
        // The frame is drawn only when its anchored rectangle overlaps the screen. The clip is
        // then that rectangle intersected with the area at clipX, clipY of size clipWidth2 by
        // clipHeight.
        int dx = x - anchorOffsetX(group, w);
        int dy = y - anchorOffsetY(group, h);
        if (dx < screenWidth && dy < screenHeight && dx + w >= 0 && dy + h >= 0) {
            int hh = h;
            int ww = w;
            int ty = dy;
            int tx = dx;
            int rx = tx + ww;
            int by2 = ty + hh;
            if (tx < clipX) {
                tx = clipX;
            }
            if (ty < clipY) {
                ty = clipY;
            }
            if (rx > clipWidth2 + clipX) {
                rx = clipWidth2 + clipX;
            }
            if (by2 > clipHeight + clipY) {
                by2 = clipHeight + clipY;
            }
            graphics2.setClip(tx, ty, rx - tx, by2 - ty);
            drawSprite(sprite, dx, dy, 0, 0);
            applyClip();
        }
    }
}
