/*
 * Describes one page of a capture session and the files that store it. Every path comes from
 * basePath, a file-name prefix built from the folder and the image ID, plus a fixed suffix for
 * each kind: photo, idle and doc images, two thumbnails, a state file, and "_tmp" variants.
 * Ephemeral items get no basePath and skip every file deletion. reset() and the two remove methods
 * delete files on disk, while copyFrom() moves only the in-memory page state between items.
 */
package com.e1c.mobile.recogn;

import android.net.Uri;

import java.io.File;

public class Gallery$Item {
    public int pageCount;
    public int pageIndex;
    public float[] corners;
    public boolean cropped;
    public boolean hasPhoto;
    public boolean hasThumb;
    public boolean processed;
    public String result;
    public final int mID;
    public String basePath;
    public Uri cropUri;
    public final boolean ephemeral;
    public int stage;
    public Uri photoUri;
    float mGeneralizedQuality;
    float mPerspectiveDistortionQuality;
    float mTextContrastQuality;
    long mTips;
    public boolean mDocIsCaptured;
    float mWhitePaperQuality;
    float mBorderQuality;
    public boolean selected;

    /**
     * Builds the temporary variant of a path; for example, "/data/x/7i_doc.jpg" becomes
     * "/data/x/7i_doc.jpg_tmp".
     */
    public static String toTempPath(String path) {
        return path + "_tmp";
    }

    /**
     * Copies the page, stage, contour, result and quality fields, but leaves the ID, basePath,
     * ephemeral flag, hasPhoto, both URIs and selected unchanged. corners is cloned, so later
     * edits to one item's contour do not reach the other.
     */
    public final void copyFrom(Gallery$Item item) {
        this.mDocIsCaptured = item.mDocIsCaptured;
        this.pageIndex = item.pageIndex;
        this.pageCount = item.pageCount;
        this.stage = item.stage;
        this.corners = item.corners != null ? item.corners.clone() : null;
        this.cropped = item.cropped;
        this.hasThumb = item.hasThumb;
        this.processed = item.processed;
        this.result = item.result;
        this.mGeneralizedQuality = item.mGeneralizedQuality;
        this.mPerspectiveDistortionQuality = item.mPerspectiveDistortionQuality;
        this.mWhitePaperQuality = item.mWhitePaperQuality;
        this.mTextContrastQuality = item.mTextContrastQuality;
        this.mBorderQuality = item.mBorderQuality;
        this.mTips = item.mTips;
    }

    public final String getIdlePath() {
        return this.basePath + "_idle.jpg";
    }

    public final String getDocPath() {
        return this.basePath + "_doc.jpg";
    }

    public final String getPhotoPath() {
        return this.basePath + "_photo.jpg";
    }

    public final String getStatePath() {
        return this.basePath + "_state.private";
    }

    public final String getThumbPath() {
        return this.basePath + "_thumb.jpg";
    }

    /**
     * Deletes the files first, then clears the capture flags, URIs, contour and quality values;
     * pageIndex, pageCount, stage, result and selected keep their values.
     */
    public final void reset() {
        removeAllFiles();
        this.mDocIsCaptured = false;
        this.corners = null;
        this.cropped = false;
        this.hasPhoto = false;
        this.hasThumb = false;
        this.processed = false;
        this.cropUri = null;
        this.photoUri = null;
        this.mGeneralizedQuality = 0.0f;
        this.mPerspectiveDistortionQuality = 0.0f;
        this.mWhitePaperQuality = 0.0f;
        this.mTextContrastQuality = 0.0f;
        this.mBorderQuality = 0.0f;
        this.mTips = 0;
    }

    public Gallery$Item(int imageID, String path, boolean ephemeral, int stage) {
        this.mID = imageID;
        if (!ephemeral) {
            // For folder "/data/x" and ID 7 the prefix is "/data/x/7i", which gives files such as
            // "/data/x/7i_photo.jpg".
            this.basePath = new File(path, imageID + "i").getAbsolutePath();
        }
        this.ephemeral = ephemeral;
        this.stage = stage;
    }

    /**
     * The no-argument form leaves basePath null and stage at 0.
     */
    public Gallery$Item() {
        this.mID = 0;
        this.ephemeral = false;
    }

    public final String getThumbBigPath() {
        return this.basePath + "_thumb_big.jpg";
    }

    /**
     * The processed document image takes precedence over the raw photo, and null means the page
     * has neither.
     */
    public String getScanningResult() {
        if (this.mDocIsCaptured) {
            return getDocPath();
        }
        if (this.hasPhoto) {
            return getPhotoPath();
        }
        return null;
    }

    public void removeAllFiles() {
        if (!this.ephemeral) {
            // Only the state, idle and doc files have temporary copies removed here.
            FileUtils.deleteFile(toTempPath(getStatePath()));
            FileUtils.deleteFile(toTempPath(getIdlePath()));
            FileUtils.deleteFile(toTempPath(getDocPath()));
            FileUtils.deleteFile(getStatePath());
            FileUtils.deleteFile(getThumbPath());
            FileUtils.deleteFile(getThumbBigPath());
            FileUtils.deleteFile(getPhotoPath());
            FileUtils.deleteFile(getIdlePath());
            FileUtils.deleteFile(getDocPath());
        }
    }

    /**
     * Keeps whichever image getScanningResult would return. With a captured document, the idle and
     * photo images are deleted and the doc image stays; otherwise only the state file and
     * thumbnails are removed, so the photo remains.
     */
    public void removeFilesExceptResultImage() {
        if (!this.ephemeral) {
            FileUtils.deleteFile(getStatePath());
            FileUtils.deleteFile(getThumbPath());
            FileUtils.deleteFile(getThumbBigPath());
            if (this.mDocIsCaptured) {
                FileUtils.deleteFile(getIdlePath());
                FileUtils.deleteFile(getPhotoPath());
            }
        }
    }
}
