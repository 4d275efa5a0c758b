/*
 * Serializable share payload that Gson fills from the annotated JSON keys. The two URL getters add
 * the current session's member code to the stored link as a query parameter, so each call reflects
 * whoever is signed in at that moment.
 */
package com.draverex.niaoda.app.data.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.core.session.SessionManager;

import java.io.Serializable;

public class ShareContent implements Serializable {
    @SerializedName("wx_url")
    private String url;
    @SerializedName("wx_title")
    private String title;
    @SerializedName("wx_content")
    private String content;
    @SerializedName("wx_img")
    private String img;
    @SerializedName("wx_url2")
    private String altUrl;
    /**
     * No annotation, so with Gson's default naming it binds to the JSON key "extra".
     */
    private String extra;

    @SerializedName("show")
    private  int show = 1;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Same rule as getUrlWithMemberCode, applied to altUrl.
     */
    public String getAltUrlWithMemberCode() {
        return !TextUtils.isEmpty(altUrl)?(altUrl.contains("?")?(altUrl + "&member_code=" + SessionManager.getInstance().getMemberCode()):(altUrl + "?member_code=" + SessionManager.getInstance().getMemberCode())):"";
    }

    public int getShow() {
        return show;
    }

    /**
     * Uses "&" when the link already has a query and "?" otherwise: "page?id=7" becomes
     * "page?id=7&member_code=M" and "page" becomes "page?member_code=M". A null or empty url gives
     * "".
     */
    public String getUrlWithMemberCode(){
        return !TextUtils.isEmpty(url)?(url.contains("?")?(url + "&member_code=" + SessionManager.getInstance().getMemberCode()):(url + "?member_code=" + SessionManager.getInstance().getMemberCode())):"";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @Override
    public String toString() {
        return "ShareContent{" +
                "url='" + url + '\'' +
                "wx_url2='" + altUrl + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", img='" + img + '\'' +
                ", show=" + show +
                '}';
    }
}
