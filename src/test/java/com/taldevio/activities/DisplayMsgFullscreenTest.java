package com.taldevio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads3.ResourceIds;
import app.ads3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class DisplayMsgFullscreenTest {

    private DisplayMsgFullscreen open(String id, String special) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayMsgFullscreen.class).putExtra("id", id)
                .putExtra("special_msg", special);
        return Robolectric.buildActivity(DisplayMsgFullscreen.class, intent).setup().get();
    }

    private String text(DisplayMsgFullscreen activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutIssuesSpecialAndOverlayAnswerEachShowTheirText() {
        DisplayMsgFullscreen about = open("about", null);
        assertTrue(text(about, StringIds.msgTitle).startsWith(about.getString(ResourceIds.aboutTitle)));
        assertTrue(text(about, StringIds.msgText).contains("https://dashcam.example/voyager"));
        about.findViewById(StringIds.rateButton).performClick();
        assertEquals("market://details?id=" + about.getPackageName(),
                shadowOf(about).getNextStartedActivity().getDataString());

        DisplayMsgFullscreen issues = open("issues", null);
        assertEquals(issues.getString(ResourceIds.issuesTitle), text(issues, StringIds.msgTitle));
        assertTrue(text(issues, StringIds.msgText).contains("https://dashcam.example/voyager/faq"));
        assertEquals(View.VISIBLE, issues.findViewById(StringIds.msgSupportInfo).getVisibility());

        DisplayMsgFullscreen special = open("special", "Server says hello");
        assertEquals(special.getString(ResourceIds.specialMsgTitle), text(special, StringIds.msgTitle));
        assertEquals("Server says hello", text(special, StringIds.msgText));

        DisplayMsgFullscreen answer = open("ovrl_answer", null);
        assertEquals(answer.getString(ResourceIds.ovrlQuestion), text(answer, StringIds.msgTitle));
        assertTrue(text(answer, StringIds.msgText).contains(answer.getString(ResourceIds.syncLabel)));
    }

}
