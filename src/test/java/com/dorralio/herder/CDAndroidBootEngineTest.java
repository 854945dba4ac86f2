/*
 * Robolectric tests that launch CDAndroidBoot in an 800dp by 480dp landscape configuration and
 * check the native calls it makes, as read back by name and argument list from
 * ShadowCDAndroidNativeCalls. The @Before step clears that record and then builds the activity
 * through setup, so every test starts from a resumed activity. The tests cover EGL setup and
 * teardown against the surface orientation, lifecycle calls made from another thread, activity
 * results, touch and key translation including dead keys, and reading a packaged asset through its
 * file descriptor.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorralio.host.ShadowCDAndroidNativeCalls;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CDAndroidBootEngineTest {
    private CDAndroidBoot boot;

    @Before
    public void launch() {
        // The reset comes before the build, so the record holds only what setup and the test
        // itself produce.
        ShadowCDAndroidNativeCalls.reset();
        boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
    }

    /**
     * These are the argument lists of every initalizeEGLSuccessful report, under the native
     * method's name as it is spelled.
     */
    private List<List<Object>> eglReports() {
        return ShadowCDAndroidNativeCalls.calls("initalizeEGLSuccessful").stream().map(c -> c.args).toList();
    }

    /**
     * The getSwapCount method is found on mEGL's runtime class by reflection. The count shows
     * whether displayBackbuffer swapped.
     */
    private int swaps() throws Exception {
        return (Integer) boot.mEGL.getClass().getMethod("getSwapCount").invoke(boot.mEGL);
    }

    @Test
    public void initializeEGLPicksTheDeepestSmallestES2ConfigAndReportsTheRectangle() throws Exception {
        // The surface is landscape like the qualifiers, so initialization succeeds. Exactly one
        // report is expected: the 800 by 480 size followed by 0, 15, 800, 450.
        assertTrue(boot.initializeEGL());
        assertEquals(List.of(Arrays.asList(800, 480, 0, 15, 800, 450)), eglReports());
        int[] config = new int[1];
        // The chosen config is read back from the surface, and the test expects id 4 out of the
        // configs the EGL in use offers.
        boot.mEGL.eglQuerySurface(boot.mEGLDisplay, boot.mEGLSurface, EGL10.EGL_CONFIG_ID, config);
        assertEquals(4, config[0]);

        // With EGL up, displayBackbuffer swaps once, and a second initializeEGL returns false.
        // After deinitializeEGL, displayBackbuffer swaps no more, so the count ends one above its
        // start. A new initializeEGL after teardown succeeds.
        int before = swaps();
        boot.displayBackbuffer();
        assertFalse(boot.initializeEGL());
        boot.deinitializeEGL();
        boot.displayBackbuffer();
        assertEquals(before + 1, swaps());
        assertTrue(boot.initializeEGL());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port")
    public void initializeEGLRefusesAPortraitSurfaceUnlessTheGameIsPortrait() {
        // A portrait surface is refused while the game is not portrait-only, and no display or
        // surface is kept.
        assertFalse(boot.initializeEGL());
        assertSame(EGL10.EGL_NO_DISPLAY, boot.mEGLDisplay);
        assertSame(EGL10.EGL_NO_SURFACE, boot.mEGLSurface);

        // Once the game is portrait-only the same surface is accepted. Each pair in the report is
        // swapped against the landscape case: 480, 800, then 15, 0, then 450, 800.
        boot.gameIsPortraitOnly();
        assertTrue(boot.initializeEGL());
        assertEquals(List.of(Arrays.asList(480, 800, 15, 0, 450, 800)), eglReports());
    }

    @Test
    public void initializeEGLRefusesALandscapeSurfaceForAPortraitGame() {
        // This is the converse case: the default landscape surface is refused for a portrait-only
        // game, no context is created and nothing is reported.
        boot.gameIsPortraitOnly();
        assertFalse(boot.initializeEGL());
        assertSame(EGL10.EGL_NO_CONTEXT, boot.mEGLContext);
        assertTrue(eglReports().isEmpty());
    }

    @Test
    public void activateStateCallsTheEngineOnTheUiThread() throws Exception {
        Activity other = Robolectric.buildActivity(Activity.class).get();
        // States 1 to 6 are activated from a thread that is not the UI thread. The engine calls
        // are posted to the main looper, so none has arrived when the thread ends.
        Thread engine = new Thread(() -> {
            for (int state = 1; state <= 6; state++) {
                boot.activateState(other, state);
            }
        });
        engine.start();
        engine.join();
        assertTrue(ShadowCDAndroidNativeCalls.calls("onStart").isEmpty());
        // Draining the main looper delivers them in order. State 1 gives onCreate with the
        // activity and null, 2 gives onStart with the activity, and 3 to 6 give onResume, onPause,
        // onStop and onDestroy with no arguments.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onCreate[" + other + ", null], onStart[" + other + "], onResume[], onPause[], onStop[], onDestroy[]]",
                ShadowCDAndroidNativeCalls.calls().stream().filter(c -> c.name.startsWith("on")).toList().toString());
    }

    @Test
    public void onActivityResultReportsTheLastActivatedActivity() {
        // Before any activateState, results are reported for the boot activity itself. After
        // another activity is activated, results name that one.
        boot.onActivityResult(1, 2, null);
        Activity other = Robolectric.buildActivity(Activity.class).get();
        boot.activateState(other, 3);
        boot.onActivityResult(3, 4, null);
        assertEquals(List.of(Arrays.asList(boot, 1, 2, null), Arrays.asList(other, 3, 4, null)),
                ShadowCDAndroidNativeCalls.calls("onActivityResult").stream().map(c -> c.args).toList());
    }

    /**
     * This builds a two-pointer event with ids 3 and 7 at (10, 20) and (11, 21) at time 100. It
     * then appends a batched sample at time 150 with both x values moved by 100.
     */
    private static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int p = 0; p < 2; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = 3 + 4 * p;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = 10 + p;
            coords[p].y = 20 + p;
        }
        MotionEvent event = MotionEvent.obtain(100, 100, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        for (int p = 0; p < 2; p++) {
            coords[p].x += 100;
        }
        event.addBatch(150, coords, 0);
        return event;
    }

    @Test
    public void touchSendsEachPointerOfEachSampleWithTheChangedPointer() {
        // This is a pointer-down with pointer index 1 in the action's index bits, so the changed
        // pointer is the one with id 7.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The result is false while the engine does not consume touches. There is one call per
        // pointer per sample, with the historical sample at 100 before the current one at 150.
        // Each call carries the pointer index, the pointer count, the action, the pointer's id,
        // the changed pointer's id 7, the coordinates and the sample time.
        assertFalse(boot.onTouchEvent(twoPointers(action)));
        assertEquals(List.of(
                Arrays.asList(0, 2, action, 3, 7, 10f, 20f, 100L, true, 0, 1),
                Arrays.asList(1, 2, action, 7, 7, 11f, 21f, 100L, true, 0, 1),
                Arrays.asList(0, 2, action, 3, 7, 110f, 20f, 150L, false, 0, 0),
                Arrays.asList(1, 2, action, 7, 7, 111f, 21f, 150L, false, 0, 0)),
                ShadowCDAndroidNativeCalls.calls("onTouchEvent").stream().map(c -> c.args).toList());

        ShadowCDAndroidNativeCalls.reset();
        // With the engine consuming touches, onTouchEvent returns true. A move has no changed
        // pointer, so that argument is -1.
        ShadowCDAndroidNativeCalls.consumeTouches = true;
        assertTrue(boot.onTouchEvent(twoPointers(MotionEvent.ACTION_MOVE)));
        assertEquals(-1, ShadowCDAndroidNativeCalls.calls("onTouchEvent").get(0).args.get(4));
    }

    @Test
    public void keysGoToTheEngineFirstAndToAndroidOnlyWhenNotConsumed() {
        // The event has down time 5, event time 6 and shift held. The engine gets 0 as the first
        // argument for a down, the shifted character 'A', and the event time 6 last.
        KeyEvent down = new KeyEvent(5, 6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON);
        boot.onKeyDown(KeyEvent.KEYCODE_A, down);
        assertEquals(Arrays.asList(0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON, 0, 0, (int) 'A', null, 6L),
                ShadowCDAndroidNativeCalls.calls("onKeyEvent").get(0).args);

        // While the engine consumes keys, back down and up return true and the activity keeps
        // running. Once they are not consumed, the same pair finishes it. The engine sees all
        // four, downs as 0 and ups as 1.
        ShadowCDAndroidNativeCalls.consumeKeys = true;
        assertTrue(boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(boot.isFinishing());

        ShadowCDAndroidNativeCalls.consumeKeys = false;
        boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        boot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(boot.isFinishing());
        assertEquals(List.of(0, 1, 0, 1), ShadowCDAndroidNativeCalls.calls("onKeyEvent").stream().skip(1).map(c -> c.args.get(0)).toList());
    }

    /**
     * getUnicodeChar always returns the given value, so a test can feed a combining accent without
     * a key map that yields one.
     */
    private static KeyEvent typed(int action, int keyCode, int unicodeChar) {
        return new KeyEvent(action, keyCode) {
            @Override
            public int getUnicodeChar() {
                return unicodeChar;
            }
        };
    }

    @Test
    public void aDeadKeyAccentsOnlyTheNextKey() {
        // This is the acute accent flagged with COMBINING_ACCENT, the way a dead key reports it.
        int accent = KeyCharacterMap.COMBINING_ACCENT | '\u00b4';
        // Both accent events are consumed and never reach the engine. The next key e becomes é,
        // and the accent is then used up, so a and 7 pass plain. Only three key events are
        // recorded, with the character in argument 7.
        assertTrue(boot.onKeyDown(KeyEvent.KEYCODE_APOSTROPHE, typed(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE, accent)));
        assertTrue(boot.onKeyUp(KeyEvent.KEYCODE_APOSTROPHE, typed(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APOSTROPHE, accent)));
        boot.onKeyDown(KeyEvent.KEYCODE_E, typed(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E, 'e'));
        boot.onKeyDown(KeyEvent.KEYCODE_A, typed(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 'a'));
        boot.onKeyDown(KeyEvent.KEYCODE_7, typed(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7, '7'));
        assertEquals(List.of((int) '\u00e9', (int) 'a', (int) '7'),
                ShadowCDAndroidNativeCalls.calls("onKeyEvent").stream().map(c -> c.args.get(7)).toList());
    }

    @Test
    public void multipleAndLongPressReachTheEngineWithTheirKind() {
        // A multiple event that carries characters and a repeated key both arrive as kind 2, the
        // first with its string in argument 8 and the second with none. A long press arrives as
        // kind 3.
        boot.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 1, new KeyEvent(7, "héllo", 0, 0));
        boot.onKeyMultiple(KeyEvent.KEYCODE_A, 3, new KeyEvent(7, 8, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
        boot.onKeyLongPress(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("[[2, héllo], [2, null], [3, null]]", ShadowCDAndroidNativeCalls.calls("onKeyEvent").stream()
                .map(c -> List.of(c.args.get(0), String.valueOf(c.args.get(8)))).toList().toString());
    }

    @Test
    public void assetOpenLocatesTheStoredAssetInsideThePackage() throws Exception {
        // The descriptor points into the package file. Reading its length from the start offset
        // through the file descriptor must give the source asset's bytes.
        AssetFileDescriptor asset = boot.assetOpen("zdata");
        byte[] shipped = Files.readAllBytes(Paths.get("src/main/assets/zdata"));
        assertEquals(shipped.length, boot.assetGetLength(asset));
        ByteBuffer bytes = ByteBuffer.allocate(shipped.length);
        new FileInputStream(boot.assetGetFileDescriptor(asset)).getChannel().read(bytes, boot.assetGetStartOffset(asset));
        assertArrayEquals(shipped, bytes.array());
        // The stored bytes start with the PK signature of a zip archive.
        assertEquals("PK", new String(bytes.array(), 0, 2));

        // Closing invalidates the descriptor. A name with no asset returns null.
        boot.assetClose(asset);
        assertFalse(asset.getFileDescriptor().valid());
        assertNull(boot.assetOpen("missing"));
    }
}
