package com.selbevia.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

object UserAvatarUtils {

    private val TAG = UserAvatarUtils::class.simpleName


    /**
     * Returns null when the download or decode fails; otherwise a new bitmap the same size as the
     * downloaded image.
     */
    fun processUserAvatar(username: String) : Bitmap? {

        // Runs blocking network I/O, so it must not be called on the main thread.
        val robohashImage = downloadRoboHashImage(username) ?: return null

        val dominantColor = getDominantColor(robohashImage)

        val contrastedColor = getContrastedColor(dominantColor)

        val combinedImage = combineImageWithBackground(robohashImage, contrastedColor)

        return combinedImage

    }

    private fun downloadRoboHashImage(username: String): Bitmap? {

        // The username is inserted into the URL as is; the service derives a deterministic image
        // from that text. The system property selbevia.robohash.url points it at another server.
        val urlString = "${System.getProperty("selbevia.robohash.url", "https://robohash.org")}/${username}.png"

        var bitmap :  Bitmap? = null
        var connection: HttpURLConnection? = null

        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            connection.connect()

            // Only handed out once the connection has been closed
            var downloaded: Bitmap? = null
            // Any status other than 200, redirects included, yields null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // Get the input stream from the connection, closed even if decoding throws
                connection.inputStream.use { inputStream ->
                    // Decode the input stream into a Bitmap
                    downloaded = BitmapFactory.decodeStream(inputStream)
                }

                // The image has been downloaded successfully
                Log.i(TAG, "Image downloaded successfully")
            } else {
                // Handle the error based on the responseCode
                Log.e(TAG, "Failed to download image. HTTP Response Code: ${connection.responseCode}")
            }

            // Assigned at the end of the try block, so an exception anywhere above leaves the result
            // null instead of a partial bitmap.
            bitmap = downloaded
        } catch (e: Exception) {
            // Handle other exceptions that may occur during the process
            Log.e(TAG, "Error downloading image", e)
        } finally {
            // Close the connection, whether the download succeeded or not
            connection?.disconnect()
        }

        return bitmap

    }

    private fun getContrastedColor(rgbColor: Triple<Int, Int, Int>): Triple<Int, Int, Int> {

        // Convert RGB to HSV
        val (hue, saturation, value) = rgbToHsv(rgbColor.first, rgbColor.second, rgbColor.third)

        // Print HSV values for verification
        println("Hue: $hue, Saturation: $saturation, Value: $value")

        // Adjust saturation to create a bigger contrast
        val adjustedSaturation = if (saturation >= 0.5) saturation - 0.5 else saturation + 0.5

        // Convert back to RGB
        return hsvToRgb(hue, adjustedSaturation, value)
    }

    private fun getDominantColor(image: Bitmap): Triple<Int, Int, Int> {
        val colorCount = mutableMapOf<Int, Int>()

        // Visits every pixel, so the cost grows with width times height of the downloaded image.
        for (x in 0 until image.width) {
            for (y in 0 until image.height) {
                val pixel = image.getPixel(x, y)

                // Check if the pixel is not transparent
                if (Color.alpha(pixel) > 0) {
                    // Convert the pixel to an integer color value
                    val color = pixel and 0xFFFFFF // Exclude alpha channel

                    // Count the occurrence of each color
                    colorCount[color] = colorCount.getOrDefault(color, 0) + 1
                }
            }
        }

        // Find the color with the maximum count, white if there is none
        val maxColor = colorCount.maxByOrNull { it.value }?.key ?: 0xFFFFFF

        // Extract RGB components
        val red = (maxColor shr 16) and 0xFF
        val green = (maxColor shr 8) and 0xFF
        val blue = maxColor and 0xFF

        return Triple(red, green, blue)
    }

    private fun rgbToHsv(r: Int, g: Int, b: Int): Triple<Double, Double, Double> {
        val red = r / 255.0
        val green = g / 255.0
        val blue = b / 255.0

        val maxVal = maxOf(red, green, blue)
        val minVal = minOf(red, green, blue)
        val delta = maxVal - minVal

        val hue = when {
            delta == 0.0 -> 0.0
            // Kotlin % keeps the sign of the dividend, so this can be negative; the return below
            // adds 360 to bring hue into 0..360.
            maxVal == red -> 60 * (((green - blue) / delta) % 6)
            maxVal == green -> 60 * (((blue - red) / delta) + 2)
            else -> 60 * (((red - green) / delta) + 4)
        }

        // Black has no defined saturation; the guard avoids dividing by zero.
        val saturation = if (maxVal == 0.0) 0.0 else delta / maxVal

        val value = maxVal

        return Triple(if (hue < 0) hue + 360 else hue, saturation, value)
    }

    private fun hsvToRgb(h: Double, s: Double, v: Double): Triple<Int, Int, Int> {
        val chroma = v * s
        val hueSegment = h / 60
        val intermediate = chroma * (1 - abs((hueSegment % 2) - 1))
        val m = v - chroma

        val (red, green, blue) = when {
            // Ranges share their endpoints and the first match wins, so a hue of exactly 60 takes
            // the first branch; both formulas give the same color there.
            h in 0.0..60.0 -> Triple(chroma, intermediate, 0.0)
            h in 60.0..120.0 -> Triple(intermediate, chroma, 0.0)
            h in 120.0..180.0 -> Triple(0.0, chroma, intermediate)
            h in 180.0..240.0 -> Triple(0.0, intermediate, chroma)
            h in 240.0..300.0 -> Triple(intermediate, 0.0, chroma)
            else -> Triple(chroma, 0.0, intermediate)
        }

        // toInt() truncates toward zero, so values can come out one below a rounded result.
        return Triple(
            (255 * (red + m)).toInt(),
            (255 * (green + m)).toInt(),
            (255 * (blue + m)).toInt()
        )
    }


    private fun combineImageWithBackground(overlayBitmap: Bitmap, backgroundColor : Triple<Int, Int, Int>): Bitmap {
        val backgroundBitmap = generateSolidColorBitmap(overlayBitmap.width, overlayBitmap.height, backgroundColor)


        // The overlay keeps its own alpha, so its transparent areas show the tinted background.
        val resultBitmap: Bitmap = Bitmap.createBitmap(
            overlayBitmap.width,
            overlayBitmap.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(resultBitmap)

        // Draw the background bitmap
        canvas.drawBitmap(backgroundBitmap, 0f, 0f, null)

        // Draw the overlay bitmap
        canvas.drawBitmap(overlayBitmap, 0f, 0f, null)

        return resultBitmap
    }

    private fun generateSolidColorBitmap(width: Int, height: Int, rgbColor: Triple<Int, Int, Int>): Bitmap {
        val (r, g, b) = rgbColor

        // Create a new bitmap
        val solidColorBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Create a canvas
        val canvas = Canvas(solidColorBitmap)

        // Fill the bitmap with the specified RGB color and alpha
        canvas.drawColor(Color.argb(50, r, g, b))

        return solidColorBitmap
    }

}
