/**
 * A collision box; boxes that only touch at an edge do not intersect.
 */
public final class Bounds {
    public int x;
    public int y;
    private int width;
    private int height;

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    /**
     * Comparisons are strict, so a box at x 0 with width 8 and one at x 8 share only the edge at 8
     * and miss.
     */
    public boolean intersects(Bounds other) {
        return x < other.getRight() && other.x < getRight() && y < other.getBottom() && other.y < getBottom();
    }
}
