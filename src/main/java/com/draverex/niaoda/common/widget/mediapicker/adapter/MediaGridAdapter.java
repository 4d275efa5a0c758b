/*
 * Shows the media of the current folder as a grid of square thumbnails, each with a check toggle,
 * and can put a camera cell in front. Adapter positions map to media indexes through hasCamera: in
 * folder 0 with the camera shown, position 0 is the camera and position n is media n-1. Thumbnail
 * taps go to MediaClickListener and camera taps go to the camera listener. Check taps go to
 * MediaCheckListener, which may veto before toggleSelection updates the shared selection and the
 * row is redrawn.
 */
package com.draverex.niaoda.common.widget.mediapicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.mediapicker.listener.MediaCheckListener;
import com.draverex.niaoda.common.widget.mediapicker.listener.MediaClickListener;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;
import com.draverex.niaoda.common.widget.mediapicker.entity.MediaFolder;
import com.draverex.niaoda.common.widget.mediapicker.entity.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends BaseMediaAdapter {

    /**
     * Holds the thumbnail, check toggle and duration views of one grid cell; the camera cell uses
     * the same layout.
     */
    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView checkBox;
        private TextView durationView;

        public MediaItemViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView)view.findViewById(R.id.media_picker_item_image);
            this.checkBox = (TextView)view.findViewById(R.id.media_picker_item_check);
            this.durationView = (TextView)view.findViewById(R.id.media_picker_video_duration);
        }

    }


    /**
     * Edge in pixels of each decoded thumbnail, a third of the screen width, for example 360 on a
     * screen 1080 pixels wide.
     */
    private final int itemSize;
    private LayoutInflater inflater;
    private Context context;

    private MediaCheckListener checkListener = null;
    private MediaClickListener itemClickListener = null;
    private View.OnClickListener cameraClickListener = null;

    //是否显示相机选项
    private boolean showCamera = false;

    //是否隐藏video时间显示
    private boolean hideDuration = true;

    /**
     * The given folder list replaces the base class's empty list and is kept by reference.
     */
    public MediaGridAdapter(Context context, ArrayList<MediaFolder> folderList, boolean hideDuration) {
        this.folders = folderList;
        this.context = context;
        inflater = LayoutInflater.from(context);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        itemSize = dm.widthPixels / 3;
        this.hideDuration = hideDuration;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 100 marks the camera cell and 101 marks every media cell. The camera only takes
        // position 0, and only in folder 0.
        if (hasCamera() && position == 0) {
            return 100;
        }
        return 101;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    public MediaItemViewHolder createItemView(ViewGroup parent, final int viewType) {
        View itemView = inflater.inflate(R.layout.layout_media_picker_item, parent, false);
        MediaItemViewHolder viewHolder = new MediaItemViewHolder(itemView);
        // The camera cell has no check box and no duration. Its click reads cameraClickListener at
        // click time, so the listener may be set after the cell is created.
        if (viewType == 100) {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cameraClickListener != null) {
                        cameraClickListener.onClick(v);
                    }
                }
            });
            viewHolder.durationView.setVisibility(View.GONE);
        }
        return viewHolder;
    }

    /**
     * Adds or removes the current folder's media with this path and returns true only if the
     * selection list changed. It returns false when selecting an item already selected, for an
     * empty path, or for a path not in the folder. The media's own selected flag is left unchanged
     * and no row is redrawn, so the caller must notify the adapter.
     */
    public boolean setSelectedByPath(String path, boolean select) {
        boolean changed = false;
        if (!StringUtils.isEmpty(path)) {
            BaseMedia media = findMediaByPath(path);
            if (media != null) {
                if (!selectedMedia.contains(media) && select) {
                    changed = true;
                    selectedMedia.add(media);
                } else if (selectedMedia.contains(media) && !select){
                    changed = true;
                    selectedMedia.remove(media);
                }
            }
        }
        return changed;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMedia((MediaItemViewHolder) holder, position);
    }

    public void bindMedia(final MediaItemViewHolder holder, final int position) {
        // Media cells shift their index down by one when the camera cell is shown, so position 3
        // reads media 2.
        if (getItemViewType(position) == 101) {
            final List<BaseMedia> medias = getCurrentMedias();
            final BaseMedia media;
            if (hasCamera()) {
                media = medias.get(position - 1);
            } else {
                media = medias.get(position);
            }

            Glide.with(context.getApplicationContext())
                    .load(new File(media.getPath()))
                    .centerCrop()
                    .dontAnimate()
                    .thumbnail(0.5f)
                    .override(itemSize, itemSize)
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.thumbnail);

            // Either the media's own flag or membership in the selection list counts as selected,
            // since setSelectedByPath updates only the list.
            final boolean wasSelected = media.isSelected() || isSelected(media);
            holder.checkBox.setSelected(wasSelected);

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The raw adapter position is passed together with hasCamera, so the
                        // listener can remove the camera offset.
                        itemClickListener.onItemClick(v, position, hasCamera());
                    }
                }
            });

            final BaseMedia clickMedia = media;
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean shouldChange = true;
                    // The listener receives the state being asked for and the selection size
                    // before the change. Returning false leaves the selection unchanged.
                    if (checkListener != null) {
                        //图片是否可以选择
                        shouldChange = checkListener.onItemCheck(position, clickMedia, !wasSelected, getSelectedMedia().size());
                    }
                    if (shouldChange) {
                        toggleSelection(clickMedia);
                        // Rebinding this row refreshes the captured wasSelected, so the next tap
                        // asks for the opposite state.
                        notifyItemChanged(position);
                    }
                }
            });

            // When hideDuration is false, every media of the current folder must be a Video,
            // because each one is cast to read its duration.
            if (!hideDuration) {
                holder.durationView.setText(StringUtils.formatDuration(((Video)media).getDuration()));
            } else {
                holder.durationView.setVisibility(View.GONE);
            }
        } else {
            // The camera cell only gets its selector image here; its click was wired in
            // createItemView.
            holder.thumbnail.setImageResource(R.drawable.photo_picker_camera_selector);
        }
    }

    @Override
    public int getItemCount() {
        // With no folders there are no media cells, and the camera adds one cell. For example, 5
        // media in folder 0 with the camera shown gives 6.
        int count = folders.size() == 0 ? 0 : getCurrentMedias().size();
        if (hasCamera()) {
            return count + 1;
        }
        return count;
    }

    public void setCheckListener(MediaCheckListener listener) {
        this.checkListener = listener;
    }

    public void setItemClickListener(MediaClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setCameraClickListener(View.OnClickListener listener) {
        this.cameraClickListener = listener;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean hasCamera() {
        // The camera cell appears only when it is enabled and the first folder is on screen.
        // Changing position therefore changes both the item count and the index mapping, so the
        // grid must be notified after setPosition.
        return showCamera && position == 0;
    }

}
