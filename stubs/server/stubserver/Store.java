package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The backend stand-in's in-memory state: users and their sessions; each API keeps its own rest. */
public class Store {

    public final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private long nextId = 1000;

    public long newId() {
        return ++nextId;
    }

    /** A new user with the fields UserEntity reads. */
    public Map<String, Object> addUser(String mobile, String password, String name) {
        Map<String, Object> user = new LinkedHashMap<>();
        long id = newId();
        user.put("id", id);
        user.put("user_id", id);
        user.put("mobile", mobile);
        user.put("password", password);
        user.put("display_name", name);
        user.put("avatar", "");
        user.put("intro", "");
        user.put("gender", 0);
        user.put("weight", 0);
        user.put("height", 0);
        user.put("birthdate", "");
        user.put("birthdate_changed", 0);
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("level_name", "普通会员");
        member.put("card_code", String.format("8%011d", id));
        member.put("member_code", "M" + id);
        member.put("point_amount", 0);
        user.put("member", member);
        users.add(user);
        return user;
    }

    public Map<String, Object> userById(long id) {
        for (Map<String, Object> user : users) {
            if (((Number) user.get("id")).longValue() == id) return user;
        }
        return null;
    }

    public Map<String, Object> userByField(String field, String value) {
        for (Map<String, Object> user : users) {
            if (value != null && value.equals(user.get(field))) return user;
        }
        return null;
    }

    /** Opens a session; the key goes back to the app as the user's "key" and comes as X-EL-KEY. */
    public String openSession(Map<String, Object> user) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, ((Number) user.get("id")).longValue());
        user.put("key", key);
        return key;
    }

    public void closeSession(String key) {
        sessions.remove(key);
    }

    public Map<String, Object> userOfKey(String key) {
        Long id = key == null ? null : sessions.get(key);
        return id == null ? null : userById(id);
    }

    /** The user as the app's UserEntity reads it: everything but the password. */
    public Map<String, Object> view(Map<String, Object> user) {
        Map<String, Object> copy = new LinkedHashMap<>(user);
        copy.remove("password");
        return copy;
    }
}
