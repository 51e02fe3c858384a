package jcuda;

/**
 * Stand-in for JCuda's NativePointerObject, for machines without an NVIDIA GPU (see
 * jcuda.driver.JCudaDriver): the native address it stands for, 0 while unset.
 */
public abstract class NativePointerObject {

    public long nativePointer;
}
