/*
 * Tests the launcher activity under Robolectric. launch builds NoNativeActivity and advances the
 * main looper past the splash. Afterwards either the privacy dialog is on screen, or
 * UnityPlayerActivity has been started and the launcher is finishing. Agreeing is remembered
 * across launches within a test, and a cloud token set on UnityPlayerActivity skips the dialog.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.zenvodor.sdk.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

/** The Unity launcher: splash, then the privacy dialog or straight to the game. */
@RunWith(RobolectricTestRunner.class)
public class NoNativeActivityTest {

    @After
    public void tearDown() {
        // The cloud token is static; clearing it keeps it from skipping the dialog in later tests.
        UnityPlayerActivity.setCloudPlatformGameToken(null);
        TestSupport.resetSingletons();
    }

    /**
     * Starts the launcher and lets the splash sequence (notice image, 3.5 s) run to its end.
     * Robolectric steps view animations frame by frame on the main looper.
     */
    private static NoNativeActivity launch() {
        NoNativeActivity activity = Robolectric.buildActivity(NoNativeActivity.class).setup().get();
        // Five seconds covers the 3.5 s splash with room to spare; a shorter idle would find
        // neither the dialog nor a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    private static void assertGameStarted(NoNativeActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees a later one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Concatenates the strings for the given resource ids in order, for example text1 then
     * privacy1, to build the expected dialog text.
     */
    private static String str(NoNativeActivity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(activity.getString(id));
        }
        return text.toString();
    }

    @Test
    public void firstLaunchShowsPrivacyTextWithFiveLinksThatOpenTheirUrls() {
        NoNativeActivity activity = launch();
        TextView content = activity.findViewById(R.id.tv_content);
        assertNotNull("privacy dialog shown", content);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Spanned text = (Spanned) content.getText();
        // The dialog text is these eight strings in this order, followed by four spaces.
        assertEquals(str(activity, R.string.privacy_view_text1, R.string.privacy_view_privacy1,
                R.string.privacy_view_and, R.string.privacy_view_privacy2, R.string.privacy_view_text2,
                R.string.privacy_view_privacy3, R.string.privacy_view_privacy4,
                R.string.privacy_view_privacy5) + "    ", text.toString());

        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans does not order the spans by position, so the links are sorted by start offset
        // to line up with labels and urls by index.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        int[] labels = {R.string.privacy_view_privacy1, R.string.privacy_view_privacy2,
                R.string.privacy_view_privacy3, R.string.privacy_view_privacy4, R.string.privacy_view_privacy5};
        // The first two targets come from string resources; the other three are fixed in the test.
        String[] urls = {activity.getString(R.string.url_service), activity.getString(R.string.url_private),
                "https://privacy.example/listofthirdparty.html", "https://privacy.example/personInfo.html",
                "https://privacy.example/ertong.html"};
        assertEquals(5, links.length);
        for (int i = 0; i < links.length; i++) {
            assertEquals(activity.getString(labels[i]), text.subSequence(
                    text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(content);
            // Each click must start one VIEW intent; popping it here keeps the next iteration from
            // seeing it.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(urls[i]), view.getData());
        }
        // Opening a link starts a viewer but leaves the launcher alive, unlike agreeing.
        assertTrue("a link keeps the dialog open", !activity.isFinishing());
    }

    @Test
    public void agreeStartsTheGameAndTheNextLaunchSkipsTheDialog() {
        NoNativeActivity first = launch();
        first.findViewById(R.id.btn_agree).performClick();
        assertGameStarted(first);

        // The agreement from the first launch is still stored, so the second launch goes straight
        // to the game.
        NoNativeActivity second = launch();
        assertNull("no dialog once agreed", second.findViewById(R.id.tv_content));
        assertGameStarted(second);
    }

    @Test
    public void cloudTokenSkipsTheDialog() {
        UnityPlayerActivity.setCloudPlatformGameToken("cloud-token");
        NoNativeActivity activity = launch();
        assertNull(activity.findViewById(R.id.tv_content));
        assertGameStarted(activity);
    }
}
