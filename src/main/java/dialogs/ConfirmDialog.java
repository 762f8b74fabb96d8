package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

/**
 * A yes/no/neutral dialog. As a system alert it is shown in its own overlay window, so it can be
 * opened from a service or the application context.
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onPositive();

        void onNegative();

        void onNeutral();
    }

    private final Context context;
    private final boolean systemAlert;
    private boolean cancelable = true;
    private ConfirmListener listener;

    public ConfirmDialog(Context context, boolean systemAlert) {
        this.context = context;
        this.systemAlert = systemAlert;
    }

    public void setCallbacks(boolean cancelable, ConfirmListener listener) {
        this.cancelable = cancelable;
        this.listener = listener;
    }

    /**
     * Shows the dialog; a button whose label id is -1 is left out.
     */
    public void show(int title, int message, int positive, int negative, int neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        if (positive != -1) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onPositive();
                }
            });
        }
        if (negative != -1) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onNegative();
                }
            });
        }
        if (neutral != -1) {
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onNeutral();
                }
            });
        }
        AlertDialog dialog = builder.create();
        if (systemAlert) {
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }
}
