package jcuda.driver;

import jcuda.Pointer;

/**
 * Stand-in for JCuda's CUdeviceptr, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class CUdeviceptr extends Pointer {
}
