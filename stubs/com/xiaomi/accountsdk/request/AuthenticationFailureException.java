/*
 * Stand-in for the Xiaomi account SDK's request error AuthenticationFailureException.
 */
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
}
