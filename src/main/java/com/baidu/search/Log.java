/*
 * Static logging helper: logInfo sends "INFO: " plus the message to every Logger in out, and the
 * static block installs one that writes verbose entries to the Android log.
 */
package com.baidu.search;

public class Log
{

	private static Logger[] out ;
	static
	{
		Logger debug = new Logger()
		{
			public void println(String val)
			{
				android.util.Log.v("dxcom", val);
			}
		};
		out = new Logger[] { debug }; 
	}

	private Log()
	{

	}



	public static void logInfo(String message)
	{
		if (out != null)
		{
			for (int i = 0; i < out.length; i++)
			{
				out[i].println("INFO: " + message);
			}
		}
	}
}
