/*
 * Exposes the app's web API calls as static methods, each of which builds one request object and
 * returns an RxJava 1 Observable. Most pass the request to the private execute helper. That helper
 * emits the request, calls its blocking execute() inside map on the io scheduler, and turns any
 * failure into a RuntimeException that names the request URL. From getNearbyShops onward, the
 * helper-based methods add observeOn(main thread), as do the two hand-built Observable.create
 * methods; the earlier helper-based methods deliver on an io thread. Nothing is sent until
 * subscription, and fetchSystemMessages blocks instead of returning an Observable.
 */
package com.draverex.niaoda.app.data.http;

import com.draverex.niaoda.app.data.http.request.AccountInfoRequest;
import com.draverex.niaoda.app.data.http.request.FriendRequest;
import com.draverex.niaoda.app.data.http.request.GroupMembersRequest;
import com.draverex.niaoda.app.data.http.request.AnnotationRequest;
import com.draverex.niaoda.app.data.http.request.ArticlePublishRequest;
import com.draverex.niaoda.app.data.http.request.SocialInfoRequest;
import com.draverex.niaoda.app.data.http.request.BindMobileRequest;
import com.draverex.niaoda.app.data.http.request.BindWxRequest;
import com.draverex.niaoda.app.data.http.request.TreeLabelRequest;
import com.draverex.niaoda.app.data.http.request.FavoriteRequest;
import com.draverex.niaoda.app.data.http.request.ConfigRequest;
import com.draverex.niaoda.app.data.http.request.AddGroupRequest;
import com.draverex.niaoda.app.data.http.request.FavoriteActionRequest;
import com.draverex.niaoda.app.data.http.request.FriendActionRequest;
import com.draverex.niaoda.app.data.http.request.FriendActionRequest2;
import com.draverex.niaoda.app.data.http.request.FriendMemoRequest;
import com.draverex.niaoda.app.data.http.request.FriendSearchRequest;
import com.draverex.niaoda.app.data.http.request.GeoLocationRequest;
import com.draverex.niaoda.app.data.http.request.GetCouponsRequest;
import com.draverex.niaoda.app.data.http.request.GetContactsRequest;
import com.draverex.niaoda.app.data.http.request.GetFavoritesRequest;
import com.draverex.niaoda.app.data.http.request.GetGroupDetailRequest;
import com.draverex.niaoda.app.data.http.request.GetGroupListRequest;
import com.draverex.niaoda.app.data.http.request.GetShopsRequest;
import com.draverex.niaoda.app.data.http.request.GroupActionRequest;
import com.draverex.niaoda.app.data.http.request.GroupUserRequest;
import com.draverex.niaoda.app.data.http.request.JpushRequest;
import com.draverex.niaoda.app.data.http.request.LikeRequest;
import com.draverex.niaoda.app.data.http.request.LoginRequest;
import com.draverex.niaoda.app.data.http.request.CheckCardCodeRequest;
import com.draverex.niaoda.app.data.http.request.MobileResetRequest;
import com.draverex.niaoda.app.data.http.request.OrderListRequest;
import com.draverex.niaoda.app.data.http.request.PasswordResetRequest;
import com.draverex.niaoda.app.data.http.request.PosterImageRequest;
import com.draverex.niaoda.app.data.http.request.PostActionRequest;
import com.draverex.niaoda.app.data.http.request.ProductSearchRequest;
import com.draverex.niaoda.app.data.http.request.RegisterPushRequest;
import com.draverex.niaoda.app.data.http.request.RegisterRequest;
import com.draverex.niaoda.app.data.http.request.RenewCardMobileRequest;
import com.draverex.niaoda.app.data.http.request.ShareRequest;
import com.draverex.niaoda.app.data.http.request.SmsCodeRequest;
import com.draverex.niaoda.app.data.http.request.SystemMessageListRequest;
import com.draverex.niaoda.app.data.http.request.TimelineListRequest;
import com.draverex.niaoda.app.data.http.request.TimelineSearchRequest;
import com.draverex.niaoda.app.data.http.request.UpdateProfileRequest;
import com.draverex.niaoda.app.data.http.request.WeChatRegisterRequest;
import com.draverex.niaoda.app.data.http.response.GetContactsResponseData;
import com.draverex.niaoda.app.data.http.response.PointResponseData;
import com.draverex.niaoda.app.data.http.response.PosterImgResponse;
import com.draverex.niaoda.app.data.http.response.PublishArticleResponseData;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.app.data.model.AnnotationEntity;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.ArticleStats;
import com.draverex.niaoda.app.data.model.Category;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.FavoriteEntity;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.data.model.Order;
import com.draverex.niaoda.app.data.model.Shop;
import com.draverex.niaoda.app.data.model.SystemMessage;
import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest;
import com.draverex.niaoda.common.http.ApiResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 网络请求客户端
 */
public class ApiClient {

    /**
     * 登录
     *
     * @param phone    手机号
     * @param password 密码
     */
    public static Observable<ApiResponse<UserEntity>> login(final String phone, final String password) {
        // Only the request object is built here. The network call happens when the returned
        // Observable is subscribed, and because no observeOn is added, onNext and onError arrive
        // on an io thread.
        return execute(new LoginRequest(phone, password));
    }

    /**
     * Unlike the helper-based methods, this builds its own Observable, so a failure reaches
     * onError exactly as thrown, not wrapped in RuntimeException. Results are also already
     * switched to the main thread.
     */
    public static Observable<PosterImgResponse> getPosterImage(final String path) {
        return Observable.create(new Observable.OnSubscribe<PosterImgResponse>() {
            @Override
            public void call(Subscriber<? super PosterImgResponse> subscriber) {
                try {
                    // execute() runs synchronously on the io thread chosen by the subscribeOn
                    // below, so the subscriber receives exactly one value followed by completion.
                    PosterImgResponse response = new PosterImageRequest(path).execute();
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // After printing, the same exception is passed on, so subscribers should
                    // supply an onError handler; RxJava 1 raises OnErrorNotImplementedException
                    // when none is given.
                    subscriber.onError(ex);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 注册
     *
     * @param phone      手机号
     * @param verifyCode 验证码
     * @param password   密码（验证码登录时为空）
     */
    public static Observable<ApiResponse<UserEntity>> register(final String phone, final String verifyCode, final String password) {
        return execute(new RegisterRequest(phone, verifyCode, password));
    }

    /**
     * 获取短信验证码
     *
     * @param phone        手机号码
     * @param securityCode 安全码
     */
    public static Observable<ApiResponse<SMSVerifyCodeResponseData>> requestVerifyCode(final String phone, final String securityCode) {
        return execute(new SmsCodeRequest(phone, securityCode));
    }

    /**
     * 修改密码
     *
     * @param password   新密码
     * @param verifyCode 短信验证码
     */
    public static Observable<ApiResponse<UserEntity>> resetPassword(String password, String verifyCode) {
        return execute(new PasswordResetRequest(password, verifyCode));
    }

    public static Observable<ApiResponse<UserEntity>> registerByWeChat(WeChatRegisterRequest.WeChatUserInfo user) {
        return execute(new WeChatRegisterRequest(user));
    }

    /**
     * The one string goes unchanged into FriendActionRequest, so this method does not tell a user
     * id apart from a mobile number.
     */
    public static Observable<ApiResponse<ContactsEntity>> getFriendInfo(String userIdOrMobile) {
        return execute(new FriendActionRequest(userIdOrMobile));
    }

    public static Observable<ApiResponse<PointResponseData>> share(String socialToken, long postId) {
        return execute(new ShareRequest(socialToken, postId));
    }

    /**
     * 注册Push id
     * {@link RegisterPushRequest}
     *
     * @param registrationId 注册id
     */
    public static Observable<ApiObjectResponse> registerPush(String registrationId) {
        return execute(new RegisterPushRequest(registrationId));
    }

    /**
     * 退出登录
     * {@link JpushRequest}
     */
    public static Observable<ApiObjectResponse> logout() {
        // Logout is sent as a JpushRequest built with no arguments, and the reply is a bare
        // ApiObjectResponse with no payload.
        return execute(new JpushRequest());
    }

    /**
     * Follows the same hand-built pattern as getPosterImage. ConfigRequest yields a Greetings
     * object directly rather than an ApiResponse wrapper, so failure shows up only through
     * onError.
     */
    public static Observable<Greetings> fetchSystemConfig() {
        return Observable.create(new Observable.OnSubscribe<Greetings>() {
            @Override
            public void call(Subscriber<? super Greetings> subscriber) {
                try {
                    Greetings greetings = new ConfigRequest().execute();
                    subscriber.onNext(greetings);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * 发布或更新文章
     * {@link ArticlePublishRequest}
     */
    public static Observable<ApiResponse<PublishArticleResponseData>> publishArticle(Article article, long postId) {
        return execute(new ArticlePublishRequest(article, postId));
    }

    /**
     * 创建分组
     */
    public static Observable<ApiResponse<Group>> createGroup(String displayName, int color, long[] memberIds) {
        // Members go in as a primitive long array here, while addMembers takes a List<Long>;
        // callers holding one form must convert for the other.
        return execute(new AddGroupRequest(displayName, color, memberIds));
    }

    /**
     * 删除或退出分组
     */
    public static Observable<ApiObjectResponse> deleteGroup(long groupId) {
        return execute(new GroupActionRequest(groupId));
    }

    /**
     * 获取收藏列表
     */
    public static Observable<ApiResponse<List<FavoriteEntity>>> getFavorites() {
        return execute(new GetFavoritesRequest());
    }

    /**
     * 获取分组列表
     */
    public static Observable<ApiResponse<List<Group>>> getGroups() {
        return execute(new GetGroupListRequest());
    }


    /**
     * 获取分组详情
     */
    public static Observable<ApiResponse<Group>> getGroup(long groupId) {
        return execute(new GetGroupDetailRequest(groupId));
    }

    /**
     * 从分组移除成员（移除自己即退出分组）
     */
    public static Observable<ApiObjectResponse> removeGroupUser(long groupId, long userId) {
        return execute(new GroupUserRequest(groupId, userId));
    }

    /**
     * 向分组添加成员
     */
    public static Observable<ApiObjectResponse> addMembers(long groupId, List<Long> userIdList) {
        return execute(new GroupMembersRequest(groupId, userIdList));
    }

    /**
     * 好友列表
     */
    public static Observable<ApiResponse<GetContactsResponseData>> getContacts() {
        return execute(new GetContactsRequest());
    }

    public static Observable<ApiResponse<ContactsEntity>> sendFriendRequest(long userId, String message) {
        return execute(new FriendRequest(userId, message));
    }

    /**
     * 删除好友
     */
    public static Observable<ApiObjectResponse> removeContact(final long friendId) {
        // The friend id is a long here, while updateFriendMemo takes it as a String, so callers
        // may need to convert between the two.
        return execute(new FriendActionRequest2(friendId));
    }

    /**
     * 修改好友备注
     */
    public static Observable<ApiObjectResponse> updateFriendMemo(String friendId, String label) {
        return execute(new FriendMemoRequest(friendId, label));
    }


    public static Observable<ApiObjectResponse> updateTreeLabel(long treeId, String label) {
        return execute(new TreeLabelRequest(treeId, label));
    }

    /**
     * 通过昵称或手机号查找联系人
     */
    public static Observable<ApiResponse<ContactsEntity>> getContactByPhone(final String nickNameOrMobile) {
        return execute(new FriendSearchRequest(nickNameOrMobile));
    }

    /**
     * Sends the same AccountInfoRequest as refreshCurrentUser. The only difference is that this
     * one leaves delivery on the io thread.
     */
    public static Observable<ApiResponse<UserEntity>> getCurrentUser() {
        return execute(new AccountInfoRequest());
    }

    /**
     * Arguments are forwarded by position, so their order must match the UpdateProfileRequest
     * constructor. Gender is an int here but a String in bindWx.
     */
    public static Observable<ApiObjectResponse> updateProfile(String displayName,
                                                              String avatarUrl,
                                                              String intro,
                                                              String birthDate,
                                                              int gender,
                                                              int height,
                                                              int weight) {
        return execute(new UpdateProfileRequest(displayName, avatarUrl, intro, birthDate, gender, height, weight));
    }

    public static Observable<ApiObjectResponse> bindWx(String signature, String avatar,
                                                       String unionId, String openId,
                                                       String displayName, String gender, String birthdate) {
        return execute(new BindWxRequest(signature, avatar, unionId, openId, displayName, gender, birthdate));
    }

    public static Observable<ApiObjectResponse> bindMobile(String mobile, String code) {
        return execute(new BindMobileRequest(mobile, code));
    }


    public static Observable<ApiResponse<List<TimelineRaw>>> getTimeline() {
        return execute(new TimelineListRequest());
    }

    /**
     * 修改批注
     */
    public static Observable<ApiObjectResponse> saveAnnotation(long postId, AnnotationEntity annotation) {
        return execute(new AnnotationRequest(postId, annotation));
    }

    /**
     * 删除帖子
     */
    public static Observable<ApiObjectResponse> deletePost(long postId) {

        return execute(new PostActionRequest(postId));
    }

    /**
     * 取消收藏
     */
    public static Observable<ApiObjectResponse> deleteFavorite(long favoriteId) {
        return execute(new FavoriteActionRequest(favoriteId));
    }

    public static Observable<ApiResponse<List<TimelineRaw>>> searchTimeline(String keyword, int page) {
        return execute(new TimelineSearchRequest(keyword, page));
    }

    /**
     * Blocking variant with no Observable and no scheduler: execute() runs on whichever thread
     * calls this, for one message type or all (null). Its InterruptedException and
     * ExecutionException propagate unwrapped to the caller.
     */
    public static ApiResponse<List<SystemMessage>> fetchSystemMessages(String type, long lastId) throws InterruptedException, ExecutionException {
        return new SystemMessageListRequest(type, lastId).execute();
    }

    public static Observable<ApiResponse<List<CollocationMarker.ProductSummary>>> getProductSummaries(String sku) {
        return execute(new ProductSearchRequest(sku));
    }

    /**
     * This takes longitude before latitude, while updateLocation takes latitude first. Because
     * both are double, swapping them at a call site still compiles.
     */
    public static Observable<ApiResponse<List<Shop>>> getNearbyShops(double longitude, double latitude) {
        // Every public helper-based method from here to the end adds observeOn(main thread), so
        // their subscribers may update views directly.
        return execute(new GetShopsRequest(longitude, latitude)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> updateLocation(double latitude, double longitude) {
        return execute(new GeoLocationRequest(latitude, longitude)).observeOn(AndroidSchedulers.mainThread());
    }


    public static Observable<ApiResponse<List<Order>>> getOrders() {
        return execute(new OrderListRequest()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiResponse<List<Category>>> getLatestCoupons() {
        return execute(new GetCouponsRequest()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> likePost(String socialToken) {
        return execute(new LikeRequest(socialToken)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> addFavorite(String socialToken) {
        return execute(new FavoriteRequest(socialToken)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The reply maps String keys to ArticleStats rather than returning a list in the same order as
     * the input posts.
     */
    public static Observable<ApiResponse<Map<String, ArticleStats>>> getSocialInfo(List<ArticleStats> posts) {
        return execute(new SocialInfoRequest(posts)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> checkCardCode(String cardCode) {
        return execute(new CheckCardCodeRequest(cardCode)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 更换本账号手机号
     */
    public static Observable<ApiObjectResponse> resetMobile(String mobile, String code) {
        return execute(new MobileResetRequest(mobile, code)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 凭会员卡号更换手机号
     */
    public static Observable<ApiObjectResponse> renewCardMobile(String cardCode, String mobile, String code) {
        // This sends the card code along with the same mobile and code pair that resetMobile
        // sends.
        return execute(new RenewCardMobileRequest(cardCode, mobile, code)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 刷新用户资料
     */
    public static Observable<ApiResponse<UserEntity>> refreshCurrentUser() {
        return execute(new AccountInfoRequest()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Shared by every Observable-returning method except getPosterImage and fetchSystemConfig. It
     * does not subscribe itself, so the request runs once per subscription, and subscribing twice
     * sends it twice.
     */
    private static <T> Observable<T> execute(final com.draverex.niaoda.common.http.ApiRequest<T> request) {
        // just() captures the request object now, but map defers execute() until subscription. The
        // final subscribeOn(io) moves that call off the subscribing thread.
        return Observable.just(request)
                .map(new Func1<ApiRequest<T>, T>() {
                    @Override
                    public T call(ApiRequest<T> def) {
                        try {
                            // This uses the captured request rather than the def argument; both
                            // are the same object, because just() emitted exactly this request.
                            return request.execute();
                        } catch (Exception ex) {
                            // Checked exceptions cannot leave Func1.call, so they are wrapped
                            // here. RxJava then routes the RuntimeException to onError, where the
                            // original failure is available through getCause() and the message
                            // names the failing URL.
                            throw new RuntimeException(
                                    "Error occurred while send web api request(" + request.getUrl() + ")",
                                    ex);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
