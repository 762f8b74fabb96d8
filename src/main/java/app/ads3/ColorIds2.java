package app.ads3;

import com.taldevio.v.R;

/** Colours. */
public final class ColorIds2 {
    public static final int colorBackground = R.color.color_background;
    public static final int pressedColor = R.color.pressed_color;
}
