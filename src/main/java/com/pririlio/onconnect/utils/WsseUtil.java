package com.pririlio.onconnect.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the value of an X-WSSE header (WS-Security UsernameToken profile): a fresh random nonce,
 * the creation time in UTC ISO 8601 and PasswordDigest = Base64(SHA-1(nonce + created + secret)),
 * the nonce being sent Base64-encoded.
 */
public class WsseUtil {

    /**
     * SecureRandom is thread-safe, so one generator serves all instances and all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String mUsername;
    private final String mSecret;

    public WsseUtil(String username, String secret) {
        mUsername = username;
        mSecret = secret;
    }

    /**
     * A new header value on each call, e.g. UsernameToken Username="u", PasswordDigest="...",
     * Nonce="...", Created="2024-05-01T10:00:00Z".
     */
    public String getWsseHeader() {
        // 16 fresh random bytes on every call, so two headers made in the same second still
        // differ.
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        // A new formatter on every call because SimpleDateFormat is not thread-safe. The UTC zone
        // makes the 'Z' suffix true.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = iso.format(new Date());

        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-1
            throw new IllegalStateException(e);
        }
        // The server must hash in the same order: nonce, created, secret. The raw nonce bytes are
        // hashed, not their Base64 text.
        sha1.update(nonce);
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(mSecret.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the value on one line, since a line break would end the header.
        String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);

        return "UsernameToken Username=\"" + mUsername + "\", PasswordDigest=\"" + digest
                + "\", Nonce=\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
                + "\", Created=\"" + created + "\"";
    }
}
