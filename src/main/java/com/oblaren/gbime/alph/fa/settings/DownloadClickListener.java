/*
 * Handles the update dialog's confirm button. When external storage is available, it asks the
 * system DownloadManager to fetch the new package from the path in the update response into the
 * public Downloads folder; otherwise it shows a short toast. The dialog is closed either way. The
 * context comes from the UpdateChecker, reached through the parent UpdateListener.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.oblaren.common.util.res.ResourceLoader;
import com.oblaren.common.util.storage.StorageUtils;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.umeng.update.UpdateResponse;

import java.io.File;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final UpdateListener parent;
    final UpdateResponse response;

    DownloadClickListener(UpdateListener parent, UpdateResponse response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The download is queued only when storage is present, since its destination is in
        // external public storage.
        if (StorageUtils.isSdCardAvailable()) {
            DownloadManager manager = (DownloadManager) parent.updater.context.getSystemService(Context.DOWNLOAD_SERVICE);
            //创建下载目录
            File downDirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downDirs.mkdirs();
            Logger.logWarning("", "update " + response.path);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(response.path));
            request.setTitle(parent.updater.context.getResources().getString(2131165440)
                    + parent.updater.context.getResources().getString(R.string.ime_name_alphabetic));
            request.setDescription("OblaRenIME_Alphabetic_" + response.version);
            // The file name embeds the response version, so version 2.1 is saved as
            // OblaRenIME_Alphabetic_2.1.apk.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "OblaRenIME_Alphabetic_" + response.version + ".apk");

            manager.enqueue(request);
        } else {
            Toast.makeText(parent.updater.context,
                    ResourceLoader.getString(parent.updater.context, "downloadutils_toast_no_sdcard"),
                    Toast.LENGTH_SHORT).show();
        }

        // This runs on both branches, so the dialog never stays open after the button is pressed.
        dialogInterface.dismiss();
    }
}
