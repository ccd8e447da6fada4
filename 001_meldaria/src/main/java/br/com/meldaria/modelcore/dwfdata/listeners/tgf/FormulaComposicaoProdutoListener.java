/*
 * Copies an existing formula's structures onto a newly inserted composition formula, and checks
 * the formula's rules on insert, update and delete. afterInsert runs two separate copies, each
 * switched on by JapeSession properties that name the source product and variation. The first
 * copies ItemComposicaoProduto rows together with their ExecutantePorFluxoProcesso and
 * TransicaoPorFluxoProcesso rows. The second copies EtapaProduto rows together with their items.
 * beforeInsert normalizes CODLOCAL and CONTROLE before validating, and beforeUpdate repeats only
 * some of these checks.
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
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FluxoOSHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PlanejamentoProducaoComprasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class FormulaComposicaoProdutoListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		// Duplicar processo de servico
		BigDecimal variacao = BigDecimalUtil
				.valueOf((String) JapeSession.getProperty("duplicar.processo.servico.variacao", "-1"));
		// Both properties default to "-1", which means no copy was requested, so the process copy
		// runs only when the session supplies both the source product and the source variation.
		BigDecimal codProd = BigDecimalUtil
				.valueOf((String) JapeSession.getProperty("duplicar.processo.servico.codprod", "-1"));

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO fCompProdutoVO = (DynamicVO) event.getVo();

		if (variacao.intValue() != -1 && codProd.longValue() != -1) {
			Collection atividades = null;

			Collection processos = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO = ?", new Object[] { codProd, variacao }));
			
			// The first formula of the source product and variation supplies CODLOCAL and CONTROLE
			// for the item search; if the query finds nothing, next() throws
			// NoSuchElementException.
			DynamicVO oldVo = (DynamicVO) processos.iterator().next();

			String where = "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODLOCAL = ? AND  this.CONTROLE = ?";
			
			atividades = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ItemComposicaoProduto", where,
							new Object[] { codProd, variacao, oldVo.asBigDecimal("CODLOCAL"), oldVo.asString("CONTROLE") }));

			// CODPROD e VARIACAO do novo registro
			BigDecimal newCodProd = fCompProdutoVO.asBigDecimal("CODPROD");
			BigDecimal newVariacao = fCompProdutoVO.asBigDecimal("VARIACAO");
			
			// Each source item gets the new product and variation and is created again. Its
			// CODMATPRIMA and SEQUENCIA are not changed by this, so they still select the
			// executors and transitions that belong to it.
			for (Iterator iterator = atividades.iterator(); iterator.hasNext();) {
				DynamicVO itemAtividade = (DynamicVO) iterator.next();
				itemAtividade.setProperty("CODPROD", newCodProd);
				itemAtividade.setProperty("VARIACAO", newVariacao);
				dwfEntityFacade.createEntity("ItemComposicaoProduto", (EntityVO) itemAtividade);
				
				BigDecimal matPrima = itemAtividade.asBigDecimal("CODMATPRIMA");
				BigDecimal sequencia = itemAtividade.asBigDecimal("SEQUENCIA");
				
				// Executors and transitions are still searched with the source codProd and
				// variacao, because only the loaded VOs received the new keys.
				Collection executantesVOs = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("ExecutantePorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?",
								new Object[] { codProd, variacao, matPrima, sequencia }));
				
				DynamicVO itemExec;						
				// createEntity sits in the loop's update clause, so it runs after the body has set
				// the new keys on each row.
				for(Iterator iteratorExec = executantesVOs.iterator(); iteratorExec.hasNext(); dwfEntityFacade.createEntity("ExecutantePorFluxoProcesso", (EntityVO) itemExec)) {
					itemExec = (DynamicVO) iteratorExec.next();
					itemExec.setProperty("CODPROD", newCodProd);
					itemExec.setProperty("VARIACAO", newVariacao);
				}
				
				Collection transicoesVOs = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?",
								new Object[] { codProd, variacao, matPrima, sequencia }));
				
				DynamicVO itemTrans;
				
				for(Iterator iterator2 = transicoesVOs.iterator(); iterator2.hasNext(); dwfEntityFacade.createEntity("TransicaoPorFluxoProcesso", (EntityVO) itemTrans)) {
					itemTrans = (DynamicVO) iterator2.next();
					itemTrans.setProperty("CODPROD", newCodProd);
					itemTrans.setProperty("VARIACAO", newVariacao);
				}
			}
		}
		
		// Duplicar fórmula de composição
		variacao = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.formula.composicao.variacao", "-1"));
		// The formula copy has its own properties and runs only when product, local and variation
		// are all given.
		codProd = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.formula.composicao.codProd", "-1"));
		
		String controle = (String) JapeSession.getProperty("duplicar.formula.composicao.controle");
		// A missing control becomes a single space, the same blank value beforeInsert stores in
		// CONTROLE for products without stock control.
		if (controle == null) {
			controle = " ";
		}
		
		BigDecimal codLocal = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.formula.composicao.codLocal", "-1"));
		
		if (codProd.longValue() != -1 && codLocal.intValue() != -1 && variacao.intValue() != -1) {

			Collection etapas = null;

			etapas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EtapaProduto",
					"this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.VARIACAO = ?",
					new Object[] { codProd, codLocal, controle, variacao }));

			for (Iterator iterator = etapas.iterator(); iterator.hasNext();) {
				PersistentLocalEntity persistentEtapa = (PersistentLocalEntity) iterator.next();
				DynamicVO etapaVO = (DynamicVO) persistentEtapa.getValueObject();

				// Items are searched with the source keys and the stage's CODETAPA, before etapaVO
				// receives the new formula's keys below.
				Collection itensComposicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemComposicaoProduto",
						"this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.VARIACAO = ? AND this.CODETAPA = ?",
						new Object[] { codProd, codLocal, controle, variacao, etapaVO.asBigDecimal("CODETAPA") }));

				// Cria a etapa para nova fórmula de composição do produto
				etapaVO.setProperty("CODPROD", fCompProdutoVO.getProperty("CODPROD"));
				etapaVO.setProperty("CODLOCAL", fCompProdutoVO.getProperty("CODLOCAL"));
				etapaVO.setProperty("VARIACAO", fCompProdutoVO.getProperty("VARIACAO"));
				etapaVO.setProperty("CONTROLE", fCompProdutoVO.getProperty("CONTROLE"));

				dwfEntityFacade.createEntity("EtapaProduto", (EntityVO) etapaVO);

				for (Iterator iteComposicao = itensComposicao.iterator(); iteComposicao
						.hasNext();) {
					PersistentLocalEntity persistentComposicao = (PersistentLocalEntity) iteComposicao.next();
					DynamicVO composicaoVO = (DynamicVO) persistentComposicao.getValueObject();

					// Cria o item da composição para nova fórmula de composição
					// do produto
					composicaoVO.setProperty("CODPROD", fCompProdutoVO.getProperty("CODPROD"));
					composicaoVO.setProperty("CODLOCAL", fCompProdutoVO.getProperty("CODLOCAL"));
					composicaoVO.setProperty("VARIACAO", fCompProdutoVO.getProperty("VARIACAO"));
					composicaoVO.setProperty("CONTROLE", fCompProdutoVO.getProperty("CONTROLE"));

					dwfEntityFacade.createEntity("ItemComposicaoProduto", (EntityVO) composicaoVO);

				}

			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Deletion is refused whenever FluxoOSHelper.validarOSEmAndamento rejects the product and
		// variation, and any exception is passed on through PersistenceException.throwMe.
		try {
			DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();
			BigDecimal codProd = (BigDecimal) itemComposicaoProdutoVO.getProperty("CODPROD");
			BigDecimal variacao = (BigDecimal) itemComposicaoProdutoVO.getProperty("VARIACAO");

			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
			FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		// Only the presence of the property is tested, so any value, even "false", skips the block
		// below.
		boolean ignorarValidacao = JapeSession.getProperty("ignora.validacao.formula.composicao.produto") != null;
		
		DynamicVO fCompProdutoVO = (DynamicVO) event.getVo();

		// These defaults apply when com.utiliza.controle is off; with "N", CONTROLE is blanked and
		// the required-control check at the end is skipped.
		String tipContEstoque = "N";
		String tituloControle = null;

		if (MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
					fCompProdutoVO.asBigDecimal("CODPROD"));
			tipContEstoque = produtoVO.asString("TIPCONTEST");
			tituloControle = produtoVO.asString("TITCONTEST");
		}

		if(!ignorarValidacao) {
			try {
				// Unless validation is skipped, CODLOCAL is overwritten with zero, so the
				// LocalFinanceiro check below then looks up key zero.
				fCompProdutoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
				if ("N".equals(tipContEstoque)) {
					fCompProdutoVO.setProperty("CONTROLE", " ");
				}
				
				if ("S".equals(fCompProdutoVO.getProperty("FORMPRINCIPAL"))) {
					validarFormPrincipal(fCompProdutoVO);
				}
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		}

		BigDecimal codEstruturaProducao = fCompProdutoVO.asBigDecimal("CODEST");
		
		if(codEstruturaProducao != null) {
			validaEtapaEstruturaProducao(fCompProdutoVO,event.getJdbcWrapper());
		}
		
		
		BigDecimal codLocal = fCompProdutoVO.asBigDecimal("CODLOCAL");
		
		if(codLocal != null) {
			DynamicVO localFinanVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LocalFinanceiro",codLocal);
			
			// A null CODLOCAL or an unknown local passes; a local is rejected only when it is
			// found and is not analytic.
			if(localFinanVO != null) {
				if(!localFinanVO.asBoolean("ANALITICO")) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05268", new Exception("Local deve ser do tipo 'analítico'."));
				}
			}
		}
		
		if(fCompProdutoVO.asBigDecimal("VARIACAOREL") != null) {
			validaVariacaoFcp(fCompProdutoVO);
		}
		
		if(!("N".equals(tipContEstoque) || "I".equals(tipContEstoque) || "L".equals(tipContEstoque))){
			if(ComercialUtils.trimControleEstoque(fCompProdutoVO.asString("CONTROLE")) == null){
				if (StringUtils.isEmpty(tituloControle)) {
					tituloControle = "Controle";
				}
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05269", new Exception( tituloControle + " deve ser preenchido."));
			}
		}
		
	}

	/**
	 * Checks that the related variation has its own formula under the same product, local and
	 * control, loading it by primary key with a null control read as a space. Any exception from
	 * the lookup, not only a missing row, is reported as CORE_E05270.
	 */
	private void validaVariacaoFcp(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		try {
			dwfEntityFacade.findEntityByPrimaryKey("FormulaComposicaoProduto", new Object[] { vo.asBigDecimal("CODPROD"), vo.asBigDecimal("VARIACAOREL"), vo.asBigDecimal("CODLOCAL"), vo.asString("CONTROLE") == null ? " " : vo.asString("CONTROLE") });
		}
		catch (Exception e) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05270", new Exception("Não existe Fórmula de Composição para esta variação relacionada: " +vo.asBigDecimal("VARIACAOREL")));
		}
	}
	
	/**
	 * Asks PlanejamentoProducaoComprasHelper, on the event's JDBC connection, whether the
	 * structure's levels are enough for the product, and fails with CORE_E05271 when they are not.
	 */
	private void validaEtapaEstruturaProducao(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		PlanejamentoProducaoComprasHelper planejamento = new PlanejamentoProducaoComprasHelper();
		
		if(!planejamento.validaNiveisPlanejamento(vo.asBigDecimal("CODEST"),vo.asBigDecimal("CODPROD"),jdbc)) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05271", new Exception("Etapas insuficientes para o planejamento de compras para Estrutura de Produção relacionada:  "+vo.asBigDecimal("CODEST")));
		}
		
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO fCompProdutoVO = (DynamicVO) event.getVo();
			ModifingFields modifingFields = event.getModifingFields();
			// These checks run only when the field is changed to a qualifying value, so clearing
			// VARIACAOREL passes, and so does setting FORMPRINCIPAL to anything other than "S".
			if ((modifingFields.isModifing("FORMPRINCIPAL")) && ("S".equals(modifingFields.getNewValue("FORMPRINCIPAL"))))
				validarFormPrincipal(fCompProdutoVO);
			if((modifingFields.isModifing("VARIACAOREL")) && modifingFields.getNewValue("VARIACAOREL") != null) {
				validaVariacaoFcp(fCompProdutoVO);
			}
			
			// This check runs on every update while CODEST is set, even when CODEST did not
			// change.
			BigDecimal codEstruturaProducao = fCompProdutoVO.asBigDecimal("CODEST");
			
			if(codEstruturaProducao != null) {
				validaEtapaEstruturaProducao(fCompProdutoVO,event.getJdbcWrapper());
			}
			
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Allows at most one principal formula per product: any other variation of the same CODPROD
	 * already flagged 'S' makes the save fail. Leaving out the record's own VARIACAO lets a
	 * formula that is already principal be saved again. The message names the first conflicting
	 * formula found.
	 */
	private void validarFormPrincipal(DynamicVO fCompProdutoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> fCompProdutoVOs = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO != ? AND this.FORMPRINCIPAL = 'S'",
						new Object[] { fCompProdutoVO.getProperty("CODPROD"), fCompProdutoVO.getProperty("VARIACAO") }));
		if (!fCompProdutoVOs.isEmpty()) {
			DynamicVO vo = (DynamicVO) fCompProdutoVOs.iterator().next();
			BigDecimal codProd = (BigDecimal) vo.getProperty("CODPROD");
			BigDecimal variacao = (BigDecimal) vo.getProperty("VARIACAO");
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

			StringBuffer msg = new StringBuffer();
			msg.append("O processo '");
			msg.append(codProd);
			msg.append(" - ");
			msg.append(produtoVO.getProperty("DESCRPROD"));
			msg.append("' com variação '");
			msg.append(variacao);
			msg.append("' já está definido como principal.");

			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05272", new IllegalStateException(msg.toString()));
		}
	}
}
