/*
 * Shows every recorded homework from the local database in a one-column grid, newest CreateDate
 * first, with a banner ad and an exit button. PutHomeworkDataInGV builds four parallel arrays by
 * running the homework query four times, once per column, and then maps each row to a grid item.
 * Tapping an item joins its code and file name as "code/filename" and starts HomeworkViewActivity
 * with that string under the key "HwLFileName".
 */
package com.telsavia.workbook;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeworkListActivity extends AppCompatActivity {

    //gv
    private GridView gvHomeworks;
    /**
     * Kept as fields, not locals, because the item click listener reads them by grid position
     * after PutHomeworkDataInGV returns.
     */
    String[] saHwCode;
    String[] saHwFileName;



    private ImageButton ibExit;
    private AdView adView;
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad SDK is initialised before the AdView below is created.
        AudienceNetworkAds.initialize(this);
        setContentView(R.layout.activity_homework_list);

        ibExit = (ImageButton)findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);

        // Runs before the ad setup, so the list is filled even if the ad fails to load.
        PutHomeworkDataInGV();

        //Facebook
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

    }

    @Override
    protected void onDestroy() {
        // adView is created in onCreate, so the null check only matters if onCreate did not get
        // that far.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void PutHomeworkDataInGV(){
        // The four arrays line up index by index because each call runs the same ordered query;
        // index i in each array describes the same row.
        saHwCode = getAllHwInfo(1);
        saHwFileName = getAllHwInfo(2);
        String[] saHwSubject = getAllHwInfo(3);
        String[] saCreateDate = getAllHwInfo(4);
        //gridview
        List<Map<String, Object>> list_books = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < saHwCode.length; i++) {
            Map<String, Object> items = new HashMap<String, Object>();
            // Code and date are shown with a fixed text prefix, while subject and file name are
            // shown as stored.
            items.put("hwcode", "作業上傳碼：" + saHwCode[i]);
            items.put("hwfilename", saHwFileName[i]);
            items.put("hwsubject", saHwSubject[i]);
            items.put("createdate", "上傳日期：" + saCreateDate[i]);
            list_books.add(items);
        }
        // The keys array and the view id array pair up by position: hwsubject fills gtvHwSubject,
        // createdate fills gtvCreateDate, and so on.
        SimpleAdapter adapter = new SimpleAdapter(HomeworkListActivity.this,
                list_books, R.layout.homewrok_grid,
                new String[] {"hwsubject", "createdate", "hwcode", "hwfilename"},
                new int[] {R.id.gtvHwSubject, R.id.gtvCreateDate, R.id.gtvHwCode, R.id.gtvHwFileName});

        gvHomeworks = (GridView) findViewById(R.id.homework_list_gridview);
        gvHomeworks.setNumColumns(1);

        gvHomeworks.setAdapter(adapter);

        gvHomeworks.setOnItemClickListener(new GridView.OnItemClickListener() {
            // position equals the array index because the adapter list was built in array order;
            // e.g. tapping the first item with code "A1" and file "p1.jpg" passes "A1/p1.jpg".
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                Toast.makeText(getApplicationContext(),
                        saHwCode[position] + "/" + saHwFileName[position], Toast.LENGTH_SHORT).show();
                String strHwFileName = "";
                strHwFileName = saHwCode[position] + "/" + saHwFileName[position];

                final Intent intent = new Intent();
                intent.setClass(HomeworkListActivity.this, HomeworkViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("HwLFileName", strHwFileName);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        //gridview end
    }

    /**
     * index selects a column of getAllHomework: 1 code, 2 file name, 3 subject, 4 create date.
     * Each call opens and closes its own connection, so nothing stays open between calls. An empty
     * table gives a zero-length array and an empty grid.
     */
    private String[] getAllHwInfo(int index){
        ArrayList<String> arListHwInfo = new ArrayList<String>();
        DataCRUD dbHelper = new DataCRUD(HomeworkListActivity.this);
        dbHelper.open();
        Cursor cursor = dbHelper.getAllHomework();
        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, which skips the do-while; without it
            // the loop would read from a cursor that has no row.
            if (cursor.moveToFirst()) {
                do {
                    String strResult = "";
                    strResult = cursor.getString(index);
                    arListHwInfo.add(strResult);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        dbHelper.close();
        String[] saResult = arListHwInfo.toArray(new String[arListHwInfo.size()]);
        return saResult;
    }

}
