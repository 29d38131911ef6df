// Stand-in for Firebase JobDispatcher's JobService (no longer served): the push library's
// UpnsService overrides none of its job hooks, so it is a plain Service with nothing to bind.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JobService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
