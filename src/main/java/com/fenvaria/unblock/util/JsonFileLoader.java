/*
 * Reads a file from app-private storage through App.getInstance().openFileInput, decodes the bytes
 * as UTF-8 and parses them with the injected Gson into the requested class. A missing, blank or
 * unparseable file yields the provider's default; any other I/O failure is rethrown unchecked.
 */
package com.fenvaria.unblock.util;

import com.b12n.android.AppLog;
import com.b12n.common.util.IOs;
import com.b12n.common.util.Provider;
import com.b12n.common.util.Strings;
import com.fenvaria.unblock.App;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Singleton
public class JsonFileLoader {
    private final Gson gson;

    @Inject
    public JsonFileLoader(Gson gson) {
        this.gson = gson;
    }

    public <T> T loadFile(String fileName, Class<T> classOfT, T defaultValue)  {
        // The same default instance is returned each time the fallback path runs.
        return loadFile(fileName, classOfT, (Provider<T>) () -> defaultValue);
    }

    public <T> T loadFile(String fileName, Class<T> classOfT, Provider<T> defaultValueProvider) {
        AppLog.i("Loading file: " + fileName);
        try(FileInputStream fis = App.getInstance().openFileInput(fileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

            IOs.copy(fis, buffer);
            byte[] bytes = buffer.toByteArray();
            String dataString = new String(bytes, StandardCharsets.UTF_8);
            if (Strings.isBlank(dataString)) {
                AppLog.i("File \"" + fileName + "\" is empty");
                // Routing blank content through the missing-file catch gives the default instead
                // of handing an empty string to Gson.
                throw new FileNotFoundException();
            }
            try {
                return gson.fromJson(dataString, classOfT);
            } catch (Exception e) {
                AppLog.e("dataString = " + dataString);
                AppLog.e("File \"" + fileName + "\" corrupted", e);
                // Wrapping lets the outer catch treat corruption like a missing file; the raw text
                // is logged first.
                throw new DataCorruptedException(e);
            }
        } catch (FileNotFoundException | DataCorruptedException ex) {
            AppLog.i("Returning default value");
            // The provider runs only on these fallback paths, so a costly default is built only
            // when needed.
            return defaultValueProvider.get();
        } catch (IOException e) {
            // Read or close failures other than a missing file propagate as unchecked exceptions
            // rather than falling back.
            throw new RuntimeException(e);
        }
    }

    public static class DataCorruptedException extends RuntimeException {
        public DataCorruptedException(Throwable cause) {
            super(cause);
        }
    }
}
