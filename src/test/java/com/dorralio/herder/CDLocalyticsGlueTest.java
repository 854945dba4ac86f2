/*
 * Tests CDLocalyticsGlue by reading what it logs under the "Localytics" tag. Each "key: ..." line
 * stands for one recorded action of the session opened with that key.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CDLocalyticsGlueTest {

    private static List<String> uploaded() {
        List<String> items = ShadowLog.getLogsForTag("Localytics").stream().map(item -> item.msg).toList();
        // Clearing the log makes each call return only the lines logged since the previous call.
        ShadowLog.clear();
        return items;
    }

    @Test
    public void sessionRecordsEventsScreensAndMapsAndUploadsOnPause() {
        CDLocalyticsGlue glue = new CDLocalyticsGlue();
        glue.onCreate(Robolectric.buildActivity(Activity.class).get(), null);
        glue.onResume();
        glue.mapPut("early", "1");
        glue.tagEvent("ignored");
        glue.tagEventWithMapAndProperties("ignored");
        glue.onPause();
        // Before startSession nothing is logged, not even map puts, events or the pause.
        assertEquals(List.of(), uploaded());

        glue.startSession("key");
        assertEquals(List.of("key: open"), uploaded());
        glue.tagEvent("start");
        glue.tagScreen("menu");
        glue.mapPut("early", "1");
        // Although "early" was put before newMap, this event logs attributes=null. After newMap
        // and a put, it logs {level=3}. That attribute map is still attached to the later event
        // together with the properties map.
        glue.tagEventWithMap("level");
        glue.newMap();
        glue.mapPut("level", "3");
        glue.tagEventWithMap("level");
        glue.newPropertiesMap();
        glue.mapPropertiesPut("paid", "yes");
        glue.tagEventWithMapAndProperties("bought");
        glue.onPause();
        // An event tagged while paused is not logged. Resuming and pausing again log a fresh open
        // and close.
        glue.tagEvent("while closed");
        glue.onResume();
        glue.onPause();
        assertEquals(List.of(
                "key: event start attributes=null properties=null",
                "key: screen menu",
                "key: event level attributes=null properties=null",
                "key: event level attributes={level=3} properties=null",
                "key: event bought attributes={level=3} properties={paid=yes}",
                "key: close",
                "key: open",
                "key: close"), uploaded());
    }
}
