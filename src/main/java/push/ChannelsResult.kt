/*
 * Either the subscribed channel list or the text of the failure.
 */
package push

import org.json.JSONArray

sealed interface ChannelsResult {
    data class Success(val channels: JSONArray) : ChannelsResult
    data class Failure(val error: String) : ChannelsResult
}
