/*
 * Posts JSON requests to service endpoints and streams downloads from them, trying each configured
 * endpoint for a service in turn. A service's endpoints come from a system property split on
 * semicolons, with the endpoint that last succeeded moved to the front. The public send and
 * download loops therefore start with that endpoint and move on only after a connect failure or
 * timeout. Both single-URL methods copy an x-compression-enabled response header into AppSettings,
 * which decides whether later request bodies over 2048 bytes are gzipped. The remembered endpoints
 * sit in a map shared by every caller of this singleton.
 */
package com.fenvaria.unblock;

import com.b12n.android.AppLog;
import com.b12n.common.util.Func;
import com.b12n.common.util.IOs;
import com.b12n.common.util.Lists;
import com.b12n.common.util.Strings;
import com.fenvaria.mammoth.annotation.ServiceLocation;
import com.fenvaria.mammoth.model.CrashReport;
import com.fenvaria.mammoth.model.UpdateRequest;
import com.fenvaria.mammoth.model.UpdateResponse;
import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sends requests to the service endpoints and downloads content from them.
 */
@Singleton
public class ServiceClient {
  //-- Static fields ------------------------------------------------------------------------------------------------------------------------------------------------

  private static final int CONNECT_TIMEOUT_IN_MILLIS = 5000;
  /**
   * Every connection uses these millisecond limits: up to 5 s to connect and 10 s per read. Going
   * over either raises SocketTimeoutException.
   */
  private static final int READ_TIMEOUT_IN_MILLIS = 10000;
  private static final int BYTES_PER_KIB = 1024;
  private static final int BYTES_PER_MIB = 1024 * BYTES_PER_KIB;
  /**
   * 100 MiB is 104,857,600 bytes. It caps both a declared content length and the uncompressed size
   * read from a gzip response, because the whole body is buffered in one array of that size.
   */
  private static final int MAX_BUFFER_SIZE = 100 * BYTES_PER_MIB;
  /**
   * Request JSON longer than this many UTF-8 bytes is gzipped when compression is enabled; a body
   * of exactly 2048 bytes is sent plain.
   */
  private static final int COMPRESSION_THRESHOLD = 2048;

  public static final String CLIENT_ERROR = "CLIENT_ERROR";

  //-- Fields -------------------------------------------------------------------------------------------------------------------------------------------------------

  private final Gson gson;
  private final AppSettings appSettings;
  /**
   * Maps a service name to the endpoint base URL that last answered. Both retry loops write it and
   * getServiceEndpoints reads it to reorder the list. Hashtable synchronizes each call.
   */
  private final Map<String, String> lastSuccessfulServiceEndpoints;

  //-- Constructors -------------------------------------------------------------------------------------------------------------------------------------------------

  @Inject
  public ServiceClient(final AppSettings appSettings, final Gson gson) {
    this.appSettings = appSettings;
    this.gson = gson;
    lastSuccessfulServiceEndpoints = new Hashtable<>();
  }

  //-- Public Methods -----------------------------------------------------------------------------------------------------------------------------------------------

  public UpdateResponse checkForUpdates() {
    // send reads the ServiceLocation annotation on the request's class to choose the service, then
    // parses the JSON reply into UpdateResponse.
    return send(UpdateRequest.builder().appName("unblock").build(), UpdateResponse.class, false);
  }

  public void sendCrashReport(final CrashReport report) {
    // A null output class makes send skip the response body, so nothing comes back; failures still
    // surface as RuntimeException.
    send(report, null, false);
  }

  /**
   * Appends the annotation's path to each endpoint of the target's service, keeping
   * getServiceEndpoints' order with the last success first. Throws if the target's class has no
   * ServiceLocation annotation.
   */
  public List<String> getTargetCandidates(final Object target) {
    final ServiceLocation serviceLocation = target.getClass().getAnnotation(ServiceLocation.class);
    if (serviceLocation == null) {
      throw new RuntimeException("Unable to determine service location");
    }
    return Lists.map(getServiceEndpoints(serviceLocation.serviceName()), new Func<String, String>() {
      @Override
      public String call(String value) {
        return value + serviceLocation.path();
      }
    });
  }

  //-- Internal Methods ---------------------------------------------------------------------------------------------------------------------------------------------

  public List<String> getServiceEndpoints(final String serviceName) {
    final List<String> ret = new LinkedList<>();
    // Only these two service names are known, each with its own system property and default, and
    // any other name throws. Splitting keeps order, so "a;b;c" gives [a, b, c]; String.split drops
    // trailing empty entries, so ";" gives an empty list.
    switch (serviceName) {
      case "MammothService":
        final String[] mammothEndpoints = System.getProperty("unblock.mammothServiceEndpoints", "https://service.example").split(";");
        for (String str : mammothEndpoints) {
          ret.add(str);
        }
        break;
      case "UpdateService":
        final String[] updateEndpoints = System.getProperty("unblock.updateServiceEndpoints", "http://192.168.86.117:8888").split(";");
        for (String str : updateEndpoints) {
          ret.add(str);
        }
        break;
      default:
        throw new RuntimeException("Unable to determine service location");
    }
    // Move successful service endpoint to the top of the list
    final String lastSuccessfulServiceEndpoint = lastSuccessfulServiceEndpoints.get(serviceName);
    // The contains check ignores a remembered endpoint that is no longer configured. Example:
    // configured [a, b, c] with b last successful gives [b, a, c].
    if (lastSuccessfulServiceEndpoint != null && ret.contains(lastSuccessfulServiceEndpoint)) {
      ret.remove(lastSuccessfulServiceEndpoint);
      ret.add(0, lastSuccessfulServiceEndpoint);
    }
    return ret;
  }

  /**
   * Falls back to the first configured endpoint while nothing has succeeded yet for the service;
   * unknown names throw from getServiceEndpoints.
   */
  public String getLastSuccessfulServiceEndpoint(final String serviceName) {
    final String ret = lastSuccessfulServiceEndpoints.get(serviceName);
    if (ret == null) {
      return getServiceEndpoints(serviceName).get(0);
    }
    return ret;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------

  // Try all possible targets until we find a valid one or fail
  protected <I, O> O send(final Object input, final Class<O> outputClass, final boolean debug) {
    final ServiceLocation serviceLocation = input.getClass().getAnnotation(ServiceLocation.class);
    if (serviceLocation == null) {
      throw new RuntimeException("Unable to determine service location");
    }
    // getServiceEndpoints builds a new list on each call, so removing from its head here touches
    // no shared state.
    List<String> endpoints = getServiceEndpoints(serviceLocation.serviceName());
    while (!endpoints.isEmpty()) {
      try {
        final String endpoint = endpoints.remove(0);
        final O output = send(input, endpoint + serviceLocation.path(), outputClass, debug);
        // Update endpoint priority
        lastSuccessfulServiceEndpoints.put(serviceLocation.serviceName(), endpoint);
        return output;
      } catch (final ConnectException | SocketTimeoutException e) {
        // Only connect failures and timeouts move on to the next endpoint, and on the last
        // endpoint they are wrapped and thrown. Any other RuntimeException is logged and rethrown
        // with no further attempts, and the remembered endpoint stays unchanged.
        if (endpoints.isEmpty()) {
          throw new RuntimeException("Failed sending request", e);
        }
      } catch (RuntimeException e) {
        AppLog.w("Failed sending request", e);
        throw e;
      }
    }
    // Reached only when the endpoint list is empty from the start, since a failure on the last
    // endpoint throws inside the loop.
    throw new RuntimeException("No more target candidates");
  }

  /**
   * Sends one POST and decodes the reply when outputClass is non-null. Connect failures and
   * timeouts while writing the body stay checked so the caller can try another endpoint. Every
   * other failure becomes a RuntimeException.
   */
  protected <I, O> O send(final Object input /* can be null */, final String targetUrl, final Class<O> outputClass, final boolean debug)
      throws ConnectException, SocketTimeoutException {
    // The id is sent as X-Request-Id and appears in the debug log line, so the log can be matched
    // to the request.
    final String requestId = Strings.random(10);
    String json;
    // A null input is sent as an empty JSON object.
    if (input == null) {
      json = "{}";
    } else {
      json = gson.toJson(input);
    }
    if (debug) {
      AppLog.i("Sending request " + requestId + ": " + json);
    }
    AppLog.i("Target URL: " + targetUrl);
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    boolean compress = appSettings.isServiceClientCompressionEnabled() && bytes.length > COMPRESSION_THRESHOLD;
    if (compress) {
      try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        // The compressed body is the uncompressed length as 4 little-endian bytes, then the gzip
        // stream. Example: 3000 bytes of JSON start with B8 0B 00 00.
        baos.write(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
        // The inner try closes the gzip stream, which finishes it and writes its trailer, before
        // toByteArray copies the buffer.
        try (final GZIPOutputStream gos = new GZIPOutputStream(baos)) {
          gos.write(bytes);
          gos.flush();
        }
        baos.flush();
        bytes = baos.toByteArray();
      } catch (final IOException e) {
        throw new RuntimeException("Failed compressing request data", e);
      }
    }
    URL url;
    try {
      url = new URL(targetUrl);
    } catch (final MalformedURLException e) {
      throw new RuntimeException(e);
    }
    HttpURLConnection con;
    try {
      con = (HttpURLConnection)url.openConnection();
    } catch (final IOException e) {
      throw new RuntimeException("Failed openning connection");
    }
    con.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLIS);
    con.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
    String contentType;
    try {
      con.setRequestMethod("POST");
      // The +gz suffix marks the length-prefixed gzip framing built above; Content-Length below
      // counts the bytes after compression.
      contentType = compress ? "application/v.b12n.json+gz" : "application/v.b12n.json";
    } catch (final ProtocolException e) {
      throw new RuntimeException("Connection doesn't support POST request?!", e);
    }
    con.setRequestProperty("Content-Type", contentType);
    con.setRequestProperty("Content-Length", Integer.toString(bytes.length));
    con.setRequestProperty("X-Request-Id", requestId);
    con.setDoInput(true);
    con.setDoOutput(true);
    // getOutputStream opens the connection implicitly, so connect failures and timeouts surface
    // here and are passed through for endpoint fallback.
    try (final OutputStream os = con.getOutputStream()) {
      os.write(bytes);
      os.flush();
    } catch (final ConnectException | SocketTimeoutException e) {
      throw e; // Pass through
    } catch (final IOException e) {
      throw new RuntimeException("Failed sending request", e);
    }
    // Parse response code
    int responseCode;
    try {
      // From here on every IOException is wrapped as RuntimeException, including a read timeout,
      // so none of these triggers fallback.
      responseCode = con.getResponseCode();
    } catch (final IOException e) {
      throw new RuntimeException("Failed getting response code", e);
    }
    {
      // Read service settings from response
      final String serviceClientCompressionEnabled = con.getHeaderField("x-compression-enabled");
      // Any non-blank value updates the shared setting: "true" in any case enables compression and
      // anything else disables it. A missing header leaves the setting alone. The change applies
      // to later requests, not this one.
      if (!Strings.isBlank(serviceClientCompressionEnabled)) {
        boolean serviceClientCompressionEnabledBool = Boolean.parseBoolean(serviceClientCompressionEnabled);
        AppLog.i("Setting compression-enabled flag to " + serviceClientCompressionEnabledBool);
        appSettings.setServiceClientCompressionEnabled(serviceClientCompressionEnabledBool);
      }
    }
    // Verify the response content type
    contentType = con.getContentType();
    // Any content type without this prefix ends the call, whatever the status code; error
    // responses that do carry it are still parsed.
    if (Strings.isBlank(contentType) || !contentType.startsWith("application/v.b12n.json")) {
      throw new RuntimeException("Unexpected response code: " + responseCode);
    }
    // With a null outputClass the body is never read and null is returned.
    if (outputClass != null) {
      if (contentType.equalsIgnoreCase("application/v.b12n.json+gz")) {
        // Status codes of 400 and above are read from the error stream so their JSON body can
        // still be decoded.
        try (final InputStream is = responseCode >= 400 ? con.getErrorStream() : con.getInputStream()) {
          // Always first four bytes (int, little-endian) contain the uncompressed size of the payload
          final byte[] buffer = new byte[4];
          IOs.fillBuffer(is, buffer);
          // This prefix mirrors the request framing. It is checked for negative and over-100-MiB
          // values before a buffer of exactly that size is allocated.
          final int max = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
          if (max < 0) {
            throw new RuntimeException("Invalid uncompressed size: " + max);
          }
          if (max > MAX_BUFFER_SIZE) {
            // Integer division rounds down, so 150.5 MiB is reported as 150.
            throw new RuntimeException("Uncompressed size of " + (max / BYTES_PER_MIB) + " MiB is greater than the limit of " + 
                (MAX_BUFFER_SIZE / BYTES_PER_MIB) + " MiB");
          }
          try (final GZIPInputStream gis = new GZIPInputStream(is)) {
            bytes = IOs.fillBuffer(gis, new byte[max]);
          }
        } catch (final IOException e) {
          throw new RuntimeException("Failed reading response", e);
        }
      } else {
        // Verify buffer size
        final int max = con.getContentLength();
        if (max < 0) {
          throw new RuntimeException("Invalid content length: " + max);
        }
        if (max > MAX_BUFFER_SIZE) {
          throw new RuntimeException("Size of " + (max / BYTES_PER_MIB) + " MiB is greater than the limit of " + 
              (MAX_BUFFER_SIZE / BYTES_PER_MIB) + " MiB");
        }
        try (final InputStream is = responseCode >= 400 ? con.getErrorStream() : con.getInputStream()) {
          bytes = IOs.fillBuffer(is, new byte[max]);
        } catch (final IOException e) {
          throw new RuntimeException("Failed reading response", e);
        }
      }
      // Decoding uses UTF-8, the same encoding as the request.
      return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), outputClass);
    }
    return null;
  }

  // Try all possible targets until we find a valid one or fail
  public int download(final String serviceName, final String path, final OutputStream os, DownloadListener listener) {
    // A no-op listener lets the single-URL download call it without null checks.
    if (listener == null) {
      listener = new DownloadListener() {
        @Override public void onContentLength(final long contentLength) { }
        @Override public void onResponseCode(final int responseCode) { }
      };
    }
    List<String> endpoints = getServiceEndpoints(serviceName);
    while (!endpoints.isEmpty()) {
      try {
        final String endpoint = endpoints.remove(0);
        final int responseCode = download(endpoint + path, os, listener);
        // Update endpoint priority
        lastSuccessfulServiceEndpoints.put(serviceName, endpoint);
        return responseCode;
      } catch (final ConnectException | SocketTimeoutException e) {
        // As in send, only connect failures and timeouts move on to the next endpoint. Other
        // IOExceptions are logged and wrapped, and RuntimeExceptions are logged and rethrown as
        // they are, with no further attempts. Every attempt writes to the same stream.
        if (endpoints.isEmpty()) {
          throw new RuntimeException("No more target candidates", e);
        }
      } catch (final IOException | RuntimeException e) {
        AppLog.w("Download operation failed", e);
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
    // Reached only when the service has no endpoints at all.
    throw new RuntimeException("No more target candidates");
  }

  /**
   * Makes one GET and copies the whole body into os, including the error body for status 400 and
   * above. It returns the status code rather than throwing on HTTP errors.
   */
  protected int download(final String targetUrl, final OutputStream os, final DownloadListener listener) throws IOException {
    AppLog.i("Target URL: " + targetUrl);
    URL url;
    try {
      url = new URL(targetUrl);
    } catch (final MalformedURLException e) {
      throw new RuntimeException(e);
    }
    HttpURLConnection con;
    try {
      con = (HttpURLConnection)url.openConnection();
    } catch (final IOException e) {
      throw new RuntimeException("Failed openning connection");
    }
    con.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLIS);
    con.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
    try {
      con.setRequestMethod("GET");
    } catch (final ProtocolException e) {
      throw new RuntimeException("Connection doesn't support GET request?!", e);
    }
    con.setDoInput(true);
    con.setDoOutput(false);
    // Parse response code
    int responseCode;
    try {
      // For a GET, getResponseCode is what opens the connection, so connect failures and timeouts
      // surface here and are passed through.
      responseCode = con.getResponseCode();
    } catch (final ConnectException | SocketTimeoutException e) {
      throw e; // Pass through
    } catch (final IOException e) {
      throw new RuntimeException("Failed getting response code", e);
    }
    listener.onResponseCode(responseCode);
    // Both callbacks run before any body bytes are copied, and the content length is -1 when the
    // reply gives none.
    listener.onContentLength(con.getContentLength());
    {
      // Read service settings from response
      final String serviceClientCompressionEnabled = con.getHeaderField("x-compression-enabled");
      if (!Strings.isBlank(serviceClientCompressionEnabled)) {
        boolean serviceClientCompressionEnabledBool = Boolean.parseBoolean(serviceClientCompressionEnabled);
        AppLog.i("Setting compression-enabled flag to " + serviceClientCompressionEnabledBool);
        appSettings.setServiceClientCompressionEnabled(serviceClientCompressionEnabledBool);
      }
    }
    // Only the response stream is closed here; os stays open for the caller.
    try (final InputStream is = responseCode >= 400 ? con.getErrorStream() : con.getInputStream()) {
      IOs.copy(is, os);
    }
    return responseCode;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------------------------------------

  public static interface DownloadListener {
    /**
     * download calls each method once, response code first, before copying the body.
     */
    void onContentLength(long contentLength);
    void onResponseCode(int responseCode);
  }

}
