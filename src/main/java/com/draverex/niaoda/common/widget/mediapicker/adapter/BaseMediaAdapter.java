/*
 * Holds the folder list, the index of the folder on screen and one shared list of selected media
 * for a RecyclerView adapter, and answers lookups against the folder at that index. Subclasses
 * bind rows through getCurrentMedias or getMedia. Selection changes go through toggleSelection or
 * setSelectedMedia, which both work on the single selectedMedia list, so the selection stays the
 * same when position moves to another folder.
 */
package com.draverex.niaoda.common.widget.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;

import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;
import com.draverex.niaoda.common.widget.mediapicker.entity.MediaFolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {


    /**
     * A subclass may replace this list, as MediaGridAdapter does with the list passed to its
     * constructor.
     */
    protected ArrayList<MediaFolder> folders = new ArrayList<MediaFolder>();    //所有文件夹
    protected ArrayList<BaseMedia> selectedMedia = new ArrayList<BaseMedia>();
    /**
     * Index into folders of the folder on screen. It must lie within folders whenever folders is
     * non-empty, because getCurrentMedias and getMedia index with it directly.
     */
    public int position = 0;            //当前folders列表的索引

    /****************
     /** 操作媒体数据
     /******************/
    /**
     * 查找当前选中项
     */
    public boolean isSelected(BaseMedia media) {
        ArrayList<BaseMedia> tmpList = getSelectedMedia();
        return tmpList.contains(media);
    }

    /**
     * 根据媒体路径在当前文件夹下查找BaseMedia
     */
    public BaseMedia findMediaByPath(String path) {
        // Returns the first media in the current folder whose path equals path, or null if none
        // matches.
        List<BaseMedia> mediaList = getCurrentMedias();
        if (mediaList != null) {
            for (BaseMedia media : mediaList) {
                if (media.getPath().equals(path)) {
                    return media;
                }
            }
        }
        return null;
    }

    public void setSelectedMedia(List<? extends BaseMedia> list) {
        // A null list leaves the selection unchanged. Otherwise the same list object is cleared
        // and refilled, so anyone holding getSelectedMedia sees the new contents.
        if (list != null) {
            selectedMedia.clear();
            selectedMedia.addAll(list);
        }
    }

    /**
     * 设置选中状态
     */
    public void toggleSelection(BaseMedia media) {
        // Membership uses BaseMedia.equals, which compares mediaId only. The media's own selected
        // flag is kept in step with the list.
        if (selectedMedia.contains(media)) {
            selectedMedia.remove(media);
            media.setSelected(false);
        } else {
            selectedMedia.add(media);
            media.setSelected(true);
        }
    }

    public int getSelectedCount() {
        return selectedMedia.size(); //当前选中的项数
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public MediaFolder getCurrentFolder() {
        // Returns null when there are no folders or the index is outside 0..size-1, for example
        // position 3 with three folders.
        return AppUtil.isEmpty(folders) || position < 0 || position >= folders.size() ? null : folders.get(position);
    }

    public ArrayList<BaseMedia> getCurrentMedias() {
        // With no folders this returns a new empty list. Otherwise it returns the folder's own
        // list, so changing the result changes the folder.
        ArrayList<BaseMedia> list = folders.isEmpty() ? new ArrayList<BaseMedia>() : folders.get(position).getMedias();
        return list;
    }

    public ArrayList<BaseMedia> getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * The parameter is an item index in the current folder and shadows the field; the folder is
     * still chosen by this.position. An item index outside the list gives null. The cast to T is
     * unchecked, so a wrong T fails at the caller.
     */
    public <T extends BaseMedia> T getMedia(int position) {
        List<BaseMedia> mediaList = folders.get(this.position).getMedias();
        if (mediaList == null) {
            return null;
        }
        if (position < 0 || position >= mediaList.size()) {
            return null;
        }
        return (T) mediaList.get(position);
    }
}
