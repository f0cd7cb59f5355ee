/*
 * Gets app-only access tokens through the client credentials flow and hands them to the Graph
 * client through Kiota's AccessTokenProvider. An MSAL4J ConfidentialClientApplication is built
 * once in the constructor for one tenant and reused for every request. If building it fails, it
 * stays null and every token request gives null. A failed token request is printed and also gives
 * null, so callers must check for null rather than catch an exception.
 */
package com.microsoft.graph.auth.confidentialClient;

import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IClientCredential;
import com.microsoft.kiota.authentication.AccessTokenProvider;
import com.microsoft.kiota.authentication.AllowedHostsValidator;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * App-only token source for the client credentials flow, built on MSAL4J. Tokens are kept in the
 * application's own cache until they expire; every failure gives null instead of an exception.
 */
public class ClientCredentialProvider implements AccessTokenProvider {

    /**
     * The tenant id is filled in, giving that tenant's authority URL on login.microsoftonline.com.
     */
    private static final String AUTHORITY = "https://login.microsoftonline.com/%s/";

    private final List<String> scopes;
    private final ConfidentialClientApplication application;

    /**
     * With a certificate, the credential is its PKCS12 data and password, and the secret is not
     * used. nationalCloud null stands for the public cloud, the only one served.
     */
    public ClientCredentialProvider(String clientId, List<String> scopes, String clientSecret, CertificateInfo certificate,
                                    String tenantId, String nationalCloud) {
        this.scopes = scopes;
        ConfidentialClientApplication app = null;
        try {
            // When both are given, the certificate is used and the secret is ignored.
            IClientCredential credential = certificate != null
                ? ClientCredentialFactory.createFromCertificate(certificate.getCertificateInputStream(), certificate.getPassword())
                : ClientCredentialFactory.createFromSecret(clientSecret);
            app = ConfidentialClientApplication.builder(clientId, credential)
                .authority(String.format(AUTHORITY, tenantId))
                .build();
        } catch (Throwable t) {
            // The error is printed, not rethrown, so application stays null.
            t.printStackTrace();
        }
        this.application = app;
    }

    /**
     * The cached token while it is valid, else a new one; null when none can be had.
     */
    public String getAccessToken() {
        return acquireToken(false);
    }

    /**
     * A new token, past the cache; null on failure.
     */
    public String reloadAccessToken() {
        return acquireToken(true);
    }

    private String acquireToken(boolean skipCache) {
        if (application == null) {
            return null;
        }
        try {
            // The scopes are copied into a new set, so duplicates collapse; skipCache true forces
            // a fresh token from the service.
            ClientCredentialParameters parameters = ClientCredentialParameters.builder(new HashSet<>(scopes))
                .skipCache(skipCache)
                .build();
            // get() blocks until MSAL's future completes; a failure surfaces as an exception and
            // is caught below.
            return application.acquireToken(parameters).get().accessToken();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    @Override
    public String getAuthorizationToken(URI uri, Map<String, Object> additionalAuthenticationContext) {
        // The URI and context are ignored: every request gets the same app token.
        return getAccessToken();
    }

    @Override
    public AllowedHostsValidator getAllowedHostsValidator() {
        return new AllowedHostsValidator();
    }
}
