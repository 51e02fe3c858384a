package jcuda.driver;

import jcuda.NativePointerObject;

/**
 * Stand-in for JCuda's CUfunction, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class CUfunction extends NativePointerObject {
}
