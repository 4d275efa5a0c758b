/*
 * Updates the profile with method code 1 on the account path, the same path AccountInfoRequest
 * reads. The constructor packs seven values into a FormKey-tagged object that getBody returns.
 * Along the way the avatar URL is cut down to its last path segment.
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

public class UpdateProfileRequest extends AppBaseRequest<ApiObjectResponse> {

    private UpdateProfileRequestData data;

    public UpdateProfileRequest(String displayName, String avatarUrl, String intro, String birthDate, int gender, int height, int weight) {
        this.data = new UpdateProfileRequestData(displayName, avatarUrl, intro, birthDate, gender, height, weight);
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> pathSegments) {
        pathSegments.enqueue(PathSegment.of("account", null));
    }

    @Override
    protected Object getBody() {
        return this.data;
    }

    /**
     * Each field's FormKey tag names the key it is sent under. gender, height and weight are ints,
     * and nothing here checks their range.
     */
    private static class UpdateProfileRequestData {

        @FormKey("display_name")
        private String displayName;

        @FormKey("avatar")
        private String avatar;

        @FormKey("intro")
        private String intro;

        @FormKey("gender")
        private int gender;

        @FormKey("birthdate")
        private String birthDate;

        @FormKey("height")
        private int height;

        @FormKey("weight")
        private int weight;

        public UpdateProfileRequestData(String displayName, String avatarUrl, String intro, String birthDate, int gender, int height, int weight) {
            this.displayName = displayName;
            // Only the final segment of the avatar URL is stored, not the full URL.
            this.avatar = lastPathSegment(avatarUrl);
            this.intro = intro;
            this.gender = gender;
            this.birthDate = birthDate;
            this.height = height;
            this.weight = weight;
        }

        private String lastPathSegment(String avatarUrl) {
            String[] tokens = avatarUrl.split("/");
            return tokens[tokens.length - 1];
        }
    }

}
