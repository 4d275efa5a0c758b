package com.draverex.niaoda.app.data.model;

/**
 * An annotation on a post, sent as the "anno" form field of AnnotationRequest. No caller sets or
 * reads a field of it.
 */
public class AnnotationEntity {
}
