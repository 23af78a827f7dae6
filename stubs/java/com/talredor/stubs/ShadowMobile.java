// Stand-in for the native relay library's package functions (com.talredor.go.mobile.Mobile), as a
// Robolectric shadow: start() opens a public port on this machine that forwards to the game, and
// reports what happens to the listener the way the app reads it; pingLocal() does a real status
// ping of the local game; tokens are random with a checksum.
package com.talredor.stubs;

import com.talredor.go.mobile.Host;
import com.talredor.go.mobile.Listener;
import com.talredor.go.mobile.Mobile;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = Mobile.class, isInAndroidSdk = false)
public class ShadowMobile {
  /** The game port the relay forwards to and pingLocal asks. */
  static final int GAME_PORT = 25565;

  @Implementation
  protected static void _init() {}

  @Implementation
  protected static Host start(String serviceType, String instance, long port, long ttl, String name, String meta, Listener sink) {
    Host host = new Host();
    ShadowHost shadow = Shadow.extract(host);
    shadow.session = new Relay(instance, (int) port, name, meta, sink);
    return host;
  }

  @Implementation
  protected static String newToken() throws Exception {
    byte[] b = new byte[36];
    new SecureRandom().nextBytes(b);
    System.arraycopy(check(b), 0, b, 32, 4);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  @Implementation
  protected static boolean validToken(String tok) {
    try {
      byte[] b = Base64.getUrlDecoder().decode(tok);
      return b.length == 36 && Arrays.equals(Arrays.copyOfRange(b, 32, 36), Arrays.copyOf(check(b), 4));
    } catch (Exception e) {
      return false;
    }
  }

  private static byte[] check(byte[] b) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(b, 32));
  }

  /** The game's status JSON, as a status ping reads it. */
  static JSONObject status(String host, int port, int timeoutMs) throws Exception {
    try (java.net.Socket s = new java.net.Socket()) {
      s.connect(new java.net.InetSocketAddress(host, port), timeoutMs);
      s.setSoTimeout(timeoutMs);
      Mc.handshake(s.getOutputStream(), host, port, 1);
      Mc.sendPacket(s.getOutputStream(), 0, d -> {});
      java.io.DataInputStream p = Mc.readPacket(s.getInputStream());
      if (Mc.readVarInt(p) != 0) throw new java.io.IOException("not a status reply");
      return new JSONObject(Mc.readString(p));
    }
  }

  @Implementation
  protected static String pingLocal(long budgetMs) {
    try {
      JSONObject s = status("127.0.0.1", GAME_PORT, (int) Math.min(budgetMs, 5_000));
      return new JSONObject()
          .put("version", s.getJSONObject("version").optString("name"))
          .put("players", s.getJSONObject("players").optInt("online"))
          .put("max", s.getJSONObject("players").optInt("max"))
          .put("motd", s.optJSONObject("description") == null ? "" : s.getJSONObject("description").optString("text"))
          .toString();
    } catch (Exception e) {
      return "";
    }
  }
}
