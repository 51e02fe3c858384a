package jcuda.driver;

import jcuda.NativePointerObject;

/**
 * Stand-in for JCuda's CUcontext, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class CUcontext extends NativePointerObject {
}
