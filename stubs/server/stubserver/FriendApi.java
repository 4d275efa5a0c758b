package stubserver;

/** Backend stand-in: friends and friend requests. */
public class FriendApi {

    FriendApi(ApiServer server) {
    }
}
