package net.belvinor.mmdagent;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine (renderer and script runner, reached through JNI), which is not
 * part of this build. It logs each message that the app sends to the engine and keeps it, in
 * order, as "type args".
 */
class NativeEngine {
	final List<String> mMessages = new ArrayList<String>();


	void sendMessage(String type, String args) {
		Log.d("NativeEngine", type + " " + args);
		mMessages.add(type + " " + args);
	}
}
