package com.vmware.vim.vmomi.core.exception;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the vmomi refusal of a server certificate chain, with what was checked.
 */
public class CertificateValidationException extends CertificateException {
    private static final long serialVersionUID = 1L;

    private final X509Certificate[] _certificateChain;
    private final String _thumbprint;
    private final boolean _isTrusted;

    public CertificateValidationException(String message, X509Certificate[] certificateChain,
                                          String thumbprint, boolean isTrusted) {
        super(message);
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
