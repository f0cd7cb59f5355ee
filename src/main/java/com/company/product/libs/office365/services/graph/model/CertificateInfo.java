/*
 * Mutable holder for a named certificate's raw bytes and its password; setters return this so
 * calls can be chained, and the byte array is stored by reference, not copied.
 */
package com.company.product.libs.office365.services.graph.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CertificateInfo {
    private String certificateName;
    private byte[] certificateData;
    private String password;

    public CertificateInfo(String certificateName, byte[] certificateData, String password) {
        this.certificateName = certificateName;
        this.certificateData = certificateData;
        this.password = password;
    }

    public byte[] getCertificateData() {
        return certificateData;
    }

    public CertificateInfo setCertificateData(byte[] certificateData) {
        this.certificateData = certificateData;
        return this;
    }

    /**
     * Each call wraps the current array in a new stream starting at position zero, so the data can
     * be read again; a null array makes the ByteArrayInputStream constructor throw
     * NullPointerException.
     */
    public InputStream getCertificateInputStream(){
        return new ByteArrayInputStream(this.getCertificateData());
    }

    public String getPassword() {
        return password;
    }

    public CertificateInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public CertificateInfo setCertificateName(String certificateName) {
        this.certificateName = certificateName;
        return this;
    }
}
