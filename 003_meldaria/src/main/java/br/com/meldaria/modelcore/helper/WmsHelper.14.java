package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class WmsHelper {
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	public void cancelarSeparacaoNaoIniciadaWms(BigDecimal nuSeparacao, BigDecimal nuNota,	BigDecimal sequencia) throws Exception {
		
		// Remove as caixas de Flowrack ligadas à separação
		dwfEntityFacade.removeByCriteria(new FinderWrapper("CaixaFlowrack", "this.NUSEPARACAO = ?", new Object[]{nuSeparacao}));
		
		// Devolve as quantidades à tarefa
		PersistentLocalEntity sepEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[] {nuSeparacao});
		DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();
		
		// With an invalid situation, the task and its items stay as they are, but note links, the
		// separation and auxiliary addresses are still processed below.
		if (isSituacaoValidaParaCancelamento(nuNota, sepVO.asInt("SITUACAO"))) {

			BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");
			
			NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
			queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
			// With no note, the USANOTA block stays commented and the query covers the whole
			// separation. With a note, it is limited to that note and sequence.
			if(nuNota != null) {				
				queItensSeparacao.removeSQLComment("USANOTA");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
				queItensSeparacao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queItensSeparacao.setNamedParameter("SEQNOTA", sequencia);
			}
			queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);

			ResultSet rsetItens = queItensSeparacao.executeQuery();
	
			while (rsetItens.next()) {
				BigDecimal qtdeSeparacao = rsetItens.getBigDecimal("QTDE");
				
				StringBuffer whereItt = new StringBuffer();
				whereItt.append("this.NUTAREFA = ? ");
				whereItt.append("AND this.CODEMP = ? ");
				whereItt.append("AND this.CODLOCAL = ? ");
				whereItt.append("AND this.CONTROLE = ? ");
				whereItt.append("AND this.CODPROD = ? ");
				
				Collection<Object> paramsItt = new ArrayList<Object>();
				paramsItt.add(nuTarefa);
				paramsItt.add(rsetItens.getBigDecimal("CODEMPWMS"));
				paramsItt.add(rsetItens.getBigDecimal("CODLOCAL"));
				paramsItt.add(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
				paramsItt.add(rsetItens.getBigDecimal("CODPROD"));
				
				Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", whereItt.toString(), paramsItt.toArray()));
				
				Iterator<?> ite = itensTarefa.iterator();
				// Consumes the separated quantity across the matching task items, stopping once it
				// reaches zero. Items left after that are not touched.
				while (ite.hasNext() && qtdeSeparacao.doubleValue() > 0) {
	
					PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
					DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
	
					DynamicVO prodVO = ittVO.asDymamicVO("Produto");
					String controle = ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE"));
					// QTDORIG is stored in CODVOLORIG, so it is converted to the product's CODVOL
					// to compare it with the separated QTDE.
					BigDecimal qtdeTarefa = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, ittVO.asBigDecimal("QTDORIG"), controle,	ittVO.asString("CODVOLORIG"), prodVO.asString("CODVOL"));
	
					BigDecimal qtdeAbater = null;
					// Takes the smaller of the two amounts, both in the product's CODVOL. Example:
					// item holds 10 and separation 4, so 4 is taken and 6 remains. With item 3 and
					// separation 4, the whole item is taken and 1 moves on to the next item.
					if(qtdeTarefa.doubleValue() > qtdeSeparacao.doubleValue()) {
						qtdeAbater = qtdeSeparacao;
					}
					else {
						qtdeAbater = qtdeTarefa;
					}
	
					// The amount is converted back into the item's origin and destination units,
					// because QTDORIG and QTDDEST may use different volumes.
					BigDecimal qtdeOrigem = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO.asString("CODVOL"), ittVO.asString("CODVOLORIG"));
					BigDecimal qtdeDestino = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO.asString("CODVOL"), ittVO.asString("CODVOLDEST"));
	
					// Gets negated amounts, and is called before the item is removed or reduced
					// below.
					atualizaEstoqueTarefa(ittVO, qtdeOrigem.negate(), qtdeDestino.negate(), null);
	
					cancelaDependencias(ittVO);
	
					// The item is deleted only when both quantities are fully consumed. Otherwise
					// both are reduced by the converted amounts.
					if(ittVO.asDouble("QTDORIG") == qtdeOrigem.doubleValue() && ittVO.asDouble("QTDDEST") == qtdeDestino.doubleValue()) {
						ittEntity.remove();
					}
					else {
						ittVO.setProperty("QTDORIG", ittVO.asBigDecimal("QTDORIG").subtract(qtdeOrigem));
						ittVO.setProperty("QTDDEST", ittVO.asBigDecimal("QTDDEST").subtract(qtdeDestino));
						ittEntity.setValueObject((EntityVO) ittVO);
					}
					qtdeSeparacao = qtdeSeparacao.subtract(qtdeAbater);
				}
			}
			
			// Sem itens restantes, desvincula a tarefa da separação e a remove
			
			Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
			// The separation's NUTAREFA is cleared before the task is deleted, so it does not
			// point at a removed task. This happens only once no item remains under that task.
			if (itensTarefa.isEmpty()) {
				sepVO.setProperty("NUTAREFA", null);
				sepEntity.setValueObject((EntityVO) sepVO);
				
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
			}
		}
		
		// Remove a nota da separação 
		if(nuNota != null) {
			// Sequence 0 drops the whole note. sequencia must be non-null whenever nuNota is
			// given.
			if(sequencia.intValue() == 0) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
			}
			else {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ? AND this.SEQNOTA = ?", new Object[]{nuSeparacao, nuNota, sequencia}));
				Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
				if(itensNotaWms.isEmpty()) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
				}
			}					
			
			Collection<?> notasSeparacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
			
			//Remove a separação
			if (notasSeparacoes.isEmpty()) {
				
				// Load order keys are read before the separation entity is removed.
				BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
				BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
				
				sepEntity.remove();
				
				// A missing load order raises FinderException, which is ignored here.
				try {
					dwfEntityFacade.removeEntity("OrdemCarga", new Object[]{codEmp, ordemCarga});
				}
				catch (FinderException e) {}
			}
		}
		else {
			// Limpa todas as notas da separação
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			
			Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			if(itensNotaWms.isEmpty()) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			}
			
			Collection<?> notasSeparacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			//Remove a separação
			if(notasSeparacoes.isEmpty()) {
				BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
				BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
				sepEntity.remove();
				
				//Reabre a OC para novo envio ao WMS 
				if (ordemCarga.intValue() != 0) {
					PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
					DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
					ordemCargaVO.setProperty("ENVIOWMS", "N");
					ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
				}
			}
		}		
		// Runs on every path, including when the situation check fails.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EnderecoAuxiliar", " this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
	}
	
	public void cancelarSeparacaoAgrupadaLigacao(DynamicVO separacaoVO, JdbcWrapper jdbc) throws Exception {
		StringBuffer whereSeparacao = new StringBuffer();
		whereSeparacao.append(" EXISTS (SELECT 1 FROM TGWSVAR SVAR WHERE SVAR.NUSEPFILHA = ? AND SVAR.NUSEPMAE = this.NUSEPARACAO) ");
		whereSeparacao.append("   OR this.NUSEPARACAO = ? ");

		// Matches the given separation plus every mother linked to it in TGWSVAR.
		FinderWrapper finder = new FinderWrapper("Separacao", whereSeparacao.toString(), new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO"), separacaoVO.asBigDecimal("NUSEPARACAO")});
		// Rows without NUNOTA, and then without NUMNOTA, come first, so mothers (with no note) are
		// handled before the child.
		finder.setOrderBy(" (CASE WHEN NUNOTA IS NULL THEN 0 ELSE 1 END), (CASE WHEN NUMNOTA IS NULL THEN 0 ELSE 1 END) ");

		Collection<DynamicVO> separacoesAgrupadasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		for (DynamicVO sepAgrupadaVO : separacoesAgrupadasVO) {
			Long nuNota = sepAgrupadaVO.asBigDecimalOrZero("NUNOTA").longValue();
			Long numNota = sepAgrupadaVO.asBigDecimalOrZero("NUMNOTA").longValue();
			
			// No note and no note number marks a mother. It is cancelled only when no other child
			// still depends on it.
			if (nuNota == 0 && numNota == 0) {
				if (!existemMaisFilhos(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), jdbc)) {
					cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
				}
			} else {
				// The mother's items are reduced and the link removed before the child itself is
				// cancelled.
				atualizarLigacaoSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"), jdbc);
				cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
			}
		}
	}

	private void atualizarLigacaoSeparacaoMae(BigDecimal nuSeparacaoFilha, BigDecimal nuTarefaFilha, JdbcWrapper jdbc) throws Exception {
		NativeSql queBuscaItensTarefaMae = null;
		ResultSet rs = null;
		try {
			queBuscaItensTarefaMae = new NativeSql(jdbc);
			queBuscaItensTarefaMae.appendSql(" SELECT ITT.NUTAREFA, ");
			queBuscaItensTarefaMae.appendSql("        ITT.SEQUENCIA, ");
			// Remaining mother quantity after taking out this child's share. Example: QTDORIG 10
			// and QTDFILHA 4 gives 6.
			queBuscaItensTarefaMae.appendSql("        (ITT.QTDORIG - SVAR.QTDFILHA) AS QTDRESTANTE ");
			queBuscaItensTarefaMae.appendSql(" FROM TGWITT ITT ");
			queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSVAR SVAR ON (SVAR.SEQITTMAE = ITT.SEQUENCIA) ");
			queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPMAE AND SEP.NUTAREFA = ITT.NUTAREFA) ");
			queBuscaItensTarefaMae.appendSql(" WHERE SVAR.NUSEPFILHA = :NUSEPARACAO ");

			queBuscaItensTarefaMae.setNamedParameter("NUSEPARACAO", nuSeparacaoFilha);
			rs = queBuscaItensTarefaMae.executeQuery();

			while (rs.next()) {
				BigDecimal nuTarefaMae = rs.getBigDecimal("NUTAREFA");
				BigDecimal sequenciaMae = rs.getBigDecimal("SEQUENCIA");
				BigDecimal qtdRestante = rs.getBigDecimal("QTDRESTANTE");

				PersistentLocalEntity itemTarefaMaeEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] {nuTarefaMae, sequenciaMae});
				DynamicVO itemTarefaMaeVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
				
				// The remaining amount replaces both QTDORIG and QTDDEST. At zero or below, the
				// mother item and its dependencies are removed instead.
				if (qtdRestante.doubleValue() > 0) {
					itemTarefaMaeVO.setProperty("QTDORIG", qtdRestante);
					itemTarefaMaeVO.setProperty("QTDDEST", qtdRestante);

					itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaMaeVO);
				} else {
					cancelaDependencias(itemTarefaMaeVO);
					dwfEntityFacade.removeEntity("ItemTarefa", new Object[] {nuTarefaMae, sequenciaMae});
				}
			}
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("LigacaoSeparacaoAgrupada", " this.NUSEPFILHA = ? ", new Object[]{nuSeparacaoFilha}));
		} finally {
			NativeSql.releaseResources(queBuscaItensTarefaMae);
			JdbcUtils.closeResultSet(rs);
		}
	}

	private boolean existemMaisFilhos(BigDecimal nuSeparacaoMae, JdbcWrapper jdbc) throws Exception {
		NativeSql queBuscaQuantidadeFilhos = null;
		ResultSet rs = null;
		boolean existemFilhos = false;
		
		try {
			queBuscaQuantidadeFilhos = new NativeSql(jdbc);
			// The nested aggregate with GROUP BY yields the number of distinct children of the
			// mother.
			queBuscaQuantidadeFilhos.appendSql(" SELECT SUM(COUNT(DISTINCT(NUSEPFILHA))) QTDSEPFILHAS ");
			queBuscaQuantidadeFilhos.appendSql("  FROM TGWSVAR ");
			queBuscaQuantidadeFilhos.appendSql("  WHERE NUSEPMAE = :NUSEPARACAO ");
			queBuscaQuantidadeFilhos.appendSql(" GROUP BY NUSEPFILHA ");
			
			queBuscaQuantidadeFilhos.setNamedParameter("NUSEPARACAO", nuSeparacaoMae);
			rs = queBuscaQuantidadeFilhos.executeQuery();
			
			if (rs.next()) {
				// More than 1 is required because the calling child's link is still present at
				// this point. No row means false.
				existemFilhos = rs.getInt("QTDSEPFILHAS") > 1;
			}
		} finally {
			NativeSql.releaseResources(queBuscaQuantidadeFilhos);
			JdbcUtils.closeResultSet(rs);
		}
		
		return existemFilhos;
	}
	
	public void cancelarSeparacaoAgrupada(DynamicVO separacaoVO) throws Exception {
		// Uses the given separation's NUSEPMAE, so this matches the mother and all of its
		// children.
		Collection<DynamicVO> separacoesAgrupadaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? OR this.NUSEPMAE = ? ", new Object[]{separacaoVO.asBigDecimal("NUSEPMAE"), separacaoVO.asBigDecimal("NUSEPMAE")}));
		for (DynamicVO sepAgrupadaVO : separacoesAgrupadaVO) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("QuantidadeCheckoutSeparacao", " this.NUSEPARACAO = ? ", new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
			// A zero NUSEPMAE marks the mother, which is removed with its task instead of going
			// through the regular cancellation.
			if (sepAgrupadaVO.asBigDecimalOrZero("NUSEPMAE").longValue() == 0) {				
				cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
				continue;
			}
			
			cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
		}
	}
	
	/**
	 * Dependencies go first, then items, then the separation, and last the task that they
	 * reference by NUTAREFA.
	 */
	public void cancelarSeparacaoMae(BigDecimal nuSeparacao, BigDecimal nuTarefa) throws Exception {
		processaCancelamentoDependenciasSepMae(nuTarefa);
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ", new Object[]{nuTarefa}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", " this.NUTAREFA = ? ", new Object[]{nuTarefa}));
	}

	private boolean paramSeparacaoPorAreaConferencia;
	
	public boolean docaReservadaOrdemCarga(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
		// A zero load order never reserves a dock.
		if (ordemCarga.equals(BigDecimal.ZERO)) {
			return false;
		}
		
		boolean temSeparacoesDoca = false;
		
		if (paramSeparacaoPorAreaConferencia) {
			StringBuffer where = new StringBuffer();
			where.append(" this.CODDOCA = ? ");
			where.append(" AND this.CODEMPOC = ? ");
			where.append(" AND this.ORDEMCARGA = ? ");
			where.append(" AND (SELECT COUNT(0) ");
			where.append("        FROM TGWSXN SXN ");
			where.append("       WHERE SXN.NUSEPARACAO = this.NUSEPARACAO ");
			where.append("         AND STATUSNOTA <> 'C') > 0 ");
			
			Collection<?> separacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", where.toString(), new Object[]{codDoca, codEmpOC, ordemCarga}));
			
			temSeparacoesDoca = !separacoes.isEmpty();
			
			// With no such separation and a load order not yet sent to WMS, the dock is cleared
			// from the load order.
			if (!temSeparacoesDoca && !ordemCargaEnviadaWMS(codEmpOC, ordemCarga)) {
				limpaDocaOrdemCarga(codEmpOC, ordemCarga);
			}
		}
		
		return temSeparacoesDoca;
	}

	public boolean docaReUtilizada(BigDecimal codDoca, BigDecimal nuRecebimento, BigDecimal nuSeparacao) throws Exception {
		// The dock counts as reused when another receipt, or another uncancelled separation, is on
		// it with a situation other than 6.
		Collection<?> recebimentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Recebimento", "this.CODDOCA = ? AND this.NURECEBIMENTO <> ? AND this.SITUACAO <> 6", new Object[]{codDoca, nuRecebimento}));
		boolean reutilizada = !recebimentos.isEmpty();
		if (!reutilizada) {
			Collection<?> separacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao", "this.CODDOCA = ? AND this.NUSEPARACAO <> ? AND this.SITUACAO <> 6 AND this.CANCELADA <> 'S'", new Object[]{codDoca, nuSeparacao}));
			reutilizada = !separacoes.isEmpty();
		}
		return reutilizada;
	}
}
