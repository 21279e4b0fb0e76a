/*
 * Runs one page of a math handwriting workbook. A 2x2 grid shows four answer cells, and a drawing
 * canvas edits the selected cell. Writing a cell saves the canvas as <page>_<n>.png in a Documents
 * subfolder, flags it in the DataCRUD database, refreshes the grid and loads the next cell. Saving
 * snapshots the whole layout as <page>.png and zips the cell images into <page>.zip. Export and
 * upload refuse to run while the save button reads "儲存*". Upload POSTs <page>.png on a worker
 * thread and records the homework in the database, and leaving the page deletes the cell images.
 */
package com.telsavia.workbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.telsavia.workbook.CustomView.MathDrawLineCanvas;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 數學手寫作業
 */
public class MathHandwritingActivity extends AppCompatActivity {
    // 設定資料夾的路徑
    File dir;
    private TextView tvWBIdPageNum;
    /**
     * Page id taken from the intent; it prefixes every per-page file name, so page P uses P_1.png
     * to P_4.png, P.png, export_P.png and P.zip, and it keys the database rows.
     */
    private String strWBIdPageNum;
    private ImageButton ibExit;
    /**
     * The save button's label doubles as the dirty flag: "儲存*" means cell images changed since the
     * last zip, and export, upload and back navigation all compare against that exact text.
     */
    private Button btnExportWrods, btnSaveWords, btnUploadPage, btnInputImage, btnEraseimage;
    /**
     * Drawing canvas for the selected cell; PutExistImageInHW and ClearCC replace its contents.
     */
    private MathDrawLineCanvas mdlc;
    /**
     * Number of answer cells per page: file suffixes run 1..wordCount while grid positions and
     * ClickIndex run 0..wordCount-1.
     */
    private final int wordCount = 4;
    private GridView gvMathsPage;
    /**
     * Zero-based grid position of the cell being written; set by grid taps and advanced by the
     * write button.
     */
    private int ClickIndex = 0;
    private ProgressDialog progress;
    /**
     * Activity reference usable inside the anonymous listeners, where a plain this would mean the
     * listener itself.
     */
    final Context context = this;
    private AdView adView; // 廣告View

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the ad SDK before the banner AdView is created at the end of onCreate.
        AudienceNetworkAds.initialize(this);
        //把title bar取消
        try {
            // getSupportActionBar returns null when the theme has no action bar, so the
            // NullPointerException is swallowed and the layout still loads.
            this.getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }
        setContentView(R.layout.activity_math_handwriting);
        // 資料夾的路徑設定手機上documents目錄下
        dir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS) + File.separator
                        + getResources().getString(R.string.dirpath));

        // getExtras() must be non-null and carry wpWBIdPageNum; every file name and database key
        // below derives from this value.
        strWBIdPageNum = getIntent().getExtras().getString("wpWBIdPageNum");
        tvWBIdPageNum = (TextView) findViewById(R.id.tvWBIdPageNum);
        tvWBIdPageNum.setText(strWBIdPageNum);

        ibExit = (ImageButton) findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);

        btnExportWrods = (Button) findViewById(R.id.btn_export_wrods);
        btnSaveWords = (Button) findViewById(R.id.btn_save_wrods);
        btnUploadPage = (Button) findViewById(R.id.btn_upload_page);
        mdlc = (MathDrawLineCanvas) findViewById(R.id.mdlc); //顯示繪圖區2
        btnInputImage = (Button) findViewById(R.id.btn_input_image);
        btnEraseimage = (Button) findViewById(R.id.btn_erase_image);

        btnExportWrods.setOnClickListener(ExportImageToFile);
        btnSaveWords.setOnClickListener(SaveWordsToZip);
        btnUploadPage.setOnClickListener(UploadPageToSever);
        btnInputImage.setOnClickListener(InputCanvasToImage); //輸入畫布到圖檔
        btnEraseimage.setOnClickListener(EraseCanvasImage); //清除畫布

        // The dialog is built once here and reused by every upload. The setup steps that follow
        // must keep their order: the folder must exist before images are read from it, and
        // PutMathImageInGridview assigns gvMathsPage, which SelectorOfGv's delayed task
        // dereferences.
        progress = new ProgressDialog(this);
        // 產生存放作業字圖檔的目錄
        CreateWorkDir();
        //將產生的存放作業字圖檔的目錄，將產生的圖片設定成filegridview的圖片
        PutMathImageInGridview();
        //用戶選取的題目選取指示
        SelectorOfGv(0);

        // The banner is added to banner_container and requested only after the page is set up;
        // onDestroy releases it.
        adView = new AdView(this,"YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // 找到廣告的容器
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.banner_container);
        // 把廣告加到容器中
        adContainer.addView(adView);
        // 請求廣告
        adView.loadAd();

    }

    @Override
    protected void onDestroy() {
        // Releases the banner created in onCreate; the null check covers a destroy that happens
        // before onCreate reached the ad setup.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With unsaved cell images the user must choose: the positive button only closes the
        // dialog so they stay and can save, while the negative button discards. Both leaving paths
        // delete only <page>_1..4.png; <page>.png and <page>.zip from an earlier save stay on
        // disk.
        if(btnSaveWords.getText().toString().equals("儲存*")){
            AlertDialog.Builder dialog_list = new AlertDialog.Builder(MathHandwritingActivity.this);
            dialog_list.setTitle("確定視窗")
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage("你還沒儲存作業內容")
                    .setPositiveButton( "去按「儲存」鈕", new DialogInterface.OnClickListener () {
                                    public void onClick ( DialogInterface dialog, int which){
                            }
                     })
                    .setNegativeButton ( "不存檔離開", new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        //刪除作業頁面的暫存檔
                                        String[] wordImgfiles = getWordFile(strWBIdPageNum);
                                        DeleteTempWordFile(wordImgfiles);
                                        //結束
                                        MathHandwritingActivity.this.finish();
                            }
                    }).show();
        }else{
            //刪除作業頁面的暫存檔
            String[] wordImgfiles = getWordFile(strWBIdPageNum);
            DeleteTempWordFile(wordImgfiles);
            //結束
            MathHandwritingActivity.this.finish();
        }
    }

    /**
     * Clears the canvas only; stored cell images, database flags and the dirty marker are left as
     * they are.
     */
    private View.OnClickListener EraseCanvasImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mdlc.ClearCC();
        }
    };
    private View.OnClickListener InputCanvasToImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //選取當前畫布的內容
            Bitmap bitmapEx = mdlc.bb;
            // ClickIndex holds the zero-based cell of the current item, so after this increment it
            // equals that item's one-based file suffix. For example, writing cell 0 saves P_1.png
            // and loads P_2.png next. Writing cell 3 saves P_4.png, wraps the selection back to
            // cell 0 and loads P_1.png.
            ClickIndex += 1;
            //當前點選作業字的id
            String sClickFileName = strWBIdPageNum + "_" + String.valueOf(ClickIndex);

            if(ClickIndex > wordCount - 1){
                ClickIndex = 0;
            }
            //下一個要書寫的作業字id
            String sNextWordNum = strWBIdPageNum + "_" + String.valueOf(ClickIndex+1);
            // SelectorOfGv only schedules the highlight 500 ms ahead, so calling it before the
            // grid is rebuilt below still colours the rebuilt cell.
            SelectorOfGv(ClickIndex);
            //設定圖檔資料庫中的作業字狀態為有內容
            SetWordImgStatus(sClickFileName);
            //儲存目前作業字的圖檔
            SaveImageInStorage(bitmapEx, sClickFileName + ".png");

            //把gridview中的四個圖檔重新設定圖片(因為有更新圖檔)
            PutMathImageInGridview();
            //下一個作業字已有圖檔就載入到作業區，否則清除作業區
            SetPageImageInHw(sNextWordNum);
            //需要儲存
            btnSaveWords.setText("儲存*");
        }
    };
    /**
     * Snapshots the whole page layout into export_<page>.png for the user; unlike saving, it
     * writes no database status and no zip.
     */
    private View.OnClickListener ExportImageToFile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(btnSaveWords.getText().toString().equals("儲存*")){
                Toast.makeText(MathHandwritingActivity.this, "還沒儲存，無法匯出!", Toast.LENGTH_LONG).show();
                return;
            }
            //匯出檔案到存放目錄中
            LinearLayout mathHandwritingLL = (LinearLayout) findViewById(R.id.linearLayout);
            // Enabling and building the drawing cache renders the layout's current pixels into the
            // bitmap that createBitmap receives.
            mathHandwritingLL.setDrawingCacheEnabled(true);
            mathHandwritingLL.buildDrawingCache();            //產生圖片
            Bitmap bitmap = Bitmap.createBitmap(mathHandwritingLL.getDrawingCache()); //透過linearlayout來建立圖片

            String strShowImgFileName = "export_"+strWBIdPageNum + ".png";
            if(!SaveImageInStorage(bitmap, strShowImgFileName)){
                Toast.makeText(MathHandwritingActivity.this, "檔案匯出失敗!", Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog myAlertDialog = new AlertDialog.Builder(MathHandwritingActivity.this).create();
            myAlertDialog.setTitle("檔案匯出路徑");
            // The path shown matches the File that SaveImageInStorage wrote: dir plus the file
            // name.
            myAlertDialog.setMessage(dir.getPath() + "/" + strShowImgFileName);
            myAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            myAlertDialog.show();
        }
    };
    private View.OnClickListener ExportWordsPageToImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //設定作業中的作業頁面註明已建立封面
            SetPageImgStatus(strWBIdPageNum);
            //匯出作業頁面的封面配圖
            ExportWorkPageToImage(strWBIdPageNum);
        }
    };
    /**
     * Save order: flag the page in the database, write the layout snapshot to <page>.png, then zip
     * the cell images. A failed snapshot stops before zipping and keeps the dirty marker, although
     * the database flag has already been updated.
     */
    private View.OnClickListener SaveWordsToZip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //設定作業中的作業頁面註明已建立封面
            SetPageImgStatus(strWBIdPageNum);
            //匯出作業頁面的封面配圖
            if(!ExportWorkPageToImage(strWBIdPageNum)){
                Toast.makeText(MathHandwritingActivity.this,"作業頁：" + strWBIdPageNum + "儲存失敗!", Toast.LENGTH_LONG).show();
                return;
            }
            //取得暫存的作業頁面圖片
            String[] wordImgfiles = getWordFile(strWBIdPageNum);
            String zipFile =dir.getPath()+"/"+strWBIdPageNum+".zip";
            try {
                // 建立壓縮檔
                CompressionToZipFile(wordImgfiles,zipFile);
                Toast.makeText(MathHandwritingActivity.this,"作業頁：" + strWBIdPageNum + "儲存成功!", Toast.LENGTH_LONG).show();
                //已儲存
                btnSaveWords.setText("儲存");
            } catch (IOException ex) {
                Toast.makeText(MathHandwritingActivity.this,"壓縮失敗：" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Unlike onBackPressed, the exit button never asks: it deletes the cell images whatever the
     * dirty marker says.
     */
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //刪除作業頁面的暫存檔
            String[] wordImgfiles = getWordFile(strWBIdPageNum);
            DeleteTempWordFile(wordImgfiles);
            //結束
            MathHandwritingActivity.this.finish();
        }
    };

    private View.OnClickListener UploadPageToSever = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Upload sends <page>.png, which only a save writes, so it is refused while changes
            // are unsaved.
            if(btnSaveWords.getText().toString().equals("儲存*")){
                Toast.makeText(MathHandwritingActivity.this, "還沒儲存，無法上傳!", Toast.LENGTH_LONG).show();
                return;
            }
            String SchoolName;
            String UserGrade;
            String UserClass;
            String UserSeatNumber;
            //接收身份Dialog文字
            final EditText userInputDialogEditText;
            LayoutInflater li = LayoutInflater.from(context);
            View getHwCodeDialogView = li.inflate(R.layout.input_hwcode_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(getHwCodeDialogView);
            //Dialog元件
            userInputDialogEditText = (EditText) getHwCodeDialogView.findViewById(R.id.etHwCodeValue);
            //記錄在設定檔中的學生資料
            SharedPreferences set = getSharedPreferences("userinfo", MODE_PRIVATE);
            // Missing preference keys become empty strings. Only the user name is required, and
            // empty school, grade, class or seat values are still sent as empty query parameters.
            final String strUserName = set.getString("UserName", "");
            SchoolName = set.getString("SchoolName", "");
            UserGrade = set.getString("UserGrade", "");
            UserClass = set.getString("UserClass", "");
            UserSeatNumber = set.getString("UserSeatNumber", "");

            if(strUserName.equals("")){
                Toast.makeText(MathHandwritingActivity.this, "你尚未設定「個人基本資料」，請到選單點選「個人基本資料按鈕」。", Toast.LENGTH_LONG).show();
                return;
            }
            // 設定Dialog 的內容
            builder.setCancelable(false)
                    .setPositiveButton("確定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    // With an empty code only a toast appears; the dialog still
                                    // closes because AlertDialog dismisses itself after a button
                                    // listener returns.
                                    final String HwCode = userInputDialogEditText.getText().toString();
                                    if( HwCode.equals("") ){
                                        Toast.makeText(MathHandwritingActivity.this,"請輸入上傳作業碼。", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    //作業頁面轉成圖片存放的位置
                                    String UpFileName = dir.getPath()+"/"+strWBIdPageNum+".png";
                                    // Every parameter goes through EncodeUrlParam so values
                                    // containing &, =, spaces or non-ASCII text cannot alter the
                                    // query. The file name travels in the query, while the file
                                    // bytes form the POST body.
                                    final String strTmp = "https://workbook-server.example/Workbook/WorkPage/saveImg?HwCode=" + EncodeUrlParam(HwCode) + "&UploadUser=" + EncodeUrlParam(strUserName) + "&UpFileName=" + EncodeUrlParam(strWBIdPageNum + ".png") +
                                             "&SchoolName=" + EncodeUrlParam(SchoolName) + "&UserGrade=" + EncodeUrlParam(UserGrade) + "&UserClass=" + EncodeUrlParam(UserClass) + "&SeatNumber=" + EncodeUrlParam(UserSeatNumber);
                                    // Same dir/<page>.png path that ExportWorkPageToImage wrote
                                    // during the last save.
                                    final File file = new File(UpFileName);
                                    progress.setMessage("請稍待，檔案上傳中......");    //設定正在等待的訊息文字
                                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //水平
                                    //顯示等待視窗
                                    progress.show();

                                    // 啟動執行緒來上傳檔案
                                    new Thread(new Runnable() { //開啟一個Thread執行緒
                                        public void run() {

                                            Looper.prepare(); //在執行緒中執行Toast必需要寫
                                            int increment = 0;
                                            try {
                                                // The progress bar is simulated: 20 steps of 5
                                                // percent, 200 ms apart, reach 100 after about 4
                                                // seconds, and only then does the upload start. It
                                                // does not track bytes sent.
                                                while (increment < 100) {
                                                    //更新進度的方法
                                                    SystemClock.sleep(200);    //暫停0.2秒
                                                    increment += 5;
                                                    progress.setProgress(increment); //更新進度
                                                }
                                                // True means HTTP 200 with body "success"; only then
                                                // is the homework stored with subject 數學 and the
                                                // current time. On false, UploadWorkPageToServer has
                                                // already shown its own toast.
                                                if(UploadWorkPageToServer (strTmp,file)){
                                                    //新增作業紀錄到資料庫中
                                                    AddOrUpdateHomework(HwCode,  strWBIdPageNum+".png", "數學", HwCreateDatetime());
                                                }
                                                //關閉等待的dialog
                                                progress.dismiss();
                                            } catch (IOException ex) {
                                                //關閉等待的dialog
                                                progress.dismiss();
                                                // IOException covers connection errors, non-200
                                                // responses and file read failures; other exception
                                                // types are not caught here.
                                                Toast.makeText(MathHandwritingActivity.this,"上傳失敗："+ ex.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                            Looper.loop();    //在執行緒中執行Toast必需要寫
                                        }
                                    }).start();
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

            // Create an Alert Dialog
            AlertDialog alertDialog = builder.create();

            // Show it
            alertDialog.show();
        }
    };

    /**
     * 將網址參數編碼，避免特殊字元改變查詢字串
     * @param value 參數值
     * @return 編碼後的參數值
     */
    private static String EncodeUrlParam(String value) {
        // null passes through unchanged; otherwise the value is form-encoded, so "a b&c" becomes
        // "a+b%26c". Every Java platform must support UTF-8, so the fallback that returns the raw
        // value is not expected to run.
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * 將目前作業頁面存成一張圖案，供作業按完儲存後存檔到圖檔資料夾中
     * @param strWorkPageId 作業的檔名(頁號)
     */
    private boolean ExportWorkPageToImage(String strWorkPageId) {
        // Same layout snapshot as the export button, but stored as <page>.png, the file that
        // upload sends. The result reports whether the PNG was written.
        LinearLayout mathHandwritingLL = (LinearLayout) findViewById(R.id.linearLayout);
        mathHandwritingLL.setDrawingCacheEnabled(true);
        mathHandwritingLL.buildDrawingCache();            //產生圖片
        Bitmap bitmap = Bitmap.createBitmap(mathHandwritingLL.getDrawingCache()); //透過linearlayout來建立圖片
        return SaveImageInStorage(bitmap, strWorkPageId + ".png");

    }

    /**
     * 產生存放作業字圖檔的目錄
     */
    private void CreateWorkDir() {
        // mkdirs also creates missing parent folders; its result is ignored, so a failure only
        // surfaces later when files cannot be written.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 將圖片以PNG格式存到作業字圖檔的目錄中，並通知媒體掃描
     * @param bitmap 要儲存的圖片
     * @param fileName 檔名
     * @return 圖片是否寫入成功
     */
    public boolean SaveImageInStorage(Bitmap bitmap, String fileName) {
        // FileOutputStream truncates an existing file, so writing a cell again replaces its image.
        // PNG is lossless, so the compressor ignores the quality value of 100.
        File file = new File(dir, fileName);
        try {
            // 建立輸出資料流
            OutputStream outStream = new FileOutputStream(file);
            // 執行壓縮動作，並輸出到資料流
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            // 強制將暫存資料寫入
            outStream.flush();
            // 關閉輸出資料流
            outStream.close();
            // The media scanner is told about the new path so gallery apps can list it. The scan
            // runs asynchronously, and this method returns without waiting for it.
            Handler handle = new Handler();
            // 通知圖庫更新
            String[] paths = new String[]{file.toString()};
            MediaScannerConnection.scanFile(
                    this, paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            handle.post(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    });
            // Returns compress's own result, which is true only if the bitmap was encoded to the
            // stream. A failure to open or write the stream is printed and yields false.
            return saved;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 將產生的存放作業字圖檔的目錄，將產生的圖片設定成filegridview的圖片
     */
    private void PutMathImageInGridview() {
        //儲存圖檔用
        final Bitmap bitmap[] = new Bitmap[wordCount];
        //讀取圖檔用
        BitmapFactory.Options options = new BitmapFactory.Options();
        //把file檔轉成bitmap
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        String wordName;
        // Cell n (1..4) fills slot n-1. A stored image is shown only when the database flag is not
        // "false" and <page>_n.png exists; otherwise the mathgrid drawable is used. This covers a
        // page reopened after exiting, which deleted the PNGs but left the flags.
        for(int i=1; i<= wordCount; i++){

            wordName = strWBIdPageNum + "_" + String.valueOf(i);
            if( !GetHasWordImgStatus(wordName).equals("false") && IsExistWordsFile(wordName)) {
                //設定作業字圖檔的路徑
                String WorkWordImgUrl = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS) + File.separator
                        + getResources().getString(R.string.dirpath) + File.separator
                        + wordName + ".png";
                // This path resolves to the same file as dir/<name>.png, the one IsExistWordsFile
                // just checked.
                bitmap[i-1] = BitmapFactory.decodeFile(WorkWordImgUrl, options);
            }
            else{
                BitmapDrawable mBM = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.mathgrid, null);
                bitmap[i-1] = mBM.getBitmap();
            }
        }

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        // 將setImgBitmap陣列裡的內容取出並放入data
        for (int i = 0; i < wordCount; i++) {

            Map<String, Object> item = new HashMap<String, Object>();
            item.put("image", bitmap[i]);
            data.add(item);

        }

        // 使用SimpleAdapter 作為filegridview的存放框架
        SimpleAdapter adapter = new SimpleAdapter(this, data,
                R.layout.maths_grid, new String[]{"image"},
                new int[]{R.id.image});

        //將圖片設定進入grid中
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            // A custom binder is needed because SimpleAdapter's default binding for an ImageView
            // takes a resource id or a string, not a Bitmap; returning false leaves other data to
            // the default binding.
            public boolean setViewValue(View view, Object data, String textRepresentation) {

                if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    iv.setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;
            }
        });
        //取得作業頁面的佈置物件
        gvMathsPage = (GridView) findViewById(R.id.maths_page_gridview);
        //產生行數
        gvMathsPage.setNumColumns(2); // 二行
        //放進去了
        gvMathsPage.setAdapter(adapter);
        //選取數學字時的動作
        gvMathsPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a cell only switches the selection: the canvas is replaced by that
                // cell's stored image or cleared, and its current strokes are not saved. Only the
                // write button stores the canvas.
                ClickIndex = position;
                //將作業頁面中的四個字加入書寫選取的
                String ChooseWordAddImg = strWBIdPageNum + "_" + String.valueOf(position+1);
                for(int i=0; i<= wordCount-1; i++){
                    // Color.alpha(100) extracts the alpha byte of 0x00000064, which is 0, so every
                    // cell background becomes fully transparent before the chosen cell is
                    // highlighted.
                    gvMathsPage.getChildAt(i).findViewById(R.id.image).setBackgroundColor(Color.alpha(100));
                }
                //選取
                SelectorOfGv(ClickIndex);
                //選取作業區中的此題字
                SetPageImageInHw(ChooseWordAddImg);
            }
        });
    }

    /**
     * 用戶選取的題目選取指示，並把所有其他題目取消選取
     * @param cellindex 選取的格子位置
     */
    private void SelectorOfGv(final int cellindex) {
        //延遲
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // Runs on the main thread 500 ms after posting, by which time the grid has laid
                // out its child views. This method colours one cell only; the grid click handler
                // resets the others.
                gvMathsPage.getChildAt(cellindex).findViewById(R.id.image).setBackgroundColor(Color.BLUE);
            }
        };
        handler.postDelayed(r, 500);
    }

    /**
     * 判斷圖檔資料庫中的此字紀錄是否存在在手機中
     */
    private String GetHasWordImgStatus(String WordName){

        DataCRUD mCRUDHelper = new DataCRUD(MathHandwritingActivity.this);
        mCRUDHelper.open();
        // The caller compares the result with "false". The method returns column 1 of the first
        // row for this cell name, and "false" is the default when the query returns no cursor.
        Cursor cursor = mCRUDHelper.getHasWordImg(WordName);
        String strHasImg = "false" ;
        if (cursor != null) {
            cursor.moveToFirst();
            strHasImg = cursor.getString(1);
        }
        cursor.close();
        mCRUDHelper.close();
        return strHasImg;
    }

    /**
     * 設定圖檔資料庫中的作業字狀態為有內容
     */
    private void SetWordImgStatus(String WordName){
        DataCRUD mCrudHelper = new DataCRUD(this);
        mCrudHelper.open();
        //---更新某些資料---
        boolean isUpdate = mCrudHelper.updateWordImgStatus(WordName);
        if(!isUpdate){
            Toast.makeText(getBaseContext(), "更新字圖資料失敗!!", Toast.LENGTH_SHORT).show();
        }
        mCrudHelper.close();
    }

    /**
     * 設定建立作業頁面中的封面資料
     */
    private void SetPageImgStatus(String WorkPageId){
        DataCRUD mCrudHelper = new DataCRUD(this);
        mCrudHelper.open();
        //---更新某些資料---
        boolean isUpdate = mCrudHelper.updatePageImgStatus(WorkPageId);
        if(!isUpdate){
            Toast.makeText(getBaseContext(), "更新作業頁的封面資料失敗!!", Toast.LENGTH_SHORT).show();
        }
        mCrudHelper.close();
    }

    /**
     * 把作業頁面的四個字圖檔壓縮成一個zip檔
     * @param files 四個字圖檔
     * @param zipFileName 壓縮成的檔名
     * @throws IOException
     */
    private static void CompressionToZipFile(String[] files, String zipFileName) throws IOException {
        // Entries are stored flat under the part of each path after the last '/', so .../P_2.png
        // becomes entry P_2.png. Each input stream closes in its own finally, and the outer
        // finally closes the zip even when a file fails. An empty array produces a zip with no
        // entries.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream( new FileOutputStream(zipFileName)));

        try {
            byte buffer[] = new byte[1024];
            // read bytes from the input stream and store them in buffer
            for (int i= 0; i < files.length; i++) {
                FileInputStream in = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(in, 1024);

                try {
                    String lastWord = files[i];
                    int pos = lastWord.lastIndexOf("/");
                    lastWord = lastWord.substring(pos+1);
                    ZipEntry entry = new ZipEntry(lastWord);
                    out.putNextEntry(entry);
                    // read data and write it to the zip file
                    int count;
                    // Copies in 1024-byte chunks; putNextEntry on the next iteration closes the
                    // current entry.
                    while ((count = origin.read(buffer, 0, 1024)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    origin.close();
                }
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * 取得作業頁面中已存在的作業字圖檔路徑
     */
    private String[] getWordFile(String strPageListId){
        String strTmp;
        int currentNum = wordCount;
        ArrayList mplFiles = new ArrayList();

        // Checks suffixes 1 to 4 in order and keeps only paths whose file exists. With P_1.png and
        // P_3.png present it returns those two paths, and it returns an empty array when none
        // exist.
        for(int i = 1; i <= currentNum ; i++){

                strTmp = dir.getPath()+"/"+strPageListId+"_"+String.valueOf(i)+".png";
                File file = new File(strTmp);
                if(file.exists()){
                    mplFiles.add(strTmp);
                }
        }

        return (String [])mplFiles.toArray(new String[mplFiles.size()]);
    }

    /**
     * 刪除作業頁面的暫存字圖檔
     */
    private void DeleteTempWordFile(String[] strMathPageLists) {
        // Missing files are skipped, and failed deletes are only printed to standard output, so
        // callers carry on regardless.
        for (int i = 0; i < strMathPageLists.length; i++) {
            File file = new File(strMathPageLists[i]);

            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("file Deleted :"
                            + strMathPageLists[i]);
                } else {
                    System.out.println("file not Deleted :"
                            + strMathPageLists[i]);
                }
            }

        }
    }

    /**
     * 是否有儲存過此筆資料
     */
    private boolean IsExistWordsFile(String strMathPageList){
        File file =null;
        // Looks at dir/<name>.png on disk only; the database status is not consulted.
        String strTmp = dir.getPath()+"/"+strMathPageList+".png";
        file = new File(strTmp);
        if(file.exists()){
            return true;
        }
        else {
            return false;
        }
    }

    //作業區顯示單數字圖片
    private void SetPageImageInHw(String strMathPageList){
        // An existing image is decoded as ARGB_8888 and handed to the canvas; otherwise the canvas
        // is cleared, so the previous cell's strokes never carry over.
        if( IsExistWordsFile(strMathPageList)){
            //設定作業圖檔的路徑
            BitmapFactory.Options options = new BitmapFactory.Options();
            //把file檔轉成bitmap
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            String WorkWordImgUrl = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS) + File.separator
                    + getResources().getString(R.string.dirpath) + File.separator
                    + strMathPageList + ".png";
            Bitmap bitmap = BitmapFactory.decodeFile(WorkWordImgUrl, options);
            mdlc.PutExistImageInHW(bitmap); //設定作業圖片到作業區
        }else{
            mdlc.ClearCC();
        }
    }

    /**
     * Sends the file as the raw POST body with no multipart framing; all other data travels in the
     * URL. Toasts are shown from the calling thread, which therefore needs a prepared Looper, as
     * the upload thread has. Returns true only for HTTP 200 with a body exactly equal to
     * "success", and a non-200 code throws IOException.
     */
    protected boolean UploadWorkPageToServer(String actionUrl, File uploadFile) throws IOException {
        HttpURLConnection conn = null;

        byte[] buffer = new byte[1024];
        //Url位置
        URL url = new URL(actionUrl);
        //建立Http連線
        conn = (HttpURLConnection) url.openConnection();
        //設置讀取與連線的逾時時間
        conn.setReadTimeout(30000);
        // Both timeouts are 30000 ms: 30 seconds to connect and 30 seconds to wait between reads.
        conn.setConnectTimeout(30000);
        //設置可輸入或輸出
        conn.setDoInput(true);
        conn.setDoOutput(true);
        //不使用快取
        conn.setUseCaches(false);
        //POST方式輸出資料
        conn.setRequestMethod("POST");
        conn.connect();  //開始連線
        //單一檔案上傳
        FileInputStream fis = new FileInputStream(uploadFile);
        try {
            OutputStream os = conn.getOutputStream();
            int count;
            while ((count = fis.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
            os.close();
        } catch (IOException e) {
            // On a write failure the connection is dropped and the exception rethrown; the finally
            // still closes the file stream.
            conn.disconnect();
            throw e;
        } finally {
            fis.close();
        }

        // getResponseCode completes the request and reads the status line before the body is
        // touched.
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new IOException("網路連線失敗");
        } else {
                InputStream inStrem = conn.getInputStream();
                String strResponText="";
                try {
                    // A failed read is only logged and leaves the text empty, which falls through
                    // to the failure toast.
                    strResponText =readData(inStrem, "UTF-8");

                } catch (Exception e) {
                    Log.d("Excepiton:", e.toString());
                }
                // Exact, case-sensitive match: "success" with a trailing newline or spaces counts
                // as a failure.
                if(strResponText.equals("success")){
                    Toast.makeText(MathHandwritingActivity.this,"作業頁"+strWBIdPageNum + "上傳成功", Toast.LENGTH_LONG).show();
                    return true;
                }else {
                    Toast.makeText(MathHandwritingActivity.this,"上傳失敗，請輸入正確的上傳代碼。", Toast.LENGTH_LONG).show();
                    return false;
                }
        }
    }

    /**
     * Buffers the whole stream in memory 1024 bytes at a time, closes the input stream, and
     * decodes the bytes with the given charset; an unknown charset name throws.
     */
    public static String readData(InputStream inSream, String charsetName) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inSream.read(buffer))!=-1 ){
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inSream.close();
        return new String(data, charsetName);
    }

    private void AddOrUpdateHomework(String strHwCode, String strHWContentPage, String strSubject, String strFinishDateTime) {
        boolean isUpdate, isInsert;
        //將作業資料寫入資料庫中
        DataCRUD mCrudHelper = new DataCRUD(this);
        mCrudHelper.open();
        // One homework row per page and code: an unseen pair is inserted with subject and time,
        // and an existing one is updated. updateHomework receives only the page name and time, not
        // the code.
        if (!HasDataInHomework(strHWContentPage, strHwCode)) {
            //---插入某些資料---
            isInsert = mCrudHelper.InsertToHomework(strHwCode, strHWContentPage, strSubject, strFinishDateTime);
            if (!isInsert) {
                Toast.makeText(this, "新增作業頁到資料庫失敗!", Toast.LENGTH_LONG).show();
            }
        } else {
            //---更新某些資料---
            isUpdate = mCrudHelper.updateHomework(strHWContentPage, strFinishDateTime);
            if (!isUpdate) {
                Toast.makeText(this, "更新作業頁到資料庫失敗!", Toast.LENGTH_LONG).show();
            }
        }
        mCrudHelper.close();
    }

    /**
     * 判斷此作業紀錄是否已經存過
     */
    private boolean HasDataInHomework(String strHomeworkPage, String strHwCode){
        boolean bReturn=false;
        DataCRUD mCRUDHelper = new DataCRUD(MathHandwritingActivity.this);
        mCRUDHelper.open();
        Cursor cursor = mCRUDHelper.getHasHomeork(strHomeworkPage, strHwCode);
        // True only when the query returns a cursor with at least one row.
        if (cursor != null && cursor.getCount() > 0) {//資料庫有資料
            bReturn = true;
            cursor.moveToFirst();
        }
        cursor.close();
        mCRUDHelper.close();
        return bReturn;
    }

    /**
     * 內容紀錄時間
     */
    private String HwCreateDatetime() {
        String strDate, strTime;
        // Together with sf2 below, builds a "yyyy-MM-dd HH:mm:ss" timestamp in 24-hour time using
        // Taiwan locale formatting.
        SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
        strDate = sf1.format(new Date());
        SimpleDateFormat sf2 = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        strTime = sf2.format(new Date());
        return strDate + " " + strTime;
    }

}
