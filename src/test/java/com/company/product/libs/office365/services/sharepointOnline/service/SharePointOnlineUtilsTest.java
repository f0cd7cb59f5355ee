/*
 * Checks the pure helpers of SharePointOnlineUtils without a server. It covers parsing the
 * security token service's XML answer, building the SAML sign-in request, setting the cookie and
 * Accept headers, choosing which statuses are retried and how long to wait, and percent-encoding
 * request URLs.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class SharePointOnlineUtilsTest {

  @Test
  void readsTokenAndExpiryFromTheSecurityTokenServiceAnswer() {
    String answer = "<S:Envelope><S:Body><wst:RequestSecurityTokenResponse><wst:Lifetime>"
        + "<wsu:Created>2026-12-15T10:00:00Z</wsu:Created><wsu:Expires>2026-12-15T18:00:00Z</wsu:Expires></wst:Lifetime>"
        + "<wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">t=abc&amp;p=</wsse:BinarySecurityToken>"
        + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>";
    // The token is the text of BinarySecurityToken with XML entities decoded, so &amp; becomes &.
    // The expiry is the Expires instant in epoch milliseconds.
    assertEquals("t=abc&p=", SharePointOnlineUtils.extractToken(answer));
    assertEquals(java.time.Instant.parse("2026-12-15T18:00:00Z").toEpochMilli(), SharePointOnlineUtils.extractExpiryDate(answer));
    String fault = "<S:Fault><psf:text>AADSTS50126: Error validating credentials</psf:text></S:Fault>";
    // A fault answer with no token gives null from both extractors rather than an exception.
    assertNull(SharePointOnlineUtils.extractToken(fault));
    assertNull(SharePointOnlineUtils.extractExpiryDate(fault));
  }

  @Test
  void samlCarriesCredentialsAndTheSharePointAddress() {
    // Credentials are inserted as given, not escaped again (a&amp;b stays a&amp;b), so text that
    // needs escaping must arrive escaped. The first argument becomes the host of the https
    // sharepoint.com address.
    String saml = SharePointOnlineUtils.generateSAML("contoso", "a&amp;b@contoso.com", "p&lt;w");
    assertTrue(saml.contains("<o:Username>a&amp;b@contoso.com</o:Username><o:Password>p&lt;w</o:Password>"));
    assertTrue(saml.contains("<a:Address>https://contoso.sharepoint.com</a:Address>"));
  }

  @Test
  void cookieAndAcceptHeaders() {
    HttpGet get = new HttpGet("https://contoso.sharepoint.com/_api/web");
    SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(ImmutablePair.of("rtFa=r", "FedAuth=f"), get);
    // The two cookie strings are joined with '; ', key first, then value.
    assertEquals("rtFa=r; FedAuth=f", get.getFirstHeader("Cookie").getValue());
    assertEquals("application/json;odata=verbose", get.getFirstHeader("Accept").getValue());
  }

  @Test
  void retriesThrottledAndPassingStatusesAfterRetryAfter() {
    // 429, 503, 408, 504 and 502 are retried; success, the client errors and 500 are not.
    for (int status : new int[] {429, 503, 408, 504, 502}) {
      assertTrue(SharePointOnlineUtils.shouldRetry(status), "status " + status);
    }
    for (int status : new int[] {200, 400, 401, 403, 404, 500}) {
      assertFalse(SharePointOnlineUtils.shouldRetry(status), "status " + status);
    }
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 429, "Too Many Requests");
    // With no Retry-After header, the wait grows with the attempt number.
    assertTrue(SharePointOnlineUtils.getRetryAfter(response, 1) < SharePointOnlineUtils.getRetryAfter(response, 2));
    response.addHeader("Retry-After", "7");
    // A Retry-After given in seconds replaces the computed wait and is returned in milliseconds: 7
    // becomes 7000.
    assertEquals(7000, SharePointOnlineUtils.getRetryAfter(response, 3));
  }

  @Test
  void encodesOnlyWhatAUriCannotHold() {
    // An existing %20 is kept, not encoded again, while a raw space becomes %20; the query with
    // $select passes unchanged.
    String query = "https://contoso.sharepoint.com/sites/a%20b/_api/web/GetFolderByServerRelativeUrl('Shared Documents')?$select=Name";
    assertEquals("https://contoso.sharepoint.com/sites/a%20b/_api/web/GetFolderByServerRelativeUrl('Shared%20Documents')?$select=Name",
        SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(query, false));
    // The boolean decides whether '#' is encoded. With true it becomes %23 and é becomes its UTF-8
    // bytes %C3%A9; with false the fragment stays.
    assertEquals("https://x/a%23%C3%A9", SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution("https://x/a#é", true));
    assertEquals("https://x/a#b", SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution("https://x/a#b", false));
    // The Including variant encodes a '?' inside the path as %3F, so a file name with a question
    // mark is not cut off into a query.
    assertEquals("https://x/Files/add(url='why%3F.txt',overwrite=true)",
        SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution("https://x/Files/add(url='why?.txt',overwrite=true)"));
  }
}
