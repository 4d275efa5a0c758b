package stubserver;

/** Backend stand-in: groups, the family tree and system messages. */
public class GroupApi {

    GroupApi(ApiServer server) {
    }
}
