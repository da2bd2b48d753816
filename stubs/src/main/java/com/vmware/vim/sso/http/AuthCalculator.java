package com.vmware.vim.sso.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Stand-in for the SSO over REST request signer: signs method, request URI, host, port, the payload's
 * SHA-256 digest and a timestamp with the holder-of-key private key (SHA256withRSA), and cuts
 * {@code base64(token XML) "." timestamp millis "." base64(signature)} into header chunks.
 */
public class AuthCalculator {
    static final String ALGORITHM = "SHA256withRSA";

    private final int _maxChunkSize;

    AuthCalculator(int maxChunkSize) {
        _maxChunkSize = maxChunkSize;
    }

    /** @return the header chunks, in order */
    public String[] computeToken(Request request, PrivateKey key, String tokenXml) throws IOException {
        long timestamp = System.currentTimeMillis();
        String all;
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(key);
            signature.update(signedContent(request, timestamp));
            all = Base64.getEncoder().encodeToString(tokenXml.getBytes(StandardCharsets.UTF_8)) + "." + timestamp
                    + "." + Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot sign the request", e);
        }
        String[] chunks = new String[(all.length() + _maxChunkSize - 1) / _maxChunkSize];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = all.substring(i * _maxChunkSize, Math.min(all.length(), (i + 1) * _maxChunkSize));
        }
        return chunks;
    }

    /** @return the bytes a request signature covers */
    static byte[] signedContent(Request request, long timestamp) throws IOException, GeneralSecurityException {
        byte[] digest;
        try (InputStream payload = request.payload()) {
            digest = MessageDigest.getInstance("SHA-256").digest(payload.readAllBytes());
        }
        return String.join("\n", request.method().name(), request.requestURI(), request.hostName(),
                String.valueOf(request.port()), Base64.getEncoder().encodeToString(digest), String.valueOf(timestamp))
                .getBytes(StandardCharsets.UTF_8);
    }
}
