/*
 * Ties a coroutine block to a plug-in's activity being started, in the owner's scope or a new main
 * scope.
 */
package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object LifecycleCollector {
    /** Runs [block] from each ON_START of the plug-in's activity until the next ON_STOP. */
    fun collectWhileStarted(plugin: Plugin, owner: ScopeOwner? = null, block: suspend CoroutineScope.() -> Unit) {
        val scope = owner?.scope ?: MainScope()
        var job: Job? = null
        scope.launch(Dispatchers.Main) {
            // The observer is added on the main thread. An activity that is already started
            // delivers ON_START at once. Each ON_START launches a new job and each ON_STOP cancels
            // the latest one, so the block restarts from the beginning after every stop.
            plugin.activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) job = scope.launch(block = block)
                if (event == Lifecycle.Event.ON_STOP) job?.cancel()
            })
        }
    }
}
