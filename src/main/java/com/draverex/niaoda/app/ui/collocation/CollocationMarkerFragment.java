/*
 * Lets the user place text markers on the draft's first image and bind products to them before
 * moving on to the editor. A tap on the image opens an input box with a pending marker, and the
 * finish button commits that marker to the view and the article. A QR scan starts from the scan
 * button or from tapping a marker without a product, and goes through
 * CollocationMarkerPermissions. Its result string is looked up via Navigator and
 * ProductSearchCallback, which opens the product page under request code 3. That result binds the
 * product to the tapped marker or to the pending one, and the done item appears once the article
 * has a product.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.navigation.Navigator;
import com.draverex.niaoda.app.data.model.Article;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.ui.QrCodeScanFragment;
import com.draverex.niaoda.app.ui.view.marker.ImageMarkerView;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.tools.qrcodescanner.CaptureActivity;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CollocationMarkerFragment extends BaseFragment {

    /**
     * Set by beginMarkerInput and cleared by commitMarker; it can receive a product only while the
     * input box is open.
     */
    private CollocationMarker pendingMarker;
    private Article article;
    private ImageMarkerView markerView;
    private View inputContainer;
    private EditText inputField;

    /**
     * Package-visible, like attachingProduct, because ProductSearchCallback clears both when a
     * search finds nothing.
     */
    CollocationMarker selectedMarker;

    /**
     * True while a scan was started for an existing marker; it decides which marker a returned
     * product goes to.
     */
    boolean attachingProduct = false;
    /**
     * Where the image was tapped, kept until commitMarker places the marker there.
     */
    private Point clickPoint;

    private MenuItem doneMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle intent = getArguments();
        if(intent != null) {
            article = (Article) intent.getSerializable("me.everlive.niaoda.ui.collocation.ARTICLE_INTENT_KEY");
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.collocation_image_marker_fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.collocation_image_picker_menu, menu);
        doneMenuItem = menu.findItem(R.id.photo_picker_action_done);
        // Hidden until commitMarker or a bound product shows that the article has a product.
        doneMenuItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.photo_picker_action_done) {
            openArticleEditor();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Without an article there is nothing to show, so the fragment leaves at once.
        if(article == null) {
            goBack();
            return;
        }

        markerView = (ImageMarkerView) findViewById(R.id.collocation_image_marker_view);
        // Only the first image is shown and marked, even when the draft holds several.
        BaseArticle.ArticleImage artileImage = article.getFirstImage();
        if(artileImage != null) {
            markerView.setImageSrc(artileImage.getSrc());
        }
        markerView.setOnClickImagePositionListener(new ImageMarkerView.OnImagePositionClickListener() {
            @Override
            public void onImagePositionClicked(ImageMarkerView markerView, Point clickPoint, Point markerPos, int relativeX, int relativeY) {
                beginMarkerInput(clickPoint, markerPos, relativeX, relativeY);
            }
        });
        markerView.setOnClickMarkerListener(new ImageMarkerView.OnMarkerClickListener() {
            @Override
            public void onMarkerClicked(ImageMarkerView markerView, CollocationMarker marker) {
                // A marker without a product starts a scan aimed at that marker. A marker with a
                // product opens its product page under request code 3, whose result comes back
                // through onActivityResult.
                if(!marker.hasProduct()) {
                    selectedMarker = marker;
                    attachingProduct = true;
                    CollocationMarkerPermissions.startScanWithPermission(CollocationMarkerFragment.this);
                }
                else {
                    Navigator.getInstance().openCollocation(CollocationMarkerFragment.this, marker.getProduct(), false, 3);
                }
            }
        });


        inputContainer = findViewById(R.id.collocation_image_marker_input_container);
        inputField = (EditText) findViewById(R.id.collocation_image_marker_input);

        ((TextView) findViewById(R.id.collocation_image_marker_scan_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollocationMarkerPermissions.startScanWithPermission(CollocationMarkerFragment.this);
            }
        });
        ((TextView) findViewById(R.id.collocation_image_marker_finish_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitMarker();
            }
        });
    }

    private void commitMarker() {
        adjustViewPadding(inputField);
        inputContainer.setVisibility(View.GONE);
        // Works on the marker created by beginMarkerInput; the input box is shown only after one
        // exists.
        pendingMarker.setText(inputField.getText().toString());
        markerView.addMarker(pendingMarker, clickPoint);
        article.addMarker(pendingMarker);
        inputField.setText(null);
        pendingMarker = null;
        // The done item follows article.hasProduct, so adding a text-only marker leaves it hidden.
        doneMenuItem.setVisible(article.hasProduct());
    }

    private void beginMarkerInput(Point clickPoint, Point markerPoint, int srcWidth, int srcHeight) {
        // Each new tap resets attachingProduct, so a scan started from the input box binds its
        // product to the pending marker.
        attachingProduct = false;
        this.clickPoint = clickPoint;
        inputContainer.setVisibility(View.VISIBLE);
        inputField.requestFocus();
        resetViewPadding(inputField);
        // A new pending marker replaces any uncommitted one.
        pendingMarker = new CollocationMarker(markerPoint, srcWidth, srcHeight);
    }

    /**
     * CollocationMarkerPermissions calls this only once both permissions are held or granted; the
     * scanner's result returns under request code 1.
     */
    @NeedsPermission({"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"})
    protected void startQrScan() {
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        intent.putExtra("me.everlive.common.tools.qrcodescanner.CAPTURE_FRAGMENT_CLASS_NAME", QrCodeScanFragment.class.getName());
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every result; only request code 3 with all permissions granted starts the scan.
        CollocationMarkerPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                // A missing result_type counts as 2, so it is treated as no result just like an
                // explicit 2.
                if(data.getIntExtra("result_type", 2) == 2) {
                    showToastRes(R.string.product_scan_no_result);
                }
                else {
                    String result = data.getStringExtra("result_string");
                    // The scanned string is looked up through Navigator, and ProductSearchCallback
                    // then opens the first match under request code 3.
                    Navigator.getInstance().requestData(result, new ProductSearchCallback(this));
                    if(requestCode == 1) {
                        resetViewPadding(inputField);
                    }
                }
            }
        }
        else if(requestCode == 3) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                CollocationMarker.ProductSummary product = (CollocationMarker.ProductSummary) data.getSerializableExtra("me.everlive.niaoda.ui.collocatio.PRODUCT_INTENT_KEY");
                // A product for an existing marker is also added to the article and shows the done
                // item. A product for the pending marker is only bound to it, and fills the input
                // with the product name if the input is empty.
                if(attachingProduct && selectedMarker != null) {
                    selectedMarker.bindProduct(product);
                    markerView.updateMarker(selectedMarker);
                    article.addProduct(product);
                    doneMenuItem.setVisible(true);
                }
                else if(pendingMarker != null) {
                    pendingMarker.bindProduct(product);
                    if(TextUtils.isEmpty(inputField.getText())) {
                        inputField.setText(product.getName());
                    }
                }
            }
            // The selection is cleared after any code-3 result, including a cancelled one.
            selectedMarker = null;
            attachingProduct = false;
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openArticleEditor() {
        Intent intent = new Intent(getContext(), CollocationEditorActivity.class);
        // The article goes as a Parcelable under the key that ArticlePreviewFragment reads its
        // argument from.
        intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY", (Parcelable) article);
        startActivity(intent);
        // This screen closes after the editor starts.
        goBack();
    }

}
