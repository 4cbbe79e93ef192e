package com.obneno.ring.l8star.update;

import java.util.Arrays;

/**
 * Holds the firmware image that Aliyun downloaded, cut into the 20-byte blocks that MainActivity's
 * OTATask writes to the ring one BLE write each, and the number of the next block to write.
 */
public class OTA {
    public static final int BLOCK_SIZE = 20;

    private static byte[] image;
    private static int currentCount = 0;

    /** Takes a new image; writing starts again at its first block. */
    public static void setImage(byte[] bytes) {
        image = bytes;
        currentCount = 0;
    }

    public static int getBytesCount() {
        return image == null ? 0 : image.length;
    }

    public static int getBlockCount() {
        return (getBytesCount() + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    /** The block at this index; the last one is shorter when the image size is not a multiple of 20. */
    public static byte[] getBlock(int index) {
        int from = index * BLOCK_SIZE;
        return Arrays.copyOfRange(image, from, Math.min(from + BLOCK_SIZE, image.length));
    }

    public static int getCurrentCount() {
        return currentCount;
    }

    public static void currentCountPlus() {
        currentCount++;
    }

    /** The end command, mirroring OTATask's start command {1, -1}. */
    public static byte[] getEndCmd() {
        return new byte[] { 2, -1 };
    }

    public static void close() {
        image = null;
        currentCount = 0;
    }
}
