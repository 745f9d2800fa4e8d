package lifecycle

import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope

object LifecycleCollector {
    fun collectWhileStarted(plugin: Plugin, owner: ScopeOwner? = null, block: suspend CoroutineScope.() -> Unit): Unit = TODO()
}
