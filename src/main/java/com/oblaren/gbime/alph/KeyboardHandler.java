package com.oblaren.gbime.alph;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

/**
 * Timed messages of a KeyboardView: 1 show the key preview (arg1 the key index), 2 hide it,
 * 3 repeat the held key, 4 long press (obj the down event), 5 multitap timeout.
 */
public class KeyboardHandler extends Handler {
    private static final int MSG_SHOW_PREVIEW = 1;
    private static final int MSG_FLASH_PREVIEW = 2;
    private static final int MSG_REPEAT_KEY = 3;
    private static final int MSG_LONGPRESS_KEY = 4;
    private static final int MSG_TOUCHLOCK_KEY = 5;
    /** Delay between repeats of a held key. */
    private static final int REPEAT_INTERVAL = 50;

    private final KeyboardView view;

    public KeyboardHandler(KeyboardView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_SHOW_PREVIEW:
            view.showPreviewForKey(msg.arg1);
            break;
        case MSG_FLASH_PREVIEW:
            view.previewText.setVisibility(View.INVISIBLE);
            break;
        case MSG_REPEAT_KEY:
            if (view.repeatKeyPress()) {
                sendMessageDelayed(obtainMessage(MSG_REPEAT_KEY), REPEAT_INTERVAL);
            }
            break;
        case MSG_LONGPRESS_KEY:
            view.handleLongPress((MotionEvent) msg.obj);
            break;
        case MSG_TOUCHLOCK_KEY:
            view.flushMultitap();
            break;
        default:
            break;
        }
    }
}
