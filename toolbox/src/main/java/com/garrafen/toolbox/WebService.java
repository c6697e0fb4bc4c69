package com.garrafen.toolbox;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garrafen.toolbox.webservice.Project;
import com.garrafen.toolbox.webservice.Release;
import com.garrafen.toolbox.webservice.ReleaseFile;
import com.garrafen.toolbox.webservice.ServiceError;
import com.garrafen.toolbox.webservice.ServiceErrorException;
import com.garrafen.toolbox.webservice.auth.Session;
import com.garrafen.toolbox.webservice.devices.DeviceAssociationResponse;
import com.garrafen.toolbox.webservice.devices.DeviceCreateResponse;
import com.garrafen.toolbox.webservice.devices.DeviceUpdateResponse;
import com.garrafen.toolbox.webservice.devices.ScripTouchDevice;
import com.garrafen.toolbox.webservice.devices.ScripTouchProduct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interacts with the ScripTouch Web Service API for all functionality. No need
 * to instantiate nor extend this class since all methods are static.
 * 
 */
public final class WebService {

  // Log for this class
  private static final Logger LOGGER = Logger.getLogger(WebService.class.getName());

  // Web Service API endpoints, under the base address in the system property toolbox.service.url
  private static final String SERVICE_URL = System.getProperty("toolbox.service.url", "https://services.vendor.example");
  private static final String FIRMWARE_URL = SERVICE_URL + "/releases/firmware";

  private static final String AUTH_URL = SERVICE_URL + "/auth";
  private static final String LICENSE_URL = SERVICE_URL + "/licenses/licensefile";
  private static final String DEVICE_URL = SERVICE_URL + "/devices";
  /**
   * Final, so the static block below has to assign it on every path.
   */
  private static final String USER_AGENT;

  // Statics
  private static List<ScripTouchProduct> products = null;

  // Default private ctor to prevent instantiation
  private WebService() {
  }

  static {
    // If loading fails with an IOException, the properties stay empty and each version part is
    // concatenated as the text "null", giving for example ScripTouchToolbox/null.null.null (...).
    final Properties props = new Properties();
    try (final InputStream in = WebService.class.getResourceAsStream("toolbox.properties")) {
      // Load up the version properties
      props.load(in);
    } catch (final IOException ex) {
      // Just log the problem here
      LOGGER.log(Level.WARNING, ToolboxController.getMsgs().getString("toolbox.errors.versionproperties"),
          ex);
    }

    // Create a user agent
    USER_AGENT = "ScripTouchToolbox/" + props.getProperty("version.major") + "."
        + props.getProperty("version.minor") + "." + props.getProperty("version.release") + " ("
        + System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; "
        + System.getProperty("os.arch") + "; " + System.getProperty("java.vendor") + "; "
        + System.getProperty("java.version") + ")";
  }

  /**
   * Authenticates a user against the webservice and returns a {@link Session}
   * object with the token if login was successful.
   *
   * @param email The email address or username
   * @param password The user's password
   * 
   * @return A session object with the token returned by the Webservice
   * 
   * @throws ServiceErrorException if there was a {@link ServiceError} object
   *                               returned from the webservice
   *                               (login/password incorrect for example)
   * 
   * @throws IOException           if there was an error detecting the server,
   *                               or some other IO error occurred
   */
  static Session authenticateUser(String email, String password) throws IOException {
    // Return a session object containing the token
    try (BufferedReader in = new BufferedReader(new InputStreamReader(get(AUTH_URL, email, password)))) {
      // Reached only on a 200 response; any other status has already thrown ServiceErrorException
      // inside get(address, user, password).
      return getGson().fromJson(in, Session.class);
    }
  }

  /**
   * Gets the list of firmware versions relevant to the chip family and variant.
   * 
   * @param chipFamily  Counts on the actual name of the chip family
   * @param chipVariant Counts on the actual name of the chip variant
   * 
   * @return The list of all relevant firmware versions
   * 
   * @throws IOException if there was a problem getting the project data from the
   *                     server
   */
  static List<Release> getRelevantFirmwareVersions(String chipFamily, String chipVariant) throws IOException {
    final List<Release> relevant = new ArrayList<>();
    // Release files are matched against this name ignoring case, for example family PSC100 and
    // variant PSC101 give PSC100_PSC101.
    final String fileToken = chipFamily + "_" + chipVariant;

    // Get the whole project from the firmware url
    try (final BufferedReader in = new BufferedReader(
        new InputStreamReader(get(FIRMWARE_URL), StandardCharsets.UTF_8))) {
      final Project project = getGson().fromJson(in, Project.class);

      // Now check the file name for all files of this release for the release
      // type token ex. PSC100_PSC101
      for (Release release : project.getReleases()) {
        // A release is added once for each matching file, so a release with two matching files
        // appears twice.
        for (ReleaseFile file : release.getFiles()) {
          if (file.getName().equalsIgnoreCase(fileToken)) {
            relevant.add(release);
          }
        }
      }
    }

    // Empty when nothing matches; never null.
    return relevant;
  }

  /**
   * Gets a {@link ScripTouchDevice} object from the webservice for the
   * serialNumber provided.
   * 
   * @param serialNumber The serial number of the device to find
   * 
   * @return The device object from webservice or null if it wasn't found
   */
  static ScripTouchDevice getDevice(String serialNumber) {
    // Check for the device
    try (final BufferedReader in = new BufferedReader(
        new InputStreamReader(get(DEVICE_URL + "/" + serialNumber.toLowerCase()), StandardCharsets.UTF_8))) {
      // The serial number is lowercased in the path. Any IOException, including the one
      // getInputStream throws for a 404 on an unknown serial, is returned as null.
      return getGson().fromJson(in, ScripTouchDevice.class);
    } catch (IOException ex) {
      // Just stop the requested functionality and report to the user
      return null;
    }
  }

  /**
   * Gets a {@link List} of {@link ScripTouchProduct} objects found in the
   * webservice.
   * 
   * @return List of products found in webservice
   * 
   * @throws IOException if there was a problem getting the data from the server
   */
  static List<ScripTouchProduct> getProducts() throws IOException {
    // A non-null cached list is returned without contacting the server.
    if (products != null) {
      return products;
    }

    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(get(DEVICE_URL + "/products"), StandardCharsets.UTF_8))) {
      // The TypeToken keeps the generic element type so Gson builds ScripTouchProduct objects
      // rather than maps.
      return products = getGson().fromJson(in, new TypeToken<ArrayList<ScripTouchProduct>>() {
      }.getType());
    }
  }

  /**
   * Encodes the username and password credentials into one string using the base
   * 64 encoding as required by base 64 authentication.
   * 
   * @param email    The email address as the username
   * @param password The password part of the credentials
   * 
   * @return The base 64 encoding of email:password
   */
  private static String encodeAuthorization(String email, String password) {
    // The credentials are joined with a colon and encoded as UTF-8 before Base64, the form HTTP
    // Basic authentication expects.
    return Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Update the provided device in the webservice. If there is a problem, an
   * {@link IOException} is thrown with the {@link ServiceError} contained
   * inside.
   * 
   * @param device   Device object to PUT and get back from the updated device on
   *                 the server
   * @param user     Username for auth
   * @param password Password for auth
   * 
   * @return The updated device if successful
   * 
   * @throws ServiceErrorException if there was a {@link ServiceError} object
   *                               returned from the webservice
   *                               (login/password incorrect for example)
   * 
   * @throws IOException           if there was an error detecting the server,
   *                               or some other IO error occurred
   */
  static ScripTouchDevice updateDevice(ScripTouchDevice device, String user, String password) throws IOException {
    // The path uses the server-assigned UUID, so the device must already have been inserted.
    final HttpURLConnection http
        = (HttpURLConnection) new URL(DEVICE_URL + "/" + device.getUuid()).openConnection();

    // Prepare the connection
    http.setRequestProperty("Authorization", "Basic " + encodeAuthorization(user, password));
    http.setRequestProperty("Accept-Charset", "UTF-8");
    http.setRequestProperty("User-Agent", USER_AGENT);
    http.setRequestProperty("Content-Type", "application/json");
    http.setRequestMethod("PUT");
    http.setDoInput(true);
    // Output has to be enabled and all headers set before getOutputStream, because that call opens
    // the connection and headers cannot change after it.
    http.setDoOutput(true);

    // Add the object
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(http.getOutputStream(), UTF_8))) {
      // Closing the writer flushes the JSON body; the request is complete only after this block.
      getGson().toJson(device, out);
    }

    // Send the data
    http.connect();
    // getResponseCode sends the request if it has not gone yet, so connect() above does nothing
    // once the body has been written. Only 200 counts as success; any other code, 201 or 204
    // included, is read as a ServiceError.
    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), UTF_8))) {
        return getGson().fromJson(in, DeviceUpdateResponse.class).getDevice();
      }
    } else {
      // The error stream holds the body of the failed response, and its JSON becomes the
      // exception.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getErrorStream(), UTF_8))) {
        throw new ServiceErrorException(getGson().fromJson(in, ServiceError.class));
      }
    }
  }

  /**
   * Inserts a new device into the webservice. The webservice will then return
   * the device inserted but with additional properties that the server generated
   * such as the UUID for the device. If there is a problem, an
   * {@link IOException} is thrown with the {@link ServiceError} contained
   * inside.
   * 
   * @param device   Device object to POST to the server
   * @param user     Username for auth
   * @param password Password for auth
   * 
   * @return The device with additional properties from the server
   * 
   * @throws ServiceErrorException if there was a {@link ServiceError} object
   *                               returned from the webservice
   *                               (login/password incorrect for example)
   * 
   * @throws IOException           if there was an error detecting the server,
   *                               or some other IO error occurred
   */
  static ScripTouchDevice insertDevice(ScripTouchDevice device, String user, String password)
      throws IOException {
    // Posts to the collection URL because the device has no UUID yet.
    final HttpURLConnection http
        = (HttpURLConnection) new URL(DEVICE_URL).openConnection();

    // Prepare the connection
    http.setRequestProperty("Authorization", "Basic " + encodeAuthorization(user, password));
    http.setRequestProperty("Accept-Charset", "UTF-8");
    http.setRequestProperty("User-Agent", USER_AGENT);
    http.setRequestProperty("Content-Type", "application/json");
    http.setRequestMethod("POST");
    http.setDoInput(true);
    http.setDoOutput(true);

    // Add the object
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(http.getOutputStream(), UTF_8))) {
      getGson().toJson(device, out);
    }

    // Send the data
    http.connect();

    // As with updateDevice, only 200 counts as success.
    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), UTF_8))) {
        // The returned device carries the server-generated UUID that updateDevice and
        // associateDevice need.
        return getGson().fromJson(in, DeviceCreateResponse.class).getDevice();
      }
    } else {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getErrorStream(), UTF_8))) {
        throw new ServiceErrorException(getGson().fromJson(in, ServiceError.class));
      }
    }
  }

  /**
   * Associates a device with the specified organization ID. If there is a
   * problem, an {@link IOException} is thrown with the {@link ServiceError}
   * contained inside.
   * 
   * @param uuid           Device UUID obtained from the webservice when device
   *                       insert was called
   * @param organizationId The ID of the organization to associate the device with
   * @param user           Username for auth
   * @param password       Password for auth
   * 
   * @throws ServiceErrorException if there was a {@link ServiceError} object
   *                               returned from the webservice
   *                               (login/password incorrect for example)
   * 
   * @throws IOException           if there was an error detecting the server,
   *                               or some other IO error occurred
   */
  static void associateDevice(String uuid, int organizationId, String user, String password)
      throws IOException {
    // Prepare the POST request for association
    final HttpURLConnection http = (HttpURLConnection) new URL(
        DEVICE_URL + "/organization/" + organizationId + "/" + uuid).openConnection();

    // Prepare the connection
    http.setRequestProperty("Authorization", "Basic " + encodeAuthorization(user, password));
    http.setRequestProperty("Accept-Charset", "UTF-8");
    http.setRequestProperty("User-Agent", USER_AGENT);
    // No body is sent, so output is not enabled and no Content-Type is set.
    http.setRequestMethod("POST");
    http.setDoInput(true);

    // Post request to associate the device with the org ID
    http.connect();
    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
      // Read the response and test parsing it
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), UTF_8))) {
        // Parsed only so that a malformed body throws; the result is thrown away.
        getGson().fromJson(in, DeviceAssociationResponse.class);
      }
    } else {
      // This request failed so throw ServiceErrorException
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getErrorStream(), UTF_8))) {
        throw new ServiceErrorException(getGson().fromJson(in, ServiceError.class));
      }
    }
  }

  /**
   * Gets the firmware file represented by the name token (ex. PSC100_PSC101) by
   * fetching the firmware DAT from the Webservice with the ID specified. The
   * caller is required to close the returned {@link InputStream}.
   * 
   * @param release     {@link Release} object that represents the grouping of
   *                    files in the server that cover one version of firmware
   * @param chipFamily  First part of the name token
   * @param chipVariant Second part of the name token
   * 
   * @return The InputStream showing the firmware DAT file data
   * 
   * @throws IOException if there was a problem fetching the firmware file
   */
  static InputStream getFirmwareFile(Release release, String chipFamily, String chipVariant) throws IOException {
    // Unauthenticated GET to FIRMWARE_URL/<family>_<variant>/<release id>. An HTTP error status
    // comes back as an IOException from getInputStream, and the caller must close the stream.
    return get(FIRMWARE_URL + "/" + chipFamily + "_" + chipVariant + "/" + release.getId());
  }

  /**
   * Fetches a license file from the webservice. If the call fails, then an
   * {@link IOException} is thrown that has the ServiceError in it for further
   * analysis.
   * 
   * @param email      Username for authentication credentials
   * @param password   Password for auth credentials
   * 
   * @return The temporary file the license data was saved to
   * 
   * @throws ServiceErrorException if there was a {@link ServiceError} object
   *                               returned from the webservice
   *                               (login/password incorrect for example)
   * 
   * @throws IOException           if there was an error detecting the server,
   *                               or some other IO error occurred
   */
  static File getLicenseFile(String email, String password) throws IOException {
    final HttpURLConnection http
        = (HttpURLConnection) new URL(LICENSE_URL).openConnection();

    // Prepare the connection
    http.setRequestProperty("Authorization", "Basic " + encodeAuthorization(email, password));
    http.setRequestProperty("Accept-Charset", "UTF-8");
    http.setRequestProperty("User-Agent", USER_AGENT);

    // With no explicit connect, getResponseCode is what sends the GET.
    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
      // Successful, download the file
      try (InputStream in = http.getInputStream()) {
        // Try to get the file name from the content disposition
        String contentDisposition = http.getHeaderField("Content-Disposition");
        // Fallback name used when there is no Content-Disposition header, stamped with local time
        // to the second. Whatever name is used becomes the createTempFile prefix, which must be at
        // least three characters long and has random characters added to it.
        String fileName = "license-file-unknown-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        if (contentDisposition != null) {
          // Takes everything after the last '=' and drops the last four characters, for example
          // "attachment; filename=abc.lic" gives "abc".
          int equalsDelimiter = contentDisposition.lastIndexOf('=');
          if (equalsDelimiter >= 0) {
            // Cut off the ".lic" file extension at the end
            fileName = contentDisposition.substring(equalsDelimiter + 1, contentDisposition.length() - 4);
          }
        }

        // Create the file to write to with the name found or generated
        File file = File.createTempFile(fileName, ".lic");
        try (FileOutputStream out = new FileOutputStream(file)) {
          // Copies the whole body into the file; the response stream is closed by the outer try.
          in.transferTo(out);
        }

        // Return the saved file
        return file;
      }
    } else {
      // This request failed so throw ServiceErrorException
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getErrorStream()))) {
        throw new ServiceErrorException(getGson().fromJson(in, ServiceError.class));
      }
    }
  }

  /**
   * Plain unauthenticated GET whose stream the caller must close. An HTTP error status makes
   * getInputStream throw IOException instead of returning a body.
   */
  private static InputStream get(String address) throws IOException {
    final URLConnection http = new URL(address).openConnection();
    http.setRequestProperty("Accept-Charset", "UTF-8");
    http.setRequestProperty("User-Agent", USER_AGENT);
    return http.getInputStream();
  }

  /**
   * Authenticated GET. Unlike get(address), a non-200 status is turned into ServiceErrorException
   * built from the error body.
   */
  private static InputStream get(String address, String user, String password) throws IOException {
    final HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
    http.setRequestProperty("Authorization", "Basic " + encodeAuthorization(user, password));
    http.setRequestProperty("Accept-Charset", "UTF-8");
    http.setRequestProperty("User-Agent", USER_AGENT);

    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
      return http.getInputStream();
    } else {
      // This request failed so throw ServiceErrorException
      try (BufferedReader in = new BufferedReader(new InputStreamReader(http.getErrorStream()))) {
        throw new ServiceErrorException(getGson().fromJson(in, ServiceError.class));
      }
    }
  }

  /**
   * We need Gson! Gson is a lightweight, open-source Java JSON-object mapper
   * library written by Google used to convert Java Objects into their JSON
   * representation and vice-versa. In our case, we use it to generate JSON from
   * our Java objects so we can call the webservice API and then parse the JSON
   * response from the API back to Java objects.
   * 
   * @return JSON Object Mapper providing easy conversion between JSON and Java
   *         objects
   */
  public static Gson getGson() {
    // A new Gson is built on every call; the settings below apply to every request and response in
    // this class.
    final GsonBuilder gsonBuilder = new GsonBuilder();
    // Dates are sent as epoch milliseconds and read back from either that or a formatted string.
    gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
    // Let's make this look good in our webservice requests and not be compact
    gsonBuilder.setPrettyPrinting();
    // Null fields are written as JSON null instead of being left out, so PUT and POST bodies
    // always carry every field.
    gsonBuilder.serializeNulls();
    return gsonBuilder.create();
  }

}
