/*
 * Checks that MainActivity starts with a WebView package visible the way a device reports one, and
 * that it brings up a Capacitor bridge with the SmsUserConsent plugin registered. The other test
 * class reuses start() as its setup.
 */
package com.telvivex.streeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as Android does, with the WebView package that a device has. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        // Robolectric's WebView reports this package as the current WebView provider, so code that
        // asks for it during startup gets package info instead of none.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithThePluginAfterTheSplash() {
        MainActivity activity = start();

        // By the time setup returns, the activity's theme must already be AppTheme_NoActionBar.
        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        assertNotNull(activity.getBridge().getPlugin("SmsUserConsent"));
        assertNotNull(activity.getBridge().getWebView());
    }
}
