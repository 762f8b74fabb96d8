/*
 * Callback that receives either the loaded ad of type AdT or an ErrorReporter describing the
 * failure.
 */
package app.ads;

public abstract class AdLoadCallback<AdT> {
    public abstract void onFailure(ErrorReporter error);
    public abstract void onSuccess(AdT ad);
}
