/*
 * Reacts to persistence events on classification report records. On insert it creates the report's
 * analysable items from a classification standard, applies weighing through ArmazensGeraisHelper,
 * fills in a standard when none is set, and updates the gate control. On update it validates
 * status and field changes, and handles links to notes, weighings and contracts; when the weighing
 * link changes it recomputes that weighing's net, discount, corrected weight and retentions. On
 * delete it clears the weighing link and the gate control. gravarPadraoDeClassificacao and
 * insereItensAnalisaveis both find the standard by product or by product group, as the same core
 * parameter selects.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class LaudoClassificacaoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;
	/**
	 * Error text raised by afterInsert when the record's NUNOTA is negative.
	 */
	private static final String JA_EXISTE_UM_LAUDO_CADASTRADO = "Já existe um laudo cadastrado para está Nota.";
	/**
	 * Client event key used both when a standard is written by gravarPadraoDeClassificacao and
	 * when beforeUpdate handles a NUMPESAGEM change.
	 */
	public static final String ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA = "br.com.meldaria.comercial.atualizar.valores.classificacao.automatica";
	/**
	 * REGLAUDSAIDA value that, on a type "3" weighing, makes contratoNaoDesconta return true so no
	 * discount is applied.
	 */
	private static final String VINCULA_E_NAO_DESCONTA = "V";
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// True matches classification standards by product; false matches them by the product's
		// group.
		boolean usaProdPadClass = (boolean) MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao");
		DynamicVO laudoVO = (DynamicVO) event.getVo();

		// Only a negative NUNOTA is rejected; a null or zero note passes, because
		// asBigDecimalOrZero turns null into zero.
		if (BigDecimalUtil.ZERO_VALUE.compareTo(laudoVO.asBigDecimalOrZero("NUNOTA")) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR ,"CORE_E05796", new Exception(JA_EXISTE_UM_LAUDO_CADASTRADO));
		}

		// Items are inserted before any standard is written, so when CODCLT is empty the item
		// query chooses the standard itself through its MAX(CODCLT) subquery.
		insereItensAnalisaveis(laudoVO, event, usaProdPadClass);

		ArmazensGeraisHelper.aplicarPesagem(laudoVO.asBigDecimal("NUNOTA"));

		// A default standard is looked up only when the report has no positive CODCLT.
		if (laudoVO.asBigDecimalOrZero("CODCLT").compareTo(BigDecimal.ZERO) <= 0) {
			gravarPadraoDeClassificacao(laudoVO, usaProdPadClass);
		}
		// Gate control is touched only for a positive CODPORT, marked "L" and tied to this
		// report's NUCLL.
		if (BigDecimalUtil.ZERO_VALUE.compareTo(laudoVO.asBigDecimalOrZero("CODPORT")) < 0) {
			ArmazensGeraisHelper.atualizarControlePortaria(laudoVO.asBigDecimalOrZero("CODPORT"), "L", laudoVO.asBigDecimalOrZero("NUCLL"));
		}
	}

	/**
	 * Does nothing when CODPROD is null, or when no positive standard is found for it; otherwise
	 * it reloads the report by NUCLL, writes CODCLT through the persistent entity and raises a
	 * client event.
	 */
	public void gravarPadraoDeClassificacao(DynamicVO laudoVO, boolean usaProdPadClass) throws Exception, PersistenceException {
		if(laudoVO.asBigDecimal("CODPROD") != null) {
			BigDecimal maxCodClass = BigDecimalUtil.ZERO_VALUE;
			if(usaProdPadClass) {
				maxCodClass = NativeSql.getBigDecimal("CODCLT", "TGACLT", "CODPROD = ?", new Object[] { laudoVO.asBigDecimal("CODPROD") });
			} else {
				// Two-step lookup: first the product's CODGRUPOPROD from TGFPRO, then a TGACLT
				// standard for that group.
				maxCodClass = NativeSql.getBigDecimal("CODCLT", "TGACLT", "CODGRUPOPROD = ?", 
						new Object[] { NativeSql.getBigDecimal("CODGRUPOPROD", "TGFPRO", "CODPROD = ?", 
								new Object[] { laudoVO.asBigDecimal("CODPROD") }) });
			}
			
			// A null or zero result means no standard applies, and the record is left unchanged.
			if(maxCodClass != null && BigDecimalUtil.ZERO_VALUE.compareTo(maxCodClass) < 0) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				PersistentLocalEntity persistentLocalEntity = null;
				// The entity is reloaded by primary key, so the write goes through the persisted
				// record rather than the event's value object.
				persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("LaudoClassificacao", new Object[] { laudoVO.asBigDecimal("NUCLL") });
				DynamicVO laudo = (DynamicVO) persistentLocalEntity.getValueObject();

				laudo.setProperty("CODCLT", maxCodClass);
				persistentLocalEntity.setValueObject((EntityVO) laudo);

				Element mensagem = new Element("mensagem");
				mensagem.addContent("Valor não encontrado. Utilize um valor cadastrado na cotação de moeda.");
				ServiceContext.getCurrent().addClientEvent(ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA, mensagem);
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO laudoVO = (DynamicVO) event.getVo();
		ModifingFields mod = event.getModifingFields();
		// valorVinculado is the discount from linking, numPesagem is the weighing to recompute,
		// and isVincula tells linking apart from unlinking.
		BigDecimal valorVinculado = BigDecimalUtil.ZERO_VALUE;
		BigDecimal numPesagem = BigDecimalUtil.ZERO_VALUE;
		Boolean isVincula = true;
		DynamicVO contratoVO = null;
		boolean isAlterPeso = false;	

		// Moving the status to R or C on a report tied to a weighing is allowed only while that
		// weighing's STATUS is "A".
		if (mod.isModifing("STATUS") && "R-C".indexOf(laudoVO.asString("STATUS")) != -1 
				&& BigDecimal.ZERO.compareTo(laudoVO.asBigDecimalOrZero("NUMPESAGEM")) != 0) {
			String statusPesagem = NativeSql.getString("STATUS", "TGAPES", "NUMPESAGEM = ?", laudoVO.asBigDecimalOrZero("NUMPESAGEM"));
			if (!"A".equals(statusPesagem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR ,"CORE_E07474", new Exception("Este laudo está vinculado ao Ticket de Pesagem nº "+laudoVO.asBigDecimalOrZero("NUMPESAGEM")+", que já tem documentos gerados. Portanto, esta ação não é permitida!"));
			}
		}		

		// A positive new NUNOTA takes precedence: in the same update, a NUMPESAGEM or NUMCONTRATO
		// change then skips its own branch.
		if (mod.isModifing("NUNOTA") && laudoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			ArmazensGeraisHelper.vincularLaudo(laudoVO.asBigDecimalOrZero("NUNOTA"), laudoVO, event, true);			
			ArmazensGeraisHelper.aplicarPesagem(laudoVO.asBigDecimal("NUNOTA"));
			// numPesagem is set here, but isAlterPeso stays false, so the weighing is not
			// recomputed on this path.
			numPesagem = laudoVO.asBigDecimalOrZero("NUMPESAGEM");			
		} else if (mod.isModifing("NUMPESAGEM")) {
			// A positive new weighing number means linking; zero or null means unlinking.
			if(laudoVO.asBigDecimalOrZero("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
				contratoVO = (DynamicVO) laudoVO.asDymamicVO("ContratoArmazenagemGeral");
				// The referenced contract's PADCLASS must equal the report's CODCLT. For example,
				// PADCLASS 5 against CODCLT 7 is rejected.
				if(contratoVO != null && contratoVO.asBigDecimalOrZero("PADCLASS").compareTo(laudoVO.asBigDecimalOrZero("CODCLT")) != 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR ,"CORE_E06726", new Exception("Proibido vincular laudo com padrão de classificação diferente do contrato."));
				}
				// A contract number left in the session under this property is checked against the
				// same rule.
				BigDecimal numContratoPesagem = BigDecimalUtil.getValueOrZero((BigDecimal) JapeSession.getPropertyAsBigDecimal("br.com.meldaria.pesagem.num.contrato.adicionado"));
				if(numContratoPesagem.compareTo(BigDecimal.ZERO) > 0) {
					EntityFacade entity = EntityFacadeFactory.getDWFFacade();
					contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", numContratoPesagem);  
					if(contratoVO != null && contratoVO.asBigDecimalOrZero("PADCLASS").compareTo(laudoVO.asBigDecimalOrZero("CODCLT")) != 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR ,"CORE_E06726", new Exception("Proibido vincular laudo com padrão de classificação diferente do contrato."));
					}
				}
				numPesagem = laudoVO.asBigDecimalOrZero("NUMPESAGEM");
				// The value returned by vincularLaudo, reduced to zero decimals, becomes the
				// discount written to the weighing below.
				valorVinculado = ArmazensGeraisHelper.getTruncarValores(ArmazensGeraisHelper.vincularLaudo(BigDecimalUtil.ZERO_VALUE, laudoVO, event, true), 0);
				isVincula = true;
			} else {
				// On unlinking, the old weighing number is used so that the weighing just detached
				// is recomputed, and valorVinculado stays zero.
				isVincula = false;
				DynamicVO laudoOldVO = (DynamicVO) event.getOldVO();
				numPesagem = laudoOldVO.asBigDecimalOrZero("NUMPESAGEM");
			}
			isAlterPeso = true;

			Element mensagem = new Element("mensagem");
			// Message text is "Atualizado", the new weighing number, and whether that number is
			// zero.
			mensagem.addContent("Atualizado " + laudoVO.asBigDecimalOrZero("NUMPESAGEM") + " " + (laudoVO.asBigDecimalOrZero("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) == 0));
			ServiceContext.getCurrent().addClientEvent(ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA, mensagem);
		} else if (mod.isModifing("NUMCONTRATO")) {
			// A contract change re-runs the default standard lookup.
			gravarPadraoDeClassificacao(laudoVO, (boolean) MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao"));
		}

		if (isAlterPeso) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentLocalEntity = null;
			persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("PesagemMultipla", new Object[] { numPesagem });
			DynamicVO pesagem = (DynamicVO) persistentLocalEntity.getValueObject();

			// Net weight is gross minus tare, each first passed through getTruncarValores with
			// zero decimals.
			BigDecimal pesLiq = ArmazensGeraisHelper.getTruncarValores(pesagem.asBigDecimalOrZero("PESOBRUTO"), 0).subtract(ArmazensGeraisHelper.getTruncarValores(pesagem.asBigDecimalOrZero("TARA"), 0));
			BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
			// Retention is computed only when linking, and only for weighings whose TIPO is "N".
			if (isVincula && "N".equalsIgnoreCase(pesagem.asString("TIPO"))) {
				vlrRetencao = ArmazensGeraisHelper.atualizarRetencao(event.getJdbcWrapper(), EntityFacadeFactory.getDWFFacade(), laudoVO.asBigDecimal("NUCLL"), numPesagem, pesLiq, valorVinculado);
			}

		// Discount is zeroed when a contract of the weighing's items links without discounting.
		if (contratoNaoDesconta(pesagem))
			valorVinculado = BigDecimal.ZERO;
		
			pesagem.setProperty("PESOLIQ", ArmazensGeraisHelper.getTruncarValores(pesLiq, 0));
			pesagem.setProperty("PESODESCONTO", valorVinculado);
			// Corrected weight is net minus discount minus retention. For example, 800 − 30 − 10 =
			// 760.
			pesagem.setProperty("PESOCORRIGIDO", ArmazensGeraisHelper.getTruncarValores(pesLiq.subtract(valorVinculado).subtract(vlrRetencao), 0));
			pesagem.setProperty("RETENCOES", vlrRetencao);
			persistentLocalEntity.setValueObject((EntityVO) pesagem);
		}

		// Gate control is re-tied to this report whenever CODPORT changes.
		if (mod.isModifing("CODPORT")) {
				ArmazensGeraisHelper.atualizarControlePortaria(laudoVO.asBigDecimalOrZero("CODPORT"), "L", laudoVO.asBigDecimalOrZero("NUCLL"));
			}
		// These fields are locked once the old record has status C, E or L and a positive NUNOTA.
		if (mod.isModifing("CODPORT") || mod.isModifing("CODPROD") || mod.isModifing("CODUSU") || mod.isModifing("CODPARC") || mod.isModifing("NUMCONTRATO")) {
			DynamicVO laudoOldVO = (DynamicVO) event.getOldVO();
			
			if ("C-E-L".indexOf(laudoOldVO.asString("STATUS")) > -1 && laudoOldVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR ,"CORE_E06727", new Exception("O laudo não pode ser alterada pois já foi aprovado."));
			}			
		}
		// A product change refreshes the standard, but only writes one when a positive standard is
		// found.
		if (mod.isModifing("CODPROD")) {
			gravarPadraoDeClassificacao(laudoVO, (boolean) MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao"));
		}
	}

	/**
	 * Loads every item of the weighing and checks each item's contract. With no items it returns
	 * false.
	 */
	private boolean contratoNaoDesconta(DynamicVO pesagem) throws Exception {
		Collection<DynamicVO> itensPesagem = EntityFacadeFactory.getDWFFacade()
			.findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ?", new Object[] { pesagem.asBigDecimal("NUMPESAGEM") }));
		for(DynamicVO itemPesagem : itensPesagem) {
			DynamicVO contrato = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { itemPesagem.asBigDecimal("NUMCONTRATO") });
			// The TIPO test is on the weighing, so it is the same for every item; only
			// REGLAUDSAIDA varies per contract.
			if(VINCULA_E_NAO_DESCONTA.equals(contrato.asString("REGLAUDSAIDA")) && "3".equals(pesagem.asString("TIPO")))
				return true;
		}
		return false;
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO laudoVO = (DynamicVO) event.getVo();

		// The weighing is fetched only when a positive NUMPESAGEM is set; its NUMPESAGEM is then
		// cleared on the loaded value object.
		if (laudoVO != null && laudoVO.asBigDecimalOrZero("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			DynamicVO pesagemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[] { laudoVO.asBigDecimal("NUMPESAGEM") });

			pesagemVO.setProperty("NUMPESAGEM", null);
		}
		// A null report key is passed to release the gate control entry.
		ArmazensGeraisHelper.atualizarControlePortaria(laudoVO.asBigDecimalOrZero("CODPORT"), "L", null);
	}
	
	
	/**
	 * With validaItensAnalisaveis false, it asks the client to confirm a standard change when
	 * items exist. With it true, it replaces the existing items with those of the current
	 * standard.
	 */
	private void validaAlteracaoPadraoClassificacao(PersistenceEvent event, boolean validaItensAnalisaveis) throws Exception {
		DynamicVO laudoVO = (DynamicVO) event.getVo();
		DynamicVO laudoAntigoVO = (DynamicVO) event.getOldVO();
		EntityFacade dwfFacede = EntityFacadeFactory.getDWFFacade();
		// Items are selected by the old CODCLT, or by the new one when the old is null, together
		// with the old NUCLL.
		Collection<PersistentLocalEntity> itensAnalisadosLaudoEntity = dwfFacede
				.findByDynamicFinder(new FinderWrapper("ItemLaudo", "this.CODCLT = ? AND this.NUCLL = ? ",
						new Object[] { laudoAntigoVO.asBigDecimal("CODCLT") != null ? laudoAntigoVO.asBigDecimal("CODCLT") : laudoVO.asBigDecimal("CODCLT"),
								laudoAntigoVO.asBigDecimal("NUCLL") }));

		if (!validaItensAnalisaveis) {
			// A standard change with existing items sends a confirmation event carrying the flag,
			// then cancels the service with ServiceCanceledException.
			if (laudoVO.asBigDecimal("CODCLT").intValue() != laudoAntigoVO.asBigDecimal("CODCLT").intValue() && itensAnalisadosLaudoEntity.size() != 0) {
				
				String msg = "Todos os itens de laudo seram exclu?dos, deseja continuar?";
				Element response = new Element("response");
				
				XMLUtils.setAttibuteValue(response, "mensagem", msg);
				response.setAttribute("br.com.meldaria.padrao.classificacao", validaItensAnalisaveis);
				
				ServiceContext.getCurrent().addClientEvent("br.com.prod.valida.itens.analisaveis", response);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR ,"CORE_E00351", new ServiceCanceledException());

			}
		} else {

			// Old items are removed first, then recreated from the report's current standard.
			for (PersistentLocalEntity itensAnalisaveisEntity : itensAnalisadosLaudoEntity) {
				itensAnalisaveisEntity.remove();
			}

			insereItensAnalisaveis(laudoVO, event, (boolean) MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao"));

		}

	}

	/**
	 * Joins criteria (TGACLC), standard items (TGACLI) and standards (TGACLT), then creates one
	 * ItemLaudo per row in CODCLC order, each tied to the report's NUCLL.
	 */
	private void insereItensAnalisaveis(DynamicVO laudoVO, PersistenceEvent event, boolean usaProdPadClass) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		NativeSql sql = new NativeSql(event.getJdbcWrapper());

		sql.appendSql(" SELECT ");
		sql.appendSql(" 	A.CODCLT, ");
		sql.appendSql(" 	C.CODCLC, ");
		sql.appendSql(" 	C.OBSERVACAO ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGACLC C, ");
		sql.appendSql(" 	TGACLI A, ");
		sql.appendSql(" 	TGACLT P ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	C.CODCLC = A.CODCLC ");
		sql.appendSql(" 	AND P.CODCLT = A.CODCLT ");

		// A positive CODCLT is used directly. Otherwise the highest CODCLT is taken for the
		// product or for its group, as usaProdPadClass selects.
		if (laudoVO != null && laudoVO.asBigDecimalOrZero("CODCLT").compareTo(BigDecimal.ZERO) > 0) {
			sql.appendSql(" 	AND P.CODCLT = :CODCLT ");
			sql.setNamedParameter("CODCLT", laudoVO.asBigDecimal("CODCLT"));
		} else {
			sql.appendSql(" 	AND P.CODCLT = ( ");
			if(usaProdPadClass) {
				sql.appendSql(" 	SELECT MAX(CODCLT) FROM TGACLT WHERE CODPROD = :CODPROD  ");
			} else {
				sql.appendSql(" 	SELECT MAX(CODCLT) FROM TGACLT WHERE CODGRUPOPROD = (SELECT CODGRUPOPROD FROM TGFPRO WHERE CODPROD = :CODPROD)");
			}
			sql.appendSql(" ) ");
			// With a null CODPROD the subquery equality matches no rows, so no items are created.
			sql.setNamedParameter("CODPROD", laudoVO.asBigDecimal("CODPROD"));
		}

		sql.appendSql(" ORDER BY C.CODCLC ");
		ResultSet resultSet = sql.executeQuery();

		while (resultSet.next()) {
			// Each item starts from the entity's default value object before the row's fields are
			// copied in.
			DynamicVO itemLaudoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemLaudo");
			itemLaudoVO.setProperty("NUCLL", laudoVO.asBigDecimal("NUCLL"));
			itemLaudoVO.setProperty("CODCLC", resultSet.getBigDecimal("CODCLC"));
			itemLaudoVO.setProperty("CODCLT", resultSet.getBigDecimal("CODCLT"));
			itemLaudoVO.setProperty("OBSERVACAO", resultSet.getString("OBSERVACAO"));

			dwfFacade.createEntity("ItemLaudo", (EntityVO) itemLaudoVO);
		}
	}

	/**
	 * Resolves the product from the report, or from the sample NURAM when CODPROD is null. It
	 * returns without checking when both are absent.
	 */
	private void validaPadraoClassificacaoProduto(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO laudoVO = (DynamicVO) event.getVo();

		BigDecimal codProd = laudoVO.asBigDecimal("CODPROD");

		if (codProd == null) {
			if (laudoVO.asBigDecimal("NURAM") == null) {
				return;
			}

			DynamicVO amostraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RegistroAmostras", laudoVO.asBigDecimal("NURAM"));

			codProd = amostraVO.asBigDecimal("CODPROD");
		}

		// Standard is loaded by the report's CODCLT, then checked against the product or its
		// group.
		DynamicVO padraoClassProdVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PadraoClassificacao", laudoVO.asBigDecimal("CODCLT"));
		
		boolean usaProdPadClass = (boolean) MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao");
		if (usaProdPadClass) {
			// Values are compared as longs: the standard's CODPROD against the product code.
			if (padraoClassProdVO.asLong("CODPROD") != codProd.longValue()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR ,"CORE_E00353", new IllegalArgumentException("Padr?o de classifica??o " + padraoClassProdVO.asBigDecimal("CODCLT") + " n?o ? compat?vel com o produto " + padraoClassProdVO.asLong("CODPROD") + "."));
			}
		} else if(!usaProdPadClass){
			DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			if (padraoClassProdVO.asLong("CODGRUPOPROD") != prodVO.asLong("CODGRUPOPROD")) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR ,"CORE_E00352", new IllegalArgumentException("Padr?o de classifica??o " + padraoClassProdVO.asBigDecimal("CODCLT") + " n?o ? compat?vel com o grupo de produto " + padraoClassProdVO.asLong("CODGRUPOPROD") + "."));
			}
		}
		
	}

	/**
	 * Creates one LaudoCicloControleQualidade row linking report nucll to idIccq and idEfx.
	 */
	private void vinculaLaudoCicloControleQualidade(BigDecimal idEfx, BigDecimal idIccq, BigDecimal nucll) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO laudoCicloControleQualidadeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LaudoCicloControleQualidade");

		laudoCicloControleQualidadeVO.setProperty("NUCLL", nucll);
		laudoCicloControleQualidadeVO.setProperty("IDICCQ", idIccq);
		laudoCicloControleQualidadeVO.setProperty("IDEFX", idEfx);

		dwfFacade.createEntity("LaudoCicloControleQualidade", (EntityVO) laudoCicloControleQualidadeVO);

	}
}
