// Stand-in for the relay: one public session. It listens on a port of this machine under the
// relay's host name (resolved through the hosts file), forwards each connection to the game, asks
// to wake a sleeping game when someone connects, and keeps the claimed names, one token each. Its
// operator can send an announcement to the open sessions (announce).
package com.talredor.stubs;

import com.talredor.go.mobile.Listener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Relay {
  public static final String HOST = "play.relayhost.example";
  /** Claimed names and the token that holds each. */
  static final Map<String, String> names = new ConcurrentHashMap<>();
  /** The open sessions, which the operator's announcements reach. */
  private static final List<Relay> sessions = new CopyOnWriteArrayList<>();

  private final String token;
  private final Listener sink;
  private final ServerSocket server;
  private final List<Socket> open = new CopyOnWriteArrayList<>();
  volatile boolean asleep;
  private volatile String name = "";

  Relay(String token, int gamePort, String name, String region, Listener sink) {
    this.token = token;
    this.sink = sink;
    try {
      server = new ServerSocket(0, 50, InetAddress.getByName(HOST));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    sessions.add(this);
    thread(() -> {
      emit("status", "Connected to the relay", 0, "", "", 0);
      emit("region", region == null || region.isEmpty() ? "local" : region, 0, "", HOST, 0);
      emit("port", "", server.getLocalPort(), "", "", 0);
      emit("wakeable", "", 1, "", "", 0);
      emit("ping", "", 0, "", "", ping());
      if (name != null && !name.isEmpty()) claim(name);
      accept(gamePort);
    });
  }

  private static void thread(Runnable r) {
    Thread t = new Thread(r, "relay");
    t.setDaemon(true);
    t.start();
  }

  private void emit(String kind, String text, long port, String name, String address, long pingMs) {
    sink.onEvent(kind, text, port, name, address, pingMs);
  }

  private long ping() {
    long t0 = System.nanoTime();
    try (Socket s = new Socket(server.getInetAddress(), server.getLocalPort())) {
      return Math.max(1, (System.nanoTime() - t0) / 1_000_000);
    } catch (IOException e) {
      return 0;
    }
  }

  synchronized void claim(String wanted) {
    if (!wanted.matches("[a-z0-9-]{3,20}")) {
      emit("name_error", "Names are 3 to 20 letters, digits or dashes.", 0, wanted, "", 0);
      return;
    }
    String holder = names.putIfAbsent(wanted, token);
    if (holder != null && !holder.equals(token)) {
      emit("name_error", "That name is taken.", 0, wanted, "", 0);
      return;
    }
    if (!name.isEmpty() && !name.equals(wanted)) names.remove(name, token);
    name = wanted;
    emit("name", "", 0, wanted, wanted + ".relayhost.example", 0);
  }

  synchronized void release() {
    if (!name.isEmpty()) names.remove(name, token);
    name = "";
  }

  void reconnect() {
    emit("status", "Reconnected", 0, "", "", 0);
    emit("port", "", server.getLocalPort(), "", "", 0);
    emit("wakeable", "", 1, "", "", 0);
  }

  /** The relay's operator announces [text] to every open session, happening in [seconds] (0: no set time). */
  public static void announce(String text, long seconds) {
    for (Relay r : sessions) r.emit("notice", text, seconds, "", "", 0);
  }

  void stop() {
    sessions.remove(this);
    try { server.close(); } catch (IOException ignored) { }
    for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
  }

  private void accept(int gamePort) {
    while (!server.isClosed()) {
      Socket friend;
      try {
        friend = server.accept();
      } catch (IOException e) {
        return;
      }
      open.add(friend);
      thread(() -> forward(friend, gamePort));
    }
  }

  /** Someone connected: wake the game if it sleeps, wait for it, then pass bytes both ways. */
  private void forward(Socket friend, int gamePort) {
    if (asleep) emit("wake", "", 0, "", "", 0);
    long until = System.currentTimeMillis() + 120_000;
    Socket game = null;
    while (game == null && System.currentTimeMillis() < until && !friend.isClosed()) {
      try {
        game = new Socket(InetAddress.getLoopbackAddress(), gamePort);
      } catch (IOException e) {
        try { Thread.sleep(500); } catch (InterruptedException i) { return; }
      }
    }
    if (game == null) { try { friend.close(); } catch (IOException ignored) { } return; }
    Socket g = game;
    open.add(g);
    thread(() -> pipe(friend, g));
    pipe(g, friend);
  }

  private static void pipe(Socket from, Socket to) {
    byte[] buf = new byte[16 * 1024];
    try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
      int n;
      while ((n = in.read(buf)) >= 0) { out.write(buf, 0, n); out.flush(); }
    } catch (IOException ignored) {
    } finally {
      try { to.close(); } catch (IOException ignored) { }
      try { from.close(); } catch (IOException ignored) { }
    }
  }
}
