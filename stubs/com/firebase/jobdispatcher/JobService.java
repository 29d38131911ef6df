// Stand-in for Firebase JobDispatcher's JobService (no longer served). The push library's
// UpnsService overrides none of its job hooks and is only ever made with `new` (getInstance), never
// started as a service. It is a ContextWrapper rather than an android.app.Service: the full
// platform on the JVM carries Service's hidden final setForeground(boolean), which UpnsService's
// own setForeground would override, and the JVM refuses that class.
package com.firebase.jobdispatcher;

import android.content.ContextWrapper;

public class JobService extends ContextWrapper {
    public JobService() {
        super(null);
    }
}
