// Stand-in for the Synergex client library, which no registry serves: the exception that its calls throw.
package Synergex.util;

public class xfJCWException extends Exception
{
	public xfJCWException(String message)
	{
		super(message);
	}
}
