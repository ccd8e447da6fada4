/*
 * Runs a chain of checks on a note header when it is inserted or updated while the session marks a
 * note confirmation in progress, throwing an error registered through SKError at the first rule
 * that fails. Both hooks feed one private method, which reads the new header state and its linked
 * operation type (TOP), then checks status, WMS settings, delivery forecast, numbering, transfer
 * conference, items and unit prices, NFe key, minimum purchase grouping, unit value variation,
 * MD-e confirmation and financial value, in that order. getItensNota supplies the filtered item
 * list for the price check, and JDBC wrappers are opened only inside try/finally blocks.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.nfe.ChaveNFe;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class VerificacoesBasicasConfirmacao extends RegraAdapter {
	/**
	 * Fiscal document model code compared with the TOP's CODMODDOC at the Fast Service check; a
	 * match blocks confirmation unless approval is in progress.
	 */
	Integer cMODDOC_CFE = 59;

	/**
	 * Insert and update both delegate to the same validation, differing only in the editing flag
	 * passed.
	 */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		this.validacoes(false, ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validacoes(true, ctx);
	}

	/**
	 * Returns silently unless the confirming session property is true, so ordinary saves are never
	 * checked; because each check throws, the first failing rule in this order decides the message
	 * the user sees.
	 */
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", false);
		// Read here but consulted only to let a simulated WMS confirmation bypass the
		// entry-conference block below.
		boolean simulaConfirmacao = JapeSession.getPropertyAsBoolean("Wms.simula.confirmacao.nota", false);

		if (!confirmando) {
			return;
		}

		int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// True only when the pre-sale parameter is positive and equals this TOP's code; with the
		// parameter at 0 no note is treated as pre-sale, so the zero-number checks apply to all.
		boolean ehPreVenda = codTopPreVenda > 0 && (codTopPreVenda == topVO.asInt("CODTIPOPER"));

		// Status "L" marks a note already confirmed, so confirming again is refused.
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02948",
					new IllegalArgumentException("A nota " + cabVO.getProperty("NUNOTA") + " já foi confirmada.")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		boolean confirmandoRecebimentoPeloWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE);
		// The WMS block applies only outside the WMS entry conference, when neither the TOP nor
		// the company's financial setting has WMS as "N" and the TOP updates WMS on entry ("E").
		if (!confirmandoRecebimentoPeloWMS && !"N".equals(topVO.asString("UTILIZAWMS")) && "E".equals(topVO.asString("TIPATUALWMS")) && !"N".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS"))) {
			// Since && binds tighter than ||, "N" in ENVWMSCONFIRMADA blocks manual confirmation
			// regardless of the manual-entry parameter, while "P" blocks only when that parameter
			// is false; either way the note must have WMS items and not be a simulation.
			if (("N".equals(topVO.asString("ENVWMSCONFIRMADA")) || "P".equals(topVO.asString("ENVWMSCONFIRMADA")) && !MGECoreParameter.getParameterAsBoolean("wms.confirmacao.nota.entrada.manual")) && WmsHelper.notaPossuiItensWMS(cabVO) && !simulaConfirmacao) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02949",
						new Exception("'Atualização do WMS', na TOP, está configurada para 'Entrar' e isto não permite confirmação manual. A confirmação será automática após a conferência de entrada.")); //$NON-NLS-1$
			}

			if (WmsHelper.notaUsaWMS(cabVO)) {
				WmsHelper.validaConfirmacaoRecebimento(cabVO.asBigDecimalOrZero("NUNOTA"));
			}
		}

		// Delivery forecast is checked for every move type except "C" when the TOP demands it; any
		// row the SQL resource returns counts as a divergence, and only the first row's DESCRPROD
		// is named.
		if (!"C".equals(cabVO.asString("TIPMOV")) && "S".equals(topVO.asString("PROVISENTREGA"))) {
			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();

				NativeSql query = new NativeSql(jdbc);
				query.loadSql(getClass(), "queDivergenciaPrevisaoEntrega.sql");
				query.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));

				ResultSet rs = query.executeQuery();

				if (rs.next()) {
					StringBuffer bufMsg = new StringBuffer();
					bufMsg.append("A TOP exige previsão de entrega, ");
					bufMsg.append("mas a entrega do produto \"").append(rs.getString("DESCRPROD"));
					bufMsg.append("\" não foi completamente prevista.");

					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02950",
							new IllegalStateException(bufMsg.toString()));
				}
			} finally {
				// Runs on both success and the thrown divergence, so the wrapper is released
				// either way.
				JdbcWrapper.closeSession(jdbc);
			}
		}

		// Não permite confirmar sem número quando a base de numeração da TOP é manual, exceto se for
		// pré-venda
		if (cabVO.asInt("NUMNOTA") == 0 && "S".equals(topVO.asString("BASENUMERACAO")) && !ehPreVenda) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02951",
					new IllegalArgumentException("Base de Numeração da TOP marcada para Manual e o número não foi informado.")); //$NON-NLS-1$
		}

		// Transfers ("T") whose TOP requires conference are refused while APROVADO is still "N",
		// but only when the global parameter turns this rule on.
		boolean exigeConfTransf = (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia");

		if (exigeConfTransf && "T".equals(cabVO.asString("TIPMOV")) && topVO.asBoolean("EXIGECONF") && "N".equals(cabVO.asString("APROVADO"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02952",
					new IllegalStateException("Transferência não conferida.")); //$NON-NLS-1$
		}

		// Outside approval, refuses notes whose model matches cMODDOC_CFE, and also sale ("V")
		// notes on a coupon-fiscal TOP when printing the coupon at confirmation is disabled.
		if (!aprovando && (topVO.asInt("CODMODDOC") == this.cMODDOC_CFE.intValue() || (topVO.asBoolean("CUPOMFISCAL") && "V".equals(cabVO.asString("TIPMOV")) && !(Boolean) MGECoreParameter.getParameter("com.imprimir.cupom.conf")))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02953",
					new IllegalArgumentException("Esta nota não deverá ser confirmada neste processo. Este deverá ser encerrado no Fast Service."));
		}

		// A TOP that numbers automatically rejects a number typed by the user unless its numbering
		// base is "A".
		if (topVO.asBoolean("NUMSOMAUT") && cabVO.asInt("NUMNOTA") != 0 && !"A".equals(topVO.asString("BASENUMERACAO"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02954",
					new IllegalArgumentException("Número da nota não pode ser informado.")); //$NON-NLS-1$
		} else if ("S".equals(topVO.asString("BASENUMERACAO")) && cabVO.asInt("NUMNOTA") == 0 && !ehPreVenda) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02955",
					new IllegalArgumentException("Número de nota deve ser diferente de zero.")); //$NON-NLS-1$
		}

		// A carrier code of 0 counts as not informed.
		if (topVO.asBoolean("EXIGETRANSP") && cabVO.asInt("CODPARCTRANSP") == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02956",
					new IllegalArgumentException("A TOP exige que a transportadora seja informada.")); //$NON-NLS-1$
		}

		Collection<DynamicVO> itensNota = null;

		// Complement notes skip the item checks entirely, leaving itensNota null until it is
		// reloaded for the variation check.
		if (!"S".equals(topVO.asString("COMPLEMENTO"))) {
			itensNota = this.getItensNota(dwfEntityFacade, cabVO, topVO);

			// A non-complement note with no items from getItensNota cannot be confirmed.
			if (itensNota.isEmpty()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02957",
						new IllegalStateException("Não é possível confirmar sem Produtos/Serviços/Mat.Prima!")); //$NON-NLS-1$
			}

			Iterator<?> ite = itensNota.iterator();

			while (ite.hasNext()) {
				DynamicVO iteVO = (DynamicVO) ite.next();

				boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(iteVO.asBigDecimal("CODPROD"));

				// Zero unit price is tolerated for kits that sum component prices into the kit, or
				// when the header accepts zero unit value; otherwise it is rejected.
				if (!isSomaPrecoComponenteAoKit && !ComercialUtils.aceitaVlrUnitZero(cabVO)) {
					// indexOf over "D-V-P" finds any of the single-letter move codes D, V or P.
					if ("D-V-P".indexOf(cabVO.asString("TIPMOV")) > -1) {
						if (iteVO.asDouble("VLRUNIT") == 0.0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02958",
									new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", new Object[]{iteVO.asBigDecimal("Produto.CODPROD"), iteVO.asString("Produto.DESCRPROD")}))); //$NON-NLS-1$
						}
					}
				}
			}
		}

		// A TOP flagged "S" for digital authorization refuses the note while DIGITAL is empty.
		if (StringUtils.getNullAsEmpty(topVO.getProperty("AUTDIGITAL")).equals("S") && StringUtils.isEmpty(cabVO.getProperty("DIGITAL"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02959",
					new IllegalStateException("Funcionalidade de Autorização por Digital não implementada.")); //$NON-NLS-1$
		}

		// Value 2 validates third-party NFe keys and fails hard, value 1 validates unless a
		// session flag allows it and then cancels through a client event, and any other value
		// skips key validation.
		int paramValidaChaveNFe = MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros");

		if (cabVO.asString("CHAVENFE") != null && !cabVO.asString("CHAVENFE").isEmpty()) {
			// Purchases ("C") count as third-party notes even when NFeUtils does not classify them
			// so.
			boolean notaTerceiros = "C".equals(cabVO.asString("TIPMOV")) || NFeUtils.ehNFeDeTerceiro(cabVO);

			if (notaTerceiros && paramValidaChaveNFe == 2) {
				String messageError = ChaveNFe.validaChave(cabVO.asString("CHAVENFE"), cabVO);

				if (messageError != null && !messageError.isEmpty()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02961",
							new IllegalStateException(messageError));
				}
			} else if (notaTerceiros && paramValidaChaveNFe == 1) {
				boolean podeConfirmarNotaCompra = JapeSession.getPropertyAsBoolean("pode.confirmar.nota.compra.terceiros", false);
				// The note number is appended without a separator, so note 1500 reads property
				// "pode.confirmar.nota.compra.terceiros1500", letting a single note be released.
				boolean podeConfirmarNotaCompraEnvioWMS = JapeSession.getPropertyAsBoolean("pode.confirmar.nota.compra.terceiros" + cabVO.asBigDecimal("NUNOTA"), false);

				if (!podeConfirmarNotaCompra && !podeConfirmarNotaCompraEnvioWMS) {
					String messageError = ChaveNFe.validaChave(cabVO.asString("CHAVENFE"), cabVO);

					if (messageError != null && !messageError.isEmpty()) {
						// The event carries the message and note number to the client before the
						// service is cancelled, so the client can react to that specific note.
						Element eventElement = new Element("event");
						eventElement.setAttribute("messageError", messageError);
						eventElement.setAttribute("nuNotaError", cabVO.asBigDecimalOrZero("NUNOTA").toString());
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.valida.ChaveNFeCompraTerceiros", eventElement);

						throw new ServiceCanceledException(messageError);
					}
				}
			}
		}

		if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			// The minimum grouping check for purchases is skipped only when the TOP move type is
			// "E" and IGNORARAGRUPMINDEV is "S".
			if (!"E".equals(topVO.asString("TIPMOV")) || !"S".equals(topVO.asString("IGNORARAGRUPMINDEV"))) {
				JdbcWrapper jdbc = null;

				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					// Unlike the forecast query, this wrapper is opened explicitly before the
					// grouping validation uses it.
					jdbc.openSession();

					if (confirmando) {
						ComercialUtils.validarAgrupamentoMinCpaComLote(jdbc, cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODPARC"));
					}
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}

		if (topVO.asBoolean("VALVARIACVLRUNIT") && "P-V-D-O-C-E".indexOf(topVO.asString("TIPMOV")) > -1) {
			// Items are read through the header's ItemNota relation rather than the finder in
			// getItensNota, so the USOPROD filter applied there does not apply here.
			itensNota = cabVO.asCollection("ItemNota");

			for (DynamicVO iteVO : itensNota) {
				CentralItemNota.validarVariacaoVlrUnit(dwfEntityFacade, topVO, iteVO, ctx);
			}
		}

		// The MD-e rule covers moves C and D on TOPs that require it, and only for NFe issued by a
		// third party.
		if (topVO.asBoolean("EXIGECONFIRMACAOMDE") && "C-D".indexOf(topVO.asString("TIPMOV")) > -1 && NFeUtils.ehNFeDeTerceiro(cabVO)) {
			String chaveNfe = cabVO.asString("CHAVENFE");

			if (StringUtils.getEmptyAsNull(chaveNfe) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02962",
						new Exception(String.format("A chave da NFe é obrigatória para a TOP %s.", new Object[]{topVO.asBigDecimal("CODTIPOPER")})));
			}

			// Every MD-e log stored for the access key is fetched; one entry with SITUACAOMDE "1"
			// is enough to pass.
			Collection<?> registrosSituacaoMDe = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ?", new Object[]{chaveNfe}));

			if (registrosSituacaoMDe.size() <= 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02963",
						new Exception(String.format("Não foi localizado registro da confirmação da operação no MD-e para esta chave da NFe.(Chave NFe: %s)", new Object[]{ chaveNfe })));
			} else {

				boolean temConfirmacao = false;
				Iterator<?> ite = registrosSituacaoMDe.iterator();

				while (ite.hasNext()) {
					PersistentLocalEntity logMDeEntity = (PersistentLocalEntity) ite.next();
					DynamicVO logMDeVO = (DynamicVO) logMDeEntity.getValueObject();

					if ("1".equals(logMDeVO.asString("SITUACAOMDE"))) {
						temConfirmacao = true;
						break;
					}
				}

				if (!temConfirmacao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02964",
							new Exception(String.format("A TOP %s exige que a seja confirmada a operação no MD-e antes da confirmação da nota.", new Object[]{ topVO.asBigDecimal("CODTIPOPER")})));
				}
			}
		}

		// Only TOPs with a nonzero ATUALFIN are checked; for example a note of 100 with 120 in
		// third-party items gives -20 and is refused.
		if (topVO.asInt("ATUALFIN") != 0) {
			if (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) < 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02965",
						new IllegalStateException("A TOP gera financeiro, portanto o valor da nota menos itens com/de terceiros não pode ser menor ou igual a zero."));
			}
		}
	}

	/**
	 * Builds the finder filter on NUNOTA and, when kits are not independent and the print type
	 * derived from the TOP kit setting and series is 0, drops items with USOPROD "D".
	 */
	private Collection<DynamicVO> getItensNota(EntityFacade dwfEntityFacade, DynamicVO cabVO, DynamicVO topVO) throws Exception {
		StringBuffer where = new StringBuffer("this.NUNOTA = ?");

		if (!KitIndependenteHelper.isKitIndependente()) {
			int tipoImpressao = ComercialUtils.getTipoImpressaoItensNota(topVO.asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));

			if (tipoImpressao == 0) {
				where.append(" AND this.USOPROD <> 'D'");
			}
		}

		return dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", where.toString(), cabVO.asBigDecimal("NUNOTA")));
	}
}
