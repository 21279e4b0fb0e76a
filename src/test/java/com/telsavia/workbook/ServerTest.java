/*
 * Robolectric tests of the screens that reach a school server over HTTP. They cover uploading a
 * saved page as homework, listing and viewing uploaded homework, and looking up a contact book. A
 * server must be reachable at the hosts used below, and one failure case works directly on that
 * server's files under target/server/files. Work done on background threads is awaited with
 * Screens.waitFor, which idles the main looper until a check on the database, a toast or a view
 * passes.
 */
package com.telsavia.workbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Jobs that talk to the school server: run with its stand-in up (stubs/with-server.sh). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {
    private static void setProfile() {
        // Writes all five profile keys directly; commit finishes writing before it returns, so the
        // next screen sees the values.
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("UserName", "王小明").putString("SchoolName", "中正國小").putString("UserGrade", "五")
                .putString("UserClass", "一").putString("UserSeatNumber", "7").commit();
    }

    /** A saved page on the subject's writing screen. */
    private static Activity savedPage(String subject) {
        // Page 1 of a new book with one word entered and saved, because upload is refused while
        // work is unsaved.
        Activity writing = Screens.page(Screens.pages(subject).get(), subject);
        Screens.writeWord(writing);
        writing.findViewById(R.id.btn_save_wrods).performClick();
        return writing;
    }

    private static String page(Activity writing) {
        // This label holds the page name, which is also the base name of the page's png.
        return ((TextView) writing.findViewById(R.id.tvWBIdPageNum)).getText().toString();
    }

    private static void upload(Activity writing, String code) {
        writing.findViewById(R.id.btn_upload_page).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etHwCodeValue)).setText(code);
        Screens.ok();
    }

    private static String homework(Activity writing, String column) {
        // Homework rows are found by file name, which is the page name plus .png.
        return Screens.query(writing, "SELECT " + column + " FROM Homework WHERE HwFileName = '" + page(writing) + ".png'");
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void uploadAKnownCodeRecordsTheHomeworkOnce(String subject) throws Exception {
        setProfile();
        Activity writing = savedPage(subject);
        upload(writing, "22222");
        // The row appears only after the background upload has finished.
        Screens.waitFor(() -> homework(writing, "HwCode") != null);
        assertEquals(subject, homework(writing, "HwSubject"));
        File local = new File(Screens.dir(), page(writing) + ".png");
        // The server must hold exactly the bytes of the local page image, under the homework
        // code's folder.
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                get("http://files.example/Workbook/HwFiles/22222/" + page(writing) + ".png"));

        DataCRUD crud = new DataCRUD(writing);
        crud.open();
        // Setting the row's date back makes the next upload visible: a repeat upload must refresh
        // the date rather than add a second row.
        crud.updateHomework(page(writing) + ".png", "2000-01-01 00:00:00");
        crud.close();
        upload(writing, "22222");
        Screens.waitFor(() -> !"2000-01-01 00:00:00".equals(homework(writing, "CreateDate")));
        // Reading COUNT(*) through the same helper shows there is still exactly one row.
        assertEquals("1", homework(writing, "COUNT(*)"));

        // the server can't keep the page (a folder stands in its place): its error status is a
        // failed upload, and the progress dialog goes
        File kept = new File("target/server/files/HwFiles/22222/" + page(writing) + ".png");
        assertTrue(kept.delete() && kept.mkdir());
        try {
            upload(writing, "22222");
            // Recorded right after the tap, this is the dialog that must be gone once the upload
            // fails.
            Dialog progress = ShadowDialog.getLatestDialog();
            Screens.waitFor(() -> "上傳失敗：網路連線失敗".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        } finally {
            // Removes the empty folder so the path is free again after this test.
            kept.delete();
        }
    }

    @Test
    public void uploadFromTheChineseScreen() throws Exception {
        uploadAKnownCodeRecordsTheHomeworkOnce("國語");
    }

    @Test
    public void uploadFromTheMathsScreen() throws Exception {
        uploadAKnownCodeRecordsTheHomeworkOnce("數學");
    }

    @Test
    public void uploadIsRefusedForAnUnknownCodeAnEmptyCodeNoProfileOrUnsavedWork() throws Exception {
        Activity writing = savedPage("國語");
        writing.findViewById(R.id.btn_upload_page).performClick();
        // The first refusal comes from the missing profile, before the code dialog opens.
        assertEquals("你尚未設定「個人基本資料」，請到選單點選「個人基本資料按鈕」。", ShadowToast.getTextOfLatestToast());

        setProfile();
        upload(writing, "");
        // An empty code is refused at once, without waiting.
        assertEquals("請輸入上傳作業碼。", ShadowToast.getTextOfLatestToast());
        upload(writing, "99999");
        Screens.waitFor(() -> "上傳失敗，請輸入正確的上傳代碼。".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code fails on the server side, and no homework row is written.
        assertNull(homework(writing, "HwCode"));

        Screens.writeWord(writing);
        writing.findViewById(R.id.btn_upload_page).performClick();
        // New unsaved work blocks upload even though the page was saved earlier.
        assertEquals("還沒儲存，無法上傳!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeworkListShowsTheRowsAndATapOpensTheImage() {
        HomeworkListActivity list = Screens.click(Screens.launch(), R.id.btnHomework, HomeworkListActivity.class);
        GridView grid = list.findViewById(R.id.homework_list_gridview);
        // The grid shows only the seeded homework row.
        assertEquals(1, grid.getCount());
        assertEquals("作業上傳碼：11111", ((TextView) grid.getChildAt(0).findViewById(R.id.gtvHwCode)).getText().toString());
        assertEquals("上傳日期：2020-02-29 09:18:30", ((TextView) grid.getChildAt(0).findViewById(R.id.gtvCreateDate)).getText().toString());
        assertEquals("國語", ((TextView) grid.getChildAt(0).findViewById(R.id.gtvHwSubject)).getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(list).peekNextStartedActivity();
        // The extra joins the code and the file name with a slash, the same layout as the folder
        // the upload test reads from.
        assertEquals("11111/20200314090430_1.png", intent.getStringExtra("HwLFileName"));
    }

    @Test
    public void homeworkViewShowsTheImageFromTheServer() throws Exception {
        Bitmap sent = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        sent.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sent.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Posts a 40x30 red png under the seeded row's code and file name, so the view screen has
        // an image to fetch.
        HttpURLConnection post = (HttpURLConnection) new URL(
                "https://workbook.example/Workbook/WorkPage/saveImg?HwCode=11111&UpFileName=20200314090430_1.png").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(png.toByteArray());
        }
        assertEquals("success", new String(post.getInputStream().readAllBytes()));

        HomeworkListActivity list = Screens.click(Screens.launch(), R.id.btnHomework, HomeworkListActivity.class);
        GridView grid = list.findViewById(R.id.homework_list_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ImageView image = Screens.next(list, HomeworkViewActivity.class).findViewById(R.id.ivWorkPage);
        // The image loads in the background, so the test waits until the view has a drawable.
        Screens.waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // A width of 40 and red at (20,15), the centre, show the screen displays the posted image.
        assertEquals(Color.RED, shown.getPixel(20, 15));
    }

    @Test
    public void contactBookListsTheEntriesOfACodeAndRemembersIt() throws Exception {
        MainActivity main = Screens.launch();
        ContactBookActivity book = Screens.click(main, R.id.btnContactBook, ContactBookActivity.class);
        book.findViewById(R.id.btnquerycb).performClick();
        // A blank code is refused with a toast.
        assertEquals("聯絡簿代碼不能是空白，請輸入", ShadowToast.getTextOfLatestToast());

        ((EditText) book.findViewById(R.id.etCBCode)).setText("CB501");
        book.findViewById(R.id.btnquerycb).performClick();
        GridView grid = book.findViewById(R.id.contactbook_list_gridview);
        // The adapter is set once the entries arrive; the extra idle lets the grid lay out its
        // children.
        Screens.waitFor(() -> grid.getAdapter() != null);
        Screens.idle(100);
        assertEquals(2, grid.getCount());
        assertEquals("五年一班聯絡簿", ((TextView) book.findViewById(R.id.tvContactCol)).getText().toString());
        assertEquals("2026-12-14   星期一", ((TextView) grid.getChildAt(0).findViewById(R.id.gtvDateWeek)).getText().toString());
        assertEquals("501", ((TextView) grid.getChildAt(0).findViewById(R.id.gtvCBNo)).getText().toString());
        assertEquals("數學習作第三頁", ((TextView) grid.getChildAt(1).findViewById(R.id.gtvCBContent)).getText().toString());

        ContactBookActivity again = Screens.click(main, R.id.btnContactBook, ContactBookActivity.class);
        // A newly opened screen shows the last code queried, so the code was stored.
        assertEquals("CB501", ((EditText) again.findViewById(R.id.etCBCode)).getText().toString());
    }
}
