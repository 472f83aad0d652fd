/*
 * Keeps a paged list of typed items for a RecyclerView and remembers the page key and page index
 * it last loaded. appendPage and replacePage both go through updatePage, which decides whether to
 * reset, append or ignore, then adds the items and tells the adapter. refresh clears everything,
 * and hasMore reads the stored index.
 */
package com.miui.userguide.vholder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.miui.userguide.model.proto.BaseProto;
import com.miui.userguide.model.proto.PageProto;
import com.miui.vip.comm.ITypedDataSource;
import com.miui.vip.comm.vholder.TypeDataConvertor;
import com.miui.vip.comm.vholder.TypedDataSource;

import java.util.List;
import java.util.Objects;

public class PagerDataSource<T extends BaseProto> implements ITypedDataSource {

    private final TypedDataSource<T> dataSource;
    private String page;
    private String pageIndex;

    public PagerDataSource(@NonNull TypeDataConvertor<T> convertor) {
        dataSource = new TypedDataSource<>(convertor);
    }

    private void appendItems(@NonNull RecyclerView.Adapter adapter, List<T> items, boolean append) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The count is read before adding so an append can announce its exact range. For example,
        // 10 rows plus 5 new ones inserts 5 at position 10. A replace reports the whole set as
        // changed.
        int orgCount = adapter.getItemCount();
        dataSource.addData(items);
        if (append) {
            adapter.notifyItemRangeInserted(orgCount, items.size());
        } else {
            adapter.notifyDataSetChanged();
        }
        onItemsAdded();
    }

    private void updatePage(PageProto<T> pageInfo, @NonNull RecyclerView.Adapter adapter, boolean append) {
        if (pageInfo == null) {
            return;
        }
        // A new page key always starts over with a full refresh, even when it comes from
        // appendPage. For the same key, replacePage does nothing, and appendPage ignores a
        // repeated index.
        if (!Objects.equals(pageInfo.getPage(), getPage())) {
            resetState();
            append = false;
        } else if (!append || Objects.equals(pageIndex, pageInfo.getPageIndex())) {
            return;
        }
        appendItems(adapter, pageInfo.getItems(), append);
        // This runs even when the item list is empty, so an empty last page still moves the index
        // that hasMore checks.
        page = pageInfo.getPage();
        pageIndex = pageInfo.getPageIndex();
    }

    private void resetState() {
        synchronized (this) {
            dataSource.clear();
            page = null;
            pageIndex = null;
        }
    }

    @Override
    public int size() {
        return dataSource.size();
    }

    @Override
    public int getType(int position) {
        return dataSource.getType(position);
    }

    public void refresh(@NonNull RecyclerView.Adapter adapter) {
        Objects.requireNonNull(adapter);
        resetState();
        adapter.notifyDataSetChanged();
    }

    public void appendPage(PageProto<T> pageInfo, @NonNull RecyclerView.Adapter adapter) {
        updatePage(pageInfo, adapter, true);
    }

    @Override
    public Object get(int position) {
        return dataSource.get(position);
    }

    protected void onItemsAdded() {
    }

    public void replacePage(PageProto<T> pageInfo, @NonNull RecyclerView.Adapter adapter) {
        updatePage(pageInfo, adapter, false);
    }

    public String getPage() {
        return page;
    }

    public String getPageIndex() {
        return pageIndex;
    }

    public boolean hasItems() {
        return size() > 0;
    }

    public boolean hasMore() {
        // Only an index equal to "EOP", in any case, ends paging. A null index counts as more to
        // load.
        return !"EOP".equalsIgnoreCase(getPageIndex());
    }

}
