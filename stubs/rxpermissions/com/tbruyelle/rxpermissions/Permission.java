/*
 * Stand-in for com.tbruyelle.rxpermissions.Permission, which no registry serves: one answer
 * emitted by RxPermissions.requestEach, with the fields the project's callers read.
 */
package com.tbruyelle.rxpermissions;

public class Permission {

    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
