package com.torrodor.windows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WindowsExec
{
	// runs the command; element 0 is the error text (empty on success), then the lines of stdout
	public ArrayList<String> execute(String[] commands)
	{
		ArrayList<String> results = new ArrayList<>();
		results.add("");
		try
		{
			Process process = new ProcessBuilder(commands).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				String line;
				while ((line = reader.readLine()) != null)
					results.add(line);
			}
			int exit = process.waitFor();
			if (exit != 0)
				results.set(0, "exit code " + exit);
		}
		catch (Exception e)
		{
			results.set(0, "WindowsExec: Exception " + e.getMessage());
		}
		return results;
	}
}
