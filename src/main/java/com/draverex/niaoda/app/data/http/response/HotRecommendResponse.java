/*
 * Wraps a hot-recommendation reply whose "data" array Gson parses into ArticleStats entries; the
 * list is stored and returned as is, and stays null when the key is absent.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.data.model.ArticleStats;

import java.util.List;

public class HotRecommendResponse {
    @SerializedName("data")
    private List<ArticleStats> recommends;

    public List<ArticleStats> getRecommends() {
        return recommends;
    }

    public void setRecommends(List<ArticleStats> recommends) {
        this.recommends = recommends;
    }


}
