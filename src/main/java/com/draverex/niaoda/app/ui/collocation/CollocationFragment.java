/*
 * Shows a product-detail web page for a product passed in the fragment arguments. When opened for
 * binding, it adds an OK action that hands the same product back to the calling activity. onCreate
 * reads the bind flag and the product, and sets a URL only when a product is present. The menu
 * callbacks check the bind flag, so nothing is added or handled when it is false.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.http.HostConfig;

import java.io.Serializable;

public class CollocationFragment extends WebViewFragment {

    private boolean isForBind;
    private CollocationMarker.ProductSummary productSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.collocation_product_bind_title);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key counts as bind mode, so callers must pass false explicitly to get a
            // plain, read-only detail page.
            isForBind = bundle.getBoolean("me.everlive.niaoda.ui.collocatio.IS_FOR_BIND_INTENT_KEY", true);
            productSummary = (CollocationMarker.ProductSummary) bundle.getSerializable("me.everlive.niaoda.ui.collocatio.PRODUCT_INTENT_KEY");
            if (productSummary != null) {
                // The page URL carries the product id and the current session key as query
                // parameters; with no product in the arguments no URL is set here at all.
                setUrl(
                        HostConfig.buildApiUrl(
                                "product-detail.php",
                                "id", productSummary.getId() + "",
                                "token", SessionManager.getInstance().getKey()
                        )
                );
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isForBind) {
            inflater.inflate(R.menu.action_ok_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Besides checking the item id, this also checks the bind flag, so the OK item only acts
        // in bind mode, matching the menu inflated above.
        if (isForBind && item.getItemId() == R.id.action_menu_ok) {
            AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2,"绑定商品页面","点击绑定按钮");
            Intent intent = new Intent();
            // The product goes back under the same key it was read from, so the caller reads the
            // result with the key it used to launch this screen.
            intent.putExtra("me.everlive.niaoda.ui.collocatio.PRODUCT_INTENT_KEY", (Serializable) productSummary);
            setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
