package com.belnefen.api;

import android.net.Uri;

import com.belnefen.api.model.Mix;
import com.belnefen.api.model.ParamKeys;
import com.belnefen.api.model.PlaySet;
import com.belnefen.api.model.Response;
import com.belnefen.api.model.Track;
import com.belnefen.api.parser.ResponseParser;
import com.belnefen.api.request.MixSetFilter;
import com.belnefen.api.request.SearchOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Provides a wrapper around the {@link ApiClient} methods which returns model
 * representations of the resources specified in {@link Response} objects.
 */
public final class EightTracksClient {

    public final ApiClient api = new ApiClient();

    /**
     * Constructs the base parameters shared by all request calls.
     * 
     * @return Base request parameters, as a key-value mapping
     */
    public Map<String, Object> baseParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (userToken != null) {
            params.put(ParamKeys.USER_TOKEN, userToken);
        }
        return params;
    }

    private String userToken;

    /**
     * Filters mix sets, returning a list of mixes and basic user information.
     * 
     * @param filter     Filter specifications, such as type and keyword value
     * @param options    Sort and query options
     * 
     * @return A {@link Response} object returned by the mix_sets resource
     * @throws ApiException
     */
    public Response searchMixSets(MixSetFilter filter, SearchOptions options) throws ApiException {
        try {
            StringBuilder builder = new StringBuilder();
            if (filter.type.equals("all")) {
                builder.append(filter.type);
                builder.append(":");
                builder.append(filter.id);
            } else {
                builder.append(filter.type);
                builder.append(":");
                builder.append(filter.value);
            }
            
            Map<String, Object> params = new HashMap<String, Object>();
            if (userToken != null) {
                params.put(ParamKeys.USER_TOKEN, userToken);
            }
            params.put(ParamKeys.SORT, options.sort);
            params.put(ParamKeys.QUERY, options.query);
            return ResponseParser.parseResponse(api.get("mix_sets/%s", new Object[] {
                    builder.toString()
            }, params));
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }

    /**
     * The mix for the specified mix ID.
     * 
     * @param mixId    The ID of the mix to retrieve
     * 
     * @return A {@link Mix} object returned by the mixes resource
     * @throws ApiException
     */
    public Mix getMix(long mixId) throws ApiException {
        try {
            Response response = ResponseParser.parseResponse(api.get("mixes/%s",
                    new Object[] {
                            String.valueOf(mixId)
                    }, baseParams()));
            if (response.mixes.size() > 0) {
                return response.mixes.get(0);
            }
            throw new ApiException("Not Found");
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }

    private String playToken;

    /**
     * Retrieves the next play token.
     * 
     * If a new token is retrieved, it is cached in the local instance.
     * 
     * @return A token to be used for playing mixes
     * @throws ApiException
     */
    public String getPlayToken() throws ApiException {
        /* Get the next play token, if one is not already available */
        if (playToken == null) {
            try {
                Map<String, Object> params = baseParams();
                Response response = ResponseParser.parseResponse(api.request("GET",
                        "sets/new", new Object[] {}, params));
                playToken = (String) response.getAttribute("play_token");
            } catch (Exception e) {
                throw new ApiException(e.getMessage(), e.getCause());
            }
        }
        return playToken;
    }

    /**
     * Creates a play session for the specified mix and returns the first
     * track to be played.
     * 
     * @param playToken    The play token
     * @param mixId        The ID of the mix for which a session will be
     *                     created
     * 
     * @return The first {@link Track} object returned by the sets resource
     * @throws ApiException
     */
    public Track play(String playToken, long mixId) throws ApiException {
        try {
            Map<String, Object> params = baseParams();
            params.put("mix_id", mixId);
            Response response = ResponseParser.parseResponse(api.get(
                    "sets/%s/play", new Object[] {
                        playToken
                    }, params));
            return response.set.track;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns the next track in a play session.
     * 
     * When the set reports <code>at_end</code>, an {@link ApiException} with
     * the message <code>end_of_tracks</code> is thrown instead.
     * 
     * @param playToken    The play token
     * @param mixId        The ID of the mix to be played
     * 
     * @return The next {@link Track} object returned by the sets resource
     * @throws ApiException
     */
    public Track nextTrack(String playToken, long mixId) throws ApiException {
        try {
            Map<String, Object> params = baseParams();
            params.put("mix_id", mixId);
            PlaySet set = ResponseParser.parseResponse(api.get("sets/%s/next",
                    new Object[] {
                        playToken
                    }, params)).set;
            if ((Boolean) set.getAttribute("at_end")) {
                throw new ApiException("end_of_tracks");
            }
            return set.track;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns a user's next mix in a play session.
     * 
     * @param playToken    The play token
     * @param mixId        The ID of the mix to be played
     * @param smartId      The smart ID of the mix collection
     * 
     * @return The next {@link Mix} object returned by the sets resource
     * @throws ApiException
     */
    public Mix nextMix(String playToken, long mixId, String smartId) throws ApiException {
        try {
            Map<String, Object> params = baseParams();
            params.put("mix_id", mixId);
            params.put("smart_id", smartId);
            Response response = ResponseParser.parseResponse(api.get("sets/%s/next_mix",
                    new Object[] {
                        playToken
                    }, params));
            return response.nextMix;
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Retrieve tracks that have already been played for the given mix and
     * play session.
     * 
     * @param playToken    The play token
     * @param mixId        The ID of the mix to be played
     * 
     * @return List of {@link Track} objects returned by the sets resource
     * @throws ApiException
     */
    public List<Track> getTracksPlayed(String playToken, long mixId) throws ApiException {
        try {
            Map<String, Object> params = baseParams();
            params.put("mix_id", mixId);
            Response response = ResponseParser.parseResponse(api.get("sets/%s/tracks_played",
                    new Object[] {
                        playToken
                    }, params));
            if (response.tracks != null) {
                return response.tracks;
            }
            throw new ApiException("Not Found");
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Fetch a json response using the API.
     *
     * @param method    The HTTP method
     * @param url       The URL
     *
     * @return A json representation of the response
     * @throws ApiException
     */
    public static JSONObject fetchJson(String method, String url) throws ApiException {
        try {
            return ApiClient.execute(method, Uri.parse(url));
        } catch (Exception e) {
            throw new ApiException(e.getMessage(), e.getCause());
        }
    }
}
