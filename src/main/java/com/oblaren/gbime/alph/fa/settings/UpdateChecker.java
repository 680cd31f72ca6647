/*
 * Runs an update check through the update SDK and reports the outcome. showUpdateProgress shows a
 * cancellable progress dialog and then calls checkUpdate. The SDK answers through UpdateListener,
 * which reads and writes this object's dialogs and dismissed flag. A check started without the
 * progress dialog is limited to Wi-Fi, and its non-update results show no toast.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;

public class UpdateChecker {
    Context context;
    ProgressDialog progressDialog;
    AlertDialog updateDialog;
    UmengUpdateListener updateListener = new UpdateListener(this);
    boolean dismissed = false;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Status 1 shows the no-update toast, 2 and 3 show the failure toast, and other values show
     * nothing. Nothing happens at all unless progressDialog is set, and clearing it here prevents
     * a repeated callback from toasting twice.
     */
    final void showUpdateResult(int result) {
        if (progressDialog != null) {
            switch (result) {
                case 1:
                    Toast.makeText(context, R.string.noupdate, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(context, R.string.checkupdatefailed, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(context, R.string.checkupdatefailed, Toast.LENGTH_SHORT).show();
                    break;
            }

            progressDialog = null;
        }
    }

    public void checkUpdate() {
        Logger.logWarning("", "update:sdk:" + Build.VERSION.SDK_INT);
        // Checks are requested only on API level 9 or later; on older devices this method only
        // logs.
        if (Build.VERSION.SDK_INT >= 9) {
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.setUpdateListener(updateListener);
            UmengUpdateAgent.setUpdateOnlyWifi(progressDialog == null);
            UmengUpdateAgent.update(context);
        }
    }

    public void showUpdateProgress() {
        // The flag is reset before the new dialog appears, so a dismissal from an earlier check
        // does not suppress this check's result.
        dismissed = false;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.checkingupdate));
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(new DialogDismissListener(this));
        progressDialog.show();
        checkUpdate();
    }
}
