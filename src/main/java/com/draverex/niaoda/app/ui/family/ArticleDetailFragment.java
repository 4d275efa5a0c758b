/*
 * Shows an article detail page in the web view inherited from PostDetailFragment. onCreate picks
 * the page URL and prefers a push URL from the arguments. restoreState wires a "thumbUp" JS
 * callback that passes earned points to the onPointsEarned hook, which is empty here so subclasses
 * may override it.
 */
package com.draverex.niaoda.app.ui.family;

import android.os.Bundle;
import android.text.TextUtils;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.ui.PostDetailFragment;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.CallbackWebViewClient;
import com.draverex.niaoda.common.widget.flakes.FlakeOverlay;

import org.json.JSONObject;

public class ArticleDetailFragment extends PostDetailFragment
{
  private FlakeOverlay loadingDialog;
  protected String pushUrl;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.loadingDialog = new FlakeOverlay(getActivity());
    AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "搭配详情界面", "进入搭配详情界面");
    Bundle arguments = getArguments();
    // The key defaults to "", and pushUrl stays null when there are no arguments;
    // TextUtils.isEmpty treats both cases the same in the next check.
    if (arguments != null)
      this.pushUrl = arguments.getString("me.everlive.jiayu.ui.family.JPUSH_URL", "");
    if (TextUtils.isEmpty(this.pushUrl))
    {
      // By default updateShareMenu returns getUrl(), so the URL already held is set again
      // unchanged unless a subclass overrides that method.
      String url = updateShareMenu();
      setUrl(url);
      Logger.error("BaseArticleDetailsFragment", getUrl());
    }
    else
    {
      setUrl(this.pushUrl);
    }
    setRefreshEnabled(false);
  }

  protected String updateShareMenu()
  {
    return getUrl();
  }

  protected void onPointsEarned(int points)
  {
  }

  @Override
  protected void restoreState(Bundle savedInstanceState)
  {
    super.restoreState(savedInstanceState);
    addJsCallback("thumbUp", new CallbackWebViewClient.JsCallback()
    {
      @Override
      public void onCallback(Object data, CallbackWebViewClient.JsResponder responder)
      {
        // Assumes the page sends a JSON object; optInt yields 0 for a missing or non-numeric
        // "point", so {"point":5} calls onPointsEarned(5) while {} calls nothing.
        JSONObject json = (JSONObject)data;
        if (json.optInt("point") > 0)
          ArticleDetailFragment.this.onPointsEarned(json.optInt("point"));
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    AppNavigator.registerActivity(getActivity());
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "首页", "退出首页搭配界面");
  }

  @Override
  protected int getLayoutRes()
  {
    return R.layout.common_article_detail_layout;
  }
}
