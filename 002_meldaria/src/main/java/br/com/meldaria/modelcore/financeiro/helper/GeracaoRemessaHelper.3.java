package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;

public class GeracaoRemessaHelper {
	
	private EntityFacade dwfEntityFacade;
	private BigDecimal codContaBancaria;
	private BigDecimal codLayout;
	private BigDecimal codUsuLogado;
	private BigDecimal valorTotalCheque;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean agruparPagamentos;
	private boolean gerarNossoNum;	
	private boolean gerarLinhaDigitavel;
	private boolean registrarBancoConta;
	/**
	 * Starts enabled.
	 */
	private boolean validarTipoTituloInativo = true;
	private String nomeArquivo;
	private String nomeArquivoAgendador;
	private AvaliadorFormula avaliador;
	private boolean layoutUtilizaSeqInfor;
	private BigDecimal pkLogRemessa;
	EntityDAO.CompiledCriteria compiledCriteriaFiltro;
	private JdbcWrapper jdbc;
	private Timestamp dataGeracaoArquivo;
	private boolean ordenarArquivo;
	/**
	 * A Boolean wrapper, so it stays null until the setter is called.
	 */
	private Boolean utilizarContaTitulo;
	private boolean usaModeloFicha;
	
	public void setContaBancaria(BigDecimal conta){
		this.codContaBancaria = conta;
	}

	public void setValorTotalCheque(BigDecimal valor) {
		this.valorTotalCheque = valor;
	}

	public void setCompiledCriteriaFiltro(EntityDAO.CompiledCriteria valor) {
		this.compiledCriteriaFiltro = valor;
	}

	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}
	
	public void setCodLayout(BigDecimal layout){
		this.codLayout = layout;
	}
	
	public void setCodUsuLogado(BigDecimal codUsu){
		this.codUsuLogado = codUsu;
	}
	
	public void setAgruparPagamentos(boolean agrupar){
		this.agruparPagamentos = agrupar;
	}
	
	public void setRegistrarBancoConta(boolean registrar){
		this.registrarBancoConta = registrar;
	}

	public void setGerarNossoNum(boolean gerar){
		this.gerarNossoNum = gerar;
	}
	
	public void setGerarLinhaDigitavel(boolean gerar){
		this.gerarLinhaDigitavel = gerar;
	}
	
	/**
	 * Seta o Tipo do Título
	 * @param tipoTitulo Tipo do Titulo
	 * @throws Exception Lança exceção se o Tipo do Título não estiver ativo
	 */
	public void setTipoTitulo(BigDecimal tipoTitulo) throws Exception{
		
		// A null type skips the check and clears the field.
		if(tipoTitulo != null){
			DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{tipoTitulo});
			
			// Only 'N' rejects. Any other value of ATIVO is accepted.
			if("N".equals(tipoTituloVO.asString("ATIVO")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00727", new Exception("Tipo de título '" + tipoTituloVO.asInt("CODTIPTIT") + "-" + tipoTituloVO.asString("DESCRTIPTIT") + "' não está ativo."));
		}
		
		this.tipoTitulo = tipoTitulo;
	}
	
	/**
	 * Indica se a conta do Título deve ser utilizada.
	 * 
	 * @param utilizarContaTitulo true para utilizar
	 */
	public void setUtilizarContaTitulo(boolean utilizarContaTitulo){
		this.utilizarContaTitulo = utilizarContaTitulo;
	}
	
	/**
	 * Calcula o próximo número de remessa para a conta bancária selecionada
	 */
	private void gerarNumeroRemessa() throws Exception {
		PersistentLocalEntity contaRemessaEntity = null;
		DynamicVO contaRemessaVO = null;
		PersistentLocalEntity persistentLocalContaBancaria = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[]{codContaBancaria});
		DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();
		boolean stpNumRemessa = MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");
		
		//Se o campo Número da Remessa na Conta Bancária estiver preenchido (CODCTABCOINTREM)
		if(contaBancariaVO.asInt("CODCTABCOINTREM") != 0){			
			//Usa o valor do campo como conta para obter a sequencia de remessa.
			contaRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[]{contaBancariaVO.asBigDecimal("CODCTABCOINTREM")});
			contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
		} else {
			//Usa a própria conta escolhida para obter a sequencia de remessa
			contaRemessaEntity = persistentLocalContaBancaria;
			contaRemessaVO = contaBancariaVO;
		}
		
		PersistentLocalEntity formatadorRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa", new Object[]{"B", codLayout});
		DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();
		
		// With UTILIZASEQINFO = 'S' the number lives on the layout (TSIREM.SEQINFO, module 'B'),
		// and a LogRemessa row is created. Otherwise it lives on the account, in SEQREM2 when
		// UTILIZASEQALT = 'S' and in SEQREM otherwise.
		layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));
		ordenarArquivo = formatadorRemessaVO.asBoolean("ORDENAR");
		usaModeloFicha = formatadorRemessaVO.asBoolean("FICHA");
		
		if(layoutUtilizaSeqInfor){
			// The procedure updates the counter itself, so only the non-procedure branches write
			// the value back.
			if (stpNumRemessa) {
				this.numeroRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSIREM", "SEQINFO", null, "MODULO = 'B' AND CODIGO = " + codLayout);
			} else {
				this.numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1", new Object[]{"B", codLayout});
				
				formatadorRemessaVO.setProperty("SEQINFO", this.numeroRemessa);
				formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
			}
			// A file name set by the caller is kept. The name must exist before the log row, which
			// stores it in ARQUIVO.
			if (nomeArquivo == null) nomeArquivo = buildNomeArquivo();

			DynamicVO logRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");
			logRemessaVO.setProperty("NUREMESSA", this.numeroRemessa);
			logRemessaVO.setProperty("CODLAYOUT", codLayout);
			logRemessaVO.setProperty("CODUSU", codUsuLogado);
			logRemessaVO.setProperty("ARQUIVO", nomeArquivo);
			logRemessaVO.setProperty("CODCTABCOINT", codContaBancaria);
			
			// Keeps the generated NUREM of the log row.
			pkLogRemessa = ((DynamicVO) dwfEntityFacade.createEntity("LogRemessa", (EntityVO) logRemessaVO).getValueObject())
					.asBigDecimal("NUREM"); 
		} else {
			if("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT"))){
				if (stpNumRemessa) {
					this.numeroRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = " + contaRemessaVO.asBigDecimal("CODCTABCOINT"));
				} else {
					this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0", new Object[]{contaRemessaVO.asBigDecimal("CODCTABCOINT")});
					
					contaRemessaVO.setProperty("SEQREM2", this.numeroRemessa);
					contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
				}
			} else {
				if (stpNumRemessa) {
					this.numeroRemessa = GeracaoRemessaHelper.gerarProximoNroStp("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = " + contaRemessaVO.asBigDecimal("CODCTABCOINT"));
				} else {
					this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0", new Object[]{contaRemessaVO.asBigDecimal("CODCTABCOINT")});
					
					contaRemessaVO.setProperty("SEQREM", this.numeroRemessa);
					contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
				}
			}
		}
	}
	
	private BigDecimal gerarProximoNro(final String nomeTabela, final String nomeCampo, final String nomeCampoLimite, final String where, final Object[] params) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// dialeto 0 = Oracle
			boolean ehOracle = jdbc.getDialect() == 0;
			sql = new NativeSql(jdbc);
			
			// Only reads the current value plus one. The counter is not written here;
			// gerarNumeroRemessa stores the result back through the entity in the same session,
			// while the row lock is still held.
			sql.appendSql("SELECT ")
				.appendSql(nomeCampo).appendSql(" + 1 AS PROX ")
				.appendSql(nomeCampoLimite != null?"," + nomeCampoLimite:"").appendSql(" FROM ")
				.appendSql(nomeTabela);
			
			// SQL Server takes the row lock with the UPDLOCK and HOLDLOCK hints. Oracle gets the
			// same effect from FOR UPDATE below. The lock lasts until the transaction ends, so a
			// second generation for the same row waits until the first caller has written its new
			// value back.
			if(!ehOracle)
				sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			
			sql.appendSql(" WHERE ")
				.appendSql(where);
			
			if(ehOracle)
				sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
			
			for (int i = 0; i < params.length; i++) {
				sql.setNamedParameter("PK" + i, params[i]);
			}
			
			rset = sql.executeQuery();
			
			long proxNro = 0L;
			long limite = 0L;
			
			// A WHERE that matches no row is an error rather than a start at zero.
			if (!rset.next()){ 
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00728", new Exception("Registro não encontrado para gerar próximo nro. de remessa: tabela = '" + nomeTabela));
			}else{ 
				proxNro = rset.getLong("PROX");
				if(nomeCampoLimite != null){
					limite = rset.getLong(nomeCampoLimite);
					if (limite == 0L) { // Limite padrão quando não informado
                		limite = 999999999L;
                	}
				}
				
				// Wraps back to 1 when the next number passes the limit. For example, with
				// REMFINAL 0 the limit becomes 999999999, so SEQREM 999999999 gives PROX
				// 1000000000, which returns 1. With no limit field (TSIREM), there is no wrap.
				if(nomeCampoLimite != null && proxNro > limite) proxNro = 1L;
			}
			
			return BigDecimal.valueOf(proxNro);
			
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
    private static BigDecimal gerarProximoNroStpSQLServer(final String nomeTabela, final String nomeCampo, final String nomeCampoLimite, final String where) throws Exception {
    	final FinalWrapper<BigDecimal> result = new FinalWrapper<BigDecimal>();
    	
    	// Runs the procedure in an autonomous transaction, so its increment commits apart from the
    	// caller's transaction. The value comes out through FinalWrapper because the anonymous
    	// body cannot assign a local variable.
    	JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;

				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
	    			
        			result.setWrapperReference(gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc));
    	    		return result;
        		} finally {
		        	JdbcWrapper.closeSession(jdbc);
        		}
			}
		});
    	
		return result.getWrapperReference();
    }
    
    /**
     * Gera o próximo número de remessa através da STP.
     * Esta versão possui um ResourceLock, assim, OBRIGA A GERAÇÃO DO NUMERO serializada.
     * 
     * @param nomeTabela Tabela que sera atualizada    
     * @param nomeCampo Campo que sera atualizado
     * @param nomeCampoLimite Campo que sera obtido o limite
     * @param where Condição adicional para a atualização
     * @return Retorna o proximo numero de remessa
     * @throws Exception Caso ocorra erro na geração
     */
	public static BigDecimal gerarProximoNroStp(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		ResourceLock.LockHandle lock = null;
		
		try {
			// Every caller uses the same lock name, so number generation through this method runs
			// one at a time.
			lock = ResourceLock.getLock("GeracaoRemessaHelper.gerarProximoNroStp");
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
				
			// dialeto 0 = Oracle
			if(jdbc.getDialect() == 0)
				result = gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc);
			else
				result = gerarProximoNroStpSQLServer(nomeTabela, nomeCampo, nomeCampoLimite, where);
			
			return result;
			
		} finally {
			// The lock is null here only if getLock itself threw. It is always released, even when
			// the call fails.
			if(lock != null) lock.release();
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Execução da CALLABLE da STP para gerar o nro.
     *      
     * @param nomeTabela Nome da tabela a ser alterada 
     * @param nomeCampo Nome do campo a ser atualizado com o proximo valor
     * @param nomeCampoLimite Nome do campo que indica o limite por campo
     * @param where Condição de atualização
     * @param conn Conexão com o banco
     * @return Retorna o proximo numero de remessa
     */
	private static BigDecimal gerarProximoNroStpCall(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, JdbcWrapper conn) throws Exception {
		CallableStatement cstmt = null;

		try{
			cstmt = conn.getConnection().prepareCall("{call STP_KEYGEN_NUMREMESSA(?,?,?,?,?)}");
			
			// The timeout is in seconds and defaults to 120. Zero or a negative value leaves the
			// driver default. A non-numeric property makes parseInt throw.
			int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
			if (timeout > 0) cstmt.setQueryTimeout(timeout);
			
			cstmt.setString(1, nomeCampo);
			cstmt.setString(2, nomeCampoLimite);
			cstmt.setString(3, nomeTabela);
			cstmt.setString(4, where);
			cstmt.registerOutParameter(5, Types.NUMERIC);
			cstmt.execute();

			BigDecimal proxNro = cstmt.getBigDecimal(5);
			// A null out value means the counter field on the record is empty. REMBCO gets the
			// boleto message, SEQREM the plain sequence message, and any other field the
			// alternative sequence message.
			if (proxNro == null) {
				if ("REMBCO".equals(nomeCampo))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07348", new Exception("O campo Último boleto do cadastro da conta está vazio"));
				else {
					String sequencia = ("SEQREM".equals(nomeCampo) ? "" : " Alternativa");
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07348", new Exception("Sequência" + sequencia +" de remessa do cadastro da conta está vazio"));
				}
			}

			// longValue drops any fractional part from the procedure result.
			return BigDecimal.valueOf(proxNro.longValue());

		}catch(SQLException et) {
			// A timeout is recognised either by SQLState HY008 with code 0 or by Oracle error 1013
			// with state 72000. Any other SQLException is rethrown unchanged.
			boolean timedout = (et.getErrorCode() == 0 && "HY008".equals(et.getSQLState())) || (et.getErrorCode() == 1013 && "72000".equals(et.getSQLState()));

			if (timedout)
				throw (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E00729", new SQLException("Geração do Nro de Remessa para '" + nomeCampo + "' demorou muito.\n Por favor, tente novamente.", et));

			throw et;

		}finally{
			if(cstmt != null){
				try{
					// A failure while closing is swallowed so it cannot replace the returned value
					// or the original exception.
					cstmt.close();
				}catch (Exception ignore){ /** excecao ignorada ao fechar o statement **/ }
			}
		}
	}

	/**
	 * Seta o nome do arquivo a ser gerado
	 */
	public void setNomeArquivo(String nome){
		this.nomeArquivo = nome;
	}
	
	/**
	 * Seta o nome do arquivo do agendador
	 */
	public void setNomeArquivoAgendador(String nome){
		this.nomeArquivoAgendador = nome;
	}
	
	/**
	 * Obtem o nome do arquivo gerado para a remessa
	 */
	public String getNomeArquivo(){
		return this.nomeArquivo;
	}

	/**
	 * Retorna o número da remessa gerada
	 */
	public BigDecimal getNumeroRemessa() {
		return numeroRemessa;
	}

	public Timestamp getDataGeracaoArquivo() {
		return dataGeracaoArquivo;
	}
	
	private void somaValorTotalCheque(Collection<Long> titulosGeracaoArquivo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			// Reset first so the total is zero if the query fails or the sum comes back null. SUM
			// over no matching rows yields NULL, which becomes zero.
			valorTotalCheque = BigDecimal.ZERO;
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("SUM(VLRCHEQUE) ");
			sql.appendSql("FROM VGFFREM ");
			sql.appendSql("WHERE ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			
			rs = sql.executeQuery();
				
			if(rs.next()){
				this.valorTotalCheque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
			}	
			
		} finally {
    		NativeSql.releaseResources(sql);
    		JdbcUtils.closeResultSet(rs);
        	JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void validarTipoTituloInativo(Collection<Long> titulosGeracaoArquivo) throws Exception{
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT TIT.CODTIPTIT, TIT.DESCRTIPTIT ");
			sql.appendSql(" FROM VGFFREM, ");
			sql.appendSql("   TGFTIT TIT ");
			// The filter's extra FROM text is appended only when it is not empty.
			if(compiledCriteriaFiltro != null && StringUtils.getEmptyAsNull(compiledCriteriaFiltro.getFrom()) != null){
				sql.appendSql(compiledCriteriaFiltro.getFrom());
			}
			sql.appendSql(" WHERE VGFFREM.CODTIPTIT = TIT.CODTIPTIT ");
			sql.appendSql("   AND TIT.ATIVO = 'N'");
			
			// With a filter, the check covers every type-E row matching the filter and every A or
			// B row of the account, not just the listed titles. The filter parameters are added
			// before the account so they match the placeholder order.
			if (compiledCriteriaFiltro != null) {
				sql.appendSql(" AND ( ");
				sql.appendSql(" ( ");
				sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
				// Moves the filter's field references from ViewFinanceiro to the VGFFREM view.
				sql.appendSql(StringUtils.replaceString(compiledCriteriaFiltro.getWhere(), "ViewFinanceiro.", "VGFFREM."));
				sql.appendSql(" ) ");
				sql.appendSql(" \tOR ");
				sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
				sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ) "); //títulos do tipo A e B não sofrem os filtros, apenas o da conta bancária
				sql.addParameter(compiledCriteriaFiltro.getParams());
				sql.addParameter(codContaBancaria);
			} else {
				sql.appendSql("   AND ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			}
			
			rs = sql.executeQuery();
				
			// The first inactive type found is enough to fail.
			if(rs.next()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00730", new Exception("Tipo de título '" + rs.getInt("CODTIPTIT") + "-" + rs.getString("DESCRTIPTIT") + "' não está ativo."));
			}
			
		} finally {
    		NativeSql.releaseResources(sql);
    		JdbcUtils.closeResultSet(rs);
        	JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Rows sort only by line text (String.compareTo). codEstrutura plays no part in ordering.
	 */
	private class DataRow implements Comparable<DataRow>{
		
		private String linha;
		private BigDecimal codEstrutura;
		
		public DataRow(BigDecimal codEstrutura, String linha){
			this.codEstrutura = codEstrutura;
			this.linha = linha;
		}

		@Override
		public int compareTo(DataRow o) {
			return this.linha.compareTo(o.linha);
		}
		
	}
	
}
