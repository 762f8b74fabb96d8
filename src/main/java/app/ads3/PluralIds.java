package app.ads3;

import com.taldevio.v.R;

/** Quantity strings of the file browser. */
public final class PluralIds {
    public static final int filesPlural = R.plurals.files;
    public static final int photosPlural = R.plurals.photos;
    public static final int videosPlural = R.plurals.videos;
}
