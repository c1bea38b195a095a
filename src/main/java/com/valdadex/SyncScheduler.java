package com.valdadex;

import android.os.Handler;
import android.os.Looper;

import com.valdadex.constants.RetrofitDefaults;
import com.valdadex.util.BayunUtils;

/**
 * mainHandler is static while pendingHandler is per instance. A non-null mainHandler means a sync
 * is already scheduled, so later calls do not schedule another.
 */
class SyncScheduler {
    private static Handler mainHandler = null;
    private Handler pendingHandler = null;

    /**
     * Increments the encryption count in secure storage
     * Stores the current time to secure storage as StatisticsOperationTime
     * Calls the method to schedule statistics sync API call
     */
    void recordEncryption() {
        // Counter and timestamp are stored before scheduling, so each operation is counted even
        // when no sync is queued.
        int encryptionCount = BayunUtils.SecureStorage.getInt("EncryptionCount", 0);
        encryptionCount++;
        String timestamp = String.valueOf(System.currentTimeMillis());
        BayunUtils.SecureStorage.putInt("EncryptionCount", encryptionCount);
        BayunUtils.SecureStorage.putString("StatisticsOperationTime", timestamp);
        scheduleSync();
    }

    /**
     * Increments the decryption count in secure storage
     * Stores the current time to secure storage as StatisticsOperationTime
     * Calls the method to schedule statistics sync API call
     */
    void recordDecryption() {
        int decryptionCount = BayunUtils.SecureStorage.getInt("DecryptionCount", 0);
        decryptionCount++;
        String timestamp = String.valueOf(System.currentTimeMillis());
        BayunUtils.SecureStorage.putString("StatisticsOperationTime", timestamp);
        BayunUtils.SecureStorage.putInt("DecryptionCount",decryptionCount);
        scheduleSync();
    }

    /**
     * Calls the method to sync encryption and decryption statistics if previous scheduled task is completed else schedules the new task
     * */
    void scheduleSync() {
        // Stored values are doubles in minutes, truncated to long. Both default to
        // RetrofitDefaults.defaultTimeout when unset.
        long lastTime = (long) BayunUtils.SecureStorage.getDouble("last_stats_sync_time", RetrofitDefaults.defaultTimeout);
        long syncTime = (long) BayunUtils.SecureStorage.getDouble("synctime", RetrofitDefaults.defaultTimeout);
        if(lastTime != 0) { // Checking last api call time
            long currentTime = System.currentTimeMillis();
            // Elapsed whole minutes, e.g. 125000 ms becomes 2.
            long timeDifference = (currentTime - lastTime)/(1000 * 60);
            if(timeDifference >= syncTime) {
                if(mainHandler==null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(syncRunnable);
                }
            } else {
                if (mainHandler == null) {
                    // Example: synctime 10, elapsed 3, gives a one-off sync in 7 minutes while the
                    // repeating sync starts at 10. An offset equal to syncTime would duplicate the
                    // repeating sync, so it is skipped.
                    long canceloffset = syncTime-timeDifference;
                    if(canceloffset>0 && canceloffset!=syncTime) {
                        pendingHandler = new Handler(Looper.getMainLooper());
                        pendingHandler.postDelayed(cancelRunnable, canceloffset * 60 * 1000);
                    }
                    mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(syncRunnable, syncTime * 60 * 1000);
                }
            }
        } else { // Executes API call if no call is done in this session
            if(mainHandler==null) {
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(syncRunnable);
            }
        }
    }

    /**
     * Runnable Object to call the API to sync the statistics
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // After each sync, the runnable reposts itself; a synctime of 0 stops the repeat.
            BayunCore.authManager.syncStatistics("");
            long syncTime = (long) BayunUtils.SecureStorage.getDouble("synctime", RetrofitDefaults.defaultTimeout);
            if(syncTime != 0){
                mainHandler.postDelayed(syncRunnable,syncTime * 60 *1000);
            }
        }
    };

    /**
     * Runnable Object to call the statistics sync API once and remove itself from its handler
     */
    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            BayunCore.authManager.syncStatistics("");
            // Runs once; the postDelayed entry is already used up when this executes.
            pendingHandler.removeCallbacks(cancelRunnable);
        }
    };

    /**
     * This method is used to stop the API calls
     * Removes all the scheduled tasks from handlers
     */
    void cancelSync() {
        // Clearing mainHandler lets the next recordEncryption or recordDecryption schedule a fresh
        // sync.
        if (syncRunnable != null && mainHandler != null) {
            mainHandler.removeCallbacks(syncRunnable);
            mainHandler = null;
        }
        if (cancelRunnable != null && pendingHandler != null) {
            pendingHandler.removeCallbacks(cancelRunnable);
            pendingHandler = null;
        }
    }
}
