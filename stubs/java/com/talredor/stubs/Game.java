// Stand-in for the Minecraft server (Paper or Fabric), which is not rebuilt here. The web stand-in
// packages this class as the server jar. It reads server.properties, keeps a world folder, prints
// the log lines the app reads, answers the status ping, lets stand-in players (Player) log in, and
// obeys the console commands the app sends.
package com.talredor.stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Game {
  private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
  private final File dir = new File(".").getAbsoluteFile();
  private final Properties props = new Properties();
  private final Map<String, Socket> online = new ConcurrentHashMap<>();
  private final TreeSet<String> whitelist = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  private final TreeSet<String> banned = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
  private final String version;
  private volatile boolean saving = true;
  private File world;

  private Game(String version) { this.version = version; }

  public static void main(String[] args) throws Exception {
    String v = Game.class.getPackage().getImplementationVersion();
    new Game(v == null ? "1.21.4" : v).run();
  }

  static synchronized void log(String msg) {
    System.out.println("[" + LocalTime.now().format(CLOCK) + " INFO]: " + msg);
    System.out.flush();
  }

  private void run() throws Exception {
    log("Starting minecraft server version " + version);
    File propsFile = new File(dir, "server.properties");
    if (propsFile.isFile()) try (FileInputStream in = new FileInputStream(propsFile)) { props.load(in); }
    if (!new File(dir, "eula.txt").isFile() || !Files.readString(new File(dir, "eula.txt").toPath()).contains("eula=true")) {
      log("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
      System.exit(1);
    }
    load("whitelist.json", whitelist);
    load("banned-players.json", banned);
    world = new File(dir, props.getProperty("level-name", "world"));
    log("Preparing level \"" + world.getName() + "\"");
    File levelDat = new File(world, "level.dat");
    if (levelDat.isFile()) {
      try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(levelDat))) { in.readAllBytes(); } catch (IOException e) {
        log("Failed to read level.dat: " + e.getMessage());
        log("Failed to load level \"" + world.getName() + "\"");
        System.exit(1);
      }
    } else {
      save();
    }
    int port = Integer.parseInt(props.getProperty("server-port", "25565").trim());
    ServerSocket server;
    try {
      // Listens on the loopback address only, while the real server binds server-ip from
      // server.properties, or every interface when that is empty.
      server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      log("**** FAILED TO BIND TO PORT!");
      log("The exception was: " + e);
      log("Perhaps a server is already running on that port?");
      System.exit(1);
      return;
    }
    Thread net = new Thread(() -> accept(server), "net");
    net.setDaemon(true);
    net.start();
    // The startup time is fixed here, whereas the real server prints the time it actually took.
    log("Done (0.512s)! For help, type \"help\"");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = console.readLine()) != null) {
      if (command(line.trim())) break;
    }
    log("Stopping the server");
    for (String name : online.keySet()) disconnect(name);
    log("Saving worlds");
    save();
    server.close();
    System.exit(0);
  }

  private void load(String file, TreeSet<String> names) throws IOException {
    File f = new File(dir, file);
    if (!f.isFile()) return;
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(Files.readString(f.toPath()));
    while (m.find()) names.add(m.group(1));
  }

  private void store(String file, TreeSet<String> names) throws IOException {
    StringBuilder b = new StringBuilder("[");
    for (String n : names) {
      if (b.length() > 1) b.append(",");
      b.append("\n  {\"uuid\": \"").append(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes()))
          .append("\", \"name\": \"").append(n).append("\"}");
    }
    Files.writeString(new File(dir, file).toPath(), b.append("\n]\n").toString());
  }

  /** Writes the world: level.dat (gzip, as the real one is) and a region file that grows with play. */
  private synchronized void save() throws IOException {
    new File(world, "region").mkdirs();
    try (GZIPOutputStream out = new GZIPOutputStream(new java.io.FileOutputStream(new File(world, "level.dat")))) {
      out.write(("stand-in level " + world.getName() + " saved " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }
    try (RandomAccessFile r = new RandomAccessFile(new File(world, "region/r.0.0.mca"), "rw")) {
      r.seek(r.length());
      r.write(("chunk " + System.currentTimeMillis() + " players " + online.keySet() + "\n").getBytes(StandardCharsets.UTF_8));
    }
  }

  private void setProperty(String key, String value) throws IOException {
    File f = new File(dir, "server.properties");
    java.util.List<String> lines = f.isFile() ? Files.readAllLines(f.toPath()) : new java.util.ArrayList<>();
    boolean found = false;
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).startsWith(key + "=")) { lines.set(i, key + "=" + value); found = true; }
    }
    if (!found) lines.add(key + "=" + value);
    Files.write(f.toPath(), lines);
    props.setProperty(key, value);
  }

  private boolean whitelistOn() { return "true".equalsIgnoreCase(props.getProperty("white-list", "false").trim()); }

  /** One console command; true for stop. */
  private boolean command(String line) throws IOException {
    String[] w = line.split("\\s+");
    String arg = w.length > 1 ? w[w.length - 1] : "";
    switch (w[0]) {
      case "stop": return true;
      case "say": log("[Server] " + line.substring(3).trim()); break;
      case "list": log("There are " + online.size() + " of a max of " + max() + " players online: " + String.join(", ", online.keySet())); break;
      // Always reports 20.0 for all three spans, unlike Paper, which measures them.
      case "tps": log("TPS from last 1m, 5m, 15m: 20.0, 20.0, 20.0"); break;
      case "save-off": saving = false; log("Automatic saving is now disabled"); break;
      case "save-on": saving = true; log("Automatic saving is now enabled"); break;
      case "save-all":
        log("Saving the game (this may take a moment!)");
        save();
        log("Saved the game");
        break;
      case "kick":
        if (online.containsKey(arg)) { log("Kicked " + arg + ": Kicked by an operator"); disconnect(arg); } else log("No player was found");
        break;
      case "ban":
        if (!name(arg)) { log("That player does not exist"); break; }
        banned.add(arg);
        store("banned-players.json", banned);
        log("Banned " + arg + ": Banned by an operator.");
        if (online.containsKey(arg)) disconnect(arg);
        break;
      case "whitelist": whitelist(w.length > 1 ? w[1] : "", arg); break;
      default: log("Unknown or incomplete command, see below for error");
    }
    return false;
  }

  private void whitelist(String sub, String name) throws IOException {
    switch (sub) {
      case "on":
      case "off":
        boolean on = sub.equals("on");
        if (whitelistOn() == on) { log("Whitelist is already turned " + sub); break; }
        setProperty("white-list", String.valueOf(on));
        log("Whitelist is now turned " + sub);
        break;
      case "add":
        if (!name(name)) log("That player does not exist");
        else if (!whitelist.add(name)) log("Player is already whitelisted");
        else { store("whitelist.json", whitelist); log("Added " + name + " to the whitelist"); }
        break;
      case "remove":
        if (!whitelist.remove(name)) log("Player is not whitelisted");
        else { store("whitelist.json", whitelist); log("Removed " + name + " from the whitelist"); }
        break;
      case "list": log("There are " + whitelist.size() + " whitelisted player(s): " + String.join(", ", whitelist)); break;
      default: log("Unknown or incomplete command, see below for error");
    }
  }

  /** A Java Edition name: what the profile lookup would accept. */
  private static boolean name(String n) { return n.matches("[A-Za-z0-9_]{3,16}"); }

  private int max() { return Integer.parseInt(props.getProperty("max-players", "20").trim()); }

  private void disconnect(String name) {
    Socket s = online.remove(name);
    if (s != null) try { s.close(); } catch (IOException ignored) { }
  }

  private void accept(ServerSocket server) {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "conn");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket s) {
    String joined = null;
    try (s) {
      DataInputStream hs = Mc.readPacket(s.getInputStream());
      Mc.readVarInt(hs); Mc.readVarInt(hs); Mc.readString(hs); hs.readUnsignedShort();
      int next = Mc.readVarInt(hs);
      OutputStream out = s.getOutputStream();
      if (next == 1) {
        Mc.readPacket(s.getInputStream());
        // The protocol number is fixed at 769 whatever version this prints, while the real server
        // reports its own version's protocol.
        String status = "{\"version\":{\"name\":\"" + version + "\",\"protocol\":769},\"players\":{\"max\":" + max()
            + ",\"online\":" + online.size() + "},\"description\":{\"text\":\"" + props.getProperty("motd", "A Minecraft Server").replace("\"", "'") + "\"}}";
        Mc.sendPacket(out, 0, d -> Mc.writeString(d, status));
        return;
      }
      // Ignores online-mode and logs the player straight in. In online mode the real server first
      // sends an encryption request and checks the account with the session service.
      DataInputStream login = Mc.readPacket(s.getInputStream());
      Mc.readVarInt(login);
      String player = Mc.readString(login);
      String refusal = banned.contains(player) ? "You are banned from this server."
          : whitelistOn() && !whitelist.contains(player) ? "You are not white-listed on this server!"
          : online.size() >= max() ? "The server is full!" : null;
      if (refusal != null) {
        log("Disconnecting " + player + " (" + s.getRemoteSocketAddress() + "): " + refusal);
        Mc.sendPacket(out, 0, d -> Mc.writeString(d, "{\"text\":\"" + refusal + "\"}"));
        return;
      }
      online.put(player, s);
      joined = player;
      Mc.sendPacket(out, 2, d -> { d.writeLong(0); d.writeLong(player.hashCode()); Mc.writeString(d, player); Mc.writeVarInt(d, 0); });
      log(player + " joined the game");
      // Saves only on a join, on save-all, at stop and on first start, whereas the real server
      // also saves automatically at intervals while saving is on.
      if (saving) save();
      while (s.getInputStream().read() >= 0) { }
    } catch (IOException ignored) {
    } finally {
      if (joined != null) {
        online.remove(joined, s);
        log(joined + " left the game");
      }
    }
  }
}
