/*
 * Keeps a process-wide set of brand ids whose conversation screen is in the foreground. All three
 * methods synchronize on the one instance, so threads share one view.
 */
package com.evdedex.infra;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows which brands have their conversation screen in the foreground.
 */
public class ForegroundService {

    private static final ForegroundService sInstance = new ForegroundService();

    private final Set<String> mForegroundBrands = new HashSet<>();

    public static ForegroundService getInstance() {
        return sInstance;
    }

    public synchronized void register(String brandId) {
        // A set, so registering twice keeps one entry and one unregister clears it.
        mForegroundBrands.add(brandId);
    }

    public synchronized void unregister(String brandId) {
        mForegroundBrands.remove(brandId);
    }

    public synchronized boolean isBrandForeground(String brandId) {
        return mForegroundBrands.contains(brandId);
    }
}
