/*
 * Builds and reads the pieces of SharePoint Online sign-in and HTTP calls. It fills a SAML
 * security token request with a user name and password, and pulls the token and its expiry out of
 * the answer with regular expressions. It also sets the Cookie and Accept headers, picks the
 * statuses to retry and how long to wait, builds the Apache HttpClient with its timeouts, and
 * percent-encodes URLs. Every field is a static final constant, so no call leaves state behind for
 * the next one.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.Office365LibraryConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Static helpers of SharePointOnlineHelper: the security token service request and answer, the
 * request headers, the retry rules and the URL encoding.
 */
public class SharePointOnlineUtils {

  /**
   * Verbose OData JSON, sent whenever the caller gives no Accept value of its own.
   */
  private static final String DEFAULT_ACCEPT = "application/json;odata=verbose";

  /**
   * Backoff step when no usable Retry-After is given: retry count n waits (n + 1) times this.
   */
  private static final long RETRY_BASE_DELAY_MS = 10_000L;

  /**
   * Matches the element with or without a namespace prefix and captures its text up to the next
   * '<'; extractToken XML-unescapes that text afterwards.
   */
  private static final Pattern BINARY_SECURITY_TOKEN = Pattern.compile("<(?:\\w+:)?BinarySecurityToken[^>]*>([^<]*)<");

  private static final Pattern EXPIRES = Pattern.compile("<(?:\\w+:)?Expires[^>]*>([^<]*)<");

  /**
   * Characters kept as they are: those a URI holds (the query's '?' included), less '#', since
   * the library's URLs carry no fragment. '%' is kept only where it starts an escape.
   */
  private static final String URI_CHARACTERS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?@!$&'()*+,;=";

  private static final String SAML_TEMPLATE =
      "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
          + " xmlns:a=\"http://www.w3.org/2005/08/addressing\""
          + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
          + "<s:Header>"
          + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
          + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
          + "<a:To s:mustUnderstand=\"1\">https://login.microsoftonline.com/extSTS.srf</a:To>"
          + "<o:Security s:mustUnderstand=\"1\""
          + " xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
          + "<o:UsernameToken><o:Username>%s</o:Username><o:Password>%s</o:Password></o:UsernameToken>"
          + "</o:Security>"
          + "</s:Header>"
          + "<s:Body>"
          + "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
          + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
          + "<a:EndpointReference><a:Address>https://%s.sharepoint.com</a:Address></a:EndpointReference>"
          + "</wsp:AppliesTo>"
          + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
          + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
          + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>"
          + "</t:RequestSecurityToken>"
          + "</s:Body>"
          + "</s:Envelope>";

  /**
   * The user name and password must already be XML-escaped.
   */
  public static String generateSAML(String domain, String userName, String password) {
    // The domain is passed last because its placeholder comes last in the template.
    return String.format(SAML_TEMPLATE, userName, password, domain);
  }

  public static String extractToken(String response) {
    // Only the first match is used; a null answer, or one with no token element, gives null.
    final String token = find(BINARY_SECURITY_TOKEN, response);
    return token == null ? null : StringEscapeUtils.unescapeXml(token);
  }

  public static Long extractExpiryDate(String response) {
    final String expires = find(EXPIRES, response);
    // The value comes back as epoch milliseconds. Text that Instant.parse can't read throws
    // DateTimeParseException rather than giving null.
    return expires == null ? null : Instant.parse(expires.trim()).toEpochMilli();
  }

  private static String find(Pattern pattern, String text) {
    if (text == null) {
      return null;
    }
    final Matcher matcher = pattern.matcher(text);
    // group(1) is the element text captured by the pattern.
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * The pair's parts already read "rtFa=…" and "FedAuth=…".
   */
  public static String getSharePointApiAccessTokenAsHttpHeaderValue(Pair<String, String> token) {
    // Both cookies go into one Cookie value, e.g. "rtFa=x" and "FedAuth=y" give "rtFa=x;
    // FedAuth=y".
    return token.getKey() + "; " + token.getValue();
  }

  public static void prepareAccessTokenAndAcceptJsonDataHeader(Pair<String, String> token, HttpUriRequest request) {
    prepareAccessTokenAndAcceptJsonDataHeader(token, null, request);
  }

  public static void prepareAccessTokenAndAcceptJsonDataHeader(Pair<String, String> token, String accept, HttpUriRequest request) {
    // A null pair leaves the Cookie out, for a request that carries a bearer token instead.
    if (token != null) {
      request.addHeader("Cookie", getSharePointApiAccessTokenAsHttpHeaderValue(token));
    }
    // addHeader appends rather than replaces, so calling this twice on one request sends each
    // header twice.
    request.addHeader("Accept", accept != null ? accept : DEFAULT_ACCEPT);
  }

  public static boolean isSuccessfulRequest(int status) {
    // Any 2xx counts, so 204 is a success and 301 is not.
    return status >= 200 && status < 300;
  }

  /**
   * Throttled (429, 503) and passing failures (408, 502, 504), as ExchangeGraphService retries.
   */
  public static boolean shouldRetry(int status) {
    return status == Office365LibraryConstants.HTTP_TOO_MANY_REQUESTS
        || status == HttpStatus.SC_SERVICE_UNAVAILABLE
        || status == HttpStatus.SC_REQUEST_TIMEOUT
        || status == HttpStatus.SC_GATEWAY_TIMEOUT
        || status == HttpStatus.SC_BAD_GATEWAY;
  }

  /**
   * In milliseconds: the seconds of the Retry-After header, else 10 s for each retry already made
   * plus one.
   */
  public static long getRetryAfter(HttpResponse response, int retryCount) {
    final Header header = response.getFirstHeader("Retry-After");
    if (header != null) {
      try {
        // "Retry-After: 30" gives 30000 ms; surrounding spaces are trimmed before parsing.
        return Long.parseLong(header.getValue().trim()) * 1000L;
      } catch (NumberFormatException ignored) {
        // an HTTP date: fall back to the backoff
      }
    }
    // E.g. retryCount 0 waits 10000 ms and retryCount 2 waits 30000 ms.
    return RETRY_BASE_DELAY_MS * (retryCount + 1);
  }

  public static CloseableHttpClient createHttpClient() {
    // Every request from this client gets the default socket timeout unless it sets its own
    // config, such as the one from createLongRequestConfig.
    return HttpClientBuilder.create()
        .setDefaultRequestConfig(createRequestConfig(Office365LibraryConstants.DEFAULT_SOCKET_TIMEOUT_MS))
        .build();
  }

  public static RequestConfig createLongRequestConfig() {
    return createRequestConfig(Office365LibraryConstants.LONG_SOCKET_TIMEOUT_MS);
  }

  private static RequestConfig createRequestConfig(int socketTimeoutMs) {
    return RequestConfig.custom()
        .setConnectTimeout(Office365LibraryConstants.CONNECT_TIMEOUT_MS)
        .setConnectionRequestTimeout(Office365LibraryConstants.CONNECTION_REQUEST_TIMEOUT_MS)
        .setSocketTimeout(socketTimeoutMs)
        .build();
  }

  /**
   * Percent-encodes, as UTF-8, each character that a URI can't hold, and '#'. '?' stays the query
   * separator. Unless alwaysEncode is set, a URL that already is a valid URI is left as it is.
   */
  public static String encodeUrlWithoutQuestionMarkSubstitution(String url, Boolean alwaysEncode) {
    // Boolean.TRUE.equals treats null like false. A URL that java.net.URI accepts is returned
    // untouched, so escapes already in it are not encoded a second time.
    if (!Boolean.TRUE.equals(alwaysEncode) && isValidUri(url)) {
      return url;
    }
    return encode(url);
  }

  /**
   * For URLs without a query, such as POST targets: a '?' is part of a name and is encoded too.
   */
  public static String encodeUrlIncludingQuestionMarkSubstitution(String url) {
    // Runs after encode, which keeps '?', so every '?' left becomes %3F; a '%3F' already in the
    // URL is kept as an escape.
    return encode(url).replace("?", "%3F");
  }

  private static boolean isValidUri(String url) {
    try {
      new URI(url);
      return true;
    } catch (URISyntaxException e) {
      return false;
    }
  }

  private static String encode(String url) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < url.length(); i++) {
      final char c = url.charAt(i);
      // A '%' followed by two hex digits is kept as an existing escape; a lone '%' is not in
      // URI_CHARACTERS and becomes %25.
      if (URI_CHARACTERS.indexOf(c) >= 0 || (c == '%' && isEscape(url, i))) {
        sb.append(c);
        continue;
      }
      // codePointAt joins a surrogate pair, so a supplementary character is encoded as its four
      // UTF-8 bytes instead of two broken halves; i then skips the low surrogate.
      final int codePoint = url.codePointAt(i);
      i += Character.charCount(codePoint) - 1;
      for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
        // b & 0xFF turns the signed byte into 0 to 255 so %02X prints two digits, e.g. a space
        // gives %20 and é gives %C3%A9.
        sb.append('%').append(String.format("%02X", b & 0xFF));
      }
    }
    return sb.toString();
  }

  private static boolean isEscape(String url, int index) {
    // Two characters must follow the '%' and both must be hex digits, so a '%' one or two places
    // from the end is always encoded.
    return index + 2 < url.length()
        && Character.digit(url.charAt(index + 1), 16) >= 0
        && Character.digit(url.charAt(index + 2), 16) >= 0;
  }
}
