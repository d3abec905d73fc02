package analytics;

import java.util.HashMap;
import java.util.Map;

import app.resource.LifecycleAdapter;

/**
 * Stand-in for an analytics service: usage counts kept on the device, nothing is sent. The editor records each
 * edit with the path of its file.
 */
public class AnalyticsModule extends LifecycleAdapter
{
	private static final AnalyticsModule instance = new AnalyticsModule();

	private final Map<String, Integer> counts = new HashMap<>();

	public static AnalyticsModule getInstance()
	{
		return instance;
	}

	public synchronized void record(String event)
	{
		counts.merge(String.valueOf(event), 1, Integer::sum);
	}
}
