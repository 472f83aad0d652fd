package com.miui.vip.varhandle;

public final class R {
}
