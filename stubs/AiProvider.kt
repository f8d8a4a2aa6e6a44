// Stand-in for an AI provider that speaks the OpenAI-compatible chat completions API, which this machine can't reach:
// a small HTTP server on 127.0.0.1 whose reply is the last user message echoed back word by word. Without an
// "Authorization: Bearer" key it answers 401; with "stream": true it answers server-sent events, else one JSON body.
package com.dravitix.xinyu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class AiProvider(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/chat/completions"

    init {
        server.executor = Executors.newCachedThreadPool()
        // Every path gets the chat answer here, whereas the real API serves completions only at
        // /v1/chat/completions and answers 404 elsewhere.
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length == "Bearer ".length) {
            val error = JSONObject().put("error", JSONObject().put("message", "no API key given"))
            return send(exchange, 401, "application/json", error.toString())
        }
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val messages = request.optJSONArray("messages") ?: JSONArray()
        val question = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        val words = Regex("\\S+\\s*").findAll(question).map { it.value }.toList()
        if (!request.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", words.joinToString(""))
            val reply = JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message)))
            return send(exchange, 200, "application/json", reply.toString())
        }
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        for (word in words) {
            val delta = JSONObject().put("content", word)
            // Each chunk carries only choices[0].delta.content; real OpenAI chunks also carry id,
            // model and finish_reason, and set finish_reason before [DONE].
            val chunk = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", delta)))
            out.write("data: $chunk\n\n".toByteArray())
            out.flush()
            Thread.sleep(20)
        }
        out.write("data: [DONE]\n\n".toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
