/*
 * A deprecated FrameLayout that only records the media content and image scale type given to it;
 * nothing here reads them back or draws with them.
 */
package nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ads.MediaContent;

@Deprecated
public class MediaView extends FrameLayout {

    private MediaContent mediaContent;

    private ImageView.ScaleType imageScaleType;

    public MediaView(Context context) {
        super(context);
    }

    public void setImageScaleType(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }
}
