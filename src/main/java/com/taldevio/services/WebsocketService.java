package com.taldevio.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.socket.SocketClient;
import app.util.AppUtils;

/**
 * Keeps the tracking WebSocket (app.socket.SocketClient) connected while it runs; the upload
 * service binds to it to share its foreground notification.
 */
public class WebsocketService extends Service {

    private static WebsocketService instance;

    private final IBinder binder = new WebsocketBinder();

    public class WebsocketBinder extends Binder {
        public WebsocketService getService() {
            return WebsocketService.this;
        }
    }

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logDebug("WebsocketService onCreate");
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SocketClient.getInstance().connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug("WebsocketService onDestroy");
        SocketClient.getInstance().disconnect(true);
        instance = null;
    }
}
