/*
 * Robolectric checks of start-up. Launching MainActivity must leave the four tables holding their
 * seeded rows, and every launcher button must open its screen. A second launch must keep rows the
 * user added, while a WorkBook table whose contents were replaced comes back with only its default
 * rows.
 */
package com.telsavia.workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Counts the rows and closes the cursor in one step, so that no assertion leaves a cursor
     * open.
     */
    private static int count(Cursor cursor) {
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void startSeedsTheTablesAndEachButtonOpensItsScreen() {
        MainActivity main = Screens.launch();
        DataCRUD crud = new DataCRUD(main);
        crud.open();
        // The seed holds two workbooks, one page row and one word row for each workbook, and one
        // homework row.
        assertEquals(2, count(crud.getAllWorkBookRows()));
        assertEquals(2, count(crud.getAllWorkPageRows()));
        assertEquals(2, count(crud.getAllWordInfoRows()));
        assertEquals(1, count(crud.getAlHomeworkRows()));
        crud.close();

        // findViewById on the grid returns the first descendant that has that id, so this reads
        // the title on the first tile.
        assertEquals("108學年下學期國語簿(1)", ((android.widget.TextView) Screens.workbooks("國語")
                .findViewById(R.id.gvWorkbooks).findViewById(R.id.text)).getText().toString());
        assertEquals("108學年下學期數學簿(1)", ((android.widget.TextView) Screens.workbooks("數學")
                .findViewById(R.id.gvWorkbooks).findViewById(R.id.text)).getText().toString());
        assertNotNull(Screens.click(main, R.id.btnUserInfo, UserInfoActivity.class).findViewById(R.id.etUserName));
        assertNotNull(Screens.click(main, R.id.btnContactBook, ContactBookActivity.class).findViewById(R.id.etCBCode));
        assertNotNull(Screens.click(main, R.id.btnHomework, HomeworkListActivity.class).findViewById(R.id.homework_list_gridview));
        assertNotNull(Screens.click(main, R.id.btnBackup, BackupActivity.class).findViewById(R.id.btnMakeBk));
    }

    @Test
    public void aNewStartKeepsTheRowsButRebuildsATableOfAnOlderVersion() {
        MainActivity main = Screens.launch();
        WorkbookDB workbookDB = new WorkbookDB(main);
        workbookDB.open();
        // A homework row added before the restart; the next launch must keep it, which raises the
        // count to 2.
        workbookDB.InsertDataToHomework("22222", "20261217093000_1.png", "數學", "2026-12-17 09:30:00");
        // The seeded workbooks are swapped for one different row, so the next launch shows whether
        // the table was rebuilt or kept.
        workbookDB.deleteDefaultRows("WorkBook");
        workbookDB.InsertToWorkBook("20190101000000", "舊版", "2019-01-01 00:00:00", "國語", 13);
        workbookDB.close();

        // The second launch runs MainActivity's open and close of WorkbookDB again.
        Screens.launch();
        DataCRUD crud = new DataCRUD(main);
        crud.open();
        assertEquals(2, count(crud.getAlHomeworkRows()));
        Cursor books = crud.getAllWorkBooks("國語");
        assertTrue(books.moveToFirst());
        // Only the seeded title is present and the count is 1, so the row inserted above did not
        // survive: the table was reset to its defaults.
        assertEquals("108學年下學期國語簿(1)", books.getString(2));
        assertEquals(1, count(books));
        crud.close();
    }
}
