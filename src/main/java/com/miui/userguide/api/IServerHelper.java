/*
 * Provides the server factory and decides whether a certificate, given as raw encoded bytes, is
 * trusted.
 */
package com.miui.userguide.api;

public interface IServerHelper {
    IServerFactory getServerFactory();
    boolean isTrustedCertificate(byte[] receivedCert);
}
