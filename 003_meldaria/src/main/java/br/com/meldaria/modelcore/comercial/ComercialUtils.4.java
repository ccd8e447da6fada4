package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers for commercial documents: duplicating records, classifying movement types and
 * fiscal documents, reversing financial entries, and finding the city where a CT-e starts.
 */
public class ComercialUtils {
	/**
	 * Field names whose keys are in this map are not copied by duplicar. Only the key matters; the
	 * value is never read.
	 */
	private static Map<String, Object> camposNaoCopiados;
	public static Map<BigDecimal, String> campoCustoGerenteOnLine;
	public static Map<String, String> campoCustoTipoNegociacao;

	/**
	 * Copies the apportionment rows of origin "E" from nuNotaOrig to nuNotaDest. The parameter
	 * chooses which entity is copied: RateioVeiculo or RateioRecDesp. No rows means nothing is
	 * created.
	 */
	public static void duplicarRateio(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, EntityFacade dwfEntityFacade) throws Exception {
		boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
		if(paramRateioPorVeiculo) {
			Collection<?> rateiosVeic = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioVeiculo", "this.ORIGEM = ? and this.NUFIN = ?", new Object[]{"E",nuNotaOrig}));
			Iterator<?> ite = rateiosVeic.iterator();
			while (ite.hasNext()) {
				DynamicVO rateioVeicVO = (DynamicVO) ite.next();
				// The found VO itself is changed and created again as a new row, so every other
				// column, ORIGEM included, is carried over. Only the owner, user and change time
				// are replaced.
				rateioVeicVO.setProperty("NUFIN",nuNotaDest);
				rateioVeicVO.setProperty("CODUSU",AuthenticationInfo.getCurrent().getUserID());
				rateioVeicVO.setProperty("DTALTER",new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioVeiculo",(EntityVO) rateioVeicVO);
			}
		} else {
			Collection<?> rateios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? and this.NUFIN = ?", new Object[]{"E",nuNotaOrig}));
			Iterator<?> ite = rateios.iterator();
			while (ite.hasNext()) {
				DynamicVO rateioVO = (DynamicVO) ite.next();
				rateioVO.setProperty("NUFIN",nuNotaDest);
				rateioVO.setProperty("CODUSU",AuthenticationInfo.getCurrent().getUserID());
				rateioVO.setProperty("DTALTER",new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioRecDesp",(EntityVO) rateioVO);
			}
		}
	}

	/**
	 * Builds a new VO from the entity defaults and copies every property except the excluded
	 * names. Excluded fields keep their default values.
	 */
	public static DynamicVO duplicar(String entityName, DynamicVO originalVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName);
		for (Iterator<?> ite = originalVO.iterator(); ite.hasNext();) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			if (!camposNaoCopiados.containsKey(fieldName)) {
				cloneVO.setProperty(fieldName,voProperty.getValue());
			}
		}
		return cloneVO;
	}

	public static boolean ehCompra(String tipMov) {
		// An empty tipMov counts as a purchase, because indexOf of an empty string is 0. So does a
		// fragment such as "O-". A null tipMov throws NullPointerException.
		if ("O-C-E".indexOf(tipMov)>-1) {
			return true;
		}
		return false;
	}

	public static boolean ehEntrada(String tipMov) {
		// Unlike ehCompra, a null tipMov returns false here.
		if ((tipMov != null)&&("O-C-D".indexOf(tipMov)>-1)) {
			return true;
		}
		return false;
	}

	public static boolean ehEntrada(String atualLivFis, String tipMov) {
		// "E" is an entry whatever tipMov is. "N" depends on tipMov, and any other value is never
		// an entry. tipMov is read only when atualLivFis is "N", so a null tipMov throws only in
		// that case.
		if (("E".equals(atualLivFis)) || (("N".equals(atualLivFis)) && ("O-C-D".indexOf(tipMov)>-1)) ) {
			return true;
		}
		return false;
	}

	//
	// EmpresaNFE
	//
	public static boolean ehEmpNFE(DynamicVO cabVO) {
		// A null, empty or "0" value means the company does not emit NF-e. Any other value means
		// it does.
		if ((StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.NFE"))!=null)&&(!"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.NFE")))) {
			return true;
		}
		return false;
	}

	//
	// EmpresaCTE
	//
	public static boolean ehEmpCTE(DynamicVO cabVO) {
		if ((StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"))!=null)&&(!"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE")))) {
			return true;
		}
		return false;
	}

	//
	// EmpresaNFSE
	//
	public static boolean ehEmpresaNFSE(DynamicVO cabVO) {
		String empresaNFSe = StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.NFSE"));
		// Any non-null value found inside "1-2" counts, for example "1" or "2".
		if ((empresaNFSe!=null) && ("1-2".indexOf(empresaNFSe) > -1)) {
			return true;
		}
		return false;
	}

	//
	// Lote RPS
	//
	public static boolean ehLoteRPS(DynamicVO cabVO) {
		BigDecimal marcacao = cabVO.asBigDecimal("TPEMISNFSE");
		// intValue truncates, so a value of 2.7 also counts as 2.
		if ((marcacao != null) && (marcacao.intValue() == 2)) {
			return true;
		}
		return false;
	}

	public static boolean ehNFE(DynamicVO cabVO) {
		// All three must hold: the TOP emits NF-e, the company emits NF-e, and the model is 55 or
		// 65.
		if ((ehTopNFE(cabVO))&&(ehEmpNFE(cabVO))&&((ehModeloDocumentoFiscalNFE(cabVO)||(ehModeloDocumentoFiscalNFCE(cabVO))))) {
			return true;
		}
		return false;
	}

	//
	// CTE
	//
	public static boolean ehCTE(DynamicVO cabVO) {
		if ((ehTopCTE(cabVO))&&(ehEmpCTE(cabVO))&&(ehModeloDocumentoFiscalCTE(cabVO))) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalNFE(DynamicVO cabVO) {
		if (cabVO.asInt("TipoOperacao.CODMODDOC") == 55) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalCTE(DynamicVO cabVO) {
		int codigoModeloDocumento = cabVO.asInt("TipoOperacao.CODMODDOC");
		if ((codigoModeloDocumento == 8) || (codigoModeloDocumento == 57)) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalNFCE(DynamicVO cabVO) {
		if (cabVO.asInt("TipoOperacao.CODMODDOC") == 65) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalCF_SAT(DynamicVO cabVO) {
		if (cabVO.asInt("TipoOperacao.CODMODDOC") == 59) {
			return true;
		}
		return false;
	}

	public static boolean ehNFEAprovada(DynamicVO cabVO) {
		if (ehNFE(cabVO) && "A".equals(cabVO.asString("STATUSNFE"))) {
			return true;
		}
		return false;
	}

	public static boolean ehNFSE(DynamicVO cabVO) {
		if ((ehTopNFSE(cabVO))&&(ehEmpresaNFSE(cabVO))) {
			return true;
		}
		return false;
	}

	public static boolean ehNFSEAprovada(DynamicVO cabVO) {
		if ((ehTopNFSE(cabVO)) && (ehEmpresaNFSE(cabVO)) && "A".equals(cabVO.asString("STATUSNFSE"))) {
			return true;
		}
		return false;
	}

	public static boolean ehRequisicao(String tipMov) {
		if ("J-Q-L".indexOf(tipMov)>-1) {
			return true;
		}
		return false;
	}

	public static boolean ehTopNFE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFE");
		return ehTopNFE(tipoEmissao);
	}

	public static boolean ehTopNFE(String tipoEmissao) {
		// Single codes N, C, A or D match. Because of indexOf, fragments such as "N-C" match as
		// well.
		if((!StringUtils.isEmpty(tipoEmissao))&&("N-C-A-D".indexOf(tipoEmissao)>-1)) {
			return true;
		}
		return false;
	}

	public static boolean ehTopCTE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.CTE");
		// Only "N" or "E" qualify.
		if((!StringUtils.isEmpty(tipoEmissao))&&(("N".equals(tipoEmissao))||("E".equals(tipoEmissao)))) {
			return true;
		}
		return false;
	}

	public static boolean ehTopNFSE(DynamicVO cabVO) {
		String topNFSe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFSE"));
		return "N".equals(topNFSe);
	}

	public static boolean ehTransferencia(String tipMov) {
		// Matches "T" and also the empty string.
		if ("T".indexOf(tipMov)>-1) {
			return true;
		}
		return false;
	}

	public static boolean ehVenda(String tipMov) {
		// Because of indexOf, the empty string and fragments such as "P-V" also count as a sale.
		if (("P-V-D".indexOf(tipMov)>-1)) {
			return true;
		}
		return false;
	}

	public static void estornaFinanceiro(BigDecimal nuNota, BigDecimal codUsuLogado, EntityFacade entityFacade) throws Exception {
		Collection<PersistentLocalEntity> financeiros = entityFacade.findByDynamicFinder(new FinderWrapper("Financeiro","this.NUNOTA = ?", new Object[] {nuNota}));
		FinderWrapper criteriaMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND this.NROUNICO = ?");
		for (PersistentLocalEntity financeiro : financeiros) {
			DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();
			BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");
			// One FinderWrapper is reused for every Financeiro, so its argument must be reset to
			// the current NUFIN before each use.
			criteriaMovCaixa.setFinderArguments(new Object[] {nuFin});
			BigDecimal nuBco = financeiroVO.asBigDecimal("NUBCO");
			if (nuBco != null) {
				entityFacade.removeEntity("MovimentoBancario", new Object[]{nuBco});
			}
			// The check runs on the same criteria, and therefore the same NUFIN, just before those
			// cash rows are removed. Keep this order.
			validarExclusaoDoCaixa(criteriaMovCaixa, codUsuLogado, entityFacade);
			entityFacade.removeByCriteria(criteriaMovCaixa);
			// The settlement is undone by clearing the bank link and the settlement time. The
			// settlement operation type is set to zero, not null, and its timestamp is set to a
			// fixed default.
			financeiroVO.setProperty("NUBCO", null);
			financeiroVO.setProperty("DHBAIXA", null);
			financeiroVO.setProperty("CODTIPOPERBAIXA",BigDecimal.ZERO);
			financeiroVO.setProperty("DHTIPOPERBAIXA",TimeUtils.toTimestamp("01/01/1998"));
			financeiro.setValueObject((EntityVO)financeiroVO);
		}
	}

	public static void excluirFaturamentoFrete(DynamicVO cabVO, EntityFacade entityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = (entityFacade).getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.loadSql(ComercialUtils.class,"queBuscaFaturaPedFrete.sql");
			nativeSql.setNamedParameter("NUNOTAORIG",cabVO.getProperty("NUNOTAPEDFRET"));
			nativeSql.setNamedParameter("NUMERO",cabVO.getProperty("NUMNOTA"));
			nativeSql.setNamedParameter("DTEMISSAO",cabVO.getProperty("DTNEG"));
			nativeSql.setNamedParameter("VLRNOTA",cabVO.getProperty("VLRNOTA"));
			ResultSet rs = nativeSql.executeQuery();
			// Every invoice the query matches is removed. The session is closed in finally, even
			// when a removal fails.
			while (rs.next()) {
				(entityFacade).removeEntity("CabecalhoNota", new Object[]{rs.getBigDecimal("NUNOTA")});
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static void removeRelacionamentosCTe(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		Object[] params = new Object[] {cabVO.asBigDecimal("NUNOTA")};
		dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("SeguroTransporte","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MotoristaCTe","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("DocumentoAnterior","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaConhecimentoTransporte","this.NUNOTA = ?", params));
	}

	public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor) throws Exception {
		return getArvoreVendedores(codVendedor, null, null);
	}

	public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor, BigDecimal codCentroCusto, String sql) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// The tree is built inside the try block, so it is complete before finally closes the
			// session it reads from.
			return new ArvoreVendedores(codVendedor, codCentroCusto, jdbcWrapper, sql).montaArvore();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static BigDecimal getBonificacaoMaximaGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = (EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			NativeSql queDescMaxGrupo = new NativeSql(jdbc);
			queDescMaxGrupo.appendSql(" SELECT BONIFMAX");
			queDescMaxGrupo.appendSql(" FROM TGFDMG");
			queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
			queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
			// MIN picks a single CODTAB when one NUTAB maps to several.
			queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
			// Both date bounds are inclusive. When no range covers the date, the method returns
			// null.
			queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
			queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
			// Only the first row is returned, which is the one with the lowest DESCMAX.
			queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
			queDescMaxGrupo.setNamedParameter("CODEMP",codEmp);
			queDescMaxGrupo.setNamedParameter("CODGRUPOPROD",codGrupoProd);
			queDescMaxGrupo.setNamedParameter("NUTAB",nuTab);
			queDescMaxGrupo.setNamedParameter("DTNEG",data);
			ResultSet rset = queDescMaxGrupo.executeQuery();
			if (!rset.next()) {
				return null;
			} else {
				return rset.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getCampoCustoGerenteOnLine() throws Exception {
		// BigDecimal.equals depends on scale, so a parameter value of 1.0 does not find an entry
		// keyed 1. An unmatched value throws instead of returning null.
		BigDecimal tipoCustoGerenteOnLine = (BigDecimal) MGECoreParameter.getParameter("com.tipo.custo");
		String campoCusto = campoCustoGerenteOnLine.get(tipoCustoGerenteOnLine);
		if (campoCusto == null) {
			throw new IllegalStateException("Parâmetro 'GOL-TIPOCUSTO' com valor desconhecido: " + tipoCustoGerenteOnLine);
		}
		return campoCusto;
	}

	public static String getCampoCustoTipoOperacao(String topUSARPRECOCUSTO) throws Exception {
		String campoCusto = campoCustoTipoNegociacao.get(topUSARPRECOCUSTO);
		if (campoCusto == null) {
			throw new IllegalStateException("Configuração de preço da TOP com valor desconhecido: " + topUSARPRECOCUSTO);
		}
		return campoCusto;
	}

	//
	// Retorna o objeto Cidade do Parceiro da Coleta (se houver)
	//
	private static DynamicVO getCidadeParceiroColeta(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		Collection<?> parceiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro","this.CODPARC in (SELECT CODPARC FROM TGFNCE WHERE NUNOTA = ? AND TIPO = 'C' AND TIPOTRANSP = 0)", new Object[] {nuNota}));
		if (!parceiros.isEmpty()) {
			// Only the first collection partner found is used. When none is found, the method
			// returns null.
			DynamicVO parcVO = (DynamicVO) ((PersistentLocalEntity) parceiros.iterator().next()).getValueObject();
			return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcVO.asBigDecimal("CODCID")});
		}
		return null;
	}

	//
	// Retorna o objeto Cidade do Parceiro da Entrega (se houver)
	//
	private static DynamicVO getCidadeParceiroEntrega(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		Collection<?> entregas = dwfFacade.findByDynamicFinder(new FinderWrapper("ColetaEntregaPorNota","this.NUNOTA = ? AND this.TIPO = 'E' AND this.TIPOTRANSP = 0 AND this.CODPARC > 0", new Object[] {nuNota}));
		DynamicVO cidadeVO = null;
		if (!entregas.isEmpty()) {
			DynamicVO entregaVO = (DynamicVO) ((PersistentLocalEntity) entregas.iterator().next()).getValueObject();
			BigDecimal codParc = entregaVO.asBigDecimal("CODPARC");
			DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParc});
			// The delivery city of the partner complement is used when it is greater than zero.
			// Otherwise the partner's own CODCID is used.
			if ((parcVO.asDymamicVO("ComplementoParc")!=null)&&(parcVO.asInt("ComplementoParc.CODCIDENTREGA")>0)) {
				cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
			} else {
				cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcVO.asBigDecimal("CODCID")});
			}
		}
		return cidadeVO;
	}

	//
	// Retorna o objeto Cidade de início do CT-e da nota informada
	//
	public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		DynamicVO cidParcRemVO = getCidadeParceiroColeta(nuNota, dwfFacade);
		// The collection partner's city takes precedence. Otherwise the partner is chosen by
		// TIPSERVCTE: the consignee for 2 or 3, the sender for any other value.
		if (cidParcRemVO == null) {
			DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			int tipoServico = cteVO.asInt("TipoOperacao.TIPSERVCTE");
			BigDecimal codParcRem = null;
			String tipoParceiro = null;
			if (tipoServico == 3) {
				codParcRem = cteVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
				tipoParceiro = "Consignatário (Expedidor)";
			} else {
				if (tipoServico == 2) {
					codParcRem = cteVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
					tipoParceiro = "Consignatário (Expedidor)";
				} else {
					codParcRem = cteVO.asBigDecimalOrZero("CODPARCREMETENTE");
					tipoParceiro = "Remetente";
				}
			}
			// asBigDecimalOrZero turns a missing code into 0, so an absent partner and a zero
			// partner fail the same way. Negative codes fail too.
			if (codParcRem.intValue() <= 0) {
				throw new Exception("O parceiro " + tipoParceiro + " do CT-e não foi informado.");
			}
			DynamicVO parcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRem});
			BigDecimal codCidRem = parcRemVO.asBigDecimalOrZero("CODCID");
			// Only zero is rejected here. A negative city code is passed on to the lookup.
			if (codCidRem.intValue() == 0) {
				throw new Exception("A cidade do parceiro " + tipoParceiro + " não foi informada.");
			}
			cidParcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {codCidRem});
		}
		return cidParcRemVO;
	}

}
