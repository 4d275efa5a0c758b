/*
 * Fluent builder that fills one WeiXinShareContent and one CircleShareContent with the same fields
 * and hands them to a single static UMSocialService. Setters write both objects and return this
 * for chaining. share or shareTo then sets the media on the service and starts sharing. Because
 * the service and its config are static, the platform list set by each constructor and any
 * registered listeners apply to every builder.
 */
package com.draverex.niaoda.common.tools;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareBuilder {

	/**
	 * One service is shared by all builders, so media and config set through it are global.
	 */
	private final static UMSocialService socialService = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	private WeiXinShareContent weixinContent;
	private CircleShareContent circleContent;

	static {
		// 关闭Toast
		socialService.getConfig().closeToast();
	}

	private ShareBuilder(SHARE_MEDIA... media) {
		socialService.getConfig().setPlatforms(media);
		weixinContent = new WeiXinShareContent();
		circleContent = new CircleShareContent();
	}

	public static ShareBuilder create() {
		// The only way to get a builder. It limits the platforms to WEIXIN and WEIXIN_CIRCLE.
		return new ShareBuilder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	public ShareBuilder setContent(String content) {
		weixinContent.setShareContent(content);
		circleContent.setShareContent(content);
		return this;
	}

	public ShareBuilder setTitle(String title) {
		weixinContent.setTitle(title);
		circleContent.setTitle(title);
		return this;
	}

	public ShareBuilder setTargetUrl(String url) {
		weixinContent.setTargetUrl(url);
		circleContent.setTargetUrl(url);
		return this;
	}

	public ShareBuilder setAppWebSite(String website) {
		weixinContent.setAppWebSite(website);
		circleContent.setAppWebSite(website);
		return this;
	}

	public ShareBuilder setImage(UMImage shareImage) {
		weixinContent.setShareImage(shareImage);
		circleContent.setShareImage(shareImage);
		return this;
	}

	public void share(Activity activity, SocializeListeners.SnsPostListener listener) {
		// Both contents are set so that whichever of the two platforms is picked has its content
		// ready.
		socialService.setShareMedia(weixinContent);
		socialService.setShareMedia(circleContent);
		socialService.openShare(activity, false);
		// The listener is registered on the shared config after openShare has been called.
		socialService.getConfig().registerListener(listener);
	}

	public void shareTo(Activity activity, SHARE_MEDIA media,
			SocializeListeners.SnsPostListener listener) {
		// Any media other than WEIXIN gets the circle content.
		if (media == SHARE_MEDIA.WEIXIN) {
			socialService.setShareMedia(weixinContent);
		} else {
			socialService.setShareMedia(circleContent);
		}
		// Unlike share, the target platform is named here, and the listener is passed with the
		// call rather than registered on the config.
		socialService.postShare(activity, media, listener);
	}
}
