package com.pelravo.identitymimic.folialib;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.folialib.impl.LegacyPaperImplementation;
import com.pelravo.identitymimic.folialib.impl.PlatformScheduler;

/**
 * Entry point of the relocated FoliaLib copy: holds the plug-in and the scheduler used on this
 * server. IdentityMimic runs on Paper only, so the scheduler is always the
 * {@link LegacyPaperImplementation} (the Bukkit scheduler).
 */
public class FoliaLib {

    private final IdentityMimic plugin;
    private final PlatformScheduler scheduler;

    public FoliaLib(IdentityMimic plugin) {
        this.plugin = plugin;
        this.scheduler = new LegacyPaperImplementation(this);
    }

    public IdentityMimic getPlugin() {
        return plugin;
    }

    /**
     * Returns the scheduler; the same object as {@link #getScheduler()}.
     */
    public PlatformScheduler getImpl() {
        return scheduler;
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }

}
