/*
 * Service connection for client telemetry. It names the service descriptor and start action and
 * sends the options as request extras. It also turns the connected binder into the
 * TelemetryServiceProxy that TelemetryRequestConsumer calls. TelemetryClientBuilder creates it
 * with the options held by TelemetryClient.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import client.ClientSettings;
import client.ServiceClient;
import client.TelemetryOptions;
import common.Feature;
import connection.ConnectionCallbacks;
import connection.ConnectionFailedListener;
import features.TelemetryFeatures;

public final class TelemetryServiceClient extends ServiceClient {
    private final TelemetryOptions settings;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions settings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        super(context,  looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.settings = settings;
    }

    @Override
    protected final Bundle getServiceRequestExtras() {
        // Options reach the service as a Bundle built from the stored TelemetryOptions.
        return this.settings.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        TelemetryServiceProxy result = null;
        // A null binder yields null; a binder whose local interface is already a
        // TelemetryServiceProxy is returned as is, and any other binder is wrapped in a new proxy.
        if (binder != null) {
            IInterface localIInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (localIInterface instanceof TelemetryServiceProxy) {
                return (TelemetryServiceProxy) localIInterface;
            }
            result = new TelemetryServiceProxy(binder);
        }
        return (IInterface) result;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL_FEATURES;
    }
}
