/*
 * Shows one homework image downloaded from a fixed web address, with a banner ad and an exit
 * button. The launching intent must carry "HwLFileName", in the "code/filename" form that
 * HomeworkListActivity sends. onCreate appends that string to the base path and starts
 * DownloadImageTask, which fetches and decodes the image on a background thread and sets it on the
 * ImageView on the main thread.
 */
package com.telsavia.workbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import java.io.InputStream;
import java.net.URL;

public class HomeworkViewActivity extends AppCompatActivity {

    //作業檔名
    String strHwFileName;
    //圖片
    ImageView ivWorkPage;
    String strImageUrl;
    //廣告
    private AdView adView;

    private ImageButton ibExit;
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudienceNetworkAds.initialize(this);
        setContentView(R.layout.activity_homework_view);

        Bundle bunHwFile = this.getIntent().getExtras();
        // Requires extras on the intent; an intent started without them makes getExtras return
        // null.
        strHwFileName = bunHwFile.getString("HwLFileName");

        ibExit = (ImageButton)findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);

        //圖片set
        ivWorkPage = (ImageView)findViewById(R.id.ivWorkPage);
        // The file name is appended without URL encoding, so a code "A1" and file "p.jpg" become
        // the path segment "HwFiles/A1/p.jpg".
        strImageUrl = "http://files.example/Workbook/HwFiles/" + strHwFileName;
        new DownloadImageTask((ImageView) findViewById(R.id.ivWorkPage))
                .execute(strImageUrl);

        //Facebook
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs the download off the main thread, where Android forbids network access, and delivers
     * the bitmap back on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL passed to execute is used.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                // decodeStream returns null when the bytes are not a decodable image, so mIcon11
                // can be null even without an exception.
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Any failure, such as a network or read error, is logged here and the method
                // falls through to return null.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result leaves the ImageView showing no image.
            bmImage.setImageBitmap(result);
        }
    }
}
