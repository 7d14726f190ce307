/*
 * Keeps directory photo bytes as files in one directory and returns a URI for each. The file name
 * comes from the digest of the content, so identical photos share one file.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.utils.ByteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** Stores directory (GAL) photos as files in the cache dir, named by content digest. */
public class GalPhotoCache {
    private final File cacheDir;
    private final String savePhotoUri;

    public GalPhotoCache(File cacheDir, String savePhotoUri) {
        this.cacheDir = cacheDir;
        this.savePhotoUri = savePhotoUri;
    }

    /**
     * Writes the photo to cacheDir/<md5>.jpg and returns savePhotoUri + "/" + that name
     * (a file:// URI of the file when savePhotoUri is empty); null on failure.
     */
    public String write(byte[] photo) {
        try {
            // The name is the hex digest of the bytes plus .jpg, so it depends only on the
            // content. Any exception here or below, including a missing digest algorithm, ends in
            // the catch and gives null.
            String name = ByteUtils.byteArrayToHex(MessageDigest.getInstance("MD5").digest(photo)) + ".jpg";
            File file = new File(cacheDir, name);
            // A file that already has this name is kept as it is, so writing the same photo again
            // does no disk write.
            if (!file.exists()) {
                // The result of mkdirs is ignored; if the directory is absent afterwards,
                // FileOutputStream throws and write returns null.
                cacheDir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(photo);
                }
            }
            if (savePhotoUri == null || savePhotoUri.isEmpty()) {
                return "file://" + file.getAbsolutePath();
            }
            // For example, base "/p/" or "/p" with name "ab.jpg" both give "/p/ab.jpg", because
            // the slash is added only when the base lacks one.
            return savePhotoUri.endsWith("/") ? savePhotoUri + name : savePhotoUri + "/" + name;
        } catch (Exception e) {
            return null;
        }
    }
}
