/*
 * Robolectric tests that drive CDFacebookGlue on a CDAndroidBoot activity. Before each test the
 * recorder of engine calls is reset, the activity is built, and the glue is created with app id
 * "1234". The saved session is then read from the activity's private preferences under
 * "fb_access_token" and "fb_access_expires". Sign-in and request dialogs are answered by pressing
 * buttons on the latest AlertDialog. What the glue hands back is checked as the text of the
 * recorded deliver* calls. One test serves the graph API from a local HttpServer, named through
 * the "facebook.graph.url" system property, and compares request() results with what that server
 * echoes.
 */
package com.dorralio.herder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.host.ShadowCDAndroidNativeCalls;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CDFacebookGlueTest {
    private CDAndroidBoot boot;
    private CDFacebookGlue glue;
    private SharedPreferences prefs;

    @Before
    public void create() {
        // The recorder's call list is static and shared by all tests, so it is emptied first, and
        // any calls the activity makes while it is set up are recorded after the reset.
        ShadowCDAndroidNativeCalls.reset();
        boot = Robolectric.buildActivity(CDAndroidBoot.class).setup().get();
        glue = new CDFacebookGlue();
        // A non-empty app id with no saved state; authorizeWithoutAnAppIdDeliversTheError shows
        // that an empty id makes authorize deliver an error instead.
        glue.onCreate(boot, null, "1234");
        prefs = boot.getPreferences(Context.MODE_PRIVATE);
    }

    /** Presses the latest dialog's button and returns the dialog's message. */
    private static String press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        // The message is read before the click. Idling the main looper after the click runs work
        // the click posted, so deliveries made from that work are recorded before press returns.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * Expected text of the two deliveries a saved session produces: type 1 with the stored token,
     * then type 2 with the stored expiry. For token "abc" and expiry 5 this gives
     * "[deliverString[1, abc], deliverLong[2, 5]". The closing bracket is left off so that callers
     * can append later calls or "]".
     */
    private String session() {
        return "[deliverString[1, " + prefs.getString("fb_access_token", null) + "], deliverLong[2, "
                + prefs.getLong("fb_access_expires", 0) + "]";
    }

    @Test
    public void authorizeLogsInThroughTheDialogAndRestoresTheSavedSession() {
        glue.authorize();
        // The negative button cancels sign-in: the only delivery is type 4 true, and no session is
        // kept.
        assertEquals("Sign in to Facebook", press(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("[deliverBoolean[4, true]]", CDAndroidBootTest.delivered());
        assertFalse(glue.isSessionValid());

        glue.authorize();
        // The positive button signs in: a token and a future expiry are saved, and the session is
        // delivered followed by type 3 true.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(glue.isSessionValid());
        assertTrue(prefs.getLong("fb_access_expires", 0) > System.currentTimeMillis());
        assertEquals(session() + ", deliverBoolean[3, true]]", CDAndroidBootTest.delivered());

        // Clearing the latest dialog lets the null check below show that a fresh glue on the same
        // activity reuses the saved session without asking again.
        ShadowAlertDialog.reset();
        CDFacebookGlue again = new CDFacebookGlue();
        again.onCreate(boot, null, "1234");
        again.authorize();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(session() + ", deliverBoolean[3, true]]", CDAndroidBootTest.delivered());
    }

    @Test
    public void authorizeWithoutAnAppIdDeliversTheError() {
        // The same glue is re-created with an empty app id; authorize then delivers type 6 with
        // the error text.
        glue.onCreate(boot, null, "");
        glue.authorize();
        assertEquals("[deliverString[6, No Facebook app id]]", CDAndroidBootTest.delivered());
    }

    @Test
    public void resumeExtendsAValidSessionOnly() {
        // With no session yet, onResume delivers nothing.
        glue.onResume();
        assertEquals("[]", CDAndroidBootTest.delivered());
        glue.authorize();
        press(AlertDialog.BUTTON_POSITIVE);
        // An expiry of 1 leaves the token saved but its time long past; commit writes it at once.
        // The following delivered() result is discarded so that the check after onResume sees only
        // what onResume delivers: a later expiry and the session text alone, without authorize's
        // type 3 flag.
        prefs.edit().putLong("fb_access_expires", 1).commit();
        CDAndroidBootTest.delivered();
        glue.onResume();
        assertTrue(prefs.getLong("fb_access_expires", 0) > 1);
        assertEquals(session() + "]", CDAndroidBootTest.delivered());
    }

    @Test
    public void requestsReturnTheGraphServersAnswer() throws Exception {
        // Port 0 lets the system pick a free loopback port. The handler echoes method, path and
        // then the query (for GET) or the body (for POST). For example, request("me") comes back
        // as "GET /me access_token=<token>".
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + (query != null ? query : new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        graph.start();
        // Set only for this test and cleared in finally, so later tests do not keep pointing at a
        // stopped server.
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort() + "/");
        try {
            glue.authorize();
            press(AlertDialog.BUTTON_POSITIVE);
            String token = prefs.getString("fb_access_token", null);
            assertEquals("GET /me access_token=" + token, glue.request("me"));
            Bundle params = new Bundle();
            params.putString("message", "hi");
            String answer = glue.request("me/feed", params, "POST");
            // The POST parameters and the token arrive in the body, and their order is not
            // checked, so each one is tested for containment only.
            assertTrue(answer, answer.startsWith("POST /me/feed ") && answer.contains("message=hi") && answer.contains("access_token=" + token));
        } finally {
            System.clearProperty("facebook.graph.url");
            // A delay of 0 stops the server at once instead of waiting for open exchanges.
            graph.stop(0);
        }
    }

    @Test
    public void logoutForgetsTheSessionSoTheNextAuthorizeAsksAgain() throws Exception {
        glue.authorize();
        press(AlertDialog.BUTTON_POSITIVE);
        // logout returns the string "true" and removes both preference keys.
        assertEquals("true", glue.logout());
        assertFalse(prefs.contains("fb_access_token") || prefs.contains("fb_access_expires"));
        // isSessionValid is polled until it reads false rather than asserted once.
        CDAndroidJavaUtilsTest.await(() -> !glue.isSessionValid());
        ShadowAlertDialog.reset();
        CDAndroidBootTest.delivered();
        glue.authorize();
        assertEquals("Sign in to Facebook", press(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void joinRequestDialogShowsMessageAndRecipient() {
        // Each call shows a dialog whose message holds both the text and the recipient id. The
        // positive and then the negative press deliver types 7 and 8, in that order, checked
        // together at the end.
        glue.joinRequestDialog("Join my herd", "555");
        String shown = press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown, shown.contains("Join my herd") && shown.contains("555"));
        glue.joinRequestDialog("Join my herd", "555");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[deliverBoolean[7, true], deliverBoolean[8, true]]", CDAndroidBootTest.delivered());
    }
}
