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
        return execute(new LoginRequest(phone, password));
    }

    /**
     * Built with Observable.create rather than execute(). A failure reaches onError as the
     * original exception, not wrapped with the URL, and results are delivered on the main thread.
     */
    public static Observable<PosterImgResponse> getPosterImage(final String posterId) {
        return Observable.create(new Observable.OnSubscribe<PosterImgResponse>() {
            @Override
            public void call(Subscriber<? super PosterImgResponse> subscriber) {
                try {
                    PosterImgResponse response = new PosterImageRequest(posterId).execute();
                    // Emits exactly one value, then completes. If execute() throws, neither is
                    // called; the stack trace is printed and the exception goes to onError.
                    subscriber.onNext(response);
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
     * @param phone 手机号码
     */
    public static Observable<ApiResponse<SMSVerifyCodeResponseData>> requestVerifyCode(final String phone, final String scenario) {
        return execute(new SmsCodeRequest(phone, scenario));
    }

    /**
     * 修改密码
     *
     * @param password   新密码
     * @param verifyCode 短信验证码
     */
    public static Observable<ApiResponse<UserEntity>> authorize(String password, String verifyCode) {
        return execute(new PasswordResetRequest(password, verifyCode));
    }

    public static Observable<ApiResponse<UserEntity>> registerByWeChat(WeChatRegisterRequest.WeChatUserInfo user) {
        return execute(new WeChatRegisterRequest(user));
    }

    public static Observable<ApiResponse<ContactsEntity>> getContactDetail(String userId) {
        return execute(new FriendActionRequest(userId));
    }

    public static Observable<ApiResponse<PointResponseData>> getPoints(String phone, long place) {
        return execute(new ShareRequest(phone, place));
    }

    /**
     * 注册Push id
     * {@link RegisterPushRequest}
     *
     * @param registrationId 注册id
     */
    public static Observable<ApiObjectResponse> unbindDevice(String registrationId) {
        return execute(new RegisterPushRequest(registrationId));
    }

    /**
     * 退出登录
     * {@link JpushRequest}
     */
    public static Observable<ApiObjectResponse> logout() {
        return execute(new JpushRequest());
    }

    public static Observable<Greetings> getVersionInfo() {
        // Same pattern as getPosterImage: the request runs on an io thread, onNext arrives on the
        // main thread, and errors are not wrapped.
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
     * 发布文章
     * {@link ArticlePublishRequest}
     */
    public static Observable<ApiResponse<PublishArticleResponseData>> publishArticle(Article article, long tradeId) {
        return execute(new ArticlePublishRequest(article, tradeId));
    }

    /**
     * 创建分组
     */
    public static Observable<ApiResponse<Group>> createGroup(String name, int type, long[] shopIds) {
        return execute(new AddGroupRequest(name, type, shopIds));
    }

    /**
     * 删除成员
     */
    public static Observable<ApiObjectResponse> removeMember(long id) {
        return execute(new GroupActionRequest(id));
    }

    /**
     * 获取收藏列表
     */
    public static Observable<ApiResponse<List<FavoriteEntity>>> getFavorites() {
        return execute(new GetFavoritesRequest());
    }

    /**
     * 获取分组
     */
    public static Observable<ApiResponse<List<Group>>> getGroups() {
        return execute(new GetGroupListRequest());
    }


    /**
     * 获取分组
     */
    public static Observable<ApiResponse<Group>> getGroup(long id) {
        return execute(new GetGroupDetailRequest(id));
    }

    /**
     * 关注分组
     */
    public static Observable<ApiObjectResponse> followUser(long userId, long groupId) {
        return execute(new GroupUserRequest(userId, groupId));
    }

    /**
     * 加入分组
     */
    public static Observable<ApiObjectResponse> addMembers(long groupId, List<Long> userIdList) {
        return execute(new GroupMembersRequest(groupId, userIdList));
    }

    /**
     * 通讯录
     */
    public static Observable<ApiResponse<GetContactsResponseData>> getContacts() {
        return execute(new GetContactsRequest());
    }

    public static Observable<ApiResponse<ContactsEntity>> getContactDetail(long fromUidList, String fromPhones) {
        return execute(new FriendRequest(fromUidList, fromPhones));
    }

    /**
     * 移除通讯录
     */
    public static Observable<ApiObjectResponse> removeContact(final long userId) {
        return execute(new FriendActionRequest2(userId));
    }

    /**
     * 修改密码
     */
    public static Observable<ApiObjectResponse> changePassword(String oldPassword, String newPassword) {
        return execute(new FriendMemoRequest(oldPassword, newPassword));
    }


    public static Observable<ApiObjectResponse> updateRemark(long id, String remark) {
        return execute(new TreeLabelRequest(id, remark));
    }

    /**
     * 通过昵称或手机号查找联系人
     */
    public static Observable<ApiResponse<ContactsEntity>> getContactByPhone(final String nickNameOrMobile) {
        return execute(new FriendSearchRequest(nickNameOrMobile));
    }

    public static Observable<ApiResponse<UserEntity>> getCurrentUser() {
        // Same request as refreshCurrentUser. This one delivers on the io thread;
        // refreshCurrentUser delivers on the main thread.
        return execute(new AccountInfoRequest());
    }

    public static Observable<ApiObjectResponse> createAnnotation(String showInfo,
                                                                 String abbrInfo,
                                                                 String frontFlag,
                                                                 String backFlag,
                                                                 int latestDate,
                                                                 int sortPreference,
                                                                 int defaultAlias) {
        return execute(new UpdateProfileRequest(showInfo, abbrInfo, frontFlag, backFlag, latestDate, sortPreference, defaultAlias));
    }

    public static Observable<ApiObjectResponse> updateProfile(String realName, String nick,
                                                              String headImg, String qrCodeImg,
                                                              String city, String province, String country) {
        return execute(new BindWxRequest(realName, nick, headImg, qrCodeImg, city, province, country));
    }

    public static Observable<ApiObjectResponse> changeMobile(String content, String userId) {
        return execute(new BindMobileRequest(content, userId));
    }


    public static Observable<ApiResponse<List<TimelineRaw>>> getTimeline() {
        return execute(new TimelineListRequest());
    }

    /**
     * 修改批注
     */
    public static Observable<ApiObjectResponse> saveAnnotation(long id, AnnotationEntity entity) {
        return execute(new AnnotationRequest(id, entity));
    }

    /**
     * 删除批注
     */
    public static Observable<ApiObjectResponse> removeAnnotation(long id) {

        return execute(new PostActionRequest(id));
    }

    /**
     * 不再显示
     */
    public static Observable<ApiObjectResponse> dismissMessage(long id) {
        return execute(new FavoriteActionRequest(id));
    }

    public static Observable<ApiResponse<List<TimelineRaw>>> getTimelinePage(String fromId, int limit) {
        return execute(new TimelineSearchRequest(fromId, limit));
    }

    /**
     * Blocking variant with no Observable and no scheduler: execute() runs on whichever thread
     * calls this, with an explicit token. Its InterruptedException and ExecutionException
     * propagate unwrapped to the caller.
     */
    public static ApiResponse<List<SystemMessage>> fetchSystemMessages(String token, long lastId) throws InterruptedException, ExecutionException {
        return new SystemMessageListRequest(token, lastId).execute();
    }

    public static Observable<ApiResponse<List<CollocationMarker.ProductSummary>>> getProductSummaries(String keyword) {
        return execute(new ProductSearchRequest(keyword));
    }

    public static Observable<ApiResponse<List<Shop>>> getNearbyProducts(double latitude, double longitude) {
        // From here on, methods add observeOn(mainThread) on top of execute(), so subscribers
        // receive results on the main thread. The earlier callers of execute() deliver on an io
        // thread.
        return execute(new GetShopsRequest(latitude, longitude)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> updateLocation(double latitude, double longitude) {
        return execute(new GeoLocationRequest(latitude, longitude)).observeOn(AndroidSchedulers.mainThread());
    }


    public static Observable<ApiResponse<List<Order>>> getRecommendations() {
        return execute(new OrderListRequest()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiResponse<List<Category>>> getCategories() {
        return execute(new GetCouponsRequest()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> submitReport(String content) {
        return execute(new LikeRequest(content)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> checkIn(String content) {
        return execute(new FavoriteRequest(content)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiResponse<Map<String, ArticleStats>>> batchQueryUsers(List<ArticleStats> userList) {
        return execute(new SocialInfoRequest(userList)).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ApiObjectResponse> markRead(String id) {
        return execute(new CheckCardCodeRequest(id)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 更新昵称
     */
    public static Observable<ApiObjectResponse> updateNickname(String nick, String credit) {
        return execute(new MobileResetRequest(nick, credit)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 更新昵称城市
     */
    public static Observable<ApiObjectResponse> bindPhone(String nick, String city, String credit) {
        return execute(new RenewCardMobileRequest(nick, city, credit)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 刷新用户资料
     */
    public static Observable<ApiResponse<UserEntity>> refreshCurrentUser() {
        return execute(new AccountInfoRequest()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Shared wrapper for the Observable-based calls. Nothing is sent until something subscribes.
     * Each subscription runs the request again, so subscribing twice sends it twice. The request
     * runs on Schedulers.io(). No observeOn is applied here, so results arrive on an io thread
     * unless the caller adds observeOn.
     */
    private static <T> Observable<T> execute(final com.draverex.niaoda.common.http.ApiRequest<T> request) {
        return Observable.just(request)
                .map(new Func1<ApiRequest<T>, T>() {
                    @Override
                    public T call(ApiRequest<T> def) {
                        // Checked exceptions from execute() are rethrown unchecked, with the
                        // request URL in the message. map turns the throw into onError, so
                        // subscribers see a RuntimeException whose cause is the original error.
                        try {
                            // Uses the captured request rather than def; just() emits that same
                            // object, so both refer to one instance.
                            return request.execute();
                        } catch (Exception ex) {
                            throw new RuntimeException(
                                    "Error occurred while send web api request(" + request.getUrl() + ")",
                                    ex);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
