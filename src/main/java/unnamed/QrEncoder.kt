/*
 * Turns a string into a QR code Bitmap by asking ZXing for a 512 by 512 bit matrix and painting
 * each cell black or white.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

class QrEncoder
{
	companion object {
		var QRcodeWidth = 500
			private set
		private val IMAGE_DIRECTORY = "/QRcodeDemonuts"
	}

	@Throws(WriterException::class)
	fun TextToImageEncode(content: String): Bitmap {
		// ZXing throws WriterException when it cannot encode the content, for instance when the
		// content is too long for a QR code.
		val bitMatrix: BitMatrix = QRCodeWriter().encode(
			content,
			BarcodeFormat.QR_CODE,
			512, 512
		)

		val bitMatrixWidth = bitMatrix.width

		val bitMatrixHeight = bitMatrix.height

		// The bitmap is sized from the matrix rather than from 512, so each matrix cell maps to
		// one pixel.
		val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565)

		for (x in 0 until bitMatrixWidth) {
			for (y in 0 until bitMatrixHeight) {
				bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)

			}
		}
		return bitmap

	}
}
