/*
 * Holds the persisted sticker state: images keyed by combo id, the sticker list, pending images,
 * two chosen images and the locale. save and load go through SNDStickersManager and wait on its
 * monitor until the background load has finished. save then writes the model, posts an
 * SNDStickersChangedEvent and enqueues work for WAStickerIndexingService.
 */
package com.velvador.photostudio.wastickers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.photostudio.wastickers.services.WAStickerIndexingService;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

import unnamed.StickerAddTask;

public class SNDStickersModel
{
    public String locale;
    public int version;
    public WAImage primaryImage;
    public WAImage secondaryImage;
    public final ConcurrentHashMap<Integer, WAImage> imagesByComboId = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<WASticker> stickers = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<WAImage> pendingImages = new CopyOnWriteArrayList<>();
    public static SNDStickersModel createDefault()
    {
        SNDStickersModel model = new SNDStickersModel();
        model.version = 2;
        return model;
    }
    /**
     * One-time migration: data below version 2 that has stickers and no pending images gets the
     * pro images from buildImageList queued. The finally sets version 2 on every path, so the
     * migration never runs again for this model.
     */
    public void fillPendingImages()
    {
        try
        {
            if (version >= 2)
                return;
            if (UtilsCommon.isEmpty(stickers))
                return;
            if (!UtilsCommon.isEmpty(pendingImages))
                return;

            ArrayList<WAImage> images = buildImageList(true);

            pendingImages.addAll(images);
        }
        finally
        {
            version = 2;
        }
    }
    /**
     * Walks the stickers in order and looks up each comboId's image, keeping only pro images when
     * onlyPro is set. Returns null if the map or the list is empty.
     */
    public final ArrayList<WAImage> buildImageList(boolean onlyPro)
    {
        if (UtilsCommon.isMapEmpty(imagesByComboId) || UtilsCommon.isEmpty(stickers))
            return null;
        ArrayList<WAImage> result = new ArrayList<>(imagesByComboId.size());
        for (WASticker sticker : stickers)
        {
            if (sticker != null)
            {
                WAImage image = imagesByComboId.get(sticker.comboId);
                if (image != null)
                {
                    if (!onlyPro || image.pro)
                        result.add(image);
                }
            }
        }

        // Top-up: with onlyPro, fewer than three pro matches and at least three mapped images,
        // non-pro images are appended until the list reaches 30. For example, 1 pro and 40 non-pro
        // gives 1 + 29.
        if (onlyPro && result.size() < 3 && imagesByComboId.size() >= 3)
        {
            for (WASticker sticker : stickers)
            {
                if (sticker != null)
                {
                    WAImage image = imagesByComboId.get(sticker.comboId);
                    if (image != null)
                    {
                        if (!image.pro)
                        {
                            result.add(image);
                            if (result.size() >= 30)
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * Builds fresh WAImage entries from the config's stickers, skipping null ones, ones without a
     * URL and ones isSkip rejects for this model's locale. Returns null when there is no config or
     * no stickers.
     */
    public ArrayList<WAImage> fromConfig(WAConfig config)
    {
        if (config == null || UtilsCommon.isEmpty(config.stickers))
            return null;
        ArrayList<WAImage> images = new ArrayList<>(config.stickers.size());
        for (WASticker sticker : config.stickers)
        {
            if (sticker == null || TextUtils.isEmpty(sticker.url))
            {
                continue;
            }
            if (sticker.isSkip(config.isClassifierNonStrict(), locale))
                continue;
            images.add(new WAImage(sticker));
        }
        return images;
    }
    public boolean hasImages()
    {
        return !UtilsCommon.isMapEmpty(imagesByComboId);
    }
    public static void save(Context context, SNDStickersModel model, boolean inBackground)
    {
        SNDStickersManager manager = SNDStickersManager.getInstance(context);
        // Blocks until the load thread has set loaded, so a load still in progress cannot later
        // replace this model. Interrupts are ignored and the wait goes on.
        synchronized (manager) {
            while (!manager.loaded) {
                try {
                    manager.wait();
                } catch (InterruptedException unused) {
                }
            }
        }
        manager.model = model;
        if (inBackground)
        {
            // The background path hands the manager and model to StickerAddTask on its own thread;
            // the other path writes at once under lock.
            Runnable job = new StickerAddTask(manager, model);
            new Thread(job, "VM-SNDStick.edt").start();
        }
        else
        {
            synchronized (manager.lock)
            {
                manager.writeToFile(model);
            }
        }
        // The event and the indexing job are issued right away, even while a background write may
        // still be running.
        EventBus.getDefault().post(new SNDStickersChangedEvent(model));
        Intent intent = new Intent();
        ComponentName component = new ComponentName(context, WAStickerIndexingService.class);
        // The intent carries no extras.
        JobIntentService.enqueueWork(context, component, 0x0000a630, intent);
    }
    /**
     * Same wait as save, then returns whatever model the manager holds.
     */
    public static SNDStickersModel load(Context context)
    {
        SNDStickersManager manager = SNDStickersManager.getInstance(context);
        synchronized (manager)
        {
            while (!manager.loaded)
            {
                try
                {
                    manager.wait();
                }
                catch (InterruptedException unused)
                {
                }
            }
            return manager.model;
        }
    }
    static
    {
        UtilsCommon.getTag(SNDStickersModel.class.getSimpleName());
    }
}
