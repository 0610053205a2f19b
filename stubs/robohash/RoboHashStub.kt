/*
 * Stand-in for the RoboHash avatar service (https://robohash.org), which can't be reached from
 * here. A small HTTP server on this machine: GET /<name>.png answers a PNG that it draws from the
 * name, a robot figure on a transparent background whose shape and colours follow from the name,
 * and anything else gets 404. The tests and the README's start command start it and point the app
 * at it through the system property selbevia.robohash.url.
 */
package robohash

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import javax.imageio.ImageIO

object RoboHashStub {
    private const val SIZE = 300

    /** Starts the server on a free port of this machine and points the app at it. */
    fun start(): HttpServer {
        System.setProperty("java.awt.headless", "true")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8")
            // Only paths ending in .png get a picture, unlike RoboHash, which answers any name.
            // The query string, where RoboHash takes the size, is ignored, so every picture is 300
            // x 300.
            val name = Regex("^/([^/]+)\\.png$").find(path)?.groupValues?.get(1)
            val body = if (exchange.requestMethod == "GET" && name != null) draw(name) else null
            exchange.responseHeaders.add("Content-Type", if (body != null) "image/png" else "text/plain")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("selbevia.robohash.url", "http://${server.address.hostString}:${server.address.port}")
        return server
    }

    /** Draws the figure for a name: the name's hash picks the colours and the parts' sizes. */
    fun draw(name: String): ByteArray {
        val hash = MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).map { it.toInt() and 0xFF }
        val body = Color(hash[0], hash[1], hash[2])
        val detail = Color(255 - hash[0], 255 - hash[1], 255 - hash[2])
        val image = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = body
        val headWidth = 100 + hash[3] % 80
        val headHeight = 70 + hash[4] % 50
        val headTop = 60
        if (hash[5] % 2 == 0) g.fillRect((SIZE - headWidth) / 2, headTop, headWidth, headHeight)
        else g.fillOval((SIZE - headWidth) / 2, headTop, headWidth, headHeight)
        val bodyWidth = 120 + hash[6] % 100
        g.fillRect((SIZE - bodyWidth) / 2, headTop + headHeight + 10, bodyWidth, SIZE - headTop - headHeight - 20)
        val antennaX = SIZE / 2 - 5 + (hash[7] % 40 - 20)
        g.fillRect(antennaX, headTop - 40, 10, 40)
        g.color = detail
        val eye = 14 + hash[8] % 16
        g.fillOval(SIZE / 2 - headWidth / 4 - eye / 2, headTop + headHeight / 3, eye, eye)
        g.fillOval(SIZE / 2 + headWidth / 4 - eye / 2, headTop + headHeight / 3, eye, eye)
        g.fillRect(SIZE / 2 - headWidth / 4, headTop + headHeight * 3 / 4, headWidth / 2, 6)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
