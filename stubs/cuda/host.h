// Stand-in for the CUDA built-ins, so that g++ compiles the project's kernels for the CPU
// (target/stubs/libkernels.so) on machines without an NVIDIA GPU. Threads run one at a time.
#include <math.h>
#include <stddef.h>

#define __global__
#define __device__

struct uint3 { unsigned int x, y, z; };
struct __attribute__((aligned(8))) float2 { float x, y; };
struct __attribute__((aligned(16))) int4 { int x, y, z, w; };

inline uint3 threadIdx, blockIdx, blockDim, gridDim;

template <class T> inline T atomicAdd(T *address, T value) {
    T old = *address;
    *address += value;
    return old;
}

/** Runs a kernel once per block and thread of the launch (dims: grid x, y, z, then block x, y, z).
 *  Its parameters are pointers, int, long long and float: the C calling convention passes the
 *  integer ones (args) and the float ones (floats) each in their own order, so one call fits all. */
extern "C" __attribute__((used)) inline void launch(void *kernel, const unsigned int *dims,
                                                    const long long *args, const float *floats) {
    typedef long long L;
    typedef void (*Kernel)(float, float, L, L, L, L, L, L, L, L, L, L, L, L);
    gridDim = {dims[0], dims[1], dims[2]};
    blockDim = {dims[3], dims[4], dims[5]};
    for (unsigned int b = 0; b < gridDim.x * gridDim.y * gridDim.z; b++) {
        blockIdx = {b % gridDim.x, b / gridDim.x % gridDim.y, b / gridDim.x / gridDim.y};
        for (unsigned int t = 0; t < blockDim.x * blockDim.y * blockDim.z; t++) {
            threadIdx = {t % blockDim.x, t / blockDim.x % blockDim.y, t / blockDim.x / blockDim.y};
            ((Kernel) kernel)(floats[0], floats[1], args[0], args[1], args[2], args[3], args[4], args[5],
                              args[6], args[7], args[8], args[9], args[10], args[11]);
        }
    }
}
