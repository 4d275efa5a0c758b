/*
 * Map screen listing shops near the user. Once fine-location permission is granted, location fixes
 * arrive through LocationHelper. The first fix, and any later fix more than 500 away from the last
 * one used, loads nearby shops from ApiClient, fills the list and the map markers, and recenters
 * the map. Tapping a list row animates the map to that shop. When the animation ends, the list is
 * swapped for a panel showing the shop's name and address; tapping the name swaps back. The
 * hosting lifecycle calls are forwarded to the map view, and a broadcast receiver shows toasts for
 * the map SDK's key-check and network broadcasts.
 */
package com.draverex.niaoda.app.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.HttpErrorMessages;
import com.draverex.niaoda.app.data.model.Shop;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.location.LocationHelper;
import com.draverex.niaoda.common.view.SpaceDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes the permissions library generate NearbyStoreActivityPermissionsDispatcher,
 * which is used when the views are set up and in onRequestPermissionsResult.
 */
@RuntimePermissions
public class NearbyStoreActivity extends SwipeBackActivity {

    private TextureMapView mapView;
    private RecyclerView storeList;
    private View selectedStoreContainer;
    private TextView selectedStoreName;
    private TextView selectedStoreAddress;

    private BaiduMap baiduMap;
    /**
     * Position of the last fix that triggered a reload. Later fixes within 500 of it are ignored.
     */
    private LatLng lastLocation;
    /**
     * Stays null until permission is granted and startLocating runs, which is why onDestroy checks
     * it.
     */
    private LocationHelper locationHelper;
    private StoreListAdapter storeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map_fragment);
        initViews(savedInstanceState);
    }

    protected void initViews(Bundle savedInstanceState) {
        storeList = (RecyclerView) findViewCast(R.id.nearby_store_list_view);
        storeAdapter = new StoreListAdapter(this);
        storeList.setAdapter(storeAdapter);
        storeList.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        storeList.addItemDecoration(new SpaceDividerItemDecoration(getResources().getColor(R.color.divider_color), 2));
        storeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position, Object obj) {
                // obj comes from getItem and is null past the end of the list. showStore ignores
                // null.
                showStore((Shop) obj);
            }
        });

        mapView = (TextureMapView) findViewCast(R.id.map_view);
        // Paired with the onResume, onPause and onDestroy forwards below.
        mapView.onCreate(this, savedInstanceState);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // The location layer gets its data from setMyLocationData in startLocating.
        baiduMap.setMyLocationEnabled(true);
        baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
        BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_marker);
        // In NORMAL mode the map does not follow the fix by itself, so startLocating recenters it
        // explicitly.
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false, mCurrentMarker);
        baiduMap.setMyLocationConfiguration(config);

        selectedStoreContainer = findViewById(R.id.nearby_selected_store_container);
        selectedStoreName = (TextView) findViewById(R.id.nearby_selected_store_name);
        selectedStoreAddress = (TextView) findViewById(R.id.nearby_selected_store_address);
        // Undoes what onMapStatusChangeFinish in showStore sets up.
        selectedStoreName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedStoreContainer.setVisibility(View.GONE);
                storeList.setVisibility(View.VISIBLE);
            }
        });

        // Calls startLocating when the permission is already held; otherwise it requests the
        // permission and the answer comes back through onRequestPermissionsResult. startLocating
        // is the only path to loadNearbyStores, so without the grant no shops load.
        NearbyStoreActivityPermissionsDispatcher.startLocatingWithPermissionCheck(this);

        // 注册 SDK 广播监听者
        IntentFilter iFilter = new IntentFilter();
        // These are the exact action strings that SDKReceiver compares.
        iFilter.addAction("permission check ok");
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        sdkReceiver = new SDKReceiver();
        // Unregistered in onDestroy.
        registerReceiver(sdkReceiver, iFilter);

        setTitle(R.string.nearby_store_title);
    }

    private SDKReceiver sdkReceiver;

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // Stops further fixes, whose callback uses baiduMap, once the map view is destroyed.
        if (locationHelper != null) {
            locationHelper.stopLocation();
        }
        mapView = null;
        super.onDestroy();
        unregisterReceiver(sdkReceiver);
    }

    /**
     * Static, so it holds its own context instead of the activity's fields. setStores replaces the
     * whole list at once.
     */
    private static class StoreListAdapter extends BaseRecyclerAdapter {
        private List<Shop> stores;
        private Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because every holder comes from createStoreHolder, and
            // StoreViewHolder extends ItemViewHolder.
            bindStoreHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createStoreHolder(parent, viewType);
        }

        StoreListAdapter(Context context) {
            this.context = context;
        }

        public void setStores(List<Shop> stores) {
            this.stores = stores;
            notifyDataSetChanged();
        }

        @Override
        public int getDataCount() {
            // A null list counts as zero rows, so the list is empty until the first response
            // arrives.
            return stores == null ? 0 : stores.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null, and bindData then leaves the row untouched.
            if (stores == null || stores.size() <= position) {
                return null;
            }

            return stores.get(position);
        }

        public StoreViewHolder createStoreHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_nearby_store_item, parent, false);
            return new StoreViewHolder(view);
        }

        public void bindStoreHolder(ItemViewHolder holder, int position) {
            holder.bindData(getItem(position), position);
        }

        class StoreViewHolder extends ItemViewHolder {
            TextView nameView;

            public StoreViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) findView(R.id.nearby_store_name);
            }

            @Override
            public void bindData(Object obj, int position) {
                if (obj != null) {
                    Shop shop = (Shop) obj;
                    nameView.setText(shop.getShopName());
                }
            }
        }
    }

    private void showStore(final Shop shop) {
        if (shop == null) {
            return;
        }

        LatLng point = new LatLng(shop.getLatitude(), shop.getLongitude());
        MapStatus.Builder builder = new MapStatus.Builder();
        // Same zoom that startLocating uses for the user's position.
        builder.target(point).zoom(18.0f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        // The panel appears only once the camera settles. The listener removes itself at the
        // finish, so later user pans do not reopen the panel. A second tap replaces the pending
        // listener with one for the new shop.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                baiduMap.setOnMapStatusChangeListener(null);
                selectedStoreName.setText(shop.getShopName());
                selectedStoreAddress.setText(shop.getAddress());
                storeList.setVisibility(View.GONE);
                selectedStoreContainer.setVisibility(View.VISIBLE);
            }
        });

    }

    private void showStoresOnMap(List<Shop> stores) {
        // Runs on every reload, so the previous round's markers are removed before the new ones
        // are added.
        baiduMap.clear();
        if (stores != null && stores.size() > 0) {
            List<OverlayOptions> ops = new ArrayList<>();
            int index = 0;
            for (Shop shop : stores) {
                // zIndex counts up from 1 in list order. Three shops get 1, 2 and 3, so later
                // shops draw above earlier ones where markers overlap.
                MarkerOptions option = new MarkerOptions().position(new LatLng(shop.getLatitude(), shop.getLongitude())).zIndex(++index);
                option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_loc_marker));
                ops.add(option);
            }

            baiduMap.addOverlays(ops);
        }

    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void startLocating() {
        locationHelper = LocationHelper.create(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double longitude, double latitude, float accuracy, String locDesc) {
                Logger.info("Location finished with longitude:" + longitude + "   latitude:" + latitude);
                LatLng location = new LatLng(latitude, longitude);
                // Longitude comes before latitude in getDistance. The first fix always loads
                // because lastLocation is null. A later fix 120 away is ignored, and one 800 away
                // reloads and recenters the map.
                if (lastLocation == null || LocationHelper.getDistance(longitude, latitude, lastLocation.longitude, lastLocation.latitude) > 500) {
                    lastLocation = location;
                    loadNearbyStores(longitude, latitude);
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(location).zoom(18.0f);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    // Feeds the location layer enabled when the map was set up. The accuracy sets
                    // the size of the circle drawn around the marker.
                    MyLocationData locData = new MyLocationData.Builder().accuracy(accuracy).latitude(latitude).longitude(longitude).build();
                    baiduMap.setMyLocationData(locData);
                }
            }
        }, false);
    }

    private void loadNearbyStores(double longitude, double latitude) {
        ApiClient.getNearbyShops(longitude, latitude).subscribe(new ApiSubscriber<List<Shop>>() {

            @Override
            public void onStart() {
                // Each outcome below dismisses this progress dialog.
                NearbyStoreActivity.this.showProgress(null);
            }

            @Override
            protected void onSuccess(ApiResponse<List<Shop>> response) {
                NearbyStoreActivity.this.dismissProgress();
                // The same list drives both the rows and the markers, so list positions match the
                // marker order.
                storeAdapter.setStores(response.getData());
                showStoresOnMap(response.getData());
            }

            @Override
            protected void onFailure(ApiResponse<List<Shop>> response) {
                NearbyStoreActivity.this.dismissProgress();
                // The response's error code is mapped to a string resource for the alert.
                NearbyStoreActivity.this.showAlert(R.string.common_warning, HttpErrorMessages.getErrorMessageRes(response.getErrorCode()));
            }

            @Override
            protected void onOffline() {
                NearbyStoreActivity.this.showAlert(R.string.common_warning, R.string.http_error_offline);
                NearbyStoreActivity.this.dismissProgress();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The generated dispatcher calls startLocating if the request was granted.
        NearbyStoreActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    public class SDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions in the filter reach this receiver, so s is one of the
            // compared strings.
            String s = intent.getAction();
            if (s.equals("permission check error")) {
                // error_code defaults to 0 when the extra is missing.
                Toast.makeText(NearbyStoreActivity.this, "key 验证出错! 错误码 :" + intent.getIntExtra("error_code", 0)
                        + " ; 请在 AndroidManifest.xml 文件中检查 key 设置", Toast.LENGTH_SHORT).show();
            } else if (s.equals("permission check ok")) {
                Toast.makeText(NearbyStoreActivity.this, "key 验证成功! 功能可以正常使用", Toast.LENGTH_SHORT).show();
            } else if (s.equals("network error")) {
                Toast.makeText(NearbyStoreActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
