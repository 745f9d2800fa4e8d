/*
 * Adds a player bar over the bottom of the web view's parent and keeps it in step with the podcast
 * view model. attach posts its work to the web view, so the work runs later on the UI thread. The
 * bar's texts follow uiState, and the button sends Pause or Resume according to the current
 * isPlaying.
 */
package playerview

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import viewmodel.PodcastAction
import viewmodel.PodcastViewModel

/** A bar at the bottom of the web view's parent: title, subtitle and a play/pause button. */
class PlayerContainerView(private val viewModel: PodcastViewModel, private val webView: WebView, private val context: Context) {
    fun attach() {
        webView.post {
            val title = TextView(context).apply { setTextColor(Color.WHITE) }
            val subtitle = TextView(context).apply { setTextColor(Color.LTGRAY) }
            val button = Button(context)
            val texts = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(subtitle)
            }
            val bar = LinearLayout(context).apply {
                setBackgroundColor(Color.DKGRAY)
                gravity = Gravity.CENTER_VERTICAL
                addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(button)
            }
            (webView.parent as ViewGroup).addView(bar, CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })
            button.setOnClickListener {
                // The action is chosen from the state at the moment of the click, so the button
                // toggles playback.
                viewModel.onAction(if (viewModel.uiState.value.isPlaying) PodcastAction.Pause else PodcastAction.Resume)
            }
            // Each new state sets both texts and the button label for as long as the main scope
            // lives.
            MainScope().launch {
                viewModel.uiState.collect {
                    title.text = it.title
                    subtitle.text = it.subtitle
                    button.text = if (it.isPlaying) "Pause" else "Play"
                }
            }
        }
    }
}
