/*
 * Stand-in for RxPermissions' headless fragment (com.tbruyelle.rxpermissions2; no registry serves
 * the library): it makes the permission requests and hands each answer to its subject.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {
    private final SparseArray<PublishSubject<Boolean>> mSubjects = new SparseArray<>();
    private int mNextRequestCode = 42;

    void request(String[] permissions, PublishSubject<Boolean> subject) {
        // Fragment request codes must fit in the lower 16 bits.
        int requestCode = mNextRequestCode++ & 0xFFFF;
        mSubjects.put(requestCode, subject);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PublishSubject<Boolean> subject = mSubjects.get(requestCode);
        if (subject == null) {
            return;
        }
        mSubjects.remove(requestCode);
        // An empty result means the request was interrupted: nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        subject.onNext(granted);
        subject.onComplete();
    }
}
