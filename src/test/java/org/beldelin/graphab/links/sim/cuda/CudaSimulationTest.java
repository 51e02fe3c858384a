/*
 * Runs the program end to end on the example grids with standard output captured, then checks the
 * printed start/end matrix and the written tracks file. The test expects three patches in the
 * example and 50 agents, all counted and all ended. Each track must start in a habitat cell and
 * move by whole-cell steps to one of the eight neighbours.
 */
package org.beldelin.graphab.links.sim.cuda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start on the examples, with the kernels extracted from the resources.
 */
class CudaSimulationTest {

    @Test
    void printsMatrixAndWritesTracks(@TempDir Path dir) throws Exception {
        Path tracks = dir.resolve("tracks.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            CudaSimulation.main(new String[]{"examples/patches.asc", "examples/cost.asc", "50", "100", "1", "0.5", tracks.toString()});
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().split("\n");
        int sum = 0;
        for (int id = 1; id <= 3; id++) {
            assertTrue(lines[id - 1].startsWith(id + ": "));
            // skip(1) drops the "id:" label, and the sum includes column 0 as well as each end
            // patch, so the 50 agents are counted across all end columns.
            sum += Arrays.stream(lines[id - 1].split(" ")).skip(1).mapToInt(Integer::parseInt).sum();
        }
        assertEquals(50, sum);
        assertEquals("ended: 50", lines[3]);

        // Skips the five header lines and keeps 14 rows, top first, the same row order readGrid
        // uses, so a track's integer y indexes the row directly.
        List<String> patchRows = Files.readAllLines(Path.of("examples/patches.asc")).subList(5, 19);
        List<String> trackLines = Files.readAllLines(tracks);
        assertEquals(50, trackLines.size());
        for (String track : trackLines) {
            float[] prev = null;
            for (String point : track.split(" ")) {
                String[] xy = point.split(",");
                float[] p = {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
                if (prev == null) {
                    assertNotEquals("0", patchRows.get((int) p[1]).split(" ")[(int) p[0]]);
                } else {
                    // Rounding gives the whole-cell offset: a step from (3.4, 5.2) to (4.4, 4.2)
                    // gives dx 1, dy -1. The next lines require a near-zero remainder and a move
                    // to a neighbour, never staying in place.
                    long dx = Math.round(p[0] - prev[0]), dy = Math.round(p[1] - prev[1]);
                    assertTrue(Math.abs(p[0] - prev[0] - dx) + Math.abs(p[1] - prev[1] - dy) < 1e-3);
                    assertTrue(Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && dx * dx + dy * dy > 0);
                }
                prev = p;
            }
        }
    }
}
