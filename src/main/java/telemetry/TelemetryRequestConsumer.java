/*
 * Remote call that sends one TelemetryData to the telemetry service and then completes the
 * caller's task.
 */
package telemetry;

import client.TelemetryData;
import connection.RemoteCall;
import tasks.TaskSource;

public final class TelemetryRequestConsumer implements RemoteCall {
    public final TelemetryData listener;
    public TelemetryRequestConsumer(TelemetryData listener) {
        this.listener = listener;
    }
    @Override
    public final void accept(Object arg1, Object arg2) {
        TelemetryData data = this.listener;
        // reads the static field, which initialises TelemetryClient
        int apiVersion = TelemetryClient.apiVersion;
        ((TelemetryServiceProxy)((TelemetryServiceClient) arg1).getService()).logTelemetry(data);
        ((TaskSource) arg2).setResult(null);
    }
}
