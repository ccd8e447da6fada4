/*
 * Reacts to persistence events on formula-composition records. After an insert, it can copy child
 * records from an existing formula to the new one. Two independent sets of JapeSession properties
 * drive this: one copies activity items together with their executors and transitions, and the
 * other copies stages together with their composition items. Each copy is skipped while its keys
 * keep the default of -1. Before insert and update, the listener enforces a single main formula
 * per product, an existing related variation and enough planning levels for a production
 * structure; insert also requires an analytic location and a filled control. Before delete, it
 * delegates to a helper that checks service orders in progress.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class FormulaComposicaoProdutoListener extends PersistenceEventAdapter {
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// The session properties are read as strings with "-1" as the default, so the conversion
		// always gets a value, and -1 means no process duplication was requested.
		BigDecimal variacao = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.processo.servico.variacao", "-1"));
		BigDecimal codProd = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.processo.servico.codprod", "-1"));

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO fCompProdutoVO = (DynamicVO) event.getVo();

		// Duplicação de processo de serviço: copia atividades, executantes e transições para o novo registro
		if (variacao.intValue() != -1 && codProd.longValue() != -1) {
			// Takes the first formula of the source product and variation; if none matches,
			// iterator().next() throws NoSuchElementException.
			Collection processos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO = ?", new Object[] { codProd, variacao }));
			DynamicVO oldVo = (DynamicVO) processos.iterator().next();
			String where = "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODLOCAL = ? AND  this.CONTROLE = ?";
			// Activities are matched on the source product and variation plus the CODLOCAL and
			// CONTROLE read from that source formula.
			Collection atividades = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemComposicaoProduto", where, new Object[] { codProd, variacao, oldVo.asBigDecimal("CODLOCAL"), oldVo.asString("CONTROLE") }));

			BigDecimal newCodProd = fCompProdutoVO.asBigDecimal("CODPROD");
			BigDecimal newVariacao = fCompProdutoVO.asBigDecimal("VARIACAO");

			// Each found activity VO is re-keyed to the new product and variation and created as a
			// new entity; its other fields are kept as read from the source.
			for (Iterator iterator = atividades.iterator(); iterator.hasNext();) {
				DynamicVO itemAtividade = (DynamicVO) iterator.next();
				itemAtividade.setProperty("CODPROD", newCodProd);
				itemAtividade.setProperty("VARIACAO", newVariacao);

				dwfEntityFacade.createEntity("ItemComposicaoProduto", (EntityVO) itemAtividade);
				// CODMATPRIMA and SEQUENCIA are not re-keyed, so they still identify the source
				// activity and serve as the service and sequence keys of the lookups below, which
				// also use the source product and variation.
				BigDecimal matPrima = itemAtividade.asBigDecimal("CODMATPRIMA");
				BigDecimal sequencia = itemAtividade.asBigDecimal("SEQUENCIA");
				Collection executantesVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ExecutantePorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?", new Object[] { codProd, variacao, matPrima, sequencia }));

				for (Iterator iteratorExec = executantesVOs.iterator(); iteratorExec.hasNext();) {
					DynamicVO itemExec = (DynamicVO) iteratorExec.next();
					itemExec.setProperty("CODPROD", newCodProd);
					itemExec.setProperty("VARIACAO", newVariacao);
					dwfEntityFacade.createEntity("ExecutantePorFluxoProcesso", (EntityVO) itemExec);
				}

				// Only transitions whose origin is this activity are copied, so each transition is
				// created once, under the activity it leaves.
				Collection transicoesVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?", new Object[] { codProd, variacao, matPrima, sequencia }));

				for (Iterator iterator2 = transicoesVOs.iterator(); iterator2.hasNext();) {
					DynamicVO itemTrans = (DynamicVO) iterator2.next();
					itemTrans.setProperty("CODPROD", newCodProd);
					itemTrans.setProperty("VARIACAO", newVariacao);
					dwfEntityFacade.createEntity("TransicaoPorFluxoProcesso", (EntityVO) itemTrans);
				}
			}
		}

		// Duplicação de fórmula de composição: copia etapas e itens de composição para o novo registro
		variacao = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.formula.composicao.variacao", "-1"));
		// The property keys for this block differ from those of the process block, so it runs
		// regardless of whether process duplication happened; the variables are simply reused.
		codProd = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.formula.composicao.codProd", "-1"));
		String controle = (String) JapeSession.getProperty("duplicar.formula.composicao.controle");

		// A missing control defaults to a single space, the same placeholder beforeInsert stores
		// when the product has no stock control.
		if (controle == null) {
			controle = " ";
		}
		BigDecimal codLocal = BigDecimalUtil.valueOf((String) JapeSession.getProperty("duplicar.formula.composicao.codLocal", "-1"));
		// Product, location and variation must all be given; if any is still -1, nothing is
		// copied. The control alone never stops the copy.
		if (codProd.longValue() == -1 || codLocal.intValue() == -1 || variacao.intValue() == -1) {
			return;
		}

		// This finder returns entities rather than VOs, so each stage's values are taken through
		// getValueObject.
		Collection etapas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EtapaProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.VARIACAO = ?", new Object[] { codProd, codLocal, controle, variacao }));

		for (Iterator iterator = (Iterator) etapas.iterator(); iterator.hasNext();) {
			PersistentLocalEntity persistentEtapa = (PersistentLocalEntity) iterator.next();
			DynamicVO etapaVO = (DynamicVO) persistentEtapa.getValueObject();

			// Items belong to the stage through CODETAPA, which keeps its source value after the
			// stage is re-keyed below.
			Collection itensComposicao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.VARIACAO = ? AND this.CODETAPA = ?", new Object[] { codProd, codLocal, controle, variacao, etapaVO.asBigDecimal("CODETAPA") }));

			// The stage takes the new formula's product, location, variation and control, and is
			// then created as a new stage row.
			etapaVO.setProperty("CODPROD", fCompProdutoVO.getProperty("CODPROD"));
			etapaVO.setProperty("CODLOCAL", fCompProdutoVO.getProperty("CODLOCAL"));
			etapaVO.setProperty("VARIACAO", fCompProdutoVO.getProperty("VARIACAO"));
			etapaVO.setProperty("CONTROLE", fCompProdutoVO.getProperty("CONTROLE"));
			dwfEntityFacade.createEntity("EtapaProduto", (EntityVO) etapaVO);

			for (Iterator iteComposicao = itensComposicao.iterator(); iteComposicao.hasNext();) {
				PersistentLocalEntity persistentComposicao = (PersistentLocalEntity) iteComposicao.next();
				DynamicVO composicaoVO = (DynamicVO) persistentComposicao.getValueObject();

				// Each item receives the same four keys as its stage so that the copied items stay
				// attached to the copied stage.
				composicaoVO.setProperty("CODPROD", fCompProdutoVO.getProperty("CODPROD"));
				composicaoVO.setProperty("CODLOCAL", fCompProdutoVO.getProperty("CODLOCAL"));
				composicaoVO.setProperty("VARIACAO", fCompProdutoVO.getProperty("VARIACAO"));
				composicaoVO.setProperty("CONTROLE", fCompProdutoVO.getProperty("CONTROLE"));

				dwfEntityFacade.createEntity("ItemComposicaoProduto", (EntityVO) composicaoVO);
			}

		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Only CODPROD and VARIACAO of the record being deleted are passed to the helper, which
		// runs its query through a NativeSql bound to the event's JDBC wrapper; any exception is
		// rethrown through PersistenceException.throwMe.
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
		// The mere presence of this session property, whatever its value, skips the location
		// reset, control blanking and main-formula check below.
		boolean ignorarValidacao = JapeSession.getProperty("ignora.validacao.formula.composicao.produto") != null;
		DynamicVO fCompProdutoVO = (DynamicVO) event.getVo();
		// With the default "N", a company that does not use controls always gets a blank CONTROLE
		// and never hits the required-control check at the end.
		String tipContEstoque = "N";
		String tituloControle = null;

		if (MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// The product is read only when the com.utiliza.controle parameter is on; its
			// TIPCONTEST and TITCONTEST drive the control rules.
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", (BigDecimal) fCompProdutoVO.asBigDecimal("CODPROD"));
			tipContEstoque = produtoVO.asString("TIPCONTEST");
			tituloControle = produtoVO.asString("TITCONTEST");
		}

		if (!ignorarValidacao) {
			try {
				// CODLOCAL is forced to zero whatever was sent, so the analytic-location check
				// below then looks up location zero.
				fCompProdutoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
				if ("N".equals(tipContEstoque)) {
					fCompProdutoVO.setProperty("CONTROLE", " ");
				}

				// A formula marked main must not coexist with another main variation of the same
				// product.
				if (("S".equals(fCompProdutoVO.getProperty("FORMPRINCIPAL")))) {
					validarFormPrincipal(fCompProdutoVO);
				}
			} catch (Exception e) {
				PersistenceException.throwMe(e);
			}
		}

		BigDecimal codEstruturaProducao = fCompProdutoVO.asBigDecimal("CODEST");
		if (codEstruturaProducao != null) {
			validaEtapaEstruturaProducao(fCompProdutoVO, event.getJdbcWrapper());
		}

		BigDecimal codLocal = fCompProdutoVO.asBigDecimal("CODLOCAL");
		if (codLocal != null) {
			// A location that is not found passes; one that is found must be flagged analytic.
			DynamicVO localFinanVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LocalFinanceiro", codLocal);
			if (localFinanVO != null && !localFinanVO.asBoolean("ANALITICO")) {
				throw new Exception("Local deve ser do tipo 'analítico'.");
			}
		}

		if (fCompProdutoVO.asBigDecimal("VARIACAOREL") != null) {
			validaVariacaoFcp(fCompProdutoVO);
		}

		if ((!"N".equals(tipContEstoque)) && (!"I".equals(tipContEstoque)) && (!"L".equals(tipContEstoque))) {
			if (ComercialUtils.trimControleEstoque(fCompProdutoVO.asString("CONTROLE")) == null) {
				if (StringUtils.isEmpty(tituloControle)) {
					tituloControle = "Controle";
				}
				throw new Exception(new StringBuilder().append(tituloControle).append(" deve ser preenchido.").toString());
			}
		}
	}

	/**
	 * Looks up the related formula by the full key of product, VARIACAOREL, location and control,
	 * using a space for a null control; any exception from the lookup becomes a message naming the
	 * related variation.
	 */
	private void validaVariacaoFcp(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			dwfEntityFacade.findEntityByPrimaryKey("FormulaComposicaoProduto",
					new Object[] {
							vo.asBigDecimal("CODPROD"),
							vo.asBigDecimal("VARIACAOREL"),
							vo.asBigDecimal("CODLOCAL"),
							vo.asString("CONTROLE") == null ? " " : vo.asString("CONTROLE") });
		} catch (Exception e) {
			throw new Exception("Não existe Fórmula de Composição para esta variação relacionada: " + vo.asBigDecimal("VARIACAOREL"));
		}
	}

	/**
	 * Delegates to the planning helper with the structure and product; a false result rejects the
	 * record and names CODEST.
	 */
	private void validaEtapaEstruturaProducao(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		PlanejamentoProducaoComprasHelper planejamento = new PlanejamentoProducaoComprasHelper();
		if (!planejamento.validaNiveisPlanejamento(
				vo.asBigDecimal("CODEST"),
				vo.asBigDecimal("CODPROD"),
				jdbc
		)) {
			throw new Exception("Etapas insuficientes para o planejamento de compras para Estrutura de Produção relacionada:  " + vo.asBigDecimal("CODEST"));
		}
	}

	/**
	 * The main-formula and related-variation checks run only when those fields change, but the
	 * production-structure check runs on every update that has a CODEST.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO fCompProdutoVO = (DynamicVO) event.getVo();
			ModifingFields modifingFields = event.getModifingFields();

			if (modifingFields.isModifing("FORMPRINCIPAL") && (Boolean) "S".equals(modifingFields.getNewValue("FORMPRINCIPAL"))) {
				validarFormPrincipal(fCompProdutoVO);
			}

			if (modifingFields.isModifing("VARIACAOREL") && modifingFields.getNewValue("VARIACAOREL") != null) {
				validaVariacaoFcp(fCompProdutoVO);
			}

			BigDecimal codEstruturaProducao = fCompProdutoVO.asBigDecimal("CODEST");
			if (codEstruturaProducao != null) {
				validaEtapaEstruturaProducao(fCompProdutoVO, event.getJdbcWrapper());
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Searches other variations of the same product that are already marked main, excluding the
	 * record's own variation so that re-saving the current main formula passes. For example,
	 * marking variation 2 of product 10 while variation 1 is main fails with "O processo '10 -
	 * <description>' com variação '1' já está definido como principal."
	 */
	private void validarFormPrincipal(DynamicVO fCompProdutoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection fCompProdutoVOs = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO != ? AND this.FORMPRINCIPAL = 'S'",
						new Object[] {
								fCompProdutoVO.getProperty("CODPROD"),
								fCompProdutoVO.getProperty("VARIACAO") }));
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
			throw new IllegalStateException(msg.toString());
		}
	}

}
