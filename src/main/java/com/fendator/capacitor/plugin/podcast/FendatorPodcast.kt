/*
 * Exposes podcast playback to JavaScript by turning play and pause calls into PodcastAction values
 * for a PodcastViewModel that is backed by a service interactor. The service is bound in load and
 * unbound in handleOnDestroy. The view model is created lazily on the first play or pause.
 * Creating it starts collecting playback state and attaches a PlayerContainerView over the
 * bridge's web view. Changes in playing state go back to web listeners as events that carry the
 * current source.
 */
package com.fendator.capacitor.plugin.podcast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import lifecycle.LifecycleCollector
import lifecycle.ScopeOwner
import playerview.PlayerContainerView
import service.AndroidPodcastServiceInteractor
import service.PodcastServiceInteractor
import viewmodel.PodcastAction
import viewmodel.PodcastViewModel

@CapacitorPlugin(name = "FendatorPodcast", permissions = [])
class FendatorPodcast : Plugin() {

    private companion object {
        private const val ERROR_EMPTY_URL = "podcast url is empty"

        private const val EVENT_PAUSE = "podcastPlaybackPaused"

        private const val EVENT_PLAY = "podcastPlaybackStarted"

        private const val KEY_URL = "url"

        private const val KEY_IMAGE_URL = "image"

        private const val KEY_TITLE = "title"

        private const val KEY_SUBTITLE = "subtitle"

        private const val PAYLOAD_SOURCE = "source"
    }

    private var playerContainerView: PlayerContainerView? = null

    private val podcastServiceInteractor: PodcastServiceInteractor by lazy {
        AndroidPodcastServiceInteractor(context)
    }

    /**
     * Because the collector and the player view are set up inside this lazy block, they exist only
     * after a plugin method first reads viewModel.
     */
    private val viewModel by lazy {
        PodcastViewModel(podcastServiceInteractor).also {
            onViewModelInitialized(it)
        }
    }

    @PluginMethod
    fun play(call: PluginCall) {
        val url = call.getString(KEY_URL)
        // Only a missing url is rejected, and an empty string is accepted. A missing image, title
        // or subtitle defaults to an empty string.
        if (url == null) {
            call.reject(ERROR_EMPTY_URL)
            return
        }

        val imageUrl = call.getString(KEY_IMAGE_URL) ?: ""
        val title = call.getString(KEY_TITLE) ?: ""
        val subtitle = call.getString(KEY_SUBTITLE) ?: ""

        val podcast = Podcast(url, imageUrl, title, subtitle)

        viewModel.onAction(PodcastAction.Play(podcast))

        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        viewModel.onAction(PodcastAction.Pause)

        call.resolve()
    }

    private fun forwardIsPlayingEvent(isPlaying: Boolean) {
        // For example, true sends podcastPlaybackStarted and false sends podcastPlaybackPaused,
        // each with a source field read from the current uiState.
        val eventName = if (isPlaying) EVENT_PLAY else EVENT_PAUSE

        val data = JSObject().put(
            PAYLOAD_SOURCE,
            viewModel.uiState.value.source
        )

        notifyListenersWrapper(eventName, data)
    }

    // Makes the protected notifyListeners callable from outside the plugin.
    fun notifyListenersWrapper(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }

    private fun onViewModelInitialized(viewModel: PodcastViewModel, owner: ScopeOwner? = null) {
        LifecycleCollector.collectWhileStarted(this, owner = owner) {
            // distinctUntilChanged drops repeated values, so an event is sent only when isPlaying
            // flips, not on every playback state update.
            viewModel.playbackState.map { it.isPlaying }.distinctUntilChanged().collect { forwardIsPlayingEvent(it) }
        }

        playerContainerView = PlayerContainerView(
            viewModel = viewModel,
            webView = bridge.webView,
            context = context
        )

        playerContainerView?.attach()
    }

    override fun handleOnDestroy() {
        // Unbinds before the base destroy runs, which mirrors the bind done after super.load.
        podcastServiceInteractor.unbind()

        super.handleOnDestroy()
    }

    override fun load() {
        super.load()
        podcastServiceInteractor.bind()
    }

}
