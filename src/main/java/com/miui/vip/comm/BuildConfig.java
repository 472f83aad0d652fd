package com.miui.vip.comm;

public final class BuildConfig {
}
