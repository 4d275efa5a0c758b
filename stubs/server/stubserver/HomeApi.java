package stubserver;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in: shops, orders, coupons, products, the home page's recommended looks (the
 * recommendation files in the object store) and their likes, favourites and shares.
 */
public class HomeApi {

    public final List<Map<String, Object>> shops = new ArrayList<>();
    public final List<Map<String, Object>> products = new ArrayList<>();
    /** Orders and coupons, each under the "member_code" of its member. */
    public final List<Map<String, Object>> orders = new ArrayList<>();
    public final List<Map<String, Object>> coupons = new ArrayList<>();
    /** The recommended looks: social_token and image. */
    public final List<Map<String, Object>> looks = new ArrayList<>();
    /** Per social token, the ids of the users who liked, favourited or shared it. */
    public final Map<String, Set<Long>> likes = new HashMap<>();
    public final Map<String, Set<Long>> favorites = new HashMap<>();
    public final Map<String, Set<Long>> shares = new HashMap<>();
    /** Pages shared by url. */
    public final List<String> sharedUrls = new ArrayList<>();
    private final ApiServer server;

    HomeApi(ApiServer server) {
        this.server = server;
        addShop("西湖银泰店", "杭州市延安路98号", 30.2570, 120.1650);
        addShop("武林银泰店", "杭州市延安路530号", 30.2747, 120.1636);
        addShop("滨江星光店", "杭州市滨江区江南大道228号", 30.2084, 120.2119);
        addShop("南京西路店", "上海市南京西路1266号", 31.2281, 121.4554);
        addProduct("ND19A0101 驼", "羊毛大衣", "双面羊毛，中长款");
        addProduct("ND19A0102 白", "真丝衬衫", "桑蚕丝，宽松版型");
        addProduct("ND19B0201 蓝", "阔腿牛仔裤", "高腰九分");
        Color[] colors = {new Color(0xF4, 0x8F, 0xB1), new Color(0x90, 0xCA, 0xF9), new Color(0xA5, 0xD6, 0xA7)};
        for (int i = 0; i < colors.length; i++) {
            String token = "look" + (i + 1);
            server.files.objects.put("post/" + token + ".png", FileApi.image(colors[i], 300, 400));
            Map<String, Object> look = new LinkedHashMap<>();
            look.put("social_token", token);
            look.put("image", server.hostUrl() + "/niaoda/post/" + token + ".png");
            looks.add(look);
        }
        publishRecommendations("recommand.json", looks);

        server.route("GET", "/shop/list", call -> {
            double lng = Double.parseDouble(call.need("lng"));
            double lat = Double.parseDouble(call.need("lat"));
            List<Map<String, Object>> nearest = new ArrayList<>(shops);
            nearest.sort(Comparator.comparingDouble(shop -> distance(lng, lat, shop)));
            return nearest;
        });
        server.route("GET", "/order/list", call -> ofMember(orders, (String) member(call.user()).get("member_code")));
        server.route("GET", "/coupon/latest", call -> ofMember(coupons, call.need("member_code")));
        server.route("GET", "/product/search", call -> {
            call.user();
            return search(call.need("sku"));
        });
        server.route("GET", "/productpub/search", call -> search(call.need("sku")));
        server.route("PUT", "/post/like", call -> give(likes, call.need("k"), call.user()));
        server.route("PUT", "/favorite", call -> {
            if (!"2".equals(call.param("type"))) throw new ApiServer.ApiError(400, "type 错误");
            server.timelines.favorite(call.need("k"), call.user());
            return give(favorites, call.need("k"), call.user());
        });
        server.route("POST", "/post/share", call -> {
            Map<String, Object> user = call.user();
            if (call.param("url") != null) {
                sharedUrls.add(call.need("url"));
            } else {
                give(shares, call.need("k"), user);
            }
            return new LinkedHashMap<>();
        });
        server.route("GET", "/post/social_info", call -> {
            Map<String, Object> user = server.store.userOfKey(call.header("X-EL-KEY"));
            Map<String, Object> stats = new LinkedHashMap<>();
            for (String token : call.need("social_tokens").split(",")) {
                stats.put(token, stats(token, user));
            }
            return stats;
        });
    }

    public Map<String, Object> addShop(String name, String address, double lat, double lng) {
        Map<String, Object> shop = new LinkedHashMap<>();
        shop.put("shop_name", name);
        shop.put("address", address);
        shop.put("lat", lat);
        shop.put("lng", lng);
        shops.add(shop);
        return shop;
    }

    public Map<String, Object> addProduct(String sku, String name, String intro) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("id", server.store.newId());
        product.put("sku", sku);
        product.put("name", name);
        product.put("intro", intro);
        product.put("image", server.hostUrl() + "/niaoda/product/" + product.get("id") + ".jpg");
        products.add(product);
        return product;
    }

    /** An order of the member at a shop, its lines given by their thumbnails. */
    public Map<String, Object> addOrder(String memberCode, String shopName, double paid, String... thumbnails) {
        Map<String, Object> order = new LinkedHashMap<>();
        List<Map<String, Object>> lines = new ArrayList<>();
        for (String thumbnail : thumbnails) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("thumbnail_url", thumbnail);
            lines.add(line);
        }
        order.put("member_code", memberCode);
        order.put("order_no", "SO" + server.store.newId());
        order.put("shop_name", shopName);
        order.put("paid_amount", paid);
        order.put("create_time", "2019-11-0" + (orders.size() % 9 + 1) + " 15:30");
        order.put("line_list", lines);
        orders.add(0, order);
        return order;
    }

    public Map<String, Object> addCoupon(String memberCode, String type, String name, String expireDate) {
        Map<String, Object> coupon = new LinkedHashMap<>();
        coupon.put("member_code", memberCode);
        coupon.put("type", type);
        coupon.put("name", name);
        coupon.put("expire_date", expireDate);
        coupons.add(coupon);
        return coupon;
    }

    /**
     * Writes a recommendation file to the object store (post/name), as the app's home tab reads it:
     * {"data": [ArticleStats...]}, with the counts of now.
     */
    public void publishRecommendations(String name, List<Map<String, Object>> picked) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> look : picked) {
            data.add(stats((String) look.get("social_token"), null));
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("data", data);
        server.files.objects.put("post/" + name, server.gson.toJson(file).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> stats(String token, Map<String, Object> user) {
        Map<String, Object> stats = new LinkedHashMap<>();
        Object id = user == null ? null : user.get("id");
        stats.put("social_token", token);
        for (Map<String, Object> look : looks) {
            if (token.equals(look.get("social_token"))) stats.put("image", look.get("image"));
        }
        Set<Long> liked = likes.getOrDefault(token, new LinkedHashSet<>());
        Set<Long> favorited = favorites.getOrDefault(token, new LinkedHashSet<>());
        stats.put("num_like", liked.size());
        stats.put("num_favorite", favorited.size());
        stats.put("is_liked", liked.contains(id));
        stats.put("is_favorited", favorited.contains(id));
        return stats;
    }

    private static Object give(Map<String, Set<Long>> given, String token, Map<String, Object> user) {
        given.computeIfAbsent(token, k -> new LinkedHashSet<>()).add(((Number) user.get("id")).longValue());
        return null;
    }

    private List<Map<String, Object>> search(String sku) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> product : products) {
            if (sku.trim().equalsIgnoreCase((String) product.get("sku"))) found.add(product);
        }
        return found;
    }

    private static List<Map<String, Object>> ofMember(List<Map<String, Object>> items, String memberCode) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (item.get("member_code").equals(memberCode)) found.add(item);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> member(Map<String, Object> user) {
        return (Map<String, Object>) user.get("member");
    }

    /** Great-circle distance in km from the sent position to a shop. */
    private static double distance(double lng, double lat, Map<String, Object> shop) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians((Double) shop.get("lat"));
        double dLng = Math.toRadians((Double) shop.get("lng") - lng);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }
}
