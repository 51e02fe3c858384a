package org.beldelin.graphab.links.sim.cuda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A point as the device stores it (float2): two floats, x then y.
 */
public class Point2D {

    public float x, y;

    /**
     * Creates the point (0, 0).
     */
    public Point2D() {
    }

    /**
     * @param x X coordinate
     * @param y Y coordinate
     */
    public Point2D(double x, double y) {
        // Doubles are narrowed to float, as the device stores them.
        this.x = (float) x;
        this.y = (float) y;
    }

    /**
     * @return Size of a point on the device
     */
    public static int getSizeInBytes() {
        return 2 * 4; // float x, float y
    }

    /**
     * Converts array of points into a ByteBuffer for GPU transfer.
     * @param points Array of points to convert
     * @return ByteBuffer containing the point data
     */
    public static ByteBuffer pointsToByteBuffer(Point2D[] points) {
        // The buffer is direct and in native order so its bytes match the device's float2 layout;
        // 3 points take 24 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(points.length * getSizeInBytes());
        buffer.order(ByteOrder.nativeOrder());
        for (Point2D p : points) {
            buffer.putFloat(p.x);
            buffer.putFloat(p.y);
        }
        // Position goes back to 0 so the copy reads from the first point.
        buffer.rewind();
        return buffer;
    }

    /**
     * Reads this point from the current position of a buffer, x then y.
     * @param buffer Buffer in native order
     */
    public void fromByteBuffer(ByteBuffer buffer) {
        // Advances the buffer 8 bytes, so successive calls read successive points.
        x = buffer.getFloat();
        y = buffer.getFloat();
    }
}
