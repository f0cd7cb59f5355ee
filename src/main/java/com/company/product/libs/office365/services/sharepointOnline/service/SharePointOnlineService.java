/*
 * Calls SharePoint Online REST endpoints on a site and on the tenant admin center to check unique
 * permissions, list site members and groups, and make a user site administrator. Every GET and
 * JSON POST goes through getJsonString or postJsonString, which pick the credential by mode. When
 * a failure message contains "401" or "expired", they log in again through login and retry exactly
 * once. login replaces accessToken, or reloads the certificate token, in place, so each request
 * reads the credential afresh instead of caching it. Responses are parsed as JSON wrapped in a
 * top-level "d" object.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.model.SharePointTokenInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Authenticates in the constructor by certificate or by username/password. A non-null
 * certificateClientCredentialProvider selects certificate mode for every request below.
 */
public class SharePointOnlineService {
    /**
     * Password mode only: holds the pair from the helper's login. It is replaced on each re-login
     * and set to null when a re-login returns nothing, and it stays null in certificate mode.
     */
    private Pair<String, String> accessToken;
    private final String username;
    private final String password;
    private final String domain;
    private final ClientCredentialProvider certificateClientCredentialProvider;

    private static final String USER_PRINCIPAL_NAME = "UserPrincipalName";
    private static final String LOGIN_NAME_PROPERTY = "LoginName";
    private static final String PRINCIPAL_TYPE_PROPERTY = "PrincipalType";

    private static final String ADMIN_CENTER_URL_SUFFIX = "-admin.sharepoint.com";
    private static final String PRIVATE_DOMAIN_SUFFIX = "-my";
    private static final String PROCESS_QUERY_PATH = "/_vti_bin/client.svc/ProcessQuery";
    private static final String ROLE_ASSIGNMENTS_PATH = "/_api/web/RoleAssignments";
    private static final String CONTEXT_INFO_PATH = "/_api/ContextInfo";
    private static final String SHAREPOINT_SCOPE = "https://%s.sharepoint.com/.default";

    private final LoggerInfo loggerInfo;
    private final SharePointOnlineHelper sharePointOnlineHelper;


    public SharePointOnlineService(String username, String password, String domain, LoggerInfo loggerInfo, ExchangeGraphHostInfo graphHostInfo) throws SharePointOnlineServiceException {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.loggerInfo = loggerInfo;
        // Built before the mode branch because the password branch logs in through it.
        this.sharePointOnlineHelper = new SharePointOnlineHelper(this.loggerInfo);

        if (graphHostInfo.isUseCertificate()) {
            certificateClientCredentialProvider = createCertificateClientCredentialProvider(graphHostInfo, domain);
            // Fetching the token now makes a bad certificate fail at construction instead of on
            // the first request.
            if (certificateClientCredentialProvider.getAccessToken() == null) {
                throw new SharePointOnlineServiceException("InvalidCertificateAuthenticationToken");
            }
        } else {
            // The final field must be set on both branches; null is what isUseClientCertificate
            // reads as password mode.
            certificateClientCredentialProvider = null;

            SharePointTokenInfo tokenInfo = sharePointOnlineHelper.login(username, password, domain);
            if (Objects.nonNull(tokenInfo)) {
                accessToken = tokenInfo.getAccessToken();
            }
            // A login that returns an info object with a null pair, or a pair with a null side, is
            // rejected the same as no login at all.
            if (accessToken == null || accessToken.getKey() == null || accessToken.getValue() == null) {
                throw new SharePointOnlineServiceException("InvalidAuthenticationToken");
            }
        }
    }

    private String getAdminCenterUrl() {
        String correctedDomain = domain;
        if (correctedDomain.endsWith(PRIVATE_DOMAIN_SUFFIX)) {
            correctedDomain = correctedDomain.substring(0, correctedDomain.length() - PRIVATE_DOMAIN_SUFFIX.length());
        }
        return "https://" + correctedDomain + ADMIN_CENTER_URL_SUFFIX;
    }

    private String getAdminCenterProcessQueryUrl() {
        return getAdminCenterUrl() + PROCESS_QUERY_PATH;
    }

    private String getAdminCenterContextInfoUrl() {
        return getAdminCenterUrl() + CONTEXT_INFO_PATH;
    }

    public boolean hasUniqueRoleAssignments(String webUrl) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();
        String uniqueRoleAssignmentsCheckUrl = webUrl + "/_api/web?$select=HasUniqueRoleAssignments";
        String jsonString = getJsonString(uniqueRoleAssignmentsCheckUrl);
        // A null body gives false instead of an error. A body lacking the property throws
        // NullPointerException at get(...).toString(). A JSON boolean true prints as "true" and
        // matches.
        if (jsonString != null) {
            JsonObject web = getJsonResultAsObject(jsonString, uniqueRoleAssignmentsCheckUrl);
            return web.get("HasUniqueRoleAssignments").toString().equalsIgnoreCase("true");
        }
        return false;
    }

    /**
     * Uses the SharePoint REST API: posts a CSOM XML request to the admin center ProcessQuery endpoint
     * (https://&lt;tenant&gt;-admin.sharepoint.com/_vti_bin/client.svc/ProcessQuery).
     */
    public void assignSiteCollectionAdministratorRole(String webUrl, String username) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();

        // The digest comes from the admin center's context info, the same host the CSOM request is
        // posted to, and is sent with that post.
        String formDigestValue = getFormDigestValue(getAdminCenterContextInfoUrl());

        // CSOM request: look up the site properties by URL, then set the given user as site admin
        String requestData =
                "<Request AddExpandoFieldTypeSuffix=\"true\" SchemaVersion=\"15.0.0.0\" LibraryVersion=\"16.0.0.0\" ApplicationName=\"Java Library\" xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\"><Actions><ObjectPath Id=\"2\" ObjectPathId=\"1\" /><ObjectPath Id=\"4\" ObjectPathId=\"3\" /><ObjectPath Id=\"6\" ObjectPathId=\"5\" /></Actions><ObjectPaths><Constructor Id=\"1\" TypeId=\"{268004ae-ef6b-4e9b-8425-127220d84719}\" /><Method Id=\"3\" ParentId=\"1\" Name=\"GetSitePropertiesByUrl\"><Parameters><Parameter Type=\"String\">" + escapeXml(webUrl) + "</Parameter><Parameter Type=\"Boolean\">" +
                        "true" +
                        "</Parameter></Parameters></Method><Method Id=\"5\" ParentId=\"1\" Name=\"SetSiteAdmin\"><Parameters><Parameter Type=\"String\">" + escapeXml(webUrl) +
                        "</Parameter><Parameter Type=\"String\">" + escapeXml(username) + "</Parameter><Parameter Type=\"Boolean\">" +
                        "true" +
                        "</Parameter></Parameters></Method></ObjectPaths></Request>";


        // In certificate mode the app's token goes as a bearer token; there is no cookie pair.
        String processQueryJsonString = isUseClientCertificate()
                ? sharePointOnlineHelper.postXml(getCertificateAccessToken(), getAdminCenterProcessQueryUrl(), requestData, formDigestValue, true)
                : sharePointOnlineHelper.postXml(accessToken, getAdminCenterProcessQueryUrl(), requestData, formDigestValue, true);

        // Success is judged only by the response text containing ErrorInfo":null; any other text,
        // or a null response, is thrown as the exception message. The XML post is not wrapped in
        // the re-login retry that the digest fetch gets.
        if (processQueryJsonString == null || !processQueryJsonString.contains("ErrorInfo\":null")) {
            throw new SharePointOnlineServiceException(processQueryJsonString);
        }
    }

    // escapes a value for use as XML text content
    private String escapeXml(String value) {
        // & is replaced first so the entities added by later steps are not escaped again: "a<b"
        // gives "a&lt;b", while replacing & last would give "a&amp;lt;b". A null value comes back
        // as null.
        if (value == null) return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Posts an empty body to the context info URL, with the re-login retry of postJsonString, and
     * reads d.GetContextWebInformation.FormDigestValue. A null response throws "Cannot get
     * FormDigestValue".
     */
    private String getFormDigestValue(String contextInfoUrl) throws SharePointOnlineServiceException {
        String formDigestValueJsonString = postJsonString(contextInfoUrl, null, null);
        if (formDigestValueJsonString != null) {
            JsonObject formDigest = getJsonResultAsObject(formDigestValueJsonString, contextInfoUrl);
            return formDigest.getAsJsonObject("GetContextWebInformation").get("FormDigestValue").getAsString();
        }

        throw new SharePointOnlineServiceException("Cannot get FormDigestValue");
    }

    public void testSitePermission(String webUrl) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();
        String roleAssignmentsUrl = webUrl + ROLE_ASSIGNMENTS_PATH;

        // The body is discarded. The call only lets the helper's exception, after one re-login
        // retry, reach the caller, so a normal return means only that nothing was thrown.
        getJsonString(roleAssignmentsUrl);
    }

    /**
     * Returns user principal names as the key and domain group ids as the value. It returns null
     * as soon as a collected principal matches isEveryone, discarding what was gathered. Cost: one
     * GET for the assignments, then for each assignment one GET for its bindings and, if it
     * qualifies, one for the member and one more for a SharePoint group's users, so N assignments
     * need at most 3N+1 GETs.
     */
    public AbstractMap.SimpleEntry<Set<String>, Set<String>> collectMembersOfSite(String webUrl) throws SharePointOnlineServiceException {
        assertNotEmptyAccessToken();
        Set<String> listMembers = new HashSet<>();
        Set<String> groupIds = new HashSet<>();
        String roleAssignmentsUrl = webUrl + ROLE_ASSIGNMENTS_PATH;
        String jsonString = getJsonString(roleAssignmentsUrl);
        // A body that does not parse to an object with d.results is logged with the URL, and the
        // exception is rethrown.
        JsonArray roleAssignments = getJsonResultAsArray(jsonString, roleAssignmentsUrl);

        for (int i = 0; i < roleAssignments.size(); i++) {
            JsonObject roleAssignment = roleAssignments.get(i).getAsJsonObject();
            // if (roleBindingUri of this roleAssignment has RoleTypeKind is 5 (Contribute) or 6 (Full Control))
            if (isMemberRole(roleAssignment)) {
                String memberUri = getMemberUri(roleAssignment);
                JsonObject member = getJsonResultAsObject(getJsonString(memberUri), memberUri);
                // Read as a string, so isSharePointGroup, isUser and isDomainGroup compare the
                // JSON number as text.
                String principalType = member.get(PRINCIPAL_TYPE_PROPERTY).getAsString();
                // SharePoint groups are expanded one level through their deferred Users link, and
                // each user inside is then classified like a direct member.
                if (isSharePointGroup(principalType)) {
                    String usersUri = getUsersUri(member);
                    JsonArray users = getJsonResultAsArray(getJsonString(usersUri), usersUri);
                    for (int j = 0; j < users.size(); j++) {
                        JsonObject user = users.get(j).getAsJsonObject();
                        String userPrincipalType = user.get(PRINCIPAL_TYPE_PROPERTY).getAsString();
                        if (collectUserOrGroup(listMembers, groupIds, user, userPrincipalType)) return null;
                    }
                } else {
                    if (collectUserOrGroup(listMembers, groupIds, member, principalType)) return null;
                }
            }
        }
        return new AbstractMap.SimpleEntry<>(listMembers, groupIds);
    }

    private String getJsonString(String url) throws SharePointOnlineServiceException {
        String jsonString;
        try {
            // Encoding happens at the start of the try and url is reassigned, so the retry below
            // sends the same encoded URL.
            url = replaceSpaceUrl(url);
            if (isUseClientCertificate()) {
                jsonString = sharePointOnlineHelper.get(getCertificateAccessToken(), url, true);
            } else {
                jsonString = sharePointOnlineHelper.get(accessToken, url, true, false);
            }
        } catch (Throwable t) {
            // shouldRetry logs in again before returning true, so the repeat call below reads the
            // new token. A failure of the repeat call propagates unchanged.
            if (!shouldRetry(t)) throw t;
            if (isUseClientCertificate()) {
                jsonString = sharePointOnlineHelper.get(getCertificateAccessToken(), url, true);
            } else {
                jsonString = sharePointOnlineHelper.get(accessToken, url, true, false);
            }
        }
        return jsonString;
    }

    private String replaceSpaceUrl(String url) {
        // replaceAll takes a regex, but a single space is literal here. Only spaces change, so
        // "/sites/My Site" becomes "/sites/My%20Site".
        return url.replaceAll(" ", "%20");
    }

    /**
     * Same single retry after re-login as getJsonString, but the URL is sent without space
     * encoding.
     */
    private String postJsonString(String url, String data, String formDigestValue) throws SharePointOnlineServiceException {
        String jsonString;
        try {
            if (isUseClientCertificate()) {
                jsonString = sharePointOnlineHelper.postJson(getCertificateAccessToken(), url, data, formDigestValue);
            } else {
                jsonString = sharePointOnlineHelper.postJson(accessToken, url, data, formDigestValue);
            }
        } catch (Throwable t) {
            if (!shouldRetry(t)) throw t;

            if (isUseClientCertificate()) {
                jsonString = sharePointOnlineHelper.postJson(getCertificateAccessToken(), url, data, formDigestValue);
            } else {
                jsonString = sharePointOnlineHelper.postJson(accessToken, url, data, formDigestValue);
            }
        }
        return jsonString;
    }

    /**
     * Retries only when the message contains "401" or "expired"; StringUtils.contains treats a
     * null message as no match. The re-login happens here, before returning true, and if it fails
     * its exception replaces the original one.
     */
    private boolean shouldRetry(Throwable t) throws SharePointOnlineServiceException {
        if (StringUtils.contains(t.getMessage(), "401") || StringUtils.contains(t.getMessage(), "expired")) {
            login(domain);
            return true;
        }
        return false;
    }

    private void assertNotEmptyAccessToken() throws SharePointOnlineServiceException {
        // Passes when either credential exists. After a password re-login that got no token,
        // accessToken is null, so every later public call stops here.
        if (accessToken == null && certificateClientCredentialProvider == null) {
            throw new SharePointOnlineServiceException("empty access token or certificate token provider!");
        }
    }

    /**
     * Returns true only for a domain group whose login name isEveryone matches, which makes
     * collectMembersOfSite give up with null. A user adds its principal name unless the name is
     * missing or is the text "null", and the sets drop duplicates. Other principal types are only
     * printed to standard output.
     */
    private boolean collectUserOrGroup(Set<String> listMembers, Set<String> groupIds, JsonObject user, String userPrincipalType) {
        if (isUser(userPrincipalType)) {
            // get UserPrincipalName (or email)
            JsonElement element = user.get(USER_PRINCIPAL_NAME);
            if (element != null && !element.isJsonNull()) {
                String userPrincipalName = element.getAsString();
                // ignore invalid one
                if (!userPrincipalName.equals("null")) listMembers.add(userPrincipalName);
            }
        } else if (isDomainGroup(userPrincipalType)) {
            //if this user is a Domain Group (at tenant level), then put the group ID
            JsonElement element = user.get(LOGIN_NAME_PROPERTY);
            if (element != null && !element.isJsonNull()) {
                String loginName = element.getAsString();
                if (isEveryone(loginName)) {
                    return true;
                } else {
                    // For the login name "c:0t.c|tenant|<tenantGuid>:<groupGuid>_o", field 2 is
                    // "<tenantGuid>:<groupGuid>_o", so the kept id includes the tenant prefix. A
                    // name with fewer than three fields throws ArrayIndexOutOfBoundsException.
                    String groupId = loginName.split("\\|")[2];
                    if (isValidGroupId(groupId)) {
                        groupIds.add(groupId);
                    }
                }
            }
        } else {
            //for other cases, log it to check
            System.out.println("Unsupported principal type: " + userPrincipalType);
        }
        return false;
    }

    private boolean isValidGroupId(String groupId) {
        // E.g. a login name like this:
        // c:0t.c|tenant|<tenantGuid>:<groupGuid>_o
        // the last _o indicates an Owner group; an Owner group is NOT a valid group
        return groupId != null && !groupId.endsWith("_o");
    }

    /**
     * The response gives an unexpanded property as {"__deferred": {"uri": ...}}; this method and
     * the two below read that link for a later GET. A missing object makes getAsJsonObject return
     * null, and the next call throws NullPointerException.
     */
    private String getUsersUri(JsonObject member) {
        return member.getAsJsonObject("Users").getAsJsonObject("__deferred").get("uri").getAsString();
    }

    private String getRoleDefinitionBindingsUri(JsonObject roleAssignment) {
        return roleAssignment.getAsJsonObject("RoleDefinitionBindings").getAsJsonObject("__deferred").get("uri").getAsString();
    }

    private String getMemberUri(JsonObject roleAssignment) {
        return roleAssignment.getAsJsonObject("Member").getAsJsonObject("__deferred").get("uri").getAsString();
    }

    /**
     * Costs one GET per role assignment. Returns true on the first binding whose RoleTypeKind text
     * is 5 or 6, and false when none matches, including an empty list.
     */
    private boolean isMemberRole(JsonObject roleAssignment) throws SharePointOnlineServiceException {
        // get roleDefinitionBindingsUri
        String roleDefinitionBindingsUri = getRoleDefinitionBindingsUri(roleAssignment);
        String jsonString = getJsonString(roleDefinitionBindingsUri);
        JsonArray roleDefinitionBindings = getJsonResultAsArray(jsonString, roleDefinitionBindingsUri);
        for (int i = 0; i < roleDefinitionBindings.size(); i++) {
            JsonObject roleDefinitionBinding = roleDefinitionBindings.get(i).getAsJsonObject();
            String roleTypeKind = roleDefinitionBinding.get("RoleTypeKind").getAsString();

            if (roleTypeKind.equals("5") || roleTypeKind.equals("6")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first login name must match exactly; the second is matched as a prefix, so any login
     * name that begins with it counts.
     */
    private boolean isEveryone(String loginName) {
        return loginName.equals("c:0(.s|true")
                || loginName.startsWith("c:0-.f|rolemanager|spo-grid-all-users");
    }

    /**
     * Principal type codes are compared as exact strings against the text from getAsString.
     */
    private boolean isSharePointGroup(String principalType) {
        return principalType.equals("8");
    }

    private boolean isDomainGroup(String principalType) {
        return principalType.equals("4");
    }

    private boolean isUser(String principalType) {
        return principalType.equals("1");
    }

    /**
     * In the shown calls, the domain parameter is always the domain field. In certificate mode
     * only the provider's token is reloaded. In password mode accessToken is overwritten, and set
     * to null before the throw when the helper returns nothing.
     */
    private void login(String domain) throws SharePointOnlineServiceException {
        if (isUseClientCertificate()) {
            //do nothing, just reload certificate access Token
            String newAccessToken = certificateClientCredentialProvider.reloadAccessToken();
            if (newAccessToken == null)
                throw new SharePointOnlineServiceException("InvalidCertificateAuthenticationToken");
        } else {
            SharePointTokenInfo tokenInfo = sharePointOnlineHelper.login(username, password, domain);
            accessToken = Objects.nonNull(tokenInfo) ? tokenInfo.getAccessToken() : null;
            if (accessToken == null || accessToken.getKey() == null || accessToken.getValue() == null) {
                throw new SharePointOnlineServiceException("InvalidAuthenticationToken");
            }
        }
    }

    /**
     * Expects {"d": {"results": [...]}}. A parse failure or a missing object raises an exception
     * that is logged with the body and URL and rethrown unchanged.
     */
    private JsonArray getJsonResultAsArray(String jsonString, String requestedUrl) {
        try {
            JsonObject json = JsonParser.parseString(jsonString).getAsJsonObject();
            return json.getAsJsonObject("d").getAsJsonArray("results");
        } catch (Throwable t) {
            logError("Invalid JSON string: " + jsonString + ", requested URL: " + requestedUrl);
            throw t;
        }
    }

    /**
     * Unlike the array variant, a body without "d" is not an error here: getAsJsonObject returns
     * null, and the caller fails later on that null.
     */
    private JsonObject getJsonResultAsObject(String jsonString, String requestedUrl) {
        try {
            JsonObject json = JsonParser.parseString(jsonString).getAsJsonObject();
            return json.getAsJsonObject("d");
        } catch (Throwable t) {
            logError("Invalid JSON string: " + jsonString + ", requested URL: " + requestedUrl);
            throw t;
        }
    }

    private void logInfo(String logMessage) {
        if (loggerInfo != null) loggerInfo.getLogger().info(logMessage);
        else System.out.println(logMessage);
    }

    /**
     * Falls back to standard output when no LoggerInfo was given.
     */
    private void logError(String logMessage) {
        if (loggerInfo != null) loggerInfo.getLogger().error(logMessage);
        else System.out.println(logMessage);
    }

    private boolean isUseClientCertificate() {
        return certificateClientCredentialProvider != null;
    }

    /**
     * Read on every request rather than cached, so the next call uses a token reloaded by login.
     */
    private String getCertificateAccessToken() {
        return certificateClientCredentialProvider.getAccessToken();
    }

    /**
     * The token scope is the tenant's SharePoint host built from domain; the client id,
     * certificate and tenant id come from graphHostInfo.
     */
    private ClientCredentialProvider createCertificateClientCredentialProvider(ExchangeGraphHostInfo graphHostInfo, String domain) {
        return new ClientCredentialProvider(
                graphHostInfo.getClientId(),
                Collections.singletonList(String.format(SHAREPOINT_SCOPE, domain)),
                null,
                graphHostInfo.getCertificate(),
                graphHostInfo.getTenantId(),
                null);
    }
}
