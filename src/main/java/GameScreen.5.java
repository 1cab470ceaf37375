import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int bufferPos;
    private static int bufferLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] compressedData = new byte[1277890];
    private static int compressedLength;
    private static boolean compressedReady;
    private static int readOffset;
    private static int writeOffset;
    private static byte[] inflatedData = new byte[1277890];
    private static int inflatedLength;
    private static int[] codeTable = new int[1387];
    private static int codeTableSize;
    private static int frameCount = 0;
    private static int tickCount = 0;
    private static byte[] resourceBytes;
    private static int progressLimit = 100;
    private static boolean loadingDone = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenMode;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int activeImage = -1;
    private static Graphics offscreenGraphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int frameNumber;
    private static int frameDelay;
    private static boolean paused;
    private static boolean hidden;
    private static int[] clipRect = new int[4];
    private static byte[] flagBytes;
    private static short[] menuData;
    private static int[] colorTable;
    private static boolean initialized;
    private static boolean softkeysVisible;
    private static byte savedVolume;
    private static int pointerX;
    private static int pointerY;
    private static boolean keysLocked;
    private static String[] texts = new String[250];
    private static boolean firstLaunch;
    private static int[] keyStates = new int[20];
    private static boolean running;
    private static boolean hasAltCommand;
    private static Device midlet;
    private static boolean leaveMenu;
    private static boolean confirmMode;
    private static boolean dialogOpen;
    private static boolean menuTracking;
    private static int dialogReturn;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[8];
    private static int menuDepth;
    private static int selection;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int scrollTop;
    private static int visibleRows;
    private static String menuText;
    private static boolean scrolling;
    private static SceneNode[] nodes;
    private static int nodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    private static int[] freeSlots;
    private static int freeCount;
    private static int dragMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int lastX;
    private static int lastY;
    private static int hDragNode;
    private static int vDragNode;
    private static int focusNode;
    private static DrawOp[] drawOps;
    private static int drawOpCount;
    private static int listCursor;
    private static int dialogScroll;
    private static String lastLabel;
    private static String statusText;
    private static boolean dragAndDrop;
    private static int subFunction;
    private static boolean saveRequested;
    private static int generalFunction;
    private static boolean primaryFunction;
    private static int gameState;
    private static boolean generalMode;
    private static Player player;
    private static boolean forceExit;

    private static void handleCommand(int commandType, int commandValue) {

        // Each command is a record of 4 shorts starting at 2852 + 4 * command. Slot 0 is the
        // action, 1 is the target, 2 hides the item from menus when it equals 2, and 3 is the
        // function code.
        short action = menuData[2852 + (commandType << 2)];
        short target = menuData[2852 + ((commandType << 2) + 1)];
        if (action == 1) {
            pushMenu(target);
        }
        if (action == 4) {
            flagBytes[target] = (byte) (1 - flagBytes[target]);
            loadSettings();
            if (target == 0) {
                stopAllSounds();
            }
            if (target == 1 && flagBytes[1] != 0) {
                vibrate(300);
            }
            handleUpKey(target);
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
                // handleUpKey(2) runs only when the volume crosses zero.
                if (flagBytes[2] == 0) {
                    flagBytes[0] = (byte) 0;
                } else {
                    flagBytes[0] = (byte) 1;
                    loadSounds();
                }
                if (flagBytes[2] == 0 && oldVolume != 0
                        || flagBytes[2] != 0 && oldVolume == 0) {
                    handleUpKey(2);
                }
                setVolume(flagBytes[2]);
            }
            if (target == 0 && flagBytes[target] == 0) {
                stopAllSounds();
            }
            loadSettings();
            handleUpKey(target);
        }
        if (action == 2) {
            int cmd = commandType;
            if (tryStartLevel(cmd)) {
                int cmdId = cmd;
                if (cmd == 10) {
                    leaveMenu = true;
                }
                if (cmdId == 4) {
                    midlet.destroyApp(false);
                }
                if (cmdId == 12) {
                    popMenu();
                }
                if (cmdId == 13) {
                    if (dialogReturn != -1) {
                        // Confirming replays the command stored in dialogReturn with value 1
                        // before the dialog closes. -1 means nothing is pending.
                        handleCommand(dialogReturn, 1);
                        dialogOpen = false;
                        setScrollTarget(dialogScroll, false);
                    } else {
                        dialogOpen = false;
                    }

                    switchScreen(menuTracking && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, dialogReturn);
                }
                if (cmdId == 14) {
                    dialogOpen = false;
                    if (dialogReturn != -1) {
                        setScrollTarget(dialogScroll, false);
                    }
                    switchScreen(menuTracking && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, dialogReturn == 8 ? dialogReturn : -1);
                }
                if (cmdId == 6) {
                    // listCursor is saved and restored around resetting all 4 ranking tables.
                    int savedCursor = listCursor;
                    for (int ranking = 0; ranking < 4; ranking++) {
                        resetRankings(ranking);
                    }
                    listCursor = savedCursor;
                }
                if (cmdId == 8) {
                    flagBytes[2] = savedVolume;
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
            if (tryStartLevel(cmd)) {
                int cmdId = cmd;
                // parity is 1 when flagBytes[15] is even; for example 0 gives (0 + 1) & 1 = 1.
                byte parity = (byte) ((byte) (flagBytes[15] + 1) & 1);
                switch (menuData[2852 + ((cmdId << 2) + 3)]) {
                    case 18:
                        dragAndDrop = false;
                        generalMode = true;
                        leaveMenu = true;
                        break;
                    case 30:
                        forceExit = true;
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
                            dragAndDrop = true;
                            generalFunction = 187;
                            // With parity 1, function codes 182 and 183 are both kept as 181 in
                            // subFunction. generalFunction becomes 187, so primaryFunction ends up
                            // false.
                            if ((subFunction = menuData[2852 + ((cmdId << 2) + 3)]) == 183 || subFunction == 182) {
                                subFunction = 181;
                            }
                        } else {
                            generalFunction = menuData[2852 + ((cmdId << 2) + 3)];
                            dragAndDrop = false;
                        }
                        // 182 clears flagBytes[4] and then behaves as 181. Only 181 and 186 set
                        // primaryFunction.
                        if (generalFunction == 182) {
                            flagBytes[4] = 0;
                            loadSettings();
                            generalFunction = 181;
                        }
                        if (generalFunction != 181
                                && generalFunction != 186) {
                            primaryFunction = false;
                            generalMode = false;
                            leaveMenu = true;
                            break;
                        }
                        primaryFunction = true;
                        generalMode = false;
                        leaveMenu = true;
                        break;
                    case 185:
                        dragAndDrop = true;
                        generalMode = false;
                        leaveMenu = true;
                        break;
                    default:
                        break;
                }
                if (cmdId == 11) {
                    leaveMenu = true;
                    flagBytes[14] = 0;
                    loadSettings();
                    // The game is saved only when no lives remain and the state is not 8.
                    if (player.lives == 0 && gameState != 8) {
                        saveGame();
                    }
                    saveRequested = true;
                }
            }
        }
    }

    private static void reset() {
        confirmMode = false;
        // The confirm prompt is cleared first, then the strings, the layout and the input.
        clearStrings(1);
        resetLayout();
        resetInput();
    }

    private static int getMenuType(int menuId) {
        // Menu objects are found through an offset table at 2828 + menuId into the object area at
        // 2701. Bit 15 of the first short is masked off to get the type.
        short objectOffset = menuData[menuId + 2828];
        return (short) (menuData[2701 + objectOffset] & ~0x8000);
    }

    private static void layoutMenu(boolean showHighlight) {
        int menuId = menuStack[menuDepth];
        short objectOffset = menuData[menuId + 2828];
        menuType = (short) (menuData[2701 + objectOffset] & ~0x8000);
        menuTitle = menuData[2701 + (objectOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        setScrollTarget(0, false);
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
            for (int entry = 3; entry < menuData[2701 + (objectOffset + 2)] + 3; entry++) {
                short itemId;
                if ((itemId = menuData[2701 + (objectOffset + entry)]) != -1
                        && menuData[2852 + ((itemId << 2) + 2)] != 2) {
                    menuItems[itemCount] = itemId;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short textSource = menuData[2701 + (objectOffset + 2)];
            short textIndex = menuData[2701 + (objectOffset + 3)];
            switch (textSource) {
                case 1:
                    text = texts[textIndex];
                    if (menuId == 6) {
                        text = new StringBuffer().append(text).append("\n\n").append(
                                texts[48]).toString();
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
                        text = getDynamicLabel(textIndex);
                    }
                    break;
                default:
                    break;
            }
            menuText = text;
            // A text menu counts as a single item.
            itemCount++;
        }
        // The screen-change notice is skipped while a confirm prompt or dialog is showing.
        // showHighlight selects mode 4 instead of 0.
        if (!confirmMode && !dialogOpen) {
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
        // menuDepth is -1 when no menu is open, so the first push notifies nothing. The stack
        // holds 5 levels, from depth 0 to 4.
        if (menuDepth >= 0) {
            switchScreen(menuTracking && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        }
        menuDepth++;
        menuStack[menuDepth] = newMenuId;
        selection = 0;
        layoutMenu(false);
    }

    private static void popMenu() {
        switchScreen(menuTracking && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        menuDepth--;
        // Requires menuDepth >= 1. The selection comes back from the value stored for the parent
        // level.
        selection = selectionStack[menuDepth];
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
        if (!softkeysVisible) {
            return -1;
        }
        if (confirmMode) {
            return 170;
        }
        if (dialogOpen) {
            return 2;
        }
        return 5;
    }

    private static int getRightCommand() {
        if (!softkeysVisible) {
            return -1;
        }
        // The order is dialog, then a nested menu (back), then the alternative command, then the
        // default.
        if (dialogOpen) {
            return 3;
        }
        if (menuDepth > 0) {
            return 6;
        }
        if (hasAltCommand) {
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
            if (!nodes[slot].removed && nodes[slot].id == id) {
                return slot;
            }
        }

        for (slot = id % 250 + 1; slot < 250; ++slot) {
            if (!nodes[slot].removed && nodes[slot].id == id) {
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
        if (id != -1 && (nodes[findItemIndex(id)].flags & 0x80) != 0 && !isContainer(id)) {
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
            if ((parent = nodes[findItemIndex(node.parentId)]).anchors == null) {
                return;
            }

            int anchorX = resolveX(node.id, parent.anchors[0] >> 8);
            int anchorY = resolveY(node.id, parent.anchors[1] >> 8);
            if (node.offsetX + anchorX < 0) {
                setTargetClamped(node.parentId, -node.offsetX, Integer.MIN_VALUE);
            } else if (node.offsetX + node.width + anchorX > parent.width) {
                setTargetClamped(node.parentId,
                        parent.width - node.width - node.offsetX, Integer.MIN_VALUE);
            }

            if (node.offsetY + anchorY < 0) {
                setTargetClamped(node.parentId, Integer.MIN_VALUE, -node.offsetY);
            } else if (node.offsetY + node.height + anchorY > parent.height) {
                setTargetClamped(node.parentId, Integer.MIN_VALUE,
                        parent.height - node.height - node.offsetY);
            }
        }

    }

    private static void queueEntry(int y, int x, int priority) {
        // Arguments arrive as y then x. The entry is stamped with the current frame, and drawOps
        // must have room at drawOpCount.
        drawOps[drawOpCount].x = x;
        drawOps[drawOpCount].y = y;
        drawOps[drawOpCount].type = 1;
        drawOps[drawOpCount].frame = frameNumber;
        ++drawOpCount;
    }

    private static void applyItem(int id, int x, int y, int width, int height, int style) {
        fillGradientRect(id, nodes[findItemIndex(id)].colorId, x, y, width, height, style);
    }

    private static int getItemValue(int id, int mode) {
        int result = 0;
        switch (nodes[findItemIndex(id)].kind) {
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
        int scale = node.anchors[24];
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
        int scale = nodes[findItemIndex(id)].anchors[24];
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

                handleUpKey(flagIdx);
                loadSettings();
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
            removeItem(node.childIds[child], true);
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
                if (parent.childIds[slot] == id) {
                    for (int next = slot; next < parent.childCount - 1; next++) {
                        parent.childIds[next] = parent.childIds[next + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }

        // The slot is looked up before resetNode, because afterwards the lookup would no longer
        // find the id.
        freeSlots[freeCount] = findItemIndex(id);
        ++freeCount;
        resetNode(node);
        --nodeCount;
    }

    private static int getChildIndex(SceneNode parent, int slot) {
        return findItemIndex(parent.childIds[slot]);
    }

    private static void setValue(int id, int value) {
        SceneNode node = nodes[findItemIndex(id)];
        // The node is re-sorted only when its priority rises; lowering it leaves its position as
        // is.
        boolean dirty = value > node.priority;
        node.priority = value;
        if (dirty) {
            sortNodeInParent(id);
        }
    }

}
