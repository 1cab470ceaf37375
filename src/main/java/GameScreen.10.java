import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] palette;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] pngData = new byte[1277890];
    private static int pngDataLength;
    private static byte[] pngOutput = new byte[1277890];
    private static int pngOutputLength;
    private static int loadIndex = 0;
    private static int loadCount = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static int focusedNode = -1;
    private static int currentTime;
    private static int lastTime;
    private static int frameTime;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerState;
    private static byte[] headerBytes;
    private static DataInputStream resourceStream;
    private static String[] stringTable = new String[250];
    private static boolean resourcesLoaded;
    private static boolean[] flags = new boolean[75];
    private static Graphics g;
    private static boolean edgeFlag;
    private static boolean inGame;
    private static boolean dataLoaded;
    private static int[] buttonStates2 = new int[5];
    private static int[] buttonParams = new int[5];
    private static int activeIndex;
    private static int menuDepth;
    private static Node[] nodes;
    private static int scrollSpeed;
    private static int cursorPosition;
    private static int scrollLimit;
    private static short[] lineBreaks = new short[300];
    private static short[] trophies = new short[80];
    private static int curveSize;
    private static int buttonHeight2;
    private static int gold;
    private static int cursorY;
    private static int cursor;
    private static boolean inMenu;
    private static String titleText;
    private static int buttonLeft;
    private static int buttonRight;
    private static int messageAnim;
    private static int scrollUpButton;
    private static int scrollDownButton;
    private static int displayTimer;
    private static int trophyScrollWidth;
    private static boolean connected;
    private static int dyingTimer;
    private static int trophySliderId;
    private static int sliderTop;
    private static int sliderBottom;
    private static int sliderLeft;
    private static int lineSpacing;
    private static int hintRight;
    private static int trophySelIndex;
    private static int cellLeft;
    private static int cellTop;
    private static int trophyCount;
    private static int cellBottom;
    private static int trophyMultiplier;
    private static int[] layoutBounds;
    private static int[] iconOffsets;
    private static boolean buttonsVisible;
    private static short[] sineTable;
    private static boolean bulletFired;
    private static int deviceType;
    private static Player player;
    private static boolean compactLayout;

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
        messageAnim = 0; // Opening animation progress
        trophyScrollWidth = 0; // Text height
        buttonRight = id;
        displayTimer = 1000;
        buttonLeft = id;
        titleText = text;
        connected = blocking;

        initScene();

        StringBuffer contentBuffer = new StringBuffer();
        contentBuffer.append((char)0x16);
        contentBuffer.append(text);

        int contentTop = 120 + screenHeight/10 + 11;// Content top, margin
        int contentBottom = screenHeight - screenHeight/9 - 22 - 12;// Content bottom, margin
        int contentLeft = screenWidth/12 + 11;// Content left, margin
        int contentRight = screenWidth - screenWidth/12 - 22;// Content right, margin

        // The inner test reduces to edgeFlag && inGame.
        if (compactLayout && (edgeFlag && (inGame || !edgeFlag) || forceCompact)) {
            contentTop = screenHeight / 16 + 11;
        } else if (buttonRight == 1234 || buttonRight == 1235) {
            contentTop = 111;
        }

        if (compactLayout && contentRight-contentLeft > 241) {
            contentLeft = (screenWidth >> 1) - 120;
            contentRight = (screenWidth >> 1) + 120;
        }
        // This holds unless edgeFlag and inGame are both set or forceCompact is given. When it
        // holds, this full-width layout overrides the compact width cap and the 1234/1235 top
        // above.
        if ( (!edgeFlag || (!inGame && edgeFlag)) && !forceCompact) {
            contentTop = 120 + (screenHeight >> 6) + 25;
            contentBottom = screenHeight - screenHeight / 9;
            contentLeft = screenWidth / 12;
            contentRight = screenWidth - screenWidth / 12;
        }
        setTextBounds(3, contentBuffer.toString(), contentLeft + 11, contentTop, contentRight - contentLeft - 22, contentBottom - contentTop, 0, 0, 8, true);

        // buttonHeight2 holds the laid-out text height only after setTextBounds, so this must
        // follow it. The buttons and OK button below are placed from it.
        trophyScrollWidth = buttonHeight2; // Text height after layout
        setScrollTarget(-1, true);

        inMenu = true;
        initScene();
        layoutButtons(contentTop, contentTop + trophyScrollWidth, !connected);

        if (blocking) {
            int okButtonWidth = measureText(3, stringTable[62]) + 45;
            // The OK button is the label width plus 45 wide, centred horizontally and placed 25
            // pixels under the text.
            int okButtonId = addNamedNode(9, 0, stringTable[62], (screenWidth>>1)-(okButtonWidth>>1), contentTop + trophyScrollWidth + 25, okButtonWidth, 45);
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

    private static void updateSlider() {
        // While dyingTimer runs with buttons visible, only the timer counts down and nothing is
        // drawn.
        if (buttonsVisible && dyingTimer > 0) {
            dyingTimer -= frameTime; // Decrement timer
            return; // Exit early
        }
        int layoutPass = 0; // Inset while the box opens
        // With edgeFlag set, the ternary is 0 only when inGame is set. So the opening animation
        // runs only in game and only for frameTime below 150; otherwise the box is shown fully
        // open at once.
        if (frameTime < 150 && edgeFlag && (!inGame && edgeFlag ? 1 : 0) == 0) {
            if (messageAnim < 1000) {
                // The table is read with messageAnim from before this frame's step is added.
                short sineValue = sineTable[messageAnim % sineTable.length]; // Sine table lookup
                messageAnim += frameTime;
                // The division by 724 happens first, so sine values below 724 give no inset. E.g.
                // sine 7240 with messageAnim 500 gives 500 * 10 / 1000 = 5 pixels.
                int linePos = ((1000 - messageAnim) * (sineValue / 724)) / 1000;
                int contentTop = 362 * linePos;
                // Multiplying by 362 and dividing again leaves layoutPass equal to linePos, so the
                // inset shrinks to 0 as messageAnim reaches 1000.
                layoutPass = contentTop / 362;
            }
        } else {
            messageAnim = 1000;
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
        if (compactLayout && edgeFlag && (inGame || !edgeFlag)) {
            offsetTop = screenHeight / 16 - 11 + layoutPass;
        } else if (buttonRight == 1234 || buttonRight == 1235) {
            offsetTop = layoutPass + 89;
        }
        int offsetHeight = trophyScrollWidth + 44 - layoutPass * 2; // Base height + gap

        // Same full-width override as in showMessageDialog; it applies unless edgeFlag and inGame
        // are both set.
        if (!edgeFlag || (!inGame && edgeFlag)) {
            offset = screenWidth / 12 - 11;
            offsetTop = 120 + (screenHeight >> 6) + 25 - 22;
            remaining = screenWidth - (offset << 1);
        }
        drawFramedBox(offset, offsetTop, remaining, offsetHeight, 1);// Draw window

        int filledHeight = offsetHeight - 13 - 13;// Gradient height
        fillGradientRect(offset, offsetTop+13, remaining-3, filledHeight, 12982784, 16089600, 64); // Gradient background
        g.setColor(16777215);// Set color white
        paintLines(cursor, gold, cursorY, cursorPosition>>10); // Paint lines
        setFlags(scrollUpButton, 64, (cursorPosition > 0));
        // cursorPosition carries 10 fractional bits, so the last line break is shifted left by 10
        // to compare. curveSize must be at least 1.
        setFlags(scrollDownButton, 64, (cursorPosition < lineBreaks[curveSize-1]<<10));
    }

    private static void checkRestart() {
        // Waits until displayTimer has run out.
        if (displayTimer > 0) return;
        setScrollTarget(0, true);
        initScene();
        inMenu = false;

        if (player.energy > 40 && deviceType != 8 && player.cooldown <= 0) {
            displayTimer = 1000;
            headerBytes[4] = 0;
            deleteSaveRecord();
            loadSettings();
            resetIntro();
            // The branch is skipped while cooldown stays above 0.
            player.cooldown = 2000;
        }
        if (buttonRight == 1234) {
            advanceTutorial();
        }
    }

    private static void buildTrophyList(int param, int type, boolean hasSplitButtons) {
        int cardTop;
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
            // of the width. In compact layout on other screens, cellBottom keeps its previous
            // value.
            if (screenWidth > screenHeight + (screenWidth >> 3)) {
                cellBottom = screenWidth >> 3;
            }
        } else {
            cellBottom = 0;
        }
        trophyCount = param; // Trophy count
        sliderTop = trophyMultiplier;
        sliderBottom = screenHeight - 37;
        sliderLeft = 0;
        // Cards are a full screen wide and laid side by side, so card i starts at x = i *
        // screenWidth.
        lineSpacing = screenWidth; // Line spacing
        trophySelIndex = 0;

        // Add slider (flags, x, y, w, h, animated)
        trophySliderId = addNode(7, 0, sliderLeft, sliderTop-11, lineSpacing-sliderLeft, sliderBottom-sliderTop+22, true);
        setNodeName(trophySliderId, "trophyslider"); // Set node name
        setMask(trophySliderId, 1);
        // 2 != 2 is always false, so bit 128 is cleared on the slider, the cards and the arrows.
        setFlags(trophySliderId, 128, (2 != 2));
        cardWidth = screenWidth;
        cardHeight = sliderBottom - sliderTop + 22; // Content height + margin
        cardTop = 0;
        for (int i = 0; i < param; i++) {
            int n = addNamedNode(8, trophySliderId, stringTable[getRightCommand()], cardTop, 0, cardWidth, cardHeight);
            setNodeParam(n, 1, i);
            cardTop += lineSpacing; // Line spacing
            setFlags(n, 128, (2 != 2));
            // If type matches no card, trophySelIndex stays 0.
            if (i == type) {
                trophySelIndex = n;
            }
        }
        updateBounds(trophySliderId, 1); // Update bounds (id, 1)
        setMask(trophySliderId, 896);
        setProperty(trophySliderId, 21, 1);
        setProperty(trophySliderId, 24, 20);
        setProperty(trophySliderId, 25, 0);
        int arrowSize = 69;
        // The arrows are 69 pixels square and vertically centred on the slider (34 is about half
        // of 69), placed left and right of the cards and pulled in by cellBottom.
        cellLeft = addNamedNode(1013, 0, "", -22 + cellBottom, sliderTop+(sliderBottom-sliderTop>>1)-34, arrowSize, arrowSize);
        cellTop = addNamedNode(1014, 0, "", screenWidth-25-22-cellBottom, sliderTop+(sliderBottom-sliderTop>>1)-34, arrowSize, arrowSize);
        // Arrow nodes
        setFlags(cellLeft, 128, (2 != 2));
        setFlags(cellTop, 128, (2 != 2));
        layoutButtons(sliderTop, sliderBottom, true);
        setValue(cellLeft, 1234);
        setValue(cellTop, 1234);

        int activeNode = trophySelIndex; // Active node
        // Scrolls so the selected card's x lands at 0.
        setPositionClamped(trophySliderId, -((activeNode == -1 ? 0 : nodes[findItemIndex(activeNode)].x)), 0);
        hintRight = computeBlendX(trophySliderId);
        drawTrophyLabel(getNodeParam(trophySelIndex, 1)); // Draw trophy label (node param 1)
    }

    private static void drawTrophyRow(int node, int x, int y, int width, int height) {
        int cellType = getNodeParam(node, 0);
        if (cellType == 7) {
            setFlags(scrollUpButton, 64, (cursorPosition > 0));
            setFlags(scrollDownButton, 64, (cursorPosition < lineBreaks[curveSize-1]<<10));
            // The left arrow is enabled except on the first card, the right arrow except on the
            // last.
            setFlags(cellLeft, 64, (getNodeParam(trophySelIndex, 1) != 0));
            setFlags(cellTop, 64, (getNodeParam(trophySelIndex, 1) != trophyCount - 1));
        }
        // Cards are drawn only while some part lies horizontally on screen.
        if (cellType == 8 && x < screenWidth && x > 0 - width) {
            drawFramedBox(x + 11 + cellBottom, y, width - 22 - 2 * cellBottom, height, 1);
            fillGradientRect(x + 11 + cellBottom, y + 13, width - 3 - 22 - 2 * cellBottom, height - 13 - 13, 12982784, 16089600, 64);

            int textY = y + 11;
            // On screen type 16, each trophy's unlock is one bit in headerBytes 6 to 13. A set bit
            // picks state 64 to 67 by byte group; trophies with no case stay at 68.
            if ((dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) == 16) {
                int nodeParam = getNodeParam(node, 1);
                int trophyIndex = iconOffsets[nodeParam] - 1;
                // 68 when the trophy's bit is not set in the save data
                int iconState = 68;
                switch (trophyIndex+1) {
                    case 1:
                        iconState = (headerBytes[6]&1) != 0 ? 64 : 68;
                        break;
                    case 4:
                        iconState = (headerBytes[6]&2) != 0 ? 64 : 68;
                        break;
                    case 5:
                        iconState = (headerBytes[8]&1) != 0 ? 65 : 68;
                        break;
                    case 6:
                        iconState = (headerBytes[10] & 1) != 0 ? 66 : 68;
                        break;
                    case 7:
                        iconState = (headerBytes[6] & 4) != 0 ? 64 : 68;
                        break;
                    case 8:
                        iconState = (headerBytes[6] & 8) != 0 ? 64 : 68;
                        break;
                    case 9:
                        iconState = (headerBytes[8] & 2) != 0 ? 65 : 68;
                        break;
                    case 10:
                        iconState = (headerBytes[10] & 2) != 0 ? 66 : 68;
                        break;
                    case 11:
                        iconState = (headerBytes[12] & 1) != 0 ? 67 : 68;
                        break;
                    case 12:
                        iconState = (headerBytes[6] & 16) != 0 ? 64 : 68;
                        break;
                    case 13:
                        iconState = (headerBytes[8] & 4) != 0 ? 65 : 68;
                        break;
                    case 14:
                        iconState = (headerBytes[10] & 4) != 0 ? 66 : 68;
                        break;
                    case 15:
                        iconState = (headerBytes[10] & 8) != 0 ? 66 : 68;
                        break;
                    case 16:
                        iconState = (headerBytes[12] & 2) != 0 ? 67 : 68;
                        break;
                    case 17:
                        iconState = (headerBytes[6] & 32) != 0 ? 64 : 68;
                        break;
                    case 18:
                        iconState = (headerBytes[8] & 8) != 0 ? 65 : 68;
                        break;
                    case 19:
                        iconState = (headerBytes[10] & 16) != 0 ? 66 : 68;
                        break;
                    case 20:
                        iconState = (headerBytes[12] & 4) != 0 ? 67 : 68;
                        break;
                    case 21:
                        iconState = (headerBytes[12] & 8) != 0 ? 67 : 68;
                        break;
                    case 34:
                        iconState = (headerBytes[7] & 2) != 0 ? 64 : 68;
                        break;
                    case 35:
                        iconState = (headerBytes[8] & 64) != 0 ? 65 : 68;
                        break;
                    case 36:
                        iconState = (headerBytes[10] & 64) != 0 ? 66 : 68;
                        break;
                    case 39:
                        iconState = (headerBytes[7] & 16) != 0 ? 64 : 68;
                        break;
                    case 40:
                        iconState = (headerBytes[8] & 128) != 0 ? 65 : 68;
                        break;
                    case 41:
                        iconState = (headerBytes[10] & 128) != 0 ? 66 : 68;
                        break;
                    case 42:
                        iconState = (headerBytes[13] & 2) != 0 ? 67 : 68;
                        break;
                    case 43:
                        iconState = (headerBytes[7] & 4) != 0 ? 64 : 68;
                        break;
                    case 44:
                        iconState = (headerBytes[7] & 8) != 0 ? 64 : 68;
                        break;
                    case 45:
                        iconState = (headerBytes[9] & 1) != 0 ? 65 : 68;
                        break;
                    case 46:
                        iconState = (headerBytes[11] & 2) != 0 ? 66 : 68;
                        break;
                    case 47:
                        iconState = (headerBytes[11] & 4) != 0 ? 66 : 68;
                        break;
                    case 48:
                        iconState = (headerBytes[13] & 4) != 0 ? 67 : 68;
                        break;
                    case 49:
                        iconState = (headerBytes[13] & 8) != 0 ? 67 : 68;
                        break;
                    default:
                        break;
                }
                int trophyIcon = iconState;
                int imgWidth = (lineSpacing - sliderLeft) / 2;
                // The name is centred (anchor 17 is TOP|HCENTER) from stringTable[trophyIndex +
                // 119] with its first three characters dropped, so that string needs at least
                // three characters.
                drawText2(3, stringTable[trophyIndex+119].substring(3), x+imgWidth, textY, 17);
                textY += fontHeightFor(3);
                int frm = -1;
                // States 64 to 68 map to frames 74 to 78, i.e. state + 10.
                switch (trophyIcon) {
                    case 64:
                        frm = 74;
                        break;
                    case 65:
                        frm = 75;
                        break;
                    case 66:
                        frm = 76;
                        break;
                    case 67:
                        frm = 77;
                        break;
                    case 68:
                        frm = 78;
                        break;
                    default:
                        break;
                }
                drawSprite(frm, x+imgWidth, textY, 17, 0);// draw Trophy Img
                // 120 pixels are kept for the icon. drawTrophyLabel adds the same 120 plus a text
                // line, so change both together.
                textY += 120;
            }

            if (node == trophySelIndex) {
                // 8947848 is 0x888888, a mid grey. Only the selected card shows its scrolled text,
                // at its left edge plus 33 and the inset.
                g.setColor(8947848);
                paintLines(cursor, x+33+cellBottom, textY, cursorPosition>>10);
            }
        }
    }

    private static void scrollRight() {
        // Does nothing on the first card; otherwise moves the target one card width right,
        // bringing the previous card into view.
        if (getNodeParam(trophySelIndex, 1) == 0) {
            return;
        }
        hintRight = computeBlendX(trophySliderId) + (lineSpacing-sliderLeft);
        setTargetClamped(trophySliderId, hintRight, 0);
    }

    private static void scrollLeft() {
        // Does nothing on the last card; otherwise moves the target one card width left, bringing
        // the next card into view.
        if (getNodeParam(trophySelIndex, 1) >= trophyCount-1 ) {
            return;
        }
        hintRight = computeBlendX(trophySliderId) - (lineSpacing-sliderLeft);
        setTargetClamped(trophySliderId, hintRight, 0);
    }

    private static void drawTrophyLabel(final int cellIndex) {
        String trophyText;
        int y = trophyMultiplier;
        int bottom = screenHeight - 37;
        int imgWidth = screenWidth>>5;
        int right = screenWidth-(screenWidth>>5);
        int trophyType;
        if ((trophyType = dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) == 16) {// read trophy type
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
            trophyText = getLabel2(trophyType);
        }
        // The bottom matches sliderBottom (screenHeight - 37). The width leaves 44 pixels plus
        // twice the inset.
        setTextBounds(3, trophyText, imgWidth+cellBottom, y, right-imgWidth-44-(cellBottom << 1), bottom-y, 0, 0, 8, true); // Set text bounds (fontIndex, string, x, y, w, h)
        setScrollTarget(-1, true);
    }
}
