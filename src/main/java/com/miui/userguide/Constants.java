/*
 * Holds constant groups as nested classes that cannot be instantiated; Config.servers is the list
 * BootLoader passes to ServerHelper.
 */
package com.miui.userguide;

public abstract class Constants
{
	private Constants()
	{
	}

	public static abstract class Config
	{

		public static final String[] servers = new String[0];

		private Config()
		{
		}
	}

	public static abstract class Action
	{
		private Action()
		{
		}
	}

	public static abstract class Path
	{
		private Path()
		{
		}
	}
}
