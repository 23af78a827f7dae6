// Stand-in support: the few pieces of Minecraft's network protocol that the game stand-in (Game),
// the stand-in player (Player) and the relay stand-in's status ping (ShadowMobile) speak:
// VarInt-framed packets, the handshake, the status exchange and the login start.
package com.talredor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Mc {
  private Mc() {}

  static int readVarInt(InputStream in) throws IOException {
    int value = 0;
    for (int shift = 0; shift < 35; shift += 7) {
      int b = in.read();
      if (b < 0) throw new EOFException();
      value |= (b & 0x7f) << shift;
      if ((b & 0x80) == 0) return value;
    }
    throw new IOException("VarInt too long");
  }

  static void writeVarInt(OutputStream out, int value) throws IOException {
    while ((value & ~0x7f) != 0) {
      out.write((value & 0x7f) | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  /**
   * Unlike the game, which caps each string's length, any length the VarInt gives is read here.
   */
  static String readString(DataInputStream in) throws IOException {
    byte[] b = new byte[readVarInt(in)];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  static void writeString(OutputStream out, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    writeVarInt(out, b.length);
    out.write(b);
  }

  /** One packet's body (id and fields), or EOF. */
  static DataInputStream readPacket(InputStream in) throws IOException {
    byte[] b = new byte[readVarInt(in)];
    new DataInputStream(in).readFully(b);
    return new DataInputStream(new java.io.ByteArrayInputStream(b));
  }

  interface Body { void write(DataOutputStream out) throws IOException; }

  /**
   * Frames are always uncompressed and unencrypted, although the game can switch to compressed
   * framing during login.
   */
  static void sendPacket(OutputStream out, int id, Body body) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    writeVarInt(d, id);
    body.write(d);
    ByteArrayOutputStream framed = new ByteArrayOutputStream();
    writeVarInt(framed, b.size());
    b.writeTo(framed);
    out.write(framed.toByteArray());
    out.flush();
  }

  public static void handshake(OutputStream out, String host, int port, int next) throws IOException {
    sendPacket(out, 0, d -> { writeVarInt(d, 769); writeString(d, host); d.writeShort(port); writeVarInt(d, next); });
  }
}
