/*
 * Fetches notification images. downloadBigPicture downloads a picture URL and decodes it only when
 * its CRC32 matches the hash carried by message. loadIcon decodes an application drawable found
 * through ResourceUtils. message must be set before downloadBigPicture runs.
 */
package app.push.media

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.utils.ResourceUtils
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.CRC32

class NotificationImageLoader internal constructor(private val context: Context) {
    private val metaData: Bundle
        private get() = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData

    internal var message: DTDPushMessage? = null
    internal var notificationBuilder: NotificationCompat.Builder? = null

    internal fun downloadBigPicture(path: String): Bitmap? {
        var result: Bitmap? = null
        try {
            val url = URL(path)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // A null message throws here, and the catch below turns that into a null result.
            val hash = message!!.bigPictureHash
            val buffer = try { input.readBytes() } finally { input.close(); connection.disconnect() }
            // An empty hash skips the check; otherwise the picture must match the CRC32 sent with the message
            if (hash == "" && buffer.isNotEmpty()) {
                result = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
            } else {
                val crc32 = CRC32()
                crc32.update(buffer)
                // The hex form is lowercase with no leading zeros, so a CRC of 0x00ab12cd compares
                // as ab12cd; an empty buffer also lands here and yields 0.
                val newHash = java.lang.Long.toHexString(crc32.value)
                if (newHash == hash) {
                    result = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return result
    }

    internal fun loadIcon(icon: String?): Bitmap {
        val iconId: Int
        iconId = if (icon != null) {
            ResourceUtils.getApplicationResourceId(context, "drawable", icon)
        }
        else {
            ResourceUtils.getApplicationResourceId(context, "drawable", null)
        }
        return BitmapFactory.decodeResource(context.resources, iconId)
    }
}
