/*
 * A Callable that loads a stored config container from a file, returning null when the file is
 * missing or its text is not valid JSON. It locks the storage client so the read doesn't
 * interleave with other code synchronized on the same client. It opens the file named by the
 * client's c field through openFileInput on its b field, decodes the bytes as UTF-8 and builds the
 * container with ConfigContainer.a.
 */
package unnamed;

import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigFileReader implements Callable {

    public final ConfigStorageClient storageClient;

    public ConfigFileReader(ConfigStorageClient storageClient) {
        this.storageClient = storageClient;
    }

    @Override
    public final Object call() throws IOException {
        ConfigContainer configContainer;
        ConfigStorageClient storageClient = this.storageClient;
        synchronized (storageClient) {
            configContainer = null;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = storageClient.b.openFileInput(storageClient.c);
                // The buffer is sized from available(). An empty file gives a zero-length array
                // and empty text, which JSONObject rejects, so null is returned.
                byte[] bytes = new byte[fileInputStream.available()];
                fileInputStream.read(bytes, 0, bytes.length);
                String content = new String(bytes, "UTF-8");
                JSONObject jsonObject = new JSONObject(content);
                configContainer = ConfigContainer.a(jsonObject);
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (FileNotFoundException e) {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (JSONException e) {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Throwable e) {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                throw e;
            }
        }
        return configContainer;
    }
}
