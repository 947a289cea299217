/*
 * Gives access to host services through one interface: streams, JPEG decoding, sound, timing and
 * storage. ArchiveReader opens archive segments by path with openStream and passes JPEG entries to
 * decodeJpeg.
 */
package app.raster;

import java.io.InputStream;

public interface ResourceSource
{

	public abstract void setActive(boolean active);

	public abstract boolean playClip(String name, boolean loop);

	public abstract void quit();

	/**
	 * ArchiveReader passes its buffer from offset 0 and has the pixels written into a
	 * stride*height int array.
	 */
	public abstract boolean decodeJpeg(byte data[], int offset, int length, int width, int height, int pixels[],
			int pixelOffset);

	public abstract String getSiteName();

	public abstract boolean isReady();

	public abstract InputStream openStream(String name);

	public abstract void showArea(int x, int y, int right, int bottom);

	public abstract int currentTime();

	public abstract void sleep(int duration);

	public abstract boolean loadInto(String resourceName, byte data[]);

	public abstract boolean store(String resourceName, byte data[]);
}
