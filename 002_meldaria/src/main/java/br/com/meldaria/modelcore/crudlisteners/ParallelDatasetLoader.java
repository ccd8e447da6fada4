/*
 * Loads the rows of a dynamic finder query one page at a time, using a background producer thread
 * per query that reads a JDBC result set and hands pages to the request thread, which calls
 * loadData repeatedly. The first call in a session (no PAGER_ID property) builds and translates
 * the executable SQL, starts the producer through Pager.execute, stores the pager id in the
 * session and returns an empty list. Each later call takes one page from that PageLoader and
 * clears PAGER_ID once the last page is reached. In in-memory mode the producer and consumer meet
 * at a one-slot array using wait/notify, so production stays at most one page ahead. Otherwise
 * pages queue up, and every page after the first is serialized to a file in the temp folder. Two
 * static daemon threads in Pager find idle loaders and free loaders whose ids are pushed onto a
 * garbage queue.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.ExecutableSQLCommand;
import br.com.meldaria.jape.dao.EntityDAO.JoinedColumnsMetadata;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

public class ParallelDatasetLoader
{
	/**
	 * Time limit in milliseconds, 300000 (five minutes) by default. It limits how long a loader
	 * may sit idle after its first page, and how long a produced in-memory page may wait to be
	 * consumed.
	 */
	public static final long PAGE_MAX_AGE = Long.parseLong(System.getProperty("skw.pagination.page.max.age", "" + (5 * 60 * 1000)));

	/**
	 * A loader that has produced no page expires this many milliseconds after creation; the
	 * default is 900000, fifteen minutes.
	 */
	public static final long FIRST_PAGE_MAX_WAIT = Long.parseLong(System.getProperty("skw.pagination.firstpage.max.wait", "" + (15 * 60 * 1000)));

	/**
	 * Row count of the first page when no custom size is given; later pages use PAGE_SIZE. With
	 * the defaults, 700 rows come out as pages of 150, 300 and 250.
	 */
	private static int FIRST_PAGE_SIZE = Integer.parseInt(System.getProperty("skw.pagination.firstpage.size", "150"));

	private static int PAGE_SIZE = Integer.parseInt(System.getProperty("skw.pagination.page.size", "300"));

	/**
	 * Chooses between the one-slot in-memory handoff (default true) and the queue with
	 * file-serialized pages.
	 */
	private static boolean ONLY_IN_MEMORY = Boolean.valueOf(System.getProperty("skw.pagination.inmemory", "true"));

	/**
	 * Raw parameter text from the last parse; the producer compares a fresh read against it to
	 * decide whether the map must be rebuilt.
	 */
	private static String paramListaLimiteLinhasDatasetPporTtela = "";
	private static Map<String, BigDecimal> listaLimiteLinhasDatasetPporTtela = getParamLimiteLinhasTelaMap();

	/**
	 * Parses entries separated by newlines or semicolons, each written as key=value. For example
	 * "A=500;B=1000" gives A→500 and B→1000. Values go through Double, so the intValue used later
	 * truncates any fraction. Any exception is printed, and the entries parsed before it are still
	 * returned.
	 */
	private static Map<String, BigDecimal> getParamLimiteLinhasTelaMap()
	{
		Map<String, BigDecimal> lista = new HashMap<String, BigDecimal>();
		try
		{
			paramListaLimiteLinhasDatasetPporTtela = MGECoreParameter.getParameterAsString("br.com.meldaria.limita.linhas.dataset.tela");
			if (paramListaLimiteLinhasDatasetPporTtela.isEmpty() == false)
			{
				// Windows line ends are normalized first, so no stray carriage return ends up in a
				// key when newlines become separators.
				String paramLista = StringUtils.replaceAll(paramListaLimiteLinhasDatasetPporTtela, "\r\n", "\n");
				paramLista = StringUtils.replaceAll(paramLista, "\n", ";");
				String paramListaSplit[] = paramLista.split(";");
				for (String param : paramListaSplit)
				{
					// The key is the text before the first "=" and the value is the piece after
					// it.
					String[] chaveValor = param.split("=");
					String chave = chaveValor[0];
					BigDecimal valor = BigDecimal.valueOf(Double.parseDouble(chaveValor[1]));
					lista.put(chave, valor);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return lista;
	}

	/**
	 * Passing -1 means no custom page size, so the FIRST_PAGE_SIZE/PAGE_SIZE defaults apply.
	 */
	public Collection loadData(FinderWrapper finder) throws Exception
	{
		return this.loadData(finder, -1);
	}

	/**
	 * The first call in a session returns an empty list and starts production. Later calls in the
	 * same JapeSession each return the next page, until the pager id is cleared and a following
	 * call starts over.
	 */
	public Collection loadData(FinderWrapper finder, int customPageSize) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = DataDictionaryUtils.getDao(finder.getEntity(), dwfFacade);

		// a primeira chamada à essa função gera o executableSQL
		if (JapeSession.getPropertyAsString("PAGER_ID") == null)
		{
			// The preparatory find asks for a single row and makes the finder build its executable
			// SQL command. That stored command is what the producer thread later runs to read
			// every row.
			finder.setMaxResults(1);
			finder.setBuildExecutableSql(true);
			dwfFacade.findByDynamicFinder(finder);

			// traduz as macros do sql gerado para o banco em uso
			if (finder.getExecutableSqlCommand() != null && StringUtils.isNotEmpty(finder.getExecutableSqlCommand().getSqlCommand()))
			{
				// Macros in the generated SQL are rewritten in place for the DAO's database type
				// through a StringBuffer, then written back into the command.
				StringBuffer executableSql = new StringBuffer(finder.getExecutableSqlCommand().getSqlCommand());
				MacroTranslator.translate(dao.getDatabaseType(), executableSql);
				finder.getExecutableSqlCommand().setSqlCommand(executableSql.toString());
			}
		}

		Collection<DynamicVO> result = this.paginacaoPorArquivos(dao, finder, customPageSize);

		return result;
	}

	/**
	 * True only during the call that started a new pager, because paginacaoPorArquivos resets the
	 * flag to FALSE at the start of every call. cancelPreviousPageLoader reads it.
	 */
	public static boolean isFirstPage()
	{
		return JapeSession.getPropertyAsBoolean("ParallelDatasetLoader.firstPage", Boolean.FALSE);
	}

	private Collection<DynamicVO> paginacaoPorArquivos(final EntityDAO dao, final FinderWrapper finder, int customPageSize) throws Exception
	{
		String tempDir = ServiceContext.getCurrent().getTempFolder().getCanonicalPath();
		String pagerId = JapeSession.getPropertyAsString("PAGER_ID");
		// The reset happens before the branch so a page-reading call never reports itself as the
		// first page.
		JapeSession.putProperty("ParallelDatasetLoader.firstPage", Boolean.FALSE);

		if (pagerId == null)
		{
			JapeSession.putProperty("ParallelDatasetLoader.firstPage", Boolean.TRUE);
			if (customPageSize == -1)
			{
				pagerId = ParallelDatasetLoader.Pager.execute(finder, tempDir, dao);
			}
			else
			{
				pagerId = ParallelDatasetLoader.Pager.execute(finder, tempDir, dao, customPageSize);
			}
			JapeSession.putProperty("PAGER_ID", pagerId);
			// The producer thread runs asynchronously, so no rows are returned here; the data
			// arrives on the next call.
			return Collections.EMPTY_LIST;
		}

		ParallelDatasetLoader.PageLoader pl = ParallelDatasetLoader.Pager.getPageLoader(pagerId);

		ParallelDatasetLoader.PageReader reader = pl.getPageReader();
		Collection<DynamicVO> result = reader.read();
		// Discarding right after reading frees storage: a serialized page's file was already
		// deleted by read, and a buffered page holds nothing to free.
		pl.discardPage(reader);
		// Clearing PAGER_ID makes the next call build a new pager, and queuing the id lets the
		// cleaner thread release the loader.
		if (reader.isLastPage() || pl.isCompleted())
		{
			JapeSession.putProperty("PAGER_ID", null);
			ParallelDatasetLoader.Pager.garbageQueue.add(pagerId);
		}
		else
		{
			JapeSession.putProperty("PAGER_ID", pagerId);
		}

		return result;
	}

	/**
	 * Fills the references of each detached VO through the DAO. The first failure is wrapped in an
	 * IllegalStateException, registered through SKError and thrown, so the remaining VOs are left
	 * unprocessed.
	 */
	private static void populateVOsWithReferences(Collection c, EntityDAO dao)
	{
		Iterator ite = c.iterator();
		while (ite.hasNext())
		{
			try
			{
				DynamicVO vo = (DynamicVO) ite.next();
				dao.populateDeattachedValueObject(vo, null, false, true, true, false);
			}
			catch (Exception e)
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00356", new IllegalStateException(e));

			}
		}
	}

	/**
	 * A page as handed to the consumer: read yields the page's VOs, isLastPage flags the final
	 * page, and free releases any backing storage.
	 */
	private interface PageReader
	{
		Collection<DynamicVO> read();

		boolean isLastPage();

		void free();
	}

	/**
	 * Page lists carry the joined-column metadata, while each VO that has joined values holds them
	 * in the transient property VO_PROPERTY_NAME.
	 */
	public interface IParallelResult
	{
		static final String VO_PROPERTY_NAME = "__internal_joined_columns";

		JoinedColumnsMetadata getJoinedColumnsMetadata();
	}

	/**
	 * Raw row as read from the result set and serializable for file pages. localColumns follow the
	 * order of the field descriptors; joinedColumn stays null when the query has no joined
	 * metadata.
	 */
	public static class DataRow implements Serializable
	{
		public Object[] localColumns;
		public Object[] joinedColumn;
	}

	public static class ParallelList<T> extends ArrayList<T> implements IParallelResult
	{

		private JoinedColumnsMetadata jc;

		private ParallelList(int size, JoinedColumnsMetadata jc)
		{
			super(size);
			this.jc = jc;
		}

		@Override
		public JoinedColumnsMetadata getJoinedColumnsMetadata()
		{
			return jc;
		}
	}

	/**
	 * Replaces each match of CLOB_LAZY_PATTERN with its first capture group and stores the
	 * rewritten SQL back on the command. The producer calls this before executing the command.
	 */
	private static void prepareClobFields(ExecutableSQLCommand command) {
        Matcher m = SQLProvider.CLOB_LAZY_PATTERN.matcher(command.getSqlCommand());
        StringBuffer newSql = new StringBuffer();
        
        while (m.find()) {
            m.appendReplacement(newSql, "$1");
        }
        m.appendTail(newSql);

        command.setSqlCommand(newSql.toString());
    }


	/**
	 * Per-query state shared by one producer thread and the consumer request thread. The atomics
	 * and synchronized structures carry the handoff, while the timestamps feed the expiry checks
	 * done by the monitor.
	 */
	private static class PageLoader
	{

		private BlockingQueue<PageReader> queue = new LinkedBlockingQueue<PageReader>();

		/**
		 * Single handoff slot whose array also serves as the monitor for wait/notify; null means
		 * the slot is empty.
		 */
		private PageReader[] inMemoryPageReader = new PageReader[1];

		/**
		 * Keyed by the identity hash of each reader. It is filled only in queue mode, so clean can
		 * free pages that were produced but never consumed.
		 */
		private Map<String, PageReader> allProduction = Collections.synchronizedMap(new HashMap<String, PageReader>());

		private String uID;

		private String destinationFolder;

		/**
		 * Stays -1 when no user is authenticated; it becomes part of the producer's global session
		 * id.
		 */
		private int userID = -1;

		private AtomicBoolean productionIsFinalized = new AtomicBoolean(false);

		private AtomicBoolean finalizedWithError = new AtomicBoolean(false);

		private AtomicReference<String> errorMessage = new AtomicReference<String>();

		private EntityDAO dao;

		private String dataSetId;

		private AtomicBoolean silentlyCanceled = new AtomicBoolean(false);

		/**
		 * Counts getPageReader calls and is used only in error messages.
		 */
		private int consumeCount;

		/**
		 * Incremented once per produced page and published to the session as PARALLEL_TOTAL_PAGES.
		 */
		private AtomicInteger productionCount = new AtomicInteger(0);

		/**
		 * Stays zero until the first page is produced, which is how isExpired tells the first-page
		 * wait apart from idle time.
		 */
		private AtomicLong lastProductionTime = new AtomicLong();

		private AtomicLong lastConsumptionTime = new AtomicLong();
		
		private long createTime = System.currentTimeMillis();

		public PageLoader(String uID, String destinationFolder, EntityDAO dao)
		{
			this.uID = uID;
			this.destinationFolder = destinationFolder;
			this.dao = dao;
		}

		/**
		 * In queue mode, finished pages may still be waiting after the producer stops, so
		 * completion also requires an empty queue.
		 */
		private boolean isCompleted()
		{
			if (ONLY_IN_MEMORY)
			{
				return productionIsFinalized.get();
			}
			else
			{
				return productionIsFinalized.get() && queue.isEmpty();
			}
		}

		private void discardPage(PageReader r)
		{
			if (!ONLY_IN_MEMORY)
			{
				// Uses the same identity-hash key scheme as processPage, so the entry registered
				// at production is the one removed.
				allProduction.remove(String.valueOf(System.identityHashCode(r)));
			}
			r.free();
		}

		/**
		 * Polls in one-second steps until a page shows up or production ends, for up to 240000 ms,
		 * or 600000 ms when the session allows the extra timeout. The session check on each step
		 * lets an interrupted request abort the wait.
		 */
		public PageReader getPageReader() throws Exception
		{
			try
			{
				long startTime = System.currentTimeMillis();
				PageReader pr = null;
				consumeCount++;
				long timeOut = 4 * 60 * 1000l;
				
				if(JapeSession.getPropertyAsBoolean("ParallelDatasetLoader.permitir.timeout.adicional", Boolean.FALSE)) {
					timeOut = 10 * 60 * 1000;
				}
				
				do
				{
					if (ONLY_IN_MEMORY)
					{
						// Waits at most one second for an empty slot, then takes whatever is there
						// and empties it. notifyAll wakes a producer blocked in processPage
						// waiting for the slot to clear.
						synchronized (inMemoryPageReader)
						{
							if (inMemoryPageReader[0] == null)
							{
								inMemoryPageReader.wait(1000);
							}
							pr = inMemoryPageReader[0];
							inMemoryPageReader[0] = null;
							inMemoryPageReader.notifyAll();
						}
					}
					else
					{
						pr = queue.poll(1000, TimeUnit.MILLISECONDS);
					}
					// valida a sessão; interrupted exception é jogada caso seja necessário.
					JapeSession.getCurrentSession();
					if (pr != null)
					{
						// A page taken after production has ended means the total page count is
						// final, so it is published.
						if (this.productionIsFinalized.get() == true)
						{
							JapeSession.putProperty("PARALLEL_TOTAL_PAGES", String.valueOf(this.productionCount.get()));
						}

						return pr;
					}
					else if (this.productionIsFinalized.get() == true)
					{
						if (this.finalizedWithError.get() == true)
						{
							// For a silent cancellation the interruption is repeated on this
							// session, and the following getCurrentSession call raises it in the
							// consumer's stack.
							if (this.silentlyCanceled.get() == true)
							{
								// repassa a interrupção (cancelamento) para a call stack atual.
								JapeSession.getCurrentSession().interrupt(2);
								JapeSession.getCurrentSession();
							}

							// The message names the consume count and entity, and falls back to a
							// pointer to the log when the producer left no message.
							String msg = "Erro ao carregar página de dados " + this.consumeCount + " para " + this.dao.getEntityName() + ".\n";
							String aMsg = this.errorMessage.get();
							if (aMsg == null)
							{
								msg += "Verifique o log para mais informações";
							}
							else
							{
								msg += aMsg;
							}

							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00358", new IllegalStateException(msg));
						}
						else
						{
							JapeSession.putProperty("PARALLEL_TOTAL_PAGES", String.valueOf(this.productionCount.get()));
							// Returned when production ended cleanly with nothing pending. Its
							// isLastPage is false, but isCompleted is already true, so the caller
							// still releases the pager.
							return new EmptyPageReader();
						}
					}
				}
				while ((System.currentTimeMillis() - startTime) < timeOut);

				// Marking production as finished makes the producer's row loop return at its next
				// row.
				this.finalizeProduction();

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00359",
						new IllegalStateException(String.format("Não foi possível obter página \"%s[%s]\", pois o processo demorou demais.", this.uID, (this.consumeCount))));
			}
			finally
			{
				// Set even when an exception is thrown, so expiry counts idle time from the latest
				// consumption attempt.
				this.lastConsumptionTime.set(System.currentTimeMillis());
			}
		}

		/**
		 * silentlyCanceled is true only when the producer's session was interrupted with type 2;
		 * getPageReader then passes that interruption on instead of reporting a plain error.
		 */
		public void finalizeProductionWithError(String message, JapeSession session)
		{
			this.productionIsFinalized.set(true);
			this.finalizedWithError.set(true);
			this.errorMessage.set(message);
			this.silentlyCanceled.set(session.isInterrupted() && session.getInterruptionType() == 2);
		}

		public void finalizeProduction()
		{
			this.productionIsFinalized.set(true);
		}

		/**
		 * Expires either with no page produced and FIRST_PAGE_MAX_WAIT exceeded since creation, or
		 * after PAGE_MAX_AGE of inactivity. For example, with production at t and consumption at t
		 * plus two minutes, the defaults expire the loader at t plus seven minutes.
		 */
		public boolean isExpired()
		{
			long now = System.currentTimeMillis();
			if (this.lastProductionTime.get() == 0 && (now - this.createTime > FIRST_PAGE_MAX_WAIT))
			{
				return true;
			}
			else if (this.lastProductionTime.get() > 0 && (now - Math.max(this.lastConsumptionTime.get(), this.lastProductionTime.get()) >= PAGE_MAX_AGE))
			{
				return true;
			}
			return false;
		}

		/**
		 * Each reader is freed separately and failures are only printed, so one failing file does
		 * not stop the others from being freed.
		 */
		private void clean()
		{
			for (PageReader reader : allProduction.values())
			{
				try
				{
					reader.free();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			allProduction.clear();
		}

		/**
		 * Runs on the producer thread; page numbers start at 1.
		 */
		public void processPage(Collection<DataRow> records, Collection<EntityPropertyDescriptor> fields, JoinedColumnsMetadata jc, boolean lastPage) throws Exception
		{
			int curPage = this.productionCount.addAndGet(1);
			PageReader page = null;

			if (ONLY_IN_MEMORY)
			{
				// VOs are built and their references filled on the producer thread, so the
				// consumer receives a page that is ready to use.
				Collection<DynamicVO> vos = buildVOListFromDataRow(this.dao, records, fields, jc);

				populateVOsWithReferences(vos, this.dao);

				page = new BufferedPageReader(vos, lastPage);

				synchronized (this.inMemoryPageReader)
				{
					// The producer waits below until its previous page is taken, so an occupied
					// slot here raises an internal error.
					if (this.inMemoryPageReader[0] != null)
					{
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00360", new IllegalStateException("Erro interno no paginador em memória: E001"));
					}
					this.inMemoryPageReader[0] = page;
					this.inMemoryPageReader.notifyAll();
				}

				// Blocks until the consumer empties the slot, checking every second and letting an
				// interrupted session abort. If the page goes unconsumed longer than PAGE_MAX_AGE
				// the wait fails. This keeps result-set reading paced to the consumer.
				synchronized (this.inMemoryPageReader)
				{
					if (this.inMemoryPageReader[0] != null)
					{
						long start = System.currentTimeMillis();
						do
						{
							if ((System.currentTimeMillis() - start) > PAGE_MAX_AGE)
							{
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00361",
										new IllegalStateException("A pagina de dados " + curPage + "foi gerada, mas demorou muito a ser consumida"));
							}
							this.inMemoryPageReader.wait(1000);
							// quebra a sessão se ela estiver interrompida.
							JapeSession.getCurrentSession();
						}
						while (this.inMemoryPageReader[0] != null);
					}
				}

			}
			else
			{
				// The first page is kept as ready VOs. Later pages are written to files named from
				// uID plus a suffix, for example "__pg3__" for page 3, inside the destination
				// folder.
				if (curPage == 1)
				{
					Collection<DynamicVO> vos = buildVOListFromDataRow(this.dao, records, fields, jc);

					populateVOsWithReferences(vos, this.dao);

					page = new BufferedPageReader(vos, lastPage);
				}
				else
				{
					page = new SerializedPageReader(records, String.format("%s__pg%s__", uID, Integer.valueOf(curPage)), this.destinationFolder, this.dao, fields, jc, lastPage);
				}
				// Registered so clean can free the page if it is never consumed.
				allProduction.put(String.valueOf(System.identityHashCode(page)), page);
				queue.add(page);
			}
			// In in-memory mode this is set only after the consumer has taken the page.
			this.lastProductionTime.set(System.currentTimeMillis());
		}

		public boolean isFinalized()
		{
			return this.productionIsFinalized.get();
		}

		public String getErrorMessage()
		{
			return this.errorMessage.get();
		}

		public boolean isFinalizedWithError()
		{
			return this.finalizedWithError.get();
		}

		/**
		 * Each row becomes a clone of the entity's default VO. localColumns are assigned by
		 * position in the iteration order of fields, so the same descriptor collection used to
		 * read the row must be passed here.
		 */
		public static Collection<DynamicVO> buildVOListFromDataRow(EntityDAO dao, Collection<DataRow> cdr, Collection<EntityPropertyDescriptor> fields, JoinedColumnsMetadata jc)
				throws Exception
		{
			Collection<DynamicVO> result = new ParallelList(cdr.size(), jc);

			// cada VO da página é um clone de um VO base da entidade.
			DynamicVO baseVO = (DynamicVO) dao.getDefaultValueObjectInstance();
			Iterator ite = cdr.iterator();
			while (ite.hasNext())
			{
				DataRow dr = (DataRow) ite.next();
				DynamicVO vo = baseVO.buildClone();
				int i = 0;
				Iterator ite2 = fields.iterator();
				while (ite2.hasNext())
				{
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite2.next();
					vo.setProperty(epd.getField().getName(), dr.localColumns[i++]);
				}

				if (dr.joinedColumn != null)
				{
					// The joined values are not entity fields, so transient properties must be
					// allowed before storing them.
					vo.setAceptTransientProperties(true);
					vo.setProperty(IParallelResult.VO_PROPERTY_NAME, dr.joinedColumn);
				}

				result.add(vo);
			}

			return result;
		}
	}

	/**
	 * Holds VOs built at production time, so read is cheap and free has nothing to release.
	 */
	private static class BufferedPageReader implements PageReader
	{
		private Collection<DynamicVO> page;
		private boolean lastPage;

		public BufferedPageReader(Collection<DynamicVO> page, boolean lastPage)
		{
			this.lastPage = lastPage;
			this.page = page;
		}

		public Collection<DynamicVO> read()
		{
			return this.page;
		}

		public void free()
		{
		}

		public boolean isLastPage()
		{
			return this.lastPage;
		}

	}

	private static class EmptyPageReader implements ParallelDatasetLoader.PageReader
	{
		public Collection<DynamicVO> read()
		{
			// A type-checked view of the shared empty list.
			return Collections.checkedList(Collections.EMPTY_LIST, DynamicVO.class);
		}

		public void free()
		{
		}

		public boolean isLastPage()
		{
			return false;
		}
	}

	/**
	 * Writes the raw rows to a file when constructed and rebuilds the VOs on read. Reading deletes
	 * the file, so each page can be read only once.
	 */
	private static class SerializedPageReader implements PageReader
	{
		private String id;
		private String folderPath;
		private EntityDAO dao;
		private Collection<EntityPropertyDescriptor> fields;
		private JoinedColumnsMetadata jc;
		private boolean lastPage;

		public SerializedPageReader(Collection<DataRow> page, String id, String folderPath, EntityDAO dao, Collection<EntityPropertyDescriptor> fields, JoinedColumnsMetadata jc, boolean lastPage)
				throws Exception
		{
			this.id = id;
			this.folderPath = folderPath;
			this.dao = dao;
			this.fields = fields;
			this.jc = jc;
			this.lastPage = lastPage;
			write(page);
		}

		/**
		 * The object stream is flushed before the file stream is closed in finally, so the written
		 * bytes reach the file.
		 */
		private void write(Collection<DataRow> records) throws Exception
		{
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(new File(folderPath, this.id));
				ObjectOutputStream objOut = new ObjectOutputStream(fos);
				objOut.writeObject(records);
				objOut.flush();
			}
			finally
			{
				if (fos != null)
				{
					fos.close();
				}
			}
		}

		/**
		 * After a read the file is already gone, so this only deletes pages that were never read.
		 */
		public void free()
		{
			try
			{
				File f = new File(folderPath, this.id);
				if (f.exists())
				{
					f.delete();
				}
			}
			catch (Exception e)
			{
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00362", new RuntimeException(e));
			}
		}

		public Collection<DynamicVO> read()
		{
			try
			{
				Collection<DataRow> data = bringToMemory();

				Collection<DynamicVO> result = PageLoader.buildVOListFromDataRow(this.dao, data, this.fields, this.jc);

				populateVOsWithReferences(result, this.dao);

				return result;
			}
			catch (Exception e)
			{
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00363", new RuntimeException(e));
			}
		}

		/**
		 * The finally block closes and deletes the file whether or not deserialization succeeded.
		 */
		private Collection<DataRow> bringToMemory()
		{
			try
			{
				File f = null;
				FileInputStream fis = null;
				try
				{
					f = new File(folderPath, this.id);
					fis = new FileInputStream(f);

					ObjectInputStream ois = new ObjectInputStream(fis);

					Collection<DataRow> data = (Collection<DataRow>) ois.readObject();
					return data;
				}
				finally
				{
					if (fis != null)
					{
						fis.close();
					}
					if (f != null)
					{
						f.delete();
					}
				}
			}
			catch (Exception e)
			{
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00364", new RuntimeException(e));
			}
		}

		public boolean isLastPage()
		{
			return lastPage;
		}
	}

	/**
	 * Static registry of running loaders, plus the threads that expire and free them.
	 */
	public static class Pager
	{
		private static Map<String, PageLoader> pageLoaderByUniqueId = Collections.synchronizedMap(new HashMap<String, PageLoader>());

		/**
		 * Indexed by dataset id so a new load for the same dataset can find and cancel the
		 * previous producer.
		 */
		private static Map<String, PageLoaderInfo> pageLoaderDataSetId = Collections.synchronizedMap(new HashMap<String, PageLoaderInfo>());

		private static Thread monitor;

		private static BlockingQueue<String> garbageQueue = new LinkedBlockingQueue<String>();

		/**
		 * Runs on first use of Pager and starts two daemon threads: one detects expiry, the other
		 * releases loaders.
		 */
		static
		{
			monitor = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						while (!Thread.currentThread().isInterrupted())
						{
							// The values are copied into a snapshot so the scan does not iterate
							// the synchronized map while other threads change it. An expired
							// loader may be queued again on later scans, and free ignores ids
							// already removed.
							Collection<PageLoader> allPageLoaders = new ArrayList<PageLoader>();
							allPageLoaders.addAll(ParallelDatasetLoader.Pager.pageLoaderByUniqueId.values());
							for (ParallelDatasetLoader.PageLoader pgLoader : allPageLoaders)
							{
								if (pgLoader.isExpired())
								{
									garbageQueue.add(pgLoader.uID);
								}
							}

							Thread.sleep(60 * 1000);
						}
					}
					catch (Exception e)
					{
						System.out.println("PagerMonitor interrompido.");
						e.printStackTrace();
					}
				}
			}, "SW PaginatedDataset Monitor");

			monitor.setDaemon(true);

			monitor.start();

			Thread cleaner = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						while (!Thread.currentThread().isInterrupted())
						{
							// take blocks until an id arrives, so the cleaner is idle between
							// releases.
							String loaderId = garbageQueue.take();
							if (loaderId != null)
							{
								ParallelDatasetLoader.Pager.free(loaderId);
							}
						}
					}
					catch (Exception e)
					{
						System.out.println("PagerCleaner interrompido.");
						e.printStackTrace();
					}

				}
			}, "SW PaginatedDataset cleaner");

			cleaner.setDaemon(true);
			cleaner.start();
		}

		/**
		 * Removes the loader from both maps and frees its unread pages. An unknown id does
		 * nothing, and exceptions are discarded.
		 */
		public static void free(String loaderID) throws Exception
		{
			try
			{
				PageLoader pageLoader = pageLoaderByUniqueId.remove(loaderID);
				if (pageLoader != null)
				{
					pageLoaderDataSetId.remove(pageLoader.dataSetId);
					pageLoader.clean();
				}
			}
			catch (Exception e)
			{}
		}

		public static PageLoader getPageLoader(String loaderID) throws Exception
		{
			return pageLoaderByUniqueId.get(loaderID);
		}

		public static String execute(final FinderWrapper finder, final String destFolder, final EntityDAO dao) throws Exception
		{
			return execute(finder, destFolder, dao, -1);
		}

		/**
		 * Cancels any earlier loader for the same dataset, registers the new loader, starts its
		 * producer thread and returns the new id immediately, without waiting for rows.
		 */
		public static String execute(final FinderWrapper finder, final String destFolder, final EntityDAO dao, final int customPageSize) throws Exception
		{
			final String dataSetId = JapeSession.getPropertyAsString("ParallelDatasetLoader.datasetid");

			cancelPreviousPageLoader(dataSetId);

			final String uniqueId = UIDGenerator.getNextID();
			final PageLoader pageLoader = new PageLoader(uniqueId, destFolder, dao);

			if (AuthenticationInfo.getCurrentOrNull() != null)
			{
				// A null user id becomes zero through getValueOrZero.
				pageLoader.userID = BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUserID()).intValue();
			}

			pageLoader.dataSetId = dataSetId;

			pageLoaderByUniqueId.put(uniqueId, pageLoader);

			PageLoaderInfo pageLoaderInfo = new PageLoaderInfo();
			pageLoaderInfo.pageLoader = pageLoader;
			pageLoaderDataSetId.put(dataSetId, pageLoaderInfo);

			// Captured on the caller's thread because the producer thread must make them current
			// before opening its session.
			final AuthenticationInfo auInfo = AuthenticationInfo.getCurrent();
			final ServiceContext srvCtx = ServiceContext.getCurrent(); 

			Thread productor = new Thread(new Runnable()
			{
				public void run()
				{
					JapeSession.SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					try
					{
						SnkFlightRecorder.getSingleton().registryThread(UIDGenerator.getNextID());
						
						// Stays -1 unless a per-screen row limit applies.
						int maxLocalRows = -1;

						// limite de linhas por tela, quando não há tamanho de página
						// customizado e existe um request disponível.
						if (customPageSize == -1 && srvCtx != null)
						{
							try
							{
								String lista = MGECoreParameter.getParameterAsString("br.com.meldaria.limita.linhas.dataset.tela");
								// The map is rebuilt only when the parameter text differs from the
								// text last parsed.
								if( lista.equals( paramListaLimiteLinhasDatasetPporTtela ) == false ) {
									listaLimiteLinhasDatasetPporTtela = getParamLimiteLinhasTelaMap();
								}
							}
							catch (Exception e)
							{
									e.printStackTrace();
							}
							
							if (StringUtils.isNotEmpty(listaLimiteLinhasDatasetPporTtela) )
							{
								
								// The request's resourceID selects the limit; for example, an
								// entry for that resource with value 500 caps the JDBC connection
								// at 500 rows.
								String resourceID = srvCtx.getHttpRequest().getParameter("resourceID");
								if (listaLimiteLinhasDatasetPporTtela .containsKey(resourceID))
								{
									maxLocalRows = listaLimiteLinhasDatasetPporTtela.get(resourceID).intValue();
								}
							}
						}

						auInfo.makeCurrent();
						if( srvCtx != null )
						{
							srvCtx.makeCurrent();
						}
						// The global session id combines the dataset id and the user id.
						hnd = JapeSession.openWithGlobalID("parallelDataLoader@" + pageLoader.dataSetId + ":" + pageLoader.userID);

						EntityFacadeFactory.getDWFFacade();
						jdbc = dao.buildJdbcWrapper(true);
						jdbc.setMaxRows(maxLocalRows);
						jdbc.openSession();
						
						// Stored so cancelPreviousPageLoader can close this connection from
						// another thread.
						pageLoaderInfo.jdbc = jdbc;

						ArrayList<DataRow> records = new ArrayList<DataRow>();

						int size = (customPageSize == -1 ? FIRST_PAGE_SIZE : customPageSize);

						Collection<EntityPropertyDescriptor> fields = dao.getFieldDescriptorsForDatabaseLoad();
						EntityDAO.ExecutableSQLCommand command = finder.getExecutableSqlCommand();
						 // ajusta os campos Clob no sql antes da execução
                        ParallelDatasetLoader.prepareClobFields(command);
						if (command instanceof EntityDAO.PlainExecutableSQLCommand)
						{
							((EntityDAO.PlainExecutableSQLCommand) command).setFetchSize(customPageSize==-1?Math.max(FIRST_PAGE_SIZE, PAGE_SIZE):customPageSize);
						}
						ResultSet rs = command.exec(jdbc);

						EntityDAO.JoinedColumnsMetadata jc = finder.getJoinedColumnsMetadata();
						// Each row first checks the session, where an interruption throws, and
						// then checks for finalization by cancel or timeout. Returning early still
						// runs the cleanup in finally.
						while (rs.next())
						{
							JapeSession.getCurrentSession();
							if (pageLoader.isFinalized())
							{	
								return;
							}

							records.add(buildDataRow(rs, fields, jc, dao));

							// In in-memory mode processPage blocks until the consumer takes the
							// page. After the first page, size switches to PAGE_SIZE.
							if (records.size() == size)
							{
								JapeSession.getCurrentSession();
								pageLoader.processPage(records, fields, jc, false);
								records = new ArrayList<DataRow>();
								size = (customPageSize == -1 ? PAGE_SIZE : customPageSize);
							}
						}

						// A partial page is flagged as last; for example, 700 rows give 150, 300
						// and 250 with the third flagged. With zero rows an empty last page is
						// produced, since 0 is below the first size.
						if (records.size() < size)
						{
							JapeSession.getCurrentSession();
							pageLoader.processPage(records, fields, jc, true);
						}

						pageLoader.finalizeProduction();
					}
					catch (Exception e)
					{
						// Recording the message and interruption state lets the waiting consumer
						// throw a meaningful error.
						pageLoader.finalizeProductionWithError(e.getMessage(), JapeSession.getCurrentSession());
						throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00357",
								new RuntimeException(e));
					}
					finally
					{
						SnkFlightRecorder.getSingleton().unregistryThread();
						JdbcWrapper.closeSession(jdbc);
						JapeSession.close(hnd);
						// Clearing the slot and notifying wakes a consumer waiting in
						// getPageReader, which then sees the finalized state.
						if (ONLY_IN_MEMORY)
						{
							synchronized (pageLoader.inMemoryPageReader)
							{
								pageLoader.inMemoryPageReader[0] = null;
								pageLoader.inMemoryPageReader.notifyAll();
							}
						}
					}
				}
			}, dao.getEntity().getName() + ":DataPager_" + uniqueId);

			// Kept so a later load of the same dataset can interrupt this thread.
			pageLoaderInfo.productor = productor;

			productor.setDaemon(true);
			productor.start();

			return uniqueId;
		}
		
		/**
		 * Acts only when SessionManager does not report identified sessions as cancelable and the
		 * current call is starting a first page. It then stops the old producer, kills its running
		 * JDBC commands, interrupts it and closes its connection. Failures are only printed.
		 */
		public static void cancelPreviousPageLoader(String dataSetId) {
			if (SessionManager.isIdentifiedSessionsCancelable() == false && ParallelDatasetLoader.isFirstPage() == true) {
				PageLoaderInfo plInfo = pageLoaderDataSetId.get(dataSetId);
				if (plInfo != null) {
					try {
						System.out.println("cancelando loader anterior");
						plInfo.pageLoader.finalizeProduction();
						JDBCResourcesMonitor.killRunningCommands(plInfo.productor);
						plInfo.productor.interrupt();
						JdbcWrapper.closeSession(plInfo.jdbc);
					} catch (Exception e) {
						System.out.println("erro cancelando carga anterior");
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Reads the current result-set row into a DataRow: local columns in field-descriptor
		 * order, plus joined columns only when metadata exists.
		 */
		private static DataRow buildDataRow(ResultSet rset, Collection<EntityPropertyDescriptor> fields, JoinedColumnsMetadata jc, EntityDAO dao) throws Exception
		{
			DataRow dr = new DataRow();

			dr.localColumns = dao.getDataframeFromExternalResultSet(rset, fields);

			if (jc != null)
			{
				dr.joinedColumn = dao.getJoinedFieldsFromExternalResultSet(rset, jc);
			}

			return dr;
		}
	}

	/**
	 * Links a dataset id to its producer thread, loader and connection for cancellation. jdbc is
	 * assigned by the producer only after the connection opens.
	 */
	private static class PageLoaderInfo
	{
		Thread productor;
		PageLoader pageLoader;
		JdbcWrapper jdbc;
	}
}
