/*
 * Shows a small card with a non-interactive Baidu map and the name and address of the nearest
 * shop. Each time the view is attached it asks LocationHelper for a location, sends that to
 * ApiClient.getNearbyShops, and puts the first shop of the reply on the card and at the map
 * centre. A per-attach callback carries a cancelled flag, so replies that arrive after detaching
 * never touch the views. The "more shops" button only forwards the click, along with the map view,
 * to the registered listener.
 */
package com.draverex.niaoda.app.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.model.Shop;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.tools.location.LocationHelper;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.List;

public class NearbyShopView extends RelativeLayout {

    private TextureMapView mapView;
    private TextView storeNameView;
    private TextView storeAddressView;
    private TextView moreShopButton;
    private BaiduMap baiduMap;
    /**
     * Receives the "more shops" tap; with no listener set the tap does nothing.
     */
    private OnMoreShopClickListener listener;
    /**
     * Callback of the current attach; onDetachedFromWindow marks it cancelled and clears it.
     */
    private ShopLocationCallback locationCallback;

    public NearbyShopView(Context context) {
        // Every constructor ends in initViews, so the layout is inflated and the map is set up
        // once per instance.
        this(context, null);
    }

    public NearbyShopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NearbyShopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public void setOnClickMoreShopBtnListener(OnMoreShopClickListener l) {
        listener = l;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.nearby_shop_view_layout, this, true);
        mapView = (TextureMapView)findViewById(R.id.mine_map_view);

        storeNameView = (TextView)findViewById(R.id.nearby_store_name);
        storeAddressView = (TextView)findViewById(R.id.nearby_store_address);

        moreShopButton = (TextView)findViewById(R.id.more_shop_btn);
        moreShopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMoreShopClick(NearbyShopView.this, mapView);
                }
            }
        });

        initMap();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Lays the map out one and a half times as wide as this view: at 400 px wide the map spans
        // 600 px, so its centre, where the shop lands, sits at x = 300 and the right 200 px fall
        // past the view's edge.
        mapView.layout(0, 0, (r - l) * 3 / 2, b - t);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        locationCallback = new ShopLocationCallback() {
            @Override
            public void onLocation(double latitude, double longitude, float accuracy, String address) {
                // Passes this callback rather than the field, so a reply is tied to the attach
                // that asked for it and is dropped once that attach is cancelled, even after a
                // later re-attach.
                requestNearbyShops(this, latitude, longitude);
            }
        };

        LocationHelper.requestLocation(locationCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops a pending location or shop reply from updating views that are no longer on screen.
        locationCallback.cancelled = true;
        locationCallback = null;
    }

    /**
     * Forwards the owner's resume to the map view, which needs its lifecycle calls to keep
     * drawing.
     */
    public void refresh() {
        mapView.onResume();
    }

    public void initMap() {
        baiduMap = mapView.getMap();
        mapView.onCreate(getContext(), null);
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Location display must be on for setMyLocationData, called in requestNearbyShops, to draw
        // the marker.
        baiduMap.setMyLocationEnabled(true);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);

        //交互配置
        UiSettings settings = baiduMap.getUiSettings();
        // All gestures are turned off, so the map only moves when the code animates it.
        settings.setAllGesturesEnabled(false);
        settings.setOverlookingGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setZoomGesturesEnabled(false);

        BitmapDescriptor bm = BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_marker);
        // NORMAL mode with no direction arrow, drawn with the app's own marker icon.
        MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false, bm);
        baiduMap.setMyLocationConfiguration(configuration);
    }

    private void requestNearbyShops(final ShopLocationCallback callback, double latitude, double longitude) {
        // Checked twice, before the request and again in onSuccess, because cancellation can
        // happen while either call is pending.
        if (callback.cancelled) {
            return;
        }

        ApiClient.getNearbyShops(latitude, longitude)
                .subscribe(new ApiSubscriber<List<Shop>>() {

                    @Override
                    protected void onOffline() {

                    }

                    @Override
                    protected void onSuccess(ApiResponse<List<Shop>> response) {
                        if (callback.cancelled) {
                            return;
                        }

                        List<Shop> shops = response.getData();
                        // An empty or missing list leaves the card and map as they were.
                        if (!AppUtil.isEmpty(shops)) {
                            Shop shop = shops.get(0);
                            storeAddressView.setText(shop.getAddress());
                            storeNameView.setText(shop.getShopName());

                            LatLng location = new LatLng(shop.getLatitude(), shop.getLongitude());
                            MapStatus.Builder builder = new MapStatus.Builder();
                            builder.target(location).zoom(15.0f);
                            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

                            // The "my location" marker is placed at the shop's coordinates, not
                            // the device's, so it marks the shop on the map.
                            MyLocationData locData = new MyLocationData.Builder()
                                    .latitude(shop.getLatitude())
                                    .longitude(shop.getLongitude())
                                    .build();
                            baiduMap.setMyLocationData(locData);
                        }
                    }

                    @Override
                    protected void onFailure(ApiResponse<List<Shop>> response) {
                    }
                });
    }

    private static abstract class ShopLocationCallback implements LocationHelper.LocationCallback {
        boolean cancelled = false;
    }

    public static interface OnMoreShopClickListener {

        public void onMoreShopClick(NearbyShopView view, TextureMapView mapView);
    }

}
