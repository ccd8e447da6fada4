package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Classe para representar um datasource virtual em memória. Utilize os métodos
 * initialize e update respectivamente para inicializar os dados e atualizar uma linha (linha ainda 
 * deve existir ).
 */
public class DWFVirtualDatasource implements Serializable{
	
	//tempo máximo de vida de um datasource sem atividade : 1 hora e 15 min
	private static final long MAX_INACTIVITY_LIFE = 75l * 60l * 1000l;
	
	//período do coletor : 1 minuto
	private static final long COLLECTOR_PERIOD = 60l * 1000l;
	
	private static DWFVirtualDatasource singleton;
	
	/**
	 * Implementação interna de coletor de lixo para excluir datasources inativos
	 * da memória.
	 */
	private class Collector implements Runnable, Serializable{
		/**
		 * Wakes every minute and blocks while no datasource exists. It drops entries idle longer
		 * than MAX_INACTIVITY_LIFE. Any exception, including the interrupt sent by stop(), ends
		 * the thread.
		 */
		public void run(){ 
			Thread t = Thread.currentThread();
			try{			
				while(!t.isInterrupted()){
					//aguarda o próximo período.
					Thread.sleep(COLLECTOR_PERIOD);
					//inicia a coleta
					synchronized (datasourcesByHandle) {
						//aguarda caso não haja registros.
						while(datasourcesByHandle.isEmpty()){
							// wait() releases the monitor so open() can register handles. The
							// notifyAll in open, clear and close wakes this loop.
							datasourcesByHandle.wait();
						}
						
						long now = System.currentTimeMillis();
						for(Iterator ite = datasourcesByHandle.entrySet().iterator(); ite.hasNext();){
							Map.Entry entry = (Map.Entry) ite.next();
							DataSourceEntry dsEntry = (DataSourceEntry) entry.getValue();
							// lastActivity plus 4,500,000 ms must be older than now. Any access
							// through getEntry pushes this forward.
							if((dsEntry.getLastActivity() + MAX_INACTIVITY_LIFE)<now){
								//remove o datasource que não possui atividade desde 1 hora e 15 minutos.
								ite.remove();
								// Emptying the entry after unmapping it leaves any caller still
								// holding it with no rows.
								dsEntry.clean();
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			System.out.println(Thread.currentThread().getName()+" terminated.");
		}
	};
	
	private Map datasourcesByHandle = new HashMap();
	
	/**
	 * Thread de coleta de lixo ( datasources inativos ).
	 */
	private Thread collector = new Thread(new Collector(), "DWFVirtualDatasource Collector");
	
	private DWFVirtualDatasource(){ 
		// Daemon, so the collector never keeps the JVM alive.
		collector.setDaemon(true);
		collector.start();
	};
	
	
	/**
	 * Built lazily under the class lock. Creating it starts the collector thread.
	 */
	public synchronized static DWFVirtualDatasource getSingleton(){
		if(singleton==null){
			singleton = new DWFVirtualDatasource();
		}
		
		return singleton;
	}
	
	/**
	 * Interrupts the collector and drops the instance. The next getSingleton builds a new instance
	 * with an empty map, so handles opened before are no longer valid there.
	 */
	public synchronized static void stop(){
		if((singleton!=null)&&(singleton.collector!=null)){
			singleton.collector.interrupt();
			singleton.collector = null;
			
			singleton = null;
		}
	}
	
	/**
	 * Utilize esse método para definir um novo datasource observer para um datasource ligado
	 * a um grid.
	 * @param hnd
	 * @param observer
	 * @throws Exception 
	 */
	public void setDatasourceObserver(DWFVirtualDatasourceHandle hnd, DatasourceObserver observer) throws Exception { 
		// Once set, add, update and remove call the observer before changing any row.
		DataSourceEntry entry = getEntry(hnd);
		entry.dsObserver = observer;
	}
	
	/**
	 * Utilize esse método para definir uma tabela padrão para todas as inserções.
	 * @param hnd
	 * @param dao
	 * @throws Exception
	 */
	public void setEntityDAO(DWFVirtualDatasourceHandle hnd, EntityDAO dao) throws Exception{
		DataSourceEntry entry = getEntry(hnd);
		entry.setDao(dao);
	}
	
	
	/**
	 * Retorna uma linha com base na chave fornecida
	 * @param hnd - dados que representam o datasource
	 * @param key - chave da linha
	 * @return linha
	 * @throws Exception
	 */
	public DynamicVO getRow(DWFVirtualDatasourceHandle hnd, EntityPrimaryKey key) throws Exception {
		DataSourceEntry entry = getEntry(hnd);
		DynamicVO vo = (DynamicVO) entry.data.get(key);
		if(vo==null){
			throw new IllegalArgumentException("Chave não encontrada: "+key);
		}
		return vo;
	}
	
	/**
	 * Retorna todos os dados atuais de um datasource de um grid ( indicado pelo handle )
	 * CUIDADO, os VOs retornados são os mesmos mantidos pelo datasource; alterá-los altera
	 * os dados do datasource. Para obter cópias, utilize o método getRowsCopy.
	 * @param hnd - Handle que identifica o datasource de um dado grid.
	 * @return - Coleção com VOs que representam cada uma das linhas.
	 * @throws Exception
	 */
	public Collection getRows(DWFVirtualDatasourceHandle hnd) throws Exception {
		DataSourceEntry entry = getEntry(hnd);
		// The list is new but the VOs are the stored ones.
		return new ArrayList(entry.data.values());
	}
	
	/**
	 * Retorna uma copia dos dados atuais de um datasource de um grid ( indicado pelo 
	 * handle )
	 * @param hnd - Handle que identifica o datasource de um dado grid
	 * @return - coleção com as cópias dos Vos
	 * @throws Exception
	 */
	public Collection getRowsCopy(DWFVirtualDatasourceHandle hnd) throws Exception {
		Collection rows = getRows(hnd);
		Collection result = new ArrayList();
		for(Iterator ite = rows.iterator(); ite.hasNext();){
			DynamicVO sourceVO = (DynamicVO) ite.next();
			result.add(sourceVO.buildClone());
		}
		return result;
	}
	
	public boolean isValid(DWFVirtualDatasourceHandle hnd){
		synchronized (datasourcesByHandle) {
			return datasourcesByHandle.containsKey(hnd);	
		}
	}
	
	/**
	 * Insere uma nova linha.
	 * @param hnd
	 * @param dataRow
	 * @throws Exception
	 */
	public void add(DWFVirtualDatasourceHandle hnd, DynamicVO dataRow) throws Exception {
		DataSourceEntry entry = getEntry(hnd);
		// The observer may swap the row with event.setVo, and the swapped VO is what gets stored.
		// The row always gets a fresh key, whatever key it had.
		DatasourceEvent event = buildEvent(entry, null, dataRow);
		if(event!=null){
			entry.dsObserver.beforeInsert(event);
			dataRow = event.getVo();
		}
		entry.addRow(dataRow);
	}
	
	/**
	 * Inicializa o datasource com as linhas fornecidas, atribuindo uma nova
	 * chave a cada linha.
	 * @param hnd
	 * @param dataRows
	 * @throws Exception
	 */
	public void initialize(DWFVirtualDatasourceHandle hnd, Collection dataRows) throws Exception {
		// Bypasses the observer. Keys restart at 0, so rows get keys 0..n-1 in the collection's
		// order.
		DataSourceEntry entry = getEntry(hnd);
		//remove todas as linhas.
		entry.clean();
		//inicializa as linhas
		for(Iterator ite = dataRows.iterator(); ite.hasNext();){
			DynamicVO rowVO = (DynamicVO) ite.next();
			entry.addRow(rowVO);
		}
	}
	
	/**
	 * Remove todos os registros de um DataSource.
	 * @param hnd
	 * @throws Exception
	 */
	public void clear(DWFVirtualDatasourceHandle hnd) throws Exception {
		// Keeps the handle registered. An unknown handle is ignored instead of throwing.
		synchronized (datasourcesByHandle) {
			DataSourceEntry dsEntry = (DataSourceEntry) datasourcesByHandle.get(hnd);
			if((dsEntry!=null)){
				dsEntry.clean();
			}
			//notifica que o datasource foi atualizado.
			datasourcesByHandle.notifyAll();
		}
	}
	
	/**
	 * Fecha o datasource especificado e libera seus recursos de memória.
	 * @param hnd
	 * @throws Exception
	 */
	public void close(DWFVirtualDatasourceHandle hnd) throws Exception {
		synchronized (datasourcesByHandle) {
			// Closing an unknown or already collected handle does nothing.
			DataSourceEntry dsEntry = (DataSourceEntry) datasourcesByHandle.remove(hnd);
			if((dsEntry!=null)){
				dsEntry.clean();
			}
			//notifica que o datasource removido (fechado).
			datasourcesByHandle.notifyAll();
		}
	}

	/**
	 * Fecha os Datasources associados a uma sessão específica.
	 * @param authenticationID
	 * @throws Exception
	 */
	public void close(int authenticationID) throws Exception {
		// Handles are gathered first and closed afterwards, because close() removes from the map
		// being iterated. The nested lock is reentrant. Matching is on the handle id against the
		// session id.
		synchronized (datasourcesByHandle) {
			Collection handlesToClose = new ArrayList();
			// todos os datasources que pertencem a uma sessão passada.
			for(Iterator ite = datasourcesByHandle.entrySet().iterator(); ite.hasNext();){
				Map.Entry entry = (Map.Entry) ite.next();
				DWFVirtualDatasourceHandle hnd = (DWFVirtualDatasourceHandle) entry.getKey();
				if(hnd.id==authenticationID){
					handlesToClose.add(hnd);
				}
			}
			//fecha todos os datasources associados a uma sessão
			for(Iterator ite = handlesToClose.iterator(); ite.hasNext();){
				close((DWFVirtualDatasourceHandle)ite.next());
			}
		}
	}
	
	/**
	 * The handle id is the current time in ms. createHandle retries in 500 ms steps while that id
	 * is taken, holding the map lock, so other callers wait too.
	 */
	public DWFVirtualDatasourceHandle open(EntityDAO targetDAO) throws Exception {
		DWFVirtualDatasourceHandle hnd = null;
		synchronized (datasourcesByHandle) {
			//cria um novo handle que não existe.
			hnd = createHandle();
			//cria um datsource com base num Entity DAO
			DataSourceEntry dsEntry = new DataSourceEntry(targetDAO, hnd);
			datasourcesByHandle.put(hnd, dsEntry);
			//sinaliza aos coletores pois pode haver uma thread esperando por um novo handle.
			datasourcesByHandle.notifyAll();
		}
		return hnd;
	}
	
	/**
	 * Cria um datasource para a dada sessão identificada pelo sessionId
	 * @param name - nome do datasource
	 * @param sessionId - id de sessão
	 * @throws Exception
	 */
	public DWFVirtualDatasourceHandle open(String name, int sessionId) throws Exception {
		DWFVirtualDatasourceHandle hnd = null;
		synchronized (datasourcesByHandle) {
			// Named handles are equal by name and session id. Reopening binds to the existing
			// entry, and only the first open marks the returned handle as new.
			hnd = new DWFVirtualDatasourceHandle(name, sessionId);
			if(!datasourcesByHandle.containsKey(hnd)){
				//cria um datsource para uma dada sessão
				DataSourceEntry dsEntry = new DataSourceEntry(hnd);
				datasourcesByHandle.put(hnd, dsEntry);
				hnd.setNew(true);
			}
			//sinaliza aos coletores pois pode haver uma thread esperando por um novo handle.
			datasourcesByHandle.notifyAll();
		}
		return hnd;
	}
	
	/**
	 * Remove uma linha para uma dada chave. 
	 * @param hnd
	 * @param key
	 * @throws Exception
	 */
	public void remove(DWFVirtualDatasourceHandle hnd, EntityPrimaryKey key) throws Exception {
		DataSourceEntry entry = getEntry(hnd);
		// The event carries the row about to be removed. An exception from the observer aborts the
		// removal.
		DatasourceEvent event = buildEvent(entry, key, null);
		if(event!=null){
			entry.dsObserver.beforeRemove(event);
		}
		entry.data.remove(key);
	}
	
	
	/**
	 * Retorna a quantidade de registros existentes no momento.
	 * @param hnd
	 * @return
	 * @throws Exception
	 */
	public int size(DWFVirtualDatasourceHandle hnd) throws Exception {
		DataSourceEntry entry = getEntry(hnd);
		return entry.data.size();
	}
	
	
	/**
	 * Atualiza a linha identificada pela chave da VO. Todos os dados dessa linha serão substituídos.
	 * @param hnd
	 * @param dataRow
	 */
	public void update(DWFVirtualDatasourceHandle hnd, DynamicVO dataRow) throws  Exception {
		DataSourceEntry entry = getEntry(hnd);
		// The key must be one assigned by addRow. The whole row is replaced by dataRow. Unlike
		// add, a VO set on the event by the observer is not stored.
		EntityPrimaryKey key = (EntityPrimaryKey) dataRow.getPrimaryKey();
		if(key==null){
			throw new IllegalArgumentException("Impossível atualizar linha, Chave nula.");
		}
		if(!entry.data.containsKey(key)){
			throw new IllegalArgumentException("Linha não existe: "+key);
		}
		DatasourceEvent event = buildEvent(entry, key, dataRow);
		if(event!=null){
			entry.dsObserver.beforeUpdate(event);
		}
		entry.data.put(key, dataRow);
	}
	
	
	/**
	 * Every lookup refreshes lastActivity, so reads also keep a datasource alive. A closed or
	 * collected handle throws InvalidHandleException. The entry is used after the lock is
	 * released.
	 */
	private DataSourceEntry getEntry(DWFVirtualDatasourceHandle hnd){
		DataSourceEntry entry = null;
		 
		synchronized (datasourcesByHandle) {
			entry = (DataSourceEntry) datasourcesByHandle.get(hnd);
			if(entry == null){
				throw new InvalidHandleException("DWFVirtualDatasourceHandle inválido ou já expirou.");
			}
			// seta a data e hora da última atividade atual.
			entry.lastActivity = System.currentTimeMillis();
		}
		return entry;
	}
	
	/**
	 * Null when there is no observer. With a key and no VO, such as a remove, the event carries
	 * the current row.
	 */
	private DatasourceEvent buildEvent(DataSourceEntry entry, EntityPrimaryKey key, DynamicVO vo){
		DatasourceEvent event = null;
		if(entry.dsObserver!=null){
			event = new DatasourceEvent();
			event.entry = entry;
			event.key = key;
			event.vo = vo;
			if((vo==null)&&(key!=null)){
				event.vo = (DynamicVO) entry.data.get(key);
			}
		}
		return event;
	}
	
	/**
	 * Only called while holding the datasourcesByHandle lock.
	 */
	private DWFVirtualDatasourceHandle createHandle() throws Exception{
		DWFVirtualDatasourceHandle hnd;
		// obtem uma nova data baseada na hora atual
		for(hnd = new DWFVirtualDatasourceHandle(System.currentTimeMillis()); datasourcesByHandle.containsKey(hnd); hnd = new DWFVirtualDatasourceHandle(System.currentTimeMillis())){
			//espera um tempo padrão (500 ms)
			Thread.currentThread().sleep(500);
		}
		
		return hnd;
	}
		
	/**
	 * Handle para um dado datasource
	 */
	public static class DWFVirtualDatasourceHandle implements Serializable{
		private String name;
		private boolean isNew;
		private long id;
		private int hashCode;
		
		private DWFVirtualDatasourceHandle(long id){
			this.id = id;
			// Equal handles share id and name, so they always get the same precomputed hash. isNew
			// takes no part in equals or hashCode.
			this.hashCode = String.valueOf(id).hashCode(); 
		}
		
		private DWFVirtualDatasourceHandle(String name, long id){
			this.id = id;
			this.name = name;
			this.hashCode = (name+":"+id).hashCode();
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}

		public boolean isNew() {
			return isNew;
		}
		
		public boolean equals(Object obj){
			boolean result = false;
			if(obj instanceof DWFVirtualDatasourceHandle){
				String otherName = ((DWFVirtualDatasourceHandle) obj).name;
				result = (id == ((DWFVirtualDatasourceHandle) obj).id) && (name == null ? otherName == null : name.equals(otherName));
			}
			
			return result;
		}
		
		public int hashCode(){ return hashCode; }
	}
	
	/**
	 * Classe que representa um evento do tipo Insert, Update ou Delete
	 */
	public static class DatasourceEvent implements Serializable{
		private DataSourceEntry entry;

		private DynamicVO vo;
		
		private EntityPrimaryKey key;
		
		public DataSourceEntry getEntry(){
			return entry;
		}
		
		public EntityPrimaryKey getKey(){
			return key;
		}
		
		public void setVo(DynamicVO vo) {
			this.vo = vo;
		}
		
		public DynamicVO getVo() {
			return vo;
		}
	}
	
	public static class InvalidHandleException extends IllegalArgumentException{
		public InvalidHandleException(String msg){
			super(msg);
		}
	}
	
	public interface DatasourceObserver extends Serializable{
		/**
		 * Método invocado em um registro criado.
		 * @throws Exception
		 */
		public void beforeInsert(DatasourceEvent event) throws Exception;
		/**
		 * Método invocado em um registro alterado.
		 * @throws Exception
		 */
		public void beforeUpdate(DatasourceEvent event) throws Exception;
		/**
		 * Método invocado em um registro removido.
		 * @exception Exception
		 */
		public void beforeRemove(DatasourceEvent event) throws Exception;
	}
	
	public static class DataSourceEntry implements Serializable{
		
		/**
		 * DAO associado a um datasource que se baseia em uma tabela.
		 */
		private EntityDAO dao;
		
		/**
		 * Observador de datasource
		 */
		private DatasourceObserver dsObserver;

		/**
		 * Linhas do datasource indexadas pela chave.
		 */
		private Map data = new LinkedHashMap();

		/**
		 * Próxima chave.
		 */
		private int nextKey;
		
		/**
		 * Quando algo acontecer no datasource, atualizo esse momento para saber quando foi a última atividade.
		 */
		private long lastActivity = System.currentTimeMillis();
		
		DWFVirtualDatasourceHandle hnd;

		private DataSourceEntry(DWFVirtualDatasourceHandle hnd){
			this.hnd = hnd;
		}

		private DataSourceEntry(EntityDAO dao, DWFVirtualDatasourceHandle hnd){
			this.dao = dao;
			this.hnd = hnd;
		}
		
		/**
		 * Define a definição da tabela que se baseia o datasource.
		 * @param dao
		 */
		public void setDao(EntityDAO dao){
			this.dao = dao;
		}
		
		/**
		 * Obtem o DAO associado ao datasource
		 * @return Obtem o dao associado ao datasource se houver
		 */
		public EntityDAO getDao(){
			return this.dao;
		}
		
		private void addRow(DynamicVO rowVO){
			// Keys are BigDecimal 0, 1, 2, and so on. The key is also written into the VO, so
			// update can find the row through getPrimaryKey.
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{ BigDecimalUtil.valueOf(nextKey++) }); 
			data.put(key, rowVO);
			rowVO.setPrimaryKey(key);
		}
		
		/**
		 * Exclui todos os dados do datasource.
		 */
		private void clean(){
			data.clear();
			// Resetting the counter makes the next added row key 0 again.
			nextKey=0;
		}

		public Map getData() {
			// The view is read-only, but the VOs inside it can still be changed.
			return Collections.unmodifiableMap(data);
		}

		
		public long getLastActivity() {
			return lastActivity;
		}
		
	}
}
