package com.draverex.niaoda.app.ui.collocation;

import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;

/**
 * Detail page of an outfit opened from a push notification; the page is the push's URL.
 */
public class CollocationDetailFragment extends ArticleDetailFragment {
}
