// Stand-in for the Synergex client library, which no registry serves: its text helpers.
package Synergex.synTypes;

public class Utils
{
	// =================================================================================================================
	// Description - Returns the int in the text. Null or non-numeric text throws.
	// =================================================================================================================
	public static int atoi(String text)
	{
		return Integer.parseInt(text.trim());
	}
}
