/*
 * Loads the data shown by the home list and stores it in fields that HomeAdapter's holders read on
 * bind. refresh starts independent asynchronous requests; each success stores its result and calls
 * adapter.notifyDataSetChanged, so setAdapter must run before any callback fires. Signed-in users
 * also get coupons, orders and a user-info refresh, while the digest and recommendation files load
 * in both states. A HomeEvent is posted on RxBus when the user refresh succeeds and when the
 * recommendation load ends, so one refresh can post more than one event.
 */
package com.draverex.niaoda.app.ui.home;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.response.HotRecommendResponse;
import com.draverex.niaoda.app.data.model.ArticleStats;
import com.draverex.niaoda.app.data.model.Category;
import com.draverex.niaoda.app.data.model.Order;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.http.BaseRequest;
import com.draverex.niaoda.common.http.FileDownloadRequest;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDataLoader {

    /**
     * Filled from ApiClient.getLatestCoupons and shown by the coupon row.
     */
    private List<Category> hotLooks;
    private String hotLookImageId;
    private List<Order> shoppingOrders;
    private List<ArticleStats> recommends;

    /**
     * Called directly from every success callback; it must be set before refresh is called.
     */
    private HomeAdapter adapter;

    public void setAdapter(HomeAdapter adapter) {
        this.adapter = adapter;
    }

    public void refresh() {
        // These three requests run only for a signed-in user; the signed-out rows do not read
        // their results.
        if (SessionManager.getInstance().hasUser()) {
            loadHotLooks();
            loadShoppingOrders();
            SessionManager.getInstance().refreshUserInfo().subscribe(new IgnoreErrorSubscriber<ApiResponse<UserEntity>>() {
                @Override
                public void onNext(ApiResponse<UserEntity> response) {
                    // Signals that user info has been refreshed; errors are ignored and post no
                    // event.
                    postLoadFinished();
                }
            });
        }
        // Both these requests run regardless of sign-in state.
        loadHotLookDigest();
        loadRecommends();
    }

    public List<Category> getHotLooks() {
        return hotLooks;
    }

    public String getHotLookImageId() {
        return hotLookImageId;
    }

    public List<Order> getShoppingOrders() {
        return shoppingOrders;
    }

    public List<ArticleStats> getRecommends() {
        return recommends;
    }

    private void loadHotLooks() {
        ApiClient.getLatestCoupons().subscribe(new ApiSubscriber<List<Category>>() {
            @Override
            protected void onSuccess(ApiResponse<List<Category>> response) {
                hotLooks = response.getData();
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(ApiResponse<List<Category>> response) {
            }

            @Override
            protected void onOffline() {
            }
        });
    }

    private void loadShoppingOrders() {
        ApiClient.getOrders().subscribe(new ApiSubscriber<List<Order>>() {
            @Override
            protected void onSuccess(ApiResponse<List<Order>> response) {
                shoppingOrders = response.getData();
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(ApiResponse<List<Order>> response) {
            }

            @Override
            protected void onOffline() {
            }
        });
    }

    private void loadHotLookDigest() {
        String url = "http://cdn.example//cache/common/digest.json";
        // Download errors are only logged, so hotLookImageId keeps its previous value.
        BaseRequest.getRequestQueue().add(new FileDownloadRequest(url, null, new Response.Listener<File>() {
            @Override
            public void onResponse(File file) {
                String content = FileUtils.readFile(file);
                parseHotLookDigest(content);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("error to get hot looks", error);
            }
        }));
    }

    private void loadRecommends() {
        // Signed in, this is the member's own file; if it fails to load, the shared recommand.json
        // is tried once before reporting that loading has finished.
        final String jsonPath = getRecommendJsonName();
        fetchPost(jsonPath, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("Error occurred when request hot recommend!", error);
                if (SessionManager.getInstance().hasUser()) {
                    // fall back to the generic recommendation file
                    fetchPost("recommand.json", new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            postLoadFinished();
                        }
                    });
                } else {
                    postLoadFinished();
                }
            }
        });
    }

    private void fetchPost(final String fileName, Response.ErrorListener errorListener) {
        // Every recommendation file lives under "post/" at the OSS base URL; a successful download
        // goes straight to parseRecommends.
        String url = OssService.OssUrlBuilder.getBaseUrl() + "post/" + fileName;
        BaseRequest.getRequestQueue().add(new FileDownloadRequest(url, null, new Response.Listener<File>() {
            @Override
            public void onResponse(File f) {
                String content = FileUtils.readFile(f);
                parseRecommends(content);
            }
        }, errorListener));
    }

    private String getRecommendJsonName() {
        // The member-specific file is named after the member code, e.g. code X gives "X.json".
        return SessionManager.getInstance().hasUser() ? (SessionManager.getInstance().getMemberCode() + ".json") : "recommand.json";
    }

    private void parseHotLookDigest(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);
                // Walks data.lookbook_list[0].image_ids[0]; a missing key stops the walk silently,
                // and a value of the wrong type throws and is caught below.
                JSONObject jsonObject = (JSONObject) json.opt("data");

                if (jsonObject != null) {
                    JSONArray hotLooks = (JSONArray) jsonObject.opt("lookbook_list");
                    if (hotLooks != null && hotLooks.length() > 0) {
                        JSONObject hotLook = hotLooks.getJSONObject(0);
                        if (hotLook != null) {
                            JSONArray hotLookImgs = (JSONArray) hotLook.opt("image_ids");

                            if (hotLookImgs != null && hotLookImgs.length() > 0) {
                                hotLookImageId = hotLookImgs.getString(0);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug("error to parse hot looks", e);
            }
        }
    }

    private void parseRecommends(String content) {
        if (TextUtils.isEmpty(content)) {
            postLoadFinished();
        } else {
            try {
                // Lenient parsing on trimmed content accepts slightly malformed JSON and leading
                // or trailing whitespace.
                Gson gson = new GsonBuilder().setLenient().create();
                HotRecommendResponse response = gson.fromJson(content.trim(), HotRecommendResponse.class);

                recommends = response.getRecommends();
                // Fetches like and favourite details for the parsed list, then merges them into
                // the same objects before notifying.
                ApiClient.getSocialInfo(recommends).subscribe(new IgnoreErrorSubscriber<ApiResponse<Map<String, ArticleStats>>>() {
                    @Override
                    public void onNext(ApiResponse<Map<String, ArticleStats>> response) {
                        mergeRecommendDetails(recommends, response.getData());
                        adapter.notifyDataSetChanged();
                        postLoadFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the list is still refreshed and the finish event posted, so the
                        // recommendations show without social details.
                        super.onError(e);
                        adapter.notifyDataSetChanged();
                        postLoadFinished();
                    }
                });
            } catch (Exception e) {
                Logger.info("error to parse hot recommend!", e);
            }
        }
    }

    private void mergeRecommendDetails(List<ArticleStats> source, Map<String, ArticleStats> map) {
        if (source != null && map != null) {
            for (ArticleStats stats : source) {
                // Matches by social token; entries with no detail keep their parsed values, and
                // the list is changed in place.
                ArticleStats detail = map.get(stats.getSocialToken());
                if (detail != null) {
                    stats.setFavorited(detail.isFavorited());
                    stats.setLiked(detail.isLiked());
                    stats.setFavoriteCount(detail.getFavoriteCount());
                    stats.setLikeCount(detail.getLikeCount());
                }
            }
        }
    }

    private void postLoadFinished() {
        RxBus.getInstance().post(new HomeEvent());
    }
}
