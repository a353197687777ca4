/*
 * Exposes the SMS User Consent flow from Google Play services to the web layer as a Capacitor
 * plugin. startListening asks Play services to open a consent session; once it opens, a receiver
 * for the retrieved-SMS broadcast is registered. That receiver launches the system consent dialog
 * through the launcher created in load, and the launcher's callback emits smsReceived or
 * smsConsentError. The receiver field and the listening flag are shared by these callbacks, and
 * stopReceiver clears the receiver whenever a session ends.
 */
package com.telvivex.streeto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

@CapacitorPlugin(name = "SmsUserConsent")
public class SmsUserConsentPlugin extends Plugin {
    private BroadcastReceiver smsReceiver;
    private ActivityResultLauncher<Intent> consentLauncher;
    /**
     * True from a successful start until the session ends, so startListening resolves at once
     * instead of opening a second session.
     */
    private boolean listening = false;

    @Override
    public void load() {
        // Registered in load because activity-result launchers must be registered before the
        // activity is started.
        consentLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled dialog or a result with no data both count as a denial.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    String message = result.getData().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (message != null) {
                        JSObject data = new JSObject();
                        data.put("message", message);
                        notifyListeners("smsReceived", data);
                    }
                } else {
                    JSObject error = new JSObject();
                    error.put("message", "consent_denied");
                    notifyListeners("smsConsentError", error);
                }
                // Every consent result ends the session, so the next message needs a new
                // startListening call.
                stopReceiver();
                listening = false;
            }
        );
    }

    @PluginMethod
    public void getAppHash(PluginCall call) {
        JSObject result = new JSObject();
        result.put("hash", AppSignatureHelper.getHash(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        if (listening) {
            call.resolve();
            return;
        }

        SmsRetrieverClient client = SmsRetriever.getClient(getContext());
        // A null sender number means a message from any sender can trigger the consent prompt.
        client.startSmsUserConsent(null)
            .addOnSuccessListener(unused -> {
                // The receiver is registered only after Play services confirms the session; a
                // failure rejects the call and leaves the state unchanged.
                registerReceiver();
                listening = true;
                call.resolve();
            })
            .addOnFailureListener(error ->
                call.reject("Failed to start SMS User Consent: " + error.getMessage())
            );
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        stopReceiver();
        listening = false;
        call.resolve();
    }

    private void registerReceiver() {
        // Removes any earlier receiver so that at most one is registered.
        stopReceiver();

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    return;
                }

                Status status;
                Intent consentIntent;
                // From Android 13 the typed getParcelableExtra overloads are used; older levels
                // use the untyped form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS, Status.class);
                    consentIntent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
                } else {
                    status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
                    consentIntent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
                }

                if (status == null) {
                    return;
                }

                // On success the receiver stays registered until the consent result arrives.
                // Status codes other than success and timeout are ignored.
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    if (consentIntent != null && consentLauncher != null) {
                        try {
                            consentLauncher.launch(consentIntent);
                        } catch (Exception error) {
                            JSObject payload = new JSObject();
                            payload.put("message", error.getMessage() != null ? error.getMessage() : "launch_failed");
                            notifyListeners("smsConsentError", payload);
                            listening = false;
                        }
                    }
                } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                    JSObject payload = new JSObject();
                    payload.put("message", "timeout");
                    notifyListeners("smsConsentError", payload);
                    stopReceiver();
                    listening = false;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // SEND_PERMISSION limits senders to holders of that permission. From Android 13 the
        // receiver is explicitly marked exported so the broadcast from Play services can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(
                smsReceiver,
                intentFilter,
                SmsRetriever.SEND_PERMISSION,
                null,
                Context.RECEIVER_EXPORTED
            );
        } else {
            getContext().registerReceiver(
                smsReceiver,
                intentFilter,
                SmsRetriever.SEND_PERMISSION,
                null
            );
        }
    }

    private void stopReceiver() {
        if (smsReceiver != null) {
            try {
                getContext().unregisterReceiver(smsReceiver);
            } catch (IllegalArgumentException ignored) {
                // receiver may already be unregistered
            }
            // Cleared even when unregistering threw, so repeated calls do nothing.
            smsReceiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters before teardown so the context no longer holds the receiver.
        stopReceiver();
        listening = false;
        super.handleOnDestroy();
    }
}
