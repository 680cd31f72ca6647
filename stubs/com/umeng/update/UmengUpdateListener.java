// Stands in for the umeng update SDK's listener (the SDK can't be had): the callback that
// UmengUpdateAgent answers on the main thread.
package com.umeng.update;

public interface UmengUpdateListener {
    /** status: 0 a newer version, 1 none, 2 no wifi while only wifi is allowed, 3 the check failed. */
    void onUpdateReturned(int status, UpdateResponse response);
}
