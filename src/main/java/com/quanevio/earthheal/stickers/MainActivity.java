/*
 * Builds a one-screen sticker pack UI entirely in code: header text, a WhatsApp button, a
 * two-column grid of sticker tiles, a Samsung Keyboard help dialog and two web links. Each sticker
 * image is read from assets under "png/" by the file name pack.png(n) returns. It is then decoded
 * for display, copied into the cache for sharing through a FileProvider, or written into the
 * shared Pictures collection on a background thread. The WhatsApp path checks two package names,
 * asks the user to pick when both are installed, and sends an enable-pack intent with request code
 * 200, which onActivityResult turns into a toast. All user text goes through s(), so isKo must be
 * set before any view is built.
 */
package com.quanevio.earthheal.stickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * ink colours every TextView made by text(); green fills primary buttons and colours the text
     * of secondary ones.
     */
    private final int ink = 0xFF283D30, green = 0xFF355F48;
    /**
     * pack is created first in onCreate because the grid, file names and WhatsApp extras all read
     * it; isKo is fixed at creation, so a later locale change shows only after the activity is
     * recreated.
     */
    private Pack pack; private boolean isKo;
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); pack = new Pack(this);
        // Only the language code is compared, so Korean in any region picks the Korean strings and
        // every other language falls back to English.
        isKo = Locale.getDefault().getLanguage().equals("ko");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFAF7EF); scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(22), dp(20), dp(22), dp(28));
        scroll.addView(root); setContentView(scroll);
        // Pads the scroll view by the system window insets so content clears the system bars; each
        // call replaces the earlier padding, and the insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets; });
        root.addView(text("EARTH HEAL · A LITTLE HELLO", 11, false));
        TextView title = text(s("마음을 전하는\n동물 친구들", "A little hello\nfrom animal friends"), 29, true);
        title.setPadding(0, dp(14), 0, dp(12)); root.addView(title);
        root.addView(text(s("수달과 레서판다의 다정한 인사 8종.\n무료 · 광고 없음 · 가입 없음", "8 warm greetings from an otter and red panda.\nFree · No ads · No sign-up"), 15, false));
        Button wa = button(s("WhatsApp에 8종 추가", "Add 8 stickers to WhatsApp"), true);
        wa.setOnClickListener(view -> addToWhatsApp());
        root.addView(wa, spaced());
        TextView hint = text(s("아래 그림을 누르면 저장하거나 다른 앱으로 공유할 수 있어요.", "Tap a sticker to save it or share it with another app."), 13, false);
        hint.setPadding(0, dp(12), 0, dp(14)); root.addView(hint);
        GridLayout grid = new GridLayout(this); grid.setColumnCount(2);
        // Tile i goes to row i / 2 and column i % 2, so sticker 5 lands in row 2, column 1; the
        // column weight of 1 with width 0 makes both columns share the width equally.
        for (int i = 0; i < pack.stickers.length(); i++) {
            LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER); tile.setPadding(dp(8), dp(8), dp(8), dp(10));
            tile.setBackground(round(0xFFFFFFFF, 18));
            // bitmap(i) can return null, which leaves the tile's image empty but still clickable.
            ImageView image = new ImageView(this); image.setImageBitmap(bitmap(i));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tile.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(145)));
            tile.addView(text(label(i), 15, true));
            tile.setContentDescription(label(i) + s(" 스티커 열기", " sticker, open"));
            tile.setClickable(true); tile.setFocusable(true);
            // The loop index is copied into a final local because the lambda cannot capture the
            // changing i.
            final int n = i; tile.setOnClickListener(view -> showSticker(n));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f));
            params.width = 0; params.setMargins(dp(4), dp(4), dp(4), dp(4)); grid.addView(tile, params);
        }
        root.addView(grid);
        Button samsung = button(s("삼성 키보드에서 쓰는 방법", "Use with Samsung Keyboard"), false);
        samsung.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle(s("삼성 키보드에 추가하기", "Add to Samsung Keyboard"))
                .setMessage(s("1. 원하는 스티커를 눌러 ‘갤러리에 저장’을 선택해요.\n2. 삼성 갤러리에서 그림을 열고 동물을 길게 눌러 ‘스티커로 저장’을 선택해요.\n3. 글자가 빠지면 갤러리 편집 → 장식 → 스티커에서 글자까지 직접 선택해요.\n4. 삼성 키보드의 이모지 → 직접 만든 스티커에서 사용해요.\n\n이미지마다 한 번씩 추가해야 해요. 기기와 One UI 버전에 따라 메뉴가 다르며, 받는 앱에서는 사진으로 전달될 수 있어요.",
                        "1. Tap a sticker, then Save to Gallery.\n2. In Samsung Gallery, open it, hold the animal and choose Save as sticker.\n3. If the Korean text is missing, use Gallery's sticker editor to select the whole image.\n4. Open Samsung Keyboard → emoji → custom stickers.\n\nAdd each image once. Menus depend on your device and One UI version. Receiving apps may show it as an image attachment."))
                .setPositiveButton(s("알겠어요", "Got it"), null).show());
        root.addView(samsung, spaced());
        Button site = button(s("작은 숲에서 놀기 ↗", "Visit the little forest ↗"), false);
        site.setOnClickListener(view -> open("https://forest.example/earthheal")); root.addView(site, spaced());
        TextView legal = text(s("한글 인사 이미지 · 개인 대화에 자유롭게 사용하세요.\n개인정보 처리 안내 · 1.0.0 · 메이플우드", "Korean greeting artwork · Free for personal messages.\nPrivacy information · 1.0.0 · Maplewood"), 12, false);
        legal.setPadding(0, dp(22), 0, 0); legal.setOnClickListener(view -> open("https://forest.example/earthheal/stickers/privacy")); root.addView(legal);
    }
    /**
     * Returns the Korean or English text according to isKo; any call before isKo is set in
     * onCreate gets English.
     */
    private String s(String ko, String en) { return isKo ? ko : en; }
    /**
     * n must be a valid index into the chosen label array, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private String label(int i) { return (isKo ? Pack.LABELS_KO : Pack.LABELS_EN)[i]; }
    /**
     * Converts dp to pixels with rounding, e.g. 22 dp at density 2.625 is 57.75, which rounds to
     * 58 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Returns a new full-width, 54 dp high params object with a 14 dp top margin on each call,
     * because one LayoutParams instance should belong to a single view.
     */
    private LinearLayout.LayoutParams spaced() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)); params.topMargin = dp(14); return params; }
    private GradientDrawable round(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private TextView text(String value, int size, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(ink); view.setLineSpacing(dp(3), 1f); if (bold) view.setTypeface(null, Typeface.BOLD); return view; }
    private Button button(String value, boolean primary) { Button result = new Button(this); result.setText(value); result.setAllCaps(false); result.setTextSize(15); result.setTextColor(primary ? 0xFFFFFFFF : green); result.setBackground(round(primary ? green : 0xFFE8EEE4, 14)); result.setPadding(dp(12), 0, dp(12), 0); return result; }
    /**
     * Decodes the whole asset on every call; it returns null when the asset cannot be opened, and
     * decodeStream also returns null for data it cannot decode.
     */
    private Bitmap bitmap(int n) {
        try (InputStream input = getAssets().open("png/" + pack.png(n))) { return BitmapFactory.decodeStream(input); }
        catch (IOException ex) { return null; }
    }
    private void showSticker(int n) {
        // The asset is decoded again here rather than reusing the tile's bitmap.
        ImageView preview = new ImageView(this); preview.setImageBitmap(bitmap(n));
        preview.setAdjustViewBounds(true); preview.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(this).setTitle(label(n)).setView(preview)
                .setPositiveButton(s("공유", "Share"), (dialog, option) -> share(n))
                .setNeutralButton(s("갤러리에 저장", "Save to Gallery"), (dialog, option) -> save(n))
                .setNegativeButton(s("닫기", "Close"), null).show();
    }
    private void share(int n) {
        try {
            // The cache subfolder is created on first use; if it cannot be made, the IOException
            // falls into the catch below and only the toast is shown.
            File directory = new File(getCacheDir(), "greetings");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException();
            // The copy takes the asset's file name, so sharing the same sticker again overwrites
            // the earlier copy instead of adding files.
            File output = new File(directory, pack.png(n));
            try (InputStream input = getAssets().open("png/" + pack.png(n)); OutputStream result = new FileOutputStream(output)) { Pack.copy(input, result); }
            // The authority is the package name plus ".share" and has to match a FileProvider
            // whose paths cover this cache folder, or getUriForFile throws
            // IllegalArgumentException, which is caught below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".share", output);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting ClipData as well as EXTRA_STREAM lets the read grant flag reach the app
            // chosen in the chooser.
            intent.setClipData(ClipData.newRawUri("Earth Heal sticker", uri));
            startActivity(Intent.createChooser(intent, s("다정한 인사 보내기", "Share a warm greeting")));
        } catch (Exception ex) { toast(s("공유를 열지 못했어요. 갤러리에 저장해 주세요.", "Could not open sharing. Try saving to Gallery.")); }
    }
    private void save(int n) {
        // Runs off the UI thread so the copy and the content resolver calls do not block the
        // screen; toast() posts its messages back to the UI thread.
        new Thread(() -> {
            Uri pending = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "earthheal-" + pack.png(n));
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EarthHeal");
                // IS_PENDING = 1 keeps the new entry hidden from other apps until the update below
                // clears it after the bytes are written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                pending = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (pending == null) throw new IOException();
                try (InputStream input = getAssets().open("png/" + pack.png(n)); OutputStream result = getContentResolver().openOutputStream(pending)) {
                    if (result == null) throw new IOException(); Pack.copy(input, result);
                }
                ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(pending, done, null, null);
                toast(s("갤러리의 EarthHeal 앨범에 저장했어요.", "Saved in Gallery's EarthHeal album."));
            } catch (Exception ex) {
                // On any failure after the insert, the half-written entry is deleted so no empty
                // image is left behind in the gallery.
                if (pending != null) getContentResolver().delete(pending, null, null);
                toast(s("저장하지 못했어요. 다시 시도해 주세요.", "Could not save. Please try again."));
            }
        }, "save-sticker").start();
    }
    /**
     * Any exception from the package lookup, including NameNotFoundException, counts as not
     * installed.
     */
    private boolean installed(String packageName) { try { getPackageManager().getPackageInfo(packageName, 0); return true; } catch (Exception ex) { return false; } }
    private void addToWhatsApp() {
        List<String> targets = new ArrayList<>();
        if (installed("com.whatsapp")) targets.add("com.whatsapp");
        if (installed("com.whatsapp.w4b")) targets.add("com.whatsapp.w4b");
        if (targets.isEmpty()) { new AlertDialog.Builder(this).setTitle(s("WhatsApp이 필요해요", "WhatsApp is needed")).setMessage(s("WhatsApp을 설치한 뒤 이 버튼을 눌러 주세요. 다른 메신저에는 그림을 눌러 공유할 수 있어요.", "Install WhatsApp, then return to add the pack. You can still tap any sticker to share it with another app.")).setPositiveButton(s("확인", "OK"), null).show(); return; }
        // The dialog item index maps straight to targets, which holds the consumer app before the
        // business app when both are present, matching the order of the two labels.
        if (targets.size() == 2) new AlertDialog.Builder(this).setTitle(s("추가할 앱 선택", "Choose an app")).setItems(new String[] {"WhatsApp", "WhatsApp Business"}, (dialog, item) -> enablePack(targets.get(item))).show();
        else enablePack(targets.get(0));
    }
    private void enablePack(String targetPackage) {
        // Request code 200 is what onActivityResult checks; optString gives an empty name when
        // meta has no "name", and a missing handler or other launch error ends in the update
        // toast.
        try { startActivityForResult(new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK").setPackage(targetPackage)
                .putExtra("sticker_pack_id", Pack.ID)
                .putExtra("sticker_pack_authority", Pack.AUTHORITY)
                .putExtra("sticker_pack_name", pack.meta.optString("name")), 200); }
        catch (Exception ex) { toast(s("WhatsApp을 최신 버전으로 업데이트한 뒤 다시 시도해 주세요.", "Update WhatsApp, then try again.")); }
    }
    @Override protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Other request codes are ignored; a cancelled result without a validation_error extra
        // shows no message.
        if (request != 200) return;
        if (result == Activity.RESULT_OK) toast(s("WhatsApp 스티커함에서 꺼내 써 보세요.", "Find your pack in WhatsApp's sticker tray."));
        else if (intent != null && intent.hasExtra("validation_error")) toast(s("팩을 추가하지 못했어요. WhatsApp을 업데이트하고 다시 시도해 주세요.", "Could not add the pack. Update WhatsApp and try again."));
    }
    /**
     * Posts to the UI thread, so save()'s background thread can call it directly.
     */
    private void toast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }
    /**
     * When no app can open the link, the URL itself is shown as a toast so the user can still see
     * it.
     */
    private void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ex) { toast(url); } }
}
