/*
 * Wraps a SimpleWebServer rooted at one directory, which install fills from the app's bundled
 * assets before start is called. start logs the server's IOException and turns it into a false
 * result; stop ends serving.
 */
package io.vec.ngl;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import fi.iki.elonen.SimpleWebServer;
import io.vec.util.FileUtils;
import io.vec.util.Logger;

/**
 * Serves a folder over HTTP: the browser mirroring page and the HLS stream the muxer writes there.
 */
public class HTTPD {

    private static final String ASSETS = "httpd";

    private final SimpleWebServer server;

    public HTTPD(String dir, int port) {
        server = new SimpleWebServer(null, port, new File(dir), true);
    }

    /**
     * Writes the page files the app ships in its assets (assets/httpd) into dir.
     */
    public static void install(Context context, String dir) {
        AssetManager assets = context.getAssets();
        // The result of mkdirs is ignored. If the folder can't be made, the first FileOutputStream
        // throws, the IOException is logged and the remaining assets are skipped.
        new File(dir).mkdirs();
        try {
            for (String name : assets.list(ASSETS)) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assets.open(ASSETS + "/" + name);
                    out = new FileOutputStream(new File(dir, name));
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream; the > 0 test also stops on a
                    // zero-length read.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    FileUtils.closeQuietly(in);
                    FileUtils.closeQuietly(out);
                }
            }
        } catch (IOException e) {
            Logger.exception("HTTPD", e);
        }
    }

    public boolean start() {
        try {
            server.start();
            return true;
        } catch (IOException e) {
            Logger.exception("HTTPD", e);
            return false;
        }
    }

    public void stop() {
        server.stop();
    }
}
