/**
 * One cell of the board: its pipe kind, facing and flow flags.
 */
final class Tile {
    int animStep;
    boolean bomb;
    int burst;
    int chainId;
    int charge;
    /**
     * Held as a byte, so it can be negative; PlayTest's sideOk treats the values -2, 0, 2 and any
     * positive value differently.
     */
    byte col;
    int colGroup;
    boolean dead;
    boolean dropped;
    boolean exploding;
    /**
     * PlayTest expects one tap to move this from f to (f + 5) % 6.
     */
    int facing;
    int fallDistance;
    boolean falling;
    boolean flip;
    boolean flipped;
    int frame;
    int frame2;
    boolean frozen;
    int height;
    boolean hidden;
    boolean highlighted;
    boolean highlighted2;
    boolean isBoss;
    /**
     * PlayTest counts kind 9 as a cleared cell, and writes this field with a Byte because
     * reflection will not narrow an Integer into a byte field.
     */
    byte kind;
    boolean landed;
    boolean linked;
    boolean locked;
    boolean marked;
    int matchGroup;
    boolean matched;
    int moveX;
    int moveY;
    int occupants;
    int offsetX;
    int offsetY;
    boolean pendingReset;
    boolean queued;
    int reloadTimer;
    byte row;
    int rowGroup;
    boolean selected;
    boolean spawnReady;
    int spawnTimer;
    boolean spawned;
    boolean spawnedOnce;
    int spawnsMade;
    int targetX;
    int targetY;
    int timer;
    int velocity;
    int x;
    int y;
}
