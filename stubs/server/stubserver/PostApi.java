package stubserver;

/** Backend stand-in: publishing and deleting posts. */
public class PostApi {

    PostApi(ApiServer server) {
    }
}
