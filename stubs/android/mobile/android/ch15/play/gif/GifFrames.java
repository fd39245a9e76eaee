// Stand-in for the outside GIF frame decoder used by PlayGifUtil: decodes the picture with the
// platform's BitmapFactory, which gives the first frame only, so the frame sequence has one frame.
package mobile.android.ch15.play.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class GifFrames {
	private final Bitmap image;

	private GifFrames(Bitmap image) {
		this.image = image;
	}

	public static GifFrames createGifFrames(InputStream in) {
		return new GifFrames(BitmapFactory.decodeStream(in));
	}

	public Bitmap getImage() {
		return image;
	}

	// The only frame follows itself.
	public void nextFrame() {
	}
}
