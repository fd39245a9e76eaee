/*
 * Scans QR codes from the camera preview. The surface callbacks open and release the camera, and
 * each preview frame goes to the ZXing reader. The first code whose text starts with
 * PJApplication.VOCLOUDDOM and carries a Base64 openid stops the scan, plays a beep and starts
 * resultClass with the decoded name. The back button cancels, and the torch button toggles the
 * flash while the camera is open.
 */
package cn.melbelix.assistant.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import cn.melbelix.assistant.PJApplication;
import cn.melbelix.assistant.R;

/*
 * 说明：二维码扫描。二维码内容是公共云链接 VOCLOUDDOM...&openid=<Base64 名称>，
 * 与 PjSip 从链接打开时相同；解出名称后打开结果界面的公共云页。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback,
		View.OnClickListener {

	/**
	 * This is static so that setResultClass can run before the activity exists. It must be set
	 * before a code is accepted, because the result intent targets it.
	 */
	private static Class<?> resultClass;
	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	public static void setResultClass(Class<?> cls) {
		resultClass = cls;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codescan_layout);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_torch).setOnClickListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// From here on, every frame arrives in onPreviewFrame until the callback is cleared.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame reaches a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String name;
		try {
			// The crop covers the whole frame. The luminance source reads the first width × height
			// bytes, which is the Y plane that starts a planar YUV preview frame.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			if (!text.startsWith(PJApplication.VOCLOUDDOM))
				return;// 不是本应用的二维码，继续扫描
			name = new String(Base64.decode(Uri.parse(text).getQueryParameter("openid"), Base64.DEFAULT));
		} catch (ReaderException e) {
			return;// 本帧没有可识别的二维码
		} catch (RuntimeException e) {
			return;// 链接中没有 openid 或不是 Base64
		}
		// Dropping the callback first keeps later frames from launching the result screen a second
		// time before finish takes effect.
		camera.setPreviewCallback(null);
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null)
			beep.start();
		Intent intent = new Intent(this, resultClass);
		intent.putExtra(PJApplication.INTENTFROM, PjSip.IPXPUBLIC);
		intent.putExtra(PJApplication.SCANRESULT, PjSip.IPXSCANCODE);
		intent.putExtra(PJApplication.SCANEXTNAME, name);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_torch:
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				// Sets torch mode when the current flash mode is anything else, and off when it is
				// already torch.
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
						? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
			}
			break;
		}
	}
}
