/*
 * List adapter for a product grid that ends with an add tile. Each product is one cell loaded by
 * Glide from its OSS URL, and one extra cell after them shows the add icon. setProducts swaps the
 * list and refreshes the grid.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.oss.OssService.OssUrlBuilder;
import com.draverex.niaoda.common.adapter.BaseListAdapter;

import java.util.List;

public class ProductGridAdapter extends BaseListAdapter {

    private List<CollocationMarker.ProductSummary> products;

    public ProductGridAdapter(Context context, List<CollocationMarker.ProductSummary> productList) {
        super(context);
        this.products = productList;
    }

    public void setProducts(List<CollocationMarker.ProductSummary> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is type 1, the add tile, and every other position is type 0.
        return position == getCount() - 1 ? 1 : 0;
    }

    @Override
    public int getCount() {
        // One more than the product count: 3 products give 4 cells with the add tile at position
        // 3, and a null list gives just the add tile.
        return products == null ? 1 : products.size() + 1;
    }

    public CollocationMarker.ProductSummary getProduct(int position) {
        // Returns null for the add-tile position or a null list, so convert receives null for that
        // cell.
        return products != null && position < products.size() ? products.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.article_image_grid_item;
    }

    @Override
    public void convert(int position, BaseListAdapter.ViewHolder holder, Object data) {
        bindProductItem(position, holder, (CollocationMarker.ProductSummary) data);
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    public void bindProductItem(int position, BaseListAdapter.ViewHolder holder, CollocationMarker.ProductSummary product) {
        ImageView imageView = (ImageView) holder.findView(R.id.new_article_image_grid_item);
        // Only type-0 cells read the product, so the add tile never touches its null item.
        if(getItemViewType(position) == 0) {
            // The stored image value is turned into a URL by OssUrlBuilder.postUrl; empty_photo
            // shows while loading and on failure.
            Glide.with(getContext())
                    .load(OssUrlBuilder.postUrl(product.getImage()))
                    .error(R.drawable.empty_photo)
                    .placeholder(R.drawable.empty_photo)
                    .dontAnimate()
                    .centerCrop()
                    .into(imageView);
        }
        else if(position == getCount() - 1) {
            imageView.setImageResource(R.mipmap.ic_add_article_image);
        }
    }
}
