/*
 * Receives the update SDK's result for an UpdateChecker. It closes the progress dialog and returns
 * at once if the user had dismissed it. Otherwise it either builds an update-offer dialog with
 * download and cancel buttons, or passes the status to showUpdateResult. After either branch it
 * records the check time in Settings.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.app.AlertDialog;
import android.app.Service;
import android.view.Window;
import android.view.WindowManager;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

class UpdateListener implements UmengUpdateListener {
    final UpdateChecker updater;

    UpdateListener(UpdateChecker updater) {
        this.updater = updater;
    }

    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        Logger.logWarning("", "update: " + updateStatus);
        // The isShowing check means only a dialog that is still visible is dismissed here.
        if (updater.progressDialog != null && updater.progressDialog.isShowing()) {
            updater.progressDialog.dismiss();
        }

        // An early return here drops the result, and the last-update time is not written either.
        if (updater.dismissed) {
            return;
        }

        switch (updateStatus) {
            case 0: // has update
                Logger.logWarning("--->", "callback result");
                // Any earlier offer dialog is closed first, so at most one offer stays on screen.
                if (updater.updateDialog != null && updater.updateDialog.isShowing()) {
                    updater.updateDialog.dismiss();
                }

                updater.updateDialog = new AlertDialog.Builder(updater.context)
                        .setTitle(R.string.updateinfo)
                        .setMessage(updater.context.getResources().getString(R.string.newversion) + updateInfo.version + "\n" + updateInfo.updateLog)
                        .setCancelable(true)

                        .setPositiveButton(R.string.update, new DownloadClickListener(this, updateInfo)
                        )

                        .setNegativeButton(R.string.cancel, new DismissClickListener(this))
                        .create();

                // A Service context has no activity window of its own. The dialog is therefore
                // given the keyboard view's window token and the attached-dialog window type, and
                // FLAG_ALT_FOCUSABLE_IM changes how it interacts with the input method.
                if (updater.context instanceof Service) {
                    Window window = updater.updateDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.token = GBIme.getInstance().getKeyboardView().getWindowToken();
                    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    window.setAttributes(lp);
                    window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }

                try {
                    updater.updateDialog.show();
                } catch (Exception e) {
                    // failing to show the dialog is ignored
                }

                break;
            default:

                updater.showUpdateResult(updateStatus);
                break;
        }

        // The time is saved for both the update and non-update branches, and writeBack persists
        // it.
        Settings.setLastUpdateTime(System.currentTimeMillis());
        Settings.writeBack();
    }
}
