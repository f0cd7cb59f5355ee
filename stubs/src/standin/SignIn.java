/*
 * Stand-in for the Microsoft identity platform (a plain stand-in of a sign-in service, not
 * Microsoft's code): instance discovery for MSAL4J, the v2.0 client credentials token endpoint, the
 * v1 password grant, the SharePoint security token service (extSTS.srf) and the SharePoint forms
 * sign-in that turns its token into the rtFa and FedAuth cookies. Accounts, apps and their
 * permissions come from the sample tenant.
 */
package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

class SignIn {

  static final String GRAPH = "https://graph.microsoft.com";
  static final long TOKEN_SECONDS = 3600;

  /** An account signed in to SharePoint: by the forms sign-in (upn) or by an app token (appId). */
  record Session(String upn, String appId, String host, List<String> roles) {
  }

  private final StandIn standIn;
  private final Algorithm algorithm;
  /** The audience of each token issued and not expired, by token id. */
  private final Map<String, String> liveTokens = new ConcurrentHashMap<>();
  /** Security token service tokens, each for one account and SharePoint host. */
  private final Map<String, Session> stsTokens = new ConcurrentHashMap<>();
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();

  SignIn(StandIn standIn) {
    this.standIn = standIn;
    this.algorithm = Algorithm.RSA256((java.security.interfaces.RSAPublicKey) standIn.certificate.getPublicKey(), standIn.privateKey);
  }

  void expireSharePointSessions() {
    liveTokens.values().removeIf(resource -> !resource.equals(GRAPH));
    sessions.clear();
  }

  StandIn.Answer handle(StandIn.Call call) throws Exception {
    List<String> s = call.segments();
    if (call.path().equals("/common/discovery/instance")) {
      return instanceDiscovery();
    }
    if (call.path().equals("/extSTS.srf")) {
      return securityTokenService(call.text());
    }
    // The HTTP method is never checked in this stub, so a GET to a token path is handled as a
    // token request, whereas the real token endpoint turns down a GET with AADSTS900561.
    if (s.size() >= 3 && s.get(1).equals("oauth2") && s.getLast().equals("token")) {
      return token(s.getFirst(), call.path().contains("/v2.0/"), StandIn.parseForm(call.text()),
          "https://login.microsoftonline.com" + call.path());
    }
    return error(404, "invalid_request", "AADSTS900561: The endpoint only accepts POST requests.");
  }

  private StandIn.Answer instanceDiscovery() {
    JsonObject metadata = new JsonObject();
    metadata.addProperty("preferred_network", "login.microsoftonline.com");
    metadata.addProperty("preferred_cache", "login.windows.net");
    JsonArray aliases = new JsonArray();
    aliases.add("login.microsoftonline.com");
    aliases.add("login.windows.net");
    metadata.add("aliases", aliases);
    JsonArray list = new JsonArray();
    list.add(metadata);
    JsonObject answer = new JsonObject();
    answer.addProperty("tenant_discovery_endpoint", "https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration");
    answer.addProperty("api-version", "1.1");
    answer.add("metadata", list);
    return StandIn.Answer.json(200, answer);
  }

  /** Client credentials (v2.0, scope) or the password grant (v1, resource). */
  private StandIn.Answer token(String tenantId, boolean v2, Map<String, String> form, String tokenUrl) throws Exception {
    if (!standIn.isTenant(tenantId)) {
      return error(400, "invalid_request", "AADSTS90002: Tenant '" + tenantId + "' not found.");
    }
    String clientId = form.get("client_id");
    JsonObject app = standIn.find("apps", "clientId", clientId);
    if (app == null) {
      return error(400, "unauthorized_client", "AADSTS700016: Application with identifier '" + clientId
          + "' was not found in the directory '" + tenantId + "'.");
    }
    StandIn.Answer failed = authenticateClient(app, form, tokenUrl);
    if (failed != null) {
      return failed;
    }
    String resource = v2 ? resourceOf(form.get("scope")) : form.get("resource");
    List<String> roles = rolesFor(app, resource);
    if (roles == null) {
      return error(400, "invalid_resource", "AADSTS500011: The resource principal named " + resource + " was not found.");
    }
    JsonObject answer = new JsonObject();
    if ("password".equals(form.get("grant_type"))) {
      JsonObject user = standIn.user(form.get("username"));
      if (user == null || !form.get("password").equals(StandIn.string(user, "password"))) {
        return error(400, "invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.");
      }
      if (StandIn.flag(user, "mfa")) {
        return error(400, "invalid_grant", "AADSTS50076: Due to a configuration change made by your administrator, "
            + "or because you moved to a new location, you must use multi-factor authentication to access '" + resource + "'.");
      }
      if (!StandIn.flag(app, "consented")) {
        return error(400, "invalid_grant", "AADSTS65001: The user or administrator has not consented to use the application with ID '"
            + clientId + "'.");
      }
      answer.addProperty("access_token", issue(resource, clientId, StandIn.string(user, "userPrincipalName"), List.of()));
    } else {
      answer.addProperty("access_token", issue(resource, clientId, null, StandIn.flag(app, "consented") ? roles : List.of()));
    }
    answer.addProperty("token_type", "Bearer");
    answer.addProperty("expires_in", TOKEN_SECONDS);
    answer.addProperty("ext_expires_in", TOKEN_SECONDS);
    return StandIn.Answer.json(200, answer);
  }

  private StandIn.Answer authenticateClient(JsonObject app, Map<String, String> form, String tokenUrl) {
    String assertion = form.get("client_assertion");
    if (assertion != null) {
      if (StandIn.flag(app, "certificate") && validAssertion(assertion, form.get("client_id"), tokenUrl)) {
        return null;
      }
      return error(401, "invalid_client", "AADSTS700027: Client assertion failed signature validation.");
    }
    if (form.get("client_secret") == null || !form.get("client_secret").equals(StandIn.string(app, "secret"))) {
      return error(401, "invalid_client", "AADSTS7000215: Invalid client secret provided. Ensure the secret being sent in the request "
          + "is the client secret value, not the client secret ID, for a secret added to app '" + form.get("client_id") + "'.");
    }
    return null;
  }

  /** Signed (RS256 or PS256) with the key of the certificate in x5c, which must be the app's. */
  private boolean validAssertion(String assertion, String clientId, String tokenUrl) {
    try {
      DecodedJWT jwt = JWT.decode(assertion);
      X509Certificate certificate = standIn.certificate;
      List<String> x5c = jwt.getHeaderClaim("x5c").asList(String.class);
      if (x5c != null && !x5c.isEmpty()) {
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(x5c.getFirst())));
      }
      if (!certificate.equals(standIn.certificate)) {
        return false;
      }
      Signature signature;
      if ("PS256".equals(jwt.getAlgorithm())) {
        signature = Signature.getInstance("RSASSA-PSS");
        signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
      } else {
        signature = Signature.getInstance("SHA256withRSA");
      }
      signature.initVerify(certificate.getPublicKey());
      signature.update((jwt.getHeader() + "." + jwt.getPayload()).getBytes(StandardCharsets.US_ASCII));
      return signature.verify(Base64.getUrlDecoder().decode(jwt.getSignature()))
          && clientId.equals(jwt.getIssuer()) && clientId.equals(jwt.getSubject())
          && jwt.getAudience().contains(tokenUrl) && jwt.getExpiresAtAsInstant().isAfter(Instant.now());
    } catch (Exception e) {
      return false;
    }
  }

  /** "openid https://graph.microsoft.com/.default" gives "https://graph.microsoft.com". */
  private static String resourceOf(String scope) {
    for (String part : scope == null ? new String[0] : scope.split(" ")) {
      if (part.endsWith("/.default")) {
        return part.replace("/.default", "");
      }
    }
    return null;
  }

  /** The app's roles on Graph or on one of the tenant's SharePoint hosts; null for another resource. */
  private List<String> rolesFor(JsonObject app, String resource) {
    String sharePoint = "https://" + standIn.tenant.get("sharePointTenant").getAsString();
    String list;
    if (GRAPH.equals(resource)) {
      list = "graphRoles";
    } else if (resource != null && (resource.equals(sharePoint + ".sharepoint.com") || resource.equals(sharePoint + "-my.sharepoint.com"))) {
      list = "sharePointRoles";
    } else {
      return null;
    }
    return StandIn.array(app, list).asList().stream().map(e -> e.getAsString()).toList();
  }

  private String issue(String resource, String appId, String upn, List<String> roles) {
    String id = UUID.randomUUID().toString();
    liveTokens.put(id, resource);
    Instant now = Instant.now();
    return JWT.create()
        .withJWTId(id)
        .withAudience(resource)
        .withIssuer("https://sts.windows.net/" + standIn.tenant.get("tenantId").getAsString() + "/")
        .withClaim("tid", standIn.tenant.get("tenantId").getAsString())
        .withClaim("appid", appId)
        .withClaim("upn", upn)
        .withClaim("roles", roles)
        .withIssuedAt(Date.from(now))
        .withExpiresAt(Date.from(now.plusSeconds(TOKEN_SECONDS)))
        .sign(algorithm);
  }

  /** The token, when this stand-in issued it for that resource and it has not expired. */
  DecodedJWT verify(String authorization, String resource) {
    if (authorization == null || !authorization.startsWith("Bearer ")) {
      return null;
    }
    try {
      DecodedJWT jwt = JWT.require(algorithm).withAudience(resource).build().verify(authorization.substring(7));
      return liveTokens.containsKey(jwt.getId()) ? jwt : null;
    } catch (Exception e) {
      return null;
    }
  }

  /** The WS-Trust request of generateSAML: a BinarySecurityToken, or a fault that names the AADSTS code. */
  private StandIn.Answer securityTokenService(String request) {
    String userName = StringEscapeUtils.unescapeXml(first("Username", request));
    String password = StringEscapeUtils.unescapeXml(first("Password", request));
    String address = first("Address", request.substring(Math.max(0, request.indexOf("AppliesTo"))));
    JsonObject user = standIn.user(userName);
    String failure = null;
    if (user == null || password == null || !password.equals(StandIn.string(user, "password"))) {
      failure = "AADSTS50126: Error validating credentials due to invalid username or password.";
    } else if (StandIn.flag(user, "mfa")) {
      failure = "AADSTS50076: Due to a configuration change made by your administrator, you must use multi-factor authentication.";
    }
    if (failure != null) {
      return StandIn.Answer.text(200, "application/soap+xml; charset=utf-8",
          "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body><S:Fault><S:Code><S:Value>S:Sender</S:Value></S:Code>"
              + "<S:Reason><S:Text xml:lang=\"en-US\">Authentication Failure</S:Text></S:Reason><S:Detail><psf:error xmlns:psf=\"http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\">"
              + "<psf:internalerror><psf:text>" + failure + "</psf:text></psf:internalerror></psf:error></S:Detail></S:Fault></S:Body></S:Envelope>");
    }
    String token = "t=" + UUID.randomUUID() + "&p=";
    String host = address == null ? "" : address.replace("https://", "").replaceAll("/.*", "");
    stsTokens.put(token, new Session(StandIn.string(user, "userPrincipalName"), null, host, List.of()));
    Instant now = Instant.now();
    return StandIn.Answer.text(200, "application/soap+xml; charset=utf-8",
        "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
            + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
            + "<S:Body><wst:RequestSecurityTokenResponse><wst:TokenType>urn:passport:compact</wst:TokenType>"
            + "<wst:Lifetime><wsu:Created>" + now + "</wsu:Created><wsu:Expires>" + now.plusSeconds(8 * 3600) + "</wsu:Expires></wst:Lifetime>"
            + "<wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">" + StringEscapeUtils.escapeXml11(token)
            + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
  }

  private static String first(String element, String xml) {
    Matcher matcher = Pattern.compile("<(?:\\w+:)?" + element + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
    return matcher.find() ? matcher.group(1) : null;
  }

  /** POST /_forms/default.aspx?wa=wsignin1.0 with a token for this host: the session cookies. */
  StandIn.Answer formsSignIn(StandIn.Call call) {
    // An STS token is accepted here at any time after it was issued, since the 8-hour Expires
    // stated in the token response is never checked, while SharePoint refuses an expired sign-in
    // token.
    Session account = stsTokens.get(call.text().trim());
    if (account == null || !account.host().equals(call.host())) {
      return StandIn.Answer.text(403, "text/html", "<html><body>Sign-in token not accepted.</body></html>");
    }
    String fedAuth = UUID.randomUUID().toString();
    // A FedAuth session here lasts until expireSharePointSessions clears them all, with no
    // lifetime on the cookie or the session, unlike SharePoint's FedAuth sessions, which expire.
    sessions.put(fedAuth, account);
    return StandIn.Answer.text(200, "text/html", "<html><body>Signed in.</body></html>")
        .with("Set-Cookie", "rtFa=" + UUID.randomUUID() + "; path=/; secure; HttpOnly")
        .with("Set-Cookie", "FedAuth=" + fedAuth + "; path=/; secure; HttpOnly");
  }

  /** Who calls SharePoint: the FedAuth cookie's account or the app of a SharePoint bearer token. */
  Session caller(StandIn.Call call) {
    String cookie = call.header("Cookie");
    if (cookie != null) {
      Matcher matcher = Pattern.compile("FedAuth=([^;\\s]+)").matcher(cookie);
      // rtFa is tenant-wide, so a session reaches every host of the tenant, the admin center too
      return matcher.find() ? sessions.get(matcher.group(1)) : null;
    }
    // the admin center takes the token of the tenant's SharePoint
    DecodedJWT jwt = verify(call.header("Authorization"), "https://" + call.host().replace("-admin.sharepoint.com", ".sharepoint.com"));
    return jwt == null ? null : new Session(null, jwt.getClaim("appid").asString(), call.host(), jwt.getClaim("roles").asList(String.class));
  }

  static StandIn.Answer error(int status, String error, String description) {
    JsonObject body = new JsonObject();
    body.addProperty("error", error);
    body.addProperty("error_description", description);
    body.addProperty("timestamp", Instant.now().toString());
    return StandIn.Answer.json(status, body);
  }
}
