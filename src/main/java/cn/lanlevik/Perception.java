/*
 * Answers sight and hearing questions on the map grid. The constructor marks every cell holding a
 * wall-kind entity, other than the hero, in a bitset, and only the constructor fills that set.
 * firstBlocker walks the cells a segment crosses in order and stops at the first blocked one.
 * clear, visibleFromHero and hears build on it: visibleFromHero allows a hero pressed against an
 * adjacent wall to look past it, and hears adds range, MediumZone and open cell faces.
 */
package cn.lanlevik;

import java.util.BitSet;
import java.util.function.Predicate;

/** Grid line-of-sight and hearing tests. */
final class Perception {
    /**
     * Both markers are negative, so they never clash with a cell index, which is always zero or
     * more.
     */
    private static final int CLEAR = -1;
    private static final int SEALED = -2;

    final World world;
    /**
     * One bit per cell at index y·width + x.
     */
    private final BitSet walls;

    Perception(World world) {
        this(world, Entity::blocksSight);
    }

    Perception(World world, Predicate<Entity> wallKind) {
        this.world = world;
        walls = new BitSet(world.width * world.height);
        for (Entity object : world.entities)
            if (object != world.hero && wallKind.test(object)
                    && inside(object.x, object.y)) walls.set(object.y * world.width + object.x);
    }

    boolean inside(int x, int y) {
        return x >= 0 && x < world.width && y >= 0 && y < world.height;
    }

    boolean obstructs(int x, int y) {
        // Cells off the map count as blocked.
        return !inside(x, y) || walls.get(y * world.width + x);
    }

    /** Line of sight between two entities, each clamped to its own cell. */
    boolean clear(Entity observer, Entity target) {
        return clear(insideCell(observer.mapX(), observer.x),
                insideCell(observer.mapY(), observer.y),
                insideCell(target.mapX(), target.x),
                insideCell(target.mapY(), target.y));
    }

    // Clamps a coordinate to just inside the given cell.
    static double insideCell(double actual, int cell) {
        // Keeps the point strictly inside the cell so that rounding returns the same cell: for
        // cell 3, the value 4.2 becomes 3.499999999.
        return Math.max(cell - 0.499999999, Math.min(cell + 0.499999999, actual));
    }

    boolean clear(double fromX, double fromY, double toX, double toY) {
        return firstBlocker(fromX, fromY, toX, toY) == CLEAR;
    }

    // Walks the cells crossed by the segment. Returns CLEAR, SEALED when a
    // diagonal step passes between two blocked cells, or the index of the
    // first blocking cell before the target.
    private int firstBlocker(double fromX, double fromY, double toX, double toY) {
        int x = (int) Math.round(fromX);
        int y = (int) Math.round(fromY);
        int targetX = (int) Math.round(toX);
        int targetY = (int) Math.round(toY);
        int stepX = Integer.compare(targetX, x);
        int stepY = Integer.compare(targetY, y);
        // deltaTX and deltaTY are the steps in segment parameter t per whole cell, and nextTX and
        // nextTY are the t of the next boundary at x ± 0.5 and y ± 0.5.
        double deltaTX = stepX == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(toX - fromX);
        double deltaTY = stepY == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(toY - fromY);
        double nextTX = stepX == 0 ? Double.POSITIVE_INFINITY
                : (x + stepX * 0.5 - fromX) / (toX - fromX);
        double nextTY = stepY == 0 ? Double.POSITIVE_INFINITY
                : (y + stepY * 0.5 - fromY) / (toY - fromY);
        while (x != targetX || y != targetY) {
            // When both crossings fall at the same t within 1e-12, both axes step together, which
            // is a diagonal move.
            boolean horizontal = x != targetX && (y == targetY || nextTX <= nextTY + 1e-12);
            boolean vertical = y != targetY && (x == targetX || nextTY <= nextTX + 1e-12);
            if (horizontal && vertical && obstructs(x + stepX, y) && obstructs(x, y + stepY))
                return SEALED;
            if (horizontal) {
                x += stepX;
                nextTX += deltaTX;
            }
            if (vertical) {
                y += stepY;
                nextTY += deltaTY;
            }
            // The target's own cell is never tested, so a line may end on a wall. A block off the
            // map returns SEALED.
            if ((x != targetX || y != targetY) && obstructs(x, y))
                return inside(x, y) ? y * world.width + x : SEALED;
        }
        return CLEAR;
    }

    /**
     * Whether a position of the target is visible from the hero. A line blocked
     * by a cell right next to the hero still counts when the hero stands close
     * enough to that cell's face and the line from the hero's cell edge is clear.
     */
    boolean visibleFromHero(Entity target) {
        return visibleFromHero(target, target.mapX(), target.mapY());
    }

    boolean visibleFromHero(Entity target, double targetX, double targetY) {
        Entity observer = world.hero;
        double fromX = insideCell(observer.mapX(), observer.x);
        double fromY = insideCell(observer.mapY(), observer.y);
        targetX = insideCell(targetX, target.x);
        targetY = insideCell(targetY, target.y);
        int blocker = firstBlocker(fromX, fromY, targetX, targetY);
        // A negative result means CLEAR or SEALED; a sealed diagonal is never seen around.
        if (blocker < 0) return blocker == CLEAR;
        int blockerX = blocker % world.width;
        int blockerY = blocker / world.width;
        int normalX = blockerX - observer.x;
        int normalY = blockerY - observer.y;
        // Only a blocker orthogonally next to the hero is forgiven.
        if (Math.abs(normalX) + Math.abs(normalY) != 1) return false;
        // Distance from the hero to the blocker's face: an offset of 0.4 towards it leaves 0.1,
        // which must not exceed stepLength.
        double facing = 0.5 - normalX * observer.offsetX - normalY * observer.offsetY;
        if (facing > world.stepLength() + 1e-8) return false;
        // Retry from the hero's cell centre on the axis of the blocking neighbour.
        if (normalX != 0) fromX = observer.x;
        else fromY = observer.y;
        return clear(fromX, fromY, targetX, targetY);
    }

    /**
     * Whether the hero hears the source: within its sound range (at most 25),
     * and either visible or, for static sources, audible through a free face
     * of its cell.
     */
    boolean hears(Entity source) {
        if (source == world.hero) return true;
        double centreDistance = world.distance(source);
        double range = Math.min(25.0, source.soundRange());
        // Robots farther than MediumZone (default 10) are never heard; the extra 0.01 keeps the
        // boundary strict.
        if (source.robot() && 0.01 + centreDistance > source.props.number("MediumZone", 10)) return false;
        // For type 801 the height difference counts too: 20 across and 15 up gives exactly 25.
        double heightDelta = source.type == 801
                ? source.altitude - world.heroHeight() : 0;
        if (centreDistance * centreDistance + heightDelta * heightDelta
                > range * range + 1e-9) return false;
        if (visibleFromHero(source)) return true;
        // These kinds are heard only when visible.
        if (source.robot() || source.type == 102 || source.type == 801
                || source.flyingProjectile()) return false;
        int stepX = Integer.compare(world.hero.x, source.x);
        int stepY = Integer.compare(world.hero.y, source.y);
        double fromX = insideCell(world.hero.mapX(), world.hero.x);
        double fromY = insideCell(world.hero.mapY(), world.hero.y);
        // Otherwise a face of the source's cell on the hero's side must be free and visible from
        // the hero.
        return (stepX != 0 && audibleFace(fromX, fromY, source, stepX, 0))
                || (stepY != 0 && audibleFace(fromX, fromY, source, 0, stepY));
    }

    private boolean audibleFace(double fromX, double fromY, Entity source, int dx, int dy) {
        int cellX = source.x + dx;
        int cellY = source.y + dy;
        // The neighbour beyond that face must not be a wall, and the hero must see the face's
        // midpoint.
        if (obstructs(cellX, cellY)) return false;
        return clear(fromX, fromY,
                insideCell(source.mapX() + dx * 0.5, cellX),
                insideCell(source.mapY() + dy * 0.5, cellY));
    }
}
