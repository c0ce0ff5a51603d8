/* Replacement for Firebase Storage's OnProgressListener: told as an upload's bytes go. */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
