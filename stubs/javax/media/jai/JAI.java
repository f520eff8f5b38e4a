package javax.media.jai;

/**
 * Stand-in for Java Advanced Imaging (not served by any registry): only the
 * "fileload" operation, which gives a RenderedOp of the image file named by
 * its parameter. As with a deferred operation, the file is read when the
 * image's size is first asked for.
 */
public class JAI
{
	private JAI()
	{
	}

	public static RenderedOp create(String operation, Object parameter)
	{
		if (!"fileload".equalsIgnoreCase(operation))
		{
			throw new IllegalArgumentException("Operation " + operation + " is not supported");
		}
		return new RenderedOp(String.valueOf(parameter));
	}
}
