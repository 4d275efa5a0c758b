package com.draverex.niaoda.app.ui;

import com.draverex.niaoda.common.WebViewFragment;

/**
 * Web page of posts: a post's details, and the post and product search results.
 */
public class PostDetailFragment extends WebViewFragment {
}
