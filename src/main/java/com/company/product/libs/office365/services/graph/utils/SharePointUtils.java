/*
 * Parses SharePoint site ids, hostnames and drive web URLs, and classifies Graph sites and
 * SharePointOnlineServiceException errors. Site ids are split on commas, and the first field is
 * taken as the hostname. Hostnames are cut at the common suffix to get the tenant prefix. The
 * exception checks match only SharePointOnlineServiceException, by message substring or HTTP
 * status code.
 */
package com.company.product.libs.office365.services.graph.utils;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.models.Site;

import java.util.Objects;

public class SharePointUtils {

    private static final String PERSONAL_SITE_SUFFIX = "-my.sharepoint.com";

    private static final String COMMON_SITE_SUFFIX = ".sharepoint.com";

    /**
     * A null id gives null; otherwise "example.sharepoint.com,<g1>,<g2>" gives the hostname
     * "example.sharepoint.com" and then "example".
     */
    public static String extractDomainFromSharePointSiteId(String siteId) {
        return Objects.nonNull(siteId) ? getSharepointComPrefix(getSharePointHostname(siteId)) : null;
    }

    /**
     * Keeps the first two comma fields. An id without a comma throws
     * ArrayIndexOutOfBoundsException, and a null id throws NullPointerException.
     */
    public static String extractSiteCollectionIdFromSiteId(String siteId) {
        // siteId: example.sharepoint.com,<siteCollectionGuid>,<webGuid>
        // siteCollectionId: example.sharepoint.com,<siteCollectionGuid>
        String[] parts = siteId.split(",");
        return parts[0] + "," + parts[1];
    }

    private static String getSharePointHostname(String siteId) {
        // siteId: example.sharepoint.com,<siteCollectionGuid>,<webGuid>
        // ==> hostname: example.sharepoint.com
        return siteId.split(",")[0];
    }

    /**
     * A hostname without ".sharepoint.com" comes back unchanged, because split then yields a
     * single element holding the whole string.
     */
    public static String getSharepointComPrefix(String hostname) {
        // hostname: example-my.sharepoint.com or example.sharepoint.com

        // set ignorePersonalSuffix to strip the personal site suffix as well
        boolean ignorePersonalSuffix = false;
        if (ignorePersonalSuffix
                && hostname.contains(PERSONAL_SITE_SUFFIX)) {
            // ==> return : example
            return hostname.split(PERSONAL_SITE_SUFFIX)[0];
        }

        // ==> return : example (example-my for a personal site hostname)
        return hostname.split(COMMON_SITE_SUFFIX)[0];
    }

    /**
     * The URL must contain "//", "/personal/" and a later "/Documents"; if one is missing, indexOf
     * gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String extractPersonalSitePath(String driveWebUrl) {
        // webUrl of default drive: https://contoso-my.sharepoint.com/personal/tom_contoso_onmicrosoft_com/Documents
        // ==> contoso-my.sharepoint.com
        String domainName = driveWebUrl.substring(driveWebUrl.indexOf("//") + 2, driveWebUrl.indexOf("/personal/"));

        // ==> /personal/tom_contoso_onmicrosoft_com
        String path = driveWebUrl.substring(driveWebUrl.indexOf("/personal/"), driveWebUrl.lastIndexOf("/Documents"));

        // ==> contoso-my.sharepoint.com:/personal/tom_contoso_onmicrosoft_com
        return domainName + ":" + path;
    }

    /**
     * Tests the site's web URL, not its id, for the personal suffix; a null web URL throws
     * NullPointerException.
     */
    public static boolean isPersonalSite(Site site) {

        return site.getWebUrl().contains(PERSONAL_SITE_SUFFIX);
    }

    /**
     * Valid means the first comma field of the site id ends with ".sharepoint.com", so
     * "example.sharepoint.com,<g1>,<g2>" is valid.
     */
    public static boolean isValidSite(Site site) {
        String hostname = getSharePointHostname(site.getId());
        return hostname != null && hostname.endsWith(COMMON_SITE_SUFFIX);
    }

    /**
     * Matches the "InvalidAuthenticationToken" message that SharePointOnlineService throws when a
     * password login fails. Its certificate-mode message "InvalidCertificateAuthenticationToken"
     * does not contain that text, so it is not matched.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof SharePointOnlineServiceException && t.getMessage().contains("InvalidAuthenticationToken");
    }

    public static boolean isAccessDeniedException(Throwable t) {
        // Either the message text or a 403 status is enough.
        return t instanceof SharePointOnlineServiceException && (t.getMessage().contains("Authorization_RequestDenied") || ((SharePointOnlineServiceException) t).getStatusCode() == 403);
    }

    public static boolean isNotFoundException(Throwable t) {
        return t instanceof SharePointOnlineServiceException && ((SharePointOnlineServiceException) t).getStatusCode() == 404;
    }

    public static boolean isNoFreeSpaceException(Throwable t) {
        return t instanceof SharePointOnlineServiceException && t.getMessage().contains("This site has exceeded its maximum file storage limit");
    }
}
