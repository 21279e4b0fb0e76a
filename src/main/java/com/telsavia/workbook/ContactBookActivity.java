/*
 * Looks up a contact book by a user-entered code and lists its daily entries in a one-column grid,
 * with a banner ad below. The code is saved in the private "wbinfo" preferences under "strCBCode"
 * on each query and restored into the input field on start. A query clears the grid and starts
 * HttpAsyncTask. On a background thread, its GETJson fetches the response body as one string. On
 * the main thread, onPostExecute parses the body as a JSON array, sets the grid adapter and shows
 * the book's title in tvContactCol.
 */
package com.telsavia.workbook;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactBookActivity extends AppCompatActivity {
    private ImageButton ibExit;
    private Button btnQuery;
    private TextView tvContactTitle,tvContactCol;
    private EditText etCBCode;
    private GridView gvContactBooks;
    private SharedPreferences preference;
    /**
     * Holds the saved code read in onCreate. It is "" when no query has been saved yet.
     */
    String pre_cbcode;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudienceNetworkAds.initialize(this);  //-- Audience Network
        setContentView(R.layout.activity_contact_book);
        ibExit = (ImageButton) findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);
        btnQuery = (Button) findViewById(R.id.btnquerycb);
        btnQuery.setOnClickListener(DoMakeQueryListner);
        tvContactTitle  =(TextView) findViewById(R.id.tvContactTitle);
        tvContactCol  =(TextView) findViewById(R.id.tvContactCol);
        etCBCode  =(EditText) findViewById(R.id.etCBCode);
        gvContactBooks = (GridView) findViewById(R.id.contactbook_list_gridview);
        // One column makes each entry take a full row.
        gvContactBooks.setNumColumns(1);
        //-- Retrieve the stored data from SharedPreference --//
        preference = getSharedPreferences("wbinfo", MODE_PRIVATE);
        pre_cbcode = preference.getString("strCBCode", "");
        etCBCode.setText(pre_cbcode);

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
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    private View.OnClickListener DoMakeQueryListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only an exactly empty field is rejected; a field of spaces is still sent.
            if (etCBCode.getText().toString().equals(""))
            {
                Toast.makeText(getBaseContext(), "聯絡簿代碼不能是空白，請輸入", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Clearing the adapter first removes the previous results before the new request.
                gvContactBooks.setAdapter(null);
                // The code is lowercased and then percent-escaped by Uri.encode, so typing "AB12"
                // sends sendCBCode=ab12.
                String strEnc = etCBCode.getText().toString().toLowerCase();
                new HttpAsyncTask().execute("http://contactbook.example/Workbook/Contact/DailyCB?sendCBCode="+Uri.encode(strEnc));
                // execute returns before the request finishes. The not-found text stays unless
                // onPostExecute later replaces it with the title.
                if(gvContactBooks.getChildCount()<=0)
                {
                    tvContactCol.setText("找不到聯絡簿內容");
                }
                //-- Store the contact book code in the SharedPreference ---//
                SharedPreferences.Editor editor = preference.edit();
                // Saves the text exactly as typed, not lowercased. commit writes synchronously on
                // the main thread.
                editor.putString("strCBCode", etCBCode.getText().toString());
                editor.commit();
            }
        }
    };
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        // fetch data in the background thread
        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used; execute is given exactly one.
            return GETJson(urls[0]);    // send url

        }
        // after data fetched in background thread, execute this method in main thread
        @Override
        protected void onPostExecute(String result) {
            String jcbTitle="",jCBNo="";
            int jsize = 0;
            try {
                // A failed fetch returns "", which fails to parse here. An empty array fails at
                // getJSONObject(0), as does any missing key. The catch then leaves the grid
                // cleared and the label unchanged, since the adapter and title are set only at the
                // end.
                JSONArray jsonArray = new JSONArray(result);
                // The title and book number come from the first element only, and that number is
                // repeated on every row.
                jcbTitle = jsonArray.getJSONObject(0).getString("CBTitle");
                jCBNo = jsonArray.getJSONObject(0).getString("CBNo");
                jsize = jsonArray.length();
                String aContactContent[] = new String[jsize];
                String aDateWeek[] = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    aContactContent[i] = jsonArray.getJSONObject(i).getString("ContactContent");
                    String strDW = "";
                    strDW = jsonArray.getJSONObject(i).getString("ContactDate");
                    // Date and weekday are joined by three spaces into the row's heading text.
                    strDW += "   " + jsonArray.getJSONObject(i).getString("ContactWeek");
                    aDateWeek[i] = strDW;
                }
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (int m = 0; m < jsize; m++) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("cbno", jCBNo);
                    item.put("contactcontent", aContactContent[m]);
                    item.put("dateweek", aDateWeek[m]);
                    list.add(item);
                }
                // The keys map by position to the views: dateweek to gtvDateWeek, cbno to gtvCBNo,
                // contactcontent to gtvCBContent.
                SimpleAdapter adapter = new SimpleAdapter(
                        ContactBookActivity.this,
                        list,
                        R.layout.contactbook_grid,
                        new String[]{"dateweek", "cbno", "contactcontent"},
                        new int[]{R.id.gtvDateWeek, R.id.gtvCBNo, R.id.gtvCBContent});
                gvContactBooks.setAdapter(adapter);
                tvContactCol.setText(jcbTitle);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the whole body with the lines concatenated and the line breaks dropped.
         * HttpURLConnection's getInputStream throws for error statuses, so such a response, like
         * any other failure, is logged and returns whatever was read so far, usually "". The
         * connection is released in finally whichever way the method exits.
         */
        private String GETJson(String url) {
            String result = "";
            HttpURLConnection conn = null;
            try {
                URL url_d = new URL(url);
                conn = (HttpURLConnection) url_d.openConnection();
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("connection","keep-Alive");
                conn.setRequestMethod("GET");
                conn.connect();
                conn.getResponseCode();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }
                br.close();
                System.out.println(result);
                return result;
            } catch (Exception e) {
                Log.d("InputStream", e.getLocalizedMessage());
                return result;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }
}
