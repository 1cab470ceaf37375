import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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


    private static int screenWidth, screenHeight;



    private static int focusedId = -1;

    private static Graphics graphics = null;
    private static int clipX, clipY, clipWidth, clipHeight;


    private static int lives;


    private static byte[] dataBytes;

    private static short[] commandTable;


    private static int startX, startY;
    private static int offsetY;

    private static DataInputStream resourceStream;


    private static int[] keyQueue = new int[20];
    private static boolean[] flags = new boolean[75];
    private static boolean[] achieved = new boolean[20];

    private static int labelCount = 0;



    private static boolean effectsOn = false;




    private static boolean hintShown;

    private static boolean cancelled;

    private static boolean warningShown;

    private static boolean redrawNeeded;

    private static Device device;

    private static int keyRepeat;

    private static boolean pauseRequested;
    private static int labelIndex;
    private static int[] fontSizes = new int[5];
    private static int menuIndex, selectedOption, introStep;

    private static int pendingAction;
    private static int cursorX, hudX, hudY, hudSpacing;
    private static boolean isFinished;
    private static SceneNode[] entities;
    private static int sortedIndex;

    private static int[] nodeIndexes;
    private static int stageCount;

    private static int spawnCounter, ammo, animFrameA;
    private static int dragDistance, dragTicks;
    private static DrawOp[] elements;
    private static int anchorY, anchorX;
    private static int focusX;
    private static int buttonCount;
    private static int buttonHeight;
    private static boolean ballActive;
    private static short[] mapCells = new short[1800];
    private static short[] objectCells = new short[300];
    private static short[] pathCells = new short[80];
    private static int ackIndex;


    private static boolean showHint;
    private static int scoreValue, highScore, levelNumber, stageTimer;
    private static int bonusValue, targetX, targetY;
    private static int moveStepX, moveStepY, shakeTimer, flashTimer;
    private static int fadeLevel, fadeStep;
    private static boolean soundOn;
    private static boolean vibrationOn = false;
    private static Command backCommand;
    private static int statusTimer;
    private static boolean isLoading, isSaving, resumeAvailable;
    private static int textWidth;
    private static int lineHeight, scrollLine;
    private static boolean textScrolling;
    private static int viewX, viewY, viewWidth;
    private static int worldWidth, worldHeight;
    private static int playerX, playerY, playerDir, playerSpeed;
    private static int playerState, playerFrame, playerHealth, maxHealth;
    private static int energy, maxEnergy, coins, keys;
    private static int timeLeft, timeBonus, menuScroll, menuCount;
    private static String infoText;
    private static String footerText;
    private static boolean infoVisible;
    private static byte difficulty;
    private static int[] lineRecords;
    private static String captionText;
    private static int popupX, popupY, popupWidth, popupHeight;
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
    private static int camX, camY, camTargetX, camTargetY, camSpeed;
    private static int mapWidth, mapHeight, mapCols, mapRows, tileSize;
    private static int drawStartCol, drawStartRow, drawEndCol, drawEndRow;
    private static int layerCount, layerIndex;
    private static boolean mapDirty;
    private static int hudLives, hudLevel, hudBlink;
    private static int barWidth, barHeight, barValue, barMax;
    private static int dialogX, dialogY, dialogWidth, dialogHeight;
    private static int dialogLines, dialogPage, dialogPages;
    private static int dialogTimer, dialogSpeed, dialogChar;
    private static boolean dialogOpen, dialogDone;
    private static int[] starSpeed;
    private static int[] starColor;
    private static int starCount, starTimer;
    private static boolean starsOn;
    private static int effectX, effectY, effectFrame, effectType;
    private static int waveNumber, waveTimer, waveSize;
    private static int killCount, shotCount, hitCount, bestCombo;
    private static int bonusTimer, bonusX;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitState;
    private static int unitCount, unitIndex, unitTimer;
    private static int[] unitOrder;
    private static boolean unitsActive, unitsMoved;
    private static int markerCount;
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
                int crcEntry = n;
                for (int k = 0; k < 8; k++) {
                    if ((crcEntry & 1) != 0)
                        crcEntry = 0xedb88320 ^ (crcEntry >>> 1);
                    else
                        crcEntry = crcEntry >>> 1;
                }
                crcTable[n] = crcEntry;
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
                        int blueByte = bufferA[srcPos];
                        srcPos++;
                        int greenByte = bufferA[srcPos];
                        srcPos++;
                        int redByte = bufferA[srcPos];
                        srcPos++;
                        int alphaByte = bufferA[srcPos];
                        srcPos++;
                        // Java bytes are signed; adding 256 brings each byte to 0..255 before it
                        // enters the Adler-32 sums.
                        if (alphaByte < 0) {
                            alphaByte += 256;
                        }
                        if (redByte < 0) {
                            redByte += 256;
                        }
                        if (greenByte < 0) {
                            greenByte += 256;
                        }
                        if (blueByte < 0) {
                            blueByte += 256;
                        }
                        // The source holds blue, green, red and alpha; they are written as red, green, blue and
                        // then alpha, so the fourth source byte ends up as the PNG alpha.
                        chunkBuf[outIdx + 5] = (byte) redByte;
                        // Adler-32 step per byte in output order: A += byte, then B += A, both mod
                        // 65521.
                        sumA = (sumA + redByte) % 65521;
                        sumB = (sumB + sumA) % 65521;
                        outIdx++;
                        chunkBuf[outIdx + 5] = (byte) greenByte;
                        sumA = (sumA + greenByte) % 65521;
                        sumB = (sumB + sumA) % 65521;
                        outIdx++;
                        chunkBuf[outIdx + 5] = (byte) blueByte;
                        sumA = (sumA + blueByte) % 65521;
                        sumB = (sumB + sumA) % 65521;
                        outIdx++;
                        // filter now carries the alpha byte, so the shared code below writes it
                        // and adds it to the sums.
                        filter = alphaByte;
                    }
                    rowIndex++;
                    chunkBuf[outIdx + 5] = (byte) filter;
                    if (filter < 0) {
                        filter += 256;
                    }
                    sumA = (sumA + filter) % 65521;
                    sumB = (sumB + sumA) % 65521;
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
                    sumA = (sumA + value) % 65521;
                    sumB = (sumB + sumA) % 65521;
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
            } catch (Exception ignored) {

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
            closeResource();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Drops the group's Images so that the next loadFrameGroup decodes them again.
     */
    private static void unloadFrameGroup(int group) {
        for (int frameSlot = commandTable[group + 1335]; frameSlot < commandTable[1335 + (group + 1)]; frameSlot++) {
            frames[frameSlot] = null;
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
            int k;
            srcOffset = pos;
            for (k = 0; k < size; k++) {
                // Each op must start from the original frame, and every encode overwrites the
                // start of bufferA, so the original is kept in bufferB.
                bufferB[k] = bufferA[k + pos];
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
        } catch (Exception ignored) {
        }
        return frameIndex + 1;
    }

    /** Scissored sprite draw. Sets a clip rect inside `graphics`, draws the
     *  frame with the anchor offset applied, then calls applyClip(). */
    private static void drawClippedFrame(int sprite, int x, int y, int anchor, int w, int h, int bx, int by) {
        // The frame is drawn only when its anchored rectangle overlaps the screen. The clip is
        // then that rectangle intersected with the area at clipX, clipY of size clipWidth by
        // clipHeight.
        int drawX = x - anchorOffsetX(anchor, w);
        int drawY = y - anchorOffsetY(anchor, h);
        if (drawX < screenWidth && drawY < screenHeight && drawX + w >= 0 && drawY + h >= 0) {
            int clipTop = drawY;
            int clipLeft = drawX;
            int clipRight = clipLeft + w;
            int clipBottom = clipTop + h;
            if (clipLeft < clipX) {
                clipLeft = clipX;
            }
            if (clipTop < clipY) {
                clipTop = clipY;
            }
            if (clipRight > clipWidth + clipX) {
                clipRight = clipWidth + clipX;
            }
            if (clipBottom > clipHeight + clipY) {
                clipBottom = clipHeight + clipY;
            }
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            drawSprite(sprite, drawX, drawY, 0, 0);
            applyClip();
        }
    }
/**
 * Canvas whose state is all held in static fields; the sound, text, timing and frame-drawing
 * helpers below share that state and draw through graphics.
 */
    private static int[] pngIntTable;
    private static int pngReadPos;
    private static int pngWritePos;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] decodeTables;
    private static boolean decoderReady = false;
    private static byte[] readBuffer = new byte[4096];
    /**
     * Each of these two buffers takes 1277890 bytes at class load and stays allocated for the life
     * of the class.
     */
    private static byte[] imageData = new byte[1277890];
    private static int dataPos;
    private static int dataLength;
    private static byte[] outputData = new byte[1277890];
    private static int[] frameKeys = new int[1387];
    private static int soundBusyUntil = 0;
    private static int soundPriority = 0;
    private static byte[] soundBankStates;
    private static Player musicPlayer;
    private static int volumeLevel = 100;
    private static Object[] cachedObjects;
    private static boolean soundReady = false;
    private static int lastCanvasWidth;

    /**
     * Font.getFont(64, 1, 16) is a large bold proportional font and (0, 0, 8) a small plain system
     * font; fontForStyle maps styles 0, 1 and 2 to these three fields and 16 to smallFont.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);

    // font last applied to a Graphics, to avoid redundant setFont calls
    private static int fontStyle = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;

    private static int clockTicks;
    private static int smoothedClock;
    private static int inGameTime;
    private static int frameDelta;
    private static boolean blinkPhase;
    private static int lastBlinkTime;
    private static boolean gameOver;
    private static int sampleTime;
    private static int prevSmoothedClock;
    private static int sampleCount;
    private static int meanFrameInterval;
    private static int frameDelay;
    private static int[] sampleTimeHistory = new int[4];
    private static byte[] flagBytes;
    private static byte[] glyphWidths;
    private static int[] offsetTable;
    private static boolean startupDone;
    private static boolean loadingBoxPending;
    private static int loadingDotCount;
    private static String[] stringTable = new String[250];
    private static int actorCount = 0;
    private static boolean gameInProgress;
    private static boolean inGame;
    private static boolean loadingPaint;
    private static boolean fullClipPending;
    private static boolean idleFlag;
    private static boolean introDone;
    private static boolean canPause;
    private static boolean confirmOpen;
    private static boolean dataLoaded;
    private static int pendingConfirmCommand;
    private static int[] menuStack = new int[5];
    private static int activeIndex;
    private static boolean softKeyHeld;
    private static int activeNode;
    private static int dragOriginX;
    private static int controlMode;
    private static int savedControlMode;
    private static boolean inMenu;
    private static String titleText;
    private static int dialogId;
    private static boolean dialogBlocking;
    private static int[] levelColors;
    private static boolean buttonsVisible;
    private static short[] sineTable;
    private static int[] levelAccentColors;
    private static int[] levelHighlightColors;
    private static int firstDropY;
    private static int secondDropY;
    private static int thirdDropY;
    private static boolean allowRetry;
    private static boolean bossActive;
    private static int deviceType;
    private static PlayerState player;
    private static int gradTopRed;
    private static int gradTopGreen;
    private static int gradTopBlue;
    private static int gradMidRed;
    private static int gradMidGreen;
    private static int gradMidBlue;
    private static int gradBottomRed;
    private static int gradBottomGreen;
    private static int gradBottomBlue;
    private static boolean compactLayout;
    private static int faceTimer;
    private static int lastTimerMs;

    /**
     * The anchor is applied here because drawImage is given anchor 0, which always places the
     * top-left corner.
     */
    private static void drawSprite(int id, int x, int y, int anchor, int transform)
    {

        int width = getFrameWidth(id);
        int height = getFrameHeight(id);
        // For transforms 1, 3, 6 and 7 width and height are swapped first, so centre, right and
        // bottom offsets use the size as drawn.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int tmp = width;
            width = height;
            height = tmp;
        }
        int drawX = x - anchorOffsetX(anchor, width);
        int drawY = y - anchorOffsetY(anchor, height);
        graphics.drawImage(frames[findFrameIndex(id, transform)], drawX, drawY, 0);
    }

    // ========================= SOUND =========================

    private static void setVolume(int value)
    {

        int newLevel;
        // initSound sets soundReady, so this makes sure cachedObjects exists before the loop below
        // reads it.
        if (!soundReady)
        {
            initSound();
        }

        // Scales a 0..64 input to the 0..100 VolumeControl range, e.g. 64 gives 6400 >> 6 = 100
        // and 32 gives 50; the shift pair sign-extends bit 23, and the clamp catches anything
        // outside 0..100.
        newLevel = value * 100 >> 6 << 8 >> 8;

        if (newLevel > 100)
        {
            newLevel = 100;
        }
        else if (newLevel < 0)
        {
            newLevel = 0;
        }
        volumeLevel = newLevel;

        // Slots holding raw bytes instead of a Player are skipped; musicPlayer gets volumeLevel when
        // playSound creates it.
        for (int s = 0; s < 2; s++)
        {
            if (cachedObjects[s] instanceof Player)
            {
                try
                {
                    VolumeControl vc = (VolumeControl)((Player)cachedObjects[s])
                                       .getControl("VolumeControl");
                    vc.setLevel(volumeLevel);
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }

        // getControl returns null when a player has no VolumeControl; the resulting exception is
        // swallowed and playback goes on.
        if (musicPlayer instanceof Player)
        {
            try
            {
                VolumeControl vc = (VolumeControl) musicPlayer
                                   .getControl("VolumeControl");
                vc.setLevel(volumeLevel);
            }
            catch (Exception ex)
            {
                // ignore
            }
        }
    }

    private static void initSound()
    {
        // One state byte per sound bank and two cache slots; state starts at 0, loadSounds acts
        // only on state 1 and leaves it at 2, and stopAllSounds acts only on state 2.
        soundBankStates = new byte[1];
        cachedObjects = new Object[2];
        for (int i = 0; i < 1; i++)
        {
            soundBankStates[i] = 0;
        }
        // soundReady marks that these tables exist; setVolume, loadSounds and stopSound test it.
        soundReady = true;
    }

    private static void loadSounds()
    {

        if (!soundReady)
        {
            initSound();
        }
        for (int stateIx = 0; stateIx < 1; stateIx++)
        {
            if (soundBankStates[stateIx] != 1)
            {
                continue;
            }

            // commandTable[2673] is the first sound index and commandTable[2672] the count;
            // per-sound size, cache slot and type sit at offsets 58, 2674 and 3875 from the sound
            // index.
            short soundStart = commandTable[2673];
            short soundCount = commandTable[2672];

            openResource("s", offsetTable[soundStart + 4]);
            // Collects garbage before the per-sound buffers are allocated.
            System.gc();

            for (int soundIx = soundStart; soundIx < soundStart + soundCount; soundIx++)
            {

                // Keeps the clock and the periodic repaint going while sounds load.
                tick(3, soundIx);

                byte type = glyphWidths[soundIx + 3875];
                // Type 0 entries read nothing, so the stream carries data only for sounds with a
                // non-zero type.
                if (type != 0)
                {
                    int size = offsetTable[soundIx + 58];
                    short cacheIx = commandTable[soundIx + 2674];
                    try
                    {
                        byte[] buf = new byte[size];
                        // The bytes are consumed before the player is built, so a failed
                        // createPlayer still leaves the stream at the next sound.
                        readFully(0, size, buf);
                        try
                        {
                            switch (type)
                            {
                                default:
                                    cachedObjects[cacheIx] = buf;
                                    break;
                                // WAV (type 3) becomes a prefetched Player now so it can be
                                // restarted at once; every other type stays as raw bytes and
                                // becomes the single musicPlayer when played.
                                case 3:
                                    cachedObjects[cacheIx] = Manager.createPlayer(
                                                                 new ByteArrayInputStream(buf), mimeTypeFor(type));
                                    ((Player)cachedObjects[cacheIx]).prefetch();
                                    try
                                    {
                                        VolumeControl vc = (VolumeControl)((Player)cachedObjects[cacheIx])
                                                           .getControl("VolumeControl");
                                        vc.setLevel(volumeLevel);
                                    }
                                    catch (Exception ex)
                                    {
                                        // ignore
                                    }
                                    break;
                                case 0:
                                    cachedObjects[cacheIx] = null;
                                    break;
                            }
                        }
                        catch (Exception ex)
                        {
                            // ignore
                        }
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
                }
            }

            // Marked loaded even when some sounds failed; their slots are left as they were.
            soundBankStates[stateIx] = 2;
        }
    }

    private static void playSound(int soundIx, int loopCountMinus1, int volume)
    {
        int type = glyphWidths[soundIx + 3875];
        // flagBytes[0] of zero, or a sound type of 0, silences the request.
        if (flagBytes[0] != 0 && type != 0)
        {
            // A non-WAV request is dropped while soundPriority is above 200 and the smoothed clock has
            // not reached soundBusyUntil; starting one sets soundPriority to 200, which stops this check from
            // blocking until soundPriority is raised again.
            if (type != 3)
            {
                if (200 < soundPriority)
                {
                    if (smoothedClock < soundBusyUntil)
                    {
                        return;
                    }
                }
            }
            if (type != 3)
            {
                soundBusyUntil = Integer.MAX_VALUE;
                soundPriority = 200;
            }

            int cacheIx = commandTable[soundIx + 2674];

            switch (type)
            {
                case 1:
                case 3:
                case 4:
                case 9:
                case 15:
                case 16:
                    try
                    {
                        // A cached Player is rewound and restarted in place, looping without end.
                        if (cachedObjects[cacheIx] instanceof Player)
                        {
                            // A started Player refuses setLoopCount, so that failure is caught on
                            // its own and the restart still goes ahead.
                            try
                            {
                                ((Player)cachedObjects[cacheIx]).setLoopCount(-1);
                            }
                            catch (Exception ex)
                            {
                                // ignore
                            }
                            ((Player)cachedObjects[cacheIx]).setMediaTime(0L);
                            ((Player)cachedObjects[cacheIx]).start();
                            return;
                        }
                        // Only one streamed player exists at a time; the previous one is closed
                        // before its replacement is built.
                        if (musicPlayer != null)
                        {
                            musicPlayer.close();
                        }
                        // A null or non-byte slot throws here and the catch below leaves nothing
                        // playing.
                        musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cachedObjects[cacheIx]),
                                      mimeTypeFor(type));
                        // The player must be realized before getControl can return its
                        // VolumeControl.
                        musicPlayer.realize();
                        try
                        {
                            VolumeControl vc = (VolumeControl) musicPlayer
                                               .getControl("VolumeControl");
                            vc.setLevel(volumeLevel);
                        }
                        catch (Exception ex)
                        {
                            // ignore
                        }
                        musicPlayer.prefetch();
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.setMediaTime(0L);
                        musicPlayer.start();
                        return;
                    }
                    catch (Exception ex)
                    {
                        return;
                    }
            }
        }
    }

    private static void stopSound(int soundIx)
    {
        int cacheIx = commandTable[soundIx + 2674];
        int type = glyphWidths[soundIx + 3875];
        // Nothing to stop before initSound has run.
        if (!soundReady)
        {
            return;
        }

        switch (type)
        {
            case 1:
            case 3:
            case 4:
            case 9:
            case 15:
            case 16:
                // -2147483647 is one above Integer.MIN_VALUE, so after a stop the smoothedClock <
                // soundBusyUntil test in playSound holds only when the clock is exactly
                // Integer.MIN_VALUE.
                if (type != 3)
                    soundBusyUntil = -2147483647;
                try
                {
                    if (cachedObjects[cacheIx] instanceof Player)
                    {
                        ((Player)cachedObjects[cacheIx]).stop();
                        return;
                    }
                    // Any non-Player type closes the shared musicPlayer, whichever sound started
                    // it.
                    if (musicPlayer != null)
                    {
                        musicPlayer.close();
                    }
                    return;
                }
                catch (Exception ex)
                {
                    return;
                }
        }
    }

    private static void stopAllSounds()
    {
        if (soundReady)
        {
            for (int i = 0; i < 1; i++)
            {
                // Only a loaded bank (state 2) is walked.
                if (soundBankStates[0] == 2)
                {
                    short soundStart = commandTable[2673];
                    short soundCount = commandTable[2672];
                    for (int s = soundStart; s < soundStart + soundCount; s++)
                    {
                        stopSound(s);
                    }
                }
            }
        }
    }

    /**
     * Maps a sound type to the MIME type passed to Manager.createPlayer; unlisted types get null.
     */
    private static String mimeTypeFor(int type)
    {
        switch (type)
        {
            case 1:
                return "audio/midi"; // MIDI
            case 3:
                return "audio/x-wav"; // WAV
            case 9:
                return "audio/mpeg"; // MP3
            case 4:
                return "audio/amr"; // AMR
            case 16:
                return "audio/mp4"; // M4A (AAC in MP4)
            case 15:
                return "audio/aac"; // AAC
            default:
                return null;
        }
    }

    // horizontal offset for the HCENTER (1) and RIGHT (8) anchor bits
    private static int anchorOffsetX(int anchor, int size)
    {
        if ((anchor & 1) != 0)
        {
            return size >> 1;
        }
        if ((anchor & 8) != 0)
        {
            return size;
        }
        return 0;
    }

    // vertical offset for the VCENTER (2) and BOTTOM (32) anchor bits
    private static int anchorOffsetY(int anchor, int size)
    {
        if ((anchor & 2) != 0)
        {
            return size >> 1;
        }
        if ((anchor & 0x20) != 0)
        {
            return size;
        }
        return 0;
    }

    private static void drawText(int font, String text, int x, int y, int anchor)
    {
        text = text == null ? "" : text;
        // Styles 3 and up are bitmap fonts drawn by drawString, which takes no anchor, so the
        // anchor becomes an offset here from the measured width and the font height.
        if ((font & 127) >= 3)
        {
            x -= anchorOffsetX(anchor, measureText(font, text));
            y -= anchorOffsetY(anchor, fontHeightFor(font));
        }

        int style = font & 127;
        // setFont is skipped only when the same Graphics, tick and style were used last, so the
        // font is reapplied at least once per tick.
        if (fontGraphics != graphics || fontFrame != clockTicks || fontStyle != style)
        {
            fontGraphics = graphics;
            fontFrame = clockTicks;
            fontStyle = style;
            graphics.setFont(fontForStyle(style));
        }

        // Saved because the outline pass switches to black.
        int col = graphics.getColor();

        // bit 0x400 draws a black outline around the text
        if ((font & 1024) != 0)
        {

            graphics.setColor(0);

            // Outline: four copies offset one pixel left, up, right and down, then the text in the
            // saved colour on top.
            if ((font & 127) >= 3)
            {
                drawBitmapString(font & 127, text, x - 1, y);
            }
            else
            {
                graphics.drawString(text, x - 1, y, anchor);
            }

            if ((font & 127) >= 3)
            {
                drawBitmapString(font & 127, text, x, y - 1);
            }
            else
            {
                graphics.drawString(text, x, y - 1, anchor);
            }

            if ((font & 127) >= 3)
            {
                drawBitmapString(font & 127, text, x + 1, y);
            }
            else
            {
                graphics.drawString(text, x + 1, y, anchor);
            }

            if ((font & 127) >= 3)
            {
                drawBitmapString(font & 127, text, x, y + 1);
            }
            else
            {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(col);
        if ((font & 127) >= 3)
        {
            drawBitmapString(font & 127, text, x, y);
        }
        else
        {
            graphics.drawString(text, x, y, anchor);
        }
    }


    /**
     * Width in pixels; bitmap styles sum glyph widths from glyphWidths starting at commandTable[16
     * + style - 3], so style 3 takes its base from commandTable[16]. text must not be null.
     */
    private static int measureText(int font, String text)
    {
        if ((font & 127) >= 3)
        {
            int style = font & 127;
            int totalWidth = 0;
            for (int p = 0; p < text.length(); p++)
            {
                int chrIndex = findGlyphIndex(style, text.charAt(p));
                totalWidth += glyphWidths[chrIndex + commandTable[16 + style - 3]];
            }
            return totalWidth;
        }
        Font systemFont = fontForStyle(font);
        return systemFont.stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 have a system Font; any other value gets the default font, as
     * setFont(null) does on a phone.
     */
    private static Font fontForStyle(int font)
    {
        switch (font & 127)
        {
            case 0:
                return titleFont;
            case 1:
                return menuFont;
            case 2:
                return boldFont;
            case 16:
                return smallFont;
        }
        return Font.getDefaultFont();
    }

    private static int fontHeightFor(int font)
    {
        // Bitmap font heights sit at glyphWidths[3870 + style - 3]; sound types start at 3875.
        if ((font & 127) >= 3)
        {
            return glyphWidths[3870 + (font & 127) - 3];
        }
        switch (font & 127)
        {
            case 0:
                return titleFont.getHeight();
            case 1:
                return menuFont.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return smallFont.getHeight();
        }
        // -1 marks an unknown system style.
        return -1;
    }

    /**
     * The rectangle is kept so applyClip can restore it later.
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip()
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Restarts the smoothed clock at the current time and clears the four-sample timestamp history
     * held in sampleTimeHistory.
     */
    private static void resetTimer()
    {
        clockTicks = 0;
        sampleCount = 0;
        frameDelta = 0;
        inGameTime = 0;
        gameOver = false;
        smoothedClock = (int) System.currentTimeMillis() - frameDelay;
        for (int i = 0; i < 4; i++)
        {
            sampleTimeHistory[i] = 0;
        }
        blinkPhase = true;
        lastBlinkTime = 0;
    }

    /**
     * Called once per frame: advances smoothedClock, a smoothed millisecond clock, and sets frameDelta
     * to how far it moved.
     */
    private static void updateTimer()
    {
        clockTicks++;
        prevSmoothedClock = smoothedClock;

        sampleTime = (int) System.currentTimeMillis() - frameDelay;
        int timeDiff = sampleTime - prevSmoothedClock;

        // sampleTimeHistory holds the last four sample times, oldest first.
        for (int i = 0; i < 3; i++)
        {
            sampleTimeHistory[i] = sampleTimeHistory[i + 1];
        }

        sampleTimeHistory[3] = sampleTime;

        if (sampleCount < 4)
        {
            sampleCount++;
        }

        // average interval over the last samples
        if (sampleCount > 1)
        {
            // Mean interval over the stored samples, e.g. samples 1000, 1020, 1040, 1060 with
            // sampleCount 4 give (1060 - 1000) / 3 = 20 ms.
            meanFrameInterval = ((sampleTime - sampleTimeHistory[4 - sampleCount]) / (sampleCount - 1));
        }
        else
        {
            meanFrameInterval = 0;
        }

        frameDelta = smoothedClock;

        // The clock moves by the mean interval, then by a quarter of the remaining error: at 1040
        // with a mean of 20 and a sample of 1068 it goes to 1060 and then 1062, so frameDelta is
        // 22.
        smoothedClock += meanFrameInterval;

        smoothedClock += (sampleTime - smoothedClock) >> 2;

        frameDelta = smoothedClock - frameDelta;

        // A jump of over one second either way counts as a single 10 ms step.
        if (timeDiff < -1000 || timeDiff > 1000)
        {
            frameDelta = 10;
        }

        // The correction can move the clock back; frameDelta never goes below zero.
        if (frameDelta < 0)
        {
            frameDelta = 0;
        }

        if (inGame)
        {
            inGameTime += frameDelta; // time in game only
        }

        // blinkPhase flips after more than 300 ms of smoothed time.
        if (smoothedClock - lastBlinkTime > 300)
        {
            blinkPhase = !blinkPhase;
            lastBlinkTime = smoothedClock;
        }

    }

    private static void saveSettings()
    {
        saveRecord("ropt", flagBytes);
    }

    private static void onSizeChanged(int w, int h)
    {

        lastCanvasWidth = w;
        screenWidth = w;
        screenHeight = h;
        fullClipPending = true;

        // Pauses only when gameInProgress and inGame are both set.
        if (gameInProgress && (inGame || !gameInProgress))
        {
            pauseGame();
        }

        if (deviceType == 7)
        {
            for (int buttonIndex = 5; buttonIndex < 25; buttonIndex++)
            {
                updateTargets(buttonIndex, true);
            }
        }

        // Wider than tall selects the compact layout.
        compactLayout = screenWidth > screenHeight;

        if (inMenu)
        {
            showMessageDialog(titleText, dialogId, dialogBlocking, false);
        }

        // controlMode and savedControlMode are saved around the relayout and put back, so a resize keeps
        // the current control mode and focus.
        int oldState = controlMode; // Preserve current state

        int savedMode = savedControlMode;

        if (!inGame)
        {
            layoutMenu(true);
        }

        controlMode = oldState;

        // A pending menu item is started after the relayout, with confirmOpen cleared first.
        if (confirmOpen)
        {
            confirmOpen = false;
            confirmIfNeeded(pendingConfirmCommand);
        }

        savedControlMode = savedMode;
    }

    // ========================= RENDER =========================

    private static void renderFrame()
    {
        int playTop;
        int midBandTop;
        int topRed, topGreen, topBlue;
        int midRed, midGreen, midBlue;
        int bottomRed, bottomGreen, bottomBlue;
        int topColor;
        int midColor;
        int bottomColor;
        int sideBarWidth;
        int h2;

        // fullClipPending is set by a resize or a tick and puts the full-screen clip back before drawing.
        if (fullClipPending)
        {
            setClipRect(0, 0, screenWidth, screenHeight);
        }

        if (loadingPaint)
        {
            if (loadingBoxPending)
            {
                String label = stringTable[19];
                // Appends one to three dots, cycling on loadingDotCount.
                for (int dotIndex = 0; dotIndex < 1 + ((loadingDotCount) % 3); dotIndex++)
                {
                    label += ".";
                }

                loadingDotCount ++;

                // The box is sized for all three dots plus a quarter, so neither box nor text
                // start moves as dots change; e.g. 120 px of text gives a 150 px box.
                int boxWidth = measureText(0, stringTable[19] + "...");

                boxWidth += boxWidth >> 2;
                int fontHeight = titleFont.getHeight();

                int boxTop = (screenHeight >> 1) - (fontHeight >> 1) - fontHeight;

                graphics.setColor(0);

                // A black copy one pixel left and two down acts as a shadow under the grey
                // 0x777777 body and white border, two font heights tall.
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, fontHeight << 1);

                graphics.setColor(7829367);

                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxTop, boxWidth, fontHeight << 1);

                graphics.setColor(16777215);

                graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxTop, boxWidth, fontHeight << 1);

                drawText(0, label, (screenWidth >> 1) - (measureText(0, stringTable[19] + "...") >> 1), screenHeight >> 1, 36);

                // The box is drawn once per dirty request; later frames go to drawSplash.
                loadingBoxPending = false;
                return;
            }
            drawSplash();
            return;
        }

        if (!inGame)
        {
            int h;
            softKeyHeld = false;
            setClipRect(0, 0, screenWidth, screenHeight);


            if (confirmOpen)
            {
                paintScreen(dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0);
            }
            else
            {
                // The intro is drawn once updateScreen has set it up (assetsLoaded, with its
                // stars); a frame painted before that draws the menu screen.
                if (canPause && assetsLoaded)
                {

                    // screenWidth / 32 scales the sideways sway.
                    int swayScale = screenWidth >> 5;
                    fillGradientRect(0, 0, screenWidth, screenHeight, 29629, 65535, 64);
                    scrollBackground();

                    // Falling sprites use 13-bit fixed point: a counter of 8192 is one screen
                    // height, e.g. 4096 on a 320-high screen gives y 160; each counter grows by 2
                    // per ms of frameDelta, so a fall takes about 4 s.
                    h = firstDropY * screenHeight >> 13;
                    // absValue and % 512 keep the sine index in 0..511; the product with swayScale is
                    // shifted by 14 to get pixels.
                    drawSprite(83, (screenWidth >> 1) + ((swayScale * (sineTable[(abs((h * 3)) % 512)])) >> 14), h, 3, 0);
                    firstDropY += frameDelta << 1;
                    // introDone is set once the first sprite is 200 px below the screen.
                    if (h > screenHeight + 200)
                    {
                        introDone = true;
                    }
                    h2 = secondDropY * screenHeight >> 13;
                    drawSprite(84, (screenWidth >> 1) + ((swayScale * (sineTable[(abs((h2 * 3)) % 512)])) >> 14), h2, 3, 0);
                    secondDropY += frameDelta << 1;

                    h2 = thirdDropY * screenHeight >> 13;
                    drawSprite(85, (screenWidth >> 1) + ((swayScale * (sineTable[(abs((h2 * 3)) % 512)])) >> 14), h2, 3, 0);
                    thirdDropY += frameDelta << 1;

                    paintRoot();

                }
                else
                {
                    idleFlag = true;
                    paintScreen(dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0);
                }
            }
        }
        else
        {

            // 322 or 386 is the play area height for landscape or portrait; playTop is its top and
            // midBandTop one third of the way down.
            playTop = screenHeight - (screenWidth > screenHeight ? 322 : 386);
            midBandTop = playTop + (screenWidth > screenHeight ? 322 : 386) / 3;
            // Bottom band height: (58 or 70, plus 2) doubled, e.g. 144 in portrait.
            h2 = ((screenWidth > screenHeight ? 58 : 70) + 2) << 1;

            if (compactLayout)
            {
                fillGradientRect(320, 0, screenWidth - 320, screenHeight, getLevelAccent(), getLevelHighlight(), 32);
            }
            else
            {
                fillGradientRect(0, 0, screenWidth, playTop, getLevelAccent(), getLevelHighlight(), 32);
            }


            drawScenery();

            topColor = midColor = 0;
            bottomColor = 0xfbfd;
            // Health of 3 or less overrides every timer effect; the others are checked in order
            // burn, slow, regen, then shield or freeze.
            if (player.penalty <= 3)
            {
                // setEyeMode(6) runs while faceTimer is not positive and health is not zero.
                if (faceTimer <= 0 && player.penalty != 0)
                {
                    setEyeMode(6);
                }
                topColor = 0;
                midColor = 0xff0000;
                bottomColor = 0xff0000;
            }
            else if (player.burnTimer > 0)
            {
                topColor = 0;
                midColor = 0x40abff;
                bottomColor = 0xe00bff;
            }
            else if (player.slowTimer > 0)
            {
                topColor = 0xff6e02;
                midColor = 0xffff00;
                bottomColor = 0xff6e02;
            }
            else if (player.regenTimer > 0)
            {
                topColor = 0xff00;
                midColor = 0;
                bottomColor = 0;
            }
            else if (player.lockTimer > 0 || player.freezeTimer > 0)
            {
                topColor = 0;
                midColor = 0xff00f6;
                bottomColor = 0xff00f6;
            }

            topRed = topColor >> 16 & 255;
            topGreen = topColor >> 8 & 255;
            topBlue = topColor & 255;
            midRed = midColor >> 16 & 255;
            midGreen = midColor >> 8 & 255;
            midBlue = midColor & 255;
            bottomRed = bottomColor >> 16 & 255;
            bottomGreen = bottomColor >> 8 & 255;
            bottomBlue = bottomColor & 255;

            // ease the gradient colours towards their targets (10-bit fixed point)
            gradTopRed += ((topRed << 10) - gradTopRed) / 16;
            gradTopGreen += ((topGreen << 10) - gradTopGreen) / 16;
            gradTopBlue += ((topBlue << 10) - gradTopBlue) / 16;

            gradMidRed += ((midRed << 10) - gradMidRed) / 16;
            gradMidGreen += ((midGreen << 10) - gradMidGreen) / 16;
            gradMidBlue += ((midBlue << 10) - gradMidBlue) / 16;

            gradBottomRed += ((bottomRed << 10) - gradBottomRed) / 16;
            gradBottomGreen += ((bottomGreen << 10) - gradBottomGreen) / 16;
            gradBottomBlue += ((bottomBlue << 10) - gradBottomBlue) / 16;

            // Drops the 10 fractional bits; the easing is per frame, so from 0 towards 255 the
            // first step is 261120 / 16 = 16320, which gives 15.
            topColor = (gradTopRed >> 10 << 16 | gradTopGreen >> 10 << 8 | gradTopBlue >> 10);
            midColor = (gradMidRed >> 10 << 16 | gradMidGreen >> 10 << 8 | gradMidBlue >> 10);
            bottomColor = (gradBottomRed >> 10 << 16 | gradBottomGreen >> 10 << 8 | gradBottomBlue >> 10);



            if (compactLayout)
            {
                graphics.setColor(getLevelColor());
                graphics.fillRect(0, 0, 320, screenHeight);

                int stripWidth = 0;
                int stripLeft = 0;
                // The play strip is centred on x = 160 inside the 320-px side panel; retry mode
                // uses a half-width of 110 or 131, otherwise 160 or 192, clipped at 320.
                if (allowRetry)
                {
                    stripLeft = 160 - (screenWidth > screenHeight ? 110 : 131);
                    stripWidth = (screenWidth > screenHeight ? 110 : 131) << 1;
                }
                else
                {
                    stripLeft = 160 - (screenWidth > screenHeight ? 160 : 192);
                    stripWidth = (screenWidth > screenHeight ? 160 : 192) << 1;

                    if (stripLeft + stripWidth > 320)
                    {
                        stripWidth = 320 - stripLeft;
                    }

                }

                int bottom = screenHeight - (screenHeight - (screenWidth > screenHeight ? 322 : 386)
                             + (screenWidth > screenHeight ? 38 : 47)
                             - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2)));
                int top = bottom - (screenWidth > screenHeight ? 322 : 386);
                int mid = top + (screenWidth > screenHeight ? 322 : 386) / 3;
                fillGradientRect(stripLeft, top, stripWidth, (screenWidth > screenHeight ? 322 : 386) / 3, topColor, midColor, 32);
                fillGradientRect(stripLeft, mid, stripWidth, bottom - h2 - mid, midColor, bottomColor, 32);
                fillGradientRect(stripLeft, bottom - h2, stripWidth, h2, bottomColor, 0, 32);

            }
            else
            {
                // Portrait layout

                fillGradientRect(0, playTop, screenWidth, (screenWidth > screenHeight ? 322 : 386) / 3, topColor, midColor, 32);
                fillGradientRect(0, midBandTop, screenWidth, screenHeight - h2 - midBandTop, midColor, bottomColor, 32);
                fillGradientRect(0, screenHeight - h2, screenWidth, h2, bottomColor, 0, 32);

                int centerX = (screenWidth >> 1);

                sideBarWidth = 0;
                // sideBarWidth is the width of each side bar left outside the centred strip.
                if (allowRetry)
                {
                    sideBarWidth = centerX - (screenWidth > screenHeight ? 110 : 131);
                }
                else
                {
                    sideBarWidth = centerX - (screenWidth > screenHeight ? 160 : 192);
                }
                graphics.setColor(getLevelColor());
                graphics.fillRect(0, playTop, sideBarWidth, screenHeight - playTop);
                graphics.fillRect(screenWidth - sideBarWidth - 1, playTop, sideBarWidth + 1, screenHeight - playTop);
            }

            // Layers are drawn back to front; later calls cover earlier ones.
            drawBottomBar();

            if (compactLayout)
            {
                drawBackground();
            }
            else
            {
                // Portrait layout

                drawBorderTiles();
            }
            drawPillars();

            drawFace();

            drawHealthBar();
            if (compactLayout)
            {
                drawTroopColumn();
            }
            else
            {
                drawTroopRow();
            }

            drawSprites();
            if (!inMenu)
            {
                drawCursor();
                drawParticles();
                drawActors();
            }

            layoutButtons();

            // With any effect timer running the HUD is drawn with false; otherwise with true only
            // while fallOffset is above -8192.
            if (player.bannerTimer > 0 || player.freezeTimer > 0 || player.slowTimer > 0 ||
                    player.regenTimer > 0 || player.burnTimer > 0 || player.noticeTimer > 0)
            {

                drawHud(130, false);
            }
            else
            {
                if (player.shakeAmount > -8192)
                {
                    drawHud(130, true);
                }
            }




            drawStatus();

            if (!inMenu || bossActive)
            {
                drawSmoke();
            }

            if (bossActive)
            {

                if (inMenu)
                {
                    drawMessageBox();
                }
                drawCornerIcon();

                paintRoot();
            }

            if (!inMenu)
            {
                drawPopups();

            }

            if (buttonsVisible && !inMenu)
            {
                drawMenuButtons();
            }
            // Cleared only on the in-game path; menu frames set the full clip every time anyway.
            fullClipPending = false;
        }
    }

    /**
     * Runs only while startupDone is set; advances the clock and repaints at most every 100 ms.
     */
    private static void tick(int what, int time)
    {

        if (!startupDone)
        {
            return;
        }

        updateTimer();

        // If lastTimerMs is ahead of the clock it is moved 1000 ms back, so the next check
        // repaints at once.
        if (lastTimerMs > smoothedClock)
        {
            lastTimerMs = smoothedClock - 1000;
        }

        // repaint at most every 100 ms
        if (smoothedClock - lastTimerMs > 100)
        {
            waitForPaint();
            lastTimerMs = smoothedClock;
        }
        // Forces the next frame to restore the full-screen clip.
        fullClipPending = true;

        return;

    }
    private static int[] palette;
    private static int frameCounter;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] inflatedData = new byte[1277890];
    private static int imageDataLength = 0;
    private static int inflatedDataLength = 0;
    private static int volume = 100;
    private static Object[] soundCache;
    private static int screenMode;
    /**
     * In MIDP, 64, 1 and 16 are the proportional face, the bold style and the large size.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int cameraY;
    private static int cameraSpeed;
    private static boolean active;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerEvent;
    private static boolean pointerPending = false;
    private static boolean pointerDragging;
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
    private static boolean keyEventArrived;
    private static boolean repaintRequested = false;
    private static boolean paintDone;
    public static boolean isHidden;
    private static boolean drawPending;
    private static Device midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object frameLock = new Object();
    private static boolean menuOpen;
    private static boolean assetsLoaded;
    private static int[] eventArgs;
    private static int[] touchTargets;
    private static int lastX;
    private static int lastY;
    private static int dragVelocityX;
    private static int dragVelocityY;
    private static int scrollPosition;
    private static int scrollLimit;
    private static boolean scrollDragActive;
    private static int dragStartScroll;
    private static int dragLastY;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static boolean textInputActive = false;
    private static int displayTimer;
    private static byte fileFlags;
    private static boolean dragMoved;
    private static int[] laneX;
    private static int[] laneY;
    private static int bulletSpeed;
    private static boolean musicRestartPending;
    private static int touchGridX;
    private static int touchGridY;
    private static int targetColumn;
    private static int targetRow;
    private static int lastColumn;
    private static int lastRow;
    private static int aimSide;
    private static boolean aiming;
    private static int pressStartY;
    private static int pressStartX;
    private static int specialButtonX;
    private static int specialButtonY;
    private static int turnButtonX;
    private static int turnButtonY;
    private static int pauseButtonX;
    private static int pauseButtonY;
    private static int bombButtonX;
    private static int bombButtonY;
    private static int bombCooldown;
    private static int menuButtonX;
    private static int menuButtonY;
    private static int stageIndex;

    public final void hideNotify() {
        // On hide, sounds are stopped and a running game is passed to pauseGame, unless the
        // pause is locked.
        displayTimer = 100;
        if (canPause && assetsLoaded && !confirmOpen) {
            introDone = true;
        }
        fullClipPending = true;
        stopAllSounds();
        if (inGame && !textInputActive) {
            pauseGame();
        }
        isHidden = true;
    }

    public final void showNotify() {
        // Music is flagged to resume only if a level is running and music was on.
        if (active && fileFlags > 0) {
            musicRestartPending = true;
        }
        // Keys or touches held while hidden would otherwise stay down after the screen returns.
        resetInput();
        fullClipPending = true;
        drawPending = true;
        if (canPause && assetsLoaded && !confirmOpen) {
            introDone = true;
        }
        isHidden = false;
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
            int bytesRead = resourceStream.read(dst, offset, len);
            offset += bytesRead;
            len -= bytesRead;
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
        byte[] b = loadBlock(0, offset, size, null);
        for (int i = 0; i < size; i += 4) {
            arr[i >> 2] = ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
        }
        return arr;
    }

    private static void vibrate(int ms) {
        // Vibrates only when settings[1] is nonzero.
        if (flagBytes[1] != 0) Device.vibrator.vibrate(ms);
    }

    // The string range of a group is dataTable[1330 + group] .. dataTable[1330 + group + 1].
    private static void clearStrings(int group) {
        for (int i = commandTable[group + 1330]; i < commandTable[1330 + (group + 1)]; i++) {
            stringTable[i] = null;
        }
    }

    private static void loadStrings(int group) {
        // A group counts as loaded if its first string is present. The strings are read in order
        // as UTF from file "l" at the group's offset.
        if (stringTable[commandTable[group + 1330]] != null) return;
        try {
            openResource("l", offsetTable[group]);
            for (int i = commandTable[group + 1330]; i < commandTable[1330 + (group + 1)]; i++) {
                stringTable[i] = resourceStream.readUTF();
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
        pointerDragging = true;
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
        pointerDragging = false;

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
        synchronized (frameLock) {
            // Wakes any thread waiting on keyLock for the next key press.
            frameLock.notifyAll();
            tooHigh = code + 10 >= 75;
            tooLow = code < -10;
        }

        if (tooHigh | tooLow) {
            return;
        }

        keyEventArrived = true;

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

        keyEventArrived = true;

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

                if (controlMode != 0) {
                    if (controlMode == 0) {
                        continue;
                    }
                    boolean menuHandled;
                    handleMenu: {
                        // Bit 1 of touchMode lets keys 68 and 69 move the menu selection. Bit 2
                        // lets a touch start a scroll drag.
                        if ((controlMode & 1) == 1) {
                            if (matchesKey(code, 68)) {
                                scrollByLine(4);
                                menuHandled = true;
                                break handleMenu;
                            }
                            if (matchesKey(code, 69)) {
                                scrollByLine(2);
                                menuHandled = true;
                                break handleMenu;
                            }
                        }
                        if ((controlMode & 2) == 2 && matchesKey(code, 57)) {
                            scrollDragActive = false;
                            // The bounds are strict, so a touch exactly on the scroll area's edge
                            // does not start a drag. While popup 3 or 2 is open, only the drag
                            // origin is recorded.
                            if (pointerX > areaX && pointerY > areaY
                                    && pointerX < areaX + areaWidth && pointerY < areaY + areaHeight) {
                                if (!isSoftkeyHit(3) && !isSoftkeyHit(2)) {
                                    scrollDragActive = true;
                                }
                                dragStartScroll = scrollPosition;
                                dragLastY = pointerY;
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
                    enterPointerMode(2);
                    lastX = pointerX;
                    lastY = pointerY;
                    dragVelocityY = 0;
                    dragVelocityX = 0;
                    int dragStateFlags = hitTestRoot(pointerX, pointerY);
                    eventArgs[0] = 57;
                    applyFlags(dragStateFlags, 1);
                    setDragMode(2);
                    // A nonzero hit-test result means the touch was taken by the hit-tested
                    // target, so the menu and game handling below is skipped.
                    handled = dragStateFlags != 0;
                    removeExpiredNode();
                } else {
                    handled = false;
                }

                if (!handled) {
                    if (!inGame) {
                        if (!menuOpen && !confirmOpen && canPause && assetsLoaded) {
                            skipIntro();
                        }
                    } else {
                        if (buttonsVisible) {
                            if (matchesKey(code, 73)) {
                                startNewGame();
                            }
                        } else if (matchesKey(code, 73)) {
                            pauseGame();
                        }
                        if (matchesKey(code, 57)) {
                            dragMoved = false;
                        }
                        if (matchesKey(code, 72) && inMenu) {
                            checkRestart();
                        }
                        if (!inMenu && player.lockTimer <= 0 && player.freezeTimer <= 0) {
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
                                if (allowRetry && targetColumn > 0) {
                                    targetColumn = lastColumn;
                                    targetRow = lastRow;
                                }
                                lastColumn = targetColumn;
                                lastRow = targetRow;
                                aiming = true;
                            }
                        } else if (buttonsVisible && pointerEvent) {
                            int x = pressX;
                            int y = pressY;
                            if (x != -1 && y != -1 && x > menuButtonX - 20 && x < menuButtonX + 20
                                    && y > menuButtonY - 20 && y < menuButtonY + 20) {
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
                    enterPointerMode(2);
                    int dragStateFlags = hitTestRoot(pointerX, pointerY);
                    eventArgs[0] = 57;
                    applyFlags(dragStateFlags, 2);
                    setDragMode(1);
                    handled = dragStateFlags != 0;
                    removeExpiredNode();
                } else {
                    handled = false;
                }

                if (!handled) {
                    if (!inGame) {
                        int softkey = (dataLoaded && activeIndex >= 0) ? menuStack[activeIndex] : 0;
                        if (isSoftKeyCommand(softkey)) {
                            if (matchesKey(code, 131076)) {
                                scrollRight();
                            } else if (matchesKey(code, 131078)) {
                                scrollLeft();
                            }
                        }
                        softKeyHeld = false;
                    } else {
                        if (!inMenu && player.lockTimer <= 0 && player.freezeTimer <= 0) {
                            // at these hint steps a swipe is taken and input is reset afterwards
                            boolean swipeAllowed = true;
                            if (buttonsVisible) {
                                switch (stageIndex) {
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

                            if (!inMenu && player.lockTimer <= 0 && player.freezeTimer <= 0) {
                                int rawX = pressX;
                                int rawY = pressY;
                                int releaseX = pointerX;
                                int releaseY = pointerY;

                                aiming = false;

                                if (rawX != -1 && rawY != -1 && releaseX != -1 && releaseY != -1) {
                                    touchGridX = (rawX << 13) / screenWidth;
                                    touchGridY = (rawY << 13) / screenHeight;

                                    if (swipeAllowed && player.moveCooldown <= 0) {
                                        // Both legs are passed in 16.16 fixed point and the result
                                        // is shifted back to pixels.
                                        int distance = approxDistance(abs(releaseX - pressStartX) << 16,
                                                abs(releaseY - pressStartY) << 16) >> 16;
                                        // The threshold in pixels is 58 << 12 / 3500 = 67 in
                                        // landscape and 70 << 12 / 3500 = 81 in portrait. A longer
                                        // swipe steps against the facing direction, a shorter one
                                        // with it.
                                        if (distance > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500) {
                                            findCell(-player.direction);
                                        } else {
                                            findCell(player.direction);
                                        }
                                    }

                                    // The turn and jump boxes extend 50 pixels either side of
                                    // their X, but only 50 pixels below their Y. The pause box
                                    // lies 50 pixels to the left of and above its point.
                                    if (rawX > turnButtonX - 50 && rawX < turnButtonX + 50 && rawY > turnButtonY
                                            && rawY < turnButtonY + 50) {
                                        player.direction = (byte) -player.direction;
                                    }

                                    if (player.specialCount > 0 && !buttonsVisible && !player.specialActive) {
                                        if (rawX > specialButtonX - 50 && rawX < specialButtonX + 50 && rawY > specialButtonY
                                                && rawY < specialButtonY + 50) {
                                            player.specialActive = true;
                                        }
                                    } else if (bulletSpeed != 187 && !allowRetry && rawX > specialButtonX - 50
                                            && rawX < specialButtonX + 50 && rawY > specialButtonY && rawY < specialButtonY + 50) {
                                        player.noticeTimer = 3000;
                                        player.boostPhase = 0;
                                    }

                                    if (rawX > pauseButtonX - 50 && rawX < pauseButtonX && rawY > pauseButtonY - 50
                                            && rawY < pauseButtonY) {
                                        pauseGame();
                                    }

                                    if (buttonsVisible && rawX > menuButtonX - 20 && rawX < menuButtonX + 20
                                            && rawY > menuButtonY - 20 && rawY < menuButtonY + 20) {
                                        startNewGame();
                                    }

                                    // The item bar is 21 pixels wide per held item. The timer
                                    // blocks a second hit until it has run down.
                                    if (rawX > bombButtonX && rawX < bombButtonX + player.displayCount * 21 && rawY < bombButtonY + 50
                                            && rawY > bombButtonY && bombCooldown <= 0) {
                                        bombCooldown = 1000;
                                    }
                                }

                                aimSide = 1;

                                // Setting eventCount to 0 also ends the loop, so events still
                                // queued behind this release are discarded.
                                if (swipeAllowed) {
                                    resetInput();
                                }
                            }
                        }

                        if (matchesKey(code, 57)) {
                            if (!dragMoved && inMenu) {
                                checkRestart();
                            }
                            dragMoved = false;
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
                short curKey = commandTable[(key & 0xFFFF) + i];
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
            if (commandTable[(keyOrMask & 0xFFFF) + i] == curKey) {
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
        fontStyle = -1;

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

        drawPending = false;
        loadingPaint = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);

        loadingPaint = false;
        fullClipPending = true;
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
/**
 * Main game canvas. One thread runs run() as the whole game loop, and almost all state is static,
 * so only one instance is in use at a time.
 */
    private static int[] pixels;
    private static int pixelWidth;
    private static int pixelHeight;
    private static boolean transparent;
    private static byte[] iendChunk = "IEND".getBytes();
    private static int[] colorTable = new int[1387];
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int elapsedTime;
    private static byte defaultValue;
    private static String confirmPromptText;
    private static int comboCount;
    private static int pendingLabel;
    private static int bulletTimer;
    private static boolean hintVisible;
    private static int counter;
    private static int inputMode;
    private static boolean editing;
    private static SceneNode[] nodes;
    private static int nextNodeId;
    private static int[] freeList;
    private static int freeCount;
    private static int stepAccumulator;
    private static int dragMode;
    private static int hoverNode;
    private static int hDragNode;
    private static int vDragNode;
    private static int focusNode;
    private static DrawOp[] keyBindings;
    private static int keyBindingCount;
    private static int lastLevelId;
    private static int scrollOrigin;
    private static int scrollDuration;
    private static int scrollDistance;
    private static int flingTime;
    private static int dragPrev;
    private static boolean dragging;
    private static String statusText;
    private static short[] lineOffsets = new short[300];
    private static int lineCount;
    private static int savedLayoutId;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String message;
    private static boolean savedCentered;
    private static int savedAreaX;
    private static int savedAreaY;
    private static int savedAreaWidth;
    private static int savedAreaHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int textX;
    private static int textY;
    private static Command okCommand;
    private static String savedDialogText;
    private static int savedDialogId;
    private static boolean savedDialogBlocking;
    private static boolean savedDialogPending;
    private static int buttonRight;
    private static int messageOpenProgress;
    private static int scrollUpArrowId;
    private static int scrollDownArrowId;
    private static int messageTextHeight;
    private static int dyingTimer;
    private static int trophySliderId;
    private static int sliderTop;
    private static int sliderBottom;
    private static int sliderRight;
    private static int hintRight;
    private static int trophySelIndex;
    private static int prevCardArrowId;
    private static int nextCardArrowId;
    private static int trophyCount;
    private static int sideInset;
    private static int trophyMultiplier;
    private static int cellRight;
    private static int logoY;
    private static int logoVelocity;
    private static int logoGravity;
    private static int ballX;
    private static int ballVelX;
    private static int ballY;
    private static int ballVelY;
    private static int marqueeX;
    private static int ackNumber;
    private static String marqueeText;
    private static String lastMarqueeText;
    private static boolean layoutReady;
    private static int[] defaultScores;
    private static int[] iconOffsets;
    private static String buildTag;
    private static int listUpArrowId;
    private static int listDownArrowId;
    private static int bodyWidgetId;
    private static int listRight;
    private static int[] inlineImageSprites;
    private static int pendingKind;
    private static boolean isCleared;
    private static int[] levelLayout;
    private static int[] levelScript;
    private static int[] stageTargets;
    private static boolean resumeSaved;

    /**
     * Game thread body. It loads tables, builds defaults on the first pass only (startupDone guards
     * it), then loops until thread is cleared. Every thread null check is an exit point,
     * so stopGame() ends the loop within one pass.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        lastCanvasWidth = screenWidth;
        startupDone = false;
        lastLevelId = -1;
        paintDone = true;
        controlMode = 0;
        startScroll(0, 0);
        scrollPosition = 0;
        flingTime = 0;
        scrollDuration = 0;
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
            closeResource();
        } catch (Exception ex) {
        }
        gameInProgress = false;
        inGame = false;
        loadingPaint = false;
        drawPending = false;
        fullClipPending = true;
        if (!startupDone) {
            frameDelay = (int) System.currentTimeMillis();
            smoothedClock = 0;
            sampleTime = 0;
            prevSmoothedClock = 0;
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
            if (!soundReady) {
                initSound();
            }
            if (soundBankStates[0] <= 0) {
                soundBankStates[0] = 1;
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
            eventArgs = new int[4];
            keyBindings = new DrawOp[25];
            for (int slot = 0; slot < 25; slot++) {
                keyBindings[slot] = new DrawOp();
            }
            keyBindingCount = 0;
            nextNodeId = 1;
            setDragMode(1);
            hoverNode = -1;

            dragVelocityY = 0;
            dragVelocityX = 0;
            hDragNode = -1;
            vDragNode = -1;
            initScene();
            introDone = false;
            canPause = true;
            pendingLabel = -1;
            assetsLoaded = false;
            dataLoaded = false;
            comboCount = -1;
            bulletTimer = -1;
            confirmOpen = false;
            hintVisible = false;
            musicRestartPending = false;
            isCleared = false;
            layoutReady = false;

            int pad = 0;

            int slot = 9 + 5;
            // 512-step cosine table scaled by 16384: the first quarter comes from a
            // recurrence, the rest is filled in by symmetry
            short[] wave = new short[128 * 4];
            long cosPrev = 1073741824L;
            long cosCur = 1073660973L;
            wave[0] = 16384;
            wave[1] = 16382;
            // Chebyshev recurrence cos((n+1)t) = 2cos(t)cos(nt) - cos((n-1)t) with t = 2π/512,
            // kept in 2^30 fixed point. The multiplier is about 2cos(t)·2^30, and >>16 rescales
            // each value to 2^14. Index 128 is never written and keeps the array default 0, which
            // is cos(90°).
            for (int step = 2; step < 128; step++) {
                long cosNext = (cosCur * 2147321946L >> 30) - cosPrev;
                wave[step & 511] = (short) (cosNext >> 16);
                cosPrev = cosCur;
                cosCur = cosNext;
            }
            // cos(π - x) = -cos(x): fills indexes 129..256. Step 0 gives wave[256] = -16384.
            for (int step = 128 - 1; step >= 0; step--) {
                wave[(256 - step) & 511] = (short) (-wave[step & 511]);
            }
            // cos(x + π) = -cos(x): fills indexes 257..511 from 1..255.
            for (int step = 256 - 1; step > 0; step--) {
                wave[(step + 256) & 511] = (short) (-wave[step & 511]);
            }
            sineTable = wave;

            dragMoved = false;
            loadStrings(0);
            startupDone = true;
            loadFrameGroup(0);
            active = true;
        }
        gameInProgress = false;
        inGame = false;
        loadingPaint = false;
        drawPending = false;
        fullClipPending = true;
        loadingBoxPending = false;
        isHidden = false;
        returnToMenu();
        resetInput();
        while (thread != null) {
            idleFlag = false;
            // While paused, poll every 100 ms and leave run() as soon as the thread is cleared.
            while (isHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (thread == null) {
                    return;
                }
            }
            updateTimer();
            processInput();
            if (thread == null) {
                return;
            }
            // controlMode bits: 1 lets keys 68/69 scroll, 2 lets pointer drags scroll, and 4 adds
            // the soft-key hits inside drag mode. scrollPosition is in pixels <<10, and
            // lineOffsets[lineCount - 1] << 10 is its upper bound. That bound needs lineCount >= 1.
            if (controlMode != 0) {
                if ((controlMode & 1) != 0) {
                    if (isKeyDown(68) && !isScrolling() && scrollPosition > 0) {
                        flingScroll(-frameDelta * 48);
                    }
                    if (isKeyDown(69) && !isScrolling() && scrollPosition < lineOffsets[lineCount - 1] << 10) {
                        flingScroll(frameDelta * 48);
                    }
                }
                if ((controlMode & 2) != 0) {
                    if ((controlMode & 4) != 0 && isKeyDown(57) && (isSoftkeyHit(2) || isSoftkeyHit(3)) && !scrollDragActive) {
                        if (isSoftkeyHit(2) && scrollPosition > 0) {
                            flingScroll(-frameDelta * 48);
                        }
                        if (isSoftkeyHit(3) && scrollPosition < lineOffsets[lineCount - 1] << 10) {
                            flingScroll(frameDelta * 48);
                        }
                        scrollDragActive = false;
                    } else if (isKeyDown(57) && scrollDragActive) {
                        int newAt;
                        // The shift binds after the subtraction: (cursorTarget - pointerY) << 10,
                        // added to the drag start offset delayMs.
                        scrollPosition = newAt = dragStartScroll + (pressY - pointerY << 10);
                        clampScroll();
                        scrollOrigin = scrollPosition;
                        scrollDistance = 0;
                        // dragPrev holds the last per-frame pointer step (previous minus current
                        // y). On release it becomes the fling speed.
                        dragPrev = dragLastY - pointerY;
                        dragLastY = pointerY;
                        dragging = true;
                    } else if (dragging) {
                        flingScroll(dragPrev << 10);
                        dragging = false;
                    }
                }
            }
            if (inputMode == 2) {
                int pointerItem = getPointerItem();
                int dx = pointerX - lastX;
                int dy = getPointerY() - lastY;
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
                if ((findItemIndex(foundIndex = hoverNode) != -1 ? 1 : 0) == 0) {
                    hoverNode = -1;
                }
                if (pointerItem == -1) {
                    if (hoverNode != -1) {
                        moveToBack(hoverNode);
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
                            if (hoverNode != pointerItem && hoverNode != -1 && getNodeState(hoverNode) != 3) {
                                moveToBack(hoverNode);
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
                            if (pointerItem != hoverNode) {
                                setNodeState(hoverNode, 0);
                            }
                            handlePointerDrag();
                            break;
                    }
                    lastX = getPointerX();
                    lastY = getPointerY();
                    // Remember this frame's item and pointer so the next frame can send the old
                    // one back and measure dx/dy.
                    hoverNode = pointerItem;
                }
            }
            int savedFrameDelta = frameDelta;
            stepAccumulator += frameDelta;
            // Fixed 16 ms simulation steps
            while (stepAccumulator >= 16) {
                if (inputMode == 2) {
                    switch (dragMode) {
                        case 3:
                            if (hDragNode != -1) {
                                setOffsetAlt(hDragNode, getPointerX(), -1);
                            }
                            if (vDragNode != -1) {
                                setOffsetAlt(vDragNode, -1, getPointerY());
                            }
                            break;
                        default:
                            break;
                    }
                } else if (inputMode == 1 && !exists(focusNode)) {
                    focusNode = 0;
                }
                updatePhysics(nodes[0]);
                updateFlags(nodes[0]);
                stepAccumulator -= 16;
            }
            traverseNode(nodes[0]);
            counter = savedFrameDelta;
            if (inGame) {
                boolean keep;
                if (isCleared) {
                    keep = false;
                } else {
                    drawPending = true;
                    if (pointerDragging) {
                        int diff;
                        // dragMoved is set only when the pointer has moved more than 5 pixels
                        // either way from cursorTarget.
                        if ((diff = pressY - pointerY) < 0) {
                            diff = -diff;
                        }
                        if (diff > 5) {
                            dragMoved = true;
                        } else {
                            dragMoved = false;
                        }
                    }
                    keep = update();
                }
                // The game reported it is over. Tear down and return to the menu state through
                // returnToMenu().
                if (!keep) {
                    if (thread == null) {
                        return;
                    }
                    finishGame();
                    resetTimer();
                    gameInProgress = false;
                    inGame = false;
                    fullClipPending = true;
                    drawPending = false;
                    returnToMenu();
                    resetInput();
                }
            } else if (!updateScreen()) {
                if (thread == null) {
                    return;
                }
                drawPending = false;
                fullClipPending = true;
                inGame = true;
                if (!gameInProgress) {
                    unloadFrameGroup(1);
                    clearStrings(2);
                    confirmPromptText = null;
                    resetTimer();
                    gameInProgress = true;
                    initGame();
                } else if (message != null) {
                    layoutText(savedLayoutId, savedFont, message, savedWidth, savedHeight, false, savedCentered);
                    areaX = savedAreaX;
                    areaY = savedAreaY;
                    areaWidth = savedAreaWidth;
                    areaHeight = savedAreaHeight;
                    textX = savedTextX;
                    textY = savedTextY;
                    controlMode = savedControlMode;
                }
                resetInput();
            }
            if (thread == null) {
                return;
            }
            updateScroll();
            if (drawPending) {
                // Only a width change is detected here. A height-only change does not call
                // onSizeChanged.
                if (lastCanvasWidth != instance.getWidth()) {
                    onSizeChanged(instance.getWidth(), instance.getHeight());
                }
                instance.requestRepaint();
                // Wait until the repaint has been carried out
                do {
                    keyEventArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!paintDone || keyEventArrived);
                drawPending = false;
            } else {
                if (thread == null) {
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
     * Clearing thread is the stop signal that run() checks at each of its return points.
     */
    public static void stopGame() {
        thread = null;
        stopAllSounds();
        saveSettings();
    }

    private static void pauseGame() {
        stopAllSounds();
        inGame = false;
        fullClipPending = true;
        returnToMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
            return;
        }
    }

    /**
     * Returns to a menu. With canPause set it goes straight to confirmIfNeeded(8). In a game
     * (gameInProgress) it pushes the pending or default menu. Otherwise the menu data is built once,
     * guarded by dataLoaded.
     */
    private static void returnToMenu() {
        if (canPause) {
            loadStrings(1);
            flagBytes[0] = 0;
            int mode = 8;
            confirmIfNeeded(mode);
            return;
        }
        menuOpen = false;
        activeIndex = -1;
        if (gameInProgress) {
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
            buttonsVisible = false;
            bulletSpeed = 187;
            allowRetry = false;
            levelLayout = null;
            levelScript = null;
            stageTargets = null;
            defaultScores = null;
            iconOffsets = null;
            inlineImageSprites = null;
            if (screenWidth > screenHeight) {
                compactLayout = true;
            } else {
                compactLayout = false;
            }
            logoY = -40960;
            logoVelocity = 0;
            logoGravity = 1;
            ackNumber = -1;
            listUpArrowId = 0;
            listDownArrowId = 0;
            bodyWidgetId = 0;
            listRight = 0;
            buildTag = "";
            resumeSaved = false;
            marqueeText = null;
            deviceType = 9;
            // Start position as a fraction of width with 8192 = full width. E.g. width 240: (240 -
            // 80) << 13 / 240 = 5461, about two thirds.
            marqueeX = screenWidth - screenWidth / 3;
            marqueeX <<= 13;
            marqueeX /= screenWidth;

            lastMarqueeText = null;
            String label = "empty";
            buildHintText(label);
            savedDialogPending = false;
            savedDialogText = null;
            savedDialogId = -1;
            savedDialogBlocking = false;
            inMenu = false;
            titleText = null;
            dialogId = -1;
            buttonRight = -1;
            messageOpenProgress = -1;
            scrollUpArrowId = -1;
            scrollDownArrowId = -1;
            displayTimer = -1;
            messageTextHeight = -1;
            dialogBlocking = false;
            dyingTimer = -1;
            trophySliderId = -1;
            sliderTop = -1;
            sliderBottom = -1;
            sliderRight = -1;
            hintRight = -1;
            trophySelIndex = -1;
            prevCardArrowId = -1;
            nextCardArrowId = -1;
            trophyCount = -1;
            sideInset = -1;
            trophyMultiplier = -1;
            cellRight = -1;
            checkSaveVersion();
            layoutReady = true;
            pendingKind = 187;
            fileFlags = flagBytes[0];
            // These write the third short of 4-short records that start at 2852, the same layout
            // confirmIfNeeded reads. 2950 is record 24 and 3010 is record 39.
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
            defaultScores = loadIntBlock(0, 0, 160, null);
            iconOffsets = loadIntBlock(0, 2304, 132, null);
            ballX = nextRandom() % 8192;
            ballVelX = 8;
            ballY = nextRandom() % 8192;
            ballVelY = nextRandom() % 8;
            inlineImageSprites = loadIntBlock(0, 160, 76, null);
            dataLoaded = true;
        }
        // Menu 0 is always pushed first. A deferred menu in maxCursor is stacked on top once and
        // then cleared.
        pushMenu(0);
        if (pendingLabel != -1) {
            pushMenu(pendingLabel);
            pendingLabel = -1;
        }
    }

    /**
     * Returns false to hand the frame over, either to the game or to a screen switch when menuOpen
     * is set. Returns true to stay on the current screen and request a draw.
     */
    private static boolean updateScreen() {
        if (canPause) {
            if (!assetsLoaded && !confirmOpen) {
                initScene();
                starX = new int[16];
                starY = new int[16];
                starSprites = new int[4];
                starSpeeds = new int[4];
                starSprites[0] = 32;
                starSprites[1] = 33;
                starSprites[2] = 33;
                starSprites[3] = 34;
                starSpeeds[0] = 1;
                starSpeeds[1] = 2;
                starSpeeds[2] = 2;
                starSpeeds[3] = 3;
                for (int idx = 0; idx < 16; idx++) {
                    // starX values fall in 0..32764 and starY in 0..8191.
                    starX[idx] = (nextRandom() & 0x1fff) << 2;
                    starY[idx] = nextRandom() & 0x1fff;
                }
                int span;
                // Scales by screen height, e.g. height 320: span = 5120, mid = 7680, firstDropY =
                // -17408, secondDropY = -9728.
                int mid = (span = (1024 * 1600) / screenHeight) + (span >> 1);
                firstDropY = -(mid + 2048 + mid);
                secondDropY = -(mid + 2048);
                thirdDropY = -2048;
                if (getLeftCommand() != -1) {
                    // The left-command button is 45 pixels wider than its label and sits flush
                    // with the right edge.
                    int textWidth = measureText(3, stringTable[getLeftCommand()]) + 45;
                    int nodeId;
                    setFlags((nodeId = createNamedNode(6, 0, stringTable[getLeftCommand()], screenWidth - textWidth, 0, textWidth, 45)), 128, false);
                    queueEntry(nodeId, 72, 1);
                }
                stopSound(5);
                stopSound(4);
                fileFlags = flagBytes[0];
                playSound(4, 200, 0);
                assetsLoaded = true;
            }
            if (introDone) {
                reset();
                return true;
            }
            drawPending = true;
            return true;
        }
        if (menuOpen) {
            switchScreen((dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0), 1, 1);
            return false;
        }
        if (musicRestartPending && active) {
            musicRestartPending = false;
            stopAllSounds();
            playSound(4, 200, 0);
        }
        drawPending = true;
        return true;
    }

    /**
     * kind 1 clears the scene and scrolls to the top. Screen 2 with a nonzero flag also flags a
     * music restart and shows a pending message. kind 2 lays out the two-choice prompt. kinds 0, 3 and 4
     * lay out the menu, and any other kind does nothing.
     */
    private static void switchScreen(int screen, int kind, int flag) {
        if (kind == 1) {
            int hasFlag = flag != 0 ? 1 : 0;
            initScene();
            if (screen == 2 && hasFlag != 0) {
                musicRestartPending = true;
                if (savedDialogPending) {
                    savedDialogPending = false;
                    showMessageDialog(savedDialogText, savedDialogId, savedDialogBlocking, true);
                    return;
                }
            }
            setControlMode(0, true);
            return;
        }
        if (kind != 0 && kind != 4) {
            if (kind == 2) {
                initScene();
                resetInput();
                // Body spans the width minus a 1/32 margin on each side and starts below a 120 +
                // h/64 + 25 pixel header.
                int bodyWidth = screenWidth - (screenWidth >> 5) - (screenWidth >> 5);
                bodyWidgetId = createNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, bodyWidth, screenHeight - (120 + (screenHeight >> 6) + 25), true);
                // The two 51-pixel buttons sit at one and two thirds of the height above a
                // 37-pixel bottom band. The first is pulled up so they don't overlap. E.g. height
                // 320: band 133, firstButtonY 44, secondButtonY 88, and since 95 > 88, firstButtonY becomes 37.
                int firstButtonY = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / 3;
                int secondButtonY = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25) << 1) / 3;
                if (firstButtonY + 51 > secondButtonY) {
                    firstButtonY = secondButtonY - 51;
                }
                int titleId = createNamedNode(4, bodyWidgetId, stringTable[2], 0, firstButtonY, bodyWidth, 51);
                createNamedNode(3, bodyWidgetId, stringTable[3], 0, secondButtonY, bodyWidth, 51);
                setFlags(titleId, 128, true);
                int textTop = 120 + (screenHeight >> 6) + 25;
                int lineHeight = fontHeightFor(5);
                int textWidth = measureText(5, confirmPromptText);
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
                initTextArea(5, confirmPromptText, 0, textTop, screenWidth, screenHeight - textTop, 0, 0, 8, true);
                return;
            }
            if (kind == 3) {
                layoutMenu(screen);
            }
            return;
        }
        layoutMenu(screen);
    }

    /**
     * Opens the confirmation prompt only when record commandId has type code 1 and no prompt is
     * already open. Returns false when it opened one and true otherwise. The record's fourth short
     * indexes the name put into stringTable[4].
     */
    private static boolean confirmIfNeeded(int commandId) {
        short typeCode = commandTable[2852 + ((commandId << 2) + 1)];
        if (!confirmOpen && typeCode == 1) {
            confirmOpen = true;
            pendingConfirmCommand = commandId;
            savedControlMode = controlMode;
            confirmPromptText = replacePlaceholder(stringTable[4], stringTable[commandTable[2852 + ((commandId << 2) + 3)]], 1);
            switchScreen((dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0), 2, commandId);
            return false;
        }
        return true;
    }
    private static int[] intBuffer;
    private static int bufferPos;
    private static int bufferLength;
    private static byte[] compressedData = new byte[1277890];
    private static int compressedLength;
    private static boolean compressedReady;
    private static int readOffset;
    private static int writeOffset;
    private static int inflatedLength;
    private static int[] codeTable = new int[1387];
    private static int codeTableSize;
    private static int frameCount = 0;
    private static int tickCount = 0;
    private static byte[] resourceBytes;
    private static int progressLimit = 100;
    private static boolean loadingDone = false;
    private static int activeImage = -1;
    private static Graphics offscreenGraphics = null;
    private static int frameNumber;
    private static int[] clipRect = new int[4];
    private static boolean keysLocked;
    private static boolean firstLaunch;
    private static boolean running;
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int selection;
    private static int itemCount;
    private static int menuType;
    private static int scrollTop;
    private static int visibleRows;
    private static String menuBodyText;
    private static boolean scrolling;
    private static int nodeCount;
    private static int dragStartX;
    private static int dragStartY;
    private static String lastLabel;

    private static void handleCommand(int commandType, int commandValue) {

        // Each command is a record of 4 shorts starting at 2852 + 4 * command. Slot 0 is the
        // action, 1 is the target, 2 hides the item from menus when it equals 2, and 3 is the
        // function code.
        short action = commandTable[2852 + (commandType << 2)];
        short target = commandTable[2852 + ((commandType << 2) + 1)];
        if (action == 1) {
            pushMenu(target);
        }
        if (action == 4) {
            flagBytes[target] = (byte) (1 - flagBytes[target]);
            saveSettings();
            if (target == 0) {
                stopAllSounds();
            }
            if (target == 1 && flagBytes[1] != 0) {
                vibrate(300);
            }
            onOptionChanged(target);
        }
        if (action == 5) {
            // step is fixed at 100, so only the first branch runs and the volume toggles between 0
            // and 64.
            int step = 100;
            if (target == 0) {
                byte oldVolume = flagBytes[2];
                if (step == 100) {
                    if (flagBytes[2] > 0) {
                        flagBytes[2] = (byte) 0;
                    } else {
                        flagBytes[2] = (byte) 64;
                    }
                } else if (step > 0) {
                    flagBytes[2] = (byte) (flagBytes[2] + 8);
                    if (flagBytes[2] > 64) {
                        flagBytes[2] = (byte) 0;
                    }
                } else if (step < 0) {
                    flagBytes[2] = (byte) (flagBytes[2] - 8);
                    if (flagBytes[2] < 0) {
                        flagBytes[2] = (byte) 64;
                    }
                }
                // The sound flag follows the volume: on whenever the volume is nonzero.
                // onOptionChanged(2) runs only when the volume crosses zero.
                if (flagBytes[2] == 0) {
                    flagBytes[0] = (byte) 0;
                } else {
                    flagBytes[0] = (byte) 1;
                    loadSounds();
                }
                if (flagBytes[2] == 0 && oldVolume != 0
                        || flagBytes[2] != 0 && oldVolume == 0) {
                    onOptionChanged(2);
                }
                setVolume(flagBytes[2]);
            }
            if (target == 0 && flagBytes[target] == 0) {
                stopAllSounds();
            }
            saveSettings();
            onOptionChanged(target);
        }
        if (action == 2) {
            int cmd = commandType;
            if (confirmIfNeeded(cmd)) {
                if (cmd == 10) {
                    menuOpen = true;
                }
                if (cmd == 4) {
                    midlet.destroyApp(false);
                }
                if (cmd == 12) {
                    popMenu();
                }
                if (cmd == 13) {
                    if (pendingConfirmCommand != -1) {
                        // Confirming replays the command stored in pendingConfirmCommand with value 1
                        // before the dialog closes. -1 means nothing is pending.
                        handleCommand(pendingConfirmCommand, 1);
                        confirmOpen = false;
                        setControlMode(savedControlMode, false);
                    } else {
                        confirmOpen = false;
                    }

                    switchScreen(dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0, 3, pendingConfirmCommand);
                }
                if (cmd == 14) {
                    confirmOpen = false;
                    if (pendingConfirmCommand != -1) {
                        setControlMode(savedControlMode, false);
                    }
                    switchScreen(dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0, 3, pendingConfirmCommand == 8 ? pendingConfirmCommand : -1);
                }
                if (cmd == 6) {
                    // lastLevelId is saved and restored around resetting all 4 ranking tables.
                    int savedCursor = lastLevelId;
                    for (int ranking = 0; ranking < 4; ranking++) {
                        resetRankings(ranking);
                    }
                    lastLevelId = savedCursor;
                }
                if (cmd == 8) {
                    flagBytes[2] = defaultValue;
                    // If the stored volume is 0, 32 is used instead, so re-enabling sound is
                    // audible.
                    if (flagBytes[2] == 0) {
                        flagBytes[2] = 32;
                    }
                    flagBytes[0] = (byte) 1;
                    setVolume(flagBytes[2]);
                    loadSounds();
                }
            }
        }
        if (action == 3) {
            int cmd = commandType;
            if (confirmIfNeeded(cmd)) {
                // parity is 1 when flagBytes[15] is even; for example 0 gives (0 + 1) & 1 = 1.
                byte parity = (byte) (flagBytes[15] + 1 & 1);
                switch (commandTable[2852 + ((cmd << 2) + 3)]) {
                    case 18:
                        buttonsVisible = false;
                        resumeSaved = true;
                        menuOpen = true;
                        break;
                    case 30:
                        restartPending = true;
                        handleCommand(10, 1);
                        break;
                    case 181:
                    case 182:
                    case 183:
                    case 186:
                    case 187:
                    case 188:
                    case 189:
                    case 190:
                        if (parity == 1) {
                            buttonsVisible = true;
                            bulletSpeed = 187;
                            // With parity 1, function codes 182 and 183 are both kept as 181 in
                            // subFunction. generalFunction becomes 187, so primaryFunction ends up
                            // false.
                            if ((pendingKind = commandTable[2852 + ((cmd << 2) + 3)]) == 183 || pendingKind == 182) {
                                pendingKind = 181;
                            }
                        } else {
                            bulletSpeed = commandTable[2852 + ((cmd << 2) + 3)];
                            buttonsVisible = false;
                        }
                        // 182 clears flagBytes[4] and then behaves as 181. Only 181 and 186 set
                        // primaryFunction.
                        if (bulletSpeed == 182) {
                            flagBytes[4] = 0;
                            saveSettings();
                            bulletSpeed = 181;
                        }
                        if (bulletSpeed != 181
                                && bulletSpeed != 186) {
                            allowRetry = false;
                            resumeSaved = false;
                            menuOpen = true;
                            break;
                        }
                        allowRetry = true;
                        resumeSaved = false;
                        menuOpen = true;
                        break;
                    case 185:
                        buttonsVisible = true;
                        resumeSaved = false;
                        menuOpen = true;
                        break;
                    default:
                        break;
                }
                if (cmd == 11) {
                    menuOpen = true;
                    flagBytes[14] = 0;
                    saveSettings();
                    // The game is saved only when no lives remain and the state is not 8.
                    if (player.endTimer == 0 && deviceType != 8) {
                        saveGame();
                    }
                    isCleared = true;
                }
            }
        }
    }

    private static void reset() {
        canPause = false;
        // The confirm prompt is cleared first, then the strings, the layout and the input.
        clearStrings(1);
        returnToMenu();
        resetInput();
    }

    private static int getMenuType(int menuId) {
        // Menu objects are found through an offset table at 2828 + menuId into the object area at
        // 2701. Bit 15 of the first short is masked off to get the type.
        short objectOffset = commandTable[menuId + 2828];
        return (short) (commandTable[2701 + objectOffset] & ~0x8000);
    }

    private static void layoutMenu(boolean showHighlight) {
        int menuId = menuStack[activeIndex];
        short objectOffset = commandTable[menuId + 2828];
        menuType = (short) (commandTable[2701 + objectOffset] & ~0x8000);
        comboCount = commandTable[2701 + (objectOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        setControlMode(0, false);
        int lineHeight = fontHeightFor(3);
        // The rows that fit between the header and the footer. For example, with a height of 320
        // and a line height of 20, (320 - 37 - (145 + 5)) / 20 = 6.
        visibleRows = (screenHeight - 37 - (120 + (screenHeight >> 6) + 25)) / lineHeight;
        scrolling = false;
        if (selection >= visibleRows) {
            fontHeightFor(3);
        }
        if (scrollTop > selection) {
            scrollTop = selection;
        }
        if (scrollTop <= selection - visibleRows) {
            scrollTop = selection - visibleRows + 1;
        }
        if (menuType == 0) {
            // Object word 2 is the item count and items start at word 3. Ids of -1 and hidden
            // commands are skipped. menuItems holds at most 8 entries.
            for (int entry = 3; entry < commandTable[2701 + (objectOffset + 2)] + 3; entry++) {
                short itemId;
                if ((itemId = commandTable[2701 + (objectOffset + entry)]) != -1
                        && commandTable[2852 + ((itemId << 2) + 2)] != 2) {
                    menuItems[itemCount] = itemId;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short textSource = commandTable[2701 + (objectOffset + 2)];
            short textIndex = commandTable[2701 + (objectOffset + 3)];
            switch (textSource) {
                case 1:
                    text = stringTable[textIndex];
                    if (menuId == 6) {
                        text = new StringBuffer().append(text).append("\n\n").append(
                                stringTable[48]).toString();
                    }
                    break;
                case 2:
                    // Dynamic text sources accept only indices below 256; otherwise the text stays
                    // empty.
                    if (textIndex < 256) {
                        text = exportRankings(textIndex);
                    }
                    break;
                case 3:
                    if (textIndex < 256) {
                        text = getScreenText(textIndex);
                    }
                    break;
                default:
                    break;
            }
            menuBodyText = text;
            // A text menu counts as a single item.
            itemCount++;
        }
        // The screen-change notice is skipped while a confirm prompt or dialog is showing.
        // showHighlight selects mode 4 instead of 0.
        if (!canPause && !confirmOpen) {
            if (showHighlight) {
                switchScreen(menuId, 4, 0);
            } else {
                switchScreen(menuId, 0, 0);
            }
        }
        if (menuType == 0) {
            fontHeightFor(3);
        }
    }

    private static void pushMenu(int newMenuId) {
        // activeIndex is -1 when no menu is open, so the first push notifies nothing. The stack
        // holds 5 levels, from depth 0 to 4.
        if (activeIndex >= 0) {
            switchScreen(dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0, 1, 0);
        }
        activeIndex++;
        menuStack[activeIndex] = newMenuId;
        selection = 0;
        layoutMenu(false);
    }

    private static void popMenu() {
        switchScreen(dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0, 1, 0);
        activeIndex--;
        // Requires activeIndex >= 1. The selection comes back from the value stored for the parent
        // level.
        selection = selectionStack[activeIndex];
        layoutMenu(false);
    }

    private static boolean isSoftkeyHit(int side) {
        boolean isLeft = false;
        boolean isRight = false;
        // The hit zone is a square one font-height wide, centred at the bottom edge. Its upper
        // half answers side 2 and its lower half side 3. A point exactly on the midline matches
        // neither.
        if (pointerY > screenHeight - 1 - fontHeightFor(3)) {
            if (pointerX > ((screenWidth >> 1) - (fontHeightFor(3) >> 1))) {
                if (pointerX < ((screenWidth >> 1) + (fontHeightFor(3) >> 1))) {
                    if (pointerY < (screenHeight - 1 - fontHeightFor(3)) + (fontHeightFor(3) >> 1)) {
                        isLeft = true;
                    }
                    if (pointerY > (screenHeight - 1 - fontHeightFor(3)) + (fontHeightFor(3) >> 1)) {
                        isRight = true;
                    }
                }
            }
        }
        if (side == 2 && isLeft) {
            return true;
        }
        if (side == 3 && isRight) {
            return true;
        }
        return false;
    }

    private static int getLeftCommand() {
        // -1 means no softkey. A confirm prompt takes priority over an open dialog.
        if (!active) {
            return -1;
        }
        if (canPause) {
            return 170;
        }
        if (confirmOpen) {
            return 2;
        }
        return 5;
    }

    private static int getRightCommand() {
        if (!active) {
            return -1;
        }
        // The order is dialog, then a nested menu (back), then the alternative command, then the
        // default.
        if (confirmOpen) {
            return 3;
        }
        if (activeIndex > 0) {
            return 6;
        }
        if (gameInProgress) {
            return 9;
        }
        return 8;
    }

    private static int[] growArray(int[] src) {
        int[] result;
        if (src != null) {
            // Doubles the capacity and copies the old values. null gives 8 slots, but a
            // zero-length array stays zero-length.
            result = new int[src.length << 1];

            for (int index = 0; index < src.length; ++index) {
                result[index] = src[index];
            }

            return result;
        } else {
            result = new int[8];
            return result;
        }
    }

    /**
     * Rounds value to the nearest multiple, with exact halves going up toward positive infinity.
     * The negative branch keeps remainder in [0, multiple) despite Java's truncating division. For
     * example, -7 to 5 gives (-6)/5 = -1, so remainder = -7 - 5*(-2) = 3 and the result is -5. For
     * 8 to 4, ties like 2 give 4. multiple must be positive.
     */
    private static int roundToMultiple(int value, int multiple) {
        int remainder;
        if (value >= 0) {
            remainder = value % multiple;
        } else {
            remainder = value - multiple * ((value + 1) / multiple - 1);
        }

        if (remainder * 2 < multiple) {
            return value - remainder;
        } else {
            return value - remainder + multiple;
        }
    }

    // Searches downward from the id's hash slot first, then upward.
    private static int findItemIndex(int id) {
        int slot;
        for (slot = id % 250; slot >= 0; --slot) {
            if (!nodes[slot].dead && nodes[slot].id == id) {
                return slot;
            }
        }

        for (slot = id % 250 + 1; slot < 250; ++slot) {
            if (!nodes[slot].dead && nodes[slot].id == id) {
                return slot;
            }
        }

        return -1;
    }

    private static void handlePointerDrag() {
        int dragDx = pointerX - lastX;
        int dragDy = pointerY - lastY;
        boolean hdrag = false;
        boolean vdrag = false;
        // Before a node is captured, a drag on an axis starts only once the pointer is more than
        // 10 px from the press point. After capture, any nonzero step counts. Both axes may be
        // captured at the same time.
        if (hDragNode == -1) {
            int distX;
            if (pointerX - dragStartX < 0) {
                distX = -(pointerX - dragStartX);
            } else {
                distX = pointerX - dragStartX;
            }

            if (distX > 10) {
                hdrag = true;
            }
        } else if (dragDx != 0) {
            hdrag = true;
        }

        if (vDragNode == -1) {
            int distY;
            if (pointerY - dragStartY < 0) {
                distY = -(pointerY - dragStartY);
            } else {
                distY = pointerY - dragStartY;
            }

            if (distY > 10) {
                vdrag = true;
            }
        } else if (dragDy != 0) {
            vdrag = true;
        }

        if (hdrag) {
            // 896 is bits 7-9: drag start (7), move (9) and end (8, fired from setDragMode). Only
            // nodes listening for these can take a horizontal drag.
            int node = findByFlagsAt(896, lastX, lastY);
            if (hDragNode == -1
                    && node != -1 && getNodeState(node) != 5) {
                // setDragMode sets lastX and lastY to the current pointer, so the offset below
                // uses the pointer position, not the one the node was found at.
                setDragMode(3);
                hDragNode = node;
                setNodeState(node, 3);
                setOffset(hDragNode, lastX, -1);
                eventArgs[0] = dragDx;
                eventArgs[2] = pointerX - accumulateX(hDragNode, 0);
                eventArgs[3] = pointerY - accumulateY(hDragNode, 0);
                applyFlags(hDragNode, 1 << 9);
                setOffsetAlt(hDragNode, pointerX, -1);
                applyFlags(hDragNode, 1 << 7);
            }

            eventArgs[0] = dragDx;
            applyFlags(hDragNode, 1 << 9);
        }

        if (vdrag) {
            // 28672 is bits 12-14, the vertical counterparts of 896: start 12, move 14, end 13.
            int node = findByFlagsAt(28672, lastX, lastY);
            if (vDragNode == -1
                    && node != -1 && getNodeState(node) != 5) {
                setDragMode(3);
                // looked up again: switching the drag mode resets the last pointer position
                setNodeState(vDragNode = findByFlagsAt(28672, lastX, lastY), 3);
                if (!exists(vDragNode)) {
                    vDragNode = -1;
                } else {
                    setOffset(vDragNode, -1, lastY);
                    eventArgs[1] = dragDy;
                    eventArgs[2] = pointerX - accumulateX(vDragNode, 0);
                    eventArgs[3] = pointerY - accumulateY(vDragNode, 0);
                    applyFlags(vDragNode, 1 << 14);
                    setOffsetAlt(vDragNode, -1, pointerY);
                    applyFlags(vDragNode, 1 << 12);
                }
            }

            eventArgs[1] = dragDy;
            applyFlags(vDragNode, 1 << 14);
        }
    }

    private static void setDragMode(int mode) {
        if (mode != dragMode) {
            if (mode == 2) {
                setNodeState(getPointerItem(), 2);
            }

            if (dragMode == 2) {
                int item = getPointerItem();
                // Leaving press mode fires the bit-6 event only if the item is still pressed and
                // the new mode is not a drag. Starting a drag therefore swallows the press event.
                if (mode != 3 && getNodeState(item) == 2) {
                    eventArgs[2] = pointerX - accumulateX(item, 0);
                    eventArgs[3] = pointerY - accumulateY(item, 0);
                    applyFlags(item, 1 << 6);
                }
            }

            if (dragMode == 3) {
                // Ending a drag restores each captured node's offsets and state before firing its
                // end event, and then releases the capture.
                if (hDragNode != -1) {
                    setOffsetAlt(hDragNode, 0, 0);
                    setOffset(hDragNode, 0, 0);
                    setNodeState(hDragNode, 0);
                    eventArgs[2] = pointerX - accumulateX(hDragNode, 0);
                    eventArgs[3] = pointerY - accumulateY(hDragNode, 0);
                    applyFlags(hDragNode, 1 << 8);
                    hDragNode = -1;
                }

                if (vDragNode != -1) {
                    setOffsetAlt(vDragNode, 0, 0);
                    setOffset(vDragNode, 0, 0);
                    setNodeState(vDragNode, 0);
                    eventArgs[2] = pointerX - accumulateX(vDragNode, 0);
                    eventArgs[3] = pointerY - accumulateY(vDragNode, 0);
                    applyFlags(vDragNode, 1 << 13);
                    vDragNode = -1;
                }
            }

            // Every mode change re-anchors the 10 px drag threshold at the current pointer.
            lastX = dragStartX = pointerX;
            lastY = dragStartY = pointerY;
            dragMode = mode;
        }
    }

    private static int getPointerItem() {
        return hitTestRoot(pointerX, pointerY);
    }

    private static int getPointerX() {
        return pointerX;
    }

    private static int getPointerY() {
        return pointerY;
    }

    private static void setFocus(int id) {
        if (exists(focusNode) && focusNode != -1) {
            moveToBack(focusNode);
        }

        // Only nodes with flag 0x80 that are not containers are raised. The old focus is always
        // lowered first.
        if (id != -1 && (nodes[findItemIndex(id)].flags & 0x80) != 0 && !isInactive(id)) {
            moveToFront(id);
        }

        focusNode = id;
        if (id != -1) {
            clampToParent(focusNode);
        }
    }

    private static void clampToParent(int id) {
        SceneNode node;
        // Walks up the ancestors and stops at the root or at the first parent without anchors.
        // Wherever the child sticks out of its parent, the parent's target is moved so the child
        // fits. Integer.MIN_VALUE is passed for the axis left alone.
        for (; (node = nodes[findItemIndex(id)]).parentId != -1; id = node.parentId) {
            SceneNode parent;
            if ((parent = nodes[findItemIndex(node.parentId)]).values == null) {
                return;
            }

            int anchorX = resolveX(node.id, parent.values[0] >> 8);
            int anchorY = resolveY(node.id, parent.values[1] >> 8);
            if (node.x + anchorX < 0) {
                setTargetClamped(node.parentId, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + anchorX > parent.width) {
                setTargetClamped(node.parentId,
                        parent.width - node.width - node.x, Integer.MIN_VALUE);
            }

            if (node.y + anchorY < 0) {
                setTargetClamped(node.parentId, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + anchorY > parent.height) {
                setTargetClamped(node.parentId, Integer.MIN_VALUE,
                        parent.height - node.height - node.y);
            }
        }

    }

    private static void queueEntry(int nodeId, int key, int priority) {
        // The entry is stamped with the current frame, and keyBindings
        // must have room at keyBindingCount.
        keyBindings[keyBindingCount].key = key;
        keyBindings[keyBindingCount].nodeId = nodeId;
        keyBindings[keyBindingCount].opcode = 1;
        keyBindings[keyBindingCount].frame = frameNumber;
        ++keyBindingCount;
    }

    private static void applyItem(int id, int x, int y, int width, int height, int style) {
        paintWidget(id, nodes[findItemIndex(id)].params, x, y, width, height, style);
    }

    private static int getItemValue(int id, int mode) {
        int result = 0;
        switch (nodes[findItemIndex(id)].type) {
            case 1:
                {
                    int subMode = 0;
                    int value;
                    // subMode is always 0, so this returns the position along the axis chosen by
                    // attribute 4 (vertical when nonzero), clamped to [0, height] or [0, width].
                    switch (subMode) {
                        case 0:
                            if (getNodeAttr(id, 4) != 0) {
                                value = computeBlendY(id) < 0 ? 0 : (
                                        computeBlendY(id) > nodes[findItemIndex(id)].height
                                                ? nodes[findItemIndex(id)].height : computeBlendY(id));
                            } else {
                                value = computeBlendX(id) < 0 ? 0 : (
                                        computeBlendX(id) > nodes[findItemIndex(id)].width
                                                ? nodes[findItemIndex(id)].width : computeBlendX(id));
                            }
                            break;
                        case 1:
                            value = getNodeAttr(id, 3);
                            break;
                        default:
                            value = 0;
                            break;
                    }
                    result = value;
                    break;
                }
            case 2:
                // Kinds other than 1 always report 0.
                result = 0;
                break;
            case 3:
                result = 0;
                break;
            default:
                break;
        }
        return result;
    }

    private static int computeClampedValue(int id) {
        SceneNode node = nodes[findItemIndex(id)];
        int minVal = getNodeAttr(id, 1);
        int maxVal = getNodeAttr(id, 2);
        int scale = node.values[24];
        // anchors[24] is a 8.8 fixed-point scale, in pixels per unit times 256, and must be
        // nonzero. Adding scale/2 rounds to the nearest unit. For example, with scale 512 (2 px
        // per unit) and an offset of 5 px, (1280 + 256) / 512 = 3.
        int raw = ((computeBlendX(id) << 8) + (scale >> 1)) / scale;
        // The first test is true exactly when raw is negative, so the result always lies in
        // [minVal, maxVal].
        int result = raw + minVal < minVal ? minVal
                : (raw + minVal > maxVal ? maxVal : raw + minVal);
        return result;
    }

    private static void updateValue(int id) {
        int oldValue = getNodeAttr(id, 3);
        int newValue = computeClampedValue(id);
        // The bit-22 event fires only on a real change, with the previous value in eventArgs[0].
        if (oldValue != newValue) {
            setNodeAttr(id, 3, newValue);
            eventArgs[0] = oldValue;
            applyFlags(id, 1 << 22);
        }
    }

    private static void setItemRange(int id, int targetValue) {
        int delta = targetValue - getNodeAttr(id, 1);
        int vertical = getNodeAttr(id, 4) != 0 ? 1 : 0;
        int scale = nodes[findItemIndex(id)].values[24];
        if (vertical != 0) {
            // This is the inverse of computeClampedValue: units become pixels via the 8.8 scale.
            // For example, delta 3 at scale 512 gives 6 px. The position on the other axis is kept
            // as it is.
            setPositionClamped(id, computeBlendX(id), delta * scale >> 8);
            return;
        }
        setPositionClamped(id, delta * scale >> 8, computeBlendY(id));
    }

    private static boolean isChecked(int id) {
        return getNodeAttr(id, 1) != 0;
    }

    private static void setChecked(int id, boolean checked) {
        int newValue = checked ? 1 : 0;
        if (newValue != getNodeAttr(id, 1)) {
            setNodeAttr(id, 1, newValue);
            applyFlags(id, 1 << 22);
            int flagIdx;
            // Attribute 0 names the settings flag mirrored by this checkbox. A negative value
            // leaves it unbound.
            if ((flagIdx = getNodeAttr(id, 0)) >= 0) {
                flagBytes[flagIdx] = (byte) newValue;
                if (flagIdx == 1 && newValue > 0) {
                    vibrate(100);
                }

                onOptionChanged(flagIdx);
                saveSettings();
            }
        }
    }

    private static void setFlags(int id, int value, boolean set) {
        if (set) {
            addFlags(id, value);
            return;
        }
        SceneNode node = nodes[findItemIndex(id)];
        node.flags &= ~value;
    }

    private static void addFlags(int id, int value) {
        SceneNode node = nodes[findItemIndex(id)];
        node.flags |= value;
    }

    private static void setMask(int id, int newMask) {
        SceneNode node = nodes[findItemIndex(id)];
        // 29568 is bits 7-9 and 12-14, the horizontal and vertical drag event bits. Any of them
        // forces node defaults to be set before the mask grows.
        if ((newMask & 29568) != 0) {
            initNodeDefaults(node);
        }

        node.mask |= newMask;
    }

    private static void removeItem(int id, boolean byParent) {
        applyFlags(id, 1 << 17);
        SceneNode node = nodes[findItemIndex(id)];
        // Children are removed with byParent set, so they do not shift this node's childIds while
        // the loop walks it.
        for (int child = 0; child < node.childCount; child++) {
            removeItem(node.children[child], true);
        }

        // If the focused node goes, focus climbs to the nearest ancestor with flag 0x80, stopping
        // at id 0. A focused id of 0 stays 0.
        if (focusNode == id) {
            int newFocus;
            if ((newFocus = focusNode) != 0) {
                // climb to the nearest ancestor that accepts focus
                while ((newFocus = nodes[findItemIndex(newFocus)].parentId) != 0
                        && (nodes[findItemIndex(newFocus)].flags & 0x80) == 0) {
                }
            }

            setFocus(newFocus);
        }

        SceneNode parent = nodes[findItemIndex(node.parentId)];
        if (node.parentId != -1 && !byParent) {
            // Removes the id from the parent's child list and closes the gap, keeping the order of
            // the other children.
            for (int slot = 0; slot < parent.childCount; slot++) {
                if (parent.children[slot] == id) {
                    for (int next = slot; next < parent.childCount - 1; next++) {
                        parent.children[next] = parent.children[next + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }

        // The slot is looked up before resetNode, because afterwards the lookup would no longer
        // find the id.
        freeList[freeCount] = findItemIndex(id);
        ++freeCount;
        resetNode(node);
        --nodeCount;
    }

    private static int getChildIndex(SceneNode parent, int slot) {
        return findItemIndex(parent.children[slot]);
    }

    private static void setPriority(int id, int value) {
        SceneNode node = nodes[findItemIndex(id)];
        // The node is re-sorted only when its priority rises; lowering it leaves its position as
        // is.
        boolean dirty = value > node.priority;
        node.priority = value;
        if (dirty) {
            restackNode(id);
        }
    }

    private static int imageWidth;
    private static int imageHeight;
    private static int bitDepth;
    private static int pos = 0;
    private static int bit = 0;
    private static int lastTick;
    private static byte[] resourceData;
    private static byte levelIndex;
    private static boolean streamOpen;
    private static DataInputStream input;
    private static boolean needsRepaint;
    private static boolean autoScroll = false;
    private static boolean win;
    private static boolean bossLevel;
    private static boolean escape;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;

    // Moves the node to its place in the parent's z-ordered child list, then repeats for each ancestor.
    private static void restackNode(int sourceId) {
        while (true) {
            SceneNode source = nodes[findItemIndex(sourceId)];
            if (source.parentId == -1) {
                return;
            }
            SceneNode parent = nodes[findItemIndex(source.parentId)];
            int sourceParentIndex = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == source.id) {
                    sourceParentIndex = i;
                    break;
                }
            }
            int indexForSource = -1;
            for (int i = sourceParentIndex; i >= 0; i--) {
                // The scan moves the node toward index 0 past every sibling whose zOrder is less
                // than or equal to its own, and stops behind the first sibling with a higher
                // zOrder. It never moves a node toward the end of the list. paintNode draws
                // children from last to first, so index 0 is drawn on top. Among equal zOrders,
                // the node raised most recently ends up frontmost.
                if (i != 0 && nodes[findItemIndex(parent.children[i - 1])].priority <= source.priority) {
                    continue;
                }
                indexForSource = i;
                break;
            }
            for (int i = sourceParentIndex; i > indexForSource; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[indexForSource] = source.id;
            if (source.parentId == -1) {
                break;
            } else {
                sourceId = source.parentId;
            }
        }
    }

    private static void initNodeDefaults(SceneNode node) {
        // Defaults are written only once per node. allocNode and resetNode clear values so they are
        // written again.
        if (node.values == null) {
            node.values = new int[37];
            node.values[0] = 0;
            node.values[1] = 0;
            node.values[2] = 0;
            node.values[3] = 0;
            node.values[4] = 0;
            node.values[5] = 0;
            node.values[6] = 0;
            node.values[7] = 0;
            node.values[11] = Integer.MIN_VALUE;
            node.values[9] = Integer.MIN_VALUE;
            node.values[10] = Integer.MAX_VALUE;
            node.values[8] = Integer.MAX_VALUE;
            node.values[28] = Integer.MIN_VALUE;
            node.values[29] = Integer.MIN_VALUE;
            node.values[12] = 1024;
            node.values[13] = 1024;
            node.values[32] = 0;
            node.values[33] = 0;
            node.values[14] = 256;
            node.values[15] = 256;
            node.values[16] = 256;
            node.values[17] = 256;
            node.values[18] = 256;
            node.values[19] = 1024;
            node.values[20] = 1024;
            node.values[21] = 0;
            node.values[22] = 256;
            node.values[23] = 256;
        }
    }

    private static SceneNode allocNode(int type, int parentId) {
        // This pops the top of the free-slot stack, so freeCount must be above zero. Because
        // initScene pushes 249 down to 0, the first allocation after a reset gets slot 0.
        int slot = freeList[freeCount - 1];
        freeCount--;
        SceneNode node;
        (node = nodes[slot]).dead = false;
        node.id = nextNodeId++;
        node.parentId = parentId;
        node.params = null;
        node.paramCount = 0;
        node.attrs = null;
        node.attrCount = 0;
        if (node.params == null || node.paramCount >= node.params.length) {
            node.params = growArray(node.params);
        }
        node.params[node.paramCount] = type;
        node.paramCount++;
        node.type = 0;
        node.name = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.colorId = 0;
        node.userData = null;
        node.flags = 831;
        node.mask = 12520575;
        node.delay = -1;
        node.values = null;
        node.animFlags = 0;
        node.children = null;
        node.childCount = 0;
        node.cache = new int[24];
        nodeCount++;
        // start from an undefined state so the switch to 0 is a real transition
        node.state = -1;
        // The state is set before the node is linked to its parent, so this first transition does
        // not touch the parent's child list.
        setNodeState(node.id, 0);
        if (parentId != -1) {
            SceneNode parent = nodes[findItemIndex(parentId)];
            SceneNode child = nodes[findItemIndex(node.id)];
            child.parentId = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growArray(parent.children);
            }
            // A new child is appended at the end of the list, which paintNode draws first,
            // underneath its siblings.
            parent.children[parent.childCount] = child.id;
            parent.childCount++;
        }
        applyFlags(node.id, 1024);
        return node;
    }

    private static int findNearestChild(int nodeId, int x, int y, int anchor) {
        SceneNode sceneNode;
        int offsetX = (sceneNode = nodes[findItemIndex(nodeId)]).values[0] >> 8;
        int offsetY = sceneNode.values[1] >> 8;
        // Squared distances are kept in long so large offsets cannot overflow. If there are no
        // children, the result is -1. The node must already have values.
        long bestDistance = 2147483647L;
        int nearestId = -1;
        for (int i = 0; i < sceneNode.childCount; i++) {
            SceneNode child;
            int childX = (child = nodes[findItemIndex(sceneNode.children[i])]).x + resolveX(child.id, offsetX);
            int childY = child.y + resolveY(child.id, offsetY);
            // Anchor bits 1 and 8 add half and all of the width, and bits 2 and 0x20 do the same
            // for the height. For example, a child at x 10 and width 20 with anchor 1 is measured
            // from x 20.
            if ((anchor & 1) != 0) {
                childX += child.width >> 1;
            }
            if ((anchor & 8) != 0) {
                childX += child.width;
            }
            if ((anchor & 2) != 0) {
                childY += child.height >> 1;
            }
            if ((anchor & 0x20) != 0) {
                childY += child.height;
            }
            long dx = childX - x;
            long dy = childY - y;
            long distance;
            if ((distance = dx * dx + dy * dy) < bestDistance) {
                bestDistance = distance;
                nearestId = child.id;
            }
        }
        return nearestId;
    }

    private static void setNodeState(int nodeId, int newState) {
        if (nodeId == -1) {
            return;
        }
        SceneNode node;
        // State 4 is final. Once a node reaches it, no later state change or event happens.
        if ((node = nodes[findItemIndex(nodeId)]).state == 4) {
            return;
        }
        if (node.state != newState) {
            int oldState = node.state;
            // Each transition raises its own flag. Entering 4 gives 2048, entering 5 gives 524288,
            // leaving 5 gives 262144, 0 to 1 gives 4, 1 to 0 gives 8, 0 or 1 to 2 gives 16, and 2
            // to 0 gives 32.
            if (newState == 4) {
                applyFlags(nodeId, 2048);
            }
            if (newState == 5) {
                applyFlags(nodeId, 524288);
            } else if (node.state == 5) {
                applyFlags(nodeId, 262144);
            }
            if (newState == 3) {
                int id = node.id;
                // Entering state 3 creates the values array if it is missing, and takes an
                // animation offset only when values[21] is nonzero.
                initNodeDefaults(nodes[findItemIndex(id)]);
                if (nodes[findItemIndex(id)].values[21] != 0) {
                    node.values[36] = getCurrentFrame(node.id);
                }
            } else if (node.state != 3) {
                if (node.state == 2) {
                    if (newState == 0) {
                        applyFlags(nodeId, 32);
                    }
                } else if (node.state == 0) {
                    if (newState == 1) {
                        applyFlags(nodeId, 4);
                    } else if (newState == 2) {
                        applyFlags(nodeId, 16);
                    }
                } else if (node.state == 1) {
                    if (newState == 0) {
                        applyFlags(nodeId, 8);
                    } else if (newState == 2) {
                        applyFlags(nodeId, 16);
                    }
                }
            }
            // Entering state 2 raises the node in its parent's z-order before the new state is
            // stored.
            if (newState == 2) {
                restackNode(node.id);
            }
            node.state = newState;
            // The arguments are written after node.state is updated, so the handler already sees
            // newState on the node.
            if (hasEventHandler(nodeId)) {
                eventArgs[0] = oldState;
                eventArgs[1] = newState;
                applyFlags(nodeId, 1048576);
            }
        }
    }

    private static int getNodeState(int nodeId) {
        if (nodeId == -1) {
            return -1;
        }
        return nodes[findItemIndex(nodeId)].state;
    }

    private static int getParentId(int nodeId) {
        if (nodeId == -1) {
            // A -1 id returns 0, which is the root's id, while getNodeState returns -1 for the
            // same input.
            return 0;
        }
        return nodes[findItemIndex(nodeId)].parentId;
    }

    private static int getNodeWidth(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        return nodes[findItemIndex(nodeId)].width;
    }

    private static int getNodeHeight(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        return nodes[findItemIndex(nodeId)].height;
    }

    private static int resolveOffset(int nodeId, int axis, int[] delta) {
        if (nodeId == -1) {
            return -1;
        }
        int[] vector = null;
        int result = Integer.MIN_VALUE;
        switch (nodes[findItemIndex(nodeId)].type) {
            case 1:
                {
                    boolean vertical = getNodeAttr(nodeId, 4) != 0;
                    int offset;
                    if (axis == 2) {
                        int dx = vector[0];
                        int dy = vector[1];
                        if (vertical) {
                            if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                offset = nodeId;
                            } else {
                                offset = Integer.MIN_VALUE;
                            }
                        } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                            offset = nodeId;
                        } else {
                            offset = Integer.MIN_VALUE;
                        }
                    } else {
                        offset = Integer.MIN_VALUE;
                    }
                    result = offset;
                    break;
                }
            case 2:
                result = Integer.MIN_VALUE;
                break;
            case 3:
                result = Integer.MIN_VALUE;
                break;
            default:
                break;
        }
        // For axis 0 or 1, every branch above yields Integer.MIN_VALUE, so resolveX and resolveY
        // return their input unchanged. A type-1 node still reads values[4] first, so it must hold
        // at least five values.
        int offset = result;
        if (result == Integer.MIN_VALUE) {
            int fallback;
            if (axis == 2) {
                int dx = vector[0];
                int dy = vector[1];
                if (abs(dx) > abs(dy)) {
                    fallback = nodeId;
                } else {
                    fallback = Integer.MIN_VALUE;
                }
            } else {
                fallback = Integer.MIN_VALUE;
            }
            offset = fallback;
        }
        return offset;
    }

    private static int resolveX(int nodeId, int x) {
        int resolved;
        if ((resolved = resolveOffset(nodeId, 0, null)) != Integer.MIN_VALUE) {
            x = resolved;
        }
        return x;
    }

    private static int resolveY(int nodeId, int y) {
        int resolved;
        if ((resolved = resolveOffset(nodeId, 1, null)) != Integer.MIN_VALUE) {
            y = resolved;
        }
        return y;
    }

    // Interpolates between the current and previous position by the blend step (out of 16).
    private static int computeBlendX(int nodeId) {
        SceneNode sceneNode;
        if ((sceneNode = nodes[findItemIndex(nodeId)]).values == null) {
            return 0;
        }
        // The weight is stepAccumulator * 16, on a scale of 256. The values entries use 8 fractional bits,
        // so shifting by 16 removes both scales at once. For example, values[0] = 2560 and values[2]
        // = 0 with stepAccumulator 8 give weight 128 and a result of 5. The long arithmetic keeps the
        // product from overflowing int.
        long weight = ((long) stepAccumulator << 8) / 16L;
        return (int) (sceneNode.values[0] * weight + sceneNode.values[2] * (256L - weight) >> 16);
    }

    private static int computeBlendY(int nodeId) {
        SceneNode sceneNode;
        if ((sceneNode = nodes[findItemIndex(nodeId)]).values == null) {
            return 0;
        }
        long weight = ((long) stepAccumulator << 8) / 16L;
        return (int) (sceneNode.values[1] * weight + sceneNode.values[3] * (256L - weight) >> 16);
    }

    private static int accumulateX(int id, int x) {
        int parentId;
        // This adds the node's and each ancestor's position, plus the blended offset of each
        // parent, up to the root.
        for (; id != -1; id = parentId) {
            SceneNode sceneNode = nodes[findItemIndex(id)];
            int offset = 0;
            if (sceneNode.parentId != -1) {
                offset = resolveX(sceneNode.id, computeBlendX(sceneNode.parentId));
            }
            parentId = sceneNode.parentId;
            x = x + sceneNode.x + offset;
        }
        return x;
    }

    private static int accumulateY(int id, int y) {
        int parentId;
        for (; id != -1; id = parentId) {
            SceneNode sceneNode = nodes[findItemIndex(id)];
            int offset = 0;
            if (sceneNode.parentId != -1) {
                offset = resolveY(sceneNode.id, computeBlendY(sceneNode.parentId));
            }
            parentId = sceneNode.parentId;
            y = y + sceneNode.y + offset;
        }
        return y;
    }

    private static int localX(int id, int screenX) {
        while (true) {
            SceneNode sceneNode;
            // This subtracts each node's own values offset and position up the chain, without any
            // blending.
            if ((sceneNode = nodes[findItemIndex(id)]).values != null) {
                screenX -= sceneNode.values[0] >> 8;
            }
            screenX -= sceneNode.x;
            if (sceneNode.parentId == -1) {
                return screenX;
            }
            id = sceneNode.parentId;
        }
    }

    private static int localY(int id, int screenY) {
        while (true) {
            SceneNode sceneNode;
            if ((sceneNode = nodes[findItemIndex(id)]).values != null) {
                screenY -= sceneNode.values[1] >> 8;
            }
            screenY -= sceneNode.y;
            if (sceneNode.parentId == -1) {
                return screenY;
            }
            id = sceneNode.parentId;
        }
    }

    private static void resetNode(SceneNode sceneNode) {
        if (sceneNode.children != null) {
            sceneNode.children = null;
        }
        if (sceneNode.params != null) {
            sceneNode.params = null;
            sceneNode.paramCount = 0;
        }
        if (sceneNode.attrs != null) {
            sceneNode.attrs = null;
            sceneNode.attrCount = 0;
        }
        if (sceneNode.cache != null) {
            sceneNode.cache = null;
        }
        if (sceneNode.values != null) {
            sceneNode.values = null;
        }
        if (sceneNode.name != null) {
            sceneNode.name = null;
        }
        // The slot is not returned to the free stack here. initScene rebuilds that stack.
        sceneNode.dead = true;
    }

    private static void setActiveNode(int nodeId) {
        lastLevelId = nodeId;
        // In input mode 1, focus follows the active node unless the focused node has flag 0x80
        // set.
        if (inputMode == 1 && lastLevelId != -1 && (focusNode == -1 || (nodes[findItemIndex(focusNode)].flags & 0x80) == 0)) {
            setFocus(lastLevelId);
        }
    }

    private static void initScene() {
        for (int i = 0; i < 250; i++) {
            resetNode(nodes[i]);
        }
        freeCount = 0;
        // The indexes are pushed in descending order, so pops return ascending slots starting from
        // 0.
        for (int j = 249; j >= 0; j--) {
            freeList[freeCount] = j;
            freeCount++;
        }
        counter = 0;
        nodeCount = 0;
        stepAccumulator = 0;
        SceneNode root;
        (root = allocNode(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        root.width = screenWidth;
        root.height = screenHeight;
        setFlags(0, 1024, true);
        setNodeName(0, "ROOT");
        inputMode = 2;
        setActiveNode(-1);
        inputMode = 0;
        dragMode = 1;
        hoverNode = -1;
        dragVelocityY = 0;
        dragVelocityX = 0;
        hDragNode = -1;
        vDragNode = -1;
        focusNode = -1;
        setFocus(0);
        enterPointerMode(2);
        keyBindingCount = 0;
        lastLevelId = -1;
    }

    private static void setNodeName(int nodeId, String text) {
        // Appending to an empty StringBuffer stores a copy, and a null text is stored as "null".
        nodes[findItemIndex(nodeId)].name = new StringBuffer().append("").append(text).toString();
    }

    private static String getNodeName(int nodeId) {
        return nodes[findItemIndex(nodeId)].name;
    }

    private static void setNodeAttr(int nodeId, int index, int value) {
        // This pads attrs with zeros until that index exists. Existing entries are kept.
        if (nodes[findItemIndex(nodeId)].attrCount <= index) {
            for (int i = 0; i <= index; i++) {
                if (nodes[findItemIndex(nodeId)].attrs == null || nodes[findItemIndex(nodeId)].attrCount >= nodes[findItemIndex(nodeId)].attrs.length) {
                    nodes[findItemIndex(nodeId)].attrs = growArray(nodes[findItemIndex(nodeId)].attrs);
                }
                nodes[findItemIndex(nodeId)].attrs[nodes[findItemIndex(nodeId)].attrCount] = 0;
                nodes[findItemIndex(nodeId)].attrCount++;
            }
        }
        nodes[findItemIndex(nodeId)].attrs[index] = value;
    }

    private static int getNodeAttr(int nodeId, int index) {
        // There is no bounds check, so index must be below attrCount.
        return nodes[findItemIndex(nodeId)].attrs[index];
    }

    private static void setNodeParam(int nodeId, int index, int value) {
        if (nodes[findItemIndex(nodeId)].paramCount <= 1) {
            for (int i = 0; i <= 1; i++) {
                if (nodes[findItemIndex(nodeId)].params == null || nodes[findItemIndex(nodeId)].paramCount >= nodes[findItemIndex(nodeId)].params.length) {
                    nodes[findItemIndex(nodeId)].params = growArray(nodes[findItemIndex(nodeId)].params);
                }
                nodes[findItemIndex(nodeId)].params[nodes[findItemIndex(nodeId)].paramCount] = 0;
                nodes[findItemIndex(nodeId)].paramCount++;
            }
        }
        nodes[findItemIndex(nodeId)].params[1] = value;
    }

    private static int getNodeParam(int nodeId, int index) {
        // An index that was never set reads as 0.
        if (nodes[findItemIndex(nodeId)].params != null && nodes[findItemIndex(nodeId)].paramCount > index) {
            return nodes[findItemIndex(nodeId)].params[index];
        }
        return 0;
    }

    private static void paintNode(SceneNode sceneNode) {
        // Without flag bit 1, the node and its whole subtree are skipped.
        if ((sceneNode.flags & 1) == 0) {
            return;
        }
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int screenX = accumulateX(sceneNode.id, 0);
        int screenY = accumulateY(sceneNode.id, 0);
        if ((sceneNode.flags & 0x40) != 0) {
            if (sceneNode.type != 0) {
                applyItem(sceneNode.id, 0, screenX, screenY, sceneNode.width, sceneNode.height);
            } else {
                paintWidget(sceneNode.id, sceneNode.params, 0, screenX, screenY, sceneNode.width, sceneNode.height);
            }
        }
        // clip the children to the intersection of this node and the current clip
        int width = sceneNode.width + 1;
        int height = sceneNode.height + 1;
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        int left = screenX;
        int top = screenY;
        int right = screenX + width;
        int bottom = screenY + height;
        if (screenX < clipX) {
            left = clipX;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (screenY < clipY) {
            top = clipY;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        setClipRect(left, top, right - left, bottom - top);
        // Children are painted from last to first, so index 0 ends up on top, matching the order
        // kept by restackNode.
        for (int i = sceneNode.childCount - 1; i >= 0; i--) {
            paintNode(nodes[getChildIndex(sceneNode, i)]);
        }
        // The parent's clip is restored before pass 1, so the drawing after the children is not
        // limited to this node's bounds.
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        if ((sceneNode.flags & 0x40) != 0) {
            if (sceneNode.type != 0) {
                applyItem(sceneNode.id, 1, screenX, screenY, sceneNode.width, sceneNode.height);
                return;
            }
            paintWidget(sceneNode.id, sceneNode.params, 1, screenX, screenY, sceneNode.width, sceneNode.height);
        }
    }

    // Removes the first node whose expiry time has passed (-2 means expire at once).
    private static void removeExpiredNode() {
        // Advancing the id with i % 250 keeps the read in bounds on the final increment, when i
        // reaches 250. Only one expired node is removed per call, so repeated calls are needed to
        // drain several.
        for (int i = 0, id = nodes[0].id; i < 250; ++i, id = nodes[i % 250].id) {
            SceneNode sceneNode;
            // A delay of -1 means no expiry. The check compares the difference smoothedClock - delay
            // with zero instead of comparing the two ticks directly, so it keeps working when the
            // tick counter wraps.
            if (!nodes[i].dead && (sceneNode = nodes[findItemIndex(id)]).delay != -1 && (smoothedClock - sceneNode.delay >= 0 || sceneNode.delay == -2)) {
                removeItem(sceneNode.id, false);
                return;
            }
        }
    }

    private static void updateFlags(SceneNode sceneNode) {
        // The traversal is post-order, so children are updated before their parent. The i %
        // childCount term keeps the final index read in bounds.
        for (int childId = (nodes[findItemIndex(sceneNode.id)].childCount > 0) ? nodes[findItemIndex(sceneNode.id)].children[0] : -1, i = 0; i < nodes[findItemIndex(sceneNode.id)].childCount; ++i, childId = nodes[findItemIndex(sceneNode.id)].children[i % nodes[findItemIndex(sceneNode.id)].childCount]) {
            updateFlags(nodes[findItemIndex(childId)]);
        }
        if (sceneNode.values != null) {
            // A change of 128 or more on either axis, or being in state 3, counts as moving.
            boolean movingX = ((getDeltaX(sceneNode.id) < 0) ? (-getDeltaX(sceneNode.id)) : getDeltaX(sceneNode.id)) >= 128 || getNodeState(sceneNode.id) == 3;
            boolean movingY = ((getDeltaY(sceneNode.id) < 0) ? (-getDeltaY(sceneNode.id)) : getDeltaY(sceneNode.id)) >= 128 || getNodeState(sceneNode.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (sceneNode.animFlags & 1) != 0;
            // Flag 8388608 fires once, on the frame where the node goes from moving to stopped.
            if (!moving && wasMoving) {
                applyFlags(sceneNode.id, 8388608);
            }
            sceneNode.animFlags &= ~1;
            if (moving) {
                sceneNode.animFlags |= 1;
            }
        }
    }

    private static void traverseNode(SceneNode sceneNode) {
        removeExpiredNode();
        // The expiry pass above may have removed this node, so it is checked again before use.
        if (sceneNode.dead) {
            return;
        }
        int n = sceneNode.id;
        switch (nodes[findItemIndex(n)].type) {
            case 1: {
                updateValue(n);
                break;
            }
            case 3: {
                int stateIndex;
                // An attribute value of -1 means the node is not tied to any entry in
                // flagBytes.
                if ((stateIndex = getNodeAttr(n, 0)) != -1) {
                    setChecked(n, flagBytes[stateIndex] != 0);
                }
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < sceneNode.childCount; i++) {
            traverseNode(nodes[getChildIndex(sceneNode, i)]);
        }
        removeExpiredNode();
    }

    private static void computeBounds(int nodeId) {
        // With no children, the bounds stay inverted, with min at MAX_VALUE and max at MIN_VALUE.
        // The values are in the parent's coordinates.
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        SceneNode sceneNode = nodes[findItemIndex(nodeId)];
        for (int i = 0; i < sceneNode.childCount; i++) {
            SceneNode child = nodes[findItemIndex(sceneNode.children[i])];
            if (boundsMinX > child.x) {
                boundsMinX = child.x;
            }
            if (boundsMinY > child.y) {
                boundsMinY = child.y;
            }
            if (boundsMaxX < child.x + child.width) {
                boundsMaxX = child.x + child.width;
            }
            if (boundsMaxY < child.y + child.height) {
                boundsMaxY = child.y + child.height;
            }
        }
    }

    private static void paintRoot() {
        paintNode(nodes[0]);
    }

    private static int createNode(int type, int parentId, int x, int y, int width, int height, boolean flag) {
        SceneNode node;
        (node = allocNode(type, parentId)).x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        // Flag 0x40 makes paintNode draw this node itself, both before and after its children.
        node.flags |= 0x40;
        return node.id;
    }
	private static int[] rgbData;





	private static byte[] pngData = new byte[1277890];

	private static boolean imageReady;



	private static int readPos = 0;

	private static int writePos = 0;


	private static int percent = 100;


	private static int selectedIndex = -1;

	private static int previousIndex = -1;



	private static int pointerState;


	private static boolean isRunning;

	private static byte loadStage;



	private static DataInputStream dataInput;


	private static boolean initialized = false;

	private static boolean menuVisible;

	private static boolean dialogVisible;

	private static int[] params = new int[5];






	/**
	 * Sets this node's state to 1, then walks the nextSibling chain and changes only siblings in
	 * state 0. Other states are left as they are.
	 */
	private static void moveToFront(int nodeID) {
		for (setNodeState(nodeID, 1), 
			nodeID = nodes[findItemIndex(nodeID)].parentId; 
					nodeID != -1; 
					nodeID = nodes[findItemIndex(nodeID)].parentId)
			if (getNodeState(nodeID) == 0)
				setNodeState(nodeID, 1);
	}

	/**
	 * Mirror of moveToFront: sets state 0 and changes only siblings in state 1.
	 */
	private static void moveToBack(int nodeID) {
		for (setNodeState(nodeID, 0), 
				nodeID = nodes[findItemIndex(nodeID)].parentId; 
						nodeID != -1; 
						nodeID = nodes[findItemIndex(nodeID)].parentId)
			if (getNodeState(nodeID) == 1)
				setNodeState(nodeID, 0);
	}

	/**
	 * Creates a node, names it and adds flag 0x80, returning the new id.
	 */
	private static int createNamedNode(int type, int parentId, String name, int x, int y, int width, int height) {
		int nodeID = createNode(type, parentId, x, y, width, height, true);
		setNodeName(nodeID, name);
		addFlags(nodeID, 0x80);
		return nodeID;
	}

	private static boolean isInactive(int nodeID) {
		int state = getNodeState(nodeID);
		return ((state == 5) || (state == 4));
	}

	/**
	 * Depth-first hit test in absolute coordinates, with the right and bottom edges exclusive. A
	 * node in state 4 or 5 blocks its whole subtree. The first child hit in index order wins;
	 * otherwise the node itself is returned.
	 */
	private static int findNodeAt(SceneNode node, int px, int py) {
        int left = accumulateX(node.id, 0);
        int top = accumulateY(node.id, 0);
        if (px < left || py < top || px >= left + node.width || py >= top + node.height || isInactive(node.id))
          return -1; 
        for (int i = 0; i < node.childCount; i++) {
          SceneNode child = nodes[getChildIndex(node, i)];
          int hit = findNodeAt(child, px, py);
          if (hit != -1)
            return hit; 
        } 
        return node.id;
      }

	/**
	 * Limits are whole units; comparisons shift them to 8.8. Integer.MIN_VALUE/MAX_VALUE leave a
	 * side unbounded.
	 */
	private static void setLimits(int nodeId, int minX, int minY, int maxX, int maxY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		initNodeDefaults(sceneNode);
		sceneNode.values[8] = maxX;
		sceneNode.values[10] = maxY;
		sceneNode.values[9] = minX;
		sceneNode.values[11] = minY;
	}

	private static boolean exists(int nodeId) {
		if (findItemIndex(nodeId) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 leaves an axis unchanged. Without flag 0x10/0x20 the offset copies the anchor, so the
	 * spring delta on that axis becomes zero.
	 */
	private static void setOffset(int nodeId, int posX, int posY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (posX != -1)
			if ((sceneNode.flags & 0x10) != 0) {
				sceneNode.values[4] = localX(nodeId, posX) << 8;
			} else {
				sceneNode.values[4] = sceneNode.values[6];
			} 
		if (posY != -1)
			if ((sceneNode.flags & 0x20) != 0) {
				sceneNode.values[5] = localY(nodeId, posY) << 8;
			} else {
				sceneNode.values[5] = sceneNode.values[7];
			} 
	}

	private static void setOffsetAlt(int nodeId, int posX, int posY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (posX != -1)
			if ((sceneNode.flags & 0x10) != 0) {
				sceneNode.values[6] = localX(nodeId, posX) << 8;
			} else {
				sceneNode.values[6] = sceneNode.values[4];
			} 
		if (posY != -1)
			if ((sceneNode.flags & 0x20) != 0) {
				sceneNode.values[7] = localY(nodeId, posY) << 8;
			} else {
				sceneNode.values[7] = sceneNode.values[5];
			} 
	}

	private static int hitTestRoot(int px, int py) {
		return findNodeAt(nodes[0], px, py);
	}
	
	private static void setProperty(int nodeId, int index, int value) {
		int i = index;
		// bit 15 of the index marks a value given in whole units, stored as 8.8 fixed point
		if ((index & 0x8000) != 0) {
			i &= ~0x8000;
			value <<= 8;
		}
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		initNodeDefaults(sceneNode);
		nodes[findItemIndex(nodeId)].values[i] = value;
	}

	/**
	 * Signed 8.8 correction that brings pos back inside [min, max]. For example, min 10 and pos
	 * 2304 (9.0) give 256. Returns 0 inside the limits or when values is null.
	 */
	private static int getClampDeltaY(SceneNode node, int pos) {
		int delta = 0;
		if (node.values != null) {
			int min = node.values[11];
			int max = node.values[10];
			if (pos < min << 8 && min != Integer.MIN_VALUE)
				delta = (min << 8) - pos; 
			if (pos > max << 8 && max != Integer.MAX_VALUE)
				delta = (max << 8) - pos; 
		} 
		return delta;
	}

	private static int getClampDeltaX(SceneNode node, int pos) {
		int delta = 0;
		if (node.values != null) {
			int min = node.values[9];
			int max = node.values[8];
			if (pos < min << 8 && min != Integer.MIN_VALUE)
				delta = (min << 8) - pos; 
			if (pos > max << 8 && max != Integer.MAX_VALUE)
				delta = (max << 8) - pos; 
		} 
		return delta;
	}

	/**
	 * Current and previous positions are set equal, so the implicit velocity becomes zero, and any
	 * pending target is cancelled. Integer.MIN_VALUE leaves an axis alone.
	 */
	private static void setPositionClamped(int nodeId, int newX, int newY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (newX != Integer.MIN_VALUE) {
			if (newX < sceneNode.values[9])
				newX = sceneNode.values[9]; 
			if (newX > sceneNode.values[8])
				newX = sceneNode.values[8]; 
			sceneNode.values[2] = newX << 8;
			sceneNode.values[0] = newX << 8;
			sceneNode.values[28] = Integer.MIN_VALUE;
		} 
		if (newY != Integer.MIN_VALUE) {
			if (newY < sceneNode.values[11])
				newY = sceneNode.values[11]; 
			if (newY > sceneNode.values[10])
				newY = sceneNode.values[10]; 
			sceneNode.values[3] = newY << 8;
			sceneNode.values[1] = newY << 8;
			sceneNode.values[29] = Integer.MIN_VALUE;
		} 
	}

	/**
	 * Stores a clamped 8.8 target that updatePhysics pulls toward with the snap stiffness.
	 */
	private static void setTargetClamped(int nodeId, int newX, int newY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (newX != Integer.MIN_VALUE) {
			if (newX < sceneNode.values[9])
				newX = sceneNode.values[9]; 
			if (newX > sceneNode.values[8])
				newX = sceneNode.values[8]; 
			sceneNode.values[28] = newX << 8;
		} 
		if (newY != Integer.MIN_VALUE) {
			if (newY < sceneNode.values[11])
				newY = sceneNode.values[11]; 
			if (newY > sceneNode.values[10])
				newY = sceneNode.values[10]; 
			sceneNode.values[29] = newY << 8;
		} 
	}

	/**
	 * Mode 1 returns the stored child id, modes 2 and 3 return the grid index, and any other mode
	 * returns 0.
	 */
	private static int getCurrentFrame(int nodeId) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		int frame = 0;
		int value = sceneNode.values[27];
		switch (sceneNode.values[21]) {
		case 1:
			frame = value;
			break;
		case 2:
		case 3:
			frame = value / (sceneNode.values[24] >> 8);
			break;
		} 
		return frame;
	}

	/**
	 * Adds x of this node and of every node after it on the nextSibling chain.
	 */
	private static int sumX(int nodeId, int offset) {
		while (nodeId != -1) {
			SceneNode sceneNode = nodes[findItemIndex(nodeId)];
			nodeId = nodes[findItemIndex(nodeId)].parentId;
			offset += sceneNode.x;
		} 
		return offset;
	}

	/**
	 * Same as sumX, but also adds the whole part of values[1] where values exist.
	 */
	private static int sumY(int nodeId, int offset) {
		while (nodeId != -1) {
			SceneNode sceneNode = nodes[findItemIndex(nodeId)];
			int posY = 0;
			if (sceneNode.values != null)
				posY = sceneNode.values[1] >> 8; 
			nodeId = nodes[findItemIndex(nodeId)].parentId;
			offset = offset + posY + sceneNode.y;
		} 
		return offset;
	}

	// Advances the fixed-point (8.8) motion of a node and its children by one step.
	private static void updatePhysics(SceneNode node) {
		if (node.values != null) {
			int x = node.values[0];
			int y = node.values[1];
			int anchorX = node.values[6];
			int anchorY = node.values[7];
			int offsetX = node.values[4];
			int offsetY = node.values[5];
			int minX = node.values[9];
			int maxX = node.values[8];
			int minY = node.values[11];
			int maxY = node.values[10];
			int prevX = node.values[2];
			int prevY = node.values[3];
			int targetX = node.values[28];
			int targetY = node.values[29];
			int springX = node.values[12];
			int springY = node.values[13];
			int limitStiffnessX = node.values[14];
			int limitStiffnessY = node.values[15];
			int frictionX = node.values[16];
			int frictionY = node.values[17];
			int frictionScale = node.values[18];
			int snapStiffnessX = node.values[22];
			int snapStiffnessY = node.values[23];
			int frame = node.values[27];
			int restX = node.values[30] << 8;
			int restY = node.values[31] << 8;
			boolean limitY = (node.flags & 0x200) != 0;
			boolean limitX = (node.flags & 0x100) != 0;
			int offsetDeltaX = anchorX - offsetX;
			int offsetDeltaY = anchorY - offsetY;
			int clampX = getClampDeltaX(node, x);
			int clampY = getClampDeltaY(node, y);
			if (!limitY)
				clampY = 0; 
			if (!limitX)
				clampX = 0; 
			// Velocity is implicit: the current position minus the previous one, per step, in 8.8.
			int velocityX = x - prevX;
			int velocityY = y - prevY;
			// Stiffness and deltas are both 8.8, so the products are 16.16. They are kept in long
			// and shifted back by 8 when the forces are summed.
			long limitForceY = limitStiffnessY * clampY;
			long springForceY = springY * offsetDeltaY;
			long limitForceX = limitStiffnessX * clampX;
			long springForceX = springX * offsetDeltaX;
			int snapMode = node.values[21];
			int snapDeltaX = 0;
			int snapDeltaY = 0;
			if (snapMode != 0) {
				int snapY = node.values[26];
				int snapX = node.values[25];
				// glide estimates how far the node coasts before friction stops it:
				// slide²/friction/2. For example, velocity 1024 and friction 256 give slide 768
				// and glide 768*768/256 >> 1 = 1152, which is 4.5 units. Both friction values must
				// be nonzero whenever snapMode is not 0.
				long slideX = velocityX - (long) (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * frictionX;
				long slideY = velocityY - (long) (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * frictionY;
				long glideX = (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * (slideX * slideX / frictionX) >> 1;
				long glideY = (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * (slideY * slideY / frictionY) >> 1;
				int driftX = 0;
				int driftY = 0;
				// Drift moves the sampled point one step of values[32]/[33] toward the rest
				// position before choosing a snap.
				if (x - restX > 0)
					driftX = -node.values[32] << 8; 
				if (x - restX < 0)
					driftX = node.values[32] << 8; 
				if (y - restY > 0)
					driftY = -node.values[33] << 8; 
				if (y - restY < 0)
					driftY = node.values[33] << 8; 
				if (snapMode == 1) {
					int stopX = (snapX << 8) - (int) glideX;
					int stopY = (snapY << 8) - (int) glideY;
					int alignment = node.values[24];
					int predictedChild = findNearestChild(node.id, driftX + stopX >> 8, driftY + stopY >> 8, alignment);
					int currentChild = findNearestChild(node.id, (driftX >> 8) + snapX, (driftY >> 8) + snapY, alignment);
					// It snaps only when the predicted stop and the current point fall in the same
					// child, so a fast node is not held by a child it will coast past.
					if (predictedChild != -1 && currentChild != -1 && predictedChild == currentChild) {
						SceneNode child = nodes[findItemIndex(predictedChild)];
						if (frame != currentChild) {
							setSlot(0, predictedChild);
							node.values[27] = predictedChild;
							applyFlags(node.id, 65536);
							frame = currentChild;
						} 
						if (node.state == 0 || node.state == 1) {
							int childX = child.x + (x >> 8);
							int childY = child.y + (y >> 8);
							// Alignment bits: 0x1 is horizontal centre, 0x8 is the right edge, 0x2
							// is vertical centre, 0x20 is the bottom edge.
							if ((alignment & 0x1) != 0)
								childX += child.width >> 1; 
							if ((alignment & 0x8) != 0)
								childX += child.width; 
							if ((alignment & 0x2) != 0)
								childY += child.height >> 1; 
							if ((alignment & 0x20) != 0)
								childY += child.height; 
							// Subtraction binds tighter than shift, so this is (snapX - childX) <<
							// 8.
							snapDeltaX = snapX - childX << 8;
							snapDeltaY = snapY - childY << 8;
						} 
					} 
				} 
				if (snapMode == 2 || snapMode == 3) {
					int gridSize = node.values[24];
					if (snapMode == 2) {
						int predictedSnap = roundToMultiple(driftX + x + (int) glideX, gridSize);
						int currentSnap = roundToMultiple(driftX + x, gridSize);
						if (predictedSnap >> 8 < minX)
							predictedSnap = minX << 8; 
						if (currentSnap >> 8 < minX)
							currentSnap = minX << 8; 
						if (predictedSnap >> 8 > maxX)
							predictedSnap = maxX << 8; 
						if (currentSnap >> 8 > maxX)
							currentSnap = maxX << 8; 
						// Frame is kept in whole units, while slot 0 gets the grid index. For
						// example, a snap at 96.0 on a 32-unit grid (8192) gives frame 96 and slot
						// value 3.
						if (frame != predictedSnap >> 8) {
							setSlot(0, predictedSnap / gridSize);
							applyFlags(node.id, 65536);
							frame = predictedSnap >> 8;
						} 
						if (predictedSnap == currentSnap && (node.state == 0 || node.state == 1))
							snapDeltaX = predictedSnap - x; 
					} 
					if (snapMode == 3) {
						int predictedSnap = roundToMultiple(driftY + y + (int) glideY, gridSize);
						int currentSnap = roundToMultiple(driftY + y, gridSize);
						if (predictedSnap >> 8 < minY)
							predictedSnap = minY << 8; 
						if (currentSnap >> 8 < minY)
							currentSnap = minY << 8; 
						if (predictedSnap >> 8 > maxY)
							predictedSnap = maxY << 8; 
						if (currentSnap >> 8 > maxY)
							currentSnap = maxY << 8; 
						if (frame != predictedSnap >> 8) {
							setSlot(0, predictedSnap / gridSize);
							applyFlags(node.id, 65536);
							frame = predictedSnap >> 8;
						} 
						if (predictedSnap == currentSnap && (node.state == 0 || node.state == 1))
							snapDeltaY = predictedSnap - y; 
					} 
				} 
			} 
			int targetDeltaX = 0;
			int targetDeltaY = 0;
			// A target counts as reached and is cleared once 0 <= delta < 256. A delta of -1
			// shifts to -1 and keeps the target.
			if (targetX != Integer.MIN_VALUE && (targetDeltaX = targetX - x) >> 8 == 0)
				node.values[28] = Integer.MIN_VALUE; 
			if (targetY != Integer.MIN_VALUE && (targetDeltaY = targetY - y) >> 8 == 0)
				node.values[29] = Integer.MIN_VALUE; 
			// An active target on an axis overrides snapping on that axis.
			if (targetDeltaX != 0)
				snapDeltaX = 0; 
			if (targetDeltaY != 0)
				snapDeltaY = 0; 
			long snapForceX = snapStiffnessX * snapDeltaX;
			long snapForceY = snapStiffnessY * snapDeltaY;
			long targetForceX = snapStiffnessX * targetDeltaX;
			long targetForceY = snapStiffnessY * targetDeltaY;
			int forceX = (int) (springForceX + limitForceX + snapForceX + targetForceX >> 8);
			int forceY = (int) (springForceY + limitForceY + snapForceY + targetForceY >> 8);
			// Acceleration per step is capped at 35 times values[19]/[20].
			int maxSpeedX = 35 * node.values[19];
			int maxSpeedY = 35 * node.values[20];
			int accelX = (forceX < -maxSpeedX) ? -maxSpeedX : ((forceX > maxSpeedX) ? maxSpeedX : forceX);
			int accelY = (forceY < -maxSpeedY) ? -maxSpeedY : ((forceY > maxSpeedY) ? maxSpeedY : forceY);
			int newVelocityX = velocityX + accelX;
			int newVelocityY = velocityY + accelY;
			int dampingX = frictionX;
			int dampingY = frictionY;
			// Friction is multiplied by frictionScale while the node is outside its limits or away
			// from its anchor.
			if (clampX != 0 || offsetDeltaX != 0)
				dampingX = frictionX * frictionScale; 
			if (clampY != 0 || offsetDeltaY != 0)
				dampingY = frictionY * frictionScale; 
			int frictionStepX = dampingX * -((newVelocityX == 0) ? 0 : ((newVelocityX < 0) ? -1 : 1));
			int frictionStepY = dampingY * -((newVelocityY == 0) ? 0 : ((newVelocityY < 0) ? -1 : 1));
			// Friction only brings the velocity to zero and never reverses its sign.
			if (((frictionStepX < 0) ? -frictionStepX : frictionStepX) > ((newVelocityX < 0) ? -newVelocityX : newVelocityX))
				frictionStepX = -newVelocityX; 
			if (((frictionStepY < 0) ? -frictionStepY : frictionStepY) > ((newVelocityY < 0) ? -newVelocityY : newVelocityY))
				frictionStepY = -newVelocityY; 
			int dampedX = newVelocityX + frictionStepX;
			int dampedY = newVelocityY + frictionStepY;
			// balanceY is the displacement where the active forces cancel. If this step would
			// carry past it in the same direction, acceleration and velocity are scaled by
			// balance/distance and halved.
			int balanceY = (int) ((targetForceY + snapForceY + limitForceY + springForceY)
					/ ((clampY != 0 ? limitStiffnessY : 0) + springY + (snapDeltaY != 0 ? snapStiffnessY : 0) + (targetDeltaY != 0 ? snapStiffnessY : 0)));
			int distanceY;
			if (accelY != 0
					&& (dampedY + (accelY >> 1) == 0 ? 0 : dampedY + (accelY >> 1) < 0 ? -1 : 1) == (balanceY == 0 ? 0 : balanceY < 0 ? -1 : 1)
					&& (balanceY < 0 ? -balanceY : balanceY) < (dampedY + (accelY >> 1) < 0 ? -(dampedY + (accelY >> 1)) : dampedY + (accelY >> 1))
					&& (distanceY = dampedY + (accelY >> 1) < 0 ? -(dampedY + (accelY >> 1)) : dampedY + (accelY >> 1)) > 0) {
				accelY = (int) (((long) (int) ((long) (balanceY < 0 ? -balanceY : balanceY) * accelY >> 8) << 8) / distanceY) >> 1;
				dampedY = (int) (((long) (int) ((long) (balanceY < 0 ? -balanceY : balanceY) * dampedY >> 8) << 8) / distanceY) >> 1;
			} 
			int balanceX = (int) ((targetForceX + snapForceX + limitForceX + springForceX)
					/ ((clampX != 0 ? limitStiffnessX : 0) + springX + (snapDeltaX != 0 ? snapStiffnessX : 0) + (targetDeltaX != 0 ? snapStiffnessX : 0)));
			int distanceX;
			if (accelX != 0
					&& (dampedX + (accelX >> 1) == 0 ? 0 : dampedX + (accelX >> 1) < 0 ? -1 : 1) == (balanceX == 0 ? 0 : balanceX < 0 ? -1 : 1)
					&& (balanceX < 0 ? -balanceX : balanceX) < (dampedX + (accelX >> 1) < 0 ? -(dampedX + (accelX >> 1)) : dampedX + (accelX >> 1))
					&& (distanceX = dampedX + (accelX >> 1) < 0 ? -(dampedX + (accelX >> 1)) : dampedX + (accelX >> 1)) > 0) {
				accelX = (int) (((long) (int) ((long) (balanceX < 0 ? -balanceX : balanceX) * accelX >> 8) << 8) / distanceX) >> 1;
				dampedX = (int) (((long) (int) ((long) (balanceX < 0 ? -balanceX : balanceX) * dampedX >> 8) << 8) / distanceX) >> 1;
			} 
			int clampedX = (dampedX < -maxSpeedX) ? -maxSpeedX : ((dampedX > maxSpeedX) ? maxSpeedX : dampedX);
			int clampedY = (dampedY < -maxSpeedY) ? -maxSpeedY : ((dampedY > maxSpeedY) ? maxSpeedY : dampedY);
			// The move is velocity plus half the acceleration, as for constant acceleration over
			// one step.
			int moveX = clampedX + (accelX >> 1);
			int moveY = clampedY + (accelY >> 1);
			node.values[34] = moveX;
			node.values[35] = moveY;
			int newX = x + moveX;
			int newY = y + moveY;
			// The start position becomes the previous position, so the next step's implicit
			// velocity equals moveX/moveY.
			node.values[2] = x;
			node.values[3] = y;
			node.values[6] = anchorX;
			node.values[7] = anchorY;
			node.values[0] = newX;
			node.values[1] = newY;
			node.values[27] = frame;
		} 
		// Children are updated after their parent, depth first.
		for (int i = 0; i < node.childCount; i++) {
			SceneNode child = nodes[getChildIndex(node, i)];
			updatePhysics(child);
		} 
	}

	/**
	 * Movement of the last physics step in 8.8.
	 */
	private static int getDeltaX(int nodeId) {
		int delta = nodes[findItemIndex(nodeId)].values[34];
		return delta;
	}

	private static int getDeltaY(int nodeId) {
		int delta = nodes[findItemIndex(nodeId)].values[35];
		return delta;
	}

	// The argument is not used; inputMode always becomes 2.
	private static void enterPointerMode(int state) {
		if (2 != inputMode) {
			int previous = inputMode;
			inputMode = 2;
			if (previous == 2 && 
					hoverNode != -1 && 
					exists(hoverNode))
				moveToBack(hoverNode); 
			// Leaving state 1 clears the focus.
			if (previous == 1)
				setFocus(-1); 
		} 
	}

	/**
	 * Walks the nextSibling chain and returns the first node whose mask holds every requested bit.
	 * Returns -1 if there is none or nodeID is -1.
	 */
	private static int findByFlags(int nodeID, int flags) {
		while (nodeID != -1) {
			SceneNode sceneNode = nodes[findItemIndex(nodeID)];
			if ((sceneNode.mask & flags) == flags)
				return sceneNode.id; 
			nodeID = sceneNode.parentId;
		} 
		return -1;
	}

	private static int findByFlagsAt(int flags, int px, int py) {
		int hit = hitTestRoot(px, py);
		return findByFlags(hit, flags);
	}
	
	private static void setSlot(int slot, int value) {
		eventArgs[slot] = value;
	}
   private static int regionB;
   private static int regionC;
   private static int bitPosition;
   private static int bufferOffset;
   private static int tickCounter;
   private static ByteArrayOutputStream saveBytesOut;
   private static DataOutputStream saveWriter;
   private static ByteArrayInputStream loadBuffer;
   private static DataInputStream saveReader;
   private static int[] scoreBuckets = new int[5];
   private static int[] thresholds;
   private static String[] labels;
   private static int scrollStartTime;
   private static int flingVelocity;
   private static int topLine;

   /**
    * Bits the node's flagMask lacks are passed up the parent chain until a node takes them or the
    * parent id is -1. Only the low 24 bits are timestamped, so values needs at least 24 entries.
    */
   private static void applyFlags(int nodeId, int flagBits) {
      if (!editing) {
         return;
      }

      if (nodeId == -1) {
         return;
      }

      SceneNode node = nodes[findItemIndex(nodeId)];
      if ((flagBits & node.mask) == 0) {
         applyFlags(node.parentId, flagBits);
         return;
      } else {
         int bits = flagBits;

         for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
               node.cache[bit] = smoothedClock;
            }

            bits >>= 1;
         }

         // These branches test for one exact bit, so they do nothing when several flags arrive
         // together.
         if (flagBits == 128) {
            node.values[30] = computeBlendX(nodeId);
         }

         if (flagBits == 4096) {
            node.values[31] = computeBlendY(nodeId);
         }

         if (flagBits == 131072) {
            // remove every effect that targets this node
            for (int k = 0; k < keyBindingCount; k++) {
               if (keyBindings[k].nodeId == nodeId) {
                  int removed = k;
                  k--;
                  keyBindingCount--;

                  for (int m = removed; m < keyBindingCount; m++) {
                     int next = m + 1;
                     keyBindings[m].opcode = keyBindings[next].opcode;
                     keyBindings[m].nodeId = keyBindings[next].nodeId;
                     keyBindings[m].key = keyBindings[next].key;
                     keyBindings[m].frame = keyBindings[next].frame;
                  }
               }
            }
         }

         if (node.type != 0) {
            switch (node.type) {
               case 1:
                  int nodeState = getNodeState(nodeId);
                  if (flagBits == 4194304) {
                     int index = getNodeAttr(nodeId, 0);
                     byte value = (byte) getNodeAttr(nodeId, 3);
                     if (index >= 0) {
                        flagBytes[index] = value;
                        // Header byte 2 also sets header byte 0: zero clears it, anything else
                        // sets it to 1 and loads sounds before the volume is applied.
                        if (index == 2) {
                           if (flagBytes[2] == 0) {
                              flagBytes[0] = 0;
                           } else {
                              flagBytes[0] = 1;
                              loadSounds();
                           }

                           setVolume(flagBytes[2]);
                        }
                        onOptionChanged(index);
                     }
                  }

                  if (flagBits == 65536) {
                     if (nodeState != 3) {
                        updateValue(nodeId);
                     }
                  } else if (flagBits == 256 || flagBits == 8192) {
                     updateValue(nodeId);
                  }

                  // A vertical slider reacts only when the drag is mostly vertical, and upward
                  // raises it. A horizontal one reacts only when the drag is mostly horizontal,
                  // and rightward raises it. Each step is attribute 5.
                  if (flagBits == 2097152) {
                     int deltaX = eventArgs[0];
                     int deltaY = eventArgs[1];
                     int vertical = getNodeAttr(nodeId, 4) != 0 ? 1 : 0;
                     int increase = 0;
                     int decrease = 0;
                     if (vertical != 0) {
                        if ((deltaX < 0 ? -deltaX : deltaX) < (deltaY < 0 ? -deltaY : deltaY)) {
                           if (deltaY < 0) {
                              increase = 1;
                           }

                           if (deltaY > 0) {
                              decrease = 1;
                           }
                        }
                     } else if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
                        if (deltaX > 0) {
                           increase = 1;
                        }

                        if (deltaX < 0) {
                           decrease = 1;
                        }
                     }

                     int step = getNodeAttr(nodeId, 5);
                     if (increase != 0) {
                        setItemRange(nodeId, computeClampedValue(nodeId) + step);
                     }

                     if (decrease != 0) {
                        setItemRange(nodeId, computeClampedValue(nodeId) - step);
                     }
                  }

                  if (flagBits == 64) {
                     int rangeMin = getNodeAttr(nodeId, 1);
                     int rangeMax = getNodeAttr(nodeId, 2);
                     int width = getNodeWidth(nodeId);
                     int height = getNodeHeight(nodeId);
                     int rangeSize = rangeMax - rangeMin + 1;
                     int vertical = getNodeAttr(nodeId, 4) != 0 ? 1 : 0;
                     // Pointer positioning only applies when inputMode is 2.
                     if (inputMode == 2) {
                        int nodeX = sumX(nodeId, 0);
                        int nodeY = sumY(nodeId, 0);
                        int localX = pointerX - nodeX;
                        int localY = pointerY - nodeY;
                        int newValue;
                        if (vertical != 0) {
                           // Maps the pointer across the node onto rangeMin..rangeMax. With range
                           // 0..9, width 100 and localX 55: 10 * 55 / 100 = 5, and the correction
                           // (11 / 100) >> 1 is 0, so the value is 5. Width and height must be
                           // nonzero here.
                           newValue = rangeMin + (rangeSize * localY) / height - ((rangeSize + 1) / height >> 1);
                        } else {
                           newValue = rangeMin + (rangeSize * localX) / width - ((rangeSize + 1) / width >> 1);
                        }

                        setItemRange(nodeId, newValue);
                     }
                  }
                  break;
               case 3:
                  if (flagBits == 64) {
                     setChecked(nodeId, !isChecked(nodeId));
                  }
                  break;
               default:
                  break;
            }
         }

         int[] params = node.params;
         int widgetKind;
         // params[0] is read even when this test fails, because the switch below uses it.
         if ((widgetKind = params[0]) == 7 && flagBits == 8388608) {
            int frame = getCurrentFrame(nodeId);
            // The label is redrawn only when the frame differs from the one last shown.
            if (trophySelIndex != frame) {
               trophySelIndex = frame;
               int lbl = getNodeParam(frame, 1);
               layoutCardText(lbl);
            }
         }

         if (flagBits == 64) {
            // Each command owns four shorts starting at 2852; this reads the second one.
            short command = commandTable[(params[1] << 2) + 1 + 2852];
            // parity is flagBytes[15] + 1 with only the low bit kept, so a stored 0 or 1 flips
            // each time it is written back.
            byte parity = (byte) (flagBytes[15] + 1 & 1);
            switch (widgetKind) {
               case 2:
                  int cmd;
                  handleCommand(cmd = params[1], 1);
                  int buttonState = dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0;
                  if (buttonState == 1) {
                     switch (command) {
                        case 15:
                           flagBytes[15] = parity;
                     }
                  }
               case 6:
                  // A soft key on the screen presses the key that queueEntry bound to it.
                  for (int k = 0; k < keyBindingCount; k++) {
                     if (keyBindings[k].nodeId == nodeId) {
                        int key = keyBindings[k].key < 65536 ? keyBindings[k].key : commandTable[keyBindings[k].key & 0xFFFF];
                        instance.keyPressed(key - 10);
                        instance.keyReleased(key - 10);
                     }
                  }
                  break;
               default:
                  break;
               case 3:
                  handleCommand(14, 1);
                  break;
               case 4:
                  handleCommand(13, 1);
                  break;
               case 5:
                  int btn = dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0;
                  if (btn == 1) {
                     saveSettings();
                  }

                  int state;
                  switch (state = dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) {
                     case 1:
                        ackNumber = 2;
                        break;
                     default:
                        ackNumber = -1;
                        break;
                     case 3:
                        ackNumber = 3;
                        break;
                     case 4:
                        ackNumber = 5;
                        break;
                     case 5:
                        ackNumber = 16;
                        break;
                     case 6:
                        // Leaving the menu resets the scroll target with force and rebuilds the
                        // scene before inMenu is cleared.
                        if (inMenu) {
                           setControlMode(0, true);
                           initScene();
                           inMenu = false;
                        }

                        ackNumber = 17;
                        break;
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                        int sub;
                        switch (sub = getNodeParam(trophySelIndex, 1)) {
                           case 0:
                              ackNumber = 18;
                              break;
                           case 1:
                              ackNumber = 19;
                              break;
                           case 2:
                              ackNumber = 20;
                              break;
                           case 3:
                              ackNumber = 21;
                              break;
                           case 4:
                              ackNumber = 22;
                              break;
                           default:
                              ackNumber = 23;
                        }
                        break;
                     case 15:
                        ackNumber = 28;
                        break;
                     case 16:
                        ackNumber = 27;
                        break;
                     case 17:
                        ackNumber = 1;
                        break;
                     case 19:
                        ackNumber = 33;
                        break;
                     case 20:
                     case 21:
                     case 22:
                     case 23:
                        switch (sub = getNodeParam(trophySelIndex, 1)) {
                           case 0:
                              ackNumber = 43;
                              break;
                           case 1:
                              ackNumber = 40;
                              break;
                           case 2:
                              ackNumber = 41;
                              break;
                           default:
                              ackNumber = 42;
                        }
                  }

                  // After ackNumber is chosen, a nested menu is popped. At the top level, command
                  // 4 runs unless gameInProgress is set, in which case only menuOpen is raised.
                  if (activeIndex > 0) {
                     popMenu();
                  } else if (!gameInProgress) {
                     handleCommand(4, 1);
                  } else {
                     menuOpen = true;
                  }
                  break;
               case 9:
                  checkRestart();
                  break;
               case 1010:
                  scrollByPage(3);
                  break;
               case 1011:
                  scrollByPage(1);
                  break;
               case 1013:
                  scrollRight();
                  break;
               case 1014:
                  scrollLeft();
                  break;
               case 1015:
                  setTargetClamped(bodyWidgetId, 0, computeBlendY(bodyWidgetId) + 51 + 11);
                  break;
               case 1016:
                  setTargetClamped(bodyWidgetId, 0, computeBlendY(bodyWidgetId) - 51 - 11);
            }
         }
      }
   }

   /**
    * The first two limits are the overflow past the width and height, minus one, or -1 when the
    * bounds fit. The last two are the overhang left of and above the origin, plus one, or 1. Width
    * 100 with boundsMaxX 150 gives -51; boundsMinX -20 gives 21.
    */
   private static void updateBounds(int nodeId, int unused) {
      computeBounds(nodeId);
      int height = getNodeHeight(nodeId);
      int width = getNodeWidth(nodeId);
      int minY = -boundsMinY;
      int bottom = height - boundsMaxY;
      int minX = -boundsMinX;
      int limitMinX = width - boundsMaxX;
      if (limitMinX < 0) {
         limitMinX--;
      } else {
         limitMinX = -1;
      }

      int limitMinY = bottom < 0 ? bottom - 1 : -1;
      int limitMaxX = minX > 0 ? minX + 1 : 1;
      int limitMaxY = minY > 0 ? minY + 1 : 1;
      setLimits(nodeId, limitMinX, limitMinY, limitMaxX, limitMaxY);
   }

   /**
    * thresholds is five columns of ten: score, rank, extra, time in seconds, key. labels is two
    * columns: name and an empty string. Rows are kept in descending score order. A new score goes
    * before the first row it strictly beats, so older equal scores stay above it.
    */
   private static int insertScore(int mode, String name, int score, int extra, int key, String suffix) {
      if (lastLevelId != mode || thresholds == null) {
         loadRankings(mode);
      }

      int slot = -1;
      int pos = 0;

      // This loop runs its insert at most once and then breaks; reaching pos 10 means the score is
      // too low and -1 is returned without saving.
      while (pos < 10) {
         if (score <= thresholds[pos]) {
            pos++;
            continue;
         }

         // A nonzero key allows one row per key. If that key already sits above pos, nothing is
         // inserted and -1 is returned. Otherwise the rows between pos and the old row move down
         // over it. Key 0 never matches and always pushes the tenth row out.
         if (key != 0) {
            int found = -1;

            // No break, so the last row holding the key wins.
            for (int j = 0; j < 10; j++) {
               if (thresholds[j + 40] == key) {
                  found = j;
               }
            }

            if (found == -1) {
               for (int row = 8; row >= pos; row--) {
                  for (int col = 0; col < 5; col++) {
                     thresholds[row + 1 + (col * 10)] = thresholds[row + (col * 10)];
                  }

                  for (int col = 0; col < 2; col++) {
                     labels[row + 1 + (col * 10)] = labels[row + (col * 10)];
                  }
               }
            } else {
               if (found < pos) {
                  break;
               }

               if (found > pos) {
                  for (int row = found - 1; row >= pos; row--) {
                     for (int col = 0; col < 5; col++) {
                        thresholds[row + 1 + (col * 10)] = thresholds[row + (col * 10)];
                     }

                     for (int col = 0; col < 2; col++) {
                        labels[row + 1 + (col * 10)] = labels[row + (col * 10)];
                     }
                  }
               }
            }
         } else {
            for (int row = 8; row >= pos; row--) {
               for (int col = 0; col < 5; col++) {
                  thresholds[row + 1 + (col * 10)] = thresholds[row + (col * 10)];
               }

               for (int col = 0; col < 2; col++) {
                  labels[row + 1 + (col * 10)] = labels[row + (col * 10)];
               }
            }
         }

         thresholds[pos] = score;
         thresholds[pos + 10] = pos;
         thresholds[pos + 20] = extra;
         // Seconds since the epoch, cut to int.
         thresholds[pos + 30] = (int)(System.currentTimeMillis() / 1000L);
         thresholds[pos + 40] = key;
         labels[pos] = name;
         labels[pos + 10] = "";
         slot = pos;
         break;
      }

      if (slot < 0) {
         return -1;
      }

      int rank = 1;
      int prev = -1;

      // Equal scores share the rank of the first row in the run, but only on rows with a nonzero
      // key. Scores 900, 900, 800 with keys give ranks 1, 1, 3; with key 0 they give 1, 2, 3.
      for (int j = 0; j < 10; j++) {
         if (thresholds[j] == prev && thresholds[j + 40] != 0) {
            thresholds[j + 10] = rank;
         } else {
            thresholds[j + 10] = j + 1;
            rank = j + 1;
            prev = thresholds[j];
         }
      }

      saveRankings();
      return slot;
   }

   private static boolean loadRankings(int mode) {
      if (thresholds == null) {
         thresholds = new int[50];
         labels = new String[20];
      }

      lastLevelId = mode;
      byte[] data;
      // Records are named "420" followed by the mode. The read order of 50 ints then 20 strings
      // must match saveRankings.
      if ((data = loadRecord(new StringBuffer().append("420").append(lastLevelId).toString())) != null) {
         try {
            loadBuffer = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadBuffer);
            int i = 0;

            while (i < thresholds.length) {
               thresholds[i] = saveReader.readInt();
               i++;
            }

            i = 0;

            while (i < labels.length) {
               labels[i] = saveReader.readUTF();
               i++;
            }

            loadBuffer = null;
            saveReader = null;
         } catch (Exception e) {
         }

         return true;
      } else {
         resetRankings(mode);
         return false;
      }
   }

   private static boolean saveRankings() {
      // A negative lastLevelId means no table has been loaded or reset, so nothing is written.
      if (lastLevelId < 0) {
         return false;
      } else {
         boolean ok = false;

         try {
            saveBytesOut = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBytesOut);
            int i = 0;

            while (i < thresholds.length) {
               saveWriter.writeInt(thresholds[i]);
               i++;
            }

            i = 0;

            while (i < labels.length) {
               saveWriter.writeUTF(labels[i]);
               i++;
            }

            byte[] bytes = saveBytesOut.toByteArray();
            saveBytesOut = null;
            saveWriter = null;
            ok = saveRecord("420" + lastLevelId, bytes);
         } catch (Exception e) {
         }

         return ok;
      }
   }

   private static void resetRankings(int mode) {
      if (thresholds == null) {
         thresholds = new int[50];
         labels = new String[20];
      }

      lastLevelId = mode;
      int i = 0;

      while (i < 10) {
         thresholds[i + 10] = i + 1;
         int[] table = thresholds;
         int idx = i;
         int src = i;
         int offset;
         int value;
         // Default scores come from defaultScores: mode 0 uses 10..19, 1 uses 20..29, 2 uses 30..39,
         // 3 uses 0..9. Other modes get 0. Keys are 0, so defaults never share a rank.
         switch (mode) {
            case 0:
               offset = 10;
               value = defaultScores[offset + src];
               break;
            case 1:
               offset = 20;
               value = defaultScores[offset + src];
               break;
            case 2:
               offset = 30;
               value = defaultScores[offset + src];
               break;
            case 3:
               offset = 0;
               value = defaultScores[offset + src];
               break;
            default:
               value = 0;
         }

         table[idx] = value;
         thresholds[i + 20] = 0;
         labels[i] = "DRZ";
         thresholds[i + 40] = 0;
         thresholds[i + 30] = (int)(System.currentTimeMillis() / 1000L);
         labels[i + 10] = "";
         i++;
      }

      saveRankings();
   }

   private static String exportRankings(int mode) {
      if (lastLevelId != mode || thresholds == null) {
         loadRankings(mode);
      }

      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < 10; i++) {
         buffer.append('\u0014');
         buffer.append(thresholds[i + 10]);
         buffer.append(' ');
         buffer.append(labels[i]);
         buffer.append('\u0015');
         buffer.append(thresholds[i]);
      }

      return buffer.toString();
   }

   private static boolean isScrolling() {
      if (scrollStartTime + scrollDuration > smoothedClock) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The first argument is the tween length in smoothedClock milliseconds, the second the distance
    * added to the start position. Any fling velocity is cleared.
    */
   private static void startScroll(int duration, int distance) {
      scrollOrigin = scrollPosition;
      scrollStartTime = smoothedClock;
      scrollDistance = distance;
      scrollDuration = duration;
      flingVelocity = 0;
   }

   /**
    * Zeroing the tween distance lets the fling branch of updateScroll drive the position.
    */
   private static void flingScroll(int velocity) {
      flingVelocity += velocity;
      scrollDistance = 0;
   }

   private static void clampScroll() {
      // scrollPosition carries 10 fractional bits, so it is bounded by the last line break shifted
      // left by 10. With no line breaks only the lower bound applies.
      if (scrollPosition < 0) {
         scrollPosition = 0;
      } else if (lineCount > 0 && scrollPosition > lineOffsets[lineCount - 1] << 10) {
         scrollPosition = lineOffsets[lineCount - 1] << 10;
      }
   }

   private static void updateScroll() {
      if (statusText == null) {
         return;
      }

      if (scrollStartTime + scrollDuration > smoothedClock && scrollDuration != 0) {
         int dist;
         int signed;
         // Ease-in-out over scrollDuration time units, with h = scrollDuration / 2 and frame = h ± (h
         // - (h - |elapsed - h|)² / h). With scrollDuration 100, elapsed 0, 25, 50, 75 give frame 0,
         // 12, 50, 88, so scrollPosition goes from scrollOrigin to scrollOrigin + scrollDistance.
         int abs = (signed = (dist = smoothedClock - scrollStartTime) - (scrollDuration >> 1)) < 0 ? -signed : signed;
         int rem;
         int eased = (rem = (scrollDuration >> 1) - abs) * rem / (scrollDuration >> 1);
         int swing = (scrollDuration >> 1) - eased;
         if (signed < 0) {
            swing = -swing;
         }

         int frame = swing + (scrollDuration >> 1);
         scrollPosition = scrollOrigin + frame * scrollDistance / scrollDuration;
      } else {
         if (flingVelocity != 0) {
            flingTime += frameDelta;

            // advance the fling in fixed steps, decaying the velocity each step
            while (flingTime > 10) {
               // Each 10-unit step moves by the velocity and keeps scrollOrigin equal to
               // scrollPosition, so once the velocity is 0 the branch below holds the position.
               scrollOrigin = scrollPosition += flingVelocity;
               // Velocity decays to 920/1024 of itself each step (100 becomes 89, -100 becomes -90
               // by the arithmetic shift) and snaps to 0 inside -10..10.
               if ((flingVelocity = flingVelocity * 920 >> 10) > -10 && flingVelocity < 10) {
                  flingVelocity = 0;
               }

               clampScroll();
               flingTime -= 10;
            }
         } else {
            scrollPosition = scrollOrigin + scrollDistance;
         }

         clampScroll();

         // lineOffsets[i + 1] is read for the last break, so lineOffsets needs lineCount + 1 entries
         // and lineCount must stay below 300.
         for (int i = 0; i < lineCount; i++) {
            if (lineOffsets[i] <= scrollPosition >> 10 && lineOffsets[i + 1] > scrollPosition >> 10) {
               topLine = i;
               break;
            }
         }
      }
   }

   private static void setControlMode(int mode, boolean force) {
      // With force, savedControlMode takes the mode too; otherwise only controlMode changes.
      if (force) {
         savedControlMode = mode;
      }

      controlMode = mode;
   }
	private static int[]                valueTable;
	private static int                  currentMode;
	private static int                  modeTimer;
	private static int                  viewMode;
	private static int[]                slotValues            = new int[8];
	private static int[]                extraValues;
	// text runs: 6 shorts per word (start, length, x, y, width, height), negative values are font or color tags
	private static short[]              textRuns              = new short[1800];
	// inline images: 4 shorts per entry (id, x, y, height)
	private static short[]              inlineImages          = new short[80];
	/**
	 * Layout must stay within 1800 run shorts, 300 line offsets and 20 image entries; stores
	 * beyond these throw.
	 */
	private static int                  textRunCount;
	private static int                  imageEntryCount;
	private static int                  lastPageStart;
	private static int                  viewHeight;
	private static int                  textHeight;
	private static int                  currentLayoutId;
	private static int                  clipLineIndex;
	private static int                  linesPerPage;
	private static int                  pageCount;
	private static int                  maxTopLine;
	private static int                  maxLineWidth;
	private static int                  textAreaFont;
	private static boolean              textLayoutReady;
	private static Random               random;
	private static int[]                lookupTable;
	private static short[]              shortData;

	private static void layoutText(int layoutId, int font, String text, int width, int height, boolean save,
			boolean centered) {
		topLine = 0;
		lineCount = 0;
		scrollPosition = 0;
		startScroll(0, 0);
		int lastRefresh = (int) System.currentTimeMillis();
		textLayoutReady = false;
		if (save) {
			savedLayoutId = layoutId;
			savedFont = font;
			savedWidth = width;
			savedHeight = height;
			message = text;
			savedCentered = centered;
		}
		currentLayoutId = layoutId;
		statusText = null;
		statusText = text;
		viewHeight = height;
		textRunCount = 0;
		lastPageStart = 0;
		maxLineWidth = 0;
		clipLineIndex = -1;
		int runPos = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontHeight = fontHeightFor(font);
		int spaceWidth = measureText(font, " ");
		int lineHeight = 0;
		int align = centered ? 2 : 0;
		lineOffsets[0] = 0;
		int lineIndex = 1;
		int x = 0;
		int rightEdge = width;
		int imagePos = 0;
		int floatLeft = 0;
		int floatRight = width;
		// -1 means no floating image is active.
		int floatBottom = -1;
		int vAlignImageStart = 0;
		int hAlignImageStart = 0;
		int wordWidth = 0;
		int vAlignRunStart = 0;
		int alignChanged = 0;
		int hAlignRunStart = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();
		while (pos < length) {
			// keep the screen updated while a long text is laid out
			if ((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
				loadingBoxPending = true;
				waitForPaint();
				lastRefresh = (int) System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			int lineBreak = 0;
			int forcedBreak = 0;
			switch (ch) {
				case '\n':
					// A newline moves below any floating image, so the next paragraph starts at
					// full width.
					if (lineY < floatBottom - lineHeight) {
						lineY = floatBottom - lineHeight;
					}
					floatBottom = -1;
					lineBreak = 1;
					forcedBreak = 1;
					break;
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c':
					{
						// tag with a numeric value terminated by ':'
						int tagStart = pos - 1;
						int tagValue = 0;
						// A tag must end with ':'. The digits before it are read as a decimal
						// value, e.g. "12:" gives 12, and a tag without ':' runs past the end of
						// the text.
						for (; text.charAt(pos) != ':'; pos++) {
							tagValue = tagValue * 10 + (text.charAt(pos) - 48);
						}
						pos++;
						if (ch != '\u0019' && ch != '\u001c') {
							if (ch == '\u001b') {
								// Colour tags are stored as -(value + 1 + 16383) and font tags as
								// -(value + 1), so drawLayoutText tells them apart by the 16383
								// threshold. A run always starts with a text index of 0 or more,
								// so a negative first short marks a one-short tag entry.
								textRuns[runPos++] = (short) -(tagValue + 1 + 16383);
								break;
							}
							textRuns[runPos++] = (short) -(tagValue + 1);
							// A font tag updates the space width and font height. The line height
							// is reset only while the line is still empty.
							spaceWidth = measureText(font = fontForTag(tagValue), " ");
							fontHeight = fontHeightFor(font);
							if (x == lineStartX) {
								lineHeight = fontHeight;
							}
							break;
						}
						int packedSize;
						// ids from 100 up are rank list rows, the rest are images
						int imageWidth = (packedSize = tagValue >= 100
								? screenWidth - (screenWidth >> 5) - (screenWidth >> 5) << 16 | fontHeightFor(4) << 1
								: getFrameWidth(inlineImageSprites[tagValue - 1]) << 16 | getFrameHeight(inlineImageSprites[tagValue - 1])) >> 16 & 0xffff;
						int imageHeight = packedSize & 0xffff;
						if (ch == '\u0019') {
							itemX = x;
							// An inline image that overflows the line rewinds to its tag so it is
							// read again on the next line. An image wider than the whole width is
							// placed anyway, so this cannot repeat forever.
							if ((x += imageWidth) > rightEdge && width >= imageWidth) {
								pos = tagStart;
								lineBreak = 1;
								x -= imageWidth;
								break;
							}
							inlineImages[imagePos++] = (short) tagValue;
							inlineImages[imagePos++] = (short) itemX;
							inlineImages[imagePos++] = (short) lineY;
							inlineImages[imagePos++] = (short) imageHeight;
							if (lineHeight < imageHeight) {
								lineHeight = imageHeight;
							}
							lineEndX = x;
							if (pos == length) {
								lineBreak = 1;
							}
							break;
						}
						// A floating image is only placed at the start of a line; anywhere else
						// the line is ended and the tag is read again.
						if (x == 0) {
							switch (align) {
								case 0:
									itemX = 0;
									floatLeft = imageWidth;
									x = imageWidth;
									break;
								case 1:
									{
										int rightX = width - imageWidth;
										itemX = rightX;
										floatRight = rightX;
										rightEdge = rightX;
										break;
									}
								case 2:
									itemX = (width - imageWidth) / 2;
									lineHeight = imageHeight;
									lineBreak = 1;
									forcedBreak = 1;
									for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
										lineOffsets[lineIndex] = (short) (lineY + offset);
										lineIndex++;
									}
									break;
								default:
									break;
							}
							lineStartX = x;
							// Lines stay narrowed to the free side of the float until lineY passes
							// this bottom, which leaves a 2 pixel gap under the image.
							floatBottom = lineY + imageHeight + 2;
							inlineImages[imagePos++] = (short) tagValue;
							inlineImages[imagePos++] = (short) itemX;
							inlineImages[imagePos++] = (short) lineY;
							inlineImages[imagePos++] = (short) imageHeight;
							vAlignImageStart = imagePos;
							hAlignImageStart = imagePos;
							break;
						}
						lineBreak = 1;
						forcedBreak = 1;
						pos = tagStart;
						break;
					}
				case '\u0014':
				case '\u0015':
				case '\u0016':
					alignChanged = 1;
					nextAlign = ch - 20;
					if (centered && align == 1 && nextAlign == 0 && x > lineStartX) {
						lineBreak = 1;
					}
					if (align == 2 && nextAlign != 2 && x > lineStartX) {
						lineBreak = 1;
					}
					break;
				case ' ':
					if (x > lineStartX) {
						x += spaceWidth;
					}
					for (; pos < length && text.charAt(pos) == ' '; pos++) {}
					break;
				default:
					{
						pos--;
						int wordStart = pos;
						int lastFit = -1;
						int available = rightEdge - x;
						int breakAfter = 0;
						int fullWidth = floatRight - floatLeft;
						for (; pos <= length; pos++) {
							int next;
							// A run grows across spaces and ends only at a newline, tab, tag
							// character or the end of the text. At each space the longest prefix
							// that fits is kept in lastFit.
							if ((next = pos == length ? -1 : text.charAt(pos)) == 32 || next == 10 || next == 9
									|| next >= 19 && next <= 28 || next == -1) {
								int segmentWidth;
								if ((segmentWidth = measureText(font, text.substring(wordStart, pos))) > available) {
									if (lastFit >= 0) {
										pos = lastFit;
										// The line breaks after this run only if the word that did
										// not fit would fit on a fresh full line; otherwise that
										// word is split on this line.
										if (next == 32 && segmentWidth - wordWidth < fullWidth) {
											breakAfter = 1;
										}
										break;
									}
									// When nothing fits, a word that fits on a full line moves to
									// the next line; only wider words are split.
									if (available < fullWidth && segmentWidth < fullWidth) {
										pos = wordStart;
										lineBreak = 1;
										break;
									}
									// the word is wider than a line: split it
									pos = wordStart + 1;
									int partWidth;
									int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
									for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
										pos++;
										fitWidth = partWidth;
									}
									wordWidth = fitWidth;
									// If not even one character fits, the line breaks. On a
									// full-width line one character is forced instead, so the loop
									// always advances.
									if (wordStart == --pos) {
										if (partWidth < fullWidth) {
											lineBreak = 1;
											break;
										}
										pos++;
										wordWidth = measureText(font, text.substring(wordStart, pos));
									}
									break;
								}
								lastFit = pos;
								wordWidth = segmentWidth;
								if (next != 32) {
									// Trailing spaces are trimmed so they do not count toward the
									// width used for alignment.
									for (; text.charAt(pos - 1) == ' '; pos--) {}
									wordWidth = pos > wordStart ? measureText(font, text.substring(wordStart, pos)) : 0;
									break;
								}
							}
						}
						if (lineBreak == 0) {
							itemX = x;
							lineEndX = x += wordWidth;
							// Text indices and positions are stored as shorts, so texts and
							// offsets must stay below 32768.
							textRuns[runPos++] = (short) wordStart;
							textRuns[runPos++] = (short) (pos - wordStart);
							textRuns[runPos++] = (short) itemX;
							textRuns[runPos++] = (short) lineY;
							textRuns[runPos++] = (short) wordWidth;
							textRuns[runPos++] = (short) fontHeight;
							if (breakAfter != 0) {
								lineBreak = 1;
							}
							if (lineHeight < fontHeight) {
								lineHeight = fontHeight;
							}
						}
						break;
					}
			}
			if (pos == length) {
				lineBreak = 1;
			}
			if (alignChanged != 0 || lineBreak != 0) {
				if (maxLineWidth < x) {
					maxLineWidth = x;
				}
				if (align != 0) {
					// shift the finished part of the line for right or centered alignment
					int shift = rightEdge - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					while (hAlignRunStart < runPos) {
						if (textRuns[hAlignRunStart] >= 0) {
							textRuns[hAlignRunStart + 2] += shift;
							hAlignRunStart += 6;
							continue;
						}
						hAlignRunStart++;
					}
					for (; hAlignImageStart < imagePos; hAlignImageStart += 4) {
						inlineImages[hAlignImageStart + 1] += shift;
					}
					if (align == 1) {
						maxLineWidth = rightEdge;
						x = lineStartX;
						// After a right-aligned segment, further text on this line has to fit left
						// of where that segment now starts.
						rightEdge = lineStartX + shift;
					} else if (nextAlign == 1) {
						x = lineEndX;
					} else {
						x = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					hAlignRunStart = runPos;
					hAlignImageStart = imagePos;
				}
				lineStartX = x;
				alignChanged = 0;
				align = nextAlign;
			}
			if (lineBreak != 0) {
				// center every item of the line vertically
				while (vAlignRunStart < runPos) {
					if (textRuns[vAlignRunStart] >= 0) {
						// Each item moves down by half the spare line height, e.g. a line 20 high
						// and a run 12 high move the run 4 pixels.
						textRuns[vAlignRunStart + 3] += (lineHeight - textRuns[vAlignRunStart + 5]) / 2;
						vAlignRunStart += 6;
						continue;
					}
					vAlignRunStart++;
				}
				for (; vAlignImageStart < imagePos; vAlignImageStart += 4) {
					inlineImages[vAlignImageStart + 2] += (lineHeight - inlineImages[vAlignImageStart + 3]) / 2;
				}
				lineY += lineHeight;
				lineHeight = fontHeight;
				if (lineY > floatBottom) {
					x = 0;
					rightEdge = width;
					floatLeft = 0;
					floatRight = width;
				} else {
					x = floatLeft;
					rightEdge = floatRight;
				}
				lineStartX = x;
				lineEndX = x;
				lineOffsets[lineIndex] = (short) lineY;
				lineIndex++;
			}
		}
		// Empty lines are added so the text height covers a floating image at the end.
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			lineOffsets[lineIndex] = (short) lineY;
			lineIndex++;
		}
		textHeight = lineY;
		textRunCount = runPos;
		imageEntryCount = imagePos;
		lineCount = lineIndex;
		// Finds the earliest line from which the rest of the text fits in height. maxTopLine is
		// derived from it, so scrolling stops with the last line at the bottom; if everything
		// fits, it ends at 1.
		while (lineIndex > 1) {
			lineIndex--;
			if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
				lineIndex++;
				break;
			}
		}
		lastPageStart = lineIndex;
		textLayoutReady = true;
		loadingBoxPending = false;
	}

	private static void drawLayoutText(int font, int x, int y, int offset) {
		if (!textLayoutReady) {
			return;
		}
		int color = graphics.getColor();
		int baseFont = font;
		int index = 0;
		int oldClipX = clipX;
		int oldClipY = clipY;
		int oldClipWidth = clipWidth;
		int oldClipHeight = clipHeight;
		int oldClipRight = oldClipX + oldClipWidth;
		int oldClipBottom = oldClipY + oldClipHeight;
		int top = y - 1;
		int right = 0 + screenWidth;
		int bottom = top + areaHeight - (textY - areaY << 1) + 2;
		int left = oldClipX < 0 ? 0 : oldClipX;
		int clipTop = top > oldClipY ? top : oldClipY;
		setClipRect(left, clipTop, (right < oldClipRight ? right : oldClipRight) - left,
				(bottom < oldClipBottom ? bottom : oldClipBottom) - clipTop);
		int scroll = offset;
		// With clipLineIndex set, drawing stops at that line's y; otherwise it stops one pixel
		// below the view.
		int limit = clipLineIndex >= 0 ? lineOffsets[clipLineIndex] : viewHeight + 1;
		int maxScroll;
		// The offset is clamped so the view never scrolls past the end of the text.
		if ((maxScroll = textHeight - viewHeight) > 0 && offset > maxScroll) {
			scroll = maxScroll;
		}
		while (index < textRunCount) {
			if (textRuns[index] < 0) {
				int tag;
				// Font tag 0 returns to the font passed in, and colour tag 0 returns to the colour
				// set on entry.
				if ((tag = -textRuns[index] - 1) < 16383) {
					font = tag == 0 ? baseFont : fontForTag(tag);
				} else {
					tag -= 16383;
					Graphics g = graphics;
					int textColor;
					if (tag == 0) {
						textColor = color;
					} else {
						switch (tag) {
							case 1:
								textColor = 16777215;
								break;
							case 2:
								textColor = 16770629;
								break;
							case 3:
								textColor = 16777215;
								break;
							case 4:
								textColor = 12189696;
								break;
							case 5:
								textColor = 16777215;
								break;
							default:
								textColor = 16777215;
								break;
						}
					}
					g.setColor(textColor);
				}
				index++;
				continue;
			}
			int rowY;
			if ((rowY = textRuns[index + 3] - scroll) >= limit) {
				break;
			}
			if (rowY > -textRuns[index + 5] && rowY <= viewHeight) {
				int drawY = rowY + y;
				int drawX = x + textRuns[index + 2];
				short start = textRuns[index];
				drawText(font, statusText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
			} else if (rowY >= 0) {
				break;
			}
			index += 6;
		}
		int rowY;
		for (int entry = 0; entry < imageEntryCount && (rowY = inlineImages[entry + 2] - scroll) < limit; entry += 4) {
			if (rowY >= -inlineImages[entry + 3] && rowY < viewHeight) {
				int drawX = x + inlineImages[entry + 1];
				short imageId = inlineImages[entry];
				int drawY = rowY + y;
				if (imageId >= 100) {
					// Ids from 100 index rankNames and scoreValues by id - 100. scoreValues[rank +
					// 20] is the second line, shown when readBit(rankFlags, 1) returns 0.
					int rank = imageId - 100;
					int rowWidth = screenWidth - (screenWidth >> 5) - (screenWidth >> 5);
					if (getNodeParam(trophySelIndex, 1) == 0) {
						drawY += fontHeightFor(4) >> 2;
						drawLabel(3, "" + (rank + 1) + ". " + labels[rank], drawX + 22 + sideInset, drawY, 20);
						drawLabel(4, "" + stringTable[195] + " " + thresholds[rank + 20], drawX + 22 + sideInset,
								drawY + fontHeightFor(4) - 5, 20);
					} else {
						drawLabel(3, "" + (rank + 1) + ". " + labels[rank], drawX + 22 + sideInset,
								drawY + fontHeightFor(4) / 2, 20);
					}
					drawLabel(5, formatNumber(thresholds[rank]), drawX + rowWidth - 22 - sideInset, drawY + 5, 24);
				} else {
					drawSprite(inlineImageSprites[imageId - 1], drawX, drawY, 20, 0);
				}
			} else if (rowY >= 0) {
				break;
			}
		}
		// Clip and colour are restored so colour tags do not affect later drawing.
		setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		graphics.setColor(color);
	}

	private static void initTextArea(int font, String text, int x, int y, int width, int height, int offsetX,
			int offsetY, int mode, boolean immediate) {
		boolean save = true;
		int layoutHeight = height;
		int layoutWidth = width;
		String content = text;
		int textFont = font;
		layoutText(-1, textFont, content, layoutWidth - 2, layoutHeight, save, true);
		if ((linesPerPage = layoutHeight / fontHeightFor(textFont)) < 1) {
			linesPerPage = 1;
		}
		pageCount = 1;
		// topLine serves as a scratch page start here and is reset to 0 below. A page ends where a
		// line reaches a full view height below the page start, and the next page begins one line
		// earlier.
		for (int line = 1; line < lineCount; line++) {
			if (lineOffsets[line] - lineOffsets[topLine] >= viewHeight) {
				topLine = line - 1;
				pageCount++;
			}
		}
		maxTopLine = lastPageStart - 1;
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
		textX = areaX;
		textY = areaY;
		int contentHeight;
		// center short texts vertically in the area
		if ((contentHeight = textHeight) < areaHeight) {
			textY += areaHeight - contentHeight >> 1;
		}
		// With a single page the area shrinks to the text height and the text starts at the top,
		// which undoes the centering above.
		if (pageCount == 1) {
			textY = areaY;
			areaHeight = contentHeight;
		}
		areaX = areaX;
		areaY = areaY;
		areaWidth = areaWidth;
		areaHeight = areaHeight;
		textAreaFont = font;
		topLine = 0;
		savedAreaX = areaX;
		savedAreaY = areaY;
		savedAreaWidth = areaWidth;
		savedAreaHeight = areaHeight;
		savedTextX = textX;
		savedTextY = textY;
	}

	private static boolean scrollByLine(int key) {
		// Positions are pixels shifted left by 10. If a scroll stopped between pixels, key 4 first
		// snaps back to the current top line instead of moving a line.
		if (key == 4 && (scrollPosition & 0x3ff) != 0 && !isScrolling()) {
			startScroll(250, -(scrollPosition - (lineOffsets[topLine] << 10)));
			return true;
		}
		// Key 2 moves down and key 4 up. At either end false is returned and nothing scrolls.
		if (key == 2 && ++topLine > maxTopLine) {
			topLine = maxTopLine;
			return false;
		}
		if (key == 4 && --topLine < 0) {
			topLine = 0;
			return false;
		}
		startScroll(250, (lineOffsets[topLine] << 10) - scrollPosition);
		return true;
	}

	private static boolean scrollByPage(int key) {
		// Key 1 moves down to the last line still within one view height and not past maxTopLine,
		// by at least one line.
		if (key == 1) {
			int line = topLine + 1;
			while (line < lineCount) {
				if (lineOffsets[line] - lineOffsets[topLine] <= viewHeight && line <= maxTopLine) {
					line++;
					continue;
				}
				line--;
				if (topLine != line) {
					topLine = line;
				} else {
					topLine++;
				}
				startScroll(500, (lineOffsets[topLine] << 10) - scrollPosition);
				return true;
			}
		}
		// Key 3 moves up by up to one view height, by at least one line, and returns false at the
		// top.
		if (key == 3) {
			if (topLine == 0) {
				return false;
			}
			int previousTop = topLine;
			while (topLine > 0) {
				topLine--;
				if (lineOffsets[previousTop] - lineOffsets[topLine] > viewHeight) {
					topLine++;
					if (previousTop == topLine) {
						topLine--;
					}
					startScroll(500, (lineOffsets[topLine] << 10) - scrollPosition);
					return true;
				}
			}
			topLine = 0;
			startScroll(500, (lineOffsets[topLine] << 10) - scrollPosition);
			return true;
		}
		return false;
	}

	private static String inputText(String title, String text, int posX, int posY) {
		textInputActive = true;
		TextBox box = new TextBox(title, text, 8, 0);
		okCommand = new Command(stringTable[22], 4, 0);
		box.addCommand(okCommand);
		box.setCommandListener(instance);
		Device.display.setCurrent(box);
		try {
			// wait until the command listener notifies the command
			synchronized (okCommand) {
				okCommand.wait();
			}
		} catch (InterruptedException interrupted) {
			textInputActive = false;
			return "";
		}
		Device.display.setCurrent(instance);
		okCommand = null;
		textInputActive = false;
		resetInput();
		return box.getString();
	}

	private static int findGlyphIndex(int font, char c) {
		// Fonts are numbered from 3, and a font's glyph characters lie between its start and the
		// next font's start. Unknown characters map to glyph 0.
		for (int i = 0; i < commandTable[34 + (font + 1 - 3)] - commandTable[34 + (font - 3)]; i++) {
			if (commandTable[40 + (commandTable[34 + (font - 3)] + i)] == c) {
				return i;
			}
		}
		return 0;
	}

	private static void drawBitmapString(int font, String str, int x, int y) {
		for (int i = 0; i < str.length(); i++) {
			int glyph = findGlyphIndex(font, str.charAt(i));
			short glyphImage;
			// Glyph images are stored plus one, so 0 means no image, but x still advances.
			if ((glyphImage = commandTable[3034 + (commandTable[3028 + (font - 3)] + glyph)]) > 0) {
				drawSprite(glyphImage - 1, x + glyphWidths[1290 + (commandTable[22 + (font - 3)] + glyph)],
						y + glyphWidths[2580 + (commandTable[28 + (font - 3)] + glyph)], 20, 0);
			}
			x += glyphWidths[0 + (commandTable[16 + (font - 3)] + glyph)];
		}
	}

	private static void fillGradientRect(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
		if (x < screenWidth && x + width >= 0 && y < screenHeight && y + height >= 0 && width >= 0 && height >= 0) {
			int step;
			// Positions and colours carry 8 fractional bits. Each band is one pixel taller than
			// its exact height so rounding leaves no gaps; for example, height 100 with 8 steps
			// gives step 3200 (12.5 pixels) and bands 13 high. steps must not be 0.
			int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
			int red = topColor >> 16 & 0xff;
			int green = topColor >> 8 & 0xff;
			int blue = topColor & 0xff;
			int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
			int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
			int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
			int redValue = red << 8;
			int greenValue = green << 8;
			int blueValue = blue << 8;
			for (int bandY = y << 8; bandY < y + height << 8; bandY += step) {
				if (bandY >> 8 >= screenHeight) {
					return;
				}
				graphics.setColor(redValue << 8 & 0xff0000 | greenValue & 0xff00 | blueValue >> 8 & 0xff);
				graphics.fillRect(x, bandY >> 8, width, bandHeight);
				redValue += redStep;
				greenValue += greenStep;
				blueValue += blueStep;
			}
			return;
		}
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		// Clearing the sign bit keeps the result at 0 or more.
		return random.nextInt() & 0x7fffffff;
	}

	private static int abs(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	// fast approximation of the length of (dx, dy)
	private static int approxDistance(int dx, int dy) {
		// Inputs carry 10 fractional bits, which are dropped, and the result uses the same scale:
		// about 0.98 * max + 0.43 * min, less max * 40 when max < 16 * min. For example, (3, 4)
		// gives 3*441 + 4*1007 - 160 = 5191, about 5.07 * 1024.
		int absDx = (dx < 0 ? -dx : dx) >> 10;
		int absDy = (dy < 0 ? -dy : dy) >> 10;
		int min = absDx < absDy ? absDx : absDy;
		int max = absDx < absDy ? absDy : absDx;
		int distance = min * 441 + max * 1007;
		if (max < min << 4) {
			distance -= max * 40;
		}
		return distance;
	}

    private static int pngDataLength;
    private static byte[] pngOutput = new byte[1277890];
    private static int pngOutputLength;
    private static int loadIndex = 0;
    private static int loadCount = 0;
    private static int focusedNode = -1;
    private static int currentTime;
    private static int lastTime;
    private static int pointerStartX;
    private static int pointerStartY;
    private static boolean resourcesLoaded;
    private static int[] buttonParams = new int[5];
    private static int menuDepth;
    private static int scrollSpeed;
    private static short[] trophies = new short[80];
    private static int sliderLeft;
    private static int[] layoutBounds;
    private static boolean bulletFired;

    /**
     * Groups digits in threes from the right, and the first group takes length % 3 digits. E.g.
     * "1234567" gives "1", then ",234" and ",567", so "1,234,567". For "123456" the leading group
     * is empty and no separator goes before the first group. Expects a string of digits only.
     */
    private static String groupWithSeparator(final String digits, final String separator) {
        StringBuffer buffer = new StringBuffer();
        int length = digits.length();
        int offset = length % 3;
        buffer.append(digits.substring(0, offset));
        for (; offset < length; offset += 3) {
            if (offset > 0) {
                buffer.append(separator);
            }
            buffer.append(digits.substring(offset, offset + 3));
        }
        String grouped = buffer.toString();
        return grouped;
    }

    private static String formatGrouped(final int value, final String separator) {
        return groupWithSeparator("" + value, separator);
    }

    private static String buildMenuText(int kind) {
        StringBuffer buffer = new StringBuffer();
        int i;
        // Kinds 21 to 23 load ranking sets 1 to 3; any other kind loads set 0.
        switch (kind) {
            case 21:
                loadRankings(1);
                break;
            case 22:
                loadRankings(2);
                break;
            case 23:
                loadRankings(3);
                break;
            default:
                loadRankings(0);
        }
        // Appends ten lines, each a (char)25 followed by 100 through 109 and ":\n".
        for (i = 0; i < 10; i++) {
            buffer.append((char)25);
            buffer.append(i + 100);
            buffer.append(":\n");
        }
        return buffer.toString();
    }

    private static void drawFramedBox(int x, int y, int w, int h, int style) {
        int cornerWidth = getFrameWidth(style);
        int cornerHeight = getFrameHeight(style);
        // Anchors 20, 24, 36 and 40 are Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
        // BOTTOM|RIGHT, so each corner frame sits inside its corner of the box.
        drawSprite(style, x, y, 20, 0);
        drawSprite(style+2, x+w, y, 24, 0);
        drawSprite(style + 5, x, y + h, 36, 0);
        drawSprite(style+7, x+w, y+h, 40, 0);
        int sliceWidth = getFrameWidth(style+1);
        int curX = x+cornerWidth;
        // Whole slices are drawn only while another full slice fits before the right corner, and
        // the rest is drawn clipped to width. E.g. width 100, corner 10, slice 16: slices go at
        // +10, +26, +42 and +58, then a 16-pixel clipped piece at +74.
        for (; curX < x+w-cornerWidth-sliceWidth; curX += sliceWidth) {
            drawSprite(style+1, curX, y, 20, 0);
            drawSprite(style+6, curX, y+h, 36, 0);
        }
        drawClippedFrame(style+1, curX, y, 20, x+w-cornerWidth-curX, cornerHeight, 0, 0);
        drawClippedFrame(style+6, curX, y+h, 36, x+w-cornerWidth-curX, cornerHeight, 0, 0);

        int sliceHeight = getFrameHeight(style+4);
        int curY = y + cornerHeight;
        // The right edge follows the same scheme, with the clipped piece using the corner width.
        for (; curY < y+h-cornerHeight-sliceHeight; curY += sliceHeight) {
            drawSprite(style+4, x+w, curY, 24, 0);
        }
        drawClippedFrame(style+4, x+w, curY, 24, cornerWidth, y+h-cornerHeight-curY, 0, 0);
    }

    // Message box methods

    private static void showMessage(String text, int id, boolean blocking) {
        showMessageDialog(text, id, blocking, false);
    }

    private static void showMessageDialog(String text, int id, boolean blocking, boolean forceCompact) {
        // Id 1234 is dropped while buttonsVisible is false.
        if (!buttonsVisible && id == 1234) return;
        messageOpenProgress = 0; // Opening animation progress
        messageTextHeight = 0; // Text height
        buttonRight = id;
        displayTimer = 1000;
        dialogId = id;
        titleText = text;
        dialogBlocking = blocking;

        initScene();

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append((char)0x16);
        contentBuffer.append(text);

        int contentTop = 120 + screenHeight/10 + 11;// Content top, margin
        int contentBottom = screenHeight - screenHeight/9 - 22 - 12;// Content bottom, margin
        int contentLeft = screenWidth/12 + 11;// Content left, margin
        int contentRight = screenWidth - screenWidth/12 - 22;// Content right, margin

        // The inner test reduces to gameInProgress && inGame.
        if (compactLayout && (gameInProgress && (inGame || !gameInProgress) || forceCompact)) {
            contentTop = screenHeight / 16 + 11;
        } else if (buttonRight == 1234 || buttonRight == 1235) {
            contentTop = 111;
        }

        if (compactLayout && contentRight-contentLeft > 241) {
            contentLeft = (screenWidth >> 1) - 120;
            contentRight = (screenWidth >> 1) + 120;
        }
        // This holds unless gameInProgress and inGame are both set or forceCompact is given. When it
        // holds, this full-width layout overrides the compact width cap and the 1234/1235 top
        // above.
        if ( (!gameInProgress || (!inGame && gameInProgress)) && !forceCompact) {
            contentTop = 120 + (screenHeight >> 6) + 25;
            contentBottom = screenHeight - screenHeight / 9;
            contentLeft = screenWidth / 12;
            contentRight = screenWidth - screenWidth / 12;
        }
        initTextArea(3, contentBuffer.toString(), contentLeft + 11, contentTop, contentRight - contentLeft - 22, contentBottom - contentTop, 0, 0, 8, true);

        // areaHeight holds the laid-out text height only after initTextArea, so this must
        // follow it. The buttons and OK button below are placed from it.
        messageTextHeight = areaHeight; // Text height after layout
        setControlMode(-1, true);

        inMenu = true;
        initScene();
        layoutButtons(contentTop, contentTop + messageTextHeight, !dialogBlocking);

        if (blocking) {
            int okButtonWidth = measureText(3, stringTable[62]) + 45;
            // The OK button is the label width plus 45 wide, centred horizontally and placed 25
            // pixels under the text.
            int okButtonId = createNamedNode(9, 0, stringTable[62], (screenWidth>>1)-(okButtonWidth>>1), contentTop + messageTextHeight + 25, okButtonWidth, 45);
            // Gives the OK button focus so it can be confirmed without moving.
            setActiveNode(okButtonId); // Set active node (okButtonId)
        }
    }

    private static void drawGridTiles() {
        if (buttonsVisible && dyingTimer > 0) return;
        if (!inMenu && !bulletFired) return;
        if (buttonsVisible || bulletFired) {
            int x = 0;
            int y = 0;
            // Tiles sprite 35 on a 48-pixel grid until the screen is covered; the do-while draws
            // at least one tile.
            do {
                drawSprite(35, x, y, 20, 0);
                x += 48;
                if (x < screenWidth) continue;
                x = 0;
                y += 48;
            } while (y < screenHeight);
        }
    }

    private static void drawMessageBox() {
        // While dyingTimer runs with buttons visible, only the timer counts down and nothing is
        // drawn.
        if (buttonsVisible && dyingTimer > 0) {
            dyingTimer -= frameDelta; // Decrement timer
            return; // Exit early
        }
        int layoutPass = 0; // Inset while the box opens
        // With gameInProgress set, the ternary is 0 only when inGame is set. So the opening animation
        // runs only in game and only for frameDelta below 150; otherwise the box is shown fully
        // open at once.
        if (frameDelta < 150 && gameInProgress && (!inGame && gameInProgress ? 1 : 0) == 0) {
            if (messageOpenProgress < 1000) {
                // The table is read with messageAnim from before this frame's step is added.
                short sineValue = sineTable[messageOpenProgress % sineTable.length]; // Sine table lookup
                messageOpenProgress += frameDelta;
                // The division by 724 happens first, so sine values below 724 give no inset. E.g.
                // sine 7240 with messageAnim 500 gives 500 * 10 / 1000 = 5 pixels.
                int linePos = ((1000 - messageOpenProgress) * (sineValue / 724)) / 1000;
                int contentTop = 362 * linePos;
                // Multiplying by 362 and dividing again leaves layoutPass equal to linePos, so the
                // inset shrinks to 0 as messageAnim reaches 1000.
                layoutPass = contentTop / 362;
            }
        } else {
            messageOpenProgress = 1000;
        }

        int contentLeft = screenWidth/12 + layoutPass; // Content left, inset
        int contentRight = screenWidth - screenWidth/12 - layoutPass; // Content right, inset

        if (compactLayout && contentRight-contentLeft > 241) {
            contentLeft = (screenWidth >> 1) - 120;
            contentRight = (screenWidth >> 1) + 120;
        }
        int offset = contentLeft; // Offset start
        // The box top is 22 pixels above the text top used in showMessageDialog (+11 there, -11
        // here), and offsetHeight adds 44, so 22 pixels of frame surround the text. Keep both
        // methods in step.
        int offsetTop = 120 + screenHeight/10 - 11 + layoutPass; // Offset top + gap
        int remaining = contentRight - contentLeft; // Offset width
        if (compactLayout && gameInProgress && (inGame || !gameInProgress)) {
            offsetTop = screenHeight / 16 - 11 + layoutPass;
        } else if (buttonRight == 1234 || buttonRight == 1235) {
            offsetTop = layoutPass + 89;
        }
        int offsetHeight = messageTextHeight + 44 - layoutPass * 2; // Base height + gap

        // Same full-width override as in showMessageDialog; it applies unless gameInProgress and inGame
        // are both set.
        if (!gameInProgress || (!inGame && gameInProgress)) {
            offset = screenWidth / 12 - 11;
            offsetTop = 120 + (screenHeight >> 6) + 25 - 22;
            remaining = screenWidth - (offset << 1);
        }
        drawFramedBox(offset, offsetTop, remaining, offsetHeight, 1);// Draw window

        int filledHeight = offsetHeight - 13 - 13;// Gradient height
        fillGradientRect(offset, offsetTop+13, remaining-3, filledHeight, 12982784, 16089600, 64); // Gradient background
        graphics.setColor(16777215);// Set color white
        drawLayoutText(textAreaFont, textX, textY, scrollPosition>>10); // Paint lines
        setFlags(scrollUpArrowId, 64, (scrollPosition > 0));
        // scrollPosition carries 10 fractional bits, so the last line break is shifted left by 10
        // to compare. lineCount must be at least 1.
        setFlags(scrollDownArrowId, 64, (scrollPosition < lineOffsets[lineCount-1]<<10));
    }

    private static void checkRestart() {
        // Waits until displayTimer has run out.
        if (displayTimer > 0) return;
        setControlMode(0, true);
        initScene();
        inMenu = false;

        if (player.level > 40 && deviceType != 8 && player.endTimer <= 0) {
            displayTimer = 1000;
            flagBytes[4] = 0;
            deleteSaveRecord();
            saveSettings();
            showHint();
            // The branch is skipped while cooldown stays above 0.
            player.endTimer = 2000;
        }
        if (buttonRight == 1234) {
            advanceTutorial();
        }
    }

    private static void buildTrophyList(int param, int type, boolean hasSplitButtons) {
        int cardLeft;
        int cardWidth;
        int cardHeight;
        int iconSize = fontHeightFor(5);
        if (hasSplitButtons) {
            // With split buttons the list starts higher by three quarters of the font height, e.g.
            // 15 pixels for a height of 20.
            trophyMultiplier = 120 + (screenHeight >> 6) + 25 - iconSize + (iconSize >> 2);
        } else {
            trophyMultiplier = 120 + (screenHeight >> 6) + 25;
        }
        if (compactLayout) {
            // Gives a side inset of width/8 only when the width exceeds the height plus an eighth
            // of the width. In compact layout on other screens, sideInset keeps its previous
            // value.
            if (screenWidth > screenHeight + (screenWidth >> 3)) {
                sideInset = screenWidth >> 3;
            }
        } else {
            sideInset = 0;
        }
        trophyCount = param; // Trophy count
        sliderTop = trophyMultiplier;
        sliderBottom = screenHeight - 37;
        sliderLeft = 0;
        // Cards are a full screen wide and laid side by side, so card i starts at x = i *
        // screenWidth.
        sliderRight = screenWidth;
        trophySelIndex = 0;

        // Add slider (flags, x, y, w, h, animated)
        trophySliderId = createNode(7, 0, sliderLeft, sliderTop-11, sliderRight-sliderLeft, sliderBottom-sliderTop+22, true);
        setNodeName(trophySliderId, "trophyslider"); // Set node name
        setMask(trophySliderId, 1);
        // Bit 128 is cleared on the slider, the cards and the arrows.
        setFlags(trophySliderId, 128, false);
        cardWidth = screenWidth;
        cardHeight = sliderBottom - sliderTop + 22; // Content height + margin
        cardLeft = 0;
        for (int i = 0; i < param; i++) {
            int cardId = createNamedNode(8, trophySliderId, stringTable[getRightCommand()], cardLeft, 0, cardWidth, cardHeight);
            setNodeParam(cardId, 1, i);
            cardLeft += sliderRight;
            setFlags(cardId, 128, false);
            // If type matches no card, trophySelIndex stays 0.
            if (i == type) {
                trophySelIndex = cardId;
            }
        }
        updateBounds(trophySliderId, 1); // Update bounds (id, 1)
        setMask(trophySliderId, 896);
        setProperty(trophySliderId, 21, 1);
        setProperty(trophySliderId, 24, 20);
        setProperty(trophySliderId, 25, 0);
        int arrowSize = 69;
        // The arrows are 69 pixels square and vertically centred on the slider (34 is about half
        // of 69), placed left and right of the cards and pulled in by sideInset.
        prevCardArrowId = createNamedNode(1013, 0, "", -22 + sideInset, sliderTop+(sliderBottom-sliderTop>>1)-34, arrowSize, arrowSize);
        nextCardArrowId = createNamedNode(1014, 0, "", screenWidth-25-22-sideInset, sliderTop+(sliderBottom-sliderTop>>1)-34, arrowSize, arrowSize);
        // Arrow nodes
        setFlags(prevCardArrowId, 128, false);
        setFlags(nextCardArrowId, 128, false);
        layoutButtons(sliderTop, sliderBottom, true);
        setPriority(prevCardArrowId, 1234);
        setPriority(nextCardArrowId, 1234);

        int activeNode = trophySelIndex; // Active node
        // Scrolls so the selected card's x lands at 0.
        setPositionClamped(trophySliderId, -((activeNode == -1 ? 0 : nodes[findItemIndex(activeNode)].x)), 0);
        hintRight = computeBlendX(trophySliderId);
        layoutCardText(getNodeParam(trophySelIndex, 1)); // Lay out the card text (node param 1)
    }

    private static void drawTrophyRow(int node, int x, int y, int width, int height) {
        int cellType = getNodeParam(node, 0);
        if (cellType == 7) {
            setFlags(scrollUpArrowId, 64, (scrollPosition > 0));
            setFlags(scrollDownArrowId, 64, (scrollPosition < lineOffsets[lineCount-1]<<10));
            // The left arrow is enabled except on the first card, the right arrow except on the
            // last.
            setFlags(prevCardArrowId, 64, (getNodeParam(trophySelIndex, 1) != 0));
            setFlags(nextCardArrowId, 64, (getNodeParam(trophySelIndex, 1) != trophyCount - 1));
        }
        // Cards are drawn only while some part lies horizontally on screen.
        if (cellType == 8 && x < screenWidth && x > 0 - width) {
            drawFramedBox(x + 11 + sideInset, y, width - 22 - 2 * sideInset, height, 1);
            fillGradientRect(x + 11 + sideInset, y + 13, width - 3 - 22 - 2 * sideInset, height - 13 - 13, 12982784, 16089600, 64);

            int textY = y + 11;
            // On screen type 16, each trophy's unlock is one bit in headerBytes 6 to 13. A set bit
            // picks state 64 to 67 by byte group; trophies with no case stay at 68.
            if ((dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) == 16) {
                int nodeParam = getNodeParam(node, 1);
                int trophyIndex = iconOffsets[nodeParam] - 1;
                // 68 when the trophy's bit is not set in the save data
                int iconState = 68;
                switch (trophyIndex+1) {
                    case 1:
                        iconState = (flagBytes[6]&1) != 0 ? 64 : 68;
                        break;
                    case 4:
                        iconState = (flagBytes[6]&2) != 0 ? 64 : 68;
                        break;
                    case 5:
                        iconState = (flagBytes[8]&1) != 0 ? 65 : 68;
                        break;
                    case 6:
                        iconState = (flagBytes[10] & 1) != 0 ? 66 : 68;
                        break;
                    case 7:
                        iconState = (flagBytes[6] & 4) != 0 ? 64 : 68;
                        break;
                    case 8:
                        iconState = (flagBytes[6] & 8) != 0 ? 64 : 68;
                        break;
                    case 9:
                        iconState = (flagBytes[8] & 2) != 0 ? 65 : 68;
                        break;
                    case 10:
                        iconState = (flagBytes[10] & 2) != 0 ? 66 : 68;
                        break;
                    case 11:
                        iconState = (flagBytes[12] & 1) != 0 ? 67 : 68;
                        break;
                    case 12:
                        iconState = (flagBytes[6] & 16) != 0 ? 64 : 68;
                        break;
                    case 13:
                        iconState = (flagBytes[8] & 4) != 0 ? 65 : 68;
                        break;
                    case 14:
                        iconState = (flagBytes[10] & 4) != 0 ? 66 : 68;
                        break;
                    case 15:
                        iconState = (flagBytes[10] & 8) != 0 ? 66 : 68;
                        break;
                    case 16:
                        iconState = (flagBytes[12] & 2) != 0 ? 67 : 68;
                        break;
                    case 17:
                        iconState = (flagBytes[6] & 32) != 0 ? 64 : 68;
                        break;
                    case 18:
                        iconState = (flagBytes[8] & 8) != 0 ? 65 : 68;
                        break;
                    case 19:
                        iconState = (flagBytes[10] & 16) != 0 ? 66 : 68;
                        break;
                    case 20:
                        iconState = (flagBytes[12] & 4) != 0 ? 67 : 68;
                        break;
                    case 21:
                        iconState = (flagBytes[12] & 8) != 0 ? 67 : 68;
                        break;
                    case 34:
                        iconState = (flagBytes[7] & 2) != 0 ? 64 : 68;
                        break;
                    case 35:
                        iconState = (flagBytes[8] & 64) != 0 ? 65 : 68;
                        break;
                    case 36:
                        iconState = (flagBytes[10] & 128) != 0 ? 66 : 68;
                        break;
                    case 39:
                        iconState = (flagBytes[7] & 16) != 0 ? 64 : 68;
                        break;
                    case 40:
                        iconState = (flagBytes[9] & 128) != 0 ? 65 : 68;
                        break;
                    case 41:
                        iconState = (flagBytes[11] & 1) != 0 ? 66 : 68;
                        break;
                    case 42:
                        iconState = (flagBytes[13] & 2) != 0 ? 67 : 68;
                        break;
                    case 43:
                        iconState = (flagBytes[7] & 4) != 0 ? 64 : 68;
                        break;
                    case 44:
                        iconState = (flagBytes[7] & 8) != 0 ? 64 : 68;
                        break;
                    case 45:
                        iconState = (flagBytes[9] & 1) != 0 ? 65 : 68;
                        break;
                    case 46:
                        iconState = (flagBytes[11] & 2) != 0 ? 66 : 68;
                        break;
                    case 47:
                        iconState = (flagBytes[11] & 4) != 0 ? 66 : 68;
                        break;
                    case 48:
                        iconState = (flagBytes[13] & 4) != 0 ? 67 : 68;
                        break;
                    case 49:
                        iconState = (flagBytes[13] & 8) != 0 ? 67 : 68;
                        break;
                    default:
                        break;
                }
                int imgWidth = (sliderRight - sliderLeft) / 2;
                // The name is centred (anchor 17 is TOP|HCENTER) from stringTable[trophyIndex +
                // 119] with its first three characters dropped, so that string needs at least
                // three characters.
                drawLabel(3, stringTable[trophyIndex+119].substring(3), x+imgWidth, textY, 17);
                textY += fontHeightFor(3);
                int trophyFrame = -1;
                // States 64 to 68 map to frames 74 to 78, i.e. state + 10.
                switch (iconState) {
                    case 64:
                        trophyFrame = 74;
                        break;
                    case 65:
                        trophyFrame = 75;
                        break;
                    case 66:
                        trophyFrame = 76;
                        break;
                    case 67:
                        trophyFrame = 77;
                        break;
                    case 68:
                        trophyFrame = 78;
                        break;
                    default:
                        break;
                }
                drawSprite(trophyFrame, x+imgWidth, textY, 17, 0);// draw Trophy Img
                // 120 pixels are kept for the icon. layoutCardText adds the same 120 plus a text
                // line, so change both together.
                textY += 120;
            }

            if (node == trophySelIndex) {
                // 8947848 is 0x888888, a mid grey. Only the selected card shows its scrolled text,
                // at its left edge plus 33 and the inset.
                graphics.setColor(8947848);
                drawLayoutText(textAreaFont, x+33+sideInset, textY, scrollPosition>>10);
            }
        }
    }

    private static void scrollRight() {
        // Does nothing on the first card; otherwise moves the target one card width right,
        // bringing the previous card into view.
        if (getNodeParam(trophySelIndex, 1) == 0) {
            return;
        }
        hintRight = computeBlendX(trophySliderId) + (sliderRight-sliderLeft);
        setTargetClamped(trophySliderId, hintRight, 0);
    }

    private static void scrollLeft() {
        // Does nothing on the last card; otherwise moves the target one card width left, bringing
        // the next card into view.
        if (getNodeParam(trophySelIndex, 1) >= trophyCount-1 ) {
            return;
        }
        hintRight = computeBlendX(trophySliderId) - (sliderRight-sliderLeft);
        setTargetClamped(trophySliderId, hintRight, 0);
    }

    private static void layoutCardText(final int cellIndex) {
        String trophyText;
        int y = trophyMultiplier;
        int bottom = screenHeight - 37;
        int imgWidth = screenWidth>>5;
        int right = screenWidth-(screenWidth>>5);
        int trophyType;
        if ((trophyType = dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) == 16) {// read trophy type
            // Wraps at 33, so iconOffsets needs 33 entries.
            int iconIndex = cellIndex%33;
            int trophyIndex = iconOffsets[iconIndex] - 1;
            StringBuffer buffer = new StringBuffer();
            // Descriptions sit 69 after the trophy index in stringTable, and names sit 119 after
            // it.
            buffer.append(stringTable[trophyIndex + 69]);
            trophyText = buffer.toString();
            y += 120 + fontHeightFor(3);
        } else {
            switch (trophyType) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    // Cells 0 to 5 map to types 7 to 12 in order; other cells keep the screen's
                    // own type.
                    switch (cellIndex) {
                        case 0:
                            trophyType = 7;
                            break;
                        case 1:
                            trophyType = 8;
                            break;
                        case 2:
                            trophyType = 9;
                            break;
                        case 3:
                            trophyType = 10;
                            break;
                        case 4:
                            trophyType = 11;
                            break;
                        case 5:
                            trophyType = 12;
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    // Cell 0 maps to 23 and cells 1 to 3 map to 20 to 22; other cells keep the
                    // screen's own type.
                    switch (cellIndex) {
                        case 0:
                            trophyType = 23;
                            break;
                        case 1:
                            trophyType = 20;
                            break;
                        case 2:
                            trophyType = 21;
                            break;
                        case 3:
                            trophyType = 22;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any other screen type leaves the label text unchanged.
                default:
                    return;
            }
            trophyText = getScreenText(trophyType);
        }
        // The bottom matches sliderBottom (screenHeight - 37). The width leaves 44 pixels plus
        // twice the inset.
        initTextArea(3, trophyText, imgWidth+sideInset, y, right-imgWidth-44-(sideInset << 1), bottom-y, 0, 0, 8, true); // Set text bounds (fontIndex, string, x, y, w, h)
        setControlMode(-1, true);
    }


    private static int auxCounter;
    private static int bitCount;
    private static int defaultLevel = 100;
    private static int viewOffset;
    private static int frameIndex;
    private static int stateCounter;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static int[] widgetBounds;


    private static boolean paintWidget(int widgetId, int[] args, int skip, int x, int y, int width, int height) {
        if(skip == 0) {
            int type = getNodeParam(widgetId, 0);
            short kind = commandTable[2852 + (args[1] << 2)];
            short option = commandTable[2852 + ((args[1] << 2) + 1)];
            drawTrophyRow(widgetId, x, y, width, height);
            boolean focused = false;
            // States 1 and 2 both draw as focused.
            if (getNodeState(widgetId) == 1 || getNodeState(widgetId) == 2) {
                focused = true;
            }

            int okW;
            int okX;
            int trackY;
            int knobOffset;
            if(type != 1012) {
                if(type == 1010) {
                    // Arrows are hidden while a menu is open, unless messageOpenProgress is 1000 or more.
                    if(!inMenu || messageOpenProgress >= 1000) {
                        drawSprite(79, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1011) {
                    if(!inMenu || messageOpenProgress >= 1000) {
                        drawSprite(80, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1015) {
                    // The up arrow shows once the body has scrolled by more than 1. The down arrow
                    // shows while more content lies below.
                    if(abs(computeBlendY(bodyWidgetId)) > 1) {
                        drawSprite(79, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1016) {
                    if(computeBlendY(bodyWidgetId) > getNodeHeight(bodyWidgetId) - listRight) {
                        drawSprite(80, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1013) {
                    drawSprite(82, x + 22, y + 22, 20, 0);
                } else if(type == 1014) {
                    drawSprite(81, x + 22, y + 22, 20, 0);
                } else if(type == 2 || type == 3 || type == 4 || type == 5 || type == 9 && messageOpenProgress >= 1000 || type == 999) {
                    // widen the button to fit the longest label of its siblings
                    if(type == 3 || type == 4) {
                        // Types 3 and 4 start from 0 and take the widest sibling label plus 60.
                        // With no children the width stays 0.
                        width = 0;
                        int parent = getParentId(widgetId);

                        // Walks the parent's children. When childCount is 0 the start value is -1,
                        // but the count test fails first, so -1 is never used. The modulo stops
                        // the final step from reading past the array. For 3 children it visits
                        // children[0], [1] and [2], then i becomes 3 and child wraps to
                        // children[0] before the loop exits.
                        for(int i = 0, child = nodes[findItemIndex(parent)].childCount > 0 ? nodes[findItemIndex(parent)].children[0] : -1;
                                i < nodes[findItemIndex(parent)].childCount;
                                child = nodes[findItemIndex(parent)].children[++i % nodes[findItemIndex(parent)].childCount]) {
                            okX = measureText(3, getNodeName(child)) + 60;
                            if(okX > width) {
                                width = okX;
                            }
                        }

                        // Recentres after resizing: screen 240 and width 180 give x 30.
                        x = (screenWidth >> 1) - (width >> 1);
                    }

                    if(type == 2) {
                        int parent = getParentId(widgetId);

                        for(int i = 0, child = nodes[findItemIndex(parent)].childCount > 0 ? nodes[findItemIndex(parent)].children[0] : -1;
                                i < nodes[findItemIndex(parent)].childCount;
                                child = nodes[findItemIndex(parent)].children[++i % nodes[findItemIndex(parent)].childCount]) {
                            String childName = getNodeName(child);
                            if(childName != null) {
                                // Type 2 keeps the incoming width as a minimum, skips unnamed
                                // children and pads by 72.
                                okW = measureText(3, getNodeName(child)) + 72;
                                if(okW > width) {
                                    width = okW;
                                }
                            }
                        }

                        x = (screenWidth >> 1) - (width >> 1);
                    }

                    String okStr;
                    // parity is 1 when flagBytes[15] is even: 0 gives agVal 1 and selects
                    // stringTable[60]. The byte cast wraps 127 to -128, which gives parity 0.
                    byte agVal = (byte)(flagBytes[15] + 1);
                    byte parity = (byte)(agVal & 1);
                    byte firstFlag = flagBytes[0];
                    byte secondFlag = flagBytes[1];
                    if(kind == 4 || kind == 5) {
                        switch(option) {
                            case 0:
                                // Option 0 shows stringTable[60] for any positive flag, while
                                // option 1 needs exactly 1.
                                okStr = getNodeName(widgetId) + " " + (firstFlag > 0 ? stringTable[60] : stringTable[61]);
                                break;
                            case 1:
                                okStr = getNodeName(widgetId) + " " + (secondFlag == 1 ? stringTable[60] : stringTable[61]);
                                break;
                            case 15:
                                okStr = getNodeName(widgetId) + " " + (parity == 1 ? stringTable[60] : stringTable[61]);
                                break;
                            default:
                                okStr = getNodeName(widgetId);
                        }
                    } else {
                        okStr = getNodeName(widgetId);
                    }

                    okW = fontHeightFor(5);
                    drawFramedBox(x, y, width, height, focused ? 10 : 1);
                    if(focused) {
                        fillGradientRect(x, y + 13, width - 3, height - 13 - 13, 16497207, 16573696, 16);
                        // Shift binds looser than minus, so this is (height - okW) / 2. With
                        // height 51 and a font height of 20, the text goes at y + 21.
                        drawLabel(6, okStr, x + (width >> 1), y + (height - okW >> 1) + 6, 17);
                    } else {
                        fillGradientRect(x, y + 13, width - 3, height - 13 - 13, 12982784, 16089600, 16);
                        drawLabel(5, okStr, x + (width >> 1), y + (height - okW >> 1) + 6, 17);
                    }
                }
            } else {
                okW = fontHeightFor(5);
                // The slider ignores the incoming x and centres itself. Its frame extends 26
                // pixels past each side, and the label is raised by a quarter of the height.
                okX = (screenWidth >> 1) - (width >> 1);
                drawFramedBox(okX - 26, y, width + 52, height, focused ? 10 : 1);
                if(focused) {
                    fillGradientRect(okX - 26, y + 13, width - 3 + 52, height - 13 - 13, 16497207, 16573696, 16);
                    drawLabel(6, stringTable[29], okX + (width >> 1), y + (height - okW >> 1) + 6 - (height >> 2), 17);
                } else {
                    fillGradientRect(okX - 26, y + 13, width - 3 + 52, height - 13 - 13, 12982784, 16089600, 16);
                    drawLabel(5, stringTable[29], okX + (width >> 1), y + (height - okW >> 1) + 6 - (height >> 2), 17);
                }

                // slider track and knob
                trackY = y + 13 + 6 + height / 3;
                drawFramedBox(okX, trackY, width, 26, 1);
                fillGradientRect(okX, trackY + 13 - 3, width - 3, 6, 12982784, 16089600, 4);
                knobOffset = getItemValue(widgetId, 0);
                // The knob is 26 wide and centred on its offset, so it is drawn 13 pixels to the
                // left of it.
                drawFramedBox(okX + knobOffset - 13, trackY - 13, 26, 52, 1);
                fillGradientRect(okX + knobOffset - 13, trackY - 13 + 13, 23, 26, 12982784, 16089600, 16);
            }
        }

        // Always returns true, including when skip is nonzero and nothing is drawn.
        return true;
    }

    private static boolean isSoftKeyCommand(int action) {
        return action == 20 || action == 21 || action == 22 || action == 23 || action == 7 || action == 8 || action == 9 || action == 10 || action == 11 || action == 12 || action == 16;
    }

    private static void layoutMenu(int action) {
        // Does nothing until the layout is ready.
        if (!layoutReady) {
            return;
        }
        initScene();
        // Takes a snapshot of title, level and connection once, on the first action 2 inside a
        // menu while savedDialogPending is false.
        if (action == 2 && inMenu && ackNumber != 16 && !savedDialogPending) {
            savedDialogText = titleText;
            savedDialogId = dialogId;
            savedDialogBlocking = dialogBlocking;
            savedDialogPending = true;
        }

        // Soft-key actions under item id 1 or 4 open a submenu. Any other action under those ids
        // shows the hint dialog instead.
        if ((getMenuType(action) == 1 || getMenuType(action) == 4) && isSoftKeyCommand(action)) {
            switch (action) {
                case 7:
                    buildTrophyList(6, 0, true);
                    break;
                case 8:
                    buildTrophyList(6, 1, true);
                    break;
                case 9:
                    buildTrophyList(6, 2, true);
                    break;
                case 10:
                    buildTrophyList(6, 3, true);
                    break;
                case 11:
                    buildTrophyList(6, 4, true);
                    break;
                case 12:
                    buildTrophyList(6, 5, true);
                    break;
                case 16:
                    buildTrophyList(33, 0, true);
                    break;
                case 20:
                    buildTrophyList(4, 1, false);
                    break;
                case 21:
                    buildTrophyList(4, 2, false);
                    break;
                case 22:
                    buildTrophyList(4, 3, false);
                    break;
                case 23:
                    buildTrophyList(4, 0, false);
                    break;
                default:
                    break;
            }
        } else if ((getMenuType(action) == 1 || getMenuType(action) == 4)) {
            showMessageDialog(menuBodyText, 0, false, false);
        } else {

            // Reserves room for the scrolling hint line that paintScreen draws only in states 17
            // and 19. The state reads as 0 until data is loaded and activeIndex is set.
            int hintH = (dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) == 19
                    || (dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) == 17 ? fontHeightFor(3) + 18 : 0;
            // Leaves a screenWidth/32 margin on each side and reserves 37 pixels at the bottom
            // plus hintH. On a 240x320 screen this gives x 7, top 150, width 226 and height 133 -
            // hintH.
            bodyWidgetId = createNode(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 37 - (120 + (screenHeight >> 6) + 25) - hintH, true);
            int okWinId = bodyWidgetId;

            // count the menu entries that are not hidden
            short menuStart = commandTable[action + 2828];
            short menuType;
            int itemCount;
            // Only menu types 0 and 5 list items. Every other type builds an empty body.
            if ((menuType = commandTable[2701 + menuStart]) != 5 && menuType != 0) {
                itemCount = 0;
            } else {
                int visible = 0;
                for (int i = 3; i < commandTable[2701 + (menuStart + 2)] + 3; i++) {
                    short entry;
                    if ((entry = commandTable[2701 + (menuStart + i)]) != -1 && commandTable[2852 + ((entry << 2) + 2)] != 2) {
                        visible++;
                    }
                }
                itemCount = visible;
            }

            int muxW = getNodeWidth(okWinId);
            if (action == 0) {
                messageOpenProgress = -1;
                inMenu = false;
            }
            if (action == 17) {
                // These writes go to visibility fields of entry records: 2950 and 2954 hide
                // entries 24 and 25, while 2986 and 3010 set entries 33 and 39 to 0.
                commandTable[2986] = 0;
                commandTable[2950] = 2;
                commandTable[3010] = 0;
                commandTable[2954] = 2;
            }
            // Column width is the body width minus 45, capped at 362. A body 226 wide gives 181.
            int cfgMainW = (muxW - 45) > 362 ? 362 : (muxW - 45);
            int itemY = 0;
            for (int visibleIndex = 0; visibleIndex < itemCount; ++visibleIndex) {
                // find the visibleIndex-th visible entry
                short start = commandTable[action + 2828];
                int found = 0;
                int slot = 3;
                short entry;
                // Rescans for the visibleIndex-th visible entry, skipping -1 slots and hidden records. entry
                // is -1 if the slots run out.
                while (true) {
                    if (slot >= commandTable[2701 + (start + 2)] + 3) {
                        entry = -1;
                        break;
                    }
                    short candidate;
                    if ((candidate = commandTable[2701 + (start + slot)]) != -1 && commandTable[2852 + ((candidate << 2) + 2)] != 2) {
                        if (found == visibleIndex) {
                            entry = candidate;
                            break;
                        }
                        found++;
                    }
                    slot++;
                }
                short labelIndex = commandTable[2852 + ((entry << 2) + 3)];
                // Kind 5 becomes a slider (type 1012), inset 26 each side and 102 tall, with a row
                // step of 113. Every other kind is a 51-tall button with a row step of 62.
                if (commandTable[2852 + (entry << 2)] == 5) {
                    byte level = flagBytes[2];
                    int itemW = cfgMainW - 52;
                    int id = createNode(1012, okWinId, (muxW - cfgMainW >> 1) + 26, itemY, itemW, 102, true);
                    nodes[findItemIndex(id)].type = 1;
                    setNodeAttr(id, 0, 2);
                    setNodeAttr(id, 1, 0);
                    setNodeAttr(id, 2, 64);
                    setNodeAttr(id, 3, level);
                    setNodeAttr(id, 4, 0);
                    setNodeAttr(id, 5, 8);
                    setProperty(id, 21, 2);
                    // itemW scaled by 256 and divided by 63. For itemW 129 this is 524.
                    setProperty(id, 24, (itemW << 8) / 63);
                    setMask(id, 768 | 128);
                    setLimits(id, 0, 0, itemW, 0);
                    setMask(id, 1 << 22);
                    setItemRange(id, flagBytes[2]);
                    itemY += 113;
                    setFlags(id, 128, true);
                } else {
                    // Parsed as (muxW - cfgMainW) >> 1, which centres the column.
                    int buttonId = createNamedNode(2, okWinId, stringTable[labelIndex], muxW - cfgMainW >> 1, itemY, cfgMainW, 51);
                    setNodeParam(buttonId, 1, entry);
                    itemY += 62;
                }
            }
            updateBounds(okWinId, 1);
            computeBounds(okWinId);
            // listRight keeps the laid-out content extent. The scroll arrows compare against it
            // when deciding whether to draw.
            listRight = boundsMaxY;
            // Scroll arrows are 69x69. The upper one sits just above the body's top edge, the
            // lower one on its bottom edge.
            if (getNodeHeight(okWinId) < listRight) {
                // the list does not fit: add scroll buttons above and below it
                setMask(okWinId, 29440 | 128);
                listUpArrowId = createNamedNode(1015, 0, "", accumulateX(okWinId, 0) + getNodeWidth(okWinId) / 2 - 22 - 12, accumulateY(okWinId, 0) - 22 - 25, 69, 69);
                listDownArrowId = createNamedNode(1016, 0, "", accumulateX(okWinId, 0) + getNodeWidth(okWinId) / 2 - 22 - 12, accumulateY(okWinId, 0) + getNodeHeight(okWinId) - 22, 69, 69);
                setFlags(listUpArrowId, 128, false);
                setFlags(listDownArrowId, 128, false);
                setPriority(listUpArrowId, 43962);
                setPriority(listDownArrowId, 43962);
            }
        }

        // Every action except 2 gets a right-hand button sized to its label plus 45, raised above
        // the other widgets.
        if ((action != 2) && getRightCommand() != -1) {
            int buttonW = measureText(3, stringTable[getRightCommand()]) + 45;
            int rightButtonId = createNamedNode(5, 0, stringTable[getRightCommand()], 0, 0, buttonW, 45);

            setFlags(rightButtonId, 128, false);
            restackNode(rightButtonId);
            queueEntry(rightButtonId, 131080, 1);
        }
    }

    private static void onOptionChanged(int flagIndex) {
        // Options 0 (sound) and 2 (volume) are handled. The sound plays when flagBytes[flagIndex] is
        // positive and the previous flagBytes[0], kept in fileFlags, was 0. fileFlags is updated
        // last, so the next call sees this call's value.
        if (flagIndex == 0 || flagIndex == 2) {
            byte value = flagBytes[flagIndex];
            if (inGame || !gameInProgress) {
                if (value > 0) {
                    if (fileFlags == 0) {
                        stopAllSounds();
                        loadSounds();
                        playSound(4, 200, 0);
                    }
                }
            }
            if (flagBytes[0] == 0) {
                stopAllSounds();
                resetInput();
            }
            fileFlags = flagBytes[0];
        }
    }

    private static void paintScreen(int action) {
        introDone = false;

        // Repaints the full background each frame, so nothing from the previous frame survives.
        fillGradientRect(0, 0, screenWidth, screenHeight, 29629, 65535, 64);

        int fontH = fontHeightFor(5);
        if (layoutReady) {

            switch (dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) {
                case 0:
                case 2:
                    {
                        // drop the logo with a damped bounce until it rests
                        if (logoGravity != 0) {
                            // logoGravity is added into logoVelocity and logoVelocity into
                            // logoY, each scaled by frameDelta, so the motion follows
                            // elapsed time rather than frame count.
                            logoVelocity += logoGravity * frameDelta;
                            logoY += logoVelocity * frameDelta;
                        }
                        // On reaching the floor at screenHeight >> 6, the motion reverses and
                        // keeps 70% of its magnitude: 40 becomes -28. Below a magnitude of 5,
                        // logoGravity is zeroed and integration stops.
                        if (logoY > screenHeight >> 6) {
                            logoY = screenHeight >> 6;
                            logoVelocity = 70 * logoVelocity / 100;
                            logoVelocity = -logoVelocity;
                            if (abs(logoVelocity) < 5) {
                                logoGravity = 0;
                            }
                        }
                        // Scales logoY to pixels, with 81920 standing for the full screen
                        // height.
                        int logoPixelY = logoY * screenHeight / 81920;
                        drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                        animateBall();
                        drawSprite(72, screenWidth >> 1, logoPixelY, 17, 0);
                        break;
                    }
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    {
                        drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                        animateBall();
                        String text;
                        switch (dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) {
                            case 1:
                                text = stringTable[12];
                                break;
                            case 6:
                                text = stringTable[46];
                                break;
                            case 7:
                                text = stringTable[33];
                                break;
                            case 8:
                                text = stringTable[34];
                                break;
                            case 9:
                                text = stringTable[35];
                                break;
                            case 10:
                                text = stringTable[36];
                                break;
                            case 11:
                                text = stringTable[37];
                                break;
                            case 12:
                                text = stringTable[38];
                                break;
                            case 13:
                            case 14:
                                text = stringTable[193];
                                break;
                            case 15:
                                text = stringTable[180];
                                break;
                            case 17:
                                text = stringTable[192];
                                break;
                            default:
                                // comboCount -1 means no title.
                                text = comboCount == -1 ? "" : stringTable[comboCount];
                                break;
                        }
                        drawLabel(5, text.toUpperCase(), screenWidth >> 1, 90, 33);

                        if ((dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) != 19 && (dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) != 17 || marqueeText == null) {
                            break;
                        }
                        // scrolling hint line at the bottom of the screen
                        int textlen = measureText(3, marqueeText);

                        int marqueeFontH = fontHeightFor(3);
                        if (!marqueeText.equals(lastMarqueeText)) {

                            int marqueeStartX = screenWidth - screenWidth / 3;
                            // marqueeX is a fraction of screenWidth scaled by 8192. A new text
                            // starts two thirds across: with width 240, marqueeStartX is 160, marqueeX is
                            // 5461, and that draws at pixel 159.
                            marqueeX = (marqueeStartX << 13) / screenWidth;

                            lastMarqueeText = marqueeText;
                        }
                        marqueeX = marqueeX - 3 * frameDelta;
                        // Once the text has fully left on the left, it is shifted by textlen +
                        // screenWidth so it re-enters at the right edge. With textlen 300 and
                        // width 240 the limit is -10240 (pixel -300), and adding 18432 puts it at
                        // about pixel +240.
                        if ((marqueeX) < (-textlen << 13) / screenWidth) {
                            marqueeX += ((textlen + screenWidth) << 13) / screenWidth;
                        }
                        graphics.setColor(0xB9DE);
                        graphics.fillRect(0, screenHeight - 20 - 25, screenWidth, marqueeFontH);

                        drawText(3, marqueeText, marqueeX * screenWidth >> 13, screenHeight - 20 - 25 + 1, 20);
                        // Rebuilds marqueeText after it has been drawn. A changed text is picked up
                        // next frame when it is compared with lastMarqueeText.
                        buildHintText("unset");
                        break;
                    }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                    animateBall();
                    drawLabel(5, buildTag, screenWidth >> 1, 90, 33);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                    animateBall();
                    drawLabel(5, buildTag, screenWidth >> 1, 90, 33);
                    drawLabel(5, stringTable[27], screenWidth >> 1, fontH + 90, 33);
                    break;
                default:
                    break;
            }

        }
        if (getMenuType(action) == 1 || getMenuType(action) == 4) {
            graphics.setColor(16777215);
            if (!isSoftKeyCommand(action) && inMenu) {
                drawMessageBox();
            }
        }

        paintRoot();

        if (confirmOpen) {
            fontHeightFor(5);
            graphics.setColor(16777215);
            // scrollPosition drops 10 low bits, so 5120 becomes 5.
            drawLayoutText(textAreaFont, textX, textY, scrollPosition >> 10);
        }
    }


    private static void buildHintText(String selectedLabel) {

        // Other states leave marqueeText empty. A hint matching a known key gives one key-text pair.
        // Anything else gives all three pairs, each followed by five spaces, which also gaps the
        // marquee when it wraps.
        StringBuffer sb = new StringBuffer();

        if ((dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) == 19) {
            if (selectedLabel.equals(stringTable[187])) {
                sb.append(stringTable[187]);
                sb.append(":  ");
                sb.append(stringTable[55]);
            } else if (selectedLabel.equals(stringTable[188])) {
                sb.append(stringTable[188]);
                sb.append(":  ");
                sb.append(stringTable[56]);
            } else if (selectedLabel.equals(stringTable[189])) {
                sb.append(stringTable[189]);
                sb.append(":  ");
                sb.append(stringTable[57]);
            } else {
                sb.append(stringTable[187]);
                sb.append(":  ");
                sb.append(stringTable[55]);
                sb.append("     ");
                sb.append(stringTable[188]);
                sb.append(":  ");
                sb.append(stringTable[56]);
                sb.append("     ");
                sb.append(stringTable[189]);
                sb.append(":  ");
                sb.append(stringTable[57]);
                sb.append("     ");
            }

        } else if ((dataLoaded && activeIndex >= 0 ? menuStack[activeIndex] : 0) == 17) {

            if (selectedLabel.equals(stringTable[184])) {
                sb.append(stringTable[184]);
                sb.append(":  ");
                sb.append(stringTable[54]);
            } else if (selectedLabel.equals(stringTable[181])) {
                sb.append(stringTable[181]);
                sb.append(":  ");
                sb.append(stringTable[53]);
            } else if (selectedLabel.equals(stringTable[190])) {
                sb.append(stringTable[190]);
                sb.append(":  ");
                sb.append(stringTable[58]);
            } else {
                sb.append(stringTable[181]);
                sb.append(":  ");
                sb.append(stringTable[53]);
                sb.append("     ");
                sb.append(stringTable[184]);
                sb.append(":  ");
                sb.append(stringTable[54]);
                sb.append("     ");
                sb.append(stringTable[190]);
                sb.append(":  ");
                sb.append(stringTable[58]);
                sb.append("     ");
            }

        }
        marqueeText = sb.toString();
    }

    private static String formatNumber(int value) {
        String text;
        // When stringTable[28] is "X", groups are separated by a space instead of that entry.
        if (stringTable[28].equals("X")) {
            text = formatGrouped(value, " ");
        } else {
            text = formatGrouped(value, stringTable[28]);
        }
        return text;
    }

    private static int[] tempValues;
    private static int currentState;
    private static int previousState;
    private static int keyPressed;
    private static int keyReleased;
    private static int stringCount = 0;
    private static int[] menuSelections = new int[5];
    private static int rankingCount;
    private static short[] soundQueue = new short[80];
    private static int[] starSprites;
    private static int[] starSpeeds;
    private static int[] starX;
    private static int[] starY;
    private static boolean statsShown;
    private static boolean noticeShown;
    private static boolean boosting;
    private static short columns;
    private static int actorTimeStep;
    private static int nextShotTimer;
    private static int wobbleY;
    private static int wobbleX;
    private static int wobbleTimer;
    private static int scoreBlinkTimer;
    private static int progressPercent;
    private static int currentTheme;
    private static int[] decorX;
    private static int[] decorY;
    private static int[] decorSprite;
    private static int[] decorSpeeds;
    private static int moodCue;
    private static int eyeBlinkTimer;
    private static boolean doubleBlink;
    private static int leftPupilX;
    private static int leftPupilY;
    private static int rightPupilX;
    private static int rightPupilY;
    private static int faceX;
    private static int faceY;
    private static int amplitude;
    private static int eyeMode;
    private static int headMotion;
    private static int faceOffsetY;
    private static int moodLevel;
    private static Tile[] tiles;
    private static int[] kindWeights;
    private static int[] neighbors;
    private static int[] neighborFlags;
    private static int cellSize;
    private static int activeTile;
    private static int effectMax;
    private static int[] tileFrameSprites;
    private static boolean piecesMoving;
    private static boolean piecesSettled;
    private static int dropSpeed;
    private static Actor[] actors;
    private static Particle[] particles;
    private static Popup[] popups;

    /**
     * Labels 7 to 12 set buildTag from string labelId + 26 and return string labelId + 32, so 9
     * gives 35 and 41. For labels 20 to 23 the tag string is 187, 188, 189 and 181, the mode that
     * finishGame maps to that label. Labels 13, 14 and unknown ids leave buildTag unchanged;
     * unknown ids return an empty string.
     */
    private static String getScreenText(int labelId) {
        switch (labelId) {
            case 7:
                buildTag = stringTable[33].toUpperCase();
                return stringTable[39];
            case 8:
                buildTag = stringTable[34].toUpperCase();
                return stringTable[40];
            case 9:
                buildTag = stringTable[35].toUpperCase();
                return stringTable[41];
            case 10:
                buildTag = stringTable[36].toUpperCase();
                return stringTable[42];
            case 11:
                buildTag = stringTable[37].toUpperCase();
                return stringTable[43];
            case 12:
                buildTag = stringTable[38].toUpperCase();
                return stringTable[44];
            case 13:
                return stringTable[45];
            case 14:
                return stringTable[45];
            case 20:
                buildTag = stringTable[187].toUpperCase();
                return buildMenuText(labelId);
            case 21:
                buildTag = stringTable[188].toUpperCase();
                return buildMenuText(labelId);
            case 22:
                buildTag = stringTable[189].toUpperCase();
                return buildMenuText(labelId);
            case 23:
                buildTag = stringTable[181].toUpperCase();
                return buildMenuText(labelId);
            default:
                return "";
        }
    }

    // Moves the ball over the scrolling background, bouncing off the screen edges.
    private static void animateBall() {
        scrollBackground();
        // Positions are fixed point, with 8192 spanning the whole screen (see the shift by 13
        // below). The extra 2 * frameDelta pulls the ball downward every frame.
        ballX += ballVelX * frameDelta;
        ballY = ballY + ballVelY * frameDelta + 2 * frameDelta;
        // The bound lies 819200 / screenWidth units past the edge, which is always about 100
        // pixels. On a 240 pixel screen that is 3413 units, and 11605 * 240 >> 13 = 339. Testing
        // the velocity sign turns the ball once, not on every frame it stays outside.
        if (ballX > 8192 + 819200 / screenWidth && ballVelX > 0) {
            ballVelX = -ballVelX;
            // Each side bounce drops the ball 128 units (1/64 of the screen height) and picks a
            // new vertical speed that keeps its direction.
            ballY += 128;
            if (ballVelY > 0) {
                ballVelY = nextRandom() % 4 + 4;
            } else {
                ballVelY = -(nextRandom() % 4 + 4);
            }
        }
        if (ballX < -(819200 / screenWidth) && ballVelX < 0) {
            ballVelX = -ballVelX;
            ballY += 128;
            if (ballVelY > 0) {
                ballVelY = nextRandom() % 4 + 4;
            } else {
                ballVelY = -(nextRandom() % 4 + 4);
            }
        }
        // The top and bottom bounds sit the same 100 pixels outside the screen.
        if (ballY > 8192 + 819200 / screenHeight && ballVelY > 0) {
            ballVelY = -ballVelY;
        }
        if (ballY < -(819200 / screenHeight) && ballVelY < 0) {
            ballVelY = -ballVelY;
        }
        int x = ballX * screenWidth >> 13;
        int y = ballY * screenHeight >> 13;
        drawSprite(28, x, y, 3, 0);
        drawSprite(29, x - 18, y - 18, 3, 0);
        drawSprite(29, x + 18, y - 18, 3, 4);
        drawSprite(30, x - 18, y - 18, 3, 0);
        drawSprite(30, x + 18, y - 18, 3, 0);
        drawSprite(31, x, y + 9, 17, 0);
    }

    private static void initGame() {
        stopAllSounds();
        loadFrameGroup(3);
        currentTheme = -1;
        // Runs before player and stageTargets are set up for this game.
        selectTheme();
        loadStrings(2);
        isCleared = false;
        inGame = true;
        decorSprite = new int[4];
        decorSpeeds = new int[4];
        decorX = new int[4];
        decorY = new int[4];
        levelLayout = loadIntBlock(0, 1100, 244, null);
        player = new PlayerState();
        tiles = new Tile[30];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile();
        }
        (kindWeights = new int[5])[0] = 142;
        kindWeights[1] = 239;
        kindWeights[2] = 286;
        kindWeights[3] = 95;
        kindWeights[4] = 262;
        neighbors = new int[180];
        neighborFlags = new int[180];
        for (int i = 0; i < neighbors.length; i++) {
            neighbors[i] = -1;
            neighborFlags[i] = -1;
        }
        tileFrameSprites = loadIntBlock(0, 236, 864, null);
        cellSize = 1;
        activeTile = -1;
        effectMax = -1;
        actors = new Actor[50];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
        }
        piecesMoving = false;
        piecesSettled = false;
        dropSpeed = 0;
        particles = new Particle[500];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
        }
        popups = new Popup[10];
        for (int i = 0; i < popups.length; i++) {
            popups[i] = new Popup();
        }
        stageTargets = loadIntBlock(0, 2144, 160, null);
        wobbleTimer = 512;
        wobbleY = 0;
        wobbleX = 0;
        scoreBlinkTimer = 0;
        bombCooldown = 0;
        progressPercent = 0;
        compactLayout = false;
        decorSprite[0] = getFirstDecorFrame();
        decorSprite[1] = getMiddleDecorFrame();
        decorSprite[2] = getMiddleDecorFrame();
        decorSprite[3] = getLastDecorFrame();
        decorSpeeds[0] = 1;
        decorSpeeds[1] = 2;
        decorSpeeds[2] = 2;
        decorSpeeds[3] = 3;
        // Positions fall in 0 to 32764 in steps of 4; phases fall in 0 to 255.
        decorX[0] = (nextRandom() & 0x1fff) << 2;
        decorX[1] = (nextRandom() & 0x1fff) << 2;
        decorX[2] = (nextRandom() & 0x1fff) << 2;
        decorX[3] = (nextRandom() & 0x1fff) << 2;
        decorY[0] = nextRandom() & 0xff;
        decorY[1] = nextRandom() & 0xff;
        decorY[2] = nextRandom() & 0xff;
        decorY[3] = nextRandom() & 0xff;
        faceOffsetY = 0;
        moodLevel = 1;
        moodCue = -1;
        eyeBlinkTimer = 0;
        doubleBlink = false;
        leftPupilX = 0;
        leftPupilY = 0;
        rightPupilX = 0;
        rightPupilY = 0;
        eyeMode = 1;
        headMotion = 0;
        mouthMode = 1;
        faceTimer = 0;
        faceX = 0;
        faceY = 0;
        amplitude = 0;
        resetState();
        targetColumn = 0;
        targetRow = 0;
        // In altMode the cursor starts one row above the board, at row -1. The column is then set
        // to -3, outside columns 0 to 4, in every mode.
        if (buttonsVisible) {
            targetRow--;
        }
        aimSide = 0;
        targetColumn = -3;
        lastColumn = -3;
        lastRow = targetRow;
        touchGridX = 0;
        touchGridY = 0;
        columns = 5;
        actorTimeStep = 0;
        deviceType = 0;
        boosting = false;
        inMenu = false;
        nextShotTimer = 0;
        bossActive = false;
        musicRestartPending = false;
        player.fireInterval = 0;
        player.hardMode = false;
        player.penalty = 14;
        player.displayCount = 14;
        player.score = 0;
        player.hasBonus = true;
        player.phaseTimer = 1000;
        player.shielded = false;
        player.frozen = false;
        player.combo = 0;
        player.maxCombo = 0;
        player.chain = 0;
        player.maxChain = 0;
        player.chainActive = false;
        player.progress = 0;
        player.pendingPoints = 0;
        player.collected = 0;
        player.comboCount = 0;
        player.misses = 0;
        player.paused = false;
        player.boosted = false;
        player.warnTimer = 2000;
        player.selectedTile = -1;
        player.rank = (int) (System.currentTimeMillis() / 1000L);
        int best = -1;
        // Mode 190 loads no rankings, so bestScore stays -1.
        if (bulletSpeed != 190) {
            switch (bulletSpeed) {
                case 181:
                    loadRankings(3);
                    break;
                case 188:
                    loadRankings(1);
                    break;
                case 189:
                    loadRankings(2);
                    break;
                default:
                    loadRankings(0);
                    break;
            }
            // the best score is the first entry whose flag is set
            for (int i = 0; i < 10; i++) {
                // Values sit at indices 0 to 9 and flags at 20 to 29. If no flag is set, best ends
                // as the tenth value.
                int flag = thresholds[i + 20];
                best = thresholds[i];
                if (flag != 0) {
                    break;
                }
            }
            // Names 0 to 19 and both arrays are released once best is taken.
            if (thresholds != null) {
                for (int i = 0; i < 20; i++) {
                    labels[i] = null;
                }
                thresholds = null;
                labels = null;
            }
        }
        player.targetScore = best;
        player.bonusAwarded = false;
        player.matches = 0;
        player.upgrades = 0;
        player.bombs = 0;
        player.swaps = 0;
        player.hints = 0;
        player.shuffles = 0;
        player.stageIndex = 0;
        player.level = 1;
        player.bombArmed = false;
        player.bombTimer = 0;
        player.freezeActive = false;
        player.freezeTimer = 0;
        player.warningShown = false;
        player.firstMove = true;
        player.levelUp = false;
        player.timeUp = false;
        player.stuck = false;
        player.stuckTimer = 0;
        player.scoreShown = 0;
        player.scoreStep = 0;
        player.flashTimer = 0;
        player.shakeTimer = 0;
        player.shakeX = 0;
        player.shakeY = 0;
        player.fadeTimer = 0;
        player.dropTimer = 0;
        player.idleTimer = 0;
        player.scale = 8192;
        player.angle = 0;
        player.scoreChanged = false;
        player.cursorX = 0;
        player.cursorY = 0;
        player.targetX = 0;
        player.targetY = 0;
        gradTopRed = 0;
        gradTopGreen = 0;
        gradTopBlue = 0;
        gradMidRed = 0;
        gradMidGreen = 0;
        gradMidBlue = 0;
        gradBottomRed = 0;
        gradBottomGreen = 0;
        gradBottomBlue = 0;
        // continuing a saved stage
        if (bulletSpeed == 183) {
            // The resumed stage plays as mode 181. Its target is the previous stage's: stage 3
            // reads stageTargets[1], and stage 1 keeps target 0.
            bulletSpeed = 181;
            player.level = flagBytes[4];
            player.stageIndex = (byte) (player.level - 1);
            if (player.stageIndex > 0 && player.stageIndex < stageTargets.length) {
                player.pendingPoints = stageTargets[player.stageIndex - 1];
            }
            // hardMode was cleared above, so here the tutorial shows for stages below 5.
            if (player.level < 5 && (!player.hardMode || player.level < 3)) {
                allowRetry = true;
            } else {
                allowRetry = false;
            }
            StringBuffer buffer = new StringBuffer();
            // Fills placeholder 1 of string 249 with the stage number.
            buffer.append(replacePlaceholder(stringTable[249], new StringBuffer().append("").append(player.level).toString(), 1));
            showMessageDialog(buffer.toString(), 1235, true, false);
        }
        // Must follow the 183 conversion, so that a resumed stage gets mode 181's limit of 10000.
        switch (bulletSpeed) {
            case 181:
                player.fireInterval = 10000;
                break;
            case 186:
            case 187:
                player.fireInterval = 10000;
                break;
            case 189:
                player.fireInterval = 6000;
                break;
            case 190:
                player.fireInterval = 6000;
                break;
            default:
                player.fireInterval = 8000;
                break;
        }
        player.needsRedraw = true;
        // The board is reset and rebuilt before a saved game is loaded, so the saved state is
        // applied over a fresh board. resumeSaved is cleared so the next start builds a new game.
        resetObjects();
        buildBoard();
        if (resumeSaved) {
            loadSavedGame();
            switch (bulletSpeed) {
                case 186:
                    allowRetry = true;
                    break;
                default:
                    break;
            }
            showLevelNotice();
            resumeSaved = false;
        } else {
            // Only a new game shows the intro.
            boosting = true;
        }
        cleanUp();
        bulletFired = false;
        statsShown = false;
        noticeShown = false;
        flagBytes[14] = 1;
        resetTimer();
    }

    /**
     * Releases every per-game array and object before resource group 3 and string group 2, which
     * initGame loaded, are unloaded. player is null afterwards.
     */
    private static void finishGame() {
        if (deviceType != 8) {
            commandTable[2854] = 0;
        } else {
            commandTable[2854] = 2;
        }
        // saveData[4] holds the stage that initGame resumes in mode 183. The menu entries are
        // switched depending on whether such a stage exists.
        if (flagBytes[4] > 0) {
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
        if (levelScript != null) {
            levelScript = null;
        }
        if (levelLayout != null) {
            levelLayout = null;
        }
        if (stageTargets != null) {
            stageTargets = null;
        }
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = null;
        }
        tiles = null;
        kindWeights = null;
        neighbors = null;
        neighborFlags = null;
        tileFrameSprites = null;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        actors = null;
        for (int i = 0; i < particles.length; i++) {
            particles[i] = null;
        }
        particles = null;
        for (int i = 0; i < popups.length; i++) {
            popups[i] = null;
        }
        popups = null;
        decorSprite = null;
        decorSpeeds = null;
        decorX = null;
        decorY = null;
        player = null;
        cleanUp();
        clearLevel();
        unloadFrameGroup(3);
        clearStrings(2);
        cleanUp();
        musicRestartPending = true;
        ackNumber = -1;
        // A label is queued only after endState 8 outside mode 190: 186 and 187 give 20 (table
        // 0), 188 gives 21, 181 gives 23, and any other mode gives 22.
        if (bulletSpeed != 190 && deviceType == 8) {
            if (bulletSpeed == 187 || bulletSpeed == 186) {
                pendingLabel = 20;
                return;
            }
            if (bulletSpeed == 188) {
                pendingLabel = 21;
                return;
            }
            if (bulletSpeed == 181) {
                pendingLabel = 23;
                return;
            }
            pendingLabel = 22;
        }
    }

    /**
     * Font 7 is drawn 2 pixels higher; all other fonts are drawn at y.
     */
    private static void drawLabel(int font, String text, int x, int y, int anchor) {
        if (font == 7) {
            drawText(font, text, x, y - 2, anchor);
            return;
        }
        drawText(font, text, x, y, anchor);
    }

    /**
     * Star x uses a wider scale than y: 32768 spans the screen width (shift 15), while 8192 spans
     * the height (shift 13). Sprite and speed come from i & 3, so the 16 stars form four groups of
     * four.
     */
    private static void scrollBackground() {
        for (int i = 0; i < 16; i++) {
            int x = starX[i] * screenWidth >> 15;
            int y = starY[i] * screenHeight >> 13;
            drawSprite(starSprites[i & 3], x, y, 3, 0);
            starX[i] -= frameDelta * starSpeeds[i & 3];
            // A star that has moved a quarter width past the left edge re-enters a quarter width
            // past the right edge.
            if (starX[i] < -8192) {
                starX[i] = (1 << 15) + 8192;
            }
        }
    }

    /**
     * The loop bounds 30, 50, 500 and 10 repeat the array sizes from initGame and must change with
     * them. Particles have only life cleared.
     */
    private static void resetObjects() {
        for (int i = 0; i < 30; i++) {
            tiles[i].offsetY = 0;
            tiles[i].offsetX = 0;
            tiles[i].selected = false;
            tiles[i].matched = false;
            tiles[i].falling = false;
            tiles[i].locked = false;
            tiles[i].highlighted2 = false;
            tiles[i].exploding = false;
            tiles[i].frozen = false;
            tiles[i].bomb = false;
            tiles[i].hidden = false;
            tiles[i].highlighted = false;
            tiles[i].velocity = 0;
            tiles[i].fallDistance = 0;
            tiles[i].timer = 0;
            tiles[i].locked = false;
            tiles[i].targetX = 0;
            tiles[i].targetY = 0;
            tiles[i].kind = 0;
            tiles[i].facing = -1;
            tiles[i].matchGroup = -1;
            tiles[i].rowGroup = -1;
            tiles[i].colGroup = -1;
            tiles[i].chainId = -1;
            tiles[i].frame = 0;
            tiles[i].animStep = 0;
        }
        for (int i = 0; i < 50; i++) {
            actors[i].firing = false;
            actors[i].dying = false;
            actors[i].timer = 0;
            actors[i].target = -1;
            actors[i].targetIndex = -1;
            actors[i].sprite = -1;
            actors[i].frame = -1;
            actors[i].step = 0;
            actors[i].linkPrev = -1;
            actors[i].linkNext = -1;
            actors[i].owner = -1;
            actors[i].x = 0;
            actors[i].y = 0;
            actors[i].moving = false;
            actors[i].landed = false;
            actors[i].flipped = false;
            actors[i].visible = false;
        }
        for (int i = 0; i < 500; i++) {
            particles[i].life = 0;
        }
        for (int i = 0; i < 10; i++) {
            popups[i].timeLeft = 0;
            popups[i].tileIndex = -1;
            popups[i].sprite = -1;
            popups[i].frame = 0;
        }
    }

    private static void selectTheme() {
        // In altMode the theme follows altModeId instead of gameMode.
        int mode = bulletSpeed;
        if (buttonsVisible) {
            mode = pendingKind;
        }
        switch (mode) {
            case 181:
                // player.stage is read only while stageTargets is non-null. With stageTargets
                // null, mode 181 gets theme 0.
                if (stageTargets != null) {
                    // Stages 1 to 5 break out to theme 0. Stages 6-12 get theme 1, 13-18 theme 2,
                    // 19-24 theme 3, 25-30 theme 5, and later stages theme 4.
                    if (player.level > 5) {
                        if (player.level <= 12) {
                            setTheme(1);
                            return;
                        }
                        if (player.level <= 18) {
                            setTheme(2);
                            return;
                        }
                        if (player.level <= 24) {
                            setTheme(3);
                            return;
                        }
                        if (player.level <= 30) {
                            setTheme(5);
                            return;
                        }
                        setTheme(4);
                        return;
                    }
                    break;
                }
                setTheme(0);
                return;
            case 187:
                setTheme(0);
                return;
            case 188:
                setTheme(2);
                return;
            case 189:
                setTheme(4);
                return;
            case 190:
                setTheme(1);
                return;
            default:
                break;
        }
        setTheme(0);
    }

    /**
     * Draws only in altMode, 25 pixels from the left and bottom edges.
     */
    private static void drawCornerIcon() {
        if (buttonsVisible) {
            menuButtonX = 25;
            menuButtonY = screenHeight - 25;
            drawSprite(70, menuButtonX, menuButtonY, 3, 0);
            drawSprite(71, menuButtonX, menuButtonY, 3, 0);
        }
    }

    /**
     * Fills the 5 x 6 board column by column, top row first, so cell = col + row * columns. Each
     * cell gets six neighbour slots in clockwise order: 0 up, 1 upper right, 2 lower right, 3
     * down, 4 lower left, 5 upper left. Odd columns sit half a row higher than even ones.
     */
    private static void buildBoard() {
        if (buttonsVisible) {
            stageIndex = 0;
            activeTile = levelLayout[0];
            levelScript = loadIntBlock(0, 1344, 800, null);
        }
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < 6; row++) {
                int cell = col + row * columns;
                // Passes coordinates centred on the board: col - 2 runs from -2 to 2 and row - 2
                // from -2 to 3.
                initSprite(cell, (byte) (col - 2), (byte) (row - 2));
                // preset layouts hold three values per cell, starting at cell 5
                if (buttonsVisible && cell >= 5 && cell <= 24 && levelLayout != null) {
                    // Index 0 of levelLayout is the script start read above, so cell 5 uses
                    // indices 1 to 3 and cell 7 uses 7 to 9.
                    int kind = levelLayout[(cell - 5) * 3 + 1];
                    int variant = levelLayout[(cell - 5) * 3 + 2];
                    boolean fixed = false;
                    if (levelLayout[(cell - 5) * 3 + 3] == 1) {
                        fixed = true;
                    }
                    if (stageIndex <= 36) {
                        tiles[cell].kind = (byte) kind;
                        tiles[cell].facing = variant;
                        tiles[cell].highlighted = fixed;
                        tiles[cell].frame = tiles[cell].kind * 6 * 3;
                        tiles[cell].frame += tiles[cell].facing * 3;
                        tiles[cell].animStep = 100;
                    }
                }
                // six neighbour slots per cell on the hex grid, -1 where none
                if (row == 0) {
                    neighbors[cell * 6] = -1;
                } else {
                    neighbors[cell * 6] = cell - 5;
                }
                if (row == 5) {
                    neighbors[cell * 6 + 3] = -1;
                } else {
                    neighbors[cell * 6 + 3] = cell + 5;
                }
                // The edge tests use the literals 4 and 5 for the last column and row, and the
                // offsets 4, 5 and 6 assume five columns, so all of them hold only while columns
                // is 5.
                if (col == 4) {
                    neighbors[cell * 6 + 1] = -1;
                    neighbors[cell * 6 + 2] = -1;
                } else if ((col & 1) == 1) {
                    if (row == 0) {
                        neighbors[cell * 6 + 1] = -1;
                    } else {
                        neighbors[cell * 6 + 1] = cell - 4;
                    }
                    neighbors[cell * 6 + 2] = cell + 1;
                } else {
                    neighbors[cell * 6 + 1] = cell + 1;
                    if (row == 5) {
                        neighbors[cell * 6 + 2] = -1;
                    } else {
                        neighbors[cell * 6 + 2] = cell + 6;
                    }
                }
                if (col == 0) {
                    neighbors[cell * 6 + 5] = -1;
                    neighbors[cell * 6 + 4] = -1;
                } else if ((col & 1) == 1) {
                    if (row == 0) {
                        neighbors[cell * 6 + 5] = -1;
                    } else {
                        neighbors[cell * 6 + 5] = cell - 6;
                    }
                    neighbors[cell * 6 + 4] = cell - 1;
                } else {
                    neighbors[cell * 6 + 5] = cell - 1;
                    if (row == 5) {
                        neighbors[cell * 6 + 4] = -1;
                    } else {
                        neighbors[cell * 6 + 4] = cell + 4;
                    }
                }
                int above;
                // The cell above (cell - 5) is always built earlier in this column's top-down
                // pass. A tile of kind 8 above forces this tile's variant to 0.
                if ((above = neighbors[cell * 6]) != -1 && tiles[above].kind == 8) {
                    tiles[cell].facing = 0;
                }
                // Each kind spans 6 variants of 3 frames each, so kind 2, variant 4 starts at
                // frame 36 + 12 = 48.
                tiles[cell].frame = tiles[cell].kind * 6 * 3;
                tiles[cell].frame += tiles[cell].facing * 3;
                tiles[cell].animStep = 100;
            }
        }
    }
   private static int[] keyLast = new int[5];
   private static int nextLevel;
   private static int colIndex;
   private static int menuCursor;
   private static short[] shortTable;
   private static boolean restartPending;

   private static void showLevelIntro() {
      StringBuffer msg = new StringBuffer();
      if (bulletSpeed == 181) {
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
      buffer.append(replacePlaceholder(stringTable[242], formatNumber(player.score), 1));
      buffer.append(replacePlaceholder(stringTable[239], formatNumber(player.shots > 0 ? Math.min(100, player.accuracy * 100 / player.shots) : 0), 1));
      buffer.append(replacePlaceholder(stringTable[240], formatNumber(player.maxCombo), 1));
      buffer.append(replacePlaceholder(stringTable[243], formatNumber(player.bossKills), 1));
      buffer.append(replacePlaceholder(stringTable[241], formatNumber(player.enemiesKilled), 1));
      String text = buffer.toString();
      showMessageDialog(text, 1235, true, false);
   }

   private static void showLevelNotice() {
      StringBuffer msg = new StringBuffer();
      switch (bulletSpeed) {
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

         // This resets spawnsMade and charge on all 30 board tiles before any clearing.
         for(int i = 0; i < 30; ++i) {
            tiles[i].spawnsMade = 0;
            tiles[i].charge = 0;
         }

         // clear marked tiles
         for(int col = 0; col < columns; ++col) {
            // Rows are scanned from the bottom row (5) upward, and tiles are indexed row-major by
            // columns.
            for(int row = 5; row >= 0; --row) {
               int idx = col + row * columns;
               if (tiles[idx].dead && tiles[idx].marked) {
                  if (tiles[idx].kind < 5) {
                     if (tiles[idx].kind != 9) {
                        tiles[idx].kind = 9;
                        tiles[idx].dropped = false;
                        if (bulletSpeed == 181 && tiles[idx].selected) {
                           onTileCleared(idx);
                        }

                        ++player.enemiesKilled;
                        spawnFromZone(idx, 3);
                        spawnFromZone(idx, 4);
                        player.scoreChanged = true;
                        player.stunTimer = 300;
                        player.flipped = !player.flipped;
                        resolveLinks();
                     }
                  } else {
                     tiles[idx].dead = false;
                     tiles[idx].marked = false;
                  }
               }
            }
         }

         int freeShotCell = -1;

         // move tiles into the empty neighbour cell
         for(int col = 0; col < columns; ++col) {
            for(int row = 5; row >= 0; --row) {
               int fromCell = col + row * columns;
               int toCell;
               // Only tiles of kind 5 or below whose scale is at most 8 << 16 (524288) may fall
               // into neighbour slot 3. A tile that has just moved gets the larger scale set
               // below, so it is not moved again until that scale drops. Kind 9 marks an empty
               // cell, and -1 means there is no neighbour.
               if (tiles[fromCell].kind <= 5 && tiles[fromCell].height <= 8 << 16 && (toCell = neighbors[fromCell * 6 + 3]) != -1 && tiles[toCell].kind == 9) {
                  tiles[toCell].kind = tiles[fromCell].kind;
                  tiles[toCell].flip = tiles[fromCell].flip;
                  tiles[toCell].facing = tiles[fromCell].facing;
                  tiles[toCell].selected = tiles[fromCell].selected;
                  // The sprite index is kind * 18 + frame * 3, giving 6 frames of 3 entries per
                  // kind. For example, kind 2 with frame 1 gives 36 + 3 = 39.
                  tiles[toCell].frame = tiles[toCell].kind * 6 * 3;
                  tiles[toCell].frame += tiles[toCell].facing * 3;
                  tiles[toCell].animStep = 100;
                  tiles[toCell].dead = tiles[fromCell].dead;
                  // The mark moves with the tile; the cell it leaves is empty and marked, as a cleared one is.
                  tiles[toCell].marked = tiles[fromCell].marked;
                  tiles[fromCell].marked = true;
                  // The shift binds after the addition, so this is ((base + 2) << 13) /
                  // screenHeight, with base 58 in landscape and 70 otherwise. A 240-high landscape
                  // screen gives 60 * 8192 / 240 = 2048, and the shift below makes the scale 2048
                  // << 10 = 32 << 16.
                  int rowHeightFrac = ((screenWidth > screenHeight ? 70 - 12 : 70) + 2 << 13) / screenHeight;
                  tiles[toCell].height = rowHeightFrac << 10;
                  tiles[toCell].velocity = tiles[fromCell].velocity - 2048;
                  if (!tiles[fromCell].dropped) {
                     player.pendingPoints += 1;
                     addPopup(tiles[fromCell].x, tiles[fromCell].y, 1);
                  }

                  tiles[fromCell].kind = 9;
                  tiles[fromCell].dropped = false;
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
               switch (bulletSpeed) {
                  case 181:
                     break;
                  case 186:
                  case 187:
                     player.fireInterval -= 150;
                     break;
                  case 189:
                     player.fireInterval -= 200;
                     break;
                  case 190:
                     player.fireInterval -= 0;
                     break;
                  default:
                     player.fireInterval -= 175;
               }

               // The bonus pool never drops below 1000.
               if (player.fireInterval < 1000) {
                  player.fireInterval = 1000;
               }
            }

            // A pending clear is turned into a due bonus here, and updateGameLogic saves once no
            // chain is active.
            if (player.clearPending) {
               player.clearBonusDue = true;
               ++player.upgrades;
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
                  int emptyCell = col + row * columns;
                  if (tiles[emptyCell].kind == 9) {
                     // The position is passed relative to column 2 and row 2.
                     initSprite(emptyCell, (byte)(col - 2), (byte)(row - 2));
                     // The first candidate cell is always picked, and each later one replaces it
                     // with a 1-in-2 chance. Only the last pick stays selected. While allowRetry
                     // is set, only columns 0 to 2 qualify.
                     if (player.freeShots > 0 && (!allowRetry || col <= 2) && (freeShotCell == -1 || (nextRandom() & 1) == 1)) {
                        if (freeShotCell != -1) {
                           tiles[freeShotCell].selected = false;
                        }

                        freeShotCell = emptyCell;
                        tiles[emptyCell].selected = true;
                     }

                     if (buttonsVisible) {
                        if (stageIndex <= 36) {
                           for(int pairIndex = 0; pairIndex < 20; ++pairIndex) {
                              int presetKind;
                              // presetTiles holds 20 (kind, frame) pairs per column. Column 1,
                              // pair 3 reads index 46 for the kind and 47 for the frame. The first
                              // unused pair is taken and then overwritten with -1, so each preset
                              // is placed once.
                              if ((presetKind = levelScript[(col * 20 << 1) + (pairIndex << 1)]) != -1) {
                                 int presetFacing = levelScript[(col * 20 << 1) + (pairIndex << 1) + 1];
                                 tiles[emptyCell].kind = (byte)presetKind;
                                 tiles[emptyCell].facing = presetFacing;
                                 tiles[emptyCell].frame = tiles[emptyCell].kind * 6 * 3;
                                 tiles[emptyCell].frame += tiles[emptyCell].facing * 3;
                                 tiles[emptyCell].animStep = 100;
                                 levelScript[(col * 20 << 1) + (pairIndex << 1)] = -1;
                                 break;
                              }
                           }
                        }
                     } else {
                        boolean belowEmpty = true;
                        if (row == 1 && deviceType > 3) {
                           for(int i12 = 0; i12 < 3; ++i12) {
                              if (tiles[col + (row + 1 + i12) * 5].kind != 0) {
                                 belowEmpty = false;
                              }
                           }

                           if (belowEmpty) {
                              if ((nextRandom() & 1) == 1) {
                                 tiles[emptyCell].kind = 4;
                              } else {
                                 tiles[emptyCell].kind = 1;
                              }
                           }
                        }
                     }

                     player.stunTimer = 300;
                     tiles[emptyCell].frame = tiles[emptyCell].kind * 6 * 3;
                     tiles[emptyCell].frame += tiles[emptyCell].facing * 3;
                     tiles[emptyCell].animStep = 100;
                  }
               }
            }
         }

         // A free shot is spent only when a refilled cell was actually selected. The level-1 hint
         // is shown once.
         if (player.freeShots > 0 && freeShotCell != -1) {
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

      if (restartPending) {
         restartPending = false;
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
            player.chain = 0;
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
         if (abs(tiles[k].velocity) > 256 * frameDelta) {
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
            if (player.chain == 0) {
               multiplier = 1;
            } else {
               multiplier = player.chain;
            }

            player.score += player.pendingPoints * multiplier;
            player.pendingPoints = 0;
            // bonusAwarded limits this reward to once.
            if (bulletSpeed != 190 && !buttonsVisible && player.score > player.targetScore && !player.bonusAwarded) {
               if (player.lockTimer <= 0) {
                  player.bannerTimer = 3000;
                  player.messageId = 25;
                  player.shakeAmount = 8192;
               }

               player.bonusAwarded = true;
               vibrate(300);
               setEyeMode(5);
               setHeadMotion(2);
               setMouthMode(3);
            }
         }

         player.chain = 0;
      }

      if (moodCue != -1) {
         moodCue = -1;
      }

      if (wasChainActive && !player.chainActive) {
         player.allClear = true;
      }

      if (buttonsVisible && !player.chainActive && (stageIndex == 10 || stageIndex == 15 || stageIndex == 20 || stageIndex == 25 || stageIndex == 30 || stageIndex == 33 || stageIndex == 36 || stageIndex == 39)) {
         advanceTutorial();
      }

      if (player.lockTimer <= 0 && player.freezeTimer <= 0) {
         actorTimeStep = frameDelta;

         for(int k = 0; k < 50; ++k) {
            if ((!player.hardMode || player.level <= 5) && !bulletFired) {
               boolean hit = false;
               boolean moved;
               if (actors[k].firing) {
                  // Cooldown drops in steps of 100 and never goes below zero.
                  if (actors[k].cooldown >= 100) {
                     actors[k].cooldown -= 100;
                  }

                  // advance in steps of at most 16 time units
                  if (actorTimeStep > 16) {
                     moved = moveProjectile(k, actorTimeStep);
                  } else {
                     actors[k].tickAccum += actorTimeStep;
                     if (actors[k].tickAccum > 16) {
                        actors[k].tickAccum -= 16;
                        moved = moveProjectile(k, 16);
                     } else {
                        moved = false;
                     }
                  }
               } else {
                  moved = false;
               }

               if (moved) {
                  actors[k].prevX = actors[k].x;
                  actors[k].prevY = actors[k].y;
                  int targetTile = actors[k].target;
                  if (actors[k].isPlayer) {
                     tiles[targetTile].marked = true;
                  }

                  // A shot ending on a kind 7 or kind 3 tile scores 2 for the player or 1
                  // otherwise, counts a boss kill and stops the actor.
                  if (tiles[targetTile].kind != 7 && tiles[targetTile].kind != 3) {
                     int attackPass = 0;
                     // There are at most two passes, with attackPass = 0 and then attackPass = 1, and the second
                     // runs only if nothing hit. Within a pass, directions 3, 2 and 4 are tried in
                     // that order. The first success claims the target, and later successes fire a
                     // projectile instead.
                     do {
                        if (canAttack(k, targetTile, 3, attackPass)) {
                           hit = assignTarget(k, targetTile, 3);
                        }

                        if (canAttack(k, targetTile, 2, attackPass)) {
                           if (!hit) {
                              hit = assignTarget(k, targetTile, 2);
                           } else {
                              spawnActorEffect(k, 0);
                              fireProjectile(targetTile, 2, actors[k].isPlayer, actors[k].bulletType);
                              actors[k].canFire = false;
                           }
                        }

                        if (canAttack(k, targetTile, 4, attackPass)) {
                           if (!hit) {
                              hit = assignTarget(k, targetTile, 4);
                           } else {
                              spawnActorEffect(k, 0);
                              fireProjectile(targetTile, 4, actors[k].isPlayer, actors[k].bulletType);
                              actors[k].canFire = false;
                           }
                        }

                        ++attackPass;
                     } while(!hit && attackPass == 1);

                     // If the tile has none of parts 3, 4 or 2, the shot ends, and the player is
                     // penalised.
                     if (!isPartSet(targetTile, 3) && !isPartSet(targetTile, 4) && !isPartSet(targetTile, 2)) {
                        spawnActorEffect(k, 2);
                        actors[k].firing = false;
                        if (actors[k].isPlayer) {
                           addPenalty();
                        }
                     }
                  } else if (actors[k].isPlayer) {
                     if (actors[k].firing) {
                        spawnActorEffect(k, 10);
                        ++player.bossKills;
                        ++player.accuracy;
                        player.pendingPoints += 2;
                        addPopup(actors[k].prevX, actors[k].prevY, 2);
                        spawnActorEffect(k, 1);
                        actors[k].firing = false;
                        addPenalty();
                        if (stageIndex == 22) {
                           advanceTutorial();
                        }
                     }
                  } else if (actors[k].firing) {
                     ++player.bossKills;
                     player.pendingPoints += 1;
                     addPopup(actors[k].prevX, actors[k].prevY, 1);
                     spawnActorEffect(k, 1);
                     actors[k].firing = false;
                     addPenalty();
                  }
               } else {
                  actors[k].blocked = false;
                  // With no tile, or with the part opposite the actor's slot unset, a persistent
                  // actor stops. Others are only flagged blocked for this frame, and that flag is
                  // cleared again at the top of every frame.
                  if ((actors[k].target == -1 || !isPartSet(actors[k].target, wrapDirection(actors[k].direction + 3))) && actors[k].firing) {
                     if (actors[k].nearTarget) {
                        spawnActorEffect(k, 2);
                        actors[k].firing = false;
                        if (actors[k].isPlayer) {
                           addPenalty();
                        }
                     } else {
                        actors[k].blocked = true;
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
         if (player.shakeAmount != 0) {
            // Each of the 7 rounds takes the first free particle (life <= 0), and setting l to 500
            // ends the search. A burst therefore spawns at most 7 particles. Even slots spawn at
            // alertX + 4096, and odd slots alternate between +2048 and -2048 by round.
            for(int burst = 0; burst < 7; ++burst) {
               for(int l = 0; l < 500; ++l) {
                  if (particles[l].life <= 0) {
                     if ((l & 1) == 0) {
                        spawnParticle(l, 2, player.shakeAmount + 4096, player.alertY);
                     } else if ((burst & 1) == 0) {
                        spawnParticle(l, 2, player.shakeAmount + 4096 + 2048, player.alertY);
                     } else {
                        spawnParticle(l, 2, player.shakeAmount + 4096 - 2048, player.alertY);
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

      // Live popups rise by 3 per time unit and expire when their life runs out.
      for(int l = 0; l < 10; ++l) {
         if (popups[l].timeLeft > 0) {
            popups[l].timeLeft -= frameDelta;
            popups[l].y -= 3 * frameDelta;
         }
      }

      updateBoard();
      // levelEndPending latches while the board is stunned. checkFlowPath then runs exactly once,
      // on the first frame after the stun ends.
      if (player.stunTimer > 0) {
         player.levelEndPending = true;
      }

      if (player.stunTimer <= 0 && player.levelEndPending) {
         player.levelEndPending = false;
         checkFlowPath();
      }

      // The label lets the actor scan leave the block early, which skips the end countdown while
      // any actor is still firing.
      endCheck: {
         if (player.endTimer > 0) {
            // The end countdown is frozen while a menu is open or the shield is up.
            if (!inMenu && player.lockTimer <= 0) {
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
         } else if (player.penalty <= 0) {
            for(int l = 0; l < 50; ++l) {
               if (actors[l].firing) {
                  break endCheck;
               }
            }

            setEyeMode(4);
            if (player.endTimer <= 0) {
               player.endTimer = 2000;
               deleteSaveRecord();
            }
         }
      }

      checkBossReady();
      checkUnlocks();
      if (bulletSpeed == 181) {
         updateBonusLevel();
      }

      boosting = false;
   }

   private static void updateBonusLevel() {
      // The bounds check turns this into a no-op past the last threshold. At most one threshold,
      // and so one free shot, is passed per call.
      if (player.stageIndex >= 0 && player.stageIndex < stageTargets.length) {
         int i = stageTargets[player.stageIndex];
         if (player.score + player.pendingPoints > i) {
            ++player.stageIndex;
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
            if (bulletSpeed == 181 && tiles[i].selected) {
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
         if (player.lockTimer <= 0) {
            vibrate(100);
            if (player.jumpTimer <= 0) {
               player.messageId = 211;
               player.shakeAmount = 8192;
            }
         }

         player.lockTimer = 4000;
      }

      saveSettings();
   }

   private static void finishLevel() {
      deleteSaveRecord();
      // Mode 190 records no ranking. The other modes map to ranking tables 3, 0, 1 and 2.
      if (bulletSpeed != 190) {
         int type = 0;
         switch (bulletSpeed) {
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
         if (lastLevelId != type || thresholds == null) {
            loadRankings(type);
         }

         int rank = -1;

         // The score takes the first of the 10 entries it strictly beats, so a tie does not place.
         for(int i = 0; i < 10; ++i) {
            if (score > thresholds[i]) {
               rank = i;
               break;
            }
         }

         if (rank != -1) {
            initScene();
            String name = inputText(stringTable[25], "", 22, 8);
            if (bulletSpeed == 181) {
               // In mode 181 the recorded level is capped at 40.
               int cappedLevel = player.level > 40 ? 40 : player.level;
               insertScore(type, name, player.score, cappedLevel, player.rank, null);
            } else {
               insertScore(type, name, player.score, player.maxCombo, player.rank, null);
            }
         }
      }

      // Setting deviceType to 8 stops the level-40 boss trigger in onTileCleared.
      deviceType = 8;
   }
    private static byte[] imageBuffer = new byte[1277890];
    private static int renderPass;
    private static int zoomLevel;
    private static int entityCount;
    private static int fontIndex;
    private static int inputIndex;
    private static DataInputStream dataStream;
    private static boolean isPaused;
    private static int lastKey;
    private static int queueLength;
    private static int updateCount;
    private static int waitTimer;
    private static int extraLives;
    private static String inputText;
    private static int[] scoreTable;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int boardBottomY;
    private static boolean isHighlighted;
    private static int mouthOffsetY;

    private static boolean update() {
        // While stunned, cooldown is pinned at 2000 every frame, so it only starts counting down
        // once the stun ends.
        if (player.stunTimer > 0) {
            player.stunTimer -= frameDelta;
            player.cooldown = 2000;
        }

        if (musicRestartPending) {
            musicRestartPending = false;
            stopAllSounds();
            playSound(5, 200, 0);
        }

        selectTheme();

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
        player.shotsFired = 0;
        player.enemyCount = 0;

        for (int i = 0; i < 30; i++) {
            tiles[i].charge = 0;
            tiles[i].dead = false;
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
                player.chainActive = false;
                for (int i = 0; i < 30; i++) {
                    tiles[i].moveX = 0;
                    tiles[i].moveY = 0;
                    updateEntity(i);

                    // The threshold scales with frame time: at frameDelta 20, energy >> 10 must
                    // exceed 5120. Any tile over it re-arms stunTimer, which holds this phase
                    // until the tiles settle.
                    if (abs(tiles[i].height >> 10) > 256 * frameDelta) {
                        player.stunTimer = 300;
                    }
                }
                player.spawning = false;
                if (player.stunTimer <= 0 && !resumeSaved && !inMenu) {
                    deviceType = 3;
                    if (buttonsVisible) {
                        playSound(5, 200, 0);
                        deviceType = 5; // Skip directly to state 5
                        // With phaseTimer at 0, the next frame advances straight on to 6.
                        player.phaseTimer = 0;
                        // The mode's opening message waits for the tutorial's end (startNewGame).
                        player.warnTimer = 0;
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
                player.chainActive = false;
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
                updateGameLogic();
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
            saveSettings();
            isHighlighted = false;
        }

        // Layout and effects are skipped only when a menu is open with buttons visible.
        if (!inMenu || !buttonsVisible) {
            if (screenWidth > screenHeight) {
                compactLayout = true;
            } else {
                compactLayout = false;
            }

            // wobbleTimer grows 4 per ms, so this intro wobble lasts 128 ms of frame time before
            // settling to 0.
            if (wobbleTimer < 512) {
                wobbleTimer += frameDelta << 2;
                wobbleY = sineTable[(170 + wobbleTimer) % 512] >> 14;
                wobbleX = wobbleY >> 1;
            } else {
                wobbleY = 0;
                wobbleX = 0;
            }

            if (compactLayout) {
                if (bulletSpeed == 190) {
                    faceY = screenHeight >> 2;
                } else {
                    faceY = screenHeight >> 1;
                }
                // >> binds looser than -, so this is screenWidth - ((screenWidth - 320) >> 1);
                // e.g. 640 gives 480.
                faceX = screenWidth - (screenWidth - 320 >> 1);
                boardOffsetX = 160;
                if (allowRetry) {
                    boardOffsetX += getColumnSpacing();
                }
                // Half the board height: (58 + 2) * 9 >> 2 = 135 in landscape, (70 + 2) * 9 >> 2 =
                // 162 in portrait.
                boardOffsetY = (screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
                boardBottomY = (screenHeight >> 1) + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2);
            } else {
                faceY = 50;
                if (bulletSpeed == 190) {
                    faceX = screenWidth >> 1;
                } else {
                    faceX = screenWidth / 29 + 50;
                }
                boardOffsetX = screenWidth >> 1;
                if (allowRetry) {
                    boardOffsetX += getColumnSpacing();
                }
                // Works out to screenHeight - 284 in landscape and screenHeight - 339 in portrait.
                boardOffsetY = (screenHeight - (screenWidth > screenHeight ? 322 : 386)) + (screenWidth > screenHeight ? 38 : 47);
                // The two terms cancel, so boardBottomY equals screenHeight.
                boardBottomY = (screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1)) + (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1);
            }

            amplitude = 9;
            mouthOffsetY = 9;

            switch (headMotion) {
                case 1:
                    // absValue keeps the bob upward only; smoothedClock >> 1 runs it at half speed.
                    faceY -= abs(sineTable[(smoothedClock >> 1) % 512] * (amplitude << 1)) >> 14;
                    break;
                case 2:
                    faceX += sineTable[smoothedClock % 512] * amplitude >> 14;
                    break;
            }

            // Guards the eases below against division by zero when no time has passed.
            int safeDelta = frameDelta != 0 ? frameDelta : 1;

            if (player.mode == 0) {
                // Moves 1/frameDelta of the remaining gap, so at frameDelta 1 it snaps. Integer
                // division stops it short once the gap is under frameDelta.
                faceOffsetY += (294912 - faceOffsetY) / safeDelta;
            } else {
                faceOffsetY += (0 - faceOffsetY) / safeDelta;
            }

            int leftTargetX = 0, leftTargetY = 0, rightTargetX = 0, rightTargetY = 0;

            switch (eyeMode) {
                case 0:
                    leftTargetX = 0; leftTargetY = 0; rightTargetX = 0; rightTargetY = 0;
                    break;
                case 1: {
                    int baseX = targetColumn * getColumnSpacing();
                    int baseY = (targetRow + 1) * getRowHeight();
                    // Half a cell width: (58 << 12) / 4569 = 51, >> 1 = 25 in landscape; 70 gives
                    // 62, >> 1 = 31 in portrait.
                    int cx = baseX - ((((screenWidth > screenHeight ? 58 : 70) << 12) / 4569) >> 1);
                    int finalX = cx + (boardOffsetX + wobbleX);
                    int finalY = baseY + boardOffsetY + wobbleY;
                    // Even columns sit half a cell lower: 30 px in landscape, 36 in portrait.
                    if ((targetColumn & 1) == 0) {
                        finalY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                    }
                    int centerX = finalX + (getColumnSpacing() >> 1);
                    int centerY = finalY + (getRowHeight() >> 1);
                    // Parsed as (faceX + 100) >> 1.
                    int px2 = faceX + 100 >> 1;
                    int py2 = faceY + 100 >> 1;
                    int dx = centerX - px2;
                    int dy = centerY - py2;
                    // Distance is taken in 16.16 fixed point and shifted back. dx and dy are then
                    // scaled to a length of amplitude and moved to << 13.
                    int dist = approxDistance(dx << 16, dy << 16) >> 16;
                    dx = (dx * amplitude) / dist;
                    dy = (dy * amplitude) / dist;
                    leftTargetX = dx << 13;
                    leftTargetY = dy << 13;
                    rightTargetX = dx << 13;
                    rightTargetY = dy << 13;
                    break;
                }
                case 2:
                    // Sine wave based offsets
                    leftTargetX = (sineTable[32] * amplitude) >> 14;
                    leftTargetY = (sineTable[160] * amplitude) >> 14;
                    leftTargetX = leftTargetX << 13;
                    leftTargetY = leftTargetY << 13;
                    rightTargetX = (sineTable[288] * amplitude) >> 14;
                    rightTargetY = (sineTable[416] * amplitude) >> 14;
                    rightTargetX = rightTargetX << 13;
                    rightTargetY = rightTargetY << 13;
                    break;
                case 3:
                    leftTargetX = 0; leftTargetY = 0; rightTargetX = 0; rightTargetY = 0;
                    break;
                case 4: {
                    int orbitX = (sineTable[smoothedClock % 512] * amplitude) >> 14;
                    int orbitY = (sineTable[(smoothedClock + 128) % 512] * amplitude) >> 14;
                    leftTargetX = orbitX << 13;
                    leftTargetY = orbitY << 13;
                    rightTargetX = -orbitX << 13;
                    rightTargetY = -orbitY << 13;
                    break;
                }
                case 5: {
                    int leftOrbitX = (sineTable[smoothedClock % 512] * amplitude) >> 14;
                    int leftOrbitY = (sineTable[(smoothedClock + 128) % 512] * amplitude) >> 14;
                    leftTargetX = leftOrbitX << 13;
                    leftTargetY = leftOrbitY << 13;
                    int rightOrbitX = (sineTable[(smoothedClock + 128) % 512] * amplitude) >> 14;
                    int rightOrbitY = (sineTable[(smoothedClock + 256) % 512] * amplitude) >> 14;
                    rightTargetX = -rightOrbitX << 13;
                    rightTargetY = -rightOrbitY << 13;
                    break;
                }
                case 6:
                    if ((smoothedClock & 0x80) == ((smoothedClock + 300) & 0x200)) {
                        leftTargetX = amplitude << 13;
                        rightTargetX = -amplitude << 13;
                    } else {
                        leftTargetX = -amplitude << 13;
                        rightTargetX = amplitude << 13;
                    }
                    if ((smoothedClock & 0x400) != 0) {
                        leftTargetX = rightTargetX;
                    } else {
                        rightTargetX = leftTargetX;
                    }
                    break;
            }

            // Below 3 ms the offsets snap. Otherwise smoothDiv is frameDelta / 3, e.g. 10 at 30
            // ms, so each frame closes a tenth of the gap.
            int smoothDiv = frameDelta < 3 ? 1 : frameDelta / 3;
            leftPupilX += (leftTargetX - leftPupilX) / smoothDiv;
            leftPupilY += (leftTargetY - leftPupilY) / smoothDiv;
            rightPupilX += (rightTargetX - rightPupilX) / smoothDiv;
            rightPupilY += (rightTargetY - rightPupilY) / smoothDiv;

            if (faceTimer > 0) {
                faceTimer -= frameDelta;
            } else {
                // Once faceTimer runs out, the effects fall back to these defaults every frame.
                eyeMode = 1;
                headMotion = 0;
                mouthMode = 1;
            }

            eyeBlinkTimer += frameDelta;
            // Wraps to 0 once past 2000; the remainder is dropped, not carried.
            if (eyeBlinkTimer > 2000) {
                eyeBlinkTimer = 0;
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
            if (!actors[enemy].firing) {
                continue;
            }
            boolean shouldDestroy = false;

            int nearestIdx = -1;
            // Search radius is 60 px in landscape and 72 in portrait; only tiles 5 to 24 are
            // candidates.
            int bestDist = (screenWidth > screenHeight ? 58 : 70) + 2;
            for (int t = 5; t < 25; t++) {
                int tileX = tiles[t].x;
                int tileY = tiles[t].y;
                int dist = approxDistance(tileX - actors[enemy].x << 16, tileY - actors[enemy].y << 16) >> 16;
                if (dist < bestDist) {
                    bestDist = dist;
                    nearestIdx = t;
                }
            }

            // nearestIdx stays -1 when nothing is in range. The energy limit matches the one in
            // update.
            if (nearestIdx > 0 && (tiles[nearestIdx].kind == 9 || abs(tiles[nearestIdx].height >> 10) > 256 * frameDelta)) {
                shouldDestroy = true;
            }

            if (!shouldDestroy && (tiles[actors[enemy].tileA].kind == 9 || tiles[actors[enemy].target].kind == 9)) {
                // Size as a share of screen width in 1/8192 units.
                int size = (getColumnSpacing() << 13) / screenWidth;
                int tileALeft = tiles[actors[enemy].tileA].x - (size >> 1);
                int tileATop = tiles[actors[enemy].tileA].y - (size >> 1);
                int targetLeft = tiles[actors[enemy].target].x - (size >> 1);
                int targetTop = tiles[actors[enemy].target].y - (size >> 1);

                // Only the tile the actor is closer to decides; a kind-9 tile on the far side
                // alone does not destroy it.
                if (approxDistance(actors[enemy].x - tileALeft << 16, actors[enemy].y - tileATop << 16) >> 16
                        < approxDistance(actors[enemy].x - targetLeft << 16, actors[enemy].y - targetTop << 16) >> 16) {
                    if (tiles[actors[enemy].tileA].kind == 9) {
                        shouldDestroy = true;
                    }
                } else if (tiles[actors[enemy].target].kind == 9) {
                    shouldDestroy = true;
                }
            }

            if (shouldDestroy) {
                spawnActorEffect(enemy, 1);
                addPenalty();
                actors[enemy].firing = false;
                // Big actors score 2, others 1; killCount rises by one either way.
                if (actors[enemy].isPlayer) {
                    player.bossKills++;
                    player.accuracy++;
                    player.score += 2;
                    addPopup(actors[enemy].x, actors[enemy].y, 2);
                } else {
                    player.bossKills++;
                    player.score++;
                    addPopup(actors[enemy].x, actors[enemy].y, 1);
                }
            }
        }
    }

    private static void checkFlowPath() {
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
                        if (bulletSpeed == 181 && tiles[i].selected) {
                            onTileCleared(i);
                        }

                        tiles[i].dropped = false;
                        tiles[i].marked = true;
                        resolveLinks();
                    }
                }

                player.scoreChanged = true;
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

        if (allowRetry && (tiles[nextSlot].col > 0 || tiles[startSlot].col > 0)) {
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
                if (canReach(nextSlot, wrapDirection(targetSlot))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrapDirection(targetSlot + 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrapDirection(targetSlot - 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrapDirection(targetSlot + 2))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrapDirection(targetSlot - 2))) {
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
                if (canReach(nextSlot, wrapDirection(targetSlot + 1))) {
                    tiles[startSlot].linked = true;
                    return true;
                } else if (canReach(nextSlot, wrapDirection(targetSlot - 1))) {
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
        player.alertY = (rowY << 13) / screenHeight;
        player.burstPending = true;

        // Bar thickness shrinks as the banner moves off centre: full rowHeight at offset 0, zero
        // at a full-width offset.
        int barWidth = rowHeight * (screenWidth - abs(offsetX)) / screenWidth;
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
        graphics.setColor(16777215);

        if (player.messageId != 211) {
            drawLabel(5, stringTable[player.messageId], offsetX + (screenWidth >> 1), rowY, 17);
            return;
        }

        String valueText = replacePlaceholder(stringTable[211], new StringBuffer().append("").append(player.level).toString(), 1);
        // The sprite is placed left of centre by the width of the template, not of the filled-in
        // text.
        int valueWidth = measureText(5, stringTable[211]);
        drawSprite(1055, offsetX + (screenWidth >> 1) - valueWidth, rowY - (barWidth >> 1) + rowHeight / 3 + (barWidth >> 1), 6, 0);
        drawLabel(5, valueText, offsetX + (screenWidth >> 1), rowY, 17);
    }

    private static void drawStatus() {
        if (!buttonsVisible) {
            // Countdown labels for phases 3 to 6, hidden while buttons are visible.
            switch (deviceType) {
                case 3:
                    drawLabel(5, stringTable[213], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
                case 4:
                    drawLabel(5, stringTable[214], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
                case 5:
                    drawLabel(5, stringTable[215], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
                case 6:
                    drawLabel(5, stringTable[216], screenWidth >> 1, screenHeight >> 1, 33);
                    break;
            }
        }

        if (bulletSpeed != 190) {
            // A zero multiplier is shown as x1.
            short multiplier = player.chain == 0 ? (short) 1 : player.chain;
            String typeLabel = formatNumber(player.targetScore);
            String countLabel = formatNumber(player.score);
            String countText = new StringBuffer().append(countLabel).append(" x").append(multiplier).toString();

            drawLabel(7, typeLabel, player.barLeft, player.barTop, 36);

            if (scoreBlinkTimer > 0) {
                // Bit 0x80 flips every 128 ms of countdown, blinking the text between fonts 5 and
                // 7.
                if ((scoreBlinkTimer & 0x80) == 0) {
                    drawLabel(5, countText, player.countX, player.countY, 20);
                } else {
                    drawLabel(7, countText, player.countX, player.countY, 20);
                }
                scoreBlinkTimer -= frameDelta;
            } else {
                drawLabel(7, countText, player.countX, player.countY, 20);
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
        } else if (player.endTimer > 0) {
            // bulletFired latches, so the warning check runs once. The limit is 5 enemies when
            // bonusEligible, otherwise under 40.
            if (!bulletFired) {
                bulletFired = true;
                if (player.hardMode) {
                    if (player.level <= 5) showLevelIntro();
                } else if (player.level < 40) showLevelIntro();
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
            if (player.hintTimer > 0) player.hintTimer -= frameDelta;
        }

        int baseX = screenWidth - screenWidth / 29;
        // E.g. width 240 gives baseX 232 and baseY 103.
        int baseY = 100 + (screenWidth / 32 >> 1);
        if (bulletSpeed == 190) {
            if (compactLayout) baseY = (screenHeight >> 2) + 50;
            else baseY = 56;
        }

        pauseButtonX = baseX;
        pauseButtonY = baseY;
        if (compactLayout) pauseButtonX = screenWidth;
        drawSprite(49, pauseButtonX, pauseButtonY, 40, 0);
        drawGridTiles();

        if (player.level <= 40) {
            if (inMenu) drawMessageBox();
            drawCornerIcon();
            paintRoot();
        }
    }
    private static int crcValue;
    private static int chunkLength;
    private static int stepCounter;
    private static int menuOffset;
    private static int lastKeyCode;
    private static int idleTimer;
    private static int[] spriteTable;
    private static String messageText;
    private static String promptText;
    private static int[] paletteTable;
    private static int[] rowOffsets;
    private static int mouthMode;

    /**
     * Needs tiles 6, 25 and 27 active, plus 8 and 29 unless allowRetry. Returns true whenever they
     * are, even when the reward below is skipped; mode 200 keeps the reward from repeating on
     * every call while it is set.
     */
    private static boolean checkBossReady() {
        if (!tiles[6].dead) return false;
        if (!tiles[8].dead && !allowRetry) return false;
        if (!tiles[25].dead) return false;
        if (!tiles[27].dead) return false;
        if (!tiles[29].dead && !allowRetry) return false;
        if (player.bannerTimer <= 0 && player.messageId != 200) {
            vibrate(100);
            player.score = player.score + 25;
            if (player.lockTimer <= 0) {
                player.bannerTimer = 3000;
                player.messageId = 200;
                player.shakeAmount = 8192;
            }
            setEyeMode(5);
            setMouthMode(2);
        }
        return true;
    }

    private static void drawCursor() {
        // Only cells x -2..2, y -1..2 get a cursor, and none while spawnDelay is positive; with
        // allowRetry, columns 1 and 2 are hidden as well.
        if (targetRow >= -1 && targetRow <= 2 && targetColumn >= -2 && targetColumn <= 2 && player.moveCooldown <= 0) {
            if (allowRetry && targetColumn > 0) {
                return;
            }
            int colX = targetColumn * getColumnSpacing();
            int rowY = (targetRow + 1) * getRowHeight();
            int left = colX - (getColumnSpacing() >> 1);
            int x = left + (boardOffsetX + wobbleX);
            int y = rowY + (boardOffsetY + wobbleY);
            // even columns sit half a cell lower
            if ((targetColumn & 1) == 0) {
                // The + binds tighter than >>, so this is (cell + 2) >> 1: 30 px in landscape, 36
                // in portrait.
                y += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            int centerX = x + (getColumnSpacing() >> 1);
            int centerY = y + (getRowHeight() >> 1);
            int px = pointerX;
            int py = pointerY;
            if (px != -1 && py != -1 && aiming) {
                // Distance from (particleIndex, particleCount) to the pointer, passed in 16.16
                // fixed point and shifted back to pixels.
                int distance = approxDistance(abs(px - pressStartX) << 16, abs(py - pressStartY) << 16) >> 16;
                // Threshold is the cell size times 4096 / 3500: (58 << 12) / 3500 = 67 in
                // landscape, 81 in portrait. With no pointer (-1), aimSide keeps its last
                // value.
                if (distance > ((screenWidth > screenHeight ? 58 : 70) << 12) / 3500) {
                    aimSide = -1;
                } else {
                    aimSide = 1;
                }
            }
            int flip = 0;
            // The cursor is flipped when the player's aimSide matches the side picked above.
            if (player.direction == aimSide) {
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
            saveWriter.writeInt(player.score);
            saveWriter.writeInt(player.accuracy);
            saveWriter.writeInt(player.upgrades);
            saveWriter.writeInt(player.maxCombo);
            saveWriter.writeInt(player.bossKills);
            saveWriter.writeInt(player.shots);
            saveWriter.writeInt(player.enemiesKilled);
            saveWriter.writeByte(player.stageIndex);
            saveWriter.writeByte(player.level);
            saveWriter.writeBoolean(player.hardMode);
            saveWriter.writeBoolean(allowRetry);
            // Starts from the byte value of bonusCount and adds every live, collected actor among
            // the first 50; only the top end is capped, at 14.
            byte count = (byte)player.penalty;
            for (int i = 0; i < 50; i++) {
                if (actors[i].firing && actors[i].isPlayer) count++;
            }
            if (count > 14) count = 14;
            saveWriter.writeByte(count);
            saveWriter.writeInt(1401102);
            for (int i = 5; i < 25; i++) {
                saveWriter.writeByte(tiles[i].kind);
                saveWriter.writeByte(tiles[i].facing);
                saveWriter.writeBoolean(tiles[i].selected);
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
        byte parity = (byte)(v1 & 1);
        if (parity != 0) {
            return;
        }
        byte[] record = loadRecord("droplitzSavegame");
        if (record == null) return;

        int rejected = 0;
        try {
            loadBuffer = new ByteArrayInputStream(record);
            saveReader = new DataInputStream(loadBuffer);
            saveReader.readInt();
            // This is the second int of the record, the slot saveGame fills from bulletSpeed. Only
            // 181 and 187 to 190 let the method go on; any other value returns at the rejected check.
            // If reading throws, rejected stays 0 and the method goes on as for an accepted value.
            int ver = saveReader.readInt();
            switch (ver) {
                default:
                    rejected = 1;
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

        if (rejected == 1) return;
        commandTable[2854] = 0;

        if (flagBytes[14] == 1) {
            buttonsVisible = false;
            resumeSaved = true;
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
            player.score = saveReader.readInt();
            player.accuracy = saveReader.readInt();
            player.upgrades = saveReader.readInt();
            player.maxCombo = saveReader.readInt();
            player.bossKills = saveReader.readInt();
            player.shots = saveReader.readInt();
            player.enemiesKilled = saveReader.readInt();
            player.stageIndex = saveReader.readByte();
            player.level = saveReader.readByte();
            player.hardMode = saveReader.readBoolean();
            allowRetry = saveReader.readBoolean();
            // Java % keeps the sign: worldIndex 1 and 7 both give 0, 6 gives 5, and 0 would give
            // -1.
            setTheme((player.level - 1) % 6);
            player.penalty = saveReader.readByte();
            player.displayCount = player.penalty;
            saveReader.readInt();
            for (int i = 5; i < 25; i++) {
                tiles[i].kind = saveReader.readByte();
                tiles[i].facing = saveReader.readByte();
                // col and row are not in the record; an empty cell is refilled from the tile's
                // current position, as the refill does, before locked is read.
                if (tiles[i].kind == 9) initSprite(i, tiles[i].col, tiles[i].row);
                tiles[i].selected = saveReader.readBoolean();
                // Each kind spans 18 sprite frames, 6 sub-columns of 3; kind 2 with subCol 1 gives
                // 36 + 3 = 39.
                tiles[i].frame = tiles[i].kind * 6 * 3;
                tiles[i].frame += tiles[i].facing * 3;
                tiles[i].animStep = 100;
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
        menuButtonX = 25;
        menuButtonY = screenHeight - 25;
        drawSprite(70, menuButtonX, menuButtonY, 3, 0);
        drawSprite(71, menuButtonX, menuButtonY, 3, 0);
    }

    private static void drawBottomBar() {
        // Compact layouts centre on x 160 of a 320 px area, others on the screen centre.
        int centerX = compactLayout ? 160 : screenWidth >> 1;
        int baseY = screenHeight;

        if (compactLayout) {
            // This reduces to (screenHeight >> 1) + 322 - 38 - (58 + 2) * 9 / 4 in landscape; in
            // portrait at height 480 it gives 240 + 386 - 47 - 162 = 417. drawBackground and
            // drawPillars repeat the same expression, so change them together.
            int y = baseY - (screenHeight - (screenWidth > screenHeight ? 322 : 386) + (screenWidth > screenHeight ? 38 : 47)
                    - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2)));
            if (allowRetry) {
                drawSprite(getNarrowBottomBarFrame(), centerX, y, 40, 4);
                drawSprite(getNarrowBottomBarFrame(), centerX, y, 36, 0);
                return;
            }
            drawSprite(getBottomBarFrame(), centerX, y, 40, 4);
            int barClipWidth = screenWidth > screenHeight ? 160 : 192;
            // Keeps the right half inside x 320: with centerX at 160, landscape 160 + 160 fits, while
            // portrait 160 + 192 overshoots by 32, so 160 px are drawn.
            if (centerX + (screenWidth > screenHeight ? 160 : 192) > 320) {
                barClipWidth = (screenWidth > screenHeight ? 160 : 192) - (centerX + (screenWidth > screenHeight ? 160 : 192) - 320);
            }
            drawClippedFrame(getBottomBarFrame(), centerX, y, 36, barClipWidth, screenWidth > screenHeight ? 322 : 386, 0, 0);
            return;
        }
        if (allowRetry) {
            drawSprite(getNarrowBottomBarFrame(), centerX, baseY, 40, 4);
            drawSprite(getNarrowBottomBarFrame(), centerX, baseY, 36, 0);
            return;
        }
        drawSprite(getBottomBarFrame(), centerX, baseY, 40, 4);
        drawSprite(getBottomBarFrame(), centerX, baseY, 36, 0);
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
                drawSprite(getBackgroundTileFrame(), tileX, tileY, 3, 0);
                // The mirror copy is drawn only when tileX is greater than 17.
                if (320 - tileX + 17 < 320) {
                    drawSprite(getBackgroundTileFrame(), 320 - tileX, tileY, 3, 0);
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
                if (tileY < boardOffsetY - 36 || tileY > boardBottomY + 24) {
                    drawSprite(getBackgroundTileFrame(), innerX, tileY, 3, 0);
                    // Mirrored about x 160; the copy is dropped once innerX is 0 or less.
                    int mirroredX = 160 + (160 - innerX);
                    if (mirroredX < 320) {
                        drawSprite(getBackgroundTileFrame(), mirroredX, tileY, 3, 0);
                    }
                }
                row++;
            } while (tileY > 0);
            innerX += (screenWidth > screenHeight ? 32 : 35) >> 1;
            innerColumn++;
        } while (innerX <= 160);
        int edgeColor;
        switch (currentTheme) {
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
        // A 4 px divider at x 320: 1 px in the theme's edge colour, 2 px of level background, 1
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
        // edgeX 40. The step is the border edge frame's width, which must be positive or the loop never ends.
        if ((edgeX = (screenWidth >> 1) - halfWidth) > 0) {
            do {
                drawSprite(getBorderEdgeFrame(), edgeX, screenHeight - (screenWidth > screenHeight ? 322 : 386), 24, 0);
                drawSprite(getBorderEdgeFrame(), screenWidth - edgeX - 1, screenHeight - (screenWidth > screenHeight ? 322 : 386), 20, 0);
            } while ((edgeX -= getFrameWidth(getBorderEdgeFrame())) > 0);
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
                    drawSprite(getBackgroundTileFrame(), tileX, tileY, 3, 0);
                    drawSprite(getBackgroundTileFrame(), screenWidth - tileX, tileY, 3, 0);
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
        int pillarX = tiles[20].col * getColumnSpacing() + boardOffsetX;
        graphics.setColor(getLevelBackground());
        graphics.fillRect(pillarX - (pillarWidth >> 1) - leftEdge, top, pillarWidth + leftEdge + rightEdge, screenHeight - top);
        graphics.setColor(0);
        // The black core starts 2 px higher than the outer frame, so it shows above it.
        graphics.fillRect(pillarX - (pillarWidth >> 1), innerTop, pillarWidth, screenHeight - innerTop);
        int secondX = tiles[22].col * getColumnSpacing() + boardOffsetX;
        graphics.setColor(getLevelBackground());
        graphics.fillRect(secondX - (pillarWidth >> 1) - leftEdge, top, pillarWidth + leftEdge + rightEdge, screenHeight - top);
        graphics.setColor(0);
        graphics.fillRect(secondX - (pillarWidth >> 1), innerTop, pillarWidth, screenHeight - innerTop);
        // With allowRetry only the pillars under tiles 20 and 22 are drawn.
        if (!allowRetry) {
            int thirdX = tiles[24].col * getColumnSpacing() + boardOffsetX;
            graphics.setColor(getLevelBackground());
            graphics.fillRect(thirdX - (pillarWidth >> 1) - leftEdge, top, pillarWidth + leftEdge + rightEdge, screenHeight - top);
            graphics.setColor(0);
            graphics.fillRect(thirdX - (pillarWidth >> 1), innerTop, pillarWidth, screenHeight - innerTop);
        }
    }

    /**
     * Each effect setter restarts faceTimer at 2000.
     */
    private static void setEyeMode(int mode) {
        faceTimer = 2000;
        eyeMode = mode;
    }

    private static void setHeadMotion(int motion) {
        faceTimer = 2000;
        headMotion = motion;
    }

    private static void setMouthMode(int mode) {
        faceTimer = 2000;
        mouthMode = mode;
    }

    private static void drawFace() {
        int mood = 1;
        // Respawning outranks a streak over 3, which outranks any streak. moodCue is set only when
        // the mood changes, and never for mood 1.
        if (player.bannerTimer > 0) {
            mood = 4;
            if (moodLevel != 4) {
                moodCue = 20;
            }
        } else if (player.comboCount > 3) {
            mood = 3;
            if (moodLevel != 3) {
                moodCue = 19;
            }
        } else if (player.comboCount > 0) {
            mood = 2;
            if (moodLevel != 2) {
                moodCue = 18;
            }
        }
        moodLevel = mood;
        drawSprite(28, faceX, faceY, 3, 0);
        int eyes = 1;
        int pupils = 3;
        // While health is positive these setters run every frame, so faceTimer stays at 2000.
        if (player.lockTimer > 0) {
            setEyeMode(5);
            setHeadMotion(1);
            setMouthMode(2);
            pupils = 4;
        }
        // eyes closed while blinking
        if (eyeBlinkTimer < 150 && eyeMode != 3) {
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
        if (doubleBlink && eyeBlinkTimer > 250 && eyeBlinkTimer < 400) {
            eyes = 2;
            pupils = 0;
        }
        switch (mouthMode) {
            case 1:
                // Offsets carry 13 fractional bits, so faceOffsetY 16384 moves by 2 px. The mouth
                // moves up by that amount while the eyes move down.
                drawSprite(31, faceX, faceY + mouthOffsetY - (faceOffsetY >> 13), 17, 0);
                break;
            case 2:
                drawSprite(1048, faceX, faceY - (faceOffsetY >> 13), 17, 0);
                drawSprite(1050, faceX, faceY - (faceOffsetY >> 13), 3, 0);
                break;
            case 3:
                drawSprite(1049, faceX, faceY - (faceOffsetY >> 13), 17, 0);
                break;
            default:
                break;
        }
        if (eyes == 1) {
            if (eyeMode == 3) {
                drawSprite(1046, faceX - 18, (faceOffsetY >> 13) + faceY - 18, 3, 0);
            } else {
                drawSprite(29, faceX - 18, (faceOffsetY >> 13) + faceY - 18, 3, 0);
            }
            if (eyeMode == 3) {
                drawSprite(1046, faceX + 18, (faceOffsetY >> 13) + faceY - 18, 3, 4);
            } else {
                drawSprite(29, faceX + 18, (faceOffsetY >> 13) + faceY - 18, 3, 4);
            }
        } else {
            drawSprite(1046, faceX - 18, (faceOffsetY >> 13) + faceY - 18, 3, 0);
            drawSprite(1046, faceX + 18, (faceOffsetY >> 13) + faceY - 18, 3, 4);
        }
        if (pupils == 3) {
            if (eyeMode != 3) {
                drawSprite(30, faceX - 18 + (leftPupilX >> 13), (faceOffsetY >> 13) + faceY - 18 + (leftPupilY >> 13), 3, 0);
            }
            if (eyeMode != 3) {
                drawSprite(30, faceX + 18 + (rightPupilX >> 13), (faceOffsetY >> 13) + faceY - 18 + (rightPupilY >> 13), 3, 0);
            }
        } else if (pupils == 4) {
            if (eyeMode != 3) {
                drawSprite(1047, faceX - 18 + (leftPupilX >> 13), (faceOffsetY >> 13) + faceY - 18 + (leftPupilY >> 13), 3, 0);
            }
            drawSprite(1047, faceX + 18 + (rightPupilX >> 13), (faceOffsetY >> 13) + faceY - 18 + (rightPupilY >> 13), 3, 0);
        }
    }

    private static void drawScenery() {
        int sceneryY = screenHeight / 14;
        // x is a fraction of screenWidth in 1/8192 steps: 6042 gives 236 px at width 320, and 8000
        // gives 312.
        int sceneryX = 6042;
        int scenery;
        switch (currentTheme) {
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
        } else if (currentTheme != 5 && currentTheme != 2) {
            drawSprite(scenery, sceneryX * screenWidth >> 13, sceneryY, 24, 0);
        } else {
            // drawn after the decorations
            deferredX = sceneryX;
            deferredY = sceneryY;
        }
        // Only slot 3 is compared, so a level change is detected through the last decor frame alone.
        if (decorSprite[3] != getLastDecorFrame()) {
            decorSprite[0] = getFirstDecorFrame();
            decorSprite[1] = getMiddleDecorFrame();
            decorSprite[2] = getMiddleDecorFrame();
            decorSprite[3] = getLastDecorFrame();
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
                decorX[i] -= frameDelta * decorSpeeds[i];
                // wrap around to the right with a new height
                if (decorX[i] < -32768) {
                    decorX[i] = (8192 << 2) + 8192;
                    decorY[i] = nextRandom() & 0xff;
                }
            }
        }
        // Same currentTheme test as the deferral above, so deferredX and deferredY are always set when
        // this runs.
        if (currentTheme == 5 || currentTheme == 2) {
            drawSprite(scenery, deferredX * screenWidth >> 13, deferredY, 24, 0);
        }
    }

    private static void layoutButtons() {
        int turnIconId = 47;
        if (player.direction == 1) {
            turnIconId = 48;
        }
        // bottomY leaves 322 pixels in landscape and 386 in portrait.
        int bottomY = screenHeight - (screenWidth > screenHeight ? 322 : 386);
        if (compactLayout) {
            // In compact layout, both coordinates come from width / 18, and the second is reduced
            // by 23 and clamped at 0. Width 360 gives 340 and 0.
            turnButtonX = screenWidth - (screenWidth / 9 << 1) / 4;
            if ((turnButtonY = (screenWidth / 9 << 1) / 4 - 23) < 0) {
                turnButtonY = 0;
            }
        } else {
            turnButtonX = screenWidth - screenWidth / 9;
            turnButtonY = bottomY - screenWidth / 32;
        }
        drawSprite(turnIconId, turnButtonX, turnButtonY, 17, 0);
        int specialIconId = 44;
        if (player.specialActive) {
            specialIconId = 43;
        } else if (player.specialCount > 0 && !buttonsVisible) {
            specialIconId = 42;
        }
        // The plain icon is swapped only when not stunned, not in mode 187 and not in retry. A
        // shield picks 46 over 45.
        if (specialIconId == 44 && player.stunTimer <= 0 && bulletSpeed != 187 && !allowRetry) {
            if (player.noticeTimer > 0) {
                specialIconId = 46;
            } else {
                specialIconId = 45;
            }
            // While flagBytes[5] is 0 outside the menu, message 1235 is shown with
            // stringTable[208] and the highlight is set.
            if (flagBytes[5] == 0 && !inMenu) {
                StringBuffer sb;
                (sb = new StringBuffer()).append(stringTable[208]);
                String text = sb.toString();
                showMessageDialog(text, 1235, true, false);
                isHighlighted = true;
            }
        }
        if (compactLayout) {
            specialButtonX = (screenWidth / 9 << 1) / 4;
            if ((specialButtonY = (screenWidth / 9 << 1) / 4 - 23) < 0) {
                specialButtonY = 0;
            }
        } else {
            specialButtonX = screenWidth / 9;
            specialButtonY = bottomY - screenWidth / 32;
        }
        drawSprite(specialIconId, specialButtonX, specialButtonY, 17, 0);
    }

    private static void drawHealthBar() {
        // bulletSpeed 190 hides this bar and both troop displays.
        if (bulletSpeed == 190) {
            return;
        }
        int boxWidth = screenWidth - (screenWidth >> 1) - screenWidth / 29 - (screenWidth / 29 >> 1);
        int offsetX = 0;
        int baseX = screenWidth >> 1;
        if (compactLayout) {
            offsetX = screenWidth / 29;
            boxWidth = screenWidth - 320 - screenWidth / 29 - (screenWidth / 29 >> 1);
            baseX = 320;
        }
        drawFramedBox(baseX + offsetX, 20, boxWidth, 80, 1);
        fillGradientRect(baseX + offsetX, 33, boxWidth - 3, 54, 12982784, 16089600, 16);
        int fontHeight = fontHeightFor(7);
        player.barLeft = baseX + screenWidth / 32 + offsetX;
        player.barTop = 60;
        player.countX = baseX + screenWidth / 32 + offsetX;
        player.countY = 60 + (screenHeight - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 1) >> 6);
        int dy;
        // If the font is taller than barTop, the bar and text move down until the text top sits
        // one pixel below the top edge. fontHeight 62 gives dy = -3 and barTop = 63.
        if ((dy = player.barTop - fontHeight) <= 0) {
            dy--;
            player.barTop -= dy;
            player.countY -= dy;
        }
        int barTop = player.barTop - 6;
        graphics.setColor(12189697);
        graphics.fillRect(player.barLeft, barTop, boxWidth - (screenWidth / 32 << 1), 6);
        int barLen = boxWidth - (screenWidth / 32 << 1) - 2;
        int percent = 0;
        // Mode 181 measures score between the thresholds bulletDx[level - 1] and bulletDx[level],
        // and level 40 is always full. Thresholds 100 and 250 with score 175 give 50%. A zero
        // range is treated as 1.
        if (bulletSpeed == 181) {
            int prevScore = 0;
            if (player.stageIndex == 40) {
                percent = 100;
            } else {
                int maxScore = stageTargets[player.stageIndex];
                if (player.stageIndex > 0) {
                    prevScore = stageTargets[player.stageIndex - 1];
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
        graphics.setColor(16750848);
        graphics.fillRect(player.barLeft + 1, barTop + 1, fillWidth, 4);
        graphics.setColor(16711679);
        graphics.fillArc(player.barLeft + 1 + fillWidth, barTop, 6, 6, 0, 360);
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
        if (player.displayCount > player.penalty) {
            // slideOffset runs between 0 and 172032 (21 << 13) and moves frameDelta << 9 per
            // frame. Each time it hits an end, displayCount moves one step toward targetCount.
            player.slideOffset -= frameDelta << 9;
            if (player.slideOffset <= 0) {
                player.slideOffset = 172032;
                player.displayCount--;
            }
        } else if (player.displayCount < player.penalty) {
            player.slideOffset += frameDelta << 9;
            if (player.slideOffset >= 172032) {
                player.slideOffset = 0;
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
            if (troop != 0 || player.displayCount <= player.penalty) {
                if (bombCooldown > 0) {
                    // For a short, abs(sine) >> 13 is 0..4. The bounce is phased 50 entries per
                    // troop over a 512-entry cycle and shrinks as bombCooldown counts down. A peak
                    // of 3 at cooldown 1000 lifts the sprite by 15.
                    int y = bombButtonY - (abs(sineTable[(troop * 50 + smoothedClock) % 512]) >> 13) * bombCooldown * 5 / 1000;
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
                    int troopY = bombButtonY;
                    if (player.lockTimer > 0) {
                        // The shake uses the same wave at a quarter of the scale: shakeTime 4000
                        // with a peak of 3 lifts the sprite by 15.
                        troopY -= (abs(sineTable[(troop * 50 + smoothedClock) % 512]) >> 13) * player.lockTimer * 5 / 4000;
                    }
                    drawSprite(36, x, troopY, 20, 0);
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
        if (player.displayCount > player.penalty) {
            player.displayCount--;
            shifted = 1;
        } else if (player.displayCount < player.penalty) {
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
                    int y = bombButtonY - (abs(sineTable[(slot * 50 + smoothedClock) % 512]) >> 13) * bombCooldown * 5 / 1000;
                    if ((slot & bombCooldown >> 8) != 0) {
                        drawSprite(38, colX, y, 20, 0);
                    } else if ((slot & bombCooldown >> 6) != 0 && (slot & 1) == 0) {
                        drawSprite(39, colX, y, 20, 0);
                    } else {
                        drawSprite(39, colX, y, 20, 4);
                    }
                } else {
                    int troopY = bombButtonY;
                    if (player.lockTimer > 0) {
                        troopY -= (abs(sineTable[(slot * 50 + smoothedClock) % 512]) >> 13) * player.lockTimer * 5 / 4000;
                    }
                    drawSprite(36, colX, troopY, 20, 0);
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
                for (int particleIdx = 0; particleIdx < 500; particleIdx++) {
                    if (particles[particleIdx].life <= 0) {
                        spawnParticle(particleIdx, 7, cellX, cellY);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Frame ids depend on currentTheme, with a separate set for landscape. Any theme outside 1..5 uses
     * the default.
     */
    private static int getBottomBarFrame() {
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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

    private static int getNarrowBottomBarFrame() {
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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

    private static int getBackgroundTileFrame() {
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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

    private static int getBorderEdgeFrame() {
        if (screenWidth > screenHeight) {
            switch (currentTheme) {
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
        switch (currentTheme) {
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
    private static int getLastDecorFrame() {
        switch (currentTheme) {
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

    private static int getMiddleDecorFrame() {
        switch (currentTheme) {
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

    private static int getFirstDecorFrame() {
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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
        switch (currentTheme) {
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

    private static void setTheme(int level) {
        // Asking for the current level does nothing, so its frames are not reloaded.
        if (level == currentTheme) {
            return;
        }
        // clearLevel must run first: it unloads every group and resets currentTheme to -1, which the
        // next line overwrites.
        clearLevel();
        currentTheme = level;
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
        if (currentTheme == -1) {
            return;
        }
        unloadFrameGroup(4);
        unloadFrameGroup(5);
        unloadFrameGroup(6);
        unloadFrameGroup(7);
        unloadFrameGroup(8);
        unloadFrameGroup(3);
        currentTheme = -1;
    }

    /**
     * The row height scaled by 4096 / 4569: 70 gives 62 and 58 gives 51.
     */
    private static int getColumnSpacing() {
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
        tiles[index].velocity = -2048;
        // yPos is fixed point with 10 fraction bits, on a scale where 8192 is one screen height.
        // Column 2 gives (8192 + 1024) << 10, so the tile starts 1.125 screens above its slot, and
        // columns further right start higher.
        tiles[index].height = 8192 + (col << 9) << 10;
        tiles[index].spawned = false;
        tiles[index].frame2 = 0;
        tiles[index].spawnTimer = 0;
        tiles[index].reloadTimer = 0;
        tiles[index].flipped = false;
        tiles[index].dead = false;
        tiles[index].facing = 0;
        tiles[index].landed = false;
        tiles[index].burst = 0;
        tiles[index].isBoss = false;
        tiles[index].linked = false;
        tiles[index].highlighted = false;
        tiles[index].marked = false;
        tiles[index].selected = false;
        // Row -2 and row 3 tiles return before the random pick, so their variant stays 0. Odd
        // columns in row -2 become kind 8, already at rest with no fall.
        if (row == -2) {
            if ((col & 1) == 1) {
                tiles[index].kind = 8;
                tiles[index].spawnTimer = player.fireInterval >> cellSize;
                // spawnTime uses the old cellSize. After the toggle cellSize is 0 or 1, so
                // successive odd-column tiles alternate between the full elapsed time and half of
                // it.
                cellSize = ++cellSize & 1;
                tiles[index].velocity = 0;
                tiles[index].height = 0;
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
            if (roll < kindWeights[t]) {
                kind = t;
                break;
            }
            roll -= kindWeights[t];
        }
        tile.kind = kind;
        tiles[index].facing = nextRandom() % 6;
        int owner;
        // neighbors holds six entries per tile, with -1 for none. A tile whose first neighbour is
        // kind 8 is kept at variant 0.
        if ((owner = neighbors[index * 6]) != -1 && tiles[owner].kind == 8) {
            tiles[index].facing = 0;
        }
        // Each kind has 6 variants of 3 frames, so 18 frames per kind. Kind 2, variant 4 starts at
        // 36 + 12 = 48.
        tiles[index].frame = tiles[index].kind * 6 * 3;
        tiles[index].frame += tiles[index].facing * 3;
        tiles[index].animStep = 100;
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
            int rowX = tiles[i].col * getColumnSpacing();
            // Rows are one row height apart, starting half a row down. Even columns drop a further
            // half row, so neighbouring columns interlock.
            int yPos = (tiles[i].row + 1) * getRowHeight() + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            if ((tiles[i].col & 1) == 0) {
                yPos += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            // The height >> 10 is scaled so that 8192 equals screenHeight, then taken off the resting
            // position. The tile sits in its slot only when its height is 0.
            int yBase = yPos - (tiles[i].height >> 10) * screenHeight / 8192;
            int pixelX = rowX + (boardOffsetX + wobbleX);
            int pixelY = yBase + (boardOffsetY + wobbleY);
            // screenX and screenY are stored as 13-bit fractions of the screen size, where 8192 is
            // the full width or height. A negative Y is clamped to the top edge.
            tiles[i].x = (pixelX << 13) / screenWidth;
            tiles[i].y = (pixelY << 13) / screenHeight;
            if (tiles[i].y < 0) {
                tiles[i].y = 0;
            }
            // A tile is drawn only when all of these hold: no shake or freeze, unless its kind is
            // 5 or above; not in retry unless col is 0 or less; kind below 5, or kind 8 with
            // hasBonus; and kind 8 only once it is more than half a row below the top.
            if ((player.lockTimer <= 0 && player.freezeTimer <= 0 || tiles[i].kind >= 5) && (!allowRetry || tiles[i].col <= 0)
                    && (tiles[i].kind < 5 || player.hasBonus && tiles[i].kind == 8)
                    && (tiles[i].kind != 8 || pixelY > (screenWidth > screenHeight ? 58 : 70) + 2 >> 1)) {
                // The glow sweeps diagonal bands. Tiles whose col + row matches glowTime / 128
                // modulo 7 light up, and the band moves every 128 units. The 128 - (...) keeps the
                // left side of % non-negative while col + row is at most 124.
                if (player.hintTimer > 0 && player.hintTimer / 128 % 7 == (128 - (tiles[i].col + 2 + (tiles[i].row + 2))) % 7) {
                    drawFrame(1055, pixelX, pixelY, 3, 0);
                } else if (tiles[i].dead && (tiles[i].animStep == 100 && !player.cloaked || tiles[i].kind == 8)) {
                    if (tiles[i].selected) {
                        drawFrame(1056, pixelX, pixelY, 3, 0);
                    } else {
                        drawFrame(1052, pixelX, pixelY, 3, 0);
                    }
                } else if (i != activeTile && i != effectMax) {
                    if (!buttonsVisible && (bulletSpeed == 187 || allowRetry || player.armed || player.noticeTimer > 0) && player.cooldown <= 0 && tiles[i].linked
                            && !player.cloaked && player.specialCount == 0) {
                        if (tiles[i].selected) {
                            drawFrame(1055, pixelX, pixelY, 3, 0);
                        } else {
                            drawFrame(1054, pixelX, pixelY, 3, 0);
                        }
                    } else if (tiles[i].selected) {
                        drawFrame(1055, pixelX, pixelY, 3, 0);
                    } else {
                        drawFrame(1051, pixelX, pixelY, 3, 0);
                    }
                } else if (tiles[i].selected) {
                    drawFrame(1055, pixelX, pixelY, 3, 0);
                } else {
                    drawFrame(1054, pixelX, pixelY, 3, 0);
                }
                int anim = tiles[i].frame;
                int speedStep = tiles[i].animStep * 3 / 100;
                if (tiles[i].kind == 8) {
                    // ticks is 10-bit fixed point: spawnTime * 6 / elapsed, with 1024 per step.
                    // With spawnTime equal to elapsed, ticks = 6144 + 3072 = 9216, which gives
                    // step 9 % 6 = 3, frame base 63 and speed 0.
                    int ticks = player.fireInterval <= 2000 ? 0 : (tiles[i].spawnTimer * 6 << 10) / player.fireInterval;
                    if (tiles[i].reloadTimer > 0) {
                        ticks = 0;
                    }
                    // Early in a round (elapsed 2000 or less), while waiting, or when targeted,
                    // the count sits at exactly three steps.
                    ticks += 3072;
                    if (tiles[i].dead) {
                        ticks = 3072;
                    }
                    int step = (ticks >> 10) % 6;
                    // The low 10 bits set speed 0..93, which picks the frame within the group.
                    tiles[i].animStep = (ticks & 0x3ff) / 11;
                    tiles[i].frame = 54;
                    tiles[i].frame += step * 3;
                    anim = tiles[i].frame;
                    speedStep = tiles[i].animStep * 3 / 100;
                }
                // speedStep is 0..3 from speed 0..100. 3 occurs only at speed 100 and wraps to the
                // group's first frame. Speed 70 gives 2.
                if (speedStep == 3) {
                    speedStep = 0;
                }
                int frame;
                // Reverse play steps backwards and wraps inside the kind's 18-frame block. Kind 1
                // with anim 18 and step 2 gives 16, which wraps to 34.
                if (tiles[i].flip) {
                    frame = anim - speedStep;
                    if (frame < tiles[i].kind * 6 * 3) {
                        frame += 18;
                    }
                } else {
                    frame = anim + speedStep;
                }
                // tileFrameSprites holds (sprite id, draw flags) pairs per frame
                int lookup = frame << 1;
                int spriteId = tileFrameSprites[lookup];
                int spriteArg = tileFrameSprites[lookup + 1];
                // Targeted tiles at full speed use the sprite 31 ids further on.
                if (tiles[i].dead && tiles[i].animStep == 100 && !player.cloaked) {
                    spriteId += 31;
                }
                // An id of -1 in the table draws nothing for this frame.
                if (spriteId != -1) {
                    // While buttons show, tiles draw one shared frame. Hurt tiles are the
                    // exception, unless the player is dead or stunned.
                    if (buttonsVisible && (!tiles[i].highlighted || player.dead || player.stunTimer > 0)) {
                        drawFrame(1053, pixelX, pixelY, 3, 0);
                    } else {
                        drawFrame(spriteId, pixelX, pixelY, 3, spriteArg);
                    }
                }
            }
        }
    }
    /**
     * Type tag of the PNG image-data chunk.
     */
    private static byte[] IDAT = "IDAT".getBytes();
    private static int shakePhase;
    private static ByteArrayInputStream imageStream;

    // Positions are fixed point: 8192 (1 << 13) spans the whole screen.
    private static boolean assignTarget(int actorIndex, int tileIndex, int direction) {
        boolean moved = false;
        // Each tile has six neighbour slots, indexed tile * 6 + direction, and -1 marks none. The
        // actor's tile is overwritten even then, with the old one kept in prevTile.
        int target = neighbors[tileIndex * 6 + direction];
        actors[actorIndex].tileA = actors[actorIndex].target;
        actors[actorIndex].target = target;
        if (actors[actorIndex].target != -1) {
            actors[actorIndex].direction = direction;
            int x = tiles[actors[actorIndex].target].col * getColumnSpacing();
            // Columns are staggered: rows start one cell down plus half of 60 in landscape or 72
            // in portrait, 30 or 36 px; even columns sit a further half lower.
            int y = (tiles[actors[actorIndex].target].row + 1) * getRowHeight() + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
            if ((tiles[actors[actorIndex].target].col & 1) == 0) {
                y += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
            }
            x += boardOffsetX + wobbleX;
            y += boardOffsetY + wobbleY;
            // Pixels to fixed point. Example: x 120 on a 240-wide screen gives (120 << 13) / 240 =
            // 4096, mid-screen.
            int destX = (x << 13) / screenWidth;
            int destY = (y << 13) / screenHeight;
            actors[actorIndex].targetX = destX;
            actors[actorIndex].targetY = destY;
            moved = true;
            // Only armored actors count toward a tile's occupants.
            if (actors[actorIndex].isPlayer) tiles[actors[actorIndex].target].occupants++;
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
            if (!actors[i].firing || player.hidden) continue;
            // Fixed point back to pixels: 4096 * 240 >> 13 = 120.
            int x = actors[i].x * screenWidth >> 13;
            int y = actors[i].y * screenHeight >> 13;
            // Directions 4 and 2 share a sprite and differ only in the last drawSprite argument.
            if (actors[i].direction == 4) {
                drawSprite(actors[i].isPlayer ? 41 : actors[i].returning ? 39 : 37, x, y, 3, 4);
            } else if (actors[i].direction == 2) {
                drawSprite(actors[i].isPlayer ? 41 : actors[i].returning ? 39 : 37, x, y, 3, 0);
            } else {
                drawSprite(actors[i].isPlayer ? 40 : actors[i].returning ? 38 : 36, x, y, 3, 0);
            }
        }
    }

    private static void updateParticle(int index) {
        // Updates run while the boss is active; otherwise a fired bullet, or a shield with
        // chargeLevel above 5 and negative verticalSpeed, freezes every particle for this call.
        if (bossActive || !(player.hardMode && player.level > 5 && player.bossTimer < 0) && !bulletFired) {
            int i;
            // The ratio 61 / 62 multiplies velocity by 61/62 per step
            // whatever frameDelta is. Example: vx 62 << 13 becomes 61 << 13. Multiplying first
            // keeps the fraction, so the product must still fit in an int.
            int horizontalDamping = frameDelta == 0 ? 1 : 61;
            // Subtracting this adds 1024 * frameDelta to vy, pulling toward larger y; kind 2 uses
            // twice that, kinds 10 and 11 half, and kind 9 adds it halved, pushing toward smaller
            // y.
            int gravityStep = -1024 * frameDelta;
            // A step with frameDelta 0 divides by 1 and keeps the velocity.
            i = frameDelta == 0 ? 1 : 62;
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
                    particles[index].vy -= gravityStep << 1;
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
                    particles[index].vy += gravityStep >> 1;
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
                    int multiplier = frameDelta == 0 ? 1 : 58;
                    particles[index].vy -= gravityStep >> 1;
                    particles[index].vx *= multiplier;
                    particles[index].vy *= multiplier;
                    particles[index].vx /= i;
                    particles[index].vy /= i;
                    return;
                }
                case 10: {
                    particles[index].vy -= gravityStep >> 1;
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
                    particles[index].vy -= gravityStep;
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
        particles[index].spin = 64 + abs(nextRandom() & 0x3F);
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
                particles[index].spin = 16 + abs(nextRandom() & 0xF);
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
                particles[index].spin = 16 + abs(nextRandom() & 0xF);
                break;
            }
            case 2: {
                speed = 32 + nextRandom() % 32;
                particles[index].life = 800;
                particles[index].spin = 0;
                break;
            }
            case 9: {
                int trailLife;
                speed = 32 + nextRandom() % 32;
                trailLife = player.slowTimer > 0 || player.hasteTimer > 0 || player.rageTimer > 0 || player.magnetTimer > 0 ? 1000 : 400 + player.powerLevel * 30;
                particles[index].life = trailLife > 1000 ? 1000 : trailLife;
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
                        spawnParticle(i, kind, tiles[tileIndex].x, tiles[tileIndex].y);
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
                            spawnParticle(i, kind, tiles[tileIndex].x, 8192);
                        } else {
                            spawnParticle(i, kind, tiles[tileIndex].x, tiles[tileIndex].y);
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
                        spawnParticle(i, kind, tiles[tileIndex].x, tiles[tileIndex].y);
                        break;
                    }
                }
            }
        }
    }

    private static void spawnActorEffect(int actorIndex, int kind) {
        // Dead actors emit nothing.
        if (!actors[actorIndex].firing) {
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
        for (int i = 0; i < popups.length; i++) {
            if (popups[i].timeLeft > 0) continue;
            popups[i].x = x;
            popups[i].y = y;
            popups[i].timeLeft = 600;
            popups[i].value = value;
            break;
        }
    }

    private static void drawPopups() {
        for (int i = 0; i < popups.length; i++) {
            // Opening a menu clears every popup so none reappears afterwards.
            if (inMenu) {
                popups[i].timeLeft = 0;
            }
            if (popups[i].timeLeft <= 0) continue;
            int x = popups[i].x;
            int y = popups[i].y;
            x = x * screenWidth >> 13;
            y = y * screenHeight >> 13;
            drawText(7, String.valueOf(popups[i].value), x, y, 33);
        }
    }

    private static void resetState() {
        activeTile = -1;
        effectMax = -1;
        restartPending = false;
        stageIndex = 0;
        targetRow = 0;
        targetColumn = 0;
    }

    private static void showDialog(String message) {
        showMessageDialog(message, 1234, true, false);
    }
    private static int queueHead;
    private static int queueLen;
    private static byte[] dataBuffer = new byte[1277890];
    private static int initFrame;
    private static int initCountdown;
    private static int hudPhase;
    private static int hudTextWidth;
    private static int pendingSave;
    private static int pendingOption;
    private static int loadMenuTimer;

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
                scoreBlinkTimer = 5000;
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

                for (int i = 1; i < 5; i++) for (int column = 0; column < columns; column++) tiles[column + i * columns].marked = false;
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
                scoreBlinkTimer = 5000;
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

                player.pendingPoints = player.score = 0;
                player.comboCount = player.maxCombo = player.accuracy = player.bossKills = player.shots = player.enemiesKilled = 0;
                player.streak = player.elapsed = 0;
                player.warnTimer = 2000;

                bulletSpeed = pendingKind;

                flagBytes[15] = 1;

                saveSettings();

                commandTable[2914] = 2;
                resetState();

                if ((flagBytes[6] & 0x1) == 0)
                    unlockBonus(0, 1, 119, 69);

                if (bulletSpeed == 186) {
                    allowRetry = true;
                }
                for (int i = 0; i < 30; i++) {
                    if (tiles[i].kind < 5) {
                        if (tiles[i].col == 0 && allowRetry) {
                            neighbors[i * 6 + 1] = -1;
                            neighbors[i * 6 + 2] = -1;
                        }

                        spawnFromZone(i, 3);
                        tiles[i].kind = 9;
                        tiles[i].dropped = false;
                        tiles[i].marked = true;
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
                scoreBlinkTimer = 5000;
                stageIndex++;
                break;
        }
    }

    private static void startNewGame() {
        clearTileFlags();
        buttonsVisible = false;

        player.pendingPoints = player.score = 0;
        player.comboCount = player.maxCombo = player.accuracy = player.bossKills = player.shots = player.enemiesKilled = 0;
        player.streak = player.elapsed = 0;
        player.warnTimer = 2000;

        bulletSpeed = pendingKind;

        flagBytes[15] = 1;

        saveSettings();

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
            if (tiles[i].kind < 5) {
                if (tiles[i].col == 0 && allowRetry) {
                    // Each tile owns six consecutive neighbors entries starting at i*6; only slots
                    // 1 and 2 are set to -1.
                    neighbors[i * 6 + 1] = -1;
                    neighbors[i * 6 + 2] = -1;
                }

                spawnFromZone(i, 3);
                tiles[i].kind = 9;
                tiles[i].dropped = false;
                tiles[i].marked = true;
                resolveLinks();
            }
        }
    }

    private static void clearTileFlags() {
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < columns; j++) {
                // Row-major layout: tile j + i*columns is column j of row i. All six rows are
                // cleared.
                int tileIndex = j + i * columns;
                tiles[tileIndex].highlighted = false;
                tiles[tileIndex].marked = false;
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

            if (player.comboCount > 0 && player.bannerTimer <= 0) {
                vibrate(100);
                player.pendingPoints += 99;
                // While shieldTime is positive, invincibleTime is not set. The outer test then
                // stays true, so the vibration and the 99 points repeat on each call while
                // comboCount > 0. Effect and overlay are set either way.
                if (player.lockTimer <= 0) {
                    player.bannerTimer = 3000;
                    player.messageId = 202;
                    player.shakeAmount = 8192;
                }
                setEyeMode(4);
                setMouthMode(1);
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
        saveSettings();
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

    private static void layoutButtons(int topY, int bottomY, boolean centered) {
        // For a 240-pixel-wide screen: btnSize = 20 + 11 = 31 and targetX = 240 - 20 - 22 = 198.
        int btnSize = screenWidth / 12 + 11;
        int targetX = screenWidth - screenWidth / 12 - 22;

        // For a 480-pixel-wide screen: btnSize is 51 and targetX is 418. Since 418 - 51 = 367 >
        // 216, targetX becomes 240 + 108 = 348. btnSize is used only in this test.
        if (compactLayout && targetX - btnSize > 216)
            targetX = (screenWidth >> 1) + 108;

        // Both buttons share the same centred-or-targetX value, minus 34. They differ only in the
        // value taken from topY (minus 58) or bottomY (minus 11).
        scrollUpArrowId = createNamedNode(1010, 0, "",
                centered ? (screenWidth / 2) - 12 - 22 : targetX - 12 - 22,
                topY - 25 - 33,
                69, 69);

        scrollDownArrowId = createNamedNode(1011, 0, "",
                centered ? (screenWidth / 2) - 12 - 22 : targetX - 12 - 22,
                bottomY - 11,
                69, 69);

        setFlags(scrollUpArrowId, 128, false);
        setFlags(scrollDownArrowId, 128, false);
        setPriority(scrollUpArrowId, 1234);
        setPriority(scrollDownArrowId, 1234);
    }

    private static int fontForTag(int index) {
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
            // counts of smoothedClock.
            int orbitX = sineTable[((smoothedClock >> 2) + (i << 5)) % 512] * orbitRadius >> 14;
            int orbitY = sineTable[((smoothedClock >> 2) + (i << 5) + 128) % 512] * orbitRadius >> 14;
            graphics.setColor(color);
            graphics.fillArc((screenWidth >> 1) + orbitX, (screenHeight >> 1) + (screenHeight >> 2) + orbitY, pointSize, pointSize, 0, 360);
        }
        // The dots animate even when inactive; only the text depends on active.
        if (!active) return;
        drawLabel(0, stringTable[19], screenWidth >> 1, screenHeight >> 3, 33);
    }

    private static boolean isLoaded;

    private static void updateEntity(int index) {
        if (player.hardMode && player.level > 5 || bulletFired) {
            return;
        }
        if (tiles[index].height != 0 || tiles[index].velocity != 0) {
            // Any motion marks the player state changed, and fireProjectile then returns without
            // firing.
            player.chainActive = true;
        }
        int tile = index;
        if (player.lockTimer <= 0 && player.freezeTimer <= 0) {
            // Height integrates velocity over frameDelta. On reaching the ground the tile bounces
            // back with a third of its speed: -6000 becomes 2000, which exceeds 1024 and flags
            // pendingReset, while -3000 becomes 1000 and does not.
            tiles[tile].height += tiles[tile].velocity * frameDelta;
            if (tiles[tile].height <= 0) {
                tiles[tile].height = 0;
                tiles[tile].velocity = -tiles[tile].velocity / 3;
                if (abs(tiles[tile].velocity) > 1024) {
                    if (frameDelta > 150) {
                        tiles[tile].velocity = 0;
                    }
                    tiles[tile].pendingReset = true;
                    if (wobbleTimer >= 512) {
                        wobbleTimer = 0;
                    }
                }
            }
            if (tiles[tile].velocity != 0) {
                // Gravity is 40 per frameDelta unit. The stun timer set here stops the spawn block
                // further down from running in this update.
                int drop = 40 * frameDelta;
                tiles[tile].velocity -= drop;
                player.stunTimer = 300;
                // Once the remaining speed is within one gravity step while on the ground, it is
                // zeroed so the tile cannot keep oscillating at rest.
                if (abs(tiles[tile].velocity) <= drop && tiles[tile].height == 0) {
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
        switch (tiles[cell].kind) {
            // Type 0 opens opposite sides, type 1 four sides, type 2 two sides two steps apart,
            // types 3 and 7 only the facing, and type 4 every other side. Type 8 opens the side
            // opposite its facing, and only outside the menu with no blind or jam timer running.
            case 0:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 3)] = 1;
                break;
            case 1:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 2)] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 3)] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 5)] = 1;
                break;
            case 2:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 2)] = 1;
                break;
            case 3:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                break;
            case 4:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 2)] = 1;
                neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 4)] = 1;
                break;
            case 7:
                neighborFlags[cell * 6 + tiles[cell].facing] = 1;
                break;
            case 8:
                if (!inMenu && player.lockTimer <= 0 && player.freezeTimer <= 0) {
                    neighborFlags[cell * 6 + wrapDirection(tiles[cell].facing + 3)] = 1;
                    if (deviceType == 7 && !buttonsVisible) {
                        // reloadTimer counts down first, and only then does spawnTimer run. On
                        // expiry spawnTimer restarts at fireInterval, and spawnReady is raised
                        // only if an earlier non-expired update cleared spawnedOnce.
                        if (tiles[cell].reloadTimer <= 0) {
                            tiles[cell].spawnTimer -= frameDelta;
                            if (tiles[cell].spawnTimer <= 0) {
                                tiles[cell].spawnTimer = player.fireInterval;
                                if (!tiles[cell].spawnedOnce) {
                                    tiles[cell].spawnReady = true;
                                    tiles[cell].spawnedOnce = true;
                                }
                                // Reload time shrinks as the stored speed in dropSpeed grows.
                                // dropSpeed 0 gives 4096 / 6 = 682, and dropSpeed 524288 gives
                                // (4096 - 512) / 6 = 597.
                                tiles[cell].reloadTimer = (4096 - (dropSpeed >> 10)) / 6;
                                break;
                            }
                            tiles[cell].spawnedOnce = false;
                            break;
                        }
                        tiles[cell].reloadTimer -= frameDelta;
                    }
                }
                break;
            default:
                break;
        }
        int cellIndex = index;
        if (tiles[cellIndex].pendingReset) {
            tiles[cellIndex].pendingReset = false;
            if (player.messageId == 200) {
                player.messageId = 0;
            }
        }
        if (deviceType == 7 && player.stunTimer <= 0 && !player.finished) {
            int unit = index;
            if (tiles[unit].kind == 7) {
                tiles[unit].charge += spawnUnit(unit, 0);
                int firstNeighbor = neighbors[unit * 6];
                // Type 7 pulls charge through direction 0. When the tile there has spawned, it
                // triggers a zone spawn with a one-in-four chance (both low random bits zero).
                if (tiles[unit].charge > 0 && tiles[firstNeighbor].spawned && (nextRandom() & 3) == 0) {
                    spawnFromZone(unit, 9);
                }
            }
            if (tiles[unit].kind == 3) {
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
            if (player.allClear && player.clearPending) {
                player.comboCount++;
                if (player.comboCount > player.maxCombo) {
                    player.maxCombo = player.comboCount;
                }
                boosting = true;
                if (player.lockTimer <= 0) {
                    player.bannerTimer = 3000;
                    player.messageId = 201;
                    player.shakeAmount = 8192;
                }
                vibrate(100);
                player.allClear = false;
                setEyeMode(4);
                setMouthMode(2);
            }
            if (!allowRetry || tiles[index].col < 0) {
                int target = index;
                if (tiles[target].kind == 8 && tiles[target].spawnReady) {
                    tiles[target].spawnReady = false;
                    fireProjectile(target, 3, false, target);
                }
                // A type 3 tile fires only when facing 2, 3 or 4, and it fires in that direction.
                // Type 8 always fires along direction 3.
                if (tiles[target].kind == 3 && tiles[target].spawnReady) {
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
            tiles[index].animStep += frameDelta;
            // When the 100-unit turn animation finishes, frameIndex selects three frames per
            // facing and six facings per type. For example, type 2 facing 4 gives (12 + 4) * 3 =
            // 48.
            if (tiles[index].animStep >= 100) {
                tiles[index].animStep = 100;
                tiles[index].frame = tiles[index].kind * 6 * 3;
                tiles[index].frame += tiles[index].facing * 3;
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
            if (actors[actor].firing) {
                boolean hit = false;
                // A shot is removed when it is within half a row height of this tile, measured in
                // 1/8192 of screen height. This applies only if its source or target tile is type
                // 9, or if the caller forces the test.
                if ((tiles[actors[actor].tileA].kind == 9 || tiles[actors[actor].target].kind == 9 || force) && approxDistance(tiles[index].x - actors[actor].x << 16,
                        tiles[index].y - actors[actor].y << 16) >> 16 < ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1 << 13) / screenHeight) {
                    hit = true;
                }
                if (hit) {
                    spawnActorEffect(actor, 2);
                    actors[actor].firing = false;
                    if (actors[actor].isPlayer) {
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
        if ((side = tiles[index].col) > 0 && allowRetry) {
            return false;
        }
        if (side == 0 && allowRetry && (dir == 1 || dir == 2)) {
            return false;
        }
        if (tiles[index].col == -2 && (dir == 5 || dir == 4)) {
            return false;
        }
        if (tiles[index].col == 2 && (dir == 2 || dir == 1)) {
            return false;
        }
        if (neighborFlags[index * 6 + dir] != 0) {
            return true;
        }
        return false;
    }

    private static int turnTileAt(int x, int y, int step) {
        // These resets happen on every call, including when no cell is hit.
        player.allClear = false;
        player.comboCount = 0;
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
                if (tiles[tile].row != -2 && tiles[tile].row != 3 && !tiles[tile].dead) {
                    tiles[tile].frame = tiles[tile].kind * 6 * 3;
                    tiles[tile].frame += tiles[tile].facing * 3;
                    tiles[tile].animStep = 0;
                    tiles[tile].facing -= step;
                    tiles[tile].facing = wrapDirection(tiles[tile].facing);
                    if (step == 1) {
                        tiles[tile].flip = true;
                    } else {
                        tiles[tile].flip = false;
                    }
                }
            }
            if (tiles[cellIndex].kind < 5) {
                targetColumn = x - 2;
                targetRow = y - 2;
            }
            updateTargets(cellIndex, true);
            return cellIndex;
        }
        return -1;
    }

    private static int getColumn() {
        int cellWidth = (getColumnSpacing() << 13) / screenWidth;
        int offsetX = (boardOffsetX << 13) / screenWidth;
        int rel = touchGridX - offsetX;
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
        int rel = touchGridY - offsetY;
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
        return turnTileAt(col, row, step);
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
        if (tiles[unit].col > 0 && allowRetry) {
            return 0;
        }
        if (buttonsVisible && unit > 4 && unit < 25 && !tiles[unit].highlighted) {
            return 0;
        }
        if (isPartSet(unit, wrapDirection(dir + 3))) {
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
            if (tiles[unit].kind == 8 || tiles[unit].kind == 3 || tiles[unit].dead) {
                if (!buttonsVisible || activeTile == -1 && effectMax == -1) {
                    if (!tiles[unit].dead && !tiles[unit].queued) {
                        fireProjectile(unit, wrapDirection(dir + 3), true, unit);
                        tiles[unit].queued = true;
                        tiles[unit].spawnsMade++;
                    } else if ((tiles[unit].kind == 8 || tiles[unit].kind == 3) && tiles[unit].spawnsMade < tiles[unit].charge) {
                        fireProjectile(unit, wrapDirection(dir + 3), true, unit);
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
                    player.pendingPoints++;
                    addPopup(tiles[unit].x, tiles[unit].y, 1);
                }
                tiles[unit].dead = true;
                tiles[slot].dead = true;
                player.clearPending = true;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Brings a value into 0..5 with at most one correction of 6, so inputs must lie in -6..11. For
     * example, facing 4 + 3 = 7 gives 1.
     */
    private static int wrapDirection(int value) {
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
                    baseSpeed = 512 + 6 * (player.level - 1) + player.combo * 10;
                    player.fireInterval = 10000 - 100 * ((player.level - 1) / 5);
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
        // Kept in dropSpeed because the type 8 reload time in updateEntity is derived from it.
        dropSpeed = speed;
        if (actors[actor].returning) {
            speed = step * 4608;
        }
        if (compactLayout && tiles[actors[actor].target].kind == 7) {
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
        if (actors[actor].isPlayer) {
            mult = 2;
        } else {
            mult = 1;
        }
        int travel;
        if (player.fastForward && actors[actor].isPlayer) {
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
                int rowY = (tiles[actors[actor].target].row + 1) * ((screenWidth > screenHeight ? 58 : 70) + 2) + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                if ((tiles[actors[actor].target].col & 1) == 0) {
                    rowY += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int targetBits = (rowY + (boardOffsetY + wobbleY) << 13) / screenHeight;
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
            if (player.chainActive) {
                return;
            }
            // A source that has already made a spawn fires no further enemy shots.
            if (tiles[sourceUnit].spawnsMade > 0 && !playerShot) {
                return;
            }
            int startX = tiles[sourceUnit].x;
            int startY = tiles[sourceUnit].y;
            // The first free slot of 50 is used; if all are busy, nothing is fired.
            for (int slot = 0; slot < 50; ++slot) {
                if (actors[slot].firing) continue;
                actors[slot].tileA = sourceUnit;
                actors[slot].target = neighbors[sourceUnit * 6 + direction];
                if (actors[slot].target == -1) {
                    spawnActorEffect(slot, 2);
                    actors[slot].firing = false;
                    if (playerShot) {
                        addPenalty();
                    }
                    return;
                }
                actors[slot].firing = true;
                actors[slot].x = startX;
                actors[slot].y = startY;
                actors[slot].blocked = false;
                actors[slot].returning = false;
                actors[slot].returnTimer = 0;
                actors[slot].direction = direction;
                int offX = tiles[actors[slot].target].col * getColumnSpacing();
                int offY = (tiles[actors[slot].target].row + 1) * getRowHeight();
                if (bulletSpeed != 190 && !playerShot && !compactLayout && player.penalty > 0 && tiles[sourceUnit].kind == 8) {
                    offY -= (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int yPx = offY + ((screenWidth > screenHeight ? 58 : 70) + 2 >> 1);
                if ((tiles[actors[slot].target].col & 1) == 0) {
                    yPx += (screenWidth > screenHeight ? 58 : 70) + 2 >> 1;
                }
                int xPx = offX + (boardOffsetX + wobbleX);
                int yTotal = yPx + (boardOffsetY + wobbleY);
                // Converts pixels to 1/8192 of the screen; for example, 120 px on a 240-wide
                // screen gives 4096.
                int xBits = (xPx << 13) / screenWidth;
                int yBits = (yTotal << 13) / screenHeight;
                actors[slot].targetX = xBits;
                actors[slot].targetY = yBits;
                actors[slot].isPlayer = playerShot;
                actors[slot].bulletType = origin;
                // source is overwritten with origin, so later checks on source refer to the origin
                // tile.
                actors[slot].tileA = origin;
                actors[slot].canFire = true;
                if (tiles[sourceUnit].kind == 8 || tiles[sourceUnit].kind == 3) {
                    if (playerShot) {
                        // A collector that releases a drop is marked, so it clears with the tiles it fed.
                        if (tiles[sourceUnit].kind == 3) {
                            tiles[sourceUnit].marked = true;
                        }
                        player.chain++;
                        if (player.chain > player.maxChain) {
                            player.maxChain = player.chain;
                        }
                        if (!buttonsVisible) {
                            player.shots++;
                            player.combo++;
                            if (player.chain > 1) {
                                scoreBlinkTimer = 1250;
                            }
                        }
                        int match = nextRandom() & 1;
                        setMouthMode(1);
                        switch (match) {
                            case 0:
                                setEyeMode(2);
                                break;
                            default:
                                setEyeMode(3);
                                setHeadMotion(1);
                                break;
                        }
                        player.projectiles++;
                        // Cells 1 and 3 act as a pair. Firing from one restarts its own spawn
                        // timer, sets the other's to half the interval, and clears both reload
                        // timers.
                        if (tiles[sourceUnit].kind == 8) {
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
                    // layout with frameDelta below 150, it starts from the screen centre at bomb
                    // button height, and a type 8 source makes it arc.
                    if (bulletSpeed != 190 && player.penalty > 0 && !playerShot) {
                        player.penalty--;
                        if (!compactLayout && frameDelta < 150) {
                            actors[slot].x = (screenWidth >> 1 << 13) / screenWidth;
                            actors[slot].y = (bombButtonY << 13) / screenHeight;
                            if (tiles[sourceUnit].kind == 8) {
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
        if (tiles[unit].col == 0 && allowRetry && (dir == 1 || dir == 2)) {
            return false;
        }
        if (target == -1) {
            return false;
        }
        // Enemy shots may attack any open side. Player shots attack only a dead target, and only
        // when the kind argument is 1 or the target's charge still exceeds its damage.
        if (isPartSet(unit, dir) && (!actors[actor].isPlayer || tiles[target].dead && (kind == 1 || tiles[target].charge - tiles[target].occupants > 0))) {
            return true;
        }
        return false;
    }

    /** A key or tap during the intro ends it, as hiding the canvas does. */
    private static void skipIntro() {
        introDone = true;
    }

    /** True when the node or one of its parents handles the state-change event (bit 20). */
    private static boolean hasEventHandler(int nodeId) {
        return findByFlags(nodeId, 1 << 20) != -1;
    }

    /** Frees what the last allocations left behind. */
    private static void cleanUp() {
        System.gc();
    }
}
