/*
 * Turns command broadcasts into push-service calls and broadcasts each call's outcome back. The
 * "BUNDLE" string extra picks the operation. Each branch reads its input from a Serializable or
 * string extra and starts a ResultTask. The task's onResult fills one shared reply intent with a
 * reply code and the result text, then sends it through ResultSender. PushInitializer runs before
 * any dispatch, and any exception thrown while dispatching is caught and logged at the bottom of
 * onReceive.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import manager.PushInitializer;

import common.LogUtil;
import common.PushLog;

import model.MessageInfo;
import model.RegistInfo;
import model.SendMessageInfo;

import java.util.Map;

import app.push.ResultTask;
import app.push.UpnsService;

import util.ResultSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [UPNS Plugin] UPNS Actions
 * 
 * - UPNS Push service 등록(regPushService) - 사용자 인증(isRegistered)
 * - 메시지 발송(sendMessage)
 * - 수신 확인(confirmReceive)
 * - Badgeno 초기화(initBadgeNo)
 * - 단말 keep alive(appAlive)
 * */
public class UpnsActionReceiver extends BroadcastReceiver {

	/**
	 * Log tag passed to every LogUtil.log call here; PushLog calls do not use it.
	 */
	private static final String TAG = UpnsActionReceiver.class.getSimpleName();

	/**
	 * Overwritten at the start of each onReceive; callbacks that send through
	 * UpnsActionReceiver.this.context use whatever value this field holds when they run.
	 */
	private Context context ;

	/**
	 * [UPNS Actions] <br/>
	 * 1.ACTION_REG_PUSHSERVICE <br/>
	 * 2.ACTION_UNREG_PUSHSERVICE <br/>
	 * 3.ACTION_REG_USER <br/>
	 * 4.ACTION_UNREG_USER <br/>
	 * 5.ACTION_SEND_MESSAGE <br/>
	 * 6.ACTION_READ_CONFIRM <br/>
	 * 7.ACTION_RECEIVE_CONFIRM <br/>
	 * 8.ACTION_REG_GROUP <br/>
	 * 9.ACTION_UNREG_GROUP
	 * 10.ACTION_INITBADGENO
	 * 11.ACTION_APPALIVE
	 * 12.ACTION_IS_REGISTRED
	 * */
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Stored first so the branches and the result callbacks below can reach the context
		// through this field.
		this.context = context;
		try {
			// Runs on every broadcast, including the one without a BUNDLE extra, so the push
			// library is initialised before any service call.
			PushInitializer.get().init(context);	// PushInit
			// The operation name is a string such as ".UPNS_SEND_MESSAGE"; the intent action
			// itself is only checked and logged.
			String action = intent.getStringExtra("BUNDLE");
			
			// A broadcast with no BUNDLE extra only triggers a resubscribe and returns without
			// sending any reply.
			if(action == null) {
				PushLog.debug("[UpnsActionReceiver] Empty Bundle !!");
				UpnsService.getInstance().resubscribe(context);
				return ;
			}
			
			PushLog.info(intent.getStringExtra("LOCAL_BROADCAST"));
			PushLog.debug(intent.getAction());
			// getExtras() holds at least the BUNDLE extra at this point, because a non-null BUNDLE
			// string was read from it.
			PushLog.debug(intent.getExtras().toString());
			
			// A mismatched action is only logged, and dispatch continues anyway; a null action
			// throws here and is handled by the catch at the end.
			if(!intent.getAction().equals(context.getPackageName() + ".ACTION_UPNS"))	// Action Check
				PushLog.debug("[UpnsActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_UPNS");

			// Reply intent shared by all branches; each callback adds a BUNDLE reply code, which
			// is the request code minus its ".UPNS" prefix, and a RESULT string. For example,
			// ".UPNS_REG_USER" is answered with ".REG_USER".
			final Intent broadcastIntent = new Intent(this.context.getPackageName() + ".ACTION_COMPLETED");
			// Tags every reply with API_TYPE "UPNS".
			broadcastIntent.putExtra("API_TYPE", "UPNS");
			
			/** 단말 인증 확인 */
			if(action.equals(".UPNS_IS_REGISTERED_SERVICE")) {
				// Reads the registration info from its own extra key, "upns_checkon_info", unlike
				// the other registration branches, which use "regist_push_info".
				RegistInfo confirmRegInfo 	= (RegistInfo)intent.getSerializableExtra("upns_checkon_info");

				new ResultTask(){
					@Override
					public void onResult(Map<String, String> result) {
						PushLog.verbose(result.toString());
						broadcastIntent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
						// RESULT is the Map's toString, such as "{key=value}", not JSON, so
						// receivers must parse that text form.
						broadcastIntent.putExtra("RESULT", result.toString());
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}

				}.checkRegistered(context, confirmRegInfo);

			/** UPNS 등록 */	
			} else if(action.equals(".UPNS_REG_PUSHSERVICE")) {
				// 등록에 필요한 Info객체 받아오기
				RegistInfo regPushSvcRegInfo 	= (RegistInfo)intent.getSerializableExtra("regist_push_info");
				
				// Regist 작업
				new ResultTask() {

					// The callback only logs, fills the reply and sends it; the registration work
					// itself is started by registerPush below.
					@Override
					public void onResult(Map<String, String> result) {
						// 등록 작업 Completed 후 BroadCasting 되어야할 Data 추가
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: "
								+ result.toString() );
						broadcastIntent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
						broadcastIntent.putExtra("RESULT", result.toString());

						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}

				}.registerPush(context, regPushSvcRegInfo);

			/** UPNS 등록 해제 */	
			} else if(action.equals(".UPNS_UNREG_PUSHSERVICE")) {

				// Unregistration needs no info object; the task is started with execute(context)
				// alone.
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 등록 해제 작업 Completed 후 BroadCasting 되어야할 Data 추가

						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: "
								+ result.toString());
						broadcastIntent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
						broadcastIntent.putExtra("RESULT", result.toString());
						
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.execute(context);

			/** 서비스 변경을 위한 등록 해제 */
			} else if(action.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {

				// Unregistering ahead of a service change only logs its result and broadcasts no
				// reply.
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: "
								+ result.toString());

					}
					
				}.execute(context);
				
			} else if(action.equals(".UPNS_REG_SERVICE_AND_USER")) {

				// Reads the same "regist_push_info" extra as plain registration; this branch
				// registers the service and the user in one registerServiceAndUser call.
				RegistInfo registInfo 	= (RegistInfo)intent.getSerializableExtra("regist_push_info");
				
				// Regist 작업
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 등록 작업 Completed 후 BroadCasting 되어야할 Data 추가
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: "
								+ result.toString() );
						broadcastIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
						broadcastIntent.putExtra("RESULT", result.toString());

						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}

				}.registerServiceAndUser(context, registInfo);

			} else if(action.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {

				// Runs the same registerServiceAndUser call as the branch above; only the reply
				// code ".REG_SERVICE_AND_USER_FOR_CHANGE" differs.
				RegistInfo registInfo 	= (RegistInfo)intent.getSerializableExtra("regist_push_info");
				
				// Regist 작업
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 등록 작업 Completed 후 BroadCasting 되어야할 Data 추가
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: "
								+ result.toString());
						broadcastIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
						broadcastIntent.putExtra("RESULT", result.toString());

						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}

				}.registerServiceAndUser(context, registInfo);

			/** 사용자 정보 등록 */
			} else if(action.equals(".UPNS_REG_USER")) {

				// User registration reads its RegistInfo from the same "regist_push_info" key as
				// service registration.
				RegistInfo regPushSvcRegInfo 	= (RegistInfo)intent.getSerializableExtra("regist_push_info");
				
				// Regist 작업
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 등록 작업 Completed 후 BroadCasting 되어야할 Data 추가
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: "
								);
						// The log line above leaves out the result; the result still goes out in
						// RESULT.
						broadcastIntent.putExtra("BUNDLE", ".REG_USER");
						broadcastIntent.putExtra("RESULT", result.toString());
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}

				}.registerUser(context, regPushSvcRegInfo);

			/** 사용자 정보 등록 해제 */
			} else if(action.equals(".UPNS_UNREG_USER")) {

				// Unregistering a user reads its RegistInfo from the same "regist_push_info" extra
				// as registering one.
				RegistInfo regPushSvcRegInfo 	= (RegistInfo)intent.getSerializableExtra("regist_push_info");
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 작업 Completed 후 BroadCasting 되어야할 Data 추가

						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: "
								+ result.toString());
						broadcastIntent.putExtra("BUNDLE", ".UNREG_USER");
						broadcastIntent.putExtra("RESULT", result.toString());
						
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.unregisterUser(context, regPushSvcRegInfo);

			/** 단위 메시지 발송 */
			} else if(action.equals(".UPNS_SEND_MESSAGE")) {

				// The message to send arrives as a Serializable SendMessageInfo under
				// "send_msg_info"; a different type would throw ClassCastException, which is
				// caught below.
				SendMessageInfo sendmsgInfo = (SendMessageInfo)intent.getSerializableExtra("send_msg_info");
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 작업 Completed 후 BroadCasting 되어야할 Data 추가

						LogUtil.log(TAG,"[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: " 
								+ result.toString() );
						broadcastIntent.putExtra("BUNDLE", ".SEND_MESSAGE");
						broadcastIntent.putExtra("RESULT", result.toString());
						
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.sendMessage(context, sendmsgInfo);

			/** 메시지 Read 확인 */
			} else if(action.equals(".UPNS_READ_CONFIRM")) {

				// Read confirmation takes a MessageInfo from "read_msg_info".
				MessageInfo confirmReadInfo = (MessageInfo)intent.getSerializableExtra("read_msg_info");
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 작업 Completed 후 BroadCasting 되어야할 Data 추가
						
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " 
								+ result.toString() );
						broadcastIntent.putExtra("BUNDLE", ".READ_CONFIRM");
						broadcastIntent.putExtra("RESULT", result.toString());
						
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.confirmRead(context, confirmReadInfo);

			/** 메시지 수신 확인 */
			} else if(action.equals(".UPNS_RECEIVE_CONFIRM")) {
					
				MessageInfo confirmReceiveInfo = (MessageInfo)intent.getSerializableExtra("receive_msg_info");
				// A status of "1" is acknowledged directly through UpnsService and returns early,
				// skipping the ResultTask and the reply. Any other status goes through
				// confirmReceive. A missing extra makes confirmReceiveInfo null, so this line
				// throws and reaches the outer catch.
				if("1".equals(confirmReceiveInfo.getStatus())) {
					UpnsService.getInstance().ackMessage(this.context, confirmReceiveInfo.getMessageId());
					return;
				}
				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 작업 Completed 후 BroadCasting 되어야할 Data 추가
						
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: " 
								+ result.toString() );
						broadcastIntent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
						broadcastIntent.putExtra("RESULT", result.toString());
						
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.confirmReceive(context, confirmReceiveInfo);

			/** 그룹 등록 */
			} else if(action.equals(".UPNS_REG_GROUP")) {

				// Group info is passed on as the raw JSON string, without parsing it here.
				String jsonGroupInfo = intent.getStringExtra("group_info");

				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 등록 작업 Completed 후 BroadCasting 되어야할 Data 추가
						
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " 
								+ result.toString() );
						
						broadcastIntent.putExtra("BUNDLE", ".REG_GROUP");
						broadcastIntent.putExtra("RESULT", result.toString());
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.registerGroup(context, jsonGroupInfo);
				
			/** 그룹 등록 해제 */
			} else if(action.equals(".UPNS_UNREG_GROUP")) {

				// Group unregistration reads the same "group_info" extra and hands the string on
				// unparsed.
				String jsonGroupInfo = intent.getStringExtra("group_info");

				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						// 작업 Completed 후 BroadCasting 되어야할 Data 추가
						
						LogUtil.log(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " 
								+ result.toString() );
						
						broadcastIntent.putExtra("BUNDLE", ".UNREG_GROUP");
						broadcastIntent.putExtra("RESULT", result.toString());
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);
					}
					
				}.unregisterGroup(context, jsonGroupInfo);
			} else if(action.equals(".UPNS_SUBSCRIBE")) {
				// Clears the UPNS_STOP flag before resubscribing; this branch sends no reply.
				ResultSender.setFlag("UPNS_STOP", false, context);
				UpnsService.getInstance().resubscribe(this.context);

				/** Badge number 초기화 */	
			} else if(action.equals(".UPNS_INITBADGENO")) {

				// If parsing fails, the exception is only printed and badgeInfo stays null, yet
				// initBadgeNo is still called with it.
				JSONObject badgeInfo = null;
				try {
					badgeInfo = new JSONObject(intent.getStringExtra("badge_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						LogUtil.log(TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " 
								+ result.toString() );

						broadcastIntent.putExtra("BUNDLE", ".INITBADGENO");
						broadcastIntent.putExtra("RESULT", result.toString());
						ResultSender.send(UpnsActionReceiver.this.context, broadcastIntent);							
					}
					
				}.initBadgeNo(context, badgeInfo);

			/** App alive */	
			} else if(action.equals(".UPNS_APPALIVE")) {

				// As with badge info, a parse failure leaves appAliveInfo null, and appAlive still
				// runs.
				JSONObject appAliveInfo = null;
				try {
					appAliveInfo = new JSONObject(intent.getStringExtra("app_alive_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Captured in a final local so the callback uses this broadcast's context rather
				// than the shared field.
				final Context appContext = context;

				new ResultTask() {

					@Override
					public void onResult(Map<String, String> result) {
						PushLog.print("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! taskNo: " + result.toString() );
						// App-alive sends no ACTION_COMPLETED reply; it signals
						// "UPNS_APPALIVE_UPDATE" through ResultSender.notifyUpdate instead.
						ResultSender.notifyUpdate(appContext, "UPNS_APPALIVE_UPDATE");
					}
					
				}.appAlive(context, appAliveInfo);

			} else if(action.equals(".ALARM_ON")) {
				
				// Acquires the wake lock only when it isn't already held, so a repeated ALARM_ON
				// doesn't acquire it twice.
				if(!UpnsService.getInstance().isWakeLockHeld( )) {
					UpnsService.getInstance().updateWakeLock(true, context);
					PushLog.debug("SCREEN ON");
				}
				
				// The Handler posts to the looper of the thread running onReceive. After 1000 ms
				// it releases the wake lock, but only if it is still held, so the lock is kept for
				// about one second.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(UpnsService.getInstance().isWakeLockHeld( )) {
							UpnsService.getInstance().updateWakeLock(false, context);
							PushLog.debug("SCREEN OFF");
						}
					} 
				}, 1000L);

			} else {	// 지원하지 않는 action
				// An unknown BUNDLE value is only logged; no reply is broadcast.
				LogUtil.log(TAG, "[UpnsActionReceiver] Not supported UPNS action!");
			}
		}catch (Exception e) {
			// Exceptions thrown while dispatching, such as a failed cast of an extra, are logged
			// and swallowed, so the sender gets no reply for that request.
			PushLog.error(e);
		}
	}

}
