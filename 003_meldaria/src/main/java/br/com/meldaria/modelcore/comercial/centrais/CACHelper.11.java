package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CACHelper {

	// Settles each NUFIN listed under params/parcelas and appends one "resultado" element per
	// parcel to the response body, in request order. A failure on one parcel stops the loop, and
	// parcels already settled are not undone here.
	public void baixarParcelasSilenciosamente(final ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		setupContext(serviceCtx);

		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			final AuthenticationInfo authInfo = (AuthenticationInfo) serviceCtx.getAutentication();
			final MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.fin.cad.movimentacaoFinanceira", authInfo.getUserID());
			final boolean temAcessoAmbos = auth.hasAuthorization("Baixa");
			final boolean temAcessoRec = auth.hasAuthorization("BaixaRec");
			final boolean temAcessoDesp = auth.hasAuthorization("BaixaDesp");
			JapeSession.putProperty("skip_usuario_logado", true);
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
			// One timestamp is shared by every parcel in the request and by the Autentica event.
			final Timestamp dtBaixa = new Timestamp(System.currentTimeMillis());

			final Element paramElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			final Element parcelasElem = XMLUtils.getRequiredChild(paramElem, "parcelas");

			final List<Element> parcelasList = parcelasElem.getChildren("parcela");

			for (final Element parcela : parcelasList) {
				final BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(parcela);

				DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

				// RECDESP 1 is checked against BaixaRec and -1 against BaixaDesp. "Baixa" grants
				// both, and any other RECDESP value passes without a check.
				if ((financeiroVO.asInt("RECDESP") == 1) && (!temAcessoRec) && (!temAcessoAmbos)) {
					throw new IllegalStateException("Usuário sem permissão para baixar títulos de receita!");
				}
				if ((financeiroVO.asInt("RECDESP") == -1) && (!temAcessoDesp) && (!temAcessoAmbos)) {
					throw new IllegalStateException("Usuário sem permissão para baixar títulos de despesa!");
				}

				final BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID());
				final DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
				DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
				// Without an own NOSSONUM, take the last 9 characters of the bank document number
				if ((StringUtils.getEmptyAsNull(financeiroVO.asString("NOSSONUM")) == null) && (dadosBancarios.getNumDocumento() != null)) {
					// For example, "0012345678901" gives "345678901".
					dadosBaixa.setNossoNum(StringUtils.right(dadosBancarios.getNumDocumento(), 9));
				} else {
					// Also reached when NOSSONUM is empty and there is no document number, so the
					// empty value is passed on.
					dadosBaixa.setNossoNum(financeiroVO.asString("NOSSONUM"));
				}
				baixaHelper.setDadosBaixa(dadosBaixa);
				baixaHelper.baixar(dadosBaixa);
				final Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();
				final Collection mensagens = baixaHelper.getMensagens();
				Element resultadoElem = new Element("resultado");
				final Element avisosElem = new Element("avisos");
				if (!mensagens.isEmpty()) {
					final Iterator mensagensIte = mensagens.iterator();
					while (mensagensIte.hasNext()) {
						final String msg = (String) mensagensIte.next();
						final Element msgElem = new Element("aviso");
						msgElem.addContent(msg);
						avisosElem.addContent(msgElem);
					}
				}

				if (!liberacoes.isEmpty()) {
					final Element liberacoesBaixa = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacoes);
					resultadoElem.addContent(liberacoesBaixa);
				}
				// The Autentica event is sent only when this parameter is on, once for each
				// settled parcel.
				if (((Boolean) MGECoreParameter.getParameter("br.com.meldaria.financeiro.autentica")).booleanValue()) {
					final Element eventContent = new Element("Autentica");
					// Reread after baixar, because the copy loaded before settlement predates it.
					// CODEMPBAIXA must be non-null here or toString fails.
					financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
					final String quantvias = MGECoreParameter.getParameter("br.com.meldaria.financeiro.quantviasnaofisc").toString();
					// A configured count of "0" is sent as 2 copies.
					eventContent.setAttribute("quantidade", "0".equals(quantvias) ? "2" : quantvias);
					eventContent.setAttribute("CODEMPBAIXA", financeiroVO.asBigDecimal("CODEMPBAIXA").toString());
					eventContent.setAttribute("dtBaixa", dtBaixa.toString());
					eventContent.setAttribute("vlrBaixa", Double.toString(dadosBaixa.getValoresBaixa().getVlrTotal()));
					eventContent.setAttribute("NUFIN", nuFin.toString());
					serviceCtx.addClientEvent("br.com.meldaria.mgefin.financeiro.Autentica", eventContent);
				}
				serviceCtx.getBodyElement().addContent(resultadoElem);
			}
		} finally {
			// Runs on success and on failure, so the session opened above is always closed.
			JapeSession.close(hnd);
		}
	}

	// Does nothing when either argument is null. Otherwise the key for path "X" and nuNota 10 is
	// "X=10".
	public void lockResource(final BigDecimal nuNota, final String path) throws Exception {
		if ((nuNota == null) || (path == null)) {
			return;
		}

		// Lock key has the form "path=nuNota"
		TXLock.getSingleton().lockResource(new StringBuilder(String.valueOf(path)).append("=").append(nuNota).toString());
	}

	// Returns null, not an empty collection, when the attribute is absent. Entries are trimmed, so
	// "a, b" gives [a, b]. "a,,b" keeps an empty entry, while split drops trailing empties in
	// "a,b,".
	private Collection<String> getCamposParaAjustarCasasDecimais(final Element itensElem) {
		Collection<String> camposParaAjuste = null;

		final String campos = XMLUtils.getAttributeAsString(itensElem, "ajustarCasasDecimais");
		if (campos != null) {
			camposParaAjuste = new ArrayList<String>();
			final String[] listaCampos = campos.split(",");

			for (int i = 0; i < listaCampos.length; i++) {
				camposParaAjuste.add(listaCampos[i].trim());
			}

			return camposParaAjuste;
		}

		return camposParaAjuste;
	}

	public static class DecimaisGerais {
		public int decimaisQtdNegociada;
		public int decimaisVlrUnitario;
		public int decimaisVlrDesconto;

		private static DecimaisGerais instance;

		/**
		 * Every call returns the same shared object and overwrites its fields. Read the values
		 * before calling again.
		 */
		public static DecimaisGerais build(final DynamicVO cabVO, final DynamicVO itemVO) throws Exception {
			if (instance == null) {
				instance = new DecimaisGerais();
			}

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			final DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

			final int decimaisVlrProduto = prodVO.asInt("DECVLR");

			final DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));

			final boolean ehCompra = br.com.meldaria.modelcore.comercial.ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));

			// The product's CODVOL must be non-null.
			final boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
			final boolean volumeAlternativo = (!volumeIgual) && (volAltVO != null);

			final int decimaisPrecoGlobal = br.com.meldaria.modelcore.comercial.ComercialUtils.getDecimaisPrecoGlobal();

			instance.decimaisQtdNegociada = prodVO.asInt("DECQTD");
			// Purchases use the global price decimals. Otherwise the alternative-volume decimals
			// apply when the item's unit differs from the product's unit and an alternative volume
			// exists, and the product's DECVLR applies in every other case.
			instance.decimaisVlrUnitario = (ehCompra ? decimaisPrecoGlobal : getCasasDecimais(volumeAlternativo, decimaisVlrProduto));
			// Sales and other non-purchase movements always get 2 discount decimals.
			instance.decimaisVlrDesconto = (ehCompra ? decimaisPrecoGlobal : 2);

			return instance;
		}

		private static int getCasasDecimais(final boolean volumeAlternativo, final int decVlrProduto) throws Exception {
			final int decimaisVOA = UnidadeProdutoUtils.getDecimaisVOA();

			return (volumeAlternativo ? decimaisVOA : decVlrProduto);
		}
	}

	private static class NotaDivergente {
		BigDecimal nuNota;
		BigDecimal vlrNotaAnterior;
		BigDecimal vlrNotaAtual;
		BigDecimal vlrDiferenca;
		List<CACHelper.ItemDivergente> itensDivergentes;
	}

	private static class ItemDivergente {
		BigDecimal sequencia;
		BigDecimal vlrUnitAnterior;
		BigDecimal vlrUnitAtual;
		BigDecimal codProduto;
		String descricaoProduto;
	}

	public void inicializaTermoAcordoNota(final DynamicVO cabVO) throws Exception {
		// Only CT-e headers take the partner's TERMACORD. Other notes are left unchanged.
		if (br.com.meldaria.modelcore.comercial.ComercialUtils.ehCTE(cabVO))
			cabVO.setProperty("TERMACORDNOTA", cabVO.asString("Parceiro.TERMACORD"));
	}

	public static abstract interface ItemNotaCallBack {
		public abstract void afterSave(final PrePersistEntityState paramPrePersistEntityState) throws Exception;
	}

	public static abstract interface ItemNotaCallBackExt extends ItemNotaCallBack {
		public abstract void beforePrepare(final PrePersistEntityState paramPrePersistEntityState) throws Exception;

		public abstract void beforeSave(final PrePersistEntityState paramPrePersistEntityState) throws Exception;
	}

	public static abstract interface IncluirAlterarItemListener {
		public abstract void setCentralItemNota(final CentralItemNota paramCentralItemNota);

		public abstract void beforeIncluirAlterar(final DynamicVO paramDynamicVO, final Collection<PrePersistEntityState> paramCollection) throws Exception;
	}
}
