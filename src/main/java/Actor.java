/**
 * A drop travelling along the pipes.
 */
final class Actor {
    /**
     * The class declares no constructor or initialisers, so each field of a new Actor starts at
     * zero or false until other code assigns it.
     */
    boolean blocked;
    int bulletType;
    boolean canFire;
    int cooldown;
    int direction;
    boolean dying;
    boolean firing;
    boolean flipped;
    int frame;
    boolean isPlayer;
    boolean landed;
    int linkNext;
    int linkPrev;
    boolean moving;
    boolean nearTarget;
    int owner;
    int prevX;
    int prevY;
    int returnTimer;
    boolean returning;
    int sprite;
    int step;
    int target;
    int targetIndex;
    int targetX;
    int targetY;
    int tickAccum;
    int tileA;
    int timer;
    int travel;
    boolean visible;
    int x;
    int y;
}
