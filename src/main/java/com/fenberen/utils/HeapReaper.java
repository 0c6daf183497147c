package com.fenberen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

/**
 * Memory helpers for choosing image and stage sizes from the app's heap budget. All values are in
 * megabytes.
 */
public class HeapReaper {

    private static final String TAG = "HeapReaper";

    /*
     * Heap demisions as they apply to Dalvik.
     */
    private static final int SIXTEEN_MEG_HEAP = 16;
    /**
     * These size constants are not referenced by any method shown here.
     */
    private static final int TWENTY_FOUR_MEG_HEAP = 24;
    private static final int THIRTY_TWO_MEG_HEAP = 32;
    private static final int FORTY_MEG_HEAP = 40;
    private static final int FORTY_EIGHT_MEG_HEAP = 48;
    private static final int FIFTY_SIX_MEG_HEAP = 56;
    private static final int SIXTY_FOUR_MEG_HEAP = 64;
    private static final int SEVENTY_TWO_MEG_HEAP = 72;
    private static final int EIGHTY_MEG_HEAP = 80;
    private static final int EIGHTY_EIGHT_MEG_HEAP = 88;
    private static final int NINETY_SIX_MEG_HEAP = 96;
    private static final int ONE_HUNDRED_FOUR_MEG_HEAP = 104;

    /**
     * Always 1, so stage sizing does not scale with heap size.
     */
    private static final float getStageRatioFromHeapSize() {
        return 1f;
    }

    /**
     * The heapSize argument is ignored, so every caller gets 1.
     */
    public static float getImageViewRatioFromHeapSize(int heapSize) {
        // the ratio is currently fixed regardless of heap size.
        float imagineHeapSizeRatioResult = 1f;

        return imagineHeapSizeRatioResult;
    }

    /**
     * This method uses the Runtime class to pull
     * the value of the app's maxMemory() return.
     *
     * @return int of heap size in MB
     *
     * @see Runtime
     */
    public static int getMaxMemoryHeapSize() {
        // Converts bytes to whole megabytes. The long division already truncates, so Math.round
        // has no effect; for example 100,663,296 bytes gives 96.
        final int maxHeap = Math.round(Runtime.getRuntime().maxMemory()/ 1024/ 1024);

        Logging.logInfoIfEnabled(TAG, "Max Heap Size REPORTED BY DEVICE :: " + Integer.toString(maxHeap), Log.DEBUG);
        return maxHeap;
    }

    /**
     * Given a max memory, return 80% of it as the heap size that we can use to make compare
     * and use comparative logic
     *
     * @param maxHeap
     * @return
     *
     * @see Runtime
     */
    public static int getRespectfulHeapFromMaxMemory(int maxHeap) {
        // Takes 80 percent and rounds to the nearest megabyte, for example 96 gives 76.8, which
        // rounds to 77.
        final int STD_HEAP = Math.round(maxHeap * .8f);

        Logging.logInfoIfEnabled(TAG, "Repectul Memory CALCULATED FROM MAX HEAP :: " + Integer.toString(STD_HEAP), Log.DEBUG);
        return STD_HEAP;

    }

    /**
     * Method to call from an activity in order to get a reasonable heapsize to use as the basis for comparison.
     *
     * <p/>
     * Returns the memory class reported by the ActivityManager.
     *
     * @param context
     * @return
     *
     * @see ActivityManager
     */
    public static int getRespectfulHeapMemorySize(Context context) {
        // Build the activity manager
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Retrieve our max available memory.
        final int memoryClass = activityManager.getMemoryClass();

        Logging.logInfoIfEnabled(TAG, "Respectful Memory Max REPORTED BY DEVICE :: " + Integer.toString(memoryClass), Log.DEBUG);
        // The memory class is the per-app heap budget in megabytes. It is returned as is, without
        // the 80 percent reduction used in getRespectfulHeapFromMaxMemory().
        return memoryClass;
    }
}
