package app.ads3;

import com.taldevio.v.R;

/** Images of the player, the camera choice and the upload notification, and the app type styles. */
public final class DrawableIds {
    public static final int appTypeDrawable1 = R.style.AppType1;
    public static final int appTypeDrawable2 = R.style.AppType2;
    public static final int appTypeDrawable3 = R.style.AppType3;
    public static final int appTypeDrawable4 = R.style.AppType4;
    public static final int appTypeDrawable5 = R.style.AppType5;
    public static final int appTypeDrawable6 = R.style.AppType6;
    public static final int appTypeDrawable7 = R.style.AppType7;
    public static final int appTypeDrawableDefault = R.style.AppTypeDefault;
    public static final int arrowLeft = R.drawable.arrow_left;
    public static final int arrowLeftPressed = R.drawable.arrow_left_pressed;
    public static final int arrowNone = R.drawable.arrow_none;
    public static final int arrowRight = R.drawable.arrow_right;
    public static final int arrowRightPressed = R.drawable.arrow_right_pressed;
    public static final int bookmarkOff = R.drawable.bookmark_off;
    public static final int bookmarkOn = R.drawable.bookmark_on;
    public static final int cameraBack = R.drawable.camera_back;
    public static final int cameraBackSelected = R.drawable.camera_back_selected;
    public static final int cameraFront = R.drawable.camera_front;
    public static final int cameraFrontSelected = R.drawable.camera_front_selected;
    public static final int dialogIcon = R.drawable.dialog_icon;
    public static final int doneIcon = R.drawable.done_icon;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int mapMarker = R.drawable.map_marker;
    public static final int pauseIcon = R.drawable.pause_icon;
    public static final int pressedDarkBackground = R.drawable.pressed_dark_background;
    public static final int pressedLightBackground = R.drawable.pressed_light_background;
    public static final int savedIcon = R.drawable.saved_icon;
    public static final int stopIcon = R.drawable.stop_icon;
    public static final int unsavedIcon = R.drawable.unsaved_icon;
    public static final int uploadDone = R.drawable.upload_done;
    public static final int uploadError = R.drawable.upload_error;
    public static final int uploadIcon = R.drawable.upload_icon;
    public static final int uploadIdle = R.drawable.upload_idle;
    public static final int uploadPending = R.drawable.upload_pending;
}
