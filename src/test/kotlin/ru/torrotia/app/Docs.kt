package ru.torrotia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Another app's documents, as a picker or a sharing app hands them over:
 * content://ru.torrotia.test.docs/<name>. A name starting with "locked" is listed with its size
 * but cannot be opened; one starting with "unsized" is listed without a size.
 */
class Docs : ContentProvider() {
    companion object {
        private const val AUTHORITY = "ru.torrotia.test.docs"

        /** Puts a document there and gives its uri. */
        fun put(ctx: Context, name: String, bytes: ByteArray): Uri {
            Robolectric.setupContentProvider(Docs::class.java, AUTHORITY)
            dir(ctx).apply { mkdirs() }.resolve(name).writeBytes(bytes)
            return Uri.parse("content://$AUTHORITY/$name")
        }

        private fun dir(ctx: Context) = File(ctx.filesDir, "other-app")
    }

    private fun file(uri: Uri) = dir(context!!).resolve(uri.lastPathSegment!!)

    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (uri.lastPathSegment!!.startsWith("unsized")) MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!)) }
        else MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length())) }

    override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri.lastPathSegment!!.startsWith("locked")) throw FileNotFoundException("нет доступа")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
