/*
 * Builds an SQLCipher database handle from an asset name. open only stores the context and name;
 * build copies the asset into the app's database path when no file is there yet, then opens that
 * file. Later builds find the file and reuse it, so changes written to it persist from one open to
 * the next.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Opens a database that ships in the assets: the asset is copied to the app's database path the
 * first time, then opened from there.
 */
public class DatabaseBuilder {
    private final Context context;
    private final String name;

    private DatabaseBuilder(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public static DatabaseBuilder open(Context context, String name) {
        return new DatabaseBuilder(context, name);
    }

    public SQLiteDatabase build() {
        File file = context.getDatabasePath(name);
        if (!file.exists()) {
            // Creates the databases folder first, because FileOutputStream fails when the parent
            // folder does not exist.
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } catch (IOException e) {
                // Removes a partly written copy, so the next build copies again instead of opening
                // a truncated file.
                file.delete();
                throw new IllegalStateException("Cannot copy " + name, e);
            }
        }
        return SQLiteDatabase.openOrCreateDatabase(file, "", null);
    }
}
