package app.core;

/** Scans output for check reply */
public final class RootCheckLineListener implements ShellOutputReader.ShellOutputListener
{
	/** Root shell state */
	private RootShell.RootShellState state;
	
	/** Constructor
	 * 
	 * @param rootState Root state
	 */
	RootCheckLineListener(RootShell.RootShellState rootState)
	{
		// The one-argument constructor is the one to use for onLine, because it locks on this
		// state.
		state = rootState;
	}
	
	/** Constructor without state */
	public RootCheckLineListener()
	{
	}
	
	/** Test if SU is available
	 * 
	 * @return SU available
	 */
	public static boolean isSuAvailable()
	{
		// True only if su runs the check commands and checkResult accepts the output.
		return RootShell.checkResult(RootShell.run("su", RootShell.suCheckCommands));
	}
	
	/** Line received */
	@Override
	public final void onLine(String line) 
	{
		// Locked so the command, exit code and output change together.
		synchronized(state)
		{
			// Lines that arrive when no command is running are dropped.
			if (state.command == null) return;
			if (line.startsWith(state.command.marker))
			{
				try
				{
					// Reads the exit code after the marker and one separator character. If that
					// text is not an integer, the old exit code stays and the command is still
					// marked done.
					state.exitCode = Integer.valueOf(line.substring(state.command.marker.length() + 1), 10);
				}
				catch (Exception ex)
				{
				}
				state.finishedMarker =  state.command.marker;
				state.commandDone();
			}
			else
			{
				// Any line that is not the marker counts as output of the current command.
				state.addOutput(line);
			}
		}
	}
}
