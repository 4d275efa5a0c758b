/*
 * Lists draft articles for a ListView-style base adapter and keeps a separate selection of them
 * for a multi-select mode. The base class calls getItem and convert for each row, and convert
 * casts the item and hands it to bindArticle. bindArticle fills the thumbnail, title, content and
 * time, plus a checkbox when mode is 1. Checkbox changes, toggleSelection, selectAll and
 * clearSelection all edit the shared selected list, which getSelectedArticles returns directly.
 * Replacing the articles or switching to mode 0 empties the selection.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.common.adapter.BaseListAdapter;
import com.draverex.niaoda.common.util.StringUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class DraftListAdapter extends BaseListAdapter {

    /**
     * Held by reference, not copied; getCount treats null as zero rows.
     */
    private List<Article> articles;
    /**
     * Membership is tested by id in isSelected, while removal goes through List.remove and so uses
     * Article equality.
     */
    private List<Article> selected;
    private Context context2;
    /**
     * Mode 1 shows the row checkboxes; setting mode 0 through setMode also clears the selection.
     */
    private int mode;

    @Override
    public void convert(int position, ViewHolder holder, Object item) {
        bindArticle(position, holder, (Article)item);
    }

    @Override
    public Object getItem(int position) {
        return getArticle(position);
    }

    public DraftListAdapter(Context context, List<Article> articles) {
        super(context);
        this.articles = articles;
        this.context2 = context;
        this.selected = new LinkedList<>();
    }

    /**
     * Old selections are cleared before the redraw because a new list may not contain them.
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles;
        selected.clear();
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 0) {
            this.selected.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles == null ? 0 : articles.size();
    }

    /**
     * Returns null for a null list or for a position at or past the end, e.g. position 5 with 5
     * articles; the checkbox listener and toggleSelection pass this null on, and the helpers they
     * call ignore it.
     */
    public Article getArticle(int position) {
        if (articles != null && position < articles.size()) {
            return articles.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so the same article can get a different id after
        // the list changes.
        return position;
    }

    @Override
    protected int getLayoutId(int type) {
        return R.layout.mine_draft_list_item;
    }

    public void bindArticle(int position, ViewHolder viewHolder, Article article) {
        if (article != null) {
            ImageView img = (ImageView)viewHolder.findView(R.id.message_detail_img);
            // A video takes priority over images, and its local file becomes the thumbnail;
            // otherwise the first image is used, loaded from disk when local or from a remote URL
            // built by OssService with 100, 100.
            if (article.hasImages() || article.hasVideo()) {
                img.setVisibility(View.VISIBLE);
                String imgUrl = null;

                if (article.hasVideo()) {
                    imgUrl = Uri.fromFile(new File(article.getLocalVideoPath())).toString();
                } else {
                    BaseArticle.ArticleImage articleImage = article.getImages().get(0);
                    if (articleImage != null && articleImage.isLocalImage()) {
                        imgUrl = Uri.fromFile(new File(articleImage.getSrc())).toString();
                    } else if (articleImage != null) {
                        imgUrl = OssService.OssUrlBuilder.postImageUrl(articleImage.getSrc(),
                                100, 100);
                    }
                }
                // Error and placeholder both use the empty photo drawable, so a recycled row does
                // not keep the previous article's picture while loading or after a failure.
                Glide.with(context2)
                        .load(imgUrl)
                        .centerCrop()
                        .dontAnimate()
                        .error(R.drawable.empty_photo)
                        .placeholder(R.drawable.empty_photo)
                        .into(img );
            } else {
                img.setVisibility(View.GONE);
            }

            TextView title = (TextView)viewHolder.findView(R.id.draft_title);
            if (StringUtils.isEmpty(article.getTitle())) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(article.getTitle());
            }
            TextView content = (TextView)viewHolder.findView(R.id.draft_content);
            if (StringUtils.isEmpty(article.getContent())) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
                content.setText(article.getContent());
            }

            TextView time = (TextView)viewHolder.findView(R.id.draft_time);
            time.setText(article.getArticleTime());

            //checkbox
            CheckBox checkBox = (CheckBox)viewHolder.findView(R.id.draft_checked_btn);
            // The listener is replaced before setChecked so that any change fired by setChecked is
            // reported for this row's position. The new value equals isSelected, and select skips
            // entries that are already present, so the selection is left as it was.
            checkBox.setOnCheckedChangeListener(new CheckedChangeListener(position));
            checkBox.setVisibility(mode == 1 ?
                    View.VISIBLE : View.GONE);
            if (mode == 1) {
                checkBox.setChecked(isSelected(article));
            }
        }
    }

    /**
     * Captures the row position at bind time and turns each check event into a select or unselect
     * of the article at that position.
     */
    private class CheckedChangeListener implements  CompoundButton.OnCheckedChangeListener{

        private int position;

        CheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Article articleItem = getArticle(position);
            if (isChecked) {
                select(articleItem);
            } else {
                unselect(articleItem);
            }
        }
    }


    public List<Article> getSelectedArticles() {
        return selected;
    }

    /**
     * Copies every current article into the selection; with a null list the selection is only
     * emptied and no redraw is requested.
     */
    public void selectAll() {
        selected.clear();
        if (articles != null) {
            selected.addAll(articles);
            notifyDataSetChanged();
        }
    }

    /**
     * Moves the article at the position into or out of the selection and redraws so the checkboxes
     * follow; an out-of-range position does nothing.
     */
    public void toggleSelection(int position) {
        Article article = getArticle(position);
        if (article != null) {
            if (isSelected(article)) {
                selected.remove(article);
            } else {
                selected.add(article);
            }
            notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        selected.clear();
        if (articles != null) {
            selected.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan comparing ids, so a different Article instance with the same id counts as
     * selected.
     */
    private boolean isSelected(Article article) {
        if (article != null) {
            for (Article sArticle : selected) {
                if (sArticle.getId() == article.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void unselect(Article article) {
        if (article != null) {
            selected.remove(article);
        }
    }

    /**
     * The isSelected check keeps ids from appearing twice when the same row is checked again.
     */
    private void select(Article article) {
        if (article != null && !isSelected(article)) {
            selected.add(article);
        }
    }

}
