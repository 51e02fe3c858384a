package jcuda.driver;

import jcuda.NativePointerObject;

/**
 * Stand-in for JCuda's CUdevice, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class CUdevice extends NativePointerObject {
}
