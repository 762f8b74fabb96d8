package com.taldevio.work;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taldevio.activities.Voyager;

/**
 * Background work whose only job is to bring Voyager to the front.
 */
public class ChargerWorker extends Worker {
    
    private final Context context;
    
    public ChargerWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }
    
    @Override
    public Result doWork() {
        
        final Intent voyagerIntent = new Intent(context, Voyager.class);
        // The intent has no new-task flag while the context is not an activity; the result is
        // returned whatever happens.
        context.startActivity(voyagerIntent);
        
        return Result.c();
    }
    
}
