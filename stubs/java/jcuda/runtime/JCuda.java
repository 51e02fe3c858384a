package jcuda.runtime;

import jcuda.Pointer;

/**
 * Stand-in for JCuda's runtime API, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class JCuda {

    /**
     * Ignores device, unlike CUDA.
     */
    public static int cudaSetDevice(int device) {
        return 0;
    }

    public static int cudaDeviceSynchronize() {
        return 0;
    }

    public static int cudaMemset(Pointer mem, int c, long count) {
        new com.sun.jna.Pointer(mem.nativePointer).setMemory(0, count, (byte) c);
        return 0;
    }
}
