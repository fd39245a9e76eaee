/*
 * Plays the frames of the bird.gif asset in an ImageView. A background thread takes the current
 * frame, advances to the next, and posts the bitmap through a Handler that sets it on the view,
 * sleeping 150 ms between frames. startGif replaces any running thread and stopGif interrupts it.
 * If the asset fails to load, gifFrames stays null and the thread's loop ends at once through the
 * caught exception.
 */
package cn.melbelix.assistant.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;

import mobile.android.ch15.play.gif.GifFrames;

public class PlayGifUtil {
	private ImageView imageView;
	private Context mContext;
	private GifFrames gifFrames;
	private Thread mThread;//执行播放gif的线程
	/**
	 * The Handler is bound to the looper of the thread that builds this object, so setImageBitmap
	 * runs there rather than on the player thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bitmap bitmap = (Bitmap) msg.obj;
			imageView.setImageBitmap(bitmap);
		};
	};
	public PlayGifUtil(Context context,ImageView imageView){
		this.imageView = imageView;
		mContext = context;
		try {
			InputStream gif = mContext.getResources().getAssets().open("bird.gif");
			gifFrames = GifFrames.createGifFrames(gif);
		} catch (Exception e) {
		}
	}
	public void startGif(){
		// 线程只能启动一次：停掉旧的，每次用新线程播放
		if (mThread != null) mThread.interrupt();
		mThread = new GifAnimThread();
		mThread.start();
	}
	public void stopGif(){
		// When nothing was started, a new unstarted thread is interrupted; this only avoids a null
		// reference and has no other effect.
		if (mThread == null) mThread = new GifAnimThread();
		// 中断 sleep，线程随之结束
		mThread.interrupt();
	}
	class GifAnimThread extends Thread{

		@Override
		public void run() {
			super.run();
			try {
				for (;;) {
					// The bitmap is read before advancing, so the first frame shown is the current
					// one; a null frame is skipped, but the frame still advances.
					Bitmap bitmap = gifFrames.getImage();
					gifFrames.nextFrame();
					if (bitmap != null) {
						Message msg = new Message();
						msg.obj = bitmap;
						handler.sendMessage(msg);
					}
					// 帧间隔
					sleep(150);
				}
			} catch (Exception ex) {
			}
		
		}	
	}
}
