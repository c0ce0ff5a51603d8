/* Replacement for Firebase Storage's StorageReference: one path of the local file store. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(this.path + "/" + path);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(uri, file());
    }

    /** The stored copy's file: Uri, or a failure when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.<Uri>forException(new FileNotFoundException("Nothing stored at " + path));
    }

    private File file() {
        return new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), path);
    }
}
