/*
 * Factory that the API spec uses to create a TelemetryServiceClient from the options
 * TelemetryClient was given.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiSpec;
import client.ClientSettings;
import client.TelemetryOptions;
import connection.ConnectionCallbacks;
import connection.ConnectionFailedListener;

final class TelemetryClientBuilder extends ApiSpec.ClientBuilder {


    @Override
    public final ApiSpec.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        // The options object is cast to TelemetryOptions, so any other options type throws
        // ClassCastException here.
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryOptions) options, connectionCallbacks, connectionFailedListener);
    }
}
