/*
 * Starts capturing audio as soon as it is built, and draws three overlapping sine waves on a
 * translucent surface placed above the window. Once the surface is created, drawFrame locks the
 * canvas, paints one frame and reposts itself every 33 ms on the Handler created with the view.
 * The loop runs until onClose removes the callback. Each frame draws the current amplitude, and
 * also the two previous frames' amplitudes in fainter paints, which gives a trailing effect. The
 * static phase fields are shared by every instance, and they advance once per wave drawn.
 */
package cn.melbelix.assistant.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Random;

/**
 * Draws sine waves whose amplitude follows the captured audio.
 */
public class MusicEnergy extends SurfaceView implements SurfaceHolder.Callback{
    private static final int frequency = 33;	//重绘间隔，毫秒
    private static float sinfrequency = 2f;		//2个sin周期
    /**
     * Measured in degrees: drawSinView converts it with 2π/360 before adding the position term.
     */
    private static float phase = 0;						//相位
    private static float phase2 = 0;						//相位增量，每次绘制曲线后，phase增加phase2
    private static float px=-1;	
    private static float py=-1;
    private final Handler mHandler = new Handler();

  AudioCapture mAudioCapture = null;	//录音类
  /**
   * Starts as 1024 zeros and is replaced every frame by the capture's formatted data, or
   * zero-filled once the capture is released.
   */
  private int[] mVizData = new int[1024];

  private final Paint mPaint = new Paint();
  private final Paint mPaint2 = new Paint();
  private final Paint mPaint3 = new Paint();
  private float amplifier = 0;
  private float amplifier1 = 0;		//当前振幅
  private float amplifier2 = 0;		//前一帧振幅
  private float amplifier3 = 0;		//前两帧振幅
  private int height = 0;	//绘图用，view高度
  private int width = 0;		//绘图用，view宽度
  private int alph=0;
  private boolean drawLine = true;
  
  int mWidth=0;
  int mCenterY=0;
    /**
     * Redraws the waves periodically.
     */
    private final Runnable mDrawCube = new Runnable() {
        @Override
        public void run() {
        	drawFrame();
        }
    };
    
    private final Runnable mDrawAgin = new Runnable() {
        @Override
        public void run() {
        }
    };
    
    private SurfaceHolder holder;


    public MusicEnergy(Context context) {
        super(context);
        // Capture begins here, before any surface exists, and keeps running until onClose or
        // finalize stops and releases it.
        mAudioCapture = new AudioCapture(0, 1024);
        mAudioCapture.start();
        
        holder = this.getHolder();
        holder.addCallback(this);
        
        mPaint.setColor(0xFF5AC8FF);
        mPaint2.setColor(0x6688DBFF);
        mPaint3.setColor(0x44CEE5FF);
        initPaint(mPaint);
        initPaint(mPaint2);
        initPaint(mPaint3);
        // The surface sits above the window and keeps an alpha channel, although drawCube still
        // fills it with opaque white every frame.
        this.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);

    }
    
    
    /**
     * lockCanvas returns null while the surface is not ready; the frame is then skipped but still
     * rescheduled. The finally block unlocks the canvas even if drawCube throws.
     */
    void drawFrame() {  
        Canvas c = null;  
        try {  
            c = holder.lockCanvas();  
            if(c !=null){
            	drawCube(c);
            }
        } finally {  
             if (c != null)  
                   holder.unlockCanvasAndPost(c);  
        }
        // Removing before posting keeps at most one pending redraw, so a second drawFrame call
        // (for example from surfaceCreated) cannot double the frame rate.
        mHandler.removeCallbacks(mDrawCube);
        mHandler.postDelayed(mDrawCube, frequency);
    }
    
    /**
     * Gives all three paints a 4 px anti-aliased stroke with round caps, so the one-pixel segments
     * join smoothly.
     */
    private void initPaint(Paint p){
        
        p.setAntiAlias(true);
		p.setStrokeWidth(4);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStyle(Paint.Style.STROKE);
    }

	/**
	 * With the default true, amplifier1 stays 0 in drawCube, so every wave is a flat line through
	 * the centre.
	 */
	public void setDrawLin(boolean line) {
		this.drawLine = line;
	}

    void drawCube(Canvas c) {
        c.save();
        c.drawColor(0xffffffff);

        if (mAudioCapture != null) {
            mVizData = mAudioCapture.getFormattedData(3, 2);
        } else {
            Arrays.fill(mVizData, 0);
        }
        height = getHeight();
        width = getWidth();
        // Phase step in degrees per wave: for a width of 1080 it is 1080/8 = 135, so the three
        // waves drawn per frame advance the phase by 405 degrees.
        phase2 = width/(4*sinfrequency);
        amplifier1 = 0;
        if(!drawLine)
	        {
	        	// Takes the peak absolute value of every tenth sample, starting at index 1:
	        	// indices 1, 11, 21 and so on.
	        	for(int i = 1; i < mVizData.length; i+=10){
	            	if(amplifier1<Math.abs(mVizData[i]))
	            		amplifier1 = Math.abs(mVizData[i]);
	            }
	        	// With silence or short data, a random amplitude is used instead. For a height of
	        	// 400, nextInt(198) gives 0–197; adding 2 and dividing by 4 gives 0.5–49.75.
	        	// nextInt needs height/2-2 to be positive, so a height under 6 throws
	        	// IllegalArgumentException.
	        	if (amplifier1==0 || mVizData.length < 512){
	        		Random random=new Random();
	        		amplifier1 = (2+random.nextInt(height/2-2));
	        		amplifier1=amplifier1/4;
	        	}	        
	        }
        // Drawn from oldest to newest, so the current wave, in the strongest colour, ends up on
        // top.
        drawSinView(c,mPaint3,amplifier3);	//amplifier3、amplifier2为前两帧、前一帧的振幅，当前是amplifier1，使运动更顺畅
        drawSinView(c,mPaint2,amplifier2);
        drawSinView(c,mPaint,amplifier1);
        // History shifts only after drawing, so on the next frame these fields hold the previous
        // one and two amplitudes.
        amplifier3 = amplifier2;
        amplifier2 = amplifier1;
        c.restore();
    }
    
    /**
     * Clamps the amplitude to half the height, so the wave stays inside the view; for a height of
     * 400, an amplitude of 250 becomes 200. Each call advances the shared phase, which offsets the
     * three waves from each other. The curve is built from width-1 line segments joining x and
     * x+1, with y = cy − A·sin(phase° + 2π·2·x/width), giving two full periods across the width.
     */
    void drawSinView(Canvas c,Paint p,float amplifier_){
        amplifier=amplifier_;
        amplifier=amplifier*2>height?height/2:amplifier;
        phase = phase + phase2;	
        float cy = height/2;
        for (int i = 0; i < width-1; i++) {
        	c.drawLine(i, cy-amplifier*(float) Math.sin( phase*2*(float)Math.PI/360 + 2 * Math.PI * sinfrequency * i / width), i + 1, cy-amplifier*(float) Math.sin( phase*2*(float)Math.PI/360 + 2 * Math.PI * sinfrequency * (i+1) / width), p);
        }
    }

    /**
     * When finalized, release the audio capture.
    */
    @Override
    protected void finalize() throws Throwable {
    	// Same release as onClose, for a view that is collected without being closed.
    	super.finalize();
        if (mAudioCapture != null) {
            mAudioCapture.stop();
            mAudioCapture.release();
            mAudioCapture = null;
        }
    }

    /**
     * Stops the redraw loop and releases capture; any later frame sees a null capture and
     * zero-filled data.
     */
    public void onClose() {
    	mHandler.removeCallbacks(mDrawCube);
        if (mAudioCapture != null) {
            mAudioCapture.stop();
            mAudioCapture.release();
            mAudioCapture = null;
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Stores the new surface size; drawing itself reads getWidth and getHeight each frame
		// instead.
		mCenterY = height / 2;
		mWidth = width;
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Starts the self-reposting redraw loop.
		drawFrame();
	}


	/**
	 * The loop is left running here; while no surface exists, lockCanvas yields null, so each tick
	 * only reschedules.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
}
