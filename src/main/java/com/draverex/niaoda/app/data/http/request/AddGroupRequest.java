/*
 * Creates a group from a display name, a colour and member ids. The constructor packs them into a
 * form object, and getBody returns that object. The request is sent with method code 2 to the
 * group path segment, and the reply is read as an ApiResponse of Group.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.Arrays;

public class AddGroupRequest extends AppBaseRequest<ApiResponse<Group>> {

    /**
     * Built once in the constructor; getBody hands back this same instance on every call.
     */
    AddGroupRequestData data;

    public AddGroupRequest(String displayName, int color, long[] membersId) {
        data = new AddGroupRequestData(displayName, color, membersId);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("group", null));
    }

    @Override
    protected Object getBody() {
        return data;
    }

    private static class AddGroupRequestData {

        @FormKey("display_name")
        String displayName;

        @FormKey("color")
        String color;

        @FormKey("fid")
        long[] memberIds;

        /**
         * Before hex conversion the top byte of color is masked off, so 0xFF3366CC becomes
         * "3366cc". toHexString gives lowercase digits with no padding. The member array is stored
         * by reference.
         */
        AddGroupRequestData(String displayName, int color, long[] membersId) {
            this.displayName = displayName;
            // 去掉alpha
            this.color = Integer.toHexString(color & 0x00ffffff);
            this.memberIds = membersId;
        }

        @Override
        public String toString() {
            return "AddGroupRequestData{" +
                    "displayName='" + displayName + '\'' +
                    ", color='" + color + '\'' +
                    ", membersId=" + Arrays.toString(memberIds) +
                    '}';
        }
    }
}
