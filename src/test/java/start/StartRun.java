package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.taldevio.services.GpsService;
import com.taldevio.v.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the program from its launcher intent (Launch, ACTION_MAIN) under Robolectric, the way a
 * device in landscape would: grants the permissions a screen asks for as a user would, gives each
 * preview surface its created/changed calls, follows every activity that gets started and writes
 * a PNG of each screen it reaches (and of a dialog shown on it) to target/screens/.
 * Run: mvn -B test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartRun {
    private final File dir = new File("target/screens");
    private int shot = 0;
    private final java.util.Set<Dialog> written = new java.util.HashSet<Dialog>();

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        // a bound service hands over its binder, as on a device (Robolectric's default is none)
        GpsService gps = Robolectric.buildService(GpsService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), GpsService.class), gps.onBind(null));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), Launch.class);
        for (int step = 0; intent != null && step < 10; step++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowActivity screen = shadowOf(activity);
            giveSurfaces(activity.getWindow().getDecorView());
            idle();
            ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
            if (asked != null) {
                // the user allows every permission in the system dialog
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("screen " + cls.getName() + ": granted " + String.join(", ", asked.requestedPermissions));
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                idle();
            }
            System.out.println("screen: " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
            write(cls.getSimpleName(), activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && written.add(dialog)) {
                    System.out.println("screen: " + cls.getName() + " dialog");
                    write(cls.getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
                }
            }
            intent = next(screen);
        }
    }

    /** The next started screen of the program (the system's permission screen is left out). */
    private Intent next(ShadowActivity screen) {
        for (Intent i = screen.getNextStartedActivity(); i != null; i = screen.getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return i;
            }
        }
        return null;
    }

    /** Calls what the system calls when a SurfaceView's surface comes up. */
    private void giveSurfaces(View v) {
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
                // the main screen takes its preview size from the second surfaceChanged
                callback.surfaceChanged(holder, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
                callback.surfaceChanged(holder, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String name, View view) throws Exception {
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file.getPath());
    }
}
