package com.quanevo.bfg.placeholder.support.ZohoDesk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Zoho Desk support SDK and its sign-in (not served). The first call registers
 * the player under a new id kept on the device; later calls log the same player in.
 */
public class ZohoDeskManager {
    private static final ZohoDeskManager instance = new ZohoDeskManager();
    public String lastAction = null;

    public static ZohoDeskManager getInstance() {
        return instance;
    }

    public void registerOrLogin(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("zohodesk", Context.MODE_PRIVATE);
        String player = prefs.getString("player", null);
        if (player == null) {
            player = UUID.randomUUID().toString();
            prefs.edit().putString("player", player).apply();
            lastAction = "register " + player;
        } else {
            lastAction = "login " + player;
        }
        Log.d("ZohoDesk", lastAction);
    }
}
