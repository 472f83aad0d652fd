package com.miui.userguide;

public final class BuildConfig
{
}
