package ro.brarelio.secured_core.models;

import android.content.pm.ResolveInfo;

/**
 * One row of the host's app list: an app, or a header row that carries no app.
 */
public class AppModel {
    private ResolveInfo appInfo;
    private boolean header;

    public AppModel(ResolveInfo appInfo, boolean header) {
        this.appInfo = appInfo;
        this.header = header;
    }

    public ResolveInfo getAppInfo() {
        return appInfo;
    }

    public boolean isHeader() {
        return header;
    }
}
