/**
 * A key binding queued for a scene node: the key its click presses.
 */
final class DrawOp {
    /**
     * Plain data holder; each field starts at zero.
     */
    int key;
    int frame;
    int opcode;
    int nodeId;
}
