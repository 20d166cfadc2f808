// Stand-in for the database behind the system function: in-memory collections per space, run from
// the chain of stages that Stages sends ($db or $newDb), and uni-id token checks on each call.
package standin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Database(private val functions: Functions) {
    private val collections = ConcurrentHashMap<String, MutableList<MutableMap<String, Any?>>>()

    private fun error(errCode: Any, errMsg: String) = mapOf("errCode" to errCode, "errMsg" to errMsg)

    /** One call: a `command` or a `multiCommand`, behind the caller's uniIdToken. */
    @Suppress("UNCHECKED_CAST")
    fun run(spaceId: String, event: Map<String, Any?>): Map<String, Any?> {
        val token = event["uniIdToken"] as String?
        val user = token?.let { functions.tokens[it] }
        val now = System.currentTimeMillis()
        if (token != null && user == null) return error("uni-id-check-token-failed", "the token is unknown")
        if (user != null && user.second < now) return error("uni-id-token-expired", "the token has expired")
        val answer = HashMap<String, Any?>()
        val multi = event["multiCommand"] as List<Map<String, Any?>>?
        if (multi != null) {
            answer["dataList"] = multi.map { command ->
                val result = execute(spaceId, command)
                mapOf("errCode" to (result["errCode"] ?: 0), "errMsg" to (result["errMsg"] ?: ""), "data" to result["data"])
            }
        } else {
            answer.putAll(execute(spaceId, event["command"] as Map<String, Any?>? ?: emptyMap()))
        }
        // A token with less than ten minutes left is replaced by a fresh one.
        if (user != null && user.second - now < 600_000 && !answer.containsKey("errCode")) {
            val fresh = functions.issueToken(user.first, 3_600_000)
            answer["token"] = fresh
            answer["tokenExpired"] = functions.tokens[fresh]!!.second
        }
        return answer
    }

    @Suppress("UNCHECKED_CAST")
    private fun execute(spaceId: String, command: Map<String, Any?>): Map<String, Any?> {
        val stages = (command["\$db"] ?: command["\$newDb"]) as List<Map<String, Any?>>? ?: return error("INVALID_COMMAND", "no stages")
        var records: MutableList<MutableMap<String, Any?>>? = null
        var match: (Map<String, Any?>) -> Boolean = { true }
        for (stage in stages) {
            val param = stage["\$param"] as List<Any?>? ?: emptyList()
            val method = stage["\$method"]
            if (method != "collection" && records == null) return error(40001, "$method needs a collection first")
            // Records are picked by the doc id and by plain == on each top-level where field, so
            // query commands such as gt or in, which the uniCloud database takes in where, never
            // match here as they would there.
            val found = synchronized(collections) { records?.filter(match) ?: emptyList() }
            // Only these stages are known; orderBy, limit, skip and field, which the uniCloud
            // database also takes, end the call with INVALID_STAGE here instead of shaping the
            // result.
            when (method) {
                "collection" -> records = collections.getOrPut("$spaceId/${param.getOrNull(0)}") { mutableListOf() }
                "doc" -> match = match.let { m -> { r -> m(r) && r["_id"] == param.getOrNull(0) } }
                "where" -> match = match.let { m -> { r -> m(r) && (param.getOrNull(0) as Map<String, Any?>).all { (k, v) -> r[k] == v } } }
                "get" -> return if ((param.getOrNull(0) as Map<String, Any?>?)?.get("getCount") == true) mapOf("data" to found, "count" to found.size) else mapOf("data" to found)
                "count" -> return mapOf("total" to found.size)
                "add" -> {
                    val added = (param.getOrNull(0) as? List<Map<String, Any?>> ?: listOf(param.getOrNull(0) as Map<String, Any?>)).map {
                        HashMap(it).apply { put("_id", UUID.randomUUID().toString()) }
                    }
                    synchronized(collections) { records!!.addAll(added) }
                    val ids = added.map { it["_id"] }
                    return if (param.getOrNull(0) is List<*>) mapOf("ids" to ids, "inserted" to ids.size) else mapOf("id" to ids[0])
                }
                "update" -> {
                    synchronized(collections) { found.forEach { it.putAll(param.getOrNull(0) as Map<String, Any?>) } }
                    return mapOf("updated" to found.size)
                }
                "remove" -> {
                    synchronized(collections) { records!!.removeAll(found) }
                    return mapOf("deleted" to found.size)
                }
                else -> return error("INVALID_STAGE", "unknown stage $method")
            }
        }
        return error("INVALID_COMMAND", "the command ends without get, count, add, update or remove")
    }
}
