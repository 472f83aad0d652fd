/*
 * Inner rows and outer rows are mapped by adding or subtracting the number of extra rows present.
 * When binding, header and footer are told apart by position. When creating holders, they are told
 * apart by two reserved view types. Their holders are HeaderVH instances wrapping the given View
 * directly. The recycle and window-attach callbacks test for that type to keep them away from the
 * inner adapter. Header and footer are never bound; only inner rows reach the inner adapter's bind
 * methods.
 */
package com.miui.vip.comm.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Objects;

/**
 * Wraps an adapter, putting an optional header at position 0 and an optional footer last.
 * Observers are registered with this adapter; what the inner adapter notifies is passed on with
 * its positions shifted past the header, so notifications sent through either reach the
 * RecyclerView. Stable ids go straight to the inner adapter.
 */
public class HeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Supplies every row except header and footer; item calls reach it with positions converted by
	 * toInnerPosition.
	 */
	private final RecyclerView.Adapter innerAdapter;
	/**
	 * When non-null it occupies outer position 0 and is wrapped as-is by onCreateViewHolder.
	 */
	private View headerView;
	private View footerView;

	public HeaderRecyclerAdapter(@NonNull RecyclerView.Adapter adapter) {
		innerAdapter = Objects.requireNonNull(adapter);
		// The RecyclerView observes only this wrapper, so each inner change is re-issued here with
		// positions moved by toOuterPosition; with only a header set, an insert at inner 3 is
		// announced at outer 4.
		innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				// A whole-set change carries no positions, so it needs no mapping.
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyItemRangeChanged(toOuterPosition(positionStart), itemCount);
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
				notifyItemRangeChanged(toOuterPosition(positionStart), itemCount, payload);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyItemRangeInserted(toOuterPosition(positionStart), itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyItemRangeRemoved(toOuterPosition(positionStart), itemCount);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				notifyItemMoved(toOuterPosition(fromPosition), toOuterPosition(toPosition));
			}
		});
	}

	/**
	 * The footer is the last outer row, so this depends on getItemCount already including the
	 * extra rows.
	 */
	private boolean isFooterPosition(int position) {
		return hasFooter() && position == getLastPosition();
	}

	private boolean isHeaderPosition(int position) {
		return hasHeader() && position == 0;
	}

	private int getLastPosition() {
		return getItemCount() - 1;
	}

	private int toInnerPosition(int position) {
		return position - getHeaderCount();
	}

	private int toOuterPosition(int innerPosition) {
		return innerPosition + getHeaderCount();
	}

	/**
	 * Counts every extra row present, not only the header: 2 with both views, 1 when exactly one
	 * is set (the XOR), 0 with none. getItemCount and both position conversions read it.
	 */
	private int getHeaderCount() {
		int count = 0;
		boolean header = hasHeader();
		boolean footer = hasFooter();
		if (header && footer) {
			count = 2;
		} else if (header ^ footer) {
			count = 1;
		}
		return count;
	}

	public void setHeaderView(View headerView) {
		View oldHeaderView = this.headerView;
		if (oldHeaderView != headerView) {
			// Assigned before notifying, so getItemCount and getItemViewType already reflect the
			// new header when the RecyclerView reacts to the notification.
			this.headerView = headerView;
			// null to view inserts a row, view to null removes it, and one view replaced by
			// another only changes row 0; the same reference sends nothing.
			if (oldHeaderView == null) {
				notifyItemInserted(0);
			} else if (headerView == null) {
				notifyItemRemoved(0);
			} else {
				notifyItemChanged(0);
			}
		}
	}

	public boolean hasFooter() {
		return footerView != null;
	}

	public boolean hasHeader() {
		return headerView != null;
	}

	@Override
	public final int getItemCount() {
		return innerAdapter.getItemCount() + getHeaderCount();
	}

	@Override
	public long getItemId(int position) {
		long id = innerAdapter.getItemId(toInnerPosition(position));
		// NO_ID from the inner adapter falls back to the outer position as the id.
		if (id == RecyclerView.NO_ID) {
			id = position;
		} else if (isHeaderPosition(position)) {
			id = innerAdapter.getItemId(0) - 1;
		} else if (isFooterPosition(position)) {
			id = innerAdapter.getItemId(position - 1) + 1;
		}
		return id;
	}

	@Override
	public int getItemViewType(int position) {
		// Integer.MIN_VALUE and MAX_VALUE are reserved for header and footer, and
		// onCreateViewHolder keys on them, so an inner adapter must not return either value.
		if (isHeaderPosition(position)) {
			return Integer.MIN_VALUE;
		} else if (isFooterPosition(position)) {
			return Integer.MAX_VALUE;
		}
		return innerAdapter.getItemViewType(toInnerPosition(position));
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		innerAdapter.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Header and footer arrive as finished Views, so there is nothing to bind for them.
		if (!isHeaderPosition(position) && !isFooterPosition(position)) {
			innerAdapter.onBindViewHolder(holder, toInnerPosition(position));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		if (!isHeaderPosition(position) && !isFooterPosition(position)) {
			innerAdapter.onBindViewHolder(holder, toInnerPosition(position), payloads);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;
		// requireNonNull throws if the header or footer was cleared while a holder of its reserved
		// type is still being requested.
		if (viewType == Integer.MIN_VALUE) {
			vh = new HeaderVH(Objects.requireNonNull(headerView));
		} else if (viewType == Integer.MAX_VALUE) {
			vh = new HeaderVH(Objects.requireNonNull(footerView));
		} else {
			vh = innerAdapter.onCreateViewHolder(parent, viewType);
		}
		return vh;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		innerAdapter.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
		// Header and footer holders answer false without asking the inner adapter, which never
		// created them.
		return !(holder instanceof HeaderVH) && innerAdapter.onFailedToRecycleView(holder);
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		// Skipped for HeaderVH because those holders did not come from the inner adapter.
		if (!(holder instanceof HeaderVH)) {
			innerAdapter.onViewAttachedToWindow(holder);
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (!(holder instanceof HeaderVH)) {
			innerAdapter.onViewDetachedFromWindow(holder);
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (!(holder instanceof HeaderVH)) {
			innerAdapter.onViewRecycled(holder);
		}
	}

	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.registerAdapterDataObserver(observer);
	}

	@Override
	public void setHasStableIds(boolean hasStableIds) {
		innerAdapter.setHasStableIds(hasStableIds);
	}

	@Override
	public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.unregisterAdapterDataObserver(observer);
	}

	/**
	 * Marker holder for header and footer rows; its type is what the lifecycle callbacks test to
	 * bypass the inner adapter.
	 */
	static class HeaderVH extends RecyclerView.ViewHolder {
		HeaderVH(View view) {
			super(view);
		}
	}
}
