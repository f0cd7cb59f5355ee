/*
 * Holds an access-token pair and an expiry value. The setters return this, so they chain as new
 * SharePointTokenInfo().setAccessToken(p).setExpiryDate(e). SharePointOnlineService reads only the
 * pair and rejects it if the pair or either side is null.
 */
package com.company.product.libs.office365.services.sharepointOnline.model;

import org.apache.commons.lang3.tuple.Pair;

public class SharePointTokenInfo {
    private Pair<String, String> accessToken;
    private Long expiryDate;

    public Pair<String, String> getAccessToken() {
        return accessToken;
    }

    public SharePointTokenInfo setAccessToken(Pair<String, String> accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public SharePointTokenInfo setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
        return this;
    }
}
