package playerview

import android.content.Context
import android.webkit.WebView
import viewmodel.PodcastViewModel

class PlayerContainerView(private val viewModel: PodcastViewModel, private val webView: WebView, private val context: Context) {
    fun attach(): Unit = TODO()
}
