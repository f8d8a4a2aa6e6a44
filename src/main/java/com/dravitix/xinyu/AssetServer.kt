/*
 * Serves files over HTTP on the loopback address, one request per connection. start binds the
 * socket on a pool thread and runs an accept loop that hands each client to handle. A path
 * starting with the media prefix is read from mediaDir; any other path is read from the app
 * assets. Every response is written whole with a fixed header and then the connection closes. stop
 * ends the loop by clearing the flag and closing the shared socket.
 */
package com.dravitix.xinyu

import android.content.res.AssetManager

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * 本地静态服务（绑定 127.0.0.1）：
 *  - 对应用内 assets 提供静态文件服务；
 *  - 通过 /_media/<文件名> 提供 mediaDir 目录中的文件。
 */
class AssetServer(
    private val assets: AssetManager,
    private val port: Int,
    private val mediaDir: File?,
    private val onReady: (baseUrl: String) -> Unit
) {
    companion object {
        private const val BIND_HOST = "127.0.0.1"
        private const val MEDIA_PREFIX = "_media/"
    }

    /**
     * Written by stop and read by the accept loop, which run on different threads.
     */
    @Volatile
    private var running = false
    /**
     * Set on the pool thread once the bind succeeds, so stop sees null if it runs before then.
     */
    @Volatile
    private var socket: ServerSocket? = null
    /**
     * One task holds the accept loop for the server's whole life, and each accepted client gets
     * its own task.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Returns at once. If the bind fails, the exception is printed and onReady is never called.
     */
    fun start() {
        executor.execute {
            try {
                val socket = ServerSocket(port, 0, InetAddress.getByName(BIND_HOST)).also { this.socket = it }
                running = true
                onReady("http://$BIND_HOST:$port/")
                while (running) {
                    // Blocks until a client connects. When stop closes the socket, this throws
                    // into the catch below.
                    val client = socket.accept()
                    executor.execute { handle(client) }
                }
                socket.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only the request line is read. The method is ignored, so any verb is served the same way.
     */
    private fun handle(client: Socket) {
        try {
            val reader = BufferedReader(InputStreamReader(client.getInputStream()))
            val requestLine = reader.readLine() ?: return
            // For example, "GET /css/a.css?v=2 HTTP/1.1" gives "css/a.css" after the slash and
            // query are stripped.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            var path = parts[1]
            if (path.startsWith("/")) path = path.substring(1)
            path = path.split("?")[0] // 去掉 query
            // Decoding runs after the query is cut, so an encoded "?" stays part of the file name.
            path = android.net.Uri.decode(path) // 浏览器会对空格和非 ASCII 文件名做百分号编码

            val out = client.getOutputStream()

            // 媒体文件（mediaDir 中的文件）
            if (path.startsWith(MEDIA_PREFIX)) {
                // Keeps only the last path segment, so "_media/x/../b.m4a" becomes "b.m4a".
                val fileName = File(path.substring(MEDIA_PREFIX.length)).name
                val dir = mediaDir
                val file = if (dir != null) File(dir, fileName) else null
                // 防穿越：规范化后必须位于 mediaDir 内
                val safe = file != null && file.exists() && file.isFile &&
                        file.canonicalPath.startsWith(dir!!.canonicalPath)
                if (safe) {
                    // The file is read fully so that Content-Length is known before the header is
                    // sent.
                    val bytes = file.readBytes()
                    out.write(buildHeader(200, contentType(fileName), bytes.size).toByteArray())
                    out.write(bytes)
                } else {
                    val body = "404 Not Found".toByteArray()
                    out.write(buildHeader(404, "text/plain; charset=utf-8", body.size).toByteArray())
                    out.write(body)
                }
                out.flush()
                return
            }

            // 应用内静态资源
            if (path.isEmpty() || path.endsWith("/")) path += "index.html"
            try {
                val stream = assets.open(path)
                val bytes = stream.readBytes()
                stream.close()
                out.write(buildHeader(200, contentType(path), bytes.size).toByteArray())
                out.write(bytes)
            } catch (e: Exception) {
                val body = "404 Not Found".toByteArray()
                out.write(buildHeader(404, "text/plain; charset=utf-8", body.size).toByteArray())
                out.write(body)
            }
            out.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every code other than 200 is labelled "404 Not Found". "Connection: close" matches the
     * socket being closed after one response.
     */
    private fun buildHeader(code: Int, type: String, length: Int): String {
        val status = if (code == 200) "200 OK" else "404 Not Found"
        return "HTTP/1.1 $status\r\n" +
                "Content-Type: $type\r\n" +
                "Content-Length: $length\r\n" +
                "Cache-Control: no-store\r\n" +
                "Connection: close\r\n\r\n"
    }

    /**
     * Suffixes match case-insensitively and the first matching branch wins, so "song.M4A" gives
     * "audio/mp4".
     */
    private fun contentType(p: String): String = when {
        p.endsWith(".html", true) || p.endsWith(".htm", true) -> "text/html; charset=utf-8"
        p.endsWith(".css", true) -> "text/css; charset=utf-8"
        p.endsWith(".js", true) || p.endsWith(".mjs", true) -> "application/javascript; charset=utf-8"
        p.endsWith(".json", true) -> "application/json; charset=utf-8"
        p.endsWith(".png", true) -> "image/png"
        p.endsWith(".jpg", true) || p.endsWith(".jpeg", true) -> "image/jpeg"
        p.endsWith(".svg", true) -> "image/svg+xml"
        p.endsWith(".ico", true) -> "image/x-icon"
        p.endsWith(".woff2", true) -> "font/woff2"
        p.endsWith(".woff", true) -> "font/woff"
        p.endsWith(".m4a", true) || p.endsWith(".aac", true) -> "audio/mp4"
        p.endsWith(".mp4", true) -> "video/mp4"
        p.endsWith(".webm", true) -> "video/webm"
        p.endsWith(".ogg", true) -> "audio/ogg"
        else -> "application/octet-stream"
    }

    /**
     * Clears the flag, closes the socket (which ends a blocked accept and frees the port) and shuts
     * the pool down.
     */
    fun stop() {
        running = false
        socket?.close()
        // In-flight handlers may finish, but no new tasks are accepted.
        executor.shutdown()
    }
}
