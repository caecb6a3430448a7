// Stand-in for advancedluban (me.shaohui.advancedluban.OnCompressListener): what the Luban stand-in
// calls, on the main thread, as it compresses an image.
package me.shaohui.advancedluban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
