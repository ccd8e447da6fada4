/*
 * Reacts to persistence events on product composition items (the TGFICP rows): it fills in derived
 * values, creates missing parent rows and rejects invalid changes. beforeInsert picks one of three
 * paths from session flags. With workflow OS it numbers CONTROLEMP and forces stage 0. With plain
 * composition it auto-numbers SEQUENCIA and creates the formula and stage rows if they are
 * missing. With the production flag it validates the component's control, location, volume and
 * pending production orders. afterInsert copies executors and transitions when the session names a
 * source activity; beforeDelete guards and cascades removals, and afterDelete drops the default
 * formula once the product has no components.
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
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FluxoOSHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ItemComposicaoProdutoListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// The property must hold at least four comma-separated values in key order. For example
		// "10,1,55,2" gives codProd 10, variacao 1, codMatPrima 55 and sequencia 2; fewer values
		// make the array indexing below fail.
		String pksDuplicar = (String) JapeSession.getProperty("duplicar.atividade");
		if (pksDuplicar != null) {
			String[] pks = pksDuplicar.split(",");

			DynamicVO atividadeVO = (DynamicVO) event.getVo();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal codProd = BigDecimalUtil.valueOf(pks[0]);
			BigDecimal variacao = BigDecimalUtil.valueOf(pks[1]);
			BigDecimal codMatPrima = BigDecimalUtil.valueOf(pks[2]);
			BigDecimal sequencia = BigDecimalUtil.valueOf(pks[3]);

			// The new activity's key comes from the row just inserted, so the copies below attach
			// to it rather than to the source.
			BigDecimal newCodMatPrima = atividadeVO.asBigDecimal("CODMATPRIMA");
			BigDecimal newSequecia = atividadeVO.asBigDecimal("SEQUENCIA");

			// Copia os executantes e as transições da atividade de origem para a nova atividade
			Collection executantesVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ExecutantePorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
			// Each executor found for the source activity has CODSERV and SEQUENCIA re-pointed at
			// the new activity and is passed to createEntity as a new record.
			Iterator iteratorExec = executantesVOs.iterator();
			while (iteratorExec.hasNext()) {
				DynamicVO itemExec = (DynamicVO) iteratorExec.next();
				itemExec.setProperty("CODSERV", newCodMatPrima);
				itemExec.setProperty("SEQUENCIA", newSequecia);
				entityFacade.createEntity("ExecutantePorFluxoProcesso", (EntityVO) itemExec);
			}

			// Only transitions that leave the source activity are copied. Their destination fields
			// are kept, so the copied transitions lead to the same targets as the originals.
			Collection transicoesVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
			Iterator iterator2 = transicoesVOs.iterator();
			while (iterator2.hasNext()) {
				DynamicVO itemTrans = (DynamicVO) iterator2.next();
				itemTrans.setProperty("CODSERVORIG", newCodMatPrima);
				itemTrans.setProperty("SEQUENCIAORIG", newSequecia);
				entityFacade.createEntity("TransicaoPorFluxoProcesso", (EntityVO) itemTrans);
			}

		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Every exception on this path goes through PersistenceException.throwMe, so callers see a
		// persistence failure whatever the cause.
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// The session flags are read as strings that default to "false"; Boolean.valueOf
			// yields true only for "true", ignoring case.
			boolean workflowOS = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.os.Workflow", "false"));
			boolean usaParaProducao = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.com.usado.producao", "false"));
			boolean usadoNoProduto = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.com.usado.produto", "false"));
			DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();

			BigDecimal codProd = itemComposicaoProdutoVO.asBigDecimal("CODPROD");
			BigDecimal variacao = itemComposicaoProdutoVO.asBigDecimal("VARIACAO");
			BigDecimal codLocal = itemComposicaoProdutoVO.asBigDecimal("CODLOCAL");
			String controle = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLE"));
			BigDecimal codEtapa = itemComposicaoProdutoVO.asBigDecimal("CODETAPA");
			BigDecimal codMP = itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA");
			// A missing SEQUENCIA becomes zero, and zero is what triggers the automatic numbering
			// in the composition branch.
			BigDecimal sequencia = itemComposicaoProdutoVO.asBigDecimalOrZero("SEQUENCIA");
			String controleMP = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLEMP"));

			boolean usaControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");

			// Atribui o controle padrão, caso não tenha sido informado mas a Empresa controla contole de estoque.
			if (usaControle && StringUtils.isEmpty(controleMP)) {
				controleMP = ComercialUtils.trimControleEstoque(controleMP);
				itemComposicaoProdutoVO.setProperty("CONTROLEMP", controleMP);
			}

			/* Composição x produção */
			if (!usaParaProducao) {
				// The workflow branch requires the full process key, refuses changes while an OS
				// is in progress, numbers CONTROLEMP and pins the item to stage 0.
				if (workflowOS) {
					// This fails with CORE_E01629 before any query runs if any of product,
					// variation or location is missing.
					if (codProd == null || variacao == null || codLocal == null) { throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01629", new IllegalStateException("É necessário informar o processo que esta atividade pertence.")); }

					NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
					// One NativeSql serves the OS check and both queries below. cleanParameters
					// runs before each query so that earlier bindings are not reused.
					nativeSql.setReuseStatements(true);

					/* Valida se o processo está sendo usado em OS */
					FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);

					// Finds the highest CONTROLEMP already used for this raw material in the same
					// process, so that each repeated use gets its own counter.
					StringBuffer sql = new StringBuffer();
					sql.append(" SELECT ");
					sql.append(" 	MAX(CONTROLEMP)");
					sql.append(" FROM TGFICP");
					sql.append(" WHERE");
					sql.append(" 	CODPROD = ? AND");
					sql.append(" 	VARIACAO = ? AND");
					sql.append(" 	CODLOCAL = ? AND");
					sql.append(" 	CONTROLE = ' ' AND");
					sql.append(" 	CODMATPRIMA = ?");

					nativeSql.cleanParameters();
					nativeSql.addParameter(codProd);
					nativeSql.addParameter(variacao);
					nativeSql.addParameter(codLocal);
					nativeSql.addParameter(codMP);

					java.sql.ResultSet rs = nativeSql.executeQuery(sql);
					rs.next();
					// An empty or null maximum means no earlier use, so the counter starts at "1".
					// Otherwise it is parsed and incremented, so "2" becomes "3".
					if (StringUtils.getEmptyAsNull(rs.getString(1)) != null) {
						int novoControleMp = (new Integer(rs.getString(1))).intValue();
						novoControleMp++;
						itemComposicaoProdutoVO.setProperty("CONTROLEMP", String.valueOf(novoControleMp));
					} else {
						itemComposicaoProdutoVO.setProperty("CONTROLEMP", "1");
					}

					// Checks whether the process already has its stage 0 row with the blank
					// control.
					sql = new StringBuffer();
					sql.append(" SELECT 1");
					sql.append(" FROM TGFEPR");
					sql.append(" WHERE");
					sql.append(" 	CODPROD = ? AND");
					sql.append(" 	VARIACAO = ? AND");
					sql.append(" 	CODLOCAL = ? AND");
					sql.append(" 	CONTROLE = ' ' AND");
					sql.append(" 	CODETAPA = ?");

					nativeSql.cleanParameters();
					nativeSql.addParameter(codProd);
					nativeSql.addParameter(variacao);
					nativeSql.addParameter(codLocal);
					// Stage zero is bound here instead of the item's CODETAPA, because the item is
					// forced to stage 0 a few lines below.
					nativeSql.addParameter(BigDecimal.ZERO);

					rs = nativeSql.executeQuery(sql);
					if (!rs.next()) {
						// The created stage uses the same key values the query searched for, so
						// the next insert finds it and does not create it again.
						DynamicVO etapaProdutoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EtapaProduto");
						etapaProdutoVO.setProperty("CODPROD", codProd);
						etapaProdutoVO.setProperty("VARIACAO", variacao);
						etapaProdutoVO.setProperty("CODLOCAL", codLocal);
						etapaProdutoVO.setProperty("CONTROLE", " ");
						etapaProdutoVO.setProperty("CODETAPA", BigDecimal.ZERO);
						entityFacade.createEntity("EtapaProduto", (EntityVO) etapaProdutoVO);
					}

					// Workflow items always end up with stage 0, component location 0, mixture 0
					// and blank control, whatever values were supplied.
					itemComposicaoProdutoVO.setProperty("CODETAPA", BigDecimal.ZERO);
					itemComposicaoProdutoVO.setProperty("CODLOCALMP", BigDecimal.ZERO);
					itemComposicaoProdutoVO.setProperty("QTDMISTURA", BigDecimal.ZERO);
					itemComposicaoProdutoVO.setProperty("CONTROLE", " ");

				} else {
					/* Produção/Composição */
					if (sequencia.intValue() == 0) {
						NativeSql sql = new NativeSql(event.getJdbcWrapper());
						sql.appendSql(" SELECT");
						sql.appendSql(" MAX(SEQUENCIA) AS SEQUENCIA");
						sql.appendSql(" FROM");
						sql.appendSql(" TGFICP");
						sql.appendSql(" WHERE CODPROD = :CODPROD");
						sql.appendSql(" AND CODLOCAL = :CODLOCAL");
						sql.appendSql(" AND CONTROLE = :CONTROLE");
						sql.appendSql(" AND VARIACAO = :VARIACAO");
						sql.setNamedParameter("CODPROD", codProd);
						sql.setNamedParameter("CODLOCAL", codLocal);
						sql.setNamedParameter("CONTROLE", controle);
						sql.setNamedParameter("VARIACAO", variacao);
						java.sql.ResultSet rset = sql.executeQuery();
						if (rset.next()) {
							sequencia = BigDecimalUtil.valueOf(rset.getInt("SEQUENCIA"));
						}
						sequencia = sequencia.add(BigDecimal.ONE);
						itemComposicaoProdutoVO.setProperty("SEQUENCIA", sequencia);
					}

					// These overrides run after the sequence numbering, so numbering uses the
					// item's own key, while the formula and stage checks below use the generic
					// key. delFormulaComposicaoSemComponentes removes rows with that same key.
					if (usadoNoProduto) {
						variacao = BigDecimalUtil.valueOf(30000L);
						codLocal = BigDecimal.ZERO;
						controle = " ";
						codEtapa = BigDecimal.ZERO;
					}
					// findEntityByPrimaryKey throws FinderException when the formula is missing.
					// The catch treats that as "create it" with hourly cycle and a minimum and
					// multiple of one.
					try {
						entityFacade.findEntityByPrimaryKey("FormulaComposicaoProduto", new Object[]{codProd, variacao, codLocal, controle});
					} catch (FinderException e) {
						DynamicVO formulaComposicaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("FormulaComposicaoProduto");
						formulaComposicaoVO.setProperty("CODPROD", codProd);
						formulaComposicaoVO.setProperty("CODLOCAL", codLocal);
						formulaComposicaoVO.setProperty("CONTROLE", controle);
						formulaComposicaoVO.setProperty("VARIACAO", variacao);
						formulaComposicaoVO.setProperty("UNIDCICLO", "H");
						formulaComposicaoVO.setProperty("MULTIPLOIDEAL", BigDecimal.ONE);
						formulaComposicaoVO.setProperty("PRODUCAOMIN", BigDecimal.ONE);
						// The session flag is set just before the formula is created; nothing in
						// this listener resets it afterwards.
						JapeSession.putProperty("ignora.validacao.formula.composicao.produto", true);
						entityFacade.createEntity("FormulaComposicaoProduto", (EntityVO) formulaComposicaoVO);
					}

					// The stage key adds codEtapa to the formula key. A missing stage is created
					// as mandatory, non-final, with sequence and cycle zero.
					try {
						entityFacade.findEntityByPrimaryKey("EtapaProduto", new Object[]{codProd, variacao, codLocal, controle, codEtapa});
					} catch (FinderException e) {
						DynamicVO etapaProdutoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EtapaProduto");
						etapaProdutoVO.setProperty("CODPROD", codProd);
						etapaProdutoVO.setProperty("CODLOCAL", codLocal);
						etapaProdutoVO.setProperty("CONTROLE", controle);
						etapaProdutoVO.setProperty("VARIACAO", variacao);
						etapaProdutoVO.setProperty("CODETAPA", codEtapa);
						etapaProdutoVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
						etapaProdutoVO.setProperty("UNIDCICLO", "H");
						etapaProdutoVO.setProperty("CICLOPRODUCAO", BigDecimal.ZERO);
						etapaProdutoVO.setProperty("OBRIGATORIA", "S");
						etapaProdutoVO.setProperty("FINAL", "N");
						entityFacade.createEntity("EtapaProduto", (EntityVO) etapaProdutoVO);
					}
				}
			} else {
				/* Ficha técnica */
				if (usaControle) {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					// The control check applies only when the component product has TIPCONTEST
					// "S". CONTROLEMP must then appear in the list parsed from LISCONTEST, and a
					// null list skips the check.
					DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codMP);
					if ("S".equals(produtoVO.asString("TIPCONTEST"))) {
						String tituloControle = produtoVO.asString("TITCONTEST");
						Collection lisContEst = ComercialUtils.getLisContEst(produtoVO.asString("LISCONTEST"));
						if (lisContEst != null)
							if (!lisContEst.contains(controleMP)) { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01627", new Exception(tituloControle + " não existe na lista.")); }
					}
				}
				/* Local(Componentes) deve ser do tipo 'analítico' */
				BigDecimal codLocalMP = itemComposicaoProdutoVO.asBigDecimal("CODLOCALMP");

				// A null CODLOCALMP skips this check, as does a location that is not found. Only a
				// found, non-analytic location is rejected.
				if (codLocalMP != null) {
					DynamicVO localFinanVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LocalFinanceiro", codLocalMP);

					if ((localFinanVO != null) && !localFinanVO.asBoolean("ANALITICO")) { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01628", new Exception("Local(Componentes) deve ser do tipo 'analítico'.")); }
				}
				
				// Valida o volume informado para o componente
				validarVolumeAlternativo(itemComposicaoProdutoVO, event.getJdbcWrapper());
				
				// Caso esteja num planejamento
				validaExistenciaEmOrdemProducao(codProd, codLocal, controle, variacao);
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {

			// Update validation follows the same flag as beforeInsert. Without it, the only check
			// is that no OS is in progress for the process.
			boolean usadoParaProducao = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.com.usado.producao", "false"));

			DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();

			BigDecimal codProd = itemComposicaoProdutoVO.asBigDecimal("CODPROD");
			BigDecimal variacao = itemComposicaoProdutoVO.asBigDecimal("VARIACAO");
			String controle = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLE"));
			BigDecimal codLocal = itemComposicaoProdutoVO.asBigDecimal("CODLOCAL");

			/* Composição x produção */
			if (!usadoParaProducao) {
				NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
				/* Valida se o processo está sendo usado em OS */
				FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
			} else {
				ModifingFields modFields = event.getModifingFields();				
				// The volume is validated again only when CODVOL itself changes. The
				// production-order check runs on every update in this mode.
				if(modFields.isModifing("CODVOL")){
					validarVolumeAlternativo(itemComposicaoProdutoVO, event.getJdbcWrapper());
				}
				
				// Caso esteja num planejamento
				validaExistenciaEmOrdemProducao(codProd, codLocal, controle, variacao);				
			}

		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Validations run before the cascading removals, so a rejected delete leaves executors and
	 * transitions untouched.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();

			BigDecimal codProd = (BigDecimal) itemComposicaoProdutoVO.getProperty("CODPROD");
			BigDecimal variacao = (BigDecimal) itemComposicaoProdutoVO.getProperty("VARIACAO");
			BigDecimal codMatPrima = (BigDecimal) itemComposicaoProdutoVO.getProperty("CODMATPRIMA");
			BigDecimal sequencia = (BigDecimal) itemComposicaoProdutoVO.getProperty("SEQUENCIA");
			String controle = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLE"));
			BigDecimal codLocal = itemComposicaoProdutoVO.asBigDecimal("CODLOCAL");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());

			FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);

			// Looks for transitions in other activities that point to this one as their
			// destination; any match blocks the delete.
			Collection<PersistentLocalEntity> transicoesDestEntitys = entityFacade.findByDynamicFinder(new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVDEST = ? AND this.SEQUENCIADEST = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));

			if (!transicoesDestEntitys.isEmpty()) {
				StringBuffer msg = new StringBuffer();
				msg.append("Não é possível excluir esta atividade pois ela está sendo usada como transição de destino em ");

				// The message wording switches between singular and plural according to how many
				// transitions were found.
				if (transicoesDestEntitys.size() > 1) {
					msg.append("outras atividades. Remova as transições nas seguintes atividades:\n");
				} else {
					msg.append("outra atividade. Remova a transição na seguinte atividade:\n");
				}

				Iterator<PersistentLocalEntity> transicoesDestEntityIt = transicoesDestEntitys.iterator();

				while (transicoesDestEntityIt.hasNext()) {
					PersistentLocalEntity transicaoDestEntity = transicoesDestEntityIt.next();
					DynamicVO transicaoDestVO = (DynamicVO) transicaoDestEntity.getValueObject();

					// Each blocking transition adds a line with its origin service code, the
					// product description and the origin sequence, such as "\n  * 55 -
					// <description> no nível 2".
					msg.append("\n  * ");
					msg.append(transicaoDestVO.getProperty("CODSERVORIG"));
					msg.append(" - ");
					msg.append(transicaoDestVO.getProperty("Produto.DESCRPROD"));
					msg.append(" no nível ");
					msg.append(transicaoDestVO.getProperty("SEQUENCIAORIG"));
				}

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01630", new IllegalStateException(msg.toString()));
			}
			
			validaExistenciaEmOrdemProducao(codProd, codLocal, controle, variacao);

			// Only this activity's own executors and outgoing transitions are removed; incoming
			// ones were already ruled out above.
			entityFacade.removeByCriteria(new FinderWrapper("ExecutantePorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
			entityFacade.removeByCriteria(new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// CODPROD is taken from the deleted entity, so the component check sees the state after
		// this item is gone.
		delFormulaComposicaoSemComponentes(event.getJdbcWrapper(), (BigDecimal) event.getEntityProperty("CODPROD"));
	}

	/**
	 * If the query from the SuporteKitHelper resource returns any row, the product still has
	 * components and nothing is removed. Otherwise the default stage and formula created by
	 * beforeInsert under variation 30000, location 0 and blank control are deleted.
	 */
	private void delFormulaComposicaoSemComponentes(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
		try {
			NativeSql queTemComponentes = new NativeSql(jdbc, SuporteKitHelper.class, "SuporteKitHelper_queTemComponente.sql");
			queTemComponentes.setNamedParameter("CODPROD", codProd);
			boolean temComponentes = queTemComponentes.executeQuery().next();
			if (temComponentes)
				return;
			StringBuffer whereBuff = new StringBuffer();
			whereBuff.append(" CODPROD = ").append(codProd);
			whereBuff.append(" AND CODLOCAL = 0");
			whereBuff.append(" AND CONTROLE = ' '");
			whereBuff.append(" AND VARIACAO = 30000");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Stage rows are removed before the formula row that shares their key.
			FinderWrapper finder = new FinderWrapper("EtapaProduto", whereBuff.toString());
			dwfFacade.removeByCriteria(finder);
			finder = new FinderWrapper("FormulaComposicaoProduto", whereBuff.toString());
			dwfFacade.removeByCriteria(finder);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}
	
	/**
	 * Walks from each production planning for the key to its load romaneios and then to each
	 * romaneio's production order header. With no planning the check passes; any header whose
	 * STATUSNOTA is not "L" raises CORE_E01631 with that order's NUNOTA.
	 */
	private void validaExistenciaEmOrdemProducao(BigDecimal codProd, BigDecimal codLocal, String controle,BigDecimal variacao) throws Exception {
		EntityFacade dwfEntityFadade = EntityFacadeFactory.getDWFFacade();
		Collection planejamentos = dwfEntityFadade.findByDynamicFinderAsVO(new FinderWrapper("PlanejamentoProducao",
				"this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.VARIACAO = ? ", new Object[]{codProd, codLocal, controle, variacao}));
		Iterator ite = planejamentos.iterator();
		while (ite.hasNext()) {
			DynamicVO planejamentoVO = (DynamicVO) ite.next();
			Collection romaneios = dwfEntityFadade.findByDynamicFinderAsVO(new FinderWrapper("RomaneioCarga", "this.NUPLAN = ? ", new Object[]{planejamentoVO.asBigDecimal("NUPLAN")}));
			Iterator iteRom = romaneios.iterator();
			while (iteRom.hasNext()) {
				DynamicVO romaneioVO = (DynamicVO) iteRom.next();
				DynamicVO notaOP = (DynamicVO) dwfEntityFadade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[]{romaneioVO.asBigDecimal("NUNOTAOP")});
				if (!"L".equals(notaOP.asString("STATUSNOTA")))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01631", new Exception(String.format("Não é possível alterar ou excluir a composição deste produto.\nA Ordem de Produção: %s ainda está pendente",
							notaOP.asBigDecimal("NUNOTA").toString())));
			}
		}

	}	

	/**
	 * The volume must exist in TGFVOL and also be either the component product's main volume in
	 * TGFPRO or an active alternative volume in TGFVOA for that product.
	 */
	private void validarVolumeAlternativo(DynamicVO vo, JdbcWrapper jdbc) throws Exception {

		NativeSql nativeSQL = new NativeSql(jdbc);

		nativeSQL.appendSql("SELECT 1 FROM ");
		nativeSQL.appendSql("	TGFVOL VOL ");
		nativeSQL.appendSql("	WHERE ");
		nativeSQL.appendSql("		VOL.CODVOL = ? AND (");
		nativeSQL.appendSql("			EXISTS( ");
		nativeSQL.appendSql("				SELECT 1 FROM TGFPRO PRO ");
		nativeSQL.appendSql("				WHERE ");
		nativeSQL.appendSql("					PRO.CODPROD = ? AND ");
		nativeSQL.appendSql("					PRO.CODVOL = VOL.CODVOL ");
		nativeSQL.appendSql("			) OR ");
		nativeSQL.appendSql("			EXISTS( ");
		nativeSQL.appendSql("\t   \t\t\tSELECT 1 FROM TGFVOA VOA ");
		nativeSQL.appendSql("				WHERE ");
		nativeSQL.appendSql("\t   \t\t\t\tVOA.CODVOL = VOL.CODVOL AND ");
		nativeSQL.appendSql("\t   \t\t\t\tVOA.CODPROD = ? AND ");
		nativeSQL.appendSql("\t   \t\t\t\tVOA.ATIVO = 'S' ");
		nativeSQL.appendSql("			) ");
		nativeSQL.appendSql("		)");

		// The parameters are positional: CODVOL first, then CODMATPRIMA twice, once for each
		// subquery placeholder.
		nativeSQL.addParameter(vo.asString("CODVOL"));
		nativeSQL.addParameter(vo.asBigDecimal("CODMATPRIMA"));
		nativeSQL.addParameter(vo.asBigDecimal("CODMATPRIMA"));

		// No row back means neither rule matched, so the volume is rejected.
		if (!nativeSQL.executeQuery().next()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01632", new PersistenceException("O volume informado não é valido para este produto."));
		}
	}
}
