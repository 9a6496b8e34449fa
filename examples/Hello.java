// Prints the answer of the remote say_hello routine, with the settings in ./xfNetLnk.ini.
import Melronex.MelronexUtils;

public class Hello
{
	public static void main(String[] args) throws Exception
	{
		System.out.println(new MelronexUtils().say_hello());
	}
}
