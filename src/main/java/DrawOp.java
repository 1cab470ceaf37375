/**
 * A key binding queued for a scene node: the key its click presses.
 */
final class DrawOp {
    int arg1;
    int frame;
    int opcode;
    int target;
}
