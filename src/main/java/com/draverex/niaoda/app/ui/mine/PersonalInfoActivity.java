/*
 * Shows the signed-in user's profile and lets them change the avatar, name, intro, gender,
 * birthday, height and weight. Each edit either opens a dialog in place or starts another screen
 * for a result under a fixed request code, and onActivityResult routes the returned value by that
 * code. Field edits go through updateUserInfo, which sends the whole profile with current values
 * for the fields not being changed, then redraws the views from the shared user field when the
 * request ends. An avatar change runs camera or album, then a crop step, then an upload;
 * mCameraHeadUri carries the camera photo's location across activity recreation until the crop
 * starts.
 */
package com.draverex.niaoda.app.ui.mine;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService.OssUrlBuilder;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.UserEntity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.MediaPickerActivity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.ImageUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.CircleImageView;
import com.draverex.niaoda.common.widget.ActionSheetDialog;
import com.draverex.niaoda.common.widget.SingleTextEditFragment;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.dialog.DialogFactory;
import com.draverex.niaoda.common.widget.dialog.ListSelectorDialog;
import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PersonalInfoActivity extends SwipeBackActivity {

    private CircleImageView avatarView;
    private TextView nameText;
    private TextView introText;
    private TextView weightText;
    private TextView heightText;
    private TextView genderText;
    private TextView birthdayText;
    /**
     * Profile taken from SessionManager at creation; the display and every update request are
     * built from this object, and the birthday flow changes its birthdate-changed flag in place.
     */
    UserEntity user;
    /**
     * File Uri the camera writes its photo to; set just before launching the camera and cleared
     * once cropping starts, so null at result time means there is no photo to crop.
     */
    private Uri mCameraHeadUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_info_activity);
        setTitle(R.string.setting_personal_info);
        user = SessionManager.getInstance().getUser();
        initViews();
        showUserInfo(user);
        // The camera app can stay in front long enough for the system to destroy this activity;
        // restoring the Uri here lets the request-code-1 result still find the photo.
        if (savedInstanceState != null) {
            mCameraHeadUri = savedInstanceState.getParcelable(BUNDLE_KEY_CAMERA_HEAD_PIC_URI);
        }
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "进入个人信息页");
    }

    private static final String BUNDLE_KEY_CAMERA_HEAD_PIC_URI = "PersonalInfoActivity:mCameraHeadUri";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraHeadUri != null) {
            outState.putParcelable(BUNDLE_KEY_CAMERA_HEAD_PIC_URI, mCameraHeadUri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "退出个人信息页");
    }

    /**
     * Name and intro come from the argument, while weight, height, gender and birthday come from
     * the user field; a height of 175, for example, shows as 175cm.
     */
    private void showUserInfo(UserEntity user) {
        nameText.setText(user.getName());
        introText.setText(user.getIntro());
        weightText.setText(this.user.getWeight() + "kg");
        heightText.setText(this.user.getHeight() + "cm");
        genderText.setText(this.user.getGenderDisplsyStr());
        birthdayText.setText(this.user.getBirthday());
        // The stored avatar key is turned into a URL by OssUrlBuilder; the default avatar is shown
        // while loading and when loading fails.
        Glide.with(this)
                .load(OssUrlBuilder.avatarPath(user.getAvatar()))
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .centerCrop()
                .dontAnimate()
                .into(avatarView);
    }

    private void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.personal_head);
        nameText = (TextView) findViewById(R.id.personal_name_txt);
        introText = (TextView) findViewById(R.id.personal_intro_txt);
        findViewById(R.id.head_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });
        findViewById(R.id.person_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "点击更改用户名按钮");
                editName();
            }
        });
        findViewById(R.id.person_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "点击更改个人介绍按钮");
                editIntro();
            }
        });
        genderText = findViewCast(R.id.personal_gender_txt);
        findViewCast(R.id.person_gender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderDialog();
            }
        });

        birthdayText = findViewCast(R.id.person_birthday_txt);
        findViewCast(R.id.person_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the birthday can only be changed once
                if(user.getBirthdateChanged() != 1) {
                    // Parses the stored birthday so the picker opens on it; the stored text must
                    // match yyyy-MM-dd, for example 1990-05-12.
                    long datetime = DateUtils.parseDate(user.getBirthday(), "yyyy-MM-dd");
                    showFragment(DialogFactory.createDateTime(0, datetime, new DialogCallback.ButtonListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialogInterface, Object data) {

                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialogInterface, Object data) {
                            // The date dialog hands back the chosen time as a Long, which still
                            // has to pass a confirmation before anything is saved.
                            Long value = (Long) data;
                            showBirthdayConfirm(value);
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialogInterface, Object data) {

                        }
                    }), "DateDialog");
                }
            }
        });

        heightText = findViewCast(R.id.personal_height_txt);
        findViewCast(R.id.person_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHeightPicker();
            }
        });

        weightText = findViewCast(R.id.personal_weight_txt);
        findViewCast(R.id.personal_weight_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeightPicker();
            }
        });

        showUserInfo(user);
    }

    /**
     * Asks again before saving because a saved birthday blocks further changes; only the positive
     * button goes on to saveBirthday.
     */
    private void showBirthdayConfirm(final long value) {
        showConfirm(-1, R.string.personal_change_birthday_prompt, new DialogCallback.ButtonListener() {
            @Override
            public void onNegativeClick(DialogInterface dialogInterface, Object data) {

            }

            @Override
            public void onPositiveClick(DialogInterface dialogInterface, Object data) {
                saveBirthday(value);
            }

            @Override
            public void onNeutralClick(DialogInterface dialogInterface, Object data) {

            }
        });
    }

    private void saveBirthday(long value) {
        // Set before the request so the birthday click handler blocks a second edit at once;
        // passing true as the last argument makes updateUserInfo reset it to 0 if the server
        // refuses the change.
        user.setBirthdateChanged(1);
        // Formats with the same yyyy-MM-dd pattern the picker parsed, so the label and the value
        // sent read like 1990-05-12.
        String bday = DateUtils.format("yyyy-MM-dd", value);
        birthdayText.setText(bday);
        updateUserInfo(user.getAvatar(), user.getDisplayName(), user.getIntro(), bday, user.getGender(), user.getHeight(), user.getWeight(),true);
    }

    private void showGenderDialog() {

        // Option values 1 and 2 are the gender codes sent to updateProfile and passed to
        // getGenderDisplsyStr to pick the label.
        ArrayList<ListSelectorDialog.OptionItemData> items = new ArrayList<>(2);
        items.add(ListSelectorDialog.OptionItemData.create(1, getString(R.string.common_gender_male)));
        items.add(ListSelectorDialog.OptionItemData.create(2, getString(R.string.common_gender_female)));


        showListDialog(-1,
                items,
                new DialogCallback.ItemSelectListener() {

                    @Override
                    public void onItemSelected(DialogInterface dialogInterface, Object o, int i) {
                        ListSelectorDialog.OptionItemData data = (ListSelectorDialog.OptionItemData) o;
                        // The label is changed before the request so the choice shows immediately;
                        // the redraw after the request then rewrites it from user.
                        genderText.setText(user.getGenderDisplsyStr(data.getValue()));
                        updateUserInfo(user.getAvatar(), user.getDisplayName(), user.getIntro(), user.getBirthday(),data.getValue(), user.getHeight(), user.getWeight(),false);

                    }
                });
    }

    private void showAvatarPicker() {
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "点击更换头像按钮");
        new ActionSheetDialog(this)
                .create()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addItem(getString(R.string.new_article_capture_photo), ActionSheetDialog.TextColor.Black, new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemSelected(int i) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "点击拍照头像");
                        // Capture needs camera and storage-write permission; the request ends in
                        // openCamera or onCameraPermissionDenied.
                        PersonalInfoPermissions.requestCameraAndStorage(PersonalInfoActivity.this);
                    }
                })
                .addItem(getString(R.string.personal_info_select_avatar_from_album_title), ActionSheetDialog.TextColor.Black, new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemSelected(int i) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "个人信息页", "点击从手机选取头像");
                        // Album choice needs only read permission; the request ends in
                        // openMediaPicker or onReadStoragePermissionDenied.
                        PersonalInfoPermissions.requestStorageRead(PersonalInfoActivity.this);
                    }
                }).show();
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String photoName = System.currentTimeMillis() + ".jpg";
            mCameraHeadUri = Uri.fromFile(new File(FileUtils.getImageDir(this), photoName));
            // EXTRA_OUTPUT makes the camera write the photo to this file, so the request-code-1
            // result reads it from mCameraHeadUri rather than from the returned Intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraHeadUri);
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraPermissionDenied() {
        showToastRes(R.string.permission_camera_denied_prompt);
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE})
    protected void openMediaPicker() {
        Intent intent = new Intent(this, MediaPickerActivity.class);
        // Choice mode 0 is passed to the picker; its result comes back under request code 2 as a
        // single BaseMedia.
        intent.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_CHOICE_MODE", 0);
        startActivityForResult(intent, 2);
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE})
    protected void onReadStoragePermissionDenied() {
        showToastRes(R.string.permission_read_external_storage_denied_prompt);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the grant results to PersonalInfoPermissions, which then calls the annotated
        // method or its denied handler; without this forwarding neither runs after the system
        // permission dialog.
        PersonalInfoPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    private void cropAvatar(Uri uri) {
        // Starts the crop screen under request code 3, whose result carries the cropped Bitmap.
        ImageUtil.startCrop(this, uri, 3, true, true, null);
        // Cleared so a later camera result cannot send an old photo to the crop again.
        mCameraHeadUri = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every canceled result stops here, so the cases below only run for a completed screen.
        if (resultCode == ELFragmentActivity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 1: {
                // Null when the Uri was lost or already handed to a crop; then nothing happens.
                if (mCameraHeadUri != null) {
                    cropAvatar(mCameraHeadUri);
                }
                break;
            }
            case 3: {
                if (data != null) {
                    // The crop result holds the image itself under the "data" extra; it is shown
                    // right away, before the upload finishes.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    avatarView.setImageBitmap(bitmap);
                    SessionManager.getInstance().uploadAvatar(bitmap)
                            .subscribe(new HttpCallback<Object>() {
                                @Override
                                public void onStart() {
                                    super.onStart();
                                    showProgress(R.string.personal_info_uploading_avatar);
                                }

                                @Override
                                protected void onSuccess(Object o) {
                                    dismissProgress();
                                    // The upload can finish after the user has left; views are
                                    // only touched while the activity is not finishing.
                                    if (!isFinishing()) {
                                        showUserInfo(user);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Failures whose cause is an OSS client or service exception
                                    // get their own alert; every other error falls through to
                                    // HttpCallback's default handling.
                                    if (e.getCause() instanceof ClientException || e.getCause() instanceof ServiceException) {
                                        showAlert(R.string.common_warning, R.string.upload_avatar_2_oss_error);
                                        dismissProgress();
                                    } else {
                                        super.onError(e);
                                    }
                                }
                            });
                }
                break;
            }
            case 2: {
                if (data != null) {
                    BaseMedia media = data.getParcelableExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
                    // A missing picker result or an empty path skips the crop.
                    if (media != null && !StringUtils.isEmpty(media.getPath())) {
                        cropAvatar(Uri.fromFile(new File(media.getPath())));
                    }
                }
                break;
            }
            case 4: {
                // Request 4 returns the edited name, which replaces the display name while all
                // other fields are sent unchanged.
                String value = data.getStringExtra("com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY");
                updateUserInfo(user.getAvatar(), value, user.getIntro(), user.getBirthday(), user.getGender(), user.getHeight(), user.getWeight(), false);
                break;
            }
            case 5: {
                // Request 5 returns the edited intro, sent in place of the current one with every
                // other field unchanged.
                String value = data.getStringExtra("com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY");
                updateUserInfo(user.getAvatar(), user.getDisplayName(), value, user.getBirthday(), user.getGender(), user.getHeight(), user.getWeight(),false);
                break;
            }
            case 6: {
                String value = data.getStringExtra("com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY");
                try {
                    // A non-numeric or empty string throws here, which is caught and logged, so no
                    // update is sent.
                    int weight = Integer.valueOf(value);
                    updateUserInfo(user.getAvatar(), user.getDisplayName(), user.getIntro(), user.getBirthday(), user.getGender(), user.getHeight(), weight, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 7: {
                // The height and weight screen saves its own values; here the views are only
                // redrawn from the session's current user.
                showUserInfo(SessionManager.getInstance().getUser());
                break;
            }
            default: {
                // Request codes not handled above go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    private void openWeightPicker() {
       // height and weight are edited on the same screen
       openHeightPicker();
    }

    private void openHeightPicker() {
        // Opens WeightHeightFragment inside ELFragmentActivity with its toolbar turned off; the
        // result arrives as request code 7.
        Intent intent = new Intent(PersonalInfoActivity.this, ELFragmentActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", WeightHeightFragment.class.getName());
        intent.putExtra("me.everlive.common.DISABLE_TOOLBAR", true);
        startActivityForResult(intent, 7);
    }

    private void editName() {
        // Single-line name editor limited to 20 characters and prefilled with the display name;
        // its result comes back as request code 4.
        Intent intent = new Intent(PersonalInfoActivity.this, ELFragmentActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", SingleTextEditFragment.class.getName());
        intent.putExtra("com.perkinelmer.pivot.ui.details.EDIT_CONTENT", user.getDisplayName());
        intent.putExtra("com.perkinelmer.pivot.ui.details.IS_MULTILINE_KEY", false);
        intent.putExtra("com.perkinelmer.pivot.ui.details.MAX_LENGTH_LIMIT_KEY", 20);
        intent.putExtra("com.perkinelmer.pivot.ui.details.TITLE_INTENT_KEY", getString(R.string.personal_name));
        startActivityForResult(intent, 4);
    }

    private void editIntro() {
        // Multi-line intro editor limited to 100 characters and prefilled with the current intro;
        // its result comes back as request code 5.
        Intent intent = new Intent(PersonalInfoActivity.this, ELFragmentActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", SingleTextEditFragment.class.getName());
        intent.putExtra("com.perkinelmer.pivot.ui.details.EDIT_CONTENT", user.getIntro());
        intent.putExtra("com.perkinelmer.pivot.ui.details.IS_MULTILINE_KEY", true);
        intent.putExtra("com.perkinelmer.pivot.ui.details.TITLE_INTENT_KEY", getString(R.string.personal_signature));
        intent.putExtra("com.perkinelmer.pivot.ui.details.MAX_LENGTH_LIMIT_KEY", 100);
        startActivityForResult(intent, 5);
    }

    /**
     * Sends every profile field in one call, so callers pass the current value of each field they
     * are not changing. birthdayChanged is true only from saveBirthday and tells the failure path
     * to reopen the one-time birthday edit.
     */
    private void updateUserInfo(String avatar, String nickName, String intro, String birthday, int gender, int height, int weight, final boolean birthdayChanged) {
        SessionManager.getInstance().updateProfile(nickName, avatar, intro, birthday, gender, height, weight)
                .subscribe(new HttpCallback<Object>() {

                    @Override
                    protected void onFailure(ApiResponse<Object> response) {
                        super.onFailure(response);
                        // roll back the one-time birthday change when saving failed
                        if(birthdayChanged){
                            user.setBirthdateChanged(0);
                        }
                        // After a failure the views are redrawn from user, replacing labels that
                        // were changed ahead of the request.
                        if (!isFinishing()) {
                            showUserInfo(user);
                        }
                    }

                    @Override
                    protected void onSuccess(Object data) {
                        if (!isFinishing()) {
                            showUserInfo(user);
                        }
                    }


                });

    }

}
