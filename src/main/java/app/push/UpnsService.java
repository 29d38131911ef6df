/*
 * Keeps one MQTT connection to a push server alive from a JobService: it opens the connection,
 * subscribes to a topic named after the stored client id, and schedules retries when the
 * connection drops. Public entry points such as actionStart, connectWithThrottle, reconnect,
 * onConfigChanged and cancelReconnect store the caller's Context in a static field and lead into
 * reconnectIfNecessary. That method either connects on a new thread or, after three counted
 * attempts with reallocation enabled, waits a random delay and fetches new server info before
 * retrying. connect runs the MQTT handshake through an AsyncTask on a shared pool, and failures
 * arm a Timer that calls reconnect. The client, client id, context, wake lock and throttle
 * timestamp are static, so all instances share them.
 */
package app.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobService;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mpush.eclipse.paho.client.mqttv3.MqttClient;
import mpush.eclipse.paho.client.mqttv3.MqttConnectOptions;
import mpush.eclipse.paho.client.mqttv3.MqttException;
import mpush.eclipse.paho.client.mqttv3.internal.MemoryPersistence;
import mpush.eclipse.paho.client.mqttv3.internal.logging.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsService extends JobService {
    private final String tag = UpnsService.class.getSimpleName();
    /**
     * Replaced by each successful connect and set to null whenever the connection is dropped here,
     * so every caller checks for null and isConnected before using it.
     */
    public static MqttClient mqttClient;
    /**
     * Loaded from the "UPNS_PSID" preference in connect and used as the MQTT client id, the user
     * name, the subscription topic and the seed of the password.
     */
    public static String clientId = "";
    private final String startedKey = "isStarted";
    /**
     * Preference key for the last delay chosen by scheduleReconnectDelayed, which cycles it
     * through three retry constants.
     */
    private final String retryIntervalKey = "retryInterval";
    /**
     * Preference key for the upper bound of the random wait before reallocation, cycled through
     * three reallocate constants and reset to the first after a successful subscribe.
     */
    private final String retryReallocateKey = "retryReallocateInterval";

    static Executor connectExecutor;
    public AsyncTask<Void, Void, Void> connectTask = null;
    /**
     * Set to true just before the connect task starts and cleared when it finishes, fails or times
     * out, so overlapping connect calls return early instead of opening a second client.
     */
    private boolean connecting = false;
    /**
     * Registered on the application context the first time reconnectIfNecessary runs, and only
     * while this static field is still null.
     */
    static receiver.RestartReceiver screenReceiver;
    private boolean reconnectEnabled = true;
    private common.PushConfig pushConfig;
    static UpnsService instance;
    static {
        // The queue is an unbounded LinkedBlockingQueue, so ThreadPoolExecutor queues work rather
        // than growing past the 5 core threads, and allowCoreThreadTimeOut lets idle core threads
        // exit after 10 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 50,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        connectExecutor = executor;
    }
    /**
     * Overwritten by most public methods, and Timer, Handler and AsyncTask code reads it when that
     * code runs, so background work uses whichever context was stored last.
     */
    private static Context context;

    public UpnsService() {
        super();
    }

    static boolean foreground;

    /**
     * Requests reconnect info only when the network is up and a server URL is stored. The callback
     * drops any live client and then calls reconnectIfNecessary, which takes the plain connect
     * path because the reallocation branch has already reset reconnectCount to 0.
     */
    private void fetchServerInfo(final Context context) {
        String serverUrl = util.PushUtil.getString("UPNS_SERVER_URL", context);
        if (util.PushUtil.isNetworkConnected(UpnsService.context) && !TextUtils.isEmpty(serverUrl)) {
            new ServerTask() {

                @Override
                public void onResult(Map<String, String> map) {
                    common.DebugLog.debug(tag, tag + " RECONNECT_SERVERINFO task Completed! resultCode:: " + map.toString());
                    if (mqttClient != null && mqttClient.isConnected()) {
                        try {
                            mqttClient.disconnect(0);
                            mqttClient = null;
                            reconnectCount = 0;
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                    reconnectIfNecessary(context);
                }
            }.requestReconnectInfo(UpnsService.context);
        } else {
            // The URL is checked before the network, so a missing URL is the failure logged when
            // both preconditions fail.
            if (TextUtils.isEmpty(serverUrl)) {
                common.PushLogger.debug("UPNS SERVER INFO( Url ) is NULL");
                return;
            }
            if (!util.PushUtil.isNetworkConnected(UpnsService.context)) {
                common.PushLogger.debug("Network Error: Not connected.");
                return;
            }
        }
    }

    /**
     * Synchronized on the instance, so two entry points cannot both decide to start a connect or a
     * reallocation at the same moment on the same object.
     */
    private synchronized void reconnectIfNecessary(final Context context) {

        this.context = context;

        if (screenReceiver == null) {
            screenReceiver = new receiver.RestartReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.PACKAGE_RESTARTED");
            this.context.getApplicationContext().registerReceiver(screenReceiver,filter);
        }

        common.DebugLog.debug(tag, "[UPNSService] reconnectIfNecessary Reconnecting...");
        // Does work only while there is no connected client, so repeated calls during a healthy
        // connection just reach the else branch.
        if (this.mqttClient == null || !this.mqttClient.isConnected()) {
            if (isNetworkAvailable()) {
                common.DebugLog.debug(tag, "[UPNSService] Reconnecting...isNetworkAvailable");
                common.DebugLog.debug(tag, "[UPNSService] Reconnecting...mReconnectCount: " + reconnectCount);
                String serverUrl = util.PushUtil.getString("UPNS_SERVER_URL", this.context);
                // Reallocation needs the feature flag, a stored URL and at least three counted
                // attempts. The count rises in the else branch below and is reset here, in
                // fetchServerInfo, onConfigChanged, cancelReconnect and after a successful
                // subscribe.
                if (util.PushUtil.isReallocateEnabled(this.context) && !TextUtils.isEmpty(serverUrl) && reconnectCount >= 3) {

                    Random r = new Random();
                    int retryInterval = util.PushUtil.getInt(retryReallocateKey, this.context, common.PushConstants.reallocateIntervalFirst);
                    int nextInterval = common.PushConstants.reallocateIntervalFirst;

                    // The stored bound is used now and its successor is stored for next time:
                    // first becomes second, second becomes third, third becomes first, and any
                    // other stored value makes the next bound the first.
                    if (retryInterval == common.PushConstants.reallocateIntervalFirst) {
                        nextInterval = common.PushConstants.reallocateIntervalSecond;
                    } else if (retryInterval == common.PushConstants.reallocateIntervalSecond) {
                        nextInterval = common.PushConstants.reallocateIntervalThird;
                    } else if (retryInterval == common.PushConstants.reallocateIntervalThird) {
                        nextInterval = common.PushConstants.reallocateIntervalFirst;
                    }


                    util.PushUtil.putInt(retryReallocateKey,
                            nextInterval, this.context);

                    // Gives a delay from 1 to retryInterval milliseconds inclusive, for example 1
                    // to 5000 when the stored bound is 5000. A stored bound of zero or less makes
                    // nextInt throw IllegalArgumentException.
                    int interval = r.nextInt(retryInterval) + 1;
                    long now = System.currentTimeMillis();
                    reconnectCount = 0;
                    common.DebugLog.debug(tag, "[UPNSService] Reconnecting...interval: " + interval);


                    Intent i = new Intent();
                    i.setClass(this.context, receiver.RestartReceiver.class);
                    i.setAction(this.context.getPackageName() + ".RESTART_PUSHSERVICE");
                    i.putExtra("ACTION", ".REALLOCATE_PUSHSERVICE");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

                    // The delayed call to reallocate adds a second random wait on top of this one,
                    // drawn against the bound that was just stored.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reallocate(UpnsService.this.context);
                        }
                    }, interval);

                } else {
                    // Each plain attempt is counted here before it is known to fail. The connect
                    // runs on its own thread because connect can block for up to 6000 ms waiting
                    // on its task.
                    reconnectCount++;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connect(UpnsService.this.context);
                        }
                    }).start();
                }
            } else {
                common.PushLogger.info("isNetworkAvailable : false");
                // With no network, the retry is pushed 180000 ms (3 minutes) out through the same
                // Timer used for other reconnects.
                scheduleReconnectDelayed(UpnsService.this.context, 180000);
            }
        } else {
            common.DebugLog.debug(tag, "[UPNSService] reconnectIfNecessary else.");
            try {
                this.mqttClient.sendNotifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the connecting flag first so that a flag left over from an earlier attempt cannot
     * block this start. It returns early, without touching networkReceiver, when a client is
     * already connected.
     */
    private synchronized void startConnection(Context context) {
        this.context = context;
        common.DebugLog.debug(tag, "[UPNSService] Starting service...");
        // 연결되지 않았을때만 시작
        connecting = false;
        if (this.mqttClient == null || !this.mqttClient.isConnected()) {
            connect(this.context);
        } else {
            common.DebugLog.debug(tag, "[UPNSService] Attempt to start connection that is already active");
            return;
        }

        // Unregisters before registering so the receiver is never added twice. The exception
        // thrown when it was not yet registered is deliberately ignored.
        try {
            if (networkReceiver != null) {
                this.context.getApplicationContext().unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {

        }
        this.context.getApplicationContext().registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Disconnects with no quiesce time and drops the reference. If disconnect throws, the
     * exception is swallowed and mqttClient keeps its old value.
     */
    public static void stopConnection(){
        try {
            if(mqttClient!=null) {
                mqttClient.disconnect(0);
                mqttClient=null;
            }
        } catch (Exception e){

        }
    }

    /**
     * At most one Timer is kept, because scheduleReconnectDelayed cancels the old one before
     * creating the next.
     */
    Timer reconnectTimer = null;

    private void cancelReconnectTimer(){
        if(reconnectTimer!=null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }
    /**
     * Checks in this order: the stop flag, loading the config, the connecting flag, the network, a
     * non-empty client id and an existing connected client. Only when all of them pass does it
     * create the task and wait for it.
     */
    private void connect(Context context) {
        this.context = context;
        boolean isKillApplication = util.PushUtil.getBoolean("UPNS_STOP", context, false);

        if (isKillApplication) {
            common.PushLogger.info("UPNS SERVICE already stopped");
            return;
        }

        if (pushConfig == null) {
            manager.ConfigManager.getInstance().load(this.context);
            pushConfig = manager.ConfigManager.getInstance().getConfig(this.context);
        }
        common.DebugLog.debug(tag, "[UPNSService] Connecting...");

        if (connecting) {
            common.DebugLog.debug(tag, "[UPNSService] isConnecting..." + connecting);
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }
        clientId = util.PushUtil.getString("UPNS_PSID", context);

        common.DebugLog.debug(tag, "[UPNSService] connect mMqttClientId: " + clientId);

        if (TextUtils.isEmpty(clientId)) {
            common.DebugLog.error(tag, "[UPNSService] psid is null");
            return;
        }

        if(mqttClient!= null && mqttClient.isConnected()){
            connecting = false;
            common.PushLogger.debug("is connect [ connected ]");
            return;
        }
        // Set on the calling thread before the task starts, so a second caller arriving while the
        // task runs returns at the check above.
        connecting = true;
        final Context ctx = context;
        AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    boolean useSSL = util.PushUtil.getBoolean("KEY_IS_UPNS_SSL", UpnsService.context, false);
                    String serverUrl = util.PushUtil.getString("UPNS_SERVER_URL", UpnsService.context);
                    String sslPort = util.PushUtil.getString("KEY_SSL_PORT",ctx);
                    String tcpPort = util.PushUtil.getString("KEY_TCP_PORT",ctx);

                    if (useSSL) {
                        serverUrl = serverUrl.replaceAll("tcp", "ssl");
                        if(!TextUtils.isEmpty(sslPort)&& !TextUtils.isEmpty(tcpPort)) {
                            serverUrl = serverUrl.replaceAll(tcpPort, sslPort);
                        }
                    } else {
                        serverUrl = serverUrl.replaceAll("ssl", "tcp");
                        if(!TextUtils.isEmpty(sslPort)&& !TextUtils.isEmpty(tcpPort)) {
                            serverUrl = serverUrl.replaceAll(sslPort, tcpPort);
                        }
                    }

                    String recvType = util.PushUtil.getStringOrDefault("KEY_RECEIVE_CONFIRM_TYPE", UpnsService.context, "auto");
                    PushLog.setDebugOn(common.DebugLog.debugEnabled);
                    PushLog.setUseLogging(common.DebugLog.debugEnabled ? "Y" : "N", UpnsService.context);
                    common.DebugLog.debug(tag, "[UPNSService] Request upns server url:" + serverUrl);

                    if (!TextUtils.isEmpty(serverUrl)) {
                        // Only the "manual" confirm type uses the four-argument constructor with
                        // the extra true argument, and every other value, including the "auto"
                        // default, uses the three-argument one.
                        if(!TextUtils.isEmpty(recvType) && "manual".equals(recvType)) {
                            mqttClient = new MqttClient(serverUrl, clientId, new MemoryPersistence(), true);
                        } else {
                            mqttClient = new MqttClient(serverUrl, clientId, new MemoryPersistence());
                        }

                        mqttClient.setCallback(new callback.PushCallback(UpnsService.context));
                        MqttConnectOptions options = new MqttConnectOptions();
                        // With cleanSession false, MQTT tells the broker to keep this client id's
                        // session and subscriptions across reconnects.
                        options.setCleanSession(false);

                        String logStatus = util.PushUtil.getStringOrDefault("KEY_RECEIVE_CONFIRM_TYPE",UpnsService.context, "auto");
                        // Starts at 10 seconds and is replaced by the "KEY_MQTT_TIMEOUT"
                        // preference. If reading it fails, the 10 is kept.
                        int timeout = 10;
                        try{
                            timeout = util.PushUtil.getInt("KEY_MQTT_TIMEOUT",ctx,10);
                            common.PushLogger.info("mqtt timeout : " + timeout + " sec");
                        }catch(Exception e){

                        }
                        options.setConnectionTimeout(timeout);
                        options.setKeepAliveInterval((int) (util.PushUtil.getKeepAliveInterval(UpnsService.context)));
                        options.setKeepAliveWaitSecs((int) util.PushUtil.getKeepAliveWaitSecs(UpnsService.context));
                        // The password is derived from the client id alone, so a given id always
                        // yields the same password. For example, "a".hashCode() is 97, which gives
                        // "61", and a negative hash gives eight hex digits because toHexString
                        // treats the value as unsigned.
                        String pass = Integer.toHexString(clientId.hashCode());
                        options.setUserName(clientId);
                        options.setPassword(pass.toCharArray());
                        // A "Y" in "ROLLBACK_CON" replaces the user name for this attempt, and the
                        // flag is written back to "N" only after a successful subscribe.
                        if("Y".equals(util.PushUtil.getStringOrDefault("ROLLBACK_CON",UpnsService.context,"N"))){ // 접속아이디변경
                            options.setUserName("ROLLBACK_CON");
                        }
                        mqttClient.connect(options);
                        String finalServerUrl = serverUrl;
                        // The subscribe runs on the main thread 3500 ms after connect returns and
                        // reads the static client at that moment. Any exception, including the
                        // case where the client has since been cleared, is caught and printed.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mqttClient.subscribe(clientId, 1);
                                    // Reaching this point counts as success, so the attempt
                                    // counter and the elapsed-time origin are reset.
                                    reconnectStartTime = 0;
                                    reconnectCount = 0;
                                    common.DebugLog.debug(tag, "[UPNSService] 접속 성공!! upns server url:" + finalServerUrl);
                                    common.DebugLog.debug(tag, "[UPNSService] 접속 성공!! 접속아이디:" + clientId + " ::: 구독정보:" + clientId);
                                    common.DebugLog.debug(tag, "[UPNSService] 접속 성공!! Keep alive time:" + (int) (util.PushUtil.getKeepAliveInterval(UpnsService.context)));
                                    common.DebugLog.debug(tag, "[UPNSService] 접속 성공!! Keep alive wait secs:" + (int) util.PushUtil.getKeepAliveWaitSecs(UpnsService.context));
                                    util.PushUtil.putString("ROLLBACK_CON","N",UpnsService.context); // 접속아이디변경 원복


                                    // Both interval preferences go back to their first values, so
                                    // the next failure sequence starts its cycle from the
                                    // beginning.
                                    util.PushUtil.putLong(retryIntervalKey, common.PushConstants.retryIntervalFirst, UpnsService.context);
                                    util.PushUtil.putInt(retryReallocateKey, common.PushConstants.reallocateIntervalFirst, UpnsService.context);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 3500);
                    }
                } catch (Exception e) {
                    // Connect failures are logged here rather than rethrown, and onPostExecute
                    // then schedules the retry because the client is still not connected.
                    connecting = false;
                    if (e instanceof MqttException) {
                        if (((MqttException) e).getReasonCode() == MqttException.REASON_CODE_UNEXPECTED_ERROR) {
                            common.DebugLog.debug(tag, "[UPNSService] ResponseCode: " + 6 + " (접속할 다른 서버를 알아내는 로직 구현해야함.)");
                        } else if (((MqttException) e).getReasonCode() == MqttException.REASON_CODE_INVALID_CLIENT_ID) {
                            common.DebugLog.debug(tag, "[UPNSService] ResponseCode: " + 2 + " (해당 클라이언트아이디 허용하지 않음.)");
                        }
                        common.DebugLog.debug(tag, "[UPNSService] ResponseCode: " + ((MqttException) e).getReasonCode());
                    }
                    common.PushLogger.error(common.PushLogger.getStackTrace(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                connecting = false;

                if (mqttClient == null || !mqttClient.isConnected()) {
                    scheduleReconnect(ctx);
                }
                if (!isNetworkAvailable()) {
                    scheduleReconnectDelayed(ctx, 60000);
                }
            }
        };

        common.PushLogger.debug(connectTask.getStatus().toString());
        if (connectTask.getStatus() != AsyncTask.Status.PENDING) {
            connectTask.executeOnExecutor(connectExecutor);
        }
        try {
            common.DebugLog.debug(tag, "[UPNSService] Start 상태:" + connectTask.getStatus());
            // A newly created AsyncTask is in PENDING, so it is started here on connectExecutor
            // and this thread waits at most 6000 ms for doInBackground to finish.
            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                // 연결 결과를 최대 6초간 기다림
                connectTask.executeOnExecutor(connectExecutor).get(6000, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // Reached on timeout, interruption or a failed execution. Cancelling a running
            // AsyncTask means onPostExecute is not called, so this block clears the state and
            // schedules the retry itself.
            common.DebugLog.error(tag, "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): " + connectTask.getStatus() + " :::mConnection: " + mqttClient);
            if (mqttClient == null || !mqttClient.isConnected()) {
                if (connectTask.getStatus() == AsyncTask.Status.RUNNING) {
                    connectTask.cancel(true);
                    connectTask = null;
                }
                connecting = false;
                mqttClient = null;
                common.PushLogger.debug("scheduleReconnt 01");
                scheduleReconnect(context);
            }
        }
        // The field keeps the last task created, which may already be finished or cancelled.
        this.connectTask = connectTask;
    }

    /**
     * The Timer thread calls reconnect with the static context, which goes through the 3000 ms
     * throttle and may send a server-config request.
     */
    private TimerTask createReconnectTask(){
        return new TimerTask() {
            @Override
            public void run() {
                Intent i = new Intent();
                i.setClass(context, receiver.RestartReceiver.class);
                i.setAction(context.getPackageName() + ".RESTART_PUSHSERVICE");
                i.putExtra("ACTION", ".RESTART_PUSHSERVICE");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reconnect(context);
            }
        };
    }

    /**
     * Set by the first scheduleReconnectDelayed call in a failure run and cleared on a successful
     * subscribe. The elapsed time derived from it is only logged.
     */
    private long reconnectStartTime = 0;          // 소켓 재연결 시도 여부 타임
    private int reconnectCount = 0;               // 재연결시도 진행횟수 ( 진행 중 커넥션 실패시 카운트 증가 )

    /**
     * Creates the singleton lazily with the plain constructor and no locking.
     */
    public static UpnsService getInstance() {
        if (instance == null) {
            common.DebugLog.error("UPNSJOBSERVIE", "CREATE UPNSJOBSERVICE");
            instance = new UpnsService();
        }
        return instance;
    }

    public static boolean isNetworkAvailable() {
        network.NetworkChecker nw = new network.NetworkChecker(context);
        return nw.isAvailable(context);
    }

    /**
     * Registered for CONNECTIVITY_CHANGE in startConnection. When the network is up,
     * reconnectIfNecessary may start a connect thread, and subscribeTopic's own connect then
     * returns early if the connecting flag is already set. When the network is down, the client
     * reference is dropped without a disconnect call.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            common.DebugLog.debug(tag, "[UPNSService] 네트워크 상태:" + UpnsService.isNetworkAvailable() + " :: 브로커 연결상태 :" + mqttClient);
            if (UpnsService.isNetworkAvailable()) {
                try {
                    reconnectIfNecessary(context);
                    subscribeTopic();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (null != mqttClient) {
                try {
                    mqttClient = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    };

    /**
     * Sends the acknowledgement only over a connected client, and failures are printed, not
     * propagated.
     */
    private void sendAck(final String messageID) {
        try {
            if (mqttClient != null && mqttClient.isConnected())  {
                mqttClient.pubAck(messageID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to the client id with QoS 1 when connected. Otherwise it runs connect on the
     * calling thread, which can wait up to 6000 ms.
     */
    private void subscribeTopic() {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.subscribe(clientId, 1);
                common.PushLogger.info("subscribe ["+clientId+"]");
            }else {
                connect(this.context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleReconnect(final Context context) {
        scheduleReconnectDelayed(context, -1);
    }

    /**
     * A delay of -1 means "use the cycled interval", and any other value is used as milliseconds.
     * Either way the stored interval advances: with first stored, the Timer is set to the second
     * interval and second is stored, so the delays run second, third, first, second.
     */
    public void scheduleReconnectDelayed(final Context context, int delay) {
        this.context = context;
        common.DebugLog.debug(tag, "[UPNSService] scheduleReconnect...");
        if (reconnectStartTime == 0) {
            reconnectStartTime = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        long elapsed = now - reconnectStartTime;
        common.DebugLog.debug(tag, "[UPNSService] (현재시간-시작시간) = 경과시간: (" + now + "-" + reconnectStartTime + ") =" + elapsed + "ms.");
        long retryInterval = util.PushUtil.getLong(retryIntervalKey, this.context, common.PushConstants.retryIntervalFirst);
        long nextInterval = common.PushConstants.retryIntervalFirst;

        if (retryInterval == common.PushConstants.retryIntervalFirst) {
            nextInterval = common.PushConstants.retryIntervalSecond;
        } else if (retryInterval == common.PushConstants.retryIntervalSecond) {
            nextInterval = common.PushConstants.retryIntervalThird;
        } else if (retryInterval == common.PushConstants.retryIntervalThird) {
            nextInterval = common.PushConstants.retryIntervalFirst;
        }

        util.PushUtil.putLong(retryIntervalKey, nextInterval, this.context);

        try {
            // Each Timer owns a thread, and cancelling the previous one discards its pending
            // reconnect so only the newest schedule fires.
            cancelReconnectTimer();
            TimerTask task = createReconnectTask();
            reconnectTimer = new Timer();
            if(delay == -1) {
                common.PushLogger.verbose("[UPNSService] scheduleReconnect: " + nextInterval + "ms.");
                reconnectTimer.schedule(task, nextInterval);
            } else {
                common.PushLogger.verbose("[UPNSService] scheduleReconnect: " + delay + "ms.");
                reconnectTimer.schedule(task, delay);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    boolean registered = false;

    NetworkRequest networkRequest=null;
    ConnectivityManager.NetworkCallback networkCallback=null;

    /**
     * Writes the static field through the instance, so every instance reports the same value.
     */
    public void setForeground(boolean b){
        this.foreground = b;
    }

    public boolean isForeground(){
        return this.foreground;
    }

    static PowerManager.WakeLock wakeLock = null;
    static boolean wakeLockHeld = false;
    public boolean isWakeLockHeld() {
        return wakeLockHeld;
    }
    /**
     * Adopts the given context only when none is stored. When "KEY_USE_SCREEN_LOCK" is false
     * (default true) it returns before wakeLockHeld changes. wakeLockHeld records the requested
     * state before the lock is actually acquired or released.
     */
    public void updateWakeLock(boolean hold, final Context context){
        try {
            if(this.context==null && context!=null) {
                this.context = context;
            }

            boolean pushJobKillStop = util.PushUtil.getBoolean("KEY_USE_SCREEN_LOCK", this.context, true);
            if(!pushJobKillStop) return;

            wakeLockHeld = hold;
            if(this.wakeLock==null && this.context!=null) {
                PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when
                // acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
                int level = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;

                this.wakeLock = pm.newWakeLock(level, "MPUSH:POWER");
            }
            // The lock is acquired without a timeout, so it stays held until a later call with
            // hold false.
            if(hold) {
                if(this.wakeLock!=null && !this.wakeLock.isHeld())
                    this.wakeLock.acquire();
            } else {
                // new Handler() binds to the calling thread's Looper, so a caller thread without
                // one makes the constructor throw, and the catch below swallows that. After the
                // release the field is nulled, so the next hold creates a fresh lock.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(wakeLock!=null) {
                            if(wakeLock.isHeld())
                                wakeLock.release();
                            wakeLock=null;
                        }
                    }
                },500);
            }

        }catch (Exception e) {

        }
    }

    /* 서버전송 ack */
    public void ackMessage(final Context context, final String msgId) {
        sendAck(msgId);
    }

    /**
     * Waits a random 1 to bound milliseconds on the main looper before fetching server info. When
     * called from reconnectIfNecessary, the bound read here is the successor it just stored. For
     * example, after waiting up to the first bound, this waits up to the second.
     */
    public void reallocate(final Context context){
        this.context = context;
        Random r = new Random();
        int interval = r.nextInt(util.PushUtil.getInt(retryReallocateKey, this.context, common.PushConstants.reallocateIntervalFirst)) + 1;
        common.DebugLog.debug(tag, "[UPNSService] actionReallocate...interval: " + interval);

        Handler h = new Handler(context.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchServerInfo(context);
            }
        }, interval);
    }

    public void reconnect(final Context context){
        connectWithThrottle(context,true);
    }

    /**
     * A live connection is dropped only for "CHANGED_PSID" or "CHANGED_UPNS_URL", so the following
     * reconnect reads the new id or URL. Every other case still falls through to
     * reconnectIfNecessary.
     */
    public void onConfigChanged(final Context context, String action, String msg){
        this.context = context;
        if(util.PushUtil.isNetworkConnected(this.context) && !TextUtils.isEmpty(action)){

            if (mqttClient != null && mqttClient.isConnected()) {
                try {
                    if ("CHANGED_PSID".equals(action) || "CHANGED_UPNS_URL".equals(action)) {
                        mqttClient.disconnect(0);
                        mqttClient = null;
                        reconnectCount = 0;
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }

            }
        }
        reconnectIfNecessary(this.context);
    }

    /**
     * Set right after the first config request is sent, whatever its result, so
     * connectWithThrottle sends that request at most once per process.
     */
    private static boolean configRequested = false;
    static long lastConnectTime = 0;
    /**
     * Calls within 3000 ms of the last accepted call are ignored, and only accepted calls move the
     * timestamp. For example, after one accepted at 10000, a call at 13000 returns and a call at
     * 13001 proceeds.
     */
    public void connectWithThrottle(final Context context, boolean withConfig){
        this.context = context;
        long now = System.currentTimeMillis();
        if(now - lastConnectTime <= 3000){
            common.PushLogger.warn("not yet time to reconnect.");
            return;
        } else {
            lastConnectTime = now;
        }

        if (pushConfig == null) {
            manager.ConfigManager.getInstance().load(this.context);
            pushConfig = manager.ConfigManager.getInstance().getConfig(this.context);
            if (pushConfig != null && pushConfig.isLogEnabled()) {
                common.DebugLog.setLogging(this.context, "Y", true);
            }
        }

        if(!configRequested && withConfig) {
            new ServerTask(){
                @Override
                public void onResult(Map<String, String> resultData) {
                    try {
                        common.PushLogger.info(new JSONObject(resultData).toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.requestServerConfig(context);
            configRequested = true;
        }

        reconnectIfNecessary(this.context);
    }

    /**
     * Takes the config from the "push_config_info" extra if present and persists three of its
     * values. The restart interval is in seconds, so "30" becomes 30000 ms. A value that cannot be
     * parsed falls back to 60000 ms and reloads the config from ConfigManager.
     */
    public void actionStart(final Context context, final Intent intent) {
        this.context = context;
        common.DebugLog.debug(tag, tag + " upnsservice actionStart");
        if (intent.getSerializableExtra("push_config_info") != null) {
            pushConfig = (common.PushConfig) intent.getSerializableExtra("push_config_info");
            if (pushConfig != null) {
                util.PushUtil.putString("RESTART_INTERVAL", pushConfig.getRestartInterval(), context);
                util.PushUtil.putString("API_TYPE", pushConfig.getApiType(), context);
                util.PushUtil.putString("KEY_RECEIVE_CONFIRM_TYPE", pushConfig.getReceiveConfirmType(), context);
                try {
                    common.PushConstants.restartInterval = (Integer.parseInt(pushConfig.getRestartInterval())) * 1000;
                }catch(Exception e){
                    common.PushConstants.restartInterval = 60 * 1000;
                    try {
                        manager.ConfigManager.getInstance().load(this.context);
                        pushConfig = manager.ConfigManager.getInstance().getConfig(this.context);
                    }catch(Exception ex){

                    }
                }
            }
        }
        if (pushConfig == null) {
            manager.ConfigManager.getInstance().load(this.context);
            pushConfig = manager.ConfigManager.getInstance().getConfig(this.context);
            if (pushConfig != null && pushConfig.isLogEnabled()) {
                common.DebugLog.setLogging(this.context, "Y", true);
            }
        }
        // An API type of "GCM" ends here without connecting. Otherwise, with no network,
        // startConnection runs directly: its connect returns early, but networkReceiver is still
        // registered so a later connectivity change triggers the reconnect.
        if (pushConfig != null && !pushConfig.getApiType().equals("GCM")) {

            if(util.PushUtil.isNetworkConnected(context)){
                common.PushLogger.info(" [upnsservice actionStart] network true.");
                new ServerTask(){
                    @Override
                    public void onResult(Map<String, String> resultData) {
                        String resultCode = "";
                        common.DebugLog.debug(tag, "SERVER CONFIG task Completed! resultCode:: " + resultData.toString());
                        try {
                            // Only a "200" result starts the connection. A "500" result
                            // re-registers with the stored CUID and CNAME when a CUID exists, and
                            // any exception inside this callback is swallowed.
                            if (resultData.isEmpty() || !resultData.containsKey("RESULT_CODE")) {
                                resultCode = "result key is null";
                            } else {
                                if (!resultData.get("RESULT_CODE").equals("200")) {
                                    common.PushLogger.info("result code :" + resultData.get("RESULT_CODE"));
                                    if (resultData.get("RESULT_CODE").equals("500")) {
                                        String cuid = util.PushUtil.getString("CUID", context);
                                        if (!TextUtils.isEmpty(cuid)) {
                                            String cname = util.PushUtil.getString("CNAME", context);
                                            manager.RegisterManager.getInstance().register(context, cuid, cname);
                                        }
                                    }
                                    return;
                                } else {
                                    resultCode = "start";
                                    startConnection(context);
                                }
                            }

                            common.PushLogger.info(resultCode);
                        } catch(Exception e){

                        }
                    }
                }.requestServerConfig(context);
            } else {
                startConnection(context);
            }
        } else {
            common.DebugLog.error("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
        }
    }

    public void resubscribe(final Context context){
        this.context = context;
        subscribeTopic();
    }

    /**
     * Drops a live connection and resets the attempt count, then calls reconnectIfNecessary, which
     * starts a new connect. The pending reconnectTimer is left as it is.
     */
    public void cancelReconnect(final Context context) {
        this.context = context;
        common.DebugLog.debug(tag, "[UPNSService] cancelReconnect...");
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect(0);
                mqttClient = null;
                reconnectCount = 0;
            } catch (MqttException e) {
                e.printStackTrace();
            }

        }
        reconnectIfNecessary(this.context);
    }
}
