import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas whose state is all held in static fields; the sound, text, timing and frame-drawing
 * helpers below share that state and draw through graphics2.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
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
    /**
     * frames and frameKeys are parallel arrays of equal length.
     */
    private static Image[] frames = new Image[1387];
    private static int[] frameKeys = new int[1387];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static byte[] chunkData;
    private static Player musicPlayer;
    private static int tickRate = 100;
    private static Object[] cachedObjects;
    private static boolean paused = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipWidth;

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

    private static int clipX;
    private static int clipY;
    private static int clipWidth2;
    private static int clipHeight;
    private static int animTick;
    private static int animFrame3;
    private static int accumulatedTime;
    private static int frameTime;
    private static boolean blinkPhase;
    private static int animTimer;
    private static boolean gameOver;
    private static int sampleTime;
    private static int animFrame;
    private static int animPhase;
    private static int animFrame2;
    private static int frameDelay;
    private static int[] buttonStates = new int[4];
    private static byte[] flagBytes;
    private static byte[] glyphWidths;
    private static short[] commandTable;
    private static int[] offsetTable;
    private static boolean gameOver2;
    private static boolean dirty;
    private static int cameraX;
    private static int dragDistance;
    private static String[] stringTable = new String[250];
    private static int actorCount = 0;
    private static Graphics graphics2;
    private static boolean edgeFlag;
    private static boolean inGame;
    private static boolean fadeIn;
    private static boolean bouncing;
    private static boolean idleFlag;
    private static boolean bossSpawned;
    private static boolean canPause;
    private static boolean isMenuOpen;
    private static boolean dataLoaded;
    private static int focusedItem;
    private static int[] buttonStates2 = new int[5];
    private static int activeIndex;
    private static boolean confirmed;
    private static int boardOffset;
    private static int dragMode;
    private static int dragStartX;
    private static int dragTicks;
    private static int animFrameA;
    private static int animFrameB;
    private static int animFrameC;
    private static int animFrameD;
    private static int focusId;
    private static int activeNode;
    private static int anchorY;
    private static int anchorX;
    private static int boundsMinY;
    private static int itemOffsetD;
    private static int pointerY;
    private static int buttonWidth;
    private static int dragOriginX;
    private static int ammo;
    private static int lives;
    private static int controlMode;
    private static int lastFocus;
    private static boolean inMenu;
    private static String titleText;
    private static int buttonLeft;
    private static boolean connected;
    private static int[] levelColors;
    private static boolean buttonsVisible;
    private static short[] sineTable;
    private static int[] levelAccentColors;
    private static int[] levelHighlightColors;
    private static int enemyCount;
    private static int bulletCount;
    private static int bulletIndex;
    private static boolean allowRetry;
    private static boolean bossActive;
    private static int deviceType;
    private static PlayerState player;
    private static int animTimerA;
    private static int animTimerB;
    private static int animTimerC;
    private static int animTimerD;
    private static int animTimerE;
    private static int animTimerF;
    private static int animTimerG;
    private static int animTimerH;
    private static int animTimerI;
    private static boolean compactLayout;
    private static int deathTimer;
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
        graphics2.drawImage(frames[findFrameIndex(id, transform)], drawX, drawY, 0);
    }

    // ========================= SOUND =========================

    private static void setVolume(int value)
    {

        int newTickRate;
        // initSound sets paused, so this makes sure cachedObjects exists before the loop below
        // reads it.
        if (!paused)
        {
            initSound();
        }

        // Scales a 0..64 input to the 0..100 VolumeControl range, e.g. 64 gives 6400 >> 6 = 100
        // and 32 gives 50; the shift pair sign-extends bit 23, and the clamp catches anything
        // outside 0..100.
        newTickRate = value * 100 >> 6 << 8 >> 8;

        if (newTickRate > 100)
        {
            newTickRate = 100;
        }
        else if (newTickRate < 0)
        {
            newTickRate = 0;
        }
        tickRate = newTickRate;

        // Slots holding raw bytes instead of a Player are skipped; musicPlayer gets tickRate when
        // playSound creates it.
        for (int s = 0; s < 2; s++)
        {
            if (cachedObjects[s] instanceof Player)
            {
                try
                {
                    VolumeControl vc = (VolumeControl)((Player)cachedObjects[s])
                                       .getControl("VolumeControl");
                    vc.setLevel(tickRate);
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
                VolumeControl vc = (VolumeControl)((Controllable) musicPlayer)
                                   .getControl("VolumeControl");
                vc.setLevel(tickRate);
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
        chunkData = new byte[1];
        cachedObjects = new Object[2];
        for (int i = 0; i < 1; i++)
        {
            chunkData[i] = 0;
        }
        // paused marks that these tables exist; setVolume, loadSounds and stopSound test it.
        paused = true;
    }

    private static void loadSounds()
    {

        if (!paused)
        {
            initSound();
        }
        for (int stateIx = 0; stateIx < 1; stateIx++)
        {
            if (chunkData[stateIx] != 1)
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
                                        vc.setLevel(tickRate);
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
            chunkData[stateIx] = 2;
        }
    }

    private static void playSound(int soundIx, int loopCountMinus1, int volume)
    {
        int type = glyphWidths[soundIx + 3875];
        // flagBytes[0] of zero, or a sound type of 0, silences the request.
        if (flagBytes[0] != 0 && type != 0)
        {
            // A non-WAV request is dropped while scrollY is above 200 and the smoothed clock has
            // not reached scrollX; starting one sets scrollY to 200, which stops this check from
            // blocking until scrollY is raised again.
            if (type != 3)
            {
                if (200 < scrollY)
                {
                    if (animFrame3 < scrollX)
                    {
                        return;
                    }
                }
            }
            if (type != 3)
            {
                scrollX = Integer.MAX_VALUE;
                scrollY = 200;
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
                            VolumeControl vc = (VolumeControl)((Controllable) musicPlayer)
                                               .getControl("VolumeControl");
                            vc.setLevel(tickRate);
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
        if (!paused)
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
                // -2147483647 is one above Integer.MIN_VALUE, so after a stop the animFrame3 <
                // scrollX test in playSound holds only when the clock is exactly
                // Integer.MIN_VALUE.
                if (type != 3)
                    scrollX = -2147483647;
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
        if (paused)
        {
            for (int i = 0; i < 1; i++)
            {
                // Only a loaded bank (state 2) is walked.
                if (chunkData[0] == 2)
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
        if (fontGraphics != graphics2 || fontFrame != animTick || fontStyle != style)
        {
            fontGraphics = graphics2;
            fontFrame = animTick;
            fontStyle = style;
            graphics2.setFont(fontForStyle(style));
        }

        // Saved because the outline pass switches to black.
        int col = graphics2.getColor();

        // bit 0x400 draws a black outline around the text
        if ((font & 1024) != 0)
        {

            graphics2.setColor(0);

            // Outline: four copies offset one pixel left, up, right and down, then the text in the
            // saved colour on top.
            if ((font & 127) >= 3)
            {
                drawString(font & 127, text, x - 1, y);
            }
            else
            {
                graphics2.drawString(text, x - 1, y, anchor);
            }

            if ((font & 127) >= 3)
            {
                drawString(font & 127, text, x, y - 1);
            }
            else
            {
                graphics2.drawString(text, x, y - 1, anchor);
            }

            if ((font & 127) >= 3)
            {
                drawString(font & 127, text, x + 1, y);
            }
            else
            {
                graphics2.drawString(text, x + 1, y, anchor);
            }

            if ((font & 127) >= 3)
            {
                drawString(font & 127, text, x, y + 1);
            }
            else
            {
                graphics2.drawString(text, x, y + 1, anchor);
            }
        }
        graphics2.setColor(col);
        if ((font & 127) >= 3)
        {
            drawString(font & 127, text, x, y);
        }
        else
        {
            graphics2.drawString(text, x, y, anchor);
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
            String string = text;
            int f = font & 127;
            int w = 0;
            for (int p = 0; p < string.length(); p++)
            {
                int chrIndex = glyphIndexOf(f, string.charAt(p));
                w += glyphWidths[chrIndex + commandTable[16 + f - 3]];
            }
            return w;
        }
        Font ft = fontForStyle(font);
        return ft.stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 have a system Font; any other value returns null.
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
        return null;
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
        clipWidth2 = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip()
    {
        graphics2.setClip(clipX, clipY, clipWidth2, clipHeight);
    }

    /**
     * Restarts the smoothed clock at the current time and clears the four-sample timestamp history
     * held in buttonStates.
     */
    private static void resetTimer()
    {
        animTick = 0;
        animPhase = 0;
        frameTime = 0;
        accumulatedTime = 0;
        gameOver = false;
        animFrame3 = (int) System.currentTimeMillis() - frameDelay;
        for (int i = 0; i < 4; i++)
        {
            buttonStates[i] = 0;
        }
        blinkPhase = true;
        animTimer = 0;
    }

    /**
     * Called once per frame: advances animFrame3, a smoothed millisecond clock, and sets frameTime
     * to how far it moved.
     */
    private static void updateTimer()
    {
        animTick++;
        animFrame = animFrame3;

        sampleTime = (int) System.currentTimeMillis() - frameDelay;
        int timeDiff = sampleTime - animFrame;

        // buttonStates holds the last four sample times, oldest first.
        for (int i = 0; i < 3; i++)
        {
            buttonStates[i] = buttonStates[i + 1];
        }

        buttonStates[3] = sampleTime;

        if (animPhase < 4)
        {
            animPhase++;
        }

        // average interval over the last samples
        if (animPhase > 1)
        {
            // Mean interval over the stored samples, e.g. samples 1000, 1020, 1040, 1060 with
            // animPhase 4 give (1060 - 1000) / 3 = 20 ms.
            animFrame2 = ((sampleTime - buttonStates[4 - animPhase]) / (animPhase - 1));
        }
        else
        {
            animFrame2 = 0;
        }

        frameTime = animFrame3;

        // The clock moves by the mean interval, then by a quarter of the remaining error: at 1040
        // with a mean of 20 and a sample of 1068 it goes to 1060 and then 1062, so frameTime is
        // 22.
        animFrame3 += animFrame2;

        animFrame3 += (sampleTime - animFrame3) >> 2;

        frameTime = animFrame3 - frameTime;

        // A jump of over one second either way counts as a single 10 ms step.
        if (timeDiff < -1000 || timeDiff > 1000)
        {
            frameTime = 10;
        }

        // The correction can move the clock back; frameTime never goes below zero.
        if (frameTime < 0)
        {
            frameTime = 0;
        }

        if (inGame)
        {
            accumulatedTime += frameTime; // time in game only
        }

        // blinkPhase flips after more than 300 ms of smoothed time.
        if (animFrame3 - animTimer > 300)
        {
            blinkPhase = !blinkPhase;
            animTimer = animFrame3;
        }

    }

    private static void loadSettings()
    {
        saveRecord("ropt", flagBytes);
    }

    private static void onSizeChanged(int w, int h)
    {

        clipWidth = w;
        screenWidth = w;
        screenHeight = h;
        bouncing = true;

        // Restarts only when edgeFlag and inGame are both set.
        if (edgeFlag && (inGame || !edgeFlag))
        {
            restartGame();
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
            showMessageDialog(titleText, buttonLeft, connected, false);
        }

        // controlMode and lastFocus are saved around the relayout and put back, so a resize keeps
        // the current control mode and focus.
        int oldState = controlMode; // Preserve current state

        int oldnode = lastFocus;

        if (!inGame)
        {
            layoutMenu(true);
        }

        controlMode = oldState;

        // A pending menu item is started after the relayout, with isMenuOpen cleared first.
        if (isMenuOpen)
        {
            isMenuOpen = false;
            tryStartLevel(focusedItem);
        }

        lastFocus = oldnode;
    }

    // ========================= RENDER =========================

    private static void renderFrame()
    {
        int gy2;
        int trooph;
        int p1r, p1g, p1b;
        int p2r, p2g, p2b;
        int p3r, p3g, p3b;
        int p1;
        int p2;
        int p3;
        int i;
        int h2;

        // bouncing is set by a resize or a tick and puts the full-screen clip back before drawing.
        if (bouncing)
        {
            setClipRect(0, 0, screenWidth, screenHeight);
        }

        if (fadeIn)
        {
            if (dirty)
            {
                String s = stringTable[19];
                // Appends one to three dots, cycling on cameraX.
                for (int i1 = 0; i1 < 1 + ((cameraX) % 3); i1++)
                {
                    s += ".";
                }

                cameraX ++;

                // The box is sized for all three dots plus a quarter, so neither box nor text
                // start moves as dots change; e.g. 120 px of text gives a 150 px box.
                int w = measureText(0, stringTable[19] + "...");

                w += w >> 2;
                int h = titleFont.getHeight();

                int y = (screenHeight >> 1) - (h >> 1) - h;

                graphics2.setColor(0);

                // A black copy one pixel left and two down acts as a shadow under the grey
                // 0x777777 body and white border, two font heights tall.
                graphics2.fillRect((screenWidth >> 1) - (w >> 1) - 1, y + 2, w, h << 1);

                graphics2.setColor(7829367);

                graphics2.fillRect((screenWidth >> 1) - (w >> 1), y, w, h << 1);

                graphics2.setColor(16777215);

                graphics2.drawRect((screenWidth >> 1) - (w >> 1), y, w, h << 1);

                drawText(0, s, (screenWidth >> 1) - (measureText(0, stringTable[19] + "...") >> 1), screenHeight >> 1, 36);

                // The box is drawn once per dirty request; later frames go to drawSplash.
                dirty = false;
                return;
            }
            drawSplash();
            return;
        }

        if (!inGame)
        {
            int h;
            confirmed = false;
            setClipRect(0, 0, screenWidth, screenHeight);


            if (isMenuOpen)
            {
                paintScreen(dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0);
            }
            else
            {
                if (canPause)
                {

                    // screenWidth / 32 scales the sideways sway.
                    int z = screenWidth >> 5;
                    fillGradientRect(0, 0, screenWidth, screenHeight, 29629, 65535, 64);
                    updateStars();

                    // Falling sprites use 13-bit fixed point: a counter of 8192 is one screen
                    // height, e.g. 4096 on a 320-high screen gives y 160; each counter grows by 2
                    // per ms of frameTime, so a fall takes about 4 s.
                    h = enemyCount * screenHeight >> 13;
                    // absValue and % 512 keep the sine index in 0..511; the product with z is
                    // shifted by 14 to get pixels.
                    drawSprite(83, (screenWidth >> 1) + ((z * (sineTable[(absValue((h * 3)) % 512)])) >> 14), h, 3, 0);
                    enemyCount += frameTime << 1;
                    // bossSpawned is set once the first sprite is 200 px below the screen.
                    if (h > screenHeight + 200)
                    {
                        bossSpawned = true;
                    }
                    h2 = bulletCount * screenHeight >> 13;
                    drawSprite(84, (screenWidth >> 1) + ((z * (sineTable[(absValue((h2 * 3)) % 512)])) >> 14), h2, 3, 0);
                    bulletCount += frameTime << 1;

                    h2 = bulletIndex * screenHeight >> 13;
                    drawSprite(85, (screenWidth >> 1) + ((z * (sineTable[(absValue((h2 * 3)) % 512)])) >> 14), h2, 3, 0);
                    bulletIndex += frameTime << 1;

                    paintRoot();

                }
                else
                {
                    idleFlag = true;
                    paintScreen(dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0);
                }
            }
        }
        else
        {

            // 322 or 386 is the play area height for landscape or portrait; gy2 is its top and
            // trooph one third of the way down.
            gy2 = screenHeight - (screenWidth > screenHeight ? 322 : 386);
            trooph = gy2 + (screenWidth > screenHeight ? 322 : 386) / 3;
            // Bottom band height: (58 or 70, plus 2) doubled, e.g. 144 in portrait.
            h2 = ((screenWidth > screenHeight ? 58 : 70) + 2) << 1;

            if (compactLayout)
            {
                fillGradientRect(320, 0, screenWidth - 320, screenHeight, getLevelAccent(), getLevelHighlight(), 32);
            }
            else
            {
                fillGradientRect(0, 0, screenWidth, gy2, getLevelAccent(), getLevelHighlight(), 32);
            }


            drawPowerupRow();

            p1 = p2 = 0;
            p3 = 0xfbfd;
            // Health of 3 or less overrides every timer effect; the others are checked in order
            // burn, slow, regen, then shield or freeze.
            if (player.health <= 3)
            {
                // setEffectA(6) runs while deathTimer is not positive and health is not zero.
                if (deathTimer <= 0 && player.health != 0)
                {
                    setEffectA(6);
                }
                p1 = 0;
                p2 = 0xff0000;
                p3 = 0xff0000;
            }
            else if (player.burnTimer > 0)
            {
                p1 = 0;
                p2 = 0x40abff;
                p3 = 0xe00bff;
            }
            else if (player.slowTimer > 0)
            {
                p1 = 0xff6e02;
                p2 = 0xffff00;
                p3 = 0xff6e02;
            }
            else if (player.regenTimer > 0)
            {
                p1 = 0xff00;
                p2 = 0;
                p3 = 0;
            }
            else if (player.shieldTimer > 0 || player.freezeTimer > 0)
            {
                p1 = 0;
                p2 = 0xff00f6;
                p3 = 0xff00f6;
            }

            p1r = p1 >> 16 & 255;
            p1g = p1 >> 8 & 255;
            p1b = p1 & 255;
            p2r = p2 >> 16 & 255;
            p2g = p2 >> 8 & 255;
            p2b = p2 & 255;
            p3r = p3 >> 16 & 255;
            p3g = p3 >> 8 & 255;
            p3b = p3 & 255;

            // ease the gradient colours towards their targets (10-bit fixed point)
            animTimerA += ((p1r << 10) - animTimerA) / 16;
            animTimerB += ((p1g << 10) - animTimerB) / 16;
            animTimerC += ((p1b << 10) - animTimerC) / 16;

            animTimerD += ((p2r << 10) - animTimerD) / 16;
            animTimerE += ((p2g << 10) - animTimerE) / 16;
            animTimerF += ((p2b << 10) - animTimerF) / 16;

            animTimerG += ((p3r << 10) - animTimerG) / 16;
            animTimerH += ((p3g << 10) - animTimerH) / 16;
            animTimerI += ((p3b << 10) - animTimerI) / 16;

            // Drops the 10 fractional bits; the easing is per frame, so from 0 towards 255 the
            // first step is 261120 / 16 = 16320, which gives 15.
            p1 = (animTimerA >> 10 << 16 | animTimerB >> 10 << 8 | animTimerC >> 10);
            p2 = (animTimerD >> 10 << 16 | animTimerE >> 10 << 8 | animTimerF >> 10);
            p3 = (animTimerG >> 10 << 16 | animTimerH >> 10 << 8 | animTimerI >> 10);



            if (compactLayout)
            {
                graphics2.setColor(getLevelColor());
                graphics2.fillRect(0, 0, 320, screenHeight);

                int ltw = 0;
                int lt = 0;
                // The play strip is centred on x = 160 inside the 320-px side panel; retry mode
                // uses a half-width of 110 or 131, otherwise 160 or 192, clipped at 320.
                if (allowRetry)
                {
                    lt = 160 - (screenWidth > screenHeight ? 110 : 131);
                    ltw = (screenWidth > screenHeight ? 110 : 131) << 1;
                }
                else
                {
                    lt = 160 - (screenWidth > screenHeight ? 160 : 192);
                    ltw = (screenWidth > screenHeight ? 160 : 192) << 1;

                    if (lt + ltw > 320)
                    {
                        ltw = 320 - lt;
                    }

                }

                int bottom = screenHeight - (screenHeight - (screenWidth > screenHeight ? 322 : 386)
                             + (screenWidth > screenHeight ? 38 : 47)
                             - ((screenHeight >> 1) - (((screenWidth > screenHeight ? 58 : 70) + 2) * 9 >> 2)));
                int top = bottom - (screenWidth > screenHeight ? 322 : 386);
                int mid = top + (screenWidth > screenHeight ? 322 : 386) / 3;
                fillGradientRect(lt, top, ltw, (screenWidth > screenHeight ? 322 : 386) / 3, p1, p2, 32);
                fillGradientRect(lt, mid, ltw, bottom - h2 - mid, p2, p3, 32);
                fillGradientRect(lt, bottom - h2, ltw, h2, p3, 0, 32);

            }
            else
            {
                // Portrait layout

                fillGradientRect(0, gy2, screenWidth, (screenWidth > screenHeight ? 322 : 386) / 3, p1, p2, 32);
                fillGradientRect(0, trooph, screenWidth, screenHeight - h2 - trooph, p2, p3, 32);
                fillGradientRect(0, screenHeight - h2, screenWidth, h2, p3, 0, 32);

                int centerX = (screenWidth >> 1);

                i = 0;
                // i is the width of each side bar left outside the centred strip.
                if (allowRetry)
                {
                    i = centerX - (screenWidth > screenHeight ? 110 : 131);
                }
                else
                {
                    i = centerX - (screenWidth > screenHeight ? 160 : 192);
                }
                graphics2.setColor(getLevelColor());
                graphics2.fillRect(0, gy2, i, screenHeight - gy2);
                graphics2.fillRect(screenWidth - i - 1, gy2, i + 1, screenHeight - gy2);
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

            drawScorePanel();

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
            if (player.effectTimer > 0 || player.freezeTimer > 0 || player.slowTimer > 0 ||
                    player.regenTimer > 0 || player.burnTimer > 0 || player.boostTimer > 0)
            {

                drawHud(130, false);
            }
            else
            {
                if (player.fallOffset > -8192)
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
                    updateSlider();
                }
                drawCorners();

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
            bouncing = false;
        }
    }

    /**
     * Runs only while gameOver2 is set; advances the clock and repaints at most every 100 ms.
     */
    private static void tick(int what, int time)
    {

        if (!gameOver2)
        {
            return;
        }

        updateTimer();

        // If lastTimerMs is ahead of the clock it is moved 1000 ms back, so the next check
        // repaints at once.
        if (lastTimerMs > animFrame3)
        {
            lastTimerMs = animFrame3 - 1000;
        }

        // repaint at most every 100 ms
        if (animFrame3 - lastTimerMs > 100)
        {
            waitForPaint();
            lastTimerMs = animFrame3;
        }
        // Forces the next frame to restore the full-screen clip.
        bouncing = true;

        return;

    }
}
