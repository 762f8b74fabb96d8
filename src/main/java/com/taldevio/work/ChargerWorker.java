/*
 * Background work item that starts the Voyager activity each time it runs, then reports success.
 */
package com.taldevio.work;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taldevio.activities.Voyager;

public class ChargerWorker extends Worker {
    
    /**
     * The context that WorkManager passes in; it is used to start the activity.
     */
    private final Context context;
    
    public ChargerWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }
    
    @Override
    public Result doWork() {
        
        final Intent voyagerIntent = new Intent(context, Voyager.class);
        // Started from the application context, so the activity needs a new task.
        voyagerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(voyagerIntent);
        
        return Result.success();
    }
    
}
