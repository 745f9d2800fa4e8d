/*
 * Outcome of subscribing or unsubscribing: success, or the failure's message.
 */
package push

sealed interface SubscribeResult {
    data object Success : SubscribeResult
    data class Failure(val error: String) : SubscribeResult
}
