package com.quanevo.bfg.placeholder.UI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanevo.cc5.R;

/**
 * Offers the developer's store page, and a way back to the game.
 */
public class TryAnotherGames extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        Button store = new Button(this);
        store.setText(R.string.more_games_store);
        store.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.more_games_app_url_google)))));
        Button back = new Button(this);
        back.setText(R.string.back);
        back.setOnClickListener(v -> finish());
        layout.addView(store);
        layout.addView(back);
        setContentView(layout);
    }
}
