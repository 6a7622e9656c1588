/*
 * Builds MainActivity under Robolectric, finds views by their visible text or content description,
 * clicks them, and checks the results through shadows: started intents, dialogs, toasts, and
 * content-resolver insert, update and delete calls. open() gives each test a fresh activity and
 * fresh shadows. preview() clicks a tile and returns the latest dialog. press() clicks a dialog
 * button and drains the main looper on both sides of the background save thread, so the toasts and
 * updates it posts back are in place before the asserts run.
 */
package com.quanevio.earthheal.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowActivity shadow;
    private ShadowContentResolver resolver;
    /**
     * The tests expect the gallery save's first insert to return this URI, so the fake output
     * stream and the expected update and delete are keyed to it.
     */
    private final Uri row = Uri.parse("content://media/external/images/media/1");

    @Before
    public void open() {
        // setup() takes the activity through creation and resume, so its view tree exists before
        // any search.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        resolver = shadowOf(activity.getContentResolver());
    }

    @Test
    public void opensWithEightStickersInEnglish() {
        // Tile content descriptions contain this suffix, and assertTiles requires exactly eight
        // tiles with the labels in this order.
        assertTiles(" sticker, open", Pack.LABELS_EN);
        // view() throws when nothing matches, so calling it alone asserts that the text is on
        // screen.
        for (String text : new String[]{"A little hello", "Add 8 stickers to WhatsApp", "Use with Samsung Keyboard", "Visit the little forest", "Maplewood"}) view(text);
    }

    @Test
    @Config(qualifiers = "ko")
    public void opensWithEightStickersInKorean() {
        // The ko qualifier switches resources, so the tile suffix and the button text come from
        // the Korean strings.
        assertTiles(" 스티커 열기", Pack.LABELS_KO);
        view("WhatsApp에 8종 추가");
    }

    @Test
    public void tileOpensPreview() {
        // Index 2 is the third tile, which maps to file 03, just as index 0 maps to 01 in the save
        // tests.
        AlertDialog dialog = preview(2);
        assertEquals("Thanks for your hard work", shadowOf(dialog).getTitle());
        assertEquals("Share", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Save to Gallery", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void shareOffersTheStickerThroughFileProvider() throws Exception {
        press(preview(2), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.quanevio.earthheal.stickers.share/greetings/03.png", uri.toString());
        // The URI must appear both as the stream extra and in ClipData, and the read grant flag
        // must be set, so the receiving app can open it.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Bytes read back through the content URI must equal the bundled asset png/03.png.
        assertArrayEquals(activity.getAssets().open("png/03.png").readAllBytes(), activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void shareFailureShowsToast() throws Exception {
        // A plain file takes the cache name "greetings", which the share URI uses as a folder, so
        // the share cannot be prepared and the failure toast appears.
        new File(activity.getCacheDir(), "greetings").createNewFile();
        press(preview(2), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not open sharing. Try saving to Gallery.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesPendingImageThenShowsIt() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures every byte the save writes to the inserted row.
        resolver.registerOutputStream(row, written);
        press(preview(0), AlertDialog.BUTTON_NEUTRAL);
        // The row is first inserted with IS_PENDING set to 1, then written, then updated to 0;
        // this order is checked here and below.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("earthheal-01.png", values.getAsString(Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(Media.MIME_TYPE));
        assertEquals("Pictures/EarthHeal", values.getAsString(Media.RELATIVE_PATH));
        assertEquals(1, (int) values.getAsInteger(Media.IS_PENDING));
        assertArrayEquals(activity.getAssets().open("png/01.png").readAllBytes(), written.toByteArray());
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(row, update.getUri());
        assertEquals(0, (int) update.getContentValues().getAsInteger(Media.IS_PENDING));
        assertEquals("Saved in Gallery's EarthHeal album.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFailureDeletesPendingRow() throws Exception {
        // The stream throws on every write, so the save fails after the insert and must delete the
        // pending row.
        resolver.registerOutputStream(row, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException(); }
        });
        press(preview(0), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(row, resolver.getDeletedUris().get(0));
        assertEquals("Could not save. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToWhatsAppEnablesThePack() {
        // The package needs to be installed, or the add button shows the missing-app dialog
        // instead.
        install("com.whatsapp");
        view("Add 8 stickers to WhatsApp").performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Request code 200 is the one that onActivityResult turns into toasts (see
        // packResultsShowTheirToasts).
        assertEquals(200, started.requestCode);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", started.intent.getAction());
        assertEquals("com.whatsapp", started.intent.getPackage());
        assertEquals(Pack.AUTHORITY, started.intent.getStringExtra("sticker_pack_authority"));
        // The id and name extras must match columns 0 and 1 of the provider's metadata row.
        try (Cursor pack = activity.getContentResolver().query(Uri.parse("content://" + Pack.AUTHORITY + "/metadata"), null, null, null, null)) {
            pack.moveToFirst();
            assertEquals(pack.getString(0), started.intent.getStringExtra("sticker_pack_id"));
            assertEquals(pack.getString(1), started.intent.getStringExtra("sticker_pack_name"));
        }
    }

    @Test
    public void addToWhatsAppChoosesBetweenBothApps() {
        String[] packages = {"com.whatsapp", "com.whatsapp.w4b"};
        for (String packageName : packages) install(packageName);
        // With both packages installed, the chooser lists them in array order, so item 0 starts
        // the first package and item 1 the second.
        for (int item = 0; item < 2; item++) {
            view("Add 8 stickers to WhatsApp").performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Choose an app", shadowOf(dialog).getTitle());
            shadowOf(dialog).clickOnItem(item);
            assertEquals(packages[item], shadow.getNextStartedActivityForResult().intent.getPackage());
        }
    }

    @Test
    public void addToWhatsAppWithoutAWorkingApp() {
        // With no package installed, a dialog is shown instead of an intent.
        view("Add 8 stickers to WhatsApp").performClick();
        assertEquals("WhatsApp is needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        install("com.whatsapp.w4b");
        // checkActivities(true) makes startActivity throw when no activity resolves. The bare
        // installed package declares none, so the toast path runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        view("Add 8 stickers to WhatsApp").performClick();
        assertEquals("Update WhatsApp, then try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packResultsShowTheirToasts() {
        // RESULT_OK on code 200 shows the tray toast. RESULT_CANCELED with a validation_error
        // extra shows the failure toast.
        shadow.callOnActivityResult(200, Activity.RESULT_OK, null);
        assertEquals("Find your pack in WhatsApp's sticker tray.", ShadowToast.getTextOfLatestToast());
        shadow.callOnActivityResult(200, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "bad tray"));
        assertEquals("Could not add the pack. Update WhatsApp and try again.", ShadowToast.getTextOfLatestToast());
        // Another request code, or a cancel without validation_error, shows nothing, so the count
        // stays at 2.
        shadow.callOnActivityResult(201, Activity.RESULT_OK, null);
        shadow.callOnActivityResult(200, Activity.RESULT_CANCELED, new Intent());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void samsungKeyboardShowsHowTo() {
        view("Use with Samsung Keyboard").performClick();
        assertEquals("Add to Samsung Keyboard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void linksOpenTheirAddresses() {
        view("Visit the little forest").performClick();
        Intent site = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://forest.example/earthheal", site.getDataString());
        view("Privacy information").performClick();
        assertEquals("https://forest.example/earthheal/stickers/privacy", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void linkWithoutBrowserShowsAddress() {
        // No browser can resolve the link, so the address is shown as a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        view("Visit the little forest").performClick();
        assertEquals("https://forest.example/earthheal", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Matching is by case-insensitive containment in tree order. Each tile is a ViewGroup whose
     * child 0 is an image with a drawable and whose child 1 is its label.
     */
    private void assertTiles(String suffix, String[] labels) {
        ArrayList<View> tiles = find(suffix, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(8, tiles.size());
        for (int i = 0; i < 8; i++) {
            assertNotNull(((ImageView) ((ViewGroup) tiles.get(i)).getChildAt(0)).getDrawable());
            assertEquals(labels[i], ((TextView) ((ViewGroup) tiles.get(i)).getChildAt(1)).getText().toString());
        }
    }

    private ArrayList<View> find(String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
        return found;
    }

    /**
     * Returns the first match in tree order and throws IndexOutOfBoundsException if nothing
     * matches.
     */
    private View view(String text) {
        return find(text, View.FIND_VIEWS_WITH_TEXT).get(0);
    }

    private AlertDialog preview(int index) {
        find(" sticker, open", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).get(index).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button, waits for a gallery save it starts, then runs what that posted back. */
    private void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        // The first idle runs work the click posted, such as starting the save thread.
        shadowOf(Looper.getMainLooper()).idle();
        // getAllStackTraces lists only live threads, so a save that has already ended is skipped
        // and a click that starts none joins nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("save-sticker")) thread.join();
        // This second idle runs the toast and updates the save thread posted back to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The PackageInfo carries only a name and no activities, so intents aimed at it cannot resolve
     * when activity checking is on.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
