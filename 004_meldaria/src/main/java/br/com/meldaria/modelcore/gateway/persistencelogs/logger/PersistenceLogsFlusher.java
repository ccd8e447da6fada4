package br.com.meldaria.modelcore.gateway.persistencelogs.logger;

import br.com.meldaria.modelcore.data.listeners.MeldariaOMTransactionListener;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogRecordTX;

/**
 * This class is responsible for flushing all the local data changes to our own tables
 */
public class PersistenceLogsFlusher implements Runnable {

	/**
	 * Starts at construction time, so the first clean-up happens only after a full MAX_PENDING_AGE
	 * has elapsed.
	 */
	private long lastCleanUp = System.currentTimeMillis();

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			// Declared outside the try so the catch block can pass the failed record to
			// sendToRetry; it is still null if take() itself threw.
			LogRecordTX recordTX = null;
			try {
				recordTX = MeldariaOMTransactionListener.getCommitedTx().take(); // if theres nothing to flush the thread pauses context processing and no CPU cycles are wasted while it waits
				DatabaseLogger.saveLog(recordTX);
			} catch (InterruptedException e) {
				// take() clears the interrupt flag when it throws, so this break, not the while
				// condition, is what ends the loop.
				e.printStackTrace();
				break;
			} catch (Throwable e) {
				e.printStackTrace();
				sendToRetry(recordTX);
			}
			// Runs after every record, failed or not, but acts only once MAX_PENDING_AGE has
			// passed since the last clean-up.
			cleanUpTimedOutRecords();

			PersistenceLogsStatus.setLastExecutionMillis(System.currentTimeMillis());
			Thread.yield();
		}
		// Set only on a normal exit; an exception thrown outside the try ends run() without
		// setting the flag.
		PersistenceLogsStatus.setIsLoopBroken(true);
	}

	/**
	 * Tells {@link MeldariaOMTransactionListener} to clean up it's pending records once the desired time period has passed
	 */
	private void cleanUpTimedOutRecords() {
		long now;
		if (((now = System.currentTimeMillis()) - lastCleanUp) >= MeldariaOMTransactionListener.MAX_PENDING_AGE) {
			lastCleanUp = now;
			MeldariaOMTransactionListener.removeTimedOutPendingRecords(now);
		}
	}

	/**
	 * Reduces the retries count of the given {@link LogRecordTX} object and offers it back to the queue if there is a chance to retry
	 */
	private void sendToRetry(LogRecordTX recordTX) {
		if(recordTX != null) {
			// Each failure uses one retry, so a record holding 1 retry is dropped after its first
			// failure; a retried record goes to the back of the queue.
			recordTX.setRetries(recordTX.getRetries() - 1);

			// puts back in the queue if remaining retries > 0
			if (recordTX.getRetries() > 0) {
				MeldariaOMTransactionListener.getCommitedTx().offer(recordTX);
			}
		}
	}
}
