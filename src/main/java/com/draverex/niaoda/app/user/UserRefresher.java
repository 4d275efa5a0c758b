/*
 * Checks whether the session already has a member code and, if so, reports success without a
 * request. Otherwise it asks ApiClient for the current user. When the response includes a member
 * card number, it copies the profile fields into the session user and persists that user. The
 * refreshing flag drops calls made while a request is in flight, and a dropped call gets no
 * callback. Network errors, server error codes and a missing card number each show a toast and
 * call onFailure.
 */
package com.draverex.niaoda.app.user;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.http.ApiResponse;

import rx.Subscriber;

/**
 * Reloads the current user from the server until a member card number is available.
 */
public class UserRefresher {
    /**
     * True from the start of a request until onNext, onError or onCompleted runs; while it is
     * true, refresh returns without calling the callback.
     */
    private boolean refreshing = false;

    public void refresh(final Context context, final RefreshCallback callback) {
        // A member code already in the session means success with no network call.
        if (!TextUtils.isEmpty(SessionManager.getInstance().getMemberCode())) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        if (refreshing) {
            return;
        }

        refreshing = true;

        ApiClient.refreshCurrentUser().subscribe(
                new Subscriber<ApiResponse<UserEntity>>() {

                    @Override
                    public void onCompleted() {
                        refreshing = false;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Toast text means "network error".
                        Toast.makeText(context,
                                "网络异常", Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onFailure();
                        }

                        refreshing = false;
                    }

                    @Override
                    public void onNext(ApiResponse<UserEntity> response) {
                        // Cleared before any callback runs, so a callback can start another
                        // refresh.
                        refreshing = false;
                        // Error code 0 is treated as success; any other code shows the server's
                        // message and fails.
                        if (response.getErrorCode() == 0) {
                            UserEntity userEntity = response.getData();
                            // A successful response without a card number counts as failure and
                            // leaves the session unchanged; the toast says the card is being
                            // opened and to check later.
                            if (userEntity == null || userEntity.getMemberInfo() == null || TextUtils.isEmpty(userEntity.getMemberInfo().getCardNo())) {
                                Toast toast = Toast.makeText(context,
                                        "正在开卡，请稍后查看", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                if (callback != null) {
                                    callback.onFailure();
                                }

                            } else {
                                // Fields are copied onto the existing session user object rather
                                // than replacing it, so fields not listed keep their previous
                                // values.
                                SessionManager.getInstance().getUser().setId(userEntity.getId());
                                SessionManager.getInstance().getUser().setDisplayName(userEntity.getDisplayName());
                                SessionManager.getInstance().getUser().setAvatar(userEntity.getAvatar());
                                SessionManager.getInstance().getUser().setIntro(userEntity.getIntro());
                                SessionManager.getInstance().getUser().setPoint(userEntity.getPoint());
                                SessionManager.getInstance().getUser().setBirthday(userEntity.getBirthday());
                                SessionManager.getInstance().getUser().setGender(userEntity.getGender());
                                SessionManager.getInstance().getUser().setBirthdateChanged(userEntity.getBirthdateChanged());
                                SessionManager.getInstance().getUser().setMemberInfo(userEntity.getMemberInfo());

                                // Persisted only after every setter runs, so the stored copy
                                // includes the new member info.
                                SessionManager.getInstance().persistUser(SessionManager.getInstance().getUser());
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }

                        } else {
                            Toast.makeText(context,
                                    response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                });
    }

    /**
     * onSuccess or onFailure fires once for each refresh that returns early with a member code or
     * receives a response or error; a stream that completes without emitting triggers neither.
     */
    public interface RefreshCallback {
        void onSuccess();

        void onFailure();
    }
}
