/*
 * Robolectric tests of a workbook's page list and its writing screens. Native graphics are used so
 * bitmaps hold real pixels. Each test goes from the launcher through a newly added book to page 1,
 * using Screens, and stores that page's name in the page field. File checks then look in
 * Screens.dir() for that name plus a suffix: _1.png for the first cell's word, .png for the page
 * image, .zip for the saved words. A trailing asterisk on the save button's label marks unsaved
 * work. Failures are forced by creating a folder where a file has to be written.
 */
package com.telsavia.workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTest {
    /**
     * Holds the workbook id plus _1, the name of page 1. It is set by pages() and every file and
     * row name below is built from it.
     */
    private String page;

    private ActivityController<WorkPageActivity> pages(String subject) {
        ActivityController<WorkPageActivity> pages = Screens.pages(subject);
        // The page screen receives the book id in sendWBId, and page 1's files and rows carry that
        // id with _1 appended.
        page = pages.getIntent().getStringExtra("sendWBId") + "_1";
        return pages;
    }

    private Activity write(String subject) {
        return Screens.page(pages(subject).get(), subject);
    }

    private static GridView cells(Activity writing) {
        // The Chinese and maths writing screens use different grid ids, chosen here by the
        // activity's type.
        return writing.findViewById(writing instanceof HandwritingActivity ? R.id.words_page_gridview : R.id.maths_page_gridview);
    }

    private static Bitmap cellImage(Activity writing, int cell) {
        return ((BitmapDrawable) ((ImageView) cells(writing).getChildAt(cell).findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private static String saveLabel(Activity writing) {
        return ((Button) writing.findViewById(R.id.btn_save_wrods)).getText().toString();
    }

    private void writeAWordInACell(String subject) {
        Activity writing = write(subject);
        Screens.writeWord(writing);
        // The first cell's word is saved as the page name plus _1.png.
        Bitmap saved = BitmapFactory.decodeFile(new File(Screens.dir(), page + "_1.png").getPath());
        // Pixel (50,50) lies on the stroke from (10,10) to (90,90) drawn by writeWord. Pixel
        // (50,90) is off that diagonal, so its alpha of 0 shows the background stays transparent.
        assertTrue(Screens.inked(saved));
        assertEquals(0, Color.alpha(saved.getPixel(50, 90)));
        assertEquals("true", Screens.query(writing, "SELECT HasWordImg FROM WordInfo WHERE WordFileName = '" + page + "_1'"));
        assertEquals(saved.getWidth(), cellImage(writing, 0).getWidth());
        // Entering a word marks the page as unsaved but does not save it.
        assertEquals("儲存*", saveLabel(writing));
        assertFalse("the canvas is cleared for cell 2", Screens.inked(Screens.canvas(writing).bb));

        // Tapping the filled cell loads its word back onto the canvas; the erase button then
        // clears it again.
        cells(writing).performItemClick(cells(writing).getChildAt(0), 0, 0);
        assertTrue(Screens.inked(Screens.canvas(writing).bb));
        writing.findViewById(R.id.btn_erase_image).performClick();
        assertFalse(Screens.inked(Screens.canvas(writing).bb));
    }

    @Test
    public void writeAChineseWord() {
        writeAWordInACell("國語");
    }

    @Test
    public void writeAMathsAnswer() {
        writeAWordInACell("數學");
    }

    @Test
    public void pagesShowTheDefaultCoverAndATapAddsWordRowsOnceUnpacksTheZipAndOpensTheWritingScreen() throws Exception {
        WorkPageActivity pages = pages("國語").get();
        GridView grid = pages.findViewById(R.id.gvWorkPages);
        assertEquals(20, grid.getCount());
        assertEquals("1", ((TextView) grid.getChildAt(0).findViewById(R.id.tvPageNumber)).getText().toString());
        Bitmap cover = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
        // A page with no saved image shows the default cover, checked at a pixel near the corner.
        assertEquals(Color.rgb(0xfd, 0xe2, 0xe2), cover.getPixel(5, 5));

        // A zip named after the page is written before the tap, and opening the page must unpack
        // its entry. The three bytes are not a valid image; the test only checks that the file
        // exists.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Screens.dir(), page + ".zip")))) {
            zip.putNextEntry(new ZipEntry(page + "_5.png"));
            zip.write(new byte[]{1, 2, 3});
        }
        Activity writing = Screens.page(pages, "國語");
        assertEquals(page, ((TextView) writing.findViewById(R.id.tvWBIdPageNum)).getText().toString());
        assertTrue(new File(Screens.dir(), page + "_5.png").exists());
        // The underscore is escaped so LIKE matches names that start with the page name followed
        // by a literal underscore, not by any single character.
        String words = "SELECT COUNT(*) FROM WordInfo WHERE WordFileName LIKE '" + page + "\\_%' ESCAPE '\\'";
        assertEquals("30", Screens.query(pages, words));
        Screens.page(pages, "國語");
        // Opening the same page a second time still leaves 30 word rows, so the rows are created
        // only once per page.
        assertEquals("30", Screens.query(pages, words));
    }

    @Test
    public void saveWritesThePageImageAndZipAndReopeningBringsTheWordsBack() throws Exception {
        ActivityController<WorkPageActivity> pages = pages("國語");
        Activity writing = Screens.page(pages.get(), "國語");
        Screens.writeWord(writing);
        writing.findViewById(R.id.btn_save_wrods).performClick();
        assertEquals("儲存", saveLabel(writing));
        assertEquals("true", Screens.query(writing, "SELECT HasPageImg FROM WorkPage WHERE PageFileName = '" + page + "'"));
        try (ZipFile zip = new ZipFile(new File(Screens.dir(), page + ".zip"))) {
            assertTrue(zip.getEntry(page + "_1.png") != null);
            // Only the one cell that was written is stored in the zip.
            assertEquals(1, zip.size());
        }
        View captured = writing.findViewById(R.id.linearLayout);
        Bitmap image = BitmapFactory.decodeFile(new File(Screens.dir(), page + ".png").getPath());
        // The page image is a capture of the linearLayout view, so it has that view's size.
        assertEquals(captured.getWidth(), image.getWidth());
        assertEquals(captured.getHeight(), image.getHeight());
        // the second cell, still blank, shows the light grey placeholder in the page image
        View cell = cells(writing).getChildAt(1);
        // The cell's left and top are relative to the grid, so the grid's own position is added to
        // find the cell's centre in the captured image.
        int x = cells(writing).getLeft() + cell.getLeft() + cell.getWidth() / 2;
        int y = cells(writing).getTop() + cell.getTop() + cell.getHeight() / 2;
        assertEquals(Color.rgb(0xee, 0xee, 0xee), image.getPixel(x, y));

        writing.findViewById(R.id.ibExit).performClick();
        assertTrue(writing.isFinishing());
        // Leaving the screen removes the loose word file; the word is kept inside the zip.
        assertFalse(new File(Screens.dir(), page + "_1.png").exists());

        // Cycling the page screen's lifecycle makes it reload, and its first tile then shows the
        // saved page image at the captured width.
        pages.pause().stop().restart().resume();
        Screens.idle(100);
        GridView grid = pages.get().findViewById(R.id.gvWorkPages);
        Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(image.getWidth(), shown.getWidth());

        // Reopening the page rebuilds the cell from the zip, so the word is inked again.
        Activity again = Screens.page(pages.get(), "國語");
        assertTrue(Screens.inked(cellImage(again, 0)));
    }

    /** Saves with a folder standing in the place of each file named; each save leaves the page unsaved. */
    private Activity saveCannotWrite(String subject, String... files) {
        Activity writing = write(subject);
        Screens.writeWord(writing);
        for (String name : files) {
            File blocked = new File(Screens.dir(), page + name);
            // mkdir fails if the path already exists, so each name is blocked only during its own
            // save.
            assertTrue(blocked.mkdir());
            writing.findViewById(R.id.btn_save_wrods).performClick();
            assertEquals("儲存*", saveLabel(writing));
            // delete works only on an empty folder; it frees the path before the next name is
            // blocked.
            assertTrue(blocked.delete());
        }
        return writing;
    }

    @Test
    public void aChineseSaveOrExportThatCannotWriteItsFileIsNotReportedAsDone() {
        Activity writing = saveCannotWrite("國語", ".png", ".zip");
        writing.findViewById(R.id.btn_save_wrods).performClick();
        // With the .png and then the .zip blocked, both saves failed; with both paths free, this
        // save succeeds and the asterisk goes.
        assertEquals("儲存", saveLabel(writing));
        assertTrue(new File(Screens.dir(), "export_" + page + ".png").mkdir());
        // The latest dialog is recorded so that assertSame can show the failed export opened no
        // new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        writing.findViewById(R.id.btn_export_wrods).performClick();
        assertEquals("檔案匯出失敗!", ShadowToast.getTextOfLatestToast());
        assertSame("no dialog with the export's path", shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aMathsSaveThatCannotWriteItsZipLeavesThePageUnsaved() {
        saveCannotWrite("數學", ".zip");
    }

    @Test
    public void exportIsRefusedWhileUnsavedThenWritesTheExportImage() {
        Activity writing = write("數學");
        Screens.writeWord(writing);
        writing.findViewById(R.id.btn_export_wrods).performClick();
        // Export is refused while work is unsaved, and no export file is written.
        assertEquals("還沒儲存，無法匯出!", ShadowToast.getTextOfLatestToast());
        File export = new File(Screens.dir(), "export_" + page + ".png");
        assertFalse(export.exists());

        writing.findViewById(R.id.btn_save_wrods).performClick();
        writing.findViewById(R.id.btn_export_wrods).performClick();
        assertTrue(export.exists());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // After a save, export writes export_ plus the page name plus .png and shows that file's
        // path in a dialog.
        assertEquals(export.getPath(), message.getText().toString());
    }

    @Test
    public void backWithUnsavedWorkAsksThenLeavesWithoutSaving() {
        Activity writing = write("數學");
        Screens.writeWord(writing);
        File word = new File(Screens.dir(), page + "_1.png");
        writing.onBackPressed();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("你還沒儲存作業內容", message.getText().toString());
        // The positive button of the unsaved-work dialog keeps the screen open and keeps the word
        // file.
        Screens.ok();
        assertFalse(writing.isFinishing());
        assertTrue(word.exists());

        writing.onBackPressed();
        // The negative button leaves without saving and removes the cell's word file.
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(writing.isFinishing());
        assertFalse(word.exists());
    }
}
