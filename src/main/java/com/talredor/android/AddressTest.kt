package com.talredor.android

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException
import org.json.JSONObject

/**
 * Checks from the phone that a relay address reaches a Minecraft server.
 *
 * It performs only the first half of a Minecraft ping: open a connection, send a
 * handshake, ask for the status, read the answer. It never logs in and never
 * opens a game session.
 */
object AddressTest {
    sealed class Result {
        data class Online(val version: String, val players: Int, val max: Int, val ms: Int) : Result()
        object NoServer : Result()      // the relay answered, the world did not
        object NotMinecraft : Result()  // something answered, but it is not Minecraft
        object TimedOut : Result()      // nothing answered in time
        object Refused : Result()       // connecting was refused outright
        object NoNetwork : Result()     // this phone cannot find the host
    }

    fun run(host: String, port: Int, timeoutMs: Int = 8000): Result {
        val started = System.nanoTime()
        return try {
            Socket().use { socket ->
                // connect() honours its own timeout; read() does not. soTimeout
                // is what stops a silent server hanging this call forever.
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.tcpNoDelay = true

                val out = DataOutputStream(socket.getOutputStream())
                out.write(handshake(host, port))
                out.write(byteArrayOf(0x01, 0x00)) // status request, empty payload
                out.flush()

                val answer = readStatus(socket.getInputStream())
                    ?: return Result.NoServer
                // Elapsed time covers connect, send and read; 45_000_000 ns gives 45 ms. Returning
                // here still closes the socket through use.
                return parse(answer, ((System.nanoTime() - started) / 1_000_000).toInt())
            }
        } catch (_: UnknownHostException) {
            Result.NoNetwork
        } catch (_: SocketTimeoutException) {
            Result.TimedOut
        } catch (e: ConnectException) {
            // Only a message mentioning refused counts as Refused; other connect failures, or a
            // null message, become TimedOut.
            if (e.message?.contains("refused", ignoreCase = true) == true) Result.Refused
            else Result.TimedOut
        } catch (_: EOFException) {
            // The stream ended before a status answer arrived.
            Result.NoServer
        } catch (_: IOException) {
            Result.NoServer
        }
    }

    // Handshake (id 0x00): protocol version, the address dialled, the port,
    // then 1 to move to the status state.
    fun handshake(host: String, port: Int): ByteArray {
        val body = ByteArrayOutputStream()
        writeVarInt(body, 0x00)
        writeVarInt(body, 767)
        // Kotlin encodes as UTF-8; the prefix counts bytes, not characters.
        val addr = host.toByteArray()
        writeVarInt(body, addr.size)
        body.write(addr)
        // The port goes as two bytes, high first: 25565 becomes 0x63 0xDD.
        body.write(port shr 8 and 0xFF)
        body.write(port and 0xFF)
        writeVarInt(body, 1)

        val packet = ByteArrayOutputStream()
        // The length prefix covers the packet id and every field after it.
        writeVarInt(packet, body.size())
        packet.write(body.toByteArray())
        return packet.toByteArray()
    }

    fun readStatus(input: InputStream): String? {
        val data = DataInputStream(input)
        val length = readVarInt(data)
        if (length <= 0 || length > 1_000_000) return null // too large is not a status packet
        if (readVarInt(data) != 0x00) return null          // not a status response
        val textLength = readVarInt(data)
        // The text sits inside the packet, so it can never be longer than the packet length.
        if (textLength <= 0 || textLength > length) return null
        val bytes = ByteArray(textLength)
        data.readFully(bytes)
        return String(bytes)
    }

    fun parse(json: String, ms: Int): Result =
        try {
            // Text that is not a JSON object lands in NotMinecraft. Missing fields still give
            // Online, with an empty version or zero counts.
            val status = JSONObject(json)
            val players = status.optJSONObject("players")
            Result.Online(
                version = status.optJSONObject("version")?.optString("name").orEmpty(),
                players = players?.optInt("online") ?: 0,
                max = players?.optInt("max") ?: 0,
                ms = ms,
            )
        } catch (_: JSONException) {
            Result.NotMinecraft
        }

    /** A line and whether it means the player is done, or needs to do something. */
    fun explain(r: Result): Pair<String, Boolean> = when (r) {
        is Result.Online -> t(
            "Your address works. Friends can join. ({ms} ms, {players}/{max} players)",
            "ms" to r.ms, "players" to r.players, "max" to r.max,
        ) to true
        Result.NoNetwork -> t("This phone can't find the TalreDor relay. Check your internet, and turn off any VPN, ad-blocker or Private DNS, then test again.") to false
        Result.TimedOut -> t("The test timed out. The connection may be slow, or something on this network is blocking it. Try another network, then test again.") to false
        Result.Refused -> t("The relay refused the connection. Make the server public again, then test again.") to false
        Result.NoServer -> t("The relay answered, but your server didn't. It may still be starting. Wait for Online, then test again.") to false
        Result.NotMinecraft -> t("Something answered, but it didn't look like a Minecraft server. Restart the server and test again.") to false
    }

    fun writeVarInt(out: ByteArrayOutputStream, value: Int) {
        var v = value
        while (true) {
            // Negative values never pass this test; ushr shifts in zeros, so they end after five
            // bytes. Example: 767 writes 0xFF then 0x05.
            if (v and 0x7F.inv() == 0) { out.write(v); return }
            out.write(v and 0x7F or 0x80)
            v = v ushr 7
        }
    }

    fun readVarInt(input: DataInputStream): Int {
        var result = 0
        var shift = 0
        // A varint is at most five bytes. Anything longer is a fault, not a number.
        while (true) {
            val b = input.readUnsignedByte()
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            // The fifth byte is read at shift 28; a continuation bit on that byte throws here.
            if (shift > 28) throw IOException("VarInt too long")
        }
    }
}
