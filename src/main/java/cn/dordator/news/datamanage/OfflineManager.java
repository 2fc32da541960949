/*
 * Builds the on-disk layout for offline news under the SD card path and lists the entries found
 * there. Downloads sit at offline/temp/<date>.zip, and each date has a folder offline/data/<date>
 * holding newslist.json plus one folder per article, named by its id. The two list methods scan
 * offline/data once, on the calling thread, and return bare entry names, not full paths.
 */
package cn.dordator.news.datamanage;

import cn.dordator.news.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.kymjs.kjframe.utils.FileUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class OfflineManager {
    public static String getAppDir() {
        return FileUtils.getSDCardPath() + "/cn.dordator.news";
    }

    public static String getOfflineDir() {
        return FileUtils.getSDCardPath() + "/cn.dordator.news/offline";
    }

    public static String getTempDir() {
        return getOfflineDir() + "/temp";
    }

    public static String getTempZipPath(String date) {
        return getTempDir() + "/" + date + ".zip";
    }

    public static String getDataDir() {
        return getOfflineDir() + "/data";
    }

    public static String getDataDirFor(String date) {
        return getDataDir() + "/" + date;
    }

    public static String getNewsListPath(String date) {
        return getDataDirFor(date) + "/" + "newslist.json";
    }

    /**
     * For newdId 7 the path ends in data/<date>/7/7.html.
     */
    public static String getHtmlPath(String date, int newdId) {
        return getDataDirFor(date) + "/" + newdId + "/" + newdId + ".html";
    }

    /**
     * Lists only subdirectories; an absent data folder gives an empty list. Observable.from with a
     * plain subscribe runs synchronously, so dirs is filled before it is returned.
     */
    public static ArrayList<String> listCachedDirs() {
        final ArrayList<String> dirs = new ArrayList<>();
        File dataDir = new File(getDataDir());
        if (dataDir.exists()) {
            Observable.from(dataDir.listFiles()).filter(new Func1<File, Boolean>() {
                @Override
                public Boolean call(File file) {
                    return file.isDirectory();
                }
            }).subscribe(new Action1<File>() {
                @Override
                public void call(File file) {
                    dirs.add(file.getName());
                }
            });
        }
        return dirs;
    }

    /**
     * Unlike listCachedDirs there is no directory filter, so plain files are reported too. An
     * entry counts as outdated unless DateUtils places its last-modified time within today; an
     * entry that vanishes during the scan also counts.
     */
    public static ArrayList<String> listOutdatedDirs() {
        final ArrayList<String> dirs = new ArrayList<>();
        File dataDir = new File(getDataDir());
        if (dataDir.exists()) {
            Observable.from(dataDir.listFiles()).filter(new Func1<File, Boolean>() {
                @Override
                public Boolean call(File file) {
                    boolean isOutdate = true;
                    if (file.exists()) {
                        long fileTime = file.lastModified();
                        if (DateUtils.isWithinToday(new Date(fileTime))) {
                            isOutdate = false;
                        }
                    }
                    return isOutdate;
                }
            }).subscribe(new Action1<File>() {
                @Override
                public void call(File file) {
                    dirs.add(file.getName());
                }
            });
        }
        return dirs;
    }
}
