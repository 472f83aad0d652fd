/*
 * RecyclerView adapter that builds each row from two classes looked up by view type: an
 * IViewHolder class that binds data and an IViewCreator class that makes the view. The classes
 * come either from a holder source together with a view source, or from a single IViewRegister.
 * Item types come from an ITypedDataSource, from ITyped items, or else from the default. Each row
 * is a VHolder that forwards bind to the IViewHolder that ViewHolderHelper attached to the created
 * view.
 */
package com.miui.vip.comm.vholder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.miui.vip.comm.IDataSource;
import com.miui.vip.comm.IHolderSource;
import com.miui.vip.comm.IPayload;
import com.miui.vip.comm.ITyped;
import com.miui.vip.comm.ITypedDataSource;
import com.miui.vip.comm.IViewCreator;
import com.miui.vip.comm.IViewHolder;
import com.miui.vip.comm.IViewRegister;
import com.miui.vip.comm.IViewSource;

import java.util.List;
import java.util.Objects;

public class VHRecyclerAdapter extends RecyclerView.Adapter {
    private final IHolderSource<Integer> holderSource;
    private final IViewSource<Integer> viewSource;
    private final IViewRegister<Integer> viewRegister;

    /**
     * Can be null, and then getItemCount is 0 and bound data is null; setDataSource can replace it
     * at any time.
     */
    private IDataSource dataSource;

    public VHRecyclerAdapter(IDataSource dataSource, @NonNull IHolderSource<Integer> holderSource, @NonNull IViewSource<Integer> viewSource) {
        this.dataSource = dataSource;
        this.holderSource = holderSource;
        this.viewSource = Objects.requireNonNull(viewSource);
        // No register is set here, so view types are resolved only through the two sources.
        viewRegister = null;
    }

    public VHRecyclerAdapter(@NonNull IHolderSource<Integer> holderSource, @NonNull IViewSource<Integer> viewSource) {
        this(null, holderSource, viewSource);
    }

    public VHRecyclerAdapter(@NonNull IViewRegister<Integer> viewRegister) {
        // Both sources are null in this case, so every type lookup goes through the register, and
        // a type with no pair throws IllegalArgumentException.
        this.viewRegister = Objects.requireNonNull(viewRegister);
        holderSource = null;
        viewSource = null;
    }

    private int dataCount() {
        return dataSource != null ? dataSource.size() : 0;
    }

    private Class<? extends IViewHolder> getHolderClass(int viewType) {
        // A set holderSource takes priority; otherwise the register's pair for the type is used,
        // and a missing pair throws.
        if (holderSource == null) {
            if (viewRegister != null) {
                IViewRegister.Pair pair = viewRegister.getPair(viewType);
                if (pair != null) {
                    return pair.holderClass;
                }
            }
            throw new IllegalArgumentException("can't found holder type :" + viewType);
        }
        return holderSource.getViewHolderClass(viewType);
    }

    private Class<? extends IViewCreator> getViewCreatorClass(int viewType) {
        if (viewSource == null) {
            if (viewRegister != null) {
                IViewRegister.Pair pair = viewRegister.getPair(viewType);
                if (pair != null) {
                    return pair.creatorClass;
                }
            }
            throw new IllegalArgumentException("can't found view type :" + viewType);
        }
        return viewSource.getCreatorClass(viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private Object getData(int position) {
        return dataSource != null ? dataSource.get(position) : null;
    }

    public VHolder createHolder(ViewGroup parent, int viewType) {
        @SuppressWarnings("unchecked")
        Class<? extends IViewHolder> holderClass = getHolderClass(viewType);
        Class<? extends IViewCreator> viewClass = getViewCreatorClass(viewType);
        // A source can return null for an unknown type, and that is reported with the type and the
        // holder source.
        if (holderClass == null || viewClass == null) {
            throw new IllegalStateException(String.format("viewType(%s) is not found in %s", viewType, holderSource));
        }

        return new VHolder(parent, viewClass, holderClass);
    }

    public void setDataSource(IDataSource source) {
        this.dataSource = source;
    }

    public final void bindHolder(VHolder holder, int position) {
        holder.bind(position, getData(position));
    }

    /**
     * Falls back to a full bind when there are no payloads or the wrapped holder does not
     * implement IPayload.
     */
    public void bindHolderWithPayload(VHolder holder, int position, List<Object> payloads) {
        // In the payload branch only apply runs, with the payload list; the delegate gets no new
        // position or data.
        if (payloads.isEmpty() || !(holder.delegate instanceof IPayload)) {
            bindHolder(holder, position);
        } else {
            ((IPayload) holder.delegate).apply(payloads);
        }
    }

    @Override
    public int getItemCount() {
        return dataCount();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // A typed source answers directly. Otherwise an ITyped item gives its own type, and any
        // other item gets the adapter's default, which is 0.
        if (dataSource instanceof ITypedDataSource) {
            type = ((ITypedDataSource) dataSource).getType(position);
        } else {
            Object obj = dataSource.get(position);
            if (obj instanceof ITyped) {
                type = ((ITyped) obj).getType();
            } else {
                type = super.getItemViewType(position);
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a VHolder.
        bindHolder((VHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHolderWithPayload((VHolder) holder, position, payloads);
    }

    static class VHolder extends RecyclerView.ViewHolder implements IViewHolder {
        private final IViewHolder delegate;
        private Context context;

        VHolder(@NonNull ViewGroup parent, @NonNull Class<? extends IViewCreator> creator, @NonNull Class<? extends IViewHolder> delegate) {
            super(ViewHolderHelper.createHolderView(parent, delegate, creator));
            // The delegate is read back from the tag that inflateWithHolder set, so it is the same
            // instance that already received setView with this item view.
            this.delegate = ViewHolderHelper.getHolder(itemView);
        }

        @Override
        public void bind(int position, Object data) {
            delegate.bind(position, data);
        }

        @Override
        public void init(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void setView(@NonNull View view) {
            delegate.setView(view);
        }

    }
}
