/*
 * Fetches timeline entries for a list of ids by sending an IdsForm to timeline/post with method
 * code 1; the form holds the ids under the FormKey "ids".
 */
package com.draverex.niaoda.app.data.http.request;

import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.common.http.ApiRequest.PathSegment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.parser.form.FormKey;
import com.draverex.niaoda.common.util.CircularQueue;

import java.util.List;

/**
 *  获取日志详情列表
 */
public class TimelineBatchRequest extends AppBaseRequest<ApiResponse<List<TimelineRaw>>> {

    public static class IdsForm {

        @FormKey("ids")
        private List<Long> ids;

        /**
         * The constructor is package-private, so only code in this package builds the form; the
         * list reference is stored, not copied.
         */
        IdsForm(List<Long> ids) {
            this.ids = ids;
        }
    }

    private IdsForm form;

    public TimelineBatchRequest(List<Long> ids) {
        // The form is made once and returned by every getBody call.
        this.form = new IdsForm(ids);
    }

    @Override
    protected int getMethod() {
        return 1;
    }

    @Override
    protected void collectPathSegments(CircularQueue<PathSegment> segments) {
        segments.enqueue(PathSegment.of("timeline", "post"));
    }

    @Override
    protected Object getBody() {
        return form;
    }
}
