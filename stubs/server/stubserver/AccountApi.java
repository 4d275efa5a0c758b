package stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Backend stand-in: SMS codes, registration, logins, the account and its bindings. */
public class AccountApi {

    private final Store store;
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();

    AccountApi(ApiServer server) {
        store = server.store;
        server.route("POST", "/user/request_mobile_code", call -> {
            String mobile = call.need("mobile");
            call.need("security_code");
            if (!mobile.matches("1\\d{10}")) throw new ApiServer.ApiError(120, "手机号码错误");
            String code = String.valueOf(100000 + random.nextInt(900000));
            codes.put(mobile, code);
            Map<String, Object> data = new HashMap<>();
            data.put("code", code);
            return data;
        });
        server.route("POST", "/user/register", call -> {
            String mobile = call.need("mobile");
            checkCode(mobile, call.need("code"));
            Map<String, Object> user = store.userByField("mobile", mobile);
            if (user == null) user = store.addUser(mobile, null, mobile.substring(7));
            // a registration sets the password; a login by code sends none
            if (call.param("password") != null) user.put("password", call.param("password"));
            store.openSession(user);
            return store.view(user);
        });
        server.route("POST", "/login/login", call -> {
            Map<String, Object> user = store.userByField("mobile", call.need("username"));
            if (user == null || !call.need("password").equals(user.get("password"))) {
                throw new ApiServer.ApiError(123, "用户名或密码错误");
            }
            store.openSession(user);
            return store.view(user);
        });
        server.route("POST", "/user/register_wx", call -> {
            String unionId = call.need("union_id");
            Map<String, Object> user = store.userByField("union_id", unionId);
            if (user == null) {
                user = store.addUser(null, null, call.param("display_name"));
                user.put("union_id", unionId);
                user.put("avatar", call.param("avatar") == null ? "" : call.param("avatar"));
                user.put("gender", (int) call.longParam("gender", 0));
            }
            store.openSession(user);
            return store.view(user);
        });
        server.route("GET", "/account", call -> store.view(call.user()));
        server.route("POST", "/account", call -> {
            Map<String, Object> user = call.user();
            String birthdate = call.param("birthdate");
            if (birthdate != null && !birthdate.equals(user.get("birthdate"))) user.put("birthdate_changed", 1);
            for (String field : new String[]{"display_name", "avatar", "intro", "birthdate"}) {
                if (call.param(field) != null) user.put(field, call.param(field));
            }
            for (String field : new String[]{"gender", "height", "weight"}) {
                if (call.param(field) != null) user.put(field, (int) call.longParam(field, 0));
            }
            return null;
        });
        server.route("PUT", "/jpush", call -> {
            call.user().put("register_id", call.need("register_id"));
            return null;
        });
        server.route("DELETE", "/jpush", call -> {
            call.user().remove("register_id");
            store.closeSession(call.header("X-EL-KEY"));
            return null;
        });
        server.route("POST", "/account/bind_mobile", call -> {
            Map<String, Object> user = call.user();
            String mobile = call.need("mobile");
            Map<String, Object> holder = store.userByField("mobile", mobile);
            if (holder != null && holder != user) throw new ApiServer.ApiError(121, "手机号已存在");
            checkCode(mobile, call.need("code"));
            user.put("mobile", mobile);
            return null;
        });
    }

    void checkCode(String mobile, String code) {
        if (!code.equals(codes.get(mobile))) throw new ApiServer.ApiError(122, "验证码错误");
        codes.remove(mobile);
    }
}
