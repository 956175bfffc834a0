/*
 * Keeps one process-wide sticker model and persists it as JSON in the app's files directory. The
 * constructor starts a thread that holds the manager's monitor while loadFromFile reads the file
 * or falls back to a default, then sets loaded and calls notifyAll. SNDStickersModel.load and save
 * wait on that signal. writeToFile moves the old file to a .bak copy first and deletes the copy
 * only after a complete write, so a .bak found at load time is restored.
 */
package com.velvador.photostudio.wastickers;

import android.content.Context;
import android.util.Log;

import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

public class SNDStickersManager
{
    private static final String tag = "SNDStickersStore";
    public static volatile SNDStickersManager instance;
    public final File cacheFile;
    public final File backupFile;
    /**
     * Separate from the manager's own monitor: writes hold this lock, while waiting for the load
     * uses the manager itself.
     */
    public final Object lock = new Object();
    public boolean loaded = false;
    public SNDStickersModel model;
    /**
     * Double-checked locking on the volatile instance, so at most one manager, and so one load
     * thread, is created per process, built from the application context.
     */
    public static SNDStickersManager getInstance(Context context)
    {
        SNDStickersManager localInstance = instance;
        if (localInstance == null)
        {
            synchronized (SNDStickersManager.class)
            {
                localInstance = instance;
                if (localInstance == null)
                {
                    instance = localInstance = new SNDStickersManager(context.getApplicationContext());
                }
            }
        }
        return localInstance;
    }
    public SNDStickersManager(Context context)
    {
        context.getApplicationContext();
        cacheFile = new File(context.getFilesDir(), "SNDStickers.json");
        backupFile = new File(cacheFile.getPath() + ".bak");
        this.loaded = false;
        this.model = null;
        synchronized (this)
        {
            this.loaded = false;
        }
        new Thread("SNDStickers-load") {
            public void run() {
                synchronized (SNDStickersManager.this) {
                    SNDStickersManager.loadFromFile(SNDStickersManager.this);
                }
            }
        }.start();
    }
    /**
     * The caller must hold config's monitor, since notifyAll at the end throws otherwise; the load
     * thread takes it. A call after loading has finished returns at once.
     */
    public static void loadFromFile(SNDStickersManager config) {
        if (config.loaded) {
            return;
        }
        if (config.backupFile.exists()) {
            config.cacheFile.delete();
            config.backupFile.renameTo(config.cacheFile);
        }
        SNDStickersModel sharedPreferencesModel = null;
        if (!config.cacheFile.exists())
        {
            Log.w(tag, "SNDStickers cache " + config.cacheFile + " not found, reset to default");
            // With no file yet, a version 2 default is used and written out so that later loads
            // find it.
            sharedPreferencesModel = SNDStickersModel.createDefault();
            synchronized (config.lock)
            {
                config.writeToFile(sharedPreferencesModel);
            }
        }
        else
        {
            if (!config.cacheFile.canRead())
                Log.w(tag, "Attempt to read preferences cache " + config.cacheFile + " without permission");

            try
            {
                if (config.cacheFile.canRead())
                {
                    BufferedInputStream is = null;
                    try
                    {
                        is = new BufferedInputStream(new FileInputStream(config.cacheFile), 16 * 1024);
                        // Any failure here is caught below and leaves the local model null. This
                        // includes a null result from an empty file, which makes the next call
                        // throw.
                        sharedPreferencesModel = Helper.getConfigGson().fromJson(new InputStreamReader(is), SNDStickersModel.class);
                        sharedPreferencesModel.fillPendingImages();
                    }
                    catch (IOException e)
                    {
                        Log.w(tag, "getSharedPreferences", e);
                    }
                    finally
                    {
                        UtilsCommon.closeSilently(is);
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        if (sharedPreferencesModel != null)
        {
            config.model = sharedPreferencesModel;
        }
        else
        {
            config.model = SNDStickersModel.createDefault();
        }
        // Signal anyone waiting that we're loaded.
        config.loaded = true;
        config.notifyAll();
    }
    /**
     * Writes a snapshot copied into a fresh default, so the stored version is always 2 and later
     * changes to the live collections do not alter what is written. The callers in loadFromFile
     * and save hold lock around it.
     */
    public final void writeToFile(SNDStickersModel model)
    {
        SNDStickersModel copy = SNDStickersModel.createDefault();
        copy.primaryImage = model.primaryImage;
        copy.secondaryImage = model.secondaryImage;
        copy.locale = model.locale;
        copy.imagesByComboId.putAll(model.imagesByComboId);
        copy.stickers.addAll(model.stickers);
        copy.pendingImages.addAll(model.pendingImages);

        if (cacheFile.exists()) {
            // With no backup yet, the current file becomes the backup; an existing backup is the
            // last good file, so the current one is dropped. A failed rename aborts the write and
            // keeps the old file.
            if (!backupFile.exists()) {
                if (!cacheFile.renameTo(backupFile)) {
                    Log.e(tag, "Couldn't rename file " + cacheFile
                            + " to backup file " + backupFile);
                    return;
                }
            } else {
                cacheFile.delete();
            }
        }

        try {
            Writer fstream = new FileWriter(cacheFile);
            try {
                Helper.getConfigGson().toJson(copy, fstream);
            } finally {
                fstream.close();
            }
            // The write completed, so the backup is no longer needed.
            backupFile.delete();
        } catch (IOException e) {
            // A failed write leaves no partial cache; the backup, if any, stays and is restored on
            // the next load.
            Log.w(tag, "writeToFile: Got exception:", e);
            // Clean up an unsuccessfully written file
            if (cacheFile.exists()) {
                if (!cacheFile.delete()) {
                    Log.e(tag, "Couldn't clean up partially-written cache "
                            + cacheFile);
                }
            }
            return;
        }
    }
}
