/*
 * Robolectric tests of CDPlayHavenGlue on a CDAndroidBoot activity. For an event, checkForEvent
 * first starts a preload and returns false. Once the main looper has idled, a second call with
 * false sends the content and returns true. Display, dismissal and failure are delivered as type
 * 27 strings. The system clock is advanced to test how long the glue waits for a display, and
 * session registration is read from the "PlayHaven" log.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.dorralio.host.ShadowCDAndroidNativeCalls;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CDPlayHavenGlueTest {
    private CDAndroidBoot boot;
    private CDPlayHavenGlue glue;

    @Before
    public void create() {
        ShadowCDAndroidNativeCalls.reset();
        boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        glue = new CDPlayHavenGlue();
        glue.onCreate(boot, null);
        // Non-empty credentials; the failure test shows that an empty pair makes the request fail.
        glue.initGlue("token", "secret");
    }

    /** Preloads the event's content and sends it; true when the send was made. */
    private boolean preloadAndSend(String event) {
        // The first call only starts the preload; idling lets it finish before the second call.
        assertFalse(glue.checkForEvent(event, false));
        shadowOf(Looper.getMainLooper()).idle();
        return glue.checkForEvent(event, false);
    }

    @Test
    public void contentIsPreloadedThenShownAndDismissed() {
        // With the second argument true, neither call sends, even after the preload has had time
        // to finish.
        assertFalse(glue.checkForEvent("menu", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(glue.checkForEvent("menu", true));

        assertTrue(preloadAndSend("menu"));
        assertEquals("[deliverString[27, didDisplayContent]]", CDAndroidBootTest.delivered());
        assertTrue(glue.isShowingAd());
        // While content is showing, a further check for the same event returns false.
        assertFalse(glue.checkForEvent("menu", false));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("[deliverString[27, didDismissContent]]", CDAndroidBootTest.delivered());
        assertFalse(glue.isShowingAd());
    }

    @Test
    public void glueGivesUpAfterSixtySecondsWithoutADisplay() {
        assertTrue(preloadAndSend("level"));
        // At 59 seconds the glue still reports an ad as showing. Another 2 seconds, 61 in all,
        // pass its 60-second limit, and it gives up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertFalse(glue.checkForEvent("level", false));
        assertTrue(glue.isShowingAd());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(glue.checkForEvent("level", false));
        assertFalse(glue.isShowingAd());
        CDAndroidBootTest.delivered();
        // After giving up, sends fail for this glue until onCreate is called on it again.
        assertFalse(preloadAndSend("level"));

        glue.onCreate(boot, null);
        assertTrue(preloadAndSend("level"));
    }

    @Test
    public void aFailedRequestIsReportedAndDoesNotBlockTheNextEvent() {
        // Empty credentials make the request fail: didFail is delivered and no ad is marked as
        // showing.
        glue.initGlue("", "");
        assertFalse(glue.checkForEvent("store", false));
        assertEquals("[deliverString[27, didFail]]", CDAndroidBootTest.delivered());
        assertFalse(glue.isShowingAd());

        glue.initGlue("token", "secret");
        assertTrue(preloadAndSend("shop"));
    }

    @Test
    public void sessionIsRegisteredWhileResumed() {
        glue.onResume();
        glue.onPause();
        List<String> log = ShadowLog.getLogsForTag("PlayHaven").stream().map(item -> item.msg).toList();
        // The registration line is matched exactly, while the unregistration line is matched only
        // by its prefix.
        assertTrue(log.toString(), log.contains("session registered for " + boot)
                && log.stream().anyMatch(line -> line.startsWith("session unregistered for " + boot)));
    }
}
