/*
 * Constant string ids of the one-time guides, shared so that every caller uses the same key text.
 */
package com.draverex.niaoda.app.ui;

/**
 * Ids of the one-time guides; each one is shown only once per install.
 */
public class PageKeys {

    public static final String GROUP_LIST_GUIDE = "group_list_guide";

    public static final String PERMISSION_GUIDE = "article_permission_guide";

    public static final String MEDIA_GUIDE = "article_media_guide";
}
