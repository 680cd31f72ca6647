// Stands in for the umeng update SDK's answer (the SDK can't be had): what the update address
// says about the newest version.
package com.umeng.update;

public class UpdateResponse {
    /** The newest version name, e.g. "1.2". */
    public String version;
    /** What changed in it. */
    public String updateLog;
    /** The address of its package. */
    public String path;
}
