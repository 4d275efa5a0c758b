package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Backend stand-in: publishing and deleting posts. A post is kept with the field names the app's
 * timeline models read (TimelineRaw), plus who may see it (status, gid, fids) for the timelines.
 */
public class PostApi {

    /** Every post, oldest first. */
    public final List<Map<String, Object>> posts = new ArrayList<>();

    PostApi(ApiServer server) {
        // ArticlePublishRequest: PUT post publishes, POST post/{id} updates, both with the Article form.
        server.route("PUT", "/post", call -> {
            Map<String, Object> post = new LinkedHashMap<>();
            post.put("id", server.store.newId());
            post.put("social_token", UUID.randomUUID().toString().replace("-", ""));
            post.put("author_id", call.user().get("id"));
            post.put("like", 0);
            fill(post, call);
            posts.add(post);
            return reply(post);
        });
        server.route("POST", "/post/{id}", call -> reply(fill(own(call), call)));
        server.route("DELETE", "/post/{id}", call -> {
            posts.remove(own(call));
            return null;
        });
    }

    public Map<String, Object> post(long id) {
        for (Map<String, Object> post : posts) {
            if (((Number) post.get("id")).longValue() == id) return post;
        }
        return null;
    }

    private Map<String, Object> own(ApiServer.Call call) {
        Map<String, Object> post = post(Long.parseLong(call.var("id")));
        if (post == null) throw new ApiServer.ApiError(4, "帖子不存在");
        if (!post.get("author_id").equals(call.user().get("id"))) throw new ApiServer.ApiError(3, "没有权限");
        return post;
    }

    /** Takes the Article form as FormEncoder writes it; a post without any content is error 402. */
    private static Map<String, Object> fill(Map<String, Object> post, ApiServer.Call call) {
        List<Map<String, Object>> images = new ArrayList<>();
        for (Map<String, Object> image : objects(call, "images")) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("src", image.get("src"));
            file.put("desc", image.getOrDefault("desc", ""));
            file.put("date", number(image.get("date")));
            file.put("gps", image.getOrDefault("gps", ""));
            file.put("res_id", number(image.get("res_id")));
            images.add(file);
        }
        String title = value(call, "title");
        String content = value(call, "content");
        String audio = value(call, "audio");
        String media = value(call, "media");
        if (title.trim().isEmpty() && content.trim().isEmpty() && audio.isEmpty() && media.isEmpty()
                && images.isEmpty()) {
            throw new ApiServer.ApiError(402, "帖子内容为空");
        }
        Map<String, Object> user = call.user();
        Map<String, Object> author = new LinkedHashMap<>();
        for (String field : new String[]{"id", "avatar", "display_name", "intro", "gender", "birthdate", "height", "weight"}) {
            author.put(field, user.get(field));
        }
        post.put("title", title);
        post.put("content", content);
        post.put("file_audio", audio);
        post.put("file_media", media);
        post.put("file_image", images);
        post.put("user", author);
        post.put("date", System.currentTimeMillis() / 1000);
        post.put("status", (int) call.longParam("status", 3));
        post.put("location", value(call, "location"));
        post.put("lan", value(call, "lan"));
        post.put("lng", value(call, "lng"));
        post.put("gid", ids(call.list("groups")));
        post.put("fids", ids(call.list("fids")));
        post.put("anno", objects(call, "anno"));
        post.put("product", objects(call, "product"));
        return post;
    }

    private static Map<String, Object> reply(Map<String, Object> post) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", post.get("id"));
        data.put("social_token", post.get("social_token"));
        return data;
    }

    private static String value(ApiServer.Call call, String name) {
        String value = call.param(name);
        return value == null ? "" : value;
    }

    private static long number(Object value) {
        return value == null || value.toString().isEmpty() ? 0 : Long.parseLong(value.toString());
    }

    private static List<Long> ids(List<String> values) {
        List<Long> ids = new ArrayList<>();
        for (String value : values) ids.add(Long.parseLong(value));
        return ids;
    }

    /** The objects of a list field: name[i][key] and deeper name[i][key][sub], as nested maps. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objects(ApiServer.Call call, String name) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; ; i++) {
            String prefix = name + "[" + i + "][";
            Map<String, Object> object = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : call.params.entrySet()) {
                if (!entry.getKey().startsWith(prefix)) continue;
                String[] keys = entry.getKey().substring(prefix.length(), entry.getKey().length() - 1).split("]\\[");
                Map<String, Object> target = object;
                for (int k = 0; k < keys.length - 1; k++) {
                    target = (Map<String, Object>) target.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
                }
                target.put(keys[keys.length - 1], entry.getValue());
            }
            if (object.isEmpty()) return list;
            list.add(object);
        }
    }
}
