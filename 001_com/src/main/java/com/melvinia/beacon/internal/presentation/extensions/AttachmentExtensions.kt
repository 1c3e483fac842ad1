/*
 * Decides whether a document or file name may be attached by working out its extension and
 * checking it against a fixed list of rejected extensions. It also offers small helpers for
 * intents, URI schemes and opening a file in another app. extension() is what both
 * isValidExtension() and nameWithExtension() build on.
 */
package com.melvinia.beacon.internal.presentation.extensions

import beacon.document.file.compat.DocumentFileCompat
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.melvinia.beacon.internal.presentation.common.FileStorage
import java.io.File
import java.util.Locale

// File extensions that are rejected as attachments.
private val invalidExtensions = arrayOf(
  "gzquar",
  "zix",
  "swf",
  "sys",
  "lnk",
  "js",
  "com",
  "ozd",
  "ws",
  "aru",
  "bat",
  "drv",
  "pif",
  "bin",
  "dev",
  "vexe",
  "386",
  "php3",
  "vb",
  "vxd",
  "pcx",
  "dxz",
  "sop",
  "boo",
  "cla",
  "cih",
  "s7p",
  "exe_renamed",
  "smtmp",
  "hlw",
  "dyz",
  "fag",
  "dlb",
  "mfu",
  "lik",
  "dyv",
  "bxz",
  "wsc",
  "ska",
  "dllx",
  "fjl",
  "txs",
  "cfxxe",
  "xdu",
  "spam",
  "iws",
  "nls",
  "cxq",
  "dbd",
  "xlv",
  "tko",
  "bhx",
  "atm",
  "vzr",
  "lkh",
  "hsq",
  "bmw",
  "ssy",
  "aepl",
  "dx",
  "lok",
  "plc",
  "bqf",
  "pr",
  "aut",
  "capxml",
  "exe",
  "dmg",
  ""
)

val Intent?.dataUri: Uri?
  get() = this?.data

/**
 * Starts the view intent from FileStorage with request code 1010. Any exception thrown while
 * building or starting it is passed to ifFails instead of propagating.
 */
fun Activity.openFile(file: File, ifFails: (Exception) -> Unit) {
  try {
    this.startActivityForResult(FileStorage.createViewIntent(applicationContext, file), 1010)
  } catch (e: Exception) {
    ifFails(e)
  }
}

fun DocumentFileCompat.isValidExtension() = this.extension().isValidAttachmentExtension()

/**
 * Keeps the name as it is when it contains a dot anywhere; otherwise it appends extension(), e.g.
 * "report" with mime type application/pdf gives "report.pdf". A null name throws.
 */
fun DocumentFileCompat.nameWithExtension(): String {
  return if (name!!.contains(".", ignoreCase = true)) {
    name!!
  } else {
    "$name.${extension()}"
  }
}

/**
 * Tries three sources in order: the document's own extension, then the extension MimeTypeMap gives
 * for its mime type, then the text after the last dot of the name (e.g. "a.b.PNG" gives "PNG",
 * with case kept). It returns an empty string when none of them apply.
 */
fun DocumentFileCompat.extension(): String {
  if (!extension.isNullOrEmpty()) {
    return extension!!
  }
  val extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
  if (!extensionFromMimeType.isNullOrEmpty()) {
    return extensionFromMimeType
  }
  return if (name!!.contains(".", ignoreCase = true)) {
    name!!.substring(name!!.lastIndexOf(".") + 1)
  } else ""
}

val Uri.isFileScheme get() = this.scheme == "file"
val Uri.isContentScheme get() = this.scheme == "content"

/**
 * Lower-cases with the default locale before the lookup, so "EXE" is rejected just like "exe".
 */
fun String.isValidAttachmentExtension() = !invalidExtensions.contains(this.lowercase(Locale.getDefault()))

/**
 * True when the name's extension (the text after its last dot, in any case) is one of extensions;
 * a name without a dot has none.
 */
fun isExtensionValid(fileName: String, extensions: List<String>) =
  extensions.contains(fileName.substringAfterLast(".", "").lowercase(Locale.getDefault()))
