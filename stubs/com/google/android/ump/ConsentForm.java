/*
 * The UMP SDK loads a web form with its own choices; here the two buttons differ only in their
 * labels.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for Google's consent SDK (not served): the form is a plain dialog. Either answer sets
 * the status to obtained; then the dismiss listener is called with no error.
 */
public class ConsentForm {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        DialogInterface.OnClickListener answer = (dialog, which) -> {
            information.answered();
            onDismissed.onConsentFormDismissed(null);
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our partners use data to personalise ads and measure the game.")
                .setCancelable(false)
                .setPositiveButton("Consent", answer)
                .setNegativeButton("Do not consent", answer)
                .show();
    }
}
