/*
 * AdapterView that lays every adapter item side by side in one row and scrolls by shifting the
 * children instead of using View scrolling. onLayout rebuilds all children from the adapter when
 * the data, the size or the count changed. positionItems then places them from the left padding
 * minus mScrollX and recomputes mMaxX. Touch input is split by the touch slop: a drag calls
 * scrollToX, a fast release starts the Scroller whose positions computeScroll feeds back into
 * scrollToX, and a tap goes to clickAt. mScrollX is the only scroll state, and every write keeps
 * it within 0..mMaxX.
 */
package com.dorlevio.tool;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向滚动的列表：把适配器的每一项从左到右排成一行，可以左右拖动和快速滑动，
 * 数据变化（notifyDataSetChanged）时重新取各项的 view。
 * 子 view 自己的点击照常生效；子 view 不接点击时，轻点一项会走 OnItemClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private int mScrollX;// 已向左滚动的距离
	private int mMaxX;// 最大滚动距离
	/**
	 * This starts true so the first layout builds the children.
	 */
	private boolean mDataChanged = true;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
	private float mDownX, mLastX;
	private boolean mDragging;

	/**
	 * An adapter change only flags a rebuild and requests layout; the work happens in the next
	 * onLayout, and invalidation also returns the scroll to the start.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mScrollX = 0;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The previous adapter is unregistered so its changes no longer trigger layouts here.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScrollX = 0;
		mScroller.forceFinished(true);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Children match adapter positions after layout, so before the first layout this does
		// nothing. The target is the item's offset within the row; for example, with 100px items,
		// position 3 scrolls to 300, clamped to mMaxX.
		if (position >= 0 && position < getChildCount()) {
			scrollToX(getChildAt(position).getLeft() + mScrollX - getPaddingLeft());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 高度为 wrap_content 时取最高的一项
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null) {
			int height = 0;
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Every item is created without a convert view just to be measured, so each such
				// pass costs one getView per item.
				View child = mAdapter.getView(i, null, this);
				measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = Math.max(height, child.getMeasuredHeight());
			}
			height += getPaddingTop() + getPaddingBottom();
			// With AT_MOST the tallest item is capped at the parent's limit; with UNSPECIFIED it
			// is kept as is.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	private void measureItem(View child, int heightSpec) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Items without layout params default to wrap-content width and match-parent height.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}
		// Only a positive fixed width is honoured. MATCH_PARENT and WRAP_CONTENT are negative
		// constants, so they fall to UNSPECIFIED and the item takes its natural width.
		int widthSpec = params.width > 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		// The count check also rebuilds when the adapter's size changed without notifying the
		// observer.
		if (mDataChanged || changed || getChildCount() != mAdapter.getCount()) {
			mDataChanged = false;
			// 重新取每一项的 view（旧 view 交给适配器复用）
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			int height = getHeight() - getPaddingTop() - getPaddingBottom();
			// Children get exactly this view's inner height, clamped at 0 in case the view has not
			// been sized yet.
			int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY);
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Old views are offered as convert views by index, so the view at slot i is only
				// ever reused for position i.
				View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
				measureItem(child, heightSpec);
				// addViewInLayout adds the child without requesting another layout while this
				// layout pass is running.
				addViewInLayout(child, -1, child.getLayoutParams(), true);
			}
		}
		positionItems();
	}

	/** 按当前滚动距离摆放各项 */
	private void positionItems() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		// Example: three 200px items in a 450px inner width give a total of 600 and mMaxX of 150.
		// If everything fits, mMaxX is 0 and scrolling has no effect.
		mMaxX = Math.max(0, total - width);
		// Clamped again because the data or the size may have shrunk since mScrollX was last set.
		mScrollX = Math.max(0, Math.min(mScrollX, mMaxX));
		int x = getPaddingLeft() - mScrollX;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private void scrollToX(int x) {
		int newX = Math.max(0, Math.min(x, mMaxX));
		if (newX == mScrollX) {
			return;
		}
		// dx is positive when scrolling back toward the start, which moves the children right.
		// Offsetting avoids a full relayout on every move.
		int dx = mScrollX - newX;
		mScrollX = newX;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the fling runs, each frame applies the Scroller's x and asks for another frame.
		// The fling is bounded to 0..mMaxX and scrollToX clamps as well.
		if (mScroller.computeScrollOffset()) {
			scrollToX(mScroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			// A touch that lands while a fling is still moving counts as a drag at once: the fling
			// stops and the tap never reaches the children.
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returning true takes the rest of the gesture from the children, who then receive
		// ACTION_CANCEL.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the slop is passed, the parent is told to stop intercepting so a vertical
			// scroller above cannot take the gesture away.
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDragging) {
				// A finger moving left lowers x and raises mScrollX, so the content follows the
				// finger.
				scrollToX(mScrollX + (int) (mLastX - x));
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// Velocity is in pixels per second, capped at the system maximum. Its sign is
				// flipped because a leftward swipe has negative velocity but must increase
				// mScrollX.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFlingVelocity) {
					mScroller.fling(mScrollX, 0, -velocity, 0, 0, mMaxX, 0, 0);
					invalidate();
				}
			} else {
				// A release that never passed the slop is treated as a tap at that point.
				clickAt((int) x, (int) ev.getY());
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// The tracker is released at the end of every gesture and obtained again on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Always consuming keeps MOVE and UP events coming here even when the down landed between
		// items.
		return true;
	}

	/** 轻点到某一项（而子 view 自己不接点击）时通知 OnItemClickListener */
	private void clickAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The hit test uses the children's current bounds, which already include the scroll
			// offset.
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				performItemClick(child, i, mAdapter.getItemId(i));
				return;
			}
		}
	}
}
