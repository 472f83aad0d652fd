/*
 * Stand-in for the Xiaomi account SDK's request error InvalidResponseException.
 */
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
}
