/*
 * Validates and fills TCIBEM records through the persistence events before insert, before update,
 * after insert and before delete. beforeInsert rejects a CODBEM already used for the same CODPROD
 * and derives the CIAP dates. It also fills defaults for CODEMP, DTINICIODEP and TEMDEPRECIACAO,
 * then runs the shared helpers in a fixed order. beforeUpdate repeats the CIAP date logic only
 * when those fields change. For JSON requests that edit recoverable tax or purchase values, it
 * asks the client to confirm before recomputing the purchase fields. afterInsert may create a
 * Local row, and beforeDelete removes the record's TaxaDepreciacao and TaxaDepreciacaoAjuste rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ImobilizadoListener extends PersistenceEventAdapter {

	/**
	 * Resource id compared against the current ServiceContext in atualizarVlrCompraAquisicao to
	 * decide whether DIGITADOCOMPRA and its audit fields are stamped.
	 */
	private String TELA_PRODUTO = "br.com.meldaria.core.cad.produtos";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		// The product's TEMCIAP flag decides below whether the CIAP start date is moved to its
		// month start.
		DynamicVO produtoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", imobilizadoVO.asBigDecimal("CODPROD"));
		
		//Valida CODBEM
		BigDecimal codigoBem = NativeSql.getBigDecimal("1", "TCIBEM", "CODBEM = ? and CODPROD = ?",
						new Object[] { imobilizadoVO.asString("CODBEM"), imobilizadoVO.asBigDecimal("CODPROD") });
		// The query selects the constant 1, so any existing row with the same CODBEM and CODPROD
		// yields ONE and aborts the insert; no match yields null.
		if (codigoBem!= null && codigoBem.compareTo(BigDecimal.ONE) == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06905", 
					new Exception("O Bem \"" + imobilizadoVO.asString("CODBEM") + "\" já se encontra cadastrado nesse produto, favor inserir com outro código."));
		}
		
		// Only products flagged "S" have the start date normalized, but the end date below is
		// derived whenever a start date and a positive month count exist.
		if ("S".equals(produtoVO.asString("TEMCIAP"))) {
			if (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {
				imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINIREFCIAP").getTime())));
			}
		}

		// With QTDMESESCIAP of zero or less, any DTFIMREFCIAP already in the VO is kept on insert,
		// unlike beforeUpdate, which clears it.
		if (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null && imobilizadoVO.asInt("QTDMESESCIAP") > 0) {
			imobilizadoVO.setProperty("DTFIMREFCIAP", calcularDataFinalCiap(imobilizadoVO.asTimestamp("DTINIREFCIAP"), imobilizadoVO.asInt("QTDMESESCIAP")));
		}

		if (imobilizadoVO.asInt("VLRDEP") > imobilizadoVO.asInt("VLRAQUISICAO")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04385", 
					new Exception("Valor Atual não pode ser maior que o Valor da Aquisição."));
		}

		if (imobilizadoVO.asInt("CODEMP") == 0) {
			imobilizadoVO.setProperty("CODEMP", BigDecimal.ONE);
		}

		// Filled so the record always carries a start date; atualizaDataDepreciacao may then move
		// it to its month start.
		if (imobilizadoVO.asTimestamp("DTINICIODEP") == null) {
			imobilizadoVO.setProperty("DTINICIODEP", new Timestamp(TimeUtils.getZeroDate()));
		}

		if (StringUtils.getEmptyAsNull(imobilizadoVO.asString("TEMDEPRECIACAO")) == null) {
			imobilizadoVO.setProperty("TEMDEPRECIACAO", "S");
		}

		// Order matters: links are cleared first, the depreciation date is normalized before the
		// present value uses it, and present value gets null because an insert has no change set.
		limparVinculoNovoBem(imobilizadoVO);
		atualizaDataDepreciacao(imobilizadoVO);
		calculaValorPresenteImobilizado(imobilizadoVO, null);
		atualizarVlrCompraAquisicao(imobilizadoVO, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		DynamicVO produtoVO = imobilizadoVO.asDymamicVO("Produto");
		ModifingFields modifingFields = event.getModifingFields();
				
		// Either field changing triggers this, and the change set is flagged for reevaluation even
		// when the product lacks TEMCIAP.
		if (modifingFields.isModifingAny("DTINIREFCIAP,QTDMESESCIAP")) {
			if ("S".equals(produtoVO.asString("TEMCIAP"))) {
				if (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {
					imobilizadoVO.setProperty("DTINIREFCIAP", new Timestamp(TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINIREFCIAP").getTime())));
				} 
				
				if (imobilizadoVO.asTimestamp("DTINIREFCIAP") != null) {
					if (imobilizadoVO.asInt("QTDMESESCIAP") > 0) {
						imobilizadoVO.setProperty("DTFIMREFCIAP", calcularDataFinalCiap(imobilizadoVO.asTimestamp("DTINIREFCIAP"), imobilizadoVO.asInt("QTDMESESCIAP")));
					} else {
						// On update, a month count of zero or less clears the end date instead of
						// keeping a stale one.
						imobilizadoVO.setProperty("DTFIMREFCIAP", null);
					}
				}
			}
			
			modifingFields.setReavaliate(true);
		}
		
		// The confirmation gate applies only to JSON requests that change one of the five value
		// fields, and only while the session property is true, which is its default.
		if (ServiceContext.getCurrent().isJsonRequest() && modifingFields.isModifingAny("VLRICMSCIAP,VLRICMSSTCIAP,VLRCOMPRAAQUISICAO,VLRPISCOMPRA,VLRCOFINSCOMPRA")
				&& JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeimob.alterar.impostos.recuperaveis.event.property", true)) {
			
			JsonObject paramsClientEvent = ServiceContext.getCurrent().getJsonRequestBody() != null ?
					ServiceContext.getCurrent().getJsonRequestBody().getAsJsonObject("params") : null;
			
			// A request whose params lack ALTERAR=true gets a client event with the message and is
			// cancelled. A resent request carrying ALTERAR=true gets past this check and updates
			// the purchase values.
			if (paramsClientEvent == null || !JsonUtils.getBoolean(paramsClientEvent, "ALTERAR")) {
				Element message = new Element("message");
				message.addContent("A informação que está sendo alterada tem como origem uma nota fiscal. Deseja realmente realizar alteração?");
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeimob.alterar.impostos.recuperaveis.event", message);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06201", 
						new ServiceCanceledException());
			}
			
			// Passing false means an update coming from the product screen always stamps
			// DIGITADOCOMPRA, even when every value is zero.
			atualizarVlrCompraAquisicao(imobilizadoVO, false);
		}
		
		atualizaDataDepreciacao(imobilizadoVO);
		
		calculaValorPresenteImobilizado(imobilizadoVO, modifingFields);
	}

	private void limparVinculoNovoBem(DynamicVO imobilizadoVO) throws Exception {
		// When the parameter is on, the new record starts without note or contract links copied
		// from elsewhere.
		if (MGECoreParameter.getParameterAsBoolean("mge.imobilizado.limpa.vinculo.novo.bem")) {
			imobilizadoVO.setProperty("NUNOTA", null);
			imobilizadoVO.setProperty("NUNOTABAIXA", null);
			imobilizadoVO.setProperty("NUNOTADEV", null);
			imobilizadoVO.setProperty("NUNOTASAIDA", null);
			imobilizadoVO.setProperty("NUNOTADEVVENDA", null);
			imobilizadoVO.setProperty("NUMCONTRATO", null);
		}
	}
	
	private void atualizaDataDepreciacao(DynamicVO imobilizadoVO) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mge.imobilizado.desconsidera.data.inicial.depreciacao.digitada") && 
				imobilizadoVO.asTimestamp("DTINICIODEP") != null) {
			// Applies only when the parameter is on; a typed start date is replaced by the start
			// of its month.
			imobilizadoVO.setProperty("DTINICIODEP", TimeUtils.getMonthStart(imobilizadoVO.asTimestamp("DTINICIODEP")));
		}
	}
	
	/**
	 * Marks the purchase values as typed by hand and records the current user and time.
	 */
	private void atualizarCampoDigitadoCompra(DynamicVO imobilizadoVO) {
		imobilizadoVO.setProperty("DIGITADOCOMPRA", "S");
		imobilizadoVO.setProperty("CODUSUCOMPRA", AuthenticationInfo.getCurrent().getUserID());
		imobilizadoVO.setProperty("DHALTERCOMPRA", new Timestamp(new Date().getTime()));
	}
	
	private void atualizarVlrCompraAquisicao(DynamicVO imobilizadoVO, boolean isInsert) throws Exception {
		// Null fields count as zero. The deduction is the sum of the ICMS, ICMS ST, PIS and COFINS
		// fields.
		BigDecimal vlrCompraAquisicao = BigDecimalUtil.getValueOrZero(imobilizadoVO.asBigDecimal("VLRCOMPRAAQUISICAO"));
		BigDecimal vlrDeducao = BigDecimalUtil.getValueOrZero(imobilizadoVO.asBigDecimal("VLRICMSCIAP"));
		vlrDeducao = vlrDeducao.add(BigDecimalUtil.getValueOrZero(imobilizadoVO.asBigDecimal("VLRICMSSTCIAP")))
				.add(BigDecimalUtil.getValueOrZero(imobilizadoVO.asBigDecimal("VLRPISCOMPRA")))
				.add(BigDecimalUtil.getValueOrZero(imobilizadoVO.asBigDecimal("VLRCOFINSCOMPRA")));
		
		validarCompraAquisicao(imobilizadoVO, vlrDeducao, vlrCompraAquisicao);
		
		// Stamping happens only when the event comes from the product screen resource. On insert
		// it needs a positive purchase or deduction value; on update it always happens.
		if (ServiceContext.getCurrent().getResourceId() != null && TELA_PRODUTO.compareTo(ServiceContext.getCurrent().getResourceId()) == 0) { // Tela Produto origem do evento
			if (isInsert) {
				if (vlrCompraAquisicao.doubleValue() > 0 || vlrDeducao.doubleValue() > 0) {
					atualizarCampoDigitadoCompra(imobilizadoVO);
				}
			} else {
				atualizarCampoDigitadoCompra(imobilizadoVO);
			}
		}
	}
	
	private void validarCompraAquisicao(DynamicVO imobilizadoVO, BigDecimal vlrDeducao, BigDecimal vlrCompraAquisicao) throws Exception {
		// The check runs when either value is positive. With purchase 1000 and taxes 1000, the
		// remainder is 0 and the save fails. With purchase 0 and taxes 50, it is -50 and also
		// fails. With both zero it is skipped.
		if (vlrCompraAquisicao.doubleValue() > 0 || vlrDeducao.doubleValue() > 0) {
			vlrCompraAquisicao = vlrCompraAquisicao.subtract(vlrDeducao);
			if (vlrCompraAquisicao.doubleValue() <= 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06906", 
						new Exception("A soma dos impostos recuperáveis, não deve ser maior ou igual ao 'Valor total dos bens'."));
			}
		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		/*
		 * Somente inserir local quando vir da tela cadastro de produto.
		 */
		if (JapeSession.getProperty("br.com.meldaria.mgecore.produtos.AbaBens") != null) {
			if (imobilizadoVO.asTimestamp("DTCOMPRA") != null) {
				try {
					// With a purchase date, Local is looked up by product, asset code and date,
					// and a FinderException means it is absent, so one is created. Without a date
					// it is always created.
					entityFacade.findEntityByPrimaryKey("Local",
							new Object[] { imobilizadoVO.asBigDecimal("CODPROD"), imobilizadoVO.asString("CODBEM"),
									imobilizadoVO.asTimestamp("DTCOMPRA") });
				} catch (FinderException exception) {
					entityFacade.createEntity("Local", (EntityVO) criarLocal(entityFacade, imobilizadoVO, codUsuLogado));
				}
			} else {

				entityFacade.createEntity("Local", (EntityVO) criarLocal(entityFacade, imobilizadoVO, codUsuLogado));
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFace = EntityFacadeFactory.getDWFFacade();
		DynamicVO imobilizadoVO = (DynamicVO) event.getVo();
		Collection<DynamicVO> taxasDepreciacaoVO = imobilizadoVO.asCollection("TaxaDepreciacao");
		Collection<DynamicVO> taxasDepreciacaoAjusteVO = imobilizadoVO.asCollection("TaxaDepreciacaoAjuste");

		// Each criteria delete by CODPROD and CODBEM runs only when the record's related
		// collection is non-empty.
		if (!taxasDepreciacaoVO.isEmpty()) {
			entityFace.removeByCriteria(new FinderWrapper("TaxaDepreciacao", "this.CODPROD = ? AND this.CODBEM = ?",
					new Object[] { imobilizadoVO.asBigDecimal("CODPROD"), imobilizadoVO.asString("CODBEM") }));
		}
		if (!taxasDepreciacaoAjusteVO.isEmpty()) {
			entityFace.removeByCriteria(
					new FinderWrapper("TaxaDepreciacaoAjuste", "this.CODPROD = ? AND this.CODBEM = ?",
							new Object[] { imobilizadoVO.asBigDecimal("CODPROD"), imobilizadoVO.asString("CODBEM") }));
		}
	}

	/**
	 * Método que calcula a data final do ciap, conforme a regra.
	 * 
	 * @param dtInicialCiap A data inicial do CIAP.
	 * @param qtdMeses      A quantidade de meses para retornar a data.
	 * @return A data final do ciap.
	 */
	private Timestamp calcularDataFinalCiap(Timestamp dtInicialCiap, int qtdMeses) {
		// The count is decremented so the start period counts as the first: 12 adds 11 to the
		// month start of the initial date, and 1 adds 0.
		if (qtdMeses > 0) {
			qtdMeses--;
		}

		Timestamp dtFimCiap = new Timestamp(TimeUtils.getMonthStart(dtInicialCiap.getTime()));
		dtFimCiap = new Timestamp(TimeUtils.add(dtFimCiap.getTime(), qtdMeses, 2));

		return dtFimCiap;
	}

	private DynamicVO criarLocal(EntityFacade entityFacade, DynamicVO imobilizadoVO, BigDecimal codUsuLogado)
			throws Exception {
		// Starts from the entity's default values. A null DTCOMPRA becomes the zero time through
		// getTimeOrZero, and a null CODDEP becomes zero.
		DynamicVO localVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Local");

		localVO.setProperty("CODPROD", imobilizadoVO.asBigDecimal("CODPROD"));
		localVO.setProperty("DTENTRADA", TimeUtils.getTimeOrZero(imobilizadoVO.asTimestamp("DTCOMPRA")));
		localVO.setProperty("CODUSU", codUsuLogado);
		localVO.setProperty("CODEMP", imobilizadoVO.asBigDecimal("CODEMP"));
		localVO.setProperty("CODBEM", imobilizadoVO.asString("CODBEM"));
		localVO.setProperty("CODDEPTO", imobilizadoVO.asBigDecimalOrZero("CODDEP"));

		return localVO;
	}

	private void calculaValorPresenteImobilizado(DynamicVO imobilizadoVO, ModifingFields modifingFields)
			throws Exception {
		// The property defaults to false, so the present value calculation runs unless the session
		// explicitly sets it to true.
		boolean calculaVpImob = (Boolean) JapeSession.getProperty("br.com.meldaria.mge.calcula.valor.presente.imobilizado",
				false);

		
		if (!calculaVpImob) {
			CalculoValorPresente.calculaVPImobilizadoListener(imobilizadoVO, modifingFields);
		}
	}
}
