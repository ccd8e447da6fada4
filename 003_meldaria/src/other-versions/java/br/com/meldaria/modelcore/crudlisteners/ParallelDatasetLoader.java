/*
 * Loads a finder's query results one page per call within the same session. The first call starts
 * a background producer thread that reads the whole result set and returns an empty collection;
 * each later call returns the next page. Pager tracks each live PageLoader by its unique id and by
 * dataset id, and two daemon threads free expired loaders and preload queued pages from disk.
 * PageLoader is the shared buffer between producer and consumer: page 1 stays in memory as value
 * objects, while later pages are serialized as DataRow arrays into the temp folder and rebuilt
 * when read. Session properties carry the pager id, the first-page flag and the total page count
 * between calls.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

public class ParallelDatasetLoader {

	/**
	 * With no pager id in the session, the finder is run once with no row limit and with
	 * executable SQL building enabled; the producer thread later reads that command through
	 * getExecutableSqlCommand. The first page holds up to 500 rows and each later page up to 1000.
	 */
	public Collection loadData(FinderWrapper finder) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = DataDictionaryUtils.getDao(finder.getEntity(), dwfFacade);

		if (JapeSession.getPropertyAsString("PAGER_ID") == null) {
			finder.setMaxResults(-1);
			finder.setBuildExecutableSql(true);
			dwfFacade.findByDynamicFinder(finder);
		}
		
		Collection<DynamicVO> result = paginacaoPorArquivos(dao, finder, 500, 1000);
		
		return result;
	}

	
	/**
	 * Defaults to false when the property is unset, and paginacaoPorArquivos resets it on every
	 * call, so it is true only during the call that starts a new pager.
	 */
	public static boolean isFirstPage() {
		return 
			JapeSession.getPropertyAsBoolean("ParallelDatasetLoader.firstPage", Boolean.FALSE);
	}
	
	/**
	 * Works in two phases. Without a pager id it starts production, stores the new id and returns
	 * an empty list. With an id it blocks in getPageReader for the next page, keeps the id while
	 * more pages follow, and otherwise clears the id and frees the loader, so the following call
	 * starts a new load.
	 */
	private Collection<DynamicVO> paginacaoPorArquivos(EntityDAO dao, FinderWrapper finder, int firstChunkLength, int chunkLength) throws Exception {
		String tempDir = ServiceContext.getCurrent().getTempFolder().getCanonicalPath();
		String pagerId = JapeSession.getPropertyAsString("PAGER_ID");
		JapeSession.putProperty("ParallelDatasetLoader.firstPage", Boolean.FALSE);
		if (pagerId == null) {
			// Must be set before Pager.execute, because cancelPreviousPageLoader acts only when
			// isFirstPage() returns true.
			JapeSession.putProperty("ParallelDatasetLoader.firstPage", Boolean.TRUE);
			pagerId = Pager.execute(finder, firstChunkLength, chunkLength, tempDir, dao);
			JapeSession.putProperty("PAGER_ID", pagerId);
			return Collections.EMPTY_LIST;
		}

		PageLoader pageLoader = Pager.getPageLoader(pagerId);
		PageReader reader = pageLoader.getPageReader();
		if (reader.hasNext()) {
			JapeSession.putProperty("PAGER_ID", pagerId);
		} else {
			JapeSession.putProperty("PAGER_ID", null);
			Pager.free(pagerId);
		}
		
		// getPageReader already removed this reader from the loader's map, so Pager.free above
		// does not delete its file before this read.
		return reader.read();
	}

	/**
	 * Fills each detached VO through the DAO; the first failure stops the loop and is rethrown
	 * unchecked.
	 */
	private static void populateVOsWithReferences(Collection vos, EntityDAO dao) {
		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			try {
				DynamicVO vo = (DynamicVO) ite.next();
				dao.populateDeattachedValueObject(vo, null, false, true, true, false);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Replaces every match of CLOB_LAZY_PATTERN in the command's SQL with the match's first
	 * capture group, then writes the rewritten SQL back into the command.
	 */
	private static void prepareClobFields(EntityDAO.ExecutableSQLCommand command) {
		Matcher m = SQLProvider.CLOB_LAZY_PATTERN.matcher(command.getSqlCommand());
		StringBuffer newSql = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(newSql, "$1");
		}

		m.appendTail(newSql);
		command.setSqlCommand(newSql.toString());
	}

	/**
	 * List of VOs that also carries the finder's joined-column metadata; its initial capacity is
	 * the page's row count.
	 */
	public static class ParallelList<T> extends ArrayList<T> implements IParallelResult {
		private EntityDAO.JoinedColumnsMetadata jc;

		private ParallelList(int size, EntityDAO.JoinedColumnsMetadata jc) {
			super(size);
			this.jc = jc;
		}

		@Override
		public EntityDAO.JoinedColumnsMetadata getJoinedColumnsMetadata() {
			return this.jc;
		}
	}

	public interface IParallelResult {
		/**
		 * Matches the literal key that buildVOListFromDataRow uses for the transient
		 * joined-columns property.
		 */
		final String VO_PROPERTY_NAME = "__internal_joined_columns";

		EntityDAO.JoinedColumnsMetadata getJoinedColumnsMetadata();
	}

	public static class Pager {
		/**
		 * Keyed by the id returned to the session; the monitor thread scans this map and free
		 * removes entries from it.
		 */
		private static Map<String, PageLoader> pageLoaderByUniqueId = Collections
				.synchronizedMap(new HashMap<String, PageLoader>());

		/**
		 * Keyed by dataset id; holds the loader, producer thread and JDBC session so that a new
		 * first page can cancel an earlier load of the same dataset.
		 */
		private static Map<String, PageLoaderInfo> pageLoaderDataSetId = Collections
				.synchronizedMap(new HashMap<String, PageLoaderInfo>());

		private static Thread monitor;
		private static Thread nextPageTask;
		private static List nextPageQueue = new ArrayList();

		/**
		 * notifyAll wakes the NextPage thread, which waits on this same list.
		 */
		public static void addToNextPageQueue(PageReader pr) {
			synchronized (nextPageQueue) {
				nextPageQueue.add(pr);
				nextPageQueue.notifyAll();
			}
		}

		static {
			// Every 60 seconds, frees any loader that holds a page left untouched beyond its time
			// to live. The values are copied first because free removes entries from the map
			// during the scan.
			monitor = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							Collection<PageLoader> allPageLoaders = new ArrayList();
							allPageLoaders.addAll(pageLoaderByUniqueId.values());
							for (PageLoader pgLoader : allPageLoaders) {
								if (pgLoader.isExpired()) {
									free(pgLoader.uID);
								}
							}

							Thread.sleep(60000L);
						}

					} catch (Exception e) {
						System.out.println("PagerMonitor interrompido.");
						e.printStackTrace();
					}
				}
			}, "SW PaginatedDataset Monitor");

			monitor.setDaemon(true);
			monitor.start();

			// Waits in one-second slices while the queue is empty. It then loads every queued page
			// from disk while holding the queue lock, ignores failures and removes each entry. The
			// 10 ms sleep happens outside the lock so callers can enqueue more pages.
			nextPageTask = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							synchronized (nextPageQueue) {
								while (nextPageQueue.isEmpty()) {
									nextPageQueue.wait(1000L);
								}

								Iterator ite = nextPageQueue.iterator();
								while (ite.hasNext()) {
									PageReader pr = (PageReader) ite.next();
									try {
										pr.bringToMemory();
									} catch (Exception e) {
									}
									ite.remove();
								}
							}

							Thread.sleep(10L);
						}

					} catch (Exception e) {
						System.out.println("NextPage interrompido.");
						e.printStackTrace();
					}
				}
			}, "SW PaginatedDataset NextPage");

			nextPageTask.setDaemon(true);
			nextPageTask.start();
		}

		/**
		 * Removes the loader from both maps and stops it, which deletes the files of pages it
		 * still holds. Unknown ids are ignored and any exception is swallowed.
		 */
		public static void free(String loaderID) throws Exception {
			try {
				if (pageLoaderByUniqueId.containsKey(loaderID)) {
					PageLoader pageLoader = pageLoaderByUniqueId.remove(loaderID);
					pageLoaderDataSetId.remove(pageLoader.dataSetId);
					pageLoader.stop();
				}
			} catch (Exception e) {
			}
		}

		public static PageLoader getPageLoader(String loaderID) throws Exception {
			return pageLoaderByUniqueId.get(loaderID);
		}

		/**
		 * Cancels any earlier load of the same dataset and registers the new loader under a fresh
		 * id and the dataset id. It captures the caller's authentication for the producer thread
		 * and starts that thread, named after the entity and the id. Returns at once; pages appear
		 * as the thread produces them.
		 */
		public static String execute(FinderWrapper finder, int firstPageSize, int pageSize, String destFolder,
				EntityDAO dao) throws Exception {
			final String dataSetId = JapeSession.getPropertyAsString("ParallelDatasetLoader.datasetid");
			cancelPreviousPageLoader(dataSetId);

			String uniqueId = UIDGenerator.getNextID();
			final PageLoader pageLoader = new PageLoader(uniqueId, destFolder, dao);
			if (AuthenticationInfo.getCurrentOrNull() != null) {
				pageLoader.userID = BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUserID())
						.intValue();
			}
			pageLoader.dataSetId = dataSetId;

			// 300000 ms is five minutes, the time to live given to each page.
			final long pageMaxAge = 300000L;

			pageLoaderByUniqueId.put(uniqueId, pageLoader);
			PageLoaderInfo pageLoaderInfo = new PageLoaderInfo();
			pageLoaderInfo.pageLoader = pageLoader;
			pageLoaderDataSetId.put(dataSetId, pageLoaderInfo);
			final AuthenticationInfo auInfo = AuthenticationInfo.getCurrent();

			Thread productor = new Thread(new Runnable() {
				@Override
				public void run() {
					JapeSession.SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					try {
						SnkFlightRecorder.getSingleton().registryThread(UUID.randomUUID().toString());
						// The producer adopts the caller's authentication and opens its own
						// session. For dataset "ds1" and user 7, the global id is
						// "parallelDataLoader:ds1:7".
						auInfo.makeCurrent();
						hnd = JapeSession.openWithGlobalID(
								new StringBuilder().append("parallelDataLoader:").append(pageLoader.dataSetId)
										.append(":").append(pageLoader.userID).toString());
						EntityFacadeFactory.getDWFFacade();
						jdbc = dao.buildJdbcWrapper(true);
						jdbc.setMaxRows(-1);
						jdbc.openSession();
						// Stored so that cancelPreviousPageLoader can close this JDBC session and
						// abort a running load.
						pageLoaderInfo.jdbc = jdbc;
						ArrayList<ParallelDatasetLoader.DataRow> records = new ArrayList<>();
						int size = firstPageSize;
						Collection<EntityPropertyDescriptor> fields = dao.getFieldDescriptorsForDatabaseLoad();
						EntityDAO.ExecutableSQLCommand command = finder.getExecutableSqlCommand();
						ParallelDatasetLoader.prepareClobFields(command);

						ResultSet rs = command.exec(jdbc);
						EntityDAO.JoinedColumnsMetadata jc = finder.getJoinedColumnsMetadata();
						// Exits quietly once the loader is finalized. With sizes 500 and 1000,
						// 2700 rows produce pages of 500, 1000 and 1000 with hasNext true, then a
						// final page of 200.
						while (rs.next()) {
							if (pageLoader.isFinalized()) {
								return;
							}

							records.add(buildDataRow(rs, fields, jc, dao));
							if (records.size() == size) {
								pageLoader.processPage(records, pageMaxAge, true, fields, jc);
								records = new ArrayList<>();
								size = pageSize;
							}
						}

						// A full page is flushed inside the loop, so this always adds a final page
						// with hasNext false. With 1500 rows, page 3 is empty; with no rows at
						// all, page 1 is empty.
						if (records.size() < size) {
							pageLoader.processPage(records, pageMaxAge, false, fields, jc);
						}

						pageLoader.finalizeProduction();
					} catch (Exception e) {
						// Consumers waiting for a page that was never produced get an
						// IllegalStateException with this message. The finally block unregisters
						// the thread and closes the JDBC session and the session handle in every
						// case.
						pageLoader.finalizeProductionWithError(e.getMessage());
						throw new RuntimeException(e);
					} finally {
						SnkFlightRecorder.getSingleton().unregistryThread();
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
					}
				}
			}, new StringBuilder().append(dao.getEntity().getName()).append(":DataPager_").append(uniqueId).toString());
			pageLoaderInfo.productor = productor;
			productor.start();
			return uniqueId;
		}

		/**
		 * Acts only during a first-page call. It closes the earlier load's JDBC session, stops its
		 * loader (deleting its page files) and interrupts its producer. Errors are printed and
		 * ignored so the new load goes ahead.
		 */
		public static void cancelPreviousPageLoader(String dataSetId) {
			if (isFirstPage()) {
				PageLoaderInfo plInfo = (PageLoaderInfo) pageLoaderDataSetId.get(dataSetId);
				if (plInfo != null) {
					try {
						System.out.println("cancelando loader anterior");
						JdbcWrapper.closeSession(plInfo.jdbc);
						plInfo.pageLoader.stop();
						plInfo.productor.interrupt();
					} catch (Exception e) {
						System.out.println("erro cancelando carga anterior");
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Reads the current row's local columns in the order of fields, plus joined columns when
		 * metadata exists. DataRow is Serializable so pages can be written to disk.
		 */
		private static DataRow buildDataRow(ResultSet rset, Collection<EntityPropertyDescriptor> fields,
				EntityDAO.JoinedColumnsMetadata jc, EntityDAO dao) throws Exception {
			DataRow dr = new DataRow();
			dr.localColumns = dao.getDataframeFromExternalResultSet(rset, fields);
			if (jc != null) {
				dr.joinedColumn = dao.getJoinedFieldsFromExternalResultSet(rset, jc);
			}

			return dr;
		}
	}

	/**
	 * Holds page 1 as finished VOs in memory; bringToMemory has nothing to load.
	 */
	private static class BufferedPageReader implements PageReader {
		private Collection<DynamicVO> page;
		private long lastTouch;
		private long timeToLive;
		private boolean hasNext;

		public BufferedPageReader(Collection<DynamicVO> page, long timeToLive, boolean hasNext) {
			this.page = page;
			this.timeToLive = timeToLive;
			this.hasNext = hasNext;
			this.lastTouch = System.currentTimeMillis();
		}

		@Override
		public Collection<DynamicVO> read() {
			return page;
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public void setHasNext(boolean value) {
			hasNext = value;
		}

		@Override
		public boolean isExpired() {
			// With lastTouch 1000 and timeToLive 300000, the page counts as expired once the clock
			// passes 301000.
			if (lastTouch + timeToLive < System.currentTimeMillis()) {
				return true;
			}
			return false;
		}

		@Override
		public void touch() {
			lastTouch = System.currentTimeMillis();
		}

		public void bringToMemory() {
		}
	}

	/**
	 * Returned when production ended without error and no page remains; hasNext false makes the
	 * caller clear the pager id and free the loader.
	 */
	private static class EmptyPageReader implements PageReader {
		public Collection<DynamicVO> read() {
			return Collections.checkedList(Collections.EMPTY_LIST, DynamicVO.class);
		}

		public boolean hasNext() {
			return false;
		}

		@Override
		public void setHasNext(boolean hasNext) {
		}

		public boolean isExpired() {
			return false;
		}

		public void touch() {

		}

		public void bringToMemory() {

		}
	}

	/**
	 * Used for page 2 onward. The constructor writes the raw DataRows to a file named by id;
	 * bringToMemory reads them back once and deletes the file; read then builds and populates VOs
	 * from them.
	 */
	private static class SerializedPageReader implements ParallelDatasetLoader.PageReader {
		private String id;
		private String folderPath;
		private long lastTouch;
		private long timeToLive;
		private boolean hasNext;
		private EntityDAO dao;
		private Collection<EntityPropertyDescriptor> fields;
		private EntityDAO.JoinedColumnsMetadata jc;
		private Collection<ParallelDatasetLoader.DataRow> data;

		public SerializedPageReader(Collection<ParallelDatasetLoader.DataRow> page, String id, String folderPath,
				long timeToLive, boolean hasNext, EntityDAO dao, Collection<EntityPropertyDescriptor> fields,
				EntityDAO.JoinedColumnsMetadata jc) throws Exception {
			this.id = id;
			this.folderPath = folderPath;
			this.timeToLive = timeToLive;
			this.hasNext = hasNext;
			this.dao = dao;
			this.fields = fields;
			this.jc = jc;
			write(page);
			this.lastTouch = System.currentTimeMillis();
		}

		public boolean hasNext() {
			return hasNext;
		}

		public void setHasNext(boolean value) {
			hasNext = value;
		}

		public boolean isExpired() {
			if (lastTouch + timeToLive < System.currentTimeMillis()) {
				return true;
			}
			return false;
		}

		private void write(Collection<ParallelDatasetLoader.DataRow> records) throws Exception {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(folderPath, id));
				ObjectOutputStream objOut = new ObjectOutputStream(fos);
				objOut.writeObject(records);
				objOut.flush();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}

		/**
		 * After bringToMemory has run the file is already gone, so this only deletes pages that
		 * were never loaded.
		 */
		public void free() {
			try {
				File f = new File(folderPath, id);
				if (f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Each call builds a new VO list from the cached DataRows.
		 */
		public Collection<DynamicVO> read() {
			try {
				bringToMemory();
				Collection<DynamicVO> result = ParallelDatasetLoader.PageLoader.buildVOListFromDataRow(dao, data, fields,
						jc);
				ParallelDatasetLoader.populateVOsWithReferences(result, dao);
				return result;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void touch() {
			lastTouch = System.currentTimeMillis();
		}

		/**
		 * Synchronized because the NextPage thread and a consumer may both call it; the second
		 * caller sees data set and returns. The file is deleted even when reading fails, which
		 * leaves data null, so any later read throws.
		 */
		@Override
		public synchronized void bringToMemory() {
			if (data != null) {
				return;
			}
			try {
				File f = null;
				FileInputStream fis = null;
				try {
					f = new File(folderPath, id);
					fis = new FileInputStream(f);
					ObjectInputStream ois = new ObjectInputStream(fis);
					data = (Collection) ois.readObject();
				} finally {
					if (fis != null) {
						fis.close();
					}
					if (f != null) {
						f.delete();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Producer–consumer buffer. Pages are numbered from 1 in production order and handed out in
	 * the same order: currentProduction is the next number to produce and currentConsumption the
	 * next to return.
	 */
	static class PageLoader {
		private Map<Integer, PageReader> processedChunks;
		private String uID;
		private String destinationFolder;
		private int currentProduction = 1;
		private int currentConsumption = 1;
		private int userID = -1;
		private boolean productionIsFinalized = false;
		private boolean finalizedWithError = false;
		private String errorMessage;
		private EntityDAO dao;
		private int totalPages = -1;
		private String dataSetId;

		public PageLoader(String uID, String destinationFolder, EntityDAO dao) {
			this.uID = uID;
			this.destinationFolder = destinationFolder;
			this.processedChunks = new HashMap<>();
			this.dao = dao;
		}

		/**
		 * Polls every 500 ms for page currentConsumption. If production has ended, it throws on
		 * error and otherwise returns an EmptyPageReader. After 240000 ms it stops the loader and
		 * throws. Once the page exists, it touches every remaining page so none expires during
		 * consumption, removes and returns this page, and queues the following page for preloading
		 * when the current session closes.
		 */
		public synchronized ParallelDatasetLoader.PageReader getPageReader() throws Exception {
			long startTime = System.currentTimeMillis();
			while (!processedChunks.containsKey(currentConsumption)) {
				if (productionIsFinalized) {
					if (finalizedWithError) {
						String msg = new StringBuilder()
								.append("Erro ao carregar p\u00e1gina de dados ").append(currentConsumption)
								.append(" para ").append(dao.getEntityName()).append(".\n").toString();

						if (errorMessage == null) {
							msg = new StringBuilder().append(msg)
									.append("Verifique o log para mais informa\u00e7\u00f5es")
									.toString();
						} else {
							msg = new StringBuilder().append(msg).append(errorMessage).toString();
						}
						throw new IllegalStateException(msg);
					}
					return new ParallelDatasetLoader.EmptyPageReader();
				}

				// timeout de 4 minutos
				if (System.currentTimeMillis() - startTime >= 240000L) {
					stop();
					throw new IllegalStateException(String.format(
							"N\u00e3o foi poss\u00edvel obter p\u00e1gina \"%s[%s]\", pois o processo demorou demais.",
							new Object[] { uID, Integer.valueOf(currentConsumption) }));
				}

				wait(500L);
			}
			for (PageReader r : processedChunks.values()) {
				r.touch();
			}

			notifyAll();
			// The post-increment removes page n and advances to n+1.
			PageReader pr = processedChunks.remove(Integer.valueOf(currentConsumption++));
			if (processedChunks.containsKey(Integer.valueOf(currentConsumption))) {
				final PageReader nextPage = processedChunks.get(Integer.valueOf(currentConsumption));
				JapeSession.getCurrentSession().addCloseListener(new Runnable() {
					public void run() {
						Pager.addToNextPageQueue(nextPage);
					}
				});
			}

			// totalPages stays -1 until a page with hasNext false has been produced.
			if (productionIsFinalized) {
				JapeSession.putProperty("PARALLEL_TOTAL_PAGES", String.valueOf(totalPages));
			}
			return pr;
		}

		/**
		 * There is no notifyAll here, so waiting consumers see these flags on their next 500 ms
		 * wake-up.
		 */
		public void finalizeProductionWithError(String message) {
			productionIsFinalized = true;
			finalizedWithError = true;
			errorMessage = message;
		}

		public synchronized void finalizeProduction() {
			productionIsFinalized = true;
			PageReader page = (PageReader) processedChunks.get(Integer.valueOf(currentProduction));
			if (page != null) {
				page.setHasNext(false);
			}
			notifyAll();
		}

		/**
		 * True as soon as any held page is past its time to live; the monitor thread then frees
		 * the whole loader.
		 */
		public synchronized boolean isExpired() {
			for (PageReader reader : processedChunks.values()) {
				if (reader.isExpired()) {
					return true;
				}
			}

			notifyAll();
			return false;
		}

		/**
		 * Setting the flag ends the producer loop and the consumers' waits; serialized pages not
		 * yet consumed have their files deleted.
		 */
		public synchronized void stop() throws Exception {
			productionIsFinalized = true;
			for (ParallelDatasetLoader.PageReader reader : processedChunks.values()) {
				if ((reader instanceof ParallelDatasetLoader.SerializedPageReader)) {
					((ParallelDatasetLoader.SerializedPageReader) reader).free();
				}
			}
			notifyAll();
		}

		/**
		 * Page 1 is turned into VOs at once, so the first consumer call needs no disk I/O. Later
		 * pages are stored on disk under "<uID>__pg<n>__"; for uID "abc" and page 3 the name is
		 * "abc__pg3__". A page with hasNext false sets totalPages.
		 */
		public synchronized void processPage(Collection<ParallelDatasetLoader.DataRow> records, long timeToLive,
				boolean hasNext, Collection<EntityPropertyDescriptor> fields, EntityDAO.JoinedColumnsMetadata jc)
				throws Exception {
			ParallelDatasetLoader.PageReader page;
			if (currentProduction == 1) {
				Collection<DynamicVO> vos = buildVOListFromDataRow(dao, records, fields, jc);
				ParallelDatasetLoader.populateVOsWithReferences(vos, dao);
				page = new BufferedPageReader(vos, timeToLive, hasNext);
			} else {
				page = new ParallelDatasetLoader.SerializedPageReader(records,
						String.format("%s__pg%s__", new Object[] { uID, Integer.valueOf(currentProduction) }),
						destinationFolder, timeToLive, hasNext, dao, fields, jc);
			}

			processedChunks.put(Integer.valueOf(currentProduction), page);
			if (!hasNext) {
				totalPages = currentProduction;
			}
			currentProduction++;
			notifyAll();
		}

		public synchronized boolean isFinalized() {
			return productionIsFinalized;
		}

		public synchronized String getErrorMessage() {
			return errorMessage;
		}

		public synchronized boolean isFinalizedWithError() {
			return finalizedWithError;
		}

		/**
		 * Clones the DAO's default VO for each row and sets fields by position. localColumns must
		 * therefore follow the order of fields, as buildDataRow produces them. Joined columns are
		 * stored as a transient property.
		 */
		public static Collection<DynamicVO> buildVOListFromDataRow(EntityDAO dao,
				Collection<ParallelDatasetLoader.DataRow> cdr, Collection<EntityPropertyDescriptor> fields,
				EntityDAO.JoinedColumnsMetadata jc) throws Exception {
			Collection<DynamicVO> result = new ParallelDatasetLoader.ParallelList(cdr.size(), jc);

			DynamicVO baseVO = (DynamicVO) dao.getDefaultValueObjectInstance();
			Iterator ite = cdr.iterator();
			while (ite.hasNext()) {
				ParallelDatasetLoader.DataRow dr = (ParallelDatasetLoader.DataRow) ite.next();
				DynamicVO vo = baseVO.buildClone();

				int i = 0;
				for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext();) {
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldIterator.next();
					vo.setProperty(epd.getField().getName(), dr.localColumns[(i++)]);
				}

				if (dr.joinedColumn != null) {
					vo.setAceptTransientProperties(true);
					vo.setProperty("__internal_joined_columns", dr.joinedColumn);
				}

				result.add(vo);
			}

			return result;
		}
	}

	/**
	 * touch restarts a page's expiry clock; bringToMemory loads stored data ahead of read.
	 */
	interface PageReader {
		Collection<DynamicVO> read();

		void touch();

		boolean isExpired();

		boolean hasNext();

		void setHasNext(boolean value);

		void bringToMemory();
	}

	/**
	 * Holds what cancelPreviousPageLoader needs to abort a load that is still running.
	 */
	private static class PageLoaderInfo {
		Thread productor;
		ParallelDatasetLoader.PageLoader pageLoader;
		JdbcWrapper jdbc;
	}

	/**
	 * One result row: localColumns follows the field descriptor order, and joinedColumn is null
	 * when the finder has no joined-column metadata.
	 */
	public static class DataRow implements Serializable {
		public Object[] localColumns;
		public Object[] joinedColumn;
	}
}
