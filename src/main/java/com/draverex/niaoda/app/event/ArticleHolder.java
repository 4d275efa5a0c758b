/*
 * Carries one Article in a public mutable field that the constructor sets.
 */
package com.draverex.niaoda.app.event;

import com.draverex.niaoda.app.data.model.Article;

/**
 * Bus event: an article that failed to publish went back to the drafts.
 */
public class ArticleHolder {
    public Article article;

    public ArticleHolder(Article article) {
        this.article = article;
    }
}
