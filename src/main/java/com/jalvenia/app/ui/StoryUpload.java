/*
 * Checks that a picked file is a photo or a video, turns it into upload bytes and posts it as a
 * story, reporting each outcome in a snackbar on the given view. Videos are sent as read, up to
 * MAX, while images are recompressed and always sent as JPEG. The done callback runs only after
 * the server accepts the story.
 */
package com.jalvenia.app.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.jalvenia.app.api.Api;

import java.util.HashMap;

/** Envoi d'une story (endpoint "postStory"). */
final class StoryUpload {
    private StoryUpload() {}

    /** Taille maximale d'une vidéo : 25 Mo. */
    private static final long MAX = 26_214_400L;

    /** @param done appelé après succès, pour rafraîchir l'écran appelant. */
    static void upload(Activity a, Uri uri, View feedback, Runnable done) {
        android.content.ContentResolver cr = a.getContentResolver();
        String mime = cr.getType(uri);
        // A MIME type the resolver cannot supply counts as neither kind, so the file is rejected.
        boolean video = mime != null && mime.startsWith("video/");
        boolean image = mime != null && mime.startsWith("image/");
        if (!video && !image) {
            UiUtil.snack(feedback, "Choisissez une photo ou une vidéo.");
            return;
        }
        // MAX is 26,214,400 = 25 × 1024 × 1024 bytes and caps videos only; images go through
        // ImageUtil.compress instead.
        byte[] data = video ? ImageUtil.readAll(a, uri, MAX) : ImageUtil.compress(a, uri);
        if (data == null) { UiUtil.snack(feedback, "Impossible de lire ce fichier."); return; }
        // Null above means the file could not be read, while an empty array is reported as over
        // the 25 MB limit.
        if (data.length == 0) {
            UiUtil.snack(feedback, "Fichier trop lourd (max 25 Mo).");
            return;
        }
        // The file name extension follows the video subtype: video/quicktime gives mov, webm gives
        // webm, and any other subtype gives mp4.
        String ext = video ? (mime.contains("quicktime") ? "mov"
                : mime.contains("webm") ? "webm" : "mp4") : "jpg";
        String sendMime = video ? mime : "image/jpeg";
        UiUtil.snack(feedback, "⏳ Envoi de la story…");
        Api.get().postMultipart("postStory", new HashMap<>(), "media", data,
                "story." + ext, sendMime, (resp, err) -> {
                    if (Api.ok(resp)) {
                        UiUtil.snack(feedback, "✅ Story publiée (visible 24 h) !");
                        done.run();
                        return;
                    }
                    String code = RowAdapter.str(resp, "error");
                    // A transport error message takes priority. Otherwise the server's error code
                    // format or size picks a fixed text, and any other code falls back to
                    // Api.error.
                    String msg = err != null ? err : (
                            "format".equals(code) ? "Format non supporté."
                            : "size".equals(code) ? "Fichier trop lourd."
                            : Api.error(resp, "Publication de la story impossible."));
                    UiUtil.snack(feedback, msg);
                });
    }
}
