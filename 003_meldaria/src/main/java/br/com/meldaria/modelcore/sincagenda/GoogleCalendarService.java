/*
 * Wraps the GData calendar client so that setting credentials, reading feeds, inserting, batching
 * and querying each run with SERVICE_TIMEOUT handed to SSLSocketTimeoutFactory. Every overridden
 * method has the same shape: create the timeout factory, call the superclass, and on
 * RedirectRequiredException repeat the call once against the redirect location. clearTimeout runs
 * in a finally block, whether the call returns or throws.
 */
package br.com.meldaria.modelcore.sincagenda;

import com.google.gdata.client.Query;
import com.google.gdata.client.batch.BatchInterruptedException;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.IEntry;
import com.google.gdata.data.IFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.RedirectRequiredException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

public class GoogleCalendarService extends CalendarService {
	/**
	 * Milliseconds passed to SSLSocketTimeoutFactory on every call (30000 ms is 30 seconds); it is
	 * static and non-final, so all instances share it.
	 */
	private static long SERVICE_TIMEOUT = 30000;; //30seg

	public GoogleCalendarService(String appName) {
		super(appName);
	}


	/**
	 * Credentials are set inside the same timeout window as the feed calls, but here no redirect
	 * retry is attempted.
	 */
	@Override
	public void setUserCredentials(String username, String password) throws AuthenticationException {
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);
			super.setUserCredentials(username, password);
		}finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}
	}

	@Override
	public <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass) throws IOException, ServiceException {
		F feed = null;
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);

			// Only one redirect is followed; a RedirectRequiredException thrown by the retry
			// propagates to the caller.
			try {
				feed = super.getFeed(feedUrl, feedClass);
			}catch (RedirectRequiredException e) {
				feed = super.getFeed(new URL(e.getRedirectLocation()), feedClass);
			}

		}finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}

		return feed;
	}

	@Override
	public <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass, String eTag) throws IOException, ServiceException {
		F feed = null;
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);

			try {
				feed = super.getFeed(feedUrl, feedClass, eTag);
			}catch (RedirectRequiredException e) {
				feed = super.getFeed(new URL(e.getRedirectLocation()), feedClass, eTag);
			}

		}finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}
		return feed;
	}

	@Override
	public <E extends IEntry> E insert(URL feedUrl, E entry) throws IOException, ServiceException {

		E result = null;
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);

			try {
				result = super.insert(feedUrl, entry);
			}catch (RedirectRequiredException e) {
				result = super.insert(new URL(e.getRedirectLocation()), entry);
			}

		}finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}
		return result;
	}

	@Override
	public <F extends IFeed> F batch(URL feedUrl, F inputFeed)
			throws IOException, ServiceException, BatchInterruptedException {
		
		F feed = null;
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);

			try {
				feed =  super.batch(feedUrl, inputFeed);
			} catch (RedirectRequiredException e) {
				feed =  super.batch(new URL(e.getRedirectLocation()), inputFeed);
			}

		}finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}

		return feed;
	}

	
	@Override
	public <F extends IFeed> F query(Query query, Class<F> feedClass) throws IOException, ServiceException {
		F feed = null;
		try{
			SSLSocketTimeoutFactory.createSocketTimeoutFactory(SERVICE_TIMEOUT);

			// On redirect the retry is a plain super.getFeed on the redirect URL rather than a new
			// query, so the redirected address alone decides what is fetched.
			try {
				feed = super.query(query, feedClass);
			} catch (RedirectRequiredException e) {
				feed = super.getFeed(new URL(e.getRedirectLocation()), feedClass);
			}

		}finally{
			SSLSocketTimeoutFactory.clearTimeout();
		}
		
		return feed;
	}
}
