/*
 * Stand-in for the Xiaomi account SDK's request error CipherException.
 */
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {
}
