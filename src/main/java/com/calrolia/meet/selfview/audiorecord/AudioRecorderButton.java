/*
 * A press-and-hold button that records a voice clip and adds it to a chat. A long press starts the
 * recorder, and the recorder's start callback posts 0x110 to uiHandler. That handler shows the
 * dialog and starts a timer thread that adds 0.1 s every 100 ms and posts 0x111 to redraw the
 * volume image. Dragging out of bounds switches to the cancel state. On release, a clip under 0.6
 * s shows a hint that 0x112 closes later; otherwise the clip is sent or cancelled. The recording
 * flag, recordSeconds and timerThread are shared between touch handling and the timer thread.
 */
package com.calrolia.meet.selfview.audiorecord;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.meet.ui.ChatFragment;
import app.meet.ui.FileUploadTask;
import app.meet.ui.RecordListener;
import app.support.Tally;
import app.meet.ui.view.record.AudioRecorder;
import app.meet.ui.view.record.RecordDialog;

import com.calrolia.meet.R;

@SuppressLint("AppCompatCustomView")
public class AudioRecorderButton extends Button implements AudioRecorder.Callback {

	/**
	 * Button states for changeState; state starts at STATE_NORMAL.
	 */
	static final int STATE_NORMAL = 1;
	static final int STATE_RECORDING = 2;
	static final int STATE_WANT_TO_CANCEL = 3;
	public int state = STATE_NORMAL;

	/**
	 * Set true on touch down and again by 0x110, and cleared on release; the timer loop runs only
	 * while it is true.
	 */
	public boolean recording = false;
	/**
	 * Set only by the long-click listener; a release without it is handled as a plain tap.
	 */
	public boolean longPressed;

	public RecordDialog recordDialog;
	public AudioRecorder recorder;

	/**
	 * Grows by 0.1 per timer tick, so ten ticks make about one second; it is reset to 0 on every
	 * release.
	 */
	public float recordSeconds;
	/** The timer thread of the current recording, null after release; an older one stops when it wakes. */
	public volatile Thread timerThread;
	public Runnable volumeTimer=new Runnable(){
		@Override
		public void run(){
			while(recording){
				try{
					Thread.sleep(100);
					// Checked after the sleep, so a timer from an earlier recording that wakes
					// after a new one started exits without adding time.
					if(timerThread != Thread.currentThread()) break;
					recordSeconds=(float)(recordSeconds+0.1);
					uiHandler.sendEmptyMessage(0x111);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Runs the three message codes on the looper this Handler was bound to when it was
	 * constructed.
	 */
	public Handler uiHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 0x110:
					// a "too short" hint still up closes now, not through its pending dismiss during this recording
					removeMessages(0x112);
					recordDialog.dismiss();
					recordDialog.show();
					recording = true;
					// Assigned before start so that the new thread passes its own identity check.
					timerThread = new Thread(volumeTimer);
					timerThread.start();
					break;
				case 0x111: {
					// map the current amplitude to a volume level from 1 upwards; levels above 7 use v7
					int level = 1;
					if(recorder.prepared){
						try{
							// Integer math, for example: amplitude 0 gives level 1, 4100 gives 1 +
							// 28700/8200 = 4, and 8200 gives 8, which is drawn as v7. A failing
							// call leaves level 1.
							level = 1 + recorder.mediaRecorder.getMaxAmplitude() * 7 / 8200;
						}catch(Exception e){
						}
					}
					Dialog dialog = recordDialog.dialog;
					if(dialog != null && dialog.isShowing()){
						Context context = recordDialog.context;
						int resId = level <= 7
								? context.getResources().getIdentifier("v" + level, "drawable", context.getPackageName())
								: context.getResources().getIdentifier("v7", "drawable", context.getPackageName());
						recordDialog.voiceView.setImageResource(resId);
					}
					break;
				}
				case 0x112:
					recordDialog.dismiss();
					break;
			}
		}
	};

	public AudioRecorderButton(Context context) {
		this(context, null);
	}

	public AudioRecorderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		recordDialog = new RecordDialog(getContext());
		// Directory under external storage that is handed to the recorder.
		String dir=Environment.getExternalStorageDirectory() + "/Meet/RECORD_AUDIOS";
		recorder = new AudioRecorder(dir);
		recorder.callback = this;
		setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				longPressed = true;
				// The recorder calls back onRecordStart on this button, which sets up the dialog
				// and timer.
				recorder.start();
				return false;
			}});
	}
	
	public interface AudioFinishListener{}

	@Override
	public void onRecordStart(){
		// Routes the start work through uiHandler so the dialog and timer are set up on the
		// handler's thread.
		uiHandler.sendEmptyMessage(0x110);
	}

	public final void changeState(int state){
		// No-op when the state is unchanged, so repeated move events don't reset the text or
		// dialog.
		if(this.state != state){
			this.state = state;
			switch(state){
				case STATE_NORMAL:
					setText(R.string.str_recorder_normal);
					break;
				case STATE_RECORDING:
					setText(R.string.str_recorder_recording);
					if(recording){
						Dialog dialog = recordDialog.dialog;
						if(dialog != null && dialog.isShowing()){
							recordDialog.iconView.setVisibility(View.VISIBLE);
							recordDialog.voiceView.setVisibility(View.VISIBLE);
							recordDialog.labelView.setVisibility(View.VISIBLE);
							recordDialog.iconView.setImageResource(R.drawable.recorder);
							recordDialog.labelView.setText("\u624b\u6307\u4e0a\u5212\uff0c\u53d6\u6d88\u53d1\u9001");
						}
					}
					break;
				case STATE_WANT_TO_CANCEL: {
					setText(R.string.str_recorder_want_cancel);
					Dialog dialog = recordDialog.dialog;
					if(dialog != null && dialog.isShowing()){
						recordDialog.iconView.setVisibility(View.VISIBLE);
						recordDialog.voiceView.setVisibility(View.GONE);
						recordDialog.labelView.setVisibility(View.VISIBLE);
						recordDialog.iconView.setImageResource(R.drawable.cancel);
						recordDialog.labelView.setText("\u677e\u5f00\u624b\u6307\uff0c\u53d6\u6d88\u53d1\u9001");
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean wantToCancel = false;
		int action = event.getAction();
		int x = (int) event.getX(), y = (int) event.getY();
		switch(action){
			case MotionEvent.ACTION_DOWN:
				recording = true;
				changeState(STATE_RECORDING);
				break;
			case MotionEvent.ACTION_MOVE:
				if(recording){
					// The cancel zone is anything left or right of the button, or more than 50 px
					// above or below it: y = -60 cancels, y = -40 keeps recording.
					if((x < 0 || x > getWidth()) || (y < -50 || y > getHeight() + 50))
						wantToCancel = true;
					else
						wantToCancel = false;
					if(wantToCancel)
						changeState(STATE_WANT_TO_CANCEL);
					else
						changeState(STATE_RECORDING);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A plain tap resets the fields and returns without touching the recorder or the
				// dialog.
				if(!longPressed){
					recording = false;
					longPressed = false;
					changeState(STATE_NORMAL);
					recordSeconds = 0;
					return super.onTouchEvent(event);
				}
				// recordings shorter than 0.6 seconds are discarded as too short
				if(recording && !(recordSeconds < 0.6F)){
					if(state == STATE_RECORDING){
						//发送录音
						recordDialog.dismiss();
						// The MediaRecorder is stopped and released, so the file at filePath is
						// complete before the upload starts.
						recorder.mediaRecorder.stop();
						recorder.mediaRecorder.release();
						recorder.mediaRecorder = null;
						if(listener != null){
							float duration = recordSeconds;
							String path = recorder.filePath;
							// Any other AudioFinishListener implementation fails this cast with
							// ClassCastException.
							RecordListener recordListener = (RecordListener)listener;
							ChatFragment chat = recordListener.owner;
							chat.voiceDuration = duration;
							// Keeps the text after the last slash, so ".../RECORD_AUDIOS/x" gives
							// "x".
							String fileName = path.substring(path.lastIndexOf("/") + 1);
							chat.uploadTask = new FileUploadTask(chat, path, fileName, "voice");
							// The upload runs on its own thread while the message is added to the
							// list at once.
							new Thread(chat.uploadTask).start();
							Tally message = new Tally();
							message.type = 1;
							message.direction = 1;
							message.content = path;
							message.duration = duration;
							chat.messages.add(message);
							chat.chatAdapter.notifyDataSetChanged();
							// Scrolls the chat list to its end so the new message shows.
							chat.chatList.setSelection(chat.messages.size());
						}
					} else if(state == STATE_RECORDING){
						recordDialog.dismiss();
					} else if(state == STATE_WANT_TO_CANCEL){
						//取消发送
						recordDialog.dismiss();
						recorder.cancel();
					}
				} else {
					// Reached for clips under 0.6 s and when recording is already false.
					Dialog dialog = recordDialog.dialog;
					if(dialog != null && dialog.isShowing()){
						recordDialog.iconView.setVisibility(View.VISIBLE);
						recordDialog.voiceView.setVisibility(View.GONE);
						recordDialog.labelView.setVisibility(View.VISIBLE);
						recordDialog.iconView.setImageResource(R.drawable.voice_to_short);
						recordDialog.labelView.setText("\u5f55\u97f3\u65f6\u95f4\u8fc7\u77ed");
					}
					recorder.cancel();
					// Closes the hint after 1300 ms unless a new 0x110 removes it first.
					uiHandler.sendEmptyMessageDelayed(0x112, 1300);
				}
				recording = false;
				// Clearing this makes the running timer exit the next time it wakes.
				timerThread = null;
				longPressed = false;
				changeState(STATE_NORMAL);
				recordSeconds = 0;
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * When null, a finished clip is stopped but not sent to any chat.
	 */
	public AudioFinishListener listener;
	public void setAudioFinishRecorderListener(AudioFinishListener listener){
		this.listener = listener;
	}
}
