package org.beldelin.graphab.links.sim;

import java.awt.geom.Point2D;

/**
 * An agent of the simulation: its position, in cell units, and its direction.
 */
public class Agent {

    /**
     * The point is kept, not copied, so changes made through getCurrentPos move this agent.
     */
    private final Point2D.Double pos;
    private final double dir;

    /**
     * @param pos Current position
     * @param dir Current direction in radians
     */
    public Agent(Point2D.Double pos, double dir) {
        this.pos = pos;
        this.dir = dir;
    }

    /**
     * @return Current position
     */
    public Point2D.Double getCurrentPos() {
        return pos;
    }

    /**
     * @return Current direction in radians
     */
    public double getCurrentDir() {
        return dir;
    }
}
