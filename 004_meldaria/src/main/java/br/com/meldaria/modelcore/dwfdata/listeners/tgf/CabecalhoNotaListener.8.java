package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.StatementContext;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

    private void validaCamposImpostos(DynamicVO cabNotaVO, DynamicVO topVO) throws Exception {
    	DynamicVO empFinVo = null;
    	
    	try {
    		empFinVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabNotaVO.asBigDecimalOrZero("CODEMP"));
    	} catch (Exception e) {
    		// Any lookup failure is reported as company not found.
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00912", new Exception("Empresa não encontrada"));
    	}
    	
    	if (topVO.asBigDecimal("CODMODDOC").intValue() == 6) {
    		BigDecimal tpLigacao = cabNotaVO.asBigDecimalOrZero("TPLIGACAO");
    		
    		// When the company requires the values on the note, they are validated. Otherwise the
    		// note's values are replaced by the company's.
    		if (empFinVo.asBoolean("TPLIGACAOINF")) {
    			if (tpLigacao.intValue() < 1 || tpLigacao.intValue() > 3) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00914", new PersistenceException("Valor do campo \"Cód.Tipo de Ligação\" deve estar entre 1 e 3."));
    			}
    			
    			int codGrupoTensao = 0;
    			
    			try {
    				// A null or non-numeric code fails with the same error as an out-of-range one.
    				// "01" parses to 1 and passes.
    				codGrupoTensao = Integer.parseInt(cabNotaVO.asString("CODGRUPOTENSAO"));
    			} catch (Exception e) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00915", new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14."));
    			}
    			
    			if (codGrupoTensao < 1 || codGrupoTensao > 14) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00915", new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14."));
    			}
    		} else {
    			// Sem informacao na nota, assume os valores da empresa
    			cabNotaVO.setProperty("TPLIGACAO", empFinVo.asBigDecimalOrZero("TPLIGACAO"));
    			cabNotaVO.setProperty("CODGRUPOTENSAO", empFinVo.asString("CODGRUPOTENSAO"));
    			cabNotaVO.setProperty("CLASCONS", empFinVo.asString("CLASCONS_ENERG"));
    		}
    	} else if (topVO.asBigDecimal("CODMODDOC").intValue() == 21 || topVO.asBigDecimal("CODMODDOC").intValue() == 22) {
    		BigDecimal tpAssinante = cabNotaVO.asBigDecimalOrZero("TPASSINANTE");
    		
    		if (empFinVo.asBoolean("TPASSINANTEINF")) {
    			if (tpAssinante.intValue() < 1 || tpAssinante.intValue() > 6) {
    				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00913", new PersistenceException("Valor do campo \"Cód.Tipo de Assinante\" deve estar entre 1 e 6."));
    			}
    		} else {
    			cabNotaVO.setProperty("TPASSINANTE", empFinVo.asBigDecimalOrZero("TPASSINANTE"));
    		}
    	}
    }

    private void validaSerieGlobal(DynamicVO cabVO, DynamicVO topVO) throws Exception {
    	String tipMov = cabVO.asString("TIPMOV");
    	
    	// Series are removed only for notes classified as entry or exit.
    	if (NumeroSerieGlobalHelper.ehNotaEntrada(tipMov, topVO) || NumeroSerieGlobalHelper.ehNotaSaida(tipMov, topVO)) {
    		NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
    	}
    }

    private void inserePedidoPorEvento(BigDecimal nuNota) throws Exception {
    	JapeSession.SessionHandle hnd = null;
    	
    	try {
    		hnd = JapeSession.open();
    		
    		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		DynamicVO pedidoPorEventoVO = null;
    		
    		FinderWrapper finder = new FinderWrapper("PedidoPorEvento", "this.NUNOTA = ?", new Object[] { nuNota });
    		Collection<PersistentLocalEntity> notasEvento = dwfEntityFacade.findByDynamicFinder(finder);
    		
    		// Creates the row only when none exists for this NUNOTA. This keeps one event order
    		// per note when the hook runs again.
    		if (notasEvento == null || notasEvento.isEmpty()) {
    			pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PedidoPorEvento");
    			pedidoPorEventoVO.setProperty("NUNOTA", nuNota);
    			
    			dwfEntityFacade.createEntity("PedidoPorEvento", (EntityVO) pedidoPorEventoVO);
    		}
    	} finally {
    		// The session is closed even when the lookup or insert fails.
    		JapeSession.close(hnd);
    	}
    }

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
        boolean isIntegrarPedidosEvento = "S".equals(StatementContext.getCurrent().get("top.INTEGRAEVENTO"));
        
        // Either context flag lets processing in. The TOP's own INTEGRAEVENTO still decides
        // whether an event order is created.
        if (isIntegrarPedidosEvento || (Boolean) StatementContext.getCurrent().get("atu.metas")) {
			DynamicVO notaVO = (DynamicVO) event.getVo();
			DynamicVO topVO = this.getTopVO(notaVO);
			
			if ("S".equals(topVO.asString("INTEGRAEVENTO"))) {
				BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
				this.inserePedidoPorEvento(nuNota);
			}
        }
	}
	
    private TipoOperacaoVO getTopVO(DynamicVO notaVO) throws Exception {
    	TipoOperacaoVO topVO = null;
    	
    	// With no TOP version date on the note, the version with the latest DHALTER is used. Its
    	// date is written back to the note, so later lookups use the exact key. No version at all
    	// aborts with CORE_E00916.
    	if (notaVO.asTimestamp("DHTIPOPER") == null) {
            // Achar a TOP com max(dhalter), nao eh o ideal mas nesse caso se nao achar retornando a TOP com maior DHALTER ja eh o suficiente
            FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[]{notaVO.asBigDecimal("CODTIPOPER")});

            Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);

            if (tops.isEmpty()) {
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00916", new javax.resource.spi.IllegalStateException("TOP não encontrada."));
            }

            topVO = (TipoOperacaoVO) tops.iterator().next();
            notaVO.setProperty("DHTIPOPER", topVO.getDHALTER());
    	} else {
    		topVO = (TipoOperacaoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{notaVO.asBigDecimal("CODTIPOPER"), notaVO.asTimestamp("DHTIPOPER")}, TipoOperacaoVO.class);
    	}
    	
    	return topVO;
    }
    
    private void validaPartilhaDifal(DynamicVO oldNotaVO, DynamicVO notaVO, DynamicVO topVO, boolean isDifalCTE) throws Exception {
    	ImpostosHelpper helpper = new ImpostosHelpper();
        DynamicVO parcVO = null;
        
        if (isDifalCTE) {
        	// For a CT-e DIFAL the destination partner decides consumer-final status, not the
        	// note's partner.
        	parcVO = (DynamicVO) notaVO.getProperty("ParceiroDestino");
        } else {
        	parcVO = (DynamicVO) notaVO.getProperty("Parceiro");
        }
        
        // Without a partner, the note is never treated as consumer final.
        boolean ehConsumidorFinal =  (parcVO != null && "C".equals(ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), topVO, parcVO)));
        
        BigDecimal oldPercDifal = helpper.getPercPartilhaDifal(oldNotaVO, ehConsumidorFinal);
        BigDecimal newPercDifal = helpper.getPercPartilhaDifal(notaVO, ehConsumidorFinal);
        
        // A change from zero to a positive percentage only raises a session flag. A change between
        // two different positive values recalculates the rows here. A drop to zero, or no change,
        // does nothing.
        if (oldPercDifal.doubleValue() == 0 && newPercDifal.doubleValue() > 0) { 
        	JapeSession.putProperty("br.com.meldaria.modelcore.dwfdata.listeners.tgf.CabecalhoNotaListener.IncluirPercentualDifal", true);
        } else if (oldPercDifal.doubleValue() > 0 && newPercDifal.doubleValue() > 0 && oldPercDifal.doubleValue() != newPercDifal.doubleValue()) {
	    	this.recalculaValoresDifal(notaVO, newPercDifal);
        }
	}
    
    private void recalculaValoresDifal(DynamicVO notaVO, BigDecimal newPercDifal) throws Exception {
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	
    	BigDecimal totalPercDifal = BigDecimal.ZERO;
    	BigDecimal newVlrIcmsDifDest = BigDecimal.ZERO;
    	BigDecimal newVlrIcmsDifRem = BigDecimal.ZERO;
    	
    	BigDecimal totalDifalDest = BigDecimal.ZERO;
    	BigDecimal totalDifalRem = BigDecimal.ZERO;
    	
    	boolean ehNFE = ComercialUtils.ehNFE(notaVO);
    	
    	// Only rows with CODIMP 1 and a positive sharing percentage are redistributed. Rows at
    	// zero keep their values.
    	FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.PERCPARTDIFAL > 0", new Object[] { notaVO.asBigDecimal("NUNOTA"), 1 });
    	Collection<PersistentLocalEntity> impostos = dwfEntityFacade.findByDynamicFinder(finder);
    	
    	for (PersistentLocalEntity impostoEntity : impostos) {
    		DynamicVO impostoVO = (DynamicVO) impostoEntity.getValueObject();
    		
    		// This is reassigned, not accumulated, for each tax row. It holds that item's combined
    		// destination and sender DIFAL value, which is split again at the new percentage.
    		totalPercDifal = impostoVO.asBigDecimalOrZero("VLRDIFALDEST").add(impostoVO.asBigDecimalOrZero("VLRDIFALREM"));
    		
    		// The destination share is rounded to 2 places and the sender gets the remainder, so
    		// the pair always adds back to the old total. For example, a total of 10.01 at 33.33%
    		// gives destination 3.34 and sender 6.67.
    		newVlrIcmsDifDest = BigDecimalUtil.getRounded(totalPercDifal.multiply(newPercDifal.divide(BigDecimalUtil.CEM_VALUE)), 2);
    		newVlrIcmsDifRem = totalPercDifal.subtract(newVlrIcmsDifDest);
    		
    		impostoVO.setProperty("PERCPARTDIFAL", newPercDifal);
    		impostoVO.setProperty("VLRDIFALDEST", newVlrIcmsDifDest);
    		impostoVO.setProperty("VLRDIFALREM", newVlrIcmsDifRem);
    		impostoEntity.setValueObject((EntityVO) impostoVO);
    		
    		if (ehNFE) {
	    		totalDifalDest = totalDifalDest.add(newVlrIcmsDifDest);
	    		totalDifalRem = totalDifalRem.add(newVlrIcmsDifRem);
    		}
    	}
    	
    	// Header totals are rewritten only for NF-e. Other notes get only their item rows updated.
    	if (ehNFE) {
	    	notaVO.setProperty("VLRICMSDIFALDEST", totalDifalDest);
	    	notaVO.setProperty("VLRICMSDIFALREM", totalDifalRem);
    	}
    }
	
	private void atualizarOrdemServico(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		final boolean atualizarParceiroOS = MGECoreParameter.getParameterAsBoolean("mge.com.atualizar.parceiro.ordem.servico");
		
		if (atualizarParceiroOS) {
			try {
				
				// This allows partner changes on closed service orders. It is always set back to
				// false afterwards, even on failure, whatever its earlier value.
				JapeSession.putProperty("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", true);
				
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				// Service orders still tied to the old partner are moved to the note's new
				// partner.
				final Collection<PersistentLocalEntity> ordensServicoEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("OrdemServico", "this.NUNOTA = ? AND this.CODPARC = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), oldCabVO.asBigDecimal("CODPARC") }));
	
				for (PersistentLocalEntity ordemServicoEntity : ordensServicoEntity) {
					final DynamicVO ordermServicoVO = (DynamicVO) ordemServicoEntity.getValueObject();
					
					ordermServicoVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
					
					ordemServicoEntity.setValueObject((EntityVO) ordermServicoVO);
				}
				
			} finally {
				JapeSession.putProperty("br.com.meldaria.mgecom.ignorar.validacao.alteracao.OSFechada", false);
			}
		}
	}
	
	/** Verifica se tem um pedido de frete originado de uma despacho de carga*/  
	private void validarPedidoFreteOrdemDespacho(JdbcWrapper jdbc, DynamicVO cabVO) throws Exception{
		// Deletion started by the dispatch order itself bypasses this check.
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.OrdemDespachoHelper_EXCLUIR_PEDIDOS", false)) {
			// Deixa excluir se a exclusao vier da própria OrdemDespacho
			return;
		}
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try{			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TGFCAB CAB WHERE CAB.NUPEDFRETE = :NUPEDFRETE");
			sql.setNamedParameter("NUPEDFRETE", cabVO.asBigDecimal("NUNOTA"));
			
			rs = sql.executeQuery();
			
			// Any note that references this one through NUPEDFRETE blocks the deletion.
			if (rs.next()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00917", new Exception("Não é possivel excluir um pedido de frete originado da Ordem de Despacho."));
			}
			
		}finally{
			JdbcUtils.closeResultSet(rs);
	        NativeSql.releaseResources(sql);
		}
		
	}
	
	private void validarUtilizacaoContrato(DynamicVO notaVO) throws Exception {
		// Validation runs when the session property is absent.
		final boolean validar = JapeSession.getPropertyAsBoolean("br.com.meldaria.contratos.microcity.gerarPedidoCompras", true);
		if (validar && MGECoreParameter.getParameterAsBoolean("com.apresentar.apenas.contratos.parceiro") && notaVO.asBigDecimal("NUMCONTRATO") != null) {
			final FinderWrapper findContrato = new FinderWrapper("Contrato",  "(this.CODPARC = ? OR this.CODPARC IN (SELECT CODPARC FROM TSIEMP WHERE CODEMP = ?) ) AND this.CODEMP = ? AND this.NUMCONTRATO = ?", new Object[] { notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("NUMCONTRATO") });
			final Collection contratos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(findContrato);
	
			// The contract number is cleared only when the lookup returns an empty collection. A
			// null result leaves it as is.
			if (contratos != null && contratos.isEmpty()) {
				notaVO.setProperty("NUMCONTRATO", null);
			}
		}
	}
	
	private void resolveNotaVinculadaMDFe(JdbcWrapper jdbc, DynamicVO cabVO) throws Exception {
		NativeSql sqlNotaMDFe;
		ResultSet rsetNotaMDFe = null;
		
		try {
			// Third-party NF-e skip the MDF-e link check.
			if (!NFeUtils.ehNFeDeTerceiro(cabVO)) {
				sqlNotaMDFe = new NativeSql(jdbc);
				sqlNotaMDFe.loadSql(this.getClass(), "queExisteVinculoAoMDFe.sql");
				
				sqlNotaMDFe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				
				rsetNotaMDFe = sqlNotaMDFe.executeQuery();
				
				if (rsetNotaMDFe.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00918", new Exception(
						"Nota vinculada à um MDF-e, para realizar qualquer alteração ou exclusão da nota é preciso desvincular a mesma do\n" +
						"MDF-e."
					));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNotaMDFe);
		}
	}
}
