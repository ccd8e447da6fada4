/*
 * Renegotiates financial titles (Financeiro entities): several originals are closed and replaced
 * by new parcels that share a renegotiation number, and a renegotiation can later be undone. A
 * caller sets the user and a DadosRenegociacao, either built from XML by montaDadosRenegociacao or
 * built internally by buildRenegociacao when agruparTitulos groups titles, and then calls
 * renegociar. renegociar checks contacts, notes, interest, commissions and parcel-count limits
 * before it writes anything. Originals are marked with RECDESP 0 and a NURENEG signed by their old
 * RECDESP, and a Renegociacao row keeps their previous number; desfazer relies on exactly these
 * markers to delete the parcels and restore the originals. The validations share
 * titulosOriginaisSplitted, which renegociar fills before calling them.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.helper.RecDespHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.CivilHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Realiza as renegociacoes dos titulos e desfazer as renegociacoes.
 * 
 * 
 */
public class RenegociacaoHelper {
	/**
	 * Candidate target fields for the boleto fee, chosen by the integer parameter
	 * fin.renegociacao.titulos.campo.taxa.boleto. Index 0 is blank and means no fee, because
	 * renegociar only calls calcularTaxaBoleto when the index is above 0. An index of 2, for
	 * example, adds the fee to VLRMULTA, while values above 7 fall outside the array.
	 */
	private static final String[] CAMPOS_FIN_BOLETO = new String[] { "", "VLRDESDOB", "VLRMULTA", "VLRJURO", "DESPCART",
	        "VLRVENDOR", "VLRMULTANEGOC", "VLRJURONEGOC" };

	/**
	 * User written to CODUSU of created, marked and restored titles and used for the parameter and
	 * limit lookups. renegociar and desfazer both read it, so it must be set first; agruparTitulos
	 * sets it from the session.
	 */
	private BigDecimal codigoUsuario;

	/**
	 * Input of the current renegotiation: the originals keyed by NUFIN with their interest and
	 * fine, the new parcels and the options. renegociar, the validations and gravarTGFTEF all read
	 * it, and buildRenegociacao replaces it.
	 */
	private DadosRenegociacao dadosRenegociacao;

	/**
	 * Stays null until validaLiberacaoParcelas finds a parcel-count approval that is still
	 * pending; a non-empty value makes renegociar stop before writing anything.
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

	/**
	 * NUFINs of the originals cut into lists of at most 1000, each passed as one IN list by the
	 * three validation queries; renegociar fills it before any of them runs.
	 */
	private Collection<Collection<BigDecimal>> titulosOriginaisSplitted;
	/**
	 * When set, agruparTitulos asks temImpressaoBoleto about each generated title and flags it
	 * with the transient TRANS_TEMIMPBOLETO.
	 */
	private boolean verificaImpressao;

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	public void setVerificaImpressao(boolean verificaNecessidadeImpressao) {
		this.verificaImpressao = verificaNecessidadeImpressao;
	}

	/**
	 * Realiza a renegociacao montando os titulos parcelado.
	 * 
	 * @param titulosOrigem Titulos que serao renegociados.
	 * @throws MGEModelException
	 */
	public void renegociar(Collection<PersistentLocalEntity> titulosOrigem) throws Exception {
		// Same as the two-argument form with renegPelaTela false, so the card fields of new
		// parcels are kept.
		renegociar(titulosOrigem, false);
	}

	/**
	 * Steps run in this order: compliance block check, session flags, per-title checks and the
	 * signed sum, the validations, an early return for pending approvals, and then either creation
	 * of a new renegotiation (nureneg 0) or an update of an existing one. renegPelaTela only
	 * decides whether NUCCR, NUFTC and VLRFATCARTAO are cleared on the parcels being created.
	 */
	public void renegociar(Collection<PersistentLocalEntity> titulosOrigem, boolean renegPelaTela) throws Exception {
		ComplianceRegistrosHelper.isMovBloq("FIN", dadosRenegociacao.getTitOriginaisByNuFin());
		// Session flag that is set back to false only at the end of a completed run; the early
		// return for pending approvals leaves it true.
		JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
		JapeSession.putProperty("mov.financeiro.renegociacao.titulos.originais",
		    dadosRenegociacao.getTitOriginaisByNuFin());

		boolean usaMeldariaCivil = ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")).booleanValue();
		int indiceCampoTaxaBoleto = ((BigDecimal) MGECoreParameter
		    .getParameter("fin.renegociacao.titulos.campo.taxa.boleto")).intValue();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		double valorBase = 0;
		DynamicVO tituloOriginalVO = null;
		// tituloOriginalVO ends up holding the last title of this loop, which later supplies the
		// number sequence, NOSSONUM and CODPARC. A title with a present-value adjustment aborts
		// the whole run before anything is written.
		for (PersistentLocalEntity tituloOrig : titulosOrigem) {
			tituloOriginalVO = (DynamicVO) tituloOrig.getValueObject();
			if (CalculoValorPresente.temAjusteValorPresente(tituloOriginalVO)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04859", new Exception("O título ["
				    + tituloOriginalVO.asBigDecimal("NUFIN") + "] tem Ajuste de Valor Presente.\n"
				    + "Não pode ser  renegociado!"));
			}
			// valorBase is the sum of VLRDESDOB times the factor RecDespHelper gives each title.
			// For example, 100 with factor 1 and 30 with factor -1 yield 70, and the sign of this
			// sum later decides the RECDESP of the parcels.
			valorBase += (tituloOriginalVO.asDouble("VLRDESDOB") * RecDespHelper.getRecDespTitulo(tituloOriginalVO));

		}

		// A zero sum is accepted while a card invoice is processed, so the zero check is skipped
		// when the session property processa.fatura.cartao.credito is true.
		boolean fatCartaoCredACompensar = JapeSession.getPropertyAsBoolean("processa.fatura.cartao.credito", Boolean.FALSE);
		if (!fatCartaoCredACompensar)// Quando estiver processando a fatura do cartao de credito, o valor dos divisores
			                         // zerados estao corretos.
		{
			// The comparison is made after rounding to 2 decimals, so a net of 0.004 counts as
			// zero and raises CORE_E04860.
			if (BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(valorBase), 2).doubleValue() == 0) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04860", new MGEModelException(
				    "Soma dos desdobramentos não pode ser zero!"));
			}
		}

		// Must run before the three validations below, which iterate this field; 2500 originals
		// become lists of 1000, 1000 and 500.
		titulosOriginaisSplitted = FormacaoDuplicataHelper.splitList(new ArrayList<BigDecimal>(dadosRenegociacao
		    .getTitOriginais().keySet()), 1000);
		// Each validation throws on the first rule it finds broken; none of them writes data.
		validaEmissaoContrato(codigoUsuario.intValue());
		validaJuros(codigoUsuario.intValue());
		validaComissao();

		// May fill liberacoesSolicitadas; when it does, the method returns right after this call
		// without creating parcels, and the caller reads the pending requests through
		// getLiberacoesSolicitadas.
		validaLiberacaoParcelas(titulosOrigem, dwfFacade);

		// verifica se teve liberacoesSolicitadas que foram retidas (ou seja, nao foram aprovadas)
		if (liberacoesSolicitadas != null && liberacoesSolicitadas.size() > 0) {
			//Se houver liberações pendentes retornar sem fazer a renegociação.			
			return;
		}

		FinanceiroUtils.validaReceitaDespesasOrig(dadosRenegociacao.getTitParcelados());

		// Parcels are receivable (1) only when valorBase is strictly positive. A negative sum
		// gives -1, and a zero sum, which only gets this far during card processing, also gives
		// -1.
		BigDecimal recDespParc = (valorBase > 0 ? BigDecimal.ONE : BigDecimal.ONE.negate());

		// A nureneg of 0 means a new renegotiation, in which parcels are created and the originals
		// are marked. Any other value edits the existing renegotiation in the else branch.
		if (dadosRenegociacao.getNureneg().intValue() == 0) {
			// Sets calcular.outros.impostos to false in the session context before the parcels are
			// created; this branch later calls calcularOutrosImpostosRenegociacao once for all
			// parcels.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");
			// The new number comes from the financial movement sequence, with the last original
			// title as the reference.
			dadosRenegociacao.setNureneg(FinanceiroUtils.getProximoNumeroMovimentoFinanceiro(tituloOriginalVO));
			for (DynamicVO parceladoVO : dadosRenegociacao.getTitParcelados()) {
				// The NSU is read before the VO is saved because gravarTGFTEF needs it after
				// creation; a VO without the property gives null, and then no TEF record is
				// written.
				String numNsu = parceladoVO.containsProperty("NUMNSU_TEF") ? parceladoVO.asString("NUMNSU_TEF") : null;

				parceladoVO.setProperty("DTVENCINIC", parceladoVO.asTimestamp("DTVENC"));
				parceladoVO.setProperty("CODPARC", parceladoVO.asBigDecimal("CODPARC"));
				parceladoVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
				parceladoVO.setProperty("RECDESP", recDespParc);
				parceladoVO.setProperty("CODUSU", codigoUsuario);
				// Note, bank movement and cheque links of the source are not carried into the new
				// parcel.
				parceladoVO.setProperty("NUNOTA", null);
				parceladoVO.setProperty("NUBCO", null);
				parceladoVO.setProperty("NUCHQ", null);
				// An account counts as monitored when TGFCRAF has at least one row for it.
				// MONIOCOREM becomes S only for monitored receivable parcels; otherwise a null
				// value stays null and any other value becomes N.
				boolean contaMonitorada = NativeSql.getBigDecimal("COUNT(1)", "TGFCRAF", "CODCTABCOINT=?",
				    new Object[] { parceladoVO.asBigDecimal("CODCTABCOINT") }).intValue() > 0;
				parceladoVO.setProperty("MONIOCOREM", contaMonitorada && recDespParc.intValue() == 1 ? "S"
				    : (parceladoVO.getProperty("MONIOCOREM") == null ? null : "N"));
				// Copies NOSSONUM from the last original. The API account check below can still
				// clear it, and because it runs later it takes precedence.
				if (dadosRenegociacao.isManterNossoNumero()) {
					parceladoVO.setProperty("NOSSONUM", tituloOriginalVO.asString("NOSSONUM"));
				}
				if (parceladoVO.asBigDecimal("CODCTABCOINT") != null) {
					DynamicVO contaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					    "ContaBancaria", parceladoVO.asBigDecimal("CODCTABCOINT"));
					// Accounts with an IDAPIBANCO and STATUSAPI S get no carried-over NOSSONUM;
					// the digitable line and barcode are cleared for every parcel whatever the
					// account.
					if (contaVO.asBigDecimal("IDAPIBANCO") != null && "S".equals(contaVO.asString("STATUSAPI"))) {
						parceladoVO.setProperty("NOSSONUM", null);
					}
				}
				parceladoVO.setProperty("LINHADIGITAVEL", null);
				parceladoVO.setProperty("CODIGOBARRA", null);
				// PARCRENEG reads like 2/5 for DESDOBRAMENTO 2 among five parcels.
				parceladoVO.setProperty("PARCRENEG", parceladoVO.asString("DESDOBRAMENTO") + "/"
				    + dadosRenegociacao.getTitParcelados().size());

				if (renegPelaTela) {
					parceladoVO.setProperty("NUCCR", null);
					parceladoVO.setProperty("NUFTC", null);
					parceladoVO.setProperty("VLRFATCARTAO", null);
				}

				// The fee is added before createEntity, so it is saved with the parcel.
				if (indiceCampoTaxaBoleto > 0) {
					calcularTaxaBoleto(parceladoVO, CAMPOS_FIN_BOLETO[indiceCampoTaxaBoleto]);
				}
				PersistentLocalEntity parceladoEntity = dwfFacade.createEntity("Financeiro", (EntityVO) parceladoVO);

				// Rateio is copied only when the base is nonzero. The VO is written back to the
				// entity afterwards so that whatever criarRateioParaRenegociacao set on
				// parceladoVO is stored as well.
				if (dadosRenegociacao.isCopiarRateio() && valorBase != 0) {
					CentralCabecalhoNota ccn = new CentralCabecalhoNota();
					ccn.criarRateioParaRenegociacao(dadosRenegociacao.getTitOriginais().keySet(), parceladoVO);
					parceladoEntity.setValueObject((EntityVO) parceladoVO);
				}

				// Uses the NUFIN read from parceladoVO after creation; gravarTGFTEF does nothing
				// when it or the NSU is null.
				gravarTGFTEF(dwfFacade, parceladoVO.asBigDecimal("NUFIN"), numNsu);

			}
			// Marca os titulos originais como renegociados e registra a renegociacao de cada um.
			Iterator iteTitulosOrigem = titulosOrigem.iterator();
			// Each original is marked: NURENEG becomes the number signed by its old RECDESP, and
			// RECDESP becomes 0. With nureneg 500, a title with RECDESP 1 gets 500 and one with -1
			// gets -500. desfazer finds originals by RECDESP 0 and rebuilds RECDESP from this
			// sign.
			while (iteTitulosOrigem.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) iteTitulosOrigem.next();
				DynamicVO tituloVO = (DynamicVO) entity.getValueObject();
				BigDecimal nuFin = tituloVO.asBigDecimal("NUFIN");
				// The previous number, or 0, goes into NURENEGORIG. desfazer uses it to put the
				// old number back, and validaTituloParaDesfazer uses it to detect a later
				// renegotiation.
				BigDecimal renegAnterior = tituloVO.asBigDecimalOrZero("NURENEG");
				BigDecimal renegAtual = BigDecimalUtil.valueOf(dadosRenegociacao.getNureneg().intValue()
				    * tituloVO.asBigDecimal("RECDESP").intValue());
				tituloVO.setProperty("NURENEG", renegAtual);
				tituloVO.setProperty("RECDESP", BigDecimal.ZERO);
				// Interest and fine come from the values passed in DadosRenegociacao for this
				// NUFIN and replace those stored on the title.
				tituloVO.setProperty("VLRJURO", dadosRenegociacao.getTitOriginal(nuFin).getVlrJuro());
				tituloVO.setProperty("VLRMULTA", dadosRenegociacao.getTitOriginal(nuFin).getVlrMulta());
				entity.setValueObject((EntityVO) tituloVO);

				// One Renegociacao row is created per original; desfazer later finds it by the
				// signed NURENEG and NUFIN.
				DynamicVO renegVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Renegociacao");
				renegVO.setProperty("CODUSU", codigoUsuario);
				renegVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
				renegVO.setProperty("NUFIN", nuFin);
				renegVO.setProperty("NURENEG", renegAtual);
				renegVO.setProperty("NURENEGORIG", renegAnterior);

				dwfFacade.createEntity("Renegociacao", (EntityVO) renegVO);
			}
			// Cheque tracking is notified only when that feature is enabled.
			if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
				RastreabilidadeChequeUtil.registrarRenegociacao(dadosRenegociacao.getNureneg());
			}

			OutrosImpostosHelpper.calcularOutrosImpostosRenegociacao(dadosRenegociacao.getNureneg(),
			    dadosRenegociacao.getTitParcelados());
		} else {
			// Mantem as parcelas existentes e insere novas quando necessario. Tambem altera o campo RECDESP

			Map parceladosPorNuFin = new HashMap();
			// For an existing renegotiation, parcels that carry a NUFIN are rewritten with the
			// current RECDESP sign and remembered by NUFIN. Parcels built by
			// montaDadosRenegociacao have NUFIN cleared, so with that input this map stays empty.
			for (DynamicVO parceladoVO : dadosRenegociacao.getTitParcelados()) {
				if (parceladoVO.asBigDecimal("NUFIN") != null) {
					EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { parceladoVO.asBigDecimal("NUFIN") });
					parceladoVO.setPrimaryKey(key);
					PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", key);
					parceladoVO.setProperty("RECDESP", recDespParc);
					entity.setValueObject((EntityVO) parceladoVO);

					parceladosPorNuFin.put(parceladoVO.asBigDecimal("NUFIN"), parceladoVO);
				}
			}

			// Verifica se ficou alguma parcela para tras.
			FinderWrapper findData = new FinderWrapper("Financeiro", null, "(this.NURENEG = ? OR this.NURENEG = ?) AND this.RECDESP <> 0",
			    new Object[] { dadosRenegociacao.getNureneg(), dadosRenegociacao.getNureneg().negate() });
			// Any stored parcel of this number, with either sign and RECDESP not 0, that is absent
			// from the map is deleted, so parcels the caller dropped disappear.
			Collection entities = dwfFacade.findByDynamicFinder(findData);

			Iterator iteFinanceirosRenegociados = entities.iterator();
			while (iteFinanceirosRenegociados.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) iteFinanceirosRenegociados.next();
				BigDecimal nuFin = (BigDecimal) ((EntityPrimaryKey) entity.getPrimaryKey()).getValues()[0];
				if (!parceladosPorNuFin.containsKey(nuFin)) {
					entity.remove();
				}
			}

			// Inclui os parcelados que faltam.
			for (DynamicVO parceladoVO : dadosRenegociacao.getTitParcelados()) {
				// Parcels without NUFIN are created as new. Unlike the first branch, CODPARC comes
				// from the last original and DHMOV is stamped now, and NOSSONUM, note and bank
				// fields are left as received.
				if (parceladoVO.asBigDecimal("NUFIN") == null) {
					parceladoVO.setPrimaryKey(null);
					parceladoVO.setProperty("DTVENCINIC", parceladoVO.asTimestamp("DTVENC"));
					parceladoVO.setProperty("CODPARC", tituloOriginalVO.asBigDecimal("CODPARC"));
					parceladoVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
					parceladoVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
					parceladoVO.setProperty("RECDESP", recDespParc);
					parceladoVO.setProperty("CODUSU", codigoUsuario);
					parceladoVO.setProperty("PARCRENEG", parceladoVO.asString("DESDOBRAMENTO") + "/"
					    + dadosRenegociacao.getTitParcelados().size());

					if (renegPelaTela) {
						parceladoVO.setProperty("NUCCR", null);
						parceladoVO.setProperty("NUFTC", null);
						parceladoVO.setProperty("VLRFATCARTAO", null);
					}

					if (indiceCampoTaxaBoleto > 0) {
						calcularTaxaBoleto(parceladoVO, CAMPOS_FIN_BOLETO[indiceCampoTaxaBoleto]);
					}

					PersistentLocalEntity parceladoEntity = dwfFacade.createEntity("Financeiro", (EntityVO) parceladoVO);

					if (dadosRenegociacao.isCopiarRateio() && valorBase != 0) {
						CentralCabecalhoNota ccn = new CentralCabecalhoNota();
						ccn.criarRateioParaRenegociacao(dadosRenegociacao.getTitOriginais().keySet(), parceladoVO);
						parceladoEntity.setValueObject((EntityVO) parceladoVO);
					}

				}
			}
		}

		// Provision handling in CivilHelper runs only when the first boolean parameter read at the
		// top of this method is on.
		if (usaMeldariaCivil) {
			CivilHelper.renegProvisao(dadosRenegociacao);
		}

		JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
	}

	/**
	 * Null when no approval was pending; otherwise holds the pending requests collected by
	 * validaLiberacaoParcelas.
	 */
	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return this.liberacoesSolicitadas;
	}

	/**
	 * <p>
	 * Se um dos titulos possuir comissao com origem no financeiro ele nao pode ser renegociado com um que possua comissao com
	 * origem na nota.
	 * </p>
	 * 
	 * @throws Exception
	 */
	private void validaComissao() throws Exception {

		// The first query finds titles whose NUFIN is the origin of a TGFCOM row with NUNOTAORIG
		// 0. Only if any exist does the second query look for titles with a note whose TGFCOM rows
		// have NUNOTAORIG equal to that note and NUFIN 0.
		Collection titulosComFin = new ArrayList();

		StringBuffer sqlComFinan = new StringBuffer();
		sqlComFinan.append("$IN{this.NUFIN}IN$ inCollection[0] and ");
		sqlComFinan.append("EXISTS(SELECT 1 FROM TGFCOM COM WHERE COM.NUFINORIG = this.NUFIN AND COM.NUNOTAORIG = 0)");
		Iterator<Collection<BigDecimal>> iteFinans = titulosOriginaisSplitted.iterator();

		while (iteFinans.hasNext()) {
			Collection<BigDecimal> params = iteFinans.next();
			if (params.size() == 0) {
				continue;
			}

			FinderWrapper finderComFin = new FinderWrapper("Financeiro", null, sqlComFinan.toString(),
			    new Object[] { params });
			// A limit of -1 lifts the result cap, so every matching title is read.
			finderComFin.setMaxResults(-1);
			finderComFin.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosComFin.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderComFin));
		}

		if (!titulosComFin.isEmpty()) {
			StringBuffer sqlComNota = new StringBuffer();
			sqlComNota.append("$IN{this.NUFIN}IN$ inCollection[0] and this.NUNOTA != 0 and ");
			sqlComNota
			    .append("EXISTS(SELECT 1 FROM TGFCOM COM WHERE COM.NUNOTAORIG = this.NUNOTA AND COM.NUFIN = 0)");

			Collection titulosComNota = new ArrayList();

			iteFinans = titulosOriginaisSplitted.iterator();

			while (iteFinans.hasNext()) {
				Collection<BigDecimal> params = iteFinans.next();
				if (params.size() == 0) {
					continue;
				}

				FinderWrapper finderComNota = new FinderWrapper("Financeiro", null, sqlComNota.toString(),
				    new Object[] { params });
				finderComNota.setMaxResults(-1);
				finderComNota.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
				titulosComNota.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderComNota));
			}

			if (!titulosComNota.isEmpty()) {
				// The message names the first title of each list, in the order of the first
				// non-empty chunk (RECDESP descending, then due date).
				DynamicVO finVOFin = (DynamicVO) titulosComFin.iterator().next();
				DynamicVO finVONota = (DynamicVO) titulosComNota.iterator().next();

				StringBuffer erro = new StringBuffer("O título ");
				erro.append(finVOFin.asInt("NUFIN")).append(" tem sua comissão com origem no financeiro,\n");
				erro.append("e não pode ser renegociado junto com o título ");
				erro.append(finVONota.asInt("NUFIN")).append(
				    " porque este possui comissão a ser paga com origem nas notas fiscais.");

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04861", new Exception(erro.toString()));
			}
		}
	}

	/**
	 * Loads every original title and checks contacts and note status. The comNota/semNota mix
	 * check below is only reached when the renegNota parameter is on and the profile is MeldariaW.
	 */
	private void validaEmissaoContrato(int codigoUsuario) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		// Busca os titulos originais (para verificar o contato)
		boolean comNota = false;
		boolean semNota = false;

		Collection titulosOriginais = new ArrayList();

		// Loads all originals chunk by chunk; within each chunk they are ordered by RECDESP
		// descending and then by due date.
		Iterator<Collection<BigDecimal>> iteFinans = titulosOriginaisSplitted.iterator();

		while (iteFinans.hasNext()) {
			Collection<BigDecimal> params = iteFinans.next();
			if (params.size() == 0) {
				continue;
			}

			FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]",
			    new Object[] { params });
			find.setMaxResults(-1);
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginais.addAll(dwfFacade.findByDynamicFinderAsVO(find));
		}

		// Verifica se o contato eh o mesmo
		if (dadosRenegociacao.isRenegContatoDif()) {
			// Runs only when isRenegContatoDif is true. Each CODCONTATO is compared with the
			// previous one, so 5, 5, 7 fails on the third. A null contact is never compared with
			// the next one, so null followed by 7 passes.
			BigDecimal codContato = null;
			Iterator iteTitulosOriginais = titulosOriginais.iterator();
			while (iteTitulosOriginais.hasNext()) {
				DynamicVO vo = (DynamicVO) iteTitulosOriginais.next();
				if (codContato != null && !codContato.equals(vo.asBigDecimal("CODCONTATO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04862", new Exception(
					    "Não é possível a renegociação dos títulos selecionados.\n"
					        + "Existem títulos com contatos diferentes!"));
				}
				codContato = vo.asBigDecimal("CODCONTATO");
			}
		}

		// verifica se existe titulo de nota emitida junto ha tituloa pendente
		boolean renegNota = ((Boolean) MGECoreParameter.getParameter("mge.fin", "reneg.dupl.ped.not.pend", codigoUsuario))
		    .booleanValue() && ApplicationProfileManager.getInstance().isMeldariaW();
		// The parameter reneg.dupl.ped.not.pend is read per user and must be combined with the
		// application-profile check. When both hold, payables are refused outright, and every
		// note-linked title must share the same TGFCAB.PENDENTE value, so one S and one N fail
		// with CORE_E04864.
		if (renegNota) {
			String pendente = null;
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT PENDENTE, TIPMOV");
			nativeSql.appendSql(" FROM TGFCAB");
			nativeSql.appendSql(" WHERE NUNOTA = :NUNOTA");
			ResultSet rset;

			Iterator iteTitulos = titulosOriginais.iterator();
			while (iteTitulos.hasNext()) {
				DynamicVO vo = (DynamicVO) iteTitulos.next();
				if (vo.asInt("RECDESP") == -1)
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04863", new Exception(
					    "Não é possível a renegociação de despesas com o parâmetro RENEGNOTA ligado!"));

				int nunota = vo.asInt("NUNOTA");
				if (nunota != 0) {
					// The same statement is re-run for each title with a new NUNOTA; a note that
					// TGFCAB does not return still counts as comNota.
					nativeSql.setNamedParameter("NUNOTA", nunota);
					rset = nativeSql.executeQuery();
					if (rset.next()) {
						String novoPendente = rset.getString(1);
						if (pendente != null && !pendente.equals(novoPendente)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04864", new Exception(
							    "Não é possível a renegociação dos títulos selecionados.\n"
							        + "Existe título de nota emitida junto com título de nota a emitir!"));
						}
						pendente = novoPendente;
					}
					comNota = true;
				} else {
					semNota = true;
				}
			}
		}

		// comNota and semNota are only set inside the renegNota block, so this test can only fail
		// when that block ran.
		if (renegNota && (comNota && semNota)) {
			throw (Exception) SKError
			    .registry(
			        TSLevel.ERROR,
			        "CORE_E04865",
			        new Exception(
			            "Não é possível a renegociação dos títulos selecionados. Existe título de nota e de lançamento direto!"));
		}
	}

	/**
	 * Compares the value-weighted average due dates, in whole days, of the originals and the
	 * parcels. For example, originals of 100 due on day 10 and 300 due on day 30 average day 25,
	 * and one parcel of 400 due on day 70 gives a difference of 45. With 30 forgiven days and a 2%
	 * minimum monthly rate, 45 days are 1.5 months, and 400 × 1.02^1.5 ≈ 412.06, so parcels
	 * totalling 400 fail.
	 */
	private void validaJuros(int codigoUsuario) throws Exception {
		// Recupera os titulos originais (para verificar a data media de vencimento)
		Collection titulosOriginais = new ArrayList();

		Iterator<Collection<BigDecimal>> iteFinans = titulosOriginaisSplitted.iterator();

		while (iteFinans.hasNext()) {

			Collection<BigDecimal> params = iteFinans.next();
			if (params.size() == 0) {
				continue;
			}

			FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]",
			    new Object[] { params });
			find.setMaxResults(-1);
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginais.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(find));
		}

		// Calcula o vencimento medio ponderado.		
		double diasXValorOrig = 0;
		double totalOrig = 0;
		double vctMedioOrig = 0;
		long dias = 0;

		Iterator iteTitulosOriginais = titulosOriginais.iterator();
		while (iteTitulosOriginais.hasNext()) {
			DynamicVO vo = (DynamicVO) iteTitulosOriginais.next();
			// The time of day is cleared, and the minutes are then divided by 60 and by 24 to give
			// a day count; integer division drops any remainder.
			dias = TimeUtils.timestamp2Minutes(TimeUtils.clearTime(vo.asTimestamp("DTVENC")
			    .getTime()))
			    / 60 / 24;
			diasXValorOrig += (dias * vo.asDouble("VLRDESDOB"));
			totalOrig += vo.asDouble("VLRDESDOB");
		}
		vctMedioOrig = diasXValorOrig / totalOrig;

		double diasXValorReneg = 0;
		double totalReneg = 0;
		double vctMedioReneg = 0;

		Iterator iteParcelados = dadosRenegociacao.getTitParcelados().iterator();
		while (iteParcelados.hasNext()) {
			DynamicVO vo = (DynamicVO) iteParcelados.next();
			dias = TimeUtils.timestamp2Minutes(TimeUtils.clearTime(vo.asTimestamp("DTVENC")
			    .getTime()))
			    / 60 / 24;
			diasXValorReneg += (dias * vo.asDouble("VLRDESDOB"));
			totalReneg += vo.asDouble("VLRDESDOB");
		}
		// evita o erro de divisao por zero quando a quantidade de desdobramentos eh zero
		if (totalReneg > 0) {
			// With no parcel value the parcel average stays 0, the difference becomes negative,
			// and no interest check happens.
			vctMedioReneg = diasXValorReneg / totalReneg;
		}

		// Verifica se deve cobrar juros
		int vctMedioDif = BigDecimalUtil.valueOf(vctMedioReneg - vctMedioOrig).intValue();
		// The difference is truncated to whole days by intValue, so 45.9 becomes 45. Forgiven days
		// come from the user's RENDIASVALJUR and fall back to the reneg.dias.perdoar parameter
		// when that column is null.
		BigDecimal diasPerdoar = (BigDecimal) NativeSql.getColumnValue("RENDIASVALJUR", "TSIUSU", "CODUSU=?",
		    new Object[] { codigoUsuario }, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		if (diasPerdoar == null) {
			diasPerdoar = (BigDecimal) MGECoreParameter.getParameter("mge.fin", "reneg.dias.perdoar", codigoUsuario);
		}
		// The test is strictly greater than the forgiven days, so a difference equal to them needs
		// no interest. Months are the days divided by 30, and the minimum rate is compounded on
		// the original total, rounded to 2 decimals.
		if (vctMedioDif > diasPerdoar.intValue()) {
			double meses = vctMedioDif / 30.0;
			double taxJuroMin = ((BigDecimal) MGECoreParameter.getParameter("mge.fin", "reneg.tx.juro.min", codigoUsuario))
			    .doubleValue();
			double totComJuro = BigDecimalUtil.getRounded(
			    BigDecimal.valueOf(Math.pow(((taxJuroMin / 100) + 1), meses) * totalOrig), 2).doubleValue();

			if (totalReneg < totComJuro) {
				throw (Exception) SKError
				    .registry(
				        TSLevel.ERROR,
				        "CORE_E04866",
				        new Exception(
				            "A taxa de Juros está inferior ao permitido.\nIsto não é válido porque ultrapassou os dias toleráveis para perdoar juros na renegociação!"));
			}
		}
	}

	/**
	 * Runs only with com.usa.liberacao.limite on and the DadosRenegociacao flag set. For each
	 * original, the parcel count is compared with QTDPARC of the (user, CODEMP) row. For example,
	 * 6 parcels against a limit of 3 produce one approval request per original, which
	 * LiberacaoAlcadaHelper processes, and requests left pending are collected.
	 */
	private void validaLiberacaoParcelas(Collection<PersistentLocalEntity> titulos, EntityFacade dwfEntityFacade)
	    throws Exception {

		if (((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue()
		    && this.dadosRenegociacao.isValidarLiberacaoParcelas()) {
			Iterator<PersistentLocalEntity> ite = titulos.iterator();
			PersistentLocalEntity financeiroEntity = null;
			DynamicVO financeiroVO = null;
			DynamicVO qtdParcUsuVO = null;
			while (ite.hasNext()) {
				financeiroEntity = ite.next();
				financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

				try {
					qtdParcUsuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					    "QuantidadeParceiroUsuario",
					    new Object[] { codigoUsuario, financeiroVO.asBigDecimal("CODEMP") });

					// A row with a null QTDPARC counts as a limit of 0, so any positive parcel
					// count needs approval.
					BigDecimal quantidadeLimite = qtdParcUsuVO.asBigDecimalOrZero("QTDPARC");
					BigDecimal quantidadeParcelas = BigDecimal.valueOf(this.dadosRenegociacao.getTitParcelados().size());

					if (quantidadeParcelas.intValue() > quantidadeLimite.intValue()) {
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(financeiroVO.asBigDecimal("NUFIN"),
						    "TGFFIN", 39, BigDecimal.ZERO, "", quantidadeLimite, quantidadeParcelas, quantidadeParcelas,
						    BigDecimal.ZERO, this.codigoUsuario);

						liberacao.setCodTipOper(financeiroVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus(financeiroVO.asBigDecimal("CODCENCUS"));

						LiberacaoAlcadaHelper.processarLiberacao(liberacao);

						if (liberacao.isPendente()) {
							if (this.liberacoesSolicitadas == null) {
								this.liberacoesSolicitadas = new ArrayList();
							}

							this.liberacoesSolicitadas.add(liberacao);
						}
					}

				} catch (FinderException e) {
					// Sem limite de parcelas cadastrado para o usuario na empresa: nada a validar
				}
			}
		}
	}

	/**
	 * Agrupa os titulos de acordo com o valor informado no parametro tipoAgrupamento e renegocia cada grupo que tenha
	 * mais de um titulo.
	 * 
	 * @param nroPedido - Numero do pedido gravado nos titulos gerados.
	 * @param financeiros - Lista de financeiros que serao agrupados.
	 * @param tipoAgrupamento - Informe um dos tipos que sao valores validos de PARCEIRO_VENCIMENTO e
	 *          TIPO_TITULO_VENCIMENTO.
	 * @return Collection<DynamicVO> - Retorna uma lista de DynamicVO com os titulos gerados pelas renegociacoes.
	 * @throws Exception
	 */
	public Collection<DynamicVO> agruparTitulos(BigDecimal nroPedido, Collection<BigDecimal> financeiros,
	    TipoAgrupamentoRenegociacao tipoAgrupamento) throws Exception {
		// codigoUsuario is taken from usuario_logado in the session context, which setupContext
		// fills.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.setCodigoUsuario((BigDecimal) JapeSessionContext.getProperty("usuario_logado"));

		FinderWrapper titulosFinder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]");
		titulosFinder.setFinderArguments(new Object[] { financeiros });

		Collection<DynamicVO> financeirosParaAgrupar = dwfFacade.findByDynamicFinderAsVO(titulosFinder);

		Map<String, List<DynamicVO>> financeirosAgrupados = null;
		// Any type other than TIPO_TITULO_VENCIMENTO, null included, groups by partner and due
		// date.
		if (tipoAgrupamento == TipoAgrupamentoRenegociacao.TIPO_TITULO_VENCIMENTO) {
			financeirosAgrupados = buildAgrupamentoParaRenegociacao(financeirosParaAgrupar, Arrays.asList(new String[] {
			    "CODTIPTIT", "DTVENC" }));
		} else {
			financeirosAgrupados = buildAgrupamentoParaRenegociacao(financeirosParaAgrupar, Arrays.asList(new String[] {
			    "CODPARC", "DTVENC" }));
		}

		Collection<DynamicVO> renegociacoes = new ArrayList();

		Collection<List<DynamicVO>> listaTodosFinanceirosAgrupados = financeirosAgrupados.values();

		// TreeMap values come in key string order, so groups are renegotiated in that order; a key
		// starting with 15: comes before one starting with 7:.
		for (List<DynamicVO> listaGrupoFin : listaTodosFinanceirosAgrupados) {

			Collection<PersistentLocalEntity> grupoFinOrigem = new ArrayList();

			// Single-title groups are left untouched and produce no entry in the result.
			if (listaGrupoFin.size() < 2)
				continue;

			for (DynamicVO financeiroVO : listaGrupoFin) {
				PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", financeiroVO
				    .asBigDecimal("NUFIN"));

				// A title with RECDESP 0 or null is an already renegotiated original and aborts
				// the call; groups processed before it have already been renegotiated.
				if (financeiroVO.asBigDecimalOrZero("RECDESP").compareTo(BigDecimal.ZERO) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06771", new Exception(
					    "Não é possível efetuar essa operação com títulos renegociados."));
				}

				grupoFinOrigem.add(financeiroEntity);
			}

			// buildRenegociacao must run first because it replaces dadosRenegociacao with a new
			// one-parcel renegotiation, which renegociar then uses. The VO it returns is the
			// parcel that renegociar saves.
			DynamicVO renegociacaoVO = buildRenegociacao(grupoFinOrigem, nroPedido, dwfFacade);

			this.renegociar(grupoFinOrigem);

			// Transient properties must be allowed on the VO before TRANS_TEMIMPBOLETO can be set.
			if (this.verificaImpressao) {
				if (temImpressaoBoleto(dwfFacade, renegociacaoVO, grupoFinOrigem)) {
					// Transient Object
					renegociacaoVO.setAceptTransientProperties(true);
					renegociacaoVO.setProperty("TRANS_TEMIMPBOLETO", "S");
				}
			}

			renegociacoes.add(renegociacaoVO);

		}
		return renegociacoes;
	}

	/**
	 * Groups by partner and due date and returns a renegociacoes element with one child per
	 * generated title, plus totalDesdob as the sum of their VLRDESDOB to 2 decimals. It returns
	 * null when no group had two or more titles.
	 */
	public Element agruparTitulosPorVencimento(BigDecimal nroPedido, Collection<BigDecimal> financeiros) throws Exception {

		Collection<DynamicVO> renegociacoes = this.agruparTitulos(nroPedido, financeiros,
		    RenegociacaoHelper.TipoAgrupamentoRenegociacao.PARCEIRO_VENCIMENTO);

		if (!renegociacoes.isEmpty()) {
			Element renegociacoesElem = new Element("renegociacoes");

			BigDecimal totalizaReneg = BigDecimal.ZERO;

			for (DynamicVO renegociacaoVO : renegociacoes) {

				Element renegociacaoElem = buildRenegociacaoElem(renegociacaoVO);

				// The temImpressaoBoleto attribute appears only on titles flagged by
				// agruparTitulos, which happens only when verificaImpressao is set.
				if (renegociacaoVO.containsProperty("TRANS_TEMIMPBOLETO")) {

					XMLUtils.setAttibuteValue(renegociacaoElem, "temImpressaoBoleto", renegociacaoVO
					    .getProperty("TRANS_TEMIMPBOLETO"));
				}

				renegociacoesElem.addContent(renegociacaoElem);
				totalizaReneg = totalizaReneg.add(renegociacaoVO.asBigDecimal("VLRDESDOB"));
			}
			renegociacoesElem.setAttribute("totalDesdob", BigDecimalUtil.formatCurrency(totalizaReneg, 2));
			return renegociacoesElem;
		}

		return null;
	}

	/**
	 * True only when the new title's account exists, has EMITEBOLETA S and a nonzero MODBOLETA,
	 * and every original meets all of these: no DESDOBDUPL, a nonzero NUMNOTA, a note with
	 * STATUSNOTA L, and no EMITEBOLETA P on either its operation type or its negotiation type. The
	 * first failing original stops the loop.
	 */
	private boolean temImpressaoBoleto(EntityFacade dwfFacade, DynamicVO finRenegociadoVO,
	    Collection<PersistentLocalEntity> grupoFinOrigem) throws Exception {
		boolean temImpressao = true;

		DynamicVO contaVO = null;
		if (finRenegociadoVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(BigDecimal.ZERO) != 0) {
			// An account code that finds no row leaves contaVO null, which counts as no printing.
			try {
				contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finRenegociadoVO
				    .asBigDecimalOrZero("CODCTABCOINT") });

			} catch (FinderException fe) {

			}
		}

		if (contaVO == null)
			temImpressao = false;
		else if (!"S".equals(contaVO.asString("EMITEBOLETA")))
			temImpressao = false;
		else if (contaVO.asBigDecimalOrZero("MODBOLETA").compareTo(BigDecimal.ZERO) == 0)
			temImpressao = false;

		if (!temImpressao)
			return temImpressao;

		for (PersistentLocalEntity finEntity : grupoFinOrigem) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

			if (finVO.asString("DESDOBDUPL") != null) {
				temImpressao = false;
				break;
			}

			if (finVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) == 0) {
				temImpressao = false;
				break;
			}

			DynamicVO cabVO = (DynamicVO) finVO.asDymamicVO("CabecalhoNota");
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");

			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				temImpressao = false;
				break;
			}

			if ("P".equals(topVO.asString("EMITEBOLETA"))) {
				temImpressao = false;
				break;
			}

			if ("P".equals(tpvVO.asString("EMITEBOLETA"))) {
				temImpressao = false;
				break;
			}

		}

		return temImpressao;
	}

	/**
	 * Builds a key for each title by joining the field values with ':'. Timestamps become
	 * dd/MM/yyyy, so different times on the same day fall into one group, and a missing value
	 * appears as the text null. Titles keep their input order inside each group.
	 */
	private Map<String, List<DynamicVO>> buildAgrupamentoParaRenegociacao(Collection<DynamicVO> financeirosParaAgrupar,
	    Collection<String> camposAgrupamento) {
		Map<String, List<DynamicVO>> financeirosAgrupados = new TreeMap();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		for (DynamicVO financeiroVO : financeirosParaAgrupar) {
			StringBuffer quebra = new StringBuffer();

			for (Iterator<String> it = camposAgrupamento.iterator(); it.hasNext();) {
				String campo = (String) it.next();
				if (financeiroVO.getProperty(campo) instanceof Timestamp) {
					quebra.append(sdf.format(financeiroVO.asTimestamp(campo)));
				} else {
					quebra.append((Object) financeiroVO.getProperty(campo));
				}
				if (it.hasNext()) {
					quebra.append(":");
				}
			}

			List<DynamicVO> titulosDaQuebra = (List<DynamicVO>) financeirosAgrupados.get(quebra.toString());

			if (titulosDaQuebra == null) {
				titulosDaQuebra = new ArrayList();
				financeirosAgrupados.put(quebra.toString(), titulosDaQuebra);
			}

			titulosDaQuebra.add(financeiroVO);
		}

		return financeirosAgrupados;
	}

	/**
	 * Attributes are the partner, NUFIN, NURENEG, the due date as dd/MM/yyyy and VLRDESDOB as
	 * currency with 2 decimals.
	 */
	private Element buildRenegociacaoElem(DynamicVO renegociacaoVO) {
		Element renegociacaoElem = new Element("renegociacao");
		XMLUtils.setAttibuteValue(renegociacaoElem, "codparc", renegociacaoVO.asBigDecimal("CODPARC"));
		XMLUtils.setAttibuteValue(renegociacaoElem, "nufin", renegociacaoVO.asBigDecimal("NUFIN"));
		XMLUtils.setAttibuteValue(renegociacaoElem, "nureneg", renegociacaoVO.asBigDecimal("NURENEG"));
		XMLUtils.setAttibuteValue(renegociacaoElem, "dtvenc", TimeUtils.formataDDMMYYYY(renegociacaoVO
		    .asTimestamp("DTVENC")));
		XMLUtils.setAttibuteValue(renegociacaoElem, "vlrdesdob", BigDecimalUtil.formatCurrency(renegociacaoVO
		    .asBigDecimal("VLRDESDOB"), 2));
		return renegociacaoElem;
	}

	/**
	 * Prepares this helper for renegociar with a single parcel: a copy of the first title with
	 * key, note and NUFIN cleared, carrying the combined values of all titles. Every original is
	 * listed with zero interest and fine, nureneg 0 makes renegociar create a new renegotiation,
	 * and rateio copying is on.
	 */
	private DynamicVO buildRenegociacao(Collection<PersistentLocalEntity> titulosOrigem, BigDecimal nroPedido,
	    EntityFacade dwfFacade) throws Exception {

		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);

		DynamicVO tituloOrigemVO = (DynamicVO) titulosOrigem.iterator().next().getValueObject();
		DynamicVO tituloGeradoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");

		ValueObjectManager.getSingleton().copyValueObject(tituloOrigemVO, tituloGeradoVO);

		tituloGeradoVO.setProperty("NUFIN", null);
		tituloGeradoVO.setPrimaryKey(null);
		tituloGeradoVO.setProperty("NUNOTA", null);
		tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
		tituloGeradoVO.setProperty("NUPED", nroPedido);

		tituloGeradoVO.setProperty("ORIGEM", "F");

		// A copied title without DESDOBRAMENTO gets 1, which renegociar then uses in PARCRENEG.
		if (tituloGeradoVO.getProperty("DESDOBRAMENTO") == null) {
			tituloGeradoVO.setProperty("DESDOBRAMENTO", "1");
		}

		DadosRenegociacao.ValorRenegociacao valor = new DadosRenegociacao.ValorRenegociacao();
		// The parcel's NUPED becomes the originals' common order number when they all share one
		// positive value: 10, 10 gives 10, while 10, 12 sets -1 and keeps nroPedido. A zero on the
		// first title is skipped, since 0 is the not-yet-seen marker.
		int nroPedOrigem = 0;
		for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

			valor.addValoresFromVO(financeiroVO);

			if (nroPedOrigem == 0)
				nroPedOrigem = financeiroVO.asInt("NUPED");
			else if (nroPedOrigem != financeiroVO.asInt("NUPED"))
				nroPedOrigem = -1;
		}

		if (nroPedOrigem > 0) {
			tituloGeradoVO.setProperty("NUPED", BigDecimal.valueOf(nroPedOrigem));
		}

		// ValorRenegociacao has accumulated every title's values above; they are written to the
		// parcel only after the NUPED decision.
		valor.setValoresToVO(tituloGeradoVO);

		dadosRenegociacao.addTitParcelado(tituloGeradoVO);

		for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, BigDecimal.ZERO, BigDecimal.ZERO));
		}

		this.setDadosRenegociacao(dadosRenegociacao);

		return tituloGeradoVO;
	}

	/**
	 * Desfaz a renegociacao.
	 * 
	 * @param nureneg Numero da renegociacao que sera desfeita.
	 * @param dwfEntityFacade Fachada para manipulacao das entidades do Meldaria.
	 * @param jdbc JDBC Wrapper que sera utilizado na aplicacao.
	 * @throws Exception Uma excecao generica lanca no decorrer da aplicacao.
	 */
	public void desfazer(BigDecimal nureneg, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		// codigoUsuario must be set beforehand because restored originals get it as CODUSU.
		// Validation runs first, then the parcels are deleted, then the originals are restored;
		// cheque tracking receives clones taken before each change.
		I18nManager i18n = I18nManager.getInstance();

		validaTituloParaDesfazer(jdbc, nureneg);

		// Read through MGEFinParameter without a user, unlike the per-user read of the same key in
		// validaEmissaoContrato.
		boolean renegnota = ((Boolean) MGEFinParameter.getParameter("reneg.dupl.ped.not.pend")).booleanValue()
		    && ApplicationProfileManager.getInstance().isMeldariaW();

		// 1o. Exclui os financeiros parcelados
		FinderWrapper findData = new FinderWrapper("Financeiro", null,
		    "(this.NURENEG = ? OR this.NURENEG = ?) AND this.RECDESP <> 0", new Object[] { nureneg, nureneg.negate() });
		findData.setMaxResults(-1); // captura todos os resultados, sem limite
		Collection titulosGerados = dwfEntityFacade.findByDynamicFinder(findData);
		Collection<DynamicVO> copyTitGerados = new ArrayList<DynamicVO>();

		// Para cada um dos financeiros parcelados
		Iterator iteTitulosGerados = titulosGerados.iterator();
		while (iteTitulosGerados.hasNext()) {
			PersistentLocalEntity tituloGeradoEntity = (PersistentLocalEntity) iteTitulosGerados.next();
			DynamicVO tituloGeradoVO = (DynamicVO) tituloGeradoEntity.getValueObject();
			copyTitGerados.add(tituloGeradoVO.buildClone());
			// With that parameter on, a receivable parcel tied to a note puts the first item found
			// with PENDENTE N back to S and deletes the note header. If no such item exists,
			// iterator().next() throws NoSuchElementException. If another note was billed from
			// this one, CORE_E04867 is raised after those steps.
			if (renegnota && (BigDecimalUtil.getValueOrZero(tituloGeradoVO.asBigDecimal("NUNOTA")).intValue() != 0)
			    && (tituloGeradoVO.asBigDecimal("RECDESP").intValue() == 1)) {

				findData = new FinderWrapper("ItemNota", "NUNOTA = ? AND PENDENTE = ?", new Object[] {
				        tituloGeradoVO.asBigDecimal("NUNOTA"), "N" });
				PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(
				    findData).iterator().next();
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
				itemNotaVO.setProperty("PENDENTE", "S"); // torna o item pendente
				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				dwfEntityFacade.removeEntity("CabecalhoNota", new Object[] { tituloGeradoVO.asBigDecimal("NUNOTA") });

				// Verifica se a nota ja foi faturada em outra nota
				findData = new FinderWrapper(
				    "CompraVendavariosPedido",
				    "NUNOTAORIG <> NUNOTA AND NUNOTAORIG = ?",
				    new Object[] { tituloGeradoVO.asBigDecimal("NUNOTA") });
				findData.setMaxResults(-1); // captura todos os resultados, sem limite
				Collection notasFaturadas = dwfEntityFacade.findByDynamicFinder(findData);
				// se encontrado alguma nota destino, havemos de abortar o procedimento
				if (!notasFaturadas.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04867",
					    new Exception(i18n.getDescricao(jdbc, "exceptionTemnotaFaturada",
					        "Não pode ser desfeito. Tem nota faturada!")));
				}
			}

			// Impede desfazer quando o titulo ja foi contabilizado como recuperacao de devedores duvidosos
			if (validaTituloRecDesp(jdbc, tituloGeradoVO.asBigDecimal("NUFIN"), tituloGeradoVO.asString("PDD"),
			    tituloGeradoVO.asBigDecimal("RECDESP"))) {
				// This message is raised when validaTituloRecDesp reports the parcel; the parcel
				// is then not deleted.
				String msg = "O titulo %s já foi contabilizado como Recuperação de Devedores Duvidosos. Para continuar com a operação, exclua o lançamento e/ou lote.";
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04871",
				    new Exception(String.format(msg, tituloGeradoVO.asString("NUFIN"))));
			}

			tituloGeradoEntity.remove(); // exclui o financeiro parcelado
		}
		/*
		 * 2o. Restaura os titulos originais: NURENEG, RECDESP e o vencimento inicial.
		 */
		findData = new FinderWrapper("Financeiro", null, "(this.NURENEG = ? OR this.NURENEG = ?) AND this.RECDESP = 0",
		    new Object[] { nureneg, nureneg.negate() });
		findData.setMaxResults(-1); // captura todos os resultados, sem limite
		// Originals are found by the signed number together with RECDESP 0, the markers written by
		// renegociar.
		Collection titulosRenegociados = dwfEntityFacade.findByDynamicFinder(findData);
		Collection<DynamicVO> copyTitRenegociados = new ArrayList<DynamicVO>();

		// Faz as alteracoes nos titulos originais
		Iterator iteTitulosRenegociados = titulosRenegociados.iterator();
		while (iteTitulosRenegociados.hasNext()) {
			PersistentLocalEntity tituloRenegociadoEntity = (PersistentLocalEntity) iteTitulosRenegociados.next();

			DynamicVO tituloRenegociadoVO = (DynamicVO) tituloRenegociadoEntity.getValueObject();

			copyTitRenegociados.add(tituloRenegociadoVO.buildClone());

			// The Renegociacao row is looked up by the signed NURENEG still on the title and by
			// its NUFIN.
			PersistentLocalEntity renegociacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Renegociacao",
			    new Object[] { tituloRenegociadoVO.asBigDecimal("NURENEG"), tituloRenegociadoVO.asBigDecimal("NUFIN") });
			DynamicVO renegociacaoVO = (DynamicVO) renegociacaoEntity.getValueObject();
			BigDecimal nurenegOrig = renegociacaoVO.asBigDecimal("NURENEGORIG");

			// NURENEGORIG of 0 or null clears NURENEG; otherwise the earlier number comes back,
			// for example -300.
			if (BigDecimalUtil.getValueOrZero(nurenegOrig).intValue() == 0) {
				tituloRenegociadoVO.setProperty("NURENEG", null);
			} else {
				tituloRenegociadoVO.setProperty("NURENEG", nurenegOrig);
			}

			tituloRenegociadoVO.setProperty("RECDESP", renegociacaoVO.asBigDecimal("NURENEG").intValue() < 0 ? BigDecimalUtil
			    .valueOf(-1L) : // se nureneg < 0 entao recdesp eh -1 (despesa)
			        BigDecimalUtil.valueOf(1L)); // caso contrario recdesp eh 1 (receita)




			tituloRenegociadoVO.setProperty("CODUSU", codigoUsuario);
			tituloRenegociadoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

				// The due date returns to DTVENCINIC only for titles with a nonzero NUMDUPL that
				// have a DTVENCINIC.
				if (tituloRenegociadoVO.asBigDecimalOrZero("NUMDUPL").compareTo(BigDecimal.ZERO) != 0
					&& tituloRenegociadoVO.asTimestamp("DTVENCINIC") != null) {
					tituloRenegociadoVO.setProperty("DTVENC", tituloRenegociadoVO.asTimestamp("DTVENCINIC"));
				}

				// MONIOCOREM is recomputed as in renegociar, now using the restored RECDESP; its
				// value decides the registration cleanup below.
				boolean contaMonitorada = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF",
					"CODCTABCOINT=?", new Object[] { tituloRenegociadoVO.asBigDecimal("CODCTABCOINT") }, jdbc)).intValue() > 0;
				tituloRenegociadoVO.setProperty("MONIOCOREM", contaMonitorada && (tituloRenegociadoVO.asInt("RECDESP") > 0) ? "S"
					: (tituloRenegociadoVO.getProperty("MONIOCOREM") == null ? null : "N"));


			if (tituloRenegociadoVO.asBigDecimal("CODCTABCOINT") != null) {

				DynamicVO contaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"ContaBancaria", tituloRenegociadoVO.asBigDecimal("CODCTABCOINT"));
				if ("R".equals(contaVO.asString("TIPOBOLETO"))) {
					if ("B".equals(contaVO.asString("TIPOAPIBOLETO"))) {
						tituloRenegociadoVO.setProperty("NOSSONUM", null);
						tituloRenegociadoVO.setProperty("CODBARRA", null);
						tituloRenegociadoVO.setProperty("LINHADIGITAVEL", null);
					}
				}
			}

			// The title is saved before its Renegociacao row is removed.
			tituloRenegociadoEntity.setValueObject((EntityVO) tituloRenegociadoVO);
			renegociacaoEntity.remove();

			// se o titulo renegociado e monitorado, apaga a ocorrencia de baixa ainda nao enviada
			if ("S".equals(tituloRenegociadoVO.asString("MONIOCOREM"))) {

				Collection ocorrenciaDeEntrada = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				    "RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.TIPO = 'E' AND STATUS='R'"
				        + " AND this.NUREMESSA IS NOT NULL", new Object[] { tituloRenegociadoVO.asBigDecimal("NUFIN") }));

				// apaga a ocorrencia de baixa nao enviada
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroAlteracaoFinanceiro",
				    "this.NUFIN = ? AND this.TIPO = 'B' AND STATUS='A'"
				        + " AND this.NUREMESSA IS NULL", new Object[] { tituloRenegociadoVO.asBigDecimal("NUFIN") }));

				for (PersistentLocalEntity persistOcorrenciaEntradaRAF : (Collection<PersistentLocalEntity>) ocorrenciaDeEntrada) {
					DynamicVO registroEntradaVO = (DynamicVO) persistOcorrenciaEntradaRAF.getValueObject();
					persistOcorrenciaEntradaRAF.setValueObject((EntityVO) registroEntradaVO);
				}
			}
		}

		// Receives the clones of originals and parcels as they were before deletion and restore.
		if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
			RastreabilidadeChequeUtil.registrarEstornoRenegociacao(nureneg, copyTitRenegociados, copyTitGerados);
		}
	}

	/**
	 * Counts TCBINT rows whose NUNICO equals the title's NUFIN. A true result needs PDD S and at
	 * least one such row, together with the RECDESP test; the result set and statement are
	 * released in finally.
	 */
	private boolean validaTituloRecDesp(JdbcWrapper jdbcWrapper, BigDecimal nunico, String PDD, BigDecimal RecDesp)
	    throws Exception {
		NativeSql nativeSql = null;
		ResultSet rset = null;
		Boolean correlacaoNunicoNufin = false;
		try {

			nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.appendSql("SELECT COUNT(NUNICO) AS QTDCORRELACAO FROM TCBINT WHERE NUNICO = ?");
			nativeSql.addParameter(nunico);

			rset = nativeSql.executeQuery();

			while (rset.next()) {
				if (rset.getInt("QTDCORRELACAO") > 0) {
					correlacaoNunicoNufin = true;
				}
			}

			if (!"S".equals(PDD) || !(RecDesp == BigDecimal.ZERO) || !correlacaoNunicoNufin) {
				return false;
			} else {
				return true;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
		}

	}

	/**
	 * Runs four checks in order, each raising its own error. The first finds parcels already paid
	 * (DHBAIXA set) and lists them as 12, 15. The second finds any TGFREN row whose absolute
	 * NURENEGORIG equals this number, meaning a title of it was renegotiated again. The third
	 * finds a TGFCOM commission paid with one of its titles as origin, and the fourth finds a
	 * TGFNDA link. The statement is reset between queries.
	 */
	private void validaTituloParaDesfazer(JdbcWrapper jdbcWrapper, BigDecimal nureneg) throws Exception {
		NativeSql nativeSql = null;
		ResultSet rset = null;
		StringBuffer titulos = new StringBuffer();
		I18nManager i18n = I18nManager.getInstance();
		try {

			nativeSql = new NativeSql(jdbcWrapper);
			nativeSql
			    .appendSql("SELECT NUFIN FROM TGFFIN WHERE (NURENEG = :NURENEG OR NURENEG = :NURENEGNEG) AND RECDESP <> 0 AND DHBAIXA IS NOT NULL");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			nativeSql.setNamedParameter("NURENEGNEG", nureneg.negate());

			rset = nativeSql.executeQuery();

			while (rset.next()) {
				if (titulos.length() > 0) {
					titulos.append(", ");
				}
				titulos.append(rset.getBigDecimal("NUFIN"));
			}
			if (titulos.length() > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04868", new Exception(i18n.getDescricao(
				    jdbcWrapper, "exceptionExisteBaixaRenegoc",
				    "Existe baixa para esta renegociação. Estorne-a primeiro! \n \n Títulos baixados : " + titulos)));
			}

			nativeSql.resetSqlBuf();
			nativeSql.cleanParameters();
			// ABS matches both the positive and the negated number that renegociar stores for
			// receivable and payable originals.
			nativeSql.appendSql("SELECT 1 FROM TGFREN WHERE (ABS(NURENEGORIG) = :NURENEG)");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			rset = nativeSql.executeQuery();

			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04869", new Exception(i18n.getDescricao(jdbcWrapper,
				    "exceptionAlgumTitFoiRenegocdo", "Algum título desta renegociação já foi renegociado novamente!")));
			}

			nativeSql.resetSqlBuf();
			nativeSql.cleanParameters();
			nativeSql
			    .appendSql("SELECT 1 FROM TGFCOM COM, TGFFIN FIN WHERE COM.NUFINORIG = FIN.NUFIN AND (FIN.NURENEG = :NURENEG OR FIN.NURENEG = :NURENEGNEG) AND COM.NUFIN <> 0");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			nativeSql.setNamedParameter("NURENEGNEG", nureneg.negate());
			rset = nativeSql.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04870", new Exception(i18n.getDescricao(jdbcWrapper,
				    "exceptionImpossivelDesfazer",
				    "Impossível desfazer! Existe comissão paga para esta renegociação.")));
			}
			nativeSql.resetSqlBuf();
			nativeSql.cleanParameters();

			nativeSql
			    .appendSql("SELECT 1 FROM TGFNDA NDA, TGFFIN FIN WHERE NDA.NUFIN = FIN.NUFIN AND (FIN.NURENEG = :NURENEG OR FIN.NURENEG = :NURENEGNEG)");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			nativeSql.setNamedParameter("NURENEGNEG", nureneg.negate());
			rset = nativeSql.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06772", new Exception(
				    "Título já associado DAE e GNRE ! Necessário excluir associação!"));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
		}

	}

	/**
	 * The prefs, titOrigs and parcels children are each required. A missing nureneg attribute
	 * becomes 0, which means a new renegotiation.
	 */
	public static DadosRenegociacao montaDadosRenegociacao(Element renegElem) throws Exception {
		Element prefsElem = XMLUtils.getRequiredChild(renegElem, "prefs");
		Element titOrigsElem = XMLUtils.getRequiredChild(renegElem, "titOrigs");
		Element parcelsElem = XMLUtils.getRequiredChild(renegElem, "parcels");
		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimalUtil
		    .getValueOrZero((BigDecimal) XMLUtils.getAttributeAsBigDecimal(renegElem, "nureneg")));

		BigDecimal nuFin = null;
		BigDecimal vlrJuro = null;
		BigDecimal vlrMulta = null;
		for (Iterator ite = titOrigsElem.getChildren().iterator(); ite.hasNext();) {
			Element titOrigElem = (Element) ite.next();

			nuFin = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "NUFIN");
			vlrJuro = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "VLRJURO");
			vlrMulta = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "VLRMULTA");

			// Each original is checked against destination links before it is added.
			GestaoVerbaHelper.validarVinculoDestinacao(nuFin, "msgErrAlterarValorDestinacaoDespesa");

			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nuFin, vlrJuro, vlrMulta));
		}

		// Keeping NOSSONUM needs manNossoNro S and exactly one original and one parcel.
		boolean manterNossoNumero = "S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "manNossoNro"))
		    && (titOrigsElem.getChildren().size() == 1) && (parcelsElem.getChildren().size() == 1);

		dadosRenegociacao.setDescontoMultasJuros(XMLUtils.getRequiredAttributeAsBigDecimal(prefsElem, "calcDesc").intValue());
		dadosRenegociacao.setRenegContatoDif("S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "renegConDif")));
		dadosRenegociacao.setAtualizaMetas("S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "atuMetas")));
		dadosRenegociacao.setManterNossoNumero(manterNossoNumero);
		dadosRenegociacao.setCopiarRateio(true); // No caso de renegociacoes manuais sempre devera copiar o rateio.

		EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
		for (Iterator ite = parcelsElem.getChildren().iterator(); ite.hasNext();) {
			Element recordElem = (Element) ite.next();
			DynamicVO finVO = (DynamicVO) finDAO.getDefaultValueObjectInstance();
			ValueObjectManager.getSingleton().updateValueObject(finVO, recordElem, finDAO, true, true);
			/*
			 * Se manterNossoNumero entao copia o nosso numero do primeiro financeiro original para o financeiro parcelado.
			 */
			if (dadosRenegociacao.isManterNossoNumero()) {

				// Always the first original, which under the rule above is the only one.
				Object[] pkNuFin = { XMLUtils.getAttributeAsBigDecimal((Element) titOrigsElem.getChildren().get(0), "NUFIN") };
				DynamicVO finOrigVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro",
				    pkNuFin);
				finVO.setProperty("NOSSONUM", finOrigVO.asString("NOSSONUM"));
			}
			finVO.setProperty("ORIGEM", "F");

			boolean permiteInformacoesCTe = false;
			try {
				DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao",
				    new Object[] { finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER") });

				permiteInformacoesCTe = "E".equals(topVO.asString("ATUALLIVFIS")) //Altera Livro Fiscal deve ser Entrada
				    && "I".equals(topVO.asString("TIPMOV")) // Tipo Movimento deve ser Entrada
				    && (topVO.asInt("CODMODDOC") == 57 || topVO.asInt("CODMODDOC") == 67);
			} catch (Exception e) {
				// Caso nao ache uma top, nao habilita os campos da CTe
			}

			// NUFIN is always cleared, so renegociar treats every parcel from here as new; with an
			// existing nureneg it deletes the stored parcels and recreates them.
			List<String> fieldsToClear = new ArrayList<String>();
			fieldsToClear.add("NUFIN");
			fieldsToClear.add("NUCHQ");

			if (!permiteInformacoesCTe) {
				fieldsToClear.add("CODCIDINICTE");
				fieldsToClear.add("CODCIDFIMCTE");
			}

			for (String field : fieldsToClear)
				finVO.setProperty(field, null);

			dadosRenegociacao.addTitParcelado(finVO);

		}

		return dadosRenegociacao;
	}

	/**
	 * Verifica quais financeiros da renegociacao informada devem ter seus boletos gerados de acordo com as
	 * preferencias da conta e dos titulos.
	 * 
	 * @param nroReneg numero da renegociacao
	 * @return NUFIN dos financeiros que devem ter boleto gerado
	 * @throws Exception
	 */

	public static Collection<BigDecimal> getFinanceirosParaGerarBoleto(BigDecimal nroReneg) throws Exception {
		Collection<BigDecimal> finsGerarBoleto = new ArrayList<BigDecimal>();

		// Matches NURENEG equal to nroReneg exactly, so rows carrying the negated number are not
		// returned, while originals that kept the positive number are matched along with the
		// parcels.
		Collection<DynamicVO> finsList = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade()
		    .findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NURENEG = ?", new Object[] { nroReneg }));

		for (DynamicVO finVO : finsList) {
			int codCtabCoint = finVO.asInt("CODCTABCOINT");

			// A zero account code is skipped. A title qualifies only when its account emits
			// boletos and its title type has IMPBOLRENEG S.
			if (codCtabCoint != 0) {
				boolean emiteBoleta = "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"));
				boolean impBolReneg = "S".equals(finVO.asString("TipoTitulo.IMPBOLRENEG"));

				if (emiteBoleta && impBolReneg)
					finsGerarBoleto.add(finVO.asBigDecimal("NUFIN"));
			}
		}

		return finsGerarBoleto;
	}

	/**
	 * Fills the session context with the user ID, the user's company, the current timestamp,
	 * today, the user VO, the authentication and the model session; agruparTitulos reads
	 * usuario_logado from here.
	 */
	public static void setupContext(ServiceContext ctx) throws Exception {

		// Atualiza o Contexto

		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
		    new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(
		    authInfo.getAuthenticationID()));

	}

	/**
	 * Writes a TEF record only when the renegotiation asks for it, receipt data exist, and both
	 * NUFIN and NSU are known; the receipt data are looked up by NSU.
	 */
	private void gravarTGFTEF(EntityFacade dwfFacade, BigDecimal nuFin, String numNsu) throws Exception {
		if (dadosRenegociacao.isGravarTGFTEF() && dadosRenegociacao.getDadosRecebimento() != null && nuFin != null
		    && numNsu != null) {
			RecebimentoComCartaoHelper.DadosRecebimento tef = (RecebimentoComCartaoHelper.DadosRecebimento) dadosRenegociacao
			    .getDadosRecebimento().get(numNsu);
			RecebimentoComCartaoHelper.gravarTGFTEF(dwfFacade, nuFin, tef);
		}
	}

	/**
	 * Adiciona a taxa de emissao de boleto da conta bancaria ao campo escolhido quando o VLRDESDOB for menor que o
	 * VLRMINBOLETA da conta, a taxa for maior que zero, o titulo for de receita e o parceiro nao for isento da taxa.
	 * 
	 * @param financeiroVO
	 * @param campoTaxaBoleto
	 * @throws Exception
	 */
	private void calcularTaxaBoleto(DynamicVO financeiroVO, String campoTaxaBoleto) throws Exception {

		// Example: an account with VLRMINBOLETA 50 and TAXA 3, and a receivable parcel of 40 with
		// VLRMULTA as the target field. VLRMULTA goes from null, read as 0, to 3. Without an
		// account both values are 0, so no fee is ever added.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal valorMinimoBoleto = null;
		BigDecimal taxaEmissaoBoleto = null;

		if (financeiroVO.asBigDecimal("CODCTABCOINT") != null) {
			DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {
			financeiroVO.asBigDecimal("CODCTABCOINT") });

			valorMinimoBoleto = contaVO.asBigDecimalOrZero("VLRMINBOLETA");
			taxaEmissaoBoleto = contaVO.asBigDecimalOrZero("TAXA");
		} else {
			valorMinimoBoleto = BigDecimal.ZERO;
			taxaEmissaoBoleto = BigDecimal.ZERO;
		}

		boolean parceiroIsentoTaxaBoleto = false;

		// A parcel without CODPARC is never treated as exempt.
		if (financeiroVO.asBigDecimal("CODPARC") != null) {
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {
			financeiroVO.asBigDecimal("CODPARC") });

			parceiroIsentoTaxaBoleto = "S".equals(parceiroVO.asString("ComplementoParc.ISENTOTAXAMINBOLETA"));
		}

		if ((financeiroVO.asBigDecimal("VLRDESDOB").compareTo(valorMinimoBoleto) < 0)
		    && (taxaEmissaoBoleto.compareTo(BigDecimal.ZERO) > 0) && (financeiroVO.asInt("RECDESP") == 1)
		    && !parceiroIsentoTaxaBoleto) {
			financeiroVO.setProperty(campoTaxaBoleto, financeiroVO.asBigDecimalOrZero(campoTaxaBoleto).add(taxaEmissaoBoleto));
		}

	}

	/**
	 * Chooses the grouping fields in agruparTitulos: CODPARC or CODTIPTIT, each combined with
	 * DTVENC.
	 */
	public static enum TipoAgrupamentoRenegociacao {
		PARCEIRO_VENCIMENTO, TIPO_TITULO_VENCIMENTO
	}
}
