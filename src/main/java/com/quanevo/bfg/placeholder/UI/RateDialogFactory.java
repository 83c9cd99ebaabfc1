package com.quanevo.bfg.placeholder.UI;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

/**
 * Asks the player to rate the game: rate opens the store, rate and never stop the question,
 * later leaves it for another time.
 */
public class RateDialogFactory {

    public void StartRateDialogActivity() {
        GameActivity activity = GameActivity.getGameActivity();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, (dialog, which) -> {
                    activity.rateApp();
                    neverAgain();
                })
                .setNeutralButton(R.string.rate_later, (dialog, which) -> { })
                .setNegativeButton(R.string.rate_never, (dialog, which) -> neverAgain())
                .show());
    }

    private void neverAgain() {
        SharedPreferences.Editor editor = GameActivity.m_SharedPreferences.edit();
        editor.putInt("never_rate_dialog", 1);
        editor.apply();
    }
}
