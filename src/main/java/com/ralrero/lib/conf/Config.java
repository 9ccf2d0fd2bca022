/*
 * Lazily created single instance holding the current Environment, which starts as PRO. Each of the
 * three setters assigns its environment and calls refresh only when the value changes, so calling
 * a setter for the current environment does nothing. refresh has an empty body.
 */
package com.ralrero.lib.conf;

public class Config
{
	private static Config m_inst;

	public Const.Environment env;

	public static Config getInstance()
	{
		if ( m_inst == null )
		{
			m_inst = new Config();
		}
		return m_inst;
	}

	private Config()
	{
		env = Const.Environment.PRO;

		refresh();
	}

	private void refresh()
	{
	}

	public void setIsENVPRO()
	{
		// flagBreak is set only when env already equals the target, which skips the assignment and
		// refresh below; the other two setters follow the same pattern.
		boolean flagBreak = false;
		if ( flagBreak == false )
		{
			if ( env == Const.Environment.PRO )
			{
				flagBreak = true;
			}
		}

		if ( flagBreak == false )
		{
			env = Const.Environment.PRO;

			refresh();
		}
	}

	public void setIsENVPREVIEW()
	{
		boolean flagBreak = false;
		if ( flagBreak == false )
		{
			if ( env == Const.Environment.PREVIEW )
			{
				flagBreak = true;
			}
		}

		if ( flagBreak == false )
		{
			env = Const.Environment.PREVIEW;

			refresh();
		}
	}

	public void setIsENVDEV()
	{
		boolean flagBreak = false;
		if ( flagBreak == false )
		{
			if ( env == Const.Environment.DEV )
			{
				flagBreak = true;
			}
		}

		if ( flagBreak == false )
		{
			env = Const.Environment.DEV;

			refresh();
		}
	}
}
