/*
 * Keeps one ModelSession per authentication id in a shared map and uses a background daemon thread
 * to remove idle sessions. getSingleton builds the manager lazily and starts the collector.
 * getSession creates a session on first request, and removeSession clears and drops it. The map
 * also serves as the lock and signal: each access notifies it, waking the collector, which waits
 * while the map is empty. Sessions whose activity is not refreshed through updateActivity are
 * cleared 75 minutes after creation or their last update.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModelSessionManager implements Serializable
{
	/**
	 * Guarded by synchronizing on the map itself, both here and in the collector.
	 */
	private Map sessions = new HashMap();

	private Thread cleaner = new Thread(new Collector(), "ModelSessionManager Collector");

	private static ModelSessionManager singleton;

	private ModelSessionManager()
	{
		this.cleaner.setDaemon(true);
		this.cleaner.start();
	}

	public static synchronized ModelSessionManager getSingleton()
	{
		if (singleton == null)
			singleton = new ModelSessionManager();
		return singleton;
	}

	public static synchronized void stop()
	{
		// The interrupt ends the collector whether it is sleeping or waiting; singleton stays set,
		// so later getSingleton calls return a manager with no collector running.
		if ((singleton != null) && (singleton.cleaner != null))
			singleton.cleaner.interrupt();
	}

	public static void main(String[] args)
	{
		getSingleton().getSession(new Integer(10000));
	}

	public ModelSession getSession(Integer authenticationID)
	{
		ModelSession result;
		synchronized (this.sessions)
		{
			result = (ModelSession) this.sessions.get(authenticationID);
			if (result == null)
			{
				result = new ModelSession(authenticationID.intValue());

				this.sessions.put(authenticationID, result);
			}

			// Wakes the collector if it is waiting for the map to become non-empty.
			this.sessions.notifyAll();
		}
		return result;
	}

	public void removeSession(Integer authenticationID) throws Exception
	{
		synchronized (this.sessions)
		{
			ModelSession session = (ModelSession) this.sessions.remove(authenticationID);
			if (session != null)
				session.clean();
			this.sessions.notifyAll();
		}

	}

	public static class ModelSession implements Serializable
	{
		/**
		 * Plain HashMap with no locking of its own.
		 */
		private Map attributes;
		private int id;
		private long lastActivity;

		public ModelSession(int id)
		{
			this.id = id;
			this.attributes = new HashMap();
			this.lastActivity = System.currentTimeMillis();
		}

		public Object getAttribute(String name)
		{
			return this.attributes.get(name);
		}

		public int getId()
		{
			return this.id;
		}

		public void clean()
		{
			this.attributes.clear();
		}

		public void putAttribute(String name, Object value)
		{
			this.attributes.put(name, value);
		}

		public Object removeAttribute(String name)
		{
			return this.attributes.remove(name);
		}

		public void updateActivity()
		{
			this.lastActivity = System.currentTimeMillis();
		}

		public long getLastActivity()
		{
			return this.lastActivity;
		}
	}

	private class Collector implements Runnable
	{
		/**
		 * 60000 ms between sweeps; 4500000 ms, that is 75 minutes, is the idle limit.
		 */
		private static final long COLLECTOR_INTERVAL = 60000L;
		private static final long MAX_INACTIVITY_AGE = 4500000L;

		private Collector()
		{
		}

		public void run()
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					Thread.sleep(60000L);
					synchronized (ModelSessionManager.this.sessions)
					{
						// wait releases the lock so getSession can add a session and notify.
						while (ModelSessionManager.this.sessions.isEmpty())
							ModelSessionManager.this.sessions.wait();

						long now = System.currentTimeMillis();
						Iterator ite = ModelSessionManager.this.sessions.entrySet().iterator();

						while (ite.hasNext())
						{
							ModelSessionManager.ModelSession ms = (ModelSessionManager.ModelSession) ((Map.Entry) ite
									.next()).getValue();
							// A session last active at t = 0 is removed on the first sweep after t
							// = 4500000 ms; removal goes through the iterator because the map is
							// being iterated.
							if (ms.getLastActivity() + 4500000L < now)
							{
								ite.remove();
								ms.clean();
							}
						}
					}
				}
			}
			catch (Exception ignored)
			{
				// Any exception, including the InterruptedException caused by stop, ends the loop
				// and the thread.
				ignored.printStackTrace();
			}

			System.out.println(Thread.currentThread().getName() + " terminated.");
		}
	}
}
