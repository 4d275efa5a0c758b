/*
 * Shows a full-screen popup with three WeChat share choices and a cancel button. The mini-program
 * choice builds a message straight from the values given through the chained setters. Either
 * poster choice asks the server for a background image URL and a code image URL using path. It
 * then loads the background and, after it, the code image into the popup's views with Glide, draws
 * the share view into a bitmap, compresses it and sends it as an image to a chat or to the
 * timeline. The setters need to run before the user taps a choice, since each share reads the
 * fields at that moment.
 */
package com.draverex.niaoda.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.request.SharePostRequest;
import com.draverex.niaoda.app.data.http.response.CollocationSharePostData;
import com.draverex.niaoda.app.data.http.response.PosterImgResponse;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.view.CircleImageView;
import com.draverex.niaoda.wxapi.BitmapLoader;
import com.draverex.thridparty.BaseApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import java.io.ByteArrayOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 准备分享到微信的内容
 * 1、window_share_layout
 * 2、背景图
 * 3、编码图
 */
public class PosterSharePopup extends PopupWindow {


    /**
     * Tap targets for the three share choices; bindViews finds them and gives each its click
     * listener.
     */
    private RelativeLayout wechatLayout;
    private RelativeLayout momentsLayout;
    private RelativeLayout miniProgramLayout;


    /**
     * The two poster images are filled by the Glide callbacks before capture; shareRootView is the
     * view whose drawing becomes the shared image.
     */
    ImageView posterBgImage;
    CircleImageView posterCodeImage;
    View shareRootView;

    /**
     * Kept for inflation, toasts, Glide loads and resource decoding.
     */
    private Context context;
    /**
     * shareMiniProgram reads all six of these when its row is tapped; path is also the key for the
     * poster request in fetchPosterAndShare. Any value never set stays null.
     */
    private String webpageUrl;
    private String userName;
    private String path;
    private String title;
    private String description;
    private String thumbPath;

    /**
     * Inflates window_share_layout at full width and height; a non-null background drawable
     * together with outside-touchable lets the popup be dismissed by touches outside its content.
     */
    public PosterSharePopup(Context context) {
        this.context = context;
        // 加载布局
        View popView = LayoutInflater.from(context).inflate(R.layout.window_share_layout, null);
        // 设置宽
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        // 设置高
        this.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        /*初始化分享界面*/
        bindViews(popView);
        // 设置显示视图
        this.setContentView(popView);
        // 设置可获得焦点
        this.setFocusable(true);
        // 设置弹窗背景
        this.setBackgroundDrawable(new BitmapDrawable());
        // 设置外部可触摸
        this.setOutsideTouchable(true);
        // 设置动画
        this.setAnimationStyle(R.style.PopWindowAnimation);

    }


    private void bindViews(View view) {

        miniProgramLayout = (RelativeLayout) view.findViewById(R.id.share_layout1);
        wechatLayout      = (RelativeLayout) view.findViewById(R.id.share_layout3);
        momentsLayout     = (RelativeLayout) view.findViewById(R.id.share_layout4);

        shareRootView = view.findViewById(R.id.share_view_root);
        posterBgImage = (ImageView) view.findViewById(R.id.iv_poster_bg_img);
        posterCodeImage = (CircleImageView) view.findViewById(R.id.poster_code_img);


        // 窗口点击事件
        view.setOnClickListener(new View.OnClickListener() {


            // A tap that reaches the root view dismisses the popup; taps on the share rows and
            // cancel are consumed by their own listeners first.
            public void onClick(View v) {
                dismiss();
            }
        });
        miniProgramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "搭配详情", "点击微信小程序分享");
                shareMiniProgram();
                // The popup closes right after the share starts; the WeChat request itself is sent
                // synchronously in shareMiniProgram.
                dismiss();
            }
        });
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "搭配详情", "分享海报至微信");

                // The action string only chooses the WeChat scene later: this value means a chat,
                // and any other value means the timeline.
                fetchPosterAndShare("com.draverex.niaoda.common.POSTER_SHARE_TO_WECHAT");
                // Dismissal happens at once while the poster request and image loads go on
                // asynchronously, still writing into this popup's views.
                dismiss();
            }
        });

        momentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "搭配详情", "分享海报至朋友圈");

                // This moments string is not the chat string, so shareImageToWeChat sends to the
                // timeline.
                fetchPosterAndShare("com.draverex.niaoda.common.POSTER_SHARE_TO_MONMENT");
                dismiss();
            }
        });

        view.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Runs SharePostRequest(url).execute() on an RxJava io thread and delivers its result on the
     * main thread. shareMiniProgram calls this and sends its WeChat request without waiting for
     * the result.
     */
    private void fetchCollocationShareData(final String url) {

        Observable.create(new Observable.OnSubscribe<ApiResponse<CollocationSharePostData>>() {
            @Override
            public void call(Subscriber<? super ApiResponse<CollocationSharePostData>> subscriber) {
                emit(subscriber);
            }

            public void emit(Subscriber<? super ApiResponse<CollocationSharePostData>> subscriber) {
                try {
                    // onNext and onCompleted run only when execute returns; any exception it
                    // throws is printed and handed to onError instead.
                    subscriber.onNext(new SharePostRequest(url).execute());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<ApiResponse<CollocationSharePostData>>() {
            @Override
            public void onNext(ApiResponse<CollocationSharePostData> response) {

                handleResponse(response);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {


            }

            public void handleResponse(ApiResponse<CollocationSharePostData> response) {

            }
        });
    }
    /**
     * Requests poster data for the current path and, on a usable answer, starts the two-stage
     * image load that ends in the share.
     */
    private void fetchPosterAndShare(final String shareAction) {


        ApiClient.getPosterImage(path).subscribe(new IgnoreErrorSubscriber() {
            @Override
            public void onNext(Object response) {

                handlePosterResponse((PosterImgResponse) response);
            }

            public void handlePosterResponse(PosterImgResponse response) {

                // Outcomes: code 0 with data whose img and wxcode are both non-empty starts
                // loading; code 0 with either URL empty shows a toast; code 0 with null data does
                // nothing; a nonzero code shows the server's message; a null response does
                // nothing.
                if (response != null && response.getmErrorCode() == 0) {

                    if (response != null && response.getmData() != null) {

                        PosterImgResponse.Data data = response.getmData();
                        if (!TextUtils.isEmpty(data.getImg()) && !TextUtils.isEmpty(data.getWxcode())) {
                            loadPosterImages(shareAction, data);
                        } else {

                            Toast.makeText(context, "获取url为null", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else if (response != null) {

                    Toast.makeText(context, response.getmErrorMessage(), Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onError(Throwable e) {
                // The parent handling runs first, then a short failure toast is shown.
                super.onError(e);
                Toast.makeText(context,"失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void loadPosterImages(String shareAction, PosterImgResponse.Data data) {

        // The background is loaded first; the code image load is started from its callback.
        loadBackgroundImage(shareAction, data);
    }

    /**
     * Loads data.getImg() as a bitmap fitted to the view, without disk caching. The code image
     * load starts only once this bitmap arrives, so if this load fails the code image is never
     * loaded and nothing is shared.
     */
    private void loadBackgroundImage(final String shareAction, final PosterImgResponse.Data data) {


        Glide.with(context)
                .load(data.getImg())
                .asBitmap()
                .fitCenter()
            //不使用磁盘缓存
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(new SimpleTarget() {
                @Override
                public void onResourceReady(Object bitmap, GlideAnimation glideAnimation) {
                    // The untyped SimpleTarget hands over an Object; asBitmap() makes it a Bitmap,
                    // so the cast holds.
                    onBitmapReady((Bitmap) bitmap, glideAnimation);
                }

                public void onBitmapReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                    posterBgImage.setImageBitmap(bitmap);
                    loadQrCodeImage(shareAction, data);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                }
            });
    }

    /**
     * Second stage of the chain: loads data.getWxcode() the same way and triggers the share once
     * it is set.
     */
    private void loadQrCodeImage(final String shareAction, final PosterImgResponse.Data data) {

        Glide.with(context)
                .load(data.getWxcode())
                .asBitmap()
                .fitCenter()
                //不使用磁盘缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget() {
                    @Override
                    public void onResourceReady(Object bitmap, GlideAnimation glideAnimation) {
                        onBitmapReady((Bitmap) bitmap, glideAnimation);
                    }

                    public void onBitmapReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                        // The code image is set last, so both poster images are in place when the
                        // share view is drawn right after.
                        posterCodeImage.setImageBitmap(bitmap);
                        /*执行图片分享*/
                        shareImageToWeChat(shareAction);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {

                    }
                });
    }


    /**
     * Sends the drawn share view as a WeChat image: the full image is compressed to at most 400
     * KB, and a 75 by 150 thumbnail to at most 32 KB.
     */
    private void shareImageToWeChat(String shareAction) {

        Bitmap imageBitmap = captureShareView();

        byte[] imageData = compressBitmap(imageBitmap, 400);

        WXImageObject imageObject = new WXImageObject(imageData);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // The thumbnail must be scaled from the capture before the capture is recycled on the next
        // line.
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(imageBitmap, 75, 150, true);
        imageBitmap.recycle();

        byte[] thumbData = compressBitmap(thumbBitmap, 32);
        // Only the compressed bytes are kept, so the thumbnail bitmap is recycled at once.
        thumbBitmap.recycle();
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("img");
        req.message = msg;
        // The chat action selects WXSceneSession; the moments action, or any other string, selects
        // WXSceneTimeline.
        req.scene = TextUtils.equals(shareAction, "com.draverex.niaoda.common.POSTER_SHARE_TO_WECHAT") ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;
        BaseApplication.getInstance().wxApi.sendReq(req);
    }

    // 逐步降低JPEG质量，直到大小不超过imgSize KB
    private byte[] compressBitmap(Bitmap bitmap, int imgSize) {

        // Quality goes 100, 90, 80 down to 20, then 8; on the next pass q would drop to -2 and the
        // loop breaks. The size test uses whole KB by integer division: with imgSize 400, 410,000
        // bytes gives 400 and stops the loop, while 410,624 bytes gives 401 and forces another
        // pass.
        int q = 100;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        while (bos.toByteArray().length / 1024 > imgSize) {
            // compress appends to the stream, so each retry must start from an empty buffer.
            bos.reset();// 重置bos即清空bos
            q -= 10;
            // Above 10 the step is 10; once q reaches 10 an extra 2 is taken off, so 10 becomes 8.
            if (q > 10) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, q, bos);
            } else if (q > 0){
                q -= 2;
                bitmap.compress(Bitmap.CompressFormat.JPEG, q, bos);
            } else {
                break;
            }
        }
        try {
            // Closing a ByteArrayOutputStream has no effect, and toByteArray still works
            // afterwards.
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Builds the request's transaction tag from the current millisecond count: "img" gives "img"
     * followed by those digits, and a null type gives the digits alone.
     */
    private String createTransactionId(String type) {

        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }

        return type + System.currentTimeMillis();
    }


    /**
     * Draws the share view into a new ARGB_8888 bitmap of its current size, so the view must
     * already have a nonzero width and height, or createBitmap throws. The view's background, or
     * plain white when it has none, is painted first and the view on top. The caller owns the
     * result; shareImageToWeChat recycles it.
     */
    private Bitmap captureShareView() {

        Bitmap bitmap = Bitmap.createBitmap(shareRootView.getWidth(), shareRootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable rootBg = shareRootView.getBackground();
        if (rootBg != null) {
            rootBg.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        shareRootView.draw(canvas);
        return bitmap;
    }

    /**
     * Chained setters: each one stores its value and returns this, so calls can be strung together
     * before the popup is shown.
     */
    public PosterSharePopup setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
        return this;
    }

    public PosterSharePopup setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public PosterSharePopup setPath(String path) {
        this.path = path;
        return this;
    }

    public PosterSharePopup setTitle(String title) {
        this.title = title;
        return this;
    }

    public PosterSharePopup setDescription(String description) {
        this.description = description;
        return this;
    }

    public PosterSharePopup setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
        return this;
    }

    /**
     * Sends a release-type mini-program card to a chat, built from the six setter fields. The
     * thumbnail comes from thumbPath, or from default_avatar when thumbPath is null or empty. A
     * bitmap that fails to decode gives an empty thumbnail array.
     */
    private void shareMiniProgram() {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webpageUrl;          // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = userName;     // 小程序原始id
        miniProgramObj.path = path;            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = description;               // 小程序消息desc
        Bitmap bmp;
        if (TextUtils.isEmpty(thumbPath)) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        } else {
            bmp = BitmapFactory.decodeFile(thumbPath);
        }

        // Fired off asynchronously; the request below is built and sent without waiting for it.
        fetchCollocationShareData(webpageUrl);

        if (bmp == null) {
            msg.thumbData = new byte[0];
        } else {
            // The bitmap is compressed through BitmapLoader with 128 as the limit, then recycled,
            // since only the bytes are needed.
            msg.thumbData = BitmapLoader.compressToBytes(bmp, 128);
            bmp.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 分享到会话
        BaseApplication.getInstance().wxApi.sendReq(req);
    }
}
