package org.beldelin.graphab.links.sim.cuda;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import jcuda.Pointer;
import jcuda.driver.CUcontext;
import jcuda.driver.CUdeviceptr;
import jcuda.driver.CUfunction;
import jcuda.driver.CUmodule;
import jcuda.driver.JCudaDriver;
import jcuda.runtime.JCuda;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.graphab.links.sim.Agent;
import org.beldelin.graphab.links.sim.Simulation;

/**
 * Worker class to run simulations on a single GPU device.
 * 
 * This worker is responsible for:
 * - running simulations via CUDA kernels
 * - copying relevant data to GPU (memory allocation, host to device copy)
 * - running initialization kernels
 * - running simulation loop for a batch of agents
 * - getting simulation resuls from GPU (device to host copy)
 */
class CudaWorker extends Thread {

    private final static int BATCH_SIZE = 32000;
    private final static int THREADS_PER_BLOCK = 512;

    private final int deviceId;

    private CUcontext context;

    // Java objects
    private Simulation simulation;
    private final CudaSimParameters parameters;

    // Host-side input data
    private int[] patchRaster;
    private float[] costRaster;
    private Rectangle rasterBounds;
    private Rectangle[] patchBounds;
    private int[] patchCapacities;
    private List<DefaultFeature> patches;
    private int[] nbAgentStart;
    private CudaAgent[] agents;
    private int rasterSize;

    // Results and related host variables
    private Point2D[] hTracks;
    private int hTracksInd;
    private Pointer hNbAgentsEnd;
    private int[] nbAgents;
    private int[] tracksLength;
    private int tracksLengthInd;
    // Start data of the current batch, filled by getInitAgentsParam and freed by simulateBatch
    private CUdeviceptr dStartPatches, dRandomDirs, dStartPositions;
    
    // Kernels
    private CUmodule agentKernels = new CUmodule(), utilsKernels = new CUmodule();
    private CUfunction initParameters = new CUfunction();
    private CUfunction placeAgentsKernel = new CUfunction();
    private CUfunction updatePerceptionKernel = new CUfunction();
    private CUfunction moveAgentsKernel = new CUfunction();
    private CUfunction getResultsKernel = new CUfunction();
    
    /**
     * Checks if all simulation blocks have reached end condition.
     * @param arr Array of boolean values representing block status
     * @return True if all blocks have finished
     */
    private static boolean allTrue(byte[] arr) {
        for (byte b : arr) {
            // A zero byte means that block has not reached its end condition.
            if (b == 0)
                return false;
        }
        return true;
    }

    /**
     * Determines if simulation should end based on block statuses.
     * @param arr Array of boolean values representing block status
     * @return True if simulation should end
     */
    private static boolean simulationEnd(byte[] arr) {
        // Ends only when all blocks have ended
        return allTrue(arr);
    }

    /**
     * Converts array of Rectangle objects into a ByteBuffer for GPU transfer.
     * @param rectangles Array of rectangles to convert
     * @return ByteBuffer containing the rectangle data
     */
    private static ByteBuffer rectanglesToByteBuffer(Rectangle[] rectangles) {
        // 16 bytes per rectangle, written in native order to match the layout copied to the
        // device.
        ByteBuffer buffer = ByteBuffer.allocateDirect(rectangles.length * 4 * 4); // int x, int y, int width, int height
        buffer.order(ByteOrder.nativeOrder());
        for (Rectangle r: rectangles) {
            buffer.putInt(r.x);
            buffer.putInt(r.y);
            buffer.putInt(r.width);
            buffer.putInt(r.height);
        }
        // Pointer.to reads a buffer from its current position, which sits at the end after the
        // puts.
        buffer.rewind();
        return buffer;
    }

    /**
     * Creates a new worker for a specific CUDA device.
     * @param deviceId ID of the CUDA device to use
     * @param sim Simulation instance
     * @param parameters Simulation parameters
     * @param patchRaster Raster containing patch information
     * @param costRaster Raster containing cost/resistance values
     * @param rasterBounds Boundaries of the rasters
     * @param patchBounds Boundaries of individual patches
     * @param patchCapacities Max number of agents per habitat
     * @param patches List of all patches
     * @param rasterSize Total number of cells in raster
     * @param hNbAgentsEnd Memory location to store number of completed agents
     * @param agents Array to store simulation agents
     * @param context CUDA context
     */
    CudaWorker(int deviceId, Simulation sim, CudaSimParameters parameters,
               int[] patchRaster, float[] costRaster, Rectangle rasterBounds, Rectangle[] patchBounds, int[] patchCapacities,
               List<DefaultFeature> patches,
               int rasterSize, Pointer hNbAgentsEnd,
               CudaAgent[] agents, CUcontext context) {

        this.deviceId = deviceId;
        this.context = context;

        simulation = sim;
        this.parameters = parameters;
        this.patchRaster = patchRaster;
        this.costRaster = costRaster;
        this.rasterBounds = rasterBounds;
        this.patchBounds = patchBounds;
        this.patchCapacities = patchCapacities;
        this.patches = patches;
        this.rasterSize = rasterSize;
        this.hNbAgentsEnd = hNbAgentsEnd;
        this.agents = agents;

        // Initialize result arrays
        if (parameters.isSaveTracks()) {
            // Each agent owns maxLength + 1 consecutive points. For example, 1000 agents with
            // maxLength 100 need 101000 points, and agent i starts at i * 101.
            hTracks = new Point2D[this.parameters.getAgentsNbr() * (this.parameters.getMaxLength() + 1)];
            hTracksInd = 0;
            tracksLength = new int[this.parameters.getAgentsNbr()]; // One element per agent
            tracksLengthInd = 0;
        }
        // Agents started per patch over all batches, sized habitats + 1 so patch ids can index it
        // directly.
        nbAgentStart = new int[this.parameters.getHabitatsNbr() + 1];
        // Flattened (habitats + 1) x (habitats + 1) matrix, with index 0 included like dNbAgents.
        // It accumulates the counts of all batches.
        nbAgents = new int[(this.parameters.getHabitatsNbr() + 1) * (this.parameters.getHabitatsNbr() + 1)]; // Matrice
    }

    /**
     * Loads and initializes all required CUDA kernels.
     * Extracts PTX files if necessary and creates kernel function references.
     * @throws IOException If PTX extraction fails
     */
    private void loadKernels() throws IOException {
       // Load kernels
        if (new File("agent.ptx").exists()) {
            // A PTX file in the working directory takes precedence over the copy bundled as a
            // resource, which is otherwise extracted to a temporary file.
            JCudaDriver.cuModuleLoad(agentKernels, "agent.ptx");
        } else {
            File ptxFile = File.createTempFile("agent", ".ptx");
            extract("agent.ptx", ptxFile);
            JCudaDriver.cuModuleLoad(agentKernels, ptxFile.getAbsolutePath());
        }
        if (new File("utils.ptx").exists()) {
            JCudaDriver.cuModuleLoad(utilsKernels, "utils.ptx");
        } else {
            File ptxFile = File.createTempFile("utils", ".ptx");
            extract("utils.ptx", ptxFile);
            JCudaDriver.cuModuleLoad(utilsKernels, ptxFile.getAbsolutePath());
        }

        // Create references to kernel functions
        JCudaDriver.cuModuleGetFunction(initParameters, utilsKernels,"init_parameters");
        JCudaDriver.cuModuleGetFunction(placeAgentsKernel, agentKernels, "init_agents");
        JCudaDriver.cuModuleGetFunction(updatePerceptionKernel, agentKernels, "update_percept_agents");
        JCudaDriver.cuModuleGetFunction(moveAgentsKernel, agentKernels, "move_agents");
        JCudaDriver.cuModuleGetFunction(getResultsKernel, agentKernels, "get_results");
    }

    /**
     * @return Array containing track lengths for all agents
     */
    public int[] getTracksLength() {
        // Null unless tracks are saved.
        return tracksLength;
    }

    /**
     * @return Matrix (flattened) of agent migrations between habitats
     */
    public int[] getNbAgents() {
        return nbAgents;
    }

    @Override
    public void run() {
        // Selects this worker's device and binds the shared context to this thread before any
        // module load or allocation.
        JCuda.cudaSetDevice(deviceId);
        JCudaDriver.cuCtxSetCurrent(context);

        try {
            loadKernels();
        } catch (IOException ex) {
            // run() cannot throw checked exceptions, so a failed kernel extraction ends the thread
            // with an unchecked one.
            throw new RuntimeException(ex);
        }

        // Pointers to GPU memory resources
        CUdeviceptr dPatchRaster = new CUdeviceptr();
        CUdeviceptr dCostRaster = new CUdeviceptr();
        CUdeviceptr dRasterBounds = new CUdeviceptr();
        CUdeviceptr dPatchBounds = new CUdeviceptr();
        CUdeviceptr dPatchCapacities = new CUdeviceptr();
        CUdeviceptr dParameters = new CUdeviceptr();
        CUdeviceptr dNbAgents = new CUdeviceptr();
        CUdeviceptr dNbAgentsStart = new CUdeviceptr();

        final int sizeOfRectangle = 4 * 4; // int x, int y, int width, int height

        // GPU memory allocation
        JCudaDriver.cuMemAlloc(dPatchRaster, rasterSize * 4); // int is 4 bytes
        // Both rasters hold rasterSize 4-byte cells.
        JCudaDriver.cuMemAlloc(dCostRaster, rasterSize * 4); // float is 4 bytes
        JCudaDriver.cuMemAlloc(dRasterBounds, sizeOfRectangle);
        JCudaDriver.cuMemAlloc(dPatchBounds, parameters.getHabitatsNbr() * sizeOfRectangle);
        JCudaDriver.cuMemAlloc(dPatchCapacities, parameters.getHabitatsNbr() * 4); // int is 4 bytes
        // Matrix to get migrations between habitat patches
        JCudaDriver.cuMemAlloc(dNbAgents, (parameters.getHabitatsNbr() + 1) * (parameters.getHabitatsNbr() + 1) * 4); // habitat 0 included
        // Matrix with start nb agents per habitat (only 1 line)
        JCudaDriver.cuMemAlloc(dNbAgentsStart, (parameters.getHabitatsNbr()) * 4); // habitat 0 excluded
        // Zeroed once per device run, not per batch.
        JCudaDriver.cuMemsetD32(dNbAgentsStart, 0, parameters.getHabitatsNbr());
        // Filled by init_parameters from the batch's CudaSimData.
        JCudaDriver.cuMemAlloc(dParameters, CudaSimData.getSizeInBytes());

        // GPU memory copy
        JCudaDriver.cuMemcpyHtoD(dPatchRaster, Pointer.to(patchRaster), rasterSize * 4);
        JCudaDriver.cuMemcpyHtoD(dCostRaster, Pointer.to(costRaster), rasterSize * 4);
        JCudaDriver.cuMemcpyHtoD(dRasterBounds, Pointer.to(rectanglesToByteBuffer(new Rectangle[]{rasterBounds})), sizeOfRectangle);
        JCudaDriver.cuMemcpyHtoD(dPatchBounds, Pointer.to(rectanglesToByteBuffer(patchBounds)), parameters.getHabitatsNbr() * sizeOfRectangle);
        JCudaDriver.cuMemcpyHtoD(dPatchCapacities, Pointer.to(patchCapacities), parameters.getHabitatsNbr() * 4);

        // Run agent simulations by batches
        int batchSize = parameters.getAgentsNbr() > BATCH_SIZE ? BATCH_SIZE : parameters.getAgentsNbr();
        int numBatches = (parameters.getAgentsNbr() + batchSize - 1) / batchSize;

        for (int batch = 0; batch < numBatches; batch++) {
            int currentBatchSize = Math.min(batchSize, parameters.getAgentsNbr() - batch * batchSize);
            simulateBatch(currentBatchSize, patchCapacities, dPatchRaster, dCostRaster, dRasterBounds, dPatchBounds,
            	dPatchCapacities, dParameters, dNbAgents, dNbAgentsStart);
        }

        if (parameters.isSaveTracks()) {
            for (int i = 0; i < parameters.getAgentsNbr(); i++) {
                // The device-reported length is clamped to maxLength so the track stays inside the
                // agent's slot of hTracks.
                int length = tracksLength[i] <= parameters.getMaxLength() ? tracksLength[i] : parameters.getMaxLength();
                agents[i] = new CudaAgent(hTracks, i * (parameters.getMaxLength() + 1), length);
            }
        }
        
        JCudaDriver.cuMemFree(dPatchRaster);
        JCudaDriver.cuMemFree(dCostRaster);
        JCudaDriver.cuMemFree(dRasterBounds);
        JCudaDriver.cuMemFree(dPatchBounds);
        JCudaDriver.cuMemFree(dPatchCapacities);
        JCudaDriver.cuMemFree(dParameters);
        JCudaDriver.cuMemFree(dNbAgents);
        JCudaDriver.cuMemFree(dNbAgentsStart);
    }

    /**
     * Prepares kernel parameters for agent initialization.
     * @param batchSize Number of agents in current batch
     * @param patchCapacities Array of habitat capacities
     * @param dAgents Device pointer to agent array
     * @param dParameters Device pointer to simulation parameters
     * @param dTracks Device pointer to tracks storage
     * @param dRngStates Device pointer to random state array
     * @return Pointer to kernel parameters
     */
    private Pointer getInitAgentsParam(int batchSize, int[] patchCapacities, CUdeviceptr dAgents,
                                       CUdeviceptr dParameters, CUdeviceptr dTracks, CUdeviceptr dRngStates) {
        int[] startPatches = new int[batchSize];
        float[] randomDirs = new float[batchSize];
        Point2D[] startPositions = new Point2D[batchSize];

        int i = 0;
        while (i < batchSize) {
            // Select random source patch for current agent
            Random rand = ThreadLocalRandom.current();
            int indRand = rand.nextInt(patches.size());
            DefaultFeature patch = patches.get(indRand);

            // Check if patch has reached capacity
            if (nbAgentStart[(Integer) patch.getId()] >= patchCapacities[(Integer) patch.getId() - 1] * parameters.getDensity()) {
                // Removal changes the list passed to the constructor, so full patches stay out of
                // later batches.
                patches.remove(indRand);
                continue;
            }

            nbAgentStart[(Integer) patch.getId()]++;

            // Create agent on source patch
            Agent agent = simulation.createAgentFromPatch(patch, rand);

            // The id is recorded as an int for the device, in the same order as directions and
            // positions.
            startPatches[i] =  (Integer) patch.getId();
            randomDirs[i] = (float) agent.getCurrentDir();
            startPositions[i] = new Point2D(agent.getCurrentPos().x, agent.getCurrentPos().y);
            i++;
        }

        // Transfer initialization data to GPU
        dStartPatches = new CUdeviceptr();
        dRandomDirs = new CUdeviceptr();
        dStartPositions = new CUdeviceptr();

        JCudaDriver.cuMemAlloc(dStartPatches, batchSize * 4); // int is 4 bytes
        JCudaDriver.cuMemAlloc(dRandomDirs, batchSize * 4); // float is 4 bytes
        JCudaDriver.cuMemAlloc(dStartPositions, batchSize * Point2D.getSizeInBytes());

        JCudaDriver.cuMemcpyHtoD(dStartPatches, Pointer.to(startPatches), batchSize * 4);
        JCudaDriver.cuMemcpyHtoD(dRandomDirs, Pointer.to(randomDirs), batchSize * 4);
        JCudaDriver.cuMemcpyHtoD(dStartPositions, Pointer.to(Point2D.pointsToByteBuffer(startPositions)), batchSize * Point2D.getSizeInBytes());

        return Pointer.to(
                Pointer.to(dAgents),
                Pointer.to(dParameters),
                Pointer.to(new long[]{System.currentTimeMillis()}), // rng
                Pointer.to(new int[]{deviceId}), // rng
                Pointer.to(dStartPatches),
                Pointer.to(dRandomDirs),
                Pointer.to(dStartPositions),
                Pointer.to(dRngStates),
                Pointer.to(dTracks) // can be NULL if tracks not enabled
        );
    }

    /**
     * Runs main simulation loop for a batch of agents.
     * This method orchestrates the simulation by:
     * 1. Initializing parameters and agents
     * 2. Running main simulation loop until all agents reach end condition
     * 3. Collecting and storing results after completion
     * 
     * @param batchSize Number of agents to simulate in this batch
     * @param patchCapacities Maximum number of agents allowed per habitat
     * @param dPatchRaster Device pointer to patch ID raster
     * @param dCostRaster Device pointer to movement cost raster 
     * @param dRasterBounds Device pointer to raster boundaries
     * @param dPatchBounds Device pointer to patch boundaries
     * @param dPatchCapacities Device pointer to patch capacity values
     * @param dParameters Device pointer to simulation parameters
     * @param dNbAgents Device pointer to agent counts
     * @param dNbAgentsStart Device pointer to initial agent counts
     */
    private void simulateBatch(int batchSize, int[] patchCapacities, CUdeviceptr dPatchRaster, CUdeviceptr dCostRaster, CUdeviceptr dRasterBounds,
                               CUdeviceptr dPatchBounds, CUdeviceptr dPatchCapacities, CUdeviceptr dParameters, CUdeviceptr dNbAgents,
                               CUdeviceptr dNbAgentsStart) {

        CUdeviceptr rngStates = new CUdeviceptr();
        CUdeviceptr dAgents = new CUdeviceptr();
        CUdeviceptr dTracks = new CUdeviceptr();
        CUdeviceptr dTracksLength = new CUdeviceptr();
        CUdeviceptr dBlocksEnded = new CUdeviceptr();

        int batchBlocksNbr = batchSize;
        // Bytes reserved per agent for its device RNG state.
        final int sizeOfCurandState = 64;

        // Each batch counts its own agents in dNbAgents, added to nbAgents at the end.
        JCudaDriver.cuMemsetD32(dNbAgents, 0, (parameters.getHabitatsNbr() + 1) * (parameters.getHabitatsNbr() + 1));

        // Allocate GPU memory
        JCudaDriver.cuMemAlloc(rngStates, batchSize * sizeOfCurandState);
        JCudaDriver.cuMemAlloc(dAgents, batchSize * CudaAgent.getSizeInBytes());
        // Agent records start zeroed before init_agents fills them.
        JCuda.cudaMemset(dAgents, 0, batchSize * CudaAgent.getSizeInBytes());
        // One byte per block, matching the size of blockHasEnded copied back after each move.
        JCudaDriver.cuMemAlloc(dBlocksEnded, batchBlocksNbr);

        if (parameters.isSaveTracks()) {
            // Device track storage is allocated only when tracks are saved; otherwise dTracks
            // stays unset and is passed as it is.
            JCudaDriver.cuMemAlloc(dTracks, (parameters.getMaxLength() + 1) * batchSize * Point2D.getSizeInBytes());
            JCudaDriver.cuMemAlloc(dTracksLength, batchSize * 4);
        }

        // This copy carries the batch size to the device, while this.parameters keeps the total
        // agent count used for batching and result arrays.
        CudaSimParameters batchParams = new CudaSimParameters(parameters);
        batchParams.setAgentsNbr(batchSize);
        CudaSimData simData = new CudaSimData(
            batchParams, dParameters, dRasterBounds, dPatchBounds,
            dPatchRaster, dCostRaster, hNbAgentsEnd, dPatchCapacities);

        Pointer placeAgentsParam = getInitAgentsParam(
            batchSize, patchCapacities, dAgents, dParameters, dTracks, rngStates);

        Pointer updatePerceptionParam = Pointer.to(
                Pointer.to(dParameters),
                Pointer.to(dAgents));

        Pointer moveAgentsParam = Pointer.to(
                Pointer.to(dParameters),
                Pointer.to(dAgents),
                Pointer.to(dBlocksEnded));

        Pointer getResultsParam = Pointer.to(
                Pointer.to(dParameters),
                Pointer.to(dAgents),
                Pointer.to(dNbAgents),
                Pointer.to(dTracksLength));

        byte[] blockHasEnded = new byte[batchBlocksNbr];

         // Initialise les paramètres de simulation sur l'appareil
        JCudaDriver.cuLaunchKernel(initParameters,
                1, 1, 1, // Grid dimensions
                1, 1, 1, // Block dimensions
                0, null,
                    simData.toInitKernelParam(),
                null);

       // Blocks the host until the parameter kernel has completed, before agents are placed.
       JCuda.cudaDeviceSynchronize();


        // Initialise les agents au début de la simulation
        JCudaDriver.cuLaunchKernel(placeAgentsKernel,
                batchBlocksNbr / THREADS_PER_BLOCK + 1, 1, 1, // Grid dimensions
                THREADS_PER_BLOCK, 1, 1, // Block dimensions
                0, null,
                placeAgentsParam,
                null);

        JCuda.cudaDeviceSynchronize();

        // blockHasEnded starts all zero, so the body always runs at least once. The loop stops
        // only when every byte copied back from dBlocksEnded is nonzero.
        while (!simulationEnd(blockHasEnded)) {

            JCuda.cudaDeviceSynchronize();

            // Met à jour les agents si la perception est activée
            if (simData.getParameters().getWeightPercept() > 0) {
                JCudaDriver.cuLaunchKernel(updatePerceptionKernel,
                        batchBlocksNbr, 1, 1,  // Grid dimensions
                        THREADS_PER_BLOCK, 1, 1,  // Block dimensions
                        0, null,
                        updatePerceptionParam,
                        null);

                JCuda.cudaDeviceSynchronize();
            }

            // Déplace les agents
            JCudaDriver.cuLaunchKernel(moveAgentsKernel,
                    batchBlocksNbr, 1, 1,  // Grid dimensions
                    THREADS_PER_BLOCK, 1, 1,  // Block dimensions
                    0, null,
                    moveAgentsParam,
                    null);

            JCuda.cudaDeviceSynchronize();

            JCudaDriver.cuMemcpyDtoH(Pointer.to(blockHasEnded), dBlocksEnded, batchBlocksNbr);
        }

        // Collecte les résultats de la simulation
        JCudaDriver.cuLaunchKernel(getResultsKernel,
                batchBlocksNbr, 1, 1,  // Grid dimensions
                THREADS_PER_BLOCK, 1, 1,  // Block dimensions
                0, null,
                getResultsParam,
                null);

        JCuda.cudaDeviceSynchronize();

        // Nettoie les ressources GPU
        JCudaDriver.cuMemFree(dAgents);
        JCudaDriver.cuMemFree(dBlocksEnded);
        JCudaDriver.cuMemFree(rngStates);
        JCudaDriver.cuMemFree(dStartPatches);
        JCudaDriver.cuMemFree(dRandomDirs);
        JCudaDriver.cuMemFree(dStartPositions);

        // Partial matrix of migrations between habitat patches
        int[] partialNbAgents = new int[(parameters.getHabitatsNbr() + 1) * (parameters.getHabitatsNbr() + 1)];
        JCudaDriver.cuMemcpyDtoH(Pointer.to(partialNbAgents), dNbAgents, (parameters.getHabitatsNbr() + 1) * (parameters.getHabitatsNbr() + 1) * 4);
        // Save to global matrix
        for (int i = 0; i < partialNbAgents.length; i++) {
            // Batch results are summed into the worker's total matrix.
            nbAgents[i] += partialNbAgents[i];
        }

        if (parameters.isSaveTracks()) {
            int[] partialTracksLength = new int[batchSize];
            JCudaDriver.cuMemcpyDtoH(Pointer.to(partialTracksLength), dTracksLength, batchSize * 4);
            // Lengths are placed at tracksLengthInd so that successive batches fill consecutive
            // agent indices.
            System.arraycopy(partialTracksLength, 0, tracksLength, tracksLengthInd, partialTracksLength.length);
            tracksLengthInd += partialTracksLength.length;


            int bufferLength = (parameters.getMaxLength() + 1) * batchSize;
            ByteBuffer tracksBuffer = ByteBuffer.allocateDirect(Point2D.getSizeInBytes() * bufferLength);
            tracksBuffer.order(ByteOrder.nativeOrder());
            JCudaDriver.cuMemcpyDtoH(Pointer.to(tracksBuffer), dTracks, batchSize * (parameters.getMaxLength() + 1) * Point2D.getSizeInBytes());
            // Batches are appended after the points of earlier batches. This keeps agent i at
            // offset i * (maxLength + 1), as run() expects.
            for (int i = hTracksInd; i < hTracksInd + bufferLength; i++) {
                hTracks[i] = new Point2D();
                hTracks[i].fromByteBuffer(tracksBuffer);
            }
            hTracksInd += bufferLength;

            JCudaDriver.cuMemFree(dTracks);
            JCudaDriver.cuMemFree(dTracksLength);
        }
    }
    
    /**
     * Extracts a resource file from the JAR to local filesystem.
     * @param jarpath Path to resource in JAR
     * @param file Target file location
     * @throws IOException If extraction fails
     */
    private void extract(String jarpath, File file) throws IOException {
        byte[] buf = new byte[8192];
        // The resource name is resolved relative to this class's package. If it is absent the
        // stream is null and the first read throws NullPointerException.
        try (InputStream stream = CudaWorker.class.getResourceAsStream(jarpath);
             FileOutputStream fout = new FileOutputStream(file)) {
            int nb;
            while ((nb = stream.read(buf)) != -1) {
                fout.write(buf, 0, nb);
            }
        }
   }
}
