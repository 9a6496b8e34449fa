// Stand-in for the Synergex client library, which no registry serves: a Synergy alpha value.
package Synergex.synTypes;

public class synAlpha
{
	private String m_value;

	public synAlpha()
	{
		this("");
	}

	public synAlpha(String value)
	{
		m_value = value;
	}

	public String value()
	{
		return m_value;
	}
}
