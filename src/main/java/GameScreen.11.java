import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] palette;

    private static int frameCounter;
    private static int auxCounter;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] bufferA = new byte[1277890];
    private static int bufferOffset;
    private static int bitCount;
    private static byte[] bufferB = new byte[1277890];
    private static int selectedIndex;
    private static byte[] chunkData;
    private static int defaultLevel = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int clipWidth;
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static int focusedId = -1;
    private static int clipX;
    private static int clipHeight;
    private static int viewOffset;
    private static int animTimer;
    private static int frameDelta;
    private static int accumulatedTime;
    private static int frameIndex;
    private static int stateCounter;
    private static byte[] flagBytes;
    private static byte[] glyphWidths;
    private static short[] commandTable;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static String[] stringTable = new String[250];
    private static boolean paused2 = false;
    private static int[]     keyQueue    = new int[20];
    private static boolean[] flags = new boolean[75];
    private static boolean[] achieved = new boolean[20];
    private static boolean dirty4;
    private static Graphics graphics2;
    private static ByteArrayOutputStream saveBytesOut;
    private static boolean edgeFlag;
    private static boolean inGame;
    private static boolean idleFlag;
    private static boolean isMenuOpen;
    private static boolean dataLoaded;
    private static int[] buttonStates2 = new int[5];
    private static int activeIndex;
    private static int comboCount;
    private static String hintText2;
    private static SceneNode[] nodes;
    private static int[] freeList;
    private static int anchorX;
    private static int cursorPosition;
    private static int gold;
    private static int iconY;
    private static int iconFrame;
    private static String savedTitle;
    private static int commandLevel;
    private static boolean lastSoundFlag;
    private static boolean commandSent;
    private static boolean inMenu;
    private static String titleText;
    private static int buttonLeft;
    private static int buttonTop;
    private static boolean connected;
    private static int backdropColor;
    private static int backdropAlpha;
    private static int backdropStep;
    private static int marqueeX;
    private static int ackNumber;
    private static String apiKey;
    private static String hintText3;
    private static boolean layoutReady;
    private static byte fileFlags;
    private static int[] widgetBounds;
    private static String buildTag;
    private static int buttonYesId;
    private static int buttonNoId;
    private static int bodyWidgetId;
    private static int listRight;
    private static short[] sineTable;


    private static boolean widget_updateVisibility(int widgetId, int[] args, int skip, int x, int y, int width, int height) {
        if(skip == 0) {
            int type = widget_getWargs(widgetId, 0);
            short kind = commandTable[2852 + (args[1] << 2)];
            short option = commandTable[2852 + ((args[1] << 2) + 1)];
            widget_drawHandle(widgetId, x, y, width, height);
            boolean focused = false;
            // States 1 and 2 both draw as focused.
            if (widget_getState(widgetId) == 1 || widget_getState(widgetId) == 2) {
                focused = true;
            }

            int okW;
            int okX;
            int cxA;
            int okBodyY;
            if(type != 1012) {
                if(type == 1010) {
                    // Arrows are hidden while a menu is open, unless buttonTop is 1000 or more.
                    if(!inMenu || buttonTop >= 1000) {
                        painter_drawSprite(79, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1011) {
                    if(!inMenu || buttonTop >= 1000) {
                        painter_drawSprite(80, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1015) {
                    // The up arrow shows once the body has scrolled by more than 1. The down arrow
                    // shows while more content lies below.
                    if(MATH_abs(widget_getWyv(bodyWidgetId)) > 1) {
                        painter_drawSprite(79, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1016) {
                    if(widget_getWyv(bodyWidgetId) > widget_getHeight(bodyWidgetId) - listRight) {
                        painter_drawSprite(80, x + 22, y + 22, 20, 0);
                    }
                } else if(type == 1013) {
                    painter_drawSprite(82, x + 22, y + 22, 20, 0);
                } else if(type == 1014) {
                    painter_drawSprite(81, x + 22, y + 22, 20, 0);
                } else if(type == 2 || type == 3 || type == 4 || type == 5 || type == 9 && buttonTop >= 1000 || type == 999) {
                    // widen the button to fit the longest label of its siblings
                    if(type == 3 || type == 4) {
                        // Types 3 and 4 start from 0 and take the widest sibling label plus 60.
                        // With no children the width stays 0.
                        width = 0;
                        int parent = widget_getParent(widgetId);

                        // Walks the parent's children. When childCount is 0 the start value is -1,
                        // but the count test fails first, so -1 is never used. The modulo stops
                        // the final step from reading past the array. For 3 children it visits
                        // children[0], [1] and [2], then i becomes 3 and child wraps to
                        // children[0] before the loop exits.
                        for(int i = 0, child = nodes[widget_getIdx(parent)].childCount > 0 ? nodes[widget_getIdx(parent)].children[0] : -1;
                                i < nodes[widget_getIdx(parent)].childCount;
                                child = nodes[widget_getIdx(parent)].children[++i % nodes[widget_getIdx(parent)].childCount]) {
                            okX = painter_measureText(3, widget_getName(child)) + 60;
                            if(okX > width) {
                                width = okX;
                            }
                        }

                        // Recentres after resizing: screen 240 and width 180 give x 30.
                        x = (screenWidth >> 1) - (width >> 1);
                    }

                    if(type == 2) {
                        int parent = widget_getParent(widgetId);

                        for(int i = 0, child = nodes[widget_getIdx(parent)].childCount > 0 ? nodes[widget_getIdx(parent)].children[0] : -1;
                                i < nodes[widget_getIdx(parent)].childCount;
                                child = nodes[widget_getIdx(parent)].children[++i % nodes[widget_getIdx(parent)].childCount]) {
                            String childName = widget_getName(child);
                            if(childName != null) {
                                // Type 2 keeps the incoming width as a minimum, skips unnamed
                                // children and pads by 72.
                                okW = painter_measureText(3, widget_getName(child)) + 72;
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
                                okStr = widget_getName(widgetId) + " " + (firstFlag > 0 ? stringTable[60] : stringTable[61]);
                                break;
                            case 1:
                                okStr = widget_getName(widgetId) + " " + (secondFlag == 1 ? stringTable[60] : stringTable[61]);
                                break;
                            case 15:
                                okStr = widget_getName(widgetId) + " " + (parity == 1 ? stringTable[60] : stringTable[61]);
                                break;
                            default:
                                okStr = widget_getName(widgetId);
                        }
                    } else {
                        okStr = widget_getName(widgetId);
                    }

                    okW = painter_getFontHeight(5);
                    painter_drawFilledRect(x, y, width, height, focused ? 10 : 1);
                    if(focused) {
                        decorator_fillGradientRect(x, y + 13, width - 3, height - 13 - 13, 16497207, 16573696, 16);
                        // Shift binds looser than minus, so this is (height - okW) / 2. With
                        // height 51 and a font height of 20, the text goes at y + 21.
                        painter_drawTextAnchored(6, okStr, x + (width >> 1), y + (height - okW >> 1) + 6, 17);
                    } else {
                        decorator_fillGradientRect(x, y + 13, width - 3, height - 13 - 13, 12982784, 16089600, 16);
                        painter_drawTextAnchored(5, okStr, x + (width >> 1), y + (height - okW >> 1) + 6, 17);
                    }
                }
            } else {
                okW = painter_getFontHeight(5);
                // The slider ignores the incoming x and centres itself. Its frame extends 26
                // pixels past each side, and the label is raised by a quarter of the height.
                okX = (screenWidth >> 1) - (width >> 1);
                painter_drawFilledRect(okX - 26, y, width + 52, height, focused ? 10 : 1);
                if(focused) {
                    decorator_fillGradientRect(okX - 26, y + 13, width - 3 + 52, height - 13 - 13, 16497207, 16573696, 16);
                    painter_drawTextAnchored(6, stringTable[29], okX + (width >> 1), y + (height - okW >> 1) + 6 - (height >> 2), 17);
                } else {
                    decorator_fillGradientRect(okX - 26, y + 13, width - 3 + 52, height - 13 - 13, 12982784, 16089600, 16);
                    painter_drawTextAnchored(5, stringTable[29], okX + (width >> 1), y + (height - okW >> 1) + 6 - (height >> 2), 17);
                }

                // slider track and knob
                cxA = y + 13 + 6 + height / 3;
                painter_drawFilledRect(okX, cxA, width, 26, 1);
                decorator_fillGradientRect(okX, cxA + 13 - 3, width - 3, 6, 12982784, 16089600, 4);
                okBodyY = widget_getKnobOffset(widgetId, 0);
                // The knob is 26 wide and centred on its offset, so it is drawn 13 pixels to the
                // left of it.
                painter_drawFilledRect(okX + okBodyY - 13, cxA - 13, 26, 52, 1);
                decorator_fillGradientRect(okX + okBodyY - 13, cxA - 13 + 13, 23, 26, 12982784, 16089600, 16);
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
        // menu while commandSent is false.
        if (action == 2 && inMenu && ackNumber != 16 && !commandSent) {
            savedTitle = titleText;
            commandLevel = buttonLeft;
            lastSoundFlag = connected;
            commandSent = true;
        }

        // Soft-key actions under item id 1 or 4 open a submenu. Any other action under those ids
        // shows the hint dialog instead.
        if ((getItemId(action) == 1 || getItemId(action) == 4) && isSoftKeyCommand(action)) {
            switch (action) {
                case 7:
                    openMenu(6, 0, true);
                    break;
                case 8:
                    openMenu(6, 1, true);
                    break;
                case 9:
                    openMenu(6, 2, true);
                    break;
                case 10:
                    openMenu(6, 3, true);
                    break;
                case 11:
                    openMenu(6, 4, true);
                    break;
                case 12:
                    openMenu(6, 5, true);
                    break;
                case 16:
                    openMenu(33, 0, true);
                    break;
                case 20:
                    openMenu(4, 1, false);
                    break;
                case 21:
                    openMenu(4, 2, false);
                    break;
                case 22:
                    openMenu(4, 3, false);
                    break;
                case 23:
                    openMenu(4, 0, false);
                    break;
                default:
                    break;
            }
        } else if ((getItemId(action) == 1 || getItemId(action) == 4)) {
            showMessageDialog(hintText2, 0, false, false);
        } else {

            // Reserves room for the scrolling hint line that paintScreen draws only in states 17
            // and 19. The state reads as 0 until data is loaded and activeIndex is set.
            int hintH = (dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) == 19
                    || (dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) == 17 ? painter_getFontHeight(3) + 18 : 0;
            // Leaves a screenWidth/32 margin on each side and reserves 37 pixels at the bottom
            // plus hintH. On a 240x320 screen this gives x 7, top 150, width 226 and height 133 -
            // hintH.
            bodyWidgetId = widget_create(1, 0, screenWidth >> 5, 120 + (screenHeight >> 6) + 25, screenWidth - (screenWidth >> 5) - (screenWidth >> 5), screenHeight - 37 - (120 + (screenHeight >> 6) + 25) - hintH, true);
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

            int muxW = widget_getWidth(okWinId);
            if (action == 0) {
                buttonTop = -1;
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
            for (int i7 = 0; i7 < itemCount; ++i7) {
                // find the i7-th visible entry
                short start = commandTable[action + 2828];
                int found = 0;
                int slot = 3;
                short entry;
                // Rescans for the i7-th visible entry, skipping -1 slots and hidden records. entry
                // is -1 if the slots run out.
                while (true) {
                    if (slot >= commandTable[2701 + (start + 2)] + 3) {
                        entry = -1;
                        break;
                    }
                    short candidate;
                    if ((candidate = commandTable[2701 + (start + slot)]) != -1 && commandTable[2852 + ((candidate << 2) + 2)] != 2) {
                        if (found == i7) {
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
                    int id = widget_create(1012, okWinId, (muxW - cfgMainW >> 1) + 26, itemY, itemW, 102, true);
                    nodes[widget_getIdx(id)].style = 1;
                    widget_setParam(id, 0, 2);
                    widget_setParam(id, 1, 0);
                    widget_setParam(id, 2, 64);
                    widget_setParam(id, 3, level);
                    widget_setParam(id, 4, 0);
                    widget_setParam(id, 5, 8);
                    widget_setProperty(id, 21, 2);
                    // itemW scaled by 256 and divided by 63. For itemW 129 this is 524.
                    widget_setProperty(id, 24, (itemW << 8) / 63);
                    widget_setCallback(id, 768 | 128);
                    widget_setDimBits(id, 0, 0, itemW, 0);
                    widget_setCallback(id, 1 << 22);
                    widget_setItemCount(id, flagBytes[2]);
                    itemY += 113;
                    widget_setOption(id, 128, true);
                } else {
                    // Parsed as (muxW - cfgMainW) >> 1, which centres the column.
                    int hid = widget_createText(2, okWinId, stringTable[labelIndex], muxW - cfgMainW >> 1, itemY, cfgMainW, 51);
                    widget_setData(hid, 1, entry);
                    itemY += 62;
                }
            }
            widget_updateBoundsForWidget(okWinId, 1);
            widget_updateAnchorFromBounds(okWinId);
            // listRight keeps the laid-out content extent. The scroll arrows compare against it
            // when deciding whether to draw.
            listRight = anchorX;
            // Scroll arrows are 69x69. The upper one sits just above the body's top edge, the
            // lower one on its bottom edge.
            if (widget_getHeight(okWinId) < listRight) {
                // the list does not fit: add scroll buttons above and below it
                widget_setCallback(okWinId, 29440 | 128);
                buttonYesId = widget_createText(1015, 0, "", widget_getAnchorX(okWinId, 0) + widget_getWidth(okWinId) / 2 - 22 - 12, widget_getAnchorY(okWinId, 0) - 22 - 25, 69, 69);
                buttonNoId = widget_createText(1016, 0, "", widget_getAnchorX(okWinId, 0) + widget_getWidth(okWinId) / 2 - 22 - 12, widget_getAnchorY(okWinId, 0) + widget_getHeight(okWinId) - 22, 69, 69);
                widget_setOption(buttonYesId, 128, false);
                widget_setOption(buttonNoId, 128, false);
                widget_setStyle(buttonYesId, 43962);
                widget_setStyle(buttonNoId, 43962);
            }
        }

        // Every action except 2 gets a right-hand button sized to its label plus 45, raised above
        // the other widgets.
        if ((action != 2) && getRightCommand() != -1) {
            int buttonW = painter_measureText(3, stringTable[getRightCommand()]) + 45;
            int idx2 = widget_createText(5, 0, stringTable[getRightCommand()], 0, 0, buttonW, 45);

            widget_setOption(idx2, 128, false);
            widget_bringToTop(idx2);
            input_enqueueEvent(idx2, 131080, 1);
        }
    }

    private static void handleUpKey(int key) {
        // Only key 2 is handled. The sound plays when level flagBytes[2] is positive and the
        // previous flagBytes[0], kept in fileFlags, was 0. fileFlags is updated last, so the next
        // call sees this call's value.
        if (key == 2) {
            byte value = flagBytes[key];
            if (inGame || !edgeFlag) {
                if (value > 0) {
                    if (fileFlags == 0) {
                        stopAllSounds();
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
        idleFlag = false;

        // Repaints the full background each frame, so nothing from the previous frame survives.
        decorator_fillGradientRect(0, 0, screenWidth, screenHeight, 29629, 65535, 64);

        int fontH = painter_getFontHeight(5);
        if (layoutReady) {

            switch (dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) {
                case 0:
                case 2:
                    {
                        // drop the logo with a damped bounce until it rests
                        if (backdropStep != 0) {
                            // backdropStep is added into backdropAlpha and backdropAlpha into
                            // backdropColor, each scaled by frameDelta, so the motion follows
                            // elapsed time rather than frame count.
                            backdropAlpha += backdropStep * frameDelta;
                            backdropColor += backdropAlpha * frameDelta;
                        }
                        // On reaching the floor at screenHeight >> 6, the motion reverses and
                        // keeps 70% of its magnitude: 40 becomes -28. Below a magnitude of 5,
                        // backdropStep is zeroed and integration stops.
                        if (backdropColor > screenHeight >> 6) {
                            backdropColor = screenHeight >> 6;
                            backdropAlpha = 70 * backdropAlpha / 100;
                            backdropAlpha = -backdropAlpha;
                            if (MATH_abs(backdropAlpha) < 5) {
                                backdropStep = 0;
                            }
                        }
                        // Scales backdropColor to pixels, with 81920 standing for the full screen
                        // height.
                        int y3 = backdropColor * screenHeight / 81920;
                        painter_drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                        updateBall();
                        painter_drawSprite(72, screenWidth >> 1, y3, 17, 0);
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
                        painter_drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                        updateBall();
                        String text;
                        switch (dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) {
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
                        painter_drawTextAnchored(5, text.toUpperCase(), screenWidth >> 1, 90, 33);

                        if ((dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) != 19 && (dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) != 17 || apiKey.equals(null)) {
                            break;
                        }
                        // scrolling hint line at the bottom of the screen
                        int textlen = painter_measureText(3, apiKey);

                        int fontHeight2 = painter_getFontHeight(3);
                        if (!apiKey.equals(hintText3)) {

                            int ow = screenWidth - screenWidth / 3;
                            // marqueeX is a fraction of screenWidth scaled by 8192. A new text
                            // starts two thirds across: with width 240, ow is 160, marqueeX is
                            // 5461, and that draws at pixel 159.
                            marqueeX = (ow << 13) / screenWidth;

                            hintText3 = apiKey;
                        }
                        marqueeX = marqueeX - 3 * frameDelta;
                        // Once the text has fully left on the left, it is shifted by textlen +
                        // screenWidth so it re-enters at the right edge. With textlen 300 and
                        // width 240 the limit is -10240 (pixel -300), and adding 18432 puts it at
                        // about pixel +240.
                        if ((marqueeX) < (-textlen << 13) / screenWidth) {
                            marqueeX += ((textlen + screenWidth) << 13) / screenWidth;
                        }
                        graphics2.setColor(0xB9DE);
                        graphics2.fillRect(0, screenHeight - 20 - 25, screenWidth, fontHeight2);

                        painter_drawText(3, apiKey, marqueeX * screenWidth >> 13, screenHeight - 20 - 25 + 1, 20);
                        // Rebuilds apiKey after it has been drawn. A changed text is picked up
                        // next frame when it is compared with hintText3.
                        buildHintText("unset");
                        break;
                    }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    painter_drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                    updateBall();
                    painter_drawTextAnchored(5, buildTag, screenWidth >> 1, 90, 33);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    painter_drawSprite(73, screenWidth - screenWidth / 4, screenHeight / 8, 24, 0);

                    updateBall();
                    painter_drawTextAnchored(5, buildTag, screenWidth >> 1, 90, 33);
                    painter_drawTextAnchored(5, stringTable[27], screenWidth >> 1, fontH + 90, 33);
                    break;
                default:
                    break;
            }

        }
        if (getItemId(action) == 1 || getItemId(action) == 4) {
            graphics2.setColor(16777215);
            if (!isSoftKeyCommand(action) && inMenu) {
                updateSlider();
            }
        }

        paintRoot();

        if (isMenuOpen) {
            painter_getFontHeight(5);
            graphics2.setColor(16777215);
            // cursorPosition drops 10 low bits, so 5120 becomes 5.
            paintLines(iconFrame, gold, iconY, cursorPosition >> 10);
        }
    }


    private static void buildHintText(String hint1) {

        // Other states leave apiKey empty. A hint matching a known key gives one key-text pair.
        // Anything else gives all three pairs, each followed by five spaces, which also gaps the
        // marquee when it wraps.
        StringBuffer sb = new StringBuffer();

        if ((dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) == 19) {
            if (hint1.equals(stringTable[187])) {
                sb.append(stringTable[187]);
                sb.append(":  ");
                sb.append(stringTable[55]);
            } else if (hint1.equals(stringTable[188])) {
                sb.append(stringTable[188]);
                sb.append(":  ");
                sb.append(stringTable[56]);
            } else if (hint1.equals(stringTable[189])) {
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

        } else if ((dataLoaded && activeIndex >= 0 ? buttonStates2[activeIndex] : 0) == 17) {

            if (hint1.equals(stringTable[184])) {
                sb.append(stringTable[184]);
                sb.append(":  ");
                sb.append(stringTable[54]);
            } else if (hint1.equals(stringTable[181])) {
                sb.append(stringTable[181]);
                sb.append(":  ");
                sb.append(stringTable[53]);
            } else if (hint1.equals(stringTable[190])) {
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
        apiKey = sb.toString();
    }

    private static String getLabel(int label) {
        String text;
        // When stringTable[28] is "X", groups are separated by a space instead of that entry.
        if (stringTable[28].equals("X")) {
            text = formatNumberGroups(label, " ");
        } else {
            text = formatNumberGroups(label, stringTable[28]);
        }
        return text;
    }

}
