package org.beldelin.graphab.links.sim.cuda;

import java.util.Arrays;

/**
 * An agent simulated on the device, as its track comes back.
 */
public class CudaAgent {

    private final Point2D[] track;

    /**
     * @param tracks Points of all the tracks
     * @param offset Index of the agent's first point
     * @param length Number of steps of the agent
     */
    public CudaAgent(Point2D[] tracks, int offset, int length) {
        // Copies length + 1 references, so the points are shared with tracks. Past the end of
        // tracks the copy is padded with null.
        track = Arrays.copyOfRange(tracks, offset, offset + length + 1);
    }

    /**
     * @return The length + 1 points of the track, start position first
     */
    public Point2D[] getTrack() {
        return track;
    }

    /**
     * @return Size of the Agent struct of the kernels (sim.cuh)
     */
    public static int getSizeInBytes() {
        // rng and track pointers, float2 pos, float dir, float2 percept (8-aligned),
        // startPatch, endPatch, length, ended
        return 8 + 8 + 8 + 4 + 4 + 8 + 4 * 4;
    }
}
