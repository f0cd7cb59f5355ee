/*
 * Exercises SharePointOnlineService construction and its site queries against the shared StandIn.
 * It covers password sign-in through SharePointOnlineHelper.login, app-only sign-in by
 * certificate, refused sign-ins, role-assignment reads, member collection and site collection
 * admin grants. SharePointOnlineHelperTest also reads these constants. Several tests change server
 * state (admin grants, expired sessions, a changed password) and depend on the order of calls
 * within the test. The password change is undone in a finally block so that later sign-ins still
 * work.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.model.SharePointTokenInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandIn;

class SharePointOnlineServiceTest {

  static final String TENANT = "7a1b2c3d-0000-4000-8000-00000000c0de";
  static final String APP = "5f3c1a2b-0000-4000-8000-0000000a9901";
  static final String ADMIN = "megan@contoso.onmicrosoft.com";
  static final String ADMIN_PASSWORD = "Megan-Admin-Pass-1";
  static final String PROJECTS = "https://contoso.sharepoint.com/sites/projects";
  static final String MARKETING = "0b000000-0000-4000-8000-000000000001";
  /**
   * Client-secret credentials with no certificate; the services below pass it alongside a user's
   * password.
   */
  static final ExchangeGraphHostInfo BY_SECRET = new ExchangeGraphHostInfo(TENANT, APP, "sample-app-secret", null);

  static StandIn standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    standIn = StandIn.shared();
  }

  /**
   * Builds certificate credentials with no client secret, reading the keystore from a path
   * relative to the working directory. The tenant is a parameter so that a wrong tenant can be
   * tried.
   */
  static ExchangeGraphHostInfo byCertificate(String tenant) throws Exception {
    return new ExchangeGraphHostInfo(tenant, APP, null,
        new CertificateInfo("stand-in.p12", Files.readAllBytes(Path.of("stubs/stand-in.p12")), StandIn.KEYSTORE_PASSWORD));
  }

  @Test
  void signsInByPasswordOrByCertificate() throws Exception {
    // The third argument is the SharePoint host prefix, here the personal-site host. The token is
    // a cookie pair, and the expiry is in epoch milliseconds.
    SharePointTokenInfo tokenInfo = new SharePointOnlineHelper().login(ADMIN, ADMIN_PASSWORD, "contoso-my");
    assertTrue(tokenInfo.getAccessToken().getKey().startsWith("rtFa="));
    assertTrue(tokenInfo.getAccessToken().getValue().startsWith("FedAuth="));
    assertTrue(tokenInfo.getExpiryDate() > System.currentTimeMillis());

    // The constructor signs in at once, so building a service without an exception is the check
    // itself. With a null user and password, the certificate is used instead.
    new SharePointOnlineService(ADMIN, ADMIN_PASSWORD, "contoso", null, BY_SECRET);
    new SharePointOnlineService(null, null, "contoso", null, byCertificate(TENANT));
  }

  @Test
  void failedSignIns() throws Exception {
    SharePointOnlineServiceException mfa = assertThrows(SharePointOnlineServiceException.class,
        () -> new SharePointOnlineService("miriam@contoso.onmicrosoft.com", "Miriam-Pass-1", "contoso", null, BY_SECRET));
    // The MFA refusal is the cause, wrapped by the exception the constructor throws.
    assertEquals("EnabledMfaError", mfa.getCause().getMessage());
    // A wrong password makes login return null rather than throw; the service constructor turns
    // that null into InvalidAuthenticationToken.
    assertNull(new SharePointOnlineHelper().login(ADMIN, "wrong", "contoso"));
    assertEquals("InvalidAuthenticationToken", assertThrows(SharePointOnlineServiceException.class,
        () -> new SharePointOnlineService(ADMIN, "wrong", "contoso", null, BY_SECRET)).getMessage());
    // A certificate that is valid for the app but presented for another tenant fails with its own
    // message.
    assertEquals("InvalidCertificateAuthenticationToken", assertThrows(SharePointOnlineServiceException.class,
        () -> new SharePointOnlineService(null, null, "contoso", null, byCertificate("fabrikam.onmicrosoft.com"))).getMessage());
  }

  @Test
  void sitePermissions() throws Exception {
    SharePointOnlineService service = new SharePointOnlineService(ADMIN, ADMIN_PASSWORD, "contoso", null, BY_SECRET);
    // Role-assignment inheritance is read per web, so one subsite can inherit while its sibling
    // breaks inheritance.
    assertTrue(service.hasUniqueRoleAssignments(PROJECTS));
    assertFalse(service.hasUniqueRoleAssignments(PROJECTS + "/alpha"));
    assertTrue(service.hasUniqueRoleAssignments(PROJECTS + "/beta"));

    // role kinds 5 and 6 only; a SharePoint group opened; tenant groups as ids, their owners' group left out
    AbstractMap.SimpleEntry<Set<String>, Set<String>> projects = service.collectMembersOfSite(PROJECTS);
    assertEquals(Set.of("alex@contoso.onmicrosoft.com", "lynne@contoso.onmicrosoft.com", "info@contoso.onmicrosoft.com",
        "isaiah@contoso.onmicrosoft.com"), projects.getKey());
    // The pair holds user logins as the key and tenant group ids as the value, each a Set, so
    // repeats collapse.
    assertEquals(Set.of("0b000000-0000-4000-8000-000000000003"), projects.getValue());
    AbstractMap.SimpleEntry<Set<String>, Set<String>> marketing = service.collectMembersOfSite("https://contoso.sharepoint.com/sites/marketing");
    assertEquals(Set.of(ADMIN), marketing.getKey());
    assertEquals(Set.of(MARKETING), marketing.getValue());
    // The tenant root site yields the same group id as the marketing site.
    assertEquals(Set.of(MARKETING), service.collectMembersOfSite("https://contoso.sharepoint.com").getValue());
    // For this site collectMembersOfSite returns null instead of a pair, so a caller must check
    // for null before calling getKey.
    assertNull(service.collectMembersOfSite("https://contoso.sharepoint.com/sites/everyone"));
  }

  @Test
  void siteCollectionAdminGrant() throws Exception {
    SharePointOnlineService admin = new SharePointOnlineService(ADMIN, ADMIN_PASSWORD, "contoso-my", null, BY_SECRET);
    String lynneSite = "https://contoso-my.sharepoint.com/personal/lynne_contoso_onmicrosoft_com";
    // Without a grant, even the admin is refused on another user's personal site, and the
    // exception classifies as access denied.
    assertTrue(SharePointUtils.isAccessDeniedException(assertThrows(SharePointOnlineServiceException.class, () -> admin.testSitePermission(lynneSite))));

    SharePointOnlineService notAdmin = new SharePointOnlineService("alex@contoso.onmicrosoft.com", "Alex-Pass-1", "contoso-my", null, BY_SECRET);
    // A user who is not an admin may not grant the role, and the message says so.
    assertTrue(assertThrows(SharePointOnlineServiceException.class, () -> notAdmin.assignSiteCollectionAdministratorRole(lynneSite, ADMIN))
        .getMessage().contains("Access denied"));

    // The grant must come before the permission test; in the reverse order the test would be
    // refused as above.
    admin.assignSiteCollectionAdministratorRole(lynneSite, ADMIN);
    admin.testSitePermission(lynneSite);
    // the app, by certificate, reads every site
    SharePointOnlineService app = new SharePointOnlineService(null, null, "contoso", null, byCertificate(TENANT));
    assertEquals(Set.of("miriam@contoso.onmicrosoft.com", "adele@contoso.onmicrosoft.com"),
        app.collectMembersOfSite("https://contoso.sharepoint.com/sites/restricted").getKey());
    // and grants site collection admin with its own token
    app.assignSiteCollectionAdministratorRole(lynneSite, "alex@contoso.onmicrosoft.com");
    // The non-admin user, granted the role by the app, now passes the permission test on that
    // site.
    notAdmin.testSitePermission(lynneSite);
  }

  @Test
  void signsInAgainAfterA401() throws Exception {
    SharePointOnlineService byPassword = new SharePointOnlineService(ADMIN, ADMIN_PASSWORD, "contoso", null, BY_SECRET);
    SharePointOnlineService app = new SharePointOnlineService(null, null, "contoso", null, byCertificate(TENANT));
    // Expiring the sessions makes the next request answer 401, and both services must sign in
    // again by themselves, one by password and one by certificate.
    standIn.expireSharePointSessions();
    assertTrue(byPassword.hasUniqueRoleAssignments(PROJECTS));
    assertTrue(app.hasUniqueRoleAssignments(PROJECTS));

    // the new sign-in is refused: the password was changed meanwhile
    standIn.expireSharePointSessions();
    // With the password changed, the renewed sign-in fails and reaches the caller as a
    // not-authorized exception.
    standIn.setPassword(ADMIN, "Megan-Changed-Pass-2");
    try {
      assertTrue(SharePointUtils.isNotAuthorizedException(
          assertThrows(SharePointOnlineServiceException.class, () -> byPassword.hasUniqueRoleAssignments(PROJECTS))));
    } finally {
      // Restored even if the assertion fails, since the other tests sign in with the original
      // password against the same shared instance.
      standIn.setPassword(ADMIN, ADMIN_PASSWORD);
    }
  }
}
