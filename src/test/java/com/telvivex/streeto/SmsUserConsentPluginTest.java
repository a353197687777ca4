/*
 * Drives the SmsUserConsent plugin the way page JavaScript does. A JSON message is posted to the
 * WebView's androidBridge interface, and the script the bridge evaluates back is parsed as the
 * reply. setUp starts a fresh MainActivity for each test and keeps its shadow package manager,
 * which the tests use to add or remove the Play services package and to set signing info.
 * Broadcasts and activity results are injected through Robolectric shadows, and receiverLeft
 * reports whether the plugin's SMS receiver is still registered.
 */
package com.telvivex.streeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SmsUserConsentPluginTest {
    /**
     * The action of the consent intent carried in the broadcast, so a test can recognise the
     * activity that the plugin starts for a result.
     */
    private static final String CONSENT_SCREEN = "consent.screen";

    private MainActivity activity;
    private ShadowPackageManager packages;
    /**
     * Incremented before each call, so callback ids start at 1 and no two calls in one test share
     * an id.
     */
    private int callbackId;

    @Before
    public void setUp() {
        activity = MainActivityTest.start();
        packages = shadowOf(activity.getPackageManager());
    }

    /** Calls the plugin as the page's JavaScript does; returns the script that the WebView runs. */
    private String call(String methodName, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        MessageHandler androidBridge =
            (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Builds the envelope the Capacitor JavaScript layer sends; options must already be JSON
        // object text, because it is spliced in unquoted.
        androidBridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + (++callbackId)
            + "\",\"pluginId\":\"SmsUserConsent\",\"methodName\":\"" + methodName
            + "\",\"options\":" + options + "}");
        // The call is handled off the main thread. Waiting on a task queued after it through
        // bridge.execute means it has run before the reply is read, and the assertion fails the
        // test after ten seconds instead of hanging.
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        return answer();
    }

    private String answer() {
        // Replies are evaluated on the main thread, so its queued work must run first. Each
        // evaluation replaces the last one recorded, so only the newest reply is seen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private static JSONObject fromNative(String script) throws Exception {
        // The script is the assertion message, so a failure shows what was evaluated. The
        // substring then drops the prefix and the final closing parenthesis, which leaves the JSON
        // payload.
        assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registering the package lets the SMS Retriever client's package lookup succeed, so
        // startSmsUserConsent resolves instead of failing.
        packages.installPackage(playServices);
    }

    private void startListening() throws Exception {
        installPlayServices();
        assertTrue(fromNative(call("startListening", "{}")).getBoolean("success"));
    }

    /** Play services' broadcast of one SMS. */
    private String smsRetrieved(int statusCode) {
        // The status decides the plugin's branch: with SUCCESS it launches the carried consent
        // intent, and with TIMEOUT it launches nothing, as the timeout test checks.
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent(CONSENT_SCREEN));
        activity.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION);
        return answer();
    }

    private boolean receiverLeft() {
        // True while any receiver in the application still matches SMS_RETRIEVED_ACTION, that is,
        // while a listening session holds one.
        return shadowOf(RuntimeEnvironment.getApplication())
            .hasReceiverForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Test
    public void getAppHashHashesThePackageAndItsFirstCertificate() throws Exception {
        // With no signing info on the app's package, the hash comes back as an empty string rather
        // than as an error.
        assertEquals("", fromNative(call("getAppHash", "{}")).getJSONObject("data").getString("hash"));

        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {0x30, 1, 2, 3, 4})});
        // Later lookups of the app's own package return this single signature, so the second call
        // hashes it; the expected value is tied to these bytes.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signingInfo;

        JSONObject answer = fromNative(call("getAppHash", "{}"));
        assertEquals("opk1ueYBek0", answer.getJSONObject("data").getString("hash"));
    }

    @Test
    public void startListeningResolvesOnceAndRejectsWithoutPlayServices() throws Exception {
        JSONObject rejected = fromNative(call("startListening", "{}"));
        assertFalse(rejected.getBoolean("success"));
        // The message joins the plugin's own prefix with the status code and text of the
        // ApiException that the client raised.
        assertEquals("Failed to start SMS User Consent: 17: API: SmsRetriever.API is not available on this device",
            rejected.getJSONObject("error").getString("message"));
        // A failed start must not leave a receiver registered.
        assertFalse(receiverLeft());

        startListening();
        assertTrue(receiverLeft());
        // A second call while the session is on asks Play services for nothing.
        packages.removePackage("com.google.android.gms");
        assertTrue(fromNative(call("startListening", "{}")).getBoolean("success"));
    }

    @Test
    public void theConsentedSmsReachesThePageAndEndsTheSession() throws Exception {
        // The listener is added before the session starts, so the smsReceived event has somewhere
        // to go.
        call("addListener", "{\"eventName\":\"smsReceived\"}");
        startListening();

        smsRetrieved(CommonStatusCodes.SUCCESS);
        // A success status makes the plugin start the consent intent from the broadcast for a
        // result.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CONSENT_SCREEN, consent.intent.getAction());

        // Approving the consent screen returns the SMS text in EXTRA_SMS_MESSAGE, which the plugin
        // forwards as the event's message.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
            new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456"));
        JSONObject event = fromNative(answer());
        assertEquals("Your code is 123456", event.getJSONObject("data").getString("message"));
        // Delivering the SMS closes the session and unregisters the receiver.
        assertFalse(receiverLeft());
    }

    @Test
    public void aCancelOrATimeoutGivesAConsentError() throws Exception {
        call("addListener", "{\"eventName\":\"smsConsentError\"}");
        startListening();

        smsRetrieved(CommonStatusCodes.SUCCESS);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel comes with no data Intent, and the plugin reports it as consent_denied.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("consent_denied", fromNative(answer()).getJSONObject("data").getString("message"));

        // The denial ended the first session, so listening must start again before the timeout
        // case.
        startListening();
        String timeout = smsRetrieved(CommonStatusCodes.TIMEOUT);
        assertEquals("timeout", fromNative(timeout).getJSONObject("data").getString("message"));
        // A timeout is reported straight from the broadcast, with no consent screen started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(receiverLeft());
    }

    @Test
    public void stopListeningLeavesNoReceiver() throws Exception {
        startListening();

        // Stopping must resolve even though no SMS ever arrived.
        assertTrue(fromNative(call("stopListening", "{}")).getBoolean("success"));
        assertFalse(receiverLeft());
    }
}
