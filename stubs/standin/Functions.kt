// Stand-in for the functions deployed in the cloud: what the stand-in cloud runs, each answer
// computed from the call.
package standin

class Functions(private val cloud: StandInCloud) {
    /** Runs function [name] on [event] for [provider]; [ranOn] is "cloud" or "local". */
    fun run(name: String, event: MutableMap<String, Any?>, provider: String, ranOn: String): Any? {
        return when (name) {
            "echo" -> mapOf("event" to event, "provider" to provider, "ranOn" to ranOn)
            "add" -> mapOf("sum" to event.values.filterIsInstance<Number>().fold(0L as Number) { a, b ->
                if (a is Long && b is Long) a + b else a.toDouble() + b.toDouble()
            }, "ranOn" to ranOn)
            "fail" -> throw FunctionError(event["errCode"] as String? ?: "FUNCTION_FAILED", event["errMsg"] as String? ?: "function failed")
            else -> throw FunctionError("FUNCTION_NOT_FOUND", "function $name not found")
        }
    }
}
