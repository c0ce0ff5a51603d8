/*
 * Replacement for Firebase Storage's UploadTask: copies a file: Uri's bytes to the local file store
 * on the main thread, a chunk per message, telling the progress listeners after each chunk.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private static final int CHUNK = 1024;

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private final Uri uri;
    private final File target;
    private byte[] bytes;
    private OutputStream out;
    private int sent;

    /** One chunk a run: the first run also reads the Uri and opens the stored copy. */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            try {
                if (bytes == null) {
                    // Only a file: Uri can be read here, because its path is opened as a local
                    // file; real Firebase Storage reads the Uri through the content resolver, so
                    // content: Uris upload too.
                    bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
                    target.getParentFile().mkdirs();
                    out = new FileOutputStream(target);
                }
                int chunk = Math.min(CHUNK, bytes.length - sent);
                out.write(bytes, sent, chunk);
                sent += chunk;
                TaskSnapshot snapshot = new TaskSnapshot(sent, bytes.length);
                for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
                    listener.onProgress(snapshot);
                }
                if (sent < bytes.length) {
                    // Each chunk runs as a separate main-thread message, so the listeners and the
                    // task's outcome fire on the main thread between other UI work; real Firebase
                    // Storage does the transfer on background threads.
                    mainThread.post(this);
                    return;
                }
                out.close();
                source.setResult(snapshot);
            } catch (Exception e) {
                source.setException(e);
            }
        }
    };

    UploadTask(Uri uri, File target) {
        this.uri = uri;
        this.target = target;
        mainThread.post(step);
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(activity, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return task.addOnFailureListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return task.addOnFailureListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return task.addOnFailureListener(activity, listener);
    }

    public static class TaskSnapshot {

        private final long bytesTransferred, totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
