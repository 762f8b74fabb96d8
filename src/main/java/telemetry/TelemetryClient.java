/*
 * Gives callers a Task-returning way to log TelemetryData through an API client. log wraps the
 * data in a TelemetryRequestConsumer inside a TaskApiCall that requires the logging feature.
 * execute hands that call to ApiClient, which runs the consumer against the service client that
 * TelemetryClientBuilder builds.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import api.ApiClient;
import api.ApiSpec;
import client.TelemetryData;
import client.TelemetryLogger;
import client.TelemetryOptions;
import features.TelemetryFeatures;
import tasks.Task;

public final class TelemetryClient extends ApiClient implements TelemetryLogger {
    public static final int apiVersion;

    static {
        apiVersion = 0;
    }

    private static final ApiSpec.ClientKey clientKey = new ApiSpec.ClientKey();
    private static final ApiSpec.ClientBuilder clientFactory = new TelemetryClientBuilder();
    /**
     * Declared after clientKey and clientFactory because static fields initialise in textual
     * order, so both are non-null when API is constructed.
     */
    private static final ApiSpec API = new ApiSpec("ClientTelemetry.API", clientFactory, clientKey);

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, API, options, ApiClient.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(final TelemetryData tr) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.LOGGING);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryRequestConsumer(tr));
        return execute(builder.build());
    }
}
