/*
 * Hosts the app's web content in one WebView and routes its navigation: ordinary page loads are
 * re-sent as POST requests, carrying the stored auth token when auto login is on and the target
 * host matches the home host, while app schemes, payment, share, sign-up and download links go to
 * other activities. A JavaScript bridge lets the page hand back login cookies and auto-login
 * results. The cookiePending flag, raised when a login-process page finishes, limits cookie saving
 * to the pages after login. Saving cookies triggers a push-info request through HttpTask, whose
 * result decides whether consent dialogs appear, and their answers are posted back the same way.
 * Back presses walk the WebView history, and on the main index page a second press within two
 * seconds is needed to leave.
 */
package com.talnolix.hmoka;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import common.BaseActivity;
import common.PrefStore;

import http.HttpTask;
import http.ResultCallback;

import popup.AgreeOnlyDialog;
import popup.LoginHelper;
import popup.CustomDialog;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	/**
	 * Assigned by bindViews in onCreate before setupWebView runs; every later method uses it
	 * without a null check.
	 */
	private WebView webView;
	/**
	 * Created in onCreate before setupWebView, so the first page load, the bridge and the request
	 * helpers can all read it.
	 */
	private PrefStore prefs;
	ProgressBar progressBar;
	/**
	 * Raised in onPageFinished for a loginProcess URL and lowered after cookies are saved; while
	 * raised, each finished page outside the two login pages asks the page script for cookies
	 * again.
	 */
	boolean cookiePending = false; // 쿠키 값을 받기 위한 변수

	/**
	 * Created while the activity is constructed, so it posts to the main thread. WebView calls
	 * bridge methods on a background thread, and they hop here before touching prefs or dialogs.
	 */
	private final Handler handler = new Handler();

	// 자바스크립트용 브릿지
	private class AndroidBridge {

		/**
		 * Called by page script through the "AndroidInterface" name. The blank check strips
		 * spaces, so a value of only spaces is ignored. cookieInfo must not be null, because
		 * replace runs inside the posted runnable.
		 */
		@JavascriptInterface
		public void setCookieInfo(final String cookieInfo) {
			handler.post(new Runnable() {
				public void run() {
					if (cookiePending && !"".equals(cookieInfo.replace(" ", ""))) {
						// 로그인 처리 후에만 쿠키값 저장
                        LoginHelper login = new LoginHelper(
                                getApplicationContext(), MainActivity.this);
                        // The id is read only after this save call, so a value that the call
                        // stores is already visible below.
                        login.saveLoginCookies(cookieInfo);

                        // Lowering the flag here stops later page loads from asking the page for
                        // cookies again.
                        cookiePending = false;

                        String custId = prefs.getString("PREF_COOKIE_ID", "");

                        // Without a stored id there is nothing to look up, so no push request is
                        // sent.
                        if(custId == null || custId.length() == 0){
                            return;
                        }

                        // Starts the getPushInfo request; its answer arrives in
                        // handleRequestResult through resultListener.
                        requestPushInfo(custId);
					}
				}
			});
		}

		// 자동 로그인 결과 처리
		@JavascriptInterface
		public void setAutoLoginResult(final String result) {
			// Posted to the main thread like setCookieInfo, and the result string is passed to
			// LoginHelper unchanged.
			handler.post(new Runnable() {
				public void run() {
					LoginHelper login = new LoginHelper(getApplication(),
							MainActivity.this);
					login.handleAutoLoginResult(result);
				}
			});
		}
	}

	// 페이지 로딩 처리용 WebViewClient
	private class PageClient extends WebViewClient {

		/**
		 * Example: when ".../mobile/loginProcess" finishes, the flag is raised, but that URL is
		 * excluded by the next check. The cookie script therefore runs on the following finished
		 * page, such as the main index.
		 */
		@Override
		public void onPageFinished(WebView view, String url) { // 페이지 로딩이 종료됬을 때

			super.onPageFinished(view, url);

			if (url.contains("/mobile/loginProcess")) {
				cookiePending = true;
			}

			if (cookiePending && !url.contains("/mobile/loginProcess")
					&& !url.contains("/mobile/member/auth/loginRecieve.do")) {
				// 로그인 처리 이후 화면에서만 자바스크립트 호출
				webView.loadUrl("javascript:getCookieInfoAndroid();");
			}
			// Shown again in onPageStarted, so the bar is visible only while a page is loading.
			progressBar.setVisibility(ProgressBar.INVISIBLE);

			// 자동 로그인 상태면 자동 로그인 결과 요청
			if ("Y".equals(prefs.getString("PREF_COOKIE_AUTO_LOGIN", "")) && url.contains(".do")) {
				webView.loadUrl("javascript:getAutoLoginResultForAndroid();");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { // 페이지
																				// 로딩이
																				// 시작되었을
																				// 때

			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		/**
		 * Both buttons cancel the load. The negative one also clears remembered certificate
		 * decisions and closes the activity when there is no history to go back to. The dialog
		 * cannot be dismissed by back or by an outside touch, so a button must be chosen.
		 */
		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setTitle("꿈나무 갤러리 알림");
			builder.setMessage("서버의 보안인증서 오류가 발생하였습니다.")
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									handler.cancel();
								}
							})
					.setNegativeButton("취소",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									handler.cancel();
									view.clearSslPreferences();
									if (view.canGoBack() == false) {
										finish();
									}

								}
							});
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		/**
		 * The checks run top to bottom, and the first match decides. Returning true means the
		 * WebView does not load the URL itself. The final fallback re-posts the URL through
		 * postUrlWithAuth, so even plain links become POST requests. A few failure paths return
		 * false, which lets the WebView try the load itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// 딥링크용 화면 예외처리
			if (url.startsWith("intent:")) {

				Intent intent = null;

				try {
					// A malformed intent URI returns false. A parsed one is narrowed by
					// restrictToBrowsable before it is started.
					intent = Intent.parseUri(url,
							Intent.URI_INTENT_SCHEME);
					restrictToBrowsable(intent);
				} catch (URISyntaxException ex) {
					return false;
				}
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// When nothing handles the intent, its package is opened in the store. Without
					// a package, nothing opens, but true is still returned.
					String packageName = intent.getPackage();
					if (packageName != null) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						return true;
					}
				}

				return true;
			}

			// 세팅화면 예외처리
			if (url.contains("app://setting")) {
				// Makes onResume re-post lastUrl once the settings screen closes, so login changes
				// made there reach the page.
				reloadOnResume = true;					// 로그인 세팅화면 reload를 위한 변수셋팅
				Intent i = new Intent(getApplicationContext(), SettingActivity.class);
				String[] param = url.split("session=");
				if("N".equals(param[1])){
					i.putExtra("isLogin","N");
				}else{
					i.putExtra("isLogin","Y");
				}

				startActivity(i);

				return true;
			}

			//삼성 ISP 예외 처리 로직
			if (url.startsWith("intent:")) {

				int start = "intent:".length();
				int end = url.indexOf("#Intent;");
				if(end < 0) return false;

				String pUrl = url.substring(start, end);
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl)));
				}catch(android.content.ActivityNotFoundException anfe){
					start = end + "#Intent;".length();
					end = url.indexOf(";end;");
					if(end < 0){
						end = url.length();
					}
					String packageId = url.substring(start, end);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageId)));
				}


				return true;
			}

			// 카카오링크 카카오스토리공유 예외처리
			if (url.startsWith("kakaolink:") || url.startsWith("storylink:") || url.startsWith("market:")
					|| url.startsWith("mailto:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException anfe) {

				}

				return true;
			}

			// url 만들어진 타이니 URL 보내기 예외처리
			if (url.contains("http://me2.do/FD4lAGPx")
					|| url.contains("http://dmaps.kr/rqit")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				return true;
			}

			// Attachment downloads go to an outside viewer, with no catch if nothing handles them.
			if (url.contains("attachfile/downloadFile.do")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}

			// 회원가입 예외처리
			if (url.contains("/member/HD/doJoin.do")) {
				Intent intent = new Intent(MainActivity.this,
						JoinActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			if (url.contains("/member/HD/HD001000_M.do")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException anfe) {
				}
				return true;
			}

			// matterport 예외처리
			if (url.contains("my.matterport")) {
				view.loadUrl(url);
				return true;
			}

			// 회원가입 예외처리
			if (url.contains("/member/HD/joinFront.do")) {
				Intent intent = new Intent(MainActivity.this,
						JoinActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			if (url.contains("/member/HD/EZ003001_M.do")) {
				Intent intent = new Intent(MainActivity.this,
						JoinActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			// 회원정보찾기 예외처리
			if (url.contains("/member/HD/findIdPassword.do")) {
				Intent intent = new Intent(MainActivity.this,
						JoinActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				return true;
			}

			// 새 창 링크 예외처리
			if(url.contains("#NEWTAB")){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				return true;
			}

			if (url.contains("http://www.facebook.com/share.php")
					|| url.contains("http://twitter.com/share")
                    || url.contains("https://story.kakao.com/share")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);

				return true;
			}

			// ISP 설치를 위한 예외처리
			if (url.startsWith("ispmobile://")
					|| url.startsWith("cloudplay://")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);

				} catch (android.content.ActivityNotFoundException anfe) {

					String ispMassage = "APP 이 설치되어 있지 않습니다\nAPP 설치 이후 다시 시도해주세요.";
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle("꿈나무 갤러리").setMessage(ispMassage)
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
					builder.show();
				}
				return true;
			}

			// 정보보안 앱 설치 페이지 : hana pay
			if (url.startsWith("hanaansim://")) {
				// Installed: the scheme URL is opened. Not installed: the store page for that
				// fixed package id is opened instead.
				boolean isInstalled = scanInstalledApps(MainActivity.this,
						"com.ilk.visa3d");
				Intent intent;

				if (isInstalled) { // hanaansim://
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else { // market://details?id=com.ilk.visa3d
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + "com.ilk.visa3d"));
					startActivity(intent);
				}

				return true;
			}

			// droidX 앱 설치페이지 : LG U+결제
			if (url.startsWith("droidxantivirusweb")) {
				boolean isInstalled = scanInstalledApps(MainActivity.this,
						"net.nshc.droidxantivirus");

				// When the app is missing nothing opens, yet true still keeps the WebView from
				// loading the scheme.
				if (isInstalled) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				}
				return true;
			}

			// 금융결제 백신팝업
			if (url.startsWith("ahnlabv3mobileplus")) {
				boolean isInstalled = scanInstalledApps(MainActivity.this,
						"com.ahnlab.v3mobileplus");

				// Opens the app's bare scheme rather than the full requested URL.
				if (isInstalled) { // 백신설치 되어 있음
					Intent intent1 = new Intent(Intent.ACTION_VIEW,
							Uri.parse("ahnlabv3mobileplus://"));
					startActivity(intent1);
				}
				return true;

			}

			// 금융결제 백신팝업
			if (url.contains("vguard")
					|| url.contains("ansimclick")
					|| url.contains("smhyundaiansimclick://")
					|| url.contains("smshinhansansimclick://")
					|| url.contains("smshinhancardusim://")
					|| url.contains("droidxantivirus")
					|| url.contains("market://details?id=com.shcard.smartpay")
					|| url.contains("shinhan-sr-ansimclick://")
					|| url.contains("lottesmartpay")
					|| url.contains("com.ahnlab.v3mobileplus")
					|| url.contains("v3mobile")
					|| url.contains("mvaccine")
					|| url.contains("cpy")
					|| url.contains("http://m.ahnlab.com/kr/site/download")
					|| url.contains("com.lotte.lottesmartpay")
					|| url.contains("com.lcacApp")
					|| url.contains("lotteappcard://")
					|| url.contains("kb-acp")
					|| url.contains("kftc-bankpay")
					|| url.contains("smartxpay-transfer")
					|| url.contains("eftpay")) {

				Intent intent;
				// Store, installer and vaccine-start URLs are opened as-is. If nothing handles
				// them, false lets the WebView attempt the load.
				if (url.contains("smartvaccinecheck://")
						|| url.contains("http://market.android.com")
						|| url.contains("intent://mvaccine")
						|| url.contains("//mvaccine")
						|| url.contains("mvaccinestartbg://")
						|| url.contains("market://")
						|| url.endsWith(".apk")) {
					// 구글 다운로드 설치(mvaccine://)
					// 인터넷 다운로드 설치(intent://mvaccine)
					// 백신 mvaccinestartbg://
					// 설치 url

					Uri uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
						return true;
					} catch (android.content.ActivityNotFoundException anfe) {
						return false;
					}
				}

				// Parsed as an intent URI and narrowed for the branches below; a parse error is
				// swallowed here.
				intent = null;
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					restrictToBrowsable(intent);

				} catch (URISyntaxException ex) {
				}

				if (url.startsWith("intent")) { // 구글앱 인텐트

					try {
						// If nothing resolves and a package is named, a store search for that
						// package is opened. Otherwise the intent's data string is reopened as a
						// plain view intent.
						if (getPackageManager().resolveActivity(intent, 0) == null) {
							String pn = intent.getPackage();
							if (pn != null) {
								Uri uri = Uri.parse("market://search?q=pname:" + pn);
								intent = new Intent(Intent.ACTION_VIEW, uri);

								startActivity(intent);

								return true;
							}
						}

						Uri uri = Uri.parse(intent.getDataString());

						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

						return true;
					} catch (android.content.ActivityNotFoundException anfe) {
						anfe.printStackTrace();

					}
					return false;
				} else if (url.contains("kb-acp")) {
					// Starts the parsed intent when an activity resolves it, or else the store
					// page of a fixed card app. Any exception is printed, and true is returned
					// either way.
					Context context = MainActivity.this;
					try {
						if (intent.resolveActivity(context.getPackageManager()) != null) {
							context.startActivity(intent);
						} else {
							Uri marketUri = Uri.parse("market://details?id=com.kbcard.cxh.appcard");
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW).setData(marketUri);
							context.startActivity(marketIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						return true;
					} catch (android.content.ActivityNotFoundException anfe) {
						anfe.printStackTrace();
					}
					return false;
				} else {

					// Other matches are opened as a plain view intent on the raw URL; false
					// follows only when no handler exists.
					try {
						Uri uri = Uri.parse(url);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

						return true;
					} catch (android.content.ActivityNotFoundException anfe) {
						anfe.printStackTrace();
					}
					return false;
				}
			}

			if (url.contains("/mobile/member/auth/logout.do")
                    || url.contains("/mobile/member/auth/logout")) {
				// Clears the four login values before posting. Because auto login is now empty,
				// postUrlWithAuth sends the logout URL with an empty body.
				prefs.putString("PREF_COOKIE_ID", "");
				prefs.putString("PREF_COOKIE_NAME", "");
				prefs.putString("PREF_COOKIE_AUTH_TOKEN", "");
				prefs.putString("PREF_COOKIE_AUTO_LOGIN", "");
                LoginHelper login = new LoginHelper(
                        getApplicationContext(), MainActivity.this);
                login.reportLogin();
				postUrlWithAuth(view, url);
			} else if (url.contains("/mobile/diary/artworks/view.do")
                    || url.contains("/mobile/diary/artworks/view")) {
				// Turns on pinch zoom without the on-screen buttons. The setting stays on for
				// every page loaded afterwards.
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDisplayZoomControls(false);
				postUrlWithAuth(view, url);
			} else {
				postUrlWithAuth(view, url);
			} // else 자동 로그인, 쿠키정보 받기, 자동로그인 값의 따라 post data를 설정

			return true;
		}

	}

	// 웹 페이지에서 전달된 intent를 브라우저에서 열 수 있는 형태로 제한
	private static void restrictToBrowsable(Intent intent) {
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
	}

	// 현재페이지 다시 로드할지
	private boolean reloadOnResume = false;

	// 마지막으로 요청한 URL
	private String lastUrl;

    /**
     * 단말 앱 목록에서 파라미터의 패키지 명과 일치하는 값이 있는 지 확인한다
     * @param Context context : 현재 컨텍스트
     * @param String packageName : 앱 목록에서 일일이 조사할 패키지명
     * @return package가 설치된 리스트에 존재하면 true, 존재하지 않으면 false
     */
    private static boolean scanInstalledApps(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> installedApps = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app : installedApps) {

            if (app.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

	// 자동 로그인을 위한 메소드
	private void loadLoginUrl(String url) {
        lastUrl = url;

        String authToken = prefs.getString("PREF_COOKIE_AUTH_TOKEN", "");
        String autoLogin = prefs.getString("PREF_COOKIE_AUTO_LOGIN", "");

        try {
            if ("Y".equals(autoLogin) && isSiteUrl(url)) {
                String postData = "authToken="
                        + URLEncoder.encode(authToken, "UTF-8");
                webView.postUrl(url, postData.getBytes());
            } else {
                // Even without a token the request is a POST, with an empty body.
                webView.postUrl(url, "".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

	// 인증 토큰은 앱 홈과 같은 호스트로만 보낸다
	private boolean isSiteUrl(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equals(Uri.parse(getString(R.string.app_home)).getHost());
	}

	/**
	 * @Method Name : postUrlWithAuth
	 * @Method 설명 :자동 로그인 시 인증 토큰을 POST 데이터로 보내기
	 */
	private void postUrlWithAuth(WebView viewer, String url) {
        lastUrl = url;

        String authToken = prefs.getString("PREF_COOKIE_AUTH_TOKEN", "");
        String autoLogin = prefs.getString("PREF_COOKIE_AUTO_LOGIN", "");

        try {
            if ("Y".equals(autoLogin) && isSiteUrl(url)) {
                String postData = "authToken="
                        + URLEncoder.encode(authToken, "UTF-8");

                viewer.postUrl(url, postData.getBytes());
            } else {
                viewer.postUrl(url, "".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

	/**
	 * The order matters: bindViews and prefs must be ready before setupWebView, because its first
	 * load reads both.
	 */
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

		bindViews();

		prefs = new PrefStore(getApplicationContext());

		// PREF_FIRST_INSTALL defaults to "N", so this runs on a fresh store once isFirstRunReady
		// allows it; writing "Y" keeps it from running again.
		if("N".equals(prefs.getString("PREF_FIRST_INSTALL", "N")) && isFirstRunReady()) {
			prefs.putString("PREF_FIRST_INSTALL", "Y");
			prefs.putBoolean("PREF_NOTICE_ALRAM_VALUE", true);
		}

		progressBar = findViewById(R.id.progress_bar);

		setupWebView();
	}
	
	/**
	 * Configures the WebView, attaches the bridge and clients, and only then starts the first
	 * load, so every callback is in place for it.
	 */
	private void setupWebView() {		
		webView.getSettings().setJavaScriptEnabled(true); // 자바스크립트가 쓰는것을 허용한다
		webView.getSettings().setTextZoom(100); //글씨크기 고정

		// Exposes AndroidBridge to page script as window.AndroidInterface, which carries
		// setCookieInfo and setAutoLoginResult.
		webView.addJavascriptInterface(new AndroidBridge(), "AndroidInterface"); // 쿠키
																					// 등에
																					// 필요
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		String ua = webView.getSettings().getUserAgentString();
		// Example: "... Chrome/xx Mobile Safari/yy" becomes "... Chrome/xx Mobile Safari/yy
		// HMOKA_ANDROID MOBILE", and the next replace turns it into "... /xx Mobile /yy
		// HMOKA_ANDROID MOBILE".
		webView.getSettings().setUserAgentString(ua + " HMOKA_ANDROID MOBILE"); // userAgent에 앱 식별 문자열을 달아줌

        String newUserAgent = webView.getSettings().getUserAgentString();
        newUserAgent = newUserAgent.replace("Chrome", "").replace("Safari", "").replace("safari", ""); // Chrome, Safari 문자열 제거

        webView.getSettings().setUserAgentString(newUserAgent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Third-party cookies are accepted for this WebView only; the call exists from
			// Lollipop onward, which explains the version check.
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebChromeClient(new WebChromeClient() {
			// Shows page alerts as native dialogs. result.confirm runs only on OK, and the dialog
			// cannot be cancelled, so the page's script waits until OK is pressed.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(getString(R.string.app_name))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

		});

		// 페이지 로딩 작업
		webView.setWebViewClient(new PageClient()); // 내부 webview CALL
		
		// The first load goes through loadLoginUrl, which also sets lastUrl.
		loadLoginUrl(getString(R.string.app_home));

		// 디버깅 모드 상태 경우에만 web debugging 기능 활성화
		ApplicationInfo applicationInfo = getApplicationInfo();
		// Remote content debugging turns on only when the installed build is marked debuggable.
		if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Returns true without inflating anything, so no menu items appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// android back 처리
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only a back key with WebView history is routed to onBackPressed here; other keys take
		// the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			onBackPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 뒤로가기 버튼을 이용한 페이지 이동
	private boolean exitPending = false;
	private Timer backTimer;
    @Override
    public void onBackPressed() {
        String currUrl = webView.getUrl();
        if (currUrl != null && currUrl.contains("/mobile/main/index.do")) {
            if (exitPending == false) {
                Toast.makeText(
                        this,
                        "뒤로 버튼을 한번 더 누르면 종료합니다.",
                        Toast.LENGTH_LONG).show();
                exitPending = true;
                TimerTask timerSchedule = new TimerTask() {
                    public void run() {
                        backTimer.cancel();
                        backTimer = null;
                        exitPending = false;
                    }
                };
                // A leftover timer is cancelled first, so only one timer can lower the flag.
                if (backTimer != null) {
                    backTimer.cancel();
                    backTimer = null;
                }
                backTimer = new Timer();
                // The Timer runs its task on its own thread, which clears both exitPending and
                // backTimer.
                backTimer.schedule(timerSchedule, (2 * 1000));
            } else {
                // 종료
                if (currUrl.contains("/mobile/main/index.do")) {
                    super.onBackPressed();
                }
            }
        } else {
            // 히스토리 뒤로, 없으면 종료
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		if(reloadOnResume) {
			loadLoginUrl(lastUrl);
			reloadOnResume = false;
		}
	}

	private CustomDialog pushDialog;
	private AgreeOnlyDialog agreeDialog;
	// 파라미터 구분으로 팝업 처리(0: 푸시동의 여부 팝업, 1: 광고성 푸시 동의 팝업, 2: 접근권한 팝업)
	private void showPushDialog(int chk) {
		switch(chk) {
			case 0:
				pushDialog = new CustomDialog(this, getString(R.string.base_push_title),
					new View.OnClickListener() {
						@Override 
						public void onClick(View v) {
                            LoginHelper login = new LoginHelper(getApplicationContext(), MainActivity.this);
                            login.reportLogout();

                            prefs.putBoolean("PREF_NOTICE_ALRAM_VALUE", true);

                            // 다음 팝업 show
                            pushDialog.dismiss();
                            showPushDialog(1);
						}
					},
					new View.OnClickListener() {
						@Override 
						public void onClick(View v) {
							prefs.putBoolean("PREF_NOTICE_ALRAM_VALUE", false);

                            sendPushSetting("N");

							pushDialog.dismiss();
						}
					});
				pushDialog.show();

				break;
			case 1:
				pushDialog = new CustomDialog(this, getString(R.string.ads_push_title),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendPushSetting("Y");

								pushDialog.dismiss();
							}
						},
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                sendPushSetting("N");

								pushDialog.dismiss();
							}
						});
				pushDialog.show();

				break;
			case 2:
				agreeDialog = new AgreeOnlyDialog(this,  new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefs.putBoolean("PREF_APP_ACCESS_AGREE", true);

						agreeDialog.dismiss();
					}
				});
				agreeDialog.show();
				break;
		}
	}

	/**
	 * These fields are overwritten by each request, and results are routed by the action string
	 * passed to execute, not by these fields.
	 */
	private HttpTask requestTask;
	private String requestUrl;
	private String requestAction;
	private void requestPushInfo(String id) {
		requestUrl = "https://www.dreamtree-gallery.example/app/main/getPushInfo.do";
		HashMap<String, Object> params = new HashMap<>();
		params.put("requestUrl", requestUrl);
		params.put("custId", id);

		requestAction = "getPushInfo";
		requestTask = new HttpTask(resultListener, this);
		requestTask.execute(requestAction, params);
	}

	/**
	 * Remembers the last answer sent, because the setPushInfo reply body is not read and the toast
	 * text depends on this value.
	 */
	private String pushYn;
	private void sendPushSetting(String yn) {
		requestUrl = "https://www.dreamtree-gallery.example/app/main/setPushInfo.do";
		HashMap<String, Object> params = new HashMap<>();
		params.put("requestUrl", requestUrl);
		params.put("custId", prefs.getString("PREF_COOKIE_ID", ""));
		params.put("pushYn", yn);

		requestAction = "setPushInfo";
		pushYn = yn;
		requestTask = new HttpTask(resultListener, this);
		requestTask.execute(requestAction, params);
	}

	/**
	 * Forwards every HttpTask result to handleRequestResult with the action name it was started
	 * with.
	 */
	ResultCallback resultListener = new ResultCallback() {
		@Override
		public void onResult(String action, String result) {
			handleRequestResult(action, result);
		}
	};

	private void handleRequestResult(String action, String result) {
		// A present, non-null MOKA_PUSH_YN keeps notices on without asking. A missing or JSON-null
		// value opens consent dialog 0. An unparseable reply is only printed.
		if("getPushInfo".equals(action)) {
			JSONObject resultObj;
			try {
				resultObj = new JSONObject(result);
				if(!resultObj.isNull("MOKA_PUSH_YN")) {
                    LoginHelper login = new LoginHelper(getApplicationContext(), MainActivity.this);
                    login.reportLogout();

					prefs.putBoolean("PREF_NOTICE_ALRAM_VALUE", true);
				} else {
					showPushDialog(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if("setPushInfo".equals(action)) {
			// 현재 날짜를 알림 문구에 표시
			Calendar mCal = Calendar.getInstance();
			StringBuilder sb = new StringBuilder();
			sb.append(mCal.get(Calendar.YEAR)).append("년 ");
			// Calendar months start at zero, so March reads as 2 and is shown as 3.
			sb.append(mCal.get(Calendar.MONTH) + 1).append("월 ");
			sb.append(mCal.get(Calendar.DAY_OF_MONTH)).append("일 ");
			if("Y".equals(pushYn)) {
				Toast.makeText(this, "[DREAM] " + sb.toString() + " APP광고성 알림 수신 동의가 처리되었습니다.", Toast.LENGTH_LONG).show();
			} else if("N".equals(pushYn)){
				Toast.makeText(this, "[DREAM] " + sb.toString() + " APP광고성 알림 수신 거부가 처리되었습니다.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout.
	 */
	private void bindViews() {
		webView = findViewById(R.id.webview);
	}

}
