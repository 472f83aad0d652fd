/*
 * Wraps an X509Certificate and forwards every accessor to the wrapped instance, so the wrapper
 * reports the same fields, encoding and key. ServerHelper stores these wrappers in its key store
 * in place of the parsed certificates. The verify overloads pass through to the wrapped
 * certificate but catch the two validity exceptions and return normally when either is thrown.
 * Serialization is routed through the wrapped certificate's writeReplace, so the wrapper's own
 * class is not what gets written.
 */
package com.miui.userguide.api;

import android.os.Build;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CertificateDelegate extends X509Certificate {

    /**
     * Never reassigned after construction; every accessor reads through it.
     */
    private final X509Certificate delegate;

    public X509CertificateDelegate(X509Certificate certificate) {
        delegate = certificate;
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        delegate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        delegate.checkValidity(date);
    }

    @Override
    public boolean equals(Object object) {
        // Compares the wrapped certificate against the argument, so by Certificate's
        // encoding-based equality the wrapper equals any certificate with the same encoded bytes.
        return delegate.equals(object);
    }

    @Override
    public int getBasicConstraints() {
        return delegate.getBasicConstraints();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return delegate.getCriticalExtensionOIDs();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return delegate.getEncoded();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return delegate.getExtendedKeyUsage();
    }

    @Override
    public byte[] getExtensionValue(String str) {
        return delegate.getExtensionValue(str);
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return delegate.getIssuerAlternativeNames();
    }

    @Override
    public Principal getIssuerDN() {
        return delegate.getIssuerDN();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return delegate.getIssuerUniqueID();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return delegate.getIssuerX500Principal();
    }

    @Override
    public boolean[] getKeyUsage() {
        return delegate.getKeyUsage();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return delegate.getNonCriticalExtensionOIDs();
    }

    @Override
    public Date getNotAfter() {
        return delegate.getNotAfter();
    }

    @Override
    public Date getNotBefore() {
        return delegate.getNotBefore();
    }

    @Override
    public PublicKey getPublicKey() {
        return delegate.getPublicKey();
    }

    @Override
    public BigInteger getSerialNumber() {
        return delegate.getSerialNumber();
    }

    @Override
    public String getSigAlgName() {
        return delegate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return delegate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return delegate.getSigAlgParams();
    }

    @Override
    public byte[] getSignature() {
        return delegate.getSignature();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return delegate.getSubjectAlternativeNames();
    }

    @Override
    public Principal getSubjectDN() {
        return delegate.getSubjectDN();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return delegate.getSubjectUniqueID();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return delegate.getSubjectX500Principal();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return delegate.getTBSCertificate();
    }

    @Override
    public int getVersion() {
        return delegate.getVersion();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return delegate.hasUnsupportedCriticalExtension();
    }

    @Override
    public int hashCode() {
        // Uses the wrapped certificate's hash, so it stays consistent with equals.
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public void verify(PublicKey publicKey) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            delegate.verify(publicKey);
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            // ignore
        }
    }

    @Override
    public void verify(PublicKey publicKey, String str) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            delegate.verify(publicKey, str);
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            // ignore
        }
    }

    @Override
    public void verify(PublicKey publicKey, Provider provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                delegate.verify(publicKey, provider);
            }
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            // ignore
        }
    }

    @Override
    protected Object writeReplace() throws ObjectStreamException {
        try {
            return Certificate.class.getDeclaredMethod("writeReplace", new Class[0]).invoke(delegate);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new NotSerializableException("java.security.cert.Certificate: " + delegate.getType() + ": " + e.getMessage());
        }
    }
}
