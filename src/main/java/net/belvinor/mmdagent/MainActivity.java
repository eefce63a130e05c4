/*
 * Hosts the app: it creates the native engine and the NativeUtils helper, lays out the window and
 * runs the install check on a background thread. Lifecycle events pass the run or pause state and
 * sensor registration on to NativeUtils. A file chosen in another app reaches the engine as
 * FILE_EVENT_SELECT with the alias NativeUtils kept, and sendMessage is how NativeUtils reaches
 * the engine.
 */
package net.belvinor.mmdagent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity implements NativeUtils.Caller {
	//ネイティブ側とのやり取り
	NativeUtils mNativeUtils;
	NativeEngine mEngine;
	Thread mInstallThread;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEngine = new NativeEngine();
		mNativeUtils = new NativeUtils(this);
		mNativeUtils.initWindowLayout();

		// install() posts its dialogs to the UI thread and restarts the activity, so it runs on
		// a worker thread.
		mInstallThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(mNativeUtils.installCheck())
					mNativeUtils.install();
			}
		});
		mInstallThread.start();
	}


	@Override
	protected void onPause() {
		super.onPause();
		mNativeUtils.setState(NativeUtils.STATE_PAUSE);
		mNativeUtils.sensorPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		mNativeUtils.setState(NativeUtils.STATE_RUN);
		mNativeUtils.sensorResume();
	}


	@Override
	protected void onDestroy() {
		mNativeUtils.clear();
		super.onDestroy();
	}


	//インテント形式ファイル選択の結果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code sends nothing; the parameter is alias|path.
		if(requestCode == NativeUtils.INTENT_CHOICEFILE && resultCode == RESULT_OK)
			sendMessage("FILE_EVENT_SELECT", mNativeUtils.mIntentAlias + "|" + data.getData().getPath());
	}


	@Override
	public void sendMessage(String sendMsg, String param) {
		mEngine.sendMessage(sendMsg, param);
	}
}
