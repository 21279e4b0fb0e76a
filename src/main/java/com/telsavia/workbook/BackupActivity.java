/*
 * Exports the app's stored records to a plain text file in the public Documents storage area, and
 * shows a banner ad. onCreate builds the target folder path, asks for storage permission if write
 * access is missing, makes sure the folder exists and pre-fills a time-stamped file name. The
 * backup button makes the folder again and collects four lists of lines, one per table read
 * through DataCRUD. It writes the lists to the file in a fixed order, then shows a success dialog
 * or an error toast. The path field is the state shared between setup and the button handler.
 */
package com.telsavia.workbook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BackupActivity extends AppCompatActivity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together by onCreate; request code 1 is also used by
     * requestStoragePermission.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private TextView tvPathFileNameTitle,tvPathName,tvFileName;
    private Button btnMakeBk;
    private ImageButton ibExit;
    private AdView adView;
    /**
     * Built once in onCreate and ends with a separator, so the success message can append the file
     * name directly to it.
     */
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudienceNetworkAds.initialize(this);  //-- Audience Network
        setContentView(R.layout.activity_backup);
        // The last folder level comes from the dirpath string resource, while CreateDataDirectory
        // makes a folder literally named "Workbook". The file can only be created when this folder
        // already exists.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + getResources().getString(R.string.dirpath) + File.separator;
        tvPathFileNameTitle = (TextView)findViewById(R.id.tvPathFileNameTitle);
        tvPathName = (TextView) findViewById(R.id.tvPathName);
        tvFileName = (TextView) findViewById(R.id.tvFileName);
        btnMakeBk = (Button) findViewById(R.id.btnMakeBk);
        btnMakeBk.setOnClickListener(DoBackupDataListner);
        ibExit = (ImageButton) findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);
        try {
            // Only write access is checked, but both read and write are requested.
            // requestPermissions returns before the user answers. Any exception is printed and
            // startup carries on.
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        CreateDataDirectory();
        SetControlDefaultValue();

        // Instantiate an AdView view
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();
    }
    @Override
    protected void onDestroy() {
        // The banner is created in onCreate, so it is normally set here; the check keeps teardown
        // from failing if onCreate stopped early.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    private void SetControlDefaultValue()
    {
        tvPathName.setText(path);
        String defFileName = "bak";
        // The name follows the pattern "bak" + yyyyMMdd + "_" + HHmmss + ".txt". It is set only
        // once per activity start, so pressing backup twice without editing the name reuses it.
        defFileName += new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date());
        defFileName += "_" + new SimpleDateFormat("HHmmss", Locale.TAIWAN).format(new Date());
        tvFileName.setText(defFileName + ".txt");
    }
    private void CreateDataDirectory()
    {
        //SD Card Directory : Documents\Workbook
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String DirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()
                    + File.separator + "Workbook";
            File files = new File(DirPath);
            if (!files.exists()) {
                files.mkdir();
            }
        }
    }
    private View.OnClickListener DoBackupDataListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The folder is made again here: at start the storage permission may not have been granted yet.
            CreateDataDirectory();
            // All four tables are read before the file is opened, each getter opening and closing
            // its own DataCRUD. The file receives the WB lines first, then WP, WI and HW, and each
            // line is identified by its prefix.
            ArrayList<String> slWorkBook = getAllWorkBook();
            ArrayList<String> slWorkPage = getAllWorkPage();
            ArrayList<String> slWordInfo = getAllWordInfo();
            ArrayList<String> slHomework = getAllHomework();
            String strFileName = tvFileName.getText().toString();
            // FileOutputStream truncates any existing file with this name, so an earlier backup of
            // the same name is replaced.
            File fp = new File(path, strFileName);
            FileOutputStream fOutputStream=null;
            OutputStreamWriter outputWriter=null;
            BufferedWriter writer=null;
            try{
                fOutputStream = new FileOutputStream(fp);
                outputWriter = new OutputStreamWriter(fOutputStream, "UTF-8");
                writer = new BufferedWriter(outputWriter, 8192);
                for(int i=0;i<slWorkBook.size();i++)
                {
                    // getBytes() uses the platform default charset, which is UTF-8 on Android. A
                    // "\n" follows each record, so a table with no rows adds no lines.
                    fOutputStream.write(slWorkBook.get(i).getBytes());
                    fOutputStream.write("\n".getBytes());
                }
                for(int i=0;i<slWorkPage.size();i++)
                {
                    fOutputStream.write(slWorkPage.get(i).getBytes());
                    fOutputStream.write("\n".getBytes());
                }
                for(int i=0;i<slWordInfo.size();i++)
                {
                    fOutputStream.write(slWordInfo.get(i).getBytes());
                    fOutputStream.write("\n".getBytes());
                }
                for(int i=0;i<slHomework.size();i++)
                {
                    fOutputStream.write(slHomework.get(i).getBytes());
                    fOutputStream.write("\n".getBytes());
                }
                fOutputStream.close();
                writer.close();
                // The dialog appears only if every write and both closes completed without an
                // exception. Its message is the folder path followed by the file name.
                new AlertDialog.Builder(BackupActivity.this)
                        .setTitle("備份成功")
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage("檔案儲存路徑："+ path
                                + tvFileName.getText().toString())
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }catch(Exception e)
            {
                // Any exception while opening or writing ends up here. Bytes already written stay
                // in the file.
                Toast.makeText(getApplicationContext(), "檔案寫入錯誤!", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    };
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
           // Closes this screen and returns to whatever started it.
           finish();
        }
    };

    /**
     * On API 23 and later, requests only read access, and only when it is not already granted.
     * Below API 23 it does nothing.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 向使用者要求權限
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, REQUEST_EXTERNAL_STORAGE);
            }
        }
    }
    /**
     * Builds one line per workbook row as "WB" followed by columns 1 to 4, separated by commas.
     * Column 0 is skipped. If columns 1 to 4 hold A, B, C and D, the line is "WB,A,B,C,D". A null
     * column is appended as the text "null".
     */
    private ArrayList<String> getAllWorkBook()
    {
        ArrayList<String> slWorkBook = new ArrayList();
        DataCRUD Datacrud = new DataCRUD(this);
        Datacrud.open();
        Cursor cursor = Datacrud.getAllWorkBookRows();
        if (cursor != null) {
            // Check if at least one Existing row
            if (cursor.moveToFirst()) {
                do {
                    // process Data
                    StringBuilder data = new StringBuilder();
                    data.append("WB");
                    data.append(",");
                    data.append(cursor.getString(1));
                    data.append(",");
                    data.append(cursor.getString(2));
                    data.append(",");
                    data.append(cursor.getString(3));
                    data.append(",");
                    data.append(cursor.getString(4));
                    slWorkBook.add(data.toString());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Datacrud.close();
        return slWorkBook;
    }
    /**
     * Same scheme as getAllWorkBook with the prefix "WP" and columns 1 to 5, so each line has six
     * comma-separated fields.
     */
    private ArrayList<String> getAllWorkPage()
    {
        ArrayList<String> slWorkPage = new ArrayList();
        DataCRUD Datacrud = new DataCRUD(this);
        Datacrud.open();
        Cursor cursor = Datacrud.getAllWorkPageRows();
        if (cursor != null) {
            // Check if at least one Existing row
            if (cursor.moveToFirst()) {
                do {
                    // process Data
                    StringBuilder data = new StringBuilder();
                    data.append("WP");
                    data.append(",");
                    data.append(cursor.getString(1));
                    data.append(",");
                    data.append(cursor.getString(2));
                    data.append(",");
                    data.append(cursor.getString(3));
                    data.append(",");
                    data.append(cursor.getString(4));
                    data.append(",");
                    data.append(cursor.getString(5));
                    slWorkPage.add(data.toString());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Datacrud.close();
        return slWorkPage;
    }
    /**
     * Same scheme with the prefix "WI" and columns 1 to 6, giving seven fields per line.
     */
    private ArrayList<String> getAllWordInfo()
    {
        ArrayList<String> slWordInfo = new ArrayList();
        DataCRUD Datacrud = new DataCRUD(this);
        Datacrud.open();
        Cursor cursor = Datacrud.getAllWordInfoRows();
        if (cursor != null) {
            // Check if at least one Existing row
            if (cursor.moveToFirst()) {
                do {
                    // process Data
                    StringBuilder data = new StringBuilder();
                    data.append("WI");
                    data.append(",");
                    data.append(cursor.getString(1));
                    data.append(",");
                    data.append(cursor.getString(2));
                    data.append(",");
                    data.append(cursor.getString(3));
                    data.append(",");
                    data.append(cursor.getString(4));
                    data.append(",");
                    data.append(cursor.getString(5));
                    data.append(",");
                    data.append(cursor.getString(6));
                    slWordInfo.add(data.toString());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Datacrud.close();
        return slWordInfo;
    }
    /**
     * Same scheme with the prefix "HW" and columns 1 to 4, read through getAlHomeworkRows.
     */
    private ArrayList<String> getAllHomework()
    {
        ArrayList<String> slHW = new ArrayList();
        DataCRUD Datacrud = new DataCRUD(this);
        Datacrud.open();
        Cursor cursor = Datacrud.getAlHomeworkRows();
        if (cursor != null) {
            // Check if at least one Existing row
            if (cursor.moveToFirst()) {
                do {
                    // process Data
                    StringBuilder data = new StringBuilder();
                    data.append("HW");
                    data.append(",");
                    data.append(cursor.getString(1));
                    data.append(",");
                    data.append(cursor.getString(2));
                    data.append(",");
                    data.append(cursor.getString(3));
                    data.append(",");
                    data.append(cursor.getString(4));
                    slHW.add(data.toString());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Datacrud.close();
        return slHW;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.subpage_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The quit item finishes the activity but still falls through to the superclass, whose
        // result is returned.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_subquit) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
