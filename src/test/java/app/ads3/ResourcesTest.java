package app.ads3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.taldevio.v.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** CaptureController builds the file extension and the logged codec name from these arrays. */
    @Test
    public void formatAndCodecLabelsFollowTheRecorderConstants() {
        assertEquals("mp4", AppUtils.lookupLabel("2", LabelCodes.formatKeys, LabelCodes.formatValues));
        assertEquals("3gp", AppUtils.lookupLabel("1", LabelCodes.formatKeys, LabelCodes.formatValues));
        assertEquals("H.264", AppUtils.lookupLabel("2", LabelCodes.codecKeys, LabelCodes.codecValues));
    }

    /** Every layout a screen sets or inflates builds, with the widget and fragment classes it names. */
    @Test
    public void everyLayoutInflates() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        int[] layouts = {ButtonLayouts.layoutIntro, ButtonLayouts.cameraSelectLayout, ButtonLayouts.layoutDisplayMsg,
                ButtonLayouts.layoutFileInfo, ButtonLayouts.plainLayout, ButtonLayouts.mapLayout,
                ButtonLayouts.bookingConfirmLayout, ButtonLayouts.tripDetailsLayout, Layouts.activityFilesLayout,
                Layouts.dialogEditLayout, Layouts.childItemLayout, Layouts.groupItemLayout, R.layout.main,
                R.layout.photo_view, R.layout.photo_view_nomap, R.layout.bckgr_btn_small, R.layout.bckgr_btn_large,
                R.layout.countdown, R.layout.contacts_list, R.layout.list_contact};
        for (int id : layouts) {
            View v = activity.getLayoutInflater().inflate(id, parent, false);
            assertNotNull(activity.getResources().getResourceEntryName(id), v);
        }
    }
}
