/*
 * Drives the store finder from a planted location to the map screen. Fine-location permission and
 * a last-known GPS fix are set in the shadow LocationManager. Then the dashboard's home list is
 * scrolled to its nearby-store row, whose top store is checked before its more button opens
 * NearbyStoreActivity. There the list must settle at four stores ordered by distance from the fix,
 * with one map overlay each. A tapped row must show that store's address, and a broadcast with the
 * action "network error" must end in a toast.
 */
package com.draverex.niaoda.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.baidu.mapapi.map.TextureMapView;
import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyStoreActivityTest {

    @Test
    public void storeMapListsTheNearestShopsFirst() {
        TestSupport.server();
        Context app = RuntimeEnvironment.getApplication();
        // Permission, provider and fix are all in place before any activity starts, so the screens
        // find the location already there when they ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2740);
        here.setLongitude(120.1630);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        DashboardActivity dashboard = TestSupport.dashboard();
        RecyclerView home = dashboard.findViewById(R.id.home_content_list);
        // The nearby-store row is at adapter position 4. Scrolling makes RecyclerView lay out and
        // bind it; an unbound row has no views for findViewById to reach.
        home.scrollToPosition(4);
        TestSupport.settle();
        assertEquals("武林银泰店", ((TextView) dashboard.findViewById(R.id.nearby_store_name)).getText().toString());
        dashboard.findViewById(R.id.more_shop_btn).performClick();
        NearbyStoreActivity map = TestSupport.next(NearbyStoreActivity.class);
        RecyclerView list = (RecyclerView) map.findViewById(R.id.nearby_store_list_view);
        // The store list fills only after the store query returns, so the test polls until all
        // four rows are attached.
        TestSupport.waitFor(() -> list.getChildCount() == 4);

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nearby_store_name)).getText().toString());
        }
        assertEquals(List.of("武林银泰店", "西湖银泰店", "滨江星光店", "南京西路店"), names);
        // One overlay per listed store, so four stores give four overlays.
        assertEquals(4, ((TextureMapView) map.findViewById(R.id.map_view)).getMap().getOverlays().size());
        list.getChildAt(1).performClick();
        TestSupport.settle();
        assertEquals("杭州市延安路98号", ((TextView) map.findViewById(R.id.nearby_selected_store_address)).getText().toString());

        // The activity listens for this action string; sending it directly plays the app's own
        // network-error signal without a real failure.
        map.sendBroadcast(new Intent("network error"));
        TestSupport.settle();
        assertEquals("网络出错", ShadowToast.getTextOfLatestToast());
    }
}
