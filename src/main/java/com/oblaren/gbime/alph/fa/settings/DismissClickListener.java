/*
 * Closes the update-offer dialog when its negative (cancel) button is pressed, and does nothing
 * else.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final UpdateListener parent;

    DismissClickListener(UpdateListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
