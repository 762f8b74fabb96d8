package app.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.widget.TextView;
import android.widget.Toast;

import com.taldevio.activities.Voyager;
import com.taldevio.lib.DRApp;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.ads3.ColorIds2;
import app.ads3.DrawableIds;

public class UiHelper {

    public static void applyTextStyle(TextView textView, String style, String location, int bkgnColor) {
        int transparent = ContextCompat.getColor(textView.getContext(), android.R.color.transparent);
        if (style.equals("small")) {
            textView.setTextSize(11);
            textView.setBackgroundColor(transparent);
        } else if (style.equals("small_b")) {
            textView.setTextSize(11);
            textView.setBackgroundDrawable(createCornerDrawable(location, bkgnColor));
        } else if (style.equals("large")) {
            textView.setTextSize(14);
            textView.setBackgroundColor(transparent);
        } else if (style.equals("large_b")) {
            textView.setTextSize(14);
            textView.setBackgroundDrawable(createCornerDrawable(location, bkgnColor));
        } else {
            textView.setBackgroundColor(transparent);
        }
    }

    public static int getThemeStyleId() {
        switch (DRApp.appType) {
            case 1:
                return DrawableIds.appTypeDrawable1;
            case 2:
                return DrawableIds.appTypeDrawable2;
            case 3:
                return DrawableIds.appTypeDrawable3;
            case 4:
                return DrawableIds.appTypeDrawable4;
            case 5:
                return DrawableIds.appTypeDrawable5;
            case 6:
                return DrawableIds.appTypeDrawable6;
            case 7:
                return DrawableIds.appTypeDrawable7;
            default:
                // Any appType outside 1 to 7 falls back to the default drawable.
                return DrawableIds.appTypeDrawableDefault;
        }
    }

    public static int getOrientationLock(int orientation, int sampling_orientation_count) {
        int value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (sampling_orientation_count == 1) {
            // A count of 1 locks to portrait, ROTATION_0 or 270 to normal and the others reversed.
            // A count of 2 locks to landscape, ROTATION_0 or 90 to normal. Any other count stays
            // landscape.
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_270) {
                value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (sampling_orientation_count == 2) {
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_90) {
                value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
        return value;
    }

    public static StateListDrawable createPressedDrawable(int normalColor) {
        int pressedColor = ContextCompat.getColor(DRApp.appContext(), ColorIds2.pressedColor);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state is added before the empty state set, since a StateListDrawable uses
        // the first matching entry and the empty set matches every state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return stateListDrawable;
    }

    public static StateListDrawable createStateDrawable(int normalColor, boolean light) {
        Resources r = DRApp.appContext().getResources();
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (light) {
            Drawable image3 = ResourcesCompat.getDrawable(r, DrawableIds.pressedLightBackground, null);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, image3);
        } else {
            Drawable image3 = ResourcesCompat.getDrawable(r, DrawableIds.pressedDarkBackground, null);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, image3);
        }
        stateListDrawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return stateListDrawable;
    }

    public static ShapeDrawable createCornerDrawable(String location, int bkgnColor) {
        float[] outerR = null;
        if (location.equals("tl")) {
            // RoundRectShape takes four x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left; "tl" rounds only the bottom-right corner with radius 10.
            outerR = new float[]{0, 0, 0, 0, 10, 10, 0, 0};
        } else if (location.equals("tc")) {
            outerR = new float[]{0, 0, 0, 0, 10, 10, 10, 10};
        } else if (location.equals("tr")) {
            outerR = new float[]{0, 0, 0, 0, 0, 0, 10, 10};
        } else if (location.equals("bl")) {
            outerR = new float[]{0, 0, 10, 10, 0, 0, 0, 0};
        } else if (location.equals("bc")) {
            outerR = new float[]{10, 10, 10, 10, 0, 0, 0, 0};
        } else if (location.equals("br")) {
            outerR = new float[]{10, 10, 0, 0, 0, 0, 0, 0};
        }
        // An unknown location leaves outerR null, which gives a rectangle with square corners.
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
        shapeDrawable.getPaint().setColor(bkgnColor);
        return shapeDrawable;
    }


    public static int orientationFromName(String name) {
        // Names other than "land_rev", "port" and "port_rev" give normal landscape.
        int ret = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (name.equals("land_rev")) {
            ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (name.equals("port")) {
            ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (name.equals("port_rev")) {
            ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        return ret;
    }

    public static int alphaFromPercent(int percent2) {
        // The percentage becomes transparency of black: 100 gives alpha 0, 0 gives 255, and 50
        // gives 255 - ceil(127.5) = 127.
        return Color.argb(255 - (int) Math.ceil((percent2 * 255.0) / 100.0), 0, 0, 0);
    }

    public static void showCenteredToast(final Context activity, int resourceId) {
        Toast toast = Toast.makeText(activity, resourceId, Toast.LENGTH_LONG);
        if (toast == null) {
            return;
        }
        // In debug mode the toast keeps its default position.
        if (!DRApp.backgroundMode) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static void postToHandler(Handler handler, int what, Object obj) {
        if (DRApp.backgroundMode) {
            DRApp.returnToMain("android.intent.action.MAIN");
        }
        Thread mainThread = Voyager.mainThread;
        // Messages are only sent while the main thread recorded in Voyager is alive; otherwise
        // they are dropped silently.
        if (mainThread != null && mainThread.isAlive() && handler != null) {
            if (obj != null) {
                handler.sendMessage(handler.obtainMessage(what, obj));
            } else {
                handler.sendMessage(handler.obtainMessage(what));
            }
        }
    }
}
