/*
 * Runs the main tabbed screen. A checkable tab group calls switchFragment, which detaches the
 * visible fragment and attaches or adds one of three fragments kept in fields and found by tag,
 * and currentTabId survives recreation through the saved state. A start-side drawer holds a menu
 * fragment that is told when the drawer opens and closes. onCreate makes event-bus subscriptions
 * and posts a delayed update check, and onDestroy releases both. Scan and image-picker actions go
 * through DashboardPermissions, which calls back startScan, startImagePicker or the denial
 * handler, and the scan result comes back through onActivityResult.
 */
package com.draverex.niaoda.app.ui.dashboard;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.TextureMapView;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.navigation.Navigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.event.ArticleHolder;
import com.draverex.niaoda.app.event.FlagEvent;
import com.draverex.niaoda.app.user.UserRefresher;
import com.draverex.niaoda.app.data.model.ArticleStats;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.ui.NearbyStoreActivity;
import com.draverex.niaoda.app.ui.collocation.CollocationHomeFragment;
import com.draverex.niaoda.app.ui.collocation.CollocationImagePickerActivity;
import com.draverex.niaoda.app.ui.collocation.RecommendFragment;
import com.draverex.niaoda.app.ui.family.ArticleEditorActivity;
import com.draverex.niaoda.app.ui.home.DashboardView;
import com.draverex.niaoda.app.ui.home.HomeFragment;
import com.draverex.niaoda.app.ui.home.HomeMenuFragment;
import com.draverex.niaoda.app.ui.home.ScanActivity;
import com.draverex.niaoda.app.ui.mine.PersonalInfoActivity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.WorkerThread;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.tools.statusbar.StatusBarUtils;
import com.draverex.niaoda.common.tools.update.UpdateHelper;
import com.draverex.niaoda.common.util.SharedPrefs;
import com.draverex.niaoda.common.widget.checkableLayout.CheckableGroupLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The permission-annotated methods below are called from DashboardPermissions in this package,
 * which checks and requests the permissions itself and passes the outcome back here.
 */
@RuntimePermissions
public class DashboardActivity extends BaseActivity implements DashboardView, CheckableGroupLayout.OnCheckedChangeListener {
 private CheckableGroupLayout tabGroup;
 private HomeFragment mineFragment;
 private CollocationHomeFragment collocationFragment;
 private RecommendFragment recommendFragment;
 /**
  * Id of the tab whose fragment is attached now. switchFragment reads it to know which fragment to
  * detach, and onSaveInstanceState saves it.
  */
 private int currentTabId;
 /**
  * switchFragment sets this equal to currentTabId after each switch, and onResume compares the
  * two.
  */
 private int previousTabId;
 private FragmentManager fragmentManager;
 private TextView collocationUpdateFlag;
 private FrameLayout scanButton;
 private View newArticleView;
 private DrawerLayout drawerLayout;
 private ActionBarDrawerToggle drawerToggle;
 private HomeMenuFragment leftMenuFragment;
 /**
  * Posted on the worker thread one second after creation. onDestroy cancels it so it cannot run
  * once the activity is gone.
  */
 private Runnable updateCheckTask = new Runnable() {
  @Override
  public void run() {
   UpdateHelper.checkImportantUpdate();
  }
 };
 private Subscription firstEventSubscription;
 private Subscription secondEventSubscription;
 /**
  * Both dialogs are built on first use and then reused, so later calls only show them again.
  */
 private Dialog promotionDialog;
 private Dialog uploadRejectDialog;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.home_activity);
  fragmentManager = getSupportFragmentManager();
  initViews(savedInstanceState);
  subscribeEvents();
  // The 1000 ms delay keeps the update check from running in the same pass as the first layout.
  WorkerThread.getInstance().postDelayed(updateCheckTask, 1000);
  setTitle(R.string.menu_home);
  StatusBarUtils.setStatusBarDarkMode(this, false);
  AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "主界面", "进入主界面");
 }

 /**
  * The dialog is built and shown only when shouldShowPromotion returns true. That call also
  * records the day, so one day gives at most one true.
  */
 private void showPromotionDialog() {
  if (shouldShowPromotion()) {
   if (promotionDialog == null) {
    promotionDialog = new Dialog(this, R.style.dialog);
    View view = getLayoutInflater().inflate(R.layout.activity_layout, null);
    promotionDialog.setContentView(view);
    promotionDialog.setCancelable(false);
    promotionDialog.setCanceledOnTouchOutside(false);
    // The window attributes are changed after show(), and they are then set to fill the screen in
    // both directions.
    promotionDialog.show();

    Window dialogWindow = promotionDialog.getWindow();
    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    WindowManager windowManager = dialogWindow.getWindowManager();
    Display display = windowManager.getDefaultDisplay();

    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

    dialogWindow.setAttributes(lp);
    ImageView imageView = (ImageView) promotionDialog.findViewById(R.id.main_iv);
    LinearLayout.LayoutParams pars = (LinearLayout.LayoutParams) imageView.getLayoutParams();
    // The image takes 75% of the display width, and its height keeps the 751:598 proportion of
    // that width. For a 1080 px display: width 810, height 1080*751*0.75/598 = 1017.
    pars.width = (int)(display.getWidth() * 0.75f);
    pars.height = (int)(display.getWidth() * 751 * 0.75f / 598);
    imageView.setLayoutParams(pars);

    ImageView closeIV = (ImageView) promotionDialog.findViewById(R.id.close_iv);
    closeIV.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      promotionDialog.dismiss();
     }
    });
   } else {
    // Reached only when shouldShowPromotion is true again, which is the first call on another
    // qualifying day. Then the existing dialog is shown if it was dismissed.
    if(!promotionDialog.isShowing()) {
     promotionDialog.show();
    }
   }
  }
 }

 /**
  * Uses the same layout as the promotion dialog but swaps in a different image and sizes it at 60%
  * of display width. For 1080 px: width 648, height 1080*601*0.6/477 = 816. It has no daily gate.
  */
 private void showUploadRejectDialog() {
  if (uploadRejectDialog == null) {
   uploadRejectDialog = new Dialog(this, R.style.dialog);
   View view = getLayoutInflater().inflate(R.layout.activity_layout, null);
   uploadRejectDialog.setContentView(view);
   uploadRejectDialog.setCancelable(false);
   uploadRejectDialog.setCanceledOnTouchOutside(false);
   uploadRejectDialog.show();

   Window dialogWindow = uploadRejectDialog.getWindow();
   WindowManager.LayoutParams lp = dialogWindow.getAttributes();
   WindowManager windowManager = dialogWindow.getWindowManager();
   Display display = windowManager.getDefaultDisplay();

   lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
   lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

   dialogWindow.setAttributes(lp);
   ImageView imageView = (ImageView) uploadRejectDialog.findViewById(R.id.main_iv);
   imageView.setImageResource(R.drawable.reject_upload);
   LinearLayout.LayoutParams pars = (LinearLayout.LayoutParams) imageView.getLayoutParams();
   pars.width = (int)(display.getWidth() * 0.6f);
   pars.height = (int)(display.getWidth() * 601 * 0.6f / 477);
   imageView.setLayoutParams(pars);

   ImageView closeIV = (ImageView) uploadRejectDialog.findViewById(R.id.close_iv);
   closeIV.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     uploadRejectDialog.dismiss();
    }
   });
  } else {
   if(!uploadRejectDialog.isShowing()) {
    uploadRejectDialog.show();
   }
  }
 }

 /**
  * Prefix of the per-day preference key. Year, month and day are appended to it.
  */
 private final String KEY_ACTIVITY_DATE = "activity_date";
 // Shown at most once per day from Feb 11 to Feb 29, 2020 (Calendar months are zero-based)
 private boolean shouldShowPromotion() {
  boolean should = false;
  long currTime = System.currentTimeMillis();
  // The calendar comes from a default SimpleDateFormat, so the date fields follow the device's
  // default time zone and locale.
  Calendar calendar = new SimpleDateFormat().getCalendar();
  calendar.setTime(new Date(currTime));
  int year = calendar.get(Calendar.YEAR);
  int month = calendar.get(Calendar.MONTH);
  int day = calendar.get(Calendar.DAY_OF_MONTH);

  if(year == 2020 && month == 1 && day >= 11 && day <= 29) {
   long milli = SharedPrefs.getLong(KEY_ACTIVITY_DATE + year + month + day);
   // A stored value of 0 means this day has not been handled yet. Storing the current time here
   // makes every later call on the same day return false.
   if(milli == 0) {
    should = true;
    SharedPrefs.setLong(KEY_ACTIVITY_DATE + year + month + day, currTime);
   }
  }

  return should;
 }

 @Override
 protected void onNewIntent(Intent intent) {
  super.onNewIntent(intent);
  // Refreshes the home fragment when the running activity is brought back by an intent. It relies
  // on mineFragment having been set in onCreate.
  mineFragment.refreshViews();
 }

 @Override
 protected void onResume() {
  super.onResume();

  showPromotionDialog();
  // If the recorded tab differs from the current one, the group is checked back to the recorded
  // tab.
  if (previousTabId != currentTabId) {
   tabGroup.check(previousTabId);
  }
 }

 @Override
 public void finish() {
  super.finish();
 }

 @Override
 protected void onPause() {
  super.onPause();

  // Closes the drawer when the screen leaves the foreground, so it is shut when the user returns.
  closeDrawer();
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();

  WorkerThread.getInstance().cancel(updateCheckTask);
  unsubscribeEvents();
  // Pairs with the notification in onCreate so that entry and exit both get reported.
  AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "主界面", "退出主界面");
 }

 @Override
 protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  // The key must match the one initViews reads when the activity is recreated.
  outState.putInt("mCurrentForegroundId", currentTabId);
 }

 @Override
 public void onBackPressed() {
  // On the collocation tab, back first goes back in that fragment's web view. Only when the web
  // view cannot go back is the task moved to the background, which keeps the activity alive
  // instead of finishing it.
  if (currentTabId == R.id.tab_collocation && collocationFragment.goBackInWebView()) {
  } else {
   moveTaskToBack(true);
  }
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  final int id = item.getItemId();
  boolean consumed;
  switch (id) {
   case android.R.id.home:
    // The home button toggles the start drawer and always consumes the event.
    if (drawerLayout.isDrawerVisible(Gravity.START)) {
     drawerLayout.closeDrawer(Gravity.START);
    } else {
     drawerLayout.openDrawer(Gravity.START);
    }
    consumed = true;
    break;
   default:
    consumed = super.onOptionsItemSelected(item);
    break;
  }
  return consumed;
 }

 /**
  * Swaps the home-as-up arrow for the drawer icon. It does nothing when there is no action bar.
  */
 public void applyIntentSettings() {
  ActionBar actionBar = getSupportActionBar();
  if (actionBar != null) {
   actionBar.setHomeAsUpIndicator(R.drawable.ic_home_drawer);
   actionBar.setDisplayHomeAsUpEnabled(true);
  }
 }

 private void subscribeEvents() {
  // FlagEvent handling is moved to the main thread before handleUserEvent runs.
  firstEventSubscription = RxBus.getInstance().toObservable(FlagEvent.class)
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(new IgnoreErrorSubscriber() {
     @Override
     public void onNext(Object o) {
      handleFlag((FlagEvent) o);
     }

     public void handleFlag(FlagEvent event) {
      handleUserEvent(event);
     }
    });

  // No scheduler is set here, so the flag's visibility is changed on whichever thread posts the
  // ArticleHolder. Any ArticleHolder event shows the flag, and choosing the home tab hides it.
  secondEventSubscription = RxBus.getInstance().toObservable(ArticleHolder.class)
    .subscribe(new IgnoreErrorSubscriber() {
     @Override
     public void onNext(Object o) {
      showUpdateFlag((ArticleHolder) o);
     }

     public void showUpdateFlag(ArticleHolder holder) {
      collocationUpdateFlag.setVisibility(View.VISIBLE);
     }
    });
 }

 private void unsubscribeEvents() {
  RxBus.unsubscribeQuietly(firstEventSubscription);
  RxBus.unsubscribeQuietly(secondEventSubscription);
 }

 /**
  * On restore, fragments the FragmentManager brought back are found by tag, and fragments with no
  * match are created fresh. The matched ones are detached so that switchFragment can attach
  * whichever tab is checked next. On a fresh start all three are new and the home tab comes first.
  */
 private void initViews(Bundle savedInstanceState) {
  if (savedInstanceState != null) {
   // If the saved key is missing, the fallback is the tab group's own id, not a tab id.
   currentTabId = savedInstanceState.getInt("mCurrentForegroundId", R.id.tab_rg_menu);
   FragmentTransaction transaction = fragmentManager.beginTransaction();
   collocationFragment = (CollocationHomeFragment)fragmentManager.findFragmentByTag("HOME");
   if(collocationFragment == null) {
    collocationFragment = new CollocationHomeFragment();
   } else {
    transaction.detach(collocationFragment);
   }
   mineFragment = (HomeFragment)fragmentManager.findFragmentByTag("MINE");
   if(mineFragment == null) {
    mineFragment = new HomeFragment();
   } else {
    transaction.detach(mineFragment);
   }
   recommendFragment = (RecommendFragment)fragmentManager.findFragmentByTag("RECOMMEND");
   if(recommendFragment == null) {
    recommendFragment = new RecommendFragment();
   } else {
    transaction.detach(recommendFragment);
   }
   transaction.commit();
   // Runs the detach right away, so the fragments are already detached when the tab group is
   // checked below.
   fragmentManager.executePendingTransactions();
  } else {
   collocationFragment = new CollocationHomeFragment();
   mineFragment = new HomeFragment();
   recommendFragment = new RecommendFragment();
   currentTabId = R.id.tab_home;
  }
  // Starts with both ids equal, so onResume does nothing until they diverge.
  previousTabId = currentTabId;
  collocationUpdateFlag = findViewCast(R.id.tab_collocation_update_flag);
  newArticleView = findViewById(R.id.tab_new_article);
   newArticleView.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     // Without a logged-in user, the login flow opens instead of the editor.
     if (!SessionManager.getInstance().hasUser()) {
      SessionManager.getInstance().openLogin();
     } else {
      startActivity(new Intent(DashboardActivity.this, ArticleEditorActivity.class));
     }
    }
   });
   scanButton = (FrameLayout) findViewById(R.id.tab_scan);
   scanButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     // Goes through the permission helper, which either starts the scan at once or asks for camera
     // and storage access first.
     DashboardPermissions.requestScanPermission(DashboardActivity.this);
    }
   });

  tabGroup = (CheckableGroupLayout) findViewById(R.id.tab_rg_menu);
  // The listener is registered before the initial check so that the check can reach onTabChecked
  // and attach the first fragment.
  tabGroup.setOnCheckedChangeListener(this);
  tabGroup.check(currentTabId);

  drawerLayout = findViewCast(R.id.home_activity_root);

  // The left menu fragment comes from the layout. It gets the drawer so it can work the drawer
  // itself.
  leftMenuFragment = (HomeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu_layout);
  leftMenuFragment.setDrawerLayout(drawerLayout);
  setupDrawer();
 }

 private void setupDrawer() {
  // Zero is passed for both accessibility description resources. The overrides refresh the options
  // menu and forward open and close to the menu fragment.
  drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
   @Override
   public void onDrawerOpened(View drawerView) {
    super.onDrawerOpened(drawerView);
    invalidateOptionsMenu();
    leftMenuFragment.onMenuOpened();
   }

   @Override
   public void onDrawerClosed(View view) {
    super.onDrawerClosed(view);
    invalidateOptionsMenu();
    leftMenuFragment.onMenuClosed();
   }
  };

  // Matches the toggle indicator to the drawer's current state before the drawer starts out
  // closed.
  drawerToggle.syncState();
  drawerToggle.setDrawerIndicatorEnabled(true);
  drawerLayout.setDrawerListener(drawerToggle);
  drawerLayout.closeDrawer(Gravity.START);
 }

 /**
  * When the requested tab is already current (as on first start), the fragment is added if its tag
  * is unknown, or reattached if it is detached. Otherwise the current tab's fragment is detached,
  * and the target is attached if it was detached before or added under its tag if not. For
  * example, home to collocation on first use detaches mineFragment and adds collocationFragment as
  * "HOME".
  */
 private void switchFragment(BaseFragment to, String tag, int newTabId) {
  FragmentTransaction transaction = fragmentManager.beginTransaction();
  if(currentTabId == newTabId) {
   Fragment fragment = fragmentManager.findFragmentByTag(tag);
   if(fragment == null) {
    transaction.add(R.id.fragment_container, to, tag).commit();
   } else {
    // The fragment is looked up again through the tab id, which returns the field instance rather
    // than the one found by tag.
    fragment = getFragmentByTabId(currentTabId);
    if (fragment.isDetached()) {
     transaction.attach(fragment).commit();
    }
   }
  } else {
   if (to.isDetached()) {
    transaction.detach(getFragmentByTabId(currentTabId)).attach(to).commit();
   } else {
    transaction.detach(getFragmentByTabId(currentTabId)).add(R.id.fragment_container, to, tag).commit();
   }
  }
  // Runs the transaction at once, so isDetached and findFragmentByTag show the new state on the
  // next switch.
  fragmentManager.executePendingTransactions();

  currentTabId = newTabId;
  previousTabId = currentTabId;
 }

 /**
  * Any id that is not one of the three tabs maps to collocationFragment.
  */
 public Fragment getFragmentByTabId(int tabId) {
  switch (tabId) {
   case R.id.tab_home:
    return mineFragment;
   case R.id.tab_collocation:
    return collocationFragment;
   case R.id.tab_recommend:
    return recommendFragment;
   default:
    return collocationFragment;
  }
 }

 @Override
 public void onCheckedChanged(CheckableGroupLayout group, List<Integer> tabIdList, int tabId, boolean checked) {
  // Only newly checked tabs cause a switch. Unchecks are ignored.
  if (checked) {
   onTabChecked(tabId);
  }
 }

 public void selectTab(int tabId) {
  tabGroup.check(tabId);
 }

 private void onTabChecked(int tabId) {
  // The title is used only in the tab-switch notification text. Unknown ids keep the home title.
  String tabTitle = "首页";
  switch (tabId) {
   case R.id.tab_home:
    switchFragment(mineFragment, "MINE", tabId);
    // Opening the home tab clears the update flag that ArticleHolder events set.
    collocationUpdateFlag.setVisibility(View.GONE);
    tabTitle = "首页";
    break;
   case R.id.tab_collocation:
    switchFragment(collocationFragment, "HOME", tabId);
    setWindowBackground(R.color.jiayuColor);
    tabTitle = "搭配";
    break;
   case R.id.tab_recommend:
    switchFragment(recommendFragment, "RECOMMEND", tabId);
    setWindowBackground(R.color.jiayuColor);
    tabTitle = "精选";
    break;
  }
  AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "主界面", "切换标签至-" + tabTitle);
 }

 private void setWindowBackground(@ColorRes int resId) {
  getWindow().getDecorView().setBackgroundColor(getResources().getColor(resId));
 }

 private void handleUserEvent(FlagEvent event) {
 }

 @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
 void startScan() {
  // Request code 1 is the one onActivityResult checks for scan results.
  startActivityForResult(new Intent(this, ScanActivity.class), 1);
  AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "扫搭配", "点击扫搭配");
 }

 @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
 protected void onScanPermissionDenied() {
  // Shows a storage-permission message. DashboardPermissions uses it for denials of both the scan
  // and the picker.
  showToastRes(R.string.permission_read_external_storage_denied_prompt);
 }

 @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})
 public void startImagePicker() {
  Intent intent = new Intent(this, CollocationImagePickerActivity.class);
  // Asks the picker to include a camera entry.
  intent.putExtra("me.everlive.common.widget.mediapicker.IS_SHOW_CAMERA", true);
  startActivity(intent);
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
  // Hands the result to DashboardPermissions, which decides from the request code which action to
  // continue.
  DashboardPermissions.handlePermissionResult(this, requestCode, grantResults);
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  // Handles only scan results that succeeded and carry data. Everything else goes to the base
  // class.
  if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
   // A missing result_type is read as 2, which is treated the same as no result.
   int resultType = data.getIntExtra("result_type", 2);
   if (resultType == 2) {
    showToastRes(R.string.product_scan_no_result);
   } else {
    String result = data.getStringExtra("result_string");
    Navigator.getInstance().requestData(result, new HttpCallback<List<CollocationMarker.ProductSummary>>() {
     @Override
     protected void onSuccess(final List<CollocationMarker.ProductSummary> productSummaries) {
      if (productSummaries != null && !productSummaries.isEmpty()) {
       // Only the first product summary is used, and it opens a search page by name and id. An
       // empty or null list shows the no-result message.
       CollocationMarker.ProductSummary summary = productSummaries.get(0);
       Navigator.getInstance().openSearchPage(DashboardActivity.this, summary.getName(), "" + summary.getId(), 0, true);
      } else {
       DashboardActivity.this.showToastRes(R.string.product_scan_no_result);
      }
     }
    });
   }
  } else {
   super.onActivityResult(requestCode, resultCode, data);
  }
 }

 public void closeDrawer() {
  drawerLayout.closeDrawer(GravityCompat.START);
 }

 @Override
 public void onScanClick() {
  DashboardPermissions.requestScanPermission(this);
 }

 @Override
 public void openNearbyMap(TextureMapView mapView) {
  startActivity(new Intent(this, NearbyStoreActivity.class));
 }

 @Override
 public void onCollocationClick(ArticleStats stats) {
  // Null stats are ignored. Otherwise the detail page URL is built from the article's image URL
  // and social token.
  if (stats != null) {
   ArticlePublisher.getInstance().openWebPage(this,
           HostConfig.buildApiUrl("post-detail.php", new String[]{"st", "", "simg", stats.getImageUrl(), "k", stats.getSocialToken()}));
  }
 }

 @Override
 public void openProfile() {
  AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "首页", "点击编辑用户信息");
  startActivity(new Intent(this, PersonalInfoActivity.class));
 }

 @Override
 public void onShoppingHistoryClick() {
  // A logged-in user is required. The user is refreshed before getKey() is read for the page
  // token. On failure nothing is opened.
  if (!SessionManager.getInstance().hasUser()) {
   SessionManager.getInstance().openLogin();
  } else {
   new UserRefresher().refresh(DashboardActivity.this, new UserRefresher.RefreshCallback() {
    @Override
    public void onSuccess() {
     Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
     intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.home_shopping_record);
     intent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl("crm/order-list.html", new String[]{"token", SessionManager.getInstance().getKey()}));
     startActivity(intent);
    }

    @Override
    public void onFailure() {
    }
   });
  }
 }

 @Override
 public void onCouponClick() {
  // Follows the same login, refresh, then open-page flow as the shopping history, but opens the
  // coupon list page. A failed refresh opens nothing.
  if (!SessionManager.getInstance().hasUser()) {
   SessionManager.getInstance().openLogin();
  } else {
   new UserRefresher().refresh(DashboardActivity.this, new UserRefresher.RefreshCallback() {
    @Override
    public void onSuccess() {
     Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
     intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.mine_coupon);
     intent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl("crm/coupon-list.html", new String[]{"token", SessionManager.getInstance().getKey()}));
     startActivity(intent);
    }

    @Override
    public void onFailure() {
    }
   });
  }
 }

 @Override
 public void onHotLooksClick() {
  // No login check here. The token is whatever SessionManager.getKey returns at the time of the
  // click.
  Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
  intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.home_hot_looks_item_label);
  intent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl("digest.php", new String[]{"token", SessionManager.getInstance().getKey()}));
  startActivity(intent);
 }

 @Override
 public void onViewMoreRecommend() {
  // Checking the collocation tab goes through the listener, so the fragment switch happens just as
  // it would for a tap.
  selectTab(R.id.tab_collocation);
 }

 @Override
 public void openWebPage(String path) {
  // Opens the given path in a web view fragment with the toolbar over the content. The extra set
  // to false takes share handling away from the web view.
  Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
  intent.putExtra("me.everlive.common.FRAGMENT", WebViewFragment.class.getName());
  intent.putExtra("me.everlive.common.URL", path);
  intent.putExtra("me.everlive.common.TOOLBAR_OVERLAY", true);
  intent.putExtra("arrow_type", "golden_arrow");
  intent.putExtra("me.everlive.jiayu.ui.family.IS_SHARE_CONTROL_BY_WEBVIEW", false);
  startActivity(intent);
 }

 @Override
 public void onAddRecommend() {
  // Without a logged-in user, login opens. Otherwise the image picker starts once camera and
  // storage permissions are granted.
  if (!SessionManager.getInstance().hasUser()) {
   SessionManager.getInstance().openLogin();
  } else {
   DashboardPermissions.requestPickPermission(this);
  }
 }
}
