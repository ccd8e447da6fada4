/*
 * Serves an entity query one page per call by running its SQL on a background producer thread and
 * handing the pages to later calls through the session property PAGER_ID. The first call of a
 * pagination starts a PageLoader and its producer through Pager.execute and returns an empty list.
 * Each later call blocks in getPageReader for the next page, reads it, frees it, and clears
 * PAGER_ID once the data is exhausted. In the default in-memory mode, producer and consumer pass
 * one page at a time through a one-slot array guarded by its monitor; otherwise page 1 stays in
 * memory and later pages are serialized to temp files behind a queue. Two daemon threads, started
 * when Pager is first loaded, queue idle loaders every minute and free them from the static
 * registries.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

public class ParallelDatasetLoader {

    /**
     * A loader that has produced a page expires once this many milliseconds pass with no
     * production or consumption; the in-memory producer also waits at most this long for a page to
     * be taken. A non-numeric property value makes class initialization fail with
     * NumberFormatException.
     */
    public static final long PAGE_MAX_AGE = Long.parseLong(System.getProperty("skw.pagination.page.max.age","300000")); //5 minutos
    /**
     * Applies only before the first page exists: a loader that has produced nothing this many
     * milliseconds after its creation counts as expired.
     */
    public static final long FIRST_PAGE_MAX_WAIT = Long.parseLong(System.getProperty("skw.pagination.firstpage.max.wait","900000")); //15 minutos
    /**
     * Row count of page 1, smaller than later pages so the first page is ready sooner.
     */
    private static int FIRST_PAGE_SIZE = Integer.parseInt(System.getProperty("skw.pagination.firstpage.size","150"));
    /**
     * Row count of every page after the first; with the defaults, 450 rows give pages of 150 and
     * 300 plus an empty last page.
     */
    private static int PAGE_SIZE = Integer.parseInt(System.getProperty("skw.pagination.page.size","300"));
    /**
     * Boolean.valueOf treats any value other than a case-insensitive "true" as false, which
     * switches to queue-and-file mode.
     */
    private static boolean ONLY_IN_MEMORY = Boolean.valueOf(System.getProperty("skw.pagination.inmemory","true"));

    /**
     * With no PAGER_ID in the session, this is the first call of a pagination, so the finder is
     * run unbounded with executable SQL building on before the producer takes the command from
     * finder.getExecutableSqlCommand(). Later calls go straight to reading the next page.
     */
    public Collection loadData(FinderWrapper finder) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = DataDictionaryUtils.getDao(finder.getEntity(), dwfFacade);

        if(JapeSession.getPropertyAsString("PAGER_ID") == null){
            finder.setMaxResults(-1);
            finder.setBuildExecutableSql(true);
            dwfFacade.findByDynamicFinder(finder);
        }

        Collection<DynamicVO> result = paginacaoPorArquivos(dao,finder);

        return result;
    }

    /**
     * TRUE only during the call that starts a new loader and FALSE on every later page call, so
     * cancelPreviousPageLoader acts only while a pagination is starting.
     */
    public static boolean isFirstPage(){
        return JapeSession.getPropertyAsBoolean("ParallelDatasetLoader.firstPage",Boolean.FALSE);
    }


    /**
     * Returns an empty list on the first call and one page per call after that. Between calls the
     * loader id travels in PAGER_ID, which is set back to null once the data is exhausted so that
     * the next call starts a new load.
     */
    private Collection<DynamicVO> paginacaoPorArquivos(EntityDAO dao,FinderWrapper finder) throws Exception {
        String tempDir = ServiceContext.getCurrent().getTempFolder().getCanonicalPath();
        String pagerId = JapeSession.getPropertyAsString("PAGER_ID");
        // Reset first so that only the branch below, which starts a loader, leaves the flag TRUE.
        JapeSession.putProperty("ParallelDatasetLoader.firstPage",Boolean.FALSE);

        if(pagerId == null) {
            // Must be TRUE before Pager.execute runs, because cancelPreviousPageLoader inside it
            // checks isFirstPage().
            JapeSession.putProperty("ParallelDatasetLoader.firstPage",Boolean.TRUE);
            pagerId = Pager.execute(finder, tempDir, dao);
            JapeSession.putProperty("PAGER_ID", pagerId);
            return Collections.EMPTY_LIST;
        }

        // Blocks up to four minutes for the next page, and throws if production failed or the wait
        // timed out.
        PageLoader pl = Pager.getPageLoader(pagerId);
        PageReader reader = pl.getPageReader();

        Collection<DynamicVO> result = reader.read();

        //aqui liberamos a página que acabou de ser lida
        pl.discardPage(reader);

        // EmptyPageReader reports isLastPage false, so the end of the data after it is detected
        // through isCompleted.
        if(reader.isLastPage() || pl.isCompleted()) { //isCompleted significa que os dados foram coletados, mas ainda não foram consumidos, entretando, não existem mais paginas para serem coletadas
            JapeSession.putProperty("PAGER_ID", null);
            // Queued for the cleaner thread, which removes the loader from both registries and
            // deletes any page files left.
            Pager.garbageQueue.add(pagerId);
        } else
            JapeSession.putProperty("PAGER_ID", pagerId);

        return result;
    }

    /**
     * Fills each detached VO's references through the DAO. The first failure stops the loop and
     * surfaces as a registered IllegalStateException with code CORE_E00356.
     */
    private static void populateVOsWithReferences(Collection c, EntityDAO dao) {
        Iterator ite = c.iterator();
        while(ite.hasNext()){
            try {
                DynamicVO vo = (DynamicVO) ite.next();
                dao.populateDeattachedValueObject(vo, null, false, true, true, false);
            } catch (Exception e) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00356", new IllegalStateException(e));
            }
        }

    }

    /**
     * Replaces every match of CLOB_LAZY_PATTERN with its first capture group, using
     * appendReplacement and appendTail so the unmatched SQL text is kept.
     */
    private static void prepareClobFields(EntityDAO.ExecutableSQLCommand command){
        Matcher m = SQLProvider.CLOB_LAZY_PATTERN.matcher(command.getSqlCommand());
        StringBuffer newSql = new StringBuffer();
        while(m.find())
            m.appendReplacement(newSql,"$1");
        m.appendTail(newSql);
        command.setSqlCommand(newSql.toString());
    }

    /**
     * Static registry of running loaders, keyed both by generated unique id and by dataset id,
     * plus the background threads that expire and free them.
     */
    public static class Pager {

        private static Map<String, PageLoader> pageLoaderByUniqueId = Collections.synchronizedMap(new HashMap<String, PageLoader>());
        /**
         * Holds the latest loader per dataset id so that a new load of the same dataset can find
         * and cancel the previous one; put overwrites the older entry.
         */
        private static Map<String, PageLoaderInfo> pageLoaderDataSetId = Collections.synchronizedMap(new HashMap<String,PageLoaderInfo>());
        private static Thread monitor;
        /**
         * Ids queued here are freed by the cleaner thread. The monitor can queue the same id on
         * several passes, and free ignores ids that were already removed.
         */
        private static BlockingQueue<String> garbageQueue = new LinkedBlockingQueue();

        static {
            // Monitor: every 60 seconds it snapshots the loaders (the copy is taken under the
            // synchronized map's lock) and queues each expired one.
            monitor = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            Collection<PageLoader> allPageLoaders = new ArrayList();
                            allPageLoaders.addAll(pageLoaderByUniqueId.values());
                            for (PageLoader pgLoader : allPageLoaders) {
                                if (pgLoader.isExpired()) {
                                    garbageQueue.add(pgLoader.uID);

                                }
                            }

                            // An interrupt during the sleep throws InterruptedException, which
                            // leaves the loop through the catch and ends the monitor.
                            Thread.sleep(60000);
                        }
                    } catch (Exception e) {
                        System.out.println("PagerMonitor interrompido.");
                        e.printStackTrace();
                    }
                }
            }, "SW PaginatedDataset Monitor");
            monitor.setDaemon(true);
            monitor.start();

            // Cleaner: take() blocks until an id is queued, so frees run on this thread rather
            // than on request threads.
            Thread cleaner = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            String loaderId = garbageQueue.take();
                            if (loaderId != null)
                                Pager.free(loaderId);
                        }
                    } catch (Exception e) {
                        System.out.println("PagerCleaner interrompido.");
                        e.printStackTrace();
                    }
                }
            }, "SW PaginatedDataset cleaner");
            cleaner.setDaemon(true);
            cleaner.start();

        }

        /**
         * Removes the loader from both maps and deletes its stored pages. Unknown ids do nothing,
         * and any exception is swallowed.
         */
        public static void free(String loaderID) throws Exception {
            try {
                PageLoader pageLoader = pageLoaderByUniqueId.remove(loaderID);
                if (pageLoader != null) {
                    pageLoaderDataSetId.remove(pageLoader.dataSetId);
                    pageLoader.clean();
                }
            } catch (Exception e) {
                //do nothing for now
            }
        }

        public static PageLoader getPageLoader(String loaderID) throws Exception {
            return pageLoaderByUniqueId.get(loaderID);
        }


        /**
         * Registers a new loader under a fresh id and under the dataset id, then starts a daemon
         * producer thread that runs the finder's SQL and feeds pages. Returns the id at once,
         * without waiting for any row.
         */
        public static String execute(final FinderWrapper finder, String destFolder, EntityDAO dao) throws Exception {

            String dataSetId = JapeSession.getPropertyAsString("ParallelDatasetLoader.datasetid");
            // Runs before the new loader is registered under the same dataset id, while the map
            // still points at the previous load.
            cancelPreviousPageLoader(dataSetId);

            final String uniqueId = UIDGenerator.getNextID();

            final PageLoader pageLoader = new PageLoader(uniqueId, destFolder, dao);
            // userID stays -1 when there is no current authentication and becomes 0 when the user
            // id is null. It is part of the producer's global session id.
            if(AuthenticationInfo.getCurrentOrNull() != null)
                pageLoader.userID = BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUserID()).intValue();
            pageLoader.dataSetId = dataSetId;

            pageLoaderByUniqueId.put(uniqueId, pageLoader);

            final PageLoaderInfo pageLoaderInfo = new PageLoaderInfo();
            pageLoaderInfo.pageLoader = pageLoader;
            pageLoaderDataSetId.put(dataSetId,pageLoaderInfo);


            //capturando informações atuais
            final AuthenticationInfo auInfo = AuthenticationInfo.getCurrent();
            final ServiceContext srvCtx = ServiceContext.getCurrent();


            Thread productor = new Thread(new Runnable() {

                @Override
                public void run() {

                    JapeSession.SessionHandle hnd = null;
                    JdbcWrapper jdbc = null;

                    try {

                        SnkFlightRecorder.getSingleton().registryThread(UIDGenerator.getNextID());

                        auInfo.makeCurrent();
                        if(srvCtx != null)
                            srvCtx.makeCurrent();
                        // The global id joins dataset id and user id; for example, dataset "ds1"
                        // and user 7 give "parallelDataLoader@ds1:7".
                        hnd = JapeSession.openWithGlobalID("parallelDataLoader@" + pageLoader.dataSetId + ":" + pageLoader.userID);

                        EntityFacadeFactory.getDWFFacade();

                        jdbc = dao.buildJdbcWrapper(true);
                        jdbc.setMaxRows(-1);
                        jdbc.openSession();

                        //registrar o jdbc no PageLoaderInfo permite matar a leitura caso outra carga do mesmo dataset seja iniciada
                        pageLoaderInfo.jdbc = jdbc;

                        ArrayList<DataRow> records = new ArrayList();
                        // The first batch is cut at FIRST_PAGE_SIZE rows; after it, every batch is
                        // cut at PAGE_SIZE.
                        int size = FIRST_PAGE_SIZE;

                        Collection<EntityPropertyDescriptor> fields =  dao.getFieldDescriptorsForDatabaseLoad();

                        EntityDAO.ExecutableSQLCommand command = finder.getExecutableSqlCommand();
                        prepareClobFields(command); //lendo a clausula CLOB_LAZY_PATTERN e tirando essa parte

                        if(command instanceof EntityDAO.PlainExecutableSQLCommand)
                            ((EntityDAO.PlainExecutableSQLCommand)command).setFetchSize(Math.max(FIRST_PAGE_SIZE,PAGE_SIZE));

                        ResultSet rs = command.exec(jdbc);

                        EntityDAO.JoinedColumnsMetadata jc = finder.getJoinedColumnsMetadata();

                        // Before each row, the loop checks whether the loader was finalized by
                        // cancelPreviousPageLoader or by a consumer timeout. If so, it returns
                        // without sending more pages, and the finally block still releases JDBC
                        // and the session.
                        while(rs.next()){

                            JapeSession.getCurrentSession();

                            //abortar iteração se loader foi finalizado
                            if(pageLoader.isFinalized())
                                return;

                            records.add(buildDataRow(rs,fields,jc,dao));
                            if(records.size() == size){

                                JapeSession.getCurrentSession();

                                // In in-memory mode this blocks until the consumer takes the page,
                                // so reading the result set pauses with it.
                                pageLoader.processPage(records, fields, jc, false);
                                records = new ArrayList();
                                size = PAGE_SIZE;

                            }
                        }

                        // Always true here, because a full batch is reset as soon as it is sent;
                        // the remainder, possibly empty, goes out flagged as the last page. For
                        // example, 200 rows give 150 then 50, and exactly 150 rows give 150 then
                        // an empty last page.
                        if(records.size() < size){
                            JapeSession.getCurrentSession();
                            pageLoader.processPage(records, fields, jc, true);
                        }

                        // Set only after the last page has been handed over, so consumers that
                        // later find no page get an EmptyPageReader.
                        pageLoader.finalizeProduction();


                    } catch (Exception e) {
                        // Records the message and whether the session was interrupted with type 2,
                        // so the consumer's getPageReader throws instead of waiting.
                        pageLoader.finalizeProductionWithError(e.getMessage(),JapeSession.getCurrentSession());
                        throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00357", new RuntimeException(e));

                    } finally {
                        SnkFlightRecorder.getSingleton().unregistryThread();
                        JdbcWrapper.closeSession(jdbc);
                        JapeSession.close(hnd);

                        // Emptying the slot and notifying wakes a consumer waiting in
                        // getPageReader, so it rechecks the finalized flags instead of sleeping
                        // out its wait.
                        if(ONLY_IN_MEMORY)
                            synchronized (pageLoader.inMemoryPageReader){
                                pageLoader.inMemoryPageReader[0] = null;
                                pageLoader.inMemoryPageReader.notifyAll();
                        }
                    }

                }
            },dao.getEntity().getName()+":DataPager_"+uniqueId);

            // Kept so that cancelPreviousPageLoader can kill its JDBC commands and interrupt it.
            pageLoaderInfo.productor = productor;

            productor.setDaemon(true);
            productor.start();


            return uniqueId;
        }

        /**
         * Acts only when identified sessions cannot be canceled and a pagination is starting. It
         * stops the dataset's previous load by finalizing its loader, killing its running JDBC
         * commands, interrupting its thread and closing its JDBC session; failures are only
         * logged.
         */
        public static void cancelPreviousPageLoader(String dataSetId){
            //na primeira página, se as sessões identificadas não forem canceláveis, cancela a carga anterior do mesmo dataset

            if(!SessionManager.isIdentifiedSessionsCancelable() && isFirstPage()){
                PageLoaderInfo plInfo = pageLoaderDataSetId.get(dataSetId);
                if(plInfo !=null){
                    try {
                        System.out.println("cancelando loader anterior");
                        plInfo.pageLoader.finalizeProduction();
                        JDBCResourcesMonitor.killRunningCommands(plInfo.productor);
                        plInfo.productor.interrupt();
                        JdbcWrapper.closeSession(plInfo.jdbc);
                    }catch (Exception e){
                        System.out.println("erro cancelando carga anterior");
                        e.printStackTrace();
                    }
                }

            }


        }

        /**
         * Copies one row into a DataRow: local columns in the order of fields, and joined columns
         * only when join metadata exists.
         */
        private static DataRow buildDataRow(ResultSet rset, Collection<EntityPropertyDescriptor> fields, EntityDAO.JoinedColumnsMetadata jc, EntityDAO dao) throws Exception {

            DataRow dr = new DataRow();

            dr.localColumns = dao.getDataframeFromExternalResultSet(rset,fields);
            if(jc!=null)
                dr.joinedColumn = dao.getJoinedFieldsFromExternalResultSet(rset,jc);

            return dr;

        }


    }

    /**
     * Holds the pages of one load and the state shared by its producer thread and the consuming
     * request calls; the flags are atomics because both sides read and write them.
     */
    private static class PageLoader {

        /**
         * Unbounded queue used only when ONLY_IN_MEMORY is false, so the producer never blocks on
         * it.
         */
        private BlockingQueue<PageReader> queue = new LinkedBlockingQueue<PageReader>();
        /**
         * One-slot handoff for in-memory mode. The array is also the monitor both sides wait and
         * notify on, and null means the slot is free.
         */
        private PageReader[] inMemoryPageReader = new PageReader[1]; //inicialmente sem valor
        /**
         * Pages keyed by their identity hash as text. Used only in file mode, so that clean can
         * delete files that were never consumed.
         */
        private Map<String,PageReader> allProduction = Collections.synchronizedMap(new HashMap());
        private String uID;
        private String destinationFolder;
        private int userID = -1; //código do usuário que está solicitando o loader
        private AtomicBoolean productionIsFinalized = new AtomicBoolean(false);
        private AtomicBoolean finalizedWithError = new AtomicBoolean(false);
        private AtomicReference<String> errorMessage = new AtomicReference<>();
        private EntityDAO dao;
        private String dataSetId;
        /**
         * True when the producer failed while its session was interrupted with type 2; the
         * consumer then interrupts its own session the same way before throwing.
         */
        private AtomicBoolean silentlyCanceled = new AtomicBoolean(false);

        /**
         * Incremented on each getPageReader call and shown as the page number in error messages.
         */
        private int consumeCount;
        /**
         * Pages produced so far; its value once production ends is published as
         * PARALLEL_TOTAL_PAGES.
         */
        private AtomicInteger productionCount = new AtomicInteger(0);
        private AtomicLong lastProductionTime = new AtomicLong(); //hora em que a última página foi produzida
        private AtomicLong lastConsumptionTime = new AtomicLong(); //hora em que a última página foi consumida

        /**
         * Used only by the first-page expiry check.
         */
        private long createTime = System.currentTimeMillis();

        public PageLoader(String uID, String destinationFolder, EntityDAO dao) {
            this.uID = uID;
            this.destinationFolder = destinationFolder;
            this.dao = dao;
        }

        /**
         * In in-memory mode the producer waits for each page to be taken before finishing, so
         * finalized means nothing is left. In file mode, pages may still wait in the queue.
         */
        private boolean isCompleted() {
            if(ONLY_IN_MEMORY)
                return productionIsFinalized.get();

            return productionIsFinalized.get() && queue.isEmpty();
        }

        /**
         * In in-memory mode pages never enter allProduction, so only file mode removes the entry;
         * free then deletes the page file if there is one.
         */
        private void discardPage(PageReader r){
            if(!ONLY_IN_MEMORY) //se estiver em memoria não à como recuperar a referencia, e não é necessário para apagar
                allProduction.remove(String.valueOf(System.identityHashCode(r)));

            //apagar referencia a página, libera memória
            r.free();
        }

        /**
         * Polls about once a second for up to 240000 ms and returns the first page found. With no
         * page and finished production, it either throws the recorded error or returns an
         * EmptyPageReader. On timeout it finalizes production, which stops the producer at its
         * next row, and throws.
         */
        public PageReader getPageReader() throws Exception {
            try {
                long startTime = System.currentTimeMillis();
                PageReader pr = null;
                consumeCount++;

                do {
                    if (ONLY_IN_MEMORY)
                        synchronized (inMemoryPageReader) {
                            // Waits at most one second; a notify from processPage or from the
                            // producer's finally ends the wait early.
                            if (inMemoryPageReader[0] == null)
                                inMemoryPageReader.wait(1000);
                            pr = inMemoryPageReader[0];
                            // Emptying the slot and notifying releases the producer blocked in
                            // processPage until this page is taken.
                            inMemoryPageReader[0] = null;
                            inMemoryPageReader.notifyAll();
                        }
                    else
                        pr = queue.poll(1000, TimeUnit.MILLISECONDS);

                    JapeSession.getCurrentSession();

                    if (pr != null) {
                        // The total page count is known only once production has ended.
                        if(productionIsFinalized.get())
                            JapeSession.putProperty("PARALLEL_TOTAL_PAGES",String.valueOf(productionCount.get()));

                        return pr;
                    }


                    // Reached only when no page arrived in this round, so a finished producer has
                    // nothing more to hand over.
                    if (productionIsFinalized.get()) {

                        if (finalizedWithError.get()) {
                            if(silentlyCanceled.get()){
                                // Repeats the producer's type-2 interruption on this request's
                                // session.
                                JapeSession.getCurrentSession().interrupt(2);
                                JapeSession.getCurrentSession();
                            }

                            // The message names the page number from consumeCount and the entity.
                            String msg = "Erro ao carregar p\u00e1gina de dados "+consumeCount+" para "+ dao.getEntityName()+".\n";
                            String aMsg = errorMessage.get();
                            if(aMsg==null)
                                msg += "Verifique o log para mais informa\u00e7\u00f5es";
                            else
                                msg+=aMsg;

                            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00358", new IllegalStateException(msg));
                        }

                        JapeSession.putProperty("PARALLEL_TOTAL_PAGES",String.valueOf(productionCount.get()));
                        // Its isLastPage is false; the caller ends the pagination through
                        // isCompleted instead.
                        return new EmptyPageReader();
                    }


                } while (true && System.currentTimeMillis() - startTime < 240000); //4 minutos

                // Finalizing makes the producer stop at its next row check.
                finalizeProduction();
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00359", new IllegalStateException(String.format("N\u00e3o foi poss\u00edvel obter p\u00e1gina \"%s[%s]\", pois o processo demorou demais.", uID, consumeCount)));

            }finally {
                // Updated on every exit, throws included, so isExpired measures idle time from the
                // last request.
                lastConsumptionTime.set(System.currentTimeMillis());
            }
        }

        public void finalizeProductionWithError(String message, JapeSession session){
            productionIsFinalized.set(true);
            finalizedWithError.set(true);
            errorMessage.set(message);
            silentlyCanceled.set(session.isInterrupted() && session.getInterruptionType() == 2);
        }


        public void finalizeProduction() {
            productionIsFinalized.set(true);
        }


        /**
         * Before any page exists, the loader expires FIRST_PAGE_MAX_WAIT after creation; after
         * that, it expires when neither production nor consumption happened for PAGE_MAX_AGE. For
         * example, produced at 0, consumed at 200000, now 500000: 500000 - 200000 = 300000, which
         * meets the default 300000.
         */
        public boolean isExpired() {
            long now = System.currentTimeMillis();


            //no caso da primeira página, temos um tempo máximo maior de espera, pois primeiro ela tem que ser consultada no banco
            if(lastProductionTime.get()==0 && (now - createTime) > FIRST_PAGE_MAX_WAIT)
                return true;

            return lastProductionTime.get()>0 && (now - Math.max(lastConsumptionTime.get(),lastProductionTime.get()))  >= PAGE_MAX_AGE;
        }

        /**
         * Frees every page recorded in file mode, deleting its file. A failure on one page is
         * printed and the rest are still freed.
         */
        private void clean() {
            for(PageReader reader : allProduction.values()) {
                try {
                    reader.free();
                }catch(Exception e){e.printStackTrace();}
            }

            allProduction.clear();

        }

        //recebe as linhas vindas do resultset e monta a página correspondente
        public void processPage(Collection<DataRow> records, Collection<EntityPropertyDescriptor> fields, EntityDAO.JoinedColumnsMetadata jc , boolean lastPage) throws Exception {

            // Page number, starting at 1.
            int curPage = productionCount.addAndGet(1);

            if(ONLY_IN_MEMORY){
                // VOs are built and their references filled on the producer thread, so the
                // consumer receives a ready list.
                Collection<DynamicVO> vos = buildVOListFromDataRow(dao,records,fields,jc);
                populateVOsWithReferences(vos,dao);

                PageReader page = new BufferedPageReader(vos, lastPage);
                synchronized (inMemoryPageReader){
                    // An occupied slot means the previous page was not taken, which the one-page
                    // handoff does not allow.
                    if(inMemoryPageReader[0]!=null)
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00360", new IllegalStateException("Erro interno no paginador em mem\u00f3ria: E001"));
                    inMemoryPageReader[0] = page;
                    inMemoryPageReader.notifyAll();
                }

                //aguardar ser consumida, caso contrário a página será sobrescrita
                synchronized (inMemoryPageReader){
                    // Loops until the consumer empties the slot, checking every second and giving
                    // up after PAGE_MAX_AGE; the throw ends production through the producer's
                    // catch.
                    if(inMemoryPageReader[0]!=null){
                        long start = System.currentTimeMillis();
                        do {
                            if((System.currentTimeMillis()-start)>PAGE_MAX_AGE) //garantir que não iremos esperar pra sempre
                                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00361", new IllegalStateException("A pagina de dados "+curPage+"foi gerada, mas demorou muito a ser consumida"));
                            inMemoryPageReader.wait(1000);
                            JapeSession.getCurrentSession();
                        }while(inMemoryPageReader[0]!=null);
                    }
                }

            }else {

                PageReader page;
                // Page 1 stays in memory, so the first request needs no file IO. Later pages keep
                // raw DataRows in a file named like "<uID>__pg2__" and become VOs only when read.
                if (curPage == 1) {
                    Collection<DynamicVO> vos = buildVOListFromDataRow(dao, records, fields, jc);
                    populateVOsWithReferences(vos, dao);
                    page = new BufferedPageReader(vos, lastPage);
                } else
                    page = new SerializedPageReader(records, String.format("%s__pg%s__", uID, curPage), destinationFolder, dao, fields, jc, lastPage);

                // Recorded by identity hash so discardPage can drop it and clean can delete unread
                // files.
                allProduction.put(String.valueOf(System.identityHashCode(page)), page);
                queue.add(page);

            }

            // Feeds isExpired. It is set after the page is handed over, which in in-memory mode
            // means after it was consumed.
            lastProductionTime.set(System.currentTimeMillis());
        }

        public boolean isFinalized(){
            return productionIsFinalized.get();
        }

        public String getErrorMessage(){
            return errorMessage.get();
        }

        public boolean isFinalizedWithError(){
            return finalizedWithError.get();
        }

        /**
         * Clones a default VO for each row and sets each field from localColumns by position, so
         * fields must be in the order used when the rows were read. Joined values go into the
         * transient property VO_PROPERTY_NAME.
         */
        public static Collection<DynamicVO> buildVOListFromDataRow(EntityDAO dao, Collection<DataRow> cdr, Collection<EntityPropertyDescriptor> fields, EntityDAO.JoinedColumnsMetadata jc) throws Exception {

            // ParallelList keeps the join metadata together with the rows.
            Collection<DynamicVO> result = new ParallelList(cdr.size(), jc);
            DynamicVO baseVO = (DynamicVO) dao.getDefaultValueObjectInstance();

            Iterator ite = cdr.iterator();
            while(ite.hasNext()){

                DataRow dr = (DataRow) ite.next();
                DynamicVO vo = baseVO.buildClone();
                int i = 0;
                Iterator ite2 = fields.iterator();
                while (ite2.hasNext()) {
                    EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite2.next();
                    vo.setProperty(epd.getField().getName(),dr.localColumns[i++]);
                }

                if(dr.joinedColumn!=null) {
                    vo.setAceptTransientProperties(true);
                    vo.setProperty(IParallelResult.VO_PROPERTY_NAME, dr.joinedColumn);
                }

                result.add(vo);
            }

            return result;
        }

    }

    /**
     * Serializable so that file-mode pages can be written with ObjectOutputStream; the column
     * values it holds must be serializable as well.
     */
    public static class DataRow implements Serializable {
        public Object[] localColumns;
        public Object[] joinedColumn;
    }

    /**
     * Page already built as VOs. free is empty because dropping the reader releases the list.
     */
    private static class BufferedPageReader implements PageReader {

        private Collection<DynamicVO> page;
        private boolean lastPage;

        public BufferedPageReader(Collection<DynamicVO> page, boolean lastPage) {
            this.lastPage = lastPage;
            this.page = page;
        }

        public Collection<DynamicVO> read() {
            return page;
        }


        public void free(){
            //ao remover as referencias para o próprio objeto, este se torna elegivel ao GC
        }

        public boolean isLastPage(){return lastPage;}

    }


    /**
     * Writes its rows to a file as soon as it is created, and on read rebuilds VOs from that file
     * and deletes it.
     */
    private static class SerializedPageReader implements PageReader {

        private String id;
        private String folderPath;
        private EntityDAO dao;
        private Collection<EntityPropertyDescriptor> fields;
        private EntityDAO.JoinedColumnsMetadata jc;
        private boolean lastPage;

        public SerializedPageReader(Collection<DataRow> page, String id, String folderPath, EntityDAO dao, Collection<EntityPropertyDescriptor> fields, EntityDAO.JoinedColumnsMetadata jc , boolean lastPage) throws Exception {
            this.id = id;
            this.folderPath = folderPath;
            this.dao = dao;
            this.fields = fields;
            this.jc = jc;
            this.lastPage = lastPage;

            write(page);
        }

        /**
         * The file is named by id inside folderPath; an existing file with that name is
         * overwritten.
         */
        private void write(Collection<DataRow> records) throws Exception {

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(new File(folderPath, id));
                ObjectOutputStream objOut = new ObjectOutputStream(fos);
                objOut.writeObject(records);
                objOut.flush();
            } finally {
                if(fos!=null)
                    fos.close();
            }
        }

        /**
         * Deletes the page file if it is still there; after a read it is already gone.
         */
        @Override
        public void free(){

            try {
                File f = new File(folderPath, id);
                if (f.exists())
                    f.delete();
            }catch(Exception e){
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00362", new RuntimeException(e));
            }
        }


        /**
         * Reading consumes the file, so a second read fails with a registered RuntimeException.
         */
        @Override
        public Collection<DynamicVO> read() {

            try {
                Collection<DataRow> data = bringToMemory();
                Collection<DynamicVO> result = PageLoader.buildVOListFromDataRow(dao, data,fields,jc);
                populateVOsWithReferences(result, dao);
                return result;

            }catch(Exception e)
            {
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00363", new RuntimeException(e));
            }

        }

        private Collection<DataRow> bringToMemory() {

            try {

                File f = null;
                FileInputStream fis = null;

                try {
                    f = new File(folderPath, id);
                    fis = new FileInputStream(f);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // Unchecked cast: the file holds the collection written by write.
                    Collection<DataRow> data = (Collection) ois.readObject();
                    return data;
                } finally {
                    if(fis!=null)
                        fis.close();
                    // The file is deleted even when deserializing fails.
                    if(f!=null)
                        f.delete();
                }
            }catch (Exception e){
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00364", new RuntimeException(e));
            }


        }

        public boolean isLastPage(){return lastPage;}


    }

    /**
     * Returned when production ended with no page left; it reads as an empty list.
     */
    private static class EmptyPageReader implements PageReader {


        @Override
        public Collection<DynamicVO> read() {
            // A checked view over the immutable empty list, so adding to it throws.
            return Collections.checkedList(Collections.EMPTY_LIST,DynamicVO.class);
        }

        @Override
        public void free() {
            //nada para liberar, noop
        }

        @Override
        public boolean isLastPage() {
            return false;
        }
    }

    /**
     * Contract used by paginacaoPorArquivos: read the page, then release it through discardPage,
     * which calls free.
     */
    private interface PageReader {

        public Collection<DynamicVO> read();

        public boolean isLastPage();

        public void free();

    }

    /**
     * Result list that also carries join metadata; callers can detect it through IParallelResult.
     */
    public static class ParallelList<T> extends ArrayList<T> implements IParallelResult {

        private EntityDAO.JoinedColumnsMetadata jc;

        private ParallelList(int size, EntityDAO.JoinedColumnsMetadata jc){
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
         * Name of the transient VO property that holds a row's joined column values.
         */
        public static final String VO_PROPERTY_NAME = "__internal_joined_columns";

        public EntityDAO.JoinedColumnsMetadata getJoinedColumnsMetadata();

    }

    /**
     * Everything cancelPreviousPageLoader needs to stop a running load of a dataset; jdbc stays
     * null until the producer has opened it.
     */
    private static class PageLoaderInfo{
        Thread productor;
        PageLoader pageLoader;
        JdbcWrapper jdbc;
    }




}
