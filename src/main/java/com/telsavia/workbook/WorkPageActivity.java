/*
 * Shows the pages of one workbook as a three-column grid of cover images and, when a page is
 * tapped, prepares that page and opens a handwriting screen. onCreate reads the workbook id,
 * subject and title from the launching intent, builds the grid from the database, asks for storage
 * permissions, creates the workbook folder under public Documents and loads a banner ad. onRestart
 * rebuilds the grid. A tap stores the page in strPageNum and strPageFileName, inserts any missing
 * word-info rows, unzips the page archive if one exists, then starts the subject's handwriting
 * activity.
 */
package com.telsavia.workbook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WorkPageActivity extends AppCompatActivity {
    private GridView gvWorkPages;

    private TextView tvWorkBookTitle;
    private ImageButton ibExit;

    /**
     * Set once in onCreate and used as the key for every work-page and word-info query below.
     */
    private String strWBId;
    /**
     * strPageNum and strPageFileName are written by the grid click handler and read by
     * AddWordInfoData and isWordInfoMissing, so those two must run only after a tap has set them.
     */
    private String strSubject, strPageNum, strPageFileName;
    final int pageCount = 20;
    final Context context = this;
    private final String TAG = "WorkPageActivity";
    /**
     * Workbook folder, Documents/<dirpath>. The same path is rebuilt in CreateWorkDir and in the
     * cover loop, and IsExistPageFile, IsExistZip and the unzip call resolve page files against
     * it.
     */
    File dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 宣告 Facebook 廣告
        AudienceNetworkAds.initialize(this);

        setContentView(R.layout.activity_work_page);


        //讀取 Main Activity 的 sendSubject and sendWBId
        Bundle bundle = this.getIntent().getExtras();
        // The launching activity must supply these keys. strSubject is compared with equals on
        // every grid build and tap.
        strWBId = bundle.getString("sendWBId");
        strSubject = bundle.getString("sendSubject");

        //工作簿資料夾路徑
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + getResources().getString(R.string.dirpath));

        tvWorkBookTitle = (TextView) findViewById(R.id.tvWorkBookTitle);
        tvWorkBookTitle.setText(bundle.getString("sendWBTitle"));

        ibExit = (ImageButton) findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);

        // The grid is built before the permission checks and CreateWorkDir. Any page whose PNG
        // cannot be found at this point gets the default cover.
        PutWorkPageCoverInGridview(strWBId);

        // Each check only starts a permission request. The user's answer arrives asynchronously
        // and the return values are ignored, so CreateWorkDir runs right away either way.
        isReadStoragePermissionGranted();
        isWriteStoragePermissionGranted();

        CreateWorkDir();

        // 廣告上架
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        // Initiate a request to load an ad.
        adView.loadAd();
    }

    // 廣告功能
    private AdView adView;

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    // 廣告功能結束

    protected void onRestart() {
        super.onRestart();

        // Rebuilds the grid on returning to this screen, so a page PNG that appeared since the
        // last build replaces its default cover.
        PutWorkPageCoverInGridview(strWBId);
    }

    private View.OnClickListener DoMakeExitListner
            = new View.OnClickListener() {

        public void onClick(View v) {

            finish();
        }
    };

    private void PutWorkPageCoverInGridview(String worksheet_id){
        Map<String, Object> m;
        // The subject picks the fallback cover drawable used for pages that have no image of their
        // own.
        int defaultCover = 0;
        if(strSubject.equals("國語")){
            defaultCover = R.drawable.workpage;
        }
        if(strSubject.equals("數學")){
            defaultCover = R.drawable.mathworkpage;
        }
        // Both arrays come from the same getAllWorkPagesByWBId query. Index i in each refers to
        // the same row only while that query returns rows in a stable order. The cover loop, the
        // map loop and the click handler all rely on this pairing.
        final String[] strPageNumber = getAllPageNumber();
        final String[] strPageFileNames = getAllPageFileName();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes page PNGs at full 32-bit colour, four bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        ArrayList bitmaplist = new ArrayList<Bitmap>();
        for(int i=0; i<strPageFileNames.length; i++){
            Bitmap bitmap = null;
            String bitmapURI="";
            String has_page_img = GetHasPageImgStatus(strPageFileNames[i]);
            // The default cover is used if the database flag is exactly "false" or the PNG is
            // absent. For example, a page flagged "true" whose PNG was deleted still shows the
            // default.
            if(has_page_img.equals("false") || !IsExistPageFile(strPageFileNames[i])) {//如果頁面圖檔沒有
                //使用預設圖檔
                bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), defaultCover,  null)).getBitmap();
            }else{
                //使用頁面圖檔
                bitmapURI =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + getResources().getString(R.string.dirpath)+ File.separator +
                        strPageFileNames[i] + ".png";
                bitmap = BitmapFactory.decodeFile(bitmapURI, options);
                Log.d("檔案名稱:", bitmapURI);
            }
            bitmaplist.add(bitmap);
        }
        // Each map has one value per key in from. SimpleAdapter copies from[k] into view to[k], so
        // the key order and the id order must stay aligned.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < strPageFileNames.length; i++) {
            m = new HashMap<String, Object>();
            m.put("image", bitmaplist.get(i));
            m.put("pagefilename", strPageFileNames[i]);
            m.put("pagenumber", strPageNumber[i]);

            data.add(m);
        }

        String [] from ={"image","pagefilename","pagenumber"};

        int[] to = {R.id.image, R.id.tvPageFileName, R.id.tvPageNumber};
        SimpleAdapter adapter = new SimpleAdapter(this, data,
                R.layout.workpages_grid, from, to);

        // SimpleAdapter's own ImageView binding does not take a Bitmap, so this binder sets it
        // directly. Returning false for everything else lets the adapter fill the two TextViews
        // itself.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() { //將 Bitmap 顯示於 ImageView
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if( (view instanceof ImageView) && (data instanceof Bitmap) ) {
                    ImageView image = (ImageView) view;
                    Bitmap bitmap = (Bitmap) data;
                    image.setImageBitmap(bitmap);
                    return true;
                }

                return false;
            }
        });

        gvWorkPages = (GridView) findViewById(R.id.gvWorkPages);
        gvWorkPages.setNumColumns(3);
        gvWorkPages.setAdapter(adapter);

        gvWorkPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // These fields must be set before AddWordInfoData, which reads them to build the
                // rows it inserts.
                strPageNum = strPageNumber[position];
                strPageFileName = strPageFileNames[position];
                AddWordInfoData();
                // An existing <page>.zip is extracted into the workbook folder, overwriting files
                // with the same names. A failure only shows a toast; the page still opens.
                if(IsExistZip(strPageFileName)){
                    if(!unpackZip(dir.getPath()+"/", strPageFileName +".zip"))
                        Toast.makeText(WorkPageActivity.this, "作業頁解壓縮失敗。", Toast.LENGTH_LONG).show();
                }

                Intent intent = new Intent();

                // The subject selects the handwriting screen. The only extra passed is the page
                // file name, under the key wpWBIdPageNum.
                if(strSubject.equals("國語")){
                    intent.setClass(WorkPageActivity.this, HandwritingActivity.class);
                }
                if(strSubject.equals("數學")){
                    intent.setClass(WorkPageActivity.this, MathHandwritingActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putString("wpWBIdPageNum", strPageFileNames[position]);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    /**
     * Collects column 2 of every work-page row for strWBId, in cursor order. A null or empty
     * cursor yields an empty array, and the grid then has no tiles.
     */
    private String[] getAllPageNumber(){
        List<String> items = new ArrayList<>();
        DataCRUD crud = new DataCRUD(this);
        crud.open();

        Cursor cursor = crud.getAllWorkPagesByWBId(strWBId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(2);
                    items.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        crud.close();
        return items.toArray(new String[items.size()]);
    }

    /**
     * Collects column 3, the page file name. It serves as the base name of <name>.png and
     * <name>.zip in dir and as the prefix of word-info keys.
     */
    private String[] getAllPageFileName(){
        List<String> items = new ArrayList<>();
        DataCRUD crud = new DataCRUD(this);
        crud.open();

        Cursor cursor = crud.getAllWorkPagesByWBId(strWBId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(3);
                    items.add(data);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        crud.close();
        return items.toArray(new String[items.size()]);
    }

    /**
     * Reads column 1 of the first row for this page file. It stays "false" only when the cursor is
     * null. The caller tests for the literal "false", so any other stored text counts as having an
     * image.
     */
    private String GetHasPageImgStatus(String page_filename){
        String has_page_img = "false";
        DataCRUD crud = new DataCRUD(this);
        crud.open();
        Cursor cursor = crud.getHasPageImg(page_filename);
        if(cursor !=null) {
            cursor.moveToFirst();
            has_page_img = cursor.getString(1);
        }
        cursor.close();
        crud.close();
        return has_page_img;
    }

    /**
     * True when <dir>/<name>.png exists.
     */
    private boolean IsExistPageFile(String current_pagefilename){
        String pngpath = dir.getPath()+"/"+current_pagefilename+".png";
        File fPng = new File(pngpath);
        if (fPng.exists())
            return true;
        else
            return false;
    }

    /**
     * Ensures word slots 1 to 30 exist for the current workbook and page. Each missing slot n is
     * inserted with key <pagefilename>_n and a timestamp, so a page file named P3 gets P3_1 to
     * P3_30. Slots already present are skipped, so repeated taps add no duplicates. A failed
     * insert shows a toast and the loop continues.
     */
    private void AddWordInfoData() {
        String wn = "";

        DataCRUD crud = new DataCRUD(this);
        crud.open();

        for(int i=1 ; i<=30 ; i++) {
            if (isWordInfoMissing(String.valueOf(i))) {
                wn = String.valueOf(i);
                if(!crud.InsertToWordInfo(strWBId, strPageNum, wn, strPageFileName +"_"+ wn, WICreateDatetime()))
                    Toast.makeText(this, "「字」新增失敗。", Toast.LENGTH_LONG).show();
            }
        }
        crud.close();
    }

    /**
     * True when the query for (workbook, page number, word number) returns no rows. Each call
     * opens its own DataCRUD while the caller's is still open.
     */
    private Boolean isWordInfoMissing(String i){
        Boolean isEmpty = false;

        DataCRUD crud = new DataCRUD(this);
        crud.open();

        Cursor cursor;
        cursor = crud.getAllWordInfoByWBIdPageNumber(strWBId, strPageNum, i);

        if(cursor.getCount() <= 0)
            isEmpty = true;
        else
            isEmpty = false;

        cursor.close();
        crud.close();

        return isEmpty;
    }

    private String WICreateDatetime(){
        String create_datetime ="";
        // Produces "yyyy-MM-dd HH:mm:ss" by formatting the date part and the time part from two
        // separate Date objects.
        create_datetime = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN).format(new Date());
        create_datetime += " " + new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN).format(new Date());
        return create_datetime;
    }

    /**
     * Extracts every entry of path+zipname directly into path. path must end with a separator,
     * which is why the caller appends "/". Returns true only if the whole archive is read without
     * an IOException.
     */
    private boolean unpackZip(String path, String zipname) {
        FileInputStream is;
        ZipInputStream zis = null;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator keeps the prefix test exact. Without it, a folder "/a/wb"
            // would also match an entry resolving into "/a/wb2".
            String targetDir = new File(path).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // zapis do souboru
                filename = ze.getName();

                // 略過會寫到資料夾外的項目
                if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }

                // No directories are created here. An entry inside a subfolder that does not
                // already exist makes FileOutputStream throw, and the method then returns false.
                FileOutputStream fout = new FileOutputStream(path + filename);
                try {
                    // cteni zipu a zapis
                    while ((count = zis.read(buffer)) != -1) {
                        // Each chunk of up to 1024 bytes goes through baos and is cleared after
                        // writing, so memory use stays at one chunk per read.
                        baos.write(buffer, 0, count);
                        byte[] jsonBytes = baos.toByteArray();
                        fout.write(jsonBytes);
                        baos.reset();
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
                baos.close();
                baos = null;
            }

            zis.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // closing zis closes is too
            try {
                if (zis != null) zis.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        return true;
    }

    private boolean IsExistZip(String current_pagefilename){
        String zippath = dir.getPath()+"/"+current_pagefilename+".zip";
        File fZip = new File(zippath);
        if (fZip.exists())
            return true;
        else
            return false;
    }

    public boolean isReadStoragePermissionGranted() {
        // Below API 23, storage permissions are granted at install time, so only newer versions
        // request them at runtime. Request code 3 marks the read request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted1");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked1");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted1");
            return true;
        }
    }

    public boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted2");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked2");
                // Request code 2 marks the write request. Both requests may be shown back to back
                // in onCreate.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted2");
            return true;
        }
    }

    private void CreateWorkDir() {
        String myWorkDir;
        myWorkDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + getResources().getString(R.string.dirpath);
        File dataDir = new File(myWorkDir);
        // mkdirs also creates any missing parent folders. Its result is not checked.
        if(!dataDir.exists()){
            dataDir.mkdirs();
        }
    }
}
