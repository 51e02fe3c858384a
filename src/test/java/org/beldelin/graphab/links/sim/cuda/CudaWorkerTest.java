/*
 * Builds small rasters in code, runs a CudaWorker on each and checks the movement rules through
 * its start/end matrix and its saved tracks. The matrix is indexed start * (habitats + 1) + end,
 * with column 0 for agents that stop outside any patch. The worker helper stores the array the
 * worker fills in the agents field, so a test reads the tracks of the last worker it built.
 */
package org.beldelin.graphab.links.sim.cuda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.JCudaDriver;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.graphab.links.sim.Simulation;
import org.junit.jupiter.api.Test;

/**
 * The rules of the simulation, on rasters built here.
 */
class CudaWorkerTest {

    private CudaAgent[] agents;

    /**
     * A worker with cost 1, 0 where the patch raster holds -1; each patch's bounds are the whole
     * raster.
     */
    private CudaWorker worker(int[] patchRaster, int width, int[] capacities, int agentsNbr, int maxLength,
                              double density, double weightPercept) {
        // Height is derived from the length: 27 cells at width 9 gives 3 rows.
        Rectangle bounds = new Rectangle(0, 0, width, patchRaster.length / width);
        Rectangle[] patchBounds = new Rectangle[capacities.length];
        // All patches share one whole-raster Rectangle, so createAgentFromPatch draws over the
        // whole raster until it hits a cell of the wanted id.
        Arrays.fill(patchBounds, bounds);
        float[] cost = new float[patchRaster.length];
        for (int i = 0; i < cost.length; i++) {
            cost[i] = patchRaster[i] < 0 ? 0 : 1;
        }
        List<DefaultFeature> patches = new ArrayList<>();
        for (int id = 1; id <= capacities.length; id++) {
            patches.add(new DefaultFeature(id));
        }
        Pointer hNbAgentsEnd = new Pointer();
        JCudaDriver.cuMemAllocHost(hNbAgentsEnd, 4);
        agents = new CudaAgent[agentsNbr];
        return new CudaWorker(0, new Simulation(patchRaster, bounds, patchBounds),
                new CudaSimParameters(agentsNbr, capacities.length, maxLength, density, weightPercept, true),
                patchRaster, cost, bounds, patchBounds, capacities, patches, patchRaster.length,
                hNbAgentsEnd, agents, new CUcontext());
    }

    /**
     * @return The start/end matrix of the worker's run
     */
    private static int[] simulate(CudaWorker worker) throws InterruptedException {
        // Starting and then joining runs the worker on its own thread and waits for it, so
        // getNbAgents reads the finished counts.
        worker.start();
        worker.join();
        return worker.getNbAgents();
    }

    @Test
    void kernelsInWorkingDirectoryComeFirst() throws IOException {
        Path ptx = Path.of("agent.ptx");
        Files.writeString(ptx, "// no kernel");
        try {
            // run is called on this thread so that its exception reaches assertThrows. The test
            // expects the worker to load this kernel-less agent.ptx ahead of its bundled kernels
            // and to fail on the missing entry.
            CudaWorker worker = worker(new int[]{1, 2}, 2, new int[]{1, 1}, 1, 1, 1, 0);
            assertThrows(IllegalStateException.class, worker::run);
        } finally {
            // Deleted in finally so that later tests do not pick up the empty PTX.
            Files.delete(ptx);
        }
    }

    @Test
    void corridorEndsInOtherPatch() throws InterruptedException {
        // Two 3 x 3 patches joined by a corridor between impassable cells
        int[] patchRaster = {
            1, 1, 1, -1, -1, -1, 2, 2, 2,
            1, 1, 1, 0, 0, 0, 2, 2, 2,
            1, 1, 1, -1, -1, -1, 2, 2, 2};
        // Capacity 9 at density 100 allows 900 starts per patch, more than the 100 agents, and
        // 1000 steps leave time to cross the corridor.
        int[] nbAgents = simulate(worker(patchRaster, 9, new int[]{9, 9}, 100, 1000, 100, 0));
        assertEquals(100, nbAgents[1 * 3 + 2] + nbAgents[2 * 3 + 1]);
        // No agent may end outside habitat or back in its own start patch.
        assertEquals(0, nbAgents[1 * 3] + nbAgents[1 * 3 + 1] + nbAgents[2 * 3] + nbAgents[2 * 3 + 2]);
    }

    @Test
    void endsAtMaxLengthOutsideHabitat() throws InterruptedException {
        int[] patchRaster = new int[25];
        patchRaster[12] = 1;
        // The single cell is index 12, row 2 column 2 of 5 x 5. With one patch the matrix has two
        // columns, so index 2 is start 1, end 0, and all 20 agents must stop there.
        assertEquals(20, simulate(worker(patchRaster, 5, new int[]{1}, 20, 7, 20, 0))[1 * 2]);
        for (CudaAgent agent : agents) {
            // The start point plus 7 steps: no agent stops before maxLength.
            assertEquals(7 + 1, agent.getTrack().length);
        }
    }

    @Test
    void startsBoundedByCapacityOverBatches() throws InterruptedException {
        // Patch 1 caps starts at 17 * 1000 = 17000, so the other 23000 of the 40000 agents start
        // from patch 2, whose cap is 100000.
        int[] nbAgents = simulate(worker(new int[]{1, 2}, 2, new int[]{17, 100}, 40000, 1, 1000, 0));
        assertEquals(40000, Arrays.stream(nbAgents).sum());
        assertEquals(17000, nbAgents[1 * 3] + nbAgents[1 * 3 + 1] + nbAgents[1 * 3 + 2]);
    }

    @Test
    void perceptionSteersToPatch() throws InterruptedException {
        // Patch 1 at (2, 7), patch 2 a 3 x 3 block 8 cells east of it
        int[] patchRaster = new int[21 * 15];
        patchRaster[7 * 21 + 2] = 1;
        for (int i = 0; i < 9; i++) {
            patchRaster[(6 + i / 3) * 21 + 9 + i % 3] = 2;
        }
        // The same raster runs without and then with perception weight 10. With perception, over
        // 200 more of the 500 agents must reach patch 2, seven columns east, within 15 steps.
        int without = simulate(worker(patchRaster, 21, new int[]{1, 0}, 500, 15, 500, 0))[1 * 3 + 2];
        int with = simulate(worker(patchRaster, 21, new int[]{1, 0}, 500, 15, 500, 10))[1 * 3 + 2];
        assertTrue(with > without + 200, without + " reached it without perception, " + with + " with");
    }
}
