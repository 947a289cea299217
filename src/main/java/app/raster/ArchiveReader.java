package app.raster;

import text.Strings;

import java.io.IOException;
import java.io.InputStream;

public class ArchiveReader extends FixedMath {

   static final int SEGMENT_BITS = 15;
   static final int SEGMENT_SIZE = 1 << SEGMENT_BITS;
   static final int SEGMENT_MASK = SEGMENT_SIZE - 1;
   public static final int BUFFER_HEADER = 623;

   StringBuffer pathBuilder;
   String archiveName;
   InputStream stream;
   int segment;
   int position;
   public boolean touched;
   int evictCursor;
   byte[] buffer;
   int slotCount;
   String[] names;
   int[] offsets;
   ImageDecoder[] entries;
   ResourceSource source;

/**
 * Removes the decoded entry at the given 0-based index, returning the
 * size of its pixel buffer to the allocation budget. The slot is
 * cleared to {@code null}.
 *
 * @param index zero-based entry index
 */
public final void evictEntry(int index)
{
	ImageDecoder entry = entries[index];
	if(entry != null)
	{
		FixedMath.accountArray(entry.pixels);
		entries[index] = null;
	}
}

public final int renderEntry(int index, int canvas[], int targetWidth, int targetHeight, int startX, int startY,
		int endX, int endY, int sheetX, int sheetY, int scale, int tint, int alpha)
{
	// An entry that cannot be loaded draws nothing, as a zero scale does.
	ImageDecoder entry = getEntry(index);
	if(entry == null)
		return 1;
	return entry.blitSprite(canvas, targetWidth, targetHeight, startX, startY, endX, endY, sheetX, sheetY, scale,
		tint, alpha);
}


public final boolean freeBytes(int i)
{
	touched = true;
	// Each slot may be visited twice, because the first pass can only clear the recent mark
	// (recentlyUsed) and the second pass then evicts it.
	int j = slotCount << 1;
	int k = evictCursor;
	for(; j != 0; j--)
   {
      ImageDecoder entry = entries[k];
      // Slot 0 is never evicted; it is loaded with the index and its data sits at the start of the
      // shared buffer.
      if(entry != null && k != 0)
         if(entry.recentlyUsed)
            entry.recentlyUsed = false;
         else
         if(entry.pixels != null)
         {
            // The request i is in bytes, so each int pixel counts as 4. For example, freeing a
            // 100-pixel image reduces i by 400.
            i -= entry.pixels.length << 2;
            FixedMath.accountArray(entry.pixels);
            entry.pixels = null;
            entries[k] = null;
            if(i <= 0)
            {
               // The cursor stays at the last evicted slot, so the next call resumes the
               // round-robin sweep from there.
               evictCursor = k;
               return true;
            }
         }
      k++;
      if(k == slotCount)
         k = 0;
   }

   evictCursor = k;
   return false;
}


/**
 * Returns the decoded entry at the given 0-based index, decoding it
 * from the archive stream on demand if it hasn't been loaded yet. A
 * decoded entry that is used is marked "recent" so that {@link
 * #freeBytes(int)} won't immediately evict it.
 *
 * @param index zero-based entry index
 * @return the decoded entry, or null if it could not be loaded
 */
public final ImageDecoder getEntry(int index)
{
	ImageDecoder entry = entries[index];
	if(entry == null)
	{
		try
		{
			loadEntry(index);
		}
		catch(IOException ioexception)
		{
		}
		entry = entries[index];
	}
	if(entry != null)
	{
		// This sets the recent mark that freeBytes clears on its first pass before it will evict
		// this entry.
		entry.recentlyUsed = true;
	}
	return entry;
}

public final int indexOf(String s)
{
	int i = names.length;
	for(int j = 0; j < i; j++)
   {
      String s1 = names[j];
      if(s.equals(s1))
         return j;
   }

   return -1;
}

private final void loadIndex(String s, int i)
{
	archiveName = s;
	pathBuilder = new StringBuffer();
	position = 0;
	openSegment(0);
	try
	{

		position = 0;
		slotCount = readVarInt();
		entries = new ImageDecoder[slotCount];
		names = new String[slotCount];
		offsets = new int[slotCount + 1];
		int j = readVarInt();
		// A zero size leaves buffer unassigned, and later reads into it would then fail.
		if(j != 0)
   		buffer = new byte[j];
   	StringBuffer stringbuffer = new StringBuffer();
   	for(int k = 1; k <= slotCount; k++)
 	   {
 	   	offsets[k] = readVarInt();
 	   	int i1 = stream.read();
 	   	// Each name is a length byte followed by that many single-byte characters.
 	   	for(stringbuffer.setLength(i1); i1 > 0;)
   		{
   			int j1 = stream.read();
   			int k1 = stringbuffer.length() - i1;
   			stringbuffer.setCharAt(k1, (char)j1);
   			i1--;
   		}

   		names[k - 1] = stringbuffer.toString();
   		// The position counts the length byte plus the name bytes, so after this loop it points at
   		// the end of the index.
   		position += stringbuffer.length();
   		position++;
   	}

   	// The stored offsets are sizes. They are turned into absolute stream positions by a running
   	// sum that starts at the end of the index.
   	offsets[0] = position;
   	for(int l = 1; l <= slotCount; l++)
 	   {
 	   	offsets[l] += offsets[l - 1];
 	   }

 	   loadEntry(0);
	}
	catch(IOException ioexception)
	{
	}
}

private final void openSegment(int i)
{
	StringBuffer stringbuffer = pathBuilder;
	stringbuffer.setLength(0);
	stringbuffer.append('/');
	stringbuffer.append(archiveName);
	stringbuffer.append(i);
	stringbuffer.append(Strings.get(26));
	String s = stringbuffer.toString();
	try
	{
		if(stream != null)
			stream.close();
		stream = source.openStream(s);
	}
	catch(IOException ioexception)
	{
		stream = null;
	}
	// Positions are global. Segment n covers bytes from n*32768 up to (n+1)*32768.
	position = i << SEGMENT_BITS;
	segment = i;
}

private final void loadEntry(int index) throws IOException
{
	fillTo(offsets[index]);
	ImageDecoder entry = new ImageDecoder();
	entry.format = (byte)readVarInt();
	int stride = readVarInt();
	entry.stride = (short)stride;
	int height = readVarInt();
	entry.height = (short)height;
	entry.sourceX = (short)readVarInt();
	entry.sourceY = (short)readVarInt();
	int startPos = position;
	// The length is the distance from the end of the header fields to the next entry's start, so
	// offsets needs slotCount+1 elements.
	int length = offsets[index + 1] - startPos;
	int k = length + 623;
	int bufStart = 623;
	if(index == 0)
	{
		// entry 0 goes to the start of the buffer, the others after BUFFER_HEADER
		k = length;
		bufStart = 0;
	}
	int runLength = 0;
	if(entry.format == 106)
	{
		runLength = readVarInt();
		if(runLength == 0)
		{
			entry.opaque = true;
			k--;
			length--;
		} else
		{
			// With run-length alpha, the alpha runs follow the image bytes. k then marks where the
			// image data ends and the runs begin.
			k -= runLength + (position - startPos);
			length -= position - startPos;
		}
	} else
	if(entry.format == 111)
	{
		entry.opaque = true;
		entry.format = 114;
	}
	int toRead = length;
	while(toRead > 0)
	{
		int bytesRead = stream.read(buffer, bufStart, toRead);
		if(bytesRead == -1)
		{
			// At the end of a segment, fillTo reopens the stream at the current position and the
			// read is retried.
			fillTo(position);
			continue;
		}
		toRead -= bytesRead;
		bufStart += bytesRead;
		position += bytesRead;
	}
	int j2 = stride * height;
	int[] pixels = null;
	do
	{
		// on allocation failure, evict other entries and retry
		do
		{
			try
			{
				int[] allocated = FixedMath.allocInts(j2);
				pixels = allocated;
			}
			catch(OutOfMemoryError outofmemoryerror)
			{
				pixels = null;
			}
			if(pixels != null)
				break;
			// The retry asks to free 4 bytes per pixel. If eviction cannot free enough, the entry
			// is left null and getEntry returns null.
			if(!freeBytes(j2 << 2))
				return;
			pixels = null;
		} while(pixels == null);
		entry.pixels = pixels;
		byte[] data = buffer;

		switch(entry.format)
		{
		case 106:
			// Height and width are written big-endian into fixed offsets of the buffer before
			// decoding.
			data[163] = (byte)(height >> 8);
			data[164] = (byte)height;
			data[165] = (byte)(stride >> 8);
			data[166] = (byte)stride;
			source.decodeJpeg(data, 0, k, stride, height, pixels, 0);
			if(runLength != 0)
			{
				// run-length coded alpha: 5-bit run length, 3-bit alpha level
				int i3 = k;
				int l2 = 0;
				while(j2 != 0)
				{
					int k3 = data[i3++] & 255;
					// The top 5 bits give the run length, where a value of 0 means 32. The low 3
					// bits give the alpha level.
					int j3 = k3 >> 3;
					if(j3 == 0)
						j3 = 32;
					int l1 = k3 & 7;
					// The shift keeps only the low 3 bits, moved to bits 29..31, and that becomes
					// the top of the alpha byte.
					int i2 = k3 << 29;
					j2 -= j3;
					if(i2 == 0)
					{
						// A zero level writes only the countdown value into bits 24..28 and clears
						// the RGB.
						while(j3-- != 0)
							pixels[l2++] = j3 << 24;
					} else
					if(l1 != 7)
                  while(j3-- != 0)
                  {
                  	int i4 = pixels[l2];
                  	int k1;
                  	// Levels 1 to 6 scale RGB by 1/8, 1/4, 1/2 or 3/4 using per-channel masks so
                  	// bits do not carry between channels.
                  	if(l1 <= 2)
                  	{
                  		if(l1 == 1)
                  			k1 = i4 >> 3 & 2039583;
                  		else
                  			k1 = i4 >> 2 & 4144959;
                  	} else
	               if(l1 <= 4)
                  		k1 = i4 >> 1 & 8355711;
                  	else
                  		k1 = (i4 >> 1 & 8355711) + (i4 >> 2 & 4144959);
                  	pixels[l2++] = k1 | (j3 << 24) | i2;
                  }
					else
					while(j3-- != 0)
					{
						// Level 7 keeps the RGB unchanged.
						pixels[l2] = (j3 << 24) | i2 | pixels[l2] & 0xffffff;
						l2++;
					}

				}
			}
			break;
		

		case 114: // 'r'
			entry.decodeImage(pixels, data, 623, k);
			break;
		}

		entries[index] = entry;
		return;
	} while(true);
}

private final int readVarInt() throws IOException
{
	int i = stream.read();
	if(i == -1)
	{
		fillTo(position);
		i = stream.read();
	}
	position++;
	// Values are big-endian base-128. A byte of 128 or more means another byte follows. For
	// example, 0x81 0x05 decodes to 133.
	if(i >= 128)
	{
		i &= 127;
		int i1;
		do
		{

			i1 = stream.read();
			if(i1 == -1)
			{
				fillTo(position);
				i1 = stream.read();
			}
			position++;
			i = i << 7 | i1 & 127;
		} while(i1 >= 128);

	}
	return i;
}

final void fillTo(int targetPos) throws IOException
{
	int j = targetPos >> SEGMENT_BITS;
	// Seeking backwards, or into another segment, reopens the stream, because the stream cannot
	// rewind.
	if(j != segment || targetPos < position)
		openSegment(j);

	// Skipped bytes are read into the area after BUFFER_HEADER, at most that many at a time.
	int k = buffer.length - BUFFER_HEADER;
	do
	{
		int l = targetPos - position;
		if(l != 0)
		{
			if(l > k)
				l = k;
			int i1 = stream.read(buffer, BUFFER_HEADER, l);
			if(i1 != -1)
			{
				position += i1;
				continue;
			}
		}
		return;
	} while(true);
}

public final void evictRange(int i, int j)
{
	int k = i;
	do
	{
		if(k > j)
			break;
		evictEntry(k);
		k++;
	} while(true);
}


public ArchiveReader(ResourceSource resourceSource, String s, int i)
{
	source = resourceSource;
	loadIndex(s, i);
}

}
