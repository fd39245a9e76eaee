/*
 * Wraps one PopupWindow that is reused for several full-screen popups: a message dialog with an
 * optional cancel button, a waiting indicator shown centred or as a dropdown, a tips dialog, and a
 * new-version prompt that queues an APK download. Each show method reconfigures the shared window
 * and replaces its content view, so a new popup overrides the previous settings. dissPop and
 * isShow act on the same window.
 */
package cn.melbelix.assistant.tools;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.melbelix.assistant.R;

public class PopDialogUtil {
	private Button okBt;
	private Button cancelBt;
	private PopupWindow popupWindow;
	private TextView popupTitle;
	private ImageView titleIcon;
	private EditText popupContent;
	private View dialogView;
	private Context mContext;
	public PopDialogUtil(Context context){
		// The field is always null at this point, so each instance creates its own window.
		if(popupWindow==null)
			popupWindow=new PopupWindow(context);
		mContext=context;
	}
	/**
	 * Inflates a fresh layout on every call. The message goes into a disabled EditText, so it
	 * shows as read-only text; the extra field ipx_tmp is hidden.
	 */
	public void showDialog(String dialoginfo,boolean showcancel,View.OnClickListener okListener){
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		// A background drawable is needed for setOutsideTouchable to dismiss the window when the
		// user touches outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		dialogView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_view, null);
		popupTitle = (TextView)dialogView.findViewById(R.id.poptitle);
		popupTitle.setText(R.string.tips);
		popupTitle.setVisibility(View.VISIBLE);
		popupContent = (EditText)dialogView.findViewById(R.id.ipx_sn);
		popupContent.setEnabled(false);
		popupContent.setBackgroundResource(R.drawable.item_bg_3);
		popupContent.setTextSize(18);
		popupContent.setText(dialoginfo);
		popupContent.setPadding(10, 10, 10, 20);
		dialogView.findViewById(R.id.ipx_tmp).setVisibility(View.GONE);
		okBt=((Button)dialogView.findViewById(R.id.pop_ok));
		cancelBt=((Button)dialogView.findViewById(R.id.pop_cancel));
		cancelBt.setVisibility(showcancel?View.VISIBLE:View.GONE);

		// With no listener, OK dismisses and cancel gets no handler. With a listener, OK runs only
		// the caller's code, which must dismiss the window itself, while cancel dismisses.
		if(okListener==null){
			cancelBt.setOnClickListener(null);
			okBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}else{
			okBt.setOnClickListener(okListener);
			cancelBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}
		popupWindow.setContentView(dialogView);
		popupWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
	}
	/**
	 * Outside touches never dismiss this popup; focusability keeps whatever value an earlier call
	 * set. The given view supplies the window to show over.
	 */
	public void showWaitingPop(View view) {
		popupWindow.setOutsideTouchable(false);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setContentView(LayoutInflater.from(mContext).inflate(R.layout.waiting_pop, null));
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	/**
	 * Uses the same waiting layout, but with a transparent background, and anchors it below the
	 * given view instead of centring it.
	 */
	public void dropWaitingPop(View view){
		popupWindow.setOutsideTouchable(false);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		View popView = LayoutInflater.from(mContext).inflate(R.layout.waiting_pop, null);
		popView.setBackgroundResource(android.R.color.transparent);
		popupWindow.setContentView(popView);
		popupWindow.showAsDropDown(view);
	}
	public void dissPop(){
		popupWindow.dismiss();
	}
	public boolean isShow(){
		return popupWindow.isShowing();
	}
	/**
	 * Passes a null listener, so only OK is shown and it simply dismisses.
	 */
	public void showTipsDialog(String info){
		showDialog(info, false, null);
	}
	/**
	 * Uses a separate layout with a single OK button, which always dismisses.
	 */
	public void showPubTips(String tips){
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		dialogView = LayoutInflater.from(mContext).inflate(R.layout.pub_tips_diag, null);
		((TextView)dialogView.findViewById(R.id.dialogtips)).setText(tips);
		okBt=((Button)dialogView.findViewById(R.id.dialog_ok));

		okBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setContentView(dialogView);
		popupWindow.showAtLocation(dialogView, Gravity.CENTER, 0, 0);
	}
	/**
	 * Prompts with the new-version text and a cancel button; OK queues the download and closes the
	 * popup.
	 */
	public void showNewVDialog(){
		showDialog(mContext.getResources().getString(R.string.new_version), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appending the current time in milliseconds makes each request URL distinct.
				String url = "http://update-server.example"+String.format("/app/client.apk?%d", System.currentTimeMillis());

				DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// 允许移动网络和 Wi-Fi
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
						| DownloadManager.Request.NETWORK_WIFI);
				request.setAllowedOverRoaming(false);
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				// getFileExtensionFromUrl drops the query part and yields the apk extension, so
				// the MIME type comes from that; it may be null if the extension is unknown.
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				String mimeString = mimeTypeMap.getMimeTypeFromExtension(extension);
				request.setMimeType(mimeString);
				// Saves under a fixed file name in the public Downloads directory, over mobile or
				// Wi-Fi but not while roaming.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "VoCloud.apk");
				request.setTitle(mContext.getResources().getString(R.string.app_name));
				request.setDescription(mContext.getResources().getString(R.string.download_description));

				// The returned download id is not kept; the system download service continues the
				// download after the popup closes.
				downloadManager.enqueue(request);

				Toast.makeText(mContext, "开始下载", Toast.LENGTH_SHORT).show();
				popupWindow.dismiss();
			}
		});
	}

}
