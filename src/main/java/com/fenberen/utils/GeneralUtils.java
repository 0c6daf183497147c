package com.fenberen.utils;

import android.content.res.Resources;

import com.fenberen.core.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GeneralUtils {

    /**
     * Reads the terms and privacy raw resource into a string.
     * Takes Resources so that no Context is required.
     */
    public static String loadTemsAndPrivacyRawFile(Resources res) {
        InputStream inputStream = res.openRawResource( R.raw.terms_raw );
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i;
        try {
            // Reads one byte at a time until -1 (end of stream).
            i = inputStream.read();
            while (i != -1) {
                outputStream.write(i);
                i = inputStream.read();
            }
            // Not reached if a read throws, so the stream stays open in that case.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Bytes are decoded with the platform default charset.
        return outputStream.toString();
    }

}
