package com.oblaren.gbime.alph.fa.settings;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
    final UpdateChecker updater;

    DialogDismissListener(UpdateChecker updater_) {
        updater = updater_;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        updater.dismissed = true;
    }
}
