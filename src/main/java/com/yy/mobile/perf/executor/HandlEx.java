/*
 * Pairs a Handler on the given looper with a name, so its toString output starts with that name, a
 * space, then the Handler's own text.
 */
package com.yy.mobile.perf.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the given looper, labelled with a name.
 */
public class HandlEx extends Handler {
    private final String name;

    public HandlEx(String name, Looper looper) {
        super(looper);
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + super.toString();
    }
}
