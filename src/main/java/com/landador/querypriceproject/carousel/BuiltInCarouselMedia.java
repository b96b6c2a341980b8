/*
 * Copies a bundled GIF asset into the carousel media store under DEFAULT_IMAGE_NAME, and
 * recognizes that name when a file name comes back. ensureSeeded first checks the resolved target
 * file, and it writes the asset only when the target is missing or its bytes differ.
 * hasSameContent does that check by comparing the two streams chunk by chunk. The static
 * defaultImageSynced flag lets later calls in the same process skip the comparison while the
 * target still exists.
 */
package com.landador.querypriceproject.carousel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class BuiltInCarouselMedia {
    private static final String TAG = "BuiltInCarouselMedia";
    public static final String DEFAULT_IMAGE_NAME = "内置默认轮播.gif";
    private static final String DEFAULT_IMAGE_ASSET = "carousel/builtin_default.gif";
    /**
     * Set once the target is known to match the asset. It is static and written only inside the
     * synchronized ensureSeeded.
     */
    private static boolean defaultImageSynced;

    private BuiltInCarouselMedia() {
    }

    public static synchronized void ensureSeeded(Context context, CarouselMediaStore mediaStore) {
        if (context == null || mediaStore == null) {
            return;
        }

        File target = mediaStore.resolve(DEFAULT_IMAGE_NAME);
        // Once synced, only existence is checked, so a later change to the file's content is not
        // rewritten while the flag stays true in this process.
        if (defaultImageSynced && target.exists()) {
            return;
        }
        if (target.exists() && hasSameContent(context, target)) {
            defaultImageSynced = true;
            return;
        }

        try (InputStream inputStream = context.getAssets().open(DEFAULT_IMAGE_ASSET)) {
            mediaStore.save(DEFAULT_IMAGE_NAME, inputStream);
            defaultImageSynced = true;
        } catch (Exception e) {
            Log.e(TAG, "Seed built-in carousel image failed", e);
        }
    }

    public static boolean isBuiltIn(String fileName) {
        String safe = CarouselMediaStore.sanitizeName(fileName);
        return DEFAULT_IMAGE_NAME.equals(safe);
    }

    private static boolean hasSameContent(Context context, File target) {
        try (InputStream assetStream = context.getAssets().open(DEFAULT_IMAGE_ASSET);
             InputStream fileStream = new FileInputStream(target)) {
            byte[] assetBuffer = new byte[8192];
            byte[] fileBuffer = new byte[8192];

            int assetRead;
            int fileRead;
            while (true) {
                assetRead = assetStream.read(assetBuffer);
                fileRead = fileStream.read(fileBuffer);
                // Reads are paired chunk by chunk. A count mismatch, including one stream
                // returning -1 before the other, counts as different content.
                if (assetRead != fileRead) {
                    return false;
                }
                if (assetRead == -1) {
                    return true;
                }
                for (int i = 0; i < assetRead; i++) {
                    if (assetBuffer[i] != fileBuffer[i]) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Compare built-in carousel image failed", e);
            // Any read error counts as a mismatch, so ensureSeeded goes on to rewrite the file.
            return false;
        }
    }
}
