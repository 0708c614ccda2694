/*
 * A vertical container that lets the user drag a wrapped list or ScrollView past its top or bottom
 * edge to trigger refresh or load-more callbacks. The whole gesture is held in one number, the
 * header's topMargin: -headerHeight is rest, 0 shows the full header, and values below
 * -headerHeight push the content up to reveal the footer. onInterceptTouchEvent takes over a drag
 * once isRefreshViewScroll accepts it, and onTouchEvent then moves the margin and, on release,
 * starts refreshing or snaps back. Callers must call the matching complete method afterwards,
 * because no pull can start while either state is REFRESHING.
 */
package com.dorlevio.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorlevio.youpinyouke.R;

/**
 * 下拉刷新、上拉加载更多的容器（竖直 LinearLayout），里面放一个 ListView 或 GridView。
 * 头部和底部分别来自 refresh_header / refresh_footer：头部用负的 topMargin 藏在上方，
 * 底部排在列表后面、在可见区域之外；拉动时改变头部的 topMargin，整体上下移动。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * mHeaderState and mFooterState each go from PULL_TO_REFRESH to RELEASE_TO_REFRESH and back
	 * while dragging, and to REFRESHING after release until the matching complete method resets
	 * them.
	 */
	private static final int PULL_TO_REFRESH = 2;// 继续拉
	private static final int RELEASE_TO_REFRESH = 3;// 松开刷新
	private static final int REFRESHING = 4;// 正在刷新
	/**
	 * mPullState records which edge the current drag reveals. It stays PULL_NONE until
	 * isRefreshViewScroll picks a direction, and it is reset on every down and on release.
	 */
	private static final int PULL_NONE = -1;
	private static final int PULL_UP_STATE = 0;// 上拉
	private static final int PULL_DOWN_STATE = 1;// 下拉
	/**
	 * The product is truncated by the int cast, so a 41 px finger move shifts the margin by 20 px.
	 */
	private static final float RESISTANCE = 0.5f;// 拉动阻力，手指移动的距离只算一半

	private View mHeaderView, mFooterView;
	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;
	private int mHeaderViewHeight, mFooterViewHeight;
	private ImageView mHeaderImageView, mFooterImageView;
	private TextView mHeaderTextView, mFooterTextView;
	private ProgressBar mHeaderProgressBar, mFooterProgressBar;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private int mPullState = PULL_NONE;
	/**
	 * Raw screen Y is used because the content moves as the header margin changes, and view-local
	 * Y would shift along with it.
	 */
	private int mLastMotionY;
	private int mTouchSlop;
	private RotateAnimation mFlipAnimation, mReverseFlipAnimation;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs from both constructors before any XML children are added, so the header lands at index
	 * 0 ahead of them; a negative topMargin equal to its own height hides it just above the top
	 * edge.
	 */
	private void init() {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// The flip turns the arrow upside down once the release threshold is crossed, and the
		// reverse flip turns it back; fillAfter keeps the final angle.
		mFlipAnimation = newFlip(0, -180);
		mReverseFlipAnimation = newFlip(-180, 0);
		// 头部最先加入，布局里的子 view 在它后面
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, 0, params);
	}

	/**
	 * Runs after the XML children are attached, so the footer appended here follows the content,
	 * and findContentView can now see the content view.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 底部排在最后
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
		findContentView(this);
	}

	/** 找到被包着的 AdapterView（或 ScrollView） */
	private boolean findContentView(ViewGroup group) {
		// Depth-first search that skips the header and footer. The first AdapterView or ScrollView
		// found wins, so at most one of mAdapterView and mScrollView is set. If neither is found,
		// both stay null, isAtTop and isAtBottom return false, and no pull ever starts.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child == mHeaderView || child == mFooterView) {
				continue;
			}
			if (child instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) child;
				return true;
			}
			if (child instanceof ScrollView) {
				mScrollView = (ScrollView) child;
				return true;
			}
			if (child instanceof ViewGroup && findContentView((ViewGroup) child)) {
				return true;
			}
		}
		return false;
	}

	private RotateAnimation newFlip(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Measures the inflated view with an unspecified width and uses its layout height when that is
	 * positive. A measured height of 0 falls back to 60 dp; for example, density 2.0 gives
	 * (int)(120 + 0.5) = 120 px.
	 */
	private int measureHeight(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		int heightSpec = (p != null && p.height > 0)
				? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
		int height = child.getMeasuredHeight();
		if (height <= 0) {
			height = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
		}
		return height;
	}

	/**
	 * Only decides ownership: children receive events until a move passes isRefreshViewScroll, and
	 * returning true then sends the rest of the gesture here to onTouchEvent. Moves are not stored
	 * here, so the delta is measured from the down position.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// 超过拖动阈值、并且列表已在顶部（或底部）时，由本控件接管
			if (isRefreshViewScroll(y - mLastMotionY)) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Returns true for every event so this view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 没有子 view 接手（比如空列表）时由这里继续接收后面的事件
			mLastMotionY = y;
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			// Reached without prior interception when no child took the down event; the direction
			// is detected here from the delta since down.
			if (mPullState == PULL_NONE && !isRefreshViewScroll(deltaY)) {
				break;
			}
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			// The anchor advances only after a move is applied, so each move adds just its own
			// increment; moves that start no pull keep measuring from the down position.
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the margin alone decides the outcome: 0 or more means the whole header is
			// showing.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				if (topMargin >= 0) {
					headerRefreshing();// 拉够了，开始刷新
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);// 没拉够，收回
				}
			} else if (mPullState == PULL_UP_STATE) {
				// With a header of 60 and a footer of 50, load-more needs a margin of -110 or
				// lower.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();// 拉够了，加载更多
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			// Cleared here so the next gesture must pass the direction checks again.
			mPullState = PULL_NONE;
			break;
		}
		return true;
	}

	/** 判断这次拖动是不是要拉出头部（或底部），是就记下方向 */
	private boolean isRefreshViewScroll(int deltaY) {
		// This method has a side effect: on success it sets mPullState, which onTouchEvent then
		// relies on. No new pull can start while either end is refreshing.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		if (Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0 && mOnHeaderRefreshListener != null && isAtTop()) {
			mPullState = PULL_DOWN_STATE;
			return true;
		}
		if (deltaY < 0 && mOnFooterRefreshListener != null && isAtBottom()) {
			mPullState = PULL_UP_STATE;
			return true;
		}
		return false;
	}

	/**
	 * The top is reached when position 0 is first and its top is not above the list's top padding;
	 * without an AdapterView, a ScrollView scrolled to 0 counts as at top.
	 */
	private boolean isAtTop() {
		if (mAdapterView != null) {
			View child = mAdapterView.getChildAt(0);
			if (child == null) {
				return true;// 空列表也可以下拉刷新
			}
			return mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop();
		}
		return mScrollView != null && mScrollView.getScrollY() <= 0;
	}

	/**
	 * For a ScrollView, the bottom is reached when the child's height fits the scrolled window;
	 * for example, a child of 1500, a view of 800 and scrollY 700 give 1500 <= 1500, which is
	 * true.
	 */
	private boolean isAtBottom() {
		if (mAdapterView != null) {
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// An AdapterView with no laid-out children refuses pull-up, unlike pull-down.
			if (last == null) {
				return false;
			}
			return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
		}
		if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			return child != null
					&& child.getMeasuredHeight() <= mScrollView.getHeight() + mScrollView.getScrollY();
		}
		return false;
	}

	/**
	 * Moves the header first, then changes the label and arrow only when the margin crosses zero,
	 * so the flip plays once per crossing and not on every move.
	 */
	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh_release_label);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mFlipAnimation);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	/**
	 * Same pattern as the header, with the threshold at a margin magnitude of header plus footer
	 * height.
	 */
	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		boolean enough = Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight;
		if (enough && mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText(R.string.pull_to_refresh_footer_release_label);
			mFooterImageView.clearAnimation();
			mFooterImageView.startAnimation(mFlipAnimation);
			mFooterState = RELEASE_TO_REFRESH;
		} else if (!enough && mFooterState != PULL_TO_REFRESH) {
			mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
			mFooterImageView.clearAnimation();
			mFooterImageView.startAnimation(mReverseFlipAnimation);
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/** 按手指移动改头部的 topMargin；下拉最多拉出两个头部高，上拉最多拉出两个底部高 */
	private int changingHeaderViewTopMargin(int deltaY) {
		// For pull-down the margin is clamped to [-header, +header]. For pull-up it is clamped to
		// [-header-2*footer, -header]; for example, header 60 and footer 50 give [-160, -60], with
		// the release threshold -110 halfway.
		int topMargin = getHeaderTopMargin() + (int) (deltaY * RESISTANCE);
		if (mPullState == PULL_DOWN_STATE) {
			topMargin = Math.max(-mHeaderViewHeight, Math.min(topMargin, mHeaderViewHeight));
		} else if (mPullState == PULL_UP_STATE) {
			topMargin = Math.min(-mHeaderViewHeight,
					Math.max(topMargin, -mHeaderViewHeight - 2 * mFooterViewHeight));
		}
		setHeaderTopMargin(topMargin);
		return topMargin;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/**
	 * Reassigning the params requests a new layout, which is what actually moves the header and
	 * the content below it.
	 */
	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	/** 显示头部的“正在刷新”，并通知下拉刷新的监听 */
	public void headerRefreshing() {
		// Setting REFRESHING first blocks new pulls in both directions until
		// onHeaderRefreshComplete. Margin 0 pins the whole header in view.
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderImageView.clearAnimation();
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	/** 显示底部的“正在加载”，并通知加载更多的监听 */
	public void footerRefreshing() {
		mFooterState = REFRESHING;
		// Holds the content shifted up by the footer's height beyond the rest position while
		// loading.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.clearAnimation();
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/** 下拉刷新结束，收起头部 */
	public void onHeaderRefreshComplete() {
		// Call this once the work started from onHeaderRefresh ends; until then mHeaderState stays
		// REFRESHING and no pull of either kind is recognised.
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderState = PULL_TO_REFRESH;
	}

	/** 加载更多结束，收起底部 */
	public void onFooterRefreshComplete() {
		// Resets the shared header margin to rest, so it retracts whatever is pulled out; call it
		// once the load started from onFooterRefresh ends.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterState = PULL_TO_REFRESH;
	}

	/**
	 * Without a header listener, downward drags are never taken over.
	 */
	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	/**
	 * Without a footer listener, upward drags are never taken over.
	 */
	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	/** 下拉刷新的监听 */
	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	/** 上拉加载更多的监听 */
	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
