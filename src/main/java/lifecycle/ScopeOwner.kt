/*
 * Gives LifecycleCollector a scope to launch in instead of a new one.
 */
package lifecycle

import kotlinx.coroutines.CoroutineScope

interface ScopeOwner {
    val scope: CoroutineScope
}
