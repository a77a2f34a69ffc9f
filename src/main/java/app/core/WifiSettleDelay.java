package app.core;

/** Runs the next refresh once wifi has had the scheduled delay to settle */
final class WifiSettleDelay implements Runnable
{
	/** Next task */
	private final Runnable next;
	
	/** Constructor
	 * 
	 * @param aNext Next task
	 */
	WifiSettleDelay(Runnable aNext)
	{
		next = aNext;
	}
	
	@Override
	public final void run()
	{
		next.run();
	}
}
