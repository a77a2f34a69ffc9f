package app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads a process's output on its own thread and hands on each line */
public final class ShellOutputReader extends Thread
{
	/** Receives the lines */
	public interface ShellOutputListener
	{
		/** Line received
		 * 
		 * @param line Line, without its end
		 */
		void onLine(String line);
	}
	
	/** Output of the process */
	private final InputStream stream;
	
	/** Listener */
	private final ShellOutputListener listener;
	
	/** Constructor
	 * 
	 * @param aStream Output of the process
	 * @param aListener Listener
	 */
	public ShellOutputReader(InputStream aStream, ShellOutputListener aListener)
	{
		stream = aStream;
		listener = aListener;
		setDaemon(true);
	}
	
	/** Reads until the process closes its output */
	@Override
	public final void run()
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				listener.onLine(line);
			}
		}
		catch (IOException e)
		{
		}
	}
}
