final class DrawOp {
    int arg1;
    int frame;
    int opcode;
    int target;
}
