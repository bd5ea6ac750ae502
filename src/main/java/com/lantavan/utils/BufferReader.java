package com.lantavan.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bundled raw resources (config and local city lists) as text.
 */
public class BufferReader {

    public static BufferReader mInstance;
    public static Context mCtx;

    public BufferReader(Context context) {
        // The first caller's context is kept in a static field and serves every later call.
        mCtx = context;
    }

    public static synchronized BufferReader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BufferReader(context);
        }
        return mInstance;
    }

    /**
     * Returns the whole resource decoded with the given charset, or an empty string when it can't
     * be read.
     */
    public String readFromRawJson(int rawId, String charset) {
        try (InputStream in = mCtx.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every chunk is collected in memory before any decoding.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding after all bytes are in keeps a multi-byte character split across two chunks
            // whole.
            return out.toString(charset);
        } catch (IOException e) {
            Log.e("BufferReader", e.toString());
            // An unknown charset name also ends here, since UnsupportedEncodingException is an
            // IOException.
            return "";
        }
    }
}
