package app.common;

import app.config.ProgramConfig;

public class ItemLabels
{
	/** One label per config, in array order: the config's name. */
	public static CharSequence[] of(ProgramConfig[] configs)
	{
		CharSequence[] labels = new CharSequence[configs.length];
		for (int i = 0; i < configs.length; i++)
			labels[i] = configs[i].getName();
		return labels;
	}
}
