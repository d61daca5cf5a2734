/*
 * Listens for call state changes and incoming SMS broadcasts. Texts from the configured platform
 * number that name the current CEX number are sorted by a two-character type code. Navigation and
 * alarm data go to the connection director, and insurance notices go to the info manager. When a
 * call ends and a navigation target is waiting in the naviSp shared preferences, startMap runs two
 * seconds later: it clears the stored target, speaks the place name and opens the map app's
 * navigation screen. The speech callbacks pause the speech near its start to play a bundled audio
 * clip, then resume it.
 */
package cw.cex.logical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.cwits.cex.module.R;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IInfoManager;
import cw.cex.ui.alarmManage.AlarmData;
import cw.cex.ui.alarmManage.SmsTextData;
import cw.cex.ui.util.ParseSmsContent;

import java.util.List;
import java.util.Map;

/**
 * 进行通话状态与短信接收的监听
 * 主要用于导航消息的分析，界面的开启
 *
 */
public class TelPhoneReceiver extends BroadcastReceiver implements SynthesizerPlayerListener {

	/**短信类型*/
	private static final String NAVI_MESSAGE = "B0";
	/**
	 * Type codes as returned by ParseSmsContent.getSmsType; receiveConnection checks each one, and
	 * a message whose code matches none of them is ignored.
	 */
	private static final String VIBRATE_ALARM = "A1";
	private static final String INSURANCE_ALARM = "C0";
	private static final String ILLEAGL_START = "A0";
	private static final String SAVE_ALARM = "A2";
	/**这是短信接收者的固定值*/
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * Created lazily on the first startMap call and reused by later calls on this receiver
	 * instance; the playback callbacks below pause and resume it.
	 */
	private SynthesizerPlayer mSynthesizerPlayer;
	/**
	 * Holds the most recent clip player made in onPlayPercent; each one is released in its own
	 * completion listener.
	 */
	private MediaPlayer mediaPlayer;
	/** 短信中的CEX终端编号*/
	String cexNumber;
	/**短信内容*/
	private String smsContent;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Only the end of a call does any work; ringing and off-hook just log.
			switch (tm.getCallState()) {// 获得通话状态
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("lxh", "\ufffd\u7ef0\u05f4\u032c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("lxh", "\ufffd\u7ef0\u05f4\u032c:\ufffd\ufffd\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd");
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("lxh", "\ufffd\u7ef0\u05f4\u032c\ufffd\ufffd\u0368\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				SharedPreferences preference = context.getSharedPreferences("naviSp", Context.MODE_PRIVATE);
				String navigationLatitude = preference.getString("latitude", "");
				String navigationLongitude = preference.getString("longtitude", "");
				Log.i("lxh", "telphone latitude:"+navigationLatitude+"longtitude:"+navigationLongitude);
				// Both coordinates must be non-empty. startMap blanks them, so a later idle state
				// does not launch navigation again for the same target.
				if(!navigationLatitude.equals("") && !navigationLongitude.equals("")) {
					// The Handler is bound to the looper of the thread running onReceive, so
					// startMap runs on that thread 2000 ms later.
					Handler handle = new Handler();
					handle.postDelayed(new Runnable() {

						@Override
						public void run() {
							startMap(context);
						}
					}, 2000);
				}
				break;
			}

		} else if (intent.getAction().equals(ACTION)) {
			// 获取短信内容
			Bundle bundle = intent.getExtras();
			// A broadcast without extras is skipped.
			if (null != bundle) {
				Object[] smsObj = (Object[]) bundle.get("pdus");
				SmsMessage[] message = new SmsMessage[smsObj.length];
				// 逐条解析PDU
				for (int i = 0; i < smsObj.length; i++) {
					message[i] = SmsMessage.createFromPdu((byte[]) smsObj[i]);
				}
				// 长短信分成几条 PDU，按顺序拼起来
				smsContent = "";
				for (SmsMessage currentMessage : message) {
					smsContent += currentMessage.getDisplayMessageBody();
					Log.i("lxh", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0763\ufffd"+smsContent);
				}
				// 只处理 CEX 平台号码发来的短信
				if (ParseSmsContent.isCEXSmsContent(smsContent)
						&& context.getString(R.string.cex_sms_number).equals(message[0].getOriginatingAddress())) {
					cexNumber = ParseSmsContent
							.getSMSCexNumber(smsContent);
					// Messages that name another CEX number, or none at all (null), are dropped.
					if (cexNumber != null && cexNumber.equals(CEXContext.getCurrentCexNumber())) {
						receiveConnection(smsContent);
					}
				}
			}
		}
	}
	
	/**
	 * 短信接收者对短信的处理
	 * @param smsContent 短信内容
	 */
	private void receiveConnection(String smsContent) {
		// Dispatches on the type code. B0 goes to navigation, A1 and A0 become vibrate and
		// illegal-start alarms, A2 is ignored, and C0 is added to the current CEX number's info
		// manager with type 11. Alarm and insurance texts that fail to parse (null) are dropped.
		if (ParseSmsContent.getSmsType(smsContent).equals(NAVI_MESSAGE)) {
			Map<String, Object> naviMap = ParseSmsContent.getNaviInfo(smsContent);
			/**进行导航的发送*/
			CEXContext.getConnectionDirector().getSmsMessageForNavi(naviMap);
		} else if (ParseSmsContent.getSmsType(smsContent).equals(VIBRATE_ALARM)) {
			AlarmData alarmdata = ParseSmsContent.getAlarmSMS(smsContent, AlarmData.TYPE_VIBRATE);
			if (alarmdata != null) {
				CEXContext.getConnectionDirector().getSmsMessageForAlarm(
						alarmdata);
			}
		} else if (ParseSmsContent.getSmsType(smsContent).equals(
				SAVE_ALARM)) {
			// 此类短信不做处理
		} else if (ParseSmsContent.getSmsType(smsContent).equals(ILLEAGL_START)) {
			AlarmData alarmdata = ParseSmsContent.getAlarmSMS(smsContent, AlarmData.TYPE_ILLEGAL_START);
			if (alarmdata != null) {
				/**进行报警的发送*/
				CEXContext.getConnectionDirector().getSmsMessageForAlarm(
						alarmdata);
			}
		} else if (ParseSmsContent.getSmsType(smsContent).equals(
				INSURANCE_ALARM)) {
			SmsTextData data  = ParseSmsContent.getInsuranceSMS(smsContent);
			if(data != null) {
				IInfoManager im = CEXContext.getInfoManager(CEXContext.getConnectionDirector().getCexNumber());
				im.addInfoManager(data.getContent(), 11,
						null, null);
			}
		}
		
	}
	
	/**
	 * 播报地点并开启高德地图导航界面
	 */
	private void startMap(Context context) {
		SharedPreferences preference = context.getSharedPreferences("naviSp", Context.MODE_PRIVATE);
		String placeName = preference.getString("name", "");
		String navigationLatitude = preference.getString("latitude", "");
		String navigationLongitude = preference.getString("longtitude", "");
		// The stored target is read and then blanked and committed before anything launches, so
		// each target is used once, even when the map app is missing.
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("name", "");
		editor.putString("latitude", "");
		editor.putString("longtitude", "");
		editor.commit();
		if(isExistMap(context)) {
			if (null == mSynthesizerPlayer) { // 创建单例
				mSynthesizerPlayer = SynthesizerPlayer
						.createSynthesizerPlayer(context, "appid=APP_ID_PLACEHOLDER");
			}
			Log.i("lxh", "\ufffd\u7ef0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			// Passing this receiver as the listener routes playback progress to onPlayPercent,
			// which interjects the audio clip.
			mSynthesizerPlayer.playText(placeName+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "ent=vivi21,bft=3", this);
			Log.i("lxh", "\ufffd\u7ef0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u037c");
			// The URI carries the app name as source plus the stored latitude and longitude;
			// setPackage limits the intent to the package that isExistMap checked.
			Uri uri = Uri.parse("androidamap://navi?sourceApplication="+context.getResources().getString(R.string.app_name)+"&lat="
					+ navigationLatitude + "&lon="+navigationLongitude+"&dev=0&style=1");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.autonavi.minimap");
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context rather than from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
		}else {
			Toast.makeText(context, R.string.no_map, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * 判断是否已经安装了高德地图，版本号要求不低于300
	 * @return true 表明在手机设备上安装了对应的地图，否则返回false
	 */
	private boolean isExistMap(Context context) {
		// Example: if that package is installed with versionCode 299 this returns false and
		// startMap shows the no_map toast; 300 or higher returns true.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> infoList = pm.getInstalledPackages(0);
		boolean isExist = false;
		for(int i=0; i<infoList.size(); i++) {
			if(infoList.get(i).packageName.equals("com.autonavi.minimap") && infoList.get(i).versionCode >= 300) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	@Override
	public void onBufferPercent(int percent, int beginPos, int endPos) {

	}

	@Override
	public void onEnd(SpeechError error) {

	}

	@Override
	public void onPlayBegin() {

	}

	@Override
	public void onPlayPaused() {
		// Also called directly from onPlayPercent, so this serves both as the synthesizer's
		// callback and as a plain pause.
		mSynthesizerPlayer.pause();
			
	}

	@Override
	public void onPlayPercent(int percent, int beginPos, int endPos) {
		// Each progress report at 1 percent or below pauses speech and starts a new clip player.
		// When the clip finishes it is released and speech resumes.
		if(percent <= 1) {
			onPlayPaused();
			// Uses the context saved in the global config, because the broadcast context is not in
			// scope in this callback.
			mediaPlayer = MediaPlayer.create(CEXContext.getGlobalConfig().getSavedContext(), R.raw.navi_record);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mSynthesizerPlayer.resume();
				}
			});
		}
	}

	@Override
	public void onPlayResumed() {
		// Resumes the synthesizer whenever it reports a resume.
		mSynthesizerPlayer.resume();
	}
}
