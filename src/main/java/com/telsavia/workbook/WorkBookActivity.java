/*
 * Shows the workbooks of one subject as a three-column grid of cover cells and lets the user add,
 * rename, delete, step through and open them. The subject arrives as an intent extra in onCreate
 * and filters every workbook query, and each grid rebuild reads IDs and titles from DataCRUD and
 * binds them through a SimpleAdapter. Selection is shared state: gvIndex holds the chosen
 * position, and SelectorOfGv, after a one-second delay, highlights that cell and copies its ID and
 * title into WBInfo, which the rename and delete handlers read. Adding a workbook inserts the book
 * row and then twenty page rows keyed by a timestamp ID. Deleting removes each page's png and zip
 * files from a Documents subfolder, then the word, page and book rows, and tapping a cell opens
 * WorkPageActivity for that book.
 */
package com.telsavia.workbook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the grid, its buttons and the selection state; click listeners and the delayed selection
 * all run on the main thread, so the fields are shared between them without extra coordination.
 */
public class WorkBookActivity extends AppCompatActivity {

    private GridView gvWorkbooks;
    private ImageButton ibAddBook, ibNextItem, ibPreviousItem, ibModifyWB, ibDeleteWB, ibExit;
    /**
     * Number of page rows AddWorkPageData creates for each new workbook, numbered 1 through 20.
     */
    private final int WorkPageCount = 20;
    /**
     * gWBId and gCreateDate are set by AddWorkbookData and then read by AddWorkPageData, so those
     * two must run in that order; strSubject is fixed in onCreate and filters every query.
     */
    private String gWBId, gCreateDate, strSubject;

    // 宣告一個 Context context
    final Context context = this;
    private final String TAG = "WorkBookActivity";
    /**
     * Adapter position of the current selection; the next and previous buttons keep it between 0
     * and count minus one, and a tap sets it directly.
     */
    private int gvIndex = 0;
    private AdView adView;
    /**
     * Cell last highlighted by a tap, set back to white on the next tap.
     */
    View previousSelectedItem;

    /**
     * ID and title of the cell SelectorOfGv last highlighted, at indexes 0 and 1; both stay null
     * until the first delayed selection finds a laid-out cell. The modify and delete listeners
     * keep aliases to this same array.
     */
    String[] WBInfo= new String[2];
   /**
    * Workbook folder under the public Documents directory, named by the dirpath string resource;
    * the delete handler looks for page png and zip files here.
    */
   File dir;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the ad SDK before the banner below is created and loaded.
        AudienceNetworkAds.initialize(this);
        setContentView(R.layout.activity_work_book);
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + getResources().getString(R.string.dirpath));
        Bundle iBB = getIntent().getExtras();
        // Requires a sendSubject extra: getExtras returns null when the intent carries none, and a
        // null subject makes the equals checks in PutWorkBookCoverInGridview throw.
        strSubject = iBB.getString("sendSubject");


        // prepares the ImageButtons.
        ibAddBook = (ImageButton) findViewById(R.id.ibAddBook);
        ibAddBook.setOnClickListener(AddWorkbookListener);

        ibNextItem = (ImageButton) findViewById(R.id.ibNextItem);
        ibNextItem.setOnClickListener(NextWorkbookListener);

        ibPreviousItem = (ImageButton) findViewById(R.id.ibPreviousItem);
        ibPreviousItem.setOnClickListener(PreviousWorkbookListener);

        ibModifyWB = (ImageButton) findViewById(R.id.ibModifyWB);
        ibModifyWB.setOnClickListener(ModifyWorkbookListener);

        ibDeleteWB = (ImageButton) findViewById(R.id.ibDeleteWB);
        ibDeleteWB.setOnClickListener(DeleteWorkbookListener);

        ibExit = (ImageButton) findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);

        PutWorkBookCoverInGridview();
        // Queues the delayed highlight of position 0, so WBInfo is filled once the grid has laid
        // out its cells.
        SelectorOfGv(gvIndex);

        // Both checks only start a permission request and return at once; onCreate ignores their
        // results and continues.
        isReadStoragePermissionGranted();
        isWriteStoragePermissionGranted();
        // Creates the folder in which the delete handler later looks for page files.
        CreateWorkDir();
        // Banner view added to banner_container below and released in onDestroy.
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
        // Releases the banner before the activity's own teardown runs.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

    }

    /**
     * Rebuilds the grid from the database and is called again after each add, rename or delete,
     * replacing both the adapter and the item click listener. IDs and titles come from two
     * separate queries and are paired by index, so both must return rows in the same order; the
     * loop runs over the title count.
     */
    private void PutWorkBookCoverInGridview(){
        final String[] textWBId;
        String[] imgText;
        List<Map<String, Object>> Mylist;
        SimpleAdapter adapter;
        // Stays 0 when the subject matches neither of the two strings checked below.
        int coverImg = 0;
        //步驟一：載入圖片，這裡是從drawable資料夾中載入
        //步驟二：載入自訂的workbooks_grid佈局文件，確保有ImageView和TextView組件(id)設定好。
        if(strSubject.equals("國語")){
            coverImg=R.drawable.chinesecoverlow;
        }
        if(strSubject.equals("數學")){
            coverImg=R.drawable.mathcoverlow;
        }

        textWBId = getAllWorkbookID();
        imgText = getAllWorkbookTitle();
        Mylist = new ArrayList<Map<String, Object>>();
        //步驟三：將資料來源放入map中...
        //map是用來讓adapter去使用用的，把資料映射到介面上的控件。
        for (int i = 0; i < imgText.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Every cell gets the same cover image; only the ID and title differ between cells.
            map.put("image", coverImg);
            map.put("wbid",textWBId[i]);
            map.put("text", imgText[i]);
            Mylist.add(map);
        }
        // 步驟四：建立SimpleAdapter物件，並把資料來源map的內容放在workbooks_grid版面中。
        adapter = new SimpleAdapter(this, Mylist, R.layout.workbooks_grid,
                new String[] { "image", "wbid","text" }, new int[] { R.id.image, R.id.tvWBId,R.id.text });
        // The adapter maps the keys image, wbid and text, in that order, to the image, tvWBId and
        // text views of workbooks_grid; SelectorOfGv later reads the ID and title back from tvWBId
        // and text.
        gvWorkbooks = (GridView) findViewById(R.id.gvWorkbooks);
        // Position p sits in row p / 3, so with 7 books the third row holds only position 6.
        gvWorkbooks.setNumColumns(3);
        gvWorkbooks.setAdapter(adapter);
        // 步驟五：設定監聽事件
        gvWorkbooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap also moves the shared selection, so the modify and delete buttons act on
                // the tapped book once the delayed SelectorOfGv has run.
                gvIndex = position;
                SelectorOfGv(position);

                //Change original background to original color
                if(previousSelectedItem != null) {
                    // Only the one previously tapped cell is reset here; SelectorOfGv clears all
                    // visible cells when it runs.
                    previousSelectedItem.setBackgroundColor(Color.WHITE);
                }

                previousSelectedItem = view;

                //Change background to gray
                view.setBackgroundColor(Color.LTGRAY);
                // Opens the page screen for the tapped book, passing its ID, title and the
                // subject; textWBId and imgText are the arrays captured when this listener was
                // built, so they match the current adapter.
                Intent intent = new Intent();
                intent.setClass(WorkBookActivity.this, WorkPageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sendWBId", textWBId[position]);
                bundle.putString("sendWBTitle", imgText[position]);
                bundle.putString("sendSubject", strSubject);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        this.registerForContextMenu(gvWorkbooks);
    }

    /**
     * Returns the workbook IDs of the current subject from column 1 of the getAllWorkBooks cursor,
     * in cursor order, using its own DataCRUD connection that it opens and closes.
     */
    private String[] getAllWorkbookID(){
        ArrayList<String> alWorkbookID = new ArrayList<String>();
        DataCRUD dbcon = new DataCRUD(this);
        dbcon.open();

        //取出資料
        Cursor c=dbcon.getAllWorkBooks(strSubject);

        // A null cursor is skipped, and moveToFirst is false on zero rows, so either case returns
        // an empty array.
        if(c !=null){
            //讓cursor指在第一筆資料
            if(c.moveToFirst()){
                do{
                    //資料內容放置到arrayList
                    alWorkbookID.add(c.getString(1));
                }while(c.moveToNext());   //當還有資料,繼續執行填充到ArrayList
            }
            c.close();
        }
        dbcon.close();
        String[] WorkbookIDs = alWorkbookID.toArray(new String[alWorkbookID.size()] );
        return WorkbookIDs;
    }

    /**
     * Runs the same query as getAllWorkbookID but reads column 2, the title; the two arrays line
     * up only because both read the same query in the same order.
     */
    private String[] getAllWorkbookTitle(){
        ArrayList<String> alWorkbookTitle = new ArrayList<String>();
        DataCRUD dbcon = new DataCRUD(this);
        dbcon.open();

        //取出資料
        Cursor c=dbcon.getAllWorkBooks(strSubject);

        if(c !=null){
            //讓cursor指在第一筆資料
            if(c.moveToFirst()){
                do{
                    //資料內容放置到arrayList
                    alWorkbookTitle.add(c.getString(2));
                }while(c.moveToNext());   //當還有資料,繼續執行填充到ArrayList
            }
            c.close();
        }
        dbcon.close();
        String[] WorkbookTitles = alWorkbookTitle.toArray(new String[alWorkbookTitle.size()] );
        return WorkbookTitles;
    }

    /**
     * Only opens the title dialog; the insert happens in that dialog's OK handler.
     */
    private View.OnClickListener AddWorkbookListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            InputWorkbookTitleDialog();
        }
    };
    /**
     * Closes this screen and returns to the previous activity on the back stack.
     */
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener NextWorkbookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at the last position: with 5 books gvIndex stops at 4, and with no books count
            // minus one is -1, so it stays 0.
            if (gvIndex < gvWorkbooks.getCount()-1 ) {
                gvIndex++;
            }
            // Called even when the index did not move, so WBInfo is refreshed from the grid.
            SelectorOfGv(gvIndex);
        }
    };

    private View.OnClickListener PreviousWorkbookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at position 0.
            if (gvIndex >0) {
                gvIndex--;
            }
            SelectorOfGv(gvIndex);
        }
    };

    private View.OnClickListener ModifyWorkbookListener = new View.OnClickListener() {
        // Alias of the outer array, taken when the listener is built; the outer field is never
        // reassigned in this class, so this alias sees each write SelectorOfGv makes.
        String[] WBInfo = WorkBookActivity.this.WBInfo;

        @Override
        public void onClick(View v) {
            // Null means no cell has been selected yet; an empty ID is treated the same way.
            if (WBInfo[0] == null || WBInfo[0].equals("")) {
                Toast toast = Toast.makeText(getBaseContext(), "沒有選取作業簿，無法進行修改!", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // Passes the ID and the current title, which the dialog shows for editing.
                UpdateWorkbookTitleDialog(WBInfo[0],WBInfo[1]);
            }
        }
    };

    private View.OnClickListener DeleteWorkbookListener = new View.OnClickListener() {
        // The same shared array as WBInfo, under another name.
        String[] getWBInfo = WorkBookActivity.this.WBInfo;

        @Override
        public void onClick(View v) {
            if (getWBInfo[0] == null || getWBInfo[0].equals("")) {
                Toast toast = Toast.makeText(getBaseContext(), "沒有選取作業簿，無法進行修改!", Toast.LENGTH_LONG);
                toast.show();
            } else {

                new AlertDialog.Builder(WorkBookActivity.this)
                        .setTitle("確定刪除作業簿")
                        .setIcon(android.R.drawable.ic_delete)
                        .setMessage("確定刪除作業簿「"+getWBInfo[1]+"」?")
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                              // Runs the deletes in a set order: the page png and zip files come
                              // first, because getWPFileName reads their names from the page rows
                              // that DeleteWP then removes. The word info, page and book rows
                              // follow. Each helper opens its own connection and reports its own
                              // failure with a toast.
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  //刪除PNG檔案

                                  DeleteWPPngFile(getWPFileName(getWBInfo[0]));
                                  //刪除zip檔案
                                  DeleteWPZipFile(getWPFileName(getWBInfo[0]));
                                  //刪除WordInfo
                                  DeleteWI(getWBInfo[0]);
                                  //刪除WorkPage
                                  DeleteWP(getWBInfo[0]);
                                  //刪除WorkBook
                                  DeleteWB(getWBInfo[0]);
                                  // Rebuilds the grid without the deleted book; the next check
                                  // selects position 0 only if any book is left.
                                  PutWorkBookCoverInGridview();
                                  // With no books left nothing is selected, and the null written
                                  // below makes the modify and delete buttons show their toast
                                  // instead of acting on the deleted ID.
                                  if(gvWorkbooks.getCount()>0) {
                                      SelectorOfGv(0);
                                  }
                                  // The toast is built before the ID is cleared below, so it shows
                                  // the deleted book's ID.
                                  Toast toast = Toast.makeText(WorkBookActivity.this, "作業簿「"+ getWBInfo[0]+"」，刪除成功!",Toast.LENGTH_LONG);
                                  toast.show();
                                  // The deleted book is no longer selected; SelectorOfGv(0) selects the first one left.
                                  getWBInfo[0] = null;
                              }
                          }
                        )
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  // Re-runs the delayed selection for the current position,
                                  // leaving WBInfo on the same book.
                                  SelectorOfGv(gvIndex);
                              }
                          }
                        )
                        .show();
            }

        }
    };

    /**
     * Asks for a new title in a dialog that back or outside taps cannot dismiss. An empty title
     * only shows a toast and the dialog closes, so nothing is written.
     */
    private void InputWorkbookTitleDialog(){
        //回傳InflaterService取得的LayoutInflater
        LayoutInflater inflater = LayoutInflater.from(context);
        //取得自定義對話盒layout
        final View addNameView = inflater.inflate(R.layout.add_workbook_input_box, null);
        //建立警告對話盒
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(context);
        //為警告對話盒設定自定義對話盒畫面
        alertDialogBuilder.setView(addNameView);
        //取得對話盒中的TextView和EditText
        TextView dialogTitle = (TextView)addNameView.findViewById(R.id.dialogTitle);
        final EditText edUserInputData = (EditText)addNameView.findViewById(R.id.userInputDialog);
        //設定確定鈕
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // TextUtils.isEmpty is true only for a zero-length string, so a
                                // title made only of spaces passes and is stored.
                                if(TextUtils.isEmpty(edUserInputData.getText().toString())){
                                    Toast toast= Toast.makeText(getBaseContext(), "作業簿的標題不能是空白，請輸入。", Toast.LENGTH_LONG);
                                    toast.show();
                                }else{
                                    // The book row must be inserted first because that call sets
                                    // gWBId and gCreateDate, which AddWorkPageData reads to create
                                    // the book's 20 pages.
                                    AddWorkbookData(edUserInputData.getText().toString());
                                    AddWorkPageData();
                                    PutWorkBookCoverInGridview();
                                    // Highlights the first cell after the rebuild.
                                    SelectorOfGv(0);
                                }
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                //消除對話盒
                                dialog.cancel();
                            }
                        });
        //建立警告對話盒
        AlertDialog alertDialog = alertDialogBuilder.create();
        //顯示
        alertDialog.show();
    }

    /**
     * Stamps a new ID and creation time into the shared fields, then inserts one book row for the
     * current subject and reports the result with a toast. The fields are set even when the insert
     * fails.
     */
    private void AddWorkbookData( String workbookTitle) {
        gWBId = GenerateWBIdByDatetime();
        gCreateDate = WBCreateDatetime();
        DataCRUD DataCRUD = new DataCRUD(this);
        DataCRUD.open();
        //新增一筆資料
        if (DataCRUD.InsertToWorkBook(gWBId, workbookTitle, gCreateDate, strSubject)) {

            Toast testtoast = Toast.makeText(this, "作業簿標題：" + workbookTitle + "新增成功。", Toast.LENGTH_LONG);
            testtoast.show();

        } else {
            Toast testtoast = Toast.makeText(this, "作業簿標題：" + workbookTitle + "新增失敗。", Toast.LENGTH_LONG);
            testtoast.show();
        }
        DataCRUD.close();
    }
    /**
     * Builds the book ID from the local time as yyyyMMdd followed by HHmmss, 14 digits in all; a
     * book added at 09:05:03 gets an ID ending in 090503. Two books added within the same second
     * get the same ID.
     */
    private String GenerateWBIdByDatetime(){
        SimpleDateFormat curDateformat = new SimpleDateFormat("yyyyMMdd",Locale.TAIWAN);
        Date curDate = new Date(System.currentTimeMillis()) ;
        String str0  = curDateformat.format(curDate);
        SimpleDateFormat curDateformat1 = new SimpleDateFormat("HHmmss",Locale.TAIWAN);
        Date curDate1 = new Date(System.currentTimeMillis()) ;
        String str1 = curDateformat1.format(curDate1);

        return str0 +str1;
    }
    /**
     * Formats the clock for display as yyyy-MM-dd HH:mm:ss, 19 characters with a space between the
     * date and the time.
     */
    private String WBCreateDatetime(){
        SimpleDateFormat curDateformat = new SimpleDateFormat("yyyy-MM-dd",Locale.TAIWAN);
        Date curDate = new Date(System.currentTimeMillis()) ;
        String str0  = curDateformat.format(curDate);
        SimpleDateFormat curDateformat1 = new SimpleDateFormat("HH:mm:ss",Locale.TAIWAN);
        Date curDate1 = new Date(System.currentTimeMillis()) ;
        String str1 = curDateformat1.format(curDate1);
        return str0 +" "+str1;
    }
    /**
     * Inserts pages 1 to 20 for the book in gWBId, each with page GUID gWBId_n, so for ID X the
     * pages get X_1 through X_20. Each failed insert shows its own toast, so a total failure shows
     * 20.
     */
    private void AddWorkPageData(){

        DataCRUD DataCRUD=new DataCRUD(this);
        DataCRUD.open();
        for (int intWorkPage=1;intWorkPage<=WorkPageCount;intWorkPage++) {
            String wpPageNo = String.valueOf(intWorkPage);
            String WpPageGUID = gWBId + "_" + String.valueOf(intWorkPage);
            //新增一筆資料
            if (!DataCRUD.InsertToWorkPage(gWBId, wpPageNo, WpPageGUID, gCreateDate)) {
                Toast testtoast = Toast.makeText(this, "作業簿標題：新增失敗。", Toast.LENGTH_LONG);
                testtoast.show();
            }
        }
        DataCRUD.close();
    }

    /**
     * On API 23 and above, checks READ_EXTERNAL_STORAGE and, if it is missing, starts the runtime
     * request with code 3 and returns false without waiting for the answer. Below 23 the grant
     * comes at install time, so it returns true.
     */
    public boolean isReadStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted1");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked1");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted1");
            return true;
        }
    }

    /**
     * Same check as isReadStoragePermissionGranted for WRITE_EXTERNAL_STORAGE, with request code
     * 2.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted2");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked2");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted2");
            return true;
        }
    }

    /**
     * mkdirs also creates any missing parent folders; an existing folder is left as it is.
     */
    private void CreateWorkDir() {

        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    /**
     * Shows the book ID and an editable title prefilled with the current one. The update uses the
     * ID read back from the dialog's TextView, which holds strWBID.
     */
    private void UpdateWorkbookTitleDialog(String strWBID, String strWBTitle){
        //回傳InflaterService取得的LayoutInflater
        LayoutInflater inflater = LayoutInflater.from(context);
        //取得自定義對話盒layout
        final View addNameView = inflater.inflate(R.layout.input_wbtitle_dialog, null);
        //建立警告對話盒
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(context);
        //為警告對話盒設定自定義對話盒畫面
        alertDialogBuilder.setView(addNameView);
        //取得對話盒中的TextView和EditText
        final TextView tvWBIdDialog = (TextView)addNameView.findViewById(R.id.tvWBIdDialog);
        final EditText etWBTitleDialgo = (EditText)addNameView.findViewById(R.id.etWBTitleDialgo);
        tvWBIdDialog.setText(strWBID);
        etWBTitleDialgo.setText(strWBTitle);
        //設定確定鈕
        alertDialogBuilder.setTitle("修改作業簿(練習簿)名稱")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setPositiveButton("更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // An empty title shows a toast and writes nothing; the dialog still
                        // closes.
                        if(TextUtils.isEmpty(etWBTitleDialgo.getText().toString())){
                            Toast toast= Toast.makeText(getBaseContext(), "作業簿的標題不能是空白，請輸入。", Toast.LENGTH_LONG);
                            toast.show();
                        }else{
                            UpdateWBTitleData(tvWBIdDialog.getText().toString(),etWBTitleDialgo.getText().toString());
                            // Rebuilds the grid so the new title shows, then reselects gvIndex so
                            // WBInfo picks up the new title.
                            PutWorkBookCoverInGridview();
                            //重新選取目前位置的作業簿
                            SelectorOfGv(gvIndex);

                        }
                    }
                })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                //消除對話盒
                                dialog.cancel();
                            }
                        });
        //建立警告對話盒
        AlertDialog alertDialog = alertDialogBuilder.create();
        //顯示
        alertDialog.show();
    }
    /**
     * Writes the new title for one book ID and shows a toast for success or failure.
     */
    private void UpdateWBTitleData(String strWBId, String strWBTitle) {
        DataCRUD DataCRUD=new DataCRUD(this);
        DataCRUD.open();
        if(DataCRUD.UpdateWbTitle(strWBId, strWBTitle)) {
            Toast testtoast = Toast.makeText(this, "作業簿標題：" + strWBTitle + "更新成功。", Toast.LENGTH_LONG);
            testtoast.show();
        } else {
            Toast testtoast = Toast.makeText(this, "作業簿標題：" + strWBTitle + "更新失敗。", Toast.LENGTH_LONG);
            testtoast.show();
        }
        DataCRUD.close();
    }

    /**
     * Highlights the grid cell at adapter position cellindex and copies its ID and title into
     * WBInfo one second after the call, which gives the grid time to lay out cells after a new
     * adapter. Calls run in the order they were posted, so the last one posted decides the
     * selection.
     */
    private void SelectorOfGv(final int  cellindex){

        // 設定延遲時間
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears every laid-out child; getChildAt returns null past the visible children,
                // hence the null check.
                for (int j=0;j<gvWorkbooks.getCount();j++) {
                    View child = gvWorkbooks.getChildAt(j);
                    if (child != null) {
                        child.setBackgroundColor(Color.WHITE);
                    }
                }
                // getChildAt counts only the children currently laid out, from the first visible
                // position, so the adapter position cellindex is taken relative to it.
                View gridcell = gvWorkbooks.getChildAt(cellindex - gvWorkbooks.getFirstVisiblePosition());
                // 格子尚未呈現時不處理
                if (gridcell == null) {
                    // A cell that is off screen or not yet laid out leaves WBInfo unchanged.
                    return;
                }
                    // 變色
                    gridcell.setBackgroundColor(Color.LTGRAY);
                    TextView tvWBId = (TextView)gridcell.findViewById(R.id.tvWBId);
                    TextView tvWBTittle = (TextView)gridcell.findViewById(R.id.text);
                    // These two writes are what the modify and delete buttons read.
                    WBInfo[0]=tvWBId.getText().toString();
                    WBInfo[1]=tvWBTittle.getText().toString();
            }
        }, 1000);

    }
    /**
     * Returns the file name stored in column 3 of each of the book's page rows, so a book with 20
     * pages gives 20 names and a book whose pages are gone gives none.
     */
    private String[] getWPFileName(String strWBId){

        ArrayList<String> alWorkPageFile = new ArrayList<String>();

        DataCRUD dataCRUD = new DataCRUD(this);
        dataCRUD.open();

        //取出資料
        Cursor c= dataCRUD.getAllWorkPagesByWBId(strWBId);

        if(c !=null){
            //讓cursor指在第一筆資料
            if(c.moveToFirst()){
                do{
                    //資料內容放置到arrayList
                    alWorkPageFile.add(c.getString(3));

                }while(c.moveToNext());   //當還有資料,繼續執行填充到ArrayList
            }
        }
        c.close();
        dataCRUD.close();
        String[] WorkPageFiles =  alWorkPageFile.toArray(new String[alWorkPageFile.size()] );
        return WorkPageFiles;
    }
    /**
     * Deletes dir/name.png for each page name; missing files are skipped, and each delete result
     * is logged under the name.
     */
    private void DeleteWPPngFile(String[] WPFileNames){
        for (int i=0;i<WPFileNames.length;i++) {
            String cropedfilename = dir.getPath() + "/" + WPFileNames[i] + ".png";
            File croppedfile = new File(cropedfilename);
            if (croppedfile.exists ()) {
                if (croppedfile.delete()) {
                    Log.d("file Deleted :", WPFileNames[i]);
                } else {
                    Log.d("file not Deleted :", WPFileNames[i]);
                }
            }
        }

    }
    /**
     * Works like DeleteWPPngFile, but for the .zip file of each page.
     */
    private void DeleteWPZipFile(String[] WPFileNames){
        for (int i=0;i<WPFileNames.length;i++) {
            String zipfilename = dir.getPath() + "/" + WPFileNames[i] + ".zip";
            File zipfile = new File(zipfilename);
            if (zipfile.exists ()) {
                if (zipfile.delete()) {
                    Log.d("file Deleted :", WPFileNames[i]);
                } else {
                    Log.d("file not Deleted :", WPFileNames[i]);
                }
            }
        }

    }
    /**
     * Removes the word info rows for the book ID and shows a toast on failure; the delete handler
     * runs it before the page and book rows go.
     */
    private void DeleteWI(String strWBId) {
        DataCRUD DataCRUD = new DataCRUD(this);

        DataCRUD.open();
        if (!DataCRUD.DeleteWordInfo(strWBId)) {
            Toast toast = Toast.makeText(WorkBookActivity.this, "刪除「字」的資料失敗", Toast.LENGTH_LONG);
            toast.show();
        }
        DataCRUD.close();
    }
    /**
     * Removes the book's page rows; it must run after the file deletions, which read the page
     * names from these rows.
     */
    private void DeleteWP(String strWBId) {
        DataCRUD DataCRUD = new DataCRUD(this);

        DataCRUD.open();
        if (!DataCRUD.DeleteWorkPage(strWBId)) {
            Toast toast = Toast.makeText(WorkBookActivity.this, "刪除「作業頁」的資料失敗", Toast.LENGTH_LONG);
            toast.show();
        }
        DataCRUD.close();
    }
    /**
     * Removes the book row last, after its words and pages.
     */
    private void DeleteWB(String strWBId) {

        DataCRUD DataCRUD = new DataCRUD(this);

        DataCRUD.open();
        if(!DataCRUD.DeleteWorkbook(strWBId)){
            Toast toast = Toast.makeText(WorkBookActivity.this, "刪除「作業簿」的資料失敗", Toast.LENGTH_LONG);
            toast.show();
        }
        DataCRUD.close();
    }
}
