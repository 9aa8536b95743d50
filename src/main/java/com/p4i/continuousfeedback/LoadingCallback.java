/*
 * Pairs an SDK callback with one progress dialog that each instance owns: the caller shows it
 * through showLoading, and either outcome of the call closes it.
 */
package com.p4i.continuousfeedback;

import android.app.ProgressDialog;
import android.content.Context;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

/**
 * Callback that shows a progress dialog with the given message while the call is pending. Its own
 * handleResponse and handleFault close the dialog; overriding callers call super to close it.
 */
public class LoadingCallback<T> implements AsyncCallback<T> {
    private ProgressDialog progressDialog;

    public LoadingCallback(Context context, String loadingMessage) {
        progressDialog = new ProgressDialog(context);
        // Indeterminate, so the dialog spins without a percentage, since a remote call reports no
        // progress here.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(loadingMessage);
    }

    @Override
    public void handleResponse(T response) {
        progressDialog.dismiss();
    }

    @Override
    public void handleFault(BackendlessFault fault) {
        progressDialog.dismiss();
    }

    /**
     * The constructor only prepares the dialog; it appears on screen only once this is called.
     */
    public void showLoading() {
        progressDialog.show();
    }
}
