/*
 * Stand-in for com.tbruyelle.rxpermissions.RxPermissions (0.7/0.8 API), which no registry serves.
 * Written from the project's callers: getInstance, request and requestEach. Permissions not yet
 * granted are asked through RxPermissionsActivity; answers come back as rx 1.x Observables.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.ReplaySubject;

public class RxPermissions {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_REQUEST_ID = "request_id";

    private static RxPermissions sInstance;

    private final Context mContext;
    private final SparseArray<ReplaySubject<Permission>> mPending = new SparseArray<>();
    private int mNextRequestId;

    private RxPermissions(Context context) {
        mContext = context;
    }

    public static RxPermissions getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RxPermissions(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Emits once: true when every permission is granted, false otherwise.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted);
    }

    /**
     * Emits one Permission per requested name, then completes. Granted ones are emitted at once,
     * the others after the user answers.
     */
    public Observable<Permission> requestEach(String... permissions) {
        List<Permission> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(permission)) {
                granted.add(new Permission(permission, true));
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.from(granted);
        }

        ReplaySubject<Permission> answers = ReplaySubject.create();
        int requestId = mNextRequestId++;
        mPending.put(requestId, answers);
        Intent intent = new Intent(mContext, RxPermissionsActivity.class)
                .putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return Observable.concat(Observable.from(granted), answers);
    }

    public boolean isGranted(String permission) {
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called by RxPermissionsActivity. A permission without an answer (the dialog was interrupted)
     * counts as denied.
     */
    void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        ReplaySubject<Permission> answers = mPending.get(requestId);
        if (answers == null) {
            return;
        }
        mPending.remove(requestId);
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < grantResults.length
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            answers.onNext(new Permission(permissions[i], granted));
        }
        answers.onCompleted();
    }
}
