package com.syvanor.mcarman.systemmore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvanor.mcarman.R;

import java.util.ArrayList;

import app.mitavo.ActionCallback;
import app.mitavo.CarItem;
import app.mitavo.CarPhotoAdapter;
import app.mitavo.Marker;
import app.mitavo.OnCarSelectListener;

/**
 * A ListView whose rows are reordered by dragging their move handle (R.id.imageview_photolistrow_move;
 * a row without one is dragged anywhere). While a row is dragged a copy of it follows the finger.
 * Dropping it on another row moves the item there in the adapter's list and tells the drop
 * listener; dragging it more than half the width off to the side tells the remove listener
 * instead. The drag listener hears the start and the end of each drag.
 */
public class DragNDropListView extends ListView {

	public Marker dropListener;
	public OnCarSelectListener removeListener;
	public ActionCallback dragListener;

	public int dragHandleId = R.id.imageview_photolistrow_move;

	public boolean dragging = false;
	public int startPosition = INVALID_POSITION;
	public Bitmap dragBitmap;
	public int startX;
	public int dragX;
	public int dragY;
	public int touchOffsetY;

	public final Paint dragPaint = new Paint();

	public DragNDropListView(Context context) {
		super(context);
		dragPaint.setAlpha(0xB0);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(0xB0);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dragPaint.setAlpha(0xB0);
	}

	public void setDropListener(Marker listener) {
		dropListener = listener;
	}

	public void setRemoveListener(OnCarSelectListener listener) {
		removeListener = listener;
	}

	public void setDragListener(ActionCallback listener) {
		dragListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && getAdapter() != null && position < getAdapter().getCount()) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row != null && isOnHandle(row, x, y)) {
					startDrag(row, position, x, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	public boolean isOnHandle(View row, int x, int y) {
		View handle = row.findViewById(dragHandleId);
		if (handle == null) {
			return true;
		}
		Rect hit = new Rect();
		handle.getDrawingRect(hit);
		offsetDescendantRectToMyCoords(handle, hit);
		return hit.contains(x, y);
	}

	public void startDrag(View row, int position, int x, int y) {
		dragging = true;
		startPosition = position;
		startX = x;
		dragX = x;
		dragY = y;
		touchOffsetY = y - row.getTop();
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(dragBitmap));
		}
		if (dragListener != null) {
			dragListener.onStartDrag(position);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				dragX = x;
				dragY = y;
				// Near the top or the bottom edge the list scrolls so the row can go further.
				int edge = getHeight() / 6;
				if (y < edge) {
					smoothScrollBy(-edge / 4, 0);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(edge / 4, 0);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(x, y, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(x, y, false);
				break;
			default:
				break;
		}
		return true;
	}

	public void stopDrag(int x, int y, boolean drop) {
		int from = startPosition;
		dragging = false;
		startPosition = INVALID_POSITION;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		if (dragListener != null) {
			dragListener.onStopDrag(from);
		}
		if (drop) {
			if (Math.abs(x - startX) > getWidth() / 2) {
				if (removeListener != null) {
					removeListener.onRemove(from);
				}
			} else {
				int to = dropPosition(y);
				if (to != INVALID_POSITION && to != from) {
					moveItem(from, to);
					if (dropListener != null) {
						dropListener.onDrop(from, to);
					}
				}
			}
		}
		invalidate();
	}

	/**
	 * The row under y; above the first row gives 0 and below the last row the last position.
	 */
	public int dropPosition(int y) {
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (count == 0) {
			return INVALID_POSITION;
		}
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			position = (y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop())) ? getFirstVisiblePosition() : count - 1;
		}
		return Math.min(position, count - 1);
	}

	/**
	 * Moves the item in the list the adapter shows and redraws the rows.
	 */
	public void moveItem(int from, int to) {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof CarPhotoAdapter) {
			ArrayList<CarItem> items = ((CarPhotoAdapter) adapter).items;
			CarItem item = items.remove(from);
			items.add(to, item);
			((CarPhotoAdapter) adapter).notifyDataSetChanged();
		}
		invalidateViews();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, dragX - startX, dragY - touchOffsetY, dragPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		dragging = false;
		super.onDetachedFromWindow();
	}
}
