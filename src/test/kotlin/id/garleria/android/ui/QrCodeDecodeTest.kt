/*
 * Feeds decodeQrCode hand-built YUV_420_888 frames. frame() writes a luma function into a Y plane
 * whose row stride exceeds the width, and wraps that single plane in an ImageProxy. The test
 * renders a ZXing QR matrix into such a frame and expects its text back, then expects null from an
 * all-white frame.
 */
package id.garleria.android.ui

import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import id.garleria.android.ui.components.decodeQrCode
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The QR scanner's decoder on camera frames (no camera delivers frames on this JVM). */
@RunWith(RobolectricTestRunner::class)
class QrCodeDecodeTest {
    // A YUV frame whose Y plane rows are padded past the width, as camera buffers often are
    private fun frame(luma: (Int, Int) -> Int, size: Int = 200, stride: Int = 256): ImageProxy {
        val y = ByteBuffer.allocate(stride * size)
        // Absolute puts at row * stride + col, so row 2, col 5 lands at index 517. The 56 padding
        // bytes of each row stay zero, so reading rows by width instead of stride would misplace
        // the pixels.
        for (row in 0 until size) for (col in 0 until size) y.put(row * stride + col, luma(col, row).toByte())
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = y
        }
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, size, size)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getHeight() = size
            override fun getWidth() = size
            override fun getPlanes() = arrayOf(plane)
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage() = null
        }
    }

    @Test
    fun `reads the text of a QR code in a frame and nothing from a blank one`() {
        val code = QRCodeWriter().encode("GARLERIA-PAY:081234567890:SARI", BarcodeFormat.QR_CODE, 200, 200)
        // Dark modules become luma 0 and light ones 255.
        assertEquals("GARLERIA-PAY:081234567890:SARI", decodeQrCode(frame({ x, y -> if (code[x, y]) 0 else 255 })))
        assertNull(decodeQrCode(frame({ _, _ -> 255 })))
    }
}
