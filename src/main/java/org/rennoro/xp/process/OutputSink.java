package org.rennoro.xp.process;

/**
 * Accepts written messages and exposes the ListenerHost that listeners register with.
 */
public interface OutputSink
{
	public abstract void write(String message);
	public abstract ListenerHost getSink();
}
