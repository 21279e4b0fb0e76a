/*
 * Runs one workbook page of handwriting practice: a grid of 30 word cells above a drawing canvas,
 * where each cell's drawing is stored as a PNG named from the page id and the one-based cell
 * number. The input button writes the canvas to the current cell's file, marks that cell in the
 * database through DataCRUD, rebuilds the grid and loads the next cell onto the canvas. Saving
 * captures the whole page layout as pageid.png and zips every existing cell file into pageid.zip.
 * While drawings are unsaved the save button's text ends in an asterisk, and export, upload and
 * back navigation all check that text. Uploading posts the saved page PNG from a worker thread and
 * records the homework in the database on success, while leaving the page deletes the per-cell
 * PNGs.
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

import com.telsavia.workbook.CustomView.DrawLineCanvas;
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

public class HandwritingActivity extends AppCompatActivity {
    private TextView tvWBIdPageNum;
    /**
     * Page id read from the launching intent; it prefixes every cell file, the page PNG, the zip
     * and the uploaded file name.
     */
    private String strWBIdPageNum;
    private Button btnExportWrods, btnSaveWords, btnUploadPage, btnInputImage, btnEraseimage;
    /**
     * Grid size.
     */
    private final int wordCount = 30;
    /**
     * Drawing surface whose bb bitmap is saved for a cell; PutExistImageInHW loads a stored
     * drawing onto it and ClearCC blanks it.
     */
    private DrawLineCanvas dlc;
    private GridView gvWordsPage;
    /**
     * Working folder under the public Documents directory, named by the dirpath string resource;
     * all cell PNGs, page images and zips are read from and written here.
     */
    File dir;
    /**
     * Zero-based index of the selected grid cell, kept between 0 and wordCount - 1; the matching
     * file number is this value plus one.
     */
    private int ClickIndex = 0;
    /**
     * Shared by the upload dialog and the upload thread, which advances and dismisses it.
     */
    private ProgressDialog progress;
    private ImageButton ibExit;
    /**
     * Used to inflate and build the upload-code dialog inside the click listener.
     */
    final Context context = this;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad SDK is initialized before the banner AdView is created at the end of this method.
        AudienceNetworkAds.initialize( this );
        // getSupportActionBar returns null when the theme has no action bar; the catch makes
        // hiding it optional.
        try {
            this.getSupportActionBar().hide();
        } catch (NullPointerException e){}

        setContentView( R.layout.activity_handwriting );
        // The folder must be set before CreateWorkDir and PutWordImageInGridview, because both
        // build their paths from it.
        dir = new File( Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS ) + File.separator + this.getResources().getString( R.string.dirpath ) );
        // The launching intent must carry the wpWBIdPageNum extra, because every file name on this
        // page is derived from it.
        strWBIdPageNum = this.getIntent().getExtras().getString( "wpWBIdPageNum" );
        tvWBIdPageNum = (TextView) findViewById( R.id.tvWBIdPageNum );
        tvWBIdPageNum.setText( strWBIdPageNum );
        ibExit = (ImageButton) findViewById( R.id.ibExit );
        ibExit.setOnClickListener( DoMakeExitListner );
        btnExportWrods = (Button) findViewById( R.id.btn_export_wrods );
        btnSaveWords = (Button) findViewById( R.id.btn_save_wrods );
        btnUploadPage = (Button) findViewById( R.id.btn_upload_page );
        dlc = (DrawLineCanvas) findViewById( R.id.dlc );
        btnInputImage = (Button) findViewById( R.id.btn_input_image );
        btnEraseimage = (Button) findViewById( R.id.btn_erase_image );
        btnExportWrods.setOnClickListener( ExportImageToFile );
        btnSaveWords.setOnClickListener( SaveWordsToZip );
        btnUploadPage.setOnClickListener( UploadPageToSever );
        btnInputImage.setOnClickListener( InputCanvasToImage );
        btnEraseimage.setOnClickListener( EraseCanvasImage );
        progress = new ProgressDialog( this );
        // The order is needed: the folder exists first, then the grid is filled from any files
        // already in it, and then cell 0 is highlighted.
        CreateWorkDir();
        PutWordImageInGridview();
        // SelectorOfGv highlights after a delay, so the grid children created by setAdapter exist
        // before it looks them up.
        SelectorOfGv( ClickIndex );

        // Instantiate an AdView view
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // The banner is added to a container in the layout rather than placed in the layout
        // itself.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();
    }

    //***Listeners
    //清除Canvas上的鉛筆資料
    private View.OnClickListener EraseCanvasImage = new View.OnClickListener() {
        public void onClick(View v) {
            // Only the strokes on the canvas are cleared; the cell's stored file and its database
            // status stay as they were.
            dlc.ClearCC();
        }
    };
    //將Canvas上的鉛筆資料存成圖片，檔名如PageNum_Index.png
    private View.OnClickListener InputCanvasToImage = new View.OnClickListener() {
        public void onClick(View v) {
            // The canvas bitmap is captured now, but it is written only after the index and grid
            // selection have moved on.
            Bitmap canvasBmp = dlc.bb;
            // Incrementing first turns the zero-based cell into the one-based file number. For
            // example, with ClickIndex 0 the drawing is saved as PageNum_1.png and PageNum_2 is
            // loaded next; after the last cell, PageNum_1 is.
            ClickIndex += 1;
            // The name is built after the increment and before the wrap, so it is always the
            // one-based number of the cell just drawn, from 1 to 30.
            String wbPage = strWBIdPageNum + "_" + String.valueOf( ClickIndex );
            // The test uses wordCount - 1 so that only the value 30, which is reached after the
            // last cell, resets. Values 1 through 29 pass through unchanged and already point at
            // the next cell.
            if( ClickIndex > wordCount - 1 ){
                ClickIndex = 0; //當超過30個字時，ClickIndex能回轉成0
            }
            // Adding one converts the zero-based next index back to a file number, so after the
            // wrap this gives PageNum_1.
            String wbNextPage = strWBIdPageNum + "_" + String.valueOf( ClickIndex+1 );
            SelectorOfGv( ClickIndex );
            // The database status is set before the grid rebuild, because PutWordImageInGridview
            // shows a file only when its status is not "false".
            SetWordImgStatus( wbPage );
            // The file is written before PutWordImageInGridview runs, so the rebuilt grid can
            // decode the new drawing into its cell.
            SaveImageInStorage( canvasBmp, wbPage + ".png" );
            PutWordImageInGridview();
            // The next cell's saved drawing is loaded if it exists; otherwise the canvas is
            // cleared for a fresh start.
            SetPageImageInHw( wbNextPage ); //顯示下一個字的圖像於作畫板上
            // The trailing asterisk marks unsaved work; it is removed only when SaveWordsToZip
            // finishes the zip.
            btnSaveWords.setText( "儲存*" );
        }
    };
    //儲存畫面圖像成圖片，但與tempfile或圖片格式無關只是備份
    private View.OnClickListener ExportImageToFile = new View.OnClickListener() {
        public void onClick(View v) {
            // Export is refused while the asterisk is present, so the exported image matches the
            // saved cells.
            if( btnSaveWords.getText().toString().equals( "儲存*" ) ){
                Toast.makeText( HandwritingActivity.this, "還沒儲存，無法匯出!", Toast.LENGTH_LONG ).show();
                return;
            }
            LinearLayout lLCapture = (LinearLayout) findViewById( R.id.linearLayout );
            // The drawing cache renders the page layout as currently shown, and createBitmap
            // copies it into a separate bitmap for saving.
            lLCapture.setDrawingCacheEnabled( true );
            lLCapture.buildDrawingCache();
            Bitmap bmp = Bitmap.createBitmap( lLCapture.getDrawingCache() );
            // The export_ prefix keeps this copy apart from pageid.png, which is the file that
            // save writes and upload sends.
            String fileName = "export_" + strWBIdPageNum + ".png";
            if( !SaveImageInStorage( bmp, fileName ) ){
                Toast.makeText( HandwritingActivity.this, "檔案匯出失敗!", Toast.LENGTH_LONG ).show();
                return;
            }
            //建立一個對話方塊，用來顯示圖像儲存位置
            AlertDialog alertDialog = new AlertDialog.Builder( HandwritingActivity.this ).create();
            alertDialog.setTitle( "檔案匯出路徑" );
            // Shows the full path so the user can find the exported file.
            alertDialog.setMessage( dir.getPath() + "/" + fileName);
            alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL, "確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    } );
            alertDialog.show();
        }
    };
    //匯出作業頁圖像
    private View.OnClickListener ExportWordsPageToImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SetPageImgStatus( strWBIdPageNum ); //設定該頁已被作答過，僅進行封面變動
            ExportWorkPageToImage( strWBIdPageNum ); //匯出作業頁圖像成檔案存在指定的資料夾中
        }
    };
    //儲存作業頁圖像，並將該頁所有字的圖像壓縮成zip檔
    private View.OnClickListener SaveWordsToZip = new View.OnClickListener() {
        public void onClick(View v) {
            // The page status is set before the export, so it is marked even when the export then
            // fails.
            SetPageImgStatus( strWBIdPageNum ); //設定該頁已被作答過，僅進行封面變動
            // The page image is written first; if that fails, no zip is made and the asterisk
            // stays on the button.
            if( !ExportWorkPageToImage( strWBIdPageNum ) ){ //匯出作業頁圖像成檔案存在指定的資料夾中
                Toast.makeText( HandwritingActivity.this, "作業頁：" + strWBIdPageNum + "儲存失敗!", Toast.LENGTH_LONG ).show();
                return;
            }
            // Only cells whose file exists are collected, so skipped cells leave no entry in the
            // zip.
            String[] fWord = getWordFile( strWBIdPageNum );
            String saveZipPath= dir.getPath() + "/" + strWBIdPageNum + ".zip";
            try { //將作業頁中的所有字圖像儲存成zip檔
                // FileOutputStream replaces any earlier zip of the same page at this path.
                CompressionToZipFile( fWord, saveZipPath );
                Toast.makeText( HandwritingActivity.this, "作業頁：" + strWBIdPageNum + "儲存成功!", Toast.LENGTH_LONG ).show();
                // The asterisk is cleared only after the zip is written successfully.
                btnSaveWords.setText( "儲存" );
            } catch( IOException e ) {
                Toast.makeText( HandwritingActivity.this, "壓縮失敗：" + e.getMessage(), Toast.LENGTH_LONG ).show();
            }
        }
    };
    //離開作業，原則上應不會有作業檔案存留
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        public void onClick(View view) {
            // Only the per-cell pageid_N.png files are deleted; the page PNG and the zip remain in
            // the folder.
            String[] f = getWordFile( strWBIdPageNum );
            DeleteTempWordFile( f );
            finish();
        }
    };
    private View.OnClickListener UploadPageToSever = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The upload sends pageid.png, which only a save writes, so unsaved work is refused
            // here.
            if( btnSaveWords.getText().toString().equals( "儲存*" ) ){
                Toast.makeText( HandwritingActivity.this, "還沒儲存，無法上傳!", Toast.LENGTH_LONG ).show();
                return;
            }
            View promptsView = LayoutInflater.from( context ).inflate( R.layout.input_hwcode_dialog, null );
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( context );
            alertDialogBuilder.setView( promptsView );
            final EditText userInputDialogEditText = (EditText) promptsView.findViewById( R.id.etHwCodeValue );
            // The profile comes from the userinfo preferences. Only UserName has to be non-empty,
            // and the other fields may be sent as empty strings.
            SharedPreferences spu = getSharedPreferences( "userinfo", MODE_PRIVATE );
            final String strUserName = spu.getString( "UserName", "" );
            final String strSchoolName = spu.getString( "SchoolName", "" );
            final String strUserGrade = spu.getString( "UserGrade", "" );
            final String strUserClass = spu.getString( "UserClass", "" );
            final String strUserSeatNumber = spu.getString( "UserSeatNumber", "" );
            if( strUserName.equals( "" ) ){
                Toast.makeText( HandwritingActivity.this, "你尚未設定「個人基本資料」，請到選單點選「個人基本資料按鈕」。", Toast.LENGTH_LONG ).show();
                return;
            }
            alertDialogBuilder.setCancelable( false ).setPositiveButton( "確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    String HwCode = userInputDialogEditText.getText().toString();
                    // Dialog buttons close the dialog on their own, so after this toast the user
                    // must press upload again to enter a code.
                    if( HwCode.equals( "" ) ){
                        Toast.makeText( HandwritingActivity.this, "請輸入上傳作業碼。", Toast.LENGTH_LONG ).show();
                        return;
                    }
                    final File file = new File( dir.getPath() + "/" + strWBIdPageNum + ".png" );
                    // Every query value is URL-encoded; the image itself is sent as the raw
                    // request body by UploadWorkPageToServer.
                    final String serverUrl = "https://workbook.example/Workbook/WorkPage/saveImg?HwCode=" + encodeParam( HwCode ) +
                            "&UploadUser="+ encodeParam( strUserName ) +
                            "&UpFileName=" + encodeParam( strWBIdPageNum + ".png" ) +
                            "&SchoolName=" + encodeParam( strSchoolName ) +
                            "&UserGrade=" + encodeParam( strUserGrade ) +
                            "&UserClass=" + encodeParam( strUserClass ) +
                            "&SeatNumber=" + encodeParam( strUserSeatNumber );
                    final String UpFileName = strWBIdPageNum + ".png";
                    progress.setMessage( "請稍待，檔案上傳中......" );
                    progress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                    progress.show();
                    // The network call runs off the UI thread; Looper.prepare gives this thread
                    // the message queue that the Toast calls made here need.
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            int progressStatus = 0;
                            try {
                                // The bar is timed rather than tied to the transfer: 20 steps of 5
                                // with a 200 ms pause each take about 4 seconds before the upload
                                // starts.
                                while ( progressStatus < 100 ) {
                                    progressStatus += 5;
                                    SystemClock.sleep( 200 );
                                    progress.setProgress( progressStatus );
                                }
                                // The request starts only after the timed bar reaches 100.
                                boolean IsSuccess = UploadWorkPageToServer( serverUrl, file );
                                if( IsSuccess ){
                                    // The local homework record is written only when the server
                                    // replies success, and it uses a fixed lesson label and the
                                    // current time.
                                    AddOrUpdateHomework( HwCode, UpFileName, "國語", HwCreateDatetime() );
                                }
                                progress.dismiss();
                            } catch ( IOException e ) {
                                progress.dismiss();
                                Toast.makeText( HandwritingActivity.this, "上傳失敗：" + e.getMessage(), Toast.LENGTH_LONG ).show();
                            }
                            Looper.loop();
                        }
                    } ).start();
                }
            } ).setNegativeButton( "取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            } );
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    };
    //***Methods
    //建立作業檔存放路徑
    private void CreateWorkDir(){
        // mkdirs creates the parent folders as well; an existing folder is left as is.
        if( ! dir.exists() ){
            dir.mkdirs();
        }
    }
    //將指定的圖像存到指定的路徑
    public boolean SaveImageInStorage( Bitmap bmp, String fileName ) {
        // A file of the same name in the working folder is overwritten.
        final File file = new File( dir, fileName );
        try {
            OutputStream fOut = new FileOutputStream( file );
            // PNG is lossless, so the quality value 100 has no effect; the result reports whether
            // the encoding succeeded.
            boolean saved = bmp.compress( Bitmap.CompressFormat.PNG, 100, fOut );
            fOut.flush();
            fOut.close();
            Handler handlerOfCustomer = new Handler();
            // Scanning registers the new file with the media store, so other apps can see it.
            MediaScannerConnection.scanFile( this, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted( String path, Uri uri ) {
                            handlerOfCustomer.post( new Runnable() {
                                public void run() {
                                    //可以進行UI操作！！
                                }
                            } );
                        }
                    } );
            // Returns the compress result; a stream exception makes the method return false
            // instead.
            return saved;
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return false;
    }
    //在GridView中放入各字之圖像
    private void PutWordImageInGridview(){
        //取得各字圖檔，圖檔名稱為(strWBIdPageNum)_(序號).png
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps the full colour and alpha of each stored drawing.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap[] imgarray = new Bitmap[wordCount];
        // The loop runs one-based to match the file numbers and stores each bitmap at i-1.
        for( int i = 1; i <= wordCount; i++ ){
            String imageName = strWBIdPageNum + "_" + String.valueOf( i );
            // A cell shows its drawing only when the database status is not "false" and the file
            // exists. For example, once cell 7 is saved, both checks pass for PageNum_7 and its
            // image appears in the seventh slot.
            if( ! GetHasWordImgStatus( imageName ).equals( "false" ) && IsExistWordsFile( imageName ) ){
                imgarray[i-1] = BitmapFactory.decodeFile( Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS ) + File.separator + this.getResources().getString(
                        R.string.dirpath ) + File.separator + imageName + ".png", options );
            }else{
                // Every empty cell gets the same wordgrid placeholder bitmap.
                imgarray[i-1] = ((BitmapDrawable) ResourcesCompat.getDrawable( getResources(),
                        R.drawable.wordgrid, null )).getBitmap();
            }
        }
        List< Map< String, Object > > list = new ArrayList< Map< String, Object > >();
        for( int i = 0; i < wordCount; i++ ){
            Map< String, Object > map = new HashMap< String, Object >();
            map.put( "image", imgarray[i] );
            list.add( map );
        }
        // Each map's "image" value is bound to the R.id.image view in the words_grid item layout.
        SimpleAdapter adapter = new SimpleAdapter( this, list, R.layout.words_grid, new String[]{ "image" },
                new int[]{ R.id.image} );
        adapter.setViewBinder( new SimpleAdapter.ViewBinder() {
            // 重載setViewValue方法，用來修正上面沒有指定資料型態而發生錯誤
            public boolean setViewValue( View view, Object data, String textRepresentation ) {
                // On its own, SimpleAdapter fills an ImageView only from a resource id or a
                // string, so Bitmap values are set here. Returning false leaves any other pair to
                // the default binding.
                if( (view instanceof ImageView) & (data instanceof Bitmap) ) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap( bm );
                    return true;
                }
                return false;
            }
        } );
        // The grid's adapter and click listener are replaced on every call, which happens after
        // each cell is saved.
        gvWordsPage = (GridView) findViewById( R.id.words_page_gridview );
        // Five columns lay the 30 cells out as 6 rows.
        gvWordsPage.setNumColumns( 5 ); //自行調整欄數
        gvWordsPage.setAdapter( adapter ); //放入Adapter內容
        gvWordsPage.setOnItemClickListener( new AdapterView.OnItemClickListener() { //指定項目點選後要產生的事件
            public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
                //先取得點選到的圖像，然後於作畫板上顯示該字的圖像
                ClickIndex = position;
                for( int i = 0; i <= wordCount - 1; i++ ){
                    // Color.alpha(100) evaluates to 0, so every cell background is set to
                    // transparent before the chosen cell turns blue.
                    gvWordsPage.getChildAt( i ).findViewById( R.id.image ) .setBackgroundColor( Color.alpha( 100 ) );
                }
                SelectorOfGv( ClickIndex );
                // Adds one to get the file number; for example, tapping position 4 loads
                // PageNum_5.
                SetPageImageInHw( strWBIdPageNum + "_" + String.valueOf( position + 1 ) );
            }
        } );
    }
    //延遲標示目前選取的格子
    private void SelectorOfGv( int cellindex ){
        // The Handler is created on the UI thread, so the runnable runs there.
        Handler handler2 = new Handler();
        // The 500 ms delay gives the grid time to lay out its children after setAdapter;
        // getChildAt looks up child views by this index.
        handler2.postDelayed( new Runnable() {
            @Override
            public void run() {
                gvWordsPage.getChildAt( cellindex ).findViewById( R.id.image ).setBackgroundColor(Color.BLUE);
            }
        }, 500 );
    }
    //取得該圖檔是否在資料庫中已經存在
    private String GetHasWordImgStatus( String imageName ){
        // Each database helper opens and closes its own DataCRUD for a single query.
        DataCRUD datacrud = new DataCRUD( this );
        datacrud.open();
        Cursor wordimg = datacrud.getHasWordImg( imageName ); //準備好作業檔名的資料集
        // The default "false" is returned when no cursor comes back, which leaves the grid showing
        // the placeholder.
        String imgstatus = "false";
        if( !(wordimg == null) ) {
            wordimg.moveToFirst();
            // Column 1 of the first row holds the status string compared in
            // PutWordImageInGridview.
            imgstatus = wordimg.getString(1);
        }
        wordimg.close();
        datacrud.close();
        return imgstatus;
    }
    //設定圖檔狀態
    private void SetWordImgStatus( String imageName ){
        // A failed update only shows a toast; the caller still goes on to save the file.
        DataCRUD datacrud = new DataCRUD( this );
        datacrud.open();
        if( !(datacrud.updateWordImgStatus( imageName ) ) ) {
            Toast.makeText( getBaseContext(), "更新字圖資料失敗!!", Toast.LENGTH_SHORT ).show();
        }
        datacrud.close();
    }
    //設定作業頁狀態
    private void SetPageImgStatus( String imageName ){
        // Same pattern as SetWordImgStatus, but for the page row used as the cover status.
        DataCRUD datacrud = new DataCRUD( this );
        datacrud.open();
        if( !(datacrud.updatePageImgStatus( imageName ) ) ) {
            Toast.makeText( getBaseContext(), "更新作業頁的封面資料失敗!!", Toast.LENGTH_SHORT ).show();
        }
        datacrud.close();
    }
    //具壓縮功能的儲存副程式
    private static void CompressionToZipFile( String[] files, String zipFile ) throws IOException {
        // Buffering sits under the zip stream, so compressed output is written to the file in
        // blocks.
        ZipOutputStream fZip = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( zipFile ) ) );
        try { //try內有可能產生例外狀況的敘述，例外狀況會立即使程式跳到catch區塊
            byte[] buffer = new byte[ 1024 ];
            for( int i = 0; i < files.length; i++ ) {
                FileInputStream fIn = new FileInputStream( files[ i ] );
                BufferedInputStream bIn = new BufferedInputStream( fIn, 1024 );
                try {
                    // Only the part after the last "/" is used, so the zip is flat; for example, a
                    // file at …/P3_7.png becomes the entry P3_7.png.
                    ZipEntry zEntry = new ZipEntry( files[ i ].substring( files[ i ].lastIndexOf( "/" ) + 1 ) );
                    fZip.putNextEntry( zEntry );
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at the end of the file.
                    while( ( len = bIn.read( buffer, 0, 1024 ) ) != -1 ) {
                        fZip.write( buffer, 0, len ); // 寫入壓縮檔中
                    }
                } finally { //例外狀況發生時，需要進到finally區塊內的敘述快完成
                    // Each input file is closed even when writing its entry fails.
                    bIn.close(); //設計為，要將輸入資料流關閉，資料流物件應該stack方式，先用的後關閉
                }
            }
        } finally {
            // Closing the zip stream writes the zip's closing directory, so the archive is
            // complete only after this call.
            fZip.close();//要特別注意關閉的順序，否則有可能造成資料流相互牽制，而無法關閉而產生例外狀況。
        }
    }
    //準備要儲存為zip檔之作業頁資料夾內之所有字檔資料
    private String[] getWordFile( String pageNum ){
        ArrayList< String > listWords = new ArrayList< String >();
        // Checks pageNum_1 through pageNum_30 in order and keeps only those that exist; for
        // example, if only cells 2 and 5 were drawn, it returns 2 paths.
        for( int i = 1; i <= wordCount; i++ ) {
            String imageName = dir.getPath() + "/" + pageNum + "_" + String.valueOf( i ) + ".png";
            File file = new File( imageName );
            if( file.exists() ){
                listWords.add( imageName );
            }
        }
        return listWords.toArray( new String[ listWords.size() ] ); //轉型成String [] list
    }
    //刪除作業暫存檔
    private void DeleteTempWordFile( String[] fileList ){
        // Missing files are skipped, and a failed delete is only logged, so exiting never stops on
        // a file error.
        for( int i = 0; i < fileList.length; i++ ){
            File f = new File( fileList[ i ] ); //將檔名帶入
            if( f.exists() ) { //若檔案存在
                if( f.delete() ){ //執行檔案刪除作業
                    Log.d( "file Deleted :", fileList[ i ] );
                }else{
                    Log.d( "file not Deleted :", fileList[ i ] );
                }
            }
        }
    }
    //判斷該字檔是否存在
    private boolean IsExistWordsFile( String imageName ){
        boolean IsExist = false;
        // The path has the same shape as in getWordFile and SaveImageInStorage: folder, name, then
        // .png.
        String imgFileName = dir.getPath() + "/" + imageName +  ".png";
        File file = new File( imgFileName );
        if( file.exists() ){
            IsExist = true;
        }
        return IsExist;
    }
    //顯示圖像於作畫板上
    private void SetPageImageInHw( String imageName ){
        // When no file exists the canvas is cleared, so strokes from the previous cell do not
        // carry over.
        if( IsExistWordsFile( imageName ) ){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // This is the same path as dir, rebuilt from the Documents directory and the dirpath
            // resource.
            Bitmap bmp = BitmapFactory.decodeFile( Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS ) + File.separator + this.getResources().getString(
                    R.string.dirpath ) + File.separator + imageName + ".png", options );
            dlc.PutExistImageInHW( bmp );
        }else{
            dlc.ClearCC();
        }
    }

    @Override
    protected void onDestroy() {
        //先關閉廣告器，再關閉整個 Activity
        if ( adView != null ) {
            adView.destroy();
        }
        super.onDestroy();
    }
    //自定義返回鍵.
    @Override
    public void onBackPressed() {
        //儲存鈕上是否有「*」來判斷是否尚未儲存
        if (btnSaveWords.getText().toString().equals( "儲存*" )) {
            new AlertDialog.Builder( this ).setTitle( "確定視窗" ).setIcon( R.mipmap.ic_launcher )
                    .setMessage( "你還沒儲存作業內容" )
                    .setPositiveButton( "去按「儲存」鈕",
                            new DialogInterface.OnClickListener() {
                                // An empty handler just closes the dialog and leaves the user on
                                // the page to save.
                                public void onClick( DialogInterface dialog, int which ) {
                                }
                            } )
                    .setNegativeButton( "不存檔離開",
                            new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                    //離開且不儲存時，需先將所有的暫存檔刪除
                                    String[] f = getWordFile( strWBIdPageNum );
                                    DeleteTempWordFile( f );
                                    finish();
                                }
                            } )
                    .show();
        } else {
            // With nothing unsaved, the cell files are deleted at once; the saved page PNG and zip
            // stay.
            String[] f = getWordFile( strWBIdPageNum );
            DeleteTempWordFile( f );
            finish();
        }
    }
    //將目前的整個作業頁匯出成圖像檔
    private boolean ExportWorkPageToImage( String pageNum ){
        // Uses the same capture as ExportImageToFile, but saves it as pageid.png, the name that
        // upload looks for.
        LinearLayout  lLCapture = (LinearLayout) findViewById( R.id.linearLayout );
        lLCapture.setDrawingCacheEnabled( true );
        lLCapture.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap( lLCapture.getDrawingCache() );
        return SaveImageInStorage( bmp, pageNum + ".png" );
    }
    //將作業頁圖像上傳至伺服器
    protected boolean UploadWorkPageToServer( String serverUrl, File file ) throws IOException {
        byte[] buffer = new byte[ 1024 ];
        // Connect and read timeouts are both 30 seconds.
        HttpURLConnection con = (HttpURLConnection) new URL( serverUrl ).openConnection();
        con.setReadTimeout( 30000 );
        con.setConnectTimeout( 30000 );
        con.setDoInput( true );
        con.setDoOutput( true );
        con.setUseCaches( false ); //注意，這項要false
        con.setRequestMethod( "POST" );
        // The connection opens before the body is streamed through getOutputStream.
        con.connect();
        InputStream input = new FileInputStream( file );
        try {
            OutputStream output = con.getOutputStream();
            int len;
            // The request body is the raw PNG bytes copied 1 KB at a time.
            while( ( len = input.read( buffer ) ) != -1 ) {
                output.write( buffer, 0, len );
            }
            output.flush();
            output.close();
        } catch( IOException e ) {
            con.disconnect();
            throw e;
        } finally {
            input.close();
        }

        // Any status other than 200 becomes an IOException, which the upload thread reports.
        if( con.getResponseCode() != 200 ){
            con.disconnect();
            throw new IOException( "網路連線失敗" );
        }
        InputStream in = con.getInputStream();
        String strHttpResponse = "";
        try {
            // A read failure is only logged; the empty string then counts as a failed upload
            // below.
            strHttpResponse = readData( in, "UTF-8" );
        } catch( Exception e ) {
            Log.d( "Excepiton:", e.toString() );
        }
        // Only the exact body "success" counts as accepted; any other reply returns false, and the
        // toast asks for a correct code.
        if( strHttpResponse.equals( "success" ) ){
            Toast.makeText( this, "作業頁" + strWBIdPageNum + "上傳成功", Toast.LENGTH_LONG ).show();
            return true;
        }else{
            Toast.makeText( this, "上傳失敗，請輸入正確的上傳代碼。", Toast.LENGTH_LONG ).show();
            return false;
        }
    }
    //讀取HttpRequest的回復內容
    public static String readData( InputStream inSream, String charsetName ) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[ 1024 ];
        int len = -1;
        // All bytes are read before decoding, so a multi-byte character split across 1 KB chunks
        // still decodes correctly; both streams are closed here.
        while( (len = inSream.read( buffer ) ) != -1){
            outStream.write( buffer, 0, len );
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inSream.close();
        return new String( data, charsetName );
    }
    //將網址參數進行URL編碼
    private static String encodeParam( String value ){
        try {
            // String.valueOf turns null into the text "null"; URLEncoder then escapes reserved
            // characters and turns spaces into "+".
            return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            // If UTF-8 is unavailable, the value is sent unencoded.
            return String.valueOf( value );
        }
    }
    //新增或更新資料庫中的作業紀錄
    private void AddOrUpdateHomework( String hwCode, String pageName, String lesson, String datetime ){
        DataCRUD datacrud = new DataCRUD( this );
        datacrud.open();
        // A record is identified by page name and homework code; when one exists, only its
        // datetime is updated.
        if( !(HasDataInHomework( pageName, hwCode ) )){
            if( !( datacrud.InsertToHomework( hwCode, pageName,  lesson, datetime ) ) ) {
                Toast.makeText( this, "新增作業頁到資料庫失敗!", Toast.LENGTH_LONG ).show();
            }
        }else{
            if( !( datacrud.updateHomework( pageName, datetime ) ) ) {
                Toast.makeText( this, "更新作業頁到資料庫失敗!", Toast.LENGTH_LONG ).show();
            }
        }
        datacrud.close();
    }
    private boolean HasDataInHomework( String pageCode, String HwCode ){
        DataCRUD datacrud = new DataCRUD( this );
        boolean IsExistHw = false;
        datacrud.open();
        Cursor hasHw = datacrud.getHasHomeork( pageCode, HwCode ); //準備好作業檔名的資料集
        // The homework exists only when the cursor is non-null and has at least one row.
        if( hasHw != null && ( hasHw.getCount() > 0 ) ){
            hasHw.moveToFirst();
            IsExistHw = true;
        }
        hasHw.close();
        datacrud.close();
        return IsExistHw;
    }
    private String HwCreateDatetime(){
        //取得目前的日期時間
        SimpleDateFormat sdfDate = new SimpleDateFormat( "yyyy-MM-dd", Locale.TAIWAN );
        Date now = new Date();
        String strDate = sdfDate.format( now );
        SimpleDateFormat sdfTime = new SimpleDateFormat( "HH:mm:ss", Locale.TAIWAN );
        String strTime = sdfTime.format( now );
        return  strDate + " " + strTime;
    }
}
