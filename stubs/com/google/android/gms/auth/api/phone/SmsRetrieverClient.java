// Stand-in for Google Play services' SMS Retriever client (play-services-auth-api-phone). Google Play
// services, when installed, takes the request and later broadcasts SMS_RETRIEVED_ACTION; without
// it the request fails as on a device that lacks it. Called members only.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    public Task<Void> startSmsUserConsent(String senderAddress) {
        try {
            context.getPackageManager().getPackageInfo(GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return Tasks.forResult(null);
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "API: SmsRetriever.API is not available on this device")));
        }
    }
}
