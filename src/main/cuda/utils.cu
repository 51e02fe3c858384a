#include "sim.cuh"

/** Copies its arguments into the simulation parameters; one thread runs it. */
extern "C" __global__ void init_parameters(SimParams *params, int agentsNbr, int habitatsNbr, int maxLength,
        float weightPercept, int4 *rasterBounds, int4 *patchBounds, int *patchRaster, float *costRaster,
        int *nbAgentsEnd, int *patchCapacities) {
    *params = {agentsNbr, habitatsNbr, maxLength, weightPercept, rasterBounds, patchBounds,
               patchRaster, costRaster, nbAgentsEnd, patchCapacities};
}
