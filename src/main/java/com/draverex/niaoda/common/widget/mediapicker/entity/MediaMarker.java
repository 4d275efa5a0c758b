/*
 * Marker type that makes every BaseMedia Serializable as well as Parcelable.
 */
package com.draverex.niaoda.common.widget.mediapicker.entity;

import java.io.Serializable;

public interface MediaMarker extends Serializable {
}
