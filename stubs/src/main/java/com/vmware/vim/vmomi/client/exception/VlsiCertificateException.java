package com.vmware.vim.vmomi.client.exception;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the vmomi client's failure on an untrusted server certificate, with the chain seen.
 */
public class VlsiCertificateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final X509Certificate[] _certificateChain;
    private final String _thumbprint;
    private final boolean _isTrusted;

    public VlsiCertificateException(String message, Throwable cause, X509Certificate[] certificateChain,
                                    String thumbprint, boolean isTrusted) {
        super(message, cause);
        _certificateChain = certificateChain;
        _thumbprint = thumbprint;
        _isTrusted = isTrusted;
    }

    public X509Certificate[] getCertificateChain() {
        return _certificateChain;
    }

    public String getThumbprint() {
        return _thumbprint;
    }

    public boolean getIsTrusted() {
        return _isTrusted;
    }
}
