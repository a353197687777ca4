/*
 * Installs a splash screen that is dismissed at once, then registers the SMS consent plugin before
 * super.onCreate builds the Capacitor bridge.
 */
package com.telvivex.streeto;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    splashScreen.setKeepOnScreenCondition(() -> false);
    registerPlugin(SmsUserConsentPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
