/*
 * Stand-in for Microsoft Graph v1.0 and beta (not Microsoft's code): the users, groups, drives,
 * sites and teams requests that the library sends, answered from the sample tenant with $select,
 * the group filters, @odata.nextLink paging at a small page size and Graph's error shape.
 */
package standin;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Graph {

  /**
   * Microsoft Graph returns far larger pages; a page of two items here makes paging code follow
   * several nextLinks.
   */
  static final int PAGE_SIZE = 2;

  private static final Pattern ANY_FILTER = Pattern.compile("(\\w+)/any\\(\\w+:\\w+ eq '([^']*)'\\)", Pattern.CASE_INSENSITIVE);

  private final StandIn standIn;
  /** The tenant's sites, its users' personal sites included. */
  final List<JsonObject> sites = new ArrayList<>();

  Graph(StandIn standIn) {
    this.standIn = standIn;
    for (JsonElement site : StandIn.array(standIn.tenant, "sites")) {
      sites.add(site.getAsJsonObject());
    }
    String myHost = standIn.tenant.get("sharePointTenant").getAsString() + "-my.sharepoint.com";
    for (JsonElement element : StandIn.array(standIn.tenant, "users")) {
      JsonObject user = element.getAsJsonObject();
      if (StandIn.flag(user, "oneDrive")) {
        JsonObject site = new JsonObject();
        String path = StandIn.string(user, "userPrincipalName").replaceAll("[@.]", "_");
        site.addProperty("id", myHost + "," + guid("collection" + path) + "," + guid("web" + path));
        site.addProperty("name", path);
        site.addProperty("displayName", StandIn.string(user, "displayName"));
        site.addProperty("webUrl", "https://" + myHost + "/personal/" + path);
        site.addProperty("root", true);
        site.addProperty("owner", StandIn.string(user, "id"));
        JsonObject owner = new JsonObject();
        owner.add("user", user.get("userPrincipalName"));
        owner.addProperty("role", 5);
        site.add("roleAssignments", new JsonArray());
        site.getAsJsonArray("roleAssignments").add(owner);
        site.add("admins", new JsonArray());
        site.getAsJsonArray("admins").add(user.get("userPrincipalName"));
        sites.add(site);
      }
    }
  }

  private static String guid(String seed) {
    return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
  }

  StandIn.Answer handle(StandIn.Call call) {
    if (call.segments().size() < 2) {
      return error(400, "invalidRequest", "Invalid request");
    }
    DecodedJWT token = standIn.signIn.verify(call.header("Authorization"), SignIn.GRAPH);
    if (token == null) {
      return error(401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience, signature or expiry.");
    }
    List<String> s = call.segments().subList(1, call.segments().size());
    String id = s.size() > 1 ? s.get(1) : null;
    return switch (s.getFirst()) {
      case "users" -> users(call, s, id);
      case "drives" -> s.size() == 2 ? drive(call, id) : notFound("itemNotFound", call);
      case "groups" -> groups(call, s, id);
      case "sites" -> sites(call, s, id);
      case "teams" -> teams(call, s, id);
      default -> error(400, "BadRequest", "Resource not found for the segment '" + s.getFirst() + "'.");
    };
  }

  private StandIn.Answer users(StandIn.Call call, List<String> s, String id) {
    if (id == null) {
      return page(call, StandIn.array(standIn.tenant, "users").asList().stream().map(u -> userJson(u.getAsJsonObject())).toList());
    }
    JsonObject user = standIn.user(id);
    if (user == null || StandIn.string(user, "id") == null) {
      return notFound("Request_ResourceNotFound", call);
    }
    String tail = String.join("/", s.subList(2, s.size()));
    boolean mailbox = StandIn.string(user, "mailboxType") != null;
    switch (tail) {
      case "":
        return one(call, userJson(user));
      case "drive":
        return drive(call, StandIn.string(user, "id"));
      case "mailboxSettings":
        if (!mailbox || !StandIn.flag(user, "restApi")) {
          return error(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("timeZone", "UTC");
        settings.addProperty("userPurpose", StandIn.string(user, "mailboxType"));
        return one(call, settings);
      case "mailboxSettings/userPurposeV2":
        if (!mailbox) {
          return error(404, "ErrorMailboxNotFound", "The mailbox of user " + id + " was not found.");
        }
        JsonObject purpose = new JsonObject();
        purpose.addProperty("value", StandIn.string(user, "mailboxType"));
        return one(call, purpose);
      default:
        return notFound("Request_ResourceNotFound", call);
    }
  }

  private JsonObject userJson(JsonObject user) {
    JsonObject json = new JsonObject();
    for (String field : new String[] {"id", "displayName", "givenName", "surname", "userPrincipalName", "mail", "userType", "jobTitle"}) {
      json.addProperty(field, StandIn.string(user, field));
    }
    JsonArray licenses = new JsonArray();
    for (JsonElement sku : StandIn.array(user, "licenses")) {
      JsonObject license = new JsonObject();
      license.add("disabledPlans", new JsonArray());
      license.add("skuId", sku);
      licenses.add(license);
    }
    json.add("assignedLicenses", licenses);
    json.add("businessPhones", new JsonArray());
    return json;
  }

  /** A user's OneDrive has the user's id as its drive id; a site's library is looked up by its own id. */
  private StandIn.Answer drive(StandIn.Call call, String driveId) {
    // Microsoft Graph gives a business OneDrive an opaque drive id beginning with b!, separate
    // from the user id, whereas this stub takes the user id as the drive id.
    JsonObject user = standIn.user(driveId);
    if (user != null) {
      JsonObject site = personalSite(StandIn.string(user, "id"));
      return site == null ? notFound("itemNotFound", call) : one(call, driveJson(site));
    }
    for (JsonObject site : sites) {
      if (driveJson(site).get("id").getAsString().equals(driveId)) {
        return one(call, driveJson(site));
      }
    }
    return error(400, "invalidRequest", "Invalid drive id");
  }

  private JsonObject personalSite(String userId) {
    return sites.stream().filter(site -> userId.equals(StandIn.string(site, "owner"))).findFirst().orElse(null);
  }

  private JsonObject driveJson(JsonObject site) {
    JsonObject drive = new JsonObject();
    String owner = StandIn.string(site, "owner");
    drive.addProperty("id", owner != null ? owner : "b!" + site.get("id").getAsString().split(",")[2]);
    drive.addProperty("name", owner != null ? "OneDrive" : "Documents");
    drive.addProperty("driveType", owner != null ? "business" : "documentLibrary");
    drive.addProperty("webUrl", site.get("webUrl").getAsString() + (owner != null ? "/Documents" : "/Shared Documents"));
    if (owner != null) {
      JsonObject user = new JsonObject();
      user.addProperty("id", owner);
      user.addProperty("displayName", StandIn.string(standIn.user(owner), "displayName"));
      JsonObject identitySet = new JsonObject();
      identitySet.add("user", user);
      drive.add("owner", identitySet);
    }
    return drive;
  }

  private StandIn.Answer groups(StandIn.Call call, List<String> s, String id) {
    if (id == null) {
      String filter = call.query().get("$filter");
      List<JsonObject> groups = new ArrayList<>();
      for (JsonElement element : StandIn.array(standIn.tenant, "groups")) {
        JsonObject group = element.getAsJsonObject();
        if (filter == null || matches(group, filter)) {
          groups.add(groupJson(group));
        }
      }
      // Any $filter other than a single any() equality gets 400 here, while Microsoft Graph also
      // accepts forms such as eq on a property or startswith.
      return filter != null && !ANY_FILTER.matcher(filter).matches()
          ? error(400, "invalidRequest", "Invalid filter clause") : page(call, groups);
    }
    JsonObject group = standIn.find("groups", "id", id);
    if (group == null) {
      return notFound("Request_ResourceNotFound", call);
    }
    String tail = String.join("/", s.subList(2, s.size()));
    JsonObject site = site(StandIn.string(group, "site"));
    switch (tail) {
      case "":
        return one(call, groupJson(group));
      case "members":
      case "owners":
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement member : StandIn.array(group, tail)) {
          JsonObject object = userJson(standIn.user(member.getAsString()));
          object.addProperty("@odata.type", "#microsoft.graph.user");
          objects.add(object);
        }
        return page(call, objects);
      case "members/$count":
      case "owners/$count":
        if (!"eventual".equals(call.header("ConsistencyLevel"))) {
          return error(400, "Request_BadRequest", "$count is not currently supported.");
        }
        return StandIn.Answer.text(200, "text/plain", String.valueOf(StandIn.array(group, tail.split("/")[0]).size()));
      case "drive":
        return site == null ? notFound("itemNotFound", call) : one(call, driveJson(site));
      case "sites/root":
        return site == null ? notFound("itemNotFound", call) : one(call, siteJson(site));
      default:
        return notFound("Request_ResourceNotFound", call);
    }
  }

  /** "grouptypes/any(c:c eq 'Unified')": the group's list property holds the value. */
  private static boolean matches(JsonObject group, String filter) {
    Matcher matcher = ANY_FILTER.matcher(filter);
    if (!matcher.matches()) {
      return false;
    }
    for (String field : group.keySet()) {
      if (field.equalsIgnoreCase(matcher.group(1))) {
        return StandIn.contains(StandIn.array(group, field), matcher.group(2));
      }
    }
    return false;
  }

  private JsonObject groupJson(JsonObject group) {
    JsonObject json = new JsonObject();
    for (String field : new String[] {"id", "displayName", "description", "mail", "mailNickname"}) {
      json.addProperty(field, StandIn.string(group, field));
    }
    json.addProperty("mailEnabled", StandIn.string(group, "mail") != null);
    json.add("groupTypes", StandIn.array(group, "groupTypes"));
    json.add("resourceProvisioningOptions", StandIn.array(group, "resourceProvisioningOptions"));
    return json;
  }

  private StandIn.Answer sites(StandIn.Call call, List<String> s, String id) {
    if ("getAllSites()".equals(id) && s.size() == 2) {
      return page(call, sites.stream().filter(site -> StandIn.string(site, "owner") == null).map(this::siteJson).toList());
    }
    JsonObject site = site(id);
    if (site == null) {
      return notFound("itemNotFound", call);
    }
    String tail = String.join("/", s.subList(2, s.size()));
    return switch (tail) {
      case "" -> one(call, siteJson(site));
      case "sites" -> page(call, sites.stream().filter(sub -> site.get("id").equals(sub.get("parent"))).map(this::siteJson).toList());
      case "drive" -> one(call, driveJson(site));
      case "drives" -> page(call, List.of(driveJson(site)));
      default -> notFound("itemNotFound", call);
    };
  }

  /**
   * By composite id (host,collection,web), by collection (host,collection: its root site) or by
   * path (host:/server/relative/path, with or without the closing colon).
   */
  JsonObject site(String key) {
    if (key == null) {
      return null;
    }
    for (JsonObject site : sites) {
      String id = site.get("id").getAsString();
      String webUrl = site.get("webUrl").getAsString();
      if (id.equalsIgnoreCase(key)
          || (key.split(",").length == 2 && id.startsWith(key + ",") && StandIn.flag(site, "root"))
          || (key.contains(":/") && webUrl.equalsIgnoreCase("https://" + key.replaceAll(":$", "").replace(":/", "/")))) {
        return site;
      }
    }
    return null;
  }

  private JsonObject siteJson(JsonObject site) {
    JsonObject json = new JsonObject();
    String[] id = site.get("id").getAsString().split(",");
    json.add("id", site.get("id"));
    json.add("name", site.get("name"));
    json.add("displayName", site.get("displayName"));
    json.add("webUrl", site.get("webUrl"));
    if (StandIn.flag(site, "root")) {
      json.add("root", new JsonObject());
    }
    JsonObject ids = new JsonObject();
    ids.addProperty("siteId", id[1]);
    ids.addProperty("webId", id[2]);
    ids.add("siteUrl", site.get("webUrl"));
    json.add("sharepointIds", ids);
    if (site.has("parent")) {
      JsonObject parent = new JsonObject();
      parent.add("siteId", site.get("parent"));
      json.add("parentReference", parent);
    }
    return json;
  }

  private StandIn.Answer teams(StandIn.Call call, List<String> s, String id) {
    JsonObject group = standIn.find("groups", "id", id);
    if (group == null || !group.has("team")) {
      return error(404, "NotFound", group != null && StandIn.contains(StandIn.array(group, "resourceProvisioningOptions"), "Team")
          ? "No team found with Group Id " + id : "Team " + id + " not found.");
    }
    JsonObject team = group.getAsJsonObject("team");
    String tail = String.join("/", s.subList(2, s.size()));
    switch (tail) {
      case "":
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.add("displayName", group.get("displayName"));
        json.add("description", group.get("description"));
        // Always false here, whereas Microsoft Graph reports the team's actual archive state.
        json.addProperty("isArchived", false);
        json.addProperty("webUrl", "https://teams.microsoft.com/l/team/" + id);
        return one(call, json);
      case "members":
        List<JsonObject> members = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        StandIn.array(group, "owners").forEach(owner -> ids.add(owner.getAsString()));
        StandIn.array(group, "members").forEach(member -> ids.add(member.getAsString()));
        for (String userId : ids.stream().distinct().toList()) {
          JsonObject user = standIn.user(userId);
          JsonObject member = new JsonObject();
          member.addProperty("@odata.type", "#microsoft.graph.aadUserConversationMember");
          member.addProperty("id", Base64.getEncoder().encodeToString((id + "#" + userId).getBytes(StandardCharsets.UTF_8)));
          JsonArray roles = new JsonArray();
          if (StandIn.contains(StandIn.array(group, "owners"), userId)) {
            roles.add("owner");
          }
          if ("Guest".equals(StandIn.string(user, "userType"))) {
            roles.add("guest");
          }
          member.add("roles", roles);
          member.add("displayName", user.get("displayName"));
          member.addProperty("userId", userId);
          member.add("email", user.get("mail"));
          members.add(member);
        }
        return page(call, members);
      case "channels":
        List<JsonObject> channels = new ArrayList<>();
        for (JsonElement name : StandIn.array(team, "channels")) {
          JsonObject channel = new JsonObject();
          channel.addProperty("id", "19:" + guid(id + name.getAsString()).replace("-", "") + "@thread.tacv2");
          channel.add("displayName", name);
          channel.addProperty("description", name.getAsString() + " channel");
          channel.addProperty("membershipType", "standard");
          channel.addProperty("isFavoriteByDefault", channels.isEmpty());
          channel.addProperty("webUrl", "https://teams.microsoft.com/l/channel/" + channel.get("id").getAsString());
          channels.add(channel);
        }
        return page(call, channels);
      default:
        return notFound("NotFound", call);
    }
  }

  /** Only the fields of $select (a cast prefix such as microsoft.graph.x/ dropped) and the OData annotations. */
  private static JsonObject select(StandIn.Call call, JsonObject object) {
    String select = call.query().get("$select");
    if (select == null) {
      return object;
    }
    List<String> fields = new ArrayList<>();
    for (String field : select.split(",")) {
      fields.add(field.substring(field.lastIndexOf('/') + 1).trim().toLowerCase());
    }
    JsonObject selected = new JsonObject();
    object.entrySet().stream()
        .filter(e -> e.getKey().startsWith("@odata") || fields.contains(e.getKey().toLowerCase()))
        .forEach(e -> selected.add(e.getKey(), e.getValue()));
    return selected;
  }

  private static StandIn.Answer one(StandIn.Call call, JsonObject object) {
    return StandIn.Answer.json(200, select(call, object));
  }

  /** PAGE_SIZE items from $skiptoken on, with an @odata.nextLink that repeats the query. */
  private static StandIn.Answer page(StandIn.Call call, List<JsonObject> items) {
    // $skiptoken is read as a plain item offset, unlike Microsoft Graph, whose skip tokens are
    // opaque strings that clients do not build or parse.
    int skip = Integer.parseInt(call.query().getOrDefault("$skiptoken", "0"));
    JsonArray value = new JsonArray();
    items.stream().skip(skip).limit(PAGE_SIZE).forEach(item -> value.add(select(call, item)));
    JsonObject answer = new JsonObject();
    answer.add("value", value);
    if (skip + PAGE_SIZE < items.size()) {
      String query = call.rawQuery() == null ? "" : call.rawQuery().replaceAll("&?\\$skiptoken=\\d+", "");
      answer.addProperty("@odata.nextLink", "https://graph.microsoft.com" + call.request().getHttpURI().getPath()
          + "?" + (query.isEmpty() ? "" : query + "&") + "$skiptoken=" + (skip + PAGE_SIZE));
    }
    return StandIn.Answer.json(200, answer);
  }

  private static StandIn.Answer notFound(String code, StandIn.Call call) {
    return error(404, code, "Resource '" + call.path() + "' does not exist or one of its queried reference-property objects are not present.");
  }

  /**
   * The error body holds only code and message; Microsoft Graph also adds an innerError object
   * with request ids and a date.
   */
  static StandIn.Answer error(int status, String code, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    JsonObject body = new JsonObject();
    body.add("error", error);
    return StandIn.Answer.json(status, body);
  }
}
