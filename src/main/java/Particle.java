/**
 * A spark or firework particle.
 */
final class Particle {
    /**
     * Plain data holder; each field starts at zero.
     */
    int kind;
    int life;
    int spin;
    int vx;
    int vy;
    int x;
    int y;
}
