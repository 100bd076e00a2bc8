/*
 * Bridges a Cocos2d-x game to Android device features: microphone level sampling, music-volume
 * polling, a modal message box and full-screen asset video playback, each reporting back through
 * native callbacks. One lazily created instance holds the recorder, timers and player. Static
 * entry points reach it through getInstance, and the volume, dialog and video paths need
 * setActivity to have stored the activity first. Microphone and volume sampling each run on their
 * own Timer every 17 ms, started and stopped by the enabled flags and by the activity pause and
 * resume hooks. For video, a SurfaceView is laid over the window: surface creation prepares the
 * player, preparation scales and starts it, and completion or error hands control to the GL thread
 * and removes the view.
 */
package org.cocos2dx.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Functions implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, 
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * The shared instance, created by getInstance and dropped by destoryInstance.
	 */
	private static Functions func 				= null;
	/**
	 * Static so the static entry points can use it; null until setActivity succeeds.
	 */
	static Cocos2dxActivity myActivity 			= null;
	/**
	 * Non-null while a message box is pending or showing, which keeps a second box from opening.
	 */
	static AlertDialog.Builder alertDialog 		= null;
	
	private Timer arTimer;
	private TimerTask arTask;
	private	AudioRecord audioRecord;
	/**
	 * The requested state, kept across pause so activityOnResume can restart sampling.
	 */
	public boolean audioRecorderEnabled 		   = false;
	private static int SAMPLE_RATE_IN_HZ 		= 8000;
	/**
	 * Minimum buffer size of the recorder configuration that was kept; also the size of each read.
	 */
	private int bufferSize;
	private static int[] mSampleRates = {8000, 11025, 22050, 44100};

	private Timer vcTimer;
	private TimerTask vcTask;
	public boolean volumeChangerEnabled 			= false;
	/**
	 * Last normalized volume seen, with -1 meaning no reading yet.
	 */
	private float currentVolume 			    	= -1;


	// 播放视频
	private static MediaPlayer mPlayer;
	private SurfaceView surfaceview;
	private boolean surfaceCreated;
	private static ViewGroup group;
	private AssetFileDescriptor fd;
	/**
	 * Playback position in milliseconds saved by pause; dispose resets it to 0.
	 */
	int position;
	
	//在构造函数里实例化录音
	private Functions() {
		// Tries each rate, then 8-bit and 16-bit, then mono and stereo, and keeps the first
		// recorder that initializes; if 8000 Hz 8-bit mono works, the loops stop there. If none
		// works, audioRecord stays null and startAudioRecorder does nothing.
		for ( int rate : mSampleRates) {
			for (short audioFormat : new short[] {AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT}) {
				for (short channelConfig : new short[] {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
					try {
						bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						
						// ERROR_BAD_VALUE marks a combination the device does not support.
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 
										rate, channelConfig, audioFormat, bufferSize);
							
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								audioRecord = recorder;
								return;
							}
							// Frees the failed recorder's native resources before the next
							// combination is tried.
							recorder.release();
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
	}
	
	/**
	 * Synchronized so concurrent first calls cannot build two instances.
	 */
	public static synchronized Functions getInstance() {
		if (func == null)
			func = new Functions();
		return func;
	}
	
	/**
	 * A later getInstance builds a fresh instance, which probes for a recorder again.
	 */
	public static void destoryInstance() {
		if (func!=null) {
			func = null;
			System.gc();
		}
	}
	
	/**
	* 设置Acitvity
	* @param activity Cocos2dxActivity
	*/
	public void setActivity(Activity activity) {
		// instanceof is false for null, so a null activity also throws.
		if (activity instanceof Cocos2dxActivity) {
			myActivity = (Cocos2dxActivity)activity;
		}
		else {
			throw new IllegalArgumentException("activity参数必须设置为Cocos2dxActivity类型, 且不为null. ");
		}
	}
	
	public void startAudioRecorder() {
		// A cancelled TimerTask cannot be scheduled again, which is why stopAudioRecorder sets it
		// to null and this creates a new one.
		if (arTask == null) {
			arTask = new TimerTask() {
				@Override
				public void run() {				
					if (audioRecord != null) {
						byte[] buffer = new byte[bufferSize];
						int r = audioRecord.read(buffer, 0, bufferSize);
						int v = 0;
						for (int i = 0; i < buffer.length; i++ ){
							// Bytes are signed, so each square comes from a value in -128..127.
							v += buffer[i] * buffer[i];
						}
						
						// Reports the sum of squared sample bytes per byte read, in decibels. For
						// example, 100 bytes each of value 10 give v = 10000 and v / r = 100, so
						// 20 is reported.
						// Nothing is reported when the read returns no bytes or an error code.
						if (r > 0)
							audioRecorderUpdate( (float) (10 * Math.log10( (float) v / r)) );
					}
				}							
			};
		}
		
		// The timer check stops a repeated start from adding a second timer.
		if (arTimer == null && audioRecord != null) {
			arTimer = new Timer();
			audioRecord.startRecording();
			// Ticks run on the Timer's background thread, so audioRecorderUpdate is called from
			// that thread.
			arTimer.schedule(arTask, 0, 17);
		}
	}
	
	public void stopAudioRecorder() {
		// The timer is cancelled before the recorder stops, so no later tick reads from a stopped
		// recorder.
		if (arTimer != null) {
			arTimer.cancel();
			arTimer = null;
			audioRecord.stop();
		}
		
		if (arTask != null) {
			arTask.cancel();
			arTask = null;
		}
	}
	
	public void startVolumeChanger() {
		// Needs myActivity set; the task captures the manager and the maximum volume.
		final AudioManager audioManager = (AudioManager)myActivity.getSystemService(Context.AUDIO_SERVICE);
		final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		if (vcTask == null) {
			vcTask = new TimerTask() {
				@Override
				public void run() {				
					int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Normalizes to 0..1; a level of 7 out of 15 gives about 0.467.
					float newVolume = (float)volume / maxVolume;
					if (currentVolume != newVolume) {
						// The first reading only sets the baseline; only later changes reach
						// volumeChangerUpdate.
						if (currentVolume == -1.0f)
							currentVolume = newVolume;
						else {
							currentVolume = newVolume;
							volumeChangerUpdate(currentVolume);
						}
					}
				}							
			};
		}
		
		if (vcTimer == null) {
			vcTimer = new Timer();
			vcTimer.schedule(vcTask, 0, 17);
		}
	}
	
	public void stopVolumeChanger() {
		if (vcTimer != null) {
			vcTimer.cancel();
			vcTimer = null;
		}
		
		if (vcTask != null) {
			vcTask.cancel();
			vcTask = null;
		}
	}
	
	/** 调用这个函数开关录音功能
	* @param enabled 是否启用该功能
	* @return 无
	*/
	public static void setAudioRecorderEnabled(boolean enabled) {
		// Acts only when the state changes, so repeated calls with the same value do not restart
		// anything.
		if (getInstance().audioRecorderEnabled != enabled) {
			getInstance().audioRecorderEnabled = enabled;
			
			if (enabled)
				getInstance().startAudioRecorder();
			else
				getInstance().stopAudioRecorder();
		}
	}
	
	/** 调用这个函数开关音量监听功能
	* @param enabled 是否启用该功能
	* @return 无
	*/
	public static void setVolumeChangerEnabled(boolean enabled) {
		if (getInstance().volumeChangerEnabled != enabled) {
			getInstance().volumeChangerEnabled = enabled;
			
			if (enabled) {
				AudioManager audioManager = (AudioManager)myActivity.getSystemService(Context.AUDIO_SERVICE);
				// Raises music volume by one step and shows the system volume UI and sound when
				// polling is switched on.
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				
				getInstance().startVolumeChanger();
			}
			else {
				getInstance().stopVolumeChanger();
			}
				
		}
	}
	
	/** 在屏幕中弹出消息窗口
	* @param message	窗口中显示的文本或为null
	* @param title		标题
	* @param positive	设置正面按钮上的文本，并在用户单击时关闭对话框(若为null则不显示)
	* @param negative   负面按钮上的文本，或为null
	* @return 无
	*/
	public static void popMessageBox(final String message, final String title, final String positive,
			final String negative) 
	{	
		// While a box is pending, further calls are ignored until one of its buttons clears
		// alertDialog.
		if (myActivity!=null && alertDialog==null) {			
			// Set on the calling thread, so a second call before the UI thread runs sees it.
			alertDialog = new AlertDialog.Builder(myActivity);
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Not cancelable, so only a button closes the box.
					alertDialog.setCancelable(false);
					if (message != null) {
						alertDialog.setMessage(message);
					}
					if (title != null) {
						alertDialog.setTitle(title);
					}
					if (positive != null) {
						alertDialog.setPositiveButton(positive,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which)
								{
									// The native callback is posted to the GL thread, with 1 for
									// the positive button and 0 for the negative.
									myActivity.runOnGLThread(new Runnable() {
										public void run() {
											messageBoxCallBack(1);
										}
									});
									// Clearing the builder lets the next popMessageBox open a new
									// box.
									alertDialog = null;
								}
							});
					}
					
					if (negative != null) {
						alertDialog.setNegativeButton(negative,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which)
								{
									myActivity.runOnGLThread(new Runnable() {
										public void run() {
											messageBoxCallBack(0);
										}
									});
									alertDialog = null;
								}
							});
					}
					alertDialog.show();
				}
			});
		}
	}
	
	public static native void audioRecorderUpdate(float volume);
	public static native void volumeChangerUpdate(float volume);
	public static native void messageBoxCallBack(int callType);
	public native void videoDidFinished(boolean isTapClicked);
	
	/**
	 * Stops the samplers but leaves the enabled flags set so activityOnResume restarts them.
	 */
	public static void activityOnPause() {
		if (getInstance().audioRecorderEnabled) {
			getInstance().stopAudioRecorder();
		}
		
		if (getInstance().volumeChangerEnabled) {
			getInstance().stopVolumeChanger();
		}
		
		if (mPlayer!=null) getInstance().pause();
	}
	
	public static void activityOnResume() {
		if (getInstance().audioRecorderEnabled) {
			getInstance().startAudioRecorder();
		}
		
		if (getInstance().volumeChangerEnabled) {
			getInstance().startVolumeChanger();
		}
		
		if (mPlayer!=null) getInstance().resume();
	}

	/**
	 * The decor view is kept so the video covers the whole window; play runs on the UI thread
	 * because it builds and adds views.
	 */
	public static void playVideo(final String name) {
		if (myActivity!=null) {
			group = (ViewGroup) myActivity.getWindow().getDecorView();
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getInstance().play(name);
				}
			});
		}
	}

	/**
	 * The player is not prepared here; that waits for surfaceCreated once the view is attached. If
	 * the asset cannot be opened, the view is still added, prepare then fails and replaceScene
	 * ends playback.
	 */
	private void play(String name) {
		getInstance().createVideoView();
		try {
			fd = myActivity.getAssets().openFd(name);
			try {
				mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		group.addView(surfaceview);
		// Places the video surface above the game's GL surface.
		surfaceview.setZOrderMediaOverlay(true);
	}

	private void createVideoView() {
		// A video still playing is released and its view removed before the new one is made.
		if (mPlayer != null) {
			group.removeView(surfaceview);
			dispose();
		}
		surfaceview = new SurfaceView(myActivity);
		SurfaceHolder holder = surfaceview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
	}

	/**
	 * Scales by the smaller ratio so the video fills the view; with a 1280x720 view and 640x480
	 * video, ratios are 0.5 and 0.667, giving 1280x960, so the width fits and the height runs past
	 * the view.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		int wWidth = surfaceview.getWidth();
		int wHeight = surfaceview.getHeight();
		int vWidth = mPlayer.getVideoWidth();
		int vHeight = mPlayer.getVideoHeight();

		float wRatio = (float) vWidth / wWidth;
		float hRatio = (float) vHeight / wHeight;
		float ratio = Math.min(wRatio, hRatio);
		vWidth = (int)Math.ceil(vWidth / ratio);
		vHeight = (int)Math.ceil(vHeight / ratio);

		surfaceview.getHolder().setFixedSize(vWidth, vHeight);
		// Restores the position saved by pause(). For a new video it is 0.
		mPlayer.seekTo(position);
		mPlayer.start();
	}

	/**
	 * The saved position is used by onPrepared when playback is prepared again.
	 */
	public void pause(){
		position = mPlayer.getCurrentPosition();
		mPlayer.pause();
	}

	/**
	 * If the surface survived, the player just restarts; otherwise surfaceDestroyed reset it, so
	 * the source is set again and surfaceCreated prepares it once the surface returns.
	 */
	public void resume() {
		if (surfaceCreated) {
			mPlayer.start();
		} else {
			try {
				if (fd != null )
					mPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(), fd.getLength());
			} catch (Exception e) {}
		}
	}

	/**
	 * Resetting position makes the next video start from 0; the asset descriptor is closed with
	 * the player.
	 */
	private void dispose() {
		mPlayer.release();
		mPlayer=null;
		position = 0;

		if (fd!=null) {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fd= null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		getInstance().replaceScene();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		getInstance().replaceScene();
		// If another end notification follows, replaceScene finds mPlayer null after dispose and
		// does nothing more.
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Tells resume whether the player can simply be restarted.
		surfaceCreated = true;
		mPlayer.setDisplay(holder);
		mPlayer.setScreenOnWhilePlaying(true);

		try {
			mPlayer.prepare();
		}catch (Exception e) {
			getInstance().replaceScene();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		// Stop and reset return the player to idle, which is why resume has to set the data source
		// again.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.reset();
		}
	}
	//method call in ui tread
	Runnable runnableUi=new Runnable(){
		@Override
		public void run() {
			group.removeView(surfaceview);
			surfaceview=null;
		}
	};

	private void replaceScene(){
		if (mPlayer!=null) {
			// Built on the thread running replaceScene, so runnableUi later runs on that thread's
			// looper.
			final Handler handler = new Handler();

			if (myActivity!=null) {
				myActivity.runOnGLThread(new Runnable() {
					public void run() {
						getInstance().videoDidFinished(true);
						handler.post(runnableUi);
					}
				});
			}
			// The player is released right away, while the view is removed only after the GL
			// thread has reported the end.
			dispose();
		}
	}
}
