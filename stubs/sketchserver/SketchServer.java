// Stand-in for the sketch server (https://render.service.example), which can't be had here. A program of its own,
// not compiled into the app (pom.xml leaves stubs/sketchserver out). Start it from the project's root after a build:
//   java stubs/sketchserver/SketchServer.java target/sketch-certs/hosts target/sketch-certs/server.p12 changeit
// It listens on port 443 of the address that the hosts file gives render.service.example.
// - POST /sketch/<token>, multipart field "image": answers an SVG of the outlines of the photo's dark regions
//   (on a grid of at most 120 columns) with the header X-Scale (photo pixels per SVG unit); a photo without dark
//   regions gets a plain-text 422, a request without an image a plain-text 400.
// - GET /styles/<name>.png and /styles/<name>_thumb.png: a background style, a plain placeholder (one colour).
package sketchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SketchServer {
    static final String HOST = "render.service.example";

    public static void main(String[] args) throws Exception {
        String address = Files.readAllLines(Paths.get(args[0])).stream().map(l -> l.trim().split("\\s+"))
                .filter(f -> f.length > 1 && f[1].equals(HOST)).map(f -> f[0]).findFirst().orElseThrow();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sketch/", SketchServer::sketch);
        server.createContext("/styles/", SketchServer::style);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("ready " + address + ":443");
    }

    static void sketch(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"image\"");
        int boundary = type.indexOf("boundary=");
        BufferedImage photo = null;
        if (part >= 0 && boundary >= 0) {
            int start = text.indexOf("\r\n\r\n", part) + 4;
            int end = text.indexOf("\r\n--" + type.substring(boundary + 9).replace("\"", ""), start);
            if (start >= 4 && end > start) photo = ImageIO.read(new ByteArrayInputStream(body, start, end - start));
        }
        if (photo == null) {
            send(exchange, 400, "text/plain", "No image in the request".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        int w = photo.getWidth(), h = photo.getHeight(), cols = Math.min(120, w);
        double cell = w / (double) cols;
        int rows = Math.max(1, (int) Math.round(h / cell));
        double[][] sum = new double[rows][cols];
        int[][] count = new int[rows][cols];
        double mean = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = photo.getRGB(x, y);
                double lum = 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                int r = Math.min(rows - 1, (int) (y / cell)), c = Math.min(cols - 1, (int) (x / cell));
                sum[r][c] += lum;
                count[r][c]++;
                mean += lum / ((double) w * h);
            }
        }
        boolean[][] dark = new boolean[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) dark[r][c] = count[r][c] > 0 && sum[r][c] / count[r][c] < mean - 16;
        }
        // the outlines: runs of grid edges between a dark and a light cell, horizontal then vertical
        StringBuilder path = new StringBuilder();
        for (int y = 1; y < rows; y++) {
            for (int c = 0, run = 0; c <= cols; c++) {
                boolean edge = c < cols && dark[y][c] != dark[y - 1][c];
                if (edge) run++;
                else if (run > 0) {
                    path.append('M').append(c - run).append(' ').append(y).append('h').append(run);
                    run = 0;
                }
            }
        }
        for (int x = 1; x < cols; x++) {
            for (int r = 0, run = 0; r <= rows; r++) {
                boolean edge = r < rows && dark[r][x] != dark[r][x - 1];
                if (edge) run++;
                else if (run > 0) {
                    path.append('M').append(x).append(' ').append(r - run).append('v').append(run);
                    run = 0;
                }
            }
        }
        if (path.length() == 0) {
            send(exchange, 422, "text/plain", "No outlines found in the photo".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + cols + "\" height=\"" + rows
                + "\" viewBox=\"0 0 " + cols + " " + rows + "\"><path fill=\"none\" stroke=\"#000000\""
                + " stroke-width=\"0.2\" stroke-linecap=\"round\" d=\"" + path + "\"/></svg>";
        send(exchange, 200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8), String.valueOf((float) cell));
    }

    static void style(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/styles/".length());
        if (!name.endsWith(".png")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        boolean thumb = name.endsWith("_thumb.png");
        String style = name.substring(0, name.length() - (thumb ? 10 : 4));
        int size = thumb ? 96 : 720;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((style.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray(), null);
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body, String scale) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (scale != null) exchange.getResponseHeaders().set("X-Scale", scale);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
