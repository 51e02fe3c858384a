package jcuda.driver;

import jcuda.NativePointerObject;

/**
 * Stand-in for JCuda's CUmodule, for machines without an NVIDIA GPU (see JCudaDriver).
 */
public class CUmodule extends NativePointerObject {

    /** Text of the loaded PTX. */
    public String ptx;
}
