/*
 * Guards the header rows of the TRICAB table and keeps a per-environment "last reference" column
 * on the company record (EmpresaFinanceiro) in step with them. On insert, it loads the company and
 * checks the environment type, that the reference date is day 1, that the date lies inside the
 * company's validity window, and that no row exists yet for the same company, date and
 * environment. Only then does it move the company's column forward and zero the header's counters.
 * On delete, it first refuses when generated events exist, then recomputes the company column from
 * the headers that remain.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ReinfUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.ejb.FinderException;

public class CabecalhoReinfListener extends PersistenceEventAdapter {

  /**
   * Validation order matters: every check runs before the company entity is written, so a rejected
   * insert leaves the company's stored reference untouched.
   */
  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO cabReinfVO = (DynamicVO) event.getVo();
    
    // Carregando empresa
    PersistentLocalEntity empEntity = null;
    DynamicVO empVO = null;
    try {
      // The company is looked up by the header's CODEMP. A missing company is turned into error
      // CORE_E01343 instead of escaping as a FinderException.
      empEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EmpresaFinanceiro", cabReinfVO.asBigDecimal("CODEMP"));
      empVO = (DynamicVO) empEntity.getValueObject();
    } catch (FinderException e) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01343", new Exception("Não existe cadastro nas preferências da empresa para o código informado: " + cabReinfVO.asBigDecimal("CODEMP") + ".") );
    }
    
    // Validando Tipo de Ambiente
    ReinfUtils.validarTipoAmbiente(cabReinfVO.asString("TPAMB"));

    // Validando Referência
    validarReferencia(cabReinfVO);
    
    // Validando Data de Referência com as informações de válidade do REINF na empresa     
    validarDataValidadeEmpresa(cabReinfVO, empVO);
    
    // Validando se a referência já foi cadastrada anteriormente
    validaReferenciaJaCadastrada(event.getJdbcWrapper(), cabReinfVO);
    
    // The environment type selects which company column holds the last reference. An empty name
    // means no column is kept for that environment, so the company is not updated.
    String nomeColuna = ReinfUtils.getNomeColunaReferenciaPeloAmbiente(cabReinfVO.asString("TPAMB"));
    if ( StringUtils.isNotEmpty(nomeColuna) ) {
      // The column only moves forward. With a stored value on day 1 of one month and a new DTREF
      // on day 1 of the next, the date-only comparison is negative and the column is updated. A
      // DTREF earlier than the stored value leaves it unchanged. A null column is always filled.
      if ( empVO.asTimestamp(nomeColuna) == null || TimeUtils.compareOnlyDates(empVO.asTimestamp(nomeColuna), cabReinfVO.asTimestamp("DTREF")) < 0 ) {
        // atualiza a última referência por ambiente na empresa
        empVO.setProperty(nomeColuna, cabReinfVO.asTimestamp("DTREF"));
        // Writes the changed value object back through the entity so the new reference is
        // persisted with the company.
        empEntity.setValueObject((EntityVO) empVO);
      }
    }
    
    // A new header starts with its sequence and all six event summary counters at zero, whatever
    // the caller supplied.
    cabReinfVO.setProperty("SEQUENCIAATUAL", BigDecimal.ZERO);
    
    // Dados sumarizados
    cabReinfVO.setProperty("EVTTOTAIS", BigDecimal.ZERO);
    cabReinfVO.setProperty("EVTPENDENTE", BigDecimal.ZERO);
    cabReinfVO.setProperty("EVTENVIADO", BigDecimal.ZERO);
    cabReinfVO.setProperty("EVTAGUARCORRECAO", BigDecimal.ZERO);
    cabReinfVO.setProperty("EVTERROEVTPRIOR", BigDecimal.ZERO);
    cabReinfVO.setProperty("EVTFINALIZADO", BigDecimal.ZERO);
  }
  
  /**
   * Requires DTVALINIREINF on the company. DTREF must then fall between that date and
   * DTVALFINREINF by calendar date alone; when DTVALFINREINF is empty, the current time is the
   * upper bound, so a reference later than today is rejected.
   */
  private void validarDataValidadeEmpresa(DynamicVO cabReinfVO, DynamicVO empVO) throws Exception {
  	// Validando preenchimento da data inicial de validade
    if ( empVO.asTimestamp("DTVALINIREINF") == null ) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01344", new Exception("Não é possível salvar o cadastro para a empresa informada, pois a mesma está sem a \"Data Validade Inicial Reinf\" prenchida nas preferências da empresa. Verifique!"));
    }
    
    // Validando a data de referência no intervalo da data de validade inicial e final do Reinf
    Timestamp dtFinalValidade = empVO.asTimestamp("DTVALFINREINF") != null ? empVO.asTimestamp("DTVALFINREINF") : TimeUtils.getNow();
  	// Both bounds are inclusive because only strictly smaller or strictly greater comparisons
  	// throw. A DTREF equal to the start date or the end date passes; one day past the end fails
  	// with CORE_E01345, and the message shows both bounds as dd/MM/yyyy.
  	if ( TimeUtils.compareOnlyDates(cabReinfVO.asTimestamp("DTREF"), empVO.asTimestamp("DTVALINIREINF")) < 0
      || TimeUtils.compareOnlyDates(cabReinfVO.asTimestamp("DTREF"), dtFinalValidade) > 0 ) 
    {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01345", new Exception("O campo \"Dt. Referência\" está fora do intervalo das datas de validade "
      		+ "do Reinf configurada nas preferências da empresa. Data Validade Inicial Reinf: " + StringUtils.formatTimestamp(empVO.asTimestamp("DTVALINIREINF"), "dd/MM/yyyy") 
      		+ " e Data Validade Final Reinf: " + StringUtils.formatTimestamp(dtFinalValidade, "dd/MM/yyyy")  + ". Verifique!"));
    }
  }

  /**
   * Reads DTREF in the default calendar and rejects it with CORE_E01346 unless its day of month is
   * 1; a date on day 15, for example, fails.
   */
  private void validarReferencia(DynamicVO cabReinfVO) throws Exception {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(cabReinfVO.asTimestamp("DTREF"));
    if ( calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01346", new Exception("Dia para \"Data de Referência\" deve ser 01."));
    }
  }

  /**
   * The checks run before the company is updated, so a blocked delete leaves the company's
   * last-reference column unchanged.
   */
  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO cabReinfVO = (DynamicVO) event.getVo();
    JdbcWrapper jdbc = event.getJdbcWrapper();
    
    validacoesParaDelecao(jdbc, cabReinfVO);
    
    atualizarDadosEmpresa(jdbc, cabReinfVO);
  }
  
  /**
   * Recomputes the company's last reference for this environment as the latest DTREF among the
   * company's other headers with the same TPAMB. If none remain, it passes null.
   */
  private void atualizarDadosEmpresa(JdbcWrapper jdbc, DynamicVO cabReinfVO) throws Exception {
  	NativeSql sqlExisteDadosPeloAmbiente = null;
  	ResultSet rsetExisteDadosPeloAmbiente = null;
  	try {
  		sqlExisteDadosPeloAmbiente = new NativeSql(jdbc);
  		sqlExisteDadosPeloAmbiente.appendSql(" SELECT MAX(DTREF) AS DTREF ");
  		sqlExisteDadosPeloAmbiente.appendSql(" FROM TRICAB ");
  		sqlExisteDadosPeloAmbiente.appendSql(" WHERE CODEMP = :CODEMP ");
  		// Excluding the current DTREF leaves out the row being deleted. Suppose headers exist for
  		// months one, two and three and month three is deleted: MAX returns month two, which
  		// becomes the new stored reference.
  		sqlExisteDadosPeloAmbiente.appendSql(" \t   AND DTREF <> :DTREF ");
  		sqlExisteDadosPeloAmbiente.appendSql(" \t   AND TPAMB = :TPAMB ");
  		
  		sqlExisteDadosPeloAmbiente.setNamedParameter("CODEMP", cabReinfVO.asBigDecimal("CODEMP"));
  		sqlExisteDadosPeloAmbiente.setNamedParameter("DTREF", cabReinfVO.asTimestamp("DTREF"));
  		sqlExisteDadosPeloAmbiente.setNamedParameter("TPAMB", cabReinfVO.asString("TPAMB"));
  		
  		rsetExisteDadosPeloAmbiente = sqlExisteDadosPeloAmbiente.executeQuery();
  		// MAX over no matching rows still yields a single row whose value is null, so the null
  		// test, not next() alone, decides whether the column is cleared.
  		if ( rsetExisteDadosPeloAmbiente.next() && rsetExisteDadosPeloAmbiente.getTimestamp("DTREF") != null ) {
  			atualizarReferenciaEmpresa(cabReinfVO, rsetExisteDadosPeloAmbiente.getTimestamp("DTREF"));  			
  		} else {
  			atualizarReferenciaEmpresa(cabReinfVO, null);
  		}
		} finally {
			NativeSql.releaseResources(sqlExisteDadosPeloAmbiente);
			JdbcUtils.closeResultSet(rsetExisteDadosPeloAmbiente);
		}
  }
  
  /**
   * Unlike the insert path, this sets the column unconditionally, so it can move backward or
   * become null. Loading the company again here yields its current state rather than one read
   * earlier in the event.
   */
  private void atualizarReferenciaEmpresa(DynamicVO cabReinfVO, Timestamp newReferencia) throws Exception {
  	// Carregando empresa
    PersistentLocalEntity empEntity = null;
    DynamicVO empVO = null;
    try {
      empEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EmpresaFinanceiro", cabReinfVO.asBigDecimal("CODEMP"));
      empVO = (DynamicVO) empEntity.getValueObject();
    } catch (FinderException ignored ) {}
    
    String nomeColuna = ReinfUtils.getNomeColunaReferenciaPeloAmbiente(cabReinfVO.asString("TPAMB"));
    if ( StringUtils.isNotEmpty(nomeColuna) ) {
    	// atualiza a última referência por ambiente na empresa
      empVO.setProperty(nomeColuna, newReferencia);
      empEntity.setValueObject((EntityVO) empVO);
    }
  }
  
	/**
	 * Runs before the insert, so the new row is not yet in TRICAB. Any existing row with the same
	 * CODEMP, DTREF and TPAMB makes it throw CORE_E01347.
	 */
	private void validaReferenciaJaCadastrada(JdbcWrapper jdbc, DynamicVO cabReinfVO) throws Exception {
		NativeSql sqlCabReinf = null;
		ResultSet rsetCabReinf = null;
		try {
			sqlCabReinf = new NativeSql(jdbc);
			sqlCabReinf.appendSql(" SELECT 1 ");
			sqlCabReinf.appendSql(" FROM TRICAB ");
			sqlCabReinf.appendSql(" WHERE CODEMP = :CODEMP ");
			sqlCabReinf.appendSql("    AND DTREF = :DTREF ");
			sqlCabReinf.appendSql("    AND TPAMB = :TPAMB ");
			
			sqlCabReinf.setNamedParameter("CODEMP", cabReinfVO.asBigDecimal("CODEMP"));
			sqlCabReinf.setNamedParameter("DTREF", cabReinfVO.asTimestamp("DTREF"));
			sqlCabReinf.setNamedParameter("TPAMB", cabReinfVO.asString("TPAMB"));
			
			rsetCabReinf = sqlCabReinf.executeQuery();
			if ( rsetCabReinf.next() ) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01347", new Exception("Já existe um cadastro realizado para esta Empresa com esta Data de Referência e para este Tipo de Ambiente."));
			}
		} finally {
			NativeSql.releaseResources(sqlCabReinf);
			JdbcUtils.closeResultSet(rsetCabReinf);
		}
	}
  
	/**
	 * When neither check finds an event, it returns normally and the delete continues. The error
	 * raised depends on TPAMB: the value "1" selects one message, and any other value selects the
	 * alternative.
	 */
	private void validacoesParaDelecao(JdbcWrapper jdbc, DynamicVO cabReinfVO) throws Exception {
		// The session property defaults to false. When it is true, every deletion check is skipped
		// and the delete goes straight on to the company update.
		if ( JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeliv.delecao.reinf.pre.producao", false) ) {
			return;
		}
		
		// The finalized-status query runs first, so a reference with finalized events gets error
		// CORE_E01349 or CORE_E01348 instead of the more general message for any generated event.
		if ( existeEventoGerado(jdbc, cabReinfVO, true) ) {
			if ( "1".equals(cabReinfVO.asString("TPAMB")) ) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01349", new Exception("Existem eventos gerados para esta referência que já foram finalizados na receita. Não é possível excluí-la."));
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01348", new Exception("Existem eventos gerados para esta referência que já foram finalizados na receita. Para excluí-la é necessário acionar a opção \"Limpar Base de Dados\" em outras opções."));
			}
		}
  	
  	if ( existeEventoGerado(jdbc, cabReinfVO, false) ) {
  		if ( "1".equals(cabReinfVO.asString("TPAMB")) ) {
  			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01351", new Exception("Existem eventos gerados para esta referência. Para excluí-la é necessário acionar a opção \"Excluir Referência Produção\" em outras opções."));
  		} else {
  			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01350", new Exception("Existem eventos gerados para esta referência. Para excluí-la é necessário acionar a opção \"Excluir Referência Pré-Produção\" em outras opções."));
  		}
  	}
  }

  /**
   * Runs the query stored in queExisteEventoGerado.sql with the header's CODEMP, DTREF and TPAMB,
   * and reports whether it returned at least one row. The flag changes the query text before it
   * runs.
   */
  private boolean existeEventoGerado(JdbcWrapper jdbc, DynamicVO cabReinfVO, boolean considerarStatusFinalizado) throws Exception {
    boolean existeEventoGerado = false;
    NativeSql sqlExisteEventoGerado = null;
    ResultSet rsetExisteEventoGerado = null;
    try {
      sqlExisteEventoGerado = new NativeSql(jdbc);
      // The SQL text is loaded as a resource located relative to this class, so the file must be
      // packaged alongside it.
      sqlExisteEventoGerado.loadSql(this.getClass(), "queExisteEventoGerado.sql");
      sqlExisteEventoGerado.setNamedParameter("CODEMP", cabReinfVO.asBigDecimal("CODEMP"));
      sqlExisteEventoGerado.setNamedParameter("DTREF", cabReinfVO.asTimestamp("DTREF"));
      sqlExisteEventoGerado.setNamedParameter("TPAMB", cabReinfVO.asString("TPAMB"));
      if ( considerarStatusFinalizado ) {
      	// Calls removeSQLComment with the CONSIDERAR_STATUS marker, which alters the loaded query
      	// only when finalized status is to be considered.
      	sqlExisteEventoGerado.removeSQLComment("CONSIDERAR_STATUS");
      }
      rsetExisteEventoGerado = sqlExisteEventoGerado.executeQuery();
      existeEventoGerado = rsetExisteEventoGerado.next();
    } finally {
      NativeSql.releaseResources(sqlExisteEventoGerado);
      JdbcUtils.closeResultSet(rsetExisteEventoGerado);
    }
    return existeEventoGerado;
  }

}
