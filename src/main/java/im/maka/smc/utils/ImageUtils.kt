package im.maka.smc.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    /**
     * 保存到android系统相册.
     * @param context
     * *
     * @param bmp
     * *
     * @return 文件
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap): File {
        // Images go into an "SMC" folder under the public DCIM directory. The result of mkdirs is
        // not checked, so a folder that cannot be created shows up as the write error, logged and
        // thrown.
        val dcim = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM)
        val appDir = File(dcim, "SMC")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        // The name is the digits of System.currentTimeMillis() plus ".jpg". Two saves in the same
        // millisecond get the same name, and the second overwrites the first.
        return saveImageToGallery(bmp, context, appDir, System.currentTimeMillis().toString() + ".jpg")
    }

    /**
     * 保存到android系统相册.
     * @param bmp 位图
     * *
     * @param context 上下文
     * *
     * @param dir 总目录
     * *
     * @param fileName 文件名
     */
    fun saveImageToGallery(bmp: Bitmap, context: Context, dir: File, fileName: String): File {
        val file = File(dir, fileName)
        saveImageToFile(context, bmp, file)

        return file
    }

    /**
     * 写位图到文件.
     * @param context 上下文
     * *
     * @param bitmap 位图
     * *
     * @param path // 文件路径
     */
    private fun saveImageToFile(context: Context, bitmap: Bitmap, path: File) {
        // 首先保存图片
        try {
            FileOutputStream(path).use { fos ->
                // 100 is the top of JPEG's 0..100 quality range.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ImageUtils", "", e)
            throw e
        }

        //通知系统相册刷新: the file is already in DCIM, so scanning it adds it once
        context.sendBroadcast(
               Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path.absolutePath)))
    }
}
