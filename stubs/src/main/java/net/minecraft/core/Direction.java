// Stand-in for the game's six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public Direction m_122424_() {
        return of(-dx, -dy, -dz);
    }

    /** The horizontal direction a quarter turn clockwise, seen from above. */
    public Direction clockWise() {
        return of(-dz, 0, dx);
    }

    private static Direction of(int dx, int dy, int dz) {
        for (Direction d : values()) if (d.dx == dx && d.dy == dy && d.dz == dz) return d;
        throw new IllegalStateException(dx + " " + dy + " " + dz);
    }
}
