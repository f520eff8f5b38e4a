package javax.media.jai;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for Java Advanced Imaging's RenderedOp (not served by any registry):
 * the result of JAI.create("fileload", path). Width and height are those of
 * the file's first image, read with javax.imageio; a file that no image reader
 * takes gives an IllegalArgumentException.
 */
public class RenderedOp
{
	private String path;

	private int width = -1;

	private int height = -1;

	RenderedOp(String path)
	{
		this.path = path;
	}

	public int getWidth()
	{
		load();
		return width;
	}

	public int getHeight()
	{
		load();
		return height;
	}

	/**
	 * Releases the image. This stand-in keeps no stream open between calls,
	 * so there is nothing left to release.
	 */
	public void dispose()
	{
	}

	private void load()
	{
		if (width >= 0)
		{
			return;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(path)))
		{
			Iterator readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext())
			{
				throw new IllegalArgumentException("No image reader for " + path);
			}
			ImageReader reader = (ImageReader) readers.next();
			try
			{
				reader.setInput(in);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
			}
			finally
			{
				reader.dispose();
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Cannot read image " + path + ": " + e.getMessage(), e);
		}
	}
}
