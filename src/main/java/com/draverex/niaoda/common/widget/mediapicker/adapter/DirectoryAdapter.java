/*
 * Feeds a list widget with one row per media folder, showing the cover image, the name, the media
 * count and a radio mark on the selected folder. getView reuses the view holder stored in a row's
 * tag and binds the folder at that index. setSelectedFolder only stores the folder, so the list
 * must be redrawn for the mark to move. Folders are matched with MediaFolder.equals, that is, by
 * bucket id and name.
 */
package com.draverex.niaoda.common.widget.mediapicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.widget.mediapicker.entity.MediaFolder;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<MediaFolder> folders = new ArrayList<>();
    private MediaFolder selectedFolder;

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    private class DirectoryViewHolder {
        public ImageView image;
        public TextView nameView;
        public TextView countView;
        public RadioButton radio;

        public DirectoryViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.photo_picker_directory_item_image);
            nameView = (TextView) view.findViewById(R.id.photo_picker_directory_item_name);
            countView = (TextView) view.findViewById(R.id.photo_picker_directory_item_count);
            radio = (RadioButton) view.findViewById(R.id.photo_picker_directory_item_radio);
        }

        public void bind(MediaFolder folder) {
            // Leaves the row unbound if the context is an Activity that is finishing.
            if (context instanceof Activity) {
                if (((Activity)context).isFinishing()) {
                    return;
                }
            }

            // Loads the cover at a tenth of its size first as a thumbnail, and shows empty_photo
            // while loading and on failure.
            Glide.with(context)
                    .load(folder.getCoverPath())
                    .dontAnimate()
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .into(image);

            nameView.setText(folder.getName());
            // The count is the number of media entries in the folder, for example "12" for twelve.
            countView.setText(String.valueOf(folder.getMedias().size()));
            // Only the folder equal to selectedFolder shows its radio. INVISIBLE rather than GONE
            // keeps the space, so every row keeps the same layout.
            if (selectedFolder != null && selectedFolder.equals(folder)) {
                radio.setVisibility(View.VISIBLE);
            } else {
                radio.setVisibility(View.INVISIBLE);
            }
        }
    }

    public DirectoryAdapter(Context context, List<MediaFolder> folders) {
        // The application context is kept for Glide and the finishing check, while the inflater is
        // built from the context passed in. The folders list is kept by reference, not copied.
        this.context = context.getApplicationContext();
        this.folders = folders;
        inflater = LayoutInflater.from(context);
    }

    public void setSelectedFolder(MediaFolder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    public MediaFolder getFolder(int i) {
        return folders.get(i);
    }

    @Override
    public long getItemId(int id) {
        // Ids come from MediaFolder.hashCode, so equal folders share an id.
        return folders.get(id).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DirectoryViewHolder holder;
        // A row is inflated and its holder stored in the tag only when no recycled view is given.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_photo_picker_directory_item, viewGroup, false);
            holder = new DirectoryViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (DirectoryViewHolder) view.getTag();
        }

        holder.bind(folders.get(i));
        return view;
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }
}
