/*
 * Maps view type numbers to holder classes. Each entry's ordinal is a type, and the two shared
 * sources look up the entry at that index. Every entry uses one class as both the view creator and
 * the holder.
 */
package com.miui.userguide.vholder;

import com.miui.vip.comm.IHolderSource;
import com.miui.vip.comm.IViewCreator;
import com.miui.vip.comm.IViewHolder;
import com.miui.vip.comm.IViewSource;

public enum ViewRegister {
    EMPTY(EmptyViewHolder.class),
    FEED_ITEM(FeedItemHolder.class),
    SINGLE_BANNER(SingleBannerHolder.class),
    SPACE(SpaceViewHolder.class),
    DIR_TITLE(DirTitleHolder.class),
    DIR_ITEM(DirItemHolder.class),
    RECORD_ITEM(RecordItemHolder.class),
    SEARCH_RESULT_ITEM(SearchResultItemHolder.class),
    SEARCH_RECOMMEND_ITEM(SearchRecommendItemHolder.class);

    private final Class<? extends IViewCreator> viewClass;
    private final Class<? extends IViewHolder> holderClass;
    private static final IHolderSource<Integer> holderSourceInstance = new IHolderSource<Integer>() {
        @Override
        public Class<? extends IViewHolder> getViewHolderClass(Integer type) {
            ViewRegister[] registers = ViewRegister.values();
            // A type outside the range of ordinals falls back to the SPACE holder. For example, 9
            // or -1 falls back with nine entries, while 3 picks SPACE directly.
            return registers.length > type && type > -1 ? registers[type].holderClass : SPACE.holderClass;
        }
    };
    private static final IViewSource<Integer> viewSourceInstance = new IViewSource<Integer>() {
        @Override
        public Class<? extends IViewCreator> getCreatorClass(Integer type) {
            ViewRegister[] registers = ViewRegister.values();
            // This uses the same index lookup and SPACE fallback as the holder source.
            return registers.length > type && type > -1 ? registers[type].viewClass : SPACE.viewClass;
        }
    };

    <T extends IViewHolder & IViewCreator> ViewRegister(Class<T> viewClass) {
        // The generic bound requires one class to implement both interfaces, so the same class can
        // fill both fields.
        this.viewClass = viewClass;
        this.holderClass = viewClass;
    }

    ViewRegister(Class<? extends IViewCreator> viewClass, Class<? extends IViewHolder> holderClass) {
        this.viewClass = viewClass;
        this.holderClass = holderClass;
    }

    public static IHolderSource<Integer> holderSource() {
        return holderSourceInstance;
    }

    public static IViewSource<Integer> viewSource() {
        return viewSourceInstance;
    }
}
