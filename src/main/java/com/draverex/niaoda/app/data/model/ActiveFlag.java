/*
 * Holds one boolean that Gson reads from the "active" JSON key; it stays false when the key is
 * missing.
 */
package com.draverex.niaoda.app.data.model;

import com.google.gson.annotations.SerializedName;

public class ActiveFlag {
    @SerializedName("active") private boolean active;

    public boolean isActive() {
        return active;
    }
}
