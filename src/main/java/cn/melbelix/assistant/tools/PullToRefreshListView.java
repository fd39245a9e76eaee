/*
 * A ListView with a header that follows the finger. onTouchEvent tracks a pull that starts at the
 * first row, moves the header through its top padding and switches among the four states, while
 * setState keeps the arrow, progress bar and title in step. Releasing past the header's height
 * calls the listener, and the header stays open until onRefreshComplete.
 */
package cn.melbelix.assistant.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.melbelix.assistant.R;

/**
 * 下拉刷新列表：在顶部下拉超过表头高度后松开即刷新，onRefreshComplete 收起表头并记下更新时间。
 */
public class PullToRefreshListView extends ListView {
	private static final int DONE = 0;// 表头收起
	private static final int PULL = 1;// 下拉中，未到松开刷新的距离
	private static final int RELEASE = 2;// 松开即刷新
	private static final int REFRESHING = 3;// 刷新中
	private static final int RATIO = 2;// 手指移动距离与表头露出距离之比

	private View headerView;
	private ImageView arrowIv;
	private ProgressBar refreshPb;
	private TextView titleTv;
	private TextView timeTv;
	private int headerHeight;
	private int state = DONE;
	private float startY = -1;// 开始下拉时的位置，-1 为未开始
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrowIv = (ImageView) headerView.findViewById(R.id.iv_arrow);
		refreshPb = (ProgressBar) headerView.findViewById(R.id.pb_refresh);
		titleTv = (TextView) headerView.findViewById(R.id.tv_title);
		timeTv = (TextView) headerView.findViewById(R.id.tv_time);
		// Measuring with unspecified specs gives the header's natural height before any layout;
		// every hidden position uses that height.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		setHeaderTop(-headerHeight);
		setState(DONE);
		// The header is added as an unselectable header view, so adapter position 0 is this view
		// and data rows start at 1.
		addHeaderView(headerView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(DONE);
		setHeaderTop(-headerHeight);
		timeTv.setText(getResources().getString(R.string.update_time,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can only begin while the first row is showing; -1 marks a gesture that began
			// further down the list.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING || getFirstVisiblePosition() != 0)
				break;
			// This starts the pull mid-gesture when the list reaches its top after the finger went
			// down.
			if (startY < 0)
				startY = ev.getY();
			// With headerHeight 60, a 100 px drag gives 100 / 2 - 60 = -10, which is PULL with the
			// header partly out. A 130 px drag gives 65 - 60 = 5, which is RELEASE.
			int top = (int) (ev.getY() - startY) / RATIO - headerHeight;
			if (top > -headerHeight) {
				setHeaderTop(top);
				setState(top >= 0 ? RELEASE : PULL);
			} else if (state != DONE) {
				setHeaderTop(-headerHeight);
				setState(DONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture is treated like a lift, so a RELEASE state still starts a refresh.
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				setHeaderTop(0);
				setState(REFRESHING);
				if (refreshListener != null)
					refreshListener.onRefresh();
			} else if (state == PULL) {
				setHeaderTop(-headerHeight);
				setState(DONE);
			}
			break;
		}
		// The event is always passed on, so the list still scrolls normally alongside the pull.
		return super.onTouchEvent(ev);
	}

	private void setHeaderTop(int top) {
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}

	private void setState(int newState) {
		state = newState;
		arrowIv.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrowIv.setRotation(state == RELEASE ? 180 : 0);
		refreshPb.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		titleTv.setText(state == RELEASE ? R.string.release_to_refresh
				: state == REFRESHING ? R.string.refreshing : R.string.pull_refresh);
	}
}
