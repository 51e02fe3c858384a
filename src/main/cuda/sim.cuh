// Structs shared by the kernels; their sizes are those of the Java side.
#ifndef SIM_CUH
#define SIM_CUH

/** Parameters of a simulation batch (CudaSimData). */
struct SimParams {
    int agentsNbr;
    int habitatsNbr;
    int maxLength;
    float weightPercept;
    int4 *rasterBounds;     // x, y, width, height
    int4 *patchBounds;      // patch id at index id - 1
    int *patchRaster;       // patch id of each cell, 0 outside habitat
    float *costRaster;
    int *nbAgentsEnd;       // host memory: number of agents that ended
    int *patchCapacities;
};
static_assert(sizeof(SimParams) == 64, "CudaSimData.getSizeInBytes()");

/** An agent (CudaAgent). */
struct Agent {
    unsigned long long *rng; // state of its random generator
    float2 *track;           // maxLength + 1 points, NULL when tracks are off
    float2 pos;
    float dir;
    float2 percept;          // sum of the perceived habitat directions
    int startPatch;
    int endPatch;            // 0: outside any habitat
    int length;              // steps done
    int ended;
};
static_assert(sizeof(Agent) == 56, "CudaAgent.getSizeInBytes()");

#endif
