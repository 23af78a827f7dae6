// Stand-in for a friend's Minecraft client: connects to an address, logs in under a name, and stays
// until it leaves or the server drops it.
package com.talredor.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public final class Player implements AutoCloseable {
  private final Socket socket = new Socket();

  /** Logs [name] in at host:port; throws with the server's reason when it refuses. */
  public Player(String host, int port, String name) throws IOException {
    socket.connect(new InetSocketAddress(host, port), 5_000);
    socket.setSoTimeout(120_000);
    Mc.handshake(socket.getOutputStream(), host, port, 2);
    UUID id = UUID.nameUUIDFromBytes(name.getBytes());
    Mc.sendPacket(socket.getOutputStream(), 0, d -> {
      Mc.writeString(d, name);
      d.writeLong(id.getMostSignificantBits());
      d.writeLong(id.getLeastSignificantBits());
    });
    DataInputStream reply = Mc.readPacket(socket.getInputStream());
    if (Mc.readVarInt(reply) == 0) {
      String reason = Mc.readString(reply);
      socket.close();
      throw new IOException(reason);
    }
  }

  public boolean connected() {
    try {
      socket.setSoTimeout(50);
      return socket.getInputStream().read() >= 0;
    } catch (java.net.SocketTimeoutException e) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Override public void close() throws IOException { socket.close(); }
}
