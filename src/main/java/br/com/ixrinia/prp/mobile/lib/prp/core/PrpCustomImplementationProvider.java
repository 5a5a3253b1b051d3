/*
 * Package-private factory contract for a concrete library: it yields the database helper for a
 * context, server URL, client name, photo directory and localization strings, flow collaborators,
 * notification-id extraction and a task per operation type.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.content.Intent;

interface PrpCustomImplementationProvider {

    public abstract PrpDatabaseHelper DatabaseHelper(Context context);

    public abstract String UrlServerConstant();

    public abstract String ClientNameConstant();

    public abstract String DirPhotosConstant();

    public abstract String LocalizationConstant();

    public abstract String getIdFromNotification(Intent intent);

    public abstract FlowModel FlowModel();

    public abstract PrpFlow PrpFlow();

    public abstract PrpFlowManager PrpFlowManager();

    public abstract Task getCustomTask(PrpOperation type);
}
