/*
 * Holds the signed-in user and session credential for the whole app as one eagerly created
 * singleton, and drives login, logout and profile changes through RxJava pipelines. Every login
 * path goes server response, then activateUser (store credential, persist user, onLoginSuccess),
 * then syncAccount (push registration followed by a user-info refresh). The credential and the
 * cached user are both encrypted with a key derived from the credential itself, so the order in
 * which that key is written, read and cleared matters. Registered ViewLifecycle listeners are told
 * when a session starts (onShown) and when it ends (onHidden), and a FlagEvent on RxBus reports
 * the logged-in flag.
 */
package com.draverex.niaoda.app.core.session;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.google.gson.Gson;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.ViewLifecycle;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.core.navigation.Navigator;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.core.timeline.TimelineRepository;
import com.draverex.niaoda.app.core.timeline.UploadException;
import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.request.WeChatRegisterRequest;
import com.draverex.niaoda.app.data.http.response.SMSVerifyCodeResponseData;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.app.event.FlagEvent;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.home.HomeEvent;
import com.draverex.niaoda.app.ui.login.MemberInfoEditActivity;
import com.draverex.niaoda.app.ui.login.NewLoginActivity;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiResponseException;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.util.DesCipher;
import com.draverex.niaoda.common.util.DigestUtil;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.SharedPrefs;
import com.draverex.niaoda.common.util.StringUtils;
import com.testin.agent.Bugout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts both as the session store and as a ViewLifecycle itself. onShown restores cached state, and
 * onHidden tears the session down and cascades to every registered listener.
 */
public class SessionManager implements ViewLifecycle {

    /**
     * Created when the class loads, so getInstance never returns null and never needs locking.
     */
    private static SessionManager INSTANCE = new SessionManager();
    public static int SMALL_IMAGE_SIZE = 20;
    public static int MEDIUM_IMAGE_SIZE = 70;
    public static int LARGE_IMAGE_SIZE = 100;

    // 用户信息
    private UserEntity user;

    // 当前会话密钥
    private String key;

    // 是否已经登录过
    private boolean loggedIn;

    /**
     * Private so that the single INSTANCE is the only session holder.
     */
    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    // 生命周期监听器
    private List<ViewLifecycle> listeners = new ArrayList<>();

    /**
     * Restores the cached user and credential from storage, but deliberately leaves loggedIn
     * false. isLoaded only turns true once onLoginSuccess runs. A decryption or parse failure is
     * printed and swallowed, leaving user or key as whatever was assigned before the throw.
     */
    @Override
    public void onShown() {

        try {
            // 用户信息
            user = loadUserLocally();
            // 当前会话密钥
            key = loadCredential();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 是否已经登录过
        loggedIn = false;
    }

    @Override
    public void onHidden() {

        // 用户信息
        user = null;

        // 是否已经登录过
        loggedIn = false;

        // 当前会话密钥
        key = null;

        // Posted before listeners are told, so subscribers see the logged-out flag even if a
        // listener's onHidden throws.
        RxBus.getInstance().post(new FlagEvent(false));

        // 按照加入监听器的相反顺序通知生命周期结束事件
        for (int i = listeners.size() - 1; i >= 0; i--) {
            // Walking backwards tears down the data sources added last first. Listeners stay
            // registered, so a later login reuses them without re-adding.
            listeners.get(i).onHidden();
        }
    }

    /**
     * Ignores null and duplicates, so calling initDataSources on every login never registers the
     * same data source twice.
     */
    public void addListener(ViewLifecycle listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ViewLifecycle listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public UserEntity getUser() {
        return user;
    }

    public String getDisplayName() {
        return user == null ? StringUtils.EMPTY : user.getDisplayName();
    }

    /**
     * Returns the in-memory credential, or an empty string when none is held. It does not re-read
     * storage; needsLogin is what does that.
     */
    public String getKey() {
        return StringUtils.nullToEmpty(key);
    }

    public String getUserIdString() {
        // Concatenating with an empty string turns the numeric id into text, for example 42
        // becomes "42". With no user it is empty rather than "-1".
        return user == null ? StringUtils.EMPTY : user.getUserId() + "";
    }

    public long getUserId() {
        return user == null ? -1 : user.getUserId();
    }

    public String getMemberCode() {
        return user == null ? "" :  StringUtils.nullToEmpty(user.getMemberCode());
    }

    public String getCardNo() {
        return user == null ? "" : user.getCardNo();
    }

    public String getLevelName() {
        return user == null ? "" : user.getLevelName();
    }

    public int getTotalCouponAmount() {
        return user == null ? 0 : user.getTotalCouponAmount();
    }

    public boolean hasUser() {
        return user != null;
    }

    public boolean hasCard() {
        return user != null && !StringUtils.isEmpty(user.getCardNo());
    }

    public int getLevelPoints() {
        // The stored amount is divided by 100 and truncated toward zero, so 250 gives 2 and 99
        // gives 0.
        return user == null ? 0 : (int) (user.getLevelPointAmount() / 100.0);
    }

    public String getMobile() {
        return user == null ? "" : StringUtils.nullToEmpty(user.getMobile());
    }

    public String getAvatarUrl() {
        return user == null ? StringUtils.EMPTY : OssService.OssUrlBuilder.avatarPath(user.getAvatar());
    }

    public String getThumbnailUrl() {
        return user == null ? StringUtils.EMPTY : OssService.OssUrlBuilder.userAvatarUrl(user.getAvatar(),true);
    }

    /**
     * Starts a background refresh but returns the point value cached at call time. The refreshed
     * value only shows on a later call. user must be non-null here or this throws.
     */
    public int getPoint() {

        // 刷新积分
        refreshUserInfo().subscribe(new IgnoreErrorSubscriber<ApiResponse<UserEntity>>() {
            @Override
            public void handleResult(ApiResponse<UserEntity> response) {
            }
        });
        return user.getPoint();
    }

    public boolean isLoaded() {
        return loggedIn;
    }

    /**
     * 是否需要重新登录？
     */
    public boolean needsLogin() {
        // Re-reads and decrypts the stored credential on every call instead of trusting the key
        // field. A session therefore counts as valid only when both a stored credential and an
        // in-memory user exist.
        return StringUtils.isEmpty(loadCredential()) || user == null;
    }

    /**
     * 读取以前加密过的凭证
     */
    private String loadCredential() {

        // 读取加密密钥
        String encKey = loadEncryptionKey();

        // 校验加密密钥
        if (StringUtils.isEmpty(encKey)) {
            // Without a stored encryption key the credential cannot be located or decrypted, so
            // there is no session.
            return null;
        } else {

            // 解密凭证
            return DesCipher.decrypt(encKey, SharedPrefs.getString("credential", deriveToken(encKey)));
        }
    }

    /**
     * 利用给定的凭证加密并保存在本地
     */
    public void saveCredential(String key) {

        // 生成加密密钥
        String encKey = createEncryptionKey(key);

        // 加密并保存凭证
        SharedPrefs.setString("credential", deriveToken(encKey), DesCipher.encrypt(encKey, key));

        this.key = key;
    }

    /**
     * 清除凭证和相关信息
     */
    private void clearCredential() {
        // Must run while the encryption key is still stored, because the entry name is derived
        // from it. clearLocalData therefore calls this before clearEncryptionKey.
        SharedPrefs.clear("credential", deriveToken(loadEncryptionKey()));
    }

    /**
     * 生成保存凭证所用的键名
     */
    private String deriveToken(String encKey) {
        // Encrypting a fixed string with encKey gives an entry name that is stable for one
        // credential and changes whenever the credential changes.
        return DesCipher.encrypt(encKey, "tok");
    }

    private String loadEncryptionKey() {
        String encKey = SharedPrefs.getString("credential", "gk");
        // Normalises a missing value to an empty string, so callers test a single empty case.
        return StringUtils.isEmpty(encKey) ? StringUtils.EMPTY : encKey;
    }

    private String createEncryptionKey(String key) {
        // The hex digest of the credential becomes the key used to encrypt both the credential and
        // the cached user.
        String encKey = DigestUtil.hexDigest(key);
        SharedPrefs.setString("credential", "gk", encKey);
        return encKey;
    }

    private void clearEncryptionKey() {
        // Stores an empty string rather than removing the entry, and loadEncryptionKey treats
        // empty as absent.
        SharedPrefs.setString("credential", "gk", "");
    }

    public Observable<ApiResponse<Object>> loginByPassword(String phone, String password) {

        // A non-zero error code is thrown as ApiResponseException, so it reaches the subscriber's
        // onError instead of continuing down the chain. On success the user is activated and then
        // the account is synced. The emitted value is the push-registration response from
        // syncAccount, delivered on the main thread.
        return ApiClient.login(phone, password)
                .filter(new Func1<ApiResponse<UserEntity>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<UserEntity> response) {
                        if (response.getErrorCode() == 0) {
                            return true;
                        }
                        throw new ApiResponseException(response);
                    }
                })
                .map(new Func1<ApiResponse<UserEntity>, ApiResponse<UserEntity>>() {

                    @Override
                    public ApiResponse<UserEntity> call(ApiResponse<UserEntity> response) {
                        activateUser(response.getData());
                        return response;
                    }
                })
                .flatMap(new Func1<ApiResponse<UserEntity>, Observable<ApiResponse<Object>>>() {

                    @Override
                    public Observable<ApiResponse<Object>> call(ApiResponse<UserEntity> response) {
                        return syncAccount();
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ApiResponse<Object>> loginByVerifyCode(String phone, String verifyCode) {
        // Verification-code login uses the register request with a null password, so the server
        // handles an existing or new account alike.
        return register(phone, verifyCode, null);
    }

    /**
     * 用短信验证码注册并设置密码，与验证码登录是同一请求
     */
    public Observable<ApiResponse<Object>> register(String phone, String verifyCode, String password) {
        // Same pipeline as loginByPassword: a non-zero error code becomes an error, then
        // activateUser, then syncAccount, with results on the main thread.
        return ApiClient.register(phone, verifyCode, password)
                .filter(new Func1<ApiResponse<UserEntity>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<UserEntity> response) {
                        if (response.getErrorCode() == 0) {
                            return true;
                        }
                        throw new ApiResponseException(response);
                    }
                })
                .map(new Func1<ApiResponse<UserEntity>, ApiResponse<UserEntity>>() {

                    @Override
                    public ApiResponse<UserEntity> call(ApiResponse<UserEntity> response) {
                        activateUser(response.getData());
                        return response;
                    }
                })
                .flatMap(new Func1<ApiResponse<UserEntity>, Observable<ApiResponse<Object>>>() {

                    @Override
                    public Observable<ApiResponse<Object>> call(ApiResponse<UserEntity> response) {
                        return syncAccount();
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    // 已有凭证时恢复登录状态并同步账户
    public void refreshSession() {
        // The system config is fetched and cached on every call, whether or not a session exists.
        // It is saved as JSON under "system_config" and also set on the application object.
        ApiClient.fetchSystemConfig().subscribe(new IgnoreErrorSubscriber<Greetings>() {
            @Override
            public void handleResult(Greetings config) {
                ConfigTable.getInstance().saveUserValue("system_config", new Gson().toJson(config));
                ((NDApplication) NDApplication.getAppContext()).setSystemConfig(config);
            }
        });
        if (!needsLogin()) {
            // Reuses the user that onShown loaded from storage, so onShown must have run first for
            // user to be non-null.
            onLoginSuccess();
            syncAccount().subscribe(new IgnoreErrorSubscriber<ApiResponse<Object>>() {
                @Override
                public void handleResult(ApiResponse<Object> response) {
                    // HomeEvent is posted only after both push registration and the user refresh
                    // have emitted.
                    RxBus.getInstance().post(new HomeEvent());
                }
            });
        }
    }

    public Observable<ApiResponse<UserEntity>> loginByRequest(WeChatRegisterRequest.WeChatUserInfo params) {
        // Unlike the other login paths, this one only sets user and key in memory. It does not
        // store the credential, persist the user or call onLoginSuccess, so isLoaded is unchanged.
        return ApiClient.registerByWeChat(params)
                .filter(new Func1<ApiResponse<UserEntity>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<UserEntity> response) {
                        if (response.getErrorCode() == 0) {
                            return true;
                        }
                        throw new ApiResponseException(response);
                    }
                })
                .map(new Func1<ApiResponse<UserEntity>, ApiResponse<UserEntity>>() {
                    @Override
                    public ApiResponse<UserEntity> call(ApiResponse<UserEntity> response) {
                        UserEntity entity = response.getData();
                        SessionManager.this.user = entity;
                        SessionManager.this.key = entity.getKey();
                        return response;
                    }
                });
    }

    public Observable<ApiResponse<Object>> updateUser(UserEntity entity) {
        // A null entity returns null rather than an empty Observable, so callers must check before
        // subscribing.
        if (entity == null) {
            return null;
        }

        // activateUser runs on the io scheduler when subscribed, because subscribeOn applies to
        // the whole chain. Results come back on the main thread.
        return Observable.just(entity)
                .map(new Func1<UserEntity, UserEntity>() {
                    @Override
                    public UserEntity call(UserEntity entity) {
                        activateUser(entity);
                        return entity;
                    }
                })
                .flatMap(new Func1<UserEntity, Observable<ApiResponse<Object>>>() {
                    @Override
                    public Observable<ApiResponse<Object>> call(UserEntity entity) {
                        return syncAccount();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<ApiResponse<Object>> syncAccount() {
        // concat subscribes to refreshUserInfo only after push registration completes. buffer(2)
        // collects one item from each into a single list, and the map passes on the first, the
        // push-registration response. refreshUserInfo dereferences user, so a user must already be
        // set.
        return Observable.concat(
                syncPushRegistration(),
                refreshUserInfo()
        ).buffer(2).map(new Func1<List<? extends Object>, ApiResponse<Object>>() {
            @Override
            public ApiResponse<Object> call(List<? extends Object> list) {
                return (ApiResponse<Object>) list.get(0);
            }
        });
    }

    private Observable<ApiObjectResponse> syncPushRegistration() {
        // No push registration ID yet means there is nothing to send.
        String registrationID = JPushInterface.getRegistrationID(ELApplication.getAppContext());
        // A synthetic success response keeps concat and buffer(2) supplied with two items even
        // when no push registration request is made.
        return StringUtils.isEmpty(registrationID) ? Observable.just(1).map(new Func1<Integer, ApiObjectResponse>() {
            @Override
            public ApiObjectResponse call(Integer integer) {
                ApiObjectResponse response = new ApiObjectResponse();
                response.setErrorCode(0);
                return response;
            }
        }) : ApiClient.registerPush(registrationID).observeOn(AndroidSchedulers.mainThread());
    }

    // 通知后台退出登录
    public Observable<ApiObjectResponse> notifyLogout() {

        // Only tells the server. Local state is cleared by prepareLogout or logoutAndRedirect.
        return ApiClient.logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 发送手机验证码
     */
    public Observable<ApiResponse<SMSVerifyCodeResponseData>> requestVerifyCode(String phone, String type) {
        return ApiClient.requestVerifyCode(phone, type)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ApiObjectResponse> changeMobile(String mobile, String verifyCode) {
        // The filter always returns true, so failed responses still reach the subscriber, which
        // must check the error code itself. On success the in-memory mobile is updated, but it is
        // persisted only when the session is fully loaded.
        return ApiClient.bindMobile(mobile, verifyCode)
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {

                        if (response.getErrorCode() == 0) {
                            user.setMobile(mobile);
                            if (SessionManager.this.isLoaded()) {
                                persistUser(user);
                            }
                        }

                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ApiObjectResponse> bindUnion(String signature, String avatar, String unionId, String openId, String displayName, String gender, String birthdate) {
        // On success the union id is stored on the user and persisted at once. Any response,
        // failed or not, passes on unchanged, and user must be non-null.
        return ApiClient.bindWx(signature, avatar, unionId, openId, displayName, gender, birthdate)
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            user.setUnionId(unionId);
                            persistUser(user);
                        }
                        return true;
                    }
                });
    }


    public Observable<ApiObjectResponse> updateProfile(String nickName, String avatarUrl, String intro
            , String birthday, int gender, int height, int weight) {

        // Only the last path segment of avatarUrl is sent to the server, while the full value is
        // what applyProfile keeps locally.
        return ApiClient.updateProfile(nickName, extractFileName(avatarUrl), intro
                , birthday, gender, height, weight)
                .filter(new Func1<ApiObjectResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiObjectResponse response) {
                        if (response.getErrorCode() == 0) {
                            applyProfile(nickName, avatarUrl, intro, birthday, gender, height, weight);
                            return true;
                        }
                        // A non-zero error code becomes an error, so the local profile is only
                        // changed after the server accepts it.
                        throw new ApiResponseException(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Takes the text after the last slash. For example "a/b/c.jpg" gives "c.jpg", and a string
     * without a slash is returned whole. split drops trailing empty strings, so "a/b/" gives "b"
     * and "/" gives an empty array, which the length check turns into "".
     */
    private String extractFileName(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            return "";
        }

        String[] pathSegments = avatarUrl.split("/");

        return pathSegments.length > 0 ? pathSegments[pathSegments.length - 1] : "";
    }

    private void applyProfile(String nickName, String avatarUrl, String intro, String birthday, int gender, int height, int weight) {
        // An empty avatarUrl keeps the current avatar. Every other field is overwritten even when
        // empty.
        if (!TextUtils.isEmpty(avatarUrl)) {
            user.setAvatar(avatarUrl);
        }
        user.setDisplayName(nickName);
        user.setIntro(intro);
        user.setGender(gender);
        user.setBirthday(birthday);
        user.setHeight(height);
        user.setWeight(weight);
        persistUser(user);
    }

    public Observable<ApiResponse<UserEntity>> resetPassword(String code, String password) {
        // response.getData() must be non-null. When it carries a new key, that key replaces the
        // stored credential and, through saveCredential, the encryption key too. Every response
        // passes the filter.
        return ApiClient.resetPassword(password, code)
                .filter(new Func1<ApiResponse<UserEntity>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<UserEntity> response) {
                        // 返回新的凭证时保存下来
                        if (response.getData().getKey() != null) {
                            saveCredential(response.getData().getKey());
                        }
                        return true;
                    }
                });
    }

    public Observable<ApiResponse<UserEntity>> refreshUserInfo() {
        // Copies only the listed fields into the existing user, so fields such as the key, card
        // number or mobile keep their local values. user must already be non-null. The updated
        // user is persisted every time.
        return ApiClient.getCurrentUser()
                .filter(new Func1<ApiResponse<UserEntity>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<UserEntity> response) {
                        UserEntity entity = response.getData();
                        user.setId(entity.getId());
                        user.setDisplayName(entity.getDisplayName());
                        user.setAvatar(entity.getAvatar());
                        user.setIntro(entity.getIntro());
                        user.setPoint(entity.getPoint());
                        user.setBirthday(entity.getBirthday());
                        user.setGender(entity.getGender());
                        user.setBirthdateChanged(entity.getBirthdateChanged());
                        user.setMemberInfo(entity.getMemberInfo());
                        persistUser(user);
                        return true;
                    }
                });
    }

    /**
     * 恢复会话
     */
    private void activateUser(UserEntity user) {
        // Order matters: saveCredential writes the encryption key that persistUser then encrypts
        // with, and onLoginSuccess needs user set.
        this.user = user;
        saveCredential(this.user.getKey());
        persistUser(this.user);

        // 通知监听器恢复数据
        onLoginSuccess();
    }

    /**
     * Registers the data sources, tells every listener to start (onShown), labels the push channel
     * and only then marks the session loaded. FlagEvent(true) therefore follows listener start-up.
     */
    public void onLoginSuccess() {
        // 初始化数据源
        initDataSources();

        // 通知回调可以开始读取数据
        notifyRestored();

        // Bugout.setUserInfo receives user.getName(), so user must be non-null here.
        Bugout.setUserInfo(user.getName());

        // 修改推送标签
        updatePushTags();

        loggedIn = true;
        RxBus.getInstance().post(new FlagEvent(true));
    }

    /**
     * Listener order here fixes start-up order in notifyRestored and the reverse tear-down order
     * in onHidden.
     */
    private void initDataSources() {
        addListener(ArticlePublisher.getInstance());
        addListener(Navigator.getInstance());
        addListener(ContactManager.getInstance());
        addListener(TimelineRepository.getInstance());
    }

    public void notifyRestored() {
        if (listeners != null && !listeners.isEmpty()) {
            for (ViewLifecycle listener : listeners) {
                listener.onShown();
            }
        }
    }

    private void updatePushTags() {
        // The tag value is a fixed prefix followed by the display name, and the alias is the user
        // id string, which is empty when there is no user.
        ELApplication.getInstance().getPushHelper().setTag(3,
                "ShopName",
                "示例商店-" + getDisplayName());
        ELApplication.getInstance().getPushHelper().setAlias(getUserIdString());
    }

    /**
     * 清除凭证相关信息并重定向到首页
     */
    public void logoutAndRedirect(final Activity activity) {
        // Both the error and success paths clear the session and open the dashboard, so a failed
        // server logout still logs the user out locally.
        prepareLogout().subscribe(new IgnoreErrorSubscriber<ApiObjectResponse>() {

            @Override
            public void onError(Throwable error) {
                super.onError(error);

                // 登出完成后重定向到首页
                clearSession();
                openDashboard(activity);
            }

            @Override
            public void handleResult(ApiObjectResponse response) {

                // 登出完成后重定向到首页
                clearSession();
                openDashboard(activity);
            }
        });
    }

    public Observable<ApiObjectResponse> prepareLogout() {

        // clearSession runs inside the map only after the server answers, so callers of
        // prepareLogout get local state cleared on success only.
        return notifyLogout()
                .map(new Func1<ApiObjectResponse, ApiObjectResponse>() {
                    @Override
                    public ApiObjectResponse call(ApiObjectResponse response) {

                        // 断开成功后清除凭证
                        clearSession();
                        return response;
                    }
                });
    }

    /**
     * 清除凭证和会话
     */
    public void clearSession() {
        // Local storage is cleared first, then onHidden resets memory and notifies listeners.
        clearLocalData();
        onHidden();
    }

    private void clearLocalData() {
        // The credential entry must go before clearEncryptionKey, because its name is derived from
        // the encryption key. The cached user is removed as well.
        clearCredential();
        ConfigTable.getInstance().deleteKey("user_info");
        clearEncryptionKey();
    }

    /**
     * 记住最近登录的手机号（最多三个）
     */
    public void rememberPhone(String phone) {
        // Numbers are kept as one colon-joined string, newest first.
        String phones = SharedPrefs.getString("credential", "login_phones", "");
        String[] allPhones = phones.split(":");

        // The new number goes first and any earlier copy of it is skipped, case-insensitively. The
        // count stops at three, so for stored "a:b:c", remembering "d" gives "d:a:b" and
        // remembering "b" gives "b:a:c".
        StringBuilder newPhones = new StringBuilder(phone);
        int phoneCount = 1;

        if (allPhones != null || allPhones.length > 0) {
            for (int i = 0; i < allPhones.length; i++) {
                if (!phone.equalsIgnoreCase(allPhones[i])) {
                    newPhones.append(":").append(allPhones[i]);

                    phoneCount++;
                    if (phoneCount >= 3) {
                        break;
                    }
                }
            }
        }

        SharedPrefs.setString("credential", "login_phones", newPhones.toString());
    }

    public List<String> getRecentPhones() {
        String phones = SharedPrefs.getString("credential", "login_phones", "");
        // Returns numbers in the order rememberPhone wrote them, newest first. Arrays.asList gives
        // a fixed-size list, so callers cannot add or remove entries.
        String[] allPhones = phones.split(":");
        return allPhones == null ? null: Arrays.asList(allPhones);
    }

    public void persistUser(UserEntity user) {

        // The user is saved as JSON encrypted with the current encryption key. It can only be read
        // back while that same key is stored.
        Gson gson = new Gson();
        String userValue = gson.toJson(user);
        String newValue = DesCipher.encrypt(loadEncryptionKey(), userValue);
        ConfigTable.getInstance().saveValue("user_info", newValue);

    }

    public UserEntity loadUserLocally() {

        String value = ConfigTable.getInstance().getValue("user_info");
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        // Decrypts with whatever encryption key is stored now. If it no longer matches the one
        // used by persistUser, decryption or parsing can throw, which onShown catches.
        value = DesCipher.decrypt(loadEncryptionKey(), value);
        Gson gson = new Gson();
        return gson.fromJson(value, UserEntity.class);
    }

    /**
     * 上传文件
     */
    public String uploadFile(String filePath) throws ClientException, ServiceException, UploadException {
        // The returned string is what uploadAvatar passes to updateProfile as the new avatar URL.
        return OssService.getInstance().uploadImage(filePath);
    }

    /**
     * 上传头像并且设置
     */
    public Observable<ApiObjectResponse> uploadAvatar(Bitmap image) {
        if (image == null) {
            return null;
        }

        // Each step runs on the io scheduler because of the trailing subscribeOn. Results are
        // delivered on the main thread because updateProfile observes there.
        return Observable.just(image)
                .map(new Func1<Bitmap, String>() {
                    @Override
                    public String call(Bitmap image) {
                        return FileUtils.saveBitmap(image, null, null);
                    }
                })
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String filePath) {
                        try {
                            return uploadFile(filePath);
                        } catch (Exception e) {
                            // Checked upload exceptions are wrapped so they reach the subscriber's
                            // onError.
                            throw new RuntimeException(e);
                        }
                    }
                })
                .flatMap(new Func1<String, Observable<ApiObjectResponse>>() {
                    @Override
                    public Observable<ApiObjectResponse> call(String imgUrl) {
                        // Resends the current profile fields unchanged with only the avatar
                        // replaced, because updateProfile overwrites every field.
                        return updateProfile(user.getDisplayName(), imgUrl, user.getIntro()
                                , user.getBirthday(), user.getGender(), user.getHeight(), user.getWeight());
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Observable<String> fetchDeviceInfo() {

        // just(0).map defers the device-info read until subscription and keeps it on the io
        // scheduler.
        return Observable.just(0)
                .map(new Func1<Integer, String>() {
                    @Override
                    public String call(Integer integer) {
                        return FileUtils.getDeviceInfo();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Boolean> clearImageCache() {

        // The cache is cleared on the io scheduler, and true is emitted on the main thread once it
        // finishes.
        return Observable.just(0)
                .map(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        FileUtils.clearCache();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public String buildInviteUrl(long chatGroupId) {
        // rand falls in 0 to 999999 and is signed together with the user id. For user 42 and rand
        // 1234 the digest covers "421234". With no user, invitor_id is -1 and only rand is signed.
        Random random = new Random();
        int rand = random.nextInt(1000000);
        long userId = getUserId();
        String sign = DigestUtil.hexDigest(getUserIdString() + rand);

        String inviteUrl = HostConfig.getEverliveHost() + "/wx/user2/invite?invitor_id=" + userId + "&r=" + rand + "&t=" + sign;

        // group_id is appended only for a positive group id, so 0 or a negative value gives a
        // plain user invite.
        if(chatGroupId > 0){
            inviteUrl = inviteUrl + "&group_id=" + chatGroupId;
        }

        return inviteUrl;
    }

    public static void openMemberInfoEdit(Activity activity) {
        activity.startActivity(new Intent(activity, MemberInfoEditActivity.class));
    }

    public static void openDashboard(Activity activity) {
        Intent i = new Intent(activity, DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so Back cannot
        // return to screens from the ended session.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }

    public void openLogin() {
        openLoginWithPhone(null);
    }

    public void openLoginWithPhone(String phone) {
        // The intent is built with the application context but started from the current activity
        // in ActivityStack. A null phone, as sent by openLogin, leaves the default-phone extra
        // empty.
        Intent intent = new Intent(NDApplication.getAppContext(), NewLoginActivity.class);
        intent.putExtra("com.draverex.niaoda.app.ui.login.DEFAULT_PHONE", phone);
        ActivityStack.getInstance().getCurrent().startActivity(intent);
    }
}
