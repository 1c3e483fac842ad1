/*
 * Builds a view intent for a local attachment file by exposing it through a FileProvider content
 * URI whose authority comes from the app's package name, with the MIME type inferred from the
 * URI's file extension.
 */
package com.melvinia.beacon.internal.domain.attachments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {
    private static final String BEACON_FILE_PROVIDER_AUTHORITY = ".hs.beacon.attachmentsProvider";

    @NonNull
    public static Intent createFileOpenIntent(Context context, File attachment) {
        String packageName = context.getApplicationContext().getPackageName();
        // For package "com.example" the authority becomes
        // "com.example.hs.beacon.attachmentsProvider", which must match a declared FileProvider.
        String authority = packageName + BEACON_FILE_PROVIDER_AUTHORITY;
        Uri contentUri = FileProvider.getUriForFile(context, authority, attachment);

        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = contentUri.toString();
        String mimeString = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(ext));
        Intent attachmentOpenIntent = new Intent(Intent.ACTION_VIEW);
        attachmentOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Lets the receiving app read the content URI without its own file access.
        attachmentOpenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When the extension is missing or unmapped, the wildcard type lets any viewer be offered.
        if (mimeString != null && mimeString.length() > 0) {
            attachmentOpenIntent.setDataAndType(contentUri, mimeString);
        } else {
            attachmentOpenIntent.setDataAndType(contentUri, "*/*");
        }

        return attachmentOpenIntent;
    }
}
