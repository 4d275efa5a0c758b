package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;


/**
 * Backend stand-in: outfits: posters and shares. A poster of a mini program page (PosterImageRequest)
 * is an image drawn in a colour taken from the page path, and the page's code is a QR code of the
 * path; both go to the object store and come back by URL.
 */
public class CollocationApi {

    CollocationApi(ApiServer server) {
        server.route("GET", "/WxPoster/poster", call -> {
            String path = call.need("path");
            String name = "poster/" + Integer.toHexString(path.hashCode());
            server.files.objects.put(name + ".png", FileApi.image(posterColor(path), 300, 450));
            server.files.objects.put(name + "-code.png", code(path, 120));
            Map<String, Object> poster = new LinkedHashMap<>();
            poster.put("img", server.hostUrl() + "/niaoda/" + name + ".png");
            poster.put("wxcode", server.hostUrl() + "/niaoda/" + name + "-code.png");
            return poster;
        });
    }

    /** The colour a page's poster is drawn in. */
    public static Color posterColor(String path) {
        return new Color(path.hashCode() & 0xFFFFFF);
    }

    private static byte[] code(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return FileApi.png(image);
        } catch (WriterException e) {
            throw new ApiServer.ApiError(400, "无法生成小程序码");
        }
    }
}
