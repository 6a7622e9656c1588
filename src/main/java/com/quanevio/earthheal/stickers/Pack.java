/*
 * Loads the bundled sticker pack description from the contents.json asset once, keeping the first
 * pack object and its sticker array. It also collects the tray image name and every sticker image
 * name into a set that the provider checks asset requests against. Any I/O or JSON failure becomes
 * an IllegalStateException, so a constructed Pack always has all three fields filled.
 */
package com.quanevio.earthheal.stickers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Pack {
    static final String AUTHORITY = "com.quanevio.earthheal.stickers.stickercontentprovider";
    static final String ID = "earthheal_greetings_20261018";
    static final String[] LABELS_KO = {"고마워요", "좋아요!", "수고했어요", "힘내요!", "괜찮아요", "미안해요", "반가워요", "잘 자요"};
    static final String[] LABELS_EN = {"Thank you", "I like it", "Thanks for your hard work", "You can do it", "It's okay", "I'm sorry", "Hello", "Good night"};
    final JSONObject meta;
    final JSONArray stickers;
    /**
     * Holds bare file names as written in the JSON, with no folder prefix; duplicate names
     * collapse to one entry.
     */
    final Set<String> files = new HashSet<>();

    Pack(Context context) {
        try (InputStream input = context.getAssets().open("contents.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(input, bytes);
            JSONArray packs = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("sticker_packs");
            // Only the first entry of sticker_packs is read and any later packs are ignored; an
            // empty array throws here and is wrapped below.
            meta = packs.getJSONObject(0);
            stickers = meta.getJSONArray("stickers");
            files.add(meta.getString("tray_image_file"));
            for (int i = 0; i < stickers.length(); i++) files.add(stickers.getJSONObject(i).getString("image_file"));
        } catch (Exception e) {
            throw new IllegalStateException("Invalid bundled sticker pack", e);
        }
    }

    /**
     * The index must lie within 0..stickers.length()-1, because optJSONObject yields null outside
     * that range.
     */
    String file(int index) {
        return stickers.optJSONObject(index).optString("image_file");
    }

    String png(int index) {
        // Swaps the extension textually, so "01.webp" becomes "01.png"; every occurrence of
        // ".webp" in the name is replaced.
        return file(index).replace(".webp", ".png");
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read reports -1; neither stream is closed here, so the caller owns both.
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
    }
}
