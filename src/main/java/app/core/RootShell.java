package app.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Runs commands in a (root) shell and collects their output */
public final class RootShell
{
	/** Commands whose reply proves root: id prints uid=0 only for root */
	public static final String[] suCheckCommands = new String[] { "id" };
	
	/** A command sent to the shell, followed by an echo of its marker and exit code */
	static final class Command
	{
		/** Command line */
		final String line;
		
		/** Marker that ends the command's output */
		final String marker = "-end-" + UUID.randomUUID().toString();
		
		/** Constructor
		 * 
		 * @param aLine Command line
		 */
		Command(String aLine)
		{
			line = aLine;
		}
	}
	
	/** What the shell has answered so far */
	static final class RootShellState
	{
		/** Command running, null when none */
		Command command;
		
		/** Exit code of the last finished command */
		int exitCode = -1;
		
		/** Marker of the last finished command */
		String finishedMarker;
		
		/** Output lines of all commands */
		final List<String> output = new ArrayList<String>();
		
		/** Add an output line
		 * 
		 * @param line Line
		 */
		void addOutput(String line)
		{
			output.add(line);
		}
		
		/** The running command has finished; called with this state locked */
		void commandDone()
		{
			command = null;
			notifyAll();
		}
	}
	
	/** Run commands in a shell
	 * 
	 * @param shell Shell, such as su
	 * @param commands Commands, run one after the other
	 * 
	 * @return Output lines, or null when the shell can't be started, dies or a command fails
	 */
	public static List<String> run(String shell, String[] commands)
	{
		RootShellState state = new RootShellState();
		Process process;
		try
		{
			process = new ProcessBuilder(shell).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		}
		catch (IOException e)
		{
			return null;
		}
		ShellOutputReader reader = new ShellOutputReader(process.getInputStream(), new RootCheckLineListener(state));
		reader.start();
		try
		{
			OutputStream stdin = process.getOutputStream();
			for (String line : commands)
			{
				Command command = new Command(line);
				synchronized (state)
				{
					state.command = command;
				}
				stdin.write((line + "\necho " + command.marker + " $?\n").getBytes());
				stdin.flush();
				synchronized (state)
				{
					// The reader ends when the shell exits, so a refusing shell can't hang this.
					while ((state.command != null) && reader.isAlive()) state.wait(50);
				}
				if (!command.marker.equals(state.finishedMarker) || (state.exitCode != 0)) return null;
			}
			stdin.write("exit\n".getBytes());
			stdin.close();
			process.waitFor();
			reader.join();
		}
		catch (IOException | InterruptedException e)
		{
			return null;
		}
		finally
		{
			process.destroy();
		}
		return state.output;
	}
	
	/** Judge the reply to suCheckCommands
	 * 
	 * @param result Output of run
	 * 
	 * @return True when the shell runs as root
	 */
	public static boolean checkResult(List<String> result)
	{
		if (result == null) return false;
		for (String line : result)
		{
			if (line.contains("uid=0")) return true;
		}
		return false;
	}
}
