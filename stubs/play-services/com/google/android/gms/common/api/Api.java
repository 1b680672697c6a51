/*
 * Stand-in for Google Play services' Api (the real library needs the Play services app, which
 * cannot run here): names an API a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
