package stubserver;

/** Backend stand-in: shops, orders, coupons, products and the home page's digests. */
public class HomeApi {

    HomeApi(ApiServer server) {
    }
}
