/*
 * Carries the medal list read from "member_medal_list" and hands it out with inactive medals
 * placed before active ones.
 */
package com.draverex.niaoda.app.data.http.response;

import com.google.gson.annotations.SerializedName;
import com.draverex.niaoda.app.data.model.ActiveFlag;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetMedalResponse {

    @SerializedName("member_medal_list")
    private List<ActiveFlag> medals;

    public List<ActiveFlag> getMedals() {
        // Sorts the stored list in place on every call, so the field itself is reordered.
        // Collections.sort is stable, so medals with the same active flag keep their server order.
        if (!AppUtil.isEmpty(medals)) {
            // inactive medals first, active ones last
            Collections.sort(medals, new Comparator<ActiveFlag>() {
                @Override
                public int compare(ActiveFlag lhs, ActiveFlag rhs) {
                    // Returns 1 when only lhs is active, which moves it later; e.g. [active A,
                    // inactive B] becomes [B, A].
                    return lhs.isActive() == rhs.isActive() ? 0 : (lhs.isActive() ? 1 : -1);
                }
            });
        }
        return medals;
    }

    public void setMedals(List<ActiveFlag> medals) {
        this.medals = medals;
    }
}
