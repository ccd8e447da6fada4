/*
 * Blocks confirmation of a commercial note when the note or its operation type (TOP) breaks one of
 * a series of business rules. Both before-persist hooks route into validacoes, which exits unless
 * the session marks the note as being confirmed. It then runs its checks in a fixed order against
 * the new header state, the related TipoOperacao record, system parameters and session flags. The
 * first failing check throws a registered error that stops the persist. Some checks read the
 * database through a JdbcWrapper, entity facade finders or helper classes, and getItensNota
 * supplies the item list for the price check.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Essa regra tem por objetivo checar se é possivel confirmar a nota.
 */
public class VerificacoesBasicasConfirmacao extends RegraAdapter {

	/**
	 * Compared with the TOP's CODMODDOC in the Fast Service check; a TOP with this model code
	 * cannot be confirmed here unless the PDV-web or approval session flag is set.
	 */
	Integer cMODDOC_CFE = 59;

	/**
	 * @see br.com.meldaria.modelcore.comercial.RegraAdapter#beforeInsert(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Inserts pass editando=false and updates pass true; every check below runs the same way
		// on either path.
		this.validacoes(false, ctx);
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.RegraAdapter#beforeUpdate(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validacoes(true, ctx);
	}

	/**
	 * Método chamado por beforeInsert e beforeUpdate para realizar as
	 * validacoes.<BR>
	 * 
	 * @param editando
	 *            -> sinal que indica se está editando
	 * @param ctx
	 *            -> ContextoRegra
	 */
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
		// Session flags default to false when absent, so a plain save with no confirmation context
		// skips every check.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", false);
		boolean simulaConfirmacao = JapeSession.getPropertyAsBoolean("Wms.simula.confirmacao.nota", false);
		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
		if (!confirmando) {
			/*
			 * Se a nota não está sendo confirmada ignora.
			 */
			return;
		}

		// ehPreVenda needs a positive parameter, so a parameter of 0 never marks a note as
		// pre-sale. With the parameter at 1000 and CODTIPOPER 1000 it is true, which relaxes both
		// manual-numbering checks.
		final int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Checks read the state about to be persisted (the new VO), so values edited in this same
		// save are already visible.
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		boolean ehPreVenda = (codTopPreVenda > 0) && (codTopPreVenda == topVO.asInt("CODTIPOPER"));

		// Runs before any other check, so a note with STATUSNOTA "L" fails here whatever else is
		// wrong with it.
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02948", new IllegalArgumentException("A nota " + cabVO.getProperty("NUNOTA") + " já foi confirmada."));
		}

		// The WMS entry block is skipped when the confirmation itself comes from the WMS inbound
		// check. It also needs the TOP and the company's financial settings not to opt out of WMS,
		// and the TOP's WMS update type must be "E".
		boolean confirmandoRecebimentoPeloWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms",Boolean.FALSE);
		if (!confirmandoRecebimentoPeloWMS && !"N".equals(topVO.asString("UTILIZAWMS")) && "E".equals(topVO.asString("TIPATUALWMS")) && !"N".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS"))) {
			// The && binds tighter than ||. ENVWMSCONFIRMADA "N" blocks regardless of the
			// manual-entry parameter, while "P" blocks only when that parameter is false. Either
			// way the note must have WMS items and the call must not be a simulated confirmation.
			if (("N".equals(topVO.asString("ENVWMSCONFIRMADA")) || "P".equals(topVO.asString("ENVWMSCONFIRMADA")) && !MGECoreParameter.getParameterAsBoolean("wms.confirmacao.nota.entrada.manual")) && WmsHelper.notaPossuiItensWMS(cabVO) && !simulaConfirmacao) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02949", new Exception("'Atualização do WMS', na TOP, está configurada para 'Entrar' e isto não permite confirmação manual. A confirmação será automática após a conferência de entrada."));
			}
		
			// Even when manual confirmation is allowed, a note that uses WMS must still pass the
			// receipt validation for its NUNOTA.
			if (WmsHelper.notaUsaWMS(cabVO)) {
				WmsHelper.validaConfirmacaoRecebimento(cabVO.asBigDecimalOrZero("NUNOTA"));
			}
		}

		/*
		 * Se o tipo de movimento é diferente de compra e a TOP exige previsão
		 * de entrega, verifica se a entrega de todos os itens foi prevista.
		 * Caso não seja, abort.
		 */

		if (!"C".equals(cabVO.asString("TIPMOV")) && "S".equals(topVO.asString("PROVISENTREGA"))) {

			// Starts as null so the finally can hand whatever was obtained to closeSession, even
			// if the query throws.
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				// Montar a SQL pra ver se tem itens que aceita previsto.
				NativeSql query = new NativeSql(jdbc);
				query.loadSql(this.getClass(), "queDivergenciaPrevisaoEntrega.sql");
				query.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
				ResultSet rs = query.executeQuery();
				// Only the first divergent row is reported: the message names that product's
				// DESCRPROD.
				if (rs.next()) {
					StringBuffer bufMsg = new StringBuffer();
					bufMsg.append("A TOP exige previsão de entrega, ");
					bufMsg.append("mas a entrega do produto \"").append(rs.getString("DESCRPROD"));
					bufMsg.append("\" não foi completamente prevista.");
					throw SKError.registry(TSLevel.ERROR, "CORE_E02950", new IllegalStateException(bufMsg.toString()));
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}

		/* Verificando numeração manual */
		if ((cabVO.asInt("NUMNOTA") == 0) && ("S".equals(topVO.asString("BASENUMERACAO"))) && !ehPreVenda) {// Manual
			/*
			 * Numeração na Top é marcada como manual e o campo número nota não
			 * foi preenchido
			 */
			throw SKError.registry(TSLevel.ERROR, "CORE_E02951", new IllegalArgumentException("Base de Numeração da TOP marcada para Manual e o número não foi informado."));
		}

		/*
		 * Verificando nota de transferência
		 */
		boolean exigeConfTransf = (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia");
		if (exigeConfTransf) {
			// Only when the transfer-conference parameter is on: a transfer ("T") whose TOP
			// requires conference fails while APROVADO is "N".
			if ("T".equals(cabVO.asString("TIPMOV")) && (topVO.asBoolean("EXIGECONF"))) {// Transf e top exige conf
				if ("N".equals(cabVO.asString("APROVADO"))) {// Não aprovado
					/* Transferência não conferida */
					throw SKError.registry(TSLevel.ERROR, "CORE_E02952", new IllegalStateException("Transferência não conferida."));
				}
			}
		}

		/**
		 * Validação do Fast Service
		 * 
		 */

		if (!isFromPDVWeb && !aprovando) {
			// The && groups bind first. A TOP with model code cMODDOC_CFE always matches. A
			// cupom-fiscal TOP matches only on sales ("V") when the print-at-confirmation
			// parameter is false.
			if ((topVO.asInt("CODMODDOC") == cMODDOC_CFE.intValue()) || (topVO.asBoolean("CUPOMFISCAL")) && "V".equals(cabVO.asString("TIPMOV")) && !(Boolean) MGECoreParameter.getParameter("com.imprimir.cupom.conf")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02953", new IllegalArgumentException("Esta nota não deverá ser confirmada neste processo. Este deverá ser encerrado no Fast Service."));
			}
		}

		// With automatic series numbering, a typed nonzero number is rejected unless BASENUMERACAO
		// is "A".
		if (topVO.asBoolean("NUMSOMAUT") && (cabVO.asInt("NUMNOTA") != 0) && !"A".equals(topVO.asString("BASENUMERACAO"))) {
			/*
			 * Se "Número é definido incrementando-se numeração da série ? "
			 * selecionado deve-se obrigar a não coloc. nota
			 */
			throw SKError.registry(TSLevel.ERROR, "CORE_E02954", new IllegalArgumentException("Número da nota não pode ser informado."));
		}

		if ("S".equals(topVO.asString("BASENUMERACAO")) && (cabVO.asInt("NUMNOTA") == 0) && !ehPreVenda) {
			/*
			 * A numeração é manual, logo o número não pode ser 0;
			 */
			throw SKError.registry(TSLevel.ERROR, "CORE_E02955", new IllegalArgumentException("Número de nota deve ser diferente de zero."));
		}

		// A TOP that requires a carrier rejects a CODPARCTRANSP of 0.
		if (topVO.asBoolean("EXIGETRANSP") && (cabVO.asInt("CODPARCTRANSP") == 0)) {
			/*
			 * TOP exige transportadora e não informada
			 */
			throw SKError.registry(TSLevel.ERROR, "CORE_E02956", new IllegalArgumentException("A TOP exige que a transportadora seja informada."));
		}

		Collection<DynamicVO> itensNota = null;
		// Complement TOPs ("S") skip the item checks entirely, and itensNota stays null for them.
		if (!"S".equals(topVO.asString("COMPLEMENTO"))) {
			/* Recuperando itens da nota por completo */
			itensNota = getItensNota(dwfEntityFacade, cabVO, topVO);
			// An empty item list blocks confirmation, including the case where getItensNota
			// filtered out every row.
			if (itensNota.isEmpty()) {
				/*
				 * (TOP exige itens) && (nota não possui itens)
				 */
				throw SKError.registry(TSLevel.ERROR, "CORE_E02957", new IllegalStateException("Não é possível confirmar sem Produtos/Serviços/Mat.Prima!"));
			} else {

				Iterator<?> ite = itensNota.iterator();
				while (ite.hasNext()) {

					DynamicVO iteVO = (DynamicVO) ite.next();

					// When the kit sums component prices into itself, a zero unit price is allowed
					// for the item.
					boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(iteVO.asBigDecimal("CODPROD"));

					// The price check runs only for TIPMOV found in "D-V-P" and only when the note
					// does not accept zero unit prices. For example "V" is found at index 2 and
					// checked, while "C" returns -1 and is skipped.
					if ((!isSomaPrecoComponenteAoKit && !ComercialUtils.aceitaVlrUnitZero(cabVO)) && ("D-V-P".indexOf(cabVO.asString("TIPMOV"))) > -1 && (iteVO.asDouble("VLRUNIT") == 0D)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02958", new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", iteVO.asBigDecimal("Produto.CODPROD"), iteVO.asString("Produto.DESCRPROD"))));
					}
				}
			}
		}

		// getNullAsEmpty turns a missing AUTDIGITAL into "" so equals never meets null.
		if (StringUtils.getNullAsEmpty(topVO.getProperty("AUTDIGITAL")).equals("S")) {
			if (StringUtils.isEmpty(cabVO.getProperty("DIGITAL"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02959", new IllegalStateException("Funcionalidade de Autorização por Digital não implementada."));
			}
		}

		/**
		 * [Com. Compra] Dados da Nota - Validação da Chave NFe
		 */
		// verificar nota de terceiro com chave
		// Preenchida
		int paramValidaChaveNFe = MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros");
		// The key checks run only when CHAVENFE is non-null and non-empty; a blank key skips all
		// of them.
		if (cabVO.asString("CHAVENFE") != null && !cabVO.asString("CHAVENFE").isEmpty()) {

			// verificar Nota é de compra ou de terceiro
			boolean notaTerceiros = ("C".equals(cabVO.asString("TIPMOV"))) || NFeUtils.ehNFeDeTerceiro(cabVO);

			if (notaTerceiros) {
				// Parameter 2 always validates the key for purchase or third-party notes.
				// Parameter 1 validates it unless the session grants a release. Any other value
				// skips key validation.
				if (paramValidaChaveNFe == 2) { // Valida Via ChaveNFe . Faz a
												// validação:
					String messageError = ChaveNFe.validaChave(cabVO.asString("CHAVENFE"), cabVO);
					if (messageError != null && !messageError.isEmpty()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02961", new IllegalStateException(messageError));
					}
				} else if (paramValidaChaveNFe == 1) {

					boolean podeConfirmarNotaCompra = JapeSession.getPropertyAsBoolean("pode.confirmar.nota.compra.terceiros", false);

					// a variável de contexto necessita ter o NUNOTA depois para
					// que possamos utilizar
					boolean podeConfirmarNotaCompraEnvioWMS = JapeSession.getPropertyAsBoolean("pode.confirmar.nota.compra.terceiros" + cabVO.asBigDecimal("NUNOTA"), false);
					/*
					 * A chave só é validada quando nenhuma das liberações
					 * estiver presente na sessão.
					 */
					if (!podeConfirmarNotaCompra && !podeConfirmarNotaCompraEnvioWMS) {
						String messageError = ChaveNFe.validaChave(cabVO.asString("CHAVENFE"), cabVO);
						if (messageError != null && !messageError.isEmpty()) {
							Element eventElement = new Element("event");

							eventElement.setAttribute("messageError", messageError);
							eventElement.setAttribute("nuNotaError", cabVO.asBigDecimalOrZero("NUNOTA").toString());

							// The client event carrying the message and the note number is queued
							// before the throw, so the client receives it along with the
							// cancellation.
							ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.valida.ChaveNFeCompraTerceiros", eventElement);

							throw SKError.registry(TSLevel.ERROR, "CORE_E02960", new ServiceCanceledException(messageError));
						}
					}
				}
			}
		}

		if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && !"S".equals(topVO.asString("IGNORARAGRUPMINDEV"))) {

			JdbcWrapper jdbc = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				// This path opens the session explicitly before handing the wrapper to the
				// batch-grouping validation.
				jdbc.openSession();

				if (confirmando) {
					ComercialUtils.validarAgrupamentoMinCpaComLote(jdbc, cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODPARC"));
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}

		if (topVO.asBoolean("VALVARIACVLRUNIT") && "P-V-D-O-C-E".indexOf(topVO.asString("TIPMOV")) > -1) {
			// Items are reloaded from the ItemNota relation rather than through getItensNota, so
			// component rows are not filtered out here.
			itensNota = cabVO.asCollection("ItemNota");
			for (DynamicVO iteVO : itensNota) {
				CentralItemNota.validarVariacaoVlrUnit(dwfEntityFacade, topVO, iteVO, ctx);
			}
		}

		// For third-party NF-e under TOPs of type C, D or 1, the TOP can demand a recorded MD-e
		// confirmation before the note is confirmed.
		if (topVO.asBoolean("EXIGECONFIRMACAOMDE") && "C-D-1".indexOf(topVO.asString("TIPMOV")) > -1 && NFeUtils.ehNFeDeTerceiro(cabVO)) {
			String chaveNfe = cabVO.asString("CHAVENFE");
			if (StringUtils.getEmptyAsNull(chaveNfe) == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02962", new Exception(String.format("A chave da NFe é obrigatória para a TOP %s.", topVO.asBigDecimal("CODTIPOPER"))));
			}

			Collection<?> registrosSituacaoMDe = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ?", new Object[] { chaveNfe }));
			// No LogRegistrosMDe row for the key means no MD-e event was found at all, which fails
			// before the situation check.
			if (registrosSituacaoMDe.size() <= 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02963", new Exception(String.format("Não foi localizado registro da confirmação da operação no MD-e para esta chave da NFe.(Chave NFe: %s)", chaveNfe)));
			}

			boolean temConfirmacao = false;
			Iterator<?> ite = registrosSituacaoMDe.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity logMDeEntity = (PersistentLocalEntity) ite.next();
				DynamicVO logMDeVO = (DynamicVO) logMDeEntity.getValueObject();

				// Any one record with SITUACAOMDE "1" is enough, so the loop stops at the first
				// match.
				if ("1".equals(logMDeVO.asString("SITUACAOMDE"))) {
					temConfirmacao = true;
					break;
				}
			}

			if (!temConfirmacao) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02964", new Exception(String.format("A TOP %s exige que a seja confirmada a operação no MD-e antes da confirmação da nota.", topVO.asBigDecimal("CODTIPOPER"))));
			}
		}
		
		if(topVO.asInt("ATUALFIN") != 0) {
			// The check fails only when the value is negative. With VLRNOTA 100 and third-party
			// items worth 100 the result is 0, which passes; with items worth 120 it is -20, which
			// fails.
			if((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) < 0 )
			throw SKError.registry(TSLevel.ERROR, "CORE_E02965", new IllegalStateException("A TOP gera financeiro, portanto o valor da nota menos itens com/de terceiros não pode ser menor ou igual a zero."));
		}
		
		// Problems on communication and telecom output documents are collected into one message
		// and thrown together, rather than failing at the first one.
		if (ComercialUtils.ehModeloDocumentoFiscalComunicacaoTelecomunicacaoSaida(topVO)) {
			StringBuffer bufMsg = new StringBuffer();

			if (StringUtils.isEmpty(cabVO.asString("Empresa.CGC"))) {
				bufMsg.append("CNPJ ou CPF do parceiro não pode estar vazio.");
			}

			if (StringUtils.isEmpty(cabVO.asString("Parceiro.CGC_CPF"))) {
				bufMsg.append("CNPJ ou CPF do parceiro não pode estar vazio.");
			}

			// A zero note value is tolerated on complement TOPs.
			if ((cabVO.asDouble("VLRNOTA") <= 0D) && !ComercialUtils.ehTopComplemento(topVO)) {
				bufMsg.append(bufMsg.length() > 0 ? ", " : (bufMsg.append("")));
				bufMsg.append("Valor total da nota não pode estar igual a zero.");
			}

			if (cabVO.asTimestamp("DTNEG") == null) {
				bufMsg.append(bufMsg.length() > 0 ? " e " : (bufMsg.append("")));
				bufMsg.append("Data de Negociação não pode estar vazia.");
			}

			// This error is thrown only if at least one field problem was appended.
			if (bufMsg.length() > 0) {
				throw new IllegalStateException("Confirmação de nota de Documentos fiscais de Comunicação ou Telecomunicação. Erros encontrados nos seguintes campos: " + bufMsg.toString());
			}
		}
		
		// Validando TOP de complemento de custo
		if(topVO.asBigDecimal("TIPCOMPLCUST")!=null) {
			itensNota = cabVO.asCollection("ItemNota");
			for(DynamicVO iteVO : itensNota) {
				// compareTo ignores scale, so a QTDNEG of 1.00 passes. A null quantity reads as
				// zero and fails.
				if(iteVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ONE)!=0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E06127", new Exception("Para nota de complemento de custo a quantidade deve ser igual a 1, deve ser informada a unidade padrão do produto e o valor do ajuste deve ser informado em \"Valor total\"."));
				}
			}	
		}

	}

	/* Métodos Internos */
	/**
	 * Recuperar itens da nota
	 * 
	 * @param dwfEntityFacade
	 * @param cabVO
	 * @param topVO
	 * @return itens da nota
	 * @throws Exception
	 */
	private Collection<DynamicVO> getItensNota(EntityFacade dwfEntityFacade, DynamicVO cabVO, DynamicVO topVO) throws Exception {

		// The finder binds NUNOTA to the single placeholder, and any filter is appended after it.
		StringBuffer where = new StringBuffer("this.NUNOTA = ?");

		// With independent kits, every item row is returned, component rows included.
		if (!KitIndependenteHelper.isKitIndependente()) {

			int tipoImpressao = ComercialUtils.getTipoImpressaoItensNota(topVO.asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));

			// Print type 0, derived from the TOP's TIPOIMPKIT and the note's series, excludes kit
			// component rows (USOPROD "D"). Counting them alongside their kit would duplicate
			// items and values.
			if (tipoImpressao == 0) {// Só insere os itens que não são
										// componente de kit, senão vai duplicar
										// os itens e valores.
				where.append(" AND this.USOPROD <> 'D'");
			}
		}

		return dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", where.toString(), cabVO.asBigDecimal("NUNOTA")));

	}

}
