/*
 * Shows an article's optional video and its images in a DragGridView, always followed by one
 * trailing add cell. The nested adapter maps grid positions to content: with a video, position 0
 * is the video, the images follow shifted by one, and the last position is the add cell. The
 * container turns grid clicks into listener calls for an add click, a video click carrying the
 * path, or an image click carrying the ArticleImage. Through the DragGridAdapter methods reorder
 * and setHiddenPosition, the adapter moves items inside the stored image list and hides the
 * dragged cell.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.adapter.BaseListAdapter;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.DragGridView;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ArticleImageContainer extends FrameLayout {
    private DragGridView gridView;
    private ArticleImageAdapter adapter;
    /**
     * While this is null, grid clicks are ignored.
     */
    private ImageClickListener listener;

    public interface ImageClickListener {
        public void onAddClick(ArticleImageContainer view);
        /**
         * When isVideo is true, data is the video path String; otherwise it is the ArticleImage at
         * that position, or null when getImage finds none.
         */
        public void onImageClick(ArticleImageContainer view,View imageView, int position,boolean isVideo,Object data);
    }

    public ArticleImageContainer(Context context) {
        super(context);
        initView();
    }
    public ArticleImageContainer(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public ArticleImageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        initView();
    }

    private void initView() {
        // Passing true attaches the inflated layout as this FrameLayout's children, so
        // findViewById on the next line can reach the grid.
        LayoutInflater.from(getContext()).inflate(R.layout.article_image_container_layout, this, true);
        gridView = (DragGridView) findViewById(R.id.article_image_container_drag_view);
        adapter = new ArticleImageAdapter(getContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The add cell is tested first, so with no images and no video the single cell
                    // at position 0 counts as add, not video.
                    if (position == adapter.getCount()-1) {
                        listener.onAddClick(ArticleImageContainer.this);
                    }else if (adapter.hasVideo() && position==0) {
                        listener.onImageClick(ArticleImageContainer.this, view, position, true, adapter.getVideoPath());
                    }else {
                        listener.onImageClick(ArticleImageContainer.this, view, position, false,adapter.getImage(position));
                    }
                }
            }
        });
    }

    public int getHorizontalSpacing() {
        return gridView.getHorizontalSpacing();
    }

    public int getVerticalSpacing() {
        return gridView.getVerticalSpacing();
    }

    public int getNumColumns() {
        return gridView.getNumColumns();
    }

    public int getTotalCount() {
        return adapter.getCount();
    }

    public DragGridView getDragGridView() {
        return gridView;
    }

    public void setOnClickImageItemListener(ImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept by reference, not copied, so later drag reordering changes the caller's
     * list in place.
     */
    public void setImages(List<BaseArticle.ArticleImage> images,String videoPath) {
        gridView.setDragableStartPosition(1);
        adapter.setData(images,videoPath);
    }

    public static class ArticleImageAdapter extends BaseListAdapter implements DragGridView.DragGridAdapter {
        private String videoPath;
        private File videoFile;
        private List<BaseArticle.ArticleImage> images;
        private int selectedIndex = -1;

        public ArticleImageAdapter(Context context,List<BaseArticle.ArticleImage> images) {
            super(context);
            this.images = images;
        }
        public ArticleImageAdapter(Context context) {
            this(context,null);
        }

        /**
         * videoFile is only replaced for a non-empty path; an older File may remain, but
         * hasVideo() returns false for an empty path, so it is never drawn.
         */
        public void setData(List<BaseArticle.ArticleImage> images,String videoPath) {
            this.images = images;
            this.videoPath = videoPath;
            if (!StringUtils.isEmpty(videoPath)) {
                videoFile = new File(videoPath);
            }
            notifyDataSetChanged();
        }

        public String getVideoPath() {
            return videoPath;
        }

        /**
         * Cell counts: nothing gives 1 (add only), video only gives 2, 3 images give 4, and 3
         * images plus a video give 5, with the video at 0, images at 1 to 3 and add at 4.
         */
        @Override
        public int getCount() {
            if (!hasImages() && !hasVideo()) {
                return 1;
            }else if (!hasImages()) {
                return 2;
            }else if (!hasVideo()) {
                return images.size()+1; // 1 for add
            }
            return images.size()+2; // 2 for add and video
        }

        private boolean hasVideo() {
            return !StringUtils.isEmpty(videoPath);
        }

        private boolean hasImages() {
            return images!=null && images.size()>0;
        }

        @Override
        public Object getItem(int position) {
            return getImage(position);
        }

        /**
         * Example with a video and 3 images: position 0 returns null, position 2 becomes 1 and
         * returns images.get(1), and position 4 (the add cell) becomes 3, fails the size check and
         * returns null.
         */
        public BaseArticle.ArticleImage getImage(int position) {
            if (hasVideo() && position==0) {
                return null;
            }
            if (hasVideo()) {
                position--;
            }
            if (hasImages() && position<images.size()) {
                return images.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the video cell gets its own layout; the add cell and the image cells share the
         * image layout and differ only in what bindItem loads.
         */
        @Override
        protected int getLayoutId(int index) {
            int id;
            if (hasVideo() && index==0) {
                id = R.layout.article_video_grid_item;
            }else if (index==getCount()-1) { // the last for add
                id = R.layout.article_image_grid_item;
            }else {
                id = R.layout.article_image_grid_item;
            }
            return id;
        }

        @Override
        public int getViewTypeCount() {
            return 3; // for article image,video,btn add
        }

        /**
         * The returned types are 0 for an image, 1 for the add cell and 2 for the video, which
         * stay below the count of 3 that getViewTypeCount reports.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasVideo() && position==0) {
                return 2;
            }
            if (position == getCount()-1) { // the last for add
                return 1;
            }
            return 0;
        }

        @Override
        public void convert(int index, ViewHolder holder, Object object) {
            bindItem(index, holder, (BaseArticle.ArticleImage) object);
        }

        /**
         * The add cell shows a fixed icon, the video cell gives Glide the stored File, and image
         * cells hand the ArticleImage object itself to Glide; each load shows empty_photo while
         * loading or on error.
         */
        public void bindItem(int index, ViewHolder holder, BaseArticle.ArticleImage object) {
            ImageView imageView = (ImageView) holder.findView(R.id.new_article_image_grid_item);
            if (index == getCount()-1) { // the last for add
                imageView.setImageResource(R.mipmap.ic_add_article_image);
            }else {
                if (hasVideo() && index==0) {
                    Glide.with(getContext()).load(videoFile).error(R.drawable.empty_photo).placeholder(R.drawable.empty_photo).dontAnimate().centerCrop().into(imageView);
                }else {
                    Glide.with(getContext()).load(object).error(R.drawable.empty_photo).placeholder(R.drawable.empty_photo).dontAnimate().centerCrop().into(imageView);
                }
            }
            // The cell at selectedIndex is kept in layout but made invisible, leaving a gap where
            // the dragged item will land.
            if (index==selectedIndex) {
                holder.rootView.setVisibility(View.INVISIBLE);
            }else {
                holder.rootView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void reorder(int oldPostion, int newPosition) {
            // Grid positions are shifted down by one when a video occupies position 0, turning
            // them into indexes of the image list.
            if (hasVideo()) {
                oldPostion--;
            }
            if (hasVideo()) {
                newPosition--;
            }
            // After the shift, image index 0 is never a source or a target, and a negative index
            // from the video cell is rejected too.
            if (oldPostion<=0 || newPosition==0) {
                return;
            }
            // The add cell maps to index images.size(), so a drag that starts on it fails this
            // check and changes nothing.
            if (images.size()>oldPostion) {
                BaseArticle.ArticleImage temp = images.get(oldPostion);
                if (oldPostion<newPosition) {
                    // Example moving index 1 to 3: swap(1,2) then swap(2,3) carry the item to 3
                    // while the items that were at 2 and 3 shift down one.
                    for (int i=oldPostion;i<newPosition;i++) {
                        Collections.swap(images, i, i+1);
                    }
                }else if (oldPostion>newPosition) {
                    for (int i=oldPostion;i>newPosition;i--) {
                        Collections.swap(images, i, i-1);
                    }
                }
                // The swaps have already put temp at newPosition, so this set writes the same
                // element again.
                images.set(newPosition, temp);
            }
        }

        @Override
        public void setHiddenPosition(int position) {
            // A negative position clears the hidden cell without a refresh; a position of zero or
            // more redraws at once.
            selectedIndex = position;
            if (position>=0) {
                notifyDataSetChanged();
            }
        }
    }
}
