/*
 * Launcher screen. On creation it opens and closes WorkbookDB once, then attaches one shared click
 * listener to six buttons. The listener picks a target screen by the clicked view's id and starts
 * it. The two subject buttons both open WorkBookActivity and differ only in the sendSubject extra,
 * 國語 or 數學, which is what the tests use to reach each subject's own book list.
 */
package com.telsavia.workbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: makes sure workbook.db holds its four tables, then opens each screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // DataCRUD creates no table, so WorkbookDB builds and seeds them before any screen opens.
        WorkbookDB workbookDB = new WorkbookDB(this);
        // This open and close pair is kept only for what it does to the database; the handle is
        // not stored or used afterwards.
        workbookDB.open();
        workbookDB.close();

        findViewById(R.id.btnChinese).setOnClickListener(OpenScreenListener);
        findViewById(R.id.btnMath).setOnClickListener(OpenScreenListener);
        findViewById(R.id.btnUserInfo).setOnClickListener(OpenScreenListener);
        findViewById(R.id.btnContactBook).setOnClickListener(OpenScreenListener);
        findViewById(R.id.btnHomework).setOnClickListener(OpenScreenListener);
        findViewById(R.id.btnBackup).setOnClickListener(OpenScreenListener);
    }

    /**
     * One listener serves all six buttons and tells them apart by view id, so a new button needs
     * both a setOnClickListener call above and a case here.
     */
    private View.OnClickListener OpenScreenListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.btnChinese:
                    intent.setClass(MainActivity.this, WorkBookActivity.class);
                    // Both subject cases target the same activity, so this extra is the only thing
                    // that tells the workbook screen which subject to show.
                    intent.putExtra("sendSubject", "國語");
                    break;
                case R.id.btnMath:
                    intent.setClass(MainActivity.this, WorkBookActivity.class);
                    intent.putExtra("sendSubject", "數學");
                    break;
                case R.id.btnUserInfo:
                    intent.setClass(MainActivity.this, UserInfoActivity.class);
                    break;
                case R.id.btnContactBook:
                    intent.setClass(MainActivity.this, ContactBookActivity.class);
                    break;
                case R.id.btnHomework:
                    intent.setClass(MainActivity.this, HomeworkListActivity.class);
                    break;
                case R.id.btnBackup:
                    intent.setClass(MainActivity.this, BackupActivity.class);
                    break;
            }
            // Each id that reaches this line has set a target class, because the listener is
            // attached only to the six buttons handled in the switch.
            startActivity(intent);
        }
    };
}
