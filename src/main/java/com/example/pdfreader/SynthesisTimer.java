package com.example.pdfreader;

import android.util.Log;

/**
 * Process-wide singleton that estimates the remaining synthesis time from the average chunk
 * duration. A totalChunks value of -1 marks the ended state.
 */
public class SynthesisTimer {
    private static final String TAG = "SynthesisTimer";
    private long totalSynthesisTime = 0; // Total time spent on synthesis
    private int processedChunks = 0; // Number of processed chunks
    private int totalChunks = 0; // Total number of chunks to process

    private static SynthesisTimer instance;
    private static final Object LOCK = new Object(); // Static lock guarding singleton creation

    private SynthesisTimer() {
    }

    /**
     * The lock is taken on every call. The single instance is never replaced, so every caller
     * shares the same counters.
     */
    public static SynthesisTimer getInstance() {
        synchronized (LOCK) { // Ensure only one thread can access during initialization
            if (instance == null) {
                instance = new SynthesisTimer();
            }
            return instance;
        }
    }


    // Set the total number of chunks
    public synchronized void setTotalChunks(int chunks) {
        // Passing -1 here is refused and only logged. Use endTimer to enter the ended state.
        if (chunks == -1){
            Log.e(TAG, "Ending synthesis timer...");
            return;
        }
        this.totalChunks = chunks;
        Log.d(TAG, "Total chunks set to: " + totalChunks + " [Thread: " + Thread.currentThread().getName() + "]");
    }

    // Record the time taken for a chunk to process
    public synchronized void recordChunkTime(long chunkTime) {
        // Check if totalChunks is -1 indicating the timer is not running
        if (totalChunks == -1) {
            Log.e(TAG, "Synthesis timer has been ended. Ignoring recordChunkTime call.");
            return;
        }

        totalSynthesisTime += chunkTime;
        processedChunks++;
        Log.d(TAG, "Chunk processed in: " + chunkTime + " ms. Total processed chunks: " + processedChunks + " [Thread: " + Thread.currentThread().getName() + "]");
    }

    // Calculate and return the estimated time remaining in a friendly format (minutes and seconds)
    public synchronized String getEstimatedTime() {
        // Check if totalChunks is -1 indicating the timer has ended
        if (totalChunks == -1) {
            Log.e(TAG, "Synthesis timer has been ended. Returning 'Ended' as estimate.");
            return "Ended";
        }

        // Guards the division below and covers the case where the total has not been set.
        if (processedChunks == 0 || totalChunks == 0) {
            return "Calculating..."; // If no chunks processed yet or total chunks not set
        }

        // Example: 12000 ms over 4 chunks is a 3000 ms average. With 10 chunks in total, 6 remain,
        // giving 18000 ms, shown as "0 min 18 s".
        double averageChunkTime = (double) totalSynthesisTime / processedChunks;
        int remainingChunks = totalChunks - processedChunks;
        double estimatedRemainingTime = remainingChunks * averageChunkTime;

        Log.d(TAG, "Average chunk time: " + averageChunkTime + " ms");
        Log.d(TAG, "Remaining chunks: " + remainingChunks);
        Log.d(TAG, "Estimated time remaining: " + estimatedRemainingTime + " ms");

        // Convert milliseconds to minutes and seconds
        long totalSeconds = (long) (estimatedRemainingTime / 1000); // Convert milliseconds to seconds
        long minutes = totalSeconds / 60; // Get whole minutes
        long seconds = totalSeconds % 60; // Get remaining seconds

        return String.format("%d min %d s", minutes, seconds); // Return formatted string
    }


    // Getter for processedChunks
    public synchronized int getProcessedChunks() {
        return processedChunks;
    }

    // Getter for totalChunks
    public synchronized int getTotalChunks() {
        return totalChunks;
    }


    // Stop and reset the timer's state
    public synchronized void stopAndReset() {
        Log.d(TAG, "SynthesisTimer is being reset. Current state - Total Synthesis Time: " + totalSynthesisTime +
                " ms, Processed Chunks: " + processedChunks + ", Total Chunks: " + totalChunks);

        // Resetting fields
        totalSynthesisTime = 0;
        // Also clears the ended marker, so estimates return to "Calculating..." until new chunks
        // are recorded.
        processedChunks = 0;
        totalChunks = 0;

        Log.d(TAG, "SynthesisTimer has been reset. Current state - Total Synthesis Time: " + totalSynthesisTime +
                " ms, Processed Chunks: " + processedChunks + ", Total Chunks: " + totalChunks);
    }



    public synchronized void endTimer() {
        // Just set totalChunks to -1 to indicate the timer has ended
        Log.e(TAG, "Ending synthesis timer. Setting totalChunks to -1.");
        totalChunks = -1;
    }

}
