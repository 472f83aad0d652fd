package com.miui.vip.comm;

public final class R {

    public static final class id {
        public static final int loading_progress = 2131689732;
        public static final int tip = 2131689731;
    }

    public static final class attr {
        public static final int content = 2130771973;
        public static final int content_tag = 2130772322;
        public static final int enable_scroll = 2130772252;
        public static final int fire_factor = 2130772323;
        public static final int load_view = 2130772319;
        public static final int load_view_tag = 2130772321;
        public static final int mode = 2130772324;
        public static final int refresh_view = 2130772318;
        public static final int refresh_view_tag = 2130772320;
    }

    public static final class styleable {
        public static final int ExViewPager_enable_scroll = 0;
        public static final int RefreshLoadLayout_content = 0;
        public static final int RefreshLoadLayout_content_tag = 5;
        public static final int RefreshLoadLayout_fire_factor = 6;
        public static final int RefreshLoadLayout_load_view = 2;
        public static final int RefreshLoadLayout_load_view_tag = 4;
        public static final int RefreshLoadLayout_mode = 7;
        public static final int RefreshLoadLayout_refresh_view = 1;
        public static final int RefreshLoadLayout_refresh_view_tag = 3;
        public static final int[] ExViewPager = {com.miui.vip.comm.R.attr.enable_scroll};
        public static final int[] RefreshLoadLayout = {com.miui.vip.comm.R.attr.content, com.miui.vip.comm.R.attr.refresh_view, com.miui.vip.comm.R.attr.load_view, com.miui.vip.comm.R.attr.refresh_view_tag, com.miui.vip.comm.R.attr.load_view_tag, com.miui.vip.comm.R.attr.content_tag, com.miui.vip.comm.R.attr.fire_factor, com.miui.vip.comm.R.attr.mode};
    }

    public static final class drawable {
        public static final int loading_progress = 2130837624;
    }

    public static final class integer {
        public static final int view_click_action = 2131492877;
        public static final int view_holder = 2131492878;
    }

    public static final class layout {
        public static final int layout_refresh_header = 2130903112;
    }

    public static final class string {
        public static final int lib_name = 2131230799;
        public static final int loading = 2131230802;
        public static final int pull_load = 2131230822;
        public static final int pull_refresh = 2131230823;
        public static final int refreshing = 2131230825;
        public static final int release_refresh = 2131230826;
        public static final int relsease_loading = 2131230827;
    }
}
