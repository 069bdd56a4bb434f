package fr.norvivan.naturesounds;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes cache map files in the app's private files.
 */
final class CacheFiles
{
	private CacheFiles()
	{
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(filename))))
		{
			return (AudioCacheMap) input.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException(filename + " is not a cache map", e);
		}
	}

	/**
	 * Writes a temporary file first, so a failed save leaves the old file whole.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		File temporary = new File(file.getPath() + ".tmp");

		try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(temporary)))
		{
			output.writeObject(map);
		}

		if (!temporary.renameTo(file))
			throw new IOException("Could not replace " + file);
	}
}
