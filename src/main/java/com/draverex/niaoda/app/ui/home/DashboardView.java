/*
 * Callback contract from the home tab pieces to the dashboard. Each method hands an action or a
 * navigation step upward, so the views need no reference to the dashboard class.
 */
package com.draverex.niaoda.app.ui.home;

import com.baidu.mapapi.map.TextureMapView;
import com.draverex.niaoda.app.data.model.ArticleStats;

/**
 * What the home tab, its rows and the drawer menu ask of the dashboard that hosts them.
 */
public interface DashboardView {

    void onScanClick();

    void openNearbyMap(TextureMapView mapView);

    void onCollocationClick(ArticleStats stats);

    void openProfile();

    void onShoppingHistoryClick();

    void onCouponClick();

    void onHotLooksClick();

    void onViewMoreRecommend();

    void openWebPage(String path);

    void onAddRecommend();
}
