/*
 * Plays the watch's side of the link in tests. syncWrite handles the key-exchange frame, then
 * decrypts each later frame, hands the plain request to handle, and encrypts and MACs the reply.
 * handle rebuilds ES10 commands from STORE DATA blocks, records each one in commands and replies
 * with what the test put in answers under that command's tag. The keys set by the first frame are
 * used by every later call, so the key exchange must come first.
 */
package com.bravonor.lpa;

import com.bravonor.kotlinextension.HexExtensionKt;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test-side stand-in for the watch's eUICC behind the watch link: the watch's end of SecureChannel's
 * session (key agreement, AES-CBC and HMAC-MD5), and the ISD-R taking STORE DATA blocks. Each whole ES10
 * command is answered by what the test put under its first tag (response hex with status word).
 */
public class FakeEuicc implements DataTransmitter {
    /**
     * Maps a tag, as tagOf computes it, to a function that gets the whole command and returns
     * response hex including its status word.
     */
    final Map<Integer, Function<byte[], String>> answers = new HashMap<>();
    final List<byte[]> commands = new ArrayList<>();
    /**
     * Collects STORE DATA payloads until the last block arrives, and is emptied after each whole
     * command.
     */
    private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
    /**
     * The fixed first byte of every reply frame.
     */
    private final byte keyState = 5;
    private byte[] clientKey;
    private byte[] serverKey;

    public void answer(int tag, String responseHex) {
        // Replaces any earlier answer for the tag, so a test can override the defaults set in
        // setUp.
        answers.put(tag, command -> responseHex);
    }

    /** The ES10 commands received with the tag, in order. */
    List<byte[]> received(int tag) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] command : commands) {
            if (tagOf(command) == tag) {
                list.add(command);
            }
        }
        return list;
    }

    @Override
    public synchronized byte[] syncWrite(byte[] data) {
        try {
            byte[] body = Arrays.copyOf(data, data.length - 4); // 4 random bytes end each frame
            // A first byte of 0 marks the key exchange, and the next 16 bytes are the client's
            // random value.
            if (body[0] == 0) {
                byte[] clientRandom = Arrays.copyOfRange(body, 1, 17);
                byte[] serverChallenge = new byte[16];
                new SecureRandom().nextBytes(serverChallenge);
                // Each direction's key mixes halves of the two values. The client key is client
                // random bytes 0–7 plus challenge bytes 8–15; the server key is challenge bytes
                // 0–7 plus client random bytes 8–15.
                clientKey = concat(Arrays.copyOf(clientRandom, 8), Arrays.copyOfRange(serverChallenge, 8, 16));
                serverKey = concat(Arrays.copyOf(serverChallenge, 8), Arrays.copyOfRange(clientRandom, 8, 16));
                // The challenge goes back encrypted under the client random itself: 16 bytes,
                // padded to 32, then a 16-byte HMAC-MD5 and 4 zero bytes.
                byte[] encrypted = aes(Cipher.ENCRYPT_MODE, clientRandom, serverChallenge);
                return concat(new byte[]{keyState}, encrypted, mac(clientRandom, encrypted), new byte[4]);
            }
            // After the leading byte, everything except the last 16 bytes is ciphertext; those 16
            // MAC bytes are cut off without being checked.
            byte[] encrypted = Arrays.copyOfRange(body, 1, body.length - 16);
            byte[] reply = handle(aes(Cipher.DECRYPT_MODE, clientKey, encrypted));
            byte[] replyEncrypted = aes(Cipher.ENCRYPT_MODE, serverKey, reply);
            return concat(new byte[]{keyState}, replyEncrypted, mac(serverKey, replyEncrypted), new byte[4]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** [0]+AID opens the channel (status 0), [1] closes it, [3] reads the IMEI, [2]+APDU goes to the card. */
    private byte[] handle(byte[] request) {
        switch (request[0]) {
            case 0:
                return new byte[]{0, 0};
            case 3:
                return concat(new byte[]{3}, HexExtensionKt.nibbleSwap(HexExtensionKt.hexStringToBytes("861234567890123F")));
            case 2:
                byte[] apdu = Arrays.copyOfRange(request, 1, request.length);
                if (apdu.length > 5) {
                    // The data starts after the 5-byte APDU header, and its length is the Lc byte
                    // at offset 4, read unsigned.
                    blocks.write(apdu, 5, apdu[4] & 0xFF);
                }
                String response = "9000";
                if ((apdu[2] & 0xFF) == 0x91) { // last STORE DATA block
                    byte[] command = blocks.toByteArray();
                    blocks.reset();
                    commands.add(command);
                    // A tag with no answer gets a bare 6A88 with no 9000.
                    response = answers.getOrDefault(tagOf(command), c -> "6A88").apply(command);
                }
                return concat(new byte[]{2}, HexExtensionKt.hexStringToBytes(response));
            default:
                return new byte[]{request[0]};
        }
    }

    private static int tagOf(byte[] command) {
        int tag = command[0] & 0xFF;
        // When the low five bits of the first byte are all set, a second byte belongs to the tag:
        // BF 2D gives 0xBF2D, while 5A, 86 or A0 stay single bytes.
        return (tag & 0x1F) == 0x1F ? (tag << 8) | (command[1] & 0xFF) : tag;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Both ends use a zero IV and PKCS5 padding; the AES key size follows the 16-byte keys.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] mac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
