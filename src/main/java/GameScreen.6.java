import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    private static int bitDepth;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] bufferB = new byte[1277890];
    private static int bufferLength;
    private static int pos = 0;
    private static int bit = 0;
    private static byte[] chunkData;
    private static int volume = 100;
    private static int screenWidth;
    private static int screenHeight;
    private static int keyState;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int lastTick;
    private static int currentTick;
    private static boolean running;
    private static boolean initialized;
    private static byte[] buttonStates;
    private static byte[] resourceData;
    private static short[] commandTable;
    private static boolean loaded;
    private static boolean soundOn;
    private static byte levelIndex;
    private static boolean streamOpen;
    private static DataInputStream input;
    private static boolean paused = false;
    private static boolean needsRepaint;
    private static boolean[] achieved = new boolean[20];
    private static boolean gameOver;
    private static boolean autoScroll = false;
    private static boolean win;
    private static boolean bossLevel;
    private static boolean escape;
    private static int[] buttonStates2 = new int[5];
    private static int sceneCounter;
    private static int inputMode;
    private static SceneNode[] nodes;
    private static int nodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    private static int[] freeIndexes;
    private static int freeCount;
    private static int blendStep;
    private static int redrawFlag;
    private static int pressedNode;
    private static int dragNode;
    private static int dropNode;
    private static int dragY;
    private static int dragX;
    private static int focusedNode;
    private static int holdTime;
    private static int activeNode;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;

    // Moves the node to its place in the parent's z-ordered child list, then repeats for each ancestor.
    private static void depth(int sourceId) {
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
                if (i != 0 && nodes[findItemIndex(parent.children[i - 1])].zOrder <= source.zOrder) {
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
        // Defaults are written only once per node. allocNode and resetNode clear attrs so they are
        // written again.
        if (node.attrs == null) {
            node.attrs = new int[37];
            node.attrs[0] = 0;
            node.attrs[1] = 0;
            node.attrs[2] = 0;
            node.attrs[3] = 0;
            node.attrs[4] = 0;
            node.attrs[5] = 0;
            node.attrs[6] = 0;
            node.attrs[7] = 0;
            node.attrs[11] = Integer.MIN_VALUE;
            node.attrs[9] = Integer.MIN_VALUE;
            node.attrs[10] = Integer.MAX_VALUE;
            node.attrs[8] = Integer.MAX_VALUE;
            node.attrs[28] = Integer.MIN_VALUE;
            node.attrs[29] = Integer.MIN_VALUE;
            node.attrs[12] = 1024;
            node.attrs[13] = 1024;
            node.attrs[32] = 0;
            node.attrs[33] = 0;
            node.attrs[14] = 256;
            node.attrs[15] = 256;
            node.attrs[16] = 256;
            node.attrs[17] = 256;
            node.attrs[18] = 256;
            node.attrs[19] = 1024;
            node.attrs[20] = 1024;
            node.attrs[21] = 0;
            node.attrs[22] = 256;
            node.attrs[23] = 256;
        }
    }

    private static SceneNode allocNode(int firstParam, int parentId) {
        // This pops the top of the free-slot stack, so freeCount must be above zero. Because
        // initScene pushes 249 down to 0, the first allocation after a reset gets slot 0.
        int slot = freeIndexes[freeCount - 1];
        freeCount--;
        SceneNode node;
        (node = nodes[slot]).dead = false;
        node.id = nextNodeId++;
        node.parentId = parentId;
        node.params = null;
        node.paramCount = 0;
        node.values = null;
        node.valueCount = 0;
        if (node.params == null || node.paramCount >= node.params.length) {
            node.params = intArrCat(node.params);
        }
        node.params[node.paramCount] = firstParam;
        node.paramCount++;
        node.type = 0;
        node.name = null;
        node.zOrder = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.extra = 0;
        node.userData = null;
        node.flags = 831;
        node.rgb = 12520575;
        node.delay = -1;
        node.attrs = null;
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
                parent.children = intArrCat(parent.children);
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
        int offsetX = (sceneNode = nodes[findItemIndex(nodeId)]).attrs[0] >> 8;
        int offsetY = sceneNode.attrs[1] >> 8;
        // Squared distances are kept in long so large offsets cannot overflow. If there are no
        // children, the result is -1. The node must already have attrs.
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
                // Entering state 3 creates the attrs array if it is missing, and takes an
                // animation offset only when attrs[21] is nonzero.
                initNodeDefaults(nodes[findItemIndex(id)]);
                if (nodes[findItemIndex(id)].attrs[21] != 0) {
                    node.attrs[36] = computeAnimOffset(node.id);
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
                depth(node.id);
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
                if (absValue(dx) > absValue(dy)) {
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
        if ((resolved = resolveOffset(nodeId, 0, (int[]) null)) != Integer.MIN_VALUE) {
            x = resolved;
        }
        return x;
    }

    private static int resolveY(int nodeId, int y) {
        int resolved;
        if ((resolved = resolveOffset(nodeId, 1, (int[]) null)) != Integer.MIN_VALUE) {
            y = resolved;
        }
        return y;
    }

    // Interpolates between the current and previous position by the blend step (out of 16).
    private static int computeBlendX(int nodeId) {
        SceneNode sceneNode;
        if ((sceneNode = nodes[findItemIndex(nodeId)]).attrs == null) {
            return 0;
        }
        // The weight is blendStep * 16, on a scale of 256. The attrs values use 8 fractional bits,
        // so shifting by 16 removes both scales at once. For example, attrs[0] = 2560 and attrs[2]
        // = 0 with blendStep 8 give weight 128 and a result of 5. The long arithmetic keeps the
        // product from overflowing int.
        long weight = ((long) blendStep << 8) / 16L;
        return (int) (sceneNode.attrs[0] * weight + sceneNode.attrs[2] * (256L - weight) >> 16);
    }

    private static int computeBlendY(int nodeId) {
        SceneNode sceneNode;
        if ((sceneNode = nodes[findItemIndex(nodeId)]).attrs == null) {
            return 0;
        }
        long weight = ((long) blendStep << 8) / 16L;
        return (int) (sceneNode.attrs[1] * weight + sceneNode.attrs[3] * (256L - weight) >> 16);
    }

    private static int accumulateX(int id, int x) {
        int parentId;
        // This adds the node's and each ancestor's position, plus the blended offset of each
        // parent, up to the root.
        for (; id != -1; id = parentId) {
            SceneNode n = nodes[findItemIndex(id)];
            int offset = 0;
            if (n.parentId != -1) {
                offset = resolveX(n.id, computeBlendX(n.parentId));
            }
            parentId = n.parentId;
            x = x + n.x + offset;
        }
        return x;
    }

    private static int accumulateY(int id, int y) {
        int parentId;
        for (; id != -1; id = parentId) {
            SceneNode n = nodes[findItemIndex(id)];
            int offset = 0;
            if (n.parentId != -1) {
                offset = resolveY(n.id, computeBlendY(n.parentId));
            }
            parentId = n.parentId;
            y = y + n.y + offset;
        }
        return y;
    }

    private static int localX(int id, int i) {
        while (true) {
            SceneNode n;
            // This subtracts each node's own attrs offset and position up the chain, without any
            // blending.
            if ((n = nodes[findItemIndex(id)]).attrs != null) {
                i -= n.attrs[0] >> 8;
            }
            i -= n.x;
            if (n.parentId == -1) {
                return i;
            }
            id = n.parentId;
        }
    }

    private static int localY(int id, int i) {
        while (true) {
            SceneNode n;
            if ((n = nodes[findItemIndex(id)]).attrs != null) {
                i -= n.attrs[1] >> 8;
            }
            i -= n.y;
            if (n.parentId == -1) {
                return i;
            }
            id = n.parentId;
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
        if (sceneNode.values != null) {
            sceneNode.values = null;
            sceneNode.valueCount = 0;
        }
        if (sceneNode.cache != null) {
            sceneNode.cache = null;
        }
        if (sceneNode.attrs != null) {
            sceneNode.attrs = null;
        }
        if (sceneNode.name != null) {
            sceneNode.name = null;
        }
        // The slot is not returned to the free stack here. initScene rebuilds that stack.
        sceneNode.dead = true;
    }

    private static void setActiveNode(int nodeId) {
        activeNode = nodeId;
        // In input mode 1, focus follows the active node unless the focused node has flag 0x80
        // set.
        if (inputMode == 1 && activeNode != -1 && (focusedNode == -1 || (nodes[findItemIndex(focusedNode)].flags & 0x80) == 0)) {
            setFocus(activeNode);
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
            freeIndexes[freeCount] = j;
            freeCount++;
        }
        sceneCounter = 0;
        nodeCount = 0;
        blendStep = 0;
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
        redrawFlag = 1;
        pressedNode = -1;
        dragX = 0;
        dragY = 0;
        dragNode = -1;
        dropNode = -1;
        focusedNode = -1;
        setFocus(0);
        setState(2);
        holdTime = 0;
        activeNode = -1;
    }

    private static void setNodeName(int n, String s) {
        // Appending to an empty StringBuffer stores a copy, and a null s is stored as "null".
        nodes[findItemIndex(n)].name = new StringBuffer().append("").append(s).toString();
    }

    private static String getNodeName(int n) {
        return nodes[findItemIndex(n)].name;
    }

    private static void setNodeAttr(int n, int n2, int n3) {
        // This pads values with zeros until index n2 exists. Existing entries are kept.
        if (nodes[findItemIndex(n)].valueCount <= n2) {
            for (int i = 0; i <= n2; i++) {
                if (nodes[findItemIndex(n)].values == null || nodes[findItemIndex(n)].valueCount >= nodes[findItemIndex(n)].values.length) {
                    nodes[findItemIndex(n)].values = intArrCat(nodes[findItemIndex(n)].values);
                }
                nodes[findItemIndex(n)].values[nodes[findItemIndex(n)].valueCount] = 0;
                nodes[findItemIndex(n)].valueCount++;
            }
        }
        nodes[findItemIndex(n)].values[n2] = n3;
    }

    private static int getNodeAttr(int n, int n2) {
        // There is no bounds check, so n2 must be below valueCount.
        return nodes[findItemIndex(n)].values[n2];
    }

    private static void setNodeParam(int n, int n2, int n3) {
        if (nodes[findItemIndex(n)].paramCount <= 1) {
            for (int i = 0; i <= 1; i++) {
                if (nodes[findItemIndex(n)].params == null || nodes[findItemIndex(n)].paramCount >= nodes[findItemIndex(n)].params.length) {
                    nodes[findItemIndex(n)].params = intArrCat(nodes[findItemIndex(n)].params);
                }
                nodes[findItemIndex(n)].params[nodes[findItemIndex(n)].paramCount] = 0;
                nodes[findItemIndex(n)].paramCount++;
            }
        }
        nodes[findItemIndex(n)].params[1] = n3;
    }

    private static int getNodeParam(int n, int n2) {
        // An index that was never set reads as 0.
        if (nodes[findItemIndex(n)].params != null && nodes[findItemIndex(n)].paramCount > n2) {
            return nodes[findItemIndex(n)].params[n2];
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
                drawMenuItem(sceneNode.id, sceneNode.params, 0, screenX, screenY, sceneNode.width, sceneNode.height);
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
        // kept by depth.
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
            drawMenuItem(sceneNode.id, sceneNode.params, 1, screenX, screenY, sceneNode.width, sceneNode.height);
        }
    }

    // Removes the first node whose expiry time has passed (-2 means expire at once).
    private static void dispatchNext() {
        // Advancing the id with i % 250 keeps the read in bounds on the final increment, when i
        // reaches 250. Only one expired node is removed per call, so repeated calls are needed to
        // drain several.
        for (int i = 0, id = nodes[0].id; i < 250; ++i, id = nodes[i % 250].id) {
            SceneNode sceneNode;
            // A delay of -1 means no expiry. The check compares the difference currentTick - delay
            // with zero instead of comparing the two ticks directly, so it keeps working when the
            // tick counter wraps.
            if (!nodes[i].dead && (sceneNode = nodes[findItemIndex(id)]).delay != -1 && (currentTick - sceneNode.delay >= 0 || sceneNode.delay == -2)) {
                removeItem(sceneNode.id, false);
                return;
            }
        }
    }

    private static void updateFlags(SceneNode sceneNode) {
        // The traversal is post-order, so children are updated before their parent. The i %
        // childCount term keeps the final index read in bounds.
        for (int n = (nodes[findItemIndex(sceneNode.id)].childCount > 0) ? nodes[findItemIndex(sceneNode.id)].children[0] : -1, i = 0; i < nodes[findItemIndex(sceneNode.id)].childCount; ++i, n = nodes[findItemIndex(sceneNode.id)].children[i % nodes[findItemIndex(sceneNode.id)].childCount]) {
            updateFlags(nodes[findItemIndex(n)]);
        }
        if (sceneNode.attrs != null) {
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
        dispatchNext();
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
                // buttonStates.
                if ((stateIndex = getNodeAttr(n, 0)) != -1) {
                    setChecked(n, buttonStates[stateIndex] != 0);
                }
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < sceneNode.childCount; i++) {
            traverseNode(nodes[getChildIndex(sceneNode, i)]);
        }
        dispatchNext();
    }

    private static void computeBounds(int n) {
        // With no children, the bounds stay inverted, with min at MAX_VALUE and max at MIN_VALUE.
        // The values are in the parent's coordinates.
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        SceneNode sceneNode = nodes[findItemIndex(n)];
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

    private static int createNode(int firstParam, int parentId, int x, int y, int width, int height, boolean flag) {
        SceneNode node;
        (node = allocNode(firstParam, parentId)).x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        // Flag 0x40 makes paintNode draw this node itself, both before and after its children.
        node.flags |= 0x40;
        return node.id;
    }
}
