/*
 * Sends a group id and a list of member ids with method code 2 to the group, user path segment.
 * The constructor wraps both in a FormKey-tagged object, and getBody returns that object.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;

public class GroupMembersRequest extends AppBaseRequest<ApiObjectResponse> {

    /**
     * Created once; getBody returns the same object on each call.
     */
    GroupMembersRequestData data;

    public GroupMembersRequest(long groupId, List<Long> membersId) {
        data = new GroupMembersRequestData(groupId, membersId);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("group", "user"));
    }

    @Override
    protected Object getBody() {
        return data;
    }

    private static class GroupMembersRequestData {

        @FormKey("group_id")
        long groupId;

        @FormKey("fid")
        List<Long> membersId;

        /**
         * The list is kept by reference, so later changes the caller makes to it are seen when the
         * body is read. fid is the same key AddGroupRequest uses for member ids.
         */
        GroupMembersRequestData(long groupId, List<Long> membersId) {
            this.groupId = groupId;
            this.membersId = membersId;
        }

    }
}
