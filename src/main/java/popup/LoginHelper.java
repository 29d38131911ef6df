/*
 * Keeps login details taken from cookie strings in PrefStore and reads them back to send login and
 * logout events through EventTracker. It also fetches the latest app version in the background.
 * The constructor stores the context in a static field that the instance methods and
 * LatestVersionTask all read, so the context of the most recently built helper is the one used.
 * reportLogin, reportLogout and checkLatestVersion first check the network and show a toast
 * instead when offline. The root and signature checks are static and do not use that state.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.talnolix.hmoka.R;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import common.BaseActivity;
import common.PrefStore;
import tracking.EventTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the login state, network checks, the latest app version lookup
 * and device integrity checks.
 */
public class LoginHelper {
  Activity activity;

  static Context context;

  /**
   * A null activity is replaced, so the field is never null when handleAutoLoginResult passes it
   * on.
   */
  public LoginHelper(Context context, Activity activity) {
    LoginHelper.context = context;
    if (activity == null) {
      this.activity = new BaseActivity();
    } else {
      this.activity = activity;
    }
  }

  /**
   * Runs a blocking GET, so it must run off the main thread, as it does in LatestVersionTask. It
   * returns the body with line breaks removed, a fixed text when the entity has no stream, and an
   * empty string if any exception is thrown.
   */
  public static String fetchContent(String serverUrl) {
    String fetch_data = "";
    try {
      DefaultHttpClient httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet(serverUrl);
      HttpResponse response = FirebasePerfHttpClient.execute(httpclient, httpget);
      HttpEntity entity = response.getEntity();
      InputStream content = entity.getContent();
      if (content != null) {
        fetch_data = readStream(content);
      } else {
        fetch_data = "Did not work!";
      }
    } catch (Exception e) {
      ;
    }
    return fetch_data;
  }

  public static boolean isRooted() {
    String su_0 = "" + Environment.getExternalStorageDirectory();
    String su_1 = su_0 + "/system/bin/su";
    String su_2 = su_0 + "/system/xbin/su";
    String su_3 = su_0 + "/system/app/SuperUser.apk";
    String su_4 = su_0 + "/data/data/com.noshufou.android.su";
    String su_5 = su_0 + "/system/bin/busybox";
    String su_6 = su_0 + "/system/xbin/busybox";

    boolean existence_0 = false;

    String[] su_list = {su_1, su_2, su_3, su_4, su_5, su_6};

    try {
      // If starting su does not throw, the device counts as rooted and the file checks are
      // skipped.
      Runtime.getRuntime().exec("su");
      existence_0 = true;
    } catch (Exception e) {
      existence_0 = false;
    }

    if (!existence_0) {
      existence_0 = anyFileExists(toFiles(su_list));
    }

    return existence_0;
  }

  /**
   * Return true if any of the supplied files exists as a regular file.
   */
  private static boolean anyFileExists(File... files) {
    boolean existence = false;

    for (File file : files) {
      if (file != null) {
        if (file.exists() && file.isFile()) {
          existence = true;
          break;
        }
      }
    }
    return existence;
  }

  /**
   * Hashes the first signing certificate with SHA-1 and compares its unwrapped Base64 form to a
   * fixed value. Only a mismatch returns false; if the package or digest lookup throws, the trace
   * is printed and the result is true.
   */
  public static boolean verifySignature(Context context) {
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();

    try {
      Signature signature = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
      MessageDigest md = MessageDigest.getInstance("SHA1");
      md.update(signature.toByteArray());

      String signatureBase64 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
      if (!signatureBase64.equals("BrsjlwqyeRs/JH5op3k7PQPo0YU=")) {
        return false;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Joins lines without separators, so a body with the lines "a" and "b" becomes "ab". The stream
   * is closed only when reading finishes without an exception.
   */
  private static String readStream(InputStream is) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line);
    }
    is.close();
    return sb.toString();
  }


  private static File[] toFiles(String[] paths) {
    File[] files = new File[paths.length];
    for (int i = 0; i < paths.length; i++) {
      files[i] = new File(paths[i]);
    }

    return files;
  }

  /**
   * Returns group 1 of the last match, or an empty string when nothing matches. For source "A=1;
   * A=2" and pattern "A=([^;]+)" the result is "2". The pattern must contain at least one group.
   */
  public static String extractCookie(String regEx, String source) {
    Pattern pattern = Pattern.compile(regEx);
    Matcher matcher = pattern.matcher(source);
    String valueStr = "";
    while (matcher.find()) {
      valueStr = matcher.group(1);
    }
    return valueStr;
  }

  /**
   * 로그아웃
   */
  private static void sendLogoutEvent(Context context, String cuserId, String cuserName) {
    // The event payload carries the user id under CUID and the name under CNAME.
    JSONObject data = new JSONObject();
    try {
      data.put("CUID", cuserId);
      data.put("CNAME", cuserName);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    EventTracker.getInstance().logout(context, data);
  }

  /**
   * 로그인
   */
  public static void sendLoginEvent(Context context, String cuserId, String cuserName) {
    JSONObject data = new JSONObject();
    try {
      data.put("CUID", cuserId);
      data.put("CNAME", cuserName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    EventTracker.getInstance().login(context, data);
  }

  /**
   * The id and name come from PrefStore, so a user with no saved cookies is reported with the
   * guest resources.
   */
  public void reportLogin() {
    if (isNetworkConnected()) {
      sendLoginEvent(context, getUserId(), getUserName());
    } else {
      Toast.makeText(context, context.getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
    }
  }

  public String getUserId() {
    // Pref cookie id정보
    PrefStore pref = new PrefStore(context);
    String cuserId = pref.getString("PREF_COOKIE_ID", "");
    // An empty value or the literal text "null" counts as not logged in and yields the guest id.
    // Otherwise the stored id gets the fixed prefix, so "abc" becomes the prefix followed by
    // "abc".
    if (cuserId.equals("") || cuserId.equals("null")) {
      return context.getString(R.string.guest_id); // 게스트ID.
    }
    return "MOKA_" + cuserId; // 접두어 MOKA_ 포함
  }

  public String getUserName() {
    PrefStore pref = new PrefStore(context);
    String userName = pref.getString("PREF_COOKIE_NAME", "");
    // Follows the same guest rule as getUserId, but adds no prefix.
    if (userName.equals("") || userName.equals("null")) {
      return context.getString(R.string.guest_name);
    }
    return userName;
  }
  
  public void checkLatestVersion() {
  // 최신앱버전 정보가져오기.
  if (isNetworkConnected()) {
    // The app and OS identifiers are appended as query parameters to the URL resource.
    String fetch_content_url = String.format("%s?AppId=hmoka&OsType=A", context.getString(R.string.lastest_app_version_url));
    new LatestVersionTask().execute(fetch_content_url);
  } else {
    Toast.makeText(context, context.getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
  }
  }

  public boolean isNetworkConnected() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // A null active network means offline.
    return (info != null && info.isConnected());
  }
  
  public void reportLogout() {
    if (isNetworkConnected()) {
      sendLogoutEvent(context, getUserId(), getUserName());
    } else {
      Toast.makeText(context, context.getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
    }
  }

  // 서버에서 최신 앱 버전 정보를 받아서 저장한다.
  private static class LatestVersionTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
      // fetchContent blocks, which is why it runs here on the background thread; params[0] is the
      // full version URL.
      return fetchContent(params[0]);
    }

    @Override
    public void onPostExecute(String result) {
      // Runs on the main thread with the static context. Each tag's text is taken up to the next
      // '<'. An empty result, as after a failed fetch, stores nothing and keeps the earlier
      // preferences.
      PrefStore pref = new PrefStore(context);
      
      String update_url = extractCookie("<app_url>([^<]+)", result);
      String latest_version = extractCookie("<app_cur_ver>([^<]+)", result);
      if(update_url != null && !update_url.equals("")) {
        pref.putString("PREF_APP_UPDATE_URL", update_url);
      }
      if(latest_version != null && !latest_version.equals("")) {
        pref.putString("PREF_LASTEST_VERSION", latest_version);
      }
    }
  }
  
  public void handleAutoLoginResult(String cookies) {
    String autologinResultRegEx = "HMOKA_AUTO_LOGIN_RESULT=([^;]+)";
    PrefStore pref = new PrefStore(context);
    String autoLoginResult = extractCookie(autologinResultRegEx, cookies);
    
    // Only an exact "N" logs the user out. The four saved cookie values are blanked, so the login
    // event that follows reports the guest id and name.
    if("N".equals(autoLoginResult)) {
      pref.putString("PREF_COOKIE_ID", "");
      pref.putString("PREF_COOKIE_NAME", "");
      pref.putString("PREF_COOKIE_AUTH_TOKEN", "");
      pref.putString("PREF_COOKIE_AUTO_LOGIN", "");
      new LoginHelper(context, activity).reportLogin();
      
      Toast.makeText(context, "[MOKA] 다른기기에서 로그인 하였습니다. 자동으로 로그아웃처리 됩니다.", Toast.LENGTH_SHORT).show();
    }
  }
  
  public void saveLoginCookies(String cookies) {
    PrefStore pref = new PrefStore(context);
    
    // Extract ID cookie from the string.
    String idRegEx = "HMOKA_LOGIN_ID=([^;]+)";
    String cuserId = extractCookie(idRegEx, cookies);
    try {
      // URL decoding turns %XX sequences into characters and '+' into a space.
      cuserId = URLDecoder.decode(cuserId, "UTF-8");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    }
    // A missing cookie stores an empty string and overwrites any earlier id; the same holds for
    // the name and the token.
    pref.putString("PREF_COOKIE_ID", cuserId);
    
    // Extract NAME cookie from the string.
    String nameRegEx = "HMOKA_LOGIN_NAME=([^;]+)";
    String cuserName = extractCookie(nameRegEx, cookies);
    cuserName = new String(cuserName.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    try {
      cuserName = URLDecoder.decode(cuserName, "UTF-8");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    }
    pref.putString("PREF_COOKIE_NAME", cuserName);
    
    String autologinResultRegEx = "HMOKA_AUTO_LOGIN_RESULT=([^;]+)";
    String autologin = extractCookie(autologinResultRegEx, cookies);
    // Any value other than "Y", including a missing cookie, is saved as empty.
    if (!"Y".equals(autologin)) {
      autologin = "";
    }
    pref.putString("PREF_COOKIE_AUTO_LOGIN", autologin);
    
    // Extract AuthToken cookie from the string.
    String authTokenRegEx = "HMOKA_LOGIN_TOKEN=([^;]+)";
    String authTokenStr = extractCookie(authTokenRegEx, cookies);
    // The token is stored as extracted, with no URL decoding.
    pref.putString("PREF_COOKIE_AUTH_TOKEN", authTokenStr);
  }
  
}
