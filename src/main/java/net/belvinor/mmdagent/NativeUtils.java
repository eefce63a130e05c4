/*
 * Connects native app code to Android services. It covers vibration, reference-counted sensor
 * registrations whose latest readings feed rotation matrices and orientation angles, and per-alias
 * sound playback. It also builds file and item pickers and popup tweak panels from
 * separator-delimited spec strings, runs an AR camera texture, records the screen through encoders
 * and a muxer, shares files, posts to Twitter, and sends error reports by mail. Results go back
 * through Caller.sendMessage(type, args) on the Context, so that Context must be an Activity that
 * implements Caller. Much of the UI work is posted with runOnUiThread. The popup and input methods
 * need initWindowLayout to have created the anchor layout and the popup map first.
 */
package net.belvinor.mmdagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.serenegiant.encoder.MediaAudioEncoder;
import com.serenegiant.encoder.MediaEncoder;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.encoder.MediaVideoEncoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.UploadedMedia;

/**
 * One instance is the SensorEventListener for every sensor type it registers, so
 * unregisterListener(this) drops all of them at once.
 */
public class NativeUtils implements SensorEventListener {
	//定数
	public final static int MP = ViewGroup.LayoutParams.MATCH_PARENT;
	public final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Values for mState; only STATE_PAUSE is tested, by updateARCamera.
	 */
	public final static int STATE_RUN = 0;
	public final static int STATE_PAUSE = 1;
	public final static int REQUEST_RESTART = 1;
	private final static String MAIL_TO = "mailto:developer@mail.example";
	/**
	 * Request code that choiceFileIntent passes to startActivityForResult.
	 */
	public static int INTENT_CHOICEFILE = 100;
	
	//コンテキスト
	private Context mContext;
	
	//バイブレータ
	private Vibrator mVibrator;
	
	//センサー
	private SensorManager mSensorManager;
	/**
	 * Holds one entry per sensor type, with a reference count. Entries stay here while sensors are
	 * paused, so sensorResume can register them again.
	 */
	private HashMap<Integer, SensorData> mSensorMap;
	/**
	 * True between sensorPause and sensorResume; it keeps repeated pause or resume calls from
	 * acting twice.
	 */
	private boolean mSensorPaused;
	
	//音声再生
	private MediaManager mMediaManager;
	
	//ステータス（一時停止 等）
	protected int mState;
	
	//インテントのエイリアス
	public String mIntentAlias;

	//ポップアップ
	private HashMap<String, PopupWindow> mPopupWindowMap;
	/**
	 * A full-window layout that exists only as the anchor for showAtLocation in popupWindow and
	 * inputText.
	 */
	private LinearLayout mLinearLayout;	
	/**
	 * Only the most recent progress dialog is kept, and that is the one deleteProgressDialog
	 * dismisses.
	 */
	private ProgressDialog mWaitDialog;
	/**
	 * Kept so the next setKeyboardListener call can remove it before adding a new one.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener;

	//ARカメラ
	private CameraTexture mCameraTexture;
	
	//動画撮影（MediaMuxer）
	private MediaMuxerWrapper mMediaMuxerWrapper;
	/**
	 * Only read by renderRecoding, and only while mMediaMuxerWrapper is non-null.
	 */
	private MediaVideoEncoder mMediaVideoEncoder;
	
	
	/**
	 * Holds the latest reading for one sensor type. values starts as three zeros and is later
	 * replaced by a copy of each event's array, which may be longer than three.
	 */
	class SensorData {
		public Sensor instance;
		public int refCount;
		public int delay;
		public float[] values;
		
		/**
		 * The count starts at 1 because an entry is created only by the first sensorON for its
		 * type.
		 */
		SensorData(Sensor instance, int delay) {
			this.instance = instance;
			this.delay = delay;
			this.refCount = 1;
			this.values = new float[3];
		}
	}
		
		
	/**
	 * Maps each alias to one reusable playback entry. Short WAV files go through a shared
	 * SoundPool and everything else through a MediaPlayer per alias. Both kinds report start and
	 * stop events tagged with the alias.
	 */
	class MediaManager {
		private Context mContext;
		private HashMap<String, Entry> entryMap;
		SoundPool soundPool;
		
		
		MediaManager(Context c) {
			mContext = c;
			entryMap = new HashMap<String, Entry>();
			// Allows up to 20 simultaneous streams on the music stream. The last argument is the
			// sample-rate converter quality, set to 0.
			soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
			// The pool has only one load listener, so it hands each load to every SoundEntry, and
			// each entry ignores sample ids other than its own.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					for(Entry e : entryMap.values())
						if(e instanceof SoundEntry)
							((SoundEntry)e).onLoadComplete(soundPool, sampleId, status);
				}
			});
		}
		
		
		/**
		 * The entry type is chosen only the first time an alias is seen, and the alias keeps that
		 * type afterwards. Example: a 500 KB ".wav" gives a SoundEntry, and a 2 MB ".wav" or any
		 * ".mp3" gives a MediaEntry. A later ".mp3" on an alias that already has a SoundEntry
		 * still goes through the SoundPool. File.length() is 0 for a missing file, so a missing
		 * ".wav" also picks SoundEntry.
		 */
		public void start(String alias, String filePath) {
			Entry e = entryMap.get(alias);
			
			//エントリを新しく登録
			if(e == null) {
				if(filePath.endsWith(".wav") && new File(filePath).length() < 1024 * 1024) {
					Log.d("MediaManager.start.SoundEntry", "alias:" + alias + " file:" + filePath);
					e = new SoundEntry(mContext, alias, soundPool);
				}
				else {
					Log.d("MediaManager.start.MediaEntry", "alias:" + alias + " file:" + filePath);
					e = new MediaEntry(mContext, alias);					
				}
			}
			
			e.start(filePath);
			entryMap.put(alias, e);
		}
		
		
		/**
		 * Unknown aliases are ignored here and in pause and resume.
		 */
		public void stop(String alias) {
			Entry e = entryMap.get(alias);
			
			if(e != null)
				e.stop();
		}	
		
		
		public void pause(String alias) {
			Entry e = entryMap.get(alias);
			
			if(e != null)
				e.pause();
		}
		
		
		public void resume(String alias) {
			Entry e = entryMap.get(alias);
			
			if(e != null)
				e.resume();			
		}
						
		
		/**
		 * sendMessage passes the alias as the message parameter, so the receiver can tell which
		 * sound an event belongs to.
		 */
		abstract class Entry {
			protected Context mContext;
			protected String alias;		
			
			Entry(Context c, String a) {
				mContext = c;
				alias = a;
			}
					
			abstract void start(String filePath);
			abstract void stop();
			abstract void pause();
			abstract void resume();
			
			void sendMessage(String message) {
		        ((Caller)mContext).sendMessage(message, alias);
		    }
		}

		
		class MediaEntry extends Entry implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
			private MediaPlayer mediaPlayer;
				
			
			MediaEntry(Context c, String a) {
				super(c, a);			
				mediaPlayer = new MediaPlayer();
			}
			
			
			@Override
			public void start(String filePath) {
				try {
					// Stopping and resetting first returns a reused player to its idle state,
					// which setDataSource needs. prepareAsync then hands control to onPrepared.
					stop();
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					// On failure the player is reset again, so the next start can set a new
					// source.
					stop();
					e.printStackTrace();
				} catch (IOException e) {
					stop();
					e.printStackTrace();
				}
			}
			
			
			@Override
			public void stop() {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			
			
			@Override
			public void pause() {
				mediaPlayer.pause();
			}
			
			
			@Override
			public void resume() {
				mediaPlayer.start();		
			}


			@Override
			public void onPrepared(MediaPlayer mp) {
				// SOUND_EVENT_START is sent when the file is ready, just before playback begins.
				sendMessage("SOUND_EVENT_START");
				mp.start();
			}


			@Override
			public void onCompletion(MediaPlayer mp) {
				// After stop the player stays stopped; the next start resets it.
				sendMessage("SOUND_EVENT_STOP");
				mp.stop();
			}
		}		
		
		/**
		 * id is -1 while no sample is loaded, and pause, resume and stop do nothing in that state.
		 */
		class SoundEntry extends Entry implements SoundPool.OnLoadCompleteListener {
			SoundPool soundPool;
			int id;
			// The stream that play() gave; pause, resume and stop take it, not the sample id.
			int streamId;
			
			SoundEntry(Context c, String _alias, SoundPool _soundPool) {
				super(c, _alias);
				soundPool = _soundPool;
				id = -1;
			}

			
			@Override
			public void start(String filePath) {
				// Unloads any previous sample. Playback starts only later, in onLoadComplete, once
				// the pool finishes loading.
				stop();				
				id = soundPool.load(filePath, 1);		
			}

			
			@Override
			public void stop() {
				if(id >= 0) {
					soundPool.stop(streamId);			
					soundPool.unload(id);
					id = -1;
				}
			}

			
			@Override
			public void pause() {
				if(id >= 0)
					soundPool.pause(streamId);								
			}

			
			@Override
			public void resume() {
				if(id >= 0)
					soundPool.resume(streamId);						
			}

			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Status 0 means the load succeeded. The id check skips loads that belong to other
				// entries, as well as a sample replaced by a newer start before it finished
				// loading. play uses full left and right volume, priority 1, no repeat (loop 0)
				// and normal rate 1.0.
				if(status == 0 && sampleId == id) {
					sendMessage("SOUND_EVENT_START");
					streamId = soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
				}				
			}						
		}

	}
	
	
	/**
	 * Must be implemented by the Context passed in, since every event is delivered by casting
	 * mContext or the Activity to this interface.
	 */
	interface Caller {
		void sendMessage(String sendMsg, String param);
	}
		

	/**
	 * mSensorMap has to exist before clear(), because clear calls sensorOFF, which reads the map.
	 */
	NativeUtils(Context c) {
		mContext = c;
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		mMediaManager = new MediaManager(mContext);
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mSensorMap = new HashMap<Integer, SensorData>();

		clear();
		setState(STATE_RUN);
	}
	

	@Override
    protected void finalize() throws Throwable {
		try {
            super.finalize();
        } catch (Throwable t) {
             throw t;
        } finally {
        	clear();
        }
	}
	
	
	public void setState(int state) {
		mState = state;
	}
	
	
	public void initWindowLayout() {
		// Must run before popupWindow, deletePopupWindow or inputText, because they use
		// mLinearLayout and mPopupWindowMap, which are created only here.
		Activity activity = (Activity)mContext;
		mLinearLayout = new LinearLayout(activity);
		
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.addContentView(mLinearLayout, new LinearLayout.LayoutParams(MP, MP));
		mPopupWindowMap = new HashMap<String, PopupWindow>();		
	}


	/**
	 * Resets the pause flag before dropping every sensor, so a later sensorON starts from a
	 * running state.
	 */
	public void clear() {		
		mSensorPaused = false;
		sensorOFF();		
	}
	
	
	/**
	 * Uses only the first sensor listed for the type, and does nothing when the device has none. A
	 * repeat call just raises the count and keeps the first call's delay. Example: two sensorON
	 * calls for the accelerometer give refCount 2; one sensorOFF(type) lowers it to 1, and the
	 * sensor stays registered.
	 */
	public void sensorON(int type, int delay) {
		List<Sensor> list = mSensorManager.getSensorList(type);
		
		if(list.size() > 0 ) {
			SensorData sensorData = mSensorMap.get(type);
			
			//新しく登録
			if(sensorData == null) {
				Sensor sensor = list.get(0);
				mSensorMap.put(type, new SensorData(sensor, delay));
				mSensorManager.registerListener(this, sensor, delay);
			}
			//参照カウントを増やす
			else
				sensorData.refCount++;
		}
	}
	
	
	/**
	 * Drops every registration and its count at once, whatever the counts were.
	 */
	public void sensorOFF() {
		if(mSensorMap.size() > 0)
			mSensorManager.unregisterListener(this);
		
		mSensorMap.clear();
	}
	
	
	/**
	 * Unregisters only when this is the last reference. A type that was never turned on is
	 * ignored.
	 */
	public void sensorOFF(int type) {
		SensorData sensorData = mSensorMap.get(type);
		
		if(sensorData != null) {
			//登録を削除
			if(1 == sensorData.refCount) {
				mSensorManager.unregisterListener(this, sensorData.instance);
				mSensorMap.remove(type);
			}
			//参照カウントを減らす
			else
				sensorData.refCount--;
		}		
	}

	
	public void sensorPause() {
		// Unregisters the listener but keeps mSensorMap, so sensorResume knows what to register
		// again.
		if(!mSensorPaused) {
			if(mSensorMap.size() > 0)
				mSensorManager.unregisterListener(this);
			
			mSensorPaused = true;
		}
	}
	
	
	public void sensorResume() {
		// Registers each kept sensor again with the delay stored from its first sensorON.
		if(mSensorPaused) {
			for(Map.Entry<Integer, SensorData> e : mSensorMap.entrySet()) {
				SensorData sensorData = e.getValue();
				mSensorManager.registerListener(this, sensorData.instance, sensorData.delay);
			}
			
			mSensorPaused = false;
		}
	}

	
	/**
	 * Returns true whenever the installed version code differs from the one Installer reports,
	 * whether it is older or newer.
	 */
	public boolean installCheck() {		
		Installer installer = new Installer(mContext);
				
		if(installer.installedVersionCode() == installer.versionCode())
			return false;
		else
			return true;
	}
	

	/**
	 * The spinner is posted to the UI thread while extraction runs on the calling thread. The
	 * Activity is then finished and started again with its own Intent, and the zero transitions
	 * and FLAG_ACTIVITY_NO_ANIMATION suppress the animation. Always returns true.
	 */
	public boolean install() {
		Activity activity = ((Activity)mContext);

		startProgressDialog("extracting resource files...");
		Installer installer = new Installer(mContext);
		installer.install();
		deleteProgressDialog();
				
		//Activityを再起動
		Intent intent = activity.getIntent();
		activity.overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
		
		return true;		
	}
	
	
	public void vibrate(long millisec) {
		mVibrator.vibrate(millisec);		
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events for types no longer in the map are dropped. The event's array is cloned because
		// the framework may reuse the event object. Accelerometer readings also drive the camera's
		// autofocus while a camera texture exists.
		int type = event.sensor.getType();
		SensorData sensorData = mSensorMap.get(type);
		
		if(sensorData != null) {
			sensorData.values = event.values.clone();

			switch(type) {
				case Sensor.TYPE_ACCELEROMETER:
					if(mCameraTexture != null)
						mCameraTexture.autoFocus(sensorData.values[0], sensorData.values[1], sensorData.values[2]);
			}
		}		
	}

	
	/**
	 * Returns three zeros when the type is not on. Otherwise it returns the stored array itself.
	 * Each new event replaces that array rather than writing into it, so a returned array does not
	 * change later.
	 */
	public float[] getSensorValues(int type) {
		float[] values = new float[3];
		SensorData sensorData = mSensorMap.get(type);
		
		if(sensorData != null) {
			values = sensorData.values;
		}
		
		return values;
	}
	
	
	//回転マトリックスの取得
	public float[] getSensorWorldMatrix() {
		// Gives a 3x3 row-major rotation matrix from the latest accelerometer and magnetic
		// readings; the inclination matrix is not requested. All nine values stay zero unless both
		// sensors are on.
		float[] matrix = new float[9];
		SensorData accelerometerData = mSensorMap.get(Sensor.TYPE_ACCELEROMETER);
		SensorData magneticData = mSensorMap.get(Sensor.TYPE_MAGNETIC_FIELD);
		
		if(accelerometerData != null && magneticData != null) {
			SensorManager.getRotationMatrix(matrix, null, accelerometerData.values, magneticData.values);
		}
		
		return matrix;
	}
	
	
	//回転マトリックスを変換（端末座標系）
	public float[] getSensorDeviceMatrix() {
		// Remaps the world matrix so the device's Y axis maps onto world Z. A zero input matrix
		// gives a zero result.
		float[] matrix = new float[9];		
		SensorManager.remapCoordinateSystem(getSensorWorldMatrix(), SensorManager.AXIS_X, SensorManager.AXIS_Z, matrix);
				
		return matrix;
	}
	
	
	//回転マトリックスから軸の角度を取得（全地球座標系）
	public float[] getSensorWorldOrientation() {
		// getOrientation fills azimuth, pitch and roll, in radians, in that order.
		float[] orientation = new float[3];
		float[] matrix = getSensorWorldMatrix();
		
		SensorManager.getOrientation(matrix, orientation);	
		
		return orientation;		
	}

	
	//回転マトリックスから軸の角度を取得（端末座標系）
	public float[] getSensorDeviceOrientation() {
		// Same as getSensorWorldOrientation, but uses the remapped device matrix.
		float[] orientation = new float[3];
		float[] matrix = getSensorDeviceMatrix();
		
		SensorManager.getOrientation(matrix, orientation);
		
		return orientation;		
	}

	
	public String getExternalStorageDirectory() {
		// Returns the path of the primary shared storage directory as a string.
		return Environment.getExternalStorageDirectory().getPath();
	}


	public String getMDFFilePath() {
		// Returns "" when the Activity was started as ACTION_MAIN or its Intent carries no data
		// URI. Otherwise it returns the URI's path component.
		Intent intent = ((Activity)mContext).getIntent();
		String path = "";
				
		if(!Intent.ACTION_MAIN.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if(uri != null)
				path = uri.getPath();
		}
		
		return path;
	}
	
	
	/**
	 * The music methods pass straight to MediaManager and share its alias rules.
	 */
	public void musicStart(String alias, String filePath) {
		mMediaManager.start(alias, filePath);
	}
	
	
	public void musicStop(String alias) {
		mMediaManager.stop(alias);	
	}
	
	
	public void musicPause(String alias) {
		mMediaManager.pause(alias);
	}
	
	
	public void musicResume(String alias) {
		mMediaManager.resume(alias);
	}

	
	//ShiftJIS -> Unicode変換
	public String sjis2utf16(byte[] sjis) {
		// Decodes the whole array as Shift_JIS. Returns null if the platform lacks that charset.
		String utf16 = null;		

		try {
			utf16 = new String(sjis, 0, sjis.length, "SJIS");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		return utf16;
	}
	
	
	public void sendFile(String type, String filePath) {
		// Opens a share chooser with the file as EXTRA_STREAM. If no activity can handle it, the
		// call silently does nothing.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));

		try {
			mContext.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException ex) {
		}
	}
	

	//インテント形式ファイル選択
	public void choiceFileIntent(String alias, String type) {
		// Remembers the alias for the pending result, then opens a content picker limited to the
		// given MIME type.
		mIntentAlias = alias;
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		((Activity)mContext).startActivityForResult(Intent.createChooser(intent, null), INTENT_CHOICEFILE);		
	}
		
	
	//ファイル選択
	public void choiceFile(String alias, String directory, String ext) {
        ((Activity)mContext).runOnUiThread(new FileSelectRunnable(alias, directory, ext));
	}
	
	
    /**
     * choiceFile posts this to the UI thread so the dialog is built there. The chosen path comes
     * back as FILE_EVENT_SELECT with "alias|path".
     */
    class FileSelectRunnable implements Runnable, FileSelectionDialog.OnFileSelectListener {
        private String alias;
        private String dir;
        private String ext;

        FileSelectRunnable(String alias, String dir, String ext) {
            this.alias = alias;
            this.dir = dir;
            this.ext = ext;
            Log.d("FILE_SELECT", dir);
        }

        @Override
        public void run() {
            FileSelectionDialog dlg = new FileSelectionDialog(mContext, this, ext);
            dlg.show(new File(dir));
        }

        @Override
        public void onFileSelect(String filePath) {
            ((Caller)mContext).sendMessage("FILE_EVENT_SELECT", alias + "|" + filePath);
        }
    }
	
	
    class ItemSelectRunnable implements Runnable {
    	private AlertDialog dialog;
    	private AlertDialog.Builder builder;
    	
    	
    	/**
    	 * choiceItem splits items on ';' with limit 0, so trailing empty items are dropped: "a;b;"
    	 * becomes ["a","b"]. Tapping an item sends ITEM_EVENT_SELECT with "alias|index" and closes
    	 * the dialog. The "Cancel" button closes it without sending anything.
    	 */
    	ItemSelectRunnable(final String alias, String title, String[] items, int checkedItem) {
    		builder = new AlertDialog.Builder(mContext)
		   .setTitle(title)
		   .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {    	   		
		   		@Override
		   		public void onClick(DialogInterface dialog, int which) {
		   			((Caller)mContext).sendMessage("ITEM_EVENT_SELECT", alias + "|" +which);
		   			dialog.dismiss();
		   		}
		   })
		   .setPositiveButton("Cancel", null); 
    	}
    	
    	@Override
    	public void run() {
    		// The builder is made on the calling thread, but the dialog is only shown here, on the
    		// UI thread.
    		dialog = builder.show();
    	}    	
    }
    
    
	//アイテム選択
	public void choiceItem(String alias, String title, String items, int checkedItem) {
		((Activity)mContext).runOnUiThread(new ItemSelectRunnable(alias, title, items.split(";", 0), checkedItem));
	}
	
	
	/**
	 * One row of a tweak panel: a name label on the left with a control that subclasses add to its
	 * right. Events are sent as eventType with eventArgs as a prefix of the value.
	 */
	class TweakLayout extends LinearLayout {
		protected TextView nameView;
		protected String eventType;
		protected String eventArgs;
				
		
		TweakLayout(Activity activity, String name, String eventType, String eventArgs) {
			super(activity);			
			super.setOrientation(HORIZONTAL);
			this.eventType = eventType;
			this.eventArgs = eventArgs;
			
			nameView = new TextView(activity);
			nameView.setText(name);
			nameView.setTextSize(24);
			
			LayoutParams layoutParams = new LayoutParams(WC, MP);
			layoutParams.setMargins(0, 10, 10, 0);
			super.addView(nameView, layoutParams);			
		}		
	}

	
	/**
	 * choiceList holds label and value pairs. Each radio button's id is the index of its label, so
	 * checkedId + 1 is its value. Example: ["Low","0","High","1"] gives ids 0 and 2, and choosing
	 * High sends eventArgs + "1". The button whose value equals defaultValue starts checked.
	 */
	class TweakChoiceLayout extends TweakLayout {
		
		TweakChoiceLayout(Activity activity, String name, String eventType, String eventArgs, String defaultValue, String[] choiceList) {
			super(activity, name, eventType, eventArgs);		
			
			LinearLayout radioLayout = new LinearLayout(activity);
			radioLayout.setOrientation(LinearLayout.VERTICAL);		
			super.addView(radioLayout, new LinearLayout.LayoutParams(MP, WC));
			RadioGroup radioGroup = new RadioGroup(activity);
			
			for(int i = 0; i < choiceList.length; i += 2) {
				RadioButton radioButton = new RadioButton(activity);
				radioButton.setId(i);
				radioButton.setText(choiceList[i]);
				radioGroup.addView(radioButton);			
				if(defaultValue.equals(choiceList[i+1]))
					radioGroup.check(i);
			}

			// The listener is attached after the default is checked, so building the row sends no
			// message.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// checkedId is -1 when the selection is cleared, and nothing is sent then.
					if(-1 != checkedId) {
						((Caller) activity).sendMessage(eventType, eventArgs + choiceList[checkedId + 1]);
					}
				}
			});

			radioLayout.addView(radioGroup, new LinearLayout.LayoutParams(MP, WC));
		}
	}
	
	
	/**
	 * Maps a float range onto the integer SeekBar using division steps per unit, truncating with
	 * int casts. Example: min 0.5, max 2, default 1, division 10 gives intMin 5, intMax 20, a bar
	 * maximum of 15 and a starting progress of 5.
	 */
	class TweakSeekBarLayout extends TweakLayout {
		protected TextView valueView;
		protected TextView minView;
		protected TextView maxView;
		protected SeekBar seekBar;

		
		TweakSeekBarLayout(final Activity activity, String name, final String eventType, final String eventArgs, float min, float max, float defaultValue, final int division) {
			super(activity, name, eventType, eventArgs);
			
			final int intMin = (int)(min * division);
			final int intMax = (int)(max * division);
			final int intDefaultValue = (int)(defaultValue * division) - intMin;
			
			LinearLayout seekLayout = new LinearLayout(activity);
			seekLayout.setOrientation(LinearLayout.VERTICAL);	
			super.addView(seekLayout, new LinearLayout.LayoutParams(MP, WC));
			
			LinearLayout valueLayout = new LinearLayout(activity);		
			valueLayout.setOrientation(HORIZONTAL);
			seekLayout.addView(valueLayout, new LinearLayout.LayoutParams(MP, WC));	
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MP, WC);
			layoutParams.weight = 1.0f;

			minView = new TextView(activity);
			// With division 1 the labels show whole numbers; otherwise they show floats.
			minView.setText((1 == division) ? String.valueOf((int)min) : String.valueOf(min));
			minView.setGravity(Gravity.LEFT);
			valueLayout.addView(minView, layoutParams);

			valueView = new TextView(activity);
			valueView.setText((1 == division) ? String.valueOf((int)defaultValue) : String.valueOf(defaultValue));
			valueView.setGravity(Gravity.CENTER_HORIZONTAL);
			valueLayout.addView(valueView, layoutParams);		

			maxView = new TextView(activity);
			maxView.setText((1 == division) ? String.valueOf((int)max) : String.valueOf(max));
			maxView.setGravity(Gravity.RIGHT);
			valueLayout.addView(maxView, layoutParams);	

			seekBar = new SeekBar(activity);
			seekBar.setMax(intMax - intMin);
			// Progress is set before the listener is attached, so the default value sends no
			// message.
			seekBar.setProgress(intDefaultValue);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {				
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Converts progress back to the range. In the example above, progress 12 gives
					// 12 + 5 = 17, then 17 / 10 = "1.7", which is sent and shown.
					int intValue = progress + intMin; 
					String value;

					if(1 != division) {
						float floatValue = ((float)intValue / division);
						value = Float.toString(floatValue);
					}
					else
						value = Integer.toString(intValue);

					((Caller)activity).sendMessage(eventType, eventArgs + value);
					valueView.setText(value);
				}
			});

			seekLayout.addView(seekBar, new LinearLayout.LayoutParams(MP, WC));
		}
	}


	/**
	 * The constructor posts all the work to the UI thread and keeps no state. Rows are separated
	 * by ';' and fields by ','. Field 0 is the kind, 1 the name, 2 the event type and 3 the
	 * argument prefix. A seek bar then has min, max, default and division; a choice row has a
	 * default followed by label and value pairs from field 5.
	 */
	class PopupRunnable {			
		
		PopupRunnable(final Activity activity, final String alias, final String params, final int x, final int y, final int width, final int height) {
			final String[] preLines = params.split(";", 0);
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {     
				    
				    LinearLayout linear = new LinearLayout(activity);
				    linear.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MP, WC);
					layoutParams.weight = 1.0f;
					layoutParams.setMargins(12, 0, 20, 0);
				    
				    for(int i = 0; i < preLines.length; i++) {
				    	String preLine[] = preLines[i].split(",", 0);
				    	TweakLayout layout = null; 
				    		
				    	// Adds '|' only when a prefix is present. Example: prefix "MODEL" with
				    	// value "1.7" sends "MODEL|1.7", and an empty prefix sends just "1.7".
				    	preLine[3] = preLine[3].trim();
				    	if(preLine[3].length() > 0)
				    		preLine[3] = preLine[3] + "|";
				    	
				    	switch(Integer.parseInt(preLine[0])) {
				    	//シークバー
				    	case 0:
				    		layout = new TweakSeekBarLayout(activity, 
				    				preLine[1].trim(), preLine[2].trim(), preLine[3],
				    				Float.parseFloat(preLine[4].replaceAll(" ", "")),
				    				Float.parseFloat(preLine[5].replaceAll(" ", "")),
				    				Float.parseFloat(preLine[6].replaceAll(" ", "")),
				    				Integer.parseInt(preLine[7].replaceAll(" ", "")));
				    		break;
				    	//ラジオボタン
				    	case 1:				    		
				    		// Takes every field after index 5. Labels are trimmed, and all spaces
				    		// are removed from values so they compare against the space-stripped
				    		// default.
				    		String[] choiceList = new String[preLine.length - 5];
				    		System.arraycopy(preLine, 5, choiceList, 0, choiceList.length);
				    		for(int j = 0; j < choiceList.length; j += 2) {
				    			choiceList[j] = choiceList[j].trim();
				    			choiceList[j+1] = choiceList[j+1].replaceAll(" ", "");		
				    		}
				    		
				    		layout = new TweakChoiceLayout(activity,
				    				preLine[1].trim(), preLine[2].trim(), preLine[3],
				    				preLine[4].replaceAll(" ", ""), choiceList
				    				);
				    		break;
				    	//未知の種類は無視
				    	default:
				    		// Rows of an unknown kind are skipped without adding a view.
				    		continue;
				    	}
				    	
				    	linear.addView(layout, layoutParams);
				    }
				    
					// Wrapped in a ScrollView so rows beyond the popup height can be scrolled.
					ScrollView scrollView = new ScrollView(activity);				
					scrollView.addView(linear);
				    PopupWindow popupWindow = new PopupWindow(activity);
				    
				    // width and height act as both the layout mode and the size. x and y are
				    // offsets from the bottom-right corner of mLinearLayout.
				    popupWindow.setWindowLayoutMode(width, height);
				    popupWindow.setWidth(width);
				    popupWindow.setHeight(height);
				    popupWindow.setClippingEnabled(true);
				    popupWindow.setContentView(scrollView);				    
				    popupWindow.showAtLocation(mLinearLayout, Gravity.BOTTOM | Gravity.RIGHT, x, y);
				    popupWindow.update();
				    
				    // A second popup under the same alias dismisses the earlier window.
				    PopupWindow oldPopupWindow = mPopupWindowMap.put(alias, popupWindow);
				    if(oldPopupWindow != null)
				    	oldPopupWindow.dismiss();
				}
			});
		}
	}
	
	
	public void popupWindow(String alias, String params, int x, int y, int width, int height) {		
		new PopupRunnable(((Activity)mContext), alias, params, x, y, width, height);
	}
	
	
	/**
	 * Runs on the UI thread. An unknown alias does nothing.
	 */
	public void deletePopupWindow(final String alias) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PopupWindow popupWindow = mPopupWindowMap.get(alias);
				
				if(popupWindow != null)
				    popupWindow.dismiss();			
				
				mPopupWindowMap.remove(alias);
			}			
		});
	}
	

	/**
	 * Dismisses every popup, including the "INPUT" one from inputText, and empties the map.
	 */
	public void deletePopupWindow() {		
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				for(Map.Entry<String, PopupWindow> e : mPopupWindowMap.entrySet()) {
					PopupWindow popupWindow = e.getValue();
					popupWindow.dismiss();
				}
				mPopupWindowMap.clear();				
			}			
		});
	}

	
	//カメラオープン
	public void openARCamera(int cameraId, int textureId) {
		// Opening again closes the current camera first. The default display's size is passed to
		// the texture.
		if(mCameraTexture != null)
			closeARCamera();

		//画面の縦横 取得
		Display disp = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = disp.getWidth();
		int screenHeight = disp.getHeight();

		mCameraTexture = new CameraTexture(mContext);
		mCameraTexture.open(cameraId, textureId, screenWidth, screenHeight);
	}
	
	
	//カメラスタート
	public void startARCamera() {
		// Takes an accelerometer reference, whose events reach autofocus through onSensorChanged.
		// stopARCamera releases that reference.
		if(mCameraTexture != null) {
			sensorON(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
			mCameraTexture.start();
		}
	}   

	
	//カメラストップ
	public void stopARCamera() {
		if(mCameraTexture != null) {
			sensorOFF(Sensor.TYPE_ACCELEROMETER);
			mCameraTexture.stop();
		}
	}
	
	
	public void closeARCamera() {
		if(mCameraTexture != null) {
			mCameraTexture.close();
			mCameraTexture = null;
		}
	}
	
	
	//カメラ更新
	public void updateARCamera() {
		// Texture updates are skipped while mState is STATE_PAUSE.
		if(mState != STATE_PAUSE) {
			if(mCameraTexture != null)
				mCameraTexture.updateTexImage();		
		}
	}
	

	//ツイッター
	public void sendTwitter(String text, String filePath) {
		// Builds the client from twitter4j's default configuration. The upload and status update
		// are network calls made on the calling thread. Any media is uploaded first and its id
		// attached to the status. Errors are only logged.
		Twitter twitter = new TwitterFactory().getInstance();
		StatusUpdate status = new StatusUpdate(text);
		
		try {
			if(filePath != null) {
				UploadedMedia media = twitter.uploadMedia(new File(filePath));				
				status.setMediaIds(new long[] { media.getMediaId() });
			}
			twitter.updateStatus(status);
		} catch (TwitterException e) {
			Log.e("sendTwitter", "", e);
		}
		
	}
	
	
	public String getLocale() {
		// Returns the default Locale's string form, such as "ja_JP".
		return Locale.getDefault().toString();
	}
	
	
	public void startProgressDialog(final String message) {
		final Activity activity = ((Activity)mContext);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Creates a non-cancelable spinner and replaces the stored reference with it.
				mWaitDialog = new ProgressDialog(activity);
				mWaitDialog.setMessage(message);
				mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mWaitDialog.setCancelable(false);
				mWaitDialog.show();
			}
		});	
	}
	
	
	public void deleteProgressDialog() {
		final Activity activity = ((Activity)mContext);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWaitDialog.dismiss();			
			}
		});
	}
	
	
	public void sendErrorReport(final String log) {
		Installer installer = new Installer(mContext);				
		final Activity activity = (Activity)mContext;
		// The report text is built on the calling thread. "Send" opens a mail composer through an
		// ACTION_SENDTO mailto Intent with a fixed subject and the report as its body.
		final String content =
				"Model: " + Build.MODEL + "\n" +
				"OS: " +  Build.VERSION.RELEASE + "\n" + 
				"Locale: " + getLocale() + "\n" +
				"MMDAgent: " + installer.versionCode() + "\n" +
				"ErrorLog:\n" + log;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setTitle("Error report")
				.setMessage("Error is found! \nPlease send this error log to the developer!")	
				.setPositiveButton("Send", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(
										Intent.ACTION_SENDTO, 
										Uri.parse(MAIL_TO))
									.putExtra(Intent.EXTRA_SUBJECT, "[ErrorReport]MMDAgent")
									.putExtra(Intent.EXTRA_TEXT, content));							
							}
						})
				.setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.show();
			}
		});
	}
		
	
	/**
	 * Each call removes the layout listener that the previous call added, so only the newest
	 * listener is told.
	 */
	public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
		// Watches the first child of the Activity's content frame, which is the layout the
		// Activity set.
		final View activityRootView  = ((ViewGroup) ((Activity)mContext).findViewById(android.R.id.content)).getChildAt(0);					

		activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardLayoutListener);
		mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect r = new Rect();
			private boolean wasOpened;				
			
			@Override                    
			public void onGlobalLayout() {
				activityRootView.getWindowVisibleDisplayFrame(r);
				
				// Treats the keyboard as open when the root view is more than 100 pixels taller
				// than the visible frame. Example: a root 1920 pixels tall with a visible height
				// of 1100 gives 820, so it is open.
				boolean isOpen = (activityRootView.getRootView().getHeight() - r.height() > 100);
				// Only changes are reported. wasOpened starts false, so a layout in which the
				// keyboard starts closed reports nothing.
				if (isOpen == wasOpened) {
					return;
				}				
				
				wasOpened = isOpen;
				listener.onVisibilityChanged(isOpen);
			}								
		};
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);
	}
	
	
	/**
	 * Receives true when the keyboard appears and false when it hides.
	 */
	public interface OnKeyboardVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
	
	
	//入力
	public void inputText(final String alias, final String defaultValue, final int hankakuCounter, final int lineCounter) {
		// Hiding the keyboard dismisses the input popup, but its map entry stays. The popup uses
		// the same map as popupWindow under the key "INPUT", so it replaces, or is replaced by, a
		// tweak popup with that alias.
		final Activity activity = (Activity) mContext;

		setKeyboardListener(new OnKeyboardVisibilityListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {				
				PopupWindow popupWindow = mPopupWindowMap.get("INPUT");
				if(!visible && popupWindow != null)
					popupWindow.dismiss();
			}
		});

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput shows the keyboard if it is hidden.
				imManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
				
				final EditText edit = new EditText(activity);
				edit.setText(defaultValue);
				edit.setWidth(MP);
				
				// A positive hankakuCounter caps the character count. A positive lineCounter sets
				// the plain text input class.
				if(hankakuCounter > 0)
					edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(hankakuCounter)});
				if(lineCounter > 0)
					edit.setInputType(InputType.TYPE_CLASS_TEXT);
				
				edit.setOnKeyListener(new View.OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        // On Enter key-down it sends ROCKET_ATTRIBUTE with "alias|value|text|1"
				        // and consumes the key. The popup stays open.
				        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				            ((Caller)mContext).sendMessage("ROCKET_ATTRIBUTE", alias + "|value|" + edit.getText() + "|1");				            
				            return true;
				        }			        
				        return false;
				    }
				});

				edit.requestFocus();			
				PopupWindow popupWindow = new PopupWindow(activity);
				popupWindow.setWindowLayoutMode(MP, WC);
				popupWindow.setWidth(MP);
				popupWindow.setHeight(WC);
				popupWindow.setClippingEnabled(true);
				popupWindow.setContentView(edit);
				popupWindow.showAtLocation(mLinearLayout, Gravity.CENTER, 0, 0);
				// Focusable is set after showing, and the update call that follows applies it, so
				// the EditText can take keyboard input.
				popupWindow.setFocusable(true);
				popupWindow.update();				

				PopupWindow oldPopupWindow = mPopupWindowMap.put("INPUT", popupWindow);
				if(oldPopupWindow != null)
					oldPopupWindow.dismiss();
			}
		});		
	}
	
	
	//DPI
	public float getPixelsPerInch() {
	    // Divides the screen diagonal in pixels by the diagonal in inches. Example: 1080x1920 at
	    // 440 dpi on both axes gives about 2.45 by 4.36 inches, a diagonal of about 5.01 inches
	    // and 2203 pixels, so 440. When the x and y densities differ, it returns a value between
	    // them.
	    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
	    double widthInches = dm.widthPixels / dm.xdpi;
	    double heightInches = dm.heightPixels / dm.ydpi;
	    double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
	    double diagonalPixels = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels);
	    return (float)(diagonalPixels / diagonalInches);
	}
		
	
	//録画
	public boolean startRecording(int eglContext, int textureId, float texelWidth, float texelHeight, int textureWidth, int textureHeight, boolean enableAudio) {
		// MediaMuxer needs API 18 (JELLY_BEAN_MR2), so older systems return false.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;			
		}
		
		MediaMuxerWrapper muxerWrapper = null;
		// Texture coordinates of the four corners in strip order: (0,0), (w,0), (0,h), (w,h). This
		// limits sampling to the used part of the texture.
		float[] textureVertex = new float[] { 0.0f, 0.0f, texelWidth, 0.0f, 0.0f, texelHeight, texelWidth, texelHeight };
		
		stopRecording();
		
		try {			
			muxerWrapper = new MediaMuxerWrapper(null);
			
			// Wraps the integer handle passed in as an android.opengl.EGLContext by making its
			// first declared constructor accessible and calling it.
			Constructor<EGLContext> ctor = (Constructor<EGLContext>)EGLContext.class.getDeclaredConstructors()[0];
			ctor.setAccessible(true);
			EGLContext sharedContext = ctor.newInstance(eglContext);
			
			MediaEncoder.MediaEncoderListener mediaEncoderListener = new MediaEncoderListener();
		    
			Log.d("startRecording", textureWidth + " * " + textureHeight + " texture_id:" + textureId + " shared_context:" + eglContext);

			mMediaVideoEncoder = new MediaVideoEncoder(muxerWrapper, mediaEncoderListener, textureWidth, textureHeight);
	        
			// An audio track is added only when enableAudio is set.
			if (enableAudio) {
				new MediaAudioEncoder(muxerWrapper, mediaEncoderListener);
			}
	        
			muxerWrapper.prepare();
			mMediaVideoEncoder.setEglContext(sharedContext, textureId, textureVertex);
			
		} catch (InstantiationException e) {
			Log.e("startRecording", "", e);
			return false;		
		} catch (InvocationTargetException e) {
			Log.e("startRecording", "", e);
			return false;
		} catch (IOException e) {
			Log.e("startRecording", "", e);
			return false;
		} catch (IllegalAccessException e) {
			Log.e("startRecording", "", e);
			return false;
		}

		// The wrapper is stored only after setup succeeds. A failed start leaves it null, so
		// stopRecording and renderRecoding do nothing.
		mMediaMuxerWrapper = muxerWrapper;
		mMediaMuxerWrapper.startRecording();
		
		return true;
	}

	
	public void stopRecording() {
		if (mMediaMuxerWrapper != null) {
			mMediaMuxerWrapper.stopRecording();
			mMediaMuxerWrapper = null;
		}		
	}

	
	/**
	 * Call once per rendered frame while recording to tell the video encoder a frame is ready.
	 */
	public void renderRecoding() {
		if (mMediaMuxerWrapper != null)
			mMediaVideoEncoder.frameAvailableSoon();
	}
	
	
	/**
	 * Both encoder callbacks are no-ops.
	 */
	class MediaEncoderListener implements MediaEncoder.MediaEncoderListener {
		@Override
		public void onPrepared(MediaEncoder encoder) {
		}
		
		@Override
		public void onStopped(MediaEncoder encoder) {
		}		
	}
}
