/*
 * Records traceability events for cheques tied to financial movements: each event finds or creates
 * a Cheque row, sets its STATUS and appends an EventosCheque row whose DETALHE holds a JSON
 * snapshot. The public registrar methods decide which movements qualify, by the
 * CHEQUERASTREADO_CMC7 flag, by NUCHQ above zero, or by finder queries on NUBCO, NURENEG or NUFIN.
 * They wrap each qualifying movement in an EventoCheque subtype and hand it to registrarEvento.
 * registrarEvento calls buildEventoVO, which branches on the event subtype to pick the status and
 * JSON content, using buildFinanceiro and buildConta for the snapshots and getUltimoEvento to
 * rebuild a status from history. registrarDesconciliacao is the one path that deletes events and
 * writes a status directly instead of adding an event.
 */
package br.com.meldaria.modelcore.cheque;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

/**
 * Classe de funções de suporte para rastreabilidade de cheques.
 */
public class RastreabilidadeChequeUtil {

	/**
	 * Session property key that registrarCheque resets to null, and only after it has recorded a
	 * receipt or issue event.
	 */
	public static final String INFORMANDO_CMC7_MOVFIN = "br.com.meldaria.mgefin.alterando.CMC7.movfin";

	/**
	 * Verifica se está habilitada a escrita de eventos para rastreabilidade de cheques.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static boolean usaRastreabilidadeCheque() throws Exception {
		// Reads the boolean system parameter. None of the registrar methods here consult it, so
		// the gating has to happen before they are called.
		return MGECoreParameter.getParameterAsBoolean("mgefin.usa.rastreabilidade.cheque");
	}

	/**
	 * Registra eventos de recebimento ou emissão de cheque, observando a existência de preenchimento da informação do cmc7 no movimento financeiro
	 *
	 * @param finVO
	 * @throws Exception
	 */
	public static void registrarCheque(DynamicVO finVO) throws Exception {
		// Only movements flagged CHEQUERASTREADO_CMC7 produce a receipt or issue event. Any other
		// movement is ignored without error, and the session property is left as it was.
		if (finVO.asBoolean("CHEQUERASTREADO_CMC7")) {
			EventoCheque evt = new RecebimentoEmissaoCheque();
			evt.setFinVO(finVO);

			registrarEvento(evt);

			// Clears the CMC7 session marker once the event and any new cheque exist.
			JapeSession.putProperty(INFORMANDO_CMC7_MOVFIN, null);
		}
	}

	/**
	 * Registra evento de baixa de cheque, observando a existência de preenchimento da informação do cmc7 no movimento financeiro
	 *
	 * @param finVO
	 * @throws Exception
	 */
	public static void registrarBaixa(DynamicVO finVO) throws Exception {
		// Same flag gate as registrarCheque. A settlement event may also create the cheque when
		// none is linked to this NUFIN yet.
		if (finVO.asBoolean("CHEQUERASTREADO_CMC7")) {
			EventoCheque evt = new BaixaCheque();
			evt.setFinVO(finVO);

			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de renegociação de cheques
	 *
	 * @param nuReneg
	 * @throws Exception
	 */
	public static void registrarRenegociacao(BigDecimal nuReneg) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Matches NURENEG by absolute value, so both signs of one renegotiation are found. For
		// example, movements with NURENEG 15 and -15 both match nuReneg 15. Only rows with RECDESP
		// 0 and a cheque number above zero qualify.
		Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.RECDESP = 0 AND nullValue(this.NUCHQ, 0) > 0 AND ABS(this.NURENEG) = ?", new Object[] { nuReneg }));
		for (DynamicVO finVO : financeiros) {
			RenegociacaoCheque evt = new RenegociacaoCheque();
			evt.setFinVO(finVO);
			evt.setNuReneg(nuReneg);

			// Each matching movement gets its own event, so an empty result records nothing.
			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de antecipação de cheque
	 *
	 * @param movimentoBancarioVO
	 * @param dhDesconto
	 * @throws Exception
	 */
	public static void registrarAntecipacao(DynamicVO movimentoBancarioVO, Timestamp dhDesconto) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Collects every cheque-bearing movement linked to the bank movement's NUBCO. The same
		// discount timestamp is set on each event.
		Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "nullValue(this.NUCHQ, 0) > 0 AND this.NUBCO = ?", new Object[] { movimentoBancarioVO.asBigDecimal("NUBCO") }));
		for (DynamicVO finVO : financeiros) {
			EventoCheque evt = new AntecipacaoCheque();
			evt.setFinVO(finVO);
			((AntecipacaoCheque)evt).setDhDesconto(dhDesconto);

			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de estorno de renegociação
	 * 
	 * @param nuReneg
	 * @param origens títulos desdobrados da renegociação
	 * @param destinos títulos a receber renegociados
	 * @throws Exception
	 */
	public static void registrarEstornoRenegociacao(BigDecimal nuReneg, Collection<DynamicVO> origens, Collection<DynamicVO> destinos) throws Exception {

		// Every origin that carries a cheque gets its own event, and each event receives the full
		// origin and destination collections. With three cheque-bearing origins, both lists are
		// serialised three times.
		for (DynamicVO finVO : origens) {
			if (finVO.asBigDecimalOrZero("NUCHQ").compareTo(BigDecimal.ZERO) > 0) {
				EstornoRenegociacaoCheque evt = new EstornoRenegociacaoCheque();
				evt.setFinVO(finVO);
				evt.setNuReneg(nuReneg);
				evt.addAllOrigens(origens);
				evt.addAllDestinos(destinos);

				registrarEvento(evt);
			}
		}
	}

	/**
	 * Registra evento de estorno
	 *
	 * @param finVO
	 * @throws Exception
	 */
	public static void registrarEstorno(DynamicVO finVO) throws Exception {
		// asBigDecimalOrZero treats a null NUCHQ as zero, so movements without a cheque are
		// skipped.
		if (finVO.asBigDecimalOrZero("NUCHQ").compareTo(BigDecimal.ZERO) > 0) {
			EstornoCheque evt = new EstornoCheque();
			evt.setFinVO(finVO);

			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de devolução de cheque
	 *
	 * @param devolucaoChequeVO
	 * @throws Exception
	 */
	public static void registrarDevolucao(DynamicVO financeiroOrigemVO, DynamicVO devolucaoChequeVO, BigDecimal numDev) throws Exception {
		// Only the origin movement's cheque number decides. devolucaoChequeVO later supplies
		// NUDEV, ALINEACHEQDEV, NUFINREC and NUFINDESP to buildEventoVO.
		if (financeiroOrigemVO.asBigDecimalOrZero("NUCHQ").compareTo(BigDecimal.ZERO) > 0) {
			DevolucaoCheque evt = new DevolucaoCheque();
			evt.setFinVO(financeiroOrigemVO);
			evt.setDevolucaoVO(devolucaoChequeVO);

			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de transferência de cheque
	 *
	 * @param nuFin
	 * @throws Exception
	 */
	public static void registarTransferencia(BigDecimal nuFin, BigDecimal numTransf, BigDecimal codCtaBcoOrig, BigDecimal codCtaBcoDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Loads the movement by primary key. The account codes passed here can be replaced later
		// by the stored transfer record when numTransf is above zero.
		DynamicVO finVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
		if (finVO.asBigDecimalOrZero("NUCHQ").compareTo(BigDecimal.ZERO) > 0) {
			EventoCheque evt = new TransferenciaCheque();
			evt.setFinVO(finVO);
			((TransferenciaCheque)evt).setNumTransf(numTransf);
			((TransferenciaCheque)evt).setCodCtaBcoOrig(codCtaBcoOrig);
			((TransferenciaCheque)evt).setCodCtaBcoDest(codCtaBcoDest);

			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de conciliação de cheque
	 *
	 * @param movimentoBancarioVO
	 * @throws Exception
	 */
	public static void registrarConciliacao(DynamicVO movimentoBancarioVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// First tries the movements linked directly to the bank movement being reconciled.
		Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "nullValue(this.NUCHQ, 0) > 0 AND this.NUBCO = ?", new Object[] { movimentoBancarioVO.asBigDecimal("NUBCO") }));
		// Fallback for transfer movements: when nothing is linked directly and the bank movement
		// has a NUMTRANSF above zero, it takes the movements whose NUFIN appears in TGFTRC under
		// that transfer number.
		if (financeiros.isEmpty() && movimentoBancarioVO.asBigDecimalOrZero("NUMTRANSF").compareTo(BigDecimal.ZERO) > 0) {
			financeiros = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "nullValue(this.NUCHQ, 0) > 0 AND this.NUFIN IN(SELECT NUFIN FROM TGFTRC WHERE NUMTRANSF = ?)", new Object[] { movimentoBancarioVO.asBigDecimal("NUMTRANSF") }));
		}

		JdbcWrapper jdbc = null;
		NativeSql queTransf = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			queTransf = new NativeSql(jdbc);
			// One prepared statement serves every movement in the loop; only the NUFIN parameter
			// changes between executions.
			queTransf.setReuseStatements(true);
			queTransf.appendSql("SELECT ");
			// Groups the movement's transfer rows by destination bank movement, taking the highest
			// transfer number in each group. Only the first row returned is examined.
			queTransf.appendSql("   MAX(NUMTRANSF) AS NUMTRANSF, NUBCODEST");
			queTransf.appendSql(" FROM TGFTRC");
			queTransf.appendSql(" WHERE NUFIN = :NUFIN");
			queTransf.appendSql(" GROUP BY NUBCODEST");

			for (DynamicVO finVO : financeiros) {
				queTransf.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
				ResultSet rs = null;
				try {
					rs = queTransf.executeQuery();
					// A movement with no transfer rows skips this check, and its conciliation is
					// always recorded.
					if (rs.next()) {
						// A null destination is compared as zero.
						BigDecimal nuBcoDest = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUBCODEST"));
						// Só registra o evento de conciliação se o movimento de destino da transferência for o mesmo da conciliação
						if (nuBcoDest.compareTo(movimentoBancarioVO.asBigDecimalOrZero("NUBCO")) != 0) {
							// For example, reconciling NUBCO 500 while the transfer's NUBCODEST is
							// 480 skips the movement, so the event is left to the reconciliation
							// of movement 480.
							continue;
						}
					}
				} finally {
					// Runs on the continue path as well, so each iteration's ResultSet is closed
					// before the next query.
					JdbcUtils.closeResultSet(rs);
				}

				EventoCheque evt = new ConciliacaoCheque();
				evt.setFinVO(finVO);
				((ConciliacaoCheque)evt).setMovimentoBancarioVO(movimentoBancarioVO);

				registrarEvento(evt);
			}

		} finally {
			// Statement and JDBC session are released after the loop, whether it ends normally or
			// by exception.
			NativeSql.releaseResources(queTransf);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Limpa o status dos cheques, referentes ao movimento financeiro desconciliado.
	 *
	 * @param movimentoBancarioVO
	 * @throws Exception
	 */
	public static void registrarDesconciliacao(DynamicVO movimentoBancarioVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Same lookup by NUBCO as conciliation, but without the transfer fallback.
		Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "nullValue(this.NUCHQ, 0) > 0 AND this.NUBCO = ?", new Object[] { movimentoBancarioVO.asBigDecimal("NUBCO") }));
		if (!financeiros.isEmpty()) {
			// Deletes every type 'C' event of each cheque and sets its status straight to 'E'. No
			// EventosCheque row is written, and the previous status is not consulted.
			for (DynamicVO finVO : financeiros) {
				// Remove o evento de conciliação (EventosCheque/TGFECQ)
				EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("EventosCheque", "NUCHQ = ? AND TIPO='C'", new Object[] { finVO.asBigDecimal("NUCHQ") }));
				// Altera o status do cheque para 'E' (Cheques/TGFCHQ)
				PersistentLocalEntity chequeEntity = dwfFacade.findEntityByPrimaryKey("Cheque", finVO.asBigDecimal("NUCHQ"));
				DynamicVO chequeVO = (DynamicVO) chequeEntity.getValueObject();
				chequeVO.setProperty("STATUS", "E");
				// setValueObject is what persists the changed STATUS.
				chequeEntity.setValueObject((EntityVO) chequeVO);
			}
		}
	}

	/**
	 * Registra evento de exclusão do movimento financeiro.
	 *
	 * @param finVO
	 * @throws Exception
	 */
	public static void registrarExclusao(DynamicVO finVO) throws Exception {
		// Exclusion event. buildEventoVO also clears the cheque's NUFIN link.
		if (finVO.asBigDecimalOrZero("NUCHQ").compareTo(BigDecimal.ZERO) > 0) {
			EventoCheque evt = new ExclusaoCheque();
			evt.setFinVO(finVO);

			registrarEvento(evt);
		}
	}

	/**
	 * Registra evento de pagamento a terceiros
	 *
	 * @param numTransf
	 * @param nuBco
	 * @throws Exception
	 */
	public static void registrarPagamentoDespesas(BigDecimal numTransf, BigDecimal nuBco, Collection<BigDecimal> receitas, Collection<BigDecimal> despesas) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The cheques are selected from the receitas NUFIN list through the $IN macro with the
		// collection as parameter. The despesas are only attached to each event for the JSON.
		Collection<DynamicVO> cheques = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "nullValue(this.NUCHQ, 0) > 0 AND $IN{this.NUFIN}IN$ inCollection[0]", new Object[] { receitas }));
		for (DynamicVO finVO : cheques) {
			EventoCheque evt = new PagamentoDespesasCheque();
			evt.setFinVO(finVO);
			((PagamentoDespesasCheque)evt).setNumTransf(numTransf);
			((PagamentoDespesasCheque)evt).setNuBco(nuBco);
			((PagamentoDespesasCheque)evt).addAllReceitas(receitas);
			((PagamentoDespesasCheque)evt).addAllDespesa(despesas);

			// Each cheque among the receipts gets its own event, carrying the full receipt and
			// expense lists.
			registrarEvento(evt);
		}
	}

	/**
	 * Registra o evento determinado
	 *
	 * @param evt
	 * @throws Exception
	 */
	private static void registrarEvento(EventoCheque evt) throws Exception {
		if (evt != null) {
			// The facade and the financial VO come from the event object, so its setters must have
			// been called before this point.
			EntityFacade dwfFacade = evt.getDwfFacade();
			DynamicVO finVO = evt.getFinVO();
			DynamicVO eventoVO = buildEventoVO(evt);
			// A null VO means no cheque exists for this NUFIN and the event type cannot create
			// one, so nothing is written.
			if (eventoVO != null) {
				// For receipt/issue and settlement the cheque may have just been created, so its
				// NUCHQ is written into the caller's finVO.
				if (evt instanceof RecebimentoEmissaoCheque || evt instanceof BaixaCheque) {
					finVO.setProperty("NUCHQ", eventoVO.getProperty("NUCHQ"));
				}

				// The event row is created only after the cheque has been saved with its new
				// status.
				dwfFacade.createEntity("EventosCheque", (EntityVO) eventoVO);
			}
		}
	}

	/**
	 * Monta o VO do evento de rastreabilidade a partir da interface de evento de cheque.
	 *
	 * @param evt
	 * @return VO do evento
	 * @throws Exception
	 */
	private static DynamicVO buildEventoVO(EventoCheque evt) throws Exception {
		EntityFacade dwfFacade = evt.getDwfFacade();
		AuthenticationInfo auth = evt.getAuthenticationInfo();

		DynamicVO finVO = evt.getFinVO();

		// Verifica se o cheque já existe, através do NUFIN.
		// Cria o cheque se for recebimento/emissão ou baixa
		PersistentLocalEntity chequeEntity = null;
		DynamicVO chequeVO = null;
		String status = null;
		// Finds the cheque through the movement's NUFIN. If several match, only the first returned
		// is used.
		Collection<PersistentLocalEntity> entities = dwfFacade.findByDynamicFinder(new FinderWrapper("Cheque", "this.NUFIN = ?", new Object[] { finVO.asBigDecimal("NUFIN") }));
		if (!entities.isEmpty()) {
			chequeEntity = (PersistentLocalEntity) entities.iterator().next();
			chequeVO = (DynamicVO) chequeEntity.getValueObject();

			// Atualiza alguns dados relativos ao cheque com os dados do movimento financeiro
			if(evt instanceof BaixaCheque) {
				chequeVO.setProperty("VLRCHEQUE", finVO.getProperty("VLRCHEQUE"));
				if (finVO.containsProperty("DTCHEQUE_CMC7")) {
					chequeVO.setProperty("DATACHEQUE", finVO.getProperty("DTCHEQUE_CMC7"));
				}
				chequeEntity.setValueObject((EntityVO) chequeVO);
			} else if (evt instanceof RecebimentoEmissaoCheque) {
				chequeVO.setProperty("CGC_CPF", finVO.getProperty("CGC_CPF_CMC7"));
				chequeVO.setProperty("CODBCO", finVO.getProperty("CODBCO_CMC7"));
				chequeVO.setProperty("AGENCIA", finVO.getProperty("AGENCIA_CMC7"));
				chequeVO.setProperty("CONTA", finVO.getProperty("CONTA_CMC7"));
				chequeVO.setProperty("NOMEEMITENTE", finVO.getProperty("NOMEEMITENTE_CMC7"));
				chequeVO.setProperty("CMC7", finVO.getProperty("CODBARRA"));
				if (finVO.containsProperty("DTCHEQUE_CMC7")) {
					chequeVO.setProperty("DATACHEQUE", finVO.getProperty("DTCHEQUE_CMC7"));
				}
				chequeVO.setProperty("NUMCHEQUE", finVO.getProperty("NOSSONUM"));
				chequeEntity.setValueObject((EntityVO) chequeVO);
			}
		} else {
			// Only receipt/issue and settlement may create a cheque. Every other event type on a
			// movement without a cheque ends here.
			if (!(evt instanceof RecebimentoEmissaoCheque) && !(evt instanceof BaixaCheque)) {
				return null;
			}
			chequeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Cheque");

			chequeVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
			chequeVO.setProperty("NUMCHEQUE", finVO.getProperty("NOSSONUM"));
			chequeVO.setProperty("CGC_CPF", finVO.getProperty("CGC_CPF_CMC7"));
			chequeVO.setProperty("CODBCO", finVO.getProperty("CODBCO_CMC7"));
			chequeVO.setProperty("AGENCIA", finVO.getProperty("AGENCIA_CMC7"));
			chequeVO.setProperty("CONTA", finVO.getProperty("CONTA_CMC7"));
			chequeVO.setProperty("NOMEEMITENTE", finVO.getProperty("NOMEEMITENTE_CMC7"));
			chequeVO.setProperty("CMC7", finVO.getProperty("CODBARRA"));
			if(finVO.containsProperty("DTCHEQUE_CMC7")) {
				chequeVO.setProperty("DATACHEQUE", finVO.getProperty("DTCHEQUE_CMC7"));
			}
			

			// Settlement takes VLRCHEQUE. Otherwise VLRCHEQUE_CMC7 is used when present and
			// non-zero, else VLRDESDOB. For example, VLRCHEQUE_CMC7 0 and VLRDESDOB 250 give a
			// cheque value of 250.
			if(evt instanceof BaixaCheque) {
				chequeVO.setProperty("VLRCHEQUE", finVO.getProperty("VLRCHEQUE"));
			} else {
				BigDecimal vlrCheque = finVO.containsProperty("VLRCHEQUE_CMC7") ? finVO.asBigDecimalOrZero("VLRCHEQUE_CMC7") : BigDecimal.ZERO;
				if (vlrCheque.compareTo(BigDecimal.ZERO) == 0) {
					vlrCheque = finVO.asBigDecimalOrZero("VLRDESDOB");
				}
				chequeVO.setProperty("VLRCHEQUE", vlrCheque);
			}
			
			chequeEntity = dwfFacade.createEntity("Cheque", (EntityVO) chequeVO);
		}

		// The event header records the cheque, the current time, the user from the event's
		// authentication and the event type code.
		DynamicVO eventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventosCheque");
		eventoVO.setProperty("NUCHQ", chequeVO.getProperty("NUCHQ"));
		eventoVO.setProperty("DHEVENTO", TimeUtils.getNow());
		eventoVO.setProperty("CODUSU", auth.getUserID());
		eventoVO.setProperty("TIPO", evt.getTipo());

		JsonObject content = new JsonObject();
		content.addProperty("tipo", evt.getTipo());

		// Date-time format for conciliation and discount dates. buildFinanceiro uses a date-only
		// pattern for its own fields.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		// De acordo com o tipo de Evento informado nos parametros, define o caminho do Json
		if (evt instanceof RecebimentoEmissaoCheque) {
			content.add("financeiro", buildFinanceiro(finVO));

			DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			// A newly received or issued cheque starts as REGISTRADO.
			status = StatusEventoCheque.REGISTRADO.getValue();
		} else if (evt instanceof BaixaCheque) {
			content.add("financeiro", buildFinanceiro(finVO));

			// On settlement, the account comes from the bank movement's CODCTABCOINT, not from the
			// movement's ContaBancaria reference.
			DynamicVO movimentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { finVO.asBigDecimal("NUBCO") });
			DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { movimentoVO.asBigDecimal("CODCTABCOINT") });
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			// An account with CLASSE 'C' gives EM_DEPOSITO; any other class gives
			// AGUARDANDO_DEPOSITO.
			if ("C".equals(contaVO.asString("CLASSE"))) {
				status = StatusEventoCheque.EM_DEPOSITO.getValue();
			} else {
				status = StatusEventoCheque.AGUARDANDO_DEPOSITO.getValue();
			}
		} else if (evt instanceof EstornoCheque) {
			content.add("financeiro", buildFinanceiro(finVO));

			DynamicVO movimentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { finVO.asBigDecimal("NUBCO") });
			DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { movimentoVO.asBigDecimal("CODCTABCOINT") });

			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			// A reversal does not have its own status; it rebuilds one from the cheque's event
			// history.
			status = getUltimoEvento(finVO.asBigDecimal("NUCHQ"), contaVO);
		} else if (evt instanceof ExclusaoCheque) {
			content.add("financeiro", buildFinanceiro(finVO));

			DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			// Clears the cheque's link to the movement; the change is saved together with the
			// status below. Later lookups by this NUFIN will no longer find the cheque.
			chequeVO.setProperty("NUFIN", null);

			status = StatusEventoCheque.EXCLUIDO.getValue();
		} else if (evt instanceof TransferenciaCheque) {
			TransferenciaCheque transferencia = (TransferenciaCheque) evt;
			JsonObject financeiro = buildFinanceiro(finVO);
			financeiro.addProperty("NUMTRANSF", transferencia.getNumTransf());

			content.add("financeiro", financeiro);

			// Starts from the account codes passed by the caller, with null read as zero. A
			// positive transfer number replaces them with the ones stored in TransferenciaCheque
			// under the key NUFIN plus NUMTRANSF.
			BigDecimal codCtaBcoOrig = BigDecimalUtil.getValueOrZero(((TransferenciaCheque)evt).getCodCtaBcoOrig());
			BigDecimal codCtaBcoDest = BigDecimalUtil.getValueOrZero(((TransferenciaCheque)evt).getCodCtaBcoDest());
			if (BigDecimalUtil.getValueOrZero(transferencia.getNumTransf()).compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO transferenciaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TransferenciaCheque", new Object[] { finVO.asBigDecimal("NUFIN"), transferencia.getNumTransf()});
				codCtaBcoOrig = transferenciaVO.asBigDecimalOrZero("CODCTABCOINTORIG");
				codCtaBcoDest = transferenciaVO.asBigDecimalOrZero("CODCTABCOINTDEST");
			}

			// Conta origem da transferência
			if (codCtaBcoOrig.compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoOrig});
				
				content.add("conta", buildConta(contaVO));

				if ("C".equals(contaVO.asString("CLASSE"))) {
					status = StatusEventoCheque.EM_DEPOSITO.getValue();
				} else {
					status = StatusEventoCheque.AGUARDANDO_DEPOSITO.getValue();
				}
			}
			
			// Conta destino da transferência
			if (codCtaBcoDest.compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoDest});
				
				content.add("contaDest", buildConta(contaVO));

				if ("C".equals(contaVO.asString("CLASSE"))) {
					status = StatusEventoCheque.EM_DEPOSITO.getValue();
				} else {
					status = StatusEventoCheque.AGUARDANDO_DEPOSITO.getValue();
				}
			}
		} else if (evt instanceof ConciliacaoCheque) {
			ConciliacaoCheque conciliacao = (ConciliacaoCheque) evt;
			DynamicVO movimentoVO = conciliacao.getMovimentoBancarioVO();
			JsonObject financeiro = buildFinanceiro(finVO);
			// When the movement is reconciled but has no DHCONCILIACAO, the current time is
			// written instead. An unreconciled movement gets 'N' and an empty date.
			if ("S".equals(movimentoVO.asString("CONCILIADO"))) {
				financeiro.addProperty("CONCILIADO", "S");
				financeiro.addProperty("DHCONCILIACAO", movimentoVO.asTimestamp("DHCONCILIACAO") != null ? sdf.format(movimentoVO.asTimestamp("DHCONCILIACAO")) : sdf.format(TimeUtils.getNow()));
			} else {
				financeiro.addProperty("CONCILIADO", "N");
				financeiro.addProperty("DHCONCILIACAO", "");
			}
			content.add("financeiro", financeiro);

			// The account is added only when the bank movement has an internal account code above
			// zero.
			if (movimentoVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { movimentoVO.asBigDecimal("CODCTABCOINT") });
				content.add("conta", buildConta(contaVO));
			}

			status = StatusEventoCheque.CONCILIADO.getValue();
		} else if (evt instanceof PagamentoDespesasCheque) {
			PagamentoDespesasCheque pagamento = (PagamentoDespesasCheque) evt;
			JsonObject financeiro = buildFinanceiro(finVO);
			financeiro.addProperty("NUMTRANSF", pagamento.getNumTransf());
			financeiro.addProperty("NUBCO", pagamento.getNuBco());
			content.add("financeiro", financeiro);

			// The account comes from the paying bank movement, and only when nuBco is above zero.
			if (BigDecimalUtil.getValueOrZero(pagamento.getNuBco()).compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO movimentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", new Object[] { pagamento.getNuBco() });
				DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { movimentoVO.asBigDecimal("CODCTABCOINT") });
				content.add("conta", buildConta(contaVO));
			}

			if (pagamento.getDespesas() != null && !pagamento.getReceitas().isEmpty()) {
				JsonArray financeiros = new JsonArray();
				// Each receipt NUFIN is loaded by primary key and serialised in full into the JSON
				// array.
				for (BigDecimal nuFin : pagamento.getReceitas()) {
					DynamicVO receitaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });

					financeiros.add(buildFinanceiro(receitaVO));
				}

				content.add("receitas", financeiros);
			}
			if (pagamento.getDespesas() != null && !pagamento.getDespesas().isEmpty()) {
				JsonArray financeiros = new JsonArray();
				// Expenses are serialised the same way as receipts, under the "despesas" array.
				for (BigDecimal nuFin : pagamento.getDespesas()) {
					DynamicVO despesaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });

					financeiros.add(buildFinanceiro(despesaVO));
				}

				content.add("despesas", financeiros);
			}

			status = StatusEventoCheque.PAGO_TERCEIROS.getValue();
		} else if (evt instanceof DevolucaoCheque) {
			DevolucaoCheque devolucao = (DevolucaoCheque) evt;
			// The returned-cheque record supplies the return number and reason code that are
			// stamped on each of the three financial snapshots.
			DynamicVO devolucaoVO = devolucao.getDevolucaoVO();
			DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			JsonObject financeiro = buildFinanceiro(finVO);
			financeiro.addProperty("NUDEV", devolucaoVO.asBigDecimal("NUDEV"));
			financeiro.addProperty("ALINEACHEQDEV", devolucaoVO.asString("ALINEACHEQDEV"));
			content.add("financeiro", financeiro);

			// Adds snapshots of the receivable (NUFINREC) and payable (NUFINDESP) movements
			// created by the return, under "finRec" and "finDesp".
			DynamicVO finRecVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { devolucaoVO.asBigDecimal("NUFINREC") });
			JsonObject financeiroRec = buildFinanceiro(finRecVO);
			financeiroRec.addProperty("NUDEV", devolucaoVO.asBigDecimal("NUDEV"));
			financeiroRec.addProperty("ALINEACHEQDEV", devolucaoVO.asString("ALINEACHEQDEV"));
			content.add("finRec", financeiroRec);

			DynamicVO finDespVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { devolucaoVO.asBigDecimal("NUFINDESP") });
			JsonObject financeiroDes = buildFinanceiro(finDespVO);
			financeiroDes.addProperty("NUDEV", devolucaoVO.asBigDecimal("NUDEV"));
			financeiroDes.addProperty("ALINEACHEQDEV", devolucaoVO.asString("ALINEACHEQDEV"));
			content.add("finDesp", financeiroDes);

			status = StatusEventoCheque.DEVOLVIDO.getValue();
		} else if (evt instanceof RenegociacaoCheque) {
			RenegociacaoCheque renegociacao = (RenegociacaoCheque) evt;
			DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			JsonObject financeiro = buildFinanceiro(finVO);
			financeiro.addProperty("NURENEG", finVO.asBigDecimal("NURENEG"));
			content.add("financeiro", financeiro);

			// Títulos de origem da renegociação
			Collection<DynamicVO> origens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.RECDESP = 0 AND ABS(this.NURENEG) = ?", new Object[] { renegociacao.getNuReneg() }));
			if (!origens.isEmpty()) {
				JsonObject financeiros = new JsonObject();
				for (DynamicVO vo : origens) {
					JsonObject financeiroOrig = buildFinanceiro(vo);
					financeiroOrig.addProperty("NURENEG", vo.asBigDecimal("NURENEG"));
					financeiros.add("financeiro", financeiroOrig);
				}
				content.add("financeirosOrig", financeiros);
			}

			// Títulos renegociados
			Collection<DynamicVO> destinos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.RECDESP = 0 AND ABS(this.NURENEG) = ?", new Object[] { renegociacao.getNuReneg() }));
			if (!destinos.isEmpty()) {
				JsonObject financeiros = new JsonObject();
				for (DynamicVO vo : destinos) {
					JsonObject financeiroDest = buildFinanceiro(vo);
					financeiroDest.addProperty("NURENEG", vo.asBigDecimal("NURENEG"));
					financeiros.add("financeiro", financeiroDest);
				}
				content.add("financeirosDest", financeiros);
			}

			// A renegotiation always ends in RENEGOCIADO, whatever the cheque's previous status.
			status = StatusEventoCheque.RENEGOCIADO.getValue();
		} else if (evt instanceof AntecipacaoCheque) {
			AntecipacaoCheque antecipacao = (AntecipacaoCheque) evt;
			DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			JsonObject financeiro = buildFinanceiro(finVO);
			// The discount timestamp is formatted with date and time, so it must have been set on
			// the event.
			financeiro.addProperty("DHDESC", sdf.format(antecipacao.getDhDesconto()));
			content.add("financeiro", financeiro);

			status = StatusEventoCheque.ANTECIPADO.getValue();
		} else if (evt instanceof EstornoRenegociacaoCheque) {
			EstornoRenegociacaoCheque renegociacao = (EstornoRenegociacaoCheque) evt;
			DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
			if (contaVO != null) {
				content.add("conta", buildConta(contaVO));
			}

			JsonObject financeiro = buildFinanceiro(finVO);
			// NURENEG comes from the event, not from finVO, whose own value may already be cleared
			// by the reversal.
			financeiro.addProperty("NURENEG", renegociacao.getNuReneg());
			content.add("financeiro", financeiro);

			// Títulos de origem da renegociação estornada
			Collection<DynamicVO> origens = renegociacao.getOrigens();
			if (!origens.isEmpty()) {
				JsonObject financeiros = new JsonObject();
				for (DynamicVO vo : origens) {
					financeiros.add("financeiro", buildFinanceiro(vo));
				}
				content.add("financeirosOrig", financeiros);
			}

			// Recebe os títulos renegociados
			Collection<DynamicVO> destinos = renegociacao.getDestinos();
			if (!destinos.isEmpty()) {
				JsonObject financeiros = new JsonObject();
				for (DynamicVO vo : destinos) {
					financeiros.add("financeiro", buildFinanceiro(vo));
				}
				content.add("financeirosDest", financeiros);
			}

			// Like EstornoCheque, the status is rebuilt from history, here with the movement's own
			// ContaBancaria.
			status = getUltimoEvento(finVO.asBigDecimal("NUCHQ"), contaVO);
		}

		// Any event type that no branch above handles leaves status null, and that null is written
		// here.
		chequeVO.setProperty("STATUS", status);
		// Persists the status together with the earlier field changes, including the cleared NUFIN
		// on exclusion.
		chequeEntity.setValueObject((EntityVO) chequeVO);

		JsonObject evento = new JsonObject();
		evento.add("evento", content);
		// Wraps the content under a single root, giving for example
		// {"evento":{"tipo":"...","financeiro":{...},"conta":{...}}}.
		String strDetalhe = evento.toString();
		char[] detalhe = null;
		if (StringUtils.getEmptyAsNull(strDetalhe) != null) {
			// DETALHE is stored as a char array copied from the JSON string.
			detalhe = new char[strDetalhe.length()];
			strDetalhe.getChars(0, strDetalhe.length(), detalhe, 0);
		}
		eventoVO.setProperty("DETALHE", detalhe);

		return eventoVO;
	}

	/**
	 * Monta o json do VO da conta
	 *
	 * @param contaVO
	 * @return json
	 * @throws Exception
	 */
	private static JsonObject buildConta(DynamicVO contaVO) throws Exception {
		JsonObject conta = new JsonObject();
		// Account snapshot. Bank and agency fields are added only when those related VOs resolve.
		conta.addProperty("CODCTABCOINT", contaVO.asBigDecimal("CODCTABCOINT"));
		conta.addProperty("DESCRICAO", contaVO.asString("DESCRICAO"));
		conta.addProperty("CODCTABCO", contaVO.asString("CODCTABCO"));

		DynamicVO bancoVO = contaVO.asDymamicVO("Banco");
		if (bancoVO != null) {
			conta.addProperty("CODBCO", bancoVO.asBigDecimal("CODBCO"));
			conta.addProperty("Banco.NOMEBCO", bancoVO.asString("NOMEBCO"));
		}

		DynamicVO agenciaVO = contaVO.asDymamicVO("AgenciaBancaria");
		if (agenciaVO != null) {
			conta.addProperty("CODAGE", agenciaVO.asString("CODAGE"));
			conta.addProperty("AgenciaBancaria.NOMEAGE", agenciaVO.asString("NOMEAGE"));
		}

		return conta;
	}

	/**
	 * Monta o json do VO do movimento financeiro
	 *
	 * @param finVO
	 * @return json
	 * @throws Exception
	 */
	private static JsonObject buildFinanceiro(DynamicVO finVO) throws Exception {
		// Dates are formatted as dd/MM/yyyy, and a null date becomes an empty string rather than
		// an absent key.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		JsonObject financeiro = new JsonObject();
		financeiro.addProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
		financeiro.addProperty("RECDESP", finVO.asBigDecimal("RECDESP"));
		financeiro.addProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB"));
		financeiro.addProperty("VLRBAIXA", finVO.asBigDecimal("VLRBAIXA"));
		financeiro.addProperty("VLRCHEQUE", finVO.asBigDecimal("VLRCHEQUE"));
		financeiro.addProperty("DTNEG", finVO.asTimestamp("DTNEG") != null ? sdf.format(finVO.asTimestamp("DTNEG")) : "");
		financeiro.addProperty("DTVENC", finVO.asTimestamp("DTVENC") != null ? sdf.format(finVO.asTimestamp("DTVENC")) : "");
		financeiro.addProperty("DHBAIXA", finVO.asTimestamp("DHBAIXA") != null ? sdf.format(finVO.asTimestamp("DHBAIXA")) : "");

		// Partner and company are loaded by primary key on every call. Their fields are omitted
		// when the lookup returns null.
		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { finVO.asBigDecimal("CODPARC") });
		if (parceiroVO != null) {
			financeiro.addProperty("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
			financeiro.addProperty("Parceiro.NOMEPARC", parceiroVO.asString("NOMEPARC"));
			financeiro.addProperty("Parceiro.RAZAOSOCIAL", parceiroVO.asString("RAZAOSOCIAL"));
		}

		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { finVO.asBigDecimal("CODEMP") });
		if (empresaVO != null) {
			financeiro.addProperty("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			financeiro.addProperty("Empresa.RAZAOSOCIAL", empresaVO.asString("RAZAOSOCIAL"));
			financeiro.addProperty("Empresa.NOMEFANTASIA", empresaVO.asString("NOMEFANTASIA"));
		}

		return financeiro;
	}

	/**
	 * Recupera o último evento do cheque
	 *
	 * @param nuChq
	 * @return status do último evento
	 */
	private static String getUltimoEvento(BigDecimal nuChq, DynamicVO contaVO) {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			// Opens its own JapeSession for the query and closes it in finally, after the
			// statement and JDBC session.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);

			sql.appendSql("    SELECT TIPO ");
			sql.appendSql("    FROM TGFECQ ");
			sql.appendSql("    WHERE NUCHQ = :NUCHQ ");
			// Reads events newest first. The first BAIXA, PAGAMENTO_DESPESAS or TRANSFERENCIA
			// decides the status, and any other type is passed over. For example, newest-first
			// history Estorno, Transferencia, Baixa with an account of CLASSE 'C' yields
			// EM_DEPOSITO.
			sql.appendSql("    ORDER BY NUEVENTO DESC ");

			sql.setNamedParameter("NUCHQ", nuChq);

			rs = sql.executeQuery();
			String status = null;
			while (rs.next()) {
				String tipo = rs.getString("TIPO");
				if (tipo.equals(TipoEventoCheque.BAIXA.getValue())) {
					status = StatusEventoCheque.REGISTRADO.getValue();
					break;
				} else if (tipo.equals(TipoEventoCheque.PAGAMENTO_DESPESAS.getValue())) {
					status = StatusEventoCheque.PAGO_TERCEIROS.getValue();
					break;
				} else if (tipo.equals(TipoEventoCheque.TRANSFERENCIA.getValue())) {
					// The deposit state depends on the account supplied by the caller, not on the
					// account stored with the transfer event.
					if ("C".equals(contaVO.asString("CLASSE"))) {
						status = StatusEventoCheque.EM_DEPOSITO.getValue();
					} else {
						status = StatusEventoCheque.AGUARDANDO_DEPOSITO.getValue();
					}
					break;
				}
			}

			// With no deciding event in the history, the cheque falls back to REGISTRADO.
			if (status == null) {
				status = StatusEventoCheque.REGISTRADO.getValue();
			}
			rs.close();
			return status;
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is registered under error code CORE_E00953 and
			// rethrown as an unchecked IllegalStateException.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00953", new IllegalStateException(e));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
