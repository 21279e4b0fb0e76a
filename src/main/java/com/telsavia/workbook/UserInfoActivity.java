/*
 * Collects a student's name, school, grade, class and seat number in five text fields. When a name
 * is stored in the "userinfo" preferences, the fields are prefilled from there, and they are saved
 * back only once every field is non-blank. onCreate binds the fields and loads stored values
 * before wiring the buttons, then attaches and loads a banner ad that onDestroy releases. The
 * confirm button trims and checks the fields in order, stops at the first empty one with a toast,
 * and otherwise commits all five and shows a dialog that closes the activity. Cancel and the exit
 * image button finish without saving.
 */
package com.telsavia.workbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

public class UserInfoActivity extends AppCompatActivity {
    private EditText etUserName;
    private EditText etSchoolName;
    private EditText etUserGrade;
    private EditText etUserClass;
    private EditText etUserSeatNumber;
    private Button btnMakeSure;
    private Button btnMakeCancel;

    private ImageButton ibExit;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Audience Network initialize
        AudienceNetworkAds.initialize(this);

        setContentView(R.layout.activity_user_info);

        etUserName = (EditText) findViewById(R.id.etUserName);
        etSchoolName = (EditText) findViewById(R.id.etSchoolName);
        etUserGrade = (EditText) findViewById(R.id.etUserGrade);
        etUserClass = (EditText) findViewById(R.id.etUserClass);
        etUserSeatNumber = (EditText) findViewById(R.id.etUserSeatNumber);

        // This must run after the five findViewById calls above, since it writes into those
        // fields; calling it earlier would dereference null fields.
        GetExistUserInfo();

        ibExit = (ImageButton) findViewById(R.id.ibExit);
        ibExit.setOnClickListener(DoMakeExitListner);

        btnMakeSure = (Button) findViewById(R.id.btnMakeSure);
        btnMakeCancel = (Button) findViewById(R.id.btnMakeCancel);

        // Both buttons share one listener, which branches on the clicked view's id.
        btnMakeSure.setOnClickListener(btnMakeDecisionListner);
        btnMakeCancel.setOnClickListener(btnMakeDecisionListner);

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
        // adView is assigned only near the end of onCreate, so the null check covers a destroy
        // that happens before the ad view exists.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * The stored name acts as the marker for a saved record. If it is empty or absent, none of the
     * other four keys is read, so the fields keep their layout defaults even when those keys hold
     * values.
     */
    private void GetExistUserInfo() {
        SharedPreferences sharedPref = getSharedPreferences("userinfo" ,MODE_PRIVATE);

        String sUserName = sharedPref.getString("UserName", "");
        if (!sUserName.isEmpty()) {
            etUserName.setText(sUserName);

            String sSchoolName = sharedPref.getString("SchoolName", "");
            etSchoolName.setText(sSchoolName);

            String sUserGrade = sharedPref.getString("UserGrade", "");
            etUserGrade.setText(sUserGrade);

            String sUserClass = sharedPref.getString("UserClass", "");
            etUserClass.setText(sUserClass);

            String sUserSeatNumber = sharedPref.getString("UserSeatNumber", "");
            etUserSeatNumber.setText(sUserSeatNumber);
        }
    }

    /**
     * Keys here must match those read in GetExistUserInfo, or saved values will not be prefilled.
     * commit writes synchronously, and its boolean result is ignored.
     */
    private void SaveUserInfoToSP(String sUserName, String sSchoolName, String sUserGrade, String sUserClass, String sUserSeatNumber) {
        SharedPreferences sharedPref = getSharedPreferences("userinfo", MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sharedPref.edit();

        spEditor.putString("UserName", sUserName);
        spEditor.putString("SchoolName", sSchoolName);
        spEditor.putString("UserGrade", sUserGrade);
        spEditor.putString("UserClass", sUserClass);
        spEditor.putString("UserSeatNumber", sUserSeatNumber);

        spEditor.commit();
    }

    private void GoToMainActivity() {
        // The positive button only finishes this activity, returning to whatever started it; no
        // other activity is launched here.
        new AlertDialog.Builder(UserInfoActivity.this)
                .setTitle("確認視窗")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("個人基本資訊設定成功!")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private View.OnClickListener btnMakeDecisionListner = new View.OnClickListener () {
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btnMakeSure:
                    // Trimming makes a field of only spaces count as empty, so "  " becomes "" and
                    // fails the checks below. The values saved are the trimmed text.
                    String sUserName = etUserName.getText().toString().trim();
                    String sSchoolName = etSchoolName.getText().toString().trim();
                    String sUserGrade = etUserGrade.getText().toString().trim();
                    String sUserClass = etUserClass.getText().toString().trim();
                    String sUserSeatNumber = etUserSeatNumber.getText().toString().trim();

                    // Checks run in field order and only the first empty field is reported. For
                    // example, with both school and grade blank, only the school message appears,
                    // and nothing is saved until every field passes.
                    if (sUserName.isEmpty()) {
                        Toast.makeText(UserInfoActivity.this, "姓名不能是空白，請填入", Toast.LENGTH_LONG).show();
                    } else if (sSchoolName.isEmpty()) {
                        Toast.makeText(UserInfoActivity.this, "學校名稱不能是空白，請填入", Toast.LENGTH_LONG).show();
                    } else if (sUserGrade.isEmpty()) {
                        Toast.makeText(UserInfoActivity.this, "年級不能是空白，請填入", Toast.LENGTH_LONG).show();
                    } else if (sUserClass.isEmpty()) {
                        Toast.makeText(UserInfoActivity.this, "班級不能是空白，請填入", Toast.LENGTH_LONG).show();
                    } else if (sUserSeatNumber.isEmpty()) {
                        Toast.makeText(UserInfoActivity.this, "座號不能是空白，請填入", Toast.LENGTH_LONG).show();
                    } else {
                        SaveUserInfoToSP(sUserName, sSchoolName, sUserGrade, sUserClass, sUserSeatNumber);
                        GoToMainActivity();

                    }

                    break;

                case R.id.btnMakeCancel:
                    finish();
                    break;
            }
        }
    };

    /**
     * Exit discards unsaved edits, just as the cancel button does.
     */
    private View.OnClickListener DoMakeExitListner = new View.OnClickListener () {
        public void onClick(View v) {
            finish();
        }
    };
}
