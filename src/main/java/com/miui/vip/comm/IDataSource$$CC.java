package com.miui.vip.comm;

/**
 * Empty abstract class with no members; it cannot be instantiated.
 */
public abstract class IDataSource$$CC {
}
