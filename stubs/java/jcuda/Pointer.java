package jcuda;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stand-in for JCuda's Pointer, for machines without an NVIDIA GPU (see jcuda.driver.JCudaDriver):
 * native memory, or the Java array, buffer or pointers that Pointer.to points to.
 */
public class Pointer extends NativePointerObject {

    public Object target;

    private static Pointer of(Object target) {
        Pointer pointer = new Pointer();
        pointer.target = target;
        return pointer;
    }

    public static Pointer to(byte[] values) {
        return of(values);
    }

    public static Pointer to(int[] values) {
        return of(values);
    }

    public static Pointer to(float[] values) {
        return of(values);
    }

    public static Pointer to(long[] values) {
        return of(values);
    }

    public static Pointer to(Buffer buffer) {
        return of(buffer);
    }

    public static Pointer to(NativePointerObject... pointers) {
        return of(pointers);
    }

    public ByteBuffer getByteBuffer(long byteOffset, long byteSize) {
        return new com.sun.jna.Pointer(nativePointer).getByteBuffer(byteOffset, byteSize);
    }
}
