/*
 * Small value types carried to the app's hooks and over the event bus: messages with an id and a
 * payload, ad events tagged with a scene name, task tags, and a callback for success or failure.
 */
package ultra.core

/** A message of the app: onAppMessage gets it, then the screens as a MessageEvent. */
class AppMessage(private val what: Int, private val payload: Any?) {
    fun what() = what
    fun payload() = payload
}

class MessageEvent(val id: Int, val data: Any?)

class AdEvent(private val what: Int, val sceneName: String) {
    fun what() = what
}

/** Names a finished task. */
class CorTaskSign(private val tag: String) {
    fun tag() = tag
}

interface DataCallback<T> {
    fun onData(data: T)
    fun onFailure(message: String)
}
