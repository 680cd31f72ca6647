package com.oblaren.gbime.alph.fa.settings;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final UpdateListener parent;

    DismissClickListener(UpdateListener parent_) {
        parent = parent_;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
