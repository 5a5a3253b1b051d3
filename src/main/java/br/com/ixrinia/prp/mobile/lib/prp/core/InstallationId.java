/*
 * Gives each app install a stable identifier: on first use it writes a random UUID to a private
 * file, reads it back and caches it statically for later calls.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

final class InstallationId {

    private static String installationId = null;

    /**
     * Gets the installation_id, used to identify this installation.
     * @param context The current context.
     * @return The installation_id.
     */
    static synchronized String getInstallationId(Context context) {

        // Synchronized, so concurrent first callers create the file only once; any I/O failure is
        // rethrown as a RuntimeException.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "PRP_INSTALLATION");
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    String id = UUID.randomUUID().toString();
                    out.write(id.getBytes());
                    out.close();
                }

                // The whole file is read even right after creation, so the ID always comes from
                // disk on the first call.
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();
                installationId = new String(bytes);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return installationId;
    }

}
