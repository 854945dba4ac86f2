/*
 * Robolectric tests of how CDAndroidBoot passes activity, window, surface and memory events to the
 * engine's lifeCycleEvent call, along with its launch-time window setup, audio start and stop,
 * tick loop and first-run data extraction. The events travel through a dispatcher thread whose
 * looper events() drains before it reads the record. Ticks are filtered out so the expected lists
 * stay fixed. Each test starts from an empty record and builds its own activity.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorralio.host.ShadowCDAndroidNativeCalls;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CDAndroidBootTest {

    /** The lifecycle events that reached the engine once the dispatcher is idle, ticks left out. */
    static List<List<Object>> events(CDAndroidBoot boot) {
        // Idling the dispatcher's looper first records any event still queued on it.
        shadowOf(boot.mLifeCycleDispatcherThread.getLooper()).idle();
        List<List<Object>> events = new ArrayList<>();
        for (ShadowCDAndroidNativeCalls.Call call : ShadowCDAndroidNativeCalls.calls("lifeCycleEvent")) {
            // Id 11 is a tick, which can arrive at any moment, so ticks are skipped to keep the
            // lists exact.
            if (!call.args.get(0).equals(11)) {
                events.add(call.args);
            }
        }
        return events;
    }

    /** The deliver calls that reached the engine once the main looper is idle; forgets all calls. */
    static String delivered() {
        // The main looper is idled so posted deliveries run, then the record is reset so the next
        // call sees only newer deliveries.
        shadowOf(Looper.getMainLooper()).idle();
        String calls = ShadowCDAndroidNativeCalls.calls().stream().filter(c -> c.name.startsWith("deliver")).toList().toString();
        ShadowCDAndroidNativeCalls.reset();
        return calls;
    }

    /**
     * This is the expected argument list of one lifeCycleEvent: id, activity, a null slot, three
     * integers and a trailing 0.
     */
    static List<Object> event(int id, Object activity, int arg3, int arg4, int arg5) {
        return Arrays.asList(id, activity, null, arg3, arg4, arg5, 0);
    }

    /**
     * These are the messages logged under the FMOD tag, which the tests expect when the audio
     * device starts and stops.
     */
    static List<String> fmodLog() {
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("FMOD").forEach(item -> log.add(item.msg));
        return log;
    }

    @Before
    public void resetEngine() {
        ShadowCDAndroidNativeCalls.reset();
    }

    @Test
    public void launchAndLifecycleReachTheEngineInOrder() {
        ActivityController<CDAndroidBoot> controller = Robolectric.buildActivity(CDAndroidBoot.class).create().start().resume();
        CDAndroidBoot boot = controller.get();
        // Create, start and resume give events 1, 2 and 3, and only the first names the activity.
        // The audio device is logged as started.
        assertEquals(List.of(event(1, boot, 0, 0, 0), event(2, null, 0, 0, 0), event(3, null, 0, 0, 0)), events(boot));
        assertEquals(List.of("audio device started"), fmodLog());
        // The boot's view is the content frame's first child. The window is fullscreen with no
        // action bar, and the volume keys act on the music stream.
        assertEquals(boot.mView, ((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue((boot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(boot.getActionBar());
        assertEquals(AudioManager.STREAM_MUSIC, boot.getVolumeControlStream());

        Intent intent = new Intent("again");
        // A new intent replaces the one getIntent returns and adds no event, since pause and stop
        // land right after the first three.
        controller.newIntent(intent);
        assertEquals(intent, boot.getIntent());

        controller.pause().stop();
        // Pause and stop add events 4 and 5, and the audio device is logged as stopped.
        assertEquals(List.of(4, 5), events(boot).subList(3, 5).stream().map(e -> e.get(0)).toList());
        assertEquals(List.of("audio device started", "audio device stopped"), fmodLog());
    }

    @Test
    public void focusAndLowMemoryReachTheEngine() {
        CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        // The reset follows setup, so only the focus and memory events show. Gaining and losing
        // focus share id 15, with 1 or 0 as the first integer. Low memory is 16.
        ShadowCDAndroidNativeCalls.reset();
        boot.onWindowFocusChanged(true);
        boot.onWindowFocusChanged(false);
        boot.onLowMemory();
        assertEquals(List.of(event(15, null, 1, 0, 0), event(15, null, 0, 0, 0), event(16, null, 0, 0, 0)), events(boot));
    }

    @Test
    public void surfaceEventsReachTheEngineAndDestroyClearsTheView() {
        CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        ShadowCDAndroidNativeCalls.reset();
        // The surface callbacks are driven by hand through the holder Robolectric gives the view.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(boot.mView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 800, 480);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Created, changed with format and size, and destroyed give 12, 13 and 14. Destroying the
        // surface also drops mView to null.
        assertEquals(List.of(event(12, null, 0, 0, 0), event(13, null, PixelFormat.RGB_565, 800, 480), event(14, null, 0, 0, 0)), events(boot));
        assertNull(boot.mView);
    }

    @Test
    public void tickRunsUntilTurnedOffAndReturnsThePreviousState() throws Exception {
        CDAndroidBoot boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        // setLifeCycleTick returns the previous setting, so turning it on twice gives false and
        // then true.
        assertEquals(false, boot.setLifeCycleTick(true));
        assertEquals(true, boot.setLifeCycleTick(true));
        // Ticks run on another thread, so the test polls the record until three have arrived.
        while (ShadowCDAndroidNativeCalls.calls("lifeCycleEvent").stream().filter(c -> c.args.get(0).equals(11)).count() < 3) {
            Thread.sleep(1);
        }
        assertEquals(true, boot.setLifeCycleTick(false));
        assertEquals(false, boot.setLifeCycleTick(false));
        // With ticks off, the test drains and counts, waits, then drains again. An unchanged count
        // shows that no tick ran in between.
        events(boot);
        int ticks = ShadowCDAndroidNativeCalls.calls().size();
        Thread.sleep(50);
        events(boot);
        assertEquals(ticks, ShadowCDAndroidNativeCalls.calls().size());
    }

    @Test
    public void createExtractsZdataAndLeavesExistingFiles() throws Exception {
        // The folder is where create extracts zdata. The file is deleted before the folder,
        // because File.delete removes only an empty directory, so the first create finds nothing
        // there.
        File folder = new File("/data/data/com.dorralio.herder/herderdata");
        File readme = new File(folder, "readme.txt");
        readme.delete();
        folder.delete();
        try {
            events(Robolectric.buildActivity(CDAndroidBoot.class).create().get());
            assertEquals("Placeholder for the game data.\n", Files.readString(readme.toPath()));
            // The extracted file is overwritten and the activity created again, to check that
            // extraction leaves an existing file as it is.
            Files.writeString(readme.toPath(), "kept");
            events(Robolectric.buildActivity(CDAndroidBoot.class).create().get());
            assertEquals("kept", Files.readString(readme.toPath()));
        } finally {
            readme.delete();
            folder.delete();
        }
    }
}
