/*
 * Robolectric tests of the profile form and the backup screen. The profile test blanks each of the
 * five fields in turn and expects that field's toast, with nothing written to the userinfo
 * preferences. It then fills the field with its value padded by spaces. After all five pass, it
 * checks the values were saved trimmed and are shown again, and that cancel and the exit button
 * save nothing. The backup test checks the generated file name, writes the backup, and compares
 * every line with the seeded rows of the four tables.
 */
package com.telsavia.workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileBackupTest {
    /**
     * FIELDS, VALUES and TOASTS are parallel arrays. At step i, every field after i is still
     * empty, so the toast expected for field i must come from the first check the form makes;
     * their order is therefore the form's checking order.
     */
    private static final int[] FIELDS = {R.id.etUserName, R.id.etSchoolName, R.id.etUserGrade, R.id.etUserClass, R.id.etUserSeatNumber};
    private static final String[] VALUES = {"王小明", "中正國小", "五", "一", "7"};
    private static final String[] TOASTS = {"姓名不能是空白，請填入", "學校名稱不能是空白，請填入", "年級不能是空白，請填入",
            "班級不能是空白，請填入", "座號不能是空白，請填入"};

    private static String text(UserInfoActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileRefusesEachEmptyFieldThenSavesAndShowsItAgain() {
        MainActivity main = Screens.launch();
        UserInfoActivity profile = Screens.click(main, R.id.btnUserInfo, UserInfoActivity.class);
        SharedPreferences saved = main.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) profile.findViewById(FIELDS[i])).setText("  ");
            profile.findViewById(R.id.btnMakeSure).performClick();
            assertEquals(TOASTS[i], ShadowToast.getTextOfLatestToast());
            // No key is written until every field passes.
            assertFalse(saved.contains("UserName"));
            ((EditText) profile.findViewById(FIELDS[i])).setText(" " + VALUES[i] + " ");
        }
        profile.findViewById(R.id.btnMakeSure).performClick();
        // The value was entered as " 王小明 " and is stored without the spaces.
        assertEquals("王小明", saved.getString("UserName", ""));
        assertEquals("7", saved.getString("UserSeatNumber", ""));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("個人基本資訊設定成功!", message.getText().toString());
        Screens.ok();
        // Confirming the success dialog closes the profile screen.
        assertTrue(profile.isFinishing());

        UserInfoActivity again = Screens.click(main, R.id.btnUserInfo, UserInfoActivity.class);
        for (int i = 0; i < FIELDS.length; i++) {
            // The form loads each saved value back, already trimmed.
            assertEquals(VALUES[i], text(again, FIELDS[i]));
        }
        ((EditText) again.findViewById(R.id.etUserName)).setText("李大華");
        again.findViewById(R.id.btnMakeCancel).performClick();
        assertTrue(again.isFinishing());
        UserInfoActivity exited = Screens.click(main, R.id.btnUserInfo, UserInfoActivity.class);
        ((EditText) exited.findViewById(R.id.etUserName)).setText("李大華");
        exited.findViewById(R.id.ibExit).performClick();
        assertTrue(exited.isFinishing());
        // Neither cancel nor the exit button saved the changed name, so the first saved name is
        // still stored.
        assertEquals("王小明", saved.getString("UserName", ""));
    }

    @Test
    public void backupWritesEveryRowOfTheFourTablesAndTheMenuQuits() throws Exception {
        BackupActivity backup = Screens.click(Screens.launch(), R.id.btnBackup, BackupActivity.class);
        String name = ((TextView) backup.findViewById(R.id.tvFileName)).getText().toString();
        // The name is bak, eight digits, an underscore, six digits and .txt.
        assertTrue(name, name.matches("bak\\d{8}_\\d{6}\\.txt"));
        // the storage is there (its permission granted) only after the screen opened
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        backup.findViewById(R.id.btnMakeBk).performClick();

        File file = new File(Screens.dir(), name);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The file has one comma-joined line per row, tagged WB, WP, WI or HW by table, with each
        // table's rows grouped in that order.
        assertEquals(List.of(
                "WB,20200229093000,108學年下學期國語簿(1),2020-02-29 09:18:30,國語",
                "WB,20200328113500,108學年下學期數學簿(1),2020-03-28 11:35:30,數學",
                "WP,20200229093000,1,20200229093000_1,2020-02-29 09:18:30,false",
                "WP,20200328113500,1,20200328113500_1,2020-03-28 11:40:00,false",
                "WI,20200229093000,1,1,20200229093000_1_1,2020-02-29 09:18:30,false",
                "WI,20200328113500,1,1,20200328113500_1_1,2020-03-28 11:40:00,false",
                "HW,11111,20200314090430_1.png,國語,2020-02-29 09:18:30"), lines);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the full path of the file that was written.
        assertEquals("檔案儲存路徑：" + file.getPath(), message.getText().toString());

        // The options menu's quit item finishes the screen.
        shadowOf(backup).clickMenuItem(R.id.menu_subquit);
        assertTrue(backup.isFinishing());
    }
}
