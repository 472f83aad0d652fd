/*
 * Stand-in for the Xiaomi account SDK's gender.
 */
package com.xiaomi.accountsdk.account.data;

public enum Gender {
    MALE("m"), FEMALE("f");

    private final String type;

    Gender(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
