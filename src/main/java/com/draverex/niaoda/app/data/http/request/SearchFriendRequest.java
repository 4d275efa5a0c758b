/*
 * Searches for friends by the mobile numbers of the given contacts. getBody maps each
 * ContactsEntity to its mobile and wraps the list in a FormKey-tagged object. That object is sent
 * with method code 1 to the friend, search path segment, and a list of ContactsEntity comes back.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendRequest extends AppBaseRequest<ApiResponse<List<ContactsEntity>>> {

    private List<ContactsEntity> contacts;

    public SearchFriendRequest(List<ContactsEntity> contacts) {
        this.contacts = contacts;
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("friend", "search"));
    }

    @Override
    protected Object getBody() {
        // A new body is built on every call, so it reflects the contacts list as it stands at that
        // moment.
        return new SearchFriendRequestData(collectMobiles());
    }

    private List<String> collectMobiles() {
        // Null contacts give a null list, and an empty list gives an empty one. Order and
        // duplicates carry over, so three contacts sharing two numbers still give three entries.
        if (contacts == null) {
            return null;
        }
        List<String> mobiles = new ArrayList<>();
        for (ContactsEntity entity : contacts) {
            mobiles.add(entity.getMobile());
        }
        return mobiles;
    }

    public static class SearchFriendRequestData {

        @FormKey("mobile")
        List<String> mobiles;

        SearchFriendRequestData(List<String> mobiles) {
            this.mobiles = mobiles;
        }

        @Override
        public String toString() {
            return "RequestList{" +
                    "mobiles=" + mobiles +
                    '}';
        }
    }
}
