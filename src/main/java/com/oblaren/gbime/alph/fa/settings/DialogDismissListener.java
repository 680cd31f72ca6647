/*
 * Sets the owning UpdateChecker's dismissed flag whenever its progress dialog is dismissed;
 * UpdateListener stops early once that flag is set.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    final UpdateChecker updater;

    DialogDismissListener(UpdateChecker updater) {
        this.updater = updater;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        updater.dismissed = true;
    }
}
