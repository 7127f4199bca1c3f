/*
 * Downloads and parses one region's forecast page on a background thread and reports through a
 * Handler, with one download at a time. startLoad either starts a worker or, while another region
 * is loading, records a single pending task that replaces any earlier one. When a worker finishes,
 * deliver starts that pending task from the finishing thread. Per-region Last-Modified times let
 * later conditional requests ask only for changes. setHandler and onCreate must both have run
 * before a load, since workers use the handler and the timestamp array.
 */
package cz.garvidex.lukas.chmupocasi.forecast;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cz.garvidex.lukas.chmupocasi.ForecastResult;
import cz.garvidex.lukas.chmupocasi.forecastmodel.DayForecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;
import cz.garvidex.lukas.chmupocasi.forecast.parser.ForecastParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ForecastLoader extends Fragment {
	private final Object lock = new Object();
	private Handler handler; // Receives the load events.
	private Thread thread; // Active thread (running task), or null once its task has delivered and nothing is pending.
	private FetchTask task; // The task that owns the thread above.
	private FetchTask pendingTask; // A task that will run once the current thread is free.
	private long lastModified[]; // Last modified timestamp for each of the regions, used for conditional fetching.

	class FetchTask implements Runnable {
		private final Region region;
		private final boolean conditional;
		private boolean failed;
		private boolean modified;

		private FetchTask(Region region, boolean conditional) {
			this.region = region;
			this.conditional = conditional;
			failed = false;
			modified = false;
		}

		private ArrayList<DayForecast> download(String url) {
			HttpURLConnection connection = null;
			InputStream stream = null;
			try
			{
				connection = (HttpURLConnection)new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);

				// A stored time of 0 means none was recorded, so the request goes out
				// unconditionally.
				if (conditional && lastModified[region.ordinal()] != 0)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					connection.addRequestProperty("If-Modified-Since", sdf.format(new Date(lastModified[region.ordinal()])));
				}

				connection.connect();

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// A 304 leaves modified false; deliver reports it as unchanged for a
					// conditional task and as an error otherwise.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
					{
						modified = false;
						return null;
					}
					else
					{
						failed = true;
						return null;
					}
				}

				modified = true;
				// Code 0 signals progress: the server answered 200 and parsing is about to start.
				handler.sendMessage(Message.obtain(handler, 0, new ForecastResult(region, ForecastResult.Status.PROGRESS)));

				stream = connection.getInputStream();
				ArrayList<DayForecast> result = ForecastParser.parse(stream);
				// Kept only for a page that gave entries. getLastModified returns 0 when the header
				// is absent, which turns off the conditional request for that region next time.
				if (!result.isEmpty())
					lastModified[region.ordinal()] = connection.getLastModified();
				return result;
			}
			catch (Exception ex)
			{
				// Any exception, such as a timeout or a parser error, is reported as a failure.
				failed = true;
				return null;
			}
			finally
			{
				try { if (stream != null) stream.close(); } catch (IOException ex) {}
				if (connection != null) connection.disconnect();
			}
		}

		private void deliver(ArrayList<DayForecast> result)
		{
			// Checks run in this order: failure first, then an unchanged conditional reply, then a
			// missing or empty list. Only a non-empty list builds a Forecast. Codes are 1 for a
			// new forecast, 2 for unchanged and 3 for an error.
			if (failed)
			{
				handler.sendMessage(Message.obtain(handler, 3, new ForecastResult(region, ForecastResult.Status.ERROR)));
			}
			else if (conditional && !modified)
			{
				handler.sendMessage(Message.obtain(handler, 2, new ForecastResult(region, ForecastResult.Status.SUCCESS_UNCHANGED)));
			}
			else if (result == null || result.isEmpty())
			{
				handler.sendMessage(Message.obtain(handler, 3, new ForecastResult(region, ForecastResult.Status.ERROR)));
			}
			else
			{
				Forecast f = new Forecast(result, lastModified[region.ordinal()]);
				handler.sendMessage(Message.obtain(handler, 1, new ForecastResult(region, f)));
			}

			// Runs on the finishing worker, so a queued task gets its own new thread here without
			// passing through startLoad.
			synchronized (lock)
			{
				if (pendingTask != null)
				{
					task = pendingTask;
					thread = new Thread(task);
					thread.start();
					pendingTask = null;
				}
				else
				{
					// Lets startLoad start a new thread while this one is still exiting.
					thread = null;
				}
			}
		}

		public Region getRegion()
		{
			return region;
		}

		public void run()
		{
			// The system property chmupocasi.forecastUrl can replace the URL template; %s takes
			// the region code.
			String uri = String.format(System.getProperty("chmupocasi.forecastUrl", "https://portal.chmi.cz/files/portal/docs/meteo/om/inform/p_%s.html"), region.code());
			deliver(download(uri));
		}
	}

	public synchronized void startLoad(Region region, boolean conditional)
	{
		synchronized (lock)
		{
			// A request for the region already loading is dropped. A request for another region
			// becomes the pending task, so of several queued requests only the last survives.
			if (thread != null && thread.isAlive())
			{
				if (task.getRegion() != region)
				{
					pendingTask = new FetchTask(region, conditional);
				}
				return;
			}
			task = new FetchTask(region, conditional);
			thread = new Thread(task);
			thread.start();
		}
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained, so onCreate runs once per instance and lastModified survives configuration
		// changes.
		setRetainInstance(true);
		lastModified = new long[Region.values().length];
	}
}
