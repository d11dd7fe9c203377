// Stand-in for the servers the app calls by name (README.md, "The stand-in servers"): the
// app's backend, Baidu's token, OCR and image services, Tencent's OCR, AMap's reverse geocoding,
// the update server and the licence server. A hosts file points the names at this machine; http
// is served on 127.0.0.1:80 and https on 127.0.0.1:443 with the key in the JVM's trust store.
// Run alone: java -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=... stubserver.StubServer
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    /** free recognitions per user, recognition kind and day */
    public static final int FREE_PER_DAY = 3;

    private static StubServer instance;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> usage = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private JsonObject releases;
    private HttpServer http;
    private HttpsServer https;
    private int orders = 0;

    static class User {
        String password;
        String nickName;
        String sex = "男";
        String token;
        String keyName;
        String keyValue;
    }

    public static void main(String[] args) throws Exception {
        start();
        log("serving http on 127.0.0.1:80 and https on 127.0.0.1:443");
    }

    /** Starts the servers once a class loader; later calls return the running one. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            StubServer server = new StubServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    private void listen() throws Exception {
        releases = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs", "releases.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    // ---- what tests may do, as the services' owners would ----

    /** Marks an account as having paid, as the billing service would after a real payment. */
    public synchronized void markPaid(String userId) {
        paid.add(userId);
    }

    /** The verification code last sent to a phone (the SMS goes to the log). */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public synchronized boolean userExists(String userId) {
        return users.containsKey(userId);
    }

    public synchronized String keyOf(String userId) {
        User user = users.get(userId);
        return user == null ? null : user.keyName;
    }

    /** Replaces the update server's releases (the data file's form). */
    public synchronized void setReleases(String json) {
        releases = JsonParser.parseString(json).getAsJsonObject();
    }

    private static void log(String text) {
        System.out.println("[stub server] " + text);
    }

    // ---- dispatch ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        Object answer;
        try {
            answer = route(host, path, parseForm(query), body, exchange);
        } catch (RuntimeException e) {
            log("error on " + host + path + ": " + e);
            answer = null;
        }
        byte[] bytes = answer == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String host, String path, Map<String, String> query, byte[] body, HttpExchange exchange) {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (host) {
            case "backend.example":
                if (path.equals("/api/account") || path.equals("/api/recognition")) {
                    JsonObject request = JsonParser.parseString(text).getAsJsonObject();
                    return backend(request.get("Mode").getAsString(),
                            JsonParser.parseString(request.get("Param").getAsString()).getAsJsonObject());
                }
                return null;
            case "update.example":
                if (path.startsWith("/api/update/")) {
                    return update(path.substring("/api/update/".length()).split("/")[0]);
                }
                return null;
            case "licence.example":
                // no licence is issued for any device here: every check is refused
                return path.equals("/api/verify") ? object("status", "licence_invalid") : null;
            case "restapi.amap.com":
                return path.equals("/v3/geocode/regeo") ? regeo(query) : null;
            case "aip.baidubce.com":
                return baidu(path, query, parseForm(text));
            case "ocr.tencentcloudapi.com":
                return tencent(exchange, text);
            default:
                return null;
        }
    }

    // ---- the app's backend: accounts, free quota and billing ----

    private synchronized JsonObject backend(String mode, JsonObject p) {
        String userId = str(p, p.has("UserId") ? "UserId" : "Phone");
        User user = users.get(userId);
        String password = p.has("Passwd") ? str(p, "Passwd") : str(p, "OldPasswd");
        boolean carriesPassword = p.has("Passwd") || p.has("OldPasswd");
        if (!mode.equals("ExistsUser") && !mode.equals("VerificationCode") && !mode.equals("Register")
                && !mode.equals("ResetPasswd")) {
            if (user == null) {
                return result(false, "用户不存在", "");
            }
            if (carriesPassword && !user.password.equals(password)) {
                return result(false, "密码错误", "");
            }
        }
        switch (mode) {
            case "ExistsUser":
                return result(user != null, user != null ? "用户已存在" : "用户不存在", "");
            case "VerificationCode": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(userId, code);
                log("SMS to " + userId + ": verification code " + code);
                return result(true, "验证码已发送", "");
            }
            case "Register": {
                if (user != null) {
                    return result(false, "此手机号已经被注册", "");
                }
                if (!checkCode(userId, str(p, "Code"))) {
                    return result(false, "验证码错误", "");
                }
                user = new User();
                user.password = password;
                user.nickName = userId;
                user.token = UUID.randomUUID().toString();
                users.put(userId, user);
                return result(true, "注册成功", user.token);
            }
            case "Check": {
                JsonObject data = new JsonObject();
                data.addProperty("Token", user.token);
                data.addProperty("NickName", user.nickName);
                data.addProperty("Amount", "0.00");
                data.addProperty("UserMode", 1);
                data.addProperty("Sex", user.sex);
                return result(true, "登录成功", data.toString());
            }
            case "ResetPasswd":
                if (user == null) {
                    return result(false, "用户不存在", "");
                }
                if (!checkCode(userId, str(p, "Code"))) {
                    return result(false, "验证码错误", "");
                }
                user.password = str(p, "NewPasswd");
                return result(true, "密码已重置", "");
            case "AlterPasswd":
                user.password = str(p, "NewPasswd");
                return result(true, "密码已修改", "");
            case "AlterUserInfo":
                user.nickName = str(p, "NickName");
                user.sex = str(p, "Sex");
                return result(true, "资料已修改", "");
            case "Amount": {
                JsonObject data = new JsonObject();
                data.addProperty("Amount", "0.00");
                data.addProperty("FreeOrdinaryTxt", "每种识别每天免费" + FREE_PER_DAY + "次");
                return result(true, "", data.toString());
            }
            case "SaveBaiDuKey":
                user.keyName = str(p, "KeyName");
                user.keyValue = str(p, "KeyValue");
                return result(true, "保存成功", "");
            case "ReadBaiDuKey": {
                if (user.keyName == null) {
                    return result(false, "没有保存秘钥", "");
                }
                JsonObject data = new JsonObject();
                data.addProperty("KeyName", user.keyName);
                data.addProperty("KeyValue", user.keyValue);
                return result(true, "", data.toString());
            }
            case "Verification": {
                String key = userId + "|" + str(p, "OcrMode") + "|" + LocalDate.now();
                int used = usage.getOrDefault(key, 0);
                if (used < FREE_PER_DAY) {
                    usage.put(key, used + 1);
                    return result(true, "", "");
                }
                orders++;
                return result(false, "今天的免费次数用完了，继续识别每次收费0.1元", "ORDER" + orders);
            }
            case "Payment":
                // billing: nothing is paid unless the account was marked paid
                if (paid.contains(userId)) {
                    return result(true, "支付成功", "");
                }
                return result(false, "支付失败，账户余额不足", "");
            default:
                return result(false, "未知的请求", "");
        }
    }

    private boolean checkCode(String phone, String code) {
        return code != null && code.equals(codes.get(phone));
    }

    private static JsonObject result(boolean state, String msg, String data) {
        JsonObject json = new JsonObject();
        json.addProperty("State", state);
        json.addProperty("Msg", msg);
        json.addProperty("Data", data);
        return json;
    }

    // ---- update server ----

    private synchronized JsonObject update(String productKey) {
        JsonObject newest = null;
        JsonArray list = releases.has(productKey) ? releases.getAsJsonArray(productKey) : new JsonArray();
        for (JsonElement release : list) {
            if (newest == null || release.getAsJsonObject().get("versionCode").getAsInt()
                    > newest.get("versionCode").getAsInt()) {
                newest = release.getAsJsonObject();
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("info", newest);
        return answer;
    }

    // ---- AMap reverse geocoding: no map data here, so only the country is known ----

    private JsonObject regeo(Map<String, String> query) {
        JsonObject answer = object("status", "1");
        // Any key is accepted as long as one is given; AMap refuses an unknown key with
        // INVALID_USER_KEY, infocode 10001.
        if (!query.containsKey("key") || !query.containsKey("location")) {
            answer.addProperty("status", "0");
            answer.addProperty("info", "INVALID_PARAMS");
            answer.addProperty("infocode", "20000");
            return answer;
        }
        answer.addProperty("info", "OK");
        answer.addProperty("infocode", "10000");
        // One point only, as longitude,latitude: in AMap's batch form, points joined by |, e.g.
        // 116.4,39.9|117,40, parseDouble fails on 39.9|117 and the request gets a 404.
        String[] location = query.get("location").split(",");
        double longitude = Double.parseDouble(location[0]);
        double latitude = Double.parseDouble(location[1]);
        // e.g. 116.4,39.9 lies in this box and gets country 中国 with every finer field an empty
        // array, where AMap fills in province, city, district, street and POIs.
        if (longitude < 73 || longitude > 135 || latitude < 18 || latitude > 54) {
            answer.add("regeocode", new JsonArray());
            return answer;
        }
        JsonObject component = object("country", "中国");
        for (String unknown : new String[] {"province", "city", "district", "township"}) {
            component.add(unknown, new JsonArray());
        }
        JsonObject streetNumber = new JsonObject();
        for (String unknown : new String[] {"street", "number", "direction", "distance"}) {
            streetNumber.add(unknown, new JsonArray());
        }
        component.add("streetNumber", streetNumber);
        JsonObject none = new JsonObject();
        none.add("name", new JsonArray());
        none.add("type", new JsonArray());
        component.add("neighborhood", none);
        component.add("building", none);
        JsonObject regeocode = object("formatted_address", "中国");
        regeocode.add("addressComponent", component);
        regeocode.add("pois", new JsonArray());
        answer.add("regeocode", regeocode);
        return answer;
    }

    // ---- Baidu: sign-in, OCR through tesseract, image services from the picture's colours ----

    private JsonObject baidu(String path, Map<String, String> query, Map<String, String> form) {
        if (path.equals("/oauth/2.0/token")) {
            Map<String, String> params = query.containsKey("client_id") ? query : form;
            String id = params.getOrDefault("client_id", "");
            String secret = params.getOrDefault("client_secret", "");
            // Any id and secret made of letters and digits pass, e.g. client_id comabc with secret
            // sdk; Baidu gives this invalid_client answer for a client id it has not registered.
            if (!"client_credentials".equals(params.get("grant_type"))
                    || !id.matches("[0-9a-zA-Z]+") || !secret.matches("[0-9a-zA-Z]+")) {
                JsonObject error = object("error", "invalid_client");
                error.addProperty("error_description", "unknown client id");
                return error;
            }
            // Only access_token and expires_in are sent; Baidu's token answer also carries
            // refresh_token, scope and session fields.
            JsonObject token = object("access_token", "24." + UUID.randomUUID().toString().replace("-", ""));
            token.addProperty("expires_in", 2592000);
            return token;
        }
        // Any token but an empty one or the text null is accepted; Baidu gives this same error 110
        // also for tokens it did not issue or that have expired.
        if (query.getOrDefault("access_token", "").isEmpty() || query.get("access_token").equals("null")) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", 110);
            error.addProperty("error_msg", "Access token invalid or no longer valid");
            return error;
        }
        // Only the image field is read; a request naming its picture by url decodes to no bytes
        // here, while Baidu fetches that url.
        byte[] image = Base64.getMimeDecoder().decode(form.getOrDefault("image", ""));
        JsonObject answer = new JsonObject();
        answer.addProperty("log_id", Math.abs(random.nextLong()));
        // general_basic and accurate_basic give the same tesseract reading here, where Baidu runs
        // a more precise model for accurate_basic.
        if (path.equals("/rest/2.0/ocr/v1/general_basic") || path.equals("/rest/2.0/ocr/v1/accurate_basic")) {
            JsonArray words = new JsonArray();
            // Any language_type other than ENG is read as Chinese with English, where Baidu also
            // serves other languages such as JAP or KOR.
            String language = "ENG".equals(form.get("language_type")) ? "eng" : "chi_sim+eng";
            for (Line line : tesseract(image, language)) {
                words.add(object("words", line.text));
            }
            answer.add("words_result", words);
            answer.addProperty("words_result_num", words.size());
            if ("true".equals(form.get("detect_direction"))) {
                // Falls back to 0 when tesseract reports no rotation, so -1, Baidu's value for an
                // undetected direction, never appears.
                answer.addProperty("direction", direction(image));
            }
            return answer;
        }
        // Recognition is replaced by colour counting: each image service names the picture's three
        // commonest colours plus a kind word, e.g. a mostly red, then white photo sent to dish
        // gives 红色菜 then 白色菜, scored 1, 0.5 and 0.333 by order alone; Baidu names what it
        // recognises, scored by its model.
        List<String> colours = colours(image);
        JsonArray result = new JsonArray();
        if (path.equals("/rest/2.0/starface/v2/recognize")) {
            JsonArray stars = new JsonArray();
            for (String colour : colours) {
                stars.add(object("name", colour + "人物"));
            }
            result.add(new JsonObject());
            result.get(0).getAsJsonObject().add("stars", stars);
        } else if (path.startsWith("/rest/2.0/image-classify/")) {
            String kind = path.substring(path.lastIndexOf('/') + 1);
            for (String colour : colours) {
                JsonObject entry = object(kind.equals("general") ? "keyword" : "name", colour + kindName(kind));
                entry.addProperty("score", 1.0 / (result.size() + 1));
                result.add(entry);
            }
        } else {
            return null;
        }
        answer.add("result", result);
        answer.addProperty("result_num", result.size());
        return answer;
    }

    private static String kindName(String kind) {
        switch (kind) {
            case "dish": return "菜";
            case "car": return "汽车";
            case "logo": return "标志";
            case "animal": return "动物";
            case "plant": return "植物";
            default: return "物体";
        }
    }

    /** The picture's three most common colours, most common first. */
    private static List<String> colours(byte[] image) {
        String[] names = {"红色", "橙色", "黄色", "绿色", "青色", "蓝色", "紫色", "白色", "灰色", "黑色"};
        int[] counts = new int[names.length];
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            for (int y = 0; picture != null && y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int rgb = picture.getRGB(x, y);
                    float[] hsb = java.awt.Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
                    int index;
                    if (hsb[2] < 0.2f) {
                        index = 9;
                    } else if (hsb[1] < 0.15f) {
                        index = hsb[2] > 0.8f ? 7 : 8;
                    } else {
                        float h = hsb[0] * 360;
                        index = h < 15 || h >= 330 ? 0 : h < 45 ? 1 : h < 70 ? 2 : h < 160 ? 3 : h < 200 ? 4 : h < 260 ? 5 : 6;
                    }
                    counts[index]++;
                }
            }
        } catch (IOException e) {
            log("image not readable: " + e);
        }
        // An unreadable picture still gets names: all counts stay 0 and ties go to the lowest
        // index, giving 红色, 橙色, 黄色, where Baidu answers with an image error.
        List<String> top = new ArrayList<>();
        boolean[] taken = new boolean[names.length];
        for (int n = 0; n < 3; n++) {
            int best = -1;
            for (int i = 0; i < names.length; i++) {
                if (!taken[i] && (best == -1 || counts[i] > counts[best])) {
                    best = i;
                }
            }
            taken[best] = true;
            top.add(names[best]);
        }
        return top;
    }

    // ---- Tencent GeneralBasicOCR through tesseract ----

    private JsonObject tencent(HttpExchange exchange, String text) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String action = exchange.getRequestHeaders().getFirst("X-TC-Action");
        String timestamp = exchange.getRequestHeaders().getFirst("X-TC-Timestamp");
        JsonObject response = object("RequestId", UUID.randomUUID().toString());
        JsonObject answer = new JsonObject();
        answer.add("Response", response);
        // the signing secret stays hidden, so only the header's form is checked
        if (authorization == null || timestamp == null || !timestamp.matches("\\d+")
                || exchange.getRequestHeaders().getFirst("X-TC-Version") == null
                || !authorization.matches("TC3-HMAC-SHA256 Credential=[^/ ]+/\\d{4}-\\d{2}-\\d{2}/ocr/tc3_request, "
                + "SignedHeaders=content-type;host, Signature=[0-9a-f]{64}")) {
            // The check above also ignores the timestamp's age, which Tencent refuses past five
            // minutes with AuthFailure.SignatureExpire, and accepts no SignedHeaders list but
            // content-type;host, though Tencent lets a caller sign more headers.
            JsonObject error = object("Code", "AuthFailure.SignatureFailure");
            error.addProperty("Message", "The provided credentials could not be validated.");
            response.add("Error", error);
            return answer;
        }
        // InvalidAction comes without the Message that Tencent's error answers carry.
        if (!"GeneralBasicOCR".equals(action)) {
            response.add("Error", object("Code", "InvalidAction"));
            return answer;
        }
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        // Only ImageBase64 is read; a request giving ImageUrl, which Tencent also accepts, throws
        // here and the handler answers 404.
        byte[] image = Base64.getMimeDecoder().decode(request.get("ImageBase64").getAsString());
        JsonArray detections = new JsonArray();
        for (Line line : tesseract(image, "chi_sim+eng")) {
            JsonObject detection = object("DetectedText", line.text);
            detection.addProperty("Confidence", line.confidence);
            JsonArray polygon = new JsonArray();
            // Polygon holds the tesseract line box's corners clockwise from top-left, e.g. left
            // 10, top 20, width 100, height 30 gives (10,20), (110,20), (110,50), (10,50);
            // Tencent's follows tilted text and numbers each paragraph in AdvancedInfo, while
            // every line here is paragraph 1.
            int[][] corners = {{line.left, line.top}, {line.left + line.width, line.top},
                    {line.left + line.width, line.top + line.height}, {line.left, line.top + line.height}};
            for (int[] corner : corners) {
                JsonObject point = new JsonObject();
                point.addProperty("X", corner[0]);
                point.addProperty("Y", corner[1]);
                polygon.add(point);
            }
            detection.add("Polygon", polygon);
            detection.addProperty("AdvancedInfo", "{\"Parag\":{\"ParagNo\":1}}");
            detections.add(detection);
        }
        response.add("TextDetections", detections);
        // Always zh, whatever was read; Tencent reports the language it detected.
        response.addProperty("Language", "zh");
        return answer;
    }

    static class Line {
        String text = "";
        int left, top, width, height, confidence;
    }

    /** What Debian's tesseract prints for the picture, given the options after its input and output. */
    private static String tesseract(byte[] image, String... options) {
        File file = null;
        try {
            file = File.createTempFile("stub-ocr", ".img");
            Files.write(file.toPath(), image);
            List<String> command = new ArrayList<>(List.of("tesseract", file.getPath(), "-"));
            command.addAll(List.of(options));
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException | InterruptedException e) {
            log("tesseract failed: " + e);
            return "";
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** Baidu's direction, the text's turn counter-clockwise in quarters, from tesseract's orientation detection. */
    private static int direction(byte[] image) {
        // tesseract skips pages of fewer than 50 characters by default; a photo often holds a few words
        String osd = tesseract(image, "--psm", "0", "-c", "min_characters_to_try=5");
        Matcher rotate = Pattern.compile("Rotate: (\\d+)").matcher(osd);
        return rotate.find() ? Integer.parseInt(rotate.group(1)) / 90 % 4 : 0;
    }

    /** Lines that Debian's tesseract reads in the picture, with their boxes. */
    private static List<Line> tesseract(byte[] image, String language) {
        Map<String, Line> lines = new LinkedHashMap<>();
        String tsv = tesseract(image, "-l", language, "--psm", "6", "tsv");
        for (String row : tsv.split("\n")) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !cols[0].matches("\\d+")) {
                continue;
            }
            String id = cols[2] + "." + cols[3] + "." + cols[4];
            if (cols[0].equals("4")) {
                Line line = new Line();
                line.left = Integer.parseInt(cols[6]);
                line.top = Integer.parseInt(cols[7]);
                line.width = Integer.parseInt(cols[8]);
                line.height = Integer.parseInt(cols[9]);
                lines.put(id, line);
            } else if (cols[0].equals("5") && lines.containsKey(id) && !cols[11].trim().isEmpty()) {
                Line line = lines.get(id);
                boolean cjk = !line.text.isEmpty() && isCjk(line.text.charAt(line.text.length() - 1))
                        && isCjk(cols[11].charAt(0));
                line.text += line.text.isEmpty() || cjk ? cols[11].trim() : " " + cols[11].trim();
                line.confidence = Math.max(line.confidence, (int) Double.parseDouble(cols[10]));
            }
        }
        List<Line> read = new ArrayList<>();
        for (Line line : lines.values()) {
            if (!line.text.isEmpty()) {
                read.add(line);
            }
        }
        return read;
    }

    private static boolean isCjk(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    // ---- helpers ----

    private static JsonObject object(String name, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(name, value);
        return json;
    }

    private static String str(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
