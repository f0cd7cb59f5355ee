/*
 * Runs ExchangeGraphService against StandIn.shared(), fetched once before all cases, and most
 * cases share one service that signs in with the app secret. The constants are ids in the sample
 * tenant the StandIn serves: users, groups and SharePoint site ids. NoWaitService overrides sleep
 * to record each retry wait instead of waiting, so the throttling cases run at once and can check
 * how long each wait would have been. StandIn.throttle makes a path answer with a failure status a
 * given number of times, with a given Retry-After in seconds.
 */
package com.company.product.libs.office365.services.graph.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandIn;

class ExchangeGraphServiceTest {

    static final String TENANT = "7a1b2c3d-0000-4000-8000-00000000c0de";
    static final String APP = "5f3c1a2b-0000-4000-8000-0000000a9901";
    static final String SECRET = "sample-app-secret";
    static final String ADMIN = "megan@contoso.onmicrosoft.com";
    static final String ADMIN_PASSWORD = "Megan-Admin-Pass-1";
    static final String MEGAN = "0a000000-0000-4000-8000-000000000001";
    static final String ADELE = "0a000000-0000-4000-8000-000000000002";
    static final String ALEX = "0a000000-0000-4000-8000-000000000003";
    static final String MARKETING = "0b000000-0000-4000-8000-000000000001";
    static final String EMPTY_GROUP = "0b000000-0000-4000-8000-000000000002";
    static final String SALES = "0b000000-0000-4000-8000-000000000003";
    /**
     * Graph site ids join the host name, the site collection id and the web id with commas; ALPHA
     * shares PROJECTS's site collection, and getParentSiteId below gives PROJECTS as its parent.
     */
    static final String PROJECTS = "contoso.sharepoint.com,0c000000-0000-4000-8000-000000000003,0d000000-0000-4000-8000-000000000003";
    static final String ALPHA = "contoso.sharepoint.com,0c000000-0000-4000-8000-000000000003,0d000000-0000-4000-8000-000000000004";

    static StandIn standIn;
    static ExchangeGraphService graph;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandIn.shared();
        // A null LoggerInfo runs the service with no loggers given.
        graph = new ExchangeGraphService(hostInfo(SECRET), null);
    }

    static ExchangeGraphHostInfo hostInfo(String secret) {
        return new ExchangeGraphHostInfo(TENANT, APP, secret, null);
    }

    static CertificateInfo certificate() throws Exception {
        return new CertificateInfo("stand-in.p12", Files.readAllBytes(Path.of("stubs/stand-in.p12")), StandIn.KEYSTORE_PASSWORD);
    }

    /** Records each retry wait instead of waiting. */
    static class NoWaitService extends ExchangeGraphService {
        /**
         * A synchronized list, so waits recorded from more than one thread are not lost.
         */
        final List<Long> waits = Collections.synchronizedList(new ArrayList<>());

        NoWaitService(boolean skipThrottledItems) {
            // skipThrottledItems decides whether throttling that runs out is thrown or the item is
            // left out, as throttlingThatRunsOut shows.
            super(hostInfo(SECRET), null, skipThrottledItems);
        }

        @Override
        protected void sleep(long millis) {
            // Nothing is waited; only the length is recorded.
            waits.add(millis);
        }
    }

    @Test
    void appSignInWithSecretOrCertificateAndPermissionChecks() throws Exception {
        assertNotNull(graph.getAccessToken());
        assertTrue(graph.getPermissionList().contains("Sites.FullControl.All"));
        assertTrue(graph.hasUserMailboxPermissions() && graph.hasGroupMailboxPermissions());
        assertTrue(graph.hasOneDrivePermissions() && graph.hasSharePointPermissions());
        // The granted permission list lacks what the Teams check needs, so only that check is
        // false.
        assertFalse(graph.hasTeamPermissions());
        // A ReadWrite permission already covers Read, so Read is redundant beside it, but not the
        // other way round.
        assertTrue(ExchangeGraphService.isRedundantPermission(List.of("Mail.ReadWrite"), "Mail.Read"));
        assertFalse(ExchangeGraphService.isRedundantPermission(List.of("Mail.Read"), "Mail.ReadWrite"));

        // With a null secret and the PKCS12 certificate, the app must end up with the same
        // permissions as with the secret.
        ExchangeGraphService byCertificate = new ExchangeGraphService(new ExchangeGraphHostInfo(TENANT, APP, null, certificate()), null);
        assertEquals(graph.getPermissionList(), byCertificate.getPermissionList());
        // getUserById accepts a user principal name as well as an id.
        assertEquals(ADMIN, byCertificate.getUserById(ADMIN).getUserPrincipalName());
    }

    @Test
    void failedAppSignInGivesNoTokenAndNoPermission() {
        ExchangeGraphService wrongSecret = new ExchangeGraphService(hostInfo("wrong-secret"), null);
        // A rejected secret gives a null token instead of an exception and fails every permission
        // check, while a call that needs the token throws.
        assertNull(wrongSecret.getAccessToken());
        assertFalse(wrongSecret.hasUserMailboxPermissions());
        assertThrows(ExchangeGraphServiceException.class, () -> wrongSecret.getUserById(ADMIN));
        // An unknown tenant name also gives no token.
        assertNull(new ExchangeGraphService(new ExchangeGraphHostInfo("fabrikam.onmicrosoft.com", APP, SECRET, null), null).getAccessToken());
    }

    @Test
    void listsAllUsersWithAnId() throws Exception {
        List<User> users = graph.getUsers().getUsers();
        // All ten users must come back, each with an id.
        assertEquals(10, users.size());
        assertTrue(users.stream().allMatch(u -> u.getId() != null));
        assertTrue(users.stream().anyMatch(u -> u.getUserPrincipalName().startsWith("miriam@")));
    }

    @Test
    void looksUpUsersAndGroups() throws Exception {
        assertEquals(ADELE, graph.getUserById("adele@contoso.onmicrosoft.com").getId());
        assertEquals("Member", graph.getUserById(ADELE).getUserType());
        // The NoException variant gives null for an unknown user, whereas getGroupById below
        // throws for an unknown group.
        assertNull(graph.getUserByIdNoException("nobody@contoso.onmicrosoft.com"));
        assertEquals("Marketing", graph.getGroupById(MARKETING).getDisplayName());
        assertThrows(ExchangeGraphServiceException.class, () -> graph.getGroupById("no-such-group"));
        assertTrue(graph.isUserMailboxExist(ADELE));
        assertFalse(graph.isUserMailboxExist("no-such-user"));
        assertTrue(graph.isGroupMailboxExist(MARKETING));
        assertFalse(graph.isGroupMailboxExist("no-such-group"));
    }

    @Test
    void oneDrives() throws Exception {
        assertEquals("https://contoso-my.sharepoint.com/personal/adele_contoso_onmicrosoft_com/Documents", graph.getOneDrive(ADELE).getWebUrl());
        assertEquals(ADELE, graph.getUserOneDriveById(ADELE).getOwner().getUser().getId());
        assertNotNull(graph.getGroupOneDriveById(MARKETING).getWebUrl());
        // A user with no OneDrive gives null rather than an exception.
        assertNull(graph.getOneDrive("isaiah@contoso.onmicrosoft.com"));
        assertTrue(graph.isUserOneDriveExist(ADELE));
        assertFalse(graph.isUserOneDriveExist("0a000000-0000-4000-8000-000000000009"));
        assertTrue(graph.isGroupOneDriveExist(MARKETING));
        // EMPTY_GROUP has no group drive, so its exists check is false.
        assertFalse(graph.isGroupOneDriveExist(EMPTY_GROUP));
    }

    @Test
    void mailboxes() {
        assertTrue(graph.isMailboxEnabledForRestApi(ADELE));
        // A mailbox not enabled for the REST API gives false, not an exception.
        assertFalse(graph.isMailboxEnabledForRestApi("diego@contoso.onmicrosoft.com"));
        assertEquals("shared", graph.getMailboxType("0a000000-0000-4000-8000-000000000007"));
        assertNull(graph.getMailboxType("0a000000-0000-4000-8000-000000000006"));
        // The id with no mailbox type is left out of the map rather than mapped to null, so the
        // result holds two entries for three ids.
        Map<String, String> types = graph.getMailboxTypeMap(List.of(ADELE, "0a000000-0000-4000-8000-000000000006",
            "0a000000-0000-4000-8000-000000000007"), 2);
        assertEquals(Map.of(ADELE, "user", "0a000000-0000-4000-8000-000000000007", "shared"), types);
    }

    @Test
    void microsoft365Groups() throws Exception {
        List<Group> groups = graph.getGroups().getGroups();
        // The list compare also checks order, so groups must come back in the service's own order.
        assertEquals(List.of("Marketing", "Empty project", "Sales"), groups.stream().map(Group::getDisplayName).toList());
        assertEquals(Set.of(ADELE, ALEX, "0a000000-0000-4000-8000-000000000005"), graph.getGroupMembers(MARKETING));
        // An unknown group gives an empty set, not an exception.
        assertEquals(Set.of(), graph.getGroupMembers("no-such-group"));
        assertTrue(graph.isGroupContainsMember(MARKETING));
        assertTrue(graph.isGroupContainsMember("0b000000-0000-4000-8000-000000000004"));
        assertFalse(graph.isGroupContainsMember(EMPTY_GROUP));
    }

    @Test
    void discoversSharePointSites() throws Exception {
        List<String> licensed = List.of(MEGAN, ADELE, "0a000000-0000-4000-8000-000000000009");
        // Only licensed users who have a OneDrive add a personal site, so three ids give two
        // personal sites; the third id has no OneDrive.
        GetSharePointsResponse response = graph.getSharePointSites(ADMIN, ADMIN_PASSWORD, licensed, hostInfo(SECRET), 2);
        List<String> urls = response.getSites().stream().map(Site::getWebUrl).toList();
        // The tenant's five sites come first and in this order; the personal sites follow in any
        // order, hence the set compare.
        assertEquals(List.of("https://contoso.sharepoint.com", "https://contoso.sharepoint.com/sites/marketing",
            "https://contoso.sharepoint.com/sites/projects", "https://contoso.sharepoint.com/sites/everyone",
            "https://contoso.sharepoint.com/sites/restricted"), urls.subList(0, 5));
        assertEquals(Set.of("https://contoso-my.sharepoint.com/personal/megan_contoso_onmicrosoft_com",
            "https://contoso-my.sharepoint.com/personal/adele_contoso_onmicrosoft_com"), Set.copyOf(urls.subList(5, urls.size())));
        // One SharePointOnlineService per domain prefix: the main host and the personal-site host.
        assertEquals(Set.of("contoso", "contoso-my"), response.getDomainSharePointOnlineServiceMap().keySet());

        // getSharePointById takes the host:/path form as well as a comma-joined id.
        Site adeleSite = graph.getSharePointById("contoso-my.sharepoint.com:/personal/adele_contoso_onmicrosoft_com");
        assertEquals(ADELE, graph.getSiteOwnerId(adeleSite.getId()));
        assertTrue(graph.isSharePointSiteExist(PROJECTS));
        assertFalse(graph.isSharePointSiteExist("contoso.sharepoint.com,0c000000-0000-4000-8000-00000000ffff,0d000000-0000-4000-8000-00000000ffff"));
        // Only groups that have a site give an id, so EMPTY_GROUP adds nothing.
        assertEquals(List.of("contoso.sharepoint.com,0c000000-0000-4000-8000-000000000002,0d000000-0000-4000-8000-000000000002"),
            graph.getGroupSharePointSiteIds(List.of(MARKETING, EMPTY_GROUP), 2));
        assertEquals(3, graph.getSubSitesByParentId(PROJECTS, () -> false).size());
        // A supplier returning true cancels the walk, so the list is empty.
        assertEquals(List.of(), graph.getSubSitesByParentId(PROJECTS, () -> true));
        assertEquals(PROJECTS, graph.getParentSiteId(ALPHA));
        // A top-level site has no parent, so the result is null.
        assertNull(graph.getParentSiteId(PROJECTS));
    }

    @Test
    void collectsLicensedMembersOfSites() throws Exception {
        // services starts empty, and collectMembersOfSite fills it per domain as sites are read,
        // as the key check after the first site shows.
        Map<String, SharePointOnlineService> services = new HashMap<>();
        // One mailboxTypes map is passed to every call below except the second read of the
        // everyone site.
        Map<String, String> mailboxTypes = new ConcurrentHashMap<>();
        Site marketing = graph.getSharePointById("contoso.sharepoint.com:/sites/marketing");
        // users and a tenant group's members; owners' group, readers, a guest and a reader left out
        assertEquals(Set.of(MEGAN, ADELE, ALEX), Set.copyOf(members(marketing, services, mailboxTypes, null, null)));
        assertEquals(Set.of("contoso"), services.keySet());

        List<String> parentMembers = members(graph.getSharePointById(PROJECTS), services, mailboxTypes, null, null);
        // a SharePoint group opened (student-only and shared mailbox left out) and a group of the tenant
        assertEquals(Set.of(ALEX, "0a000000-0000-4000-8000-000000000008", "0a000000-0000-4000-8000-000000000009"), Set.copyOf(parentMembers));
        // ALPHA has no role assignments of its own, so its result equals parentMembers exactly,
        // order included; beta below has its own and gives a different list.
        assertEquals(parentMembers, members(graph.getSharePointById(ALPHA), services, mailboxTypes, null, parentMembers));
        Site beta = graph.getSharePointById("contoso.sharepoint.com:/sites/projects/beta");
        assertEquals(List.of(ADELE), members(beta, services, mailboxTypes, null, parentMembers));

        Site everyone = graph.getSharePointById("contoso.sharepoint.com:/sites/everyone");
        // A non-null allLicenseCountingUsers list is returned as the result.
        assertEquals(List.of("given"), members(everyone, services, mailboxTypes, List.of("given"), null));
        // With null and a fresh map, the everyone site counts six users.
        assertEquals(Set.of(MEGAN, ADELE, ALEX, "0a000000-0000-4000-8000-000000000008", "0a000000-0000-4000-8000-000000000009",
            "0a000000-0000-4000-8000-000000000010"), Set.copyOf(members(everyone, services, new ConcurrentHashMap<>(), null, null)));

        // access denied: the admin account is made site collection admin, and the read is tried again
        Site restricted = graph.getSharePointById("contoso.sharepoint.com:/sites/restricted");
        assertEquals(Set.of(ADELE, "0a000000-0000-4000-8000-000000000010"), Set.copyOf(members(restricted, services, mailboxTypes, null, null)));

        // a personal site counts its owner, and the permission check beside it grants the admin access
        Site adeleSite = graph.getSharePointById("contoso-my.sharepoint.com:/personal/adele_contoso_onmicrosoft_com");
        assertEquals(List.of(ADELE), members(adeleSite, services, mailboxTypes, null, null));
        // After the personal-site read, services also holds the contoso-my entry, and its
        // permission check must not throw.
        services.get("contoso-my").testSitePermission(adeleSite.getWebUrl());
    }

    private static List<String> members(Site site, Map<String, SharePointOnlineService> services, Map<String, String> mailboxTypes,
                                        List<String> allLicenseCountingUsers, List<String> membersOfParentSite) throws Exception {
        return graph.collectMembersOfSite(site, ADMIN, ADMIN_PASSWORD, hostInfo(SECRET), services, allLicenseCountingUsers, mailboxTypes,
            membersOfParentSite, false);
    }

    @Test
    void teams() throws Exception {
        // Only one of the three groups is a team, so Sales is a group but not a team.
        List<Team> teams = graph.getTeams(2).getTeams();
        assertEquals(List.of("Marketing"), teams.stream().map(Team::getDisplayName).toList());
        assertEquals("Marketing", graph.getTeamById(MARKETING).getDisplayName());
        assertTrue(graph.isTeamExist(MARKETING));
        assertFalse(graph.isTeamExist(SALES));
        Map<String, String> mailboxTypes = new ConcurrentHashMap<>();
        // getMembersOfTeam also records the mailbox types of the members it checks in
        // mailboxTypes, as the next check shows.
        assertEquals(Set.of(MEGAN, ADELE, ALEX), Set.copyOf(graph.getMembersOfTeam(MARKETING, mailboxTypes, new HashMap<>(), 2)));
        assertEquals("user", mailboxTypes.get(ADELE));
        assertEquals(List.of("General", "Campaigns", "Events"), graph.getChannelsOfTeam(MARKETING).stream().map(Channel::getDisplayName).toList());
        // An unknown team gives null rather than an empty list.
        assertNull(graph.getChannelsOfTeam("no-such-team"));
    }

    @Test
    void checksAUsersSignInForTheApp() throws Exception {
        // Passes when the user's password sign-in succeeds for the app with its secret; the key
        // and certificate are null.
        graph.checkOAuth2ClientCredentialToken(ADMIN, ADMIN_PASSWORD, TENANT, APP, SECRET, null, null);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stand-in.p12")) {
            keyStore.load(in, StandIn.KEYSTORE_PASSWORD.toCharArray());
        }
        String alias = keyStore.aliases().nextElement();
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, StandIn.KEYSTORE_PASSWORD.toCharArray());
        // The same check with the certificate and private key from the PKCS12 file, and no secret.
        graph.checkOAuth2ClientCredentialToken(ADMIN, ADMIN_PASSWORD, TENANT, APP, null, key, (X509Certificate) keyStore.getCertificate(alias));

        Exception wrongPassword = assertThrows(OAuth2ClientCredentialInvalidException.class,
            () -> graph.checkOAuth2ClientCredentialToken(ADMIN, "wrong", TENANT, APP, SECRET, null, null));
        // The AADSTS code of the sign-in error is kept in the message, so callers can tell a wrong
        // password, a second-factor demand and a wrong secret apart.
        assertTrue(wrongPassword.getMessage().contains("AADSTS50126"));
        assertTrue(assertThrows(OAuth2ClientCredentialInvalidException.class, () -> graph.checkOAuth2ClientCredentialToken(
            "miriam@contoso.onmicrosoft.com", "Miriam-Pass-1", TENANT, APP, SECRET, null, null)).getMessage().contains("AADSTS50076"));
        assertTrue(assertThrows(OAuth2ClientCredentialInvalidException.class, () -> graph.checkOAuth2ClientCredentialToken(
            ADMIN, ADMIN_PASSWORD, TENANT, APP, "wrong-secret", null, null)).getMessage().contains("AADSTS7000215"));
        // An app id the tenant hasn't consented to throws a separate type,
        // NotConsentedClientIdException.
        assertThrows(NotConsentedClientIdException.class, () -> graph.checkOAuth2ClientCredentialToken(ADMIN, ADMIN_PASSWORD, TENANT,
            "5f3c1a2b-0000-4000-8000-0000000a9902", "unconsented-app-secret", null, null));
    }

    @Test
    void retriesAfterRetryAfterAndBacksOff() throws Exception {
        NoWaitService service = new NoWaitService(false);
        // One 502 with a Retry-After of 30 s, then success: exactly one wait, of 30 s plus up to a
        // quarter more.
        standIn.throttle("/v1.0/groups/" + MARKETING, 502, 1, 30);
        assertEquals("Marketing", service.getGroupById(MARKETING).getDisplayName());
        assertEquals(1, service.waits.size());
        assertTrue(service.waits.getFirst() >= 30_000 && service.waits.getFirst() <= 37_500);

        // With no header and retry count 1, the wait is 10 s to 12.5 s.
        long first = ExchangeGraphService.getRetryAfter(null, 1);
        assertTrue(first >= 10_000 && first <= 12_500);
        // A header of 600 s is capped at 180 s.
        assertEquals(180_000, ExchangeGraphService.getRetryAfter("600", 1));
        // Text that isn't a number falls back to the backoff, at least 40 s for retry count 3.
        assertTrue(ExchangeGraphService.getRetryAfter("not a number", 3) >= 40_000);
        // An exception that isn't a Graph error comes back wrapped as
        // ExchangeGraphServiceException.
        assertThrows(ExchangeGraphServiceException.class, () -> service.handleRetryableGraphServiceErrors(new IllegalStateException(), 0));
    }

    @Test
    void throttlingThatRunsOut() throws Exception {
        NoWaitService failing = new NoWaitService(false);
        // a Retry-After keeps OkHttp from repeating the 408 itself
        standIn.throttle("/v1.0/users", 408, ExchangeGraphService.MAX_RETRIES, 1);
        // After MAX_RETRIES waits the call gives up, with the throttling exception as the cause.
        ExchangeGraphServiceException e = assertThrows(ExchangeGraphServiceException.class, failing::getUsers);
        assertInstanceOf(ExchangeGraphThrottlingException.class, e.getCause());
        assertEquals(ExchangeGraphService.MAX_RETRIES, failing.waits.size());
        // an exists check counts throttling that runs out as existing
        standIn.throttle("/v1.0/users/" + ADELE, 502, ExchangeGraphService.MAX_RETRIES, 0);
        assertTrue(failing.isUserMailboxExist(ADELE));

        NoWaitService skipping = new NoWaitService(true);
        standIn.throttle("/v1.0/groups", 502, 2 * ExchangeGraphService.MAX_RETRIES, 0);
        // With skipThrottledItems, the throttled group list and the group members come back empty
        // instead of throwing, after MAX_RETRIES waits each, 2 × MAX_RETRIES in all.
        assertEquals(List.of(), skipping.getGroups().getGroups());
        assertEquals(Set.of(), skipping.getGroupMembers(MARKETING));
        assertEquals(2 * ExchangeGraphService.MAX_RETRIES, skipping.waits.size());
    }
}
