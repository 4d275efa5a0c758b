/*
 * Builds the home screen: a collapsing app bar with a greeting and banner, a pull-to-refresh
 * RecyclerView fed by HomeAdapter, a scan button and a floating VIP button. restoreView finds the
 * views and creates the HomeDataLoader and starts its first load. onActivityCreated later joins
 * that loader to a new HomeAdapter, so restoreView must have run first. HomeEvent messages from
 * the RxBus and the loader's own refreshes end in refreshViews. A self-reposting Runnable reloads
 * the greeting and banner every two minutes until onDestroy removes it.
 */
package com.draverex.niaoda.app.ui.home;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.view.HomeVipBtn;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.tools.statusbar.StatusBarUtils;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.view.AppBarStateChangeListener;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 首页 Fragment
 */
public class HomeFragment extends BaseFragment {

    private RecyclerView contentList;
    private TextView scanButton;
    private TextView welcomeText;             // 顶部问候语 文本框
    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout refreshLayout;
    private Toolbar toolbar;
    /**
     * Created in restoreView, so it is null until then; the swipe listener and the adapter both
     * depend on it.
     */
    private HomeDataLoader presenter;
    private HomeAdapter adapter;
    private DashboardView homeHost;
    private HomeVipBtn vipButton;
    private ImageView bannerImage;
    private Subscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subscription is made in onCreate, before any view exists, and is kept so onDestroy
        // can release it.
        subscription = RxBus.getInstance().toObservable(HomeEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new IgnoreErrorSubscriber() {

                    @Override
                    public void onNext(Object homeEvent) {
                        onEvent((HomeEvent)homeEvent);
                    }

                    public void onEvent(HomeEvent event) {
                        // Events can arrive before onActivityCreated has built the adapter;
                        // refreshViews would throw on a null adapter, so early events are dropped.
                        if (adapter != null) {
                            refreshViews();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // bannerRefresher reposts itself on contentList, so the pending callback must be removed
        // here or it would keep firing after the fragment is gone.
        if (contentList != null) {
            contentList.removeCallbacks(bannerRefresher);
        }
        super.onDestroy();
        RxBus.unsubscribeQuietly(subscription);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_layout;
    }

    /**
     * 初始化首页视图，并为透明状态栏调整 Toolbar
     */
    @Override
    protected void restoreView(Bundle savedInstanceState, boolean mainWindow) {
        super.restoreView(savedInstanceState, mainWindow);
        // A toolbar found on an earlier pass is reused rather than looked up again.
        if(toolbar == null) {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
        }

        ((BaseActivity)getActivity()).setSupportActionBar(toolbar);
        ((DashboardActivity) getActivity()).applyIntentSettings();

        // go translucent
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On these SDK levels the status bar is translucent. Unless this is the main window,
            // the toolbar is pushed down by the status bar height so it does not sit under the
            // bar.
            if (!mainWindow) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    CollapsingToolbarLayout.LayoutParams layoutParams =
                            (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                    layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(getResources());
                }
                else {
                    toolbar.setPadding(toolbar.getPaddingLeft(),
                            toolbar.getPaddingTop() + StatusBarUtils.getStatusBarHeight(getResources()),
                            toolbar.getPaddingRight(),
                            toolbar.getPaddingBottom());
                }
            }
        }

        this.refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // presenter is assigned further down in this method, before the user can swipe, so
                // it is set by the time this runs.
                presenter.refresh();
            }
        });

        scanButton = (TextView)findViewById(R.id.home_scan_btn);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeHost.onScanClick();
            }
        });
        // The list gets its layout manager here, but its adapter only in onActivityCreated.
        this.contentList = (RecyclerView)findViewById(R.id.home_content_list);
        contentList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.welcomeText = (TextView)findViewById(R.id.home_welcome);
        this.bannerImage = (ImageView) findViewById(R.id.banner_img);
        // Posting defers the first greeting and banner load until the list is attached, and the
        // Runnable schedules all later loads itself.
        contentList.post(bannerRefresher);
        appBarLayout = (AppBarLayout)findViewById(R.id.new_home_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarState state) {
                // The scan button is shown only when the bar is fully collapsed and hidden when it
                // is fully expanded. Intermediate states leave it as it was.
                if (scanButton != null) {
                    if (state == AppBarState.COLLAPSED) {
                        scanButton.setVisibility(View.VISIBLE);
                    }
                    else if (state == AppBarState.EXPANDED) {
                        scanButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        presenter = new HomeDataLoader();
        // The first load starts before the adapter exists; the loader gets its adapter later
        // through setAdapter in onActivityCreated.
        presenter.refresh();

        vipButton = (HomeVipBtn)findViewById(R.id.vip_btn);
        contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The VIP button hides while the list is dragged or flinging and comes back once
                // scrolling goes idle.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    vipButton.hide();
                }
                else {
                    vipButton.show();
                }
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user opens VipCardActivity with a shared-element transition from the
                // button under the named transition; otherwise the login screen opens instead.
                if (SessionManager.getInstance().hasUser()) {
                    Intent intent = new Intent(getContext(), VipCardActivity.class);
                    String transition = getString(R.string.vip_card_transition_name);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), vipButton, transition);
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
                else {
                    SessionManager.getInstance().openLogin();
                }
            }
        });

        // The button is only visible to a signed-in user; refreshViews repeats this check after
        // every refresh, since the session can change.
        vipButton.setVisibility(!SessionManager.getInstance().hasUser() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Casts the host to DashboardView; both the scan button and the adapter call back into it.
        this.homeHost = (DashboardView)getActivity();
        adapter = new HomeAdapter(getActivity(), homeHost, presenter);
        // The loader and the adapter hold each other: the adapter reads from the loader, and the
        // loader is handed the adapter so later loads can reach it.
        presenter.setAdapter(adapter);
        contentList.setAdapter(adapter);
    }

    /**
     * Called from HomeEvent and expected after loads complete. It assumes the adapter, refresh
     * layout and VIP button all exist, which holds only after onActivityCreated.
     */
    public void refreshViews() {
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);

        vipButton.setVisibility(!SessionManager.getInstance().hasUser() ? View.GONE : View.VISIBLE);
    }

    /**
     * Repeats every 120000 ms (2 * 60 * 1000). Each run sets the greeting text and restarts the
     * banner load, then queues itself again.
     */
    private Runnable bannerRefresher = new Runnable(){
        @Override
        public void run() {
            NDApplication application = (NDApplication) NDApplication.getAppContext();
            Greetings greetings = application.getSystemConfig();
            // The config's greeting is used only when the config exists and its slogan list is
            // non-empty; in every other case the default string resource is shown.
            if (greetings != null && !AppUtil.isEmpty(greetings.getSlogans())) {
                welcomeText.setText(greetings.getGreeting());
            }
            else {
                // 使用默认值
                welcomeText.setText(R.string.default_greetings);
            }
            
            // Skips the image load while the fragment is detached, because Glide.with needs a live
            // activity. The greeting and the next run are still handled.
            if(getActivity() != null) {
                // Glide 图片加载
                Glide.with(HomeFragment.this.getActivity())
                        .load("https://images.example/banner/banner.jpg")
                        .error(R.drawable.banner_img)
                        .placeholder(R.drawable.banner_img)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(bannerImage);
            }
            
            // Queued on contentList so that onDestroy can cancel it with removeCallbacks on the
            // same view.
            contentList.postDelayed(bannerRefresher, 2 * 60 * 1000); /* 每 2 分钟刷新问候语和大图 */
        }
    };
}
