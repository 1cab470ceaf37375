/**
 * A node of the menu scene graph: a button, slider, text or card, with its event mask.
 */
final class SceneNode {
    /**
     * The tests read name, id, dead, x, y, width, height, parentId, params and values by name
     * through reflection, so renaming any of them breaks the tests.
     */
    int animFlags;
    int[] cache;
    int childCount;
    int[] children;
    int colorId;
    boolean dead;
    int delay;
    int flags;
    int height;
    int id;
    int mask;
    String name;
    int paramCount;
    int[] params;
    int parentId;
    int priority;
    int state;
    int type;
    Object userData;
    int attrCount;
    int[] values;
    int[] attrs;
    int width;
    int x;
    int y;
}
