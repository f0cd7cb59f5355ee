/*
 * Queries Microsoft Graph for a tenant's users, groups, SharePoint sites, OneDrives and Teams,
 * checks the app's granted roles, and works out which users count toward licensing for a site or
 * team. Most reads go through getCollectionPageWithRetry, which backs off on throttling or
 * transient statuses and throws ExchangeGraphThrottlingException after five failed attempts; list
 * methods pass that to handleException, which returns an empty result only when skipThrottledItems
 * is set. Per-item lookups run on virtual threads bounded by a Semaphore of parallelism permits
 * and are complete once the executor's close returns. Caller-owned maps such as mailboxTypeMap are
 * filled in place as caches.
 */
package com.company.product.libs.office365.services.graph.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.exception.NotConsentedClientIdException;
import com.company.product.libs.office365.services.graph.exception.OAuth2ClientCredentialInvalidException;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetGroupsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetTeamsResponse;
import com.company.product.libs.office365.services.graph.model.response.GetUsersResponse;
import com.company.product.libs.office365.services.graph.progress.StopListener;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;
import com.microsoft.graph.core.requests.BaseGraphRequestAdapter;
import com.microsoft.graph.models.AadUserConversationMember;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelCollectionResponse;
import com.microsoft.graph.models.ConversationMember;
import com.microsoft.graph.models.ConversationMemberCollectionResponse;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.DirectoryObjectCollectionResponse;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveCollectionResponse;
import com.microsoft.graph.models.Entity;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.GroupCollectionResponse;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.SiteCollectionResponse;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;
import com.microsoft.graph.models.UserCollectionResponse;
import com.microsoft.graph.models.odataerrors.MainError;
import com.microsoft.graph.models.odataerrors.ODataError;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.sites.getallsites.GetAllSitesGetResponse;
import com.microsoft.kiota.ApiException;
import com.microsoft.kiota.HttpMethod;
import com.microsoft.kiota.RequestInformation;
import com.microsoft.kiota.authentication.BaseBearerTokenAuthenticationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Instances hold one token provider and two Graph clients, all built in the constructor; the only
 * other state is skipThrottledItems, which only the three-argument constructor writes and which is
 * only read afterwards.
 */
public class ExchangeGraphService implements AutoCloseable {

    /**
     * The .default scope asks the token endpoint for every application permission already granted
     * to the app, which is what the role checks below read back from the token's roles claim.
     */
    private static final List<String> SCOPES = Collections.singletonList("https://graph.microsoft.com/.default");

    private static final int CONNECT_TIMEOUT_MS = 60000;
    private static final String MEMBER_USER_TYPE = "Member";
    private static final String USER_MAILBOX_TYPE = "user";
    /**
     * Marker stored in the mailbox-type cache when the beta lookup gives null;
     * getOrLoadMailboxType turns it back into null, so it must not equal any real type value.
     */
    private static final String MAILBOX_TYPE_UNAVAILABLE = "__mailbox_type_unavailable__";
    /**
     * Code searched for in the token endpoint's error_description to tell an unconsented app apart
     * from other credential failures.
     */
    private static final String ERROR_NOT_CONSENTED_CLIENT_ID = "AADSTS65001";

    /**
     * At most MAX_RETRIES attempts are made per request; the base wait is
     * TIME_DELAY_BETWEEN_RETRIES times DELAY_MILLISECONDS, 10 s, doubled per retry and capped at
     * MAX_RETRY_DELAY_SECONDS, 180 s.
     */
    public static final int MAX_RETRIES = 5;
    public static final int TIME_DELAY_BETWEEN_RETRIES = 10;
    private static final long DELAY_MILLISECONDS = 1000;
    private static final long MAX_RETRY_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(3);
    /**
     * Response header looked up on a failed ApiException; its value is read as whole seconds.
     */
    private static final String RETRY_AFTER = "Retry-After";

    /**
     * OData error code that isMailboxEnabledForRestApi maps to false instead of rethrowing.
     */
    public static final String MAILBOX_NOT_ENABLED_REST_API = "MailboxNotEnabledForRESTAPI";

    private final LoggerInfo loggerInfo;
    private final ClientCredentialProvider clientCredentialProvider;
    private final GraphServiceClient graphClient;
    private final GraphServiceClient betaGraphClient;

    /**
     * Every retry wait goes through this method, so a subclass can change how long retries really
     * pause without touching the delay arithmetic.
     */
    protected void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * When true, list methods answer an exhausted-retry throttling failure with an empty response
     * instead of an exception; other failures are still thrown. Defaults to false.
     */
    private boolean skipThrottledItems;

    /**
     * The type-cast paths select userId and email, which exist only on AAD user members; roles is
     * needed so getMembersOfTeam can drop guests.
     */
    static final String[] TEAM_MEMBERS_SELECT_FIELDS = {"id", "roles",
        "microsoft.graph.aadUserConversationMember/userId", "microsoft.graph.aadUserConversationMember/email"};
    /**
     * userType and assignedLicenses must stay selected: shouldCountLicense and the license filter
     * in collectMembersOfSite read them, and a property left out of $select comes back null, which
     * would make every user fail the count.
     */
    private final String[] userSelectFields = {"businessPhones", "displayName", "givenName", "jobTitle", "mail",
        "mobilePhone", "officeLocation", "preferredLanguage", "surname", "userPrincipalName", "id",
        "assignedLicenses", "userType"};
    private final String[] oneDriveSelectFields = {"id", "name", "description", "driveType", "owner", "quota", "webUrl"};
    private final String[] sharePointSelectFields = {"id", "name", "displayName", "root", "sharepointIds", "drive",
        "webUrl"};
    private final String[] groupSelectFields = {"id", "displayName", "description", "mail", "mailEnabled",
        "mailNickname", "members", "memberOf", "resourceProvisioningOptions"};
    /**
     * getTeams uses only the group id, so the team-group listing asks for nothing else.
     */
    private static final String[] teamGroupSelectFields = {"id"};
    private final String[] teamSelectFields = {"id", "displayName", "description", "isArchived", "webUrl"};

    /**
     * Builds one ClientCredentialProvider from the host info's client id, secret, certificate and
     * tenant, then two Graph clients on it: the default one and one whose adapter targets
     * BETA_GRAPH_ENDPOINT. Both take their bearer tokens from the same provider.
     */
    public ExchangeGraphService(final ExchangeGraphHostInfo graphHostInfo, LoggerInfo loggerInfo) {
        this.loggerInfo = loggerInfo;
        clientCredentialProvider = new ClientCredentialProvider(
            graphHostInfo.getClientId(),
            SCOPES,
            graphHostInfo.getClientSecret(),
            graphHostInfo.getCertificate(),
            graphHostInfo.getTenantId(),
            null);
        BaseBearerTokenAuthenticationProvider authProvider = new BaseBearerTokenAuthenticationProvider(clientCredentialProvider);
        graphClient = new GraphServiceClient(authProvider);

        BaseBearerTokenAuthenticationProvider betaAuthProvider = new BaseBearerTokenAuthenticationProvider(clientCredentialProvider);
        // The base URL given to this adapter is what sends the beta client's requests to the beta
        // endpoint.
        BaseGraphRequestAdapter betaAdapter = new BaseGraphRequestAdapter(betaAuthProvider, Office365LibraryConstants.BETA_GRAPH_ENDPOINT);
        betaGraphClient = new GraphServiceClient(betaAdapter);
    }

    /**
     * Same as the two-argument constructor, then sets skipThrottledItems; the other constructor
     * leaves it false.
     */
    public ExchangeGraphService(ExchangeGraphHostInfo graphHostInfo, LoggerInfo loggerInfo, boolean skipThrottledItems) {
        this(graphHostInfo, loggerInfo);
        this.skipThrottledItems = skipThrottledItems;
    }

    /**
     * Each has...Permissions method fetches the app's current token and checks that its roles
     * claim holds every permission in the matching constant list, accepting a ReadWrite role for a
     * Read one; a null token or missing roles gives false.
     */
    public boolean hasUserMailboxPermissions() {
        final String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
    }

    public boolean hasGroupMailboxPermissions() {
        final String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
    }

    public boolean hasOneDrivePermissions() {
        final String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
    }

    public boolean hasSharePointPermissions() {
        final String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
    }

    public boolean hasTeamPermissions() {
        final String accessToken = clientCredentialProvider.getAccessToken();
        return hasPermissions(accessToken, Office365LibraryConstants.TEAM_PERMISSIONS);
    }

    /**
     * Lists all users with userSelectFields, following next links until none is left; later pages
     * use the link as is, since it already carries the original query.
     */
    public GetUsersResponse getUsers() throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            UserCollectionResponse response = getCollectionPageWithRetry(() -> graphClient.users()
                .get(c -> c.queryParameters.select = userSelectFields));
            List<User> users = new ArrayList<>(response.getValue());
            while (response.getOdataNextLink() != null) {
                final String nextLink = response.getOdataNextLink();
                response = getCollectionPageWithRetry(() -> graphClient.users().withUrl(nextLink).get());
                users.addAll(response.getValue());
            }
            // Users with a null or empty id are logged and removed only after all pages are read,
            // so bad entries never stop the paging.
            users = users
                .stream()
                .filter(this::isValidUser)
                .collect(Collectors.toList());

            return new GetUsersResponse(users);
        } catch (Throwable t) {
            // Throttling gives an empty user list only when skipThrottledItems is set; any other
            // failure, a missing client included, is wrapped and thrown.
            return handleException(t, new GetUsersResponse(Collections.emptyList()));
        }
    }

    /**
     * Any failure, a 404 included, is wrapped in ExchangeGraphServiceException; the exist checks
     * look through that wrapper with isNotFoundException.
     */
    public User getUserById(String userId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(() ->
                graphClient.users().byUserId(userId).get(c -> c.queryParameters.select = userSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Logs and returns null on any failure, so callers must accept a null user; shouldCountLicense
     * rejects it through isValidUser.
     */
    public User getUserByIdNoException(String userId) {
        try {
            return getUserById(userId);
        } catch (Throwable t) {
            logException(t);
        }
        return null;
    }

    public Group getGroupById(String groupId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(() ->
                graphClient.groups().byGroupId(groupId).get(c -> c.queryParameters.select = groupSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Only a 404 root cause gives false; throttling exhaustion, permission errors and other
     * failures give true, so an unreachable mailbox is treated as existing.
     */
    public boolean isUserMailboxExist(String userId) {
        try {
            User user = getUserById(userId);
            return user != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    public boolean isGroupMailboxExist(String groupId) {
        try {
            Group group = getGroupById(groupId);
            return group != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Counts a user only when it has an id, userType Member in any case, at least one assigned
     * license, and ExchangeUtils does not exclude it. If an exception escapes, the 404 rule of the
     * exist checks decides the result.
     */
    private boolean shouldCountLicense(User user) {
        try {

            return isValidUser(user)
                && MEMBER_USER_TYPE.equalsIgnoreCase(user.getUserType())
                && (user.getAssignedLicenses() != null && !user.getAssignedLicenses().isEmpty())
                && !ExchangeUtils.shouldIgnoreLicenseCounting(user);
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Checks the user first, then asks the drives endpoint with the user id as drive id; a null
     * user or a 404 gives false, any other failure true.
     */
    public boolean isUserOneDriveExist(String userId) {
        try {
            User user = getUserById(userId);
            if (user == null) {
                return false;
            }
            Drive drive = getWithRetry(() ->
                graphClient.drives().byDriveId(userId).get(c -> c.queryParameters.select = oneDriveSelectFields));
            return drive != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Same as isUserOneDriveExist, but reads the group's own drive through the groups path.
     */
    public boolean isGroupOneDriveExist(String groupId) {
        try {
            Group group = getGroupById(groupId);
            if (group == null) {
                return false;
            }

            Drive drive = getWithRetry(() -> graphClient.groups().byGroupId(groupId).drive().get(c -> c.queryParameters.select = oneDriveSelectFields));

            return drive != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Calls mailboxSettings once, without the retry helper. Only an ODataError whose code is
     * MailboxNotEnabledForRESTAPI, in any case, gives false; other ODataErrors are rethrown and
     * other runtime failures pass through unchanged.
     */
    public boolean isMailboxEnabledForRestApi(String userId) {
        try {
            graphClient.users().byUserId(userId).mailboxSettings().get();
            return true;
        } catch (ODataError ex) {
            final MainError error = ex.getError();
            if (error != null && MAILBOX_NOT_ENABLED_REST_API.equalsIgnoreCase(error.getCode()))
                return false;
            throw ex;
        }
    }

    /**
     * Owner and member counts use $count, which Graph serves on directory objects only with
     * ConsistencyLevel: eventual. Returns true as soon as owners exist, and counts members only
     * when there are none. Exhausted retries also give true.
     */
    public boolean isGroupContainsMember(String groupId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            // Group has zero owners (if there are members, there should be owners)
            Integer ownerCount = getWithRetry(() ->
                graphClient.groups()
                    .byGroupId(groupId)
                    .owners()
                    .count()
                    .get(requestConfiguration -> requestConfiguration.headers.add("ConsistencyLevel", "eventual"))
            );

            if (ownerCount != null && ownerCount > 0) {
                return true;
            }

            // Group has zero members (if there are owners, there should be members)
            Integer memberCount = getWithRetry(() ->
                graphClient.groups()
                    .byGroupId(groupId)
                    .members()
                    .count()
                    .get(requestConfiguration -> requestConfiguration.headers.add("ConsistencyLevel", "eventual"))
            );

            if (memberCount != null && memberCount > 0) {
                return true;
            }

            // Reached when neither count is positive; a null count is read as unknown and answered
            // true. Owners null with members 0 gives true, owners 0 with members 0 gives false.
            return ownerCount == null || memberCount == null;
        } catch (Throwable t) {
            // Only the throttling exception maps to true; every other failure is wrapped and
            // thrown.
            if (t instanceof ExchangeGraphThrottlingException) {
                return true;
            }
            throw new ExchangeGraphServiceException(t);
        }
    }

    public boolean isSharePointSiteExist(String id) {
        try {
            Site site = getSharePointById(id);
            return site != null;
        } catch (Throwable t) {
            return !isNotFoundException(t);
        }
    }

    /**
     * Unlike the other exist checks, a 403 also gives false, so a team the app may not read counts
     * as absent.
     */
    public boolean isTeamExist(String guid) {
        try {
            assertNotEmptyClient();
            Team team = getWithRetry(() ->
                graphClient.teams().byTeamId(guid).get(c -> c.queryParameters.select = teamSelectFields));
            return team != null;
        } catch (Throwable t) {
            return !isNotFoundException(t) && !isForbiddenException(t);
        }
    }

    /**
     * Reads userPurposeV2 from the beta mailboxSettings endpoint by sending a raw GET through the
     * beta adapter and returns the body's value property. Any failure, including a body without
     * value, is logged and gives null, so null means the type could not be read, whatever the
     * cause.
     */
    public String getMailboxType(final String userId) {
        try {
            assertNotEmptyBetaClient();
            final String buildUrl = Office365LibraryConstants.BETA_GRAPH_ENDPOINT + "/users/" + userId + "/mailboxSettings/userPurposeV2";
            RequestInformation requestInfo = new RequestInformation();
            requestInfo.httpMethod = HttpMethod.GET;
            requestInfo.setUri(new URI(buildUrl));
            // The stream is read fully inside the supplier and closed before the helper returns;
            // an IOException becomes a RuntimeException, which the retry helper treats as
            // non-retryable.
            String responseBody = getWithRetry(() -> {
                try (final InputStream responseStream = betaGraphClient.getRequestAdapter()
                    .sendPrimitive(requestInfo, null, InputStream.class)) {

                    return new String(
                        responseStream.readAllBytes(),
                        StandardCharsets.UTF_8
                    );
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

            if (responseBody == null) {
                return null;
            }

            JsonObject userPurpose = JsonParser
                .parseString(responseBody)
                .getAsJsonObject();

            // toString on a JSON string keeps its quotes, which replace strips: a value of "user"
            // comes back as user. A missing value field throws here and ends in the catch below.
            return userPurpose
                .get("value")
                .toString()
                .replace("\"", "");
        }
        catch (Throwable t) {
            // An ApiException that reaches this catch is logged at info level with its status; any
            // other failure is logged with its stack trace. Both give null.
            if (t instanceof ApiException error) {
                logInfo("GetMailboxType: userId: " + userId + ", code: " + error.getResponseStatusCode() + ", message: " + error.getMessage());
                return null;
            }
            logException(t);
            return null;
        }
    }

    /**
     * Returns the mailbox type for a user, using the {@code mailboxTypeMap} as a thread-safe
     * memoization cache. On a cache miss the type is fetched from the Beta API and stored.
     * When the Beta API is unavailable for a user, {@link #MAILBOX_TYPE_UNAVAILABLE} is cached
     * so the fetch is not retried on subsequent calls within the same run.
     * Returns the mailbox type string, or {@code null} when it could not be determined.
     */
    private String getOrLoadMailboxType(final Map<String, String> mailboxTypeMap, final String userId) {
        String mailboxType = mailboxTypeMap.computeIfAbsent(userId, id -> {
            String loadedType = getMailboxType(id);
            return loadedType != null ? loadedType : MAILBOX_TYPE_UNAVAILABLE;
        });
        // The marker never reaches callers; getMailboxTypeMap stores only non-null types, so the
        // marker enters a map only through this method.
        return MAILBOX_TYPE_UNAVAILABLE.equals(mailboxType) ? null : mailboxType;
    }

    /**
     * Fetches users' mailbox types from the Graph beta API concurrently, up to {@code parallelism}
     * fetches at once (a virtual thread per user, throttled by a semaphore permit).
     *
     * @param mailboxIds the users to resolve the mailbox type for
     * @param parallelism the maximum number of concurrent beta API fetches
     * @return a map of user id to mailbox type (omitting users whose type could not be determined)
     */
    public Map<String, String> getMailboxTypeMap(final List<String> mailboxIds, final int parallelism) {
        final Map<String, String> mailboxTypeMap = new ConcurrentHashMap<>();
        // An empty id list returns before any semaphore or executor is created.
        if (mailboxIds.isEmpty()) {
            return mailboxTypeMap;
        }
        // parallelism must be at least 1; with no permits the first acquire would block forever.
        final Semaphore gate = new Semaphore(parallelism);
        // Leaving this try runs the executor's close, which waits for every submitted task, so the
        // map is complete when returned.
        try (final ExecutorService exec = Executors.newVirtualThreadPerTaskExecutor()) {
            for (final String mailboxId : mailboxIds) {
                // The submitting thread takes the permit before each task starts and the task
                // returns it in finally, so at most parallelism lookups run at once.
                gate.acquire();
                exec.submit(() -> {
                    try {
                        final String type = getMailboxType(mailboxId);
                        if (type != null) {
                            mailboxTypeMap.put(mailboxId, type);
                        }
                    } finally {
                        gate.release();
                    }
                });
            }
        } catch (InterruptedException ex) {
            // An interrupt while waiting for a permit stops submission of the remaining ids; the
            // map holds what the submitted tasks stored, and the flag is restored.
            Thread.currentThread().interrupt();
        }
        return mailboxTypeMap;
    }

    /**
     * Get the user's OneDrive, or null when it can't be fetched.
     */
    public Drive getOneDrive(String userId) throws ExchangeGraphServiceException {
        // The client check sits outside the try, so a missing client still throws; every Graph
        // failure, throttling included, is swallowed and gives null.
        assertNotEmptyClient();
        Drive drive = null;
        try {
            drive = getWithRetry(() ->
                graphClient.users().byUserId(userId).drive().get(c -> c.queryParameters.select = oneDriveSelectFields));
        } catch (Throwable ignore) {
        }

        return drive;
    }

    /**
     * Uses the user id as the drive id on the drives endpoint; failures are wrapped and thrown.
     */
    public Drive getUserOneDriveById(String userId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(() ->
                graphClient.drives().byDriveId(userId).get(c -> c.queryParameters.select = oneDriveSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    public Drive getGroupOneDriveById(String groupId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(() ->
                graphClient.groups().byGroupId(groupId).drive().get(c -> c.queryParameters.select = oneDriveSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    public GetGroupsResponse getGroups() throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            GroupCollectionResponse response = getCollectionPageWithRetry(() -> graphClient.groups().get(c -> {
                // Limits the listing to groups whose groupTypes contain Unified; the next-link
                // pages keep this filter without setting it again.
                c.queryParameters.filter = "grouptypes/any(c:c eq 'Unified')";
                c.queryParameters.select = groupSelectFields;
            }));

            List<Group> groups = new ArrayList<>(response.getValue());
            while (response.getOdataNextLink() != null) {
                final String nextLink = response.getOdataNextLink();
                response = getCollectionPageWithRetry(() ->
                    graphClient.groups().withUrl(nextLink).get());
                groups.addAll(response.getValue());
            }

            return new GetGroupsResponse(groups);
        } catch (Throwable t) {
            return handleException(t, new GetGroupsResponse(Collections.emptyList()));
        }
    }

    /**
     * Returns the ids of all members across all pages as a set, so an id listed twice appears
     * once.
     */
    public Set<String> getGroupMembers(String id) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            DirectoryObjectCollectionResponse membersResponse =
                getCollectionPageWithRetry(() -> graphClient.groups().byGroupId(id).members().get());
            List<DirectoryObject> listDirectory = new ArrayList<>(membersResponse.getValue());
            while (membersResponse.getOdataNextLink() != null) {
                final String nextLink = membersResponse.getOdataNextLink();
                membersResponse = getCollectionPageWithRetry(() ->
                    graphClient.groups().byGroupId(id).members().withUrl(nextLink).get()
                );
                listDirectory.addAll(membersResponse.getValue());
            }
            return listDirectory.stream().map(Entity::getId).collect(Collectors.toSet());
        } catch (Throwable t) {
            // An invalidRequest OData code or a 404 gives an empty set, so an unknown or malformed
            // group id reads as having no members; throttling then follows the skipThrottledItems
            // rule and anything else is thrown.
            if (isInvalidRequestException(t) || isNotFoundException(t)) {
                return Collections.emptySet();
            }
            return handleException(t, Collections.emptySet());
        }
    }

    public Site getSharePointById(String id) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(() ->
                graphClient.sites().bySiteId(id).get(c -> c.queryParameters.select = sharePointSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Builds the site list in order: site-collection roots from getAllSites, then the licensed
     * users' personal sites, then duplicates removed by id. Domains are taken from the
     * deduplicated list and one SharePointOnlineService is built per domain with the given
     * username and password.
     */
    public GetSharePointsResponse getSharePointSites(final String username,
                                                     final String password,
                                                     final List<String> licensedUserIds,
                                                     final ExchangeGraphHostInfo exchangeGraphHostInfo,
                                                     final int parallelism) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            List<Site> sites = new ArrayList<>();
            GetAllSitesGetResponse siteResponse = getCollectionPageWithRetry(() -> graphClient.sites().getAllSites()
                .get(c -> c.queryParameters.select = sharePointSelectFields));
            // collectSiteInfo keeps only sites with a root facet that pass validation, so subsites
            // returned by getAllSites are left out.
            collectSiteInfo(sites, siteResponse.getValue());
            while (siteResponse.getOdataNextLink() != null) {
                final String nextLink = siteResponse.getOdataNextLink();
                siteResponse = getCollectionPageWithRetry(() ->
                    graphClient.sites().getAllSites().withUrl(nextLink).get());
                collectSiteInfo(sites, siteResponse.getValue());
            }
            // Personal sites are appended after all getAllSites pages; a site in both lists is
            // kept once by the dedup that follows, the getAllSites copy winning.
            getPersonalSites(sites, licensedUserIds, parallelism);
            sites = dedupById(sites);
            final List<String> domains = collectDomainsFromSites(sites);
            final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = createDomainSharePointOnlineServiceMap(username, password, domains, exchangeGraphHostInfo);

            return new GetSharePointsResponse(domainSharePointOnlineServiceMap, sites);
        } catch (Throwable t) {
            return handleException(t, new GetSharePointsResponse(Collections.emptyMap(), Collections.emptyList()));
        }
    }

    /**
     * Resolves each group's root site id concurrently, at most parallelism requests at once.
     * Failed groups are skipped, invalidRequest ones silently and others with a logged stack
     * trace; the result is a copy in completion order, not input order.
     */
    public List<String> getGroupSharePointSiteIds(final List<String> groupIds, final int parallelism) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            final List<String> groupSiteIds = Collections.synchronizedList(new ArrayList<>());
            final Semaphore gate = new Semaphore(parallelism);
            try (final ExecutorService exec = Executors.newVirtualThreadPerTaskExecutor()) {
                for (String id : groupIds) {
                    gate.acquire();
                    exec.submit(() -> {
                        try {
                            Site groupSite = getWithRetry(() -> graphClient.groups()
                                .byGroupId(id)
                                .sites()
                                .bySiteId("root")
                                .get(c -> c.queryParameters.select = new String[]{"id"}));
                            if (groupSite != null && groupSite.getId() != null) {
                                groupSiteIds.add(groupSite.getId());
                            }
                        } catch (Throwable t) {
                            if (!isInvalidRequestException(t)) {
                                logException(t);
                            }
                        } finally {
                            gate.release();
                        }
                    });
                }
            } catch (InterruptedException ie) {
                // An interrupt while waiting for a permit stops submission and returns the ids
                // gathered so far, with the flag restored.
                Thread.currentThread().interrupt();
            }
            return new ArrayList<>(groupSiteIds);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Adds, for each licensed user, the root site behind that user's OneDrive. Returns at once for
     * an empty list; per-user failures, a null drive included, are logged, quietly for
     * invalidRequest, and that user is skipped.
     */
    private void getPersonalSites(final List<Site> rootSites,
                                  final List<String> licensedUserIds,
                                  final int parallelism) {
        if (licensedUserIds.isEmpty()) {
            return;
        }
        // Tasks write only to this synchronized list; rootSites is touched after the executor's
        // close has waited for them all, so the caller's plain list is never written from two
        // threads.
        final List<Site> collected = Collections.synchronizedList(new ArrayList<>());
        final Semaphore gate = new Semaphore(parallelism);
        try (final ExecutorService exec = Executors.newVirtualThreadPerTaskExecutor()) {
            for (String id : licensedUserIds) {
                gate.acquire();
                exec.submit(() -> {
                    try {
                        Drive drive = getWithRetry(() -> graphClient.drives().byDriveId(id)
                            .get(c -> c.queryParameters.select = oneDriveSelectFields));
                        // Exhausted retries throw the throttling exception; it is caught and logged
                        // below.
                        if (drive.getWebUrl() != null) {
                            // SharePointUtils derives the personal site's path from the drive's
                            // web URL, and that path is used as the site id for the lookup.
                            final String sitePath = SharePointUtils.extractPersonalSitePath(drive.getWebUrl());
                            Site rootSite = getWithRetry(() -> graphClient.sites().bySiteId(sitePath)
                                .get(c -> c.queryParameters.select = sharePointSelectFields));
                            if (isValidSite(rootSite)) {
                                collected.add(rootSite);
                            }
                        }
                    } catch (Throwable t) {
                        if (!isInvalidRequestException(t)) {
                            logException(t);
                        }
                    } finally {
                        gate.release();
                    }
                });
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        rootSites.addAll(collected);
    }

    /**
     * Appends only entries with a root facet that pass isValidSite; a null page adds nothing.
     */
    void collectSiteInfo(final List<Site> rootSites, final List<Site> page) {
        if (page == null) {
            return;
        }
        for (Site site : page) {
            if (site.getRoot() != null && isValidSite(site)) {
                rootSites.add(site);
            }
        }
    }

    /**
     * Keeps the first site seen for each id, in first-seen order: ids a, b, a give the first a and
     * b. A null or empty list is returned as the same object, not a copy.
     */
    static List<Site> dedupById(final List<Site> sites) {
        if (sites == null || sites.isEmpty()) {
            return sites;
        }
        final Map<String, Site> byId = new LinkedHashMap<>();
        for (final Site site : sites) {
            byId.putIfAbsent(site.getId(), site);
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Delegates the check to SharePointUtils.isValidSite and logs id, name and URL of each
     * rejected site.
     */
    private boolean isValidSite(Site site) {
        boolean valid = true;
        if (!SharePointUtils.isValidSite(site)) {
            valid = false;
            String logMessage = "Ignored invalid site ID: " + site.getId() +
                    ", site name: " + site.getName() +
                    ", site URL: " + site.getWebUrl();
            logInfo(logMessage);
        }
        return valid;
    }

    /**
     * Valid only when not null and the id is neither null nor empty; rejected non-null users are
     * logged with display name and mail.
     */
    private boolean isValidUser(User user) {
        if (user == null) {
            return false;
        }
        boolean valid = true;
        if (user.getId() == null || user.getId().isEmpty()) {
            valid = false;
            String logMessage = "Ignored invalid user ID: " + user.getId() +
                    ", user display name: " + user.getDisplayName() +
                    ", user mail: " + user.getMail();
            logInfo(logMessage);
        }
        return valid;
    }

    /**
     * Lists a site's direct subsites across all pages. The stopListener is checked only before
     * each next page, and a stop discards what was fetched; failures are logged. An empty result
     * can thus mean a stop, a failure or no subsites.
     */
    public List<Site> getSubSitesByParentId(String parentSiteId, StopListener stopListener) {
        try {
            assertNotEmptyClient();
            SiteCollectionResponse siteResponse = getCollectionPageWithRetry(() ->
                graphClient.sites().bySiteId(parentSiteId).sites().get(c -> c.queryParameters.select = sharePointSelectFields));
            List<Site> subSites = new ArrayList<>(siteResponse.getValue());
            while (siteResponse.getOdataNextLink() != null) {
                if (stopListener != null && stopListener.isStopped()) {
                    return Collections.emptyList();
                }
                final String nextLink = siteResponse.getOdataNextLink();
                siteResponse = getCollectionPageWithRetry(() ->
                    graphClient.sites().bySiteId(parentSiteId).sites().withUrl(nextLink).get());
                subSites.addAll(siteResponse.getValue());
            }

            return subSites;
        } catch (Throwable t) {
            logInfo("Failed to get subsites of the parent site ID: " + parentSiteId);
            logException(t);
            return Collections.emptyList();
        }
    }

    /**
     * Reads only parentReference and returns its siteId, or null when the site has none; failures
     * are wrapped and thrown.
     */
    public String getParentSiteId(String subSiteId) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            Site site = getWithRetry(
                () -> graphClient.sites().bySiteId(subSiteId)
                    .get(c -> c.queryParameters.select = new String[] {"parentReference"}));

            // Exhausted retries throw the throttling exception, which is wrapped below.
            return site.getParentReference() == null
                ? null
                : site.getParentReference().getSiteId();
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Returns the ids of a site's users who count toward licensing. A subsite given its parent's
     * list reuses it unless it has its own role assignments and is not personal. A personal site
     * counts its drive owner; other sites get direct users and group ids from SharePoint, and
     * groups are expanded through Graph. When SharePoint gives no members, the answer falls back
     * to allLicenseCountingUsers or to all licensed Member users with mailbox type user.
     */
    public List<String> collectMembersOfSite(final Site site,
                                             final String username,
                                             final String password,
                                             final ExchangeGraphHostInfo graphHostInfo,
                                             final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap,
                                             final List<String> allLicenseCountingUsers,
                                             final Map<String, String> mailboxTypeMap,
                                             final List<String> membersOfParentSite,
                                             final boolean skipPreflightAccessCheck) throws ExchangeGraphServiceException, SharePointOnlineServiceException {
        // One-element arrays hold the preflight thread, set here, and the error that thread
        // records; join makes the thread's write visible before reapTestPermissionAndRoute reads
        // it.
        final Thread[] testPermThreadRef = { null };
        final Throwable[] testPermErrRef = { null };

        // The domain selects the SharePointOnlineService; a site id with no readable domain stops
        // the call.
        String domain = SharePointUtils.extractDomainFromSharePointSiteId(site.getId());
        if (domain == null) {
            throw new SharePointOnlineServiceException("Invalid domain");
        }

        // The caller's map is filled in place, so later calls for the same domain reuse this
        // service.
        if (!domainSharePointOnlineServiceMap.containsKey(domain)) {
            SharePointOnlineService sharePointOnlineService = new SharePointOnlineService(username, password, domain, loggerInfo, graphHostInfo);
            domainSharePointOnlineServiceMap.put(domain, sharePointOnlineService);
        }
        SharePointOnlineService sharePointOnlineService = domainSharePointOnlineServiceMap.get(domain);
        if (membersOfParentSite != null) {
            // this is subsite and it doesn't have custom role assignments
            boolean hasUniqueRoleAssignments = false;
            try {
                hasUniqueRoleAssignments = sharePointOnlineService.hasUniqueRoleAssignments(site.getWebUrl());
            } catch (Throwable t) {
                // On access denied the service account is made site collection administrator of
                // the root site and the check is made once more; a second failure propagates.
                if (SharePointUtils.isAccessDeniedException(t)) {
                    assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
                    hasUniqueRoleAssignments = sharePointOnlineService.hasUniqueRoleAssignments(site.getWebUrl());
                } else {
                    throw t;
                }
            }
            // The empty branch falls through to member collection; every other case, any personal
            // subsite included, returns the parent's list.
            if (hasUniqueRoleAssignments && !SharePointUtils.isPersonalSite(site)) {
                // subsite has own role assignments and can't use parent site members list
            } else {
                return membersOfParentSite;
            }
        }

        try {
            // personal site: run testSitePermission in the background while the members are
            // collected below; the thread is joined before this method returns or throws.
            if (SharePointUtils.isPersonalSite(site) && !skipPreflightAccessCheck) {
                testPermThreadRef[0] = Thread.ofVirtual().start(() -> {
                    try {
                        sharePointOnlineService.testSitePermission(site.getWebUrl());
                    } catch (Throwable t) {
                        testPermErrRef[0] = t;
                    }
                });
            }

            AbstractMap.SimpleEntry<Set<String>, Set<String>> members;
            if (SharePointUtils.isPersonalSite(site)) {
                final Set<String> owners = new HashSet<>();
                // A personal site counts only the owner of its drive and no groups; a null owner
                // leaves the owner set empty.
                final String siteOwnerId = getSiteOwnerId(site.getId());
                if (siteOwnerId != null) {
                    owners.add(siteOwnerId);
                }
                members = new AbstractMap.SimpleEntry<>(owners, Collections.emptySet());
            } else {
                try {
                    members = sharePointOnlineService.collectMembersOfSite(site.getWebUrl());
                } catch (Throwable t) {
                    // Same recovery as the subsite check: access denied grants the administrator
                    // role on the root site, then a single second attempt.
                    if (SharePointUtils.isAccessDeniedException(t)) {
                        assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
                        members = sharePointOnlineService.collectMembersOfSite(site.getWebUrl());
                    } else {
                        throw t;
                    }
                }
            }
            // members can be null only from the SharePoint call on the non-personal branch, where
            // no preflight thread was started, so these early returns leave no thread to join.
            if (members == null) {
                // A caller-supplied list of license-counting users is returned as is, skipping the
                // tenant-wide user scan.
                if (allLicenseCountingUsers != null) {
                    return allLicenseCountingUsers;
                }

                final List<User> users = getUsers().getUsers();
                // Mailbox types are fetched for every user, 20 at a time, when the cache is empty
                // or smaller than the user list: 40 cached entries and 100 users refetch all 100
                // and overwrite the 40.
                if (mailboxTypeMap.isEmpty() || mailboxTypeMap.size() < users.size()) {
                    List<String> userIds = users
                        .stream()
                        .map(user -> user.getId())
                        .collect(Collectors.toList());

                    mailboxTypeMap.putAll(getMailboxTypeMap(userIds, 20));
                }

                // Applies the tests of shouldCountLicense, except the id check getUsers already
                // made, plus mailbox type user; a user missing from the map, or cached with the
                // unavailable marker, is left out.
                return users
                    .stream()
                    .filter(user -> MEMBER_USER_TYPE.equalsIgnoreCase(user.getUserType()))
                    .filter(user -> user.getAssignedLicenses() != null && !user.getAssignedLicenses().isEmpty())
                    .filter(user -> !ExchangeUtils.shouldIgnoreLicenseCounting(user))
                    .filter(user -> mailboxTypeMap.containsKey(user.getId()) && USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxTypeMap.get(user.getId())))
                    .map(user -> user.getId())
                    .collect(Collectors.toList());
            }

            Set<String> specificUsers = members.getKey();
            List<String> allMembersOfSite = new ArrayList<>();
            // A user Graph can't return becomes null and fails shouldCountLicense; the contains
            // check keeps each counted id once.
            for (String member : specificUsers) {
                try {
                    if (!allMembersOfSite.contains(member)) {
                        User user = getUserByIdNoException(member);
                        if (shouldCountLicense(user)) {
                            String mailboxType = getOrLoadMailboxType(mailboxTypeMap, user.getId());
                            //Only count for normal user mailbox.
                            if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxType)) {
                                allMembersOfSite.add(user.getId());
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Anything thrown while resolving a direct user is wrapped and ends the whole
                    // call.
                    throw new ExchangeGraphServiceException(t);
                }
            }

            // The value side holds group ids; their members are counted under the same rules,
            // skipping ids already counted as direct users.
            if (members.getValue() != null) {
                Set<String> groupMembers = collectMembersFromGroupIds(members.getValue());
                for (String groupMember : groupMembers) {
                    if (!allMembersOfSite.contains(groupMember)) {
                        User user = getUserByIdNoException(groupMember);
                        if (shouldCountLicense(user)) {
                            String mailboxType = getOrLoadMailboxType(mailboxTypeMap, groupMember);
                            if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxType)) {
                                allMembersOfSite.add(groupMember);
                            }
                        }
                    }
                }
            }

            // Reap the test-permission result before returning and (on the access-denied
            // branch) invoke assignSiteCollectionAdministratorRole.
            reapTestPermissionAndRoute(site, username, sharePointOnlineService,
                testPermThreadRef, testPermErrRef);

            return allMembersOfSite;
        } catch (Throwable primary) {
            // Join the preflight thread on any failure path so it doesn't outlive this call.
            reapTestPermissionQuietly(testPermThreadRef[0]);
            // The original failure is rethrown after the join, so a preflight error never replaces
            // it.
            throw primary;
        }
    }

    /**
     * Waits for the preflight thread, if one was started, and acts on its result: no error
     * returns, access denied grants site collection administrator on the root site instead of
     * failing, and any other error is rethrown.
     */
    private void reapTestPermissionAndRoute(final Site site,
                                            final String username,
                                            final SharePointOnlineService sharePointOnlineService,
                                            final Thread[] testPermThreadRef,
                                            final Throwable[] testPermErrRef)
            throws SharePointOnlineServiceException, ExchangeGraphServiceException {
        final Thread testPermThread = testPermThreadRef[0];
        if (testPermThread == null) {
            return;
        }

        try {
            testPermThread.join();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            // An interrupted wait restores the flag and is reported as a SharePoint failure; the
            // preflight thread itself is not stopped.
            throw new SharePointOnlineServiceException(ie);
        }

        final Throwable testPermErr = testPermErrRef[0];
        if (testPermErr == null) {
            return;
        }
        if (SharePointUtils.isAccessDeniedException(testPermErr)) {
            assignSiteCollectionAdministratorRole(site, username, sharePointOnlineService);
            return;
        }
        // Unchecked exceptions and both declared checked types are rethrown unchanged; any other
        // checked exception or Error is wrapped in SharePointOnlineServiceException.
        if (testPermErr instanceof RuntimeException runtimeError) {
            throw runtimeError;
        }
        if (testPermErr instanceof SharePointOnlineServiceException spError) {
            throw spError;
        }
        if (testPermErr instanceof ExchangeGraphServiceException eg) {
            throw eg;
        }
        throw new SharePointOnlineServiceException(testPermErr);
    }

    /**
     * Join for failure paths: it ignores the preflight result and only restores the interrupt flag
     * if the wait is interrupted.
     */
    private void reapTestPermissionQuietly(final Thread testPermThread) {
        if (testPermThread == null) {
            return;
        }
        try {
            testPermThread.join();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Grants username the administrator role on the site collection root, looked up first when the
     * given site is not the root.
     */
    private void assignSiteCollectionAdministratorRole(Site site, String username, SharePointOnlineService sharePointOnlineService) throws  ExchangeGraphServiceException, SharePointOnlineServiceException{
        Site rootSite = getRootSite(site);
        sharePointOnlineService.assignSiteCollectionAdministratorRole(rootSite.getWebUrl(), username);
    }

    /**
     * A site with a root facet is its own collection root; otherwise the collection id is taken
     * from the composite site id and that site fetched.
     */
    private Site getRootSite(Site site) throws ExchangeGraphServiceException{
        if (site.getRoot() != null) {
            return site;
        }

        try {
            assertNotEmptyClient();
            final String siteCollectionId = SharePointUtils.extractSiteCollectionIdFromSiteId(site.getId());

            return getWithRetry(() ->
                graphClient.sites().bySiteId(siteCollectionId).get(c -> c.queryParameters.select = sharePointSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Lists each distinct domain once, in order of first appearance, logging the site it came
     * from.
     */
    private List<String> collectDomainsFromSites(List<Site> sites) {
        List<String> domains = new ArrayList<>();

        for (Site site : sites) {
            String domain = SharePointUtils.extractDomainFromSharePointSiteId(site.getId());
            if (!domains.contains(domain)) {
                domains.add(domain);
                String logMessage = "Found domain: " + domain +
                        " from site ID: " + site.getId() +
                        ", site name: " + site.getName();
                logInfo(logMessage);
            }
        }

        return domains;
    }

    /**
     * Creates one SharePointOnlineService per listed domain with the same credentials; a repeated
     * domain keeps its first service, and a constructor failure stops the whole map.
     */
    private Map<String, SharePointOnlineService> createDomainSharePointOnlineServiceMap(String username, String password, List<String> domains, ExchangeGraphHostInfo graphHostInfo)
            throws SharePointOnlineServiceException {
        Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap = new HashMap<>();

        for (String domain : domains) {
            if (!domainSharePointOnlineServiceMap.containsKey(domain)) {
                SharePointOnlineService sharePointOnlineService = new SharePointOnlineService(username, password, domain, loggerInfo, graphHostInfo);
                domainSharePointOnlineServiceMap.put(domain, sharePointOnlineService);
            }
        }

        return domainSharePointOnlineServiceMap;
    }

    /**
     * Unions the member ids of all given groups; a null set gives an empty result, and errors
     * thrown by getGroupMembers propagate.
     */
    private Set<String> collectMembersFromGroupIds(Set<String> groupIds) throws ExchangeGraphServiceException{
        Set<String> memberIds = new HashSet<>();
        if (groupIds == null) {
            return memberIds;
        }
        for (String groupId : groupIds) {
            final Set<String> groupMembers = getGroupMembers(groupId);
            memberIds.addAll(groupMembers);
        }
        return memberIds;
    }

    /**
     * Takes the site's default drive, falling back to the first drive listed for the site when the
     * default comes back null, and returns the owning user's id. Any failure is logged and gives
     * null, as does a drive without a user owner.
     */
    public String getSiteOwnerId(String siteId) throws ExchangeGraphServiceException {
        assertNotEmptyClient();
        Drive mainDrive = null;
        try {
            mainDrive = getWithRetry(() ->
                graphClient.sites().bySiteId(siteId).drive().get());

            if (mainDrive == null) {
                DriveCollectionResponse driveResponse = getCollectionPageWithRetry(() ->
                    graphClient.sites().bySiteId(siteId).drives().get());

                if (driveResponse != null && driveResponse.getValue() != null && !driveResponse.getValue().isEmpty()) {
                    mainDrive = driveResponse.getValue().get(0);
                }
            }

        } catch (Throwable t) {
            logException(t);
        }
        return mainDrive != null && mainDrive.getOwner() != null && mainDrive.getOwner().getUser() != null ?
                mainDrive.getOwner().getUser().getId() :
                null;
    }

    /**
     * Lists, on the beta client, the ids of groups whose resourceProvisioningOptions include Team.
     * These requests skip the retry helper, so a failure on any page ends the listing with a
     * wrapped exception.
     */
    private GetGroupsResponse getGroupsWithTeam() throws ExchangeGraphServiceException {
        try {
            assertNotEmptyBetaClient();
            GroupCollectionResponse response = betaGraphClient.groups().get(c -> {
                c.queryParameters.filter = "resourceProvisioningOptions/Any(x:x eq 'Team')";
                c.queryParameters.select = teamGroupSelectFields;
            });

            List<Group> groups = new ArrayList<>(response.getValue());
            while (response.getOdataNextLink() != null) {
                final String nextLink = response.getOdataNextLink();
                response = betaGraphClient.groups().withUrl(nextLink).get();
                groups.addAll(response.getValue());
            }

            return new GetGroupsResponse(groups);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Gets the team-group ids, then reads each team concurrently, at most parallelism at once.
     * Groups without a team are logged at info level and skipped, other per-group failures are
     * logged with a stack trace; list order follows completion.
     */
    public GetTeamsResponse getTeams(final int parallelism) throws ExchangeGraphServiceException {
        try {
            GetGroupsResponse groupsResponse = getGroupsWithTeam();
            // No team groups gives an empty response before the v1.0 client is checked or any
            // thread starts.
            if (groupsResponse.getGroups() == null || groupsResponse.getGroups().isEmpty()) {
                return new GetTeamsResponse(Collections.emptyList());
            }

            assertNotEmptyClient();
            final List<Team> teams = Collections.synchronizedList(new ArrayList<>());
            final Semaphore throttle = new Semaphore(parallelism);
            // No interrupt catch here: an interrupted acquire leaves this try, close waits for the
            // submitted tasks, and the outer catch wraps the interrupt.
            try (final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
                for (final Group group : groupsResponse.getGroups()) {
                    throttle.acquire();
                    executor.submit(() -> {
                        try {
                            final Team team = getWithRetry(() -> graphClient.teams().byTeamId(group.getId())
                                .get(c -> c.queryParameters.select = teamSelectFields));
                            if (team != null) {
                                teams.add(team);
                            }
                        } catch (Throwable t) {
                            // Only the caught throwable's own message is searched, not its causes.
                            if (exceptionMessageContains(t, "No team found with Group")) {
                                logInfo("GetTeams: no Team found with Group, skipping group " + group.getId());
                            } else {
                                logException(t);
                            }
                        } finally {
                            throttle.release();
                        }
                    });
                }
            }
            return new GetTeamsResponse(teams);
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    public Team getTeamById(String id) throws ExchangeGraphServiceException {
        try {
            assertNotEmptyClient();
            return getWithRetry(() ->
                graphClient.teams().byTeamId(id).get(c -> c.queryParameters.select = teamSelectFields));
        } catch (Throwable t) {
            throw new ExchangeGraphServiceException(t);
        }
    }

    /**
     * Pages through a team's members 999 at a time, drops those with a guest role, then resolves
     * users concurrently, from userCache when present, keeping those that pass shouldCountLicense
     * with mailbox type user. Any failure, including one in a single member task, is logged and
     * gives an empty list.
     */
    public List<String> getMembersOfTeam(final String teamId,
                                         final Map<String, String> mailboxTypeMap,
                                         final Map<String, User> userCache,
                                         final int parallelism) {
        try {
            assertNotEmptyClient();
            List<String> memberIds = new ArrayList<>();
            ConversationMemberCollectionResponse membersResponse = getCollectionPageWithRetry(() ->
                graphClient.teams()
                    .byTeamId(teamId)
                    .members()
                    .get(c -> {
                        c.queryParameters.top = 999;
                        c.queryParameters.select = TEAM_MEMBERS_SELECT_FIELDS;
                    }));
            List<ConversationMember> members = new ArrayList<>(membersResponse.getValue());
            while (membersResponse.getOdataNextLink() != null) {
                final String nextLink = membersResponse.getOdataNextLink();
                membersResponse = getCollectionPageWithRetry(() ->
                    graphClient.teams().byTeamId(teamId).members().withUrl(nextLink).get());
                members.addAll(membersResponse.getValue());
            }

            if (!members.isEmpty()) {
                for (ConversationMember member : members) {
                    if (member.getRoles() != null && member.getRoles().contains("guest")) {
                        continue;
                    }
                    // Each non-guest member is cast to AadUserConversationMember to read userId;
                    // any other member type throws here and, through the outer catch, empties the
                    // whole result.
                    memberIds.add(((AadUserConversationMember) member).getUserId());
                }
            }

            final Set<String> allMembersOfTeam = ConcurrentHashMap.newKeySet();
            final Semaphore memberGate = new Semaphore(parallelism);
            final Throwable[] memberFirstException = { null };
            try (final ExecutorService memberExec = Executors.newVirtualThreadPerTaskExecutor()) {
                for (final String member : memberIds) {
                    memberGate.acquire();
                    memberExec.submit(() -> {
                        try {
                            // userCache is only read; users fetched from Graph are not added to
                            // it.
                            final User user = userCache.containsKey(member) ? userCache.get(member) : getUserByIdNoException(member);
                            if (shouldCountLicense(user)) {
                                final String userId = user.getId();
                                final String mailboxType = getOrLoadMailboxType(mailboxTypeMap, userId);
                                if (USER_MAILBOX_TYPE.equalsIgnoreCase(mailboxType)) {
                                    allMembersOfTeam.add(userId);
                                }
                            }
                        } catch (Throwable inner) {
                            // Only the first failure across tasks is kept; locking the array makes
                            // the check-then-set atomic among tasks.
                            synchronized (memberFirstException) {
                                if (memberFirstException[0] == null) {
                                    memberFirstException[0] = inner;
                                }
                            }
                        } finally {
                            memberGate.release();
                        }
                    });
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new ExchangeGraphServiceException(ie);
            }
            // Checked after the executor's close has waited for every task, so one failed member
            // task turns the whole result into the empty list of the outer catch.
            if (memberFirstException[0] != null) {
                throw new ExchangeGraphServiceException(memberFirstException[0]);
            }
            return new ArrayList<>(allMembersOfTeam);
        } catch (Throwable t) {
            logException(t);
            return Collections.emptyList();
        }
    }

    /**
     * Lists a team's channels across pages with a fixed field set; unlike the other list methods
     * it returns null, not an empty list, on any failure.
     */
    public List<Channel> getChannelsOfTeam(String teamId) {
        try {
            assertNotEmptyClient();
            ChannelCollectionResponse channelsResponse = getCollectionPageWithRetry(() ->
                graphClient.teams()
                    .byTeamId(teamId)
                    .channels()
                    .get(c -> c.queryParameters.select = new String[]{
                        "id", "displayName", "description", "webUrl", "membershipType", "isFavoriteByDefault"
                    })
            );
            List<Channel> channels = new ArrayList<>(channelsResponse.getValue());
            while (channelsResponse.getOdataNextLink() != null) {
                final String nextLink = channelsResponse.getOdataNextLink();
                channelsResponse = getCollectionPageWithRetry(() ->
                    graphClient.teams().byTeamId(teamId).channels().withUrl(nextLink).get());
                channels.addAll(channelsResponse.getValue());
            }

            return channels;
        } catch (Throwable t) {
            logException(t);
            return null;
        }
    }

    /**
     * Checks that a user's credentials and the app's credentials together yield an access token,
     * using the password grant against the tenant's v1 oauth2/token endpoint. It returns normally
     * only when the reply holds a non-empty access_token, which is then dropped. The app signs a
     * certificate assertion when both key and certificate are given, otherwise it sends
     * clientSecret.
     */
    public void checkOAuth2ClientCredentialToken(String username, String password, String tenantId, String clientId, String clientSecret,
                                                 PrivateKey privateKey, X509Certificate certificate)
            throws Exception, OAuth2ClientCredentialInvalidException, NotConsentedClientIdException {
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig
                    .custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_MS)
                    .setSocketTimeout(Office365LibraryConstants.DEFAULT_SOCKET_TIMEOUT_MS)
                    .setConnectionRequestTimeout(Office365LibraryConstants.CONNECTION_REQUEST_TIMEOUT_MS).build())
                .build();

        String url = "https://login.microsoftonline.com/%s/oauth2/token";
        url = String.format(url, tenantId);

        boolean isUseCertificate = privateKey != null && certificate != null;
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>(6);
        params.add(new BasicNameValuePair("grant_type", "password"));
        params.add(new BasicNameValuePair("scope", "https://graph.microsoft.com/.default"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("resource", "https://graph.microsoft.com"));
        if (isUseCertificate) {
            params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"));
            // The assertion's audience is the same token URL the form is posted to.
            params.add(new BasicNameValuePair("client_assertion", getClientAssertion(privateKey, certificate, url, clientId)));
        } else {
            params.add(new BasicNameValuePair("client_secret", clientSecret));
        }

        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        // Both are closed on every path, so no connection or pool outlives the call.
        try (httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
            // A reply without a body is reported as invalid before any parsing.
            if (Objects.isNull(response.getEntity())) {
                throw new OAuth2ClientCredentialInvalidException("OAuth2 Empty response");
            }

            HttpEntity responseEntity = response.getEntity();
            String result = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);

            JsonObject convertedObject = new Gson().fromJson(result, JsonObject.class);

            // Any error property fails the check; an error_description containing the
            // not-consented code raises NotConsentedClientIdException, and other errors carry the
            // whole JSON reply.
            JsonElement errorElem = convertedObject.get("error");
            if (errorElem != null) {
                String errorDesc = convertedObject.get("error_description").getAsString();
                if (errorDesc.contains(ERROR_NOT_CONSENTED_CLIENT_ID)) {
                    throw new NotConsentedClientIdException(errorDesc);
                }

                throw new OAuth2ClientCredentialInvalidException(convertedObject.toString());
            }

            JsonElement accessTokenElem = convertedObject.get("access_token");
            if (accessTokenElem != null) {
                String token = accessTokenElem.getAsString();
                // A present but empty token is treated like a missing one.
                if (StringUtils.isEmpty(token)) {
                    throw new OAuth2ClientCredentialInvalidException("OAuth2 Access token is empty");
                }
            } else {
                throw new OAuth2ClientCredentialInvalidException("OAuth2 No access token in the response");
            }
        }
    }

    /**
     * Each required permission must match exactly or through its ReadWrite form, and the first
     * unmatched one gives false; an empty permission list passes whenever the token has roles.
     */
    private static boolean hasPermissions(String accessToken, List<String> permissions) {
        if (accessToken == null) {
            return false;
        }
        List<String> roles = getPermissionList(accessToken);
        if (roles == null || roles.isEmpty()) {
            return false;
        }

        for (String permission : permissions) {
            if (!roles.contains(permission) && !isRedundantPermission(roles, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Treats a ReadWrite role as covering the matching Read role: Files.Read.All is covered by
     * Files.ReadWrite.All. A permission containing .ReadWrite, or no .Read at all, is never
     * covered this way.
     */
    public static boolean isRedundantPermission(List<String> allPermissions, String permissionToCheck) {
        if (permissionToCheck.contains(".Read") && !permissionToCheck.contains(".ReadWrite")) {
            return allPermissions.contains(permissionToCheck.replace(".Read", ".ReadWrite"));
        }
        return false;
    }

    /**
     * Reads the roles claim from the token without checking its signature; JWT.decode throws on a
     * malformed token.
     */
    private static List<String> getPermissionList(String accessToken) {
        DecodedJWT decode = JWT.decode(accessToken);
        Claim claim = decode.getClaim("roles");
        return claim == null ? null : claim.asList(String.class);
    }

    /**
     * Roles of the app's current token, or null when the claim yields none.
     */
    public List<String> getPermissionList() {
        final String accessToken = clientCredentialProvider.getAccessToken();
        return getPermissionList(accessToken);
    }

    /**
     * Run before Graph calls so a missing client surfaces as ExchangeGraphServiceException rather
     * than a NullPointerException.
     */
    private void assertNotEmptyClient() throws ExchangeGraphServiceException {
        if (graphClient == null) {
            throw new ExchangeGraphServiceException("empty graph client!");
        }
    }

    private void assertNotEmptyBetaClient() throws ExchangeGraphServiceException {
        if (betaGraphClient == null) {
            throw new ExchangeGraphServiceException("empty beta graph client!");
        }
    }

    /**
     * Does nothing; implementing AutoCloseable lets callers put the service in try-with-resources.
     */
    @Override
    public void close() {
    }

    /**
     * Falls back to standard output when no logger was given.
     */
    private void logInfo(String logMessage) {
        if (loggerInfo != null) {
            loggerInfo.getLogger().info(logMessage);
        } else {
            System.out.println(logMessage);
        }
    }

    /**
     * Sends the full stack trace to the exception logger as one message; without one it goes to
     * standard error.
     */
    private void logException(Throwable t) {
        if (loggerInfo != null && loggerInfo.getExceptionLogger() != null) {
            StringWriter out = new StringWriter();
            t.printStackTrace(new PrintWriter(out));
            loggerInfo.getExceptionLogger().error(out.toString());
        } else {
            t.printStackTrace();
        }
    }

    private static boolean exceptionMessageContains(Throwable t, String value) {
        if (t == null) return false;
        String message = t.getMessage();
        if (message == null) return false;
        return message.contains(value);
    }

    /**
     * Looks at the HTTP status of the deepest cause, so an ApiException wrapped by the retry
     * helper or ExchangeGraphServiceException is still found; any other root gives false.
     */
    private static boolean isNotFoundException(Throwable initial) {
        final Throwable cause = getRootCause(initial);
        if (cause instanceof ApiException) {
            final int errCode = ((ApiException)cause).getResponseStatusCode();
            return errCode == 404;
        }
        return false;
    }

    private static boolean isForbiddenException(Throwable initial) {
        final Throwable cause = getRootCause(initial);
        if (cause instanceof ApiException) {
            final int errCode = ((ApiException)cause).getResponseStatusCode();
            return errCode == 403;
        }
        return false;
    }

    /**
     * True only when the deepest cause is an ODataError whose main error code equals
     * INVALID_REQUEST_CODE, ignoring case.
     */
    private static boolean isInvalidRequestException(Throwable initial) {
        final Throwable cause = getRootCause(initial);
        if (cause instanceof ODataError oDataError) {
            final MainError mainError = oDataError.getError();
            final String errCode = mainError != null ? mainError.getCode() : null;
            return errCode != null && errCode.equalsIgnoreCase(Office365LibraryConstants.INVALID_REQUEST_CODE);
        }
        return false;
    }

    /**
     * Falls back to the initial throwable when no root cause is returned.
     */
    private static Throwable getRootCause(Throwable initial) {
        final Throwable cause = ExceptionUtils.getRootCause(initial);
        return cause != null ? cause : initial;
    }

    public String getAccessToken() {
        return clientCredentialProvider.getAccessToken();
    }

    /**
     * Builds the RS256 client assertion: the header carries the certificate as base64 DER in x5c
     * and a base64 SHA-1 hash of those bytes in x5t; issuer and subject are the client id,
     * audience the token URL, plus a random jti.
     */
    private String getClientAssertion(final PrivateKey privateKey, final X509Certificate certificate, final String url, final String clientId) {
        try {
            List<String> certs = new ArrayList<>();
            certs.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            // Signing needs only the private key; it must be an RSA key, otherwise the cast fails
            // and surfaces as a RuntimeException.
            Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey)privateKey);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(certificate.getEncoded());

            Calendar date = Calendar.getInstance();

            java.util.Date notBefore = new java.util.Date(date.getTimeInMillis());
            // The assertion is valid from now for 600000 ms, ten minutes.
            java.util.Date expiredAt = new java.util.Date(date.getTimeInMillis() + 600000);
            return JWT.create()
                    .withHeader(Collections.singletonMap("x5c", certs))
                    .withHeader(Collections.singletonMap("x5t", Base64.getEncoder().encodeToString(md.digest())))
                    .withIssuer(clientId)
                    .withSubject(clientId)
                    .withAudience(url)
                    .withJWTId(UUID.randomUUID().toString())
                    .withNotBefore(notBefore)
                    .withExpiresAt(expiredAt)
                    .sign(algorithm);
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Only an ApiException with status HTTP_TOO_MANY_REQUESTS, 503, 408, 504 or 502 is retried: it
     * waits getRetryAfter for the raised count and returns that count. Anything else is wrapped
     * and thrown, which ends the retry loop at once.
     */
    protected int handleRetryableGraphServiceErrors(Exception e, int retry) throws ExchangeGraphServiceException {
        if (e instanceof ApiException error) {
            logInfo("Response code: " + error.getResponseStatusCode() + ", message: " + error.getMessage() + ", retry: " + retry);

            if (error.getResponseStatusCode() == Office365LibraryConstants.HTTP_TOO_MANY_REQUESTS
                || error.getResponseStatusCode() == 503
                || error.getResponseStatusCode() == 408 // Request timeout
                || error.getResponseStatusCode() == 504 // Gateway Timeout
                || error.getResponseStatusCode() == 502) {

                // Extract Retry-After header safely
                Map<String, Set<String>> responseHeaders = error.getResponseHeaders();
                String retryAfterHeader = null;
                if (responseHeaders != null) {
                    // Only the first value stored under RETRY_AFTER is used.
                    Set<String> retryAfterValues = responseHeaders.get(RETRY_AFTER);
                    if (retryAfterValues != null && !retryAfterValues.isEmpty()) {
                        retryAfterHeader = retryAfterValues.iterator().next();
                    }
                }
                // The count is raised before the wait is computed, so the first retry uses the
                // plain base delay.
                retry++;
                long retryInterval = getRetryAfter(retryAfterHeader, retry);
                try {
                    sleep(retryInterval);
                } catch (InterruptedException ex) {
                    // An interrupted wait restores the flag, logs, and still returns the new
                    // count, so the loop goes on to its next attempt.
                    Thread.currentThread().interrupt();
                    logException(ex);
                }

                return retry;
            }
        }
        // Failures that are not ApiException, such as a RuntimeException from a supplier, land
        // here too.
        throw new ExchangeGraphServiceException(e);
    }


    /**
     * Returns the wait in milliseconds: the larger of Retry-After seconds and 10 s doubled per
     * earlier retry, plus up to 25 % jitter, capped at 180 s. executionCount must be at least 1.
     * Example: count 3 with header 30 gives max(30000, 40000) = 40000, then 40000 up to just under
     * 50000.
     */
    protected static long getRetryAfter(final String retryAfterHeader, final int executionCount) {
        // delay ~10s, ~20s, ~40s, ...
        final long baseDelayMillis = DELAY_MILLISECONDS * TIME_DELAY_BETWEEN_RETRIES;
        long retryDelay = baseDelayMillis;

        // Parse Retry-After header if present
        if (retryAfterHeader != null) {
            try {
                // A value that is not a whole number, such as an HTTP date, throws
                // NumberFormatException and leaves the base delay, which the backoff then meets or
                // exceeds.
                retryDelay = Long.parseLong(retryAfterHeader) * DELAY_MILLISECONDS;
            } catch (NumberFormatException ignored) {
                // Not a valid integer — fall back to exponential backoff
            }
        }

        // Exponential backoff based on retry count
        long backoffTime = baseDelayMillis * (1L << (executionCount - 1));

        // Take the maximum of the header value or backoff
        retryDelay = Math.max(retryDelay, backoffTime);

        final double jitter = ThreadLocalRandom.current().nextDouble() * 0.25;
        final long jittered = retryDelay + (long)(retryDelay * jitter);

        // With count 5 the backoff is 160000 ms; jitter can lift it to just under 200000, which
        // the cap cuts to 180000.
        return Math.min(jittered, TimeUnit.SECONDS.toMillis(MAX_RETRY_DELAY_SECONDS));
    }

    /**
     * Calls the supplier until it returns or a non-retryable error is thrown, at most MAX_RETRIES
     * times, waiting after each retryable failure. A supplier that returns null yields null, since
     * the throttling exception needs every attempt to have failed.
     */
    private <T> T getCollectionPageWithRetry(final Supplier<T> requestSupplier)
            throws ExchangeGraphServiceException, ExchangeGraphThrottlingException {
        int retry = 0;
        T result = null;
        while (retry < MAX_RETRIES) {
            try {
                result = requestSupplier.get();
            } catch (Exception e) {
                // Either returns the raised count after waiting, or throws and the exception
                // leaves this method unchanged.
                retry = handleRetryableGraphServiceErrors(e, retry);
                continue;
            }
            break;
        }
        // retry reaches MAX_RETRIES only when the fifth attempt also failed; five 429 replies, for
        // example, give the throttling exception after five waits.
        if (result == null && retry == MAX_RETRIES) {
            throw new ExchangeGraphThrottlingException("Exchange Graph API throttling detected.");
        }

        return result;
    }

    /**
     * The same retries for a single object. After five retryable failures it throws the throttling
     * exception, so callers never see exhaustion as a missing object and the exists checks count
     * it as existing.
     */
    private <T> T getWithRetry(final Supplier<T> requestSupplier)
            throws ExchangeGraphServiceException, ExchangeGraphThrottlingException {
        return getCollectionPageWithRetry(requestSupplier);
    }

    /**
     * Shared fallback for list methods: throttling is logged and answered with defaultValue only
     * when skipThrottledItems is set; every other case, throttling with the flag off included, is
     * wrapped in ExchangeGraphServiceException.
     */
    private <T> T handleException(Throwable throwable, T defaultValue) throws ExchangeGraphServiceException {
        if (throwable instanceof ExchangeGraphThrottlingException && skipThrottledItems) {
            logException(throwable);
            return defaultValue;
        } else {
            throw new ExchangeGraphServiceException(throwable);
        }
    }

}
