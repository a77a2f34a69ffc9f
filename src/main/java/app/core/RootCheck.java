package app.core;

/** Root check */
public final class RootCheck
{
	/** Test if root is granted
	 * 
	 * @return True when su is there and answers as root
	 */
	public static boolean isGranted()
	{
		return RootCheckLineListener.isSuAvailable();
	}
}
