package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/** Backend stand-in: account settings: password, phone, card, WeChat binding. */
public class SettingsApi {

    private final ApiServer server;

    SettingsApi(ApiServer server) {
        this.server = server;
        Store store = server.store;
        server.route("POST", "/account/password_reset", call -> {
            Map<String, Object> user = call.user();
            server.accounts.checkCode((String) user.get("mobile"), call.need("code"));
            user.put("password", call.need("password"));
            // A new password ends the old session: the reply carries the new key.
            store.closeSession(call.header("X-EL-KEY"));
            store.openSession(user);
            return store.view(user);
        });
        server.route("POST", "/account/mobile_reset", call -> {
            changeMobile(call.user(), call.need("mobile"), call.need("code"));
            return null;
        });
        server.route("GET", "/user/check_card_code", call -> {
            userOfCard(call.need("card_code"));
            return null;
        });
        server.route("POST", "/user/renew_card_mobile", call -> {
            changeMobile(userOfCard(call.need("card_code")), call.need("mobile"), call.need("code"));
            return null;
        });
        server.route("POST", "/account/bind_wx", call -> {
            Map<String, Object> user = call.user();
            String unionId = call.need("union_id");
            if (!md5(unionId + call.need("avatar")).equals(call.need("signature"))) {
                throw new ApiServer.ApiError(3, "签名错误");
            }
            Map<String, Object> owner = store.userByField("union_id", unionId);
            if (owner != null && owner != user) throw new ApiServer.ApiError(6, "该微信已绑定其他账号");
            user.put("union_id", unionId);
            user.put("open_id", call.need("open_id"));
            return null;
        });
    }

    /** A new mobile for the user, proven by the SMS code sent to it; error 121 if another user has it. */
    private void changeMobile(Map<String, Object> user, String mobile, String code) {
        Map<String, Object> owner = server.store.userByField("mobile", mobile);
        if (owner != null && owner != user) throw new ApiServer.ApiError(121, "该手机号已被注册");
        server.accounts.checkCode(mobile, code);
        user.put("mobile", mobile);
    }

    private Map<String, Object> userOfCard(String cardCode) {
        for (Map<String, Object> user : server.store.users) {
            if (cardCode.equals(((Map<?, ?>) user.get("member")).get("card_code"))) return user;
        }
        throw new ApiServer.ApiError(4, "会员卡号不存在");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
