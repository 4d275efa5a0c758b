package stubserver;

/** Backend stand-in: timelines, search, favourites and likes. */
public class TimelineApi {

    TimelineApi(ApiServer server) {
    }
}
