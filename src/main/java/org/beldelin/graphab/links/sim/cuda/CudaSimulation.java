package org.beldelin.graphab.links.sim.cuda;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdevice;
import jcuda.driver.JCudaDriver;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.graphab.links.sim.Simulation;

/**
 * Start of the simulation: runs the agents on CUDA device 0 over a patch grid and a cost grid,
 * prints the matrix of agents per start and end patch and writes the tracks.
 */
public class CudaSimulation {

    /**
     * Reads an ESRI ASCII grid: header (ncols, nrows, xllcorner, yllcorner, cellsize, optional
     * NODATA_value), then the rows, top first.
     * @param file Grid file
     * @param bounds Set to (0, 0, ncols, nrows)
     * @return The cell values, row by row
     * @throws IOException If the file cannot be read
     */
    private static float[] readGrid(String file, Rectangle bounds) throws IOException {
        // Locale.ROOT makes '.' the decimal separator whatever the default locale.
        try (Scanner in = new Scanner(Path.of(file)).useLocale(Locale.ROOT)) {
            // Header pairs are read until the next token parses as a float. xllcorner, yllcorner,
            // cellsize and NODATA_value are skipped, so coordinates count cells from the top-left.
            while (!in.hasNextFloat()) {
                String key = in.next().toLowerCase(Locale.ROOT);
                String value = in.next();
                // Only width and height are set; x and y keep the caller's values.
                if (key.equals("ncols")) {
                    bounds.width = Integer.parseInt(value);
                } else if (key.equals("nrows")) {
                    bounds.height = Integer.parseInt(value);
                }
            }
            // Without ncols or nrows the size stays that of bounds, which is 0 for a new
            // Rectangle.
            float[] values = new float[bounds.width * bounds.height];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.nextFloat();
            }
            return values;
        }
    }

    /**
     * @param args patches.asc cost.asc agents maxLength density weightPercept [tracks.txt]
     * @throws IOException If a grid cannot be read or the tracks cannot be written
     * @throws InterruptedException If interrupted while waiting for the worker
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 6) {
            System.out.println("Usage: CudaSimulation <patches.asc> <cost.asc> <agents> <maxLength> <density> <weightPercept> [tracks.txt]");
            return;
        }
        Rectangle rasterBounds = new Rectangle();
        float[] patchGrid = readGrid(args[0], rasterBounds);
        float[] costRaster = readGrid(args[1], new Rectangle());
        int[] patchRaster = new int[patchGrid.length];
        int habitatsNbr = 0;
        for (int i = 0; i < patchGrid.length; i++) {
            // The cast truncates. Values below 1, such as NODATA, are not habitat, and ids need
            // not be contiguous.
            patchRaster[i] = (int) patchGrid[i];
            habitatsNbr = Math.max(habitatsNbr, patchRaster[i]);
        }
        // Per patch id - 1: its bounds and its capacity, the number of its cells
        Rectangle[] patchBounds = new Rectangle[habitatsNbr];
        int[] patchCapacities = new int[habitatsNbr];
        List<DefaultFeature> patches = new ArrayList<>();
        for (int id = 1; id <= habitatsNbr; id++) {
            // Rectangle.add treats a negative width as empty, so the first cell becomes the
            // bounds; (0, 0, 0, 0) would add the origin. An id with no cells keeps width -1 and
            // capacity 0.
            patchBounds[id - 1] = new Rectangle(0, 0, -1, -1);
            patches.add(new DefaultFeature(id));
        }
        for (int i = 0; i < patchRaster.length; i++) {
            if (patchRaster[i] > 0) {
                patchBounds[patchRaster[i] - 1].add(new Rectangle(i % rasterBounds.width, i / rasterBounds.width, 1, 1));
                patchCapacities[patchRaster[i] - 1]++;
            }
        }

        CudaSimParameters parameters = new CudaSimParameters(Integer.parseInt(args[2]), habitatsNbr,
                Integer.parseInt(args[3]), Double.parseDouble(args[4]), Double.parseDouble(args[5]), args.length > 6);
        JCudaDriver.cuInit(0);
        CUdevice device = new CUdevice();
        JCudaDriver.cuDeviceGet(device, 0);
        CUcontext context = new CUcontext();
        JCudaDriver.cuCtxCreate(context, 0, device);
        Pointer hNbAgentsEnd = new Pointer();
        JCudaDriver.cuMemAllocHost(hNbAgentsEnd, 4);
        // Native order matches the device's int layout. It is zeroed because it counts the agents
        // that ended and is printed after the run.
        ByteBuffer nbAgentsEnd = hNbAgentsEnd.getByteBuffer(0, 4).order(ByteOrder.nativeOrder());
        nbAgentsEnd.putInt(0, 0);

        CudaAgent[] agents = new CudaAgent[parameters.getAgentsNbr()];
        CudaWorker worker = new CudaWorker(0, new Simulation(patchRaster, rasterBounds, patchBounds), parameters,
                patchRaster, costRaster, rasterBounds, patchBounds, patchCapacities, patches,
                patchRaster.length, hNbAgentsEnd, agents, context);
        worker.start();
        // Results are read only after the worker thread ends.
        worker.join();

        int[] nbAgents = worker.getNbAgents();
        for (int id = 1; id <= habitatsNbr; id++) {
            StringBuilder line = new StringBuilder(id + ":");
            for (int end = 0; end <= habitatsNbr; end++) {
                // The row stride is habitatsNbr + 1, and column 0 counts agents that ended outside
                // habitat. With 3 patches, start 2 and end 3 sit at 2 * 4 + 3 = 11. Row 0 is not
                // printed.
                line.append(' ').append(nbAgents[id * (habitatsNbr + 1) + end]);
            }
            System.out.println(line);
        }
        System.out.println("ended: " + nbAgentsEnd.getInt(0));
        if (args.length > 6) {
            try (PrintWriter out = new PrintWriter(args[6])) {
                for (CudaAgent agent : agents) {
                    StringBuilder line = new StringBuilder();
                    for (Point2D p : agent.getTrack()) {
                        line.append(line.length() > 0 ? " " : "").append(p.x).append(',').append(p.y);
                    }
                    out.println(line);
                }
            }
        }
    }
}
