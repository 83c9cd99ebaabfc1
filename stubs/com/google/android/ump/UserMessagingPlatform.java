/*
 * Both listeners run before loadConsentForm returns, whereas the UMP SDK loads its form
 * asynchronously.
 */
package com.google.android.ump;

import android.content.Context;

/** Stand-in for Google's consent SDK (not served): one consent state for the app, and its form. */
public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener { void onConsentFormLoadSuccess(ConsentForm form); }
    public interface OnConsentFormLoadFailureListener { void onConsentFormLoadFailure(FormError error); }

    private static ConsentInformation information;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null || information.context != context.getApplicationContext()) {
            information = new ConsentInformation(context);
        }
        return information;
    }

    /** A form is given only while consent is required. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation info = getConsentInformation(context);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            onSuccess.onConsentFormLoadSuccess(new ConsentForm(info));
        } else {
            onFailure.onConsentFormLoadFailure(new FormError(3, "No form is required"));
        }
    }
}
