/*
 * Business-rule hooks for the note header entity that reject invalid deletes, inserts and updates
 * by throwing an exception. beforeDelete checks the old state against numbering, cash movements,
 * electronic-note status and renegotiated financials. beforeInsert and beforeUpdate both run
 * validacoes, with a flag saying whether the record already exists. validacoes reads session flags
 * and system parameters and checks the new header VO. It also changes that VO: it clears time from
 * dates, fills defaults on insert and loads related VOs. So the order of its steps matters, and
 * later checks rely on values set by earlier ones.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.NotexUtils;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.ValidaLocalNaTransferencia;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Overrides only the delete, insert and update hooks of RegraAdapter; every rule signals failure
 * by throwing, which aborts the persistence of the header.
 */
public class VerificacoesBasicas extends RegraAdapter {

	/*
	 * ================ Fluxo de Exclusao da nota
	 * =======================================
	 */

	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// Deletion works on the old VO, since no new state exists; the operation type is reached
		// through its TipoOperacao reference.
		DynamicVO cabVO = ctx.getPrePersistEntityState().getOldVO();
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		// A TIPONUMERACAO of "A" blocks deletion for every user, before any other check runs.
		if ("A".equals(topVO.asString("TIPONUMERACAO"))) {
			throw new IllegalStateException("Proibida exclusão de pedido 'DAV'.");
		}
		// Deletion is refused only when both hold: the user's manager-type string lacks "E", and
		// the note has a cash movement of kind "E". A user whose types include "E" skips the cash
		// check entirely.
		if ((UsuarioUtil.getTiposDeGerente(codUsu).indexOf("E") < 0) && (CaixaHelper.existeMovimentoCaixa("E", nuNota))) {
			throw new Exception("A nota " + nuNota + " possui movimentações de caixa. Pode ser excluída " + "somente pelo Gerente da Central de Atendimento.");
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Exactly one branch runs: NF-e and NFS-e notes get their own exclusion validation, and
		// any other note must pass permiteExclusao.
		if (ComercialUtils.ehNFE(cabVO))
			ComercialUtils.validaExclusaoNFE(cabVO);
		else if (ComercialUtils.ehNFSE(cabVO))
			ComercialUtils.validaExclusaoNFSE(cabVO);
		else if (!ComercialUtils.permiteExclusao(cabVO)) throw new IllegalStateException(
					"Nota já foi confirmada e numerada. Não pode ser excluída, somente cancelada.");
		// This session property is set only once the electronic-note checks above have passed
		// without throwing.
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica", Boolean.TRUE);
		// Any Financeiro row of this note with NURENEG filled is enough to block deletion; an
		// empty result lets it continue.
		Collection<?> financeirosRenegociados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", 
				"this.NUNOTA = ? AND this.NURENEG is not NULL", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		if (!financeirosRenegociados.isEmpty())
				throw new Exception("O Financeiro foi renegociado. A nota não pode ser excluída.");
		
		// The same restriction check also ends validacoes, so inserts, updates and deletes share
		// it.
		RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsu);
	}

	/*
	 * ================ Fluxo de inserção de uma nota =======================
	 */

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// editando=false tells validacoes that this is an insert, which turns on the
		// default-filling block.
		validacoes(false, ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// editando=true turns on the update-only checks: operation type change, CODTIPVENDA
		// required and billed-item changes.
		validacoes(true, ctx);
	}

	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {

		/*
		 * VARIAVEIS =============================================================
		 */
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.valueOf(false));
		// Each session flag counts as false when the property is absent.
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.valueOf(false));
		boolean confirmacaoMeldaria = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.Meldaria", Boolean.valueOf(false));

		boolean paramPermitirDatFatAnteriorDatNeg = ((Boolean) MGECoreParameter.getParameter("com.permitir.datfat.ant.datneg"))
				.booleanValue();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The checks below change this new VO in place, so those changes become part of the record
		// that is persisted.
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();

		// A value of zero or less turns off the pre-sale confirmation block further down.
		int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		/*
		 * VALIDAÇÕES =============================================================
		 */
		if (NotexUtils.temNotex(cabVO)) {
			// The fourth argument is true on insert.
			DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
			NotexUtils.validarNotex(cabVO, oldCabVO, null, !editando);
		}

		// A delivery contact needs CPF or CNPJ, then a city, then a city with UF. Only the first
		// missing item is reported.
		if (cabVO.asInt("CODCONTATOENTREGA") != 0) {
			DynamicVO contatoEntregaVO = cabVO.asDymamicVO("ContatoEntrega");
			if (StringUtils.isEmpty(contatoEntregaVO.asString("CPF")) && StringUtils.isEmpty(contatoEntregaVO.asString("CNPJ")))
				throw new Exception(I18nServerSideBundle.getString("msgCpfCnpjContatoEntregaNaoInformado", VerificacoesBasicas.class));
			else if (contatoEntregaVO.asInt("CODCID") == 0) throw new Exception(
					I18nServerSideBundle.getString("msgCidadeContatoEntregaNaoInformada", VerificacoesBasicas.class));
			else {
				DynamicVO cidadeVO = contatoEntregaVO.asDymamicVO("Cidade");
				if (cidadeVO.asInt("UF") == 0) throw new Exception(
						I18nServerSideBundle.getString("msgCidadeContatoEntregaNaoTemUF", VerificacoesBasicas.class));
			}
		}

		// This applies only on update, and only when CODTIPOPER is among the fields being
		// modified.
		if (editando && ctx.getPrePersistEntityState().getModifingFields().isModifing("CODTIPOPER")) {
			if ("A".equals(topVO.asString("BASENUMERACAO")))
				throw new Exception("Não é permitido alterar o tipo de operação em pedido \"DAV\"");
			else if (ComercialUtils.ehCupomFiscal(cabVO, topVO)) { throw new Exception(
					"Não é permitido alterar o tipo de operação de Cupom Fiscal."); }
		}
		// On insert a missing CODTIPVENDA is allowed here, because the insert block may default it
		// for some TIPMOV values.
		if (editando && cabVO.asBigDecimal("CODTIPVENDA") == null) throw new Exception("Campo 'Tipo de Negociação' é obrigatório!");
		if (cabVO.getProperty("CODEMP") == null) throw new IllegalArgumentException("O campo 'Empresa' é obrigatório!");
		if (cabVO.getProperty("CODTIPOPER") == null) throw new IllegalArgumentException(
				"O campo 'Tipo de Operação' é obrigatório!");
		// Example: with the parameter false, DTFATUR on day 9 and DTNEG on day 10 throws. Equal
		// dates pass, and if either date is null the check is skipped.
		if (paramPermitirDatFatAnteriorDatNeg == false) {
			if ((cabVO.asTimestamp("DTFATUR") != null) && (cabVO.asTimestamp("DTNEG") != null)
					&& (cabVO.asTimestamp("DTFATUR").compareTo(cabVO.asTimestamp("DTNEG")) < 0)) throw new IllegalStateException(
					"Data de Faturamento deve ser maior ou igual a data de Negociação.");
		}
		if ("S".equals(topVO.asString("EXIGEDTVAL")) && (cabVO.getProperty("DTVAL") == null))
			throw new IllegalStateException("A TOP exige que a Data de Validade seja informada.");
		if (cabVO.getProperty("DHTIPOPER") == null) throw new IllegalArgumentException(
				"Erro interno: O campo 'DHTIPOPER' não foi informado!");
		if (cabVO.getProperty("TIPMOV") == null) throw new IllegalArgumentException(
				"Erro interno: O campo 'TIPMOV' não foi informado!");

		// Substring search: TIPMOV T, J, Q or L makes the partner optional.
		if (("T-J-Q-L".indexOf((String) cabVO.asString("TIPMOV")) < 0) && (cabVO.getProperty("CODPARC") == null))
			throw new IllegalArgumentException("O campo 'Parceiro' é obrigatório!");

		if (cabVO.getProperty("DTNEG") == null) throw new IllegalArgumentException(
				"O campo 'Data de Negociação' é obrigatório!");
		// DTNEG is cut to midnight only after the null check above, since clearTime needs a value.
		cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.clearTime(cabVO.asTimestamp("DTNEG").getTime())));
		/* Validacao para saber se esta editando o itemNota e campo esta liberado */
		if (editando) ItemFaturadoHelper.validaAlteracaoItemFaturado(cabVO.asBigDecimal("NUNOTA"),
				ctx.getPrePersistEntityState().getModifingFields());

		if (cabVO.getProperty("DTENTSAI") != null) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(cabVO.asTimestamp("DTENTSAI").getTime());
			// Example: DTENTSAI at 14:30 copies the full timestamp to HRENTSAI before DTENTSAI is
			// cut to midnight. A value already at midnight leaves HRENTSAI untouched.
			if ((cal.get(Calendar.HOUR_OF_DAY) != 0) || (cal.get(Calendar.MINUTE) != 0) || (cal.get(Calendar.SECOND) != 0))
				cabVO.setProperty("HRENTSAI", cabVO.asTimestamp("DTENTSAI"));
			cabVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.clearTime(cabVO.asTimestamp("DTENTSAI").getTime())));
		}
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Loads the referenced VOs into cabVO; the TipoOperacao, TipoNegociacao and Parceiro reads
		// below depend on this call coming first.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		DynamicVO tipoNegociacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
		DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");

		// Insert-only defaults. The status is forced to "A" and APROVADO to "N", and nulls become
		// zero. HRMOV and DTMOV come from the same instant: DTMOV is that instant cut to midnight.
		if (!editando) {
			long now = System.currentTimeMillis();
			long dtServidor = TimeUtils.clearTime(now);

			cabVO.setProperty("STATUSNOTA", "A");
			cabVO.setProperty("APROVADO", "N");

			if (cabVO.getProperty("HRMOV") == null) cabVO.setProperty("HRMOV",
					TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

			if (cabVO.getProperty("DTMOV") == null) cabVO.setProperty("DTMOV", new Timestamp(dtServidor));

			if (cabVO.getProperty("NUMNOTA") == null) cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);

			if (cabVO.getProperty("BASEIPI") == null) cabVO.setProperty("BASEIPI", BigDecimal.ZERO);

			if (cabVO.getProperty("VLRIPI") == null) cabVO.setProperty("VLRIPI", BigDecimal.ZERO);

			if (cabVO.getProperty("BASEICMS") == null) cabVO.setProperty("BASEICMS", BigDecimal.ZERO);

			if (cabVO.getProperty("VLRICMS") == null) cabVO.setProperty("VLRICMS", BigDecimal.ZERO);

			if (cabVO.getProperty("VLRFRETECPL") == null) cabVO.setProperty("VLRFRETECPL", BigDecimal.ZERO);

			if (cabVO.getProperty("CODCID") == null) cabVO.setProperty("CODCID", BigDecimal.ZERO);

			if (cabVO.getProperty("PERCDESC") == null) cabVO.setProperty("PERCDESC", BigDecimal.ZERO);

			if (cabVO.getProperty("VLRREPREDTOT") == null) cabVO.setProperty("VLRREPREDTOT", BigDecimal.ZERO);

			// Only TIPMOV "P" takes the validity days, and a null parameter counts as zero. With
			// zero days DTVAL is left null.
			int diasValidacao = 0;
			if ("P".equals(cabVO.asString("TIPMOV")))
				diasValidacao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.dias.validade.venda"))
						.intValue();

			if ((cabVO.getProperty("DTVAL") == null) && (diasValidacao != 0)) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtServidor);
				// Example: 15 days gives DTVAL = today at midnight plus 15 calendar days.
				cal.add(Calendar.DATE, diasValidacao);
				cabVO.setProperty("DTVAL", new Timestamp(cal.getTimeInMillis()));
			}
			// For TIPMOV J, Q, L, T or Z without a negotiation type, CODTIPVENDA becomes 0.
			// DHTIPVENDA becomes 1 January 1998 at midnight, since dtServidor has no time part.
			if ((cabVO.getProperty("CODTIPVENDA") == null) && 
					(cabVO.getProperty("TIPMOV") != null)
					&& ("J,Q,L,T,Z".indexOf(cabVO.asString("TIPMOV")) != -1)) {
				cabVO.setProperty("CODTIPVENDA", BigDecimal.ZERO);
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtServidor);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.YEAR, 1998);
				cabVO.setProperty("DHTIPVENDA", new Timestamp(cal.getTimeInMillis()));
			}
		}
		/* PREÇO NEGATIVO */
		if ((cabVO.asDouble("VLRNOTA") < 0.0D) && (tipoOperacaoVO.asInt("ATUALFIN") != 0)) { throw new Exception(
				"Nota/Pedido com financeiro não pode ter valor negativo."); }
		// Only the first FreteNotaFinanceiro row found is compared. Its VLRFRETE must equal the
		// header's exactly, as doubles.
		Collection<?> fretesNotaFinanceiro = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FreteNotaFinanceiro",
				"this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
		if (!fretesNotaFinanceiro.isEmpty()) {
			DynamicVO freteNotaFinanceiroVO = (DynamicVO) fretesNotaFinanceiro.iterator().next();
			if (freteNotaFinanceiroVO.asDouble("VLRFRETE") != cabVO.asDouble("VLRFRETE")) { throw new IllegalStateException(
					"Valor do frete não pode ser alterado, porque já foi lançado pela opção 'Frete para Multiplas nota'"); }
		}
		// A note is treated as a fiscal coupon by SERIENOTA "CF" or by the CUPOMFISCAL flag of the
		// operation type. Either blocks edits to VLRNOTA.
		if ((("CF".equals(cabVO.asString("SERIENOTA"))) || (tipoOperacaoVO.asBoolean("CUPOMFISCAL")))
				&& (ctx.getPrePersistEntityState().getModifingFields().isModifing("VLRNOTA")))
			throw new MGEModelException("Valor da nota não pode ser editado em cupom fiscal.");
		ComercialUtils.validaGeracaoCupom(cabVO, topVO);
		// These checks run only while the session marks the note as being confirmed.
		if (confirmando) {
			// A pre-sale note, meaning operation type equal to the parameter and series "PV", can
			// be confirmed only while aprovando is set.
			if ((codTopPreVenda > 0) && (!aprovando) && (cabVO.asInt("CODTIPOPER") == codTopPreVenda)
					&& ("PV".equals(cabVO.asString("SERIENOTA"))))
				throw new IllegalStateException("Conforme determinação da SEFAZ, é vedada a confirmação de uma nota de pré-venda : "
						+ cabVO.asBigDecimal("NUNOTA"));
			// With automatic numbering, a nonzero NUMNOTA is rejected unless STATUSNOTA is "L" or
			// BASENUMERACAO is "A".
			if (!("L".equals(cabVO.asString("STATUSNOTA"))) && tipoOperacaoVO.asBoolean("NUMSOMAUT")
					&& (cabVO.asInt("NUMNOTA") != 0) && (!"A".equals(tipoOperacaoVO.asString("BASENUMERACAO"))))
				throw new IllegalArgumentException("Número da nota não pode ser informado.");
			// On insert, BASENUMERACAO "S" is rejected unless the operation type is the pre-sale
			// one.
			if ((!editando) && ("S".equals(tipoOperacaoVO.asString("BASENUMERACAO")))
					&& (cabVO.asInt("CODTIPOPER") != codTopPreVenda))
				throw new IllegalStateException("Número de nota deve ser diferente de zero.");
			if (ComercialUtils.ehNFE(cabVO) && !(tipoOperacaoVO.asBoolean("NUMSOMAUT")))
				throw new IllegalStateException("Para TOP configurada como NF-e a numeração da nota deve ser automática.");
		}
		// The presence of this session property marks duplication, which skips the carrier
		// requirement and the transfer validation of items.
		boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;

		if ((!duplicandoNota) && (tipoOperacaoVO.asBoolean("EXIGETRANSP")) && (cabVO.asInt("CODPARCTRANSP") == 0))
			throw new IllegalStateException("A TOP exige que a transportadora seja informada.");
		// codTipOperAux comes from a parameter only for TIPMOV P or V; for any other TIPMOV it
		// stays 0.
		int codTipOperAux = 0;
		if ("P".equals(cabVO.asString("TIPMOV")))
			codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.ped.venda"))
					.intValue();
		else if ("V".equals(cabVO.asString("TIPMOV"))) {
			codTipOperAux = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.transf.venda.ped"))
					.intValue();
		}
		// Exempt when the header TIPMOV is Z and the operation type's TIPMOV is one of V, P, D, C,
		// O, F or 3. Otherwise, if the two TIPMOVs differ, it throws in two cases: the operation
		// type is not codTipOperAux, or the header TIPMOV is non-empty. So a mismatch passes only
		// with an empty header TIPMOV and CODTIPOPER equal to codTipOperAux.
		if (!(("Z".equals(cabVO.asString("TIPMOV")))
				&& ("V-P-D-C-O-F-3".indexOf(tipoOperacaoVO.asString("TIPMOV")) != -1))
				&& (((!(tipoOperacaoVO.asString("TIPMOV").equals(cabVO.asString("TIPMOV"))))
						&& (cabVO.asInt("CODTIPOPER") != codTipOperAux)) || ((!(tipoOperacaoVO.asString("TIPMOV")
								.equals(cabVO.asString("TIPMOV"))))
								&& (StringUtils.getEmptyAsNull(cabVO.asString("TIPMOV")) != null)
								&& (cabVO.asInt("CODTIPOPER") == codTipOperAux))))
			throw new IllegalStateException("Tipo de Movimento inválido nesta opção.");
		// A zero or absent cost center is filled by inicializaCentroResultado.
		if (cabVO.asLong("CODCENCUS") == 0L) ComercialUtils.inicializaCentroResultado(cabVO);
		// Group authorization applies to TIPMOV P, V or L, unless confirmacaoMeldaria is set or
		// COMPLEMENTO matches "S-A".
		if ((!confirmacaoMeldaria) && ("S-A".indexOf((String) StringUtils.getNullAsEmpty(tipoOperacaoVO.asString("COMPLEMENTO"))) == -1)
				&& ("P-V-L".indexOf((String) cabVO.asString("TIPMOV")) > -1)) {
			String grpTPV = tipoNegociacaoVO == null ? null
					: ((String) StringUtils.getEmptyAsNull((String) tipoNegociacaoVO.asString("GRUPOAUTOR")));
			String grpPARC = (String) StringUtils.getEmptyAsNull((String) parceiroVO.asString("GRUPOAUTOR"));
			// A negotiation type without a group always passes. Otherwise the partner's group
			// string must contain it: partner "AB" with type "B" passes, while type "C" or a
			// partner with no group throws.
			if (((grpPARC == null) && (grpTPV != null)) || ((grpPARC != null) && (grpTPV != null) && (grpPARC.indexOf(grpTPV) < 0))) {
				throw new IllegalArgumentException("Tipo de negociação não autorizado para este cliente! Ver Grupo autorização.\nParceiro: "
						+ parceiroVO.asBigDecimal("CODPARC") + "\nTipo Negociação: " + tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));
			}
		}

		// Defaulting CODEMPNEGOC must come first. The transfer check below then sees equal
		// companies and throws for TIPMOV "T" unless local or control usage is enabled.
		if (cabVO.asBigDecimal("CODEMPNEGOC") == null) cabVO.setProperty("CODEMPNEGOC", cabVO.asBigDecimal("CODEMP"));
		boolean fUtilizaLocal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
		boolean fUtilizaControle = ((Boolean) MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
		if (("T".equals(cabVO.asString("TIPMOV"))) && (fUtilizaLocal == false) && (fUtilizaControle == false)
				&& (cabVO.asInt("CODEMPNEGOC") == cabVO.asInt("CODEMP")))
			throw new IllegalStateException("Empresa de destino deve ser diferente da empresa de origem.");
		// The TOP ICMS classification "A" together with the partner classification "T" is
		// rejected.
		if (("A".equals(tipoOperacaoVO.asString("CLASSIFICMS"))) && ("T".equals((String) parceiroVO.asString("CLASSIFICMS")))) { throw new IllegalStateException(
				"A Classificação de ICMS da TOP está marcada para 'Usar a do Parceiro'\nA Classificação de ICMS do PARCEIRO está marcada para 'Usar a da Top'\nEsta combinação não é permitida."); }

		RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsu);

		if (confirmando) {
			// Only items with SEQUENCIA above zero are validated.
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			boolean ehTransferencia = ("T".equals(cabVO.asString("TIPMOV")));
			boolean validaTransferencia = ehTransferencia && !duplicandoNota;

			// Each item runs both location checks; validaTransferencia is true only for TIPMOV "T"
			// when the note is not being duplicated.
			for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
				DynamicVO iteVO = (DynamicVO) ite.next();
				ValidaLocalNaTransferencia.validaInformacaoLocal(iteVO, cabVO, (DynamicVO)iteVO.asDymamicVO("Produto"), duplicandoNota, validaTransferencia);
				ValidaLocalNaTransferencia.valida(iteVO, cabVO, (DynamicVO)iteVO.asDymamicVO("Produto"), validaTransferencia);

			}
		}

	}

}
