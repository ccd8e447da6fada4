/*
 * Stores and reads the smart-search setup: configuration records (written as entity
 * PesquisaInteligente, read back from TSIPSQ), per-instance records (InstanciaPesquisaInteligente,
 * read from TSIIPQ) and a change queue (PesquisaInteligenteFila, read from TSIPSQFILA). Writes go
 * through the shared entity facade or JapeFactory DAOs. Reads mostly run NativeSql directly, and
 * each read opens and releases its own JdbcWrapper. Methods that take execAndCommit run a private
 * worker either inside the caller's session or in a freshly opened JapeSession through execWithTX.
 * persistData feeds the queue from an async task, merging each new change type with the types
 * already queued for the same instance and key.
 */
package br.com.meldaria.modelcore.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.pesquisainteligente.InstanciaPesquisaInteligente;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligente;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteHelper;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteRepository;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PesquisaInteligenteRepositoryImpl implements PesquisaInteligenteRepository {

    private static final Logger LOGGER = Logger.getLogger(PesquisaInteligenteHelper.class);

    /**
     * Shared by every method and set once in the constructor. It supplies value-object defaults,
     * finders, entity creation and JDBC wrappers.
     */
    private EntityFacade entityFacade = null;

    public PesquisaInteligenteRepositoryImpl() {
        entityFacade = EntityFacadeFactory.getDWFFacade();
    }

    /**
     * Método que salva a configuração da Pesquisa Inteligente
     *
     * @param pesquisa Configuração da Pesquisa Inteligente
     * @return Código da Configuração da Pesquisa Inteligente salva
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public BigDecimal salvarPesquisaInteligente(PesquisaInteligente pesquisa) throws Exception {

        PersistentLocalEntity ple = null;
        // A default value object is the starting point, so a new configuration gets the entity
        // defaults. It is replaced below when an existing record with the same CODCFG is found.
        DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PesquisaInteligente");

        // A null code always leads to a new record. A code that matches no row also creates a new
        // record, and the given code is not copied into the value object.
        if (pesquisa.getCodCfg() != null) {
            FinderWrapper finder = new FinderWrapper("PesquisaInteligente", " this.CODCFG = ? ", pesquisa.getCodCfg());
            Collection<PersistentLocalEntity> pesquisaPesr = entityFacade.findByDynamicFinder(finder);
            if (!pesquisaPesr.isEmpty()) {
                ple = pesquisaPesr.iterator().next();
                vo = (DynamicVO) ple.getValueObject();
            }
        }

        vo.setProperty("URI", pesquisa.getProtocol() + "://" + pesquisa.getHost());
        vo.setProperty("PORTA", BigDecimalUtil.valueOf(pesquisa.getPort()));
        vo.setProperty("USUARIO", pesquisa.getUser());
        vo.setProperty("SENHA", pesquisa.getPassword());
        // Every save marks the configuration active ("S") and sets STATUS to "W", whatever the
        // stored values were before.
        vo.setProperty("ATIVO", "S");
        vo.setProperty("CRON", pesquisa.getCron());
        vo.setProperty("STATUS", "W");
        if (ple != null) {
            ple.setValueObject((EntityVO) vo);
        } else {
            ple = entityFacade.createEntity("PesquisaInteligente", (EntityVO) vo);
        }

        // The value object is read back from the entity so the returned CODCFG is the one the
        // entity holds after creation or update.
        vo = (DynamicVO) ple.getValueObject();
        return vo.asBigDecimal("CODCFG");
    }

    /**
     * Método que salva a instância da Pesquisa Inteligente
     *
     * @param codCfg      Código da Configuração da Pesquisa Inteligente
     * @param entityName  Nome da Instância
     * @param execAndCommit Indica se deve executar em uma transação própria
     * @return Código da Instância salva
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public BigDecimal salvarInstanciaPesquisaInteligente(final BigDecimal codCfg, final String entityName, boolean execAndCommit) throws Exception {

        BigDecimal codInst = null;
      
        // Without execAndCommit, the upsert runs in whatever session and transaction the caller
        // already has.
        if(!execAndCommit) { codInst = execSaveSearchInst(codCfg, entityName); }
        
        else {
        	
        	// The anonymous TXBlock can only capture effectively final locals, so the worker's
        	// result is passed out through this holder.
        	final FinalWrapper<BigDecimal> result = new FinalWrapper<>();
        	
        	JapeSession.SessionHandle hnd = null;
        	
        	try {
        		
        		hnd = JapeSession.open();
        		
        		hnd.execWithTX(new JapeSession.TXBlock(){
        			@Override
        			public void doWithTx() throws Exception {
        				result.setWrapperReference(execSaveSearchInst(codCfg, entityName));
        			}
        		});
        		
        	} finally {
        		// The session opened here is closed even when the block throws. Exceptions are not
        		// caught, so they reach the caller.
        		JapeSession.close(hnd);
        	}
        	
        	codInst = result.getWrapperReference();
        }

        return codInst;
    }

	/**
	 * Upserts the instance record keyed by INSTANCIA. It looks up the table name in TDDINS,
	 * updates CODCFG and TABELA only when either one differs, or else creates a record with STATUS
	 * "W". It returns CODINST.
	 */
	private BigDecimal execSaveSearchInst(BigDecimal codCfg, String entityName) throws Exception {
		
        PersistentLocalEntity ple = null;
        DynamicVO vo = null;
        String nomeTabela = getNomeTabelaByNomeInstancia(entityName);

        FinderWrapper finder = new FinderWrapper("InstanciaPesquisaInteligente", "this.INSTANCIA = ? ", new Object[]{entityName});
        Collection<PersistentLocalEntity> instanciaPesquisa = entityFacade.findByDynamicFinder(finder);
        if (!instanciaPesquisa.isEmpty()) {
            ple = instanciaPesquisa.iterator().next();
            vo = (DynamicVO) ple.getValueObject();
            String nomeTabelaTemp = vo.asString("TABELA");
            BigDecimal codCfgTemp = vo.asBigDecimal("CODCFG");
            // Both codCfg and the looked-up table name are dereferenced here, so neither may be
            // null when a record already exists. The existing STATUS is left as it was.
            if (codCfg.compareTo(codCfgTemp) != 0 || !nomeTabela.equals(nomeTabelaTemp)) {
                vo.setProperty("CODCFG", codCfg);
                vo.setProperty("TABELA", nomeTabela);
                ple.setValueObject((EntityVO) vo);
            }
        } else {
            //Cria nova instância
            vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("InstanciaPesquisaInteligente");

            vo.setProperty("CODCFG", codCfg);
            vo.setProperty("STATUS", "W");

            vo.setProperty("INSTANCIA", entityName);
            vo.setProperty("TABELA", nomeTabela);

            ple = entityFacade.createEntity("InstanciaPesquisaInteligente", (EntityVO) vo);
        }

        // The value object is read back so a newly created record returns the CODINST the entity
        // holds.
        vo = (DynamicVO) ple.getValueObject();

        return vo.asBigDecimal("CODINST");
    }

    /**
     * Método que recupera a configuração da Pesquisa Inteligente
     *
     * @param onlyActive Indica se deve buscar apenas a configuração ativa
     * @return Configuração da Pesquisa Inteligente
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public PesquisaInteligente getPesquisaInteligente(boolean onlyActive) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();

            query = new NativeSql(jdbc);
            // Ordering by CODCFG descending and reading only the first row returns the highest
            // code. For example, active codes 3 and 7 give 7. When no row exists, the method
            // returns null.
            ResultSet rs = query.executeQuery("SELECT * FROM TSIPSQ" + (onlyActive ? " WHERE ATIVO = 'S'" : "") + " ORDER BY CODCFG DESC");

            PesquisaInteligente pesquisa = null;

            if (rs.next()) {
                pesquisa = new PesquisaInteligente();

                pesquisa.setCodCfg(rs.getBigDecimal("CODCFG"));
                String[] parte = StringUtils.getNullAsEmpty(rs.getString("URI")).split("://");
                if (parte.length > 1) {
                    pesquisa.setProtocol(parte[0]);
                    pesquisa.setHost(parte[1]);
                }

                // A null PORTA becomes "0", because the port is kept as text.
                pesquisa.setPort(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PORTA")).toString());
                pesquisa.setUser(rs.getString("USUARIO"));
                pesquisa.setPassword(rs.getString("SENHA"));
                pesquisa.setAtivo(rs.getString("ATIVO"));
                pesquisa.setCron(rs.getString("CRON"));
                pesquisa.setStatus(rs.getString("STATUS"));
            }
            rs.close();

            return pesquisa;
        } finally {
            // The query resources and the JDBC session are released on both success and failure.
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método que recupera as instâncias a serem exportadas para pesquisa
     *
     * @param codCfg           Código da Configuração da Pesquisa Inteligente
     * @param instanceNameList Nomes das instâncias a filtrar (null ou vazia para todas)
     * @return Lista de Instâncias a serem exportadas para pesquisa
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public List<InstanciaPesquisaInteligente> getInstanciaPesquisaInteligenteByCodCfg(BigDecimal codCfg, Collection<String> instanceNameList) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();

            query = new NativeSql(jdbc);

            // CODCFG is bound as a named parameter. Only the instance names below are written into
            // the SQL text.
            query.appendSql(" SELECT * FROM TSIIPQ WHERE CODCFG = :CODCFG ");

            if (instanceNameList != null && !instanceNameList.isEmpty()) {
                // Instance names are inlined as quoted literals, not bound as parameters. For
                // ["Parceiro", "Produto"] this adds AND INSTANCIA IN ( 'Parceiro','Produto'), and
                // the closing "')" is written after the last name. A null or empty collection skips
                // this filter and returns every instance of the configuration.
                query.appendSql(" AND INSTANCIA IN ( '");
                for (final Iterator<String> instanceNameIterator = instanceNameList.iterator(); instanceNameIterator.hasNext(); ) {
                    String instanceName = instanceNameIterator.next();
                    // Escapa aspas simples para manter o literal SQL válido
                    query.appendSql(instanceName == null ? null : instanceName.replace("'", "''"));
                    if (!instanceNameIterator.hasNext()) {
                        query.appendSql("')");
                    } else {
                        query.appendSql("','");
                    }
                }
            }

            // The parameter is bound after the SQL text is complete, so the IN list built above
            // does not affect this binding.
            query.setNamedParameter("CODCFG", codCfg);

            ResultSet rs = query.executeQuery();

            List<InstanciaPesquisaInteligente> lista = new ArrayList<>();
            while (rs.next()) {
                BigDecimal codInst = rs.getBigDecimal("CODINST");
                String instancia = rs.getString("INSTANCIA");
                String tabela = rs.getString("TABELA");
                String status = rs.getString("STATUS");
                // STACKTRACE is read through a stream helper rather than getString.
                String stackTrace = StringUtils.getClobFromStream(rs, "STACKTRACE");
                BigDecimal qtdLinhasProcessadas = rs.getBigDecimal("QTDLINHASPROC");
                Timestamp dtInicioUltimaSinc = rs.getTimestamp("DTINIULTSINC");

                InstanciaPesquisaInteligente instanciaPI = new InstanciaPesquisaInteligente();
                instanciaPI.setCodInst(codInst);
                instanciaPI.setInstancia(instancia);
                instanciaPI.setTabela(tabela);
                instanciaPI.setStatus(status);
                // The configuration code comes from the argument, not from the row. The query
                // filters on that code, so the two match.
                instanciaPI.setCodCfg(codCfg);
                instanciaPI.setStackTrace(stackTrace);
                instanciaPI.setQtdLinhasProcessadas(qtdLinhasProcessadas);
                // The last sync start is kept as formatted text, not as a Timestamp.
                instanciaPI.setDtInicioUltimaSinc(TimeUtils.formataDDMMYYYYHHMMSS(dtInicioUltimaSinc));

                lista.add(instanciaPI);
            }
            rs.close();

            return lista;

        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método que recupera o nome da instância a partir do número da equivalente
     *
     * @param nuInstancia Número da Instância
     * @return Nome da Instância
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public String getNomeInstanciaByNuInstancia(BigDecimal nuInstancia) throws Exception {
        // Single-column lookups on TDDINS. This one keys on NUINSTANCIA; the two below key on
        // NOMEINSTANCIA.
        return NativeSql.getString("NOMEINSTANCIA", "TDDINS", "NUINSTANCIA = ?", new Object[]{nuInstancia});
    }

    /**
     * Método que recupera o nome de uma tabela a partir do nome da sua instância equivalente
     *
     * @param nomeInstancia Nome da Instância
     * @return Nome da Entidade
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public String getNomeTabelaByNomeInstancia(String nomeInstancia) throws Exception {
        return NativeSql.getString("NOMETAB", "TDDINS", "NOMEINSTANCIA = ?", new Object[]{nomeInstancia});
    }

    /**
     * Método que recupera a expressão de uma instância a partir do seu nome equivalente
     *
     * @param nomeInstancia Nome da Instância
     * @return Nome da Expressão
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public String getExpressaoByNomeInstancia(String nomeInstancia) throws Exception {
        return NativeSql.getString("EXPRESSAO", "TDDINS", "NOMEINSTANCIA = ?", new Object[]{nomeInstancia});
    }

    /**
     * Método que recupera a contagem de registros na tabela a partir do nome da mesma
     *
     * @param nomeTabela Nome da Tabela
     * @param where      Condição para a contagem
     * @return Quantidade de registros
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public BigDecimal getCountByNomeTabela(String nomeTabela, String where) throws Exception {
        return NativeSql.getBigDecimal("COUNT(1)", nomeTabela, StringUtils.getEmptyAsNull(where));
    }

    /**
     * Método que recupera a contagem de instâncias PI a partir do código da configuração atrelada a elas
     *
     * @param codcfg Código da Configuração da Pesquisa Inteligente
     * @return Quantidade de instâncias PI
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public BigDecimal getCountInstanciaPesquisaInteligenteByCodCfg(BigDecimal codcfg) throws Exception {
        // Counts the instance records attached to one configuration.
        return NativeSql.getBigDecimal("COUNT(1)", "TSIIPQ", "CODCFG = ?", new Object[]{codcfg});
    }

    /**
     * Método que recupera o filtro de ativo de um template
     *
     * @param nomeInstancia Nome da Instância
     * @return Condição SQL para filtro de ativo
     * @throws Exception Caso ocorra algum erro durante a execução
     */
    @Override
    public String buildFiltroAtivo(String nomeInstancia) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();
            // A session is opened only when the current thread has none. hnd is set only in that
            // case, so a session the caller already holds is never passed to close.
            if (!JapeSession.hasCurrentSession()) {
                hnd = JapeSession.open();
            }
            // The helper shares the wrapper opened above, which the finally block closes after the
            // filter is built.
            return new PesquisaHelper(jdbc).buildFiltroAtivo(nomeInstancia);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método que recupera a condição de filtro com base na chave primária da entidade
     *
     * @see SQLUtils#buildINClauseByValues(String, List)
     */
    @Override
    public String buildFiltroPK(String nomeInstancia, List<String> keyValues) throws Exception {
        Collection<EntityKeyMember> keyMembers = null;
        JapeSession.SessionHandle hnd = null;

        try {
            if (!JapeSession.hasCurrentSession()) {
                hnd = JapeSession.open();
            }

            // The entity's key columns come from the DAO metadata, which is read inside a session.
            // The session is closed before the SQL text is assembled.
            keyMembers = entityFacade.getDAOInstance(nomeInstancia).getEntity().getEntityKey().getMembers();

        } finally {
            JapeSession.close(hnd);
        }

        // Builds an expression that concatenates the key columns. For keys A and B it gives
        // concatstr(convertToVarchar(A),':-:',convertToVarchar(B)). A single key A gives
        // concatstr(convertToVarchar(A)).
        StringBuffer condition = new StringBuffer("concatstr(");
        int keyCounter = 0;
        for (EntityKeyMember k : keyMembers) {
            if (keyCounter > 0) {
                condition.append(",':-:',");
            }
            condition.append("convertToVarchar(").append(k.getFieldName()).append(")");
            keyCounter++;
        }
        condition.append(")");

        // The caller's list is rewritten in place, so it must be mutable. For example, 10:-:2
        // becomes '10:-:2'. Passing the same list a second time would quote its entries again.
        for (int i = 0; i < keyValues.size(); i++) {
            String keyValue = keyValues.get(i);
            // Escapa aspas simples para manter o literal SQL válido
            keyValues.set(i, "'" + (keyValue == null ? null : keyValue.replace("'", "''")) + "'");
        }

        return SQLUtils.buildINClauseByValues(condition.toString(), keyValues);
    }

    @Override
    public List<CartaoVisitaHelper.SearchFieldMetadata> getListFieldMetadata(String entityName) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();
            if (!JapeSession.hasCurrentSession()) {
                hnd = JapeSession.open();
            }
            CartaoVisitaHelper cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);
            return cartaoVisitaHelper.getFieldsMetadata(entityName, false, -1);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * query is a raw finder condition on entityName. getVOsFromQueue, for example, passes
     * this.CONTROLE = '1'. A session is opened only if none is current.
     */
    @Override
    public Collection<DynamicVO> getResultVoList(String entityName, String query) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            if (!JapeSession.hasCurrentSession()) {
                hnd = JapeSession.open();
            }
            FinderWrapper finder = new FinderWrapper(entityName, query);
            finder.setMaxResults(-1);

            return (Collection<DynamicVO>) entityFacade.findByDynamicFinderAsVO(finder);
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public BigDecimal getCodCfgAtivo() throws Exception {
        // Recupera o código da configuração Ativa
        BigDecimal codCfg = NativeSql.getBigDecimal("CODCFG", "TSIPSQ", "ATIVO = ?", new Object[]{"S"});

        return codCfg;
    }

    @Override
    public String getCronAtivo() throws Exception {
        // Recupera o cron da configuração Ativa
        String cron = NativeSql.getString("CRON", "TSIPSQ", "ATIVO = ?", new Object[]{"S"});

        return cron;
    }

    @Override
    public boolean hasInstancia(BigDecimal codCfg, String instanceName) throws Exception {
        // Retorna se existe instância para o CodCfg e Instância informadas
        return BigDecimal.ZERO.compareTo(NativeSql.getBigDecimal("COUNT(1)", "TSIIPQ", "CODCFG = ? AND INSTANCIA = ?", new Object[]{codCfg, instanceName})) != 0;
    }

    @Override
    public boolean hasInstanciaAtiva(BigDecimal codCfg, String instanceName) throws Exception {
        // Retorna se existe instância ativa para o CodCfg e Instância informadas
        return BigDecimal.ZERO.compareTo(NativeSql.getBigDecimal("COUNT(1)", "TSIIPQ", "STATUS = 'A' AND CODCFG = ? AND INSTANCIA = ?", new Object[]{codCfg, instanceName})) != 0;
    }

    @Override
    public String getAtivoJobByID(String id) throws Exception {
        // Reads the ATIVO flag of the TSIEJO record with the given ID.
        return NativeSql.getString("ATIVO", "TSIEJO", "ID = ?", new Object[]{id});
    }

    @Override
    public void updatePesquisaInteligente(final BigDecimal codCfg, final String status, final String ativo) throws Exception {
        // Returns without touching the database when there is no code or nothing to change. When
        // only status is given, only STATUS is updated.
        if (codCfg == null || (status == null && ativo == null)) {
            return;
        }

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // The session opened here is marked so it cannot time out while the update runs.
            hnd.setCanTimeout(false);

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JapeWrapper instanciaDAO = JapeFactory.dao("PesquisaInteligente");
                    // The record is addressed by primary key, and only the fields passed as
                    // non-null are set before update().
                    FluidUpdateVO fluid = instanciaDAO.prepareToUpdateByPK(new Object[]{codCfg});
                    if (status != null) {
                        fluid = (FluidUpdateVO) fluid.set("STATUS", status);
                    }
                    if (ativo != null) {
                        fluid = (FluidUpdateVO) fluid.set("ATIVO", ativo);
                    }
                    fluid.update();
                }

            });

        } catch (Exception e) {
            // Failures are logged and swallowed, so callers are never told that the update did not
            // happen.
            LOGGER.error(e.getMessage(), e);
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Metodo que atualiza o status da Instância
     */
	@Override
	public void updateInstanciaPesquisaInteligente(final BigDecimal codInst, final String status, final String stackTrace, final BigDecimal qtdLinhasProc, final Timestamp dtIniUltSinc, boolean execAndCommit) throws Exception {
		// Atualiza instância
		
		if(!execAndCommit) { updateInstanciaPesquisaInteligenteNoTX(codInst, status, stackTrace, qtdLinhasProc, dtIniUltSinc); }
		
		else {
			
			// In execAndCommit mode, errors are logged and swallowed. The direct path calls the
			// worker without a catch, so its exceptions reach the caller.
			JapeSession.SessionHandle hnd = null;
			
			try {
				
				hnd = JapeSession.open();
				hnd.setCanTimeout(false);
			
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						updateInstanciaPesquisaInteligenteNoTX(codInst, status, stackTrace, qtdLinhasProc, dtIniUltSinc);
					}
				});
				
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	
	private void updateInstanciaPesquisaInteligenteNoTX(BigDecimal codInst, String status, String stackTrace, BigDecimal qtdLinhasProc, Timestamp dtIniUltSinc) throws Exception {
		JapeWrapper dao = JapeFactory.dao("InstanciaPesquisaInteligente");

		// STATUS and STACKTRACE are always written, even when null. A null trace therefore clears
		// the stored one. The trace is passed as a char array.
		FluidUpdateVO fluid = (FluidUpdateVO) ((FluidUpdateVO) dao.prepareToUpdateByPK(new Object[]{codInst}).set("STATUS", status)).set("STACKTRACE", stackTrace == null ? null : stackTrace.toCharArray());
		// Row count and sync start are set only when given, so a null keeps the stored value.
		if (qtdLinhasProc != null) {
		    fluid = (FluidUpdateVO) fluid.set("QTDLINHASPROC", qtdLinhasProc);
		}
		if (dtIniUltSinc != null) {
		    fluid = (FluidUpdateVO) fluid.set("DTINIULTSINC", dtIniUltSinc);
		}
		fluid.update();
	}

	@Override
	public void deleteInstanciaPesquisaInteligente(final String entityName) throws Exception {
		JapeWrapper dao = JapeFactory.dao("InstanciaPesquisaInteligente");

		// Matches INSTANCIA case-insensitively and deletes every matching record. It runs in the
		// caller's session.
		dao.deleteByCriteria("upperText(INSTANCIA) = upperText(?) ", new Object[] { entityName });
	}

    @Override
    public BigDecimal getCountModificadosByNomeInstancia(String nomeInstancia) throws Exception {
        // Counts queued changes for one instance, ignoring the case of the instance name.
        return NativeSql.getBigDecimal("COUNT(1)", "TSIPSQFILA", "upperText(NOMEINSTANCIA) = upperText(?)", new Object[]{nomeInstancia});
    }

    @Override
    public Collection<DynamicVO> getVOsFromQueue() throws Exception {
        // Only queue rows whose CONTROLE is '1' are returned. createQueueItem inserts rows with
        // '0', and executeUpdateControlQueue is what changes CONTROLE.
        return getResultVoList("PesquisaInteligenteFila", "this.CONTROLE = '1'");
    }

    @Override
    public void persistData(final String nomeInstancia, final String chave, final String tipo) {
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("PesquisaInteligenteFila", true, true);
        // The body runs later as an AsyncAction task, so persistData returns before the queue
        // changes, and its failures are only logged.
        task.setTaskBody(new Runnable() {

            @Override
            public void run() {
                JapeSession.SessionHandle hnd = null;
                JdbcWrapper jdbc = null;

                try {

                    // The task thread opens its own session only if it has none, and closes only a
                    // session it opened.
                    if (!JapeSession.hasCurrentSession()) {
                        hnd = JapeSession.open();
                    }
                    jdbc = entityFacade.getJdbcWrapper();
                    // The wrapper session is opened before the queue is read and updated, since
                    // the NativeSql statements below run on it.
                    jdbc.openSession();

                    managerQueueIten(nomeInstancia, chave, tipo, jdbc);

                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                    JapeSession.close(hnd);
                }
            }
        });

        try {
            // If the task cannot be added, the error is logged and this change is never queued.
            AsyncAction.addTask(task);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

    }

    /**
     * Merges a new change with what is queued. With nothing queued, the change is inserted. A "D"
     * over an "I" removes the entry. A "D" over a "U" turns the "U" into a "D". Any other type
     * over a "D" replaces the "D". An "I" or "U" with only "I" or "U" queued changes nothing, so a
     * queued "I" followed by a "U" stays "I".
     */
    private void managerQueueIten(String nomeInstancia, String chave, String tipo, JdbcWrapper jdbc) throws Exception {
        List<String> statements = getStatementTypesFromQueue(nomeInstancia, chave, jdbc);
        if (statements == null || statements.isEmpty()) {
            createQueueItem(nomeInstancia, chave, tipo);
        } else if ("D".equals(tipo)) {
            if (statements.contains("I")) {
                removeQueueItem(nomeInstancia, chave);
            } else if (statements.contains("U")) {
                updateQueueItemType(nomeInstancia, chave, "U", tipo, jdbc);
            }
        } else if (statements.contains("D")) {
            updateQueueItemType(nomeInstancia, chave, "D", tipo, jdbc);
        }
    }

    private List<String> getStatementTypesFromQueue(String nomeInstancia, String chave, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            // The instance name is compared case-insensitively and the key exactly. Several rows
            // can match, so every TIPO is returned.
            sql.appendSql("SELECT TIPO FROM TSIPSQFILA WHERE upperText(NOMEINSTANCIA) = upperText(:NOMEINSTANCIA) AND CHAVE = :CHAVE");
            sql.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
            sql.setNamedParameter("CHAVE", chave);
            ResultSet rs = sql.executeQuery();

            List<String> returnedList = new ArrayList<>();
            while (rs.next()) {
                returnedList.add(rs.getString("TIPO"));
            }
            rs.close();

            return returnedList;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    private void createQueueItem(String nomeInstancia, String chave, String tipo) throws Exception {
        DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PesquisaInteligenteFila");
        vo.setProperty("NOMEINSTANCIA", nomeInstancia);
        vo.setProperty("CHAVE", chave);
        vo.setProperty("TIPO", tipo);
        // DHALTER records the time the change was queued. CONTROLE "0" keeps the row out of
        // getVOsFromQueue until its control value is changed.
        vo.setProperty("DHALTER", TimeUtils.getNow());
        vo.setProperty("CONTROLE", "0");

        entityFacade.createEntity("PesquisaInteligenteFila", (EntityVO) vo);
    }

    private void removeQueueItem(String nomeInstancia, String chave) throws Exception {
        FinderWrapper finder = new FinderWrapper("PesquisaInteligenteFila", "upperText(NOMEINSTANCIA) = upperText(?) AND CHAVE = ?", new Object[]{nomeInstancia, chave});
        // Removes every queue row for this instance and key, not only the "I" row.
        entityFacade.removeByCriteria(finder);
    }

    private void updateQueueItemType(String nomeInstancia, String chave, String tipoAtual, String novoTipo, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TSIPSQFILA ");
            sql.appendSql("SET TIPO = :NOVO_TIPO, DHALTER = :DHALTER ");
            // The TIPO_ATUAL condition limits the change to rows of that type. Rows of other types
            // for the same key are left unchanged.
            sql.appendSql("WHERE upperText(NOMEINSTANCIA) = upperText(:NOMEINSTANCIA) AND CHAVE = :CHAVE AND TIPO = :TIPO_ATUAL ");
            sql.setNamedParameter("NOVO_TIPO", novoTipo);
            sql.setNamedParameter("DHALTER", TimeUtils.getNow());
            sql.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
            sql.setNamedParameter("CHAVE", chave);
            sql.setNamedParameter("TIPO_ATUAL", tipoAtual);
            sql.executeUpdate();
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

	@Override
	public void deleteSearchQueue(final String entityName, final Integer controlValue, boolean execAndCommit) throws Exception {
		
		// Without execAndCommit, the delete runs in the caller's session.
		if(!execAndCommit) { executeDeleteSearchQueue(entityName, controlValue); }
		else {
			
			JapeSession.SessionHandle hnd = null;
			
			try {
				
				// Unlike updateControlQueue, this path does not catch exceptions, so failures
				// reach the caller.
				hnd = JapeSession.open();
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						executeDeleteSearchQueue(entityName, controlValue);
					}
				});
				
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	
	private void executeDeleteSearchQueue(String entityName, final Integer controlValue) throws Exception {
		JapeWrapper dao = JapeFactory.dao("PesquisaInteligenteFila");

		// A null controlValue deletes every queue row of the instance. Otherwise only rows with
		// that CONTROLE are deleted. For example, ("Parceiro", 1) adds AND CONTROLE = ? with
		// parameters {"Parceiro", 1}.
		StringBuilder builder = new StringBuilder("upperText(NOMEINSTANCIA) = upperText(?)");
		Object[] params = { entityName };
		if (controlValue != null) {
		    builder.append(" AND CONTROLE = ? ");
		    params = new Object[] { entityName, controlValue };
		}

		dao.deleteByCriteria(builder.toString(), params);
	}

	@Override
	public void updateControlQueue(final String entityName, final String control, boolean execAndCommit) throws Exception {
		
		if(!execAndCommit) { executeUpdateControlQueue(entityName, control); } 
		else {
			
			JapeSession.SessionHandle hnd = null;

			try {
				
				hnd = JapeSession.open();
				// The session cannot time out, and any failure below is logged and swallowed
				// rather than thrown.
				hnd.setCanTimeout(false);
				
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						executeUpdateControlQueue(entityName, control);
					}
				});

			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	
	private void executeUpdateControlQueue(String entityName, String control) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		
		try {
			
			jdbc = entityFacade.getJdbcWrapper();
			// The wrapper's own session is opened before the update and closed in finally.
			jdbc.openSession();
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TSIPSQFILA ");
            sql.appendSql("SET CONTROLE = :CONTROLE ");
            // A null entityName leaves out the WHERE clause, so every queue row gets the new
            // control value. The name parameter is bound only when its clause is present, so the
            // SQL text and the bound names always match.
            if(entityName != null) { sql.appendSql("WHERE upperText(NOMEINSTANCIA) = upperText(:NOMEINSTANCIA) "); }
            sql.setNamedParameter("CONTROLE", control);
            if(entityName != null) { sql.setNamedParameter("NOMEINSTANCIA", entityName); }
            sql.executeUpdate();
			
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
