/*
 * Registers one new instance each of CoronaDownloadManager, Viewer, Utils and ArmCheck as Corona
 * runtime listeners, in that order, when the application process starts and before any activity is
 * created.
 */
package com.norvilix.corona;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.norvilix.corona.download.CoronaDownloadManager;
import com.norvilix.corona.util.Utils;
import com.norvilix.corona.viewer.Viewer;
import com.norvilix.tstore.ArmCheck;

public class CoronaApplication extends Application {
    @Override
    public void onCreate() {
        CoronaEnvironment.addRuntimeListener(new CoronaDownloadManager());
        CoronaEnvironment.addRuntimeListener(new Viewer());
        CoronaEnvironment.addRuntimeListener(new Utils());
        CoronaEnvironment.addRuntimeListener(new ArmCheck());
    }
}
