/*
 * Pairs a list of Graph sites with a map from String keys to SharePointOnlineService instances,
 * storing both without copying or null checks.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

public class GetSharePointsResponse {
    /**
     * Unlike the map, this field is not final, though no method here reassigns it.
     */
    private List<Site> sites;
    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;

    public GetSharePointsResponse(Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap, List<Site> sites) {
        this.domainSharePointOnlineServiceMap = domainSharePointOnlineServiceMap;
        this.sites = sites;
    }

    public List<Site> getSites() {
        return sites;
    }

    public Map<String, SharePointOnlineService> getDomainSharePointOnlineServiceMap() {
        return domainSharePointOnlineServiceMap;
    }
}
