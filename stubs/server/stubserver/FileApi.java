package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Backend stand-in: the server's files. configV2.json (the app config) and its banner slides in
 * each screen variant, the home digest (digest.json and its look's image), version.xml (the
 * newest version), the update download, and the object store that OssService uploads to (PUT and
 * GET /niaoda/folder/name, path-style).
 */
public class FileApi {

    /** The newest version that version.xml announces. */
    public String latestVersion = "1.0.0";
    public final Map<String, Object> config = new LinkedHashMap<>();
    public final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final ApiServer server;

    FileApi(ApiServer server) {
        this.server = server;
        List<Map<String, Object>> images = new ArrayList<>();
        Color[] colors = {new Color(0xE5, 0x73, 0x73), new Color(0x64, 0xB5, 0xF6), new Color(0x81, 0xC7, 0x84)};
        for (int i = 0; i < colors.length; i++) {
            String key = "banner/slide" + (i + 1) + ".png";
            // The app asks for the variant that fits the screen's height over width.
            for (String variant : new String[]{"", "@X1.5", "@X1.77", "@X2.16"}) {
                objects.put(key.replace(".png", variant + ".png"), image(colors[i], 360, 640));
            }
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("src", server.hostUrl() + "/niaoda/" + key);
            image.put("url", "");
            images.add(image);
        }
        Map<String, Object> slider = new LinkedHashMap<>();
        slider.put("image", images);
        config.put("slider", slider);
        config.put("keywords", List.of("连衣裙", "衬衫", "牛仔裤"));
        config.put("slogans", List.of(slogan("早上好，今天也要美美的"), slogan("晚上好，明天穿什么？")));

        // The home digest, asked for at its fixed address through the proxy: its first look's image.
        objects.put("look/hot1.png", image(new Color(0xFF, 0xB7, 0x4D), 640, 360));
        Map<String, Object> look = new LinkedHashMap<>();
        look.put("image_ids", List.of(server.hostUrl() + "/niaoda/look/hot1.png"));
        Map<String, Object> digest = new LinkedHashMap<>();
        digest.put("lookbook_list", List.of(look));
        server.route("GET", "//cache/common/digest.json", call -> raw(server.gson.toJson(Map.of("data", digest)), "application/json; charset=utf-8"));
        server.route("GET", "/configV2.json", call -> raw(server.gson.toJson(config), "application/json; charset=utf-8"));
        server.route("GET", "/version.xml", call -> raw("<info><version>" + latestVersion + "</version><url>"
                + server.hostUrl() + "/download/niaoda-" + latestVersion + ".apk</url><description>新版本"
                + latestVersion + "</description><tips>发现新版本</tips></info>", "text/xml; charset=utf-8"));
        server.route("GET", "/download/{name}", call -> new ApiServer.Raw(
                ("apk " + call.var("name")).getBytes(StandardCharsets.UTF_8), "application/vnd.android.package-archive"));
        server.route("PUT", "/niaoda/{folder}/{name}", call -> {
            objects.put(call.var("folder") + "/" + call.var("name"), call.body);
            return new ApiServer.Raw(new byte[0], "text/plain");
        });
        server.route("GET", "/niaoda/{folder}/{name}", call -> {
            byte[] body = objects.get(call.var("folder") + "/" + call.var("name"));
            if (body == null) return new ApiServer.Raw("NoSuchKey".getBytes(StandardCharsets.UTF_8), "text/plain", 404);
            return new ApiServer.Raw(body, call.var("name").endsWith(".png") ? "image/png" : "image/jpeg");
        });
    }

    private static Map<String, Object> slogan(String text) {
        Map<String, Object> slogan = new LinkedHashMap<>();
        slogan.put("season", "");
        slogan.put("time", "");
        slogan.put("slogan", text);
        return slogan;
    }

    static ApiServer.Raw raw(String text, String type) {
        return new ApiServer.Raw(text.getBytes(StandardCharsets.UTF_8), type);
    }

    /** A plain image of one colour, as the server renders banners and posters. */
    static byte[] image(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
