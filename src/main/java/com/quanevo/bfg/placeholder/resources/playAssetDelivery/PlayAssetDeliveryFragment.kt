package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanevo.cc5.R

/**
 * The download screen: the percent of the game's resources downloaded so far.
 */
class PlayAssetDeliveryFragment : Fragment() {
    companion object {
        var percent = 0.0
            private set
        var screenVisible = false
            private set
        private val shown = HashSet<PlayAssetDeliveryFragment>()

        fun updatePercent(value: Double) {
            percent = value
            shown.forEach { it.render() }
        }

        fun setVisible(visible: Boolean) {
            screenVisible = visible
            shown.forEach { it.render() }
        }
    }

    private var bar: ProgressBar? = null
    var percentText: TextView? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val title = TextView(context)
        title.setText(R.string.download_title)
        bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        bar!!.max = 100
        percentText = TextView(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(0xFF1E2A38.toInt())
        listOf(title, bar!!, percentText!!).forEach { layout.addView(it) }
        title.setTextColor(0xFFFFFFFF.toInt())
        percentText!!.setTextColor(0xFFFFFFFF.toInt())
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        shown.add(this)
        render()
    }

    override fun onDestroyView() {
        shown.remove(this)
        super.onDestroyView()
    }

    private fun render() {
        bar?.progress = percent.toInt()
        percentText?.text = getString(R.string.download_percent, percent)
        view?.visibility = if (screenVisible || activity is PlayAssetDeliveryUI) View.VISIBLE else View.GONE
    }
}
