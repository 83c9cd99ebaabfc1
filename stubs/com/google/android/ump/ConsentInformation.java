/*
 * Here params are ignored and a listener runs before requestConsentInfoUpdate returns, while the
 * UMP SDK asks its server and answers later.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google's consent SDK (not served). It decides as the consent service does: a
 * device whose country (from its locale) is in the EEA or the UK needs consent until the player
 * has answered the form, then has it; elsewhere none is needed. An unknown country is an error.
 */
public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    static final List<String> EEA_AND_UK = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    final Context context;
    private final SharedPreferences prefs;
    private int status = ConsentStatus.UNKNOWN;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("ump", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        if (country.isEmpty()) {
            onFailure.onConsentInfoUpdateFailure(new FormError(1, "The device's country is unknown"));
            return;
        }
        if (!EEA_AND_UK.contains(country)) {
            status = ConsentStatus.NOT_REQUIRED;
        } else {
            status = prefs.getBoolean("answered", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    void answered() {
        prefs.edit().putBoolean("answered", true).apply();
        status = ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return status;
    }

    public boolean canRequestAds() {
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }
}
