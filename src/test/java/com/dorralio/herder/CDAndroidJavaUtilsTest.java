/*
 * Robolectric tests of the CDAndroidBoot methods the engine calls for utilities: HTTP GET and POST
 * against a local HttpServer, system queries by index, the device id, storage and network flags,
 * the fatal error dialog, opening a web page, screen sleep, the soft keyboard and the
 * accelerometer. The boot posts results to the main looper, so await idles it while polling the
 * record. The server stores each request's headers, path and body in received and picks its status
 * from the path, a header and the method. It writes its body in two parts, and for /slow it holds
 * back the second part until the release latch opens.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dorralio.host.ShadowCDAndroidNativeCalls;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CDAndroidJavaUtilsTest {
    private CDAndroidBoot boot;
    private HttpServer server;
    /**
     * The server's threads write this map and the test reads it. Header names are stored
     * lower-cased, with only their first value.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * The latch holds the second part of a /slow response until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void launch() throws Exception {
        ShadowCDAndroidNativeCalls.reset();
        boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        // Port 0 binds any free loopback port, which the tests read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestHeaders().forEach((key, values) -> received.put(key.toLowerCase(Locale.ROOT), values.get(0)));
            received.put("path", exchange.getRequestURI().getPath());
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The status is 404 for the path /missing or any request with an X-Missing header, 201
            // for a POST, and 200 otherwise.
            int status = exchange.getRequestURI().getPath().equals("/missing") || exchange.getRequestHeaders().containsKey("X-Missing") ? 404 : "POST".equals(exchange.getRequestMethod()) ? 201 : 200;
            // A length of 0 makes HttpServer send a chunked body, so the body can be written in
            // parts.
            exchange.sendResponseHeaders(status, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("first part;".getBytes("UTF-8"));
                if (exchange.getRequestURI().getPath().equals("/slow")) {
                    // The flush sends the first part before blocking, so the client gets a chunk
                    // while the download is still open.
                    out.flush();
                    release.await();
                }
                out.write("second part".getBytes("UTF-8"));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opening the latch frees any handler still blocked on /slow before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * This polls up to 1000 times, 10 ms apart, for about ten seconds, idling the main looper each
     * round so posted deliveries run. It fails if the condition never becomes true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<List<Object>> httpResults() {
        return ShadowCDAndroidNativeCalls.calls("deliverHTTPResults").stream().map(c -> c.args).toList();
    }

    private void get(String file, String headers) throws InterruptedException {
        // This starts a GET with request id 42 against the test server.
        boot.getHTTPContent(42, "127.0.0.1", file, server.getAddress().getPort(), false, headers);
        // The GET counts as done once a setHTTPProcessInstance call with a null second value
        // appears. The cancel test shows that this is how the end of a transfer is reported.
        await(() -> !ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").isEmpty()
                && ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").stream().anyMatch(c -> c.args.get(1) == null));
    }

    @Test
    public void getDeliversTheBodyInChunksThenTheFinalCode() throws Exception {
        get("page", "X-Game: herder\nUser-Agent: Mine");
        List<List<Object>> results = httpResults();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Every delivery but the last is a body chunk with code 199, the reply's message and its
        // content type. Joined in order, their bytes must give the whole body, wherever the chunks
        // split.
        for (List<Object> chunk : results.subList(0, results.size() - 1)) {
            assertEquals(List.of(42L, 199, "OK", "text/plain"), List.of(chunk.get(0), chunk.get(2), chunk.get(3), chunk.get(4)));
            body.write((byte[]) chunk.get(1));
        }
        assertEquals("first part;second part", body.toString("UTF-8"));
        // The last delivery has no data and carries the real status.
        assertEquals("[42, null, 200, OK, text/plain]", results.get(results.size() - 1).toString());
        assertEquals(42L, ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").get(0).args.get(0));
        assertEquals("/page", received.get("path"));
        // Headers are passed as newline-separated "Name: value" lines. A User-Agent given there
        // replaces the default, and the boot adds its own charset, content type and transfer
        // encoding headers.
        assertEquals("herder", received.get("x-game"));
        assertEquals("Mine", received.get("user-agent"));
        assertEquals("UTF-8", received.get("accept-charset"));
        assertEquals("application/octet-stream", received.get("content-type"));
        assertEquals("binary", received.get("content-transfer-encoding"));
    }

    @Test
    public void getOfAMissingPageEndsWithNoDataAndItsStatus() throws Exception {
        get("/missing", "");
        // An error status gives one delivery with no data, even though the server sent a body.
        // With no headers given, the default user agent is sent.
        assertEquals("[[42, null, 404, Not Found, text/plain]]", httpResults().toString());
        assertEquals("DorraLio", received.get("user-agent"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        boot.getHTTPContent(7, "127.0.0.1", "slow", server.getAddress().getPort(), false, "");
        await(() -> !httpResults().isEmpty());
        // The instance to cancel is the second value of the first setHTTPProcessInstance call. The
        // latch opens only after the cancel, so the server can finish.
        boot.cancelHTTPProcess(ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").get(0).args.get(1), true);
        release.countDown();
        await(() -> httpResults().size() == 2);
        // A cancelled download ends with code 400, no data and the reply's message. The instance
        // for id 7 is then cleared to null.
        assertEquals("[7, null, 400, OK, text/plain]", httpResults().get(1).toString());
        assertEquals("[7, null]", ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").get(1).args.toString());
    }

    @Test
    public void postSendsTheBodyAndDeliversTheResponseInOneCall() throws Exception {
        // A POST sends the bytes as the request body and, unlike a GET, delivers the whole
        // response in one call with its status.
        boot.postHTTPContent(9, "127.0.0.1", server.getAddress().getPort(), false, "score=12".getBytes("UTF-8"), "X-Game: herder");
        await(() -> !httpResults().isEmpty());
        assertEquals("score=12", received.get("body"));
        assertEquals("herder", received.get("x-game"));
        List<Object> result = httpResults().get(0);
        assertArrayEquals("first part;second part".getBytes("UTF-8"), (byte[]) result.get(1));
        assertEquals(List.of(9L, 201, "Created", "text/plain"), List.of(result.get(0), result.get(2), result.get(3), result.get(4)));
        // A POST that gets 404 delivers no data.
        boot.postHTTPContent(10, "127.0.0.1", server.getAddress().getPort(), false, new byte[] {1}, "X-Missing: yes");
        await(() -> httpResults().size() == 2);
        assertEquals("[10, null, 404, Not Found, text/plain]", httpResults().get(1).toString());
    }

    @Test
    public void systemQueriesAnswerFromTheDeviceAndUnknownIndexesGiveDefaults() {
        DisplayMetrics metrics = boot.getResources().getDisplayMetrics();
        // The rotation is set so that index 1 differs from its default.
        shadowOf(boot.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Int indexes 1 to 6 give the rotation, 0, the content view's top, the decor view's top
        // padding, and the screen width and height in pixels.
        assertEquals(List.of(Surface.ROTATION_90, 0, boot.findViewById(android.R.id.content).getTop(),
                boot.getWindow().getDecorView().getPaddingTop(), metrics.widthPixels, metrics.heightPixels),
                List.of(boot.getSystemInt(1), boot.getSystemInt(2), boot.getSystemInt(3), boot.getSystemInt(4), boot.getSystemInt(5), boot.getSystemInt(6)));
        // Stats are registered for the download cache directory with 100 total, 50 free and 40
        // available blocks. For them, long index 1 is expected to be 36 times 4096.
        ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 100, 50, 40);
        assertEquals(36L * 4096, boot.getSystemLong(1));
        // String indexes 1 to 5 and 7 to 9 give the files directory, the external files directory,
        // the model, product and manufacturer, the language and country, and the fixed 1.0. Index
        // 6 is the device id, tested below.
        assertEquals(List.of(boot.getFilesDir().getAbsolutePath(), boot.getExternalFilesDir(null).getAbsolutePath(), Build.MODEL,
                Build.PRODUCT, Build.MANUFACTURER, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), "1.0"),
                List.of(boot.getSystemString(1), boot.getSystemString(2), boot.getSystemString(3), boot.getSystemString(4),
                        boot.getSystemString(5), boot.getSystemString(7), boot.getSystemString(8), boot.getSystemString(9)));
        assertEquals(metrics.xdpi, boot.getSystemFloat(1), 0);
        assertEquals(metrics.ydpi, boot.getSystemFloat(2), 0);
        // Unknown indexes give fixed defaults: -1 for int and long, the empty string, false and 0.
        assertEquals(List.of(-1, -1L, "", false, 0f),
                List.of(boot.getSystemInt(9), boot.getSystemLong(9), boot.getSystemString(99), boot.getSystemBool(9), boot.getSystemFloat(9)));
    }

    @Test
    public void deviceIdFallsBackToAUuidKeptInPreferences() {
        // For this ANDROID_ID value the boot returns a 36-character id instead, and a second boot
        // returns the same one, so that id outlives the instance. Any other ANDROID_ID is returned
        // as it is.
        Settings.Secure.putString(boot.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = boot.getSystemString(6);
        assertEquals(36, id.length());
        assertEquals(id, Robolectric.buildActivity(CDAndroidBoot.class).setup().get().getSystemString(6));
        Settings.Secure.putString(boot.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", boot.getSystemString(6));
    }

    @Test
    public void storageNetworkAndFinishingFlags() {
        // Storage mounted read-only makes bool 1 true and bool 2 false. Removed storage makes bool
        // 1 false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(List.of(true, false), List.of(boot.getSystemBool(1), boot.getSystemBool(2)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(boot.getSystemBool(1));

        ConnectivityManager cm = (ConnectivityManager) boot.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Bool 3 and isNetworkAvailable follow whether the active network is connected.
        // isUsingWiFi also needs that network to be Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(List.of(true, true), List.of(boot.getSystemBool(3), boot.isUsingWiFi()));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(List.of(true, false), List.of(boot.isNetworkAvailable(), boot.isUsingWiFi()));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(List.of(false, false), List.of(boot.isNetworkAvailable(), boot.isUsingWiFi()));

        // Bool 4 becomes true only after triggerFinish.
        assertFalse(boot.getSystemBool(4));
        boot.triggerFinish();
        assertTrue(boot.getSystemBool(4));
    }

    @Test
    public void fatalErrorShowsAnExitDialogThatTellsTheEngine() {
        // The dialog shows the message and cannot be cancelled. Its Exit button sends
        // deliverBoolean with 26 and true once the main looper runs.
        boot.displayFatalError("Data is damaged");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Data is damaged", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[deliverBoolean[26, true]]", ShadowCDAndroidNativeCalls.calls("deliverBoolean").toString());
    }

    @Test
    public void openWebBrowserEmbeddedShowsThePageInsideTheGame() {
        // Embedded mode starts an intent with the URL in param_url. CDWebViewActivity loads that
        // URL with JavaScript on, and its client keeps later links in the same view by loading
        // them and returning true.
        assertTrue(boot.openWebBrowser("http://127.0.0.1/news", true));
        Intent intent = shadowOf(boot).getNextStartedActivity();
        assertEquals("http://127.0.0.1/news", intent.getStringExtra("param_url"));
        CDWebViewActivity page = Robolectric.buildActivity(CDWebViewActivity.class, intent).setup().get();
        WebView view = page.findViewById(R.id.webview);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1/news", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/more"));
        assertEquals("http://127.0.0.1/more", shadowOf(view).getLastLoadedUrl());

        // Non-embedded mode starts an implicit ACTION_VIEW intent for the URL with no component
        // set, so the system chooses the app.
        assertTrue(boot.openWebBrowser("http://127.0.0.1/shop", false));
        intent = shadowOf(boot).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/shop")), List.of(intent.getAction(), intent.getData()));
        assertNull(intent.getComponent());
    }

    @Test
    public void sleepAndKeyboardControlTheWindow() {
        // Passing false sets FLAG_KEEP_SCREEN_ON, and passing true clears it.
        boot.allowDeviceToSleep(false);
        assertTrue((boot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        boot.allowDeviceToSleep(true);
        assertEquals(0, boot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        InputMethodManager keyboard = (InputMethodManager) boot.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first argument shows or hides the soft keyboard.
        boot.controlSoftKeyboard(true, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        boot.controlSoftKeyboard(false, 0);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void accelerometerReadingsReachTheEngineWhileEnabled() {
        SensorManager sensors = (SensorManager) boot.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The instance is created and enabled before any reading. Only the accelerometer reading
        // sent while enabled reaches the engine, as Sensor.TYPE_ACCELEROMETER, its timestamp and
        // its three values. The gyroscope event and the reading after disable are not passed on.
        boot.createAccelerometerInstance();
        boot.enableAccelerometer();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1234).setValues(new float[] {1, 2, 3}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
                .setTimestamp(5).setValues(new float[] {4, 5, 6}).build());
        boot.disableAccelerometer();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(6).setValues(new float[] {7, 8, 9}).build());
        assertEquals("[onSensorChanged[1, 1234, 1.0, 2.0, 3.0]]", ShadowCDAndroidNativeCalls.calls("onSensorChanged").toString());
    }
}
