/*
 * Builds the home screen list as a RecyclerView adapter whose rows are fixed sections chosen by
 * position and by whether a user is signed in, not by a backing item list. getDataCount and
 * getViewType set the row layout, createItemViewHolder builds the matching inner holder, and each
 * holder's bindData pulls its content from the shared HomeDataLoader or SessionManager rather than
 * from getItem. Clicks in every row are forwarded to the DashboardView listener. Because sign-in
 * state is read again on every call, a change in session state must be followed by a full data-set
 * refresh so counts, types and holders stay consistent.
 */
package com.draverex.niaoda.app.ui.home;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.TextureMapView;
import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.user.UserRefresher;
import com.draverex.niaoda.app.data.model.Order;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.view.RoundCornerTextView;
import com.draverex.niaoda.common.widget.ultraviewpager.UltraViewPager;
import com.draverex.niaoda.common.widget.ultraviewpager.transformer.UltraPageTransformer;

import java.util.List;
import java.util.Locale;

public class HomeAdapter extends BaseRecyclerAdapter {

    private Activity activity;
    /**
     * Receives every click and navigation request raised by the row holders.
     */
    private DashboardView listener;
    /**
     * Holds the loaded section data; holders read its getters on each bind, so a rebind after a
     * load shows the new data.
     */
    private HomeDataLoader dataProvider;

    public HomeAdapter(Activity activity, DashboardView listener, HomeDataLoader dataProvider) {
        this.activity = activity;
        this.listener = listener;
        this.dataProvider = dataProvider;
    }

    @Override
    public Object getItem(int position) {
        // Always null, so every holder's bindData receives null and ignores it, reading its
        // content from dataProvider or SessionManager instead.
        return null;
    }

    @Override
    public int getDataCount() {
        boolean hasUser = SessionManager.getInstance().hasUser();
        // Signed in there are 7 rows (positions 0 to 6), signed out 5 (positions 0 to 4);
        // createItemViewHolder maps these positions to sections.
        return hasUser ? 7 : 5;
    }

    @Override
    public int getViewType(int position) {
        // The view type is the position, so a holder built for one row is never reused for another
        // row. Rows 1, 3 and 4 get a separate type when signed in, since their layout depends on it.
        if (SessionManager.getInstance().hasUser() && (position == 1 || position == 3 || position == 4)) {
            return position + 100;
        }
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = null;
        SessionManager sessionManager = SessionManager.getInstance();

        // Dropping the +100 offset recovers the row position, e.g. signed-in position 3 gets type
        // 103, and 103 % 100 = 3 picks the shopping history holder. Signed in: 0 scan, 1 points, 2
        // recommend, 3 shopping history, 4 coupons, 5 hot looks, 6 nearby. Signed out: 0 scan, 1
        // login, 2 recommend, 3 hot looks, 4 nearby.
        switch (viewType % 100) {
            case 1:
                // The holder class depends on the session state at creation time, read here rather
                // than from the view type.
                holder = sessionManager.hasUser() ?
                        new MemberPointViewHolder(LayoutInflater.from(activity).
                                inflate(R.layout.home_member_point_layout, parent, false)) :
                        new LoginViewHolder(LayoutInflater.from(activity).
                                inflate(R.layout.home_member_point_nologin_layout, parent, false));
                break;
            case 2:
                holder = new RecommendViewHolder(LayoutInflater.
                        from(activity).inflate(R.layout.home_recommend_item_layout, parent, false));
                break;
            case 3:
                holder = !sessionManager.hasUser() ?
                        new HotLooksViewHolder(LayoutInflater.
                                from(activity).inflate(R.layout.home_hot_looks_item_layout, parent, false)) :
                        new ShoppingHistoryViewHolder(LayoutInflater.
                                from(activity).inflate(R.layout.home_shopping_history_item_layout, parent, false));
                break;
            case 4:
                holder = !sessionManager.hasUser() ?
                        new NearbyViewHolder(LayoutInflater.
                                from(activity).inflate(R.layout.home_nearby_item_layout, parent, false)) :
                        new CouponViewHolder(LayoutInflater.
                                from(activity).inflate(R.layout.home_coupon_item_layout, parent, false));
                break;
            case 5:
                holder = new HotLooksViewHolder(LayoutInflater.
                        from(activity).inflate(R.layout.home_hot_looks_item_layout, parent, false));
                break;
            case 6:
                holder = new NearbyViewHolder(LayoutInflater.
                        from(activity).inflate(R.layout.home_nearby_item_layout, parent, false));
                break;
            default:
                // Reached for position 0 in both states, the scan and member entry row.
                holder = new MemberViewHolder(LayoutInflater.
                        from(activity).inflate(R.layout.home_scan_item_layout, parent, false));
                break;
        }

        return holder;
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        // Passes getItem's null through; the position argument is forwarded but the holders shown
        // do not use it.
        holder.bindData(getItem(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder)holder, position);
    }

    /**
     * 会员首页入口
     */
    private class MemberViewHolder extends ItemViewHolder {

        protected TextView shoppingRecordText;
        protected TextView couponText;
        private RoundCornerTextView couponCountText;
        private TextView scanButton;

        public MemberViewHolder(View view) {
            super(view);
            shoppingRecordText = (TextView) findView(R.id.member_shopping_record);
            shoppingRecordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShoppingHistoryClick();
                }
            });
            couponText = (TextView) findView(R.id.member_coupon);
            scanButton = (TextView) findView(R.id.member_scan_btn);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onScanClick();
                }
            });
            couponText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCouponClick();
                }
            });
            couponCountText = (RoundCornerTextView) findView(R.id.member_coupon_cnt);

            // Set once at construction; bindData only toggles visibility and text.
            couponCountText.setBackgroundColor(activity.getResources().getColor(R.color.grgray));
        }

        @Override
        public void bindData(Object bindData, int position) {
            // Signed-out users get the plain icons and no coupon badge; signed-in users get the
            // active icons and a badge when they have coupons.
            if (!SessionManager.getInstance().hasUser()) {
                couponCountText.setVisibility(View.GONE);
                shoppingRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shopping_record, 0, 0);
                couponText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vip_coupon, 0, 0);
            }else {
                UserEntity user = SessionManager.getInstance().getUser();
                // Zero or a negative total hides the badge, so a 0 count is never shown.
                if(user.getTotalCouponAmount() <= 0) {
                    couponCountText.setVisibility(View.GONE);
                }else {
                    couponCountText.setVisibility(View.VISIBLE);
                    couponCountText.setText(user.getTotalCouponAmount() + "");
                }
                shoppingRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shopping_record_active, 0, 0);
                couponText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vip_coupon_active, 0, 0);
            }
        }

    }

    /***
     * 会员点数，星级
     */
    private class MemberPointViewHolder extends ItemViewHolder {

        private TextView pointText;
        private TextView couponsTipText;
        private ImageView diamondIcon;
        private TextView expireTipText;
        private View divider;

        public MemberPointViewHolder(View view) {
            super(view);
            pointText = (TextView) findView(R.id.member_point);
            couponsTipText = (TextView) findView(R.id.member_coupons_tips);
            diamondIcon = (ImageView) findView(R.id.member_diamond_ic);
            expireTipText = (TextView) findView(R.id.member_coupons_expire_tips);
            divider = findView(R.id.divider1);

            // A tap on the whole row first refreshes the user from the server and opens the
            // membership rules page only on success; a failed refresh does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new UserRefresher().refresh(activity, new UserRefresher.RefreshCallback(){
                        @Override
                        public void onSuccess() {
                            SessionManager sessionManager = SessionManager.getInstance();
                            // Passes the user's level points as stars_number (an empty string if
                            // the session has no user by then) and the session key as token.
                            listener.openWebPage(HostConfig.buildApiUrl("member_rules2/membership.html", "stars_number",
                                    sessionManager.hasUser() ? String.valueOf(sessionManager.getLevelPoints()) : "", "token",SessionManager.getInstance().getKey()));
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            });
        }

        @Override
        public void bindData(Object bindData, int position) {
            if (SessionManager.getInstance().hasUser()) {
                SessionManager sessionManager = SessionManager.getInstance();
                UserEntity user = sessionManager.getUser();
                // Without member info the row keeps whatever text it last showed.
                if(user.getMemberInfo()!= null) {
                    pointText.setText(String.format(Locale.CHINESE, "%d", user.getMemberInfo().getPoints()));
                    expireTipText.setText(NDApplication.formatString(R.string.home_member_expired_coupon_tips, sessionManager.getTotalCouponAmount()));
                    int nextLevel;
                    // nextLevel is the number of points left to the next multiple of 100: 250
                    // gives 100 - 50 = 50, while 0 gives 100 and -20 gives 120.
                    if (user.getPointAmount() > 0) {
                        nextLevel = (int) (100 - (user.getPointAmount() % 100));
                    } else {
                        nextLevel = (int) (100 - user.getPointAmount());
                    }
                    couponsTipText.setText(NDApplication.formatString(R.string.home_member_next_level_tips, nextLevel));

                    setStarImage(nextLevel, diamondIcon);
                }
            }
        }

        private void setStarImage(int i, ImageView diamondIcon) {
            // Converts back to progress within the current hundred and scales it to 0..6:
            // nextLevel 50 gives point 50 and floor(0.5 * 6) = 3, so image s3; nextLevel 1 gives
            // point 99 and floor(5.94) = 5, so s5.
            int point = 100 - i;
            int startLevel = (int)Math.floor((float)point / 100 * 6);

            switch (startLevel){
                case 0: /* 未达到1级*/
                case 1:
                    diamondIcon.setImageResource(R.drawable.s1);
                    break;
                case 2:
                    diamondIcon.setImageResource(R.drawable.s2);
                    break;
                case 3:
                    diamondIcon.setImageResource(R.drawable.s3);
                    break;
                case 4:
                    diamondIcon.setImageResource(R.drawable.s4);
                    break;
                case 5:
                    diamondIcon.setImageResource(R.drawable.s5);
                    break;
                default:
                    // Covers results outside 0..5; a negative balance such as nextLevel 120 gives
                    // point -20 and floor(-1.2) = -2, so s1 is shown.
                    if (startLevel > 0)
                        diamondIcon.setImageResource(R.drawable.s5);
                    else
                        diamondIcon.setImageResource(R.drawable.s1);
                    break;
            }
        }
    }

    /**
     * 推荐穿搭
     */
    private class RecommendViewHolder extends ItemViewHolder {

        private View viewMoreButton;
        private UltraViewPager viewPager;
        private View btnContainer;
        private View addButton;
        private RecommendAdapter recommendAdapter;

        public RecommendViewHolder(View view) {
            super(view);
            btnContainer = findView(R.id.home_recommend_btn_container);
            viewPager = (UltraViewPager) view.findViewById(R.id.home_recommend_view_pager);
            // Each page takes 70% of the width, so the neighbouring page stays partly visible.
            viewPager.setMultiScreen(0.7f);//一个Item 占一屏 70%
            viewPager.setIsShowTwoPage(true);
            viewPager.setPageTransformer(false, new UltraPageTransformer());
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The view-more and add buttons are shown only while the last recommendation
                    // page is selected.
                    if (recommendAdapter != null
                            && position == recommendAdapter.getCount() - 1) {
                        btnContainer.setVisibility(View.VISIBLE);
                    } else {
                        btnContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            viewMoreButton = findView(R.id.home_recommend_view_more_btn);
            viewMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewMoreRecommend();
                }
            });
            addButton = findView(R.id.home_recommend_add_btn);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddRecommend();
                }
            });
        }

        @Override
        public void bindData(Object bindData, int position) {
            // A fresh adapter is set on every bind so the pager shows the latest list from the
            // loader; this also resets the pager to its first page.
            recommendAdapter = new RecommendAdapter(activity, listener);
            recommendAdapter.setItems(dataProvider.getRecommends());
            viewPager.setAdapter(recommendAdapter);
        }


    }

    /**
     * 显示购物记录
     */
    private class ShoppingHistoryViewHolder extends ItemViewHolder {

        /**
         * Shared by the thumbnails row and the total count, both of which open the shopping
         * history.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShoppingHistoryClick();
            }
        };

        private View lineContainer;
        private ImageView firstAvatar;
        private ImageView secondAvatar;
        private ImageView thirdAvatar;
        private View emptyView;
        private TextView totalCountText;
        private TextView orderInfoText;
        private TextView orderFromText;
        private TextView orderDateText;

        {
            // This instance initializer runs after super(view) returns, so findView can already
            // resolve views, and before the constructor body, which attaches clickListener to
            // these fields.
            lineContainer = findView(R.id.shopping_line_container);
            firstAvatar = (ImageView) findView(R.id.img1);
            secondAvatar = (ImageView) findView(R.id.img2);
            thirdAvatar = (ImageView) findView(R.id.img3);
            emptyView = findView(R.id.home_shopping_history_empty_view);
            totalCountText = (TextView) findView(R.id.total_line_count);
            orderInfoText = (TextView) findView(R.id.home_shopping_order_info);
            orderFromText = (TextView) findView(R.id.home_shopping_order_from);
            orderDateText = (TextView) findView(R.id.home_shopping_order_date);
        }

        public ShoppingHistoryViewHolder(View view) {
            super(view);

            lineContainer.setOnClickListener(clickListener);
            totalCountText.setOnClickListener(clickListener);
        }

        @Override
        public void bindData(Object bindData, int position) {
            // Only the first order in the list is shown; an empty list swaps the order details for
            // the empty view.
            List<Order> timeLineList = dataProvider.getShoppingOrders();
            if (AppUtil.isEmpty(timeLineList)) {
                lineContainer.setVisibility(View.GONE);
                orderInfoText.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                totalCountText.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                orderDateText.setVisibility(View.VISIBLE);
                bindOrder(timeLineList.get(0));
            }
        }

        private void bindOrder(Order order) {
            List<Order.OrderLine> lines = order.getLines();

            if (AppUtil.isEmpty(lines)) {
                lineContainer.setVisibility(View.GONE);
                totalCountText.setVisibility(View.GONE);
                orderInfoText.setVisibility(View.GONE);
            } else {
                lineContainer.setVisibility(View.VISIBLE);
                firstAvatar.setVisibility(View.VISIBLE);
                totalCountText.setVisibility(View.VISIBLE);
                orderInfoText.setVisibility(View.VISIBLE);
                // The first line's thumbnail always goes into the middle image; the outer images
                // are hidden (INVISIBLE, keeping their space) or filled depending on the line
                // count.
                Glide.with(activity).load(lines.get(0).getThumbnailUrl()).placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar).into(secondAvatar);
                // One line: only the middle image. Two lines: second line in the left image. Three
                // or more: second line left, third line right, the rest shown only through the
                // total count.
                if (lines.size() == 1) {
                    firstAvatar.setVisibility(View.INVISIBLE);
                    thirdAvatar.setVisibility(View.INVISIBLE);
                } else if (lines.size() == 2) {
                    firstAvatar.setVisibility(View.VISIBLE);
                    thirdAvatar.setVisibility(View.INVISIBLE);
                    Glide.with(activity).load(lines.get(1).getThumbnailUrl()).placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar).into(firstAvatar);
                } else {
                    firstAvatar.setVisibility(View.VISIBLE);
                    thirdAvatar.setVisibility(View.VISIBLE);
                    Glide.with(activity).load(lines.get(1).getThumbnailUrl()).placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar).into(firstAvatar);
                    Glide.with(activity).load(lines.get(2).getThumbnailUrl()).placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar).into(thirdAvatar);
                }
                // The total is the number of lines in this order, not the number of orders.
                totalCountText.setText(NDApplication.formatString(R.string.home_shopping_history_total_label, lines.size()));

                // Two decimals with a dot separator, e.g. a paid amount of 12.5 shows as "¥
                // 12.50".
                orderInfoText.setText(String.format(Locale.CHINESE, "¥ %.2f", order.getPaidAmount()));
                orderFromText.setText(order.getShopName());
                orderDateText.setText(ELApplication.formatString(R.string.home_shopping_history_order_date, order.getCreateTime(), order.getOrderNo()));

            }
        }
    }

    /**
     * 显示HOT搭配
     */
    private class HotLooksViewHolder extends ItemViewHolder {

        private ImageView hotLooksImage;

        public HotLooksViewHolder(View view) {
            super(view);

            hotLooksImage = (ImageView) view.findViewById(R.id.home_hot_looks_img);
            hotLooksImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onHotLooksClick();
                }
            });
        }

        @Override
        public void bindData(Object bindData, int position) {
            // Loads with the application context, so the request is not tied to the activity;
            // dontAnimate skips the fade when the row is rebound after a data change.
            Glide.with(NDApplication.getAppContext()).load(dataProvider.getHotLookImageId()).dontAnimate().
                    into(hotLooksImage);
        }
    }

    /**
     * 显示优惠券
     */
    private class CouponViewHolder extends ItemViewHolder {

        private UltraViewPager viewPager;
        private CouponAdapter couponAdapter;
        private View emptyView;


        public CouponViewHolder(View view) {
            super(view);
            emptyView = findView(R.id.home_coupon_empty_view);
            viewPager = (UltraViewPager) view.findViewById(R.id.home_coupon_view_pager);
            viewPager.setMultiScreen(0.7f);//一个Item 占一屏 70%
            viewPager.setPageTransformer(false, new UltraPageTransformer());
        }

        @Override
        public void bindData(Object bindData, int position) {
            couponAdapter = new CouponAdapter();
            // Shows the list the loader fetched through ApiClient.getLatestCoupons, which it
            // exposes as getHotLooks.
            couponAdapter.setCoupons(dataProvider.getHotLooks());
            viewPager.setAdapter(couponAdapter);
            // Zero pages hides the pager and shows the empty view instead.
            if (couponAdapter.getCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示附近的店铺
     */
    private class NearbyViewHolder extends ItemViewHolder {
        private NearbyShopView nearbyMapView;

        public NearbyViewHolder(View view) {
            super(view);
            nearbyMapView = (NearbyShopView) findView(R.id.nearby_map_view);
            nearbyMapView.setOnClickMoreShopBtnListener(new NearbyShopView.OnMoreShopClickListener() {
                @Override
                public void onMoreShopClick(NearbyShopView view, TextureMapView mapView) {
                    // Hands the map view to the listener and also posts a notification to the
                    // family tab.
                    listener.openNearbyMap(mapView);
                    AppNavigator.showNotification(AppNavigator.TabTitles.FAMILY_PAGE,
                            "更多店铺", "点击更多店铺");
                }
            });
        }

        @Override
        public void bindData(Object bindData, int position) {
            // Resumes the map on every bind.
            nearbyMapView.refresh();
        }
    }

    /**
     * 未登录时显示
     */
    private class LoginViewHolder extends ItemViewHolder {

        private TextView loginButton;
        private TextView learnMoreText;

        public LoginViewHolder(View view) {
            super(view);

            loginButton = (TextView) findView(R.id.home_login);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the login flow through the session; the list changes to its signed-in
                    // layout only after the adapter is refreshed.
                    SessionManager.getInstance().openLogin();
                }
            });
            learnMoreText = (TextView) findView(R.id.home_learn_more);
            learnMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openWebPage(HostConfig.buildApiUrl("member_rules/membership.html"));
                }
            });
        }

        /**
         * The signed-out row has static content, so there is nothing to bind.
         */
        @Override
        public void bindData(Object bindData, int position) {

        }
    }
}
