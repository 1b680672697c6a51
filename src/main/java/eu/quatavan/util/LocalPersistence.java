/*
 * Saves and loads single Java-serialized objects in the app's private file storage by file name,
 * and resolves a picture folder under the public DCIM directory. An object written under a name is
 * what a later read of that name deserializes.
 */
package eu.quatavan.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistence
{
    /**
     * MODE_PRIVATE replaces any earlier file of that name. A non-serializable object or any I/O
     * error is only printed, and the caller is not told.
     */
    public static void writeObjectToFile(Context context, Object object, String filename)
    {
        ObjectOutputStream objectOut = null;
        try
        {
            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOutputStream);
            objectOut.writeObject(object);
            // Syncing the descriptor asks the system to commit the file's data to storage before
            // the stream is closed.
            fileOutputStream.getFD().sync();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (objectOut != null)
            {
                try
                {
                    objectOut.close();
                }
                catch (IOException e)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Returns null for a missing file, which is silently skipped, and for any read failure, so
     * null cannot tell these apart; callers cast the result to the type they stored.
     */
    public static Object readObjectFromFile(Context context, String filename)
    {
        ObjectInputStream objectIn = null;
        FileInputStream fileInputStream = null;
        Object object = null;
        try
        {
            fileInputStream = context.getApplicationContext().openFileInput(filename);
            objectIn = new ObjectInputStream(fileInputStream);
            object = objectIn.readObject();
        }
        catch (FileNotFoundException e)
        {
            // Do nothing
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing objectIn closes the file too; the file is closed alone when its header was unreadable.
            Closeable in = objectIn != null ? objectIn : fileInputStream;
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // do nothing
                }
            }
        }
        return object;
    }

    /**
     * The fixed-name folder is created with any missing parents on first use; if that fails it is
     * only logged and the File is still returned.
     */
    public static File getImageStorageDirectory()
    {
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Otodojazd");

        if (!storageDir.exists())
        {
            if (!storageDir.mkdirs())
            {
                Log.d("MyCameraApp", "failed to create directory");
            }
        }

        return storageDir;
    }
}
