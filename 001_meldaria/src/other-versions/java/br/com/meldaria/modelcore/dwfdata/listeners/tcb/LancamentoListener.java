/*
 * Checks each entry row against its company's accounting settings before insert, update and
 * delete. Insert and update first reduce REFERENCIA and DTMOV to plain dates. They then require
 * REFERENCIA to lie within the company's accounting period, move the company's REFERENCIA back
 * when the entry's is earlier, and check DTMOV against the month of REFERENCIA and the account's
 * dates in TCBPLA. Delete runs only the period check and the company reference update. The company
 * row comes from EmpresaContabilidade, keyed by the entry's CODEMP.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.ContabilidadeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdom.Element;

	public class LancamentoListener extends PersistenceEventAdapter   {

	 /**
	  * Key of the client event sent when the company reference moves back; its payload carries the
	  * old and new dates.
	  */
	 public static final String ATUALIZAR_REFERENCIA_EMPRESA = "br.com.meldaria.mgecontab.atualizar.referencia.empresa";
		
		@Override
		public void beforeInsert(PersistenceEvent event) throws Exception {
			DynamicVO lancamentoVO = (DynamicVO) event.getVo();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			ContabilidadeUtils.convertToOnlyDate(lancamentoVO, "REFERENCIA");
			ContabilidadeUtils.convertToOnlyDate(lancamentoVO, "DTMOV");
			
			validaPeriodoContabil(dwfFacade, lancamentoVO);
			atualizaReferenciaEmpresa(dwfFacade, lancamentoVO);
			
			// The time is cleared again after the period checks; update does not repeat this step.
			if (lancamentoVO.asTimestamp("DTMOV")!= null) {
				lancamentoVO.setProperty("DTMOV", TimeUtils.clearTime(lancamentoVO.asTimestamp("DTMOV")));			
			}
			
			validarDataLancamento(event.getJdbcWrapper(), lancamentoVO);
		}

		
		@Override
		public void beforeUpdate(PersistenceEvent event) throws Exception {
			DynamicVO newLancamentoVO = (DynamicVO) event.getVo();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
			ContabilidadeUtils.convertToOnlyDate(newLancamentoVO, "REFERENCIA");
			ContabilidadeUtils.convertToOnlyDate(newLancamentoVO, "DTMOV");
			
			validaPeriodoContabil(dwfFacade, newLancamentoVO);
			atualizaReferenciaEmpresa(dwfFacade, newLancamentoVO);
			validarDataLancamento(event.getJdbcWrapper(), newLancamentoVO);
		}

		
		public void beforeDelete(PersistenceEvent event) throws Exception {
			DynamicVO lancamentoVO = (DynamicVO) event.getVo();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			validaPeriodoContabil(dwfFacade, lancamentoVO);
			atualizaReferenciaEmpresa(dwfFacade, lancamentoVO);
		}
		
		/**
		 * Both bounds are inclusive and compared by date only, so a REFERENCIA equal to
		 * DTINICPERCTB or DTFIMPERCTB passes.
		 */
		private void validaPeriodoContabil(EntityFacade dwfFacade, DynamicVO lancamentoVO) throws Exception {
			DynamicVO empresaContabilidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] {lancamentoVO.asBigDecimal("CODEMP")});
			if (!(TimeUtils.compareOnlyDates(lancamentoVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("DTINICPERCTB")) >= 0 && 
				  TimeUtils.compareOnlyDates(lancamentoVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("DTFIMPERCTB")) <= 0)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02206", new Exception("Não é possível inserir, alterar ou deletar um lançamento com referência fora do período contábil."));
			}				
		}
		
		/**
		 * The company's REFERENCIA only moves earlier. If the entry's reference precedes it, the
		 * client is notified and the company value object is written back with the entry's date; a
		 * later or equal date leaves it unchanged.
		 */
		private void atualizaReferenciaEmpresa(EntityFacade dwfFacade, DynamicVO lancamentoVO) throws Exception {
			PersistentLocalEntity empresaContabilidadeEntity = dwfFacade.findEntityByPrimaryKey("EmpresaContabilidade", new Object[]{lancamentoVO.asBigDecimal("CODEMP")});
			DynamicVO empresaContabilidadeVO = (DynamicVO) empresaContabilidadeEntity.getValueObject();

			if (TimeUtils.compareOnlyDates(lancamentoVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("REFERENCIA")) < 0) {
				// The event is built before the property is overwritten, so it can still read the
				// old date.
				lancarClientEventAtualizacaoReferencia(empresaContabilidadeVO.asTimestamp("REFERENCIA"), lancamentoVO.asTimestamp("REFERENCIA"));
				empresaContabilidadeVO.setProperty("REFERENCIA", lancamentoVO.asTimestamp("REFERENCIA"));
				empresaContabilidadeEntity.setValueObject((EntityVO) empresaContabilidadeVO);
			}
		}

		/**
		 * When no ServiceContext is current, no event is sent. Both dates are sent as dd/MM/yyyy
		 * text inside an InfoAtualizacao element.
		 */
		private void lancarClientEventAtualizacaoReferencia(Timestamp oldReferencia, Timestamp newReferencia) throws Exception {
			if (ServiceContext.getCurrent() != null) {
				Element infoAtualizacao = new Element("InfoAtualizacao");
				XMLUtils.addContentElement(infoAtualizacao, "OLDREFERENCIA", StringUtils.formatTimestamp(oldReferencia, "dd/MM/yyyy"));
				XMLUtils.addContentElement(infoAtualizacao, "NEWREFERENCIA", StringUtils.formatTimestamp(newReferencia, "dd/MM/yyyy"));
				
			 ServiceContext.getCurrent().addClientEvent(ATUALIZAR_REFERENCIA_EMPRESA, infoAtualizacao);
			}
		}
		
		/**
		 * Opens the session of the event's own wrapper. DTMOV must fall in the same calendar month
		 * and year as REFERENCIA, and then within the account's DTINCLUSAO and DTINATIV from
		 * TCBPLA. Both bounds are inclusive, and an account with no row there is not checked.
		 */
		private void validarDataLancamento(JdbcWrapper jdbc, DynamicVO voLcto) throws Exception {
			jdbc.openSession();
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

			Timestamp dataLancamento = voLcto.asTimestamp("DTMOV");
			Timestamp dataReferencia = voLcto.asTimestamp("REFERENCIA");
			BigDecimal conta = voLcto.asBigDecimal("CODCTACTB");

			if (!verificaMesAnoIgual(dataLancamento, dataReferencia)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02210", new Exception("A data de movimento ("
						+ format.format(dataLancamento) + ") deve estar dentro da referência ("
						+ format.format(dataReferencia) + ") do lançamento contábil."));

			} 
			
			//Validar data de inativação e data de inclusão
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);
				sql.addParameter(conta);
				String sqlQuery = "SELECT DTINCLUSAO, DTINATIV FROM TCBPLA WHERE CODCTACTB = ?";
				rset = sql.executeQuery(sqlQuery);
				if (rset.next()) {
					Timestamp dataInclusao = rset.getTimestamp("DTINCLUSAO");
					Timestamp dataInativacao = rset.getTimestamp("DTINATIV");
					// The message depends on which bounds exist: a range message when both dates
					// are set, otherwise one naming the single bound that was crossed.
					if (dataInclusao != null && dataLancamento.before(dataInclusao)) {
						if (dataInativacao != null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02208", new Exception(
									"A data de lançamento para a conta " + conta + " deve ser de " + format.format(dataInclusao)
											+ " a " + format.format(dataInativacao) + "."));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02207", new Exception(
									"A data de lançamento para a conta " + conta + " deve ser maior ou igual a " + format.format(dataInclusao) + "."));
						}
					} else if (dataInativacao != null && dataLancamento.after(dataInativacao)) {
						if (dataInclusao != null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02208", new Exception(
									"A data de lançamento para a conta " + conta + " deve ser de " + format.format(dataInclusao)
											+ " a " + format.format(dataInativacao) + "."));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02209", new Exception(
									"A data de lançamento para a conta " + conta + " deve ser menor ou igual a " + format.format(dataInativacao) + "."));
						}
					}
				}
			} finally {
				// Runs after success and after the validation exceptions above alike, so the
				// result set and the statement are released either way.
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(sql);
			}					

		}

		/**
		 * Compares MONTH and YEAR in the default Calendar time zone and ignores the day, so any
		 * two dates in the same month pass.
		 */
		private Boolean verificaMesAnoIgual(Date data1, Date data2) {
			Calendar calData1 = Calendar.getInstance();
			calData1.setTime(data1);

			Calendar calData2 = Calendar.getInstance();
			calData2.setTime(data2);

			return calData1.get(Calendar.MONTH) == calData2.get(Calendar.MONTH)
					&& calData1.get(Calendar.YEAR) == calData2.get(Calendar.YEAR);
		}

	}
