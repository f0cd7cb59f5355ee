/*
 * Bundles a tenant id, a client id and either a client secret or a certificate, where
 * isUseCertificate reports true exactly when a certificate is set. The id and secret setters
 * return void while setCertificate returns this, so only the certificate setter can be chained.
 */
package com.company.product.libs.office365.services.graph.model;

/**
 * Class represents the information required for authenticating a client
 */
public class ExchangeGraphHostInfo {

    private String tenantId;
    private String clientId;
    private String clientSecret;
    private CertificateInfo certificate;

    public ExchangeGraphHostInfo() {
    }

    public ExchangeGraphHostInfo(String tenantId, String clientId, String clientSecret, CertificateInfo certificate) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public CertificateInfo getCertificate() {
        return certificate;
    }

    public ExchangeGraphHostInfo setCertificate(CertificateInfo certificate) {
        this.certificate = certificate;
        return this;
    }

    /**
     * Decided only by whether a certificate is present; a secret may also be set and does not
     * affect the result.
     */
    public boolean isUseCertificate() {
        return certificate != null;
    }

    @Override
    public String toString() {
        // Prints the certificate's name but not its bytes or password, and prints the secret as a
        // fixed mask when present or <null string> when absent, so the output never shows the
        // secret's value or length.
        return "ExchangeHostInfo{" + "\n" +
                ","+"\n"+
                " tenantId='" + tenantId + '\'' + ","+"\n"+
                " clientId='" + clientId + '\'' + ","+"\n"+
                " certificate Name='" + (certificate != null ? certificate.getCertificateName() : "<null string>") + '\'' + ","+"\n"+
                " clientSecret='" + (clientSecret != null ? "[*********]" : "<null string>") + '\'' + '}';
    }
}
