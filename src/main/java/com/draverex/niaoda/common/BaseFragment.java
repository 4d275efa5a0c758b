/*
 * Supplies shared behaviour for the app's fragments. It keeps a request/result pair that survives
 * recreation through saved state and reports it to an optional ResultListener in onDestroy. It
 * reads the title from the argument bundle, and it keeps the inflated root view across
 * onCreateView calls when the view can be reused. A global-layout listener on that root view
 * treats changes in its height as the soft keyboard opening or closing. Dialog, progress and alert
 * calls are forwarded to the host activity, which must implement DialogCallback. The inner
 * RequestCallback connects API responses to those dialogs and to the progress indicator.
 */
package com.draverex.niaoda.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.http.HttpErrorHandler;
import com.draverex.niaoda.app.data.http.HttpErrorMessages;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseFragment extends Fragment implements DialogCallback {

    protected View rootView;
    protected Context hostContext;
    /**
     * Passed unchanged to resultListener in onDestroy; inside this class it is only assigned when
     * restored from saved state.
     */
    protected int requestCode;
    /**
     * Together with resultData, this is written to the saved-state bundle and read back in
     * onCreate, so a set result outlives recreation.
     */
    protected int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData = null;
    protected ResultListener resultListener = null;
    /**
     * Root view height seen on the previous layout pass, seeded by registerKeyboardListener; each
     * pass compares against it.
     */
    protected int lastRootHeight;
    private String title;
    private int titleResId = -1;

    /**
     * Treats a shrink of the root view as the keyboard opening and a growth as it closing; an
     * unchanged height triggers neither callback.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (rootView != null) {
                int h = rootView.getHeight();
                if (h < lastRootHeight) {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    // Root height minus visible window height, e.g. root 1600 px with a visible
                    // frame from 0 to 1000 gives 600 px.
                    int keyboardHeight = h - (r.bottom - r.top);
                    onKeyboardShown(keyboardHeight);
                } else if (h > lastRootHeight) {
                    onKeyboardHidden();
                }
                // Stored after every pass, so one shrink reports onKeyboardShown once rather than
                // on every later layout.
                lastRootHeight = h;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys must match those written in onSaveInstanceState, or the restored values fall back
        // to Bundle defaults.
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt("BaseFragment:RequestCode");
            this.resultCode = savedInstanceState.getInt("BaseFragment:ResultCode");
            this.resultData = savedInstanceState.getParcelable("BaseFragment:ResultData");
        }
        /* Get title from argument bundle */
        final Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("com.perkinelmer.pivot.BaseActivity.TITLE_INTENT_KEY", null);
            // A value of -1 means no title resource was given; onActivityCreated then uses the
            // string title instead.
            titleResId = arguments.getInt("me.everlive.common.TITLE_RESOURCE_ID_KEY", -1);
        }
        // A null title is stored as empty; the activity title is updated only when the fragment is
        // already attached.
        setTitle(title);
        /* End title setup*/
    }

    /**
     * Stores the values for the onDestroy report and also pushes them to the host activity when
     * one is attached.
     */
    public void setResult(int resultCode, Intent result) {
        this.resultCode = resultCode;
        this.resultData = result;
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, result);
        }
    }

    @Override
    public void onDestroy() {
        // If setResult was never called, this reports RESULT_CANCELED with null data.
        if (this.resultListener != null) {
            // Runs on every onDestroy with whatever request, result and data are current at that
            // moment.
            this.resultListener.onResult(requestCode, resultCode, resultData);
        }
        super.onDestroy();
    }

    /*
     * In order to reduce the view inflating overhead, we will invoke
     * this method to check if we can reuse the rootView if it didn't
     * exire.
     */
    protected boolean canReuseView() {
        // Returning true lets onCreateView keep the existing rootView instead of inflating a new
        // one.
        return true;
    }

    protected abstract int getLayoutRes();

    /**
     * Every outcome ends with dismissProgress on the host. On success it runs after onData.
     */
    public abstract class RequestCallback<T> extends ApiSubscriber<T> {
        @Override
        public void onCompleted() {
            dismissProgress();
        }

        @Override
        protected void onSuccess(ApiResponse<T> response) {
            onData(response.getData());
            dismissProgress();
        }

        @Override
        protected void onFailure(ApiResponse<T> response) {
            // Token errors handled by HttpErrorHandler get no dialog. Code -4 shows the offline
            // toast via onOffline; any other code gets a dialog.
            dismissProgress();
            // Don't process error if token error is handled
            if (!HttpErrorHandler.handleTokenError(response)) {
                if (response.getErrorCode() == -4) {
                    onOffline();
                } else {
                    showErrorDialog(response);
                }
            }
        }

        @Override
        protected void onOffline() {
            showToastRes(R.string.http_error_offline);
        }

        protected abstract void onData(T data);

        protected void showErrorDialog(ApiResponse<T> response) {
            String checkError = getString(R.string.common_warning);

            if (response == null) {
                // With no response there is no error code, so the unknown-error text is formatted
                // with -1.
                showDialog(checkError, getString(R.string.http_error_unknown, -1));
            } else {

                // When the mapping returns the unknown-error string, the raw error code is passed
                // as its format argument; other messages are used without arguments.
                int errorMessage = HttpErrorMessages.getErrorMessageRes(response.getErrorCode());
                String httpError = errorMessage == R.string.http_error_unknown
                        ? getString(errorMessage, response.getErrorCode())
                        : getString(errorMessage);

                showDialog(checkError, httpError);
            }
        }
    }

    protected void registerKeyboardListener() {
        if (rootView != null) {
            // Seeds the comparison height; if the view has not been laid out yet this is 0, so the
            // first real layout counts as growth and calls onKeyboardHidden.
            lastRootHeight = rootView.getHeight();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
    }

    /**
     * Empty hook for subclasses; height is the value computed in keyboardListener.
     */
    protected void onKeyboardShown(int height) {

    }

    protected void onKeyboardHidden() {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the retained rootView has no parent, neither branch below runs, so restoreView is
        // not called for that reuse.
        if (canReuseView() && rootView != null) {
            final ViewParent parent = rootView.getParent();
            /*
             * If view's parent is a ViewGroup, remove root view from its parent and reuse it.
             * If parent is some other ViewParent, create a new one and restore its states.
             * If parent is null, the root view is reused as it is.
             */
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
                restoreView(savedInstanceState, true);
            } else if (parent != null && !(parent instanceof ViewGroup)) {
                // A parent that is not a ViewGroup cannot have the view removed from it, so a
                // fresh view is inflated in its place.
                rootView = createView(inflater, container);
                restoreView(savedInstanceState, false);
            }
        } else {
            rootView = createView(inflater, container);
            restoreView(savedInstanceState, false);
        }
        // Runs after rootView is final, so the listener and the seeded height refer to the view
        // that is returned.
        registerKeyboardListener();
        return rootView;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BaseFragment:RequestCode", this.requestCode);
        outState.putInt("BaseFragment:ResultCode", this.resultCode);
        outState.putParcelable("BaseFragment:ResultData", this.resultData);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        // hostContext is valid from here until onDetach; before and after that, getContext falls
        // back to the application context.
        hostContext = getActivity();
        // A title resource id from the arguments takes precedence over the title string; with no
        // id, a null or empty string becomes empty.
        if (titleResId == -1) {
            setTitle(StringUtils.isEmpty(title) ? StringUtils.EMPTY : title);
        } else {
            setTitleRes(titleResId);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostContext = null;
        try {
            // Uses reflection to null the support Fragment's private child-manager field; if the
            // field is missing or inaccessible, a RuntimeException is thrown from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets root view
     *
     * @return root view of this fragment, see @{@link BaseFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Default return app context. In case of current fragment is not bound
     * with any activity
     */
    @Override
    public Context getContext() {
        // Lets toasts and resource lookups still work when no activity is bound.
        return hostContext == null ? ELApplication.getAppContext() : hostContext;
    }

    public String getTitle() {
        return title;
    }

    protected void setTitleRes(int titleRes) {
        // Only positive ids are resolved; 0 or a negative id sets an empty title.
        if (titleRes > 0) {
            String title = getContext().getString(titleRes);
            setTitle(title);
        } else {
            setTitle("");
        }
    }

    protected void setTitle(String title) {
        this.title = StringUtils.nullToEmpty(title);
        if (getActivity() != null) {
            getActivity().setTitle(this.title);
        }
    }

    @Deprecated
    protected void setTitleId(int titleRes) {
        setTitleRes(titleRes);
    }

    /**
     * This method will be invoke during view's creation time, and again when the view is reused.
     * <p/>
     * You should use this method to bind your views and states on views and states that you used to saved
     *
     * @param isViewReused       true if view is reused during this call. false otherwise
     */
    protected void restoreView(Bundle savedInstanceState, boolean isViewReused) {
        // The default ignores isViewReused and delegates to restoreState for both fresh and reused
        // views.
        restoreState(savedInstanceState);
    }

    /**
     * What we should do when view is created or reused. Called by the default
     * {@link #restoreView(Bundle, boolean)}.
     */
    @Deprecated
    protected void restoreState(Bundle savedInstanceState) {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // Returns null before the view exists; the unchecked cast means a wrong target type fails
        // with ClassCastException at the caller.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public void goBack() {
        Activity act = getActivity();
        // Does nothing when the fragment is detached or the activity is already finishing.
        if (act != null && !act.isFinishing()) {
            act.onBackPressed();
        }
    }

    @Override
    public void showAlert(int titleResId, int messageResId) {
        // The host activity must implement DialogCallback or this cast throws; with no activity,
        // or once detached, the call is dropped.
        DialogCallback callback = (DialogCallback) getActivity();
        if (callback != null && !isDetached()) {
            callback.showAlert(titleResId, messageResId);
        }
    }

    public void showDialog(String title, String message) {
        showAlert(title, message, null);
    }

    @Override
    public void showAlert(String title, String message, DialogCallback.ButtonListener listener) {
        DialogCallback callback = (DialogCallback) getActivity();
        if (callback != null && !isDetached()) {
            callback.showAlert(title, message, listener);
        }
    }

    @Override
    public void showProgress(int messageResId) {
        DialogCallback callback = (DialogCallback) getActivity();
        if (callback != null && !isDetached()) {
            callback.showProgress(messageResId);
        }
    }

    @Override
    public void showProgress(String newText) {
        DialogCallback callback = (DialogCallback) getActivity();
        if (callback != null && !isDetached()) {
            callback.showProgress(newText);
        }
    }

    @Override
    public void dismissProgress() {
        DialogCallback callback = (DialogCallback) getActivity();
        if (callback != null && !isDetached()) {
            callback.dismissProgress();
        }
    }

    @Override
    public void showConfirm(int titleResId, int messageResId, DialogCallback.ButtonListener listener) {
        DialogCallback callback = (DialogCallback) getActivity();
        if (callback != null && !isDetached()) {
            callback.showConfirm(titleResId, messageResId, listener);
        }
    }

    public void showToast(String message) {
        // Goes through getContext, so the toast still shows with the application context after
        // detach.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showToastRes(int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public interface ResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Passes the activity result down to the child fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to each child fragment; a null list from the child manager is skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    protected void adjustViewPadding(View container) {
        // Only hides the soft keyboard for the given view; no padding is changed here.
        AppUtil.hideKeyboard(container);
    }

    protected void resetViewPadding(View container) {
        // Only shows the soft keyboard for the given view; no padding is changed here.
        AppUtil.showKeyboard(container);
    }
}
