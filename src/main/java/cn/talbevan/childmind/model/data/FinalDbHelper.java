/*
 * Hands every caller the app's database through one static call, so no caller passes a name or
 * context itself.
 */
package cn.talbevan.childmind.model.data;

import net.tsz.afinal.FinalDb;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * The app's one FinalDb (database "childmind.db" in the app's private storage): the download
 * rows (DownloadItem, DownloadSerial) and whatever else the app stores as entities. FinalDb keeps
 * one instance per database name, so every caller and thread shares the same connection.
 */
public class FinalDbHelper {

    private static final String DB_NAME = "childmind.db";

    /**
     * Needs BaseApplication.getInstance() to be set, so it must not be called before the
     * application object exists.
     */
    public static FinalDb getFinalDb() {
        return FinalDb.create(BaseApplication.getInstance(), DB_NAME);
    }
}
