/*
 * Sends a friend request to user userId with a message, using method code 2, the path friend with
 * a null second part, and a hand-built URL-encoded body.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.util.CircularQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Send Friend Request
 */
public class FriendRequest extends AppBaseRequest<ApiResponse<ContactsEntity>> {

    private long userId;
    private String message;

    public FriendRequest(long userId, String message) {
        this.userId = userId;
        this.message = message;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("friend", null));
    }

    @Override
    protected Object getBody() {
        String body = null;
        try {
            // For userId 15 and message "hi there" the body is "fid=15&message=hi+there"; message
            // must be non-null, since URLEncoder.encode throws NullPointerException on null.
            body = "fid=" + URLEncoder.encode("" + userId, "UTF-8") + "&"
                    + "message=" + URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset the trace is printed and the body stays null.
            e.printStackTrace();
        }
        return body;
    }
}
