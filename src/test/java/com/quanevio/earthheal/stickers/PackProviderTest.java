/*
 * Queries the sticker pack provider through the application's content resolver and checks each
 * path family it answers: pack metadata, the sticker list, read-only asset files and MIME types.
 * Unknown ids give empty cursors or FileNotFoundException, while write calls and unknown paths or
 * authorities throw.
 */
package com.quanevio.earthheal.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://" + Pack.AUTHORITY + "/" + path);
    }

    @Test
    public void metadataDescribesThePack() {
        // Both the list path and the item path for the pack id return the same single row.
        for (String path : new String[]{"metadata", "metadata/" + Pack.ID}) try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(Pack.ID, cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("A little hello from animal friends", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("Maplewood", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("tray.png", cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        // An unknown id gives an empty cursor, not an exception.
        try (Cursor cursor = resolver.query(uri("metadata/other"), null, null, null, null)) { assertEquals(0, cursor.getCount()); }
    }

    @Test
    public void stickersListFilesEmojisAndTexts() {
        // The eight rows are read by position: file name, comma-joined emojis, then the text.
        try (Cursor cursor = resolver.query(uri("stickers/" + Pack.ID), null, null, null, null)) {
            assertEquals(8, cursor.getCount());
            cursor.moveToLast();
            assertEquals("08.webp", cursor.getString(0));
            assertEquals("🌙,😴,💤", cursor.getString(1));
            assertEquals("Good night", cursor.getString(2));
        }
        try (Cursor cursor = resolver.query(uri("stickers/other"), null, null, null, null)) { assertEquals(0, cursor.getCount()); }
    }

    @Test
    public void assetsOpenReadOnly() throws Exception {
        for (String file : new String[]{"01.webp", "tray.png"}) {
            // Asset names are the pack id, a slash and the file name, the same tail the
            // stickers_asset URI carries.
            byte[] bundled = RuntimeEnvironment.getApplication().getAssets().open(Pack.ID + "/" + file).readAllBytes();
            assertArrayEquals(bundled, resolver.openInputStream(uri("stickers_asset/" + Pack.ID + "/" + file)).readAllBytes());
        }
        // A missing file, another pack id and a write mode all fail with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("stickers_asset/" + Pack.ID + "/09.webp")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("stickers_asset/other/01.webp")));
        assertThrows(FileNotFoundException.class, () -> resolver.openAssetFileDescriptor(uri("stickers_asset/" + Pack.ID + "/01.webp"), "w"));
    }

    @Test
    public void typesAnswerEachPath() {
        // List paths answer a dir type and id paths an item type. Asset types follow the file
        // extension.
        assertEquals("vnd.android.cursor.dir/vnd." + Pack.AUTHORITY + ".metadata", resolver.getType(uri("metadata")));
        assertEquals("vnd.android.cursor.item/vnd." + Pack.AUTHORITY + ".metadata", resolver.getType(uri("metadata/" + Pack.ID)));
        assertEquals("vnd.android.cursor.dir/vnd." + Pack.AUTHORITY + ".stickers", resolver.getType(uri("stickers/" + Pack.ID)));
        assertEquals("image/webp", resolver.getType(uri("stickers_asset/" + Pack.ID + "/01.webp")));
        assertEquals("image/png", resolver.getType(uri("stickers_asset/" + Pack.ID + "/tray.png")));
    }

    @Test
    public void writesOtherPathsAndAuthoritiesAreRefused() {
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri("metadata"), new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri("metadata"), new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri("metadata"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri("other"), null, null, null, null));
        // A bare instance with no authority attached still rejects a foreign authority in getType.
        PackProvider provider = new PackProvider();
        assertThrows(IllegalArgumentException.class, () -> provider.getType(Uri.parse("content://other.authority/metadata")));
    }
}
