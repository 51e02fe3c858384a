#include "sim.cuh"

#define PERCEPT_RADIUS 10
#define PERCEPT_WIDTH (2 * PERCEPT_RADIUS + 1)

/** Next uniform float in [0, 1) of an xorshift64* generator. */
__device__ float rand_uniform(unsigned long long *state) {
    *state ^= *state >> 12;
    *state ^= *state << 25;
    *state ^= *state >> 27;
    return (*state * 2685821657736338717ULL >> 40) / 16777216.0f;
}

/** Index of the cell (x, y) in the rasters, or -1 outside them. */
__device__ int cell_index(const SimParams *params, int x, int y) {
    int4 r = *params->rasterBounds;
    return x < r.x || y < r.y || x >= r.x + r.z || y >= r.y + r.w ? -1 : (y - r.y) * r.z + x - r.x;
}

/** Places the agents on their start positions, one thread per agent. */
extern "C" __global__ void init_agents(Agent *agents, SimParams *params, long long seed, int deviceId,
        int *startPatches, float *randomDirs, float2 *startPositions, unsigned long long *rngStates,
        float2 *tracks) {
    int i = blockIdx.x * blockDim.x + threadIdx.x;
    if (i >= params->agentsNbr)
        return;
    Agent *agent = &agents[i];
    agent->startPatch = startPatches[i];
    agent->pos = startPositions[i];
    agent->dir = randomDirs[i];
    // 64 bytes are reserved per agent; the generator uses the first 8.
    agent->rng = rngStates + i * 8;
    unsigned long long s = (seed ^ (unsigned long long) deviceId << 48) + (i + 1) * 0x9E3779B97F4A7C15ULL;
    s = (s ^ s >> 30) * 0xBF58476D1CE4E5B9ULL;
    *agent->rng = s ^ s >> 27 | 1;  // a xorshift state is never 0
    if (tracks != NULL) {
        agent->track = tracks + i * (params->maxLength + 1);
        agent->track[0] = agent->pos;
    }
}

/** Sums the habitat that each agent perceives around it: one block per agent, one thread per
 *  cell of the window. */
extern "C" __global__ void update_percept_agents(SimParams *params, Agent *agents) {
    Agent *agent = &agents[blockIdx.x];
    int dx = threadIdx.x % PERCEPT_WIDTH - PERCEPT_RADIUS, dy = threadIdx.x / PERCEPT_WIDTH - PERCEPT_RADIUS;
    int d2 = dx * dx + dy * dy;
    if (agent->ended || threadIdx.x >= PERCEPT_WIDTH * PERCEPT_WIDTH || d2 == 0 || d2 > PERCEPT_RADIUS * PERCEPT_RADIUS)
        return;
    int cell = cell_index(params, (int) floorf(agent->pos.x) + dx, (int) floorf(agent->pos.y) + dy);
    int patch = cell < 0 ? 0 : params->patchRaster[cell];
    if (patch > 0 && patch != agent->startPatch) {
        atomicAdd(&agent->percept.x, (float) dx / d2);
        atomicAdd(&agent->percept.y, (float) dy / d2);
    }
}

/** Moves each agent to one of its 8 neighbour cells, chosen by direction, perception and cost:
 *  one block per agent, thread 0 works. */
extern "C" __global__ void move_agents(SimParams *params, Agent *agents, char *blocksEnded) {
    if (threadIdx.x != 0)
        return;
    Agent *agent = &agents[blockIdx.x];
    if (!agent->ended) {
        int cx = (int) floorf(agent->pos.x), cy = (int) floorf(agent->pos.y);
        bool perceives = agent->percept.x != 0 || agent->percept.y != 0;
        float perceptDir = atan2f(agent->percept.y, agent->percept.x);
        float weights[9], sum = 0;
        // Neighbour k is (k % 3 - 1, k / 3 - 1); k = 4 is the agent's own cell.
        for (int k = 0; k < 9; k++) {
            float angle = atan2f(k / 3 - 1, k % 3 - 1);
            int cell = cell_index(params, cx + k % 3 - 1, cy + k / 3 - 1);
            float cost = k == 4 || cell < 0 ? 0 : params->costRaster[cell];
            weights[k] = cost > 0 ? (1 + cosf(angle - agent->dir)) / cost
                    * (perceives ? fmaxf(0, 1 + params->weightPercept * cosf(angle - perceptDir)) : 1) : 0;
            sum += weights[k];
        }
        int step = -1;
        float u = rand_uniform(agent->rng) * sum;
        for (int k = 0; k < 9; k++) {
            if (weights[k] > 0) {
                step = k;
                if ((u -= weights[k]) < 0)
                    break;
            }
        }
        if (step < 0) {
            agent->ended = 1; // dead end
        } else {
            int dx = step % 3 - 1, dy = step / 3 - 1;
            agent->pos.x += dx;
            agent->pos.y += dy;
            agent->dir = atan2f(dy, dx);
            agent->percept.x = agent->percept.y = 0;
            agent->length++;
            if (agent->track != NULL)
                agent->track[agent->length] = agent->pos;
            int patch = params->patchRaster[cell_index(params, cx + dx, cy + dy)];
            if (patch > 0 && patch != agent->startPatch) {
                agent->endPatch = patch;
                agent->ended = 1;
            } else if (agent->length >= params->maxLength) {
                agent->ended = 1;
            }
        }
        if (agent->ended)
            atomicAdd(params->nbAgentsEnd, 1);
    }
    blocksEnded[blockIdx.x] = agent->ended;
}

/** Counts the agents per start and end patch, and the track lengths: one block per agent. */
extern "C" __global__ void get_results(SimParams *params, Agent *agents, int *nbAgents, int *tracksLength) {
    if (threadIdx.x != 0)
        return;
    Agent *agent = &agents[blockIdx.x];
    atomicAdd(&nbAgents[agent->startPatch * (params->habitatsNbr + 1) + agent->endPatch], 1);
    if (tracksLength != NULL)
        tracksLength[blockIdx.x] = agent->length;
}
