/*
 * Stand-in for the Xiaomi account SDK's request error AccessDeniedException.
 */
package com.xiaomi.accountsdk.request;

public class AccessDeniedException extends Exception {
}
