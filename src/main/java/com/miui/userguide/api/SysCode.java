/*
 * Empty interface in the API package with no members.
 */
package com.miui.userguide.api;

public interface SysCode {
}
