/*
 * Serves the pack read-only to other apps as a content provider. onCreate builds one Pack, query
 * answers metadata and sticker-list cursors, and openAssetFile opens image files from the assets
 * folder named after the pack ID. Every entry point first checks the authority through path. Asset
 * requests succeed only for names present in the pack's files set, and insert, update and delete
 * always throw.
 */
package com.quanevio.earthheal.stickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackProvider extends ContentProvider {
    /**
     * Set once in onCreate; the other methods assume it is non-null.
     */
    private Pack pack;

    @Override
    public boolean onCreate() {
        pack = new Pack(getContext());
        return true;
    }

    private List<String> path(Uri uri) {
        // A foreign authority is rejected before any path segment is examined.
        if (!Pack.AUTHORITY.equals(uri.getAuthority())) throw new IllegalArgumentException("Unknown authority");
        return uri.getPathSegments();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = path(uri);
        // Matches both metadata and metadata/<id>.
        if (path.size() >= 1 && path.size() <= 2 && path.get(0).equals("metadata")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
            // Without an id the single pack row is returned; with a different id the cursor stays
            // empty rather than throwing. Row values must stay in the same order as the columns
            // above.
            if (path.size() == 1 || path.get(1).equals(Pack.ID)) cursor.addRow(new Object[]{Pack.ID, pack.meta.optString("name"), pack.meta.optString("publisher"), pack.meta.optString("tray_image_file"), "", "", "", "https://publisher.example/app", "https://publisher.example/app/stickers/privacy", "https://publisher.example/app/stickers", "1", 0, 0});
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        if (path.size() == 2 && path.get(0).equals("stickers")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji", "sticker_accessibility_text"});
            // An unknown pack id yields an empty cursor.
            if (path.get(1).equals(Pack.ID)) for (int i = 0; i < pack.stickers.length(); i++) {
                JSONObject item = pack.stickers.optJSONObject(i);
                JSONArray array = item.optJSONArray("emojis");
                List<String> emojis = new ArrayList<>();
                // A missing emojis array gives an empty string; ["😀","👍"] becomes "😀,👍".
                if (array != null) for (int j = 0; j < array.length(); j++) emojis.add(array.optString(j));
                cursor.addRow(new Object[]{item.optString("image_file"), String.join(",", emojis), item.optString("accessibility_text")});
            }
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        throw new IllegalArgumentException("Unknown sticker URI");
    }

    private String asset(Uri uri) throws FileNotFoundException {
        List<String> path = path(uri);
        if (path.size() != 3 || !path.get(0).equals("stickers_asset") || !path.get(1).equals(Pack.ID) || !pack.files.contains(path.get(2))) throw new FileNotFoundException("Unknown sticker asset");
        return Pack.ID + "/" + path.get(2);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; "w" or "rw" fail here.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        try {
            // openFd needs the asset stored uncompressed in the package, otherwise it throws an
            // IOException.
            return getContext().getAssets().openFd(asset(uri));
        } catch (IOException e) {
            // Other I/O errors are rethrown as FileNotFoundException to fit the method signature.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = path(uri);
        if (path.size() == 3 && path.get(0).equals("stickers_asset")) {
            try {
                // A name ending in .png gives image/png; every other accepted name, including
                // .webp, gives image/webp.
                return asset(uri).endsWith(".png") ? "image/png" : "image/webp";
            } catch (FileNotFoundException e) {
                // getType cannot throw FileNotFoundException, so an unknown asset surfaces as
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unknown sticker asset");
            }
        }
        // The list form of metadata gets a dir type, and the single-id form below gets an item
        // type.
        if (path.size() == 1 && path.get(0).equals("metadata")) return "vnd.android.cursor.dir/vnd." + Pack.AUTHORITY + ".metadata";
        if (path.size() == 2 && path.get(0).equals("metadata")) return "vnd.android.cursor.item/vnd." + Pack.AUTHORITY + ".metadata";
        if (path.size() == 2 && path.get(0).equals("stickers")) return "vnd.android.cursor.dir/vnd." + Pack.AUTHORITY + ".stickers";
        throw new IllegalArgumentException("Unknown sticker URI");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any write attempt fails, because the pack is fixed asset content.
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
