/*
 * Lets the user pick several documents through the system picker, of any type or images only, and
 * appends one Attachment per chosen URI to AppState.attachments. Each picker registers its
 * launcher during composition and returns a lambda that starts it, while readAttachment builds
 * each Attachment from the URI's metadata.
 */
package com.galnelin.scaffold.ui.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.galnelin.scaffold.data.AppState
import com.galnelin.scaffold.data.Attachment

/** System file picker for chat attachments of any type. */
@Composable
fun rememberFilePicker(): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri -> AppState.attachments += readAttachment(ctx, uri) }
    }
    return { launcher.launch(arrayOf("*/*")) }
}

/** System image picker. */
@Composable
fun rememberImagePicker(): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri -> AppState.attachments += readAttachment(ctx, uri) }
    }
    return { launcher.launch(arrayOf("image/*")) }
}

private fun readAttachment(ctx: Context, uri: Uri): Attachment {
    val cr = ctx.contentResolver
    var name = "文件"
    var size = 0L
    // Name and size come from the first row of the query; if the query returns null, has no row or
    // lacks a column, the defaults stay, so size remains 0.
    cr.query(uri, null, null, null, null)?.use { c ->
        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val si = c.getColumnIndex(OpenableColumns.SIZE)
        if (c.moveToFirst()) {
            if (ni >= 0) name = c.getString(ni) ?: name
            if (si >= 0) size = c.getLong(si)
        }
    }
    val mime = cr.getType(uri) ?: ""
    // Kind follows the resolver's MIME type rather than the file name; an unknown type yields an
    // empty string and therefore File.
    val kind = if (mime.startsWith("image/")) Attachment.Kind.Image else Attachment.Kind.File
    return Attachment(name = name, kind = kind, size = size, uri = uri.toString())
}
