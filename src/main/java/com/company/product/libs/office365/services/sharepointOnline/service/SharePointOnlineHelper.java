/*
 * Signs in to SharePoint Online and sends its REST calls over HTTP. Login posts a SAML envelope to
 * the login endpoint, then posts the returned token to the tenant's sign-in form and keeps the
 * rtFa and FedAuth cookies as a pair. Later calls carry that pair or a bearer token as headers and
 * go through execute, which opens a new client for each attempt, buffers the response, and resends
 * after chosen I/O errors with backoff. Non-success statuses go to handleUnsuccessfulRequest,
 * which either sleeps and counts a retry for the caller's loop or throws a
 * SharePointOnlineServiceException. A static lock makes logins take turns while the JVM-wide
 * cookie handler is swapped.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.model.SharePointTokenInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class SharePointOnlineHelper {
  /******************************************************************************************************************
   * CONSTANTS, ENUMERATIONS, ETC.
   */
  private static final String MSG_FAILED_HTTP_URI_REQUEST = "Failed : HTTP error code : %d, %s";

  private static final String HTTP_HEADER_NAME_COOKIE = "Cookie";
  private static final String HTTP_HEADER_NAME_X_REQUEST_DIGEST = "X-RequestDigest";
  public static final String HTTP_HEADER_NAME_X_HTTP_METHOD = "X-HTTP-Method";
  private static final String HTTP_HEADER_VALUE_IF_MATCH_ALL = "*";
  public static final String HTTP_HEADER_VALUE_MERGE = "MERGE";

  private static final String HTTP_HEADER_VALUE_TEXT_XML = "text/xml; charset=utf-8";

  private static final String CONTENT_TYPE_TEXT_XML = "text/xml";
  private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

  private static final String LOGIN_URL = "https://login.microsoftonline.com/extSTS.srf";

  private static final String POST_METHOD = "POST";

  /**
   * This site has the maximum number of subsites.
   */
  public static final String SITE_HAS_THE_MAXIMUM_NUMBER_OF_SUBSITES = "This site has the maximum number of subsites.";

  /**
   * New subsites are not available in this site. Create a new site instead.
   */
  public static final String NEW_SUBSITES_ARE_NOT_AVAILABLE_IN_THIS_SITE = "New subsites are not available in this site. Create a new site instead.";

  /**
   * Cannot change permissions of root web
   */
  public static final String CANNOT_CHANGE_PERMISSIONS_OF_ROOT_WEB = "Cannot change permissions of root web";

  /**
   * Caps the status-driven retries in handleUnsuccessfulRequest. The count is checked before it is
   * incremented, so a request is sent at most six times: retries take the count from 0 to 5, and
   * the sixth failure finds 5 >= 5 and throws.
   */
  private static final int RETRY_COUNT = 5;
  /**
   * Retry budget for I/O exceptions that have no entry in the map below. An SSLException, for
   * example, gets 3 retries, so at most 4 attempts.
   */
  private static final int IO_RETRY_COUNT = 3;
  /**
   * Per-type I/O retry budgets. Lookups walk the exception's superclass chain, so a subclass such
   * as java.net.ConnectException, which extends SocketException, also gets 20.
   */
  private static final Map<Class<?>, Integer> RETRY_ATTEMPTS_BY_EXCEPTION_TYPE = new HashMap<Class<?>, Integer>() {{
    put(ConnectTimeoutException.class, 10);
    put(SocketTimeoutException.class, 10);
    put(SocketException.class, 20);
  }};

  /**
   * Base of the exponential I/O backoff. The delay doubles with each attempt of the same exception
   * type.
   */
  private static final long IO_RETRY_BASE_DELAY_MS = 1_000L;
  /**
   * Upper bound for a single I/O backoff sleep, jitter included.
   */
  private static final long IO_RETRY_MAX_DELAY_MS = 10_000L;

  /**
   * Static, so every instance in the class loader shares it. It guards the swap of the
   * process-wide CookieHandler in submitToken.
   */
  private static final ReentrantLock COOKIE_HANDLER_LOCK = new ReentrantLock();

  /******************************************************************************************************************
   * FIELDS
   */

  private final LoggerInfo loggerInfo;

  /******************************************************************************************************************
   * CONSTRUCTORS
   */

  public SharePointOnlineHelper() {
    // With a null LoggerInfo, logError prints to System.out and logException prints stack traces
    // to standard error.
    this(null);
  }

  public SharePointOnlineHelper(LoggerInfo loggerInfo) {
    this.loggerInfo = loggerInfo;
  }

  /**
   * Returns null when no token comes back and the response has no MFA marker. On success it
   * returns token info that holds the expiry and the rtFa/FedAuth pair.
   */
  public SharePointTokenInfo login(String userName, String password, String domain)
      throws SharePointOnlineServiceException {
    // Both values are XML-escaped because they are placed into the XML document that generateSAML
    // builds. A password containing & or < would otherwise break that document.
    userName = StringEscapeUtils.escapeXml11(userName);
    password = StringEscapeUtils.escapeXml11(password);

    SharePointTokenInfo tokenInfo = new SharePointTokenInfo();

    String response = null;
    try {
      response = requestToken(domain, userName, password);
      final String token = SharePointOnlineUtils.extractToken(response);
      // The expiry is stored before the token is checked, but the object is only returned when a
      // token was found.
      final Long expiryDate = SharePointOnlineUtils.extractExpiryDate(response);
      tokenInfo.setExpiryDate(expiryDate);
      if (token == null || token.isEmpty()) {
        logError("Login failed : " + response);

        // AADSTS50076 is reported as an MFA error
        if (response.contains(Office365LibraryConstants.ERROR_ENABLED_MFA)) {
          // This exception is caught by the catch below and wrapped again, so callers see it as
          // the cause of the outer SharePointOnlineServiceException.
          throw new SharePointOnlineServiceException(Office365LibraryConstants.ENABLED_MFA_ERROR);
        }

        return null;
      }
      if (token == null || token.isEmpty()) {
        return null;
      }

      // Either element of the pair may be null when the matching cookie was not in the sign-in
      // response.
      final Pair<String, String> result = submitToken(domain, token);
      tokenInfo.setAccessToken(result);
      return tokenInfo;
    } catch (Throwable t) {
      throw new SharePointOnlineServiceException(t);
    }
  }

  /**
   * Sends the SAML envelope as a POST to LOGIN_URL and returns the raw response body as a string,
   * for login to extract the token and expiry from.
   */
  private String requestToken(String domain, String userName, String password)
      throws SharePointOnlineServiceException {
    final String saml = SharePointOnlineUtils.generateSAML(domain, userName, password);

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URI(LOGIN_URL).toURL().openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestMethod(POST_METHOD);
      connection.addRequestProperty(
          "Content-Type",
          HTTP_HEADER_VALUE_TEXT_XML);

      OutputStream out = connection.getOutputStream();
      // No charset is given, so the writer encodes the envelope with the platform default.
      Writer writer = new OutputStreamWriter(out);
      writer.write(saml);
      writer.flush();
      writer.close();

      // Each byte is appended as one char without any charset decoding, so only single-byte
      // content comes through unchanged.
      StringBuilder sb = new StringBuilder();
      try (InputStream in = connection.getInputStream()) {
        int c;
        while ((c = in.read()) != -1) {
          sb.append((char) c);
        }
      }
      return sb.toString();
    } catch (Throwable t) {
      throw new SharePointOnlineServiceException(t);
    } finally {
      // A failure in disconnect is only logged, so it cannot replace the returned body or the
      // exception already being thrown.
      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Throwable t) {
          logException(t);
        }
      }
    }
  }

  /**
   * Posts the security token to the tenant's sign-in form and returns the pair ("rtFa=…",
   * "FedAuth=…") that is ready to use as Cookie header parts.
   */
  private Pair<String, String> submitToken(String domain, String token)
      throws SharePointOnlineServiceException {

    HttpURLConnection connection = null;

    // The JVM-wide handler is switched off for this request, so the session cookies are read
    // straight from the Set-Cookie headers and not stored globally. The change is process-wide, so
    // other threads opening connections meanwhile also run without a handler. The finally block
    // puts it back. Logins take turns here, so none puts it back while another's request is open.
    COOKIE_HANDLER_LOCK.lock();
    // The handler is read after the lock is taken, so the value restored later is the one in place
    // before this login and not the null another login set.
    final CookieHandler defaultCookieHandler = CookieHandler.getDefault();
    try {
      final String loginContextPath = "/_forms/default.aspx?wa=wsignin1.0";
      final String url = String.format(
          "https://%s.sharepoint.com%s",
          domain,
          loginContextPath);

      if (defaultCookieHandler != null) {
        CookieHandler.setDefault(null);
      }
      connection = (HttpURLConnection) new URI(url).toURL().openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestMethod(POST_METHOD);

      connection.addRequestProperty(
          "Accept",
          "application/x-www-form-urlencoded");
      connection.addRequestProperty(
          "Content-Type",
          HTTP_HEADER_VALUE_TEXT_XML);
      // Redirects are not followed, so the Set-Cookie headers read below come from the sign-in
      // response itself and not from a page it redirects to.
      connection.setInstanceFollowRedirects(false);

      try (OutputStream out = connection.getOutputStream()) {
        Writer writer = new OutputStreamWriter(out);
        writer.write(token);
        writer.flush();
        out.flush();
        writer.close();
      }

      String rtFa = null;
      String fedAuth = null;

      // Reading the header fields makes the connection send the request and read the response
      // headers.
      Map<String, List<String>> headerFields = connection.getHeaderFields();
      final List<String> cookiesHeader  = headerFields.get("Set-Cookie");
      if (Objects.nonNull(cookiesHeader)) {
        for (String cookie : cookiesHeader) {
          // The prefix match is case-sensitive. The value is parsed out and the name is put back,
          // so "FedAuth=abc; Path=/; secure" becomes "FedAuth=abc". If a cookie appears more than
          // once, the last one wins.
          if (cookie.startsWith("rtFa=")) {
            rtFa = "rtFa=" + HttpCookie.parse(cookie).getFirst().getValue();
          } else if (cookie.startsWith("FedAuth=")) {
            fedAuth = "FedAuth=" + HttpCookie.parse(cookie).getFirst().getValue();
          }
        }
      }

      if (Objects.isNull(rtFa) || Objects.isNull(fedAuth)) {
        // HttpURLConnection keys the status line, such as "HTTP/1.1 403 Forbidden", under the null
        // header name, so it serves as the error text.
        final List<String> errorHeader  = headerFields.get(null);
        String error =
            (Objects.nonNull(errorHeader) && !errorHeader.isEmpty()) ?
                errorHeader.getFirst() : "No error header found";
        logError("Failed to submit token to: " + url + ", response: " + error);
        
        if (Objects.nonNull(cookiesHeader)) {
          for (String cookie : cookiesHeader) {
            // only cookie names are logged, the values are session secrets
            logError("Received cookie: " + HttpCookie.parse(cookie).getFirst().getName());
          }
        }
      }

      // The pair is returned even when an element is null. Only the logs above mark the missing
      // cookie.
      return ImmutablePair.of(rtFa, fedAuth);
    } catch (Throwable t) {
      t.printStackTrace();
      throw new SharePointOnlineServiceException(t);
    } finally {
      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Throwable t) {
          logException(t);
        }
      }
      // The handler must be restored before the unlock. Otherwise the next login could capture the
      // null instead of the real handler.
      if (defaultCookieHandler != null) {
        CookieHandler.setDefault(defaultCookieHandler);
      }
      COOKIE_HANDLER_LOCK.unlock();
    }
  }

  /**
   * Encodes the URL, with question marks left as they are unless alwaysEncode says otherwise in
   * the utility, and runs it as a GET with the given body reader.
   */
  private <R> R readFromGetInputStream(
      Pair<String, String> token, String url,
      Function<InputStream, R> inputStreamReader,
      Boolean alwaysEncode)
      throws SharePointOnlineServiceException {

    return readFromHttpUriRequestInputStream(token,
        new HttpGet(
            SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url, alwaysEncode)
        ),
        inputStreamReader);
  }

  private <R> R readFromHttpUriRequestInputStream(
      Pair<String, String> token,
      HttpUriRequest httpUriRequest,
      Function<InputStream, R> inputStreamReader)
      throws SharePointOnlineServiceException {

    return executeHttpUriRequest(token, httpUriRequest, inputStreamReader);
  }

  /**
   * Adds the auth and JSON headers once, then resends the same request object until it succeeds.
   * Each failure goes to handleUnsuccessfulRequest, which either throws or sleeps and returns the
   * next count. Its SharePointOnlineServiceException and any RuntimeException from the reader
   * propagate unwrapped. Only IOException is wrapped here.
   */
  private <R> R executeHttpUriRequest(
      Pair<String, String> token,
      HttpUriRequest httpUriRequest,
      Function<InputStream, R> inputStreamReader)
      throws SharePointOnlineServiceException {
    InputStream is = null;
    try {
      SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(token, httpUriRequest);

      int retryCount = 0;
      while (true) {
        final HttpResponse response = execute(httpUriRequest);
        final int statusCode = response.getStatusLine().getStatusCode();
        if (SharePointOnlineUtils.isSuccessfulRequest(statusCode)) {
          final HttpEntity entity = response.getEntity();
          if (!Objects.isNull(entity)) {
            is = entity.getContent();
            if (!Objects.isNull(is) && Objects.nonNull(inputStreamReader)) {
              return inputStreamReader.apply(is);
            }
          }
          // Also reached when there is no entity or no reader, so null does not tell an empty body
          // apart from a missing reader.
          return null;
        }
        retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpUriRequest.getURI());
      }
    } catch (IOException e) {
      throw new SharePointOnlineServiceException(e);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException ex) {
        logException(ex);
      }
    }
  }

  /**
   * Sends a POST with no body. It has no X-HTTP-Method: MERGE header, so execute never resends it
   * after an I/O error.
   */
  public <R> R readFromPostInputStream(
      Pair<String, String> token, String url,
      Function<InputStream, R> inputStreamReader)
      throws SharePointOnlineServiceException {

    return readFromHttpUriRequestInputStream(token,
        new HttpPost(
            SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url)
        ),
        inputStreamReader);
  }

  public String get(Pair<String, String> token, String url,
                    Boolean alwaysEncode,
                    Boolean flag // Method Overloading
  ) throws SharePointOnlineServiceException {
    try {
      // The body is read as UTF-8. The IOException is tunneled as a RuntimeException because
      // Function cannot throw checked exceptions.
      return readFromGetInputStream(token, url, inputStream -> {
        try {
          return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }, alwaysEncode);
    } catch (RuntimeException e) {
      // Unwraps the tunneled error. An IOException cause becomes a service exception, and any
      // other RuntimeException is replaced by a new one built around its cause.
      final Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw new SharePointOnlineServiceException(cause);
      }
      throw new RuntimeException(cause);
    }
  }

  /**
   * Uses a bearer token instead of the cookie pair. It builds a new GET on each pass of the retry
   * loop and returns the body as a string.
   */
  public String get(String accessToken, String url, Boolean alwaysEncode)
      throws SharePointOnlineServiceException {
    try {
      int retryCount  = 0;
      while (true) {
        HttpGet httpGetRequest = new HttpGet(
            alwaysEncode ? SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url, alwaysEncode) : url);

        httpGetRequest.addHeader("Accept", "application/json;odata=verbose");
        httpGetRequest.addHeader("Authorization", "Bearer " + accessToken);
        final HttpResponse response = execute(httpGetRequest);
        final int statusCode = response.getStatusLine().getStatusCode();
        if (SharePointOnlineUtils.isSuccessfulRequest(statusCode)) {
          return EntityUtils.toString(response.getEntity());
        }
        retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpGetRequest.getURI());
      }
    } catch (Throwable e) {

      // A 404 on an encoded URL is tried once more with the raw URL. Passing false limits this to
      // a single recursion, and an error from that call leaves the catch block without being
      // wrapped again.
      if (    e instanceof SharePointOnlineServiceException
           && ((SharePointOnlineServiceException) e).getStatusCode() == 404
           && alwaysEncode
      ) {
        return get(accessToken, url, false);
      }

      logException(e);
      throw new SharePointOnlineServiceException(e);
    }
  }

  /**
   * Adds the auth headers, the request digest and an X-HTTP-Method equal to the request's own
   * method (a DELETE gets "X-HTTP-Method: DELETE"). The adjuster runs last, so it can override any
   * of these. The raw response is returned without a status check, and an IOException is rethrown
   * unchecked.
   */
  public HttpResponse executeHttpUriRequest(
      Pair<String, String> token,
      String xRequestDigestValue,
      HttpUriRequest httpUriRequest,
      Consumer<HttpUriRequest> httpUriRequestAdjuster) {

    try {
      SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(token, httpUriRequest);
      httpUriRequest.addHeader(HTTP_HEADER_NAME_X_REQUEST_DIGEST, xRequestDigestValue);
      httpUriRequest.addHeader(HTTP_HEADER_NAME_X_HTTP_METHOD, httpUriRequest.getMethod());

      if (Objects.nonNull(httpUriRequestAdjuster)) {
        httpUriRequestAdjuster.accept(httpUriRequest);
      }

      return execute(httpUriRequest);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private HttpResponse executeHttpUriRequest(
      Pair<String, String> token,
      String xRequestDigestValue,
      HttpUriRequest httpUriRequest) {
    return executeHttpUriRequest(token, xRequestDigestValue, httpUriRequest, null);
  }

  /**
   * Builds a POST with the long request config, the content type, an optional digest, If-Match: *
   * and an optional MERGE override. It then applies the caller's headers and returns the body
   * through execQuery, whose status-driven retries resend the same request object.
   */
  private String post(
      Pair<String, String> token,
      String url, String headerContentType, /**nullable*/ Map<String, String> headers, String data, String dataContentType,
      String formDigestValue,
      boolean isXHttpMerge)
      throws SharePointOnlineServiceException {

    final HttpPost postRequest = new HttpPost(
        SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));
    postRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());
    SharePointOnlineUtils.prepareAccessTokenAndAcceptJsonDataHeader(token, headerContentType, postRequest);
    postRequest.addHeader("Content-Type", headerContentType);
    if (Objects.nonNull(formDigestValue)) {
      postRequest.addHeader(HTTP_HEADER_NAME_X_REQUEST_DIGEST, formDigestValue);
    }
    postRequest.addHeader("If-Match", HTTP_HEADER_VALUE_IF_MATCH_ALL);
    // A MERGE override also makes this POST eligible for I/O retries in execute, because
    // isIdempotentOrEffectivelyIdempotent treats it as idempotent.
    if (isXHttpMerge) {
      postRequest.addHeader(HTTP_HEADER_NAME_X_HTTP_METHOD, HTTP_HEADER_VALUE_MERGE);
    }

    if (Objects.nonNull(headers)) {
      // These headers are applied last with setHeader, so they replace same-name headers set
      // above. postJson(accessToken, …) uses this to send its Bearer Authorization.
      headers.forEach(postRequest::setHeader);
    }

    StringEntity input;
    // With null data the POST goes out without a body, which counts as repeatable in
    // isRequestRepeatable.
    if (Objects.nonNull(data)) {
      // A StringEntity is repeatable, so a MERGE post with a body can still be resent after an I/O
      // error.
      input = new StringEntity(data, "UTF-8");
      input.setContentType(dataContentType);
      postRequest.setEntity(input);
    }

    return execQuery(postRequest, null);
  }

  private String post(
      Pair<String, String> token,
      String url, String headerContentType, String data, String dataContentType,
      String formDigestValue,
      boolean isXHttpMerge
  ) throws SharePointOnlineServiceException {
    return post(token, url, headerContentType, null, data, dataContentType, formDigestValue, isXHttpMerge);
  }

  /**
   * Runs the request with status-driven retries. With no reader it returns the body as a UTF-8
   * string. With a reader it hands over a fully buffered copy of the body and returns null. For
   * HEAD it returns the first Content-Type header value or null.
   */
  public String execQuery(HttpRequestBase httpRequest, Consumer<InputStream> reader)
      throws SharePointOnlineServiceException {

    InputStream is = null;

    int retryCount = 0;
    try {
      while (true) {
        final HttpResponse response = execute(httpRequest);
        final int statusCode = response.getStatusLine().getStatusCode();
        if (SharePointOnlineUtils.isSuccessfulRequest(statusCode)) {
          HttpEntity entity = response.getEntity();
          if (!Objects.isNull(entity)) {
            is = entity.getContent();
            if (!Objects.isNull(is)) {
              if (!Objects.nonNull(reader)) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
              } else {
                // The body is copied into memory first, so the reader gets a stream that stays
                // valid after the finally block closes the original.
                reader.accept(new ByteArrayInputStream(IOUtils.toByteArray(is)));
              }
            }
          }
          if (httpRequest.getMethod().equals(HttpHead.METHOD_NAME)) {
            Header[] headers = response.getHeaders("Content-Type");
            if (headers.length > 0) return headers[0].getValue();
          }
          return null;
        }

        retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpRequest.getURI());
      }
    } catch (Throwable t) {
      throw new SharePointOnlineServiceException(t);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException ex) {
        logException(ex);
      }
    }
  }

  /**
   * Either throws or returns the next retry count after sleeping. Callers loop and resend on a
   * return. For example, a retryable status on the first failure logs, sleeps for the delay from
   * getRetryAfter and returns 1.
   */
  private int handleUnsuccessfulRequest(
      int retryCount, HttpResponse response, int statusCode, URI uri)
      throws SharePointOnlineServiceException {

    StatusLine statusLine = response.getStatusLine();
    // Some 500 bodies carry a message the server will repeat on every attempt. These fail at once
    // with the message and status, with no retry.
    if (statusCode == 500) {
      String errorMessage = getErrorFromResponse(response);
      if (Objects.nonNull(errorMessage)
          && (
                 errorMessage.contains(SITE_HAS_THE_MAXIMUM_NUMBER_OF_SUBSITES)
              || errorMessage.contains(NEW_SUBSITES_ARE_NOT_AVAILABLE_IN_THIS_SITE)
              || errorMessage.contains(CANNOT_CHANGE_PERMISSIONS_OF_ROOT_WEB)
              || errorMessage.contains(Office365LibraryConstants.DUPLICATE_VALUES_WERE_FOUND_IN_THE_FOLLOWING_FIELD)
          )
         ) {
        throw new SharePointOnlineServiceException(errorMessage, statusLine.getStatusCode());
      }
    }

    logError(String.format(MSG_FAILED_HTTP_URI_REQUEST, statusLine.getStatusCode(), uri));
    if (SharePointOnlineUtils.shouldRetry(statusCode)) {
      long retryAfterInMillis = SharePointOnlineUtils.getRetryAfter(response, retryCount);
      logError("Try to attempt - "+ retryCount + " from " + RETRY_COUNT + " and sleep at " + (retryAfterInMillis / 1000) + " seconds");

      // The check comes before the increment, so counts 0 through 4 lead to a sleep and count 5
      // throws with the reason phrase and status code.
      if (retryCount >= RETRY_COUNT) {
        throw new SharePointOnlineServiceException(
            statusLine.getReasonPhrase(), statusLine.getStatusCode());
      }
      retryCount++;

      try {
        Thread.sleep(retryAfterInMillis);
      } catch (InterruptedException e) {
        throw new SharePointOnlineServiceException(e);
      }
    } else{
      // processError always throws, so the return below is reached only after a retry sleep.
      processError(response, uri);
    }
    return retryCount;
  }

  /**
   * Throws a SharePointOnlineServiceException that carries the status code and the OData error
   * text, or the reason phrase when no text is found.
   */
  private void processError(HttpResponse response, URI uri)
                                                       throws SharePointOnlineServiceException
  {
    String errorMessage  = null;

    HttpEntity entity = response.getEntity();
    StatusLine statusLine = response.getStatusLine();

    logError(String.format(MSG_FAILED_HTTP_URI_REQUEST, statusLine.getStatusCode(), uri));

    if (Objects.nonNull(entity)) {
      try (InputStream is = entity.getContent()) {
        String oDataString = IOUtils.toString(is, StandardCharsets.UTF_8);

        // {"error":{"code":"-1, Java.lang.NullPointerException","message":{"lang":"en-US","value":"Object reference not set to an instance of an object."}}}
        if (!StringUtils.isEmpty(oDataString) && oDataString.startsWith("{\"error\":")) {
          /*
           the error message is taken with a regex on ("value":" - some error message")
           instead of parsing the full JSON
           */
          Pattern pattern = Pattern.compile("\"value\":\"(.*)\"");
          // The greedy group runs to the last quote of the line. For the sample above, group 1 is
          // "Object reference not set to an instance of an object.". Since . does not match a line
          // break, only a match within one line counts.
          Matcher matcher = pattern.matcher(oDataString);
          if (matcher.find()) {
            errorMessage = matcher.group(1);
          }
        }
      } catch (IOException ex) {
        logException(ex);
      }
    }

    if (StringUtils.isEmpty(errorMessage)) {
      // With no usable body, the HTTP reason phrase, such as "Not Found", becomes the message.
      errorMessage = statusLine.getReasonPhrase();
    }
    throw new SharePointOnlineServiceException(errorMessage, statusLine.getStatusCode());
  }

  /**
   * Extracts the same OData error text as processError but returns null instead of throwing.
   * Reading it consumes the response body.
   */
  private String getErrorFromResponse(HttpResponse response) {
    String errorMessage  = null;

    HttpEntity entity = response.getEntity();

    if (Objects.nonNull(entity)) {
      try (InputStream is = entity.getContent()) {
        String oDataString = IOUtils.toString(is, StandardCharsets.UTF_8);

        // {"error":{"code":"-1, Java.lang.NullPointerException","message":{"lang":"en-US","value":"Object reference not set to an instance of an object."}}}
        if (!StringUtils.isEmpty(oDataString) && oDataString.startsWith("{\"error\":")) {
          /*
           the error message is taken with a regex on ("value":" - some error message")
           instead of parsing the full JSON
           */
          Pattern pattern = Pattern.compile("\"value\":\"(.*)\"");
          Matcher matcher = pattern.matcher(oDataString);
          if (matcher.find()) {
            errorMessage = matcher.group(1);
          }
        }
      } catch (IOException ex) {
        logException(ex);
      }
    }
    return errorMessage;
  }

  /**
   * Sends the JSON with the verbose OData Content-Type header, while the body entity itself is
   * typed application/json.
   */
  public String postJson(
      Pair<String, String> token,
      String url, String data, String formDigestValue)
      throws SharePointOnlineServiceException {
    return post(
        token, url,
        "application/json;odata=verbose",
        data, CONTENT_TYPE_APPLICATION_JSON,
        formDigestValue,
        false);
  }

  /**
   * Passes no cookie pair. Authorization comes from the extra-header map, which is applied after
   * the other headers.
   */
  public String postJson(
      String accessToken,
      String url, String data, String formDigestValue)
      throws SharePointOnlineServiceException {
    return post(
        null, url,
        "application/json;odata=verbose", Map.of("Authorization", "Bearer " + accessToken),
        data, CONTENT_TYPE_APPLICATION_JSON,
        formDigestValue,
        false);
  }

  /**
   * Same as post with a JSON body entity, but the checked exception is rethrown wrapped in a
   * RuntimeException.
   */
  public String postJsonMaskedByRuntimeException(
      Pair<String, String> token,
      String url, String headerContentType, /**nullable*/ Map<String, String> headers,
      String data, String formDigestValue,
      boolean isXHttpMerge) {
    try {
      return post(
          token, url, headerContentType, headers,
          data, CONTENT_TYPE_APPLICATION_JSON,
          formDigestValue,
          isXHttpMerge);
    } catch (SharePointOnlineServiceException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Cookie-pair XML post. Setting isXHttpMerge adds the MERGE override, which also allows I/O
   * retries.
   */
  public String postXml(
      Pair<String, String> token,
      String url, String data, String formDigestValue,
      boolean isXHttpMerge) throws SharePointOnlineServiceException {
    return post(
        token, url, HTTP_HEADER_VALUE_TEXT_XML,
        data, CONTENT_TYPE_TEXT_XML,
        formDigestValue,
        isXHttpMerge);
  }

  /**
   * Bearer variant of postXml. Authorization goes through the extra-header map, and no cookie pair
   * is passed.
   */
  public String postXml(
      String accessToken,
      String url, String data, String formDigestValue,
      boolean isXHttpMerge) throws SharePointOnlineServiceException {
    return post(
        null, url, HTTP_HEADER_VALUE_TEXT_XML, Map.of("Authorization", "Bearer " + accessToken),
        data, CONTENT_TYPE_TEXT_XML,
        formDigestValue,
        isXHttpMerge);
  }

  /**
   * Uploads the file as the POST body with the cookie pair, the digest and the verbose JSON Accept
   * header, and returns the response body.
   */
  private String uploadResource(
      Pair<String, String> token,
      String url, File file, String formDigestValue)
      throws SharePointOnlineServiceException {

    // Rejects a missing path or a directory before any request is built.
    if (!file.isFile()) {
      throw new SharePointOnlineServiceException(String.format("Nothing to upload: file '%s' not found.", file.getName()));
    }
    // The entity opens the file each time the request is sent and closes it after, so a request
    // sent again after a throttled answer carries the whole file.
    final FileEntity fileEntity = new FileEntity(file);

    final HttpPost postRequest = new HttpPost(
        SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));
    postRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());

    // Sends the rtFa/FedAuth pair as the Cookie header, in the form produced by the utility.
    postRequest.addHeader(HTTP_HEADER_NAME_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(token));
    postRequest.addHeader("Accept", "application/json;odata=verbose");
    postRequest.addHeader(HTTP_HEADER_NAME_X_REQUEST_DIGEST, formDigestValue);

    postRequest.setEntity(fileEntity);

    return execQuery(postRequest, null);
  }

  public String uploadResourceMaskedByRuntimeException(
      Pair<String, String> token,
      String url, File file, String formDigestValue) {

    try {
      return uploadResource(token, url, file, formDigestValue);
    } catch (SharePointOnlineServiceException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The token string is used as the whole Authorization value, so the caller must include the
   * scheme, such as "Bearer xyz". The URL is encoded only when isNeedEncode is true.
   */
  public String uploadResourceMaskedByRuntimeException(
      String token,
      String url, File file, Boolean isNeedEncode) {
    try {
      if (!file.isFile()) {
        // Thrown inside the try, so it reaches the caller as the cause of a RuntimeException.
        throw new SharePointOnlineServiceException(String.format("Nothing to upload: file '%s' not found.", file.getName()));
      }
      final FileEntity fileEntity = new FileEntity(file);

      final HttpPost postRequest = new HttpPost(
          isNeedEncode ? SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url) : url);
      postRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());

      postRequest.addHeader("Accept", "application/json;odata=verbose");
      postRequest.addHeader("Authorization", token);

      postRequest.setEntity(fileEntity);

      return execQuery(postRequest, null);
    } catch (SharePointOnlineServiceException e) {
      throw new RuntimeException(e);
    }
  }

    public void downloadResourceMaskedByRuntimeException(
      Pair<String, String> token,
      String url, Consumer<InputStream> reader, String formDigestValue) {

    try {
      downloadResource(token, url, reader, formDigestValue);
    } catch (SharePointOnlineServiceException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sends a GET with both the cookie pair and an Authorization header built as "Bearer " plus
   * formDigestValue. The reader receives a buffered copy of the body, and the returned string is
   * discarded.
   */
  private void downloadResource(
      Pair<String, String> token,
      String url, Consumer<InputStream> reader, String formDigestValue)
      throws SharePointOnlineServiceException {

    final HttpGet getRequest = new HttpGet(
        SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(url, true));
    getRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());

    getRequest.addHeader(HTTP_HEADER_NAME_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(token));
    getRequest.addHeader("Accept", "application/json;odata=verbose");
    getRequest.addHeader("Authorization", "Bearer " + formDigestValue);

    execQuery(getRequest, reader);
  }

  public String headMaskedByRuntimeException(Pair<String, String> token,
                                             String url) {
    try {
      return head(token, url);
    } catch (SharePointOnlineServiceException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Unlike the other calls, the URL is used without encoding. The result is the response's
   * Content-Type value or null.
   */
  private String head(Pair<String, String> token, String url)
      throws SharePointOnlineServiceException {
    final HttpHead headRequest = new HttpHead(url);

    headRequest.addHeader(HTTP_HEADER_NAME_COOKIE, SharePointOnlineUtils.getSharePointApiAccessTokenAsHttpHeaderValue(token));
    headRequest.addHeader("Accept", "application/json;odata=verbose");

    return execQuery(headRequest, null);
  }

  /**
   * Falls back to System.out when there is no LoggerInfo or its logger is null.
   */
  private void logError(String logMessage) {
    Logger logger = Objects.nonNull(loggerInfo) ? loggerInfo.getLogger() : null;
    if (Objects.nonNull(logger)) {
      logger.error(logMessage);
    } else {
      System.out.println(logMessage);
    }
  }

  /**
   * With an exception logger, the whole stack trace is sent as a single error entry. Otherwise it
   * goes to standard error.
   */
  private void logException(Throwable t) {
    if (loggerInfo == null || loggerInfo.getExceptionLogger() == null) {
      t.printStackTrace();
    } else {
      StringWriter out = new StringWriter();
      t.printStackTrace(new PrintWriter(out));
      loggerInfo.getExceptionLogger().error(out.toString());
    }
  }

  /**
   * The same HttpDelete object is resent until a success status arrives. handleUnsuccessfulRequest
   * throws for non-retryable or exhausted failures, so the loop ends in success or an exception.
   * I/O failures surface as the unchecked exception from executeHttpUriRequest.
   */
  public void delete(Pair<String, String> accessToken, String xRequestDigestValue, String url) {
    final HttpDelete httpDelete = new HttpDelete(
        SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(url));


    try {
      boolean toRepeat;
      int retryCount = 0;
      do {
        final HttpResponse response = executeHttpUriRequest(accessToken, xRequestDigestValue, httpDelete);
        final StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        toRepeat = !SharePointOnlineUtils.isSuccessfulRequest(statusCode);

        if (toRepeat) {
          retryCount = handleUnsuccessfulRequest(retryCount, response, statusCode, httpDelete.getURI());
        }
      } while (toRepeat);
    } catch (SharePointOnlineServiceException e) {
      throw new RuntimeException(e);
    }
  }

  /******************************************************************************************************************
   * PRIVATE METHODS
   */

  private HttpResponse execute(HttpUriRequest request) throws IOException {
    // Attempts are counted per exception type, and each type uses its own budget and backoff step.
    // For example, two SocketTimeoutExceptions and one SSLException give {SocketTimeoutException:
    // 2, SSLException: 1}.
    final Map<Class<?>, Integer> attemptsByExceptionType = new HashMap<>();
    while (true) {
      // A new client is made for each attempt and closed together with the response, after
      // performResponse has buffered the body.
      try (
          CloseableHttpClient client = SharePointOnlineUtils.createHttpClient();
          CloseableHttpResponse res = client.execute(request)
      ) {
        return performResponse(res);
      } catch (IOException e) {
        final Class<?> retryAttemptKey = getRetryAttemptKey(e);
        final int attempt = attemptsByExceptionType.getOrDefault(retryAttemptKey, 0);

        if (!shouldRetryOnIoException(request, e, attempt)) {
          throw e;
        }

        // The delay uses the attempt count before it is incremented. The first retry of a type
        // waits 1 to 2 seconds.
        sleepQuietly(getIoRetryDelayMs(attempt));
        attemptsByExceptionType.put(retryAttemptKey, attempt + 1);
      }
    }
  }

  /**
   * Copies the status line, headers and buffered body into a detached response that outlives the
   * closed client. The copied body is an InputStreamEntity, which is not repeatable, so it can be
   * read only once.
   */
  private HttpResponse performResponse(CloseableHttpResponse res) throws IOException {
    final BasicHttpResponse response = new BasicHttpResponse(res.getStatusLine());
    final HttpEntity entity = res.getEntity();
    if (Objects.nonNull(entity) && Objects.nonNull(entity.getContent())) {
      response.setEntity(new InputStreamEntity(IOUtils.toBufferedInputStream(entity.getContent())));
    }
    response.setHeaders(res.getAllHeaders());
    return response;
  }

  /**
   * Three checks, in order: the budget for this exception type, the request's method and body, and
   * the kind of exception.
   */
  private boolean shouldRetryOnIoException(HttpUriRequest request, IOException e, int attempt) {
    if (attempt >= getRetryAttemptsForException(e)) {
      return false;
    }

    if (!isSafeToRetry(request)) {
      return false;
    }

    return isRetryableIoException(e);
  }

  /**
   * Walks from the exception's class up to Object and returns the first mapped budget. Subclasses
   * inherit their ancestor's count, and unmapped types get IO_RETRY_COUNT.
   */
  private int getRetryAttemptsForException(IOException e) {
    for (Class<?> exceptionType = e.getClass(); exceptionType != null; exceptionType = exceptionType.getSuperclass()) {
      final Integer retryAttempts = RETRY_ATTEMPTS_BY_EXCEPTION_TYPE.get(exceptionType);
      if (retryAttempts != null) {
        return retryAttempts;
      }
    }
    return IO_RETRY_COUNT;
  }

  /**
   * Keys the attempt counter by the mapped ancestor, so subclasses of SocketException share one
   * counter. An unmapped exception is counted under its own class.
   */
  private Class<?> getRetryAttemptKey(IOException e) {
    for (Class<?> exceptionType = e.getClass(); exceptionType != null; exceptionType = exceptionType.getSuperclass()) {
      if (RETRY_ATTEMPTS_BY_EXCEPTION_TYPE.containsKey(exceptionType)) {
        return exceptionType;
      }
    }
    return e.getClass();
  }

  /**
   * A resend needs both an idempotent method, or a POST with the MERGE override, and a body that
   * can be sent again.
   */
  private boolean isSafeToRetry(HttpUriRequest request) {
    if (!isIdempotentOrEffectivelyIdempotent(request)) {
      return false;
    }
    return isRequestRepeatable(request);
  }

  /**
   * POSTs built by the public executeHttpUriRequest carry X-HTTP-Method: POST, so they fail the
   * MERGE check and are never resent on I/O errors.
   */
  private boolean isIdempotentOrEffectivelyIdempotent(HttpUriRequest request) {
    final String method = request.getMethod();
    if (HttpHead.METHOD_NAME.equalsIgnoreCase(method)
        || HttpGet.METHOD_NAME.equalsIgnoreCase(method)
        || HttpDelete.METHOD_NAME.equalsIgnoreCase(method)
        || "PUT".equalsIgnoreCase(method)
        || "OPTIONS".equalsIgnoreCase(method)
        || "TRACE".equalsIgnoreCase(method) ) {
      return true;
    }

    if (HttpPost.METHOD_NAME.equalsIgnoreCase(method)) {
      // a POST carrying X-HTTP-Method: MERGE is treated as idempotent
      final Header override = request.getFirstHeader(HTTP_HEADER_NAME_X_HTTP_METHOD);
      return override != null && HTTP_HEADER_VALUE_MERGE.equalsIgnoreCase(override.getValue());
    }

    return false;
  }

  /**
   * Requests without a body, or with a repeatable entity, may be resent. StringEntity bodies and
   * the FileEntity of uploads qualify, but upload POSTs never get an I/O retry, since they are not
   * idempotent.
   */
  private boolean isRequestRepeatable(HttpUriRequest request) {
    if (!(request instanceof HttpEntityEnclosingRequest)) {
      return true;
    }

    final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
    // A request with an enclosing type but no entity counts as repeatable.
    return entity == null || entity.isRepeatable();
  }

  /**
   * Only socket, TLS, connect-timeout and socket-timeout failures qualify, each including its
   * subclasses. Others, such as UnknownHostException, fail on the first attempt.
   */
  private boolean isRetryableIoException(IOException e) {
    if (e instanceof SocketException) {
      return true;
    }

    if (e instanceof SSLException) {
      return true;
    }

    if (e instanceof ConnectTimeoutException) {
      return true;
    }

    return e instanceof SocketTimeoutException;
  }

  private long getIoRetryDelayMs(int attempt) {
    // Capping the shift at 10 keeps the product from overflowing. Attempt 0 gives 1000 ms, 1 gives
    // 2000, 2 gives 4000 and 3 gives 8000. From attempt 4 on, 16000 and more are cut to 10000 by
    // the cap.
    final long exp = IO_RETRY_BASE_DELAY_MS * (1L << Math.min(attempt, 10));
    // Adds 0 to 1000 ms of jitter, bounds inclusive. Attempt 3 therefore sleeps 8000 to 9000 ms,
    // and the cap still bounds the total at 10000.
    final long jitter = ThreadLocalRandom.current().nextLong(0, 1_001);
    return Math.min(IO_RETRY_MAX_DELAY_MS, exp + jitter);
  }

  private void sleepQuietly(long sleepMs) {
    try {
      // A negative delay is clamped to zero.
      Thread.sleep(Math.max(0, sleepMs));
    } catch (InterruptedException ie) {
      // An interrupt ends the sleep early and restores the interrupt flag, and the caller's loop
      // then retries at once.
      Thread.currentThread().interrupt();
    }
  }
}
