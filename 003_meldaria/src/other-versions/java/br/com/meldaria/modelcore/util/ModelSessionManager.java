package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModelSessionManager implements Serializable
{	

	/**
	 * Classe interna (Collector, Coletor) usada para remover as ModelSessions inativas.<br>
	 * Esta classe faz uso do recurso de Thread para inicializar o seu gerenciamento.
	 */
	private class Collector implements Runnable
	{
		private static final long COLLECTOR_INTERVAL = 60000;
		/**
		 * 75 minutes = 4,500,000 ms without activity.
		 */
		private static final long MAX_INACTIVITY_AGE = 1000*60*75; /* (75min.) */

	    /**
	     * Método responsável por fazer a limpeza e remoção das Sessions inativas.
	     */
		public void run()
		{
			try
			{				
				// interrupt(), sent by stop(), ends the loop through the InterruptedException
				// thrown by sleep or wait.
				while(!Thread.currentThread().isInterrupted())
				{
					Thread.sleep(COLLECTOR_INTERVAL);
					synchronized (sessions)
					{
						// Sleeps until getSession or removeSession calls notifyAll; the loop
						// re-checks because a wakeup can find the map still empty.
						while(sessions.isEmpty())
							sessions.wait(); // não há sessões para limpar, pode ir dormir
						//limpa as sessões inativas no intervalo definido na constante "MAX_INACTIVITY_AGE"
						long now = System.currentTimeMillis();
						Iterator ite = sessions.entrySet().iterator();
						while(ite.hasNext())
						{
							ModelSession ms = (ModelSession)((Map.Entry)ite.next()).getValue();
							if((ms.getLastActivity() + MAX_INACTIVITY_AGE) < now)
							{
								// Removed through the iterator, because changing the map directly
								// while iterating it would fail.
								ite.remove();
								ms.clean();
							}
						}
					}
				}
			}catch(Exception e) {e.printStackTrace();}
			
			System.out.println(Thread.currentThread().getName() + " terminated.");
		}
	}
	
	private Map sessions = new HashMap();
	/**
	 * Started by the constructor; as a daemon it does not keep the JVM alive.
	 */
	private Thread cleaner = new Thread(new Collector(), "ModelSessionManager Collector");

	private static ModelSessionManager singleton; 
	private ModelSessionManager() 
	{
		cleaner.setDaemon(true);
		cleaner.start();
	}

	public static synchronized ModelSessionManager getSingleton()
	{
		if(singleton == null)
			singleton = new ModelSessionManager();
		return singleton;
	}

	public static synchronized void stop()
	{
		if(singleton != null && singleton.cleaner != null)
			singleton.cleaner.interrupt();
	}

	public static void main(String[] args)
	{
		getSingleton().getSession(new Integer(10000)); //ativa o coletor...
	}
	
	public ModelSession getSession(Integer authenticationID)
	{
		synchronized (sessions)
		{
			ModelSession result = (ModelSession)sessions.get(authenticationID);
			if(result == null)
			{
				result = new ModelSession(authenticationID);
				sessions.put(authenticationID, result);
			}
			// Wakes the collector if it was waiting on an empty map.
			sessions.notifyAll();
			return result;
		}
	}

	public void removeSession(Integer authenticationID) throws Exception
	{
		synchronized (sessions)
		{
			ModelSession session = (ModelSession)sessions.remove(authenticationID);
			if(session != null)session.clean();
			
			sessions.notifyAll();
		}
	}
}
