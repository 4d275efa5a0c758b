package stubserver;

/** Backend stand-in: outfits: posters and shares. */
public class CollocationApi {

    CollocationApi(ApiServer server) {
    }
}
