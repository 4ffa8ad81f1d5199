package com.belnefen.dct;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.api.ApiException;
import com.belnefen.api.EightTracksClient;
import com.belnefen.api.model.Track;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.UtilityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

final class PlayerActivity$9 implements Runnable {
    final PlayerActivity activity;
    final Track track;

    PlayerActivity$9(PlayerActivity playeractivity, Track track1) {
        activity = playeractivity;
        track = track1;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        try {
            // Called only for its network check. Offline, it throws UtilityException, which ends
            // at the failure message.
            BelnefenApplication.getApiClient();
            // URLEncoder turns spaces into '+', which are rewritten as %20. For example, "A B"
            // becomes "A%20B".
            String artistApiUrl = (new StringBuilder()).append("http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json&artist=").append(URLEncoder.encode(track.getPerformer(), "UTF-8").replace("+", "%20")).toString();
            JSONObject result = EightTracksClient.fetchJson("GET", artistApiUrl);
            activity.handler.sendMessage(activity.handler.obtainMessage(23, 30, 1));
            // A null result skips this block and falls through to the failure message.
            if (result != null) {
                JSONObject artist = result.getJSONObject("artist");
                JSONArray images = artist.getJSONArray("image");
                String imageUrl = null;
                // If several entries are "extralarge", the last one wins.
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    if (image.get("size").equals("extralarge")) {
                        imageUrl = (String) image.get("#text");
                    }
                }
                // When interrupted, returns without a final message, so no 100% report is sent.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                activity.handler.sendMessage(activity.handler.obtainMessage(23, 40, 1));
                if (imageUrl != null && imageUrl.length() > 0) {
                    bitmap = (Bitmap) MediaHelper.getUriArtCache().get(Uri.parse(imageUrl));
                }
                activity.handler.sendMessage(activity.handler.obtainMessage(23, 80, 1));
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // A missing "bio" or "summary" throws JSONException, which is caught below and
                // reported as failure.
                final String bio = (String) artist.getJSONObject("bio").get("summary");
                final Bitmap avatar = bitmap;
                // At least a bio or an avatar is needed before anything is cached or shown.
                if ((bio == null || bio.length() <= 0) && avatar == null) {
                    activity.handler.sendMessage(activity.handler.obtainMessage(23, 100, -1));
                    return;
                }
                activity.playbackService.cacheArtistInfo(track.getId(), bio, avatar, imageUrl);
                activity.handler.sendMessage(activity.handler.obtainMessage(23, 100, 1));
                // The dialog must be built on the UI thread. This worker only hands the values
                // over.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Dialog dialog = new Dialog(activity);
                        dialog.setContentView(R.layout.streaming_artist_info);
                        dialog.setTitle(track.getPerformer().toUpperCase());
                        ((TextView) dialog.findViewById(R.id.artist_info)).setText(Html.fromHtml(bio));
                        ((ImageView) dialog.findViewById(R.id.avatar)).setImageBitmap(avatar);
                        dialog.show();
                    }
                });
                return;
            }
        } catch (ApiException ex) {
            ex.printStackTrace();
        } catch (UtilityException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        	ex.printStackTrace();
		}

        // Reached after any caught exception or a null result.
        activity.handler.sendMessage(activity.handler.obtainMessage(23, 100, -1));
    }
}
