/*
 * Stand-in for SharePoint Online's REST API (not Microsoft's code), in its verbose OData shape:
 * a web's HasUniqueRoleAssignments and role assignments with their deferred members, role
 * definition bindings and SharePoint group users; the admin center's ContextInfo and the CSOM
 * SetSiteAdmin call; a document library (upload, download, HEAD, delete) and lists (items added,
 * and changed with X-HTTP-Method: MERGE). Callers are the forms sign-in's sessions, which see a
 * site only as its site collection admins, or apps with a SharePoint token.
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLConnection;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

class SharePoint {

  private static final String VERBOSE = "application/json;odata=verbose;charset=utf-8";
  private static final Pattern PRINCIPAL = Pattern.compile("(?i)web/RoleAssignments/GetByPrincipalId\\((\\d+)\\)/(Member|RoleDefinitionBindings)");
  private static final Pattern SITE_GROUP_USERS = Pattern.compile("(?i)web/SiteGroups/GetById\\((\\d+)\\)/Users");
  private static final Pattern ADD_FILE = Pattern.compile("(?i)web/GetFolderByServerRelativeUrl\\('(.*)'\\)/Files/add\\(url='(.*)',overwrite=(true|false)\\)");
  private static final Pattern FILE = Pattern.compile("(?i)web/GetFileByServerRelativeUrl\\('(.*)'\\)(/\\$value)?");
  private static final Pattern ITEMS = Pattern.compile("(?i)web/lists/GetByTitle\\('(.*)'\\)/items(?:\\((\\d+)\\))?");
  private static final Pattern SET_SITE_ADMIN = Pattern.compile("Name=\"SetSiteAdmin\"><Parameters><Parameter Type=\"String\">([^<]*)</Parameter>"
      + "<Parameter Type=\"String\">([^<]*)</Parameter><Parameter Type=\"Boolean\">(true|false)</Parameter>");

  private final StandIn standIn;
  /**
   * Digests here stay valid for as long as this object lives, although ContextInfo reports a
   * 1800-second timeout, whereas SharePoint Online rejects a digest once that timeout has passed.
   */
  private final Set<String> formDigests = ConcurrentHashMap.newKeySet();
  /** Files by server-relative URL, and list items by site URL and list title. */
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final Map<String, JsonArray> items = new ConcurrentHashMap<>();

  SharePoint(StandIn standIn) {
    this.standIn = standIn;
  }

  StandIn.Answer handle(StandIn.Call call) {
    SignIn.Session caller = standIn.signIn.caller(call);
    if (caller == null) {
      return error(401, "-2147024891, System.UnauthorizedAccessException", "The sign-in session has expired or is not valid.");
    }
    String method = call.header("X-HTTP-Method") != null ? call.header("X-HTTP-Method") : call.method();
    if (!method.equals("GET") && !method.equals("HEAD") && caller.upn() != null && !call.path().endsWith("/_api/ContextInfo")
        && !formDigests.contains(String.valueOf(call.header("X-RequestDigest")))) {
      return error(403, "-2130575251, Microsoft.SharePoint.SPException", "The security validation for this page is invalid.");
    }
    if (call.host().endsWith("-admin.sharepoint.com")) {
      return adminCenter(call, caller);
    }
    int api = call.path().indexOf("/_api/");
    JsonObject site = api < 0 ? null : standIn.graph.sites.stream()
        .filter(s -> StandIn.string(s, "webUrl").equalsIgnoreCase("https://" + call.host() + call.path().substring(0, api)))
        .findFirst().orElse(null);
    if (site == null) {
      return error(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
    }
    String path = call.path().substring(api + "/_api/".length());
    if (path.equals("ContextInfo")) {
      return contextInfo();
    }
    JsonObject collection = collection(site);
    // An app token reaches every site whatever roles it carries, since only forms sessions are
    // checked here, whereas SharePoint Online also checks that the app holds a Sites permission
    // before answering.
    if (caller.upn() != null && !StandIn.contains(StandIn.array(collection, "admins"), caller.upn())) {
      return error(403, "-2147024891, System.UnauthorizedAccessException",
          "Access denied. You do not have permission to perform this action or access this resource.");
    }
    JsonObject web = inheritsRoles(site) ? collection : site;
    String webUrl = StandIn.string(site, "webUrl");
    Matcher m;
    if (path.equalsIgnoreCase("web")) {
      JsonObject answer = new JsonObject();
      answer.addProperty("HasUniqueRoleAssignments", !inheritsRoles(site));
      answer.add("Title", site.get("displayName"));
      answer.add("Url", site.get("webUrl"));
      // $select is honoured only on this endpoint, and the other endpoints in this stub ignore the
      // query string, while SharePoint applies $select to them as well.
      return verbose(200, select(call, answer));
    }
    if (path.equalsIgnoreCase("web/RoleAssignments")) {
      JsonArray results = new JsonArray();
      JsonArray assignments = StandIn.array(web, "roleAssignments");
      for (int i = 1; i <= assignments.size(); i++) {
        String uri = webUrl + "/_api/Web/RoleAssignments/GetByPrincipalId(" + i + ")/";
        JsonObject assignment = new JsonObject();
        // PrincipalId in this stub is the assignment's position in the list, counting from 1, not
        // the id of the user or group as in SharePoint, and SiteGroups/GetById below takes that
        // same position.
        assignment.addProperty("PrincipalId", i);
        assignment.add("Member", deferred(uri + "Member"));
        assignment.add("RoleDefinitionBindings", deferred(uri + "RoleDefinitionBindings"));
        results.add(assignment);
      }
      return verbose(200, results);
    }
    if ((m = PRINCIPAL.matcher(path)).matches()) {
      JsonObject assignment = principal(web, Integer.parseInt(m.group(1)));
      if (assignment == null) {
        return error(404, "-2146232832, Microsoft.SharePoint.SPException", "Can not find the principal with id: " + m.group(1) + ".");
      }
      if (m.group(2).equalsIgnoreCase("Member")) {
        return verbose(200, member(assignment, webUrl + "/_api/Web/SiteGroups/GetById(" + m.group(1) + ")/Users"));
      }
      JsonObject binding = new JsonObject();
      binding.add("RoleTypeKind", assignment.get("role"));
      JsonArray bindings = new JsonArray();
      bindings.add(binding);
      return verbose(200, bindings);
    }
    if ((m = SITE_GROUP_USERS.matcher(path)).matches()) {
      JsonObject assignment = principal(web, Integer.parseInt(m.group(1)));
      JsonArray users = new JsonArray();
      for (JsonElement user : StandIn.array(assignment, "users")) {
        users.add(member(user.getAsJsonObject(), null));
      }
      return verbose(200, users);
    }
    if ((m = ADD_FILE.matcher(path)).matches() && method.equals("POST")) {
      String folder = m.group(1).startsWith("/") ? m.group(1) : serverRelative(webUrl) + "/" + m.group(1);
      String url = folder + "/" + m.group(2);
      if (m.group(3).equals("false") && files.containsKey(url)) {
        return error(500, "-2130575257, Microsoft.SharePoint.SPException", "A file with the name " + url + " already exists.");
      }
      // The folder is never checked to exist in this stub, while SharePoint refuses an upload to a
      // folder that does not exist.
      files.put(url, call.body());
      JsonObject file = new JsonObject();
      file.addProperty("Name", m.group(2));
      file.addProperty("ServerRelativeUrl", url);
      file.addProperty("Length", call.body().length);
      return verbose(200, file);
    }
    if ((m = FILE.matcher(path)).matches()) {
      String url = m.group(1).startsWith("/") ? m.group(1) : serverRelative(webUrl) + "/" + m.group(1);
      byte[] content = files.get(url);
      if (content == null) {
        return error(404, "-2130575338, Microsoft.SharePoint.SPException", "The file " + url + " does not exist.");
      }
      if (method.equals("DELETE")) {
        files.remove(url);
        return StandIn.Answer.text(200, null, "");
      }
      // The file's bytes come back here with or without /$value, whereas SharePoint answers
      // GetFileByServerRelativeUrl without /$value with the file's properties as JSON.
      String type = URLConnection.guessContentTypeFromName(url);
      return new StandIn.Answer(200, type != null ? type : "application/octet-stream", content, new LinkedHashMap<>());
    }
    if ((m = ITEMS.matcher(path)).matches()) {
      return listItems(call, method, site, m.group(1), m.group(2));
    }
    return error(404, "-1, Microsoft.SharePoint.Client.ResourceNotFoundException", "Cannot find resource for the request " + path + ".");
  }

  /** A subsite without roleAssignments of its own inherits them from its site collection. */
  private boolean inheritsRoles(JsonObject site) {
    return site.has("parent") && !site.has("roleAssignments");
  }

  private JsonObject collection(JsonObject site) {
    return site.has("parent") ? standIn.graph.site(site.get("parent").getAsString()) : site;
  }

  private static String serverRelative(String webUrl) {
    return webUrl.replaceFirst("https://[^/]+", "");
  }

  private static JsonObject principal(JsonObject web, int id) {
    JsonArray assignments = StandIn.array(web, "roleAssignments");
    return id >= 1 && id <= assignments.size() ? assignments.get(id - 1).getAsJsonObject() : null;
  }

  /**
   * A principal of the data: {"user": upn}, {"group": id} (its members; "_o" for its owners),
   * {"everyone": login name} or {"siteGroup": title, "users": [principals]}.
   */
  private JsonObject member(JsonObject principal, String usersUri) {
    JsonObject member = new JsonObject();
    if (principal.has("user")) {
      JsonObject user = standIn.user(principal.get("user").getAsString());
      member.addProperty("PrincipalType", 1);
      member.addProperty("LoginName", "i:0#.f|membership|" + StandIn.string(user, "userPrincipalName"));
      member.add("Title", user.get("displayName"));
      member.add("Email", user.get("mail"));
      member.add("UserPrincipalName", user.get("userPrincipalName"));
    } else if (principal.has("group")) {
      member.addProperty("PrincipalType", 4);
      member.addProperty("LoginName", "c:0o.c|federateddirectoryclaimprovider|" + principal.get("group").getAsString());
      member.addProperty("Title", StandIn.string(standIn.find("groups", "id", principal.get("group").getAsString().replace("_o", "")), "displayName"));
    } else if (principal.has("everyone")) {
      member.addProperty("PrincipalType", 4);
      member.add("LoginName", principal.get("everyone"));
      member.addProperty("Title", "Everyone");
    } else {
      member.addProperty("PrincipalType", 8);
      member.add("LoginName", principal.get("siteGroup"));
      member.add("Title", principal.get("siteGroup"));
      member.add("Users", deferred(usersUri));
    }
    return member;
  }

  private StandIn.Answer listItems(StandIn.Call call, String method, JsonObject site, String title, String itemId) {
    JsonObject list = null;
    for (JsonElement element : StandIn.array(site, "lists")) {
      if (StandIn.string(element.getAsJsonObject(), "title").equalsIgnoreCase(title)) {
        list = element.getAsJsonObject();
      }
    }
    if (list == null) {
      return error(404, "-1, System.ArgumentException", "List '" + title + "' does not exist at site with URL '" + StandIn.string(site, "webUrl") + "'.");
    }
    JsonArray rows = items.computeIfAbsent(StandIn.string(site, "webUrl") + "|" + title.toLowerCase(), key -> new JsonArray());
    synchronized (rows) {
      // A GET returns every item of the list even when the path names one item by id, while
      // SharePoint returns just that item.
      if (method.equals("GET")) {
        return verbose(200, rows);
      }
      JsonObject values = JsonParser.parseString(call.text()).getAsJsonObject();
      values.remove("__metadata");
      String unique = StandIn.string(list, "uniqueField");
      JsonObject row = null;
      for (JsonElement element : rows) {
        JsonObject other = element.getAsJsonObject();
        if (String.valueOf(other.get("Id")).equals(itemId)) {
          row = other;
        } else if (unique != null && values.has(unique) && values.get(unique).equals(other.get(unique))) {
          return error(500, "-2130575169, Microsoft.SharePoint.SPDuplicateValuesFoundException",
              "The list item could not be added or updated because duplicate values were found in the following field(s) in the list: [" + unique + "].");
        }
      }
      if (itemId != null) {
        // Only MERGE changes an item in this stub, so a DELETE of an item gets this 404, whereas
        // SharePoint deletes the item.
        if (row == null || !method.equals("MERGE")) {
          return error(404, "-2130575338, System.ArgumentException", "Item does not exist. It may have been deleted by another user.");
        }
        for (String field : values.keySet()) {
          row.add(field, values.get(field));
        }
        return StandIn.Answer.text(204, null, "");
      }
      values.addProperty("Id", rows.size() + 1);
      rows.add(values);
      return verbose(201, values);
    }
  }

  private StandIn.Answer contextInfo() {
    String digest = "0x" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "," + Instant.now();
    formDigests.add(digest);
    JsonObject info = new JsonObject();
    info.addProperty("FormDigestValue", digest);
    info.addProperty("FormDigestTimeoutSeconds", 1800);
    JsonObject answer = new JsonObject();
    answer.add("GetContextWebInformation", info);
    return verbose(200, answer);
  }

  /** ContextInfo, and ProcessQuery's SetSiteAdmin, which only a tenant admin or an app with Sites.FullControl.All may call. */
  private StandIn.Answer adminCenter(StandIn.Call call, SignIn.Session caller) {
    if (call.path().equals("/_api/ContextInfo")) {
      return contextInfo();
    }
    if (!call.path().equals("/_vti_bin/client.svc/ProcessQuery")) {
      return error(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
    }
    JsonObject user = standIn.user(caller.upn());
    Matcher m = SET_SITE_ADMIN.matcher(call.text());
    String failure = null;
    JsonObject site = null;
    if (caller.upn() == null ? !caller.roles().contains("Sites.FullControl.All") : user == null || !StandIn.flag(user, "tenantAdmin")) {
      failure = "Access denied. You do not have permission to perform this action or access this resource.";
    } else if (!m.find()) {
      failure = "Unknown request.";
    } else {
      String webUrl = StringEscapeUtils.unescapeXml(m.group(1));
      site = standIn.graph.sites.stream().filter(s -> StandIn.string(s, "webUrl").equalsIgnoreCase(webUrl) && StandIn.flag(s, "root"))
          .findFirst().orElse(null);
      if (site == null) {
        failure = "Cannot get site " + webUrl + ".";
      } else if (standIn.user(StringEscapeUtils.unescapeXml(m.group(2))) == null) {
        failure = "The user does not exist or is not unique.";
      }
    }
    JsonObject head = new JsonObject();
    head.addProperty("SchemaVersion", "15.0.0.0");
    head.addProperty("LibraryVersion", "16.0.0.0");
    if (failure != null) {
      JsonObject error = new JsonObject();
      error.addProperty("ErrorMessage", failure);
      error.addProperty("ErrorCode", -2147024891);
      error.addProperty("ErrorTypeName", "System.UnauthorizedAccessException");
      head.add("ErrorInfo", error);
    } else {
      String upn = StandIn.string(standIn.user(StringEscapeUtils.unescapeXml(m.group(2))), "userPrincipalName");
      synchronized (site) {
        JsonArray admins = StandIn.array(site, "admins");
        if (m.group(3).equals("true") && !StandIn.contains(admins, upn)) {
          admins.add(upn);
        } else if (m.group(3).equals("false")) {
          admins.asList().removeIf(admin -> admin.getAsString().equalsIgnoreCase(upn));
        }
        site.add("admins", admins);
      }
      head.add("ErrorInfo", JsonNull.INSTANCE);
    }
    JsonArray answer = new JsonArray();
    answer.add(head);
    return StandIn.Answer.text(200, "application/json", new GsonBuilder().serializeNulls().create().toJson(answer));
  }

  private static JsonObject select(StandIn.Call call, JsonObject object) {
    String select = call.query().get("$select");
    if (select == null) {
      return object;
    }
    List<String> fields = List.of(select.toLowerCase().split(","));
    JsonObject selected = new JsonObject();
    object.entrySet().stream().filter(e -> fields.contains(e.getKey().toLowerCase())).forEach(e -> selected.add(e.getKey(), e.getValue()));
    return selected;
  }

  private static JsonObject deferred(String uri) {
    JsonObject link = new JsonObject();
    link.addProperty("uri", uri);
    JsonObject deferred = new JsonObject();
    deferred.add("__deferred", link);
    return deferred;
  }

  /** {"d": object} or {"d": {"results": [...]}}. */
  private static StandIn.Answer verbose(int status, JsonElement content) {
    JsonObject d = new JsonObject();
    if (content.isJsonArray()) {
      JsonObject results = new JsonObject();
      results.add("results", content);
      d.add("d", results);
    } else {
      d.add("d", content);
    }
    return StandIn.Answer.text(status, VERBOSE, d.toString());
  }

  static StandIn.Answer error(int status, String code, String message) {
    JsonObject text = new JsonObject();
    text.addProperty("lang", "en-US");
    text.addProperty("value", message);
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.add("message", text);
    JsonObject body = new JsonObject();
    body.add("error", error);
    return StandIn.Answer.text(status, VERBOSE, body.toString());
  }
}
