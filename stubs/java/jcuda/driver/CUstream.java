package jcuda.driver;

import jcuda.NativePointerObject;

/**
 * Stand-in for JCuda's CUstream, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class CUstream extends NativePointerObject {
}
