// Stand-in for Firebase Storage's StorageReference: a path to a file under <java.io.tmpdir>/firebase-storage/.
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

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder();
        for (String s : (path + "/" + pathString).split("/")) {
            if (!s.isEmpty()) sb.append(sb.length() == 0 ? "" : "/").append(s);
        }
        return new StorageReference(sb.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file(), bytes);
    }

    /** The file:// URI of the stored object; fails when nothing was stored at this path. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(System.getProperty("java.io.tmpdir"), "firebase-storage/" + path);
    }
}
