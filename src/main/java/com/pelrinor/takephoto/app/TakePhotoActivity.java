/*
 * Subclasses call getTakePhoto() and override the three result methods, which do nothing here. The
 * activity serves both as the result listener and as the InvokeListener that the invocation
 * handler asks about permissions before each call.
 */
package com.pelrinor.takephoto.app;

import android.content.Intent;

import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.takephoto.model.InvokeParam;
import com.pelrinor.takephoto.model.TContextWrap;
import com.pelrinor.takephoto.model.TResult;
import com.pelrinor.takephoto.permission.InvokeListener;
import com.pelrinor.takephoto.permission.PermissionManager;
import com.pelrinor.takephoto.permission.TakePhotoInvocationHandler;

/**
 * Base of the screens that take or pick photos: getTakePhoto() gives the TakePhoto (its calls
 * checked for the permissions they need), results come back to takeSuccess, takeFail or
 * takeCancel, which subclasses override.
 */
public class TakePhotoActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {
    private TakePhoto takePhoto;

    public TakePhoto getTakePhoto() {
        // Built once, on first use, so a result that arrives before any pick still finds an
        // instance to pass it to.
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first; every result is passed on, since TakePhotoImpl filters by its own
        // request codes.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Checks the permissions for the TakePhoto method about to run, as named in invokeParam.
        return PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
    }

    @Override
    public void takeSuccess(TResult result) {
    }

    @Override
    public void takeFail(TResult result, String msg) {
    }

    @Override
    public void takeCancel() {
    }
}
