/*
 * Adds and removes a home-screen icon that launches PjSip, by broadcasting launcher shortcut
 * actions. It checks for the icon by querying a launcher's favorites table for the app name. Both
 * broadcasts use the intent built by shortcutIntent, so the name and launch intent match between
 * install and uninstall.
 */
package cn.melbelix.assistant.tools;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.melbelix.assistant.R;
import cn.melbelix.assistant.activity.PjSip;

/**
 * 桌面快捷方式：通过桌面的安装/卸载快捷方式广播添加、删除启动 PjSip 的图标。
 */
public class ShortCutUtils {
	private static final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	private static final Uri FAVORITES = Uri.parse("content://com.android.launcher3.settings/favorites?notify=true");

	/**
	 * 在桌面的收藏表中按应用名查找；桌面不让查询或查不到时返回 false。
	 */
	public static boolean hasShortcut(Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(FAVORITES, new String[] { "title" }, "title=?",
					new String[] { context.getString(R.string.app_name) }, null);
			// Any failure, such as a missing provider or refused access, lands in the catch and
			// reads as false. The cursor is closed in every case.
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public static void addShortcut(Context context) {
		Intent shortcut = shortcutIntent(context, ACTION_INSTALL);
		shortcut.putExtra("duplicate", false);// 不重复创建
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		context.sendBroadcast(shortcut);
	}

	public static void delShortcut(Context context) {
		context.sendBroadcast(shortcutIntent(context, ACTION_UNINSTALL));
	}

	private static Intent shortcutIntent(Context context, String action) {
		// The main action and launcher category make the icon start PjSip the same way the
		// launcher entry does.
		Intent launch = new Intent(context, PjSip.class);
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent shortcut = new Intent(action);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		return shortcut;
	}
}
