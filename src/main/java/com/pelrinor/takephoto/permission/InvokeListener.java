/*
 * Lets the proxy's handler ask whether an intercepted call may run now. It passes the called
 * method wrapped in an InvokeParam.
 */
package com.pelrinor.takephoto.permission;

import com.pelrinor.takephoto.model.InvokeParam;

/**
 * Asked before each TakePhoto call made through {@link TakePhotoInvocationHandler}: the call runs
 * unless the answer is WAIT.
 */
public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
