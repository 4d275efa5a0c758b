/*
 * Shows the member's VIP card. Its background follows the session's card state and level points,
 * and refreshCardView fills in the card number, a barcode and a QR code, or shows an empty message
 * when there is no card. On Lollipop and above the card is a shared element whose enter and return
 * transitions rotate, slide and scale it, and the end or cancel of the enter transition triggers
 * the fill. Both transitions store start and end values under the vipcard:transition keys, and
 * VipCardBaseTransition turns each key found in the start values into one property animator, all
 * played together.
 */
package com.draverex.niaoda.app.ui.home;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.qrcodescanner.qrcodeencoder.QrCodeEncoder;
import com.draverex.niaoda.common.tools.statusbar.StatusBarUtils;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Vip卡
 */
public class VipCardActivity extends BaseActivity {
    private ImageView barcodeImage;
    private TextView memberCodeView;
    private ImageView qrCodeImage;
    /**
     * The card is the only view the custom transitions animate; every capture and createAnimator
     * compares against this reference.
     */
    private View cardView;
    private View backButton;
    private TextView emptyView;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_card_layout);
        // An empty title keeps the toolbar free of text, so only the back icon shows.
        setTitle("");
        Toolbar toolbar = (Toolbar) findViewCast(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.action_login_back);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.action_login_back);

        // findViewCast results are cast directly, so the layout must provide these ids with these
        // view types.
        barcodeImage = (ImageView) findViewCast(R.id.vip_card_barcode);
        memberCodeView = (TextView) findViewCast(R.id.vip_card_member_code);
        qrCodeImage = (ImageView) findViewCast(R.id.vip_card_qrcode);
        cardView = findViewCast(R.id.vip_card_view);
        backButton = findViewCast(R.id.btn_view);
        emptyView = (TextView) findViewCast(R.id.vip_card_empty_view);

        StatusBarUtils.setStatusBarDarkMode(this, false);

        // The background is set here, before any transition, so the card travels with its tier
        // background while its codes are still unset.
        cardView.setBackgroundResource(applyIntentSettings());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Window shared-element transitions need Lollipop, so on KitKat and below the card is
        // filled at once. Above it, the card is filled when the enter transition ends or is
        // cancelled, or at once when the activity is recreated.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT || savedInstanceState != null) {
            refreshCardView();
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getWindow().setSharedElementEnterTransition(new VipCardEnterTransition());
            getWindow().setSharedElementReturnTransition(new VipCardReturnTransition());
            // The card contents are filled in once the shared element has arrived
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    refreshCardView();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    refreshCardView();
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
        }
    }


    /**
     * 通过会员等级显示不同的卡
     */
    private int applyIntentSettings() {
        SessionManager sessionManager = SessionManager.getInstance();
        // Without a card the placeholder background is used, whatever the points.
        if (!sessionManager.hasCard()) {
            return R.drawable.bg_vip_card_creating;
        }
        int levelPoints = sessionManager.getLevelPoints();
        // Points below SMALL_IMAGE_SIZE give the normal card, points below MEDIUM_IMAGE_SIZE the
        // golden one, and anything higher the platinum one; the constants act as point thresholds
        // here.
        if (levelPoints < SessionManager.SMALL_IMAGE_SIZE) {
            return R.drawable.bg_vip_normal;
        } else if (levelPoints < SessionManager.MEDIUM_IMAGE_SIZE) {
            return R.drawable.bg_vip_golden;
        } else {
            return R.drawable.bg_vip_platinum;
        }
    }

    /**
     * 设置会员码及二维码信息
     */
    private void refreshCardView() {
        // Any exception, for example from encoding, is only logged, leaving the views in whatever
        // state they had reached.
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            // Each call sets every view's visibility and content, so a repeat call simply redraws
            // the card.
            if (sessionManager.hasCard()) {
                emptyView.setVisibility(View.GONE);

                memberCodeView.setVisibility(View.VISIBLE);
                barcodeImage.setVisibility(View.VISIBLE);
                qrCodeImage.setVisibility(View.VISIBLE);

                memberCodeView.setText(sessionManager.getCardNo());
                // The barcode is sized 700 by 72 dp, converted to pixels for this screen; the QR
                // code size of 700 below is passed without conversion.
                Bitmap barcodeBitmap = QrCodeEncoder.encodeBarcode(sessionManager.getCardNo(),
                        AppUtil.dp2px(getApplicationContext(), 700),
                        AppUtil.dp2px(getApplicationContext(), 72));
                barcodeImage.setImageBitmap(barcodeBitmap);

                Bitmap qrCodeBitmap = QrCodeEncoder.encodeQrCode(sessionManager.getCardNo(), 700);
                qrCodeImage.setImageBitmap(qrCodeBitmap);
            } else {
                emptyView.setVisibility(View.VISIBLE);

                memberCodeView.setVisibility(View.GONE);
                barcodeImage.setVisibility(View.GONE);
                qrCodeImage.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            Logger.warn("Error to init card view", exception);
        }
    }

    /**
     * On entry the card starts rotated 45 degrees and translated by its own captured position,
     * then animates to no rotation and no translation. A card captured at x=40, y=300 starts
     * shifted a further 40 and 300 pixels and slides back into its layout place while turning
     * upright.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private class VipCardEnterTransition extends VipCardBaseTransition {
        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            Logger.error("X:" +transitionValues.view.getX() + "  Y:" + transitionValues.view.getY());
            // Only the card gets values; other shared views are captured empty, and createAnimator
            // skips them anyway.
            if (transitionValues.view == cardView) {
                transitionValues.values.put("vipcard:transition:angle", 45f);
                transitionValues.values.put("vipcard:transition:translatex", transitionValues.view.getX());
                transitionValues.values.put("vipcard:transition:translatey", transitionValues.view.getY());
            }
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            if (transitionValues.view == cardView) {
                transitionValues.values.put("vipcard:transition:angle", 0f);
                transitionValues.values.put("vipcard:transition:translatex", 0f);
                transitionValues.values.put("vipcard:transition:translatey", 0f);

            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private class VipCardReturnTransition extends VipCardBaseTransition {
        /**
         * The card's start capture and size are kept because start values are captured before end
         * values, so captureEndValues can add scale keys to the start values once the end size is
         * known.
         */
        private TransitionValues startValues;
        private float startWidth;
        private float startHeight;

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            if (transitionValues.view == cardView) {
                Logger.error("X:" + transitionValues.view.getWidth() + "  Y:" + transitionValues.view.getHeight());
                transitionValues.values.put("vipcard:transition:angle", 0f);
                // When leaving, the card starts upright and translated by minus its position; with
                // no earlier translation, this draws it at the parent's top-left corner.
                transitionValues.values.put("vipcard:transition:translatex", -transitionValues.view.getX());
                transitionValues.values.put("vipcard:transition:translatey", -transitionValues.view.getY());
                this.startWidth = transitionValues.view.getWidth();
                this.startHeight = transitionValues.view.getHeight();
                this.startValues = transitionValues;
            }
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            if (transitionValues.view == cardView) {
                Logger.error("EX:" + transitionValues.view.getWidth() + "  EY:" + transitionValues.view.getHeight());
                // The card ends rotated 45 degrees and shifted right by half its end width, for
                // example 150 pixels for a card 300 pixels wide.
                transitionValues.values.put("vipcard:transition:angle", 45f);
                transitionValues.values.put("vipcard:transition:translatex", transitionValues.view.getWidth() / 2f);
                transitionValues.values.put("vipcard:transition:translatey", 0f);

                transitionValues.values.put("vipcard:transition:scalex", 1f);
                transitionValues.values.put("vipcard:transition:scaley", 1f);

                // Scale the start state so the card shrinks back to its captured start size
                if (this.startValues != null) {
                    // Scale starts at the start size divided by the end size and runs to 1. A card
                    // 600 wide at the start and 300 wide at the end begins at scaleX 2 and shrinks
                    // to its end size.
                    startValues.values.put("vipcard:transition:scalex", this.startWidth / transitionValues.view.getWidth());
                    startValues.values.put("vipcard:transition:scaley", this.startHeight / transitionValues.view.getHeight());
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private abstract class VipCardBaseTransition extends Transition {
        /**
         * Animators are built only for the card, and only when both captures exist; other views
         * and one-sided captures get null, meaning this transition does not animate them.
         */
        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            if (startValues != null && endValues != null) {
                final View view = endValues.view;
                if (view == cardView) {
                    List<Animator> animators = new ArrayList<>();
                    if (startValues.values.get("vipcard:transition:angle") != null) {
                        // Each key present in the start values must also be in the end values,
                        // because the end value is unboxed from a Float.
                        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", (Float) startValues.values.get("vipcard:transition:angle"), (Float) endValues.values.get("vipcard:transition:angle"));
                        animators.add(rotation);
                    }

                    if (startValues.values.get("vipcard:transition:translatex") != null) {
                        ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", (Float) startValues.values.get("vipcard:transition:translatex"), (Float) endValues.values.get("vipcard:transition:translatex"));
                        animators.add(translateX);
                    }

                    if (startValues.values.get("vipcard:transition:translatey") != null) {
                        ObjectAnimator translateY = ObjectAnimator.ofFloat(view, "translationY", (Float) startValues.values.get("vipcard:transition:translatey"), (Float) endValues.values.get("vipcard:transition:translatey"));
                        animators.add(translateY);
                    }

                    // Scale keys appear only when the return transition has added them to its
                    // start values, so the enter animation never scales.
                    if (startValues.values.get("vipcard:transition:scalex") != null) {
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", (Float) startValues.values.get("vipcard:transition:scalex"), (Float) endValues.values.get("vipcard:transition:scalex"));
                        animators.add(scaleX);
                    }

                    if (startValues.values.get("vipcard:transition:scaley") != null) {
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", (Float) startValues.values.get("vipcard:transition:scaley"), (Float) endValues.values.get("vipcard:transition:scaley"));
                        animators.add(scaleY);
                    }

                    // Alpha animates only if a capture puts its key.
                    if (startValues.values.get("vipcard:transition:alpha") != null) {
                        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", (Float) startValues.values.get("vipcard:transition:alpha"), (Float) endValues.values.get("vipcard:transition:alpha"));
                        animators.add(alpha);
                    }

                    AnimatorSet set = new AnimatorSet();
                    // All the chosen property animations run at the same time.
                    set.playTogether(animators);
                    return set;
                }
            }

            return null;
        }
    }
}
