/**
 * A score popup over a tile.
 */
final class Popup {
    /**
     * Plain data holder; each field starts at zero.
     */
    int frame;
    int sprite;
    int tileIndex;
    int timeLeft;
    int value;
    int x;
    int y;
}
