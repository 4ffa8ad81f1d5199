package com.belnefen.api.parser;

import com.belnefen.api.model.ArtworkLookup;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.ParamKeys;
import com.belnefen.api.model.PlaySet;
import com.belnefen.api.model.Response;
import com.belnefen.api.model.Review;
import com.belnefen.api.model.Tag;
import com.belnefen.api.model.Track;
import com.belnefen.api.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON responses returned by the API and creates model representations
 * of the data.
 */
public final class ResponseParser {

    /**
     * Parses JSON response data, returning a {@link Response} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link Response}, based on the provided JSON
     *         response data 
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    public static Response parseResponse(JSONObject json) throws JSONException {
        Response response = new Response();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("mixes")) {
                List<Mix> mixes = new ArrayList<Mix>();
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    mixes.add(parseMix(array.getJSONObject(i)));
                }
                response.mixes = mixes;
            } else if (key.equals("smart_id")) {
                response.smartId = (String) json.get(key);
            } else if (key.equals("mix")) {
                List<Mix> mixes = new ArrayList<Mix>();
                mixes.add(parseMix(json.getJSONObject(key)));
                response.mixes = mixes;
            } else if (key.equals("reviews")) {
                List<Review> reviews = new ArrayList<Review>();
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    reviews.add(parseReview(array.getJSONObject(i)));
                }
                response.reviews = reviews;
            } else if (key.equals("user") || key.equals("current_user")) {
                response.currentUser = parseUser(json.getJSONObject(key));
            } else if (key.equals(ParamKeys.TRACKS)) {
            	List<Track> tracks = new ArrayList<Track>();
            	JSONArray array = null;
            	try {
                    array = json.getJSONArray(key);
            	} catch (JSONException e) {}
            	if (array != null) {
                	for (int i = 0; i < array.length(); i++) {
                		tracks.add(parseTrack(array.getJSONObject(i)));
                	}
            	}
            	response.tracks = tracks;
            } else if (key.equals("set")) {
                response.set = parseSet(json.getJSONObject(key));
            } else if (key.equals("next_mix")) {
                response.nextMix = parseMix(json.getJSONObject(key));
            } else if (key.equals("tags")) {
                List<Tag> tags = new ArrayList<Tag>();
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    tags.add(parseTag(array.getJSONObject(i)));
                }
                response.tags = tags;
            } else {
                response.setAttribute(key, json.get(key));
            }
        }
        return response;
    }

    /**
     * Parses JSON response data specifying a mix resource, returning a
     * {@link Mix} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link Mix}, based on the provided JSON
     *         response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static Mix parseMix(JSONObject json) throws JSONException {
        Mix mix = new Mix();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("user")) {
                mix.user = parseUser(json.getJSONObject(key));
            } else if (key.equals("cover_urls")) {
                mix.coverUrls = parseCoverUrls(json.getJSONObject(key));
            } else {
                mix.setAttribute(key, json.get(key));
            }
        }
        return mix;
    }

    /**
     * Parses JSON response data specifying a mix tag, returning a
     * {@link Tag} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link Tag}, based on the provided JSON
     *         response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static Tag parseTag(JSONObject json) throws JSONException {
        Tag tag = new Tag();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            tag.setAttribute(key, json.get(key));
        }
        return tag;
    }

    /**
     * Parses JSON response data specifying a user resource, returning a
     * {@link User} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link User}, based on the provided JSON
     *         response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static User parseUser(JSONObject json) throws JSONException {
        User user = new User();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("avatar_urls")) {
                user.avatarUrls = parseCoverUrls(json.getJSONObject(key));
            } else if (key.equals("mixes")) {
                List<Mix> mixes = new ArrayList<Mix>();
                JSONArray array = json.getJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    mixes.add(parseMix(array.getJSONObject(i)));
                }
                user.mixes = mixes;
            } else {
                user.setAttribute(key, json.get(key));
            }
        }
        return user;
    }

    /**
     * Parses JSON response data specifying a dictionary of image urls,
     * returning an {@link ArtworkLookup} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link ArtworkLookup}, based on the provided
     *         JSON response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static ArtworkLookup parseCoverUrls(JSONObject json) throws JSONException {
        ArtworkLookup lookup = new ArtworkLookup();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            lookup.setAttribute(key, json.get(key));
        }
        return lookup;
    }

    /**
     * Parses JSON response data specifying a mix set, returning an
     * {@link PlaySet} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link PlaySet}, based on the provided JSON
     *         response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static PlaySet parseSet(JSONObject json) throws JSONException {
        PlaySet set = new PlaySet();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("track")) {
                set.track = parseTrack(json.getJSONObject(key));
            } else {
                set.setAttribute(key, json.get(key));
            }
        }
        return set;
    }

    /**
     * Parses JSON response data specifying a track resource, returning a
     * {@link Track} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link Track}, based on the provided JSON
     *         response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static Track parseTrack(JSONObject json) throws JSONException {
        Track track = new Track();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            track.setAttribute(key, json.get(key));
        }
        return track;
    }

    /**
     * Parses JSON response data specifying a review resource, returning a
     * {@link Review} instance.
     * 
     * @param json    The JSON response data
     * 
     * @return An instance of {@link Review}, based on the provided JSON
     *         response data
     * @throws JSONException if the JSON response is missing a required
     *         attribute
     */
    private static Review parseReview(JSONObject json) throws JSONException {
        Review review = new Review();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("mix")) {
                review.mix = parseMix(json.getJSONObject(key));
            }
        }
        return review;
    }

}
