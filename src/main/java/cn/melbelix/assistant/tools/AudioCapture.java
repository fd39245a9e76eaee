/*
 * Wraps a Visualizer on session 0 with a raw buffer and a formatted buffer of the same capture
 * size. start and stop switch capture on and off, and release frees it.
 */
package cn.melbelix.assistant.tools;

import android.media.audiofx.Visualizer;

/**
 * 截取正在播放的声音（输出混音，会话 0）的波形，供 MusicEnergy 绘图。type 0 为波形，也是唯一的一种。
 */
public class AudioCapture {
	private Visualizer mVisualizer;
	private byte[] mRawData;
	private int[] mFormattedData;

	public AudioCapture(int type, int size) {
		mRawData = new byte[size];
		mFormattedData = new int[size];
		mVisualizer = new Visualizer(0);
		// The size is set while the Visualizer is still disabled, since the capture size cannot
		// change once it is enabled.
		mVisualizer.setCaptureSize(size);
	}

	public void start() {
		mVisualizer.setEnabled(true);
	}

	public void stop() {
		mVisualizer.setEnabled(false);
	}

	public void release() {
		mVisualizer.release();
	}

	/**
	 * 最近一次截取的波形：8 位无符号采样减去中点 128，再乘 num/den。
	 */
	public int[] getFormattedData(int num, int den) {
		mVisualizer.getWaveForm(mRawData);
		for (int i = 0; i < mRawData.length; i++)
			mFormattedData[i] = ((mRawData[i] & 0xff) - 128) * num / den;
		return mFormattedData;
	}
}
