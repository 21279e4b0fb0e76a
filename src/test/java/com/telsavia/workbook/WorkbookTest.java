package com.telsavia.workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {
    private static GridView grid(WorkBookActivity screen) {
        return screen.findViewById(R.id.gvWorkbooks);
    }

    private static String title(WorkBookActivity screen, int cell) {
        return ((TextView) grid(screen).getChildAt(cell).findViewById(R.id.text)).getText().toString();
    }

    private static String id(WorkBookActivity screen, int cell) {
        return ((TextView) grid(screen).getChildAt(cell).findViewById(R.id.tvWBId)).getText().toString();
    }

    private static int rows(WorkBookActivity screen, String where) {
        return Integer.parseInt(Screens.query(screen, "SELECT COUNT(*) FROM " + where));
    }

    private static boolean highlighted(WorkBookActivity screen, int cell) {
        return ((ColorDrawable) grid(screen).getChildAt(cell).getBackground()).getColor() == Color.LTGRAY;
    }

    @Test
    public void listShowsTheSubjectsBooksAsCovers() {
        WorkBookActivity math = Screens.workbooks("數學");
        assertEquals(1, grid(math).getCount());
        assertEquals("108學年下學期數學簿(1)", title(math, 0));
        ImageView cover = grid(math).getChildAt(0).findViewById(R.id.image);
        assertEquals(R.drawable.mathcoverlow, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addStoresTheBookAndItsPagesAndShowsItFirst() {
        WorkBookActivity screen = Screens.workbooks("國語");
        Screens.addBook(screen, "國語第二冊");
        assertEquals(2, grid(screen).getCount());
        assertEquals("國語第二冊", title(screen, 0));
        String wbid = id(screen, 0);
        assertEquals(1, rows(screen, "WorkBook WHERE Subject = '國語' AND WBTitle = '國語第二冊'"));
        assertEquals(20, rows(screen, "WorkPage WHERE WBId = '" + wbid + "'"));
        assertEquals(1, rows(screen, "WorkPage WHERE PageFileName = '" + wbid + "_20'"));
        // the other subject does not list it
        assertEquals(1, grid(Screens.workbooks("數學")).getCount());
    }

    @Test
    public void addRefusesAnEmptyTitle() {
        WorkBookActivity screen = Screens.workbooks("國語");
        Screens.addBook(screen, "");
        assertEquals("作業簿的標題不能是空白，請輸入。", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(screen, "WorkBook"));
        assertEquals(1, grid(screen).getCount());
    }

    @Test
    public void nextAndPreviousMoveTheHighlightAndATapOpensThePages() {
        WorkBookActivity screen = Screens.workbooks("國語");
        Screens.addBook(screen, "國語第二冊");
        Screens.idle(1000);
        assertTrue(highlighted(screen, 0));
        screen.findViewById(R.id.ibNextItem).performClick();
        screen.findViewById(R.id.ibNextItem).performClick();
        Screens.idle(1000);
        assertTrue(highlighted(screen, 1));
        assertFalse(highlighted(screen, 0));
        screen.findViewById(R.id.ibPreviousItem).performClick();
        Screens.idle(1000);
        assertTrue(highlighted(screen, 0));

        View cell = grid(screen).getChildAt(1);
        grid(screen).performItemClick(cell, 1, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(WorkPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("20200229093000", intent.getStringExtra("sendWBId"));
        assertEquals("108學年下學期國語簿(1)", intent.getStringExtra("sendWBTitle"));
        assertEquals("國語", intent.getStringExtra("sendSubject"));
    }

    @Test
    public void renameChangesTheSelectedBooksTitle() {
        WorkBookActivity screen = Screens.workbooks("國語");
        Screens.idle(1000);
        screen.findViewById(R.id.ibModifyWB).performClick();
        assertEquals("20200229093000", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvWBIdDialog)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etWBTitleDialgo)).setText("新名稱");
        Screens.ok();
        assertEquals("新名稱", title(screen, 0));
        assertEquals(1, rows(screen, "WorkBook WHERE WBId = '20200229093000' AND WBTitle = '新名稱'"));
    }

    @Test
    public void aTapInAScrolledGridSelectsTheTappedBook() {
        WorkBookActivity screen = Screens.workbooks("國語");
        for (int i = 2; i <= 12; i++) {
            Screens.addBook(screen, "國語第" + i + "冊");
        }
        // a finger drags the grid up
        long t = SystemClock.uptimeMillis();
        grid(screen).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        grid(screen).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        grid(screen).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 50, 0));
        grid(screen).dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 50, 0));
        Screens.idle(1000);
        int first = grid(screen).getFirstVisiblePosition();
        assertTrue(first > 0);

        View cell = grid(screen).getChildAt(1);
        String tapped = ((TextView) cell.findViewById(R.id.text)).getText().toString();
        grid(screen).performItemClick(cell, first + 1, 0);
        Screens.idle(1000);
        assertTrue(highlighted(screen, 1));
        screen.findViewById(R.id.ibModifyWB).performClick();
        assertEquals(tapped, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etWBTitleDialgo)).getText().toString());
    }

    @Test
    public void renameIsRefusedWithNoSelectionOrAnEmptyTitle() {
        WorkBookActivity screen = Screens.workbooks("國語");
        screen.findViewById(R.id.ibModifyWB).performClick();
        assertEquals("沒有選取作業簿，無法進行修改!", ShadowToast.getTextOfLatestToast());
        Screens.idle(1000);
        screen.findViewById(R.id.ibModifyWB).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etWBTitleDialgo)).setText("");
        Screens.ok();
        assertEquals("作業簿的標題不能是空白，請輸入。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(screen, "WorkBook WHERE WBTitle = '108學年下學期國語簿(1)'"));
    }

    @Test
    public void deleteRemovesTheBookItsRowsAndItsPageFilesOnlyAfterConfirming() throws Exception {
        WorkBookActivity screen = Screens.workbooks("國語");
        File png = new File(Screens.dir(), "20200229093000_1.png");
        File zip = new File(Screens.dir(), "20200229093000_1.zip");
        assertTrue(png.createNewFile());
        assertTrue(zip.createNewFile());
        Screens.idle(1000);

        screen.findViewById(R.id.ibDeleteWB).performClick();
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows(screen, "WorkBook WHERE WBId = '20200229093000'"));
        assertTrue(png.exists());

        screen.findViewById(R.id.ibDeleteWB).performClick();
        Screens.ok();
        assertEquals(0, grid(screen).getCount());
        assertEquals(0, rows(screen, "WorkBook WHERE WBId = '20200229093000'"));
        assertEquals(0, rows(screen, "WorkPage WHERE WBId = '20200229093000'"));
        assertEquals(0, rows(screen, "WordInfo WHERE WBId = '20200229093000'"));
        assertFalse(png.exists());
        assertFalse(zip.exists());
        // the other subject's book stays
        assertEquals(1, rows(screen, "WorkBook"));
    }
}
