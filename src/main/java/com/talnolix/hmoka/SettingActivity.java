/*
 * Runs the settings screen, with switches for auto-login, informational notice consent and push
 * consent, plus version info, a store link, a support email and a close button. onCreate draws
 * each switch from stored preferences, then asks the server for the push consent; the reply
 * reaches handleResponse and overwrites pushEnabled and its image. Each click flips a boolean
 * field, swaps the on/off image, and then writes a preference or sends a setPushInfo request. The
 * push switch is refused while the notice switch is off, and turning the notice off also sends
 * push consent "N". Both requests share the requestUrl/requestTag fields and the single
 * responseListener, which dispatches on the tag.
 */
package com.talnolix.hmoka;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import common.BaseActivity;
import common.PrefStore;

import http.HttpTask;
import http.ResultCallback;

import popup.LoginHelper;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds only the most recently started request, because each request method replaces it.
     */
    private HttpTask httpTask;

    private ImageView autoLoginSwitchView;
    private ImageView noticeSwitchView;
    private ImageView pushSwitchView;

    /**
     * Mirrors PREF_NOTICE_ALRAM_VALUE and gates the push switch in onClick.
     */
    private boolean noticeEnabled;
    /**
     * Starts false, so the push switch first draws as off; it takes the server's value only when
     * the getPushInfo reply arrives.
     */
    private boolean pushEnabled = false;

    /**
     * True only when PREF_COOKIE_AUTO_LOGIN holds exactly "Y".
     */
    private boolean autoLoginEnabled  = false;

    /**
     * Sent with both server requests; it is an empty string when no ID is stored.
     */
    private String custId;

    /**
     * Both are overwritten by each request method; the tag also travels with the request and comes
     * back to handleResponse to pick the branch.
     */
    private String requestUrl;
    private String requestTag;

    /**
     * Built at construction with this activity as its context, and used by onCreate and onClick.
     */
    PrefStore prefStore = new PrefStore(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // 커스텀 액션바 사용
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);

        // The false default draws the notice switch as off when the value was never stored.
        boolean noticeYn = prefStore.getBoolean("PREF_NOTICE_ALRAM_VALUE", false);

        LinearLayout linear_alter_info = findViewById(R.id.linear_alter_info);  // 알림정보 LinearLayout
        LinearLayout linear_application_info = findViewById(R.id.linear_application_info);  // 어플리케이션정보 LinearLayout
        LinearLayout linear_user_info = findViewById(R.id.linear_user_info);  // 접속아이디 LinearLayout

        TextView user_info_id_text = findViewById(R.id.user_info_id_text);

        autoLoginSwitchView  = findViewById(R.id.auto_login_switcher);  // 자동로그인(on/off) 이미지
        ImageView closeBtn = findViewById(R.id.btn_close);  // 닫기 버튼

        noticeSwitchView = findViewById(R.id.btn_switch);  // 광고성알림수신 이미지
        pushSwitchView = findViewById(R.id.btn_push_switch);  // 앱 알림 수신 이미지
        TextView emailBtn = findViewById(R.id.btn_email);
        TextView updateBtn = findViewById(R.id.btn_update);


        // 광고성알림수신 여부
        if(noticeYn){
            noticeEnabled = true;
            noticeSwitchView.setImageResource(R.drawable.btn_on);
        }
        else{
            noticeEnabled = false;
            noticeSwitchView.setImageResource(R.drawable.btn_off);
        }


        // 푸시수신 여부
        if (pushEnabled) {
            pushSwitchView.setImageResource(R.drawable.btn_on);
        } else {
            pushSwitchView.setImageResource(R.drawable.btn_off);
        }

        // 자동로그인여부
        String autoLoginYn =  prefStore.getString("PREF_COOKIE_AUTO_LOGIN", "");
        // The literal comes first, so an empty or missing value gives false instead of failing.
        autoLoginEnabled = "Y".equals(autoLoginYn);

        if(autoLoginEnabled){
            autoLoginSwitchView.setImageResource(R.drawable.btn_on);
        }else
            autoLoginSwitchView.setImageResource(R.drawable.btn_off);


        autoLoginSwitchView.setOnClickListener(this);
        noticeSwitchView.setOnClickListener(this);
        pushSwitchView.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        emailBtn.setOnClickListener(this);
        updateBtn.setOnClickListener(this);

        // 업데이트 관련
        String lastest_ver = prefStore.getString("PREF_LASTEST_VERSION", "");
        ((TextView)this.findViewById(R.id.lbl_lastest)).setText(lastest_ver);
        ((TextView)this.findViewById(R.id.lbl_install)).setText(this.getVersionName());

        // Must be read before requestPushInfo below, which puts custId into its payload.
        custId = prefStore.getString("PREF_COOKIE_ID", "");


        // 푸시수신 여부 요청
        requestPushInfo();

        // Only "N" hides the ID and notice sections; any other value, including a missing extra
        // (null), shows them.
        String isLogin = getIntent().getStringExtra("isLogin");   // 로그인 여부
        if("N".equals(isLogin)){
            linear_user_info.setVisibility(View.GONE);
            linear_alter_info.setVisibility(View.GONE);
        }else{
            linear_user_info.setVisibility(View.VISIBLE);
            linear_alter_info.setVisibility(View.VISIBLE);

            user_info_id_text.setText(custId);
        }
    }

    @Override
    public void onClick(View view) {
        // Each case keeps the image, the field and the stored value in step, so reopening the
        // screen shows the same state.
        switch (view.getId()) {
            case R.id.auto_login_switcher:
                if(autoLoginEnabled){
                    autoLoginSwitchView.setImageResource(R.drawable.btn_off);
                    autoLoginEnabled = false;
                    // Clears the value to an empty string rather than "N"; onCreate treats
                    // anything except "Y" as off.
                    prefStore.putString("PREF_COOKIE_AUTO_LOGIN", "");
                }else{
                    autoLoginSwitchView.setImageResource(R.drawable.btn_on);
                    autoLoginEnabled = true;
                    prefStore.putString("PREF_COOKIE_AUTO_LOGIN", "Y");
                }
                break;
            case R.id.btn_switch:
                if(noticeEnabled){
                    noticeSwitchView.setImageResource(R.drawable.btn_off);
                    noticeEnabled = false;
                    prefStore.putBoolean("PREF_NOTICE_ALRAM_VALUE", false);  // 광고성 알림 동의 값

                    // Turning the notice off reports through reportLogin, and turning it on
                    // (below) reports through reportLogout.
                    LoginHelper mLoginHelper = new LoginHelper(getApplicationContext(), this);
                    mLoginHelper.reportLogin();

                    // 푸시수신 동의 해제
                    requestSetPushInfo(false);
                    // Push consent is sent as "N" and the switch is forced off, because push may
                    // be on only while the notice switch is on.
                    pushSwitchView.setImageResource(R.drawable.btn_off);
                    pushEnabled = false;


                }
                else{
                    noticeSwitchView.setImageResource(R.drawable.btn_on);
                    noticeEnabled = true;
                    prefStore.putBoolean("PREF_NOTICE_ALRAM_VALUE", true);  // 광고성 알림 동의 값

                    LoginHelper mLoginHelper = new LoginHelper(getApplicationContext(), this);
                    mLoginHelper.reportLogout();
                }
                break;
            case R.id.btn_push_switch:
                // 광고성 알림수신 동의를 원하시는 고객님께서는 기본 정보 알림 수신에 먼저 동의 해주시기 바랍니다.
                if(!noticeEnabled == true){
                    Toast.makeText(SettingActivity.this, "광고성 알림수신을 원하시는 고객님께서는 기본 정보 알림 수신에 먼저 동의 해주시기 바랍니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pushEnabled) {
                    pushSwitchView.setImageResource(R.drawable.btn_off);
                    pushEnabled = false;
                } else {
                    pushSwitchView.setImageResource(R.drawable.btn_on);
                    pushEnabled = true;
                }

                // 푸시 수신 동의여부(서버) 설정
                requestSetPushInfo(pushEnabled);
                // Tells the user the new consent state with today's date.
                showNoticeToast(pushEnabled);
                break;

            case R.id.btn_update:
                // Opens this package's store page through the market: scheme.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.talnolix.hmoka"));
                startActivity(i);
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_email:
                // Builds a text/plain send intent with the support address, a subject, and a body
                // that carries the platform, OS release and app version.
                final Intent email = new Intent(android.content.Intent.ACTION_SEND);

                String[] addresses = {"help@support.example"};
                email.setType("text/plain");

                email.putExtra(android.content.Intent.EXTRA_EMAIL, addresses); //받는사람 주소
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, "ARTBOOK 어플리케이션 문의"); //제목 지정

                // The leading blank lines leave room for the user's message above the device
                // details.
                email.putExtra(android.content.Intent.EXTRA_TEXT
                        , "\n\n\n"
                                +"Android"
                                +"\n"+"OS : "+Build.VERSION.RELEASE
                                +"\n"+"ver : "+this.getVersionName()
                );

                startActivity(email);
                break;
        }
    }

    // 버전 정보
    private String getVersionName() {
        // Looks up this package's PackageInfo with flags 0; a NameNotFoundException only prints
        // its trace.
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    // 푸시 정보 요청
    private void requestPushInfo(){
        // Sends custId under the tag "getPushInfo"; the reply comes back through responseListener.
        requestUrl = "https://www.service.example/app/main/getPushInfo.do";
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("requestUrl", requestUrl);

        data.put("custId", custId);
        requestTag = "getPushInfo";

        httpTask = new HttpTask(responseListener, this);
        httpTask.execute(requestTag, data);
    }

    // 푸시 수신 동의여부(서버) 설정
    private void requestSetPushInfo(boolean pushYn){
        // Maps the boolean to the server's flag, for example false gives "N" and true gives "Y".
        String pushYnStr = "N";
        if(pushYn){
            pushYnStr = "Y";
        }
        requestUrl = "https://www.service.example/app/main/setPushInfo.do";
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("requestUrl", requestUrl);

        data.put("custId", custId);
        data.put("pushYn", pushYnStr);
        requestTag = "setPushInfo";

        httpTask = new HttpTask(responseListener, this);
        httpTask.execute(requestTag, data);
    }

    /**
     * Shared by both request methods; it forwards the tag and the body to handleResponse.
     */
    ResultCallback responseListener = new ResultCallback()
    {
        @Override
        public void onResult(String tag, String jsonStr) {
            handleResponse(tag, jsonStr);
        }
    };

    private void handleResponse(String tag, String jsonStr)
    {
        // A missing or null MOKA_PUSH_YN counts as "N", and only "Y" turns the switch on; for
        // example {"MOKA_PUSH_YN":"Y"} turns it on. A parse failure leaves the current state
        // unchanged.
        if("getPushInfo".equals(tag)){  // 푸시 정보 요청
            try {
                JSONObject json = new JSONObject(jsonStr);

                String mokaPushYn = "N";
                if(!json.isNull("MOKA_PUSH_YN"))
                    mokaPushYn = json.getString("MOKA_PUSH_YN");

                if("Y".equals(mokaPushYn)){
                    pushEnabled = true;
                    pushSwitchView.setImageResource(R.drawable.btn_on);
                }else{
                    pushEnabled = false;
                    pushSwitchView.setImageResource(R.drawable.btn_off);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if("setPushInfo".equals(tag)){    // 푸시 수신 설정
        }
    }

    /**
     * 토스트 표시
     * @param pushYn 푸시수신동의여부
     */
    private void showNoticeToast(boolean pushYn){
        // Calendar.MONTH is zero-based, so adding 1 gives the usual month number; for example
        // index 0 becomes 1월.
        Calendar calendar = Calendar.getInstance();

        StringBuffer strBuf = new StringBuffer();
        strBuf.append(calendar.get(Calendar.YEAR));
        strBuf.append("년").append(" ");
        strBuf.append(calendar.get(Calendar.MONTH) + 1);
        strBuf.append("월").append(" ");
        strBuf.append(calendar.get(Calendar.DATE)).append("일").append(" ");

        // pushYn picks the consent text or the refusal text; the date prefix is the same in both.
        if(pushYn){
            Toast.makeText(this, "[ARTBOOK] " + strBuf.toString() + " APP광고성 알림 수신 동의가 처리되었습니다.", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this, "[ARTBOOK] " + strBuf.toString() + " APP광고성 알림 수신 거부가 처리되었습니다." , Toast.LENGTH_LONG).show();
        }
    }
}
