/*
 * Test helpers that drive the app the way a user does. A helper clicks a launcher button, then
 * builds and sets up the activity that was started, from the Intent the app itself created, so
 * each screen gets the extras the app put in. The helpers build on one another: workbooks opens a
 * subject's book list, pages adds a book and opens its pages, page opens the writing screen for
 * page 1, and writeWord draws a stroke and enters it. Dialog buttons and the main looper are
 * driven by hand, because Robolectric runs queued main-thread work only when the looper is idled.
 */
package com.telsavia.workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.telsavia.workbook.CustomView.DrawLineCanvas;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Walks the app's screens as a user does: from the launcher, by its buttons and dialogs. */
final class Screens {
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sets up the activity that {@code from} last started, on the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The Intent is taken off the list of started activities, so each can be taken only once.
        // The class check fails the test if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T click(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        return next(from, type);
    }

    /** The 國語 or 數學 workbook screen, from the launcher. */
    static WorkBookActivity workbooks(String subject) {
        return click(launch(), subject.equals("國語") ? R.id.btnChinese : R.id.btnMath, WorkBookActivity.class);
    }

    /** 新增, a title, OK. */
    static void addBook(WorkBookActivity books, String title) {
        books.findViewById(R.id.ibAddBook).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.userInputDialog)).setText(title);
        ok();
    }

    /** Adds a book of the subject and opens its pages screen. */
    static ActivityController<WorkPageActivity> pages(String subject) {
        WorkBookActivity books = workbooks(subject);
        addBook(books, "練習簿");
        GridView grid = books.findViewById(R.id.gvWorkbooks);
        // Taps the first tile in the grid; the Intent it starts carries the book id that PageTest
        // reads as sendWBId.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Returns the controller rather than the activity, so callers can drive its lifecycle, for
        // example pause and restart.
        return Robolectric.buildActivity(WorkPageActivity.class, shadowOf(books).getNextStartedActivity()).setup();
    }

    /** Taps the first page: the subject's writing screen. */
    static Activity page(WorkPageActivity pages, String subject) {
        GridView grid = pages.findViewById(R.id.gvWorkPages);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Class<? extends Activity> writing = subject.equals("國語") ? HandwritingActivity.class : MathHandwritingActivity.class;
        return next(pages, writing);
    }

    static DrawLineCanvas canvas(Activity writing) {
        // The Chinese screen's canvas has the id dlc and the maths screen's canvas has mdlc.
        return writing.findViewById(writing instanceof HandwritingActivity ? R.id.dlc : R.id.mdlc);
    }

    /** A finger's stroke from (10,10) to (90,90), then 輸入. */
    static void writeWord(Activity writing) {
        DrawLineCanvas canvas = canvas(writing);
        long t = SystemClock.uptimeMillis();
        // Down at (10,10), move to (50,50), up at (90,90). The up event draws the stroke into bb,
        // and (50,50) lies on the stroke, which is the pixel inked reads.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 50, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 90, 0));
        assertTrue(inked(canvas.bb));
        writing.findViewById(R.id.btn_input_image).performClick();
        // Lets the main looper run, for up to 500 ms of simulated time, the work queued by the
        // input button.
        idle(500);
    }

    static boolean inked(Bitmap bitmap) {
        // Reads one pixel, the middle of writeWord's stroke; an alpha of 0 there counts as blank.
        return Color.alpha(bitmap.getPixel(50, 50)) > 0;
    }

    static String query(Context context, String sql) {
        DataCRUD crud = new DataCRUD(context);
        crud.open();
        // Queries db directly. The result is the first column of the first row, or null when there
        // is no row.
        Cursor c = crud.db.rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        crud.close();
        return value;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses a button of the dialog shown last, and lets its listener run. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both framework and AndroidX alert dialogs, and they have no shared type
        // with getButton, so each is cast separately.
        Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // idle(0) runs the work the click queued without moving the clock forward.
        idle(0);
    }

    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Idles the main looper until the work that a background thread hands it is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 tries, 50 ms apart, about 20 seconds in all. Background threads run in real
        // time, while the main looper only moves when it is idled.
        for (int i = 0; i < 400; i++) {
            idle(0);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static File dir() {
        // The Workbook folder under the public Documents directory, where the files the tests
        // check are written.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Workbook");
    }
}
