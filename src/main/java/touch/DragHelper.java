package touch;

import android.app.Activity;
import android.view.View;

/**
 * Puts a view that was dragged sideways by a swipe back where it rests, at once or animated.
 */
public class DragHelper {
    public static void resetDrag(Activity activity, final View view, final boolean animate) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animate) {
                    view.animate().translationX(0f);
                } else {
                    view.setTranslationX(0f);
                }
            }
        });
    }
}
