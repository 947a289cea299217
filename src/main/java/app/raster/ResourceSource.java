package app.raster;

import java.io.InputStream;

public interface ResourceSource
{

	public abstract void setActive(boolean flag);

	public abstract boolean tryOpen(String s, boolean flag);

	public abstract void reset();

	/**
	 * This decodes a block of data into the pixels array, using the given width and height
	 * arguments.
	 */
	public abstract boolean decodeBlock(byte data[], int i, int j, int k, int l, int pixels[], int i1);

	public abstract String getSiteName();

	public abstract boolean isReady();

	/**
	 * The stream for the given path; ArchiveReader stores whatever it returns and calls nothing on
	 * it until it needs to read.
	 */
	public abstract InputStream openStream(String s);

	public abstract void setClipRect(int i, int j, int k, int l);

	public abstract int currentTime();

	public abstract void setLevel(int i);

	public abstract boolean loadInto(String s, byte data[]);

	public abstract boolean store(String s, byte data[]);
}
