/*
 * Imitates the JCuda driver through JNA: allocations are malloc'd host memory, and kernels are CPU
 * functions from a shared library.
 */
package jcuda.driver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import jcuda.NativePointerObject;
import jcuda.Pointer;

/**
 * Stand-in for JCuda's driver API, for machines without an NVIDIA GPU: device and pinned memory
 * are native memory through JNA, and a kernel runs on the CPU, taken from
 * target/stubs/libkernels.so (the project's kernels built by g++ with stubs/cuda/host.h).
 */
public class JCudaDriver {

    private static final NativeLibrary KERNELS =
            NativeLibrary.getInstance(new File("target/stubs/libkernels.so").getAbsolutePath());

    /** The native memory at a device or host pointer. */
    private static com.sun.jna.Pointer memory(NativePointerObject pointer) {
        return new com.sun.jna.Pointer(pointer.nativePointer);
    }

    /**
     * The context and device calls here do nothing and report success, whereas real JCuda
     * initializes the driver and fills the handles.
     */
    public static int cuInit(int flags) {
        return 0;
    }

    public static int cuDeviceGet(CUdevice device, int ordinal) {
        return 0;
    }

    public static int cuCtxCreate(CUcontext context, int flags, CUdevice device) {
        return 0;
    }

    public static int cuCtxSetCurrent(CUcontext context) {
        return 0;
    }

    public static int cuModuleLoad(CUmodule module, String fname) {
        try {
            module.ptx = Files.readString(Path.of(fname));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return 0;
    }

    public static int cuModuleGetFunction(CUfunction function, CUmodule module, String name) {
        // A missing kernel throws here, whereas real JCuda returns an error code unless its
        // exceptions are enabled.
        if (!module.ptx.contains(".entry " + name + "(")) {
            throw new IllegalStateException("CUDA_ERROR_NOT_FOUND: no kernel " + name);
        }
        function.nativePointer = com.sun.jna.Pointer.nativeValue(KERNELS.getFunction(name));
        return 0;
    }

    public static int cuMemAlloc(CUdeviceptr dptr, long bytesize) {
        return cuMemAllocHost(dptr, bytesize);
    }

    public static int cuMemAllocHost(Pointer pp, long bytesize) {
        pp.nativePointer = Native.malloc(bytesize);
        return 0;
    }

    public static int cuMemFree(CUdeviceptr dptr) {
        Native.free(dptr.nativePointer);
        return 0;
    }

    public static int cuMemsetD32(CUdeviceptr dstDevice, int ui, long n) {
        com.sun.jna.Pointer memory = memory(dstDevice);
        for (long i = 0; i < n; i++) {
            memory.setInt(i * 4, ui);
        }
        return 0;
    }

    public static int cuMemcpyHtoD(CUdeviceptr dstDevice, Pointer srcHost, long byteCount) {
        return copy(srcHost, memory(dstDevice), (int) byteCount, true);
    }

    public static int cuMemcpyDtoH(Pointer dstHost, CUdeviceptr srcDevice, long byteCount) {
        return copy(dstHost, memory(srcDevice), (int) byteCount, false);
    }

    /** Copies between a Java array or buffer and native memory. */
    private static int copy(Pointer host, com.sun.jna.Pointer device, int bytes, boolean toDevice) {
        if (host.target instanceof int[]) {
            if (toDevice) device.write(0, (int[]) host.target, 0, bytes / 4);
            else device.read(0, (int[]) host.target, 0, bytes / 4);
        } else if (host.target instanceof float[]) {
            if (toDevice) device.write(0, (float[]) host.target, 0, bytes / 4);
            else device.read(0, (float[]) host.target, 0, bytes / 4);
        } else if (host.target instanceof byte[]) {
            if (toDevice) device.write(0, (byte[]) host.target, 0, bytes);
            else device.read(0, (byte[]) host.target, 0, bytes);
        } else {
            ByteBuffer buffer = ((ByteBuffer) host.target).duplicate();
            buffer.limit(buffer.position() + bytes);
            if (toDevice) device.getByteBuffer(0, bytes).put(buffer);
            else buffer.put(device.getByteBuffer(0, bytes));
        }
        return 0;
    }

    /** Runs the kernel once per block and thread, with the arguments read from kernelParams. */
    public static int cuLaunchKernel(CUfunction f, int gridDimX, int gridDimY, int gridDimZ,
                                     int blockDimX, int blockDimY, int blockDimZ, int sharedMemBytes,
                                     CUstream hStream, Pointer kernelParams, Pointer extra) {
        // The launch runs at once on the CPU and returns when it is done, unlike the asynchronous
        // real launch.
        long[] args = new long[12];
        float[] floats = new float[2];
        int nArgs = 0, nFloats = 0;
        for (NativePointerObject param : (NativePointerObject[]) kernelParams.target) {
            Object value = ((Pointer) param).target;
            if (value instanceof float[]) floats[nFloats++] = ((float[]) value)[0];
            else if (value instanceof int[]) args[nArgs++] = ((int[]) value)[0];
            else if (value instanceof long[]) args[nArgs++] = ((long[]) value)[0];
            else args[nArgs++] = ((NativePointerObject[]) value)[0].nativePointer; // 0: NULL
        }
        int[] dims = {gridDimX, gridDimY, gridDimZ, blockDimX, blockDimY, blockDimZ};
        KERNELS.getFunction("launch").invokeVoid(new Object[]{new com.sun.jna.Pointer(f.nativePointer), dims, args, floats});
        return 0;
    }
}
