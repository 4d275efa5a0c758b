/*
 * Keeps timeline data in step between the network and the local TimelineTable, then serves pages
 * of 20 rows from that table, either across all timelines, by group or by author. A page of -1
 * means refresh from the network first, which saves the data and clears the new-timeline count,
 * and then read page 0. Any other page is read only from local storage. After a page is read,
 * entries without content are cut from the list and their details are fetched in one batch
 * request; if that happens, the page is queried again so the filled-in rows come back. The load
 * methods deliver on the Android main thread and wrap batch failures in TimelineException.
 */
package com.draverex.niaoda.app.core.timeline;

import com.draverex.niaoda.app.event.CountEvent;
import com.draverex.niaoda.app.core.ViewLifecycle;
import com.draverex.niaoda.app.data.database.dao.ConfigTable;
import com.draverex.niaoda.app.data.database.dao.TimelineTable;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.http.request.TimelineBatchRequest;
import com.draverex.niaoda.app.data.model.Timeline;
import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiResponseException;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.EventBus.RxBus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 最新保证数据一致性。无论是来自网络的数据，还是缓存中的数据。
 */
public class TimelineRepository implements ViewLifecycle {
    /**
     * Created lazily by getInstance and cleared by onHidden, so the next getInstance call after
     * hiding builds a fresh repository.
     */
    private static TimelineRepository instance = null;
    private TimelineTable table;

    private TimelineRepository() {
        table = TimelineTable.getInstance();
    }

    /**
     * The outer null test skips the lock once an instance exists; the inner test under the class
     * lock keeps two racing threads from both constructing one.
     */
    public static TimelineRepository getInstance() {
        if (instance == null) {
            synchronized (TimelineRepository.class) {
                if (instance == null) {
                    instance = new TimelineRepository();
                }
            }
        }
        return instance;
    }

    @Override
    public void onShown() {
        // ignored
    }

    @Override
    public void onHidden() {
        // Only the static reference is dropped; a repository a caller already holds stays usable.
        instance = null;
    }

    /**
     * The table is written only for a non-null response with error code 0, but the response is
     * always passed through so callers can read its error code; the save runs on the io scheduler
     * set by subscribeOn.
     */
    public Observable<ApiResponse<List<TimelineRaw>>> fetchTimelineRaw() {
        return ApiClient.getTimeline()
            .map(new Func1<ApiResponse<List<TimelineRaw>>, ApiResponse<List<TimelineRaw>>>() {

                @Override
                public ApiResponse<List<TimelineRaw>> call(
                    ApiResponse<List<TimelineRaw>> listApiResponse) {
                    if (listApiResponse != null
                        && listApiResponse.getErrorCode() == 0) {
                        table.saveTimelines(listApiResponse.getData());
                    }
                    return listApiResponse;
                }
            }).subscribeOn(Schedulers.io());
    }


    /**
     * 刷新当前Timeline页面
     *
     * @param groupId 如果小于0，刷新全部。若大于等于0，刷新指定组ID
     * @param page 若为-1，从第一页开始刷新。若为其他，读取指定页。
     * @return 最新一页的数据
     */
    public Observable<List<Timeline>> loadTimeline(long groupId, int page) {
        // For example, (-1, 3) reads page 3 of all timelines locally, while (5, -1) refreshes from
        // the network and returns page 0 of group 5.
        return groupId < 0 ? loadPage(page) : loadByGroup(groupId, page);
    }

    private Observable<List<Timeline>> loadPage(final int page) {
        // The refresh already returns page 0 read from the table, so -1 and 0 end on the same
        // rows.
        return (page == -1 ? refreshFromNetwork(-1) : loadLocalPage(page))
            .map(new Func1<List<Timeline>, List<Timeline>>() {
                @Override
                public List<Timeline> call(List<Timeline> timelines) {
                    try {
                        // fetchMissingDetails removes content-less entries from this list in
                        // place, so the page must be read again to include them with their
                        // details; -1 maps to 0 because that is the page the refresh read.
                        if (fetchMissingDetails(timelines)) {
                            return table.queryPage(page == -1 ? 0 : page, 20);
                        }
                        return timelines;
                    } catch (ApiResponseException e) {
                        // The carried list holds only the entries that already had content,
                        // because the others were removed before the request failed.
                        throw new TimelineException(e, timelines);
                    }
                }
            }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Timeline>> loadByAuthor(final long authorId, final int page) {
        // Here the refresh is run blocking inside the map on an io thread and its list is
        // discarded; the author page is then read from the table the refresh just updated.
        return Observable.just(authorId)
            .map(new Func1<Long, List<Timeline>>() {
                @Override
                public List<Timeline> call(final Long authorId) {
                    if (page == -1) {
                        // -1 refreshes from the network first, as for loadTimeline and loadByGroup
                        refreshFromNetwork(-1).toBlocking().single();
                    }
                    return table.queryByAuthor(authorId, page == -1 ? 0 : page, 20);
                }
            })
            .map(new Func1<List<Timeline>, List<Timeline>>() {
                @Override
                public List<Timeline> call(List<Timeline> timelines) {
                    try {
                        if (fetchMissingDetails(timelines)) {
                            return table.queryByAuthor(authorId, page == -1 ? 0 : page, 20);
                        }
                        return timelines;
                    } catch (ApiResponseException e) {
                        throw new TimelineException(e, timelines);
                    }
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same flow as loadPage but filtered by group; threading comes from loadLocalByGroup's io
     * scheduler or, for a refresh, from fetchTimelineRaw's.
     */
    public Observable<List<Timeline>> loadByGroup(final long groupId, final int page) {
        return (page == -1 ? refreshFromNetwork(groupId) : loadLocalByGroup(groupId, page))
            .map(new Func1<List<Timeline>, List<Timeline>>() {
                @Override
                public List<Timeline> call(List<Timeline> timelines) {
                    try {
                        if (fetchMissingDetails(timelines)) {
                            return table.queryByGroup(groupId, page == -1 ? 0 : page, 20);
                        }
                        return timelines;
                    } catch (ApiResponseException e) {
                        throw new TimelineException(e, timelines);
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 从内部拉取详细细节时可能会产生网络请求。返回值标识是否进行了网络请求。
     *
     * @return true 进行了网络请求。 false本地已经保存了完整细节，本次没有进行网络请求
     * @throws ApiResponseException 网络异常时抛出
     */
    private boolean fetchMissingDetails(List<Timeline> timelineList) {
        // Nothing to fill in, so no request is made.
        if (timelineList == null || timelineList.isEmpty()) {
            return false;
        }
        List<Long> ids = collectMissingIds(timelineList);
        // Example: a page of 20 with 3 entries lacking content leaves 17 in the list, sends one
        // batch request for the 3 ids and returns true.
        if (!ids.isEmpty()) {
            fetchDetails(ids);
            return true;
        }
        return false;
    }

    private Observable<List<Timeline>> loadLocalPage(final int page) {
        return Observable.just(page)
            .map(new Func1<Integer, List<Timeline>>() {
                @Override
                public List<Timeline> call(Integer page) {
                    // The page number is passed to the table as given, so callers choose the first
                    // page with 0, not -1.
                    return TimelineTable.getInstance().queryPage(page, 20);
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    public Observable<List<Timeline>> refreshFromNetwork(final long groupId) {
        return fetchTimelineRaw()
            .observeOn(Schedulers.io())
            .map(
                new Func1<ApiResponse<List<TimelineRaw>>, List<TimelineRaw>>() {
                    @Override
                    public List<TimelineRaw> call(ApiResponse<List<TimelineRaw>> apiResponse) {
                        // A non-zero error code fails the observable with ApiResponseException, so
                        // the count is cleared only after a successful fetch.
                        if (apiResponse.getErrorCode() != 0) {
                            throw new ApiResponseException(apiResponse);
                        }
                        clearNewTimelineCount();
                        return apiResponse.getData();
                    }
                }
            ).map(new Func1<List<TimelineRaw>, List<Timeline>>() {
                @Override
                public List<Timeline> call(List<TimelineRaw> timelineRaw) {
                    // The raw list is ignored, because fetchTimelineRaw has already saved it;
                    // reading page 0 back from the table makes the result match what is stored.
                    if (groupId < 0) {
                        return table.queryPage(0, 20);
                    } else {
                        return table.queryByGroup(groupId, 0, 20);
                    }
                }
            });
    }

    private Observable<List<Timeline>> loadLocalByGroup(final long groupId, final int page) {
        return Observable.just(groupId)
            .map(new Func1<Long, List<Timeline>>() {
                @Override
                public List<Timeline> call(Long groupId) {
                    return table.queryByGroup(groupId, page, 20);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io());
    }

    /**
     * Search results are not written to the table and reach the caller with their error code
     * unchecked.
     */
    public Observable<ApiResponse<List<TimelineRaw>>> searchTimelines(String keyword, int page) {
        return ApiClient.searchTimeline(keyword, page)
            .observeOn(AndroidSchedulers.mainThread());
    }

    //重置新timeline数量为0
    private void clearNewTimelineCount() {
        // The stored count is reset and CountEvent(0) is posted so that RxBus subscribers see the
        // count drop to zero.
        ConfigTable.getInstance().resetValue("new_timeline_count");
        RxBus.getInstance().post(new CountEvent(0));
    }

    private List<Long> collectMissingIds(List<Timeline> timelineList) {
        List<Long> ids = new ArrayList<>();
        if (timelineList == null || timelineList.isEmpty()) {
            return ids;
        }

        // Walking from the end keeps remove(i) from shifting elements not yet visited; the ids
        // therefore come out in reverse list order.
        for (int i = timelineList.size() - 1; i >= 0; i--) {
            Timeline timeline = timelineList.get(i);
            if (!timeline.hasContent()) {
                ids.add(timeline.getId());
                timelineList.remove(i);
            }
        }
        return ids;
    }

    private void fetchDetails(List<Long> ids) {
        try {
            // The batch request runs synchronously on the calling thread, which in this class is a
            // scheduler thread inside a map step.
            ApiResponse<List<TimelineRaw>> response = (ApiResponse<List<TimelineRaw>>) new TimelineBatchRequest(
                ids).execute();
            if (response.getErrorCode() != 0) {
                throw new ApiResponseException(response);
            }
            TimelineTable.getInstance().updateTimelines(response.getData());
        } catch (Exception e) {
            // Every failure, including the ApiResponseException thrown just above, is logged and
            // rethrown as a new ApiResponseException built from the throwable, so callers handle
            // one exception type.
            Logger.info("can not get timeline details", e);
            throw new ApiResponseException(ApiResponse.fromThrowable(e));
        }
    }
}
