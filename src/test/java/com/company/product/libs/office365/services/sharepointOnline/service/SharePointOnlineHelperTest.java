/*
 * Runs SharePointOnlineHelper against the shared StandIn instance. The cookie pair and form digest
 * obtained once in signIn are reused by every test, so the tests depend on that setup and on the
 * server state they change: uploaded files, list items and throttling rules. The tests cover
 * upload, HEAD, download and delete in a document library, and GETs by cookie pair or by bearer
 * token. They also cover list item creation and update, the mapping of errors to
 * SharePointOnlineServiceException with status and message, and the retry of throttled or reset
 * requests.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.auth.confidentialClient.ClientCredentialProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;

class SharePointOnlineHelperTest {

  static final String WEB = "https://contoso.sharepoint.com/sites/projects";
  static final String ITEMS = WEB + "/_api/web/lists/GetByTitle('Contacts')/items";
  static final List<String> SHAREPOINT_SCOPE = List.of("https://contoso.sharepoint.com/.default");

  static StandIn standIn;
  static SharePointOnlineHelper helper = new SharePointOnlineHelper();
  /**
   * The admin's cookie pair and the form digest that write requests send; both are set once in
   * signIn and only read afterwards.
   */
  static Pair<String, String> cookies;
  static String digest;

  @BeforeAll
  static void signIn() throws Exception {
    standIn = StandIn.shared();
    // getAccessToken of the login result is a cookie pair, rtFa as key and FedAuth as value
    // (SharePointOnlineServiceTest checks this), not a bearer string.
    cookies = helper.login(SharePointOnlineServiceTest.ADMIN, SharePointOnlineServiceTest.ADMIN_PASSWORD, "contoso").getAccessToken();
    // ContextInfo is posted with no body and no digest, because this is the call that issues the
    // digest.
    String contextInfo = helper.postJson(cookies, WEB + "/_api/ContextInfo", null, null);
    digest = d(contextInfo).getAsJsonObject("GetContextWebInformation").get("FormDigestValue").getAsString();
  }

  /**
   * Unwraps the verbose OData envelope, where every answer sits under a top-level d object. If d
   * is missing, getAsJsonObject yields null and the caller's next get throws NullPointerException.
   */
  static JsonObject d(String json) {
    return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("d");
  }

  @Test
  void filesInADocumentLibrary(@TempDir Path dir) throws Exception {
    File file = Files.writeString(dir.resolve("notes.txt"), "meeting notes").toFile();
    String folder = WEB + "/_api/web/GetFolderByServerRelativeUrl('Shared Documents')";
    // a throttled upload is sent again with the whole file
    standIn.throttle("/sites/projects/_api/web/GetFolderByServerRelativeUrl", 429, 1, 0);
    // This passes only if the retry after the 429 reaches the server and the add then succeeds.
    String uploaded = helper.uploadResourceMaskedByRuntimeException(cookies, folder + "/Files/add(url='notes.txt',overwrite=true)", file, digest);
    assertEquals("/sites/projects/Shared Documents/notes.txt", d(uploaded).get("ServerRelativeUrl").getAsString());

    // The space in the library name is already percent-encoded in this URL, and the $value suffix
    // addresses the file's content rather than its metadata.
    String value = WEB + "/_api/web/GetFileByServerRelativeUrl('/sites/projects/Shared%20Documents/notes.txt')/$value";
    // headMaskedByRuntimeException returns the Content-Type of the HEAD answer.
    assertEquals("text/plain", helper.headMaskedByRuntimeException(cookies, value));
    AtomicReference<byte[]> downloaded = new AtomicReference<>();
    // The consumer cannot throw a checked exception, so IOException is rethrown unchecked. The
    // bytes leave through an AtomicReference because a lambda can only capture effectively final
    // locals.
    helper.downloadResourceMaskedByRuntimeException(cookies, value, in -> {
      try {
        downloaded.set(IOUtils.toByteArray(in));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }, digest);
    assertArrayEquals("meeting notes".getBytes(StandardCharsets.UTF_8), downloaded.get());

    // Delete takes the file URL without /$value. Afterwards the masked HEAD throws a
    // RuntimeException whose cause is the 404 SharePointOnlineServiceException.
    helper.delete(cookies, digest, value.replace("/$value", ""));
    RuntimeException gone = assertThrows(RuntimeException.class, () -> helper.headMaskedByRuntimeException(cookies, value));
    assertEquals(404, assertInstanceOf(SharePointOnlineServiceException.class, gone.getCause()).getStatusCode());

    String appToken = new ClientCredentialProvider(SharePointOnlineServiceTest.APP, SHAREPOINT_SCOPE,
        SharePointOnlineServiceTest.BY_SECRET.getClientSecret(), null, SharePointOnlineServiceTest.TENANT, null).getAccessToken();
    // This upload overload gets the full Authorization value with its Bearer prefix, whereas the
    // get calls in the next test pass the bare token. The '?' in the file name must reach the
    // server as part of the name, not start a query, as the expected URL shows.
    String byApp = helper.uploadResourceMaskedByRuntimeException("Bearer " + appToken,
        folder + "/Files/add(url='a plan?.txt',overwrite=true)", file, true);
    assertEquals("/sites/projects/Shared Documents/a plan?.txt", d(byApp).get("ServerRelativeUrl").getAsString());
  }

  @Test
  void getsByCookiesAndByBearerToken() throws Exception {
    String query = WEB + "/_api/web?$select=HasUniqueRoleAssignments";
    // $select narrows the web's properties to the one the assertion reads.
    assertTrue(d(helper.get(cookies, query, true, false)).get("HasUniqueRoleAssignments").getAsBoolean());
    String appToken = new ClientCredentialProvider(SharePointOnlineServiceTest.APP, SHAREPOINT_SCOPE, null,
        SharePointOnlineServiceTest.byCertificate(SharePointOnlineServiceTest.TENANT).getCertificate(), SharePointOnlineServiceTest.TENANT,
        null).getAccessToken();
    assertTrue(d(helper.get(appToken, query, true)).get("HasUniqueRoleAssignments").getAsBoolean());
    // encoded, the fragment is part of the path and not found; the raw URL is tried next
    assertEquals("Projects", d(helper.get(appToken, WEB + "/_api/web#Title", true)).get("Title").getAsString());
    // Unlike the masked methods, which wrap the failure in a RuntimeException, get throws the
    // checked SharePointOnlineServiceException itself.
    SharePointOnlineServiceException missing = assertThrows(SharePointOnlineServiceException.class,
        () -> helper.get(appToken, WEB + "/_api/web/GetFileByServerRelativeUrl('/nothing.txt')/$value", true));
    assertEquals(404, missing.getStatusCode());

    // readFromPostInputStream posts without a digest and returns whatever the reader function
    // makes of the response stream.
    String contextInfo = helper.readFromPostInputStream(cookies, WEB + "/_api/ContextInfo", in -> {
      try {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    assertTrue(contextInfo.contains("FormDigestValue"));

    // execQuery runs a request the caller has prepared, so the cookie and Accept headers must be
    // set first. Without the odata=verbose Accept header, the answer would lack the d wrapper that
    // d() reads.
    HttpGet web = new HttpGet(WEB + "/_api/web");
    SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(cookies, web);
    assertEquals("Projects", d(helper.execQuery(web, null)).get("Title").getAsString());
    // executeHttpUriRequest gets a bare HttpGet along with the cookies and digest, and returns the
    // raw HttpResponse, so the status line is checked instead of a body.
    assertEquals(200, helper.executeHttpUriRequest(cookies, digest, new HttpGet(WEB + "/_api/web"), null).getStatusLine().getStatusCode());
  }

  @Test
  void listItemsWithTheFinal500AndTheErrorText() throws Exception {
    // The __metadata type names the list's item entity. The returned Id is needed for the update
    // below.
    String added = helper.postJson(cookies, ITEMS, "{\"__metadata\":{\"type\":\"SP.Data.ContactsListItem\"},\"Title\":\"Contoso\"}", digest);
    int id = d(added).get("Id").getAsInt();
    // Adding the same Title again is refused with status 500, and the message carries the
    // duplicate-values text.
    SharePointOnlineServiceException duplicate = assertThrows(SharePointOnlineServiceException.class,
        () -> helper.postJson(cookies, ITEMS, "{\"Title\":\"Contoso\"}", digest));
    assertTrue(duplicate.getMessage().contains(Office365LibraryConstants.DUPLICATE_VALUES_WERE_FOUND_IN_THE_FOLLOWING_FIELD));
    assertEquals(500, duplicate.getStatusCode());

    // IF-MATCH * applies the update whatever the item's current version is. The update answers
    // with no body, so the masked call returns null.
    assertNull(helper.postJsonMaskedByRuntimeException(cookies, ITEMS + "(" + id + ")", "application/json;odata=verbose",
        Map.of("IF-MATCH", "*"), "{\"Title\":\"Contoso Ltd\"}", digest, true));
    assertTrue(helper.get(cookies, ITEMS, true, false).contains("Contoso Ltd"));

    SharePointOnlineServiceException noList = assertThrows(SharePointOnlineServiceException.class,
        () -> helper.postJson(cookies, WEB + "/_api/web/lists/GetByTitle('Nope')/items", "{}", digest));
    // The server's error text follows ': ' in the helper's message. The message is passed as the
    // assertion text so a failure shows it.
    assertTrue(noList.getMessage().contains(": List 'Nope' does not exist at site"), noList.getMessage());
  }

  @Test
  void retriesThrottledAnswersAndNetworkFaults() throws Exception {
    // The first request under /lists is answered 429. The check that at least a second has passed
    // shows that the helper waited before sending again.
    standIn.throttle("/sites/projects/_api/web/lists", 429, 1, 1);
    long start = System.currentTimeMillis();
    assertTrue(helper.get(cookies, ITEMS, true, false).startsWith("{\"d\""));
    assertTrue(System.currentTimeMillis() - start >= 1000);

    // a connection reset under a MERGE, which HttpClient itself does not send again: the helper does, after its delay
    String added = helper.postJson(cookies, ITEMS, "{\"Title\":\"Fabrikam\"}", digest);
    // The prefix ends in items(, so only item-addressed requests are hit, not the add just made.
    standIn.throttle("/sites/projects/_api/web/lists/GetByTitle('Contacts')/items(", 0, 1, 0);
    start = System.currentTimeMillis();
    helper.postJsonMaskedByRuntimeException(cookies, ITEMS + "(" + d(added).get("Id").getAsInt() + ")", "application/json;odata=verbose",
        null, "{\"Title\":\"Fabrikam Inc\"}", digest, true);
    assertTrue(System.currentTimeMillis() - start >= 1000);
  }
}
