package scheduler;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.taldevio.lib.DRApp;
import com.taldevio.work.ChargerWorker;
import com.taldevio.work.UploadWorker;

import java.util.concurrent.TimeUnit;

import app.util.AppUtils;

/**
 * Schedules UploadWorker with WorkManager, which resumes pending uploads while a network is up,
 * and ChargerWorker, which brings the main screen back once the device charges.
 */
public class ForegroundKeeper {

    private static final String UPLOAD_WORK = "upload_restart";
    private static final String CHARGER_WORK = "charger_start";

    /**
     * Runs UploadWorker every 15 minutes (the shortest period WorkManager allows) while connected,
     * until it finds nothing to upload.
     */
    public static void scheduleRestart() {
        AppUtils.log("ForegroundKeeper scheduleRestart");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UploadWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(DRApp.appContext()).enqueueUniquePeriodicWork(UPLOAD_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** Runs ChargerWorker once, when the device is charging again. */
    public static void scheduleChargerStart() {
        AppUtils.log("ForegroundKeeper scheduleChargerStart");
        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(true)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ChargerWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(DRApp.appContext()).enqueueUniqueWork(CHARGER_WORK, ExistingWorkPolicy.KEEP, request);
    }

    public static void cancelRestart() {
        AppUtils.log("ForegroundKeeper cancelRestart");
        WorkManager.getInstance(DRApp.appContext()).cancelUniqueWork(UPLOAD_WORK);
    }

    public static void onNothingToUpload() {
        AppUtils.log("ForegroundKeeper nothing to upload");
        cancelRestart();
    }
}
