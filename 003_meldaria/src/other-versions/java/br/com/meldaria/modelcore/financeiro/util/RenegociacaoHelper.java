/*
 * Renegotiates a set of financial titles, checks that a renegotiation can be undone, and undoes
 * it. renegociar first validates the originals: there must be no present-value adjustment, a
 * nonzero signed total, consistent contacts and notes, enough interest, compatible commissions and
 * approval for the number of installments. It then creates the installment titles, or for an
 * existing number edits them, and zeroes the originals' RECDESP while recording each link in
 * Renegociacao. desfazer removes the generated titles and restores the originals from those links.
 * Callers must set codigoUsuario and dadosRenegociacao before renegociar, which fills
 * titulosOriginaisSplitted for the validation methods and may leave pending approvals in
 * liberacoesSolicitadas.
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
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.helper.RecDespHelper;
import br.com.meldaria.modelcore.helper.CivilHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

import org.jdom.Element;

public class RenegociacaoHelper {
	/**
	 * User written to CODUSU on every created or changed row and used as the key for per-user
	 * parameters; renegociar calls intValue() on it, so it must be set first.
	 */
	private BigDecimal codigoUsuario;
	/**
	 * Input of one renegotiation: original titles keyed by NUFIN with their interest and fine, the
	 * installment VOs to persist, and options. renegociar writes the new renegotiation number back
	 * into it.
	 */
	private DadosRenegociacao dadosRenegociacao;
	/**
	 * Created lazily by validaLiberacaoParcelas only when an approval stays pending, so it is null
	 * rather than empty when nothing is pending; entries added on one call remain on the same
	 * instance.
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	/**
	 * Original NUFINs in chunks of at most 1000, built by renegociar before any validation runs;
	 * each chunk becomes one IN list in the finders of validaComissao, validaEmissaoContrato and
	 * validaJuros.
	 */
	private Collection<Collection<BigDecimal>> titulosOriginaisSplitted;

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	/**
	 * Same as the two-argument form with renegPelaTela false, so card transaction fields (NUCCR,
	 * NUFTC, VLRFATCARTAO) of new installments are kept.
	 */
	public void renegociar(Collection<PersistentLocalEntity> titulosOrigem) throws Exception {
		renegociar(titulosOrigem, false);
	}

	/**
	 * 
	 * @param titulosOrigem    Título origem
	 */
	public void renegociar(Collection<PersistentLocalEntity> titulosOrigem, boolean renegPelaTela) throws Exception {
		// Marks the session as renegotiating and publishes the originals keyed by NUFIN for code
		// that runs during the entity writes below; the flag is set back to FALSE only at the end
		// of the method.
		JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
		JapeSession.putProperty("mov.financeiro.renegociacao.titulos.originais",
				dadosRenegociacao.getTitOriginaisByNuFin());
		boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Signed total of the originals: each VLRDESDOB times the title's sign from RecDespHelper.
		// Receivables of 100 and 50 plus a payable of 30 give 100 + 50 - 30 = 120. Its sign later
		// decides RECDESP of the installments.
		double valorBase = 0d;
		// After the loop this holds the last original; it supplies the numbering source, NOSSONUM
		// and, for edited renegotiations, CODPARC. With an empty collection it stays null.
		DynamicVO tituloOriginalVO = null;
		for (PersistentLocalEntity tituloOrig : titulosOrigem) {
			tituloOriginalVO = (DynamicVO) tituloOrig.getValueObject();

			// A title with a present-value adjustment aborts the whole call before anything is
			// written.
			if (CalculoValorPresente.temAjusteValorPresente(tituloOriginalVO)) {
				throw new Exception("O título [" + tituloOriginalVO.asBigDecimal("NUFIN")
						+ "] tem Ajuste de Valor Presente.\nNão pode ser  renegociado!");
			}

			valorBase += (tituloOriginalVO.asDouble("VLRDESDOB") * RecDespHelper.getRecDespTitulo(tituloOriginalVO));
		}

		boolean fatCartaoCredACompensar = JapeSession.getPropertyAsBoolean("processa.fatura.cartao.credito",
				Boolean.FALSE);
		// The total is rounded to two places before the zero test, so a receivable of 100.00
		// against a payable of 100.00 aborts; the test is skipped while a credit card invoice is
		// being processed.
		if (!fatCartaoCredACompensar && BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(valorBase), 2).doubleValue() == 0) {
			throw new br.com.meldaria.modelcore.MGEModelException("Soma dos desdobramentos não pode ser zero!");
		}

		// Chunks of 1000 keep each IN list within that size; every validation below reads this
		// field, so this assignment must come first.
		this.titulosOriginaisSplitted = FormacaoDuplicataHelper
				.splitList(new ArrayList<>(this.dadosRenegociacao.getTitOriginais().keySet()), 1000);

		// Each validation throws on failure and runs before any entity is created, so a rejected
		// renegotiation leaves no rows behind.
		validaEmissaoContrato(this.codigoUsuario.intValue());

		validaJuros(this.codigoUsuario.intValue());

		validaComissao();

		// This step does not throw; it only records approvals that are still pending.
		validaLiberacaoParcelas(titulosOrigem, dwfFacade);

		// With pending approvals the method stops here with nothing persisted, and the caller
		// reads them from getLiberacoesSolicitadas.
		if ((liberacoesSolicitadas != null) && (liberacoesSolicitadas.size() > 0)) {
			return;
		}

		FinanceiroUtils.validaReceitaDespesasOrig(dadosRenegociacao.getTitParcelados());

		// A positive total makes the installments receivables (1), otherwise payables (-1); a zero
		// total reaches this point only during card invoice processing and then yields -1.
		BigDecimal recDespParc = (valorBase > 0d) ? BigDecimal.ONE : BigDecimal.ONE.negate();

		// NURENEG zero means a new renegotiation; any other value edits the existing one in the
		// else branch.
		if (dadosRenegociacao.getNureneg().intValue() == 0) {
			// Other-tax calculation is switched off while the installments are created and is done
			// once for the whole set after the loop.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");
			// The new number is taken from the financial movement sequence, using the last
			// original as the source.
			dadosRenegociacao.setNureneg(FinanceiroUtils.getProximoNumeroMovimentoFinanceiro(tituloOriginalVO));
			for (DynamicVO parceladoVO : this.dadosRenegociacao.getTitParcelados()) {
				// The NSU is read before createEntity so that the TEF record can be linked to the
				// installment's NUFIN afterwards.
				String numNsu = parceladoVO.containsProperty("NUMNSU_TEF") ? parceladoVO.asString("NUMNSU_TEF") : null;
				// DTVENCINIC keeps the first due date of the installment.
				parceladoVO.setProperty("DTVENCINIC", parceladoVO.asTimestamp("DTVENC"));
				parceladoVO.setProperty("CODPARC", parceladoVO.asBigDecimal("CODPARC"));
				parceladoVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
				parceladoVO.setProperty("RECDESP", recDespParc);
				parceladoVO.setProperty("CODUSU", codigoUsuario);
				// The new installment must not stay bound to the originals' note or bank movement,
				// so NUNOTA and NUBCO are cleared.
				parceladoVO.setProperty("NUNOTA", null);
				parceladoVO.setProperty("NUBCO", null);
				// NOSSONUM comes from the last original; montaDadosRenegociacao enables this
				// option only when there is exactly one original and one installment.
				if (this.dadosRenegociacao.isManterNossoNumero()) {
					parceladoVO.setProperty("NOSSONUM", tituloOriginalVO.asString("NOSSONUM"));
				}
				// Barcode data belonged to the original's bank slip, so it is cleared.
				parceladoVO.setProperty("LINHADIGITAVEL", null);
				parceladoVO.setProperty("CODIGOBARRA", null);
				// PARCRENEG reads like "2/3" for DESDOBRAMENTO 2 of three installments.
				parceladoVO.setProperty("PARCRENEG",
						(parceladoVO.asString("DESDOBRAMENTO") + "/" + dadosRenegociacao.getTitParcelados().size()));

				if (renegPelaTela) {
					// Garante que em nova renegociação dos títulos renegociados não será inseridos
					// dados de transações no crédito, débito e voucher.
					parceladoVO.setProperty("NUCCR", null);
					parceladoVO.setProperty("NUFTC", null);
					parceladoVO.setProperty("VLRFATCARTAO", null);
				}

				// The NUFIN read from parceladoVO after this call is the one passed to
				// gravarTGFTEF.
				PersistentLocalEntity parceladoEntity = dwfFacade.createEntity("Financeiro", (EntityVO) parceladoVO);

				// Cost allocation is copied only when the total is nonzero, and the VO is saved
				// again after criarRateioParaRenegociacao has used it.
				if ((dadosRenegociacao.isCopiarRateio()) && (valorBase != 0.0d)) {
					CentralCabecalhoNota ccn = new CentralCabecalhoNota();
					ccn.criarRateioParaRenegociacao(dadosRenegociacao.getTitOriginais().keySet(), parceladoVO);
					parceladoEntity.setValueObject((EntityVO) parceladoVO);
				}

				// Atualiza TGFTEF, e seta NUFIN na TGFTEF apontando para o parceladoVO
				this.gravarTGFTEF(dwfFacade, parceladoVO.asBigDecimal("NUFIN"), numNsu);
			}
			// Each original gets NURENEG equal to the new number times its own RECDESP, so 57 for
			// a receivable and -57 for a payable; that is why lookups here and in desfazer use
			// ABS(NURENEG). Setting RECDESP to 0 marks it as renegotiated, and desfazer tells
			// originals from installments by RECDESP = 0 versus RECDESP <> 0.
			Iterator ite3 = titulosOrigem.iterator();
			while (ite3.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) ite3.next();
				DynamicVO tituloVO = (DynamicVO) entity.getValueObject();
				BigDecimal nuFin = tituloVO.asBigDecimal("NUFIN");
				// The previous number goes to NURENEGORIG so that desfazer can restore it and
				// validaTituloParaDesfazer can detect a chain of renegotiations.
				BigDecimal renegAnterior = tituloVO.asBigDecimalOrZero("NURENEG");
				BigDecimal renegAtual = BigDecimalUtil
						.valueOf(dadosRenegociacao.getNureneg().intValue() * tituloVO.asBigDecimal("RECDESP").intValue());
				tituloVO.setProperty("NURENEG", renegAtual);
				tituloVO.setProperty("RECDESP", BigDecimal.ZERO);
				// Interest and fine come from the values given for this NUFIN in
				// dadosRenegociacao, not from the title itself.
				tituloVO.setProperty("VLRJURO", dadosRenegociacao.getTitOriginal(nuFin).getVlrJuro());
				tituloVO.setProperty("VLRMULTA", dadosRenegociacao.getTitOriginal(nuFin).getVlrMulta());
				entity.setValueObject((EntityVO) tituloVO);

				// One Renegociacao row per original, keyed by (NURENEG, NUFIN) with the signed
				// number; desfazer reads it back by that key.
				DynamicVO renegVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Renegociacao");
				renegVO.setProperty("CODUSU", this.codigoUsuario);
				renegVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
				renegVO.setProperty("NUFIN", nuFin);
				renegVO.setProperty("NURENEG", renegAtual);
				renegVO.setProperty("NURENEGORIG", renegAnterior);
				dwfFacade.createEntity("Renegociacao", (EntityVO) renegVO);
			}
			// Other taxes are computed once here, after every installment exists.
			OutrosImpostosHelpper.calcularOutrosImpostosRenegociacao(dadosRenegociacao.getNureneg(),
					dadosRenegociacao.getTitParcelados());
		} else {
			// Existing renegotiation: installments that already have a NUFIN are updated in place
			// and indexed by NUFIN, so the next step knows which ones to keep.
			Map parceladosPorNuFin = new HashMap();
			for (DynamicVO parceladoVO : this.dadosRenegociacao.getTitParcelados()) {
				if (parceladoVO.asBigDecimal("NUFIN") != null) {
					EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { parceladoVO.asBigDecimal("NUFIN") });
					parceladoVO.setPrimaryKey(key);

					PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", key);
					parceladoVO.setProperty("RECDESP", recDespParc);
					entity.setValueObject((EntityVO) parceladoVO);

					parceladosPorNuFin.put(parceladoVO.asBigDecimal("NUFIN"), parceladoVO);
				}
			}
			// Loads every current installment of this number, of either sign, and removes those no
			// longer in the input list, so installments dropped by the caller are deleted.
			FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0",
					new Object[] { this.dadosRenegociacao.getNureneg() });
			Collection entities = dwfFacade.findByDynamicFinder(findData);
			Iterator ite5 = entities.iterator();
			while (ite5.hasNext()) {
				PersistentLocalEntity entity = (PersistentLocalEntity) ite5.next();
				// The first primary key value of Financeiro is NUFIN.
				BigDecimal nuFin = (BigDecimal) ((EntityPrimaryKey) entity.getPrimaryKey()).getValues()[0];
				if (!parceladosPorNuFin.containsKey(nuFin)) {
					entity.remove();
				}
			}

			// Installments without a NUFIN are new. Unlike the creation branch, CODPARC comes from
			// the last original, DHMOV is set, and NUNOTA, NUBCO, NOSSONUM and TEF are not touched
			// here.
			for (DynamicVO parceladoVO : this.dadosRenegociacao.getTitParcelados()) {
				if (parceladoVO.asBigDecimal("NUFIN") == null) {
					// Clearing the key makes createEntity insert a new row instead of reusing a
					// key.
					parceladoVO.setPrimaryKey(null);
					parceladoVO.setProperty("DTVENCINIC", parceladoVO.asTimestamp("DTVENC"));
					parceladoVO.setProperty("CODPARC", tituloOriginalVO.asBigDecimal("CODPARC"));
					parceladoVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
					parceladoVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
					parceladoVO.setProperty("RECDESP", recDespParc);
					parceladoVO.setProperty("CODUSU", this.codigoUsuario);
					parceladoVO.setProperty("PARCRENEG",
							(parceladoVO.asString("DESDOBRAMENTO") + "/" + dadosRenegociacao.getTitParcelados().size()));

					if (renegPelaTela) {
						// Garante que em nova renegociação dos títulos renegociados não será inseridos
						// dados de transações no crédito, débito e voucher.
						parceladoVO.setProperty("NUCCR", null);
						parceladoVO.setProperty("NUFTC", null);
						parceladoVO.setProperty("VLRFATCARTAO", null);
					}
					PersistentLocalEntity parceladoEntity = dwfFacade.createEntity("Financeiro", (EntityVO) parceladoVO);
					if ((dadosRenegociacao.isCopiarRateio()) && (valorBase != 0.0d)) {
						CentralCabecalhoNota ccn = new CentralCabecalhoNota();
						ccn.criarRateioParaRenegociacao(dadosRenegociacao.getTitOriginais().keySet(), parceladoVO);
						parceladoEntity.setValueObject((EntityVO) parceladoVO);
					}
				}
			}
		}
		// Provision handling runs only when the parameter read at the start is on.
		if (usaMeldariaCivil) {
			CivilHelper.renegProvisao(dadosRenegociacao);
		}
		// Reached only when no approval was pending.
		JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
	}

	/**
	 * Null when no approval is pending; otherwise the requests that validaLiberacaoParcelas added.
	 */
	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return this.liberacoesSolicitadas;
	}

	/**
	 * Refuses to mix a title whose commission originates in the financial title (TGFCOM row with
	 * NUFINORIG equal to the title and NUNOTAORIG 0) with a title whose note-origin commission is
	 * still unpaid (NUNOTAORIG equal to the title's NUNOTA and NUFIN 0). The second query runs
	 * only when the first finds something.
	 */
	private void validaComissao() throws Exception {
		Collection titulosComFin = new ArrayList();
		StringBuffer sqlComFinan = new StringBuffer();
		// $IN{this.NUFIN}IN$ inCollection[0] expands the first finder argument, one chunk of
		// NUFINs, into the IN list.
		sqlComFinan.append("$IN{this.NUFIN}IN$ inCollection[0] and ");
		sqlComFinan.append("EXISTS(SELECT 1 FROM TGFCOM COM WHERE COM.NUFINORIG = this.NUFIN AND COM.NUNOTAORIG = 0)");
		for (Collection<BigDecimal> params : this.titulosOriginaisSplitted) {
			// Empty chunks are skipped, so no finder is built with an empty IN list.
			if (params.size() == 0) {
				continue;
			}
			FinderWrapper finderComFin = new FinderWrapper("Financeiro", null, sqlComFinan.toString(),
					new Object[] { params });
			finderComFin.setMaxResults(-1);
			finderComFin.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosComFin.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderComFin));
		}

		if (!titulosComFin.isEmpty()) {
			StringBuffer sqlComNota = new StringBuffer();
			sqlComNota.append("$IN{this.NUFIN}IN$ inCollection[0] and this.NUNOTA != 0 and ");
			sqlComNota.append("EXISTS(SELECT 1 FROM TGFCOM COM WHERE COM.NUNOTAORIG = this.NUNOTA AND COM.NUFIN = 0)");
			Collection titulosComNota = new ArrayList();
			for (Collection<BigDecimal> params : this.titulosOriginaisSplitted) {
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
				// The titles named in the message are the first found by each query, ordered
				// within their chunk by RECDESP descending, then DTVENC.
				DynamicVO finVOFin = (DynamicVO) titulosComFin.iterator().next();
				DynamicVO finVONota = (DynamicVO) titulosComNota.iterator().next();
				StringBuffer erro = new StringBuffer();
				erro.append("O título ");
				erro.append(finVOFin.asInt("NUFIN")).append(" tem sua comissão com origem no financeiro,\n");
				erro.append("e não pode ser renegociado junto com o título ");
				erro.append(finVONota.asInt("NUFIN"))
						.append(" porque este possui comissão a ser paga com origem nas notas fiscais.");
				throw new Exception(erro.toString());
			}
		}
	}

	/**
	 * Loads the originals again from the database, then runs two independent checks: a common
	 * contact when that option is set, and note consistency when the per-user parameter and the
	 * profile check are both on.
	 */
	private void validaEmissaoContrato(int codigoUsuario) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		boolean comNota = false;
		boolean semNota = false;

		Collection titulosOriginais = new ArrayList();
		for (Collection<BigDecimal> params : this.titulosOriginaisSplitted) {
			if (params.size() == 0) {
				continue;
			}
			FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]",
					new Object[] { params });
			find.setMaxResults(-1);
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginais.addAll(dwfFacade.findByDynamicFinderAsVO(find));
		}

		if (this.dadosRenegociacao.isRenegContatoDif()) {
			BigDecimal codContato = null;
			Iterator ite = titulosOriginais.iterator();
			while (ite.hasNext()) {
				DynamicVO vo = (DynamicVO) ite.next();
				// The first non-null CODCONTATO becomes the reference. Contacts 5 and 5 pass, 5
				// then 7 throws, and a null after 5 also throws, because equals with null is
				// false. Nulls before the first value are accepted.
				if ((codContato == null) || (codContato.equals(vo.asBigDecimal("CODCONTATO")))) {
					codContato = vo.asBigDecimal("CODCONTATO");
				} else {
					throw new Exception("Não é possível a renegociação dos títulos selecionados.\n"
							+ "Existem títulos com contatos diferentes!");
				}
			}
		}

		// Both the per-user parameter and the profile check must be true for the note checks below
		// to run.
		boolean renegNota = (boolean) MGECoreParameter.getParameter("mge.fin", "reneg.dupl.ped.not.pend", codigoUsuario)
				&& ApplicationProfileManager.getInstance().isMeldariaW();
		
		if (renegNota) {
			String pendente = null;
			// The query is built once and re-executed for each title, with only the NUNOTA
			// parameter changing.
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT PENDENTE, TIPMOV");
			nativeSql.appendSql(" FROM TGFCAB");
			nativeSql.appendSql(" WHERE NUNOTA = :NUNOTA");

			Iterator ite = titulosOriginais.iterator();
			while (ite.hasNext()) {
				DynamicVO vo = (DynamicVO) ite.next();
				// Payables are rejected outright while this parameter is on.
				if (vo.asInt("RECDESP") == (-1)) {
					throw new Exception(
							"Não é possível a renegociação de despesas com o parâmetro RENEGNOTA ligado!");
				}
				int nunota = vo.asInt("NUNOTA");
				if (nunota != 0) {
					nativeSql.setNamedParameter("NUNOTA", Integer.valueOf(nunota));
					ResultSet rset = nativeSql.executeQuery();
					// The PENDENTE value of the first note found becomes the reference, and any
					// later note with a different value throws. A title with a NUNOTA but no
					// TGFCAB row still counts as coming from a note.
					if (rset.next()) {
						String novoPendente = rset.getString(1);
						if ((pendente != null) && (!pendente.equals(novoPendente))) {
							throw new Exception(
									"Não é possível a renegociação dos títulos selecionados.\nExiste título de nota emitida junto com título de nota a emitir!");
						}
						pendente = novoPendente;
					}
					comNota = true;
				} else {
					semNota = true;
				}
			}
		}
		// After the loop, titles from notes mixed with titles without a note are rejected.
		if ((renegNota) && (comNota) && (semNota)) {
			throw new Exception(
					"Não é possível a renegociação dos títulos selecionados. Existe título de nota e de lançamento direto!");
		}
	}

	/**
	 * Compares the value-weighted average due day of the installments with that of the originals.
	 * If the delay exceeds the forgiven days, the installments must total at least the original
	 * amount compounded monthly at the minimum rate.
	 */
	private void validaJuros(int codigoUsuario) throws Exception {
		Collection titulosOriginais = new ArrayList();
		for (Collection<BigDecimal> params : this.titulosOriginaisSplitted) {
			if (params.size() == 0) {
				continue;
			}
			FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]",
					new Object[] { params });
			find.setMaxResults(-1);
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginais.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(find));
		}
		double diasXValorOrig = 0.0d;
		double totalOrig = 0.0d;
		double vctMedioOrig = 0.0d;
		Iterator ite = titulosOriginais.iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();

			// Days since the epoch: the date with its time cleared, converted to minutes, then
			// divided by 60 and 24.
			long dias = TimeUtils.timestamp2Minutes(TimeUtils.clearTime(vo.asTimestamp("DTVENC").getTime())) / 60L / 24L;
			diasXValorOrig += dias * vo.asDouble("VLRDESDOB");
			totalOrig += vo.asDouble("VLRDESDOB");
		}
		// Originals of 100 due on day 10 and 300 due on day 20 give (1000 + 6000) / 400 = 17.5.
		vctMedioOrig = diasXValorOrig / totalOrig;

		double diasXValorReneg = 0.0d;
		double totalReneg = 0.0d;
		double vctMedioReneg = 0.0d;
		Iterator ite2 = this.dadosRenegociacao.getTitParcelados().iterator();
		while (ite2.hasNext()) {
			DynamicVO vo = (DynamicVO) ite2.next();

			long dias = TimeUtils.timestamp2Minutes(TimeUtils.clearTime(vo.asTimestamp("DTVENC").getTime())) / 60L / 24L;
			diasXValorReneg += dias * vo.asDouble("VLRDESDOB");
			totalReneg += vo.asDouble("VLRDESDOB");
		}
		// If the installments do not total more than zero, their average stays 0.
		if (totalReneg > 0.0d) {
			vctMedioReneg = diasXValorReneg / totalReneg;
		}

		// Installments averaging day 45 against 17.5 give 27.5, truncated to 27 days of delay.
		int vctMedioDif = BigDecimalUtil.valueOf(vctMedioReneg - vctMedioOrig).intValue();
		// The tolerance comes from the user's RENDIASVALJUR in TSIUSU, and falls back to the
		// parameter when that column is null.
		BigDecimal diasPerdoar = (BigDecimal) NativeSql.getColumnValue("RENDIASVALJUR", "TSIUSU", "CODUSU=?",
				new Object[] { Integer.valueOf(codigoUsuario) }, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		if (diasPerdoar == null) {
			diasPerdoar = (BigDecimal) MGECoreParameter.getParameter("mge.fin", "reneg.dias.perdoar", codigoUsuario);
		}

		if (vctMedioDif > diasPerdoar.intValue()) {
			// With a delay of 60 days and a minimum rate of 2%, months = 2 and the required total
			// is 1.02^2 × 400 = 416.16, so installments totalling 400 are rejected.
			double meses = vctMedioDif / 30.0D;
			double taxJuroMin = ((BigDecimal) MGECoreParameter.getParameter("mge.fin", "reneg.tx.juro.min",
					codigoUsuario)).doubleValue();
			double totComJuro = BigDecimalUtil
					.getRounded(
							BigDecimal
									.valueOf(Math.pow(1.0D + taxJuroMin / 100.0D, meses) * totalOrig),
							2)
					.doubleValue();
			if (totalReneg < totComJuro) {
				throw new Exception("A taxa de Juros está inferior ao permitido.\n" + ""
						+ "Isto não é válido porque ultrapassou os dias toleráveis para perdoar juros na renegociação!");
			}
		}
	}

	/**
	 * Runs only when the global limit parameter and the request's own flag are both on. For each
	 * original it looks up the user's installment limit for that title's CODEMP, and when the
	 * number of installments is above it, submits an approval request. Originals of the same
	 * company each produce their own request.
	 */
	private void validaLiberacaoParcelas(Collection<PersistentLocalEntity> titulos, EntityFacade dwfEntityFacade)
			throws Exception {
		if (((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite"))
				&& (this.dadosRenegociacao.isValidarLiberacaoParcelas())) {
			Iterator<PersistentLocalEntity> ite = titulos.iterator();
			while (ite.hasNext()) {
				DynamicVO financeiroVO = (DynamicVO) ite.next().getValueObject();
				try {
					DynamicVO qtdParcUsuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"QuantidadeParceiroUsuario",
							new Object[] { this.codigoUsuario, financeiroVO.asBigDecimal("CODEMP") });

					// A limit row with QTDPARC null counts as limit 0, so any installment needs
					// approval. With a limit of 3 and 4 installments, a request is created.
					BigDecimal quantidadeLimite = qtdParcUsuVO.asBigDecimalOrZero("QTDPARC");
					BigDecimal quantidadeParcelas = BigDecimal.valueOf(dadosRenegociacao.getTitParcelados().size());

					if (quantidadeParcelas.intValue() > quantidadeLimite.intValue()) {
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(financeiroVO.asBigDecimal("NUFIN"),
								"TGFFIN", 39, BigDecimal.ZERO, "", quantidadeLimite, quantidadeParcelas,
								quantidadeParcelas, BigDecimal.ZERO, this.codigoUsuario);
						liberacao.setCodTipOper(financeiroVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus(financeiroVO.asBigDecimal("CODCENCUS"));
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);
						// Requests that the approval helper leaves pending are collected and stop
						// renegociar; the others are dropped.
						if (liberacao.isPendente()) {
							if (this.liberacoesSolicitadas == null) {
								this.liberacoesSolicitadas = new ArrayList();
							}
							this.liberacoesSolicitadas.add(liberacao);
						}
					}
				} catch (FinderException e) {
					// Sem limite de parcelas cadastrado para o usuário/empresa: nada a validar.
				}
			}
		}
	}

	/**
	 * Loads the given titles, groups them by partner and due date, and renegotiates each group of
	 * two or more into a single title that carries the order number. Returns a "renegociacoes"
	 * element with one child per renegotiation and the formatted total, or null when no group had
	 * two titles. The user is taken from the session property usuario_logado, which setupContext
	 * fills.
	 */
	public Element agruparTitulosPorVencimento(BigDecimal nroPedido, Collection<BigDecimal> financeiros)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Element renegociacoesElem = new Element("renegociacoes");

		setCodigoUsuario((BigDecimal) JapeSessionContext.getProperty("usuario_logado"));

		FinderWrapper titulosFinder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]");
		titulosFinder.setFinderArguments(new Object[] { financeiros });

		Collection<DynamicVO> financeirosParaAgrupar = dwfFacade.findByDynamicFinderAsVO(titulosFinder);

		Map<String, List<DynamicVO>> financeirosAgrupados = buildAgrupamentoParaRenegociacao(financeirosParaAgrupar);

		Collection<List<DynamicVO>> listaTodosFinanceirosAgrupados = financeirosAgrupados.values();

		BigDecimal totalizaReneg = BigDecimal.ZERO;

		for (List<DynamicVO> listaGrupoFin : listaTodosFinanceirosAgrupados) {
			Collection<PersistentLocalEntity> grupoFinOrigem = new ArrayList();

			// A single title has nothing to be merged with, so it is left untouched.
			if (listaGrupoFin.size() < 2) {
				continue;
			}

			for (DynamicVO financeiroVO : listaGrupoFin) {
				PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro",
						financeiroVO.asBigDecimal("NUFIN"));
				grupoFinOrigem.add(financeiroEntity);
			}

			// buildRenegociacao must run first because it replaces this.dadosRenegociacao for the
			// group. The VO it returns is the installment that renegociar persists and writes
			// NURENEG on, so the element built from it carries the persisted values.
			DynamicVO renegociacaoVO = buildRenegociacao(grupoFinOrigem, nroPedido, dwfFacade);
			renegociar(grupoFinOrigem);
			renegociacoesElem.addContent(buildRenegociacaoElem(renegociacaoVO));

			// The total adds the VLRDESDOB of each generated title, which is the sum of its group.
			totalizaReneg = totalizaReneg.add(renegociacaoVO.asBigDecimal("VLRDESDOB"));
		}

		if (renegociacoesElem.getChildren().size() > 0) {
			renegociacoesElem.setAttribute("totalDesdob", BigDecimalUtil.formatCurrency(totalizaReneg, 2));
			return renegociacoesElem;
		}

		return null;
	}

	private Map<String, List<DynamicVO>> buildAgrupamentoParaRenegociacao(
			Collection<DynamicVO> financeirosParaAgrupar) {
		// TreeMap orders groups by the text of the key, so partner 10 comes before partner 9 and
		// dates sort by day first, not chronologically.
		Map<String, List<DynamicVO>> financeirosAgrupados = new TreeMap();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		for (DynamicVO financeiroVO : financeirosParaAgrupar) {
			// Key "CODPARC:dd/MM/yyyy": titles of the same partner due on the same calendar day
			// share a group, whatever the time of day.
			String quebra = financeiroVO.asBigDecimal("CODPARC") + ":"
					+ sdf.format(financeiroVO.asTimestamp("DTVENC"));

			List<DynamicVO> titulosDaQuebra = (List) financeirosAgrupados.get(quebra);
			if (titulosDaQuebra == null) {
				titulosDaQuebra = new ArrayList();
				financeirosAgrupados.put(quebra, titulosDaQuebra);
			}
			titulosDaQuebra.add(financeiroVO);
		}

		return financeirosAgrupados;
	}

	/**
	 * Attributes of one renegotiation: partner, NUFIN and NURENEG of the generated title, due date
	 * and formatted value.
	 */
	private Element buildRenegociacaoElem(DynamicVO renegociacaoVO) {
		Element renegociacaoElem = new Element("renegociacao");
		XMLUtils.setAttibuteValue(renegociacaoElem, "codparc", renegociacaoVO.asBigDecimal("CODPARC"));
		XMLUtils.setAttibuteValue(renegociacaoElem, "nufin", renegociacaoVO.asBigDecimal("NUFIN"));
		XMLUtils.setAttibuteValue(renegociacaoElem, "nureneg", renegociacaoVO.asBigDecimal("NURENEG"));
		XMLUtils.setAttibuteValue(renegociacaoElem, "dtvenc", TimeUtils.formataDDMMYYYY((renegociacaoVO.asTimestamp("DTVENC"))));
		XMLUtils.setAttibuteValue(renegociacaoElem, "vlrdesdob", BigDecimalUtil.formatCurrency(renegociacaoVO.asBigDecimal("VLRDESDOB"),2));
		return renegociacaoElem;
	}
	
	/**
	 * Builds a new renegotiation request for one group and installs it as this helper's
	 * dadosRenegociacao. NURENEG 0 sends renegociar down the creation branch, allocation copy is
	 * on, and each original is listed with zero interest and zero fine. Returns the single
	 * installment VO.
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

		// The installment starts as a copy of the first original; NUFIN, the key and NUNOTA are
		// cleared so that it is inserted as a new title that is not bound to a note.
		DynamicVO tituloOrigemVO = (DynamicVO) ((PersistentLocalEntity) titulosOrigem.iterator().next())
				.getValueObject();

		DynamicVO tituloGeradoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(tituloOrigemVO, tituloGeradoVO);
		tituloGeradoVO.setProperty("NUFIN", null);
		tituloGeradoVO.setPrimaryKey(null);
		tituloGeradoVO.setProperty("NUNOTA", null);
		tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
		tituloGeradoVO.setProperty("NUPED", nroPedido);

		// An original without DESDOBRAMENTO gives the installment "1".
		if (tituloGeradoVO.getProperty("DESDOBRAMENTO") == null) {
			tituloGeradoVO.setProperty("DESDOBRAMENTO", "1");
		}

		DadosRenegociacao.ValorRenegociacao valor = new DadosRenegociacao.ValorRenegociacao();
		// Tracks a shared order number: 0 means none seen yet, and a mismatch sets -1. NUPED 15
		// and 15 give 15, while 15 and 16 give -1, so nroPedido is kept. A zero NUPED on the first
		// titles is skipped because 0 still means unset.
		int nroPedOrigem = 0;
		for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			// ValorRenegociacao accumulates the amounts of each original and later writes the
			// totals into the installment.
			valor.addValoresFromVO(financeiroVO);

			if (nroPedOrigem == 0) {
				nroPedOrigem = financeiroVO.asInt("NUPED");
			} else if (nroPedOrigem != financeiroVO.asInt("NUPED")) {
				nroPedOrigem = -1;
			}
		}

		if (nroPedOrigem > 0) {
			tituloGeradoVO.setProperty("NUPED", BigDecimal.valueOf(nroPedOrigem));
		}

		valor.setValoresToVO(tituloGeradoVO);

		dadosRenegociacao.addTitParcelado(tituloGeradoVO);

		// Interest and fine are zero for every original, which renegociar then writes onto those
		// titles.
		for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");

			dadosRenegociacao
					.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, BigDecimal.ZERO, BigDecimal.ZERO));
		}
		setDadosRenegociacao(dadosRenegociacao);

		return tituloGeradoVO;
	}

	/**
	 * Checks first that nothing blocks undoing, then deletes the generated titles (RECDESP <> 0)
	 * and restores each original (RECDESP 0) from its Renegociacao row, which is removed
	 * afterwards.
	 */
	public void desfazer(BigDecimal nureneg, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		I18nManager i18n = I18nManager.getInstance();
		validaTituloParaDesfazer(jdbc, nureneg);

		// Same option as in validaEmissaoContrato, but read from the global parameter, not per
		// user.
		boolean renegnota = (boolean) MGEFinParameter
				.getParameter("reneg.dupl.ped.not.pend")
				&& ApplicationProfileManager.getInstance().isMeldariaW();

		FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0",
				new Object[] { nureneg });

		Collection titulosGerados = dwfEntityFacade.findByDynamicFinder(findData);
		Iterator ite2 = titulosGerados.iterator();

		while (ite2.hasNext()) {
			PersistentLocalEntity tituloGeradoEntity = (PersistentLocalEntity) ite2.next();
			DynamicVO tituloGeradoVO = (DynamicVO) tituloGeradoEntity.getValueObject();

			// For a generated receivable bound to a note, the note item is set pending again and
			// the note header removed; then, if the note was already invoiced into another note,
			// the undo stops with an exception.
			if (renegnota) {
				if ((BigDecimalUtil.getValueOrZero(tituloGeradoVO.asBigDecimal("NUNOTA")).intValue() != 0)
						&& (tituloGeradoVO.asBigDecimal("RECDESP").intValue() == 1)) {
					// Takes the first non-pending item of that note.
					findData = new FinderWrapper("ItemNota", "NUNOTA = ? AND PENDENTE = ?",
							new Object[] { tituloGeradoVO.asBigDecimal("NUNOTA"), "N" });

					PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) dwfEntityFacade
							.findByDynamicFinder(findData).iterator().next();
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
					itemNotaVO.setProperty("PENDENTE", "S");
					itemNotaEntity.setValueObject((EntityVO) itemNotaVO);

					dwfEntityFacade.removeEntity("CabecalhoNota",
							new Object[] { tituloGeradoVO.asBigDecimal("NUNOTA") });

					findData = new FinderWrapper("CompraVendavariosPedido",
							"NUNOTAORIG <> NUNOTA AND NUNOTAORIG = ?",
							new Object[] { tituloGeradoVO.asBigDecimal("NUNOTA") });
					Collection notasFaturadas = dwfEntityFacade.findByDynamicFinder(findData);
					if (!notasFaturadas.isEmpty()) {
						throw new Exception(i18n.getDescricao(jdbc, "exceptionTemnotaFaturada",
								"Não pode ser desfeito. Tem nota faturada!"));
					}
				}
			}
			tituloGeradoEntity.remove();
		}

		// Originals carry RECDESP 0 and, by the rule in renegociar, a signed NURENEG, so ABS
		// matches both receivables and payables.
		findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP = 0",
				new Object[] { nureneg });

		Collection titulosRenegociados = dwfEntityFacade.findByDynamicFinder(findData);
		Iterator ite = titulosRenegociados.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity tituloRenegociadoEntity = (PersistentLocalEntity) ite.next();
			DynamicVO tituloRenegociadoVO = (DynamicVO) tituloRenegociadoEntity.getValueObject();

			// The link is found with the title's signed NURENEG and its NUFIN, the same key
			// renegociar used when creating it.
			PersistentLocalEntity renegociacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Renegociacao",
					new Object[] { tituloRenegociadoVO.asBigDecimal("NURENEG"),
							tituloRenegociadoVO.asBigDecimal("NUFIN") });
			DynamicVO renegociacaoVO = (DynamicVO) renegociacaoEntity.getValueObject();

			// NURENEG goes back to the previous renegotiation number, or to null if there was
			// none.
			BigDecimal nurenegOrig = renegociacaoVO.asBigDecimal("NURENEGORIG");
			if (BigDecimalUtil.getValueOrZero(nurenegOrig).intValue() == 0) {
				tituloRenegociadoVO.setProperty("NURENEG", null);
			} else {
				tituloRenegociadoVO.setProperty("NURENEG", nurenegOrig);
			}

			// RECDESP comes from the sign of the stored number: -57 gives -1 (payable), 57 gives 1
			// (receivable).
			tituloRenegociadoVO.setProperty("RECDESP",
					(renegociacaoVO.asBigDecimal("NURENEG").intValue() < 0 ? BigDecimalUtil.valueOf(-1L)
							: BigDecimalUtil.valueOf(1L)));

			tituloRenegociadoVO.setProperty("CODUSU", this.codigoUsuario);
			tituloRenegociadoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

			// The account counts as monitored when TGFCRAF has any row for the title's
			// CODCTABCOINT.
			boolean contaMonitorada = ((BigDecimal) NativeSql
					.getColumnValue("COUNT(1)", "TGFCRAF", "CODCTABCOINT=?",
							new Object[] { tituloRenegociadoVO.asBigDecimal("CODCTABCOINT") }, jdbc))
					.intValue() > 0;

			// Monitored gives "S"; otherwise MONIOCOREM becomes "N" if it had a value and stays
			// null if not.
			tituloRenegociadoVO
					.setProperty("MONIOCOREM",
							contaMonitorada ? "S"
									: tituloRenegociadoVO.getProperty("MONIOCOREM") == null ? null : "N");

			tituloRenegociadoEntity.setValueObject((EntityVO) tituloRenegociadoVO);

			renegociacaoEntity.remove();
			// For monitored titles, the sent entry occurrences are fetched before the pending
			// unsent "B" records are deleted, and then set back to STATUS "A".
			if ("S".equals(tituloRenegociadoVO.asString("MONIOCOREM"))) {
				Collection ocorrenciaDeEntrada = dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro",
								"this.NUFIN = ? AND this.TIPO = 'E' AND STATUS='R' AND this.NUREMESSA IS NOT NULL",
								new Object[] { tituloRenegociadoVO.asBigDecimal("NUFIN") }));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroAlteracaoFinanceiro",
						"this.NUFIN = ? AND this.TIPO = 'B' AND STATUS='A' AND this.NUREMESSA IS NULL",
						new Object[] { tituloRenegociadoVO.asBigDecimal("NUFIN") }));

				for (PersistentLocalEntity persistOcorrenciaEntradaRAF : (Collection<PersistentLocalEntity>) ocorrenciaDeEntrada) {
					DynamicVO registroEntradaVO = (DynamicVO) persistOcorrenciaEntradaRAF.getValueObject();
					registroEntradaVO.setProperty("STATUS", "A");
					persistOcorrenciaEntradaRAF.setValueObject((EntityVO) registroEntradaVO);
				}
			}
		}
	}

	/**
	 * Three blocking checks, each throwing a translated message: a generated title already settled
	 * (DHBAIXA set), a title of this renegotiation renegotiated again (its number in NURENEGORIG),
	 * or a commission already paid on its titles. The same NativeSql is reused with its buffer and
	 * parameters reset between queries, and it is released in finally.
	 */
	private void validaTituloParaDesfazer(JdbcWrapper jdbcWrapper, BigDecimal nureneg) throws Exception {
		NativeSql nativeSql = null;
		ResultSet rset = null;
		I18nManager i18n = I18nManager.getInstance();
		try {
			nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.appendSql(
					"SELECT 1 FROM TGFFIN WHERE ABS(NURENEG) = :NURENEG AND RECDESP <> 0 AND DHBAIXA IS NOT NULL");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			rset = nativeSql.executeQuery();
			if (rset.next()) {
				throw new Exception(i18n.getDescricao(jdbcWrapper, "exceptionExisteBaixaRenegoc",
						"Existe baixa para esta renegociação. Estorne-a primeiro!"));
			}
			nativeSql.resetSqlBuf();
			nativeSql.cleanParameters();

			// renegociar records the previous number as NURENEGORIG, so a match here means a later
			// renegotiation includes one of these titles.
			nativeSql.appendSql("SELECT 1 FROM TGFREN WHERE (ABS(NURENEGORIG) = :NURENEG)");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			rset = nativeSql.executeQuery();
			if (rset.next()) {
				throw new Exception(i18n.getDescricao(jdbcWrapper, "exceptionAlgumTitFoiRenegocdo",
						"Algum título desta renegociação já foi renegociado novamente!"));
			}
			nativeSql.resetSqlBuf();
			nativeSql.cleanParameters();
			nativeSql.appendSql("SELECT 1 FROM TGFCOM COM, TGFFIN FIN WHERE COM.NUFINORIG = FIN.NUFIN "
					+ "AND ABS(FIN.NURENEG) = :NURENEG AND COM.NUFIN <> 0");
			nativeSql.setNamedParameter("NURENEG", nureneg);
			rset = nativeSql.executeQuery();
			if (rset.next()) {
				throw new Exception(i18n.getDescricao(jdbcWrapper, "exceptionImpossivelDesfazer",
						"Impossível desfazer! Existe comissão paga para esta renegociação."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
		}
	}

	/**
	 * Instancia uma classe <code>DadosRenegociacao</code> baseando-se em um
	 * conjunto de Elements.
	 */
	public static DadosRenegociacao montaDadosRenegociacao(Element renegElem) throws Exception {
		// The three children are required; parsing fails early if any is missing.
		Element prefsElem = XMLUtils.getRequiredChild(renegElem, "prefs");
		Element titOrigsElem = XMLUtils.getRequiredChild(renegElem, "titOrigs");
		Element parcelsElem = XMLUtils.getRequiredChild(renegElem, "parcels");

		DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
		// A missing nureneg attribute becomes 0, which makes renegociar create a new
		// renegotiation.
		dadosRenegociacao.setNureneg(
				BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(renegElem, "nureneg")));

		for (Iterator ite = titOrigsElem.getChildren().iterator(); ite.hasNext();) {
			Element titOrigElem = (Element) ite.next();
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "NUFIN");
			BigDecimal vlrJuro = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "VLRJURO");
			BigDecimal vlrMulta = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "VLRMULTA");
			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nuFin, vlrJuro, vlrMulta));
		}

		// Keeping the bank number applies only with manNossoNro "S" and exactly one original and
		// one installment, since a single NOSSONUM is copied.
		boolean manterNossoNumero = ("S"
				.equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "manNossoNro"))
				&& (titOrigsElem.getChildren().size() == 1) && (parcelsElem.getChildren().size() == 1));
		dadosRenegociacao.setDescontoMultasJuros(
				XMLUtils.getRequiredAttributeAsBigDecimal(prefsElem, "calcDesc").intValue());
		dadosRenegociacao.setRenegContatoDif(
				"S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "renegConDif")));
		dadosRenegociacao.setAtualizaMetas(
				"S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "atuMetas")));
		dadosRenegociacao.setManterNossoNumero(manterNossoNumero);
		dadosRenegociacao.setCopiarRateio(true);

		EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
		for (Iterator ite = parcelsElem.getChildren().iterator(); ite.hasNext();) {
			Element recordElem = (Element) ite.next();
			DynamicVO finVO = (DynamicVO) finDAO.getDefaultValueObjectInstance();
			// Each record element fills a fresh default Financeiro VO through the DAO's field
			// definitions.
			ValueObjectManager.getSingleton().updateValueObject(finVO, recordElem, finDAO);

			// NOSSONUM is read from the single original title in the database.
			if (dadosRenegociacao.isManterNossoNumero()) {
				Object[] pkNuFin = new Object[] { XMLUtils.getAttributeAsBigDecimal(
						(Element) titOrigsElem.getChildren().get(0), "NUFIN") };
				DynamicVO finOrigVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Financeiro", pkNuFin);
				finVO.setProperty("NOSSONUM", finOrigVO.asString("NOSSONUM"));
			}
			// Each installment is tagged with ORIGEM "F".
			finVO.setProperty("ORIGEM", "F");
			dadosRenegociacao.addTitParcelado(finVO);
		}

		return dadosRenegociacao;
	}
	
	/**
	 * Returns the NUFINs with this exact renegotiation number that have a bank account whose
	 * EMITEBOLETA is "S" and a title type whose IMPBOLRENEG is "S".
	 */
	public static Collection<BigDecimal> getFinanceirosParaGerarBoleto(BigDecimal nroReneg) throws Exception {
		Collection<BigDecimal> finsGerarBoleto = new ArrayList();

		// The filter is an exact match, unlike the ABS lookups elsewhere, so rows stored with the
		// negated number are not returned.
		Collection<DynamicVO> finsList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("Financeiro", "this.NURENEG = ?", new Object[] { nroReneg }));

		for (DynamicVO finVO : finsList) {
			int codCtabCoint = finVO.asInt("CODCTABCOINT");
			if (codCtabCoint != 0) {
				boolean emiteBoleta = "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"));
				boolean impBolReneg = "S".equals(finVO.asString("TipoTitulo.IMPBOLRENEG"));

				if ((emiteBoleta) && (impBolReneg)) {
					finsGerarBoleto.add(finVO.asBigDecimal("NUFIN"));
				}
			}
		}
		return finsGerarBoleto;
	}

	/**
	 * Fills the session properties read elsewhere from the authenticated user: user id, company,
	 * current time and date, user VO, authentication data and model session.
	 * agruparTitulosPorVencimento relies on usuario_logado.
	 */
	public static void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() }))
				.wrapInterface(UsuarioVO.class);

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession",
				ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}
	
	/**
	 * Links a card transaction to the new installment only when the option is on, receipt data
	 * exists and both NUFIN and NSU are non-null; the receipt data is looked up by NSU.
	 */
	private void gravarTGFTEF(EntityFacade dwfFacade, BigDecimal nuFin, String numNsu) throws Exception {
		if (this.dadosRenegociacao.isGravarTGFTEF() && dadosRenegociacao.getDadosRecebimento() != null && nuFin != null
				&& numNsu != null) {
			RecebimentoComCartaoHelper.DadosRecebimento tef = (RecebimentoComCartaoHelper.DadosRecebimento) this.dadosRenegociacao
					.getDadosRecebimento().get(numNsu);

			RecebimentoComCartaoHelper.gravarTGFTEF(dwfFacade, nuFin, tef);
		}
	}

}
