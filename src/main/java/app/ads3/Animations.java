package app.ads3;

import com.taldevio.v.R;

/** Screen transition animations. */
public final class Animations {
    public static final int backEnterAnimation = R.anim.back_enter;
    public static final int backExitAnimation = R.anim.back_exit;
    public static final int enterAnimation = R.anim.enter;
    public static final int exitAnimation = R.anim.exit;
}
