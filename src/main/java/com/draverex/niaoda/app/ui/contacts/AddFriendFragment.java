/*
 * Offers two ways to invite friends: sharing an invite link on WeChat and importing from the
 * address book, which needs the READ_CONTACTS permission. restoreState wires both buttons and
 * reads an optional group id that goes into the invite URL. The contacts button goes through
 * AddFriendPermissionHelper, which calls readContacts when the permission is granted or
 * onReadContactsDenied when it is refused. onRequestPermissionsResult passes the system's answer
 * back to that helper, so this chain only finishes if that method forwards the result.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.ShareBuilder;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * AddFriendPermissionHelper supplies the permission
 * checks; the annotated methods must stay non-private for it to call them.
 */
@RuntimePermissions
public class AddFriendFragment extends BaseFragment{
    private TextView weixinButton;
    private TextView phoneButton;
    /**
     * -1 stands for no group, both as this default and as the argument default below; the value
     * goes unchanged into buildInviteUrl.
     */
    private long groupId = -1;

    @Override
    protected int getLayoutRes() {
        return R.layout.group_add_friend_fragment;
    }

    @Override
    protected void restoreState(Bundle savedState) {
        weixinButton = (TextView)findViewById(R.id.add_friend_weixin);
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加好友界面","点击微信添加好友");
                shareWeixinInvite();
            }
        });
        phoneButton = (TextView)findViewById(R.id.add_friend_phone);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes through the helper instead of calling readContacts directly, so
                // ReadContactsActivity opens only once the permission is held; the notification is
                // posted whatever the outcome.
                AddFriendPermissionHelper.requestContactsPermission(AddFriendFragment.this);
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加好友界面","点击通讯录添加好友");
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getLong("me.everlive.jiayu.ui.contacts.GROUP_ID_INTENT_KEY", -1);
        }
    }

    private void shareWeixinInvite() {
        // The invite carries a fixed title, a message that includes the user's display name, the
        // invite URL for the group, the user's avatar as its image and the API host as the site.
        ShareBuilder.create()
                .setTitle(getString(R.string.add_friend_wechat_invite_title))
                .setContent(getString(R.string.add_friend_wechat_invite_message, SessionManager.getInstance().getDisplayName()))
                .setTargetUrl(SessionManager.getInstance().buildInviteUrl(groupId))
                .setImage(new UMImage(getActivity(),
                        SessionManager.getInstance().getAvatarUrl()))
                .setAppWebSite(HostConfig.getApiHost())
                .shareTo(getActivity(),
                        SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                            @Override
                            public void onStart() { }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int eCode,
                                                   SocializeEntity entity) {
                                // Only result code -101 is handled, with a "no authorization"
                                // toast; every other code, success included, gives no feedback.
                                if (eCode == -101) {
                                    showToast("没有授权");
                                }
                            }
                        });
    }

    /**
     * Called by the permission helper once READ_CONTACTS is granted; it must stay non-private for
     * that.
     */
    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    public void readContacts() {
        startActivity(new Intent(getActivity(), ReadContactsActivity.class));
    }

    /**
     * Called by the helper when the user refuses the permission, and shows a prompt instead of
     * opening the contacts screen.
     */
    @OnPermissionDenied(Manifest.permission.READ_CONTACTS)
    public void onReadContactsDenied() {
        showToastRes(R.string.permission_read_contact_denied_prompt);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper gets the result before super, so the matching callback above runs for this
        // fragment's request code.
        AddFriendPermissionHelper.onContactsPermissionResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
