/*
 * Enforces business rules on the commercial document header (CabecalhoNota) through persistence
 * callbacks, and keeps dependent records consistent around inserts, updates and deletes. The
 * before-insert and before-update hooks fill defaults, normalise dates and statuses, and reject
 * invalid combinations of TOP, series, tax fields, contract and contact. The before-delete hook
 * first blocks protected documents, then removes or unlinks financial, freight, scheduling and
 * sample records. State between hooks travels through JapeSession properties: beforeUpdate and
 * validaPartilhaDifal set flags that afterUpdate later reads to refresh stock and recompute ICMS,
 * and flags set by callers switch individual checks off. TOP data comes either from the note's
 * TipoOperacao property or from getTopVO, which pins the TOP version on insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Holds no fields; every hook takes what it needs from the event, the DWF facade, core parameters
 * and JapeSession properties.
 */
public class CabecalhoNotaListener extends PersistenceEventAdapter
{
	/**
	 * The early guards (electronic note, confirmed status, DAV, pre-venda) throw before anything
	 * is removed. Later checks, such as related conferences, freight orders and the MDF-e link,
	 * run after some dependants have already been removed or unlinked in this same call.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO cabVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// While this cancellation flag is "S", the electronic-note, confirmed-status, DAV and
		// pre-venda guards are skipped, so a cancellation can remove a note those rules would
		// otherwise protect.
		boolean notaCancelando = "S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));

		// An NFe or NFSe note may only be deleted when a caller has put PodeExcluirNotaEletronica
		// TRUE in the session; when the property is absent it is read as FALSE.
		if ((!notaCancelando) && ((ehNFe(cabVO)) || (ehNFSe(cabVO)))) {
			boolean podeExcluirNotaEletronica = ((Boolean) JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica", Boolean.FALSE)).booleanValue();
			if (!podeExcluirNotaEletronica) {
				throw new IllegalStateException("A nota é NFe/NFSe e não pode ser excluida, deve ser cancelada.");
			}
		}
		DynamicVO topVO = (DynamicVO) cabVO.getProperty("TipoOperacao");

		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLogado });

		// The user may change confirmed notes when CONTACESSO is non-empty and contains the letter
		// 'A' anywhere: "XA" qualifies, while null or an empty value does not.
		boolean podeAlterarNotaConfirmada = (StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO")) != null) && (usuVO.asString("CONTACESSO").indexOf('A') != -1);
		boolean permiteExclusaoPedidosConfirmados = MGECoreParameter.getParameterAsBoolean("com.permite.exclusao.pedidos.confirmados");
		boolean permiteExclusaoNotasConfirmadas = MGECoreParameter.getParameterAsBoolean("com.permite.exclusao.notas.confirmadas");

		// A confirmed note (STATUSNOTA "L") is protected unless the TOP has ALTNFCONF set or the
		// user has the 'A' access flag.
		if ((!notaCancelando) && ("L".equals(cabVO.getProperty("STATUSNOTA"))) && ((!ehNFe(cabVO)) || (!ehNFSe(cabVO))) && (!topVO.asBoolean("ALTNFCONF")) && (!podeAlterarNotaConfirmada)) {
			// Deletion still passes for a pedido (TIPMOV P or O) when EXCLUIRPEDCONF is on, or for
			// a nota (TIPMOV C or V) when EXCLUIRNOTACONF is on. The message ends with "." for
			// other movement types and otherwise names the parameter that matches the note's kind.
			if (((!permiteExclusaoPedidosConfirmados) || (!ehPedido(cabVO))) && ((!permiteExclusaoNotasConfirmadas) || (!ehNota(cabVO)))) {
				throw new Exception(new StringBuilder().append("Exclusão proibida. O Tipo de Operação (TOP) não permite ou usuário está com o campo \"Altera Nota Fiscal Confirmada\" desmarcado").append(!ehPedido(cabVO) && !ehNota(cabVO) ? "." : new StringBuilder().append(" ou o parâmetro ").append(ehPedido(cabVO) ? "EXCLUIRPEDCONF (Permite exclusão de pedidos confirmados?)" : "EXCLUIRNOTACONF (Permite exclusão de notas confirmadas?)").append(" está desligado.").toString()).toString());
			}
		}

		// A TOP with DAV numbering (BASENUMERACAO "A") forbids deletion outside the cancellation
		// flow.
		if ((!notaCancelando) && (topVO != null) && ("A".equals(topVO.asString("BASENUMERACAO")))) {
			throw new Exception("Proibida exclusão de pedido 'DAV'");
		}

		// A pre-venda TOP combined with series "PV", the series that validarPreVenda assigns,
		// blocks deletion outside cancellation.
		if ((ehPreVenda(topVO)) && ("PV".equals(cabVO.asString("SERIENOTA")))) {
			if (!notaCancelando) {
				throw new IllegalStateException(new StringBuilder().append("Por determinação da SEFAZ é vedado a exclusão da nota ").append(cabVO.asBigDecimal("NUNOTA")).append(", pois ela é uma Pré-Venda.").toString());
			}
		}

		// With global series numbering enabled, validaSerieGlobal releases the series of entry or
		// exit notes before the dependants are processed.
		if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
			validaSerieGlobal(cabVO, topVO);
		}

		// Only for dialect 1 are the items (ordered by PENDENTE) and the financial rows removed
		// here explicitly; for other dialects the financial rows of this note are still found by
		// the query below.
		if (event.getJdbcWrapper().getDialect() == 1) {
			FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			finder.setOrderBy("this.PENDENTE");
			dwfEntityFacade.removeByCriteria(finder);

			dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		}

		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// FinanceiroRemessa rows of a title are removed only when the title's CODCTABCOINT has an
		// OCORRENCIA_EXCLUSAO value in TGFCRAF. These two lists cache that answer per account, so
		// the query runs once per distinct account: titles on accounts 10, 10 and 20 cause two
		// queries.
		ArrayList<BigDecimal> contasComOcorrenciaExclusao = new ArrayList();
		ArrayList<BigDecimal> contasSemOcorrenciaExclusao = new ArrayList();
		for (PersistentLocalEntity fin : financeiros) {
			DynamicVO finVO = (DynamicVO) fin.getValueObject();
			boolean removerRCI = false;

			// An account already known to have no deletion occurrence skips the title without
			// another query.
			if (contasSemOcorrenciaExclusao.contains(finVO.asBigDecimal("CODCTABCOINT")))
			{
				continue;
			}
			// A cached positive answer avoids the query and goes straight to removing the
			// remittance rows.
			if (contasComOcorrenciaExclusao.contains(finVO.asBigDecimal("CODCTABCOINT"))) {
				removerRCI = true;
			}
			else {
				removerRCI = NativeSql.getColumnValue("OCORRENCIA_EXCLUSAO", "TGFCRAF", "CODCTABCOINT=?", new Object[] { finVO.asBigDecimal("CODCTABCOINT") }, event.getJdbcWrapper()) != null;
			}

			if (removerRCI) {
				FinderWrapper delRCI = new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[] { finVO.asBigDecimal("NUFIN") });
				delRCI.setMaxResults(-1);
				EntityFacadeFactory.getDWFFacade().removeByCriteria(delRCI);
				contasComOcorrenciaExclusao.add(finVO.asBigDecimal("CODCTABCOINT"));
			} else {
				contasSemOcorrenciaExclusao.add(finVO.asBigDecimal("CODCTABCOINT"));
			}

		}

		dwfEntityFacade.removeByCriteria(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		Collection<PersistentLocalEntity> romaneios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RomaneioCarga", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// Each load list (romaneio) that points at this note is unlinked by clearing NUNOTA, and
		// its OrdemCarga, looked up by CODEMPOC and ORDEMCARGA, is set back to SITUACAO "A".
		for (PersistentLocalEntity rom : romaneios) {
			DynamicVO romVO = (DynamicVO) rom.getValueObject();
			romVO.setProperty("NUNOTA", null);
			rom.setValueObject((EntityVO) romVO);

			PersistentLocalEntity oc = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { romVO.asBigDecimal("CODEMPOC"), romVO.asBigDecimal("ORDEMCARGA") });

			DynamicVO ocVO = (DynamicVO) oc.getValueObject();
			ocVO.setProperty("SITUACAO", "A");
			oc.setValueObject((EntityVO) ocVO);
		}

		// ComissaoMultipla, SimulacaoFormaPagamento and ParcelaAdicionalPorNota rows of the note
		// are removed by criteria, with no per-row checks.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ParcelaAdicionalPorNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// Service appointments are detached when SAS is absent, or when SAS is present and its
		// licensed-products map contains key "20455". With SAS present and no such key they stay
		// linked to the note.
		if (MGEUtils.isSasPresent()) {
			Map  licences = SASComm.getLicensedProducts();
			if ((licences != null) && (licences.containsKey("20455"))) {
				desvincularAgendamentoServico(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade);
			}
		} else {
			desvincularAgendamentoServico(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade);
		}

		// Conferences that originated from this note may point at a return note (NUNOTADEV) or a
		// complementary order (NUPEDCOMP). Each non-zero pointer whose header still exists is
		// collected; one whose lookup raises FinderException is ignored, so a header that was
		// already deleted does not block.
		Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		ArrayList<BigDecimal> documentosRelacionados = new ArrayList();

		Iterator<DynamicVO> ite = vos.iterator();
		while (ite.hasNext()) {
			DynamicVO conferenciaVO = (DynamicVO)ite.next();

			if (conferenciaVO.asBigDecimalOrZero("NUNOTADEV").compareTo(BigDecimal.ZERO) != 0) {
				try {
					// lookup only confirms the related document still exists
					DynamicVO documentoRelacionadoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { conferenciaVO.asBigDecimalOrZero("NUNOTADEV") });

					documentosRelacionados.add(conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
				}
				catch (FinderException localFinderException)
				{
				}

			}

			if (conferenciaVO.asBigDecimalOrZero("NUPEDCOMP").compareTo(BigDecimal.ZERO) != 0) {
				try {
					DynamicVO documentoRelacionadoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { conferenciaVO.asBigDecimalOrZero("NUPEDCOMP") });

					documentosRelacionados.add(conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
				}
				catch (FinderException localFinderException1)
				{
				}
			}
		}

		// Any collected document blocks the delete. The message lists each number on its own line,
		// e.g. returns 501 and 502 give two lines before the closing instruction.
		if (documentosRelacionados.size() > 0) {
			String mensagem = "Erro ao excluir nota/pedido.\nOs Pedidos Complementares/Notas de Devolução abaixo foram encontrados:\n";
			for (int i = 0; i < documentosRelacionados.size(); i++) {
				mensagem = new StringBuilder().append(mensagem).append(documentosRelacionados.get(i)).append("\n").toString();
			}
			mensagem = new StringBuilder().append(mensagem).append("Para excluir este documento, os documentos acima mencionados devem ser excluídos.").toString();
			throw new Exception(mensagem);
		}

		// A freight order referenced by another header through NUPEDFRETE cannot be deleted; see
		// validarPedidoFreteOrdemDespacho.
		validarPedidoFreteOrdemDespacho(event.getJdbcWrapper(), cabVO);

		// Sample-requisition cleanup applies only to TIPMOV P or V.
		boolean laudoSaida = ("P".equals(cabVO.asString("TIPMOV"))) || ("V".equals(cabVO.asString("TIPMOV")));

		if (laudoSaida) {
			int modeloNotaReqAmostras = MGECoreParameter.getParameterAsInt("mge.com.producao.modelo.requisicao.amostras");

			// A parameter value of zero or less disables the cleanup. Otherwise the value is used
			// as the NUNOTA of a model note, whose CODTIPOPER selects which derived notes to
			// unlink.
			if (modeloNotaReqAmostras > 0) {
				try {
					DynamicVO modeloNotaReqAmostrasVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { Integer.valueOf(modeloNotaReqAmostras) });

					StringBuilder sb = new StringBuilder();

					// The criteria matches TGFVAR links whose origin is this note, whose target
					// differs from that origin and whose target header uses the model note's TOP.
					// If the model note does not exist, the FinderException is swallowed and
					// nothing is removed.
					sb.append("this.NUNOTA IN ( ");
					sb.append("\t\tSELECT VAR.NUNOTA ");
					sb.append("\t\tFROM TGFVAR VAR ");
					sb.append("\t\tINNER JOIN TGFCAB CAB ON (VAR.NUNOTA = CAB.NUNOTA) ");
					sb.append("\t\tWHERE VAR.NUNOTAORIG = ? AND VAR.NUNOTA <> NUNOTAORIG ");
					sb.append("\t\tAND CAB.CODTIPOPER = ?) ");

					FinderWrapper finderForRemoveVar = new FinderWrapper("CompraVendavariosPedido", sb.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA"), modeloNotaReqAmostrasVO.asBigDecimal("CODTIPOPER") });

					dwfEntityFacade.removeByCriteria(finderForRemoveVar);
				}
				catch (FinderException localFinderException2) {
				}
			}
		}
		// The MDF-e link check comes last, after the dependants above have already been processed.
		resolveNotaVinculadaMDFe(event.getJdbcWrapper(), cabVO);
	}

	/**
	 * Reverts every agenda header invoiced by this note: NUNOTAFATURA is cleared, STATUS is set to
	 * "4" and FATURADO to "N". Each change is written back through setValueObject.
	 */
	private void desvincularAgendamentoServico(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
		Collection<PersistentLocalEntity> persistentAgendamentos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoAgenda", "this.NUNOTAFATURA = ? ", new Object[] { nuNota }));

		for (PersistentLocalEntity persistentAgendamento : persistentAgendamentos) {
			DynamicVO agendaVO = (DynamicVO) persistentAgendamento.getValueObject();
			agendaVO.setProperty("NUNOTAFATURA", null);
			agendaVO.setProperty("STATUS", "4");
			agendaVO.setProperty("FATURADO", "N");
			persistentAgendamento.setValueObject((EntityVO) agendaVO);
		}
	}

	private boolean ehNFSe(DynamicVO cabVO)
	{
		if ((cabVO.asString("STATUSNFSE") != null) && ("E-I-A".indexOf(cabVO.asString("STATUSNFSE")) > -1))
		{
			return true;
		}
		return false;
	}

	/**
	 * TIPMOV must be non-null here, because String.indexOf does not accept null. The same
	 * containment test against "P-O" marks P and O as pedidos.
	 */
	private boolean ehPedido(DynamicVO cabVO) {
		if ("P-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Same containment test against "C-V": TIPMOV C and V are notas for the confirmed-deletion
	 * parameters.
	 */
	private boolean ehNota(DynamicVO cabVO) {
		if ("C-V".indexOf(cabVO.asString("TIPMOV")) > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Works like ehNFSe, with the additional code S in "E-I-A-S"; a null STATUSNFE is never
	 * treated as electronic.
	 */
	private boolean ehNFe(DynamicVO cabVO) {
		if ((cabVO.asString("STATUSNFE") != null) && ("E-I-A-S".indexOf(cabVO.asString("STATUSNFE")) > -1))
		{
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		System.out.println("E-I-A-S".indexOf(""));
	}

	/**
	 * Order matters here: TIPMOV is copied from the resolved TOP before the nature, result-centre
	 * and presence checks read it, and dates are defaulted before the later DTENTSAI fallback.
	 */
	public void beforeInsert(PersistenceEvent event)	throws Exception
	{
		DynamicVO notaVO = (DynamicVO) event.getVo();

		// Both the issuing company and the negotiating company must pass the licence check.
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMPNEGOC"), event.getJdbcWrapper());

		validarDAV(notaVO);

		// getTopVO also stores DHTIPOPER on the note, so the note stays bound to the TOP version
		// that was current at insert time.
		TipoOperacaoVO topVO = getTopVO(notaVO);
		notaVO.setProperty("TIPMOV", topVO.getTIPMOV());

		if (ehPreVenda(topVO)) {
			validarPreVenda(topVO, notaVO);
		}
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

		// An absent contract-billing flag is treated as FALSE.
		Boolean ehFaturamentoContratosServicos = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgeos.FaturamentoContratosServicos");
		ehFaturamentoContratosServicos = ehFaturamentoContratosServicos == null ? Boolean.FALSE : ehFaturamentoContratosServicos;

		notaVO.setProperty("CODUSU", codUsuLogado);
		notaVO.setProperty("CODUSUINC", codUsuLogado);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		// A missing DTENTSAI becomes today, except under contract service billing. A supplied date
		// has its time cleared, and HRENTSAI is either set to that cleared date when absent or
		// merged onto it by ajudaHrEntSai. Under contract billing a missing DTENTSAI stays empty
		// here and is later filled from DTNEG.
		if ((notaVO.asTimestamp("DTENTSAI") == null) && (!ehFaturamentoContratosServicos)) {
			notaVO.setProperty("DTENTSAI", hoje);
		} else if (notaVO.asTimestamp("DTENTSAI") != null) {
			notaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(notaVO.asTimestamp("DTENTSAI").getTime())));
			if (notaVO.getProperty("HRENTSAI") == null) {
				notaVO.setProperty("HRENTSAI", notaVO.asTimestamp("DTENTSAI"));
			} else {
				notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
			}
		}

		if (notaVO.asTimestamp("DTNEG") == null) {
			notaVO.setProperty("DTNEG", hoje);
		}
		if (notaVO.asTimestamp("DTMOV") == null) {
			notaVO.setProperty("DTMOV", hoje);
		}

		// HRMOV is a number built from the current time formatted as HHmmss, so 14:05:09 is stored
		// as 140509.
		if (notaVO.asBigDecimal("HRMOV") == null) {
			notaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		}

		ajustaStatusNFe(notaVO);
		ajustaStatusCTe(notaVO);

		// Tax-field checks are skipped while the session flag NotaFaturamento is set.
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE))
		{
			validaCamposImpostos(notaVO, topVO);
		}

		validaCentroResultado(notaVO);
		validaNatureza(notaVO);
		validaContato(notaVO);
		validaIndPresenca(notaVO, topVO);
		validarUtilizacaoContrato(notaVO);

		// A DAV TOP with NUMNOTA null or zero gets its number from NumeracaoNotaHelper; a non-zero
		// number supplied by the caller is kept.
		if ("A".equals(topVO.asString("BASENUMERACAO")))
		{
			if (notaVO.asBigDecimalOrZero("NUMNOTA").equals(BigDecimal.ZERO))
			{
				NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();
				numeracaoHelper.numerarNota(notaVO, topVO);
			}
		}

		// A new note always starts with NUCONFATUAL empty.
		notaVO.setProperty("NUCONFATUAL", null);
		// When an NFe reversal justification is present in the session, it replaces OBSERVACAO.
		String justificativa_estorno_nfe = JapeSession.getPropertyAsString("justificativa_estorno_nfe");
		if (justificativa_estorno_nfe != null) {
			notaVO.setProperty("OBSERVACAO", justificativa_estorno_nfe);
		}
		// A TOP integrated with events requires a non-zero CODPROJ. afterInsert then creates the
		// PedidoPorEvento link for such notes.
		if (("S".equals(topVO.asString("INTEGRAEVENTO"))) && (notaVO.asBigDecimalOrZero("CODPROJ").intValue() == 0)) {
			throw new Exception("Top de integração com evento exige o preenchimento do projeto. Informe o campo Projeto!");
		}

		// For NFe, the import-declaration rules run only when the TOP has DIGINFIMPORTA and
		// ComercialUtils reports version 3 for the TOP's model and the company's VERSAONFE.
		if (ComercialUtils.ehNFE(notaVO)) {
			DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
			boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
			if ((topVO.asBoolean("DIGINFIMPORTA")) && (ehVersaoNFe3)) {
				br.com.meldaria.modelcore.dwfdata.listeners.tgf.DeclaracaoImportacaoListener.validarRegrasNotaImportacao(notaVO);
			}

		}

		ajustaPeso(notaVO);

		// INDPRESNFCE defaults to the TOP's value, or "0" when the TOP has none. This runs after
		// validaIndPresenca, so that check sees only the value the caller supplied.
		if (StringUtils.isEmpty(notaVO.getProperty("INDPRESNFCE"))) {
			if (StringUtils.isEmpty(topVO.asString("INDPRESNFCE")))
				notaVO.setProperty("INDPRESNFCE", "0");
			else {
				notaVO.setProperty("INDPRESNFCE", topVO.asString("INDPRESNFCE"));
			}
		}
		// PRODUETLOC defaults to the TOP's value, or "N" when the TOP has none.
		if (StringUtils.isEmpty(notaVO.asString("PRODUETLOC"))) {
			if (StringUtils.isEmpty(topVO.asString("PRODUETLOC"))) {
				notaVO.setProperty("PRODUETLOC", "N");
			}
			else {
				notaVO.setProperty("PRODUETLOC", topVO.asString("PRODUETLOC"));
			}
		}

		// This fallback is reached when the contract-billing branch above left DTENTSAI empty;
		// DTNEG itself was already defaulted to today.
		if (notaVO.asTimestamp("DTENTSAI") == null) {
			notaVO.setProperty("DTENTSAI", notaVO.asTimestamp("DTNEG"));
		}

		// CODUSUINC is forced to CODUSU whenever their integer values differ, so the creator
		// recorded is the user saved in CODUSU.
		if (notaVO.asInt("CODUSUINC") != notaVO.asInt("CODUSU")) {
			notaVO.setProperty("CODUSUINC", notaVO.asBigDecimalOrZero("CODUSU"));
		}
	}

	/**
	 * A parameter value of zero or less means no TOP is pre-venda; otherwise the TOP codes must be
	 * equal. topVO must be non-null.
	 */
	private boolean ehPreVenda(DynamicVO topVO) throws Exception
	{
		int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");

		if ((codTopPreVenda > 0) && (codTopPreVenda == topVO.asInt("CODTIPOPER")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Notes whose TIPMOV occurs in the exemption list are skipped; the test is containment, so a
	 * list containing "V" exempts V notes. Otherwise a missing nature (CODNAT 0) is rejected when
	 * the parameter demands it, unless the session flag pedido.transferencia.filiais.libera.cr.nat
	 * is set.
	 */
	private void validaNatureza(DynamicVO notaVO) throws Exception
	{
		String tipMovsSemValidacao = (String)MGECoreParameter.getParameter("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");

		if ((StringUtils.isEmpty(tipMovsSemValidacao)) || (tipMovsSemValidacao.indexOf(notaVO.asString("TIPMOV")) == -1))
		{
			boolean exigeNatureza = ((Boolean)MGECoreParameter.getParameter("fin.exige.natureza.financeiro")).booleanValue();
			if ((exigeNatureza) && (notaVO.asInt("CODNAT") == 0) && (!JapeSession.getPropertyAsBoolean("pedido.transferencia.filiais.libera.cr.nat", Boolean.FALSE)))
			{
				String msg = "Erro na nota. A Natureza deve ser informada.\nO parâmetro 'EXIGNATCFR' está ligado.";
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * A null CODCONTATO is accepted. Otherwise the pair (CODPARC, CODCONTATO) must exist, and any
	 * exception from the lookup is reported as a contact missing for this partner.
	 */
	private void validaContato(DynamicVO notaVO) throws Exception
	{
		if (notaVO.asBigDecimal("CODCONTATO") == null) {
			return;
		}
		try
		{
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato", new Object[] { notaVO.asBigDecimalOrZero("CODPARC"), notaVO.asBigDecimalOrZero("CODCONTATO") });
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Contato não encontrado p/este parceiro.");
		}
	}

	/**
	 * Same exemption-list and session-flag pattern as validaNatureza, with CODCENCUS read as a
	 * long and rejected when it is 0.
	 */
	private void validaCentroResultado(DynamicVO notaVO) throws Exception
	{
		String tipMovsSemValidacao = (String)MGECoreParameter.getParameter("fin.lista.tipmov.sem.validacao.natureza.centro.resultado");


		if ((StringUtils.isEmpty(tipMovsSemValidacao)) ||
				(tipMovsSemValidacao.indexOf(notaVO.asString("TIPMOV")) == -1)) {
			boolean exigeCentroResultado = ((Boolean)MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro")).booleanValue();
			if ((exigeCentroResultado) && (notaVO.asLong("CODCENCUS") == 0L) && (!JapeSession.getPropertyAsBoolean("pedido.transferencia.filiais.libera.cr.nat", Boolean.FALSE)))
			{

				String msg = "Erro na nota. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * A STATUSNFE found inside "M-T", such as M or T, is cleared to null, for both inserted and
	 * updated notes; empty values are already treated as null.
	 */
	private void ajustaStatusNFe(DynamicVO notaVO)
	{
		String statusNFe = StringUtils.getEmptyAsNull(notaVO.asString("STATUSNFE"));

		if ((statusNFe != null) && ("M-T".indexOf(statusNFe) > -1))
			notaVO.setProperty("STATUSNFE", null);
	}

	/**
	 * Only an exact "M" in STATUSCTE is cleared.
	 */
	private void ajustaStatusCTe(DynamicVO notaVO)
	{
		String statusCTe = StringUtils.getEmptyAsNull(notaVO.asString("STATUSCTE"));

		if ((statusCTe != null) && ("M".equals(statusCTe)))
			notaVO.setProperty("STATUSCTE", null);
	}

	/**
	 * Runs before each header update. The flags it leaves in the session are read by afterUpdate,
	 * and most checks run only when the relevant fields appear in the event's modifying fields.
	 */
	public void beforeUpdate(PersistenceEvent event)
	  throws Exception
	{
	    DynamicVO notaVO = (DynamicVO)event.getVo();

	    ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMP"), event.getJdbcWrapper());
	    ApplicationProfileManager.getInstance().validaLicencaEmpresa(notaVO.asBigDecimal("CODEMPNEGOC"), event.getJdbcWrapper());

	    DynamicVO oldNotaVO = (DynamicVO)event.getOldVO();

	    validarDAV(notaVO);

	    DynamicVO topVO = (DynamicVO)notaVO.getProperty("TipoOperacao");
	    DynamicVO oldTopVO = null;

	    String oldAtualEst = null;
	    String oldAdiaAtualEst = null;
	    BigDecimal oldAtualEstMP = null;
	    if (oldNotaVO != null) {
	      oldTopVO = (DynamicVO)oldNotaVO.getProperty("TipoOperacao");
	      oldAtualEst = oldTopVO.asString("ATUALEST");
	      oldAdiaAtualEst = oldTopVO.asString("ADIARATUALEST");
	      oldAtualEstMP = oldTopVO.asBigDecimal("ATUALESTMP");
	    }

	    // Compares the stock-related TOP fields with those of the old TOP. When there is no old
	    // note, any non-null new value counts as a change. BigDecimal.equals also compares scale,
	    // so 1 and 1.0 are reported as different. afterUpdate reads the resulting flag.
	    if ((isDifferent(topVO.asString("ATUALEST"), oldAtualEst)) || (isDifferent(topVO.asBigDecimal("ATUALESTMP"), oldAtualEstMP)) || (isDifferent(topVO.asString("ADIARATUALEST"), oldAdiaAtualEst)))
	    {
	      JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.AtualizarAtualEstoque", "S");
	    }

	    // Callers can keep CODUSU and DTALTER unchanged by setting this session flag.
	    if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.FALSE)) {
	      BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
	      notaVO.setProperty("CODUSU", codUsuLogado);
	      notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	    }

	    ModifingFields modFields = event.getModifingFields();

	    modFields.setReavaliate(true);

	    // A new NUMNFSE is copied to every financial row of the note and raises a session flag. A
	    // new CODVEICULO is copied only to rows that still carried the old vehicle, compared as
	    // int; rows with another vehicle keep theirs.
	    if ((modFields.isModifing("NUMNFSE")) || (modFields.isModifing("CODVEICULO"))) {
	      FinderWrapper finderWrapper = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") });

	      Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderWrapper);

	      for (PersistentLocalEntity finEntity : financeiros) {
	        DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
	        if (modFields.isModifing("NUMNFSE")) {
	          finVO.setProperty("NUMNFSE", notaVO.asString("NUMNFSE"));
	          JapeSession.putProperty("centralNotas.atualiza.numNFSe.fin", Boolean.TRUE);
	        }
	        if ((modFields.isModifing("CODVEICULO")) && 
	          (oldNotaVO.asBigDecimalOrZero("CODVEICULO").intValue() == finVO.asBigDecimalOrZero("CODVEICULO").intValue())) {
	          finVO.setProperty("CODVEICULO", notaVO.asBigDecimal("CODVEICULO"));
	        }

	        finEntity.setValueObject((EntityVO)finVO);
	      }
	    }

	    // The number of a DAV note may change only while the session flag for note confirmation is
	    // set.
	    if ((modFields.isModifing("NUMNOTA")) && ("A".equals(topVO.asString("BASENUMERACAO"))) && (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE))) {

	      throw new Exception("Não é permitido alterar o número do pedido 'DAV'");
	    }

	    // When DTENTSAI changes, its time is cleared and HRENTSAI is rebased onto it, unless
	    // HRENTSAI is changing too; in that case the next block performs the merge.
	    if ((modFields.isModifing("DTENTSAI")) && (notaVO.asTimestamp("DTENTSAI") != null)) {
	      notaVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(notaVO.asTimestamp("DTENTSAI").getTime())));

	      if (notaVO.getProperty("HRENTSAI") == null) {
	        notaVO.setProperty("HRENTSAI", notaVO.asTimestamp("DTENTSAI"));
	      } else if (!modFields.isModifing("HRENTSAI")) {
	        notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
	      }

	    }

	    if ((modFields.isModifing("HRENTSAI")) && (notaVO.asTimestamp("DTENTSAI") != null)) {
	      notaVO.setProperty("HRENTSAI", ajudaHrEntSai(notaVO.asTimestamp("DTENTSAI"), notaVO.asTimestamp("HRENTSAI")));
	    }

	    // A pre-venda note (old TOP pre-venda with series PV) cannot switch TOP. Switching to a
	    // pre-venda TOP runs validarPreVenda, which also sets series PV.
	    if (modFields.isModifing("CODTIPOPER")) {
	      if ((ehPreVenda(oldTopVO)) && ("PV".equals(oldNotaVO.asString("SERIENOTA")))) {
	        throw new IllegalStateException("Não é possível alterar a TOP, pois a mesma é utilizada como pré-venda.");
	      }

	      if (ehPreVenda(topVO)) {
	        validarPreVenda(topVO, notaVO);
	      }
	    }
	    ajustaStatusNFe(notaVO);
	    ajustaStatusCTe(notaVO);

	    // Tax fields are revalidated only when one of these fields changes, using the TOP
	    // currently attached to the note.
	    if ((modFields.isModifing("TPLIGACAO")) || (modFields.isModifing("CODGRUPOTENSAO")) || (modFields.isModifing("TPASSINANTE")) || (modFields.isModifing("CODEMP")) || (modFields.isModifing("CODTIPOPER")))
	    {
	      validaCamposImpostos(notaVO, notaVO.asDymamicVO("TipoOperacao"));
	    }

	    // With this session flag set, any update of a confirmed note is rejected.
	    if ((JapeSession.getPropertyAsBoolean("valida.alteracao.nota.confirmada", Boolean.FALSE)) && 
	      ("L".equals(notaVO.asString("STATUSNOTA")))) {
	      throw new Exception("Não é possível alterar nota confirmada.");
	    }

	    validaCentroResultado(notaVO);

	    validaNatureza(notaVO);
	    validaContato(notaVO);
	    validaIndPresenca(notaVO, topVO);
	    // The contract check is skipped while a duplication is in progress
	    // (Cabecalho.nunota.duplicando set).
	    if (JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando") == null)
	      validarUtilizacaoContrato(notaVO);

	    if (ComercialUtils.ehNFE(notaVO)) {
	      DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
	      boolean ehVersaoNFe3 = ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));

	      // Import rules are revalidated only when TIPPROCIMP, CNPJADQUIRENTE or UFADQUIRENTE
	      // change.
	      if ((topVO.asBoolean("DIGINFIMPORTA")) && (ehVersaoNFe3) && (modFields.isModifingAny("TIPPROCIMP,CNPJADQUIRENTE,UFADQUIRENTE")))
	      {
	        br.com.meldaria.modelcore.dwfdata.listeners.tgf.DeclaracaoImportacaoListener.validarRegrasNotaImportacao(notaVO);
	      }

	    }

	    ajustaPeso(notaVO);

	    // DIFAL sharing is reassessed when DTNEG changes on a TOP with CALCDIFALPART "S". An NFe
	    // uses the partner, while a CTe with TIPSERVCTE 0 uses the destination partner.
	    boolean isRecalculaDifal = (modFields.isModifing("DTNEG")) && ("S".equals(topVO.asString("CALCDIFALPART")));

	    if (isRecalculaDifal) {
	      if (ComercialUtils.ehNFE(notaVO))
	        validaPartilhaDifal(oldNotaVO, notaVO, topVO, false);
	      else if ((ComercialUtils.ehCTE(notaVO)) && (topVO.asInt("TIPSERVCTE") == 0)) {
	        validaPartilhaDifal(oldNotaVO, notaVO, topVO, true);
	      }

	    }

	    if (modFields.isModifing("CODPARC")) {
	      atualizarOrdemServico(notaVO, oldNotaVO);
	    }

	    // ICMS is zeroed for Simples Nacional once the NFe status becomes A, D or S. Because this
	    // is an else-if chain, STATUSNFSE and STATUSCTE are examined only when STATUSNFE is not
	    // changing.
	    if (modFields.isModifing("STATUSNFE")) {
	      boolean ehNFeFinalizada = ("A".equals(notaVO.asString("STATUSNFE"))) || ("D".equals(notaVO.asString("STATUSNFE"))) || ("S".equals(notaVO.asString("STATUSNFE")));

	      if (ehNFeFinalizada)
	        ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
	    }
	    else if ((modFields.isModifing("STATUSNFSE")) && ("A".equals(notaVO.asString("STATUSNFSE")))) {
	      ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
	    } else if (modFields.isModifing("STATUSCTE")) {
	      boolean ehCTeFinalizado = ("A".equals(notaVO.asString("STATUSCTE"))) || ("D".equals(notaVO.asString("STATUSCTE"))) || ("S".equals(notaVO.asString("STATUSCTE")));

	      if (ehCTeFinalizado) {
	        ConfirmacaoNotaHelper.zerarIcmsDaNotaSimplesNacional(notaVO, true, EntityFacadeFactory.getDWFFacade());
	      }

	    }

	    // The fields that can affect an MDF-e depend on the document model. Models outside the NFe
	    // model and CODMODDOC 1 or 4 skip the MDF-e check altogether.
	    String listFieldName = null;

	    if (ComercialUtils.ehModeloDocumentoFiscalNFE(notaVO)) {
	      listFieldName = "CODEMP,CODPARC,CHAVENFE,VLRNOTA,PESOBRUTO";
	    }
	    else if (topVO.asInt("CODMODDOC") == 1 || topVO.asInt("CODMODDOC") == 4) {
	      listFieldName = "CODEMP,CODPARC,NUMNOTA,SERIENOTA,DTMOV,VLRNOTA,PESOBRUTO";
	    }

	    if ((listFieldName != null) && (modFields.isModifingAny(listFieldName)))
	      resolveNotaVinculadaMDFe(event.getJdbcWrapper(), notaVO);
	}

	/**
	 * Rounds PESO to 9 decimals only when rounding would change it: 1.1234567891 becomes
	 * 1.123456789, while 2.5 is left untouched.
	 */
	private void ajustaPeso(DynamicVO cabVO)
	  throws Exception
	{
	  double peso = cabVO.asDouble("PESO");
	  double pesoArredondado = BigDecimalUtil.getRoundedDouble(peso, 9);

	  if (peso != pesoArredondado)
	    cabVO.setProperty("PESO", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("PESO"), 9));
	}

	/**
	 * A TOP with TIPMOV "P" cannot be pre-venda. Any other TOP forces series "PV", which
	 * beforeDelete and beforeUpdate later use to recognise pre-venda notes.
	 */
	private void validarPreVenda(DynamicVO topVO, DynamicVO notaVO)
	{
	  if ("P".equals(topVO.asString("TIPMOV"))) {
	    throw new IllegalStateException("Não é possível utilizar uma top de pré-venda em um pedido de venda.");
	  }

	  notaVO.setProperty("SERIENOTA", "PV");
	}

	/**
	 * Applies only to sale TOPs (TIPMOV V) of model 55 or 65. Model 65 accepts only INDPRESNFCE
	 * "1" or "4"; model 55 accepts anything except "4".
	 */
	private void validaIndPresenca(DynamicVO notaVO, DynamicVO topVO)
	  throws Exception
	{
	  if (("V".equals(topVO.asString("TIPMOV"))) && ((topVO.asInt("CODMODDOC") == 55) || (topVO.asInt("CODMODDOC") == 65))) {
	    if ((topVO.asInt("CODMODDOC") == 65) && (!"1".equals(notaVO.asString("INDPRESNFCE"))) && (!"4".equals(notaVO.asString("INDPRESNFCE"))))
	      throw new Exception("Para o Modelo do Documento '65-Nota Fiscal Eletrônica de Venda a Consumidor', o Indicador de Presença para NFC-e aceita somente as opções:\n1-Operação presencial\n4-NFC-e com entrega em domicílio.");
	    if ((topVO.asInt("CODMODDOC") == 55) && ("4".equals(notaVO.asString("INDPRESNFCE"))))
	      throw new Exception("Para o Modelo do Documento '55-Nota Fiscal Eletrônica', o Indicador de Presença para NFC-e não aceita a opção:\n4-NFC-e com entrega em domicílio.");
	  }
	}

	/**
	 * Opens its own session handle and closes it in finally, also when an exception is thrown. It
	 * acts on the stock flag set by beforeUpdate and the DIFAL flag set by validaPartilhaDifal.
	 */
	public void afterUpdate(PersistenceEvent event)
	  throws Exception
	{
	  JapeSession.SessionHandle hnd = null;
	  try {
	    hnd = JapeSession.open();

	    DynamicVO notaVO = (DynamicVO)event.getVo();
	    DynamicVO topVO = (DynamicVO)notaVO.getProperty("TipoOperacao");

	    if ("S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.AtualizarAtualEstoque"))) {
	      EstoqueHelpper.atualizarAtualEst(notaVO.asBigDecimal("NUNOTA"), topVO);
	    }
	    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", false)) {
	      ImpostosHelpper helpper = new ImpostosHelpper();

	      helpper.carregarNota(notaVO);
	      helpper.calculaICMS(true);
	    }
	  } finally {
	    JapeSession.close(hnd);
	  }
	}

	/**
	 * Keeps the clock time of hrEntSai and takes the day, month and year from dtEntSai; the fields
	 * 5, 2 and 1 are Calendar's DAY_OF_MONTH, MONTH and YEAR. If either argument is null, hrEntSai
	 * is returned as given.
	 */
	private Timestamp ajudaHrEntSai(Timestamp dtEntSai, Timestamp hrEntSai) {
	  if ((dtEntSai == null) || (hrEntSai == null)) {
	    return hrEntSai;
	  }
	  Calendar calDate = new GregorianCalendar();
	  calDate.setTimeInMillis(dtEntSai.getTime());

	  Calendar calTime = new GregorianCalendar();
	  calTime.setTimeInMillis(hrEntSai.getTime());

	  calTime.set(5, calDate.get(5));
	  calTime.set(2, calDate.get(2));
	  calTime.set(1, calDate.get(1));

	  return new Timestamp(calTime.getTimeInMillis());
	}

	/**
	 * Null-safe inequality: two nulls are equal, exactly one null is different, and otherwise the
	 * result is the negation of equals.
	 */
	private boolean isDifferent(Object o1, Object o2) {
	  if (o1 == null) {
	    if (o2 == null) {
	      return false;
	    }
	  } else if (o2 != null) {
	    return !o1.equals(o2);
	  }

	  return true;
	}

	/**
	 * Series "CF" on a TOP with TIPMOV "P" is allowed only when the TOP uses DAV numbering
	 * (BASENUMERACAO "A"); without a TipoOperacao no check is made.
	 */
	private void validarDAV(DynamicVO notaVO) throws Exception
	{
	  DynamicVO topVO = (DynamicVO)notaVO.getProperty("TipoOperacao");

	  if ((topVO != null) && ("CF".equals(notaVO.asString("SERIENOTA"))) && ("P".equals(topVO.asString("TIPMOV"))) && (!"A".equals(topVO.asString("BASENUMERACAO"))))
	    throw new Exception("Série 'CF' só é permitida para TOP com base de numeração 'DAV'");
	}

	/**
	 * Looks up the company's financial settings; any lookup failure becomes "Empresa não
	 * encontrada". For model 6 and for models 21 or 22, the company either requires the fields to
	 * be typed by the user, in which case they are range-checked, or supplies its own defaults,
	 * which are copied onto the note.
	 */
	private void validaCamposImpostos(DynamicVO cabNotaVO, DynamicVO topVO)
	  throws Exception
	{
	  DynamicVO empFinVo = null;
	  try {
	    empFinVo = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabNotaVO.asBigDecimalOrZero("CODEMP"));
	  } catch (Exception e) {
	    throw new Exception("Empresa não encontrada");
	  }
	  if (topVO.asBigDecimal("CODMODDOC").intValue() == 6) {
	    BigDecimal tpLigacao = cabNotaVO.asBigDecimalOrZero("TPLIGACAO");
	    if (empFinVo.asBoolean("TPLIGACAOINF")) {
	      if ((tpLigacao.intValue() < 1) || (tpLigacao.intValue() > 3)) {
	        throw new PersistenceException("Valor do campo \"Cód.Tipo de Ligação\" deve estar entre 1 e 3.");
	      }
	      int codGrupoTensao = 0;
	      try {
	        // The group code is parsed as an int, so "07" is accepted as 7, while null or
	        // non-numeric text fails with the same message as an out-of-range value.
	        codGrupoTensao = Integer.parseInt(cabNotaVO.asString("CODGRUPOTENSAO"));
	      } catch (Exception e) {
	        throw new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14.");
	      }
	      if ((codGrupoTensao < 1) || (codGrupoTensao > 14)) {
	        throw new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14.");
	      }
	    } else {
	      cabNotaVO.setProperty("TPLIGACAO", empFinVo.asBigDecimalOrZero("TPLIGACAO"));
	      cabNotaVO.setProperty("CODGRUPOTENSAO", empFinVo.asString("CODGRUPOTENSAO"));
	    }
	  } else if ((topVO.asBigDecimal("CODMODDOC").intValue() == 21) || (topVO.asBigDecimal("CODMODDOC").intValue() == 22)) {
	    BigDecimal tpAssinante = cabNotaVO.asBigDecimalOrZero("TPASSINANTE");
	    if (empFinVo.asBoolean("TPASSINANTEINF")) {
	      if ((tpAssinante.intValue() < 1) || (tpAssinante.intValue() > 6)) {
	        throw new PersistenceException("Valor do campo \"Cód.Tipo de Assinante\" deve estar entre 1 e 6.");
	      }
	    } else
	      cabNotaVO.setProperty("TPASSINANTE", empFinVo.asBigDecimalOrZero("TPASSINANTE"));
	  }
	}

	/**
	 * Only notes that NumeroSerieGlobalHelper classifies as entry or exit have their series
	 * removed.
	 */
	private void validaSerieGlobal(DynamicVO cabVO, DynamicVO topVO)
	  throws Exception
	{
	  String tipMov = cabVO.asString("TIPMOV");

	  if ((NumeroSerieGlobalHelper.ehNotaEntrada(tipMov, topVO)) || (NumeroSerieGlobalHelper.ehNotaSaida(tipMov, topVO)))
	    NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
	}

	/**
	 * Creates the PedidoPorEvento link for a note only when none exists yet, so repeated calls for
	 * the same NUNOTA leave a single row. It runs inside its own session handle, closed in
	 * finally.
	 */
	private void inserePedidoPorEvento(BigDecimal nuNota)
	  throws Exception
	{
	  JapeSession.SessionHandle hnd = null;
	  try {
	    hnd = JapeSession.open();

	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	    DynamicVO pedidoPorEventoVO = null;
	    FinderWrapper finder = new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { nuNota });

	    Collection<PersistentLocalEntity> notasEvento = dwfEntityFacade.findByDynamicFinder(finder);

	    if ((notasEvento == null) || (notasEvento.isEmpty())) {
	      pedidoPorEventoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("PedidoPorEvento");

	      pedidoPorEventoVO.setProperty("NUNOTA", nuNota);

	      dwfEntityFacade.createEntity("PedidoPorEvento", (EntityVO)pedidoPorEventoVO);
	    }
	  } finally {
	    JapeSession.close(hnd);
	  }
	}

	/**
	 * Resolves the TOP through getTopVO; since beforeInsert already stored DHTIPOPER, the same TOP
	 * version is read by primary key.
	 */
	public void afterInsert(PersistenceEvent event)
	  throws Exception
	{
	  DynamicVO notaVO = (DynamicVO)event.getVo();

	  DynamicVO topVO = getTopVO(notaVO);

	  if ("S".equals(topVO.asString("INTEGRAEVENTO")))
	    inserePedidoPorEvento(notaVO.asBigDecimal("NUNOTA"));
	}

	/**
	 * Without DHTIPOPER, the newest TOP version (largest DHALTER for the code) is chosen, and its
	 * DHALTER is written to the note. Otherwise the exact version is loaded by (CODTIPOPER,
	 * DHTIPOPER). An empty result throws "TOP não encontrada."
	 */
	private TipoOperacaoVO getTopVO(DynamicVO notaVO)
	  throws Exception
	{
	  TipoOperacaoVO topVO = null;

	  if (notaVO.asTimestamp("DHTIPOPER") == null) {
	    FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[] { notaVO.asBigDecimal("CODTIPOPER") });

	    Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);

	    if (tops.isEmpty()) {
	      throw new IllegalStateException("TOP não encontrada.");
	    }
	    topVO = (TipoOperacaoVO)tops.iterator().next();
	    notaVO.setProperty("DHTIPOPER", topVO.getDHALTER());
	  } else {
	    topVO = (TipoOperacaoVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { notaVO.asBigDecimal("CODTIPOPER"), notaVO.asTimestamp("DHTIPOPER") }, TipoOperacaoVO.class);
	  }

	  return topVO;
	}

	/**
	 * Compares the sharing percentage before and after the change. Going from zero to positive
	 * only sets a session flag, so afterUpdate recomputes ICMS fully. Two different positive
	 * values rescale the stored DIFAL amounts right away. A new value of zero, or an unchanged
	 * value, does nothing.
	 */
	private void validaPartilhaDifal(DynamicVO oldNotaVO, DynamicVO notaVO, DynamicVO topVO, boolean isDifalCTE)
	  throws Exception
	{
	  ImpostosHelpper helpper = new ImpostosHelpper();
	  DynamicVO parcVO = null;

	  if (isDifalCTE)
	    parcVO = (DynamicVO)notaVO.getProperty("ParceiroDestino");
	  else {
	    parcVO = (DynamicVO)notaVO.getProperty("Parceiro");
	  }
	  boolean ehConsumidorFinal = (parcVO != null) && ("C".equals(ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), topVO, parcVO)));
	  BigDecimal oldPercDifal = helpper.getPercPartilhaDifal(oldNotaVO, ehConsumidorFinal);
	  BigDecimal newPercDifal = helpper.getPercPartilhaDifal(notaVO, ehConsumidorFinal);

	  if ((oldPercDifal.doubleValue() == 0.0D) && (newPercDifal.doubleValue() > 0.0D)) {
	    JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", Boolean.valueOf(true));
	  } else if ((oldPercDifal.doubleValue() > 0.0D) && (newPercDifal.doubleValue() > 0.0D) && (oldPercDifal
	    .doubleValue() != newPercDifal.doubleValue()))
	    recalculaValoresDifal(notaVO, newPercDifal);
	}

	/**
	 * For each ICMS item row with CODIMP 1 and a positive PERCPARTDIFAL, the existing destination
	 * and remitter amounts are summed. The destination receives that total times the new
	 * percentage divided by BigDecimalUtil.CEM_VALUE, rounded to 2 places, and the remitter
	 * receives the remainder, so the two always add back to the total: a destination of 33.33 from
	 * a total of 100.00 leaves 66.67.
	 */
	private void recalculaValoresDifal(DynamicVO notaVO, BigDecimal newPercDifal)
	  throws Exception
	{
	  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	  BigDecimal totalPercDifal = BigDecimal.ZERO;
	  BigDecimal newVlrIcmsDifDest = BigDecimal.ZERO;
	  BigDecimal newVlrIcmsDifRem = BigDecimal.ZERO;
	  BigDecimal totalDifalDest = BigDecimal.ZERO;
	  BigDecimal totalDifalRem = BigDecimal.ZERO;
	  boolean ehNFE = ComercialUtils.ehNFE(notaVO);

	  FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.PERCPARTDIFAL > 0", new Object[] { notaVO.asBigDecimal("NUNOTA"), Integer.valueOf(1) });

	  Collection<PersistentLocalEntity> impostos = dwfEntityFacade.findByDynamicFinder(finder);

	  for (PersistentLocalEntity impostoEntity : impostos) {
	    DynamicVO impostoVO = (DynamicVO)impostoEntity.getValueObject();
	    totalPercDifal = impostoVO.asBigDecimalOrZero("VLRDIFALDEST").add(impostoVO.asBigDecimalOrZero("VLRDIFALREM"));
	    newVlrIcmsDifDest = BigDecimalUtil.getRounded(totalPercDifal.multiply(newPercDifal.divide(BigDecimalUtil.CEM_VALUE)), 2);
	    newVlrIcmsDifRem = totalPercDifal.subtract(newVlrIcmsDifDest);

	    impostoVO.setProperty("PERCPARTDIFAL", newPercDifal);
	    impostoVO.setProperty("VLRDIFALDEST", newVlrIcmsDifDest);
	    impostoVO.setProperty("VLRDIFALREM", newVlrIcmsDifRem);

	    impostoEntity.setValueObject((EntityVO)impostoVO);

	    if (ehNFE) {
	      totalDifalDest = totalDifalDest.add(newVlrIcmsDifDest);
	      totalDifalRem = totalDifalRem.add(newVlrIcmsDifRem);
	    }
	  }

	  // Header totals are replaced only for NFe, where they are the sums over the rescaled rows.
	  if (ehNFE) {
	    notaVO.setProperty("VLRICMSDIFALDEST", totalDifalDest);
	    notaVO.setProperty("VLRICMSDIFALREM", totalDifalRem);
	  }
	}

	/**
	 * When the parameter is on, service orders of this note that still carry the old partner are
	 * moved to the new partner. The closed-order validation is bypassed through a session flag
	 * that is reset to false in finally.
	 */
	private void atualizarOrdemServico(DynamicVO cabVO, DynamicVO oldCabVO)
	  throws Exception
	{
	  boolean atualizarParceiroOS = MGECoreParameter.getParameterAsBoolean("mge.com.atualizar.parceiro.ordem.servico");

	  if (atualizarParceiroOS)
	    try {
	      JapeSession.putProperty("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", Boolean.valueOf(true));

	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

	      Collection<PersistentLocalEntity> ordensServicoEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("OrdemServico", "this.NUNOTA = ? AND this.CODPARC = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), oldCabVO.asBigDecimal("CODPARC") }));

	      for (PersistentLocalEntity ordemServicoEntity : ordensServicoEntity) {
	        DynamicVO ordermServicoVO = (DynamicVO)ordemServicoEntity.getValueObject();
	        ordermServicoVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));

	        ordemServicoEntity.setValueObject((EntityVO)ordermServicoVO);
	      }
	    } finally {
	      JapeSession.putProperty("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", Boolean.valueOf(false));
	    }
	}

	/**
	 * Skipped while OrdemDespachoHelper signals its own exclusion of orders. Otherwise the delete
	 * is rejected if any header references this note through NUPEDFRETE; the result set and
	 * statement resources are released in finally.
	 */
	private void validarPedidoFreteOrdemDespacho(JdbcWrapper jdbc, DynamicVO cabVO)
	  throws Exception
	{
	  if (JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.OrdemDespachoHelper_EXCLUIR_PEDIDOS", false))
	  {
	    return;
	  }
	  NativeSql sql = null;
	  ResultSet rs = null;
	  try
	  {
	    sql = new NativeSql(jdbc);

	    sql.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.NUPEDFRETE = :NUPEDFRETE");
	    sql.setNamedParameter("NUPEDFRETE", cabVO.asBigDecimal("NUNOTA"));

	    rs = sql.executeQuery();

	    if (rs.next()) {
	      throw new Exception("Não é possivel excluir um pedido de frete originado da Ordem de Despacho.");
	    }
	  } finally {
	    JdbcUtils.closeResultSet(rs);
	    NativeSql.releaseResources(sql);
	  }
	}

	/**
	 * Applies only when the parameter limits contracts to the partner and NUMCONTRATO is set. The
	 * contract must match the company and number and belong either to the note's partner or to the
	 * partner of the TSIEMP row whose CODEMP equals that partner code. When no contract matches,
	 * NUMCONTRATO is silently cleared rather than rejected.
	 */
	private void validarUtilizacaoContrato(DynamicVO notaVO)
	  throws Exception
	{
	  if ((MGECoreParameter.getParameterAsBoolean("com.apresentar.apenas.contratos.parceiro")) && (notaVO.asBigDecimal("NUMCONTRATO") != null)) {
	    FinderWrapper findContrato = new FinderWrapper("Contrato", "(this.CODPARC = ? OR this.CODPARC IN (SELECT CODPARC FROM TSIEMP WHERE CODEMP = ?) ) AND this.CODEMP = ? AND this.NUMCONTRATO = ?", new Object[] { notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("NUMCONTRATO") });

	    Collection contratos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(findContrato);

	    if ((contratos != null) && (contratos.isEmpty()))
	      notaVO.setProperty("NUMCONTRATO", null);
	  }
	}

	/**
	 * Runs the query stored in queExisteVinculoAoMDFe.sql, loaded next to this class, with the
	 * note's NUNOTA. Any returned row means the note is linked to an MDF-e and aborts the delete
	 * or update.
	 */
	private void resolveNotaVinculadaMDFe(JdbcWrapper jdbc, DynamicVO cabVO)
	  throws Exception
	{
	  ResultSet rsetNotaMDFe = null;
	  try {
	    NativeSql sqlNotaMDFe = new NativeSql(jdbc);
	    sqlNotaMDFe.loadSql(getClass(), "queExisteVinculoAoMDFe.sql");
	    sqlNotaMDFe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

	    rsetNotaMDFe = sqlNotaMDFe.executeQuery();
	    if (rsetNotaMDFe.next())
	      throw new Exception("Nota vinculada à um MDF-e, para realizar qualquer alteração ou exclusão da nota é preciso desvincular a mesma do\nMDF-e.");
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rsetNotaMDFe);
	  }
	}

}
