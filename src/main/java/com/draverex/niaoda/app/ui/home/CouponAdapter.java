/*
 * Feeds coupon pages to a pager. setCoupons swaps in a new list of Category items and signals the
 * change, getCount reports its size, and each page is inflated from the coupon layout and then
 * filled with the item's type, name and formatted expire date.
 */
package com.draverex.niaoda.app.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.data.model.Category;
import com.draverex.niaoda.common.adapter.BasePagerAdapter;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.List;

public class CouponAdapter extends BasePagerAdapter {
    private List<Category> coupons;

    public void setCoupons(List<Category> coupons) {
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty list reports zero pages.
        return AppUtil.isEmpty(this.coupons) ? 0 : this.coupons.size();
    }

    @Override
    protected View createView(int position) {
        return LayoutInflater.from(NDApplication.getAppContext()).inflate(R.layout.coupon_item_layout, null);
    }

    @Override
    protected void setupView(View v, int position, boolean reused) {
        // These checks leave the inflated page unchanged when the list is missing, is shorter than
        // position, or holds a null entry.
        if (coupons != null && position < coupons.size()) {
            Category category = coupons.get(position);
            if (category != null) {
                ((TextView) v.findViewById(R.id.coupon_type)).setText(category.getType());
                ((TextView) v.findViewById(R.id.coupon_name)).setText(category.getName());
                ((TextView) v.findViewById(R.id.coupon_expire_date)).setText(NDApplication.formatString(R.string.home_coupon_expire_date_label, category.getExpireDate()));
            }
        }
    }
}
