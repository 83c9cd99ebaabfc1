package com.quanevo.bfg.placeholder.UI

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R

/**
 * The studio's other games, shown before the game starts. Closing it starts the game.
 */
class MoreGamesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val game = requireActivity() as GameActivity
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(0xFF2B1E38.toInt())
        val title = TextView(requireContext())
        title.setText(R.string.more_games_title)
        title.setTextColor(0xFFFFFFFF.toInt())
        layout.addView(title)
        layout.addView(button(R.string.more_games_store) { game.showDominiAppPage(getString(R.string.more_games_app_url_google)) })
        layout.addView(button(R.string.more_games_web) { game.showMoreGames("GOOGLE_PLAY") })
        layout.addView(button(R.string.more_games_close) { game.runGameAfterMoreGamesIsShown() })
        return layout
    }

    private fun button(text: Int, onClick: () -> Unit): Button {
        val button = Button(requireContext())
        button.setText(text)
        button.setOnClickListener { onClick() }
        return button
    }
}
