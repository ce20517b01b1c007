package com.google.android.gms.safetynet;

import android.content.Context;

/** Stand-in for SafetyNet, a verification service of Google's that is not rebuilt (see SafetyNetClient). */
public final class SafetyNet {
    private SafetyNet() {}

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
