/*
 * Groups media under one folder with a bucket id, a name, a cover path and a modified time. Its
 * media are held in a list that callers read and change directly through getMedias. The adapters
 * use equals and hashCode, which both work on bucket id and name, to match folders.
 */
package com.draverex.niaoda.common.widget.mediapicker.entity;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder {

    private String bucketId;
    private String coverPath;       //封面路径
    private String name;            //文件夹名
    private long dateModified;

    /**
     * Starts empty and is returned by reference, so callers of getMedias change the folder's
     * contents directly.
     */
    private ArrayList<BaseMedia> medias = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaFolder)) {
            return false;
        }

        MediaFolder that = (MediaFolder) o;

        // A field that is null in this folder is not compared, so it matches any value in the
        // other folder.
        if (bucketId != null && !bucketId.equals(that.bucketId)) {
            return false;
        }
        if (name != null && !name.equals(that.name)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = bucketId.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public ArrayList<BaseMedia> getMedias() {
        return medias;
    }

    public List<String> getMediaPaths() {
        // Builds a new list of the media paths, in the same order as medias.
        List<String> list = new ArrayList<>(medias.size());
        for (BaseMedia media : medias) {
            list.add(media.getPath());
        }
        return list;
    }

    public void addMedia(BaseMedia media) {
        medias.add(media);
    }


}
