package org.beldelin.graphab.links.sim;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Random;

import org.beldelin.data.feature.DefaultFeature;

/**
 * Landscape of a simulation: the patch raster and the bounds of each patch, in cell units.
 */
public class Simulation {

    private final int[] patchRaster;
    private final Rectangle rasterBounds;
    private final Rectangle[] patchBounds;

    /**
     * @param patchRaster Patch id of each cell, 0 outside habitat
     * @param rasterBounds Boundaries of the raster
     * @param patchBounds Boundaries of patch id at index id - 1
     */
    public Simulation(int[] patchRaster, Rectangle rasterBounds, Rectangle[] patchBounds) {
        this.patchRaster = patchRaster;
        this.rasterBounds = rasterBounds;
        this.patchBounds = patchBounds;
    }

    /**
     * Creates an agent at a uniform point of a random cell of a patch, with a random direction.
     * @param patch The start patch
     * @param rand Random generator
     * @return The new agent
     */
    public Agent createAgentFromPatch(DefaultFeature patch, Random rand) {
        // Ids start at 1 and must be Integers; id n uses patchBounds[n - 1].
        int id = (Integer) patch.getId();
        Rectangle bounds = patchBounds[id - 1];
        int x, y;
        // Cells are drawn in the patch bounds until one belongs to the patch.
        do {
            // nextInt throws on a width or height below 1. The bounds must hold a cell of the
            // patch, or the loop never ends.
            x = bounds.x + rand.nextInt(bounds.width);
            y = bounds.y + rand.nextInt(bounds.height);
        } while (patchRaster[(y - rasterBounds.y) * rasterBounds.width + x - rasterBounds.x] != id);
        return new Agent(new Point2D.Double(x + rand.nextDouble(), y + rand.nextDouble()), rand.nextDouble() * 2 * Math.PI);
    }
}
