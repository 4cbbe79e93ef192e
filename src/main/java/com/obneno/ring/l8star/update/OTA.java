package com.obneno.ring.l8star.update;

// SKELETON: filled by the firmware update work (issue 4).
public class OTA {
    public static int getBytesCount() {
        return 0;
    }

    public static int getBlockCount() {
        return 0;
    }

    public static byte[] getBlock(int index) {
        return new byte[0];
    }

    public static int getCurrentCount() {
        return 0;
    }

    public static void currentCountPlus() {
    }

    public static byte[] getEndCmd() {
        return new byte[] { 2, -1 };
    }

    public static void close() {
    }
}
