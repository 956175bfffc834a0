/*
 * Stand-in for the photo-processing server (OpeApi: PUT addtask, GET getresult) and its image
 * upload host (multipart POST upload.php). It is a renderer stand-in: the result of a task is the
 * first uploaded image, flipped, rotated and cropped as its image_url's flip, rotate and crop
 * attributes say, with its colours inverted (javax.imageio), never a fixed file, carrying in a
 * PNG text chunk the METADATA whose CORNERS tell where the source's corners are in the result. The task's
 * sign_data/signature fields are passed on unchecked. Uploaded and result images are kept in
 * memory and served from /upload/ID.jpg and /result/ID.png. A template that asks for masks (its
 * conf.json entry has version 4 or more, the version from which the app edits masks, and no
 * hide_mask) also gets a "body" mask of the first image, served from /mask/ID.png: white where a
 * pixel is brighter than the image's mean, black elsewhere.
 */
package stubserver;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProcessingServer {
    private static final Pattern IMAGE_URL = Pattern.compile("<image_url([^>]*)>([^<]*)</image_url>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(crop|rotate|flip)=\"([^\"]*)\"");
    private static final Pattern TEMPLATE_NAME = Pattern.compile("template_name=([^;<]*)");

    private final StubServer server;
    private final AtomicInteger ids = new AtomicInteger();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final Map<String, byte[]> results = new ConcurrentHashMap<>();
    final Map<String, byte[]> masks = new ConcurrentHashMap<>();
    /** Per request id: the result image id, or the error description. */
    private final Map<String, String> errors = new ConcurrentHashMap<>();

    ProcessingServer(StubServer server) {
        this.server = server;
    }

    boolean handle(StubServer.Req req) throws IOException {
        if (req.is("POST", "/upload.php")) {
            byte[] image = multipartFile(req, "image");
            if (image == null) {
                req.send(400, "text/plain", "No image part");
                return true;
            }
            String id = "u" + ids.incrementAndGet();
            uploads.put(id, image);
            req.send(200, "text/plain", server.baseUrl() + "/upload/" + id + ".jpg");
            return true;
        }
        if (req.is("PUT", "/addtask")) {
            addTask(req);
            return true;
        }
        if (req.is("GET", "/getresult")) {
            String requestId = req.query.get("request_id");
            StringBuilder xml = new StringBuilder("<image_process_response>");
            if (requestId == null || !(results.containsKey(requestId) || errors.containsKey(requestId))) {
                xml.append("<status>Error</status><err_code>unknown</err_code><description>No such request</description>");
            } else if (errors.containsKey(requestId)) {
                xml.append("<status>Error</status><request_id>").append(requestId)
                        .append("</request_id><err_code>").append(BAD_IMAGE_CODE).append("</err_code><description>")
                        .append(errors.get(requestId)).append("</description>");
            } else {
                xml.append("<status>OK</status><request_id>").append(requestId).append("</request_id><result_url>")
                        .append(server.baseUrl()).append("/result/").append(requestId).append(".png</result_url>");
                if (masks.containsKey(requestId)) {
                    xml.append("<masks><mask index=\"1\" name=\"body\">").append(server.baseUrl()).append("/mask/")
                            .append(requestId).append(".png</mask></masks>");
                }
            }
            req.send(200, "text/xml; charset=utf-8", xml.append("</image_process_response>").toString());
            return true;
        }
        if (req.isGet() && req.path.startsWith("/upload/")) {
            return sendImage(req, uploads.get(stripExt(req.path.substring(8))), "image/jpeg");
        }
        if (req.isGet() && req.path.startsWith("/result/")) {
            return sendImage(req, results.get(stripExt(req.path.substring(8))), "image/png");
        }
        if (req.isGet() && req.path.startsWith("/mask/")) {
            return sendImage(req, masks.get(stripExt(req.path.substring(6))), "image/png");
        }
        return false;
    }

    /** BadImage's err_code, for an image the stand-in cannot read. */
    private static final int BAD_IMAGE_CODE = -1002;

    private void addTask(StubServer.Req req) throws IOException {
        String data = req.form().get("data");
        Matcher m = IMAGE_URL.matcher(data == null ? "" : data);
        String requestId = "r" + ids.incrementAndGet();
        if (!m.find()) {
            req.send(200, "text/xml; charset=utf-8", "<image_process_response><status>Error</status>"
                    + "<err_code>unknown</err_code><description>No image_url</description></image_process_response>");
            return;
        }
        String url = m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        byte[] source = cropRotateFlip(imageAt(url), m.group(1));
        byte[] result = source == null ? null : invert(source);
        if (result == null) {
            errors.put(requestId, "Cannot read image " + url);
        } else {
            results.put(requestId, result);
            Matcher name = TEMPLATE_NAME.matcher(data);
            if (name.find() && asksForMasks(name.group(1).trim())) {
                masks.put(requestId, mask(source));
            }
        }
        req.send(200, "text/xml; charset=utf-8", "<image_process_response><status>OK</status><request_id>"
                + requestId + "</request_id></image_process_response>");
    }

    /** The bytes behind one of the stand-in's own image URLs (uploads, results, shipped images). */
    byte[] imageAt(String url) throws IOException {
        String base = server.baseUrl();
        if (!url.startsWith(base)) return null;
        String path = url.substring(base.length());
        if (path.startsWith("/upload/")) return uploads.get(stripExt(path.substring(8)));
        if (path.startsWith("/result/")) return results.get(stripExt(path.substring(8)));
        return server.imageSearch.imageBytes(path);
    }

    /**
     * The image as the app's crop screen set it, as PNG: mirrored (flip bit 2 its x axis, bit 1 its
     * y axis), turned clockwise by rotate degrees, then cut to crop (left,top,right,bottom in
     * fractions of the turned image). Without those attributes, or unreadable, it stays as it is.
     */
    static byte[] cropRotateFlip(byte[] source, String attributes) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (Matcher m = ATTRIBUTE.matcher(attributes); m.find(); ) values.put(m.group(1), m.group(2));
        BufferedImage in = source == null || values.isEmpty() ? null : ImageIO.read(new ByteArrayInputStream(source));
        if (in == null) return source;
        int flip = Integer.parseInt(values.getOrDefault("flip", "0"));
        AffineTransform t = AffineTransform.getScaleInstance((flip & 2) != 0 ? -1 : 1, (flip & 1) != 0 ? -1 : 1);
        t.preConcatenate(AffineTransform.getRotateInstance(Math.toRadians(Double.parseDouble(values.getOrDefault("rotate", "0")))));
        Rectangle2D turned = t.createTransformedShape(new Rectangle(in.getWidth(), in.getHeight())).getBounds2D();
        String[] crop = values.getOrDefault("crop", "0,0,1,1").split(",");
        double left = Double.parseDouble(crop[0]) * turned.getWidth(), top = Double.parseDouble(crop[1]) * turned.getHeight();
        t.preConcatenate(AffineTransform.getTranslateInstance(Math.round(-turned.getX() - left), Math.round(-turned.getY() - top)));
        BufferedImage out = new BufferedImage(
                (int) Math.max(1, Math.round(Double.parseDouble(crop[2]) * turned.getWidth() - left)),
                (int) Math.max(1, Math.round(Double.parseDouble(crop[3]) * turned.getHeight() - top)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(in, t, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /** The image with every colour inverted, as PNG; null when it is not a readable image. */
    static byte[] invert(byte[] source) throws IOException {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(source));
        if (in == null) return null;
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                out.setRGB(x, y, ~in.getRGB(x, y) & 0xFFFFFF);
            }
        }
        // The corners of the source in the result, as the app reads them from the file's
        // METADATA text: top-left, top-right, bottom-left, bottom-right.
        int w = in.getWidth(), h = in.getHeight();
        String corners = "0,0;" + w + ",0;0," + h + ";" + w + "," + h;
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(out), null);
        IIOMetadataNode text = new IIOMetadataNode("tEXtEntry");
        text.setAttribute("keyword", "Comment");
        text.setAttribute("value", "\n<METADATA><CORNERS>" + corners + "</CORNERS></METADATA>\n");
        IIOMetadataNode tEXt = new IIOMetadataNode("tEXt");
        tEXt.appendChild(text);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
        root.appendChild(tEXt);
        metadata.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(new IIOImage(out, null, metadata));
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** Whether the config's effect of this legacy id has version 4 or more and no hide_mask. */
    @SuppressWarnings("unchecked")
    private boolean asksForMasks(String legacyId) throws IOException {
        Map<String, Object> conf = Json.parseObject(server.config.configText());
        for (Object o : (List<Object>) conf.get("effects")) {
            Map<String, Object> effect = (Map<String, Object>) o;
            if (legacyId.equals(effect.get("legacy_id"))) {
                Object version = effect.get("version");
                return version instanceof Number && ((Number) version).intValue() >= 4
                        && !Long.valueOf(1).equals(effect.get("hide_mask"));
            }
        }
        return false;
    }

    /** A mask of the image, as PNG: white where a pixel is brighter than the mean, else black. */
    static byte[] mask(byte[] source) throws IOException {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(source));
        int w = in.getWidth(), h = in.getHeight();
        int[] luma = new int[w * h];
        long sum = 0;
        for (int i = 0; i < luma.length; i++) {
            int rgb = in.getRGB(i % w, i / w);
            luma[i] = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
            sum += luma[i];
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < luma.length; i++) {
            out.setRGB(i % w, i / w, luma[i] * (long) luma.length > sum ? 0xFFFFFF : 0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static boolean sendImage(StubServer.Req req, byte[] bytes, String type) throws IOException {
        if (bytes == null) req.send(404, "text/plain", "No such image");
        else req.send(200, type, bytes);
        return true;
    }

    /** The content of the multipart/form-data part named name, or null. */
    static byte[] multipartFile(StubServer.Req req, String name) {
        String type = req.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = req.body;
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = 0;
        while ((at = text.indexOf(boundary, at)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (headersEnd < 0) return null;
            String headers = text.substring(at, headersEnd);
            int next = text.indexOf("\r\n" + boundary, headersEnd + 4);
            if (next < 0) return null;
            if (headers.contains("name=\"" + name + "\"")) {
                byte[] part = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, part, 0, part.length);
                return part;
            }
            at = next + 2;
        }
        return null;
    }
}
