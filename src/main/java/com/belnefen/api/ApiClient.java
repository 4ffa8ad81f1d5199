package com.belnefen.api;

import android.net.Uri;

import com.belnefen.dct.BelnefenApplication;
import com.belnefen.utils.PreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicates with the 8tracks JSON API.
 */
public final class ApiClient {

    private String apiKey = "YOUR_API_KEY";

    /**
     * Perform an HTTP GET on the specified path with the specified request
     * data.
     * 
     * @param path      The requested resource
     * @param args      The arguments for string substitution
     * @param params    The HTTP request parameters as a name-value mapping
     * 
     * @return The JSON response from the service, as a {@code JSONObject}
     * 
     * @throws ApiException if an application error occurs
     * @throws JSONException if there is an error parsing the JSON response
     */
    public JSONObject get(String path, Object[] args, Map<String, Object> params)
            throws ApiException, JSONException {
        return request("GET", path, args, params);
    }

    /**
     * Perform an HTTP GET or POST on the specified path with the specified
     * request data.
     * 
     * @param method    The HTTP method (e.g. GET, POST)
     * @param path      The requested resource
     * @param args      The arguments for string substitution
     * @param params    The HTTP request parameters as a name-value mapping
     * 
     * @return The JSON response from the service, as a {@code JSONObject}
     * 
     * @throws ApiException if an application error occurs
     * @throws JSONException if there is an error parsing the JSON response
     */
    public JSONObject request(String method, String path, Object[] args,
            Map<String, Object> params) throws ApiException, JSONException {
        StringBuilder builder = new StringBuilder();
        builder.append("/");
        if (args.length > 0) {
            builder.append(String.format(path, args));
        } else {
            builder.append(path);
        }
        builder.append(".json");
        params.put("api_key", apiKey);
        removeNullValues(params);
        return execute(method, buildUri(builder.toString(), params));
    }

    /**
     * Constructs the request URI.
     * 
     * @param path      The path to the requested resource
     * @param params    The parameters specific to the request
     * 
     * @return The request URI
     */
    private static Uri buildUri(String path, Map<String, Object> params) {
        String host = PreferencesHelper.getServerHost(BelnefenApplication.getAppContext());
        Uri.Builder builder = new Uri.Builder().encodedAuthority(host != null ? host : "8tracks.com").path(path);
        // The service's own host is reached over TLS; a host set in the preferences (a local
        // stand-in) is plain HTTP.
        builder.scheme(host != null ? "http" : "https");
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key).toString());
        }
        return builder.build();
    }

    /**
     * Removes any mappings with null values.
     * 
     * @param map    The map
     */
    private static void removeNullValues(Map<String, Object> map) {
        Iterator<Object> iter = map.values().iterator();
        while (iter.hasNext()) {
            if (iter.next() == null) {
                iter.remove();
            }
        }
    }

    /**
     * Performs an HTTP GET or POST on the specified URI.
     * 
     * @param method    The HTTP method; anything other than GET is sent as POST
     * @param uri       The resource identifier
     * 
     * @return The JSON response from the service, as a {@link JSONObject}
     * 
     * @throws ApiException if an application error occurs or the request fails
     * @throws JSONException if there is an error parsing the JSON response
     */
    static JSONObject execute(String method, Uri uri) throws ApiException, JSONException {
        JSONObject jsonObject = null;
        try {
            HttpURLConnection conn =
                    (HttpURLConnection) (new URL(uri.toString())).openConnection();
            conn.setConnectTimeout(3000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            if (method.equals("GET")) {
                conn.setRequestMethod("GET");
            } else {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.connect();
            }
            // The status comes first: it sends the request, so an error answer's body is then
            // in the error stream.
            int responseCode = conn.getResponseCode();
            InputStream in = conn.getErrorStream();
            if (in == null) {
                in = conn.getInputStream();
            }
            if ("gzip".equalsIgnoreCase(conn.getHeaderField("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            try {
                jsonObject = readJson(in);
            } finally {
                in.close();
            }
            if (responseCode == 403) {
                throw new ApiException((String) jsonObject.get("notices"));
            }
        } catch (MalformedURLException e) {
            throw new ApiException(e.getMessage(), e);
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), e);
        }
        return jsonObject;
    }

    /**
     * Reads an input stream to completion and returns the content as a JSON
     * object.
     * 
     * @param in    The input stream for reading data
     * 
     * @return The JSON response from the input stream, as a {@link JSONObject}
     * 
     * @throws IOException if an error occurs while reading from the input
     *         stream
     * @throws JSONException if there is an error parsing the JSON response
     */
    private static JSONObject readJson(InputStream in)
            throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return new JSONObject(builder.toString());
    }

}
