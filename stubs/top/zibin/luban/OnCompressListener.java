// Stand-in for Luban (top.zibin.luban.OnCompressListener): what the Luban stand-in calls, on the
// main thread, for each image it compresses.
package top.zibin.luban;

import java.io.File;

/**
 * Each image gets onStart, then one result.
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
