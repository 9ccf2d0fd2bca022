package com.ralrero.lib;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the media scanner out of the library's folders.
 */
public class MediaHelper {
    private static final String m_className = "MediaHelper";

    /**
     * Makes the folder dir, if missing, and an empty ".nomedia" file in it.
     */
    public static boolean createRootPathNoMediaFile(String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        File noMedia = new File(folder, ".nomedia");
        try {
            return noMedia.exists() || noMedia.createNewFile();
        } catch (IOException ex) {
            Logger.e(m_className, "createRootPathNoMediaFile, IOException ex: " + ex.toString());
            return false;
        }
    }
}
