/*
 * Handles a product lookup for a scanned code. No match shows a toast and clears the marker
 * fragment's selection. Otherwise the first product opens on the product page under request code
 * 3, whose result returns to CollocationMarkerFragment.onActivityResult.
 */
package com.draverex.niaoda.app.ui.collocation;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.navigation.Navigator;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.List;

class ProductSearchCallback extends BaseFragment.RequestCallback<List<CollocationMarker.ProductSummary>> {

    final CollocationMarkerFragment fragment;

    ProductSearchCallback(CollocationMarkerFragment fragment) {
        // RequestCallback is an inner class of BaseFragment, so the qualified super call binds it
        // to this fragment as its enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected void onData(List<CollocationMarker.ProductSummary> data) {
        if(AppUtil.isEmpty(data)) {
            fragment.showToastRes(R.string.collocation_product_search_no_result);
            fragment.selectedMarker = null;
            fragment.attachingProduct = false;
        }
        else {
            Navigator.getInstance().openCollocation(fragment, data.get(0), true, 3);
        }
    }
}
