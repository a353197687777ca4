/*
 * Replaces ServiceWorkerController.getInstance so that, under Robolectric, callers get one shared
 * controller instead of a provider lookup. The bridge can then install its service worker client
 * during startup.
 */
package com.telvivex.streeto;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's WebView provider, which Robolectric lacks, for the bridge's service worker client. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Callers get null settings, and setServiceWorkerClient drops the client, so no
            // service worker traffic reaches the bridge in tests.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
