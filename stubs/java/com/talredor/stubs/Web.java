// Stand-in for the web services the app calls, one HTTPS server on this machine that answers by
// host name (names point here through the hosts file in stubs/, TLS through the truststore the
// build makes): Modrinth's API and files over a small catalogue, Paper's and Fabric's download
// APIs serving the game stand-in, the Java runtime and the app's update feed on the app's own
// download hosts, the support feed, and the accounts service (sign-in stand-in, identity backups;
// its membership answer always refuses).
package com.talredor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Web {
  public static final List<String> GAME_VERSIONS = List.of("1.20.4", "1.21.1", "1.21.4");
  private static final String KEYSTORE = "target/stubs/web.p12";
  private static final char[] PASSWORD = "talredor".toCharArray();

  /** Whether the accounts hosts answer; when off they answer 503, as an unreachable service would. */
  public static volatile boolean accountsUp = true;
  /** The release the update feed offers; the app's own build unless a test says otherwise. */
  public static volatile long updateCode = 26;
  /** Serve an APK whose bytes don't match the feed's hash. */
  public static volatile boolean damagedApk;
  /** Serve a support feed the app can't use. */
  public static volatile boolean badSupportFeed;

  private static HttpsServer server;
  private static final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

  /** A catalogue project: what search, versions and downloads are built from. */
  record Project(String id, String title, String type, List<String> loaders, List<String> deps, int kb, String author) {}

  static final List<Project> CATALOGUE = catalogue();

  private static List<Project> catalogue() {
    List<String> plugin = List.of("paper", "spigot", "bukkit");
    List<Project> p = new ArrayList<>(List.of(
        new Project("wKkoqHrH", "Geyser", "plugin", List.of("paper", "spigot", "fabric"), List.of(), 40, "GeyserMC"),
        new Project("bWrNNfkb", "Floodgate", "plugin", List.of("paper", "spigot", "fabric"), List.of(), 20, "GeyserMC"),
        new Project("P7dR8mSH", "Fabric API", "mod", List.of("fabric"), List.of(), 30, "modmuss50"),
        new Project("3IEZ9vol", "AuthMe", "plugin", plugin, List.of(), 25, "AuthMe"),
        new Project("c0reL1b1", "Core Lib", "plugin", plugin, List.of(), 10, "stand-in"),
        new Project("tRaiLmk1", "Trail Markers", "plugin", plugin, List.of("c0reL1b1"), 12, "stand-in"),
        new Project("b1gMaps1", "Big Maps", "plugin", List.of("paper", "fabric"), List.of(), 9_000, "stand-in"),
        new Project("sLeepV01", "Sleep Vote", "mod", List.of("fabric"), List.of(), 8, "stand-in")));
    for (int i = 1; i <= 24; i++) p.add(new Project(String.format("tinyTw%02d", i), "Tiny Tweak " + i, "plugin", plugin, List.of(), 4, "stand-in"));
    return p;
  }

  /** Starts the server once; later calls do nothing. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, PASSWORD); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", Web::handle);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "web"); t.setDaemon(true); return t; }));
    server.start();
  }

  private static void handle(HttpExchange x) throws IOException {
    try {
      String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
      URI u = x.getRequestURI();
      Map<String, String> q = query(u.getRawQuery());
      String path = u.getPath();
      String[] seg = path.substring(1).split("/");
      switch (host) {
        case "api.modrinth.com" -> modrinth(x, seg, q);
        case "cdn.modrinth.com" -> cdn(x, seg);
        case "api.papermc.io" -> paper(x, seg);
        case "meta.fabricmc.net" -> fabric(x, seg);
        case "dl-primary.example", "dl-mirror.example" -> downloads(x, path);
        case "tipjar.example" -> {
          if (badSupportFeed) send(x, 200, "{\"version\":2}"); else sendInTwo(x, support().toString());
        }
        case "accounts.service.example", "accounts.sample-host.example" -> {
          if (!accountsUp) send(x, 503, "{}"); else accounts(x, path, q);
        }
        default -> send(x, 404, "{}");
      }
    } catch (Exception e) {
      send(x, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static void send(HttpExchange x, int code, String json) throws IOException {
    x.getResponseHeaders().set("Content-Type", "application/json");
    send(x, code, json.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int code, byte[] body) throws IOException {
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) x.getResponseBody().write(body);
    x.close();
  }

  /** A body that arrives in two pieces, the second a little later, as over a slow network. */
  private static void sendInTwo(HttpExchange x, String json) throws Exception {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(200, body.length);
    x.getResponseBody().write(body, 0, body.length / 2);
    x.getResponseBody().flush();
    Thread.sleep(300);
    x.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
    x.close();
  }

  static String hex(String algorithm, byte[] b) throws Exception {
    StringBuilder s = new StringBuilder();
    for (byte v : MessageDigest.getInstance(algorithm).digest(b)) s.append(String.format("%02x", v));
    return s.toString();
  }

  // ---- Modrinth ---------------------------------------------------------------------------

  private static Project project(String id) {
    return CATALOGUE.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
  }

  /** A project's jar: a plugin.yml or fabric.mod.json and filler, the same bytes every time. */
  static byte[] addonJar(Project p, String loader) throws IOException {
    String key = "addon/" + p.id + "/" + loader;
    byte[] have = blobs.get(key);
    if (have != null) return have;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(b)) {
      boolean fabric = loader.equals("fabric");
      jar.putNextEntry(new JarEntry(fabric ? "fabric.mod.json" : "plugin.yml"));
      jar.write((fabric ? "{\"id\":\"" + p.id.toLowerCase() + "\",\"name\":\"" + p.title + "\"}" : "name: " + p.title.replace(" ", "") + "\nversion: 1.0\n")
          .getBytes(StandardCharsets.UTF_8));
      jar.putNextEntry(new JarEntry("data.bin"));
      jar.setLevel(0);
      byte[] filler = new byte[p.kb * 1024];
      new Random(p.id.hashCode()).nextBytes(filler);
      jar.write(filler);
    }
    blobs.put(key, b.toByteArray());
    return b.toByteArray();
  }

  private static String fileName(Project p, String loader) {
    return p.title.replace(" ", "") + "-" + loader + "-1.0.jar";
  }

  private static void modrinth(HttpExchange x, String[] seg, Map<String, String> q) throws Exception {
    // Only the project_type, categories and versions facets are read, and any other facet kind
    // matches nothing. The versions facet matches whenever the version is in GAME_VERSIONS,
    // whatever the project.
    if (seg.length == 2 && seg[1].equals("search")) {
      JSONArray facets = new JSONArray(q.getOrDefault("facets", "[]"));
      String words = q.getOrDefault("query", "").trim().toLowerCase();
      List<Project> found = new ArrayList<>();
      for (Project p : CATALOGUE) {
        boolean ok = words.isEmpty() || p.title.toLowerCase().contains(words);
        for (int i = 0; ok && i < facets.length(); i++) {
          JSONArray any = facets.getJSONArray(i);
          boolean one = false;
          for (int j = 0; j < any.length(); j++) {
            String[] f = any.getString(j).split(":", 2);
            one |= switch (f[0]) {
              case "project_type" -> p.type.equals(f[1]);
              case "categories" -> p.loaders.contains(f[1]);
              case "versions" -> GAME_VERSIONS.contains(f[1]);
              default -> false;
            };
          }
          ok = one;
        }
        if (ok) found.add(p);
      }
      // Any index but downloads keeps catalogue order, unlike Modrinth, which ranks by the chosen
      // index.
      if ("downloads".equals(q.get("index"))) found.sort((a, b) -> Integer.compare(downloads(b), downloads(a)));
      int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
      int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
      JSONArray hits = new JSONArray();
      for (Project p : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
        hits.put(new JSONObject().put("project_id", p.id).put("slug", p.title.toLowerCase().replace(' ', '-')).put("title", p.title)
            .put("description", p.title + ", a stand-in " + p.type + ".").put("downloads", downloads(p))
            .put("icon_url", "https://cdn.modrinth.com/icons/" + p.id + ".png").put("author", p.author));
      }
      send(x, 200, new JSONObject().put("hits", hits).put("offset", offset).put("limit", limit).put("total_hits", found.size()).toString());
      return;
    }
    Project p = seg.length >= 3 && seg[1].equals("project") ? project(seg[2]) : null;
    if (p == null) { send(x, 404, "{}"); return; }
    // A project answer carries only id and title, far fewer fields than Modrinth's project
    // response.
    if (seg.length == 3) { send(x, 200, new JSONObject().put("id", p.id).put("title", p.title).toString()); return; }
    // With no loaders given, the list comes back empty, unlike Modrinth, which then lists versions
    // for every loader. Only the first game version given is checked.
    JSONArray loaders = new JSONArray(q.getOrDefault("loaders", "[]"));
    JSONArray games = new JSONArray(q.getOrDefault("game_versions", "[]"));
    JSONArray out = new JSONArray();
    for (int i = 0; i < loaders.length(); i++) {
      String loader = loaders.getString(i);
      if (!p.loaders.contains(loader) || (games.length() > 0 && !GAME_VERSIONS.contains(games.getString(0)))) continue;
      byte[] jar = addonJar(p, loader);
      JSONArray deps = new JSONArray();
      for (String d : p.deps) deps.put(new JSONObject().put("project_id", d).put("dependency_type", "required"));
      out.put(new JSONObject().put("id", p.id + "-" + loader).put("project_id", p.id).put("version_type", "release")
          .put("loaders", new JSONArray(List.of(loader))).put("game_versions", new JSONArray(GAME_VERSIONS)).put("dependencies", deps)
          .put("files", new JSONArray().put(new JSONObject().put("primary", true).put("filename", fileName(p, loader)).put("size", jar.length)
              .put("url", "https://cdn.modrinth.com/data/" + p.id + "/" + loader + "/" + fileName(p, loader))
              .put("hashes", new JSONObject().put("sha512", hex("SHA-512", jar)).put("sha1", hex("SHA-1", jar))))));
    }
    send(x, 200, out.toString());
  }

  private static int downloads(Project p) { return Math.abs(p.id.hashCode() % 100_000) + p.kb; }

  private static void cdn(HttpExchange x, String[] seg) throws Exception {
    if (seg[0].equals("icons")) {
      // An unknown project id still gets a plain icon rather than a 404.
      Project p = project(seg[1].replace(".png", ""));
      BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
      int rgb = p == null ? 0x808080 : (p.id.hashCode() & 0xffffff) | 0x404040;
      for (int y = 0; y < 16; y++) for (int xx = 0; xx < 16; xx++) img.setRGB(xx, y, rgb);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ImageIO.write(img, "png", b);
      send(x, 200, b.toByteArray());
      return;
    }
    // Any four-part path under a known project serves that project's jar for the loader named
    // third, whatever the file name part says.
    Project p = seg.length == 4 ? project(seg[1]) : null;
    if (p == null) { send(x, 404, "{}"); return; }
    send(x, 200, addonJar(p, seg[2]));
  }

  // ---- the game's download APIs -------------------------------------------------------------

  /** The game stand-in as a server jar for [version]: Game and its helpers, with a Main-Class. */
  static byte[] gameJar(String version) throws Exception {
    String key = "game/" + version;
    byte[] have = blobs.get(key);
    if (have != null) return have;
    File dir = new File(Web.class.getClassLoader().getResource("com/talredor/stubs/Game.class").toURI()).getParentFile();
    Manifest m = new Manifest();
    m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Game.class.getName());
    m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(b, m)) {
      File[] classes = dir.listFiles((d, n) -> n.startsWith("Game") || n.startsWith("Mc"));
      Arrays.sort(classes);
      for (File f : classes) {
        jar.putNextEntry(new JarEntry("com/talredor/stubs/" + f.getName()));
        jar.write(Files.readAllBytes(f.toPath()));
      }
    }
    blobs.put(key, b.toByteArray());
    return b.toByteArray();
  }

  private static void paper(HttpExchange x, String[] seg) throws Exception {
    // v2/projects/paper[/versions/{v}/builds[/{b}/downloads/{name}]]
    if (seg.length == 3) { send(x, 200, new JSONObject().put("project_id", "paper").put("versions", new JSONArray(GAME_VERSIONS)).toString()); return; }
    String v = seg.length > 4 ? seg[4] : "";
    if (!GAME_VERSIONS.contains(v)) { send(x, 404, "{}"); return; }
    String name = "paper-" + v + "-100.jar";
    if (seg.length == 6) {
      send(x, 200, new JSONObject().put("builds", new JSONArray().put(new JSONObject().put("build", 100)
          .put("downloads", new JSONObject().put("application", new JSONObject().put("name", name).put("sha256", hex("SHA-256", gameJar(v))))))).toString());
    } else if (seg.length == 9 && seg[8].equals(name)) {
      send(x, 200, gameJar(v));
    } else {
      send(x, 404, "{}");
    }
  }

  private static void fabric(HttpExchange x, String[] seg) throws Exception {
    // v2/versions/game | installer | loader/{v} | loader/{v}/{loader}/{installer}/server/jar
    if (seg[2].equals("game")) {
      JSONArray a = new JSONArray();
      for (int i = GAME_VERSIONS.size() - 1; i >= 0; i--) a.put(new JSONObject().put("version", GAME_VERSIONS.get(i)).put("stable", true));
      a.put(new JSONObject().put("version", "25w01a").put("stable", false));
      send(x, 200, a.toString());
    } else if (seg[2].equals("installer")) {
      send(x, 200, new JSONArray().put(new JSONObject().put("version", "1.0.1").put("stable", true)).toString());
    } else if (seg.length == 4 && GAME_VERSIONS.contains(seg[3])) {
      // Each loader entry carries only a loader object, without the other fields Fabric's meta
      // gives.
      send(x, 200, new JSONArray().put(new JSONObject().put("loader", new JSONObject().put("version", "0.16.9").put("stable", true))).toString());
    } else if (seg.length == 8 && GAME_VERSIONS.contains(seg[3])) {
      send(x, 200, gameJar(seg[3]));
    } else {
      send(x, 404, "[]");
    }
  }

  // ---- the app's own download hosts ---------------------------------------------------------

  /** The phone's Java: bin/java runs this machine's java; lib/libjli.so and release as Files.jreReady checks. */
  static byte[] jreZip() throws IOException {
    byte[] have = blobs.get("jre");
    if (have != null) return have;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      Map<String, String> files = new LinkedHashMap<>();
      files.put("bin/java", "#!/bin/sh\n# Stand-in for the phone's Java runtime: this machine's java.\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n");
      files.put("lib/libjli.so", "stand-in\n");
      files.put("release", "JAVA_VERSION=\"" + System.getProperty("java.version") + "\"\nIMPLEMENTOR=\"stand-in\"\n");
      for (Map.Entry<String, String> f : files.entrySet()) {
        z.putNextEntry(new ZipEntry(f.getKey()));
        z.write(f.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    blobs.put("jre", b.toByteArray());
    return b.toByteArray();
  }

  static byte[] apk(long code) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      ZipEntry e = new ZipEntry("AndroidManifest.xml");
      // A fixed time: the entry's clock time would make the feed's hash and the served file differ.
      e.setTime(0);
      z.putNextEntry(e);
      z.write(("stand-in release " + code).getBytes(StandardCharsets.UTF_8));
    }
    return b.toByteArray();
  }

  private static void downloads(HttpExchange x, String path) throws Exception {
    long code = updateCode;
    switch (path) {
      case "/jre/manifest.json" -> {
        JSONObject m = new JSONObject();
        for (String abi : List.of("arm64-v8a", "armeabi-v7a", "x86_64", "x86")) {
          m.put(abi, new JSONObject().put("url", "https://dl-primary.example/jre/jre.zip").put("sha256", hex("SHA-256", jreZip())));
        }
        send(x, 200, m.toString());
      }
      case "/jre/jre.zip" -> send(x, 200, jreZip());
      case "/dl/android.json" -> send(x, 200, new JSONObject().put("versionCode", code).put("versionName", "1.0." + code)
          .put("url", "/dl/talredor-" + code + ".apk").put("sha256", hex("SHA-256", apk(code))).put("size", apk(code).length)
          .put("notes", "Stand-in release " + code).toString());
      default -> {
        if (path.equals("/dl/talredor-" + code + ".apk")) {
          byte[] a = apk(code);
          if (damagedApk) a[a.length / 2] ^= 1;
          send(x, 200, a);
        } else {
          send(x, 404, "{}");
        }
      }
    }
  }

  private static JSONObject support() throws Exception {
    return new JSONObject().put("version", 1)
        .put("supporter", new JSONObject().put("intro", "Keep the relay running.")
            .put("tiers", new JSONArray().put(new JSONObject().put("name", "Coffee").put("inr", 99).put("perks", new JSONArray().put("A thank-you in the app")))
                .put(new JSONObject().put("name", "Patron").put("inr", 499).put("perks", new JSONArray().put("Supporter badge").put("Longer names")))))
        .put("hosts", new JSONObject().put("intro", "When your phone isn't enough:").put("items", new JSONArray()
            .put(new JSONObject().put("id", "bighost").put("name", "Big Host").put("url", "https://bighost.example/minecraft").put("blurb", "Servers in the cloud"))));
  }

  // ---- accounts -----------------------------------------------------------------------------

  private static final Map<String, String> codes = new ConcurrentHashMap<>();
  private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  private static final Map<String, JSONObject> identities = new ConcurrentHashMap<>();

  private static String random() {
    byte[] b = new byte[24];
    new java.security.SecureRandom().nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  /** What the accounts service says of a session: never a member, as a licence server's answer would be. */
  private static JSONObject summary(String session) throws Exception {
    JSONObject s = new JSONObject().put("serverNow", System.currentTimeMillis()).put("member", false).put("reason", "not_in_server")
        .put("discordName", sessions.get(session).getString("name"));
    JSONObject id = identities.get(session);
    s.put("identityBackup", id == null ? JSONObject.NULL : new JSONObject().put("vpId", id.getString("vpId")).put("updatedAt", id.getLong("updatedAt")));
    return s;
  }

  private static void accounts(HttpExchange x, String path, Map<String, String> q) throws Exception {
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String auth = x.getRequestHeaders().getFirst("Authorization");
    String session = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    boolean known = session != null && sessions.containsKey(session);
    String method = x.getRequestMethod();
    switch (path) {
      case "/api/auth/discord/start" -> {
        // The sign-in stand-in: a code bound to the PKCE challenge, handed back to the loopback port.
        String code = random();
        codes.put(code, q.getOrDefault("challenge", ""));
        x.getResponseHeaders().set("Location", "http://127.0.0.1:" + q.get("port") + "/?code=" + code);
        send(x, 302, new byte[0]);
      }
      // Grace for installs from before the gate has ended, as the service would say.
      case "/api/app/config" -> send(x, 200, new JSONObject().put("serverNow", System.currentTimeMillis()).put("graceUntil", System.currentTimeMillis() - 86_400_000L)
          .put("inviteUrl", "https://discord.gg/talredor-example").toString());
      case "/api/app/exchange" -> {
        JSONObject in = new JSONObject(body);
        String challenge = codes.remove(in.optString("code"));
        String expect = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(in.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
        if (challenge == null || !challenge.equals(expect)) { send(x, 400, "{\"error\":\"bad_code\"}"); return; }
        String s = random();
        sessions.put(s, new JSONObject().put("name", "Friend").put("device", in.optString("deviceToken")));
        send(x, 200, summary(s).put("session", s).toString());
      }
      case "/api/app/status" -> { if (known) send(x, 200, summary(session).toString()); else send(x, 401, "{}"); }
      case "/api/app/signout" -> { if (session != null) sessions.remove(session); send(x, 204, new byte[0]); }
      case "/api/app/identity" -> {
        if (!known) { send(x, 401, "{}"); return; }
        switch (method) {
          case "PUT" -> {
            JSONObject in = new JSONObject(body);
            identities.put(session, new JSONObject().put("vpId", in.getString("vpId")).put("blob", in.getJSONObject("blob")).put("updatedAt", System.currentTimeMillis()));
            send(x, 200, "{}");
          }
          case "GET" -> { JSONObject id = identities.get(session); if (id == null) send(x, 404, "{}"); else send(x, 200, id.toString()); }
          case "DELETE" -> send(x, identities.remove(session) == null ? 404 : 204, new byte[0]);
          default -> send(x, 405, "{}");
        }
      }
      default -> send(x, 404, "{}");
    }
  }

}
