/*
 * Reacts to a destination record being loaded. If its STATUS is the waiting-for-release code, it
 * loads the release request for that record (table TGFDVM, event 84) and waits until the request
 * has a release date. It then maps the request to a denied or released status and writes that
 * status back. If the request was released at a value different from the requested one,
 * ajustaValorDestinacao rescales the linked amounts first. Finally it deletes the request. The
 * status update uses the event's JDBC connection, while rescaling and request removal each open
 * their own JapeSession transaction.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.StatusDestinacaoEnum;
import br.com.meldaria.modelcore.comercial.TipoDestinacaoEnum;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class DestinacaoVerbaMestreListener extends PersistenceEventAdapter {
	
	/**
	 * The same table key names the SQL table in updateStatus and identifies the release request
	 * when loading and deleting it, so all three uses must agree.
	 */
	private final String DEST_VERBA_MESTRE_TABELA = "TGFDVM";
	
	/**
	 * Runs on every load, but only records waiting for release cause any reads or writes.
	 */
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		checkStatus(event);
	}
	
	/**
	 * Se o registro estiver com o status AGUARDANDO LIBERACAO, verifica se já há uma liberação para o mesmo. <br/>
	 * Se tiver aprovada/negada & processada, atualiza automaticamente o status e apaga a solicitação
	 */
	private void checkStatus(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		if (isAguardandoLiberacao(vo)) {
			LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(vo.asBigDecimal("NUDESTINACAO"), DEST_VERBA_MESTRE_TABELA, 84, BigDecimal.ZERO);
			
			// A waiting record with no release request is an inconsistency, so loading fails with
			// CORE_E06910 instead of leaving the record stuck.
			if (liberacaoVO == null)
				throw SKError.registry(TSLevel.ERROR, "CORE_E06910", new Exception("Destinação com status AGUARDANDO LIBERAÇÃO porém não há liberação solicitada!"));
			
			// No release date means the approver has not decided yet, so nothing is written and
			// the next load checks again.
			if (liberacaoVO.getDHLIB() == null)
				return; // Não foi aprovada/negada, deixa aguardando...
			
			// Only REPROVADO equal to "S", in any case, means denied; null, empty or any other
			// value counts as released.
			StatusDestinacaoEnum status = StringUtils.getNullAsEmpty(liberacaoVO.getREPROVADO()).equalsIgnoreCase("S") ? StatusDestinacaoEnum.NEGADO : StatusDestinacaoEnum.LIBERADO;
			
			// compareTo ignores scale, so 100.0 against 100.00 needs no adjustment; denied
			// requests never rescale amounts.
			boolean liberadoValorInferior = status == StatusDestinacaoEnum.LIBERADO && liberacaoVO.getVLRTOTAL().compareTo(liberacaoVO.getVLRLIBERADO()) != 0;
			if (liberadoValorInferior)
				ajustaValorDestinacao(vo.asBigDecimal("NUDESTINACAO"), vo.asString("TIPODEST"), liberacaoVO.getVLRTOTAL(), liberacaoVO.getVLRLIBERADO());
			
			// The new status is set on the loaded VO as well, so the caller sees it without
			// reloading.
			vo.setProperty("STATUS", status.getSigla());
			
			// The status is written before the request is removed; a failure in either step is
			// only printed, so the other step still runs.
			updateStatus(event.getJdbcWrapper(), vo);
			removeLiberacao(vo.asBigDecimal("NUDESTINACAO"));
		}
	}
	
	private void removeLiberacao(final BigDecimal nuDestinacao) {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(84, nuDestinacao, DEST_VERBA_MESTRE_TABELA);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	private boolean isAguardandoLiberacao(DynamicVO vo) {
		// A null STATUS becomes an empty string, which never matches the waiting code.
		String status = StringUtils.getNullAsEmpty(vo.getProperty("STATUS"));
		return StatusDestinacaoEnum.AGUARDANDO_LIBERACAO.getSigla().equalsIgnoreCase(status);
	}
	
	private void updateStatus(JdbcWrapper jdbc, DynamicVO vo) {
		NativeSql updateSql = null;
		try {
			updateSql = new NativeSql(jdbc);
			updateSql.appendSql(" UPDATE " + DEST_VERBA_MESTRE_TABELA + " SET STATUS = :STATUS WHERE NUDESTINACAO = :NUDESTINACAO");
			
			updateSql.setNamedParameter("NUDESTINACAO", vo.asBigDecimal("NUDESTINACAO"));
			updateSql.setNamedParameter("STATUS", vo.asString("STATUS"));
			
			updateSql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(updateSql);
		}
	}

	/**
	 * Each linked amount is rescaled as vlrLiberado times (amount / vlrSolicitado), with the ratio
	 * rounded to two decimals HALF_UP. With 1000 requested and 600 released, an amount of 250
	 * gives 0.25 and 150.00, while 333 gives 0.33 and 198.00. The rescaled amounts may therefore
	 * not add up exactly to the released value. A zero vlrSolicitado makes divide throw
	 * ArithmeticException.
	 */
	private void ajustaValorDestinacao(final BigDecimal nuDestinacao, final String tipoDest, final BigDecimal vlrSolicitado, final BigDecimal vlrLiberado) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					Collection<Element> verbas = GestaoVerbaHelper.listDestinacaoByNudestinacao(nuDestinacao);
					
					TipoDestinacaoEnum tipo = TipoDestinacaoEnum.getTipo(tipoDest);
					
					for (Element verba : verbas) {
						
						BigDecimal valor = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VALOR");
						BigDecimal proporcao = valor.divide(vlrSolicitado, 2, RoundingMode.HALF_UP);
						BigDecimal novoValor = vlrLiberado.multiply(proporcao);
						verba.setAttribute("VERBA_VLRDESTINAR", novoValor.toString());
					}
					
					// The new VERBA_VLRDESTINAR attributes are saved in one call after the loop;
					// the cast needs the helper to have returned a List.
					GestaoVerbaHelper.atualizaValorDestinacaoVerbas(nuDestinacao, (List<Element>) verbas);
					
					// Every destination type gets the verba update above; only these three types
					// also get their type-specific rows rescaled.
					if (TipoDestinacaoEnum.FINANCEIRO == tipo) {
						Collection<DynamicVO> financeirosDestVO = GestaoVerbaHelper.getDestinacoes(nuDestinacao, "DestinacaoFinanceiros");
						List<Element> financeiros = new ArrayList<Element>();
						
						for (DynamicVO finVO : financeirosDestVO) {
							Element fin = new Element("fin");
							
							BigDecimal valor = finVO.asBigDecimal("VALOR");
							BigDecimal proporcao = valor.divide(vlrSolicitado, 2, RoundingMode.HALF_UP);
							BigDecimal novoValor = vlrLiberado.multiply(proporcao);
							
							fin.setAttribute("NUFIN", finVO.asBigDecimal("NUFIN").toString());
							fin.setAttribute("DESPESA_VLRUTILIZAR", novoValor.toString());
							financeiros.add(fin);
						}
						
						GestaoVerbaHelper.atualizaValorDestinacaoFinanceiros(nuDestinacao, financeiros);
					}
					
					if (TipoDestinacaoEnum.REBAIXA_PRECO == tipo) {
						Collection<DynamicVO> promocoesVO = GestaoVerbaHelper.getDestinacoes(nuDestinacao, "DestinacaoPreco");
						// Only the first price-reduction row is used, and it receives vlrLiberado
						// whole rather than a proportion; an empty result makes next() throw
						// NoSuchElementException.
						DynamicVO promocaoVO = promocoesVO.iterator().next();
						
						Element desconto = new Element("desconto");
						desconto.setAttribute("NUPROMOCAO", promocaoVO.asBigDecimal("NUPROMOCAO").toString());
						
						GestaoVerbaHelper.atualizaValorDestinacaoRebPreco(nuDestinacao, vlrLiberado, desconto);
					}
					
					if (TipoDestinacaoEnum.REBAIXA_CUSTO == tipo) {
						Collection<DynamicVO> produtosDestVO = GestaoVerbaHelper.getDestinacoes(nuDestinacao, "RebaixaDeCusto");
						List<Element> produtos = new ArrayList<Element>();
						
						for (DynamicVO prodVO: produtosDestVO) {
							Element prod = new Element("prod");
							
							// Cost-reduction rows are scaled from their own VLRDESTINAR, by the
							// same ratio rule as the verbas.
							BigDecimal valor = prodVO.asBigDecimal("VLRDESTINAR");
							BigDecimal proporcao = valor.divide(vlrSolicitado, 2, RoundingMode.HALF_UP);
							BigDecimal novoValor = vlrLiberado.multiply(proporcao);
							
							prod.setAttribute("CODPROD", prodVO.asBigDecimal("CODPROD").toString());
							prod.setAttribute("VLRDESTINAR", novoValor.toString());
							
							produtos.add(prod);
						}
						
						GestaoVerbaHelper.atualizaValorDestinacaoRebCusto(nuDestinacao, produtos);
					}
				}
			});
		} finally {
			// The session is closed even when the transaction throws. The exception then reaches
			// checkStatus, so the status is neither updated nor is the request removed.
			JapeSession.close(hnd);
		}
	}
}
