package org.beldelin.graphab.links.sim.cuda;

import jcuda.Pointer;
import jcuda.driver.CUdeviceptr;

/**
 * Parameters and device data of a batch, as the init_parameters kernel copies them into the
 * SimParams struct (sim.cuh).
 */
public class CudaSimData {

    private final CudaSimParameters parameters;
    private final CUdeviceptr dParameters, dRasterBounds, dPatchBounds, dPatchRaster, dCostRaster, dPatchCapacities;
    private final Pointer hNbAgentsEnd;

    /**
     * @param parameters Parameters of the batch
     * @param dParameters Device pointer to the SimParams struct
     * @param dRasterBounds Device pointer to raster boundaries
     * @param dPatchBounds Device pointer to patch boundaries
     * @param dPatchRaster Device pointer to patch ID raster
     * @param dCostRaster Device pointer to movement cost raster
     * @param hNbAgentsEnd Host memory counting the agents that ended
     * @param dPatchCapacities Device pointer to patch capacity values
     */
    public CudaSimData(CudaSimParameters parameters, CUdeviceptr dParameters, CUdeviceptr dRasterBounds,
                       CUdeviceptr dPatchBounds, CUdeviceptr dPatchRaster, CUdeviceptr dCostRaster,
                       Pointer hNbAgentsEnd, CUdeviceptr dPatchCapacities) {
        this.parameters = parameters;
        this.dParameters = dParameters;
        this.dRasterBounds = dRasterBounds;
        this.dPatchBounds = dPatchBounds;
        this.dPatchRaster = dPatchRaster;
        this.dCostRaster = dCostRaster;
        this.hNbAgentsEnd = hNbAgentsEnd;
        this.dPatchCapacities = dPatchCapacities;
    }

    /**
     * @return Parameters of the batch
     */
    public CudaSimParameters getParameters() {
        return parameters;
    }

    /**
     * @return Size of the SimParams struct of the kernels
     */
    public static int getSizeInBytes() {
        // The 16 bytes of int and float fields come first, so the pointers start at offset 16, a
        // multiple of 8; the total is 16 + 48 = 64.
        return 4 * 4 + 6 * 8; // 3 int and 1 float, then 6 pointers
    }

    /**
     * @return Arguments of the init_parameters kernel, in its order
     */
    public Pointer toInitKernelParam() {
        // Each argument is a pointer to a one-element array or to a device pointer. The order must
        // match the kernel's parameters: 10 int or pointer arguments and one float. Density is not
        // among them.
        return Pointer.to(
                Pointer.to(dParameters),
                Pointer.to(new int[]{parameters.getAgentsNbr()}),
                Pointer.to(new int[]{parameters.getHabitatsNbr()}),
                Pointer.to(new int[]{parameters.getMaxLength()}),
                Pointer.to(new float[]{(float) parameters.getWeightPercept()}),
                Pointer.to(dRasterBounds),
                Pointer.to(dPatchBounds),
                Pointer.to(dPatchRaster),
                Pointer.to(dCostRaster),
                Pointer.to(hNbAgentsEnd),
                Pointer.to(dPatchCapacities));
    }
}
