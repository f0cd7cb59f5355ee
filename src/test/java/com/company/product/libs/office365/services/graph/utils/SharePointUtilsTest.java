/*
 * Checks static helpers of SharePointUtils and ExchangeUtils without any server. It covers reading
 * composite site ids and personal-site URLs, classifying SharePointOnlineServiceException by
 * status or message text, deciding from a User's assigned SKUs whether licence counting is
 * skipped, and hiding credentials in ExchangeGraphHostInfo.toString. Each test builds its own
 * objects and shares only SITE_ID, so the tests can run in any order.
 */
package com.company.product.libs.office365.services.graph.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.microsoft.graph.models.AssignedLicense;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.User;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SharePointUtilsTest {

    /**
     * A composite id of the form host,collection id,web id. The assertions below expect the domain
     * to be the host's first label and the collection id to be the first two comma-separated
     * parts.
     */
    private static final String SITE_ID = "contoso-my.sharepoint.com,1b2c3d4e-0000-0000-0000-000000000001,1b2c3d4e-0000-0000-0000-000000000002";

    @Test
    void readsDomainCollectionAndPersonalPathFromIdsAndUrls() {
        assertEquals("contoso-my", SharePointUtils.extractDomainFromSharePointSiteId(SITE_ID));
        assertEquals("contoso-my.sharepoint.com,1b2c3d4e-0000-0000-0000-000000000001", SharePointUtils.extractSiteCollectionIdFromSiteId(SITE_ID));
        // The personal path is the host, then ':/', then the two segments after it; the trailing
        // library folder is dropped. Graph's sites/{host}:/{path} lookup takes this form.
        assertEquals("contoso-my.sharepoint.com:/personal/tom_contoso_com",
            SharePointUtils.extractPersonalSitePath("https://contoso-my.sharepoint.com/personal/tom_contoso_com/Documents"));
        Site site = new Site();
        site.setId(SITE_ID);
        site.setWebUrl("https://contoso-my.sharepoint.com/personal/tom_contoso_com");
        assertTrue(SharePointUtils.isPersonalSite(site));
        assertTrue(SharePointUtils.isValidSite(site));
        // A host outside sharepoint.com makes the site invalid, although the id still has three
        // comma-separated parts.
        site.setId("contoso.example.com,1,2");
        assertFalse(SharePointUtils.isValidSite(site));
    }

    @Test
    void exceptionChecksReadTheStatusKeptThroughWrapping() {
        // The outer exception wraps one built with status 403. getStatusCode on the wrapper must
        // return the inner status, and the classifiers read it from there.
        SharePointOnlineServiceException denied = new SharePointOnlineServiceException(
            new SharePointOnlineServiceException("Access denied.", 403));
        assertEquals(403, denied.getStatusCode());
        assertTrue(SharePointUtils.isAccessDeniedException(denied));
        assertFalse(SharePointUtils.isNotFoundException(denied));
        assertTrue(SharePointUtils.isNotFoundException(new SharePointOnlineServiceException(new SharePointOnlineServiceException("Not Found", 404))));
        assertTrue(new SharePointOnlineServiceException("Unauthorized", 401).getMessage().startsWith("Unauthorized"));
        assertTrue(new SharePointOnlineServiceException("Unauthorized", 401).getMessage().contains("401"));
        // With no status given, the Graph error code in the message is enough to classify the
        // exception.
        assertTrue(SharePointUtils.isAccessDeniedException(new SharePointOnlineServiceException("Authorization_RequestDenied")));
        assertTrue(SharePointUtils.isNotAuthorizedException(new SharePointOnlineServiceException("InvalidAuthenticationToken")));
        assertTrue(SharePointUtils.isNoFreeSpaceException(new SharePointOnlineServiceException(
            "This site has exceeded its maximum file storage limit.", 500)));
        // The same text in a plain RuntimeException is not classified, so the checks depend on the
        // exception type as well as on its message.
        assertFalse(SharePointUtils.isAccessDeniedException(new RuntimeException("Authorization_RequestDenied")));
    }

    @Test
    void studentOnlyLicencesAreNotCounted() {
        User user = new User();
        // A user with no assigned licences is counted.
        assertFalse(ExchangeUtils.shouldIgnoreLicenseCounting(user));
        AssignedLicense student = new AssignedLicense();
        student.setSkuId(UUID.fromString("314c4481-f395-4525-be8b-2ec4bb1e9d91"));
        user.setAssignedLicenses(List.of(student));
        assertTrue(ExchangeUtils.shouldIgnoreLicenseCounting(user));
        AssignedLicense business = new AssignedLicense();
        business.setSkuId(UUID.fromString("c7df2760-2c81-4ef7-b578-5b5392b571df"));
        // Adding one more SKU beside the first makes the user counted again, so the first SKU
        // leads to ignoring only while it is the user's sole licence here.
        user.setAssignedLicenses(List.of(student, business));
        assertFalse(ExchangeUtils.shouldIgnoreLicenseCounting(user));
    }

    @Test
    void hostInfoMasksTheSecret() {
        String text = new ExchangeGraphHostInfo("tenant", "client", "s3cret", new CertificateInfo("app.p12", new byte[0], "pw")).toString();
        assertFalse(text.contains("s3cret"));
        // The closing quote after pw narrows the check to a quoted field value; a bare "pw" could
        // match inside other text of the string.
        assertFalse(text.contains("pw'"));
        assertTrue(text.contains("[*********]") && text.contains("app.p12"));
    }
}
