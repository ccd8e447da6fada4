package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Helper for dispatch orders (ODP): links and unlinks invoices, and closes, reopens and undoes the
 * order. On close it creates one freight order per partner group and splits its value over that
 * group's invoices. Runtime parameters and the freight order model are read once, in the
 * constructor.
 */
public class OrdemDespachoHelper {

	/**
	 * Session property key. It is set to true right before the freight orders of an ODP are
	 * deleted, so code reacting to those deletions can tell where they came from.
	 */
	public static final String EXCLUINDO_PEDIDOS_FRETE_ORDEM_DESPACHO = "br.com.meldaria.modelcore.comercial.OrdemDespachoHelper_EXCLUIR_PEDIDOS";
	
	private static final String ABERTA = "A";
	private static final String FECHADA = "F";
	
	// Dependencias
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;

	// Parametros
	private String paramCampoAdicionalParaFrete;
	private boolean paramAquisicaoServFreteIncluso;
	private BigDecimal paramCodModeloPedidoFrete;
	private DynamicVO modeloNotaVO;

	/**
	 * Construtor padrao.
	 *
	 * @param dwfEntityFacade Implementacao do EntityFacade.
	 * @param jdbc Implementacao do JdbcWrapper para uso em codigo nativo (SQL).
	 */
	public OrdemDespachoHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		
		inicializarParametrosVariaveis();
	}
	
	// --------------------------------------------------------------------------------------------
    // Metodos de inicializacao e de uso interno do helper
	// --------------------------------------------------------------------------------------------
	
	private void inicializarParametrosVariaveis() throws Exception {
		paramCodModeloPedidoFrete = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("mgecore.modelo.para.gerar.pedido.de.frete"));
		paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
		paramAquisicaoServFreteIncluso = MGECoreParameter.getParameterAsBoolean("mgecom.aquisicao.servico.frete.com.frete.incluso");
		
		// The two parameters choose different targets for the split freight value in ajustarNotas.
		// Rejecting the pair here is what lets ajustarNotas test them in a fixed order.
		if (paramCampoAdicionalParaFrete != null && paramAquisicaoServFreteIncluso) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02135", new Exception("Os parâmetros CAMPOCALCFRETE e AQSERVFRETINC são incompatíveis na simulação de frete automática."));
		}
		
		try {
			// The model invoice is loaded once and used as the template for every freight order
			// header. If the model is missing, the helper cannot be constructed at all.
			modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { paramCodModeloPedidoFrete });
		} catch (FinderException ex) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02136", new Exception(I18nServerSideBundle.getString("msgNenhumModeloInformado", OrdemDespachoHelper.class) + "."));
		}
	}
	
	private void validarAlteracaoOrdemDespacho(DynamicVO ordemDespachoVO) throws Exception {
		// Only a closed ODP ("F") is blocked from changes. Any other status still lets invoices be
		// linked or unlinked.
		if (FECHADA.equals(ordemDespachoVO.asString("STATUS"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02137", new Exception(I18nServerSideBundle.getString("msgOdpConcluida", OrdemDespachoHelper.class) + "."));
		}
	}
	
	private void validarConclusaoOrdemDespacho(DynamicVO ordemDespachoVO) throws Exception {
		// Closing needs status exactly "A", which is stricter than the check for changes.
		if (!ABERTA.equals(ordemDespachoVO.asString("STATUS"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02138", new Exception(I18nServerSideBundle.getString("msgOdpNaoAberta", OrdemDespachoHelper.class) + "."));
		}
	}
	
	private void validarDesfazimentoOrdemDespacho(DynamicVO ordemDespachoVO) throws Exception {
		// Undo and reopen apply only to a closed ODP. They are also refused when any freight order
		// of the ODP is no longer pending.
		if (!FECHADA.equals(ordemDespachoVO.asString("STATUS"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02139", new Exception(I18nServerSideBundle.getString("msgOdpNaoConcluida", OrdemDespachoHelper.class) + "."));
		}
		
		NativeSql quePedidosNaoPendentes = null;
		try {
			
			quePedidosNaoPendentes = new NativeSql(jdbc);
			quePedidosNaoPendentes.appendSql("SELECT COUNT(1) AS QTD ");
			quePedidosNaoPendentes.appendSql("FROM TGFCAB PF ");
			quePedidosNaoPendentes.appendSql("WHERE ");
			// Invoices with no freight order contribute -1 to the IN list instead of null.
			quePedidosNaoPendentes.appendSql("PF.NUNOTA IN (SELECT DISTINCT nullValue(CAB.NUPEDFRETE, -1) FROM TGFCAB CAB WHERE CAB.NUODP = :NUODP) ");
			quePedidosNaoPendentes.appendSql("AND PF.PENDENTE = 'N'");
			quePedidosNaoPendentes.setNamedParameter("NUODP", ordemDespachoVO.asBigDecimal("NUODP"));
			
			ResultSet rs = null;
			try {
				rs = quePedidosNaoPendentes.executeQuery();
				// Any count above zero blocks the undo. An ODP with no freight orders returns 0
				// and passes.
				if (rs.next() && rs.getInt("QTD") > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02140", new Exception(I18nServerSideBundle.getString("msgPedidosNaoPendentes", OrdemDespachoHelper.class) + "."));
				}
				
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(quePedidosNaoPendentes);
		}
	}
	
	/**
	 * Realiza validacoes dos dados da nota que serao vinculadas a odp.
	 *
	 * @param ordemDespachoVO Ordem de despacho.
	 * @param notaVO Nota a ser adicionada a ordem de despacho.
	 * @throws Exception Alguma validacao falhou.
	 */
	private void validarNota(DynamicVO ordemDespachoVO, DynamicVO notaVO) throws Exception {
		// A missing carrier or company on the ODP compares as zero, so only an invoice whose value
		// is also zero matches it.
		boolean validarTransportadora = ordemDespachoVO.asBigDecimalOrZero("CODPARCTRANSP").compareTo(notaVO.asBigDecimal("CODPARCTRANSP")) != 0;
		boolean validarEmpresa = ordemDespachoVO.asBigDecimalOrZero("CODEMP").compareTo(notaVO.asBigDecimal("CODEMP")) != 0;
		
		// Nota deve ter a mesma transportadora da ordem de despacho
		if (validarTransportadora) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02141", new Exception(I18nServerSideBundle.getString("msgTransportadoraInvalida", OrdemDespachoHelper.class) + "."));
		}

		// Nota deve ser da mesma empresa
		if (validarEmpresa) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02142", new Exception(I18nServerSideBundle.getString("msgEmpresaInvalida", OrdemDespachoHelper.class) + "."));
		}
		
		// Nota deve ter sido CONFIRMADA
		if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02143", new Exception(I18nServerSideBundle.getString("msgNotaNaoConfirmada", OrdemDespachoHelper.class, notaVO.asBigDecimal("NUNOTA")) + "."));
		}
		
		// Nota deve ter sido APROVADA
		if (!"A".equals(notaVO.asString("STATUSNFE"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02144", new Exception(I18nServerSideBundle.getString("msgNotaNaoAprovada", OrdemDespachoHelper.class, notaVO.asBigDecimal("NUNOTA")) + "."));
		}
		
		// Nota deve ter tipo de movimento V ou E
		if ("V-E".indexOf(notaVO.asString("TIPMOV")) < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02145", new Exception(I18nServerSideBundle.getString("msgNotaNaoEVenda", OrdemDespachoHelper.class) + "."));
		}
		
		// Nota nao pode estar vinculada a outra Ordem de Despacho
		if (notaVO.getProperty("NUODP") != null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02146", new Exception(I18nServerSideBundle.getString("msgNotaVinculadaAOutraOdp", OrdemDespachoHelper.class, notaVO.asBigDecimal("NUNOTA"), notaVO.getProperty("NUODP")) + "."));
		}
	}

    // --------------------------------------------------------------------------------------------
	// Implementacao dos metodos chamados pelos eventos de negocio
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Vincula notas a uma ordem de despacho.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @param nuNotaCollection Colecao de nuNota a serem incluidos na ordem de despacho.
	 * @throws Exception Se houver algum erro.
	 */
	public void vincularNotas(BigDecimal nuOdp, Collection<BigDecimal> nuNotaCollection) throws Exception {
		DynamicVO ordemDespachoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemDespacho", new Object[]{nuOdp});
		validarAlteracaoOrdemDespacho(ordemDespachoVO);
		
		// Invoices already on the ODP, grouped by partner. The freight table of each new invoice
		// is checked against these groups.
		Map<BigDecimal, Collection<DynamicVO>> notasPorParceiroVO = getNotasPorParceiroVO(nuOdp);
		
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]", new Object[]{nuNotaCollection});
		finderNotas.setMaxResults(-1);

		// Only invoices that are found get validated and linked. Numbers in the collection that
		// match no invoice are skipped without an error.
		Collection<PersistentLocalEntity> notasEntities = dwfEntityFacade.findByDynamicFinder(finderNotas);
		
		// Computed once before the loop, because it depends only on the ODP.
		final boolean isGeraPedidoFrete = isGeraPedidoFrete(ordemDespachoVO);
		
		for (PersistentLocalEntity notaEntity : notasEntities) {
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

			// Realiza validacoes dos dados da nota
			validarNota(ordemDespachoVO, notaVO);
			
			// Se a transportadora nao for ECT nem propria
			if (isGeraPedidoFrete) {
				// Valida se a tabela de frete da nota eh a mesma das demais notas do parceiro
				validarTabelaFrete(notasPorParceiroVO, notaVO);
			}
			
			notaVO.setProperty("NUODP", nuOdp);
			
			// Atualiza a nota
			notaEntity.setValueObject((EntityVO) notaVO);
			
			// Coloca a nota no mapa de notas agrupadas por parceiro
			// para validar se a tabela de frete atual esta sendo utilizada pelas demais notas que ja possuem vinculo.
			BigDecimal codParc = getCodParc(notaVO);
			
			Collection<DynamicVO> notas = notasPorParceiroVO.get(codParc);
			if (notas == null) {
				notas = new ArrayList<DynamicVO>();
				notasPorParceiroVO.put(codParc, notas);
			}
			
			notas.add(notaVO);
		}
	}

	/**
	 * Vincula uma nota a uma ordem de despacho.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @param chaveNFE Chave eletronica da nota.
	 * @throws Exception Se houver algum erro.
	 */
	public void vincularNotaPorChaveNFE(BigDecimal nuOdp, String chaveNFE) throws Exception {
		// A null key is treated as empty and rejected. Only keys of exactly 44 characters get past
		// this check.
		if (StringUtils.getNullAsEmpty(chaveNFE).length() != 44) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02147", new Exception(I18nServerSideBundle.getString("msgChaveNFEInvalida", OrdemDespachoHelper.class) + "."));
		}
		
		DynamicVO ordemDespachoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemDespacho", new Object[]{nuOdp});
		validarAlteracaoOrdemDespacho(ordemDespachoVO);
		
		Map<BigDecimal, Collection<DynamicVO>> notasPorParceiroVO = getNotasPorParceiroVO(nuOdp);
		
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ?", new Object[]{chaveNFE});
		finderNotas.setMaxResults(-1);
		// Several invoices can share the same key. Sorting by NUNOTA descending makes the next
		// lines pick the one with the highest number.
		finderNotas.setOrderBy("NUNOTA DESC");

		Collection<PersistentLocalEntity> notasEntities = dwfEntityFacade.findByDynamicFinder(finderNotas);

		if (notasEntities.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02148", new Exception(I18nServerSideBundle.getString("msgNenhumaNotaComChaveNFE", OrdemDespachoHelper.class) + "."));
		}
		
		PersistentLocalEntity notaEntity = (PersistentLocalEntity) notasEntities.iterator().next();
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

		// Realiza validacoes dos dados da nota
		validarNota(ordemDespachoVO, notaVO);
		
		// Se a transportadora nao for ECT nem propria
		if (isGeraPedidoFrete(ordemDespachoVO)) {
			// Valida se a tabela de frete da nota eh a mesma das demais notas do parceiro
			validarTabelaFrete(notasPorParceiroVO, notaVO);
		}
		
		notaVO.setProperty("NUODP", nuOdp);
		
		// Atualiza a nota
		notaEntity.setValueObject((EntityVO) notaVO);
	}	

	/**
	 * Desvincula uma nota de uma ordem de despacho.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @param nuNotaCollection Colecao de nuNota a serem excluidos da ordem de despacho.
	 * @param desvincularTodas Se true, flag indicando se todas as notas da ordem de despacho seram desvinculadas.
	 * @throws Exception Erro a desvincular.
	 */
	public void desvincularNotas(BigDecimal nuOdp, Collection<BigDecimal> nuNotaCollection, boolean desvincularTodas) throws Exception {
		DynamicVO ordemDespachoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemDespacho", new Object[]{nuOdp});
		validarAlteracaoOrdemDespacho(ordemDespachoVO);
		
		StringBuffer whereNotas = new StringBuffer();
		List parameters = new ArrayList();
		if (desvincularTodas) {
			// When every invoice is unlinked, nuNotaCollection is ignored and may be null.
			whereNotas.append("this.NUODP = ?");
			parameters.add(nuOdp);
		} else {
			whereNotas.append("$IN{this.NUNOTA}IN$ inCollection[0]");
			parameters.add(nuNotaCollection);
		}
		
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", whereNotas.toString(), parameters.toArray());
		finderNotas.setMaxResults(-1);
		
		Collection<PersistentLocalEntity> notasEntities = dwfEntityFacade.findByDynamicFinder(finderNotas);
		for (PersistentLocalEntity notaEntity : notasEntities) {
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			
			// Only the link is cleared. NUCFR, NUPEDFRETE and the freight values written on close
			// stay on the invoice.
			notaVO.setProperty("NUODP", null);
			
			// Atualiza a nota
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}	

	/**
	 * Conclui uma OdD.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @throws Exception Se houver algum erro.
	 */
	public void concluirOrdemDespacho(BigDecimal nuOdp) throws Exception {
		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[] { nuOdp });
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();

		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
				
		// Valida se a OdD pode ser fechada
		validarConclusaoOrdemDespacho(ordemDespachoVO);

		// Holds only CIF invoices. If there are none, the ODP is closed without creating any
		// freight order.
		Map<BigDecimal, Collection<PersistentLocalEntity>> notasPorParceiro = getNotasPorParceiroEntity(nuOdp);

		// Se a transportadora nao for ECT nem propria
		if (!notasPorParceiro.isEmpty() && isGeraPedidoFrete(ordemDespachoVO)) {
			
			// Simula o valor do frete para as notas
			SimulacaoFrete simulador = new SimulacaoFrete();
			simulador.setUsaTransportadoraECT(false);
			
			CACHelper cacHelper = new CACHelper();
			
			// Para cada parceiro, encontrar o frete mais barato
			Iterator<Map.Entry<BigDecimal, Collection<PersistentLocalEntity>>> it = notasPorParceiro.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<BigDecimal, Collection<PersistentLocalEntity>> entry = it.next();
				Collection<PersistentLocalEntity> notasParaFreteEntity = entry.getValue();

				Collection<DynamicVO> notasParaFreteVO = new ArrayList<DynamicVO>();
				// Ends up as the last invoice of the group. Its partner, company, nature, cost
				// center and project are copied to the freight order.
				DynamicVO notaBaseParaPedidoFreteVO = null;

				for (PersistentLocalEntity notaEntity : notasParaFreteEntity) {
					notaBaseParaPedidoFreteVO = (DynamicVO) notaEntity.getValueObject();
					notasParaFreteVO.add(notaBaseParaPedidoFreteVO);
				}

				// Efetua a simulacao de frete para essas notas
				simulador.setCodParcTransp(ordemDespachoVO.asBigDecimal("CODPARCTRANSP"));
				// This is the first non-null table among the group's invoices. It is null if none
				// of them has one.
				simulador.setNuCfr(getTabelaFrete(notasParaFreteVO));
				Collection<SimulacaoFrete.ValorFrete> valoresFrete = simulador.calcularMenoresPrecos(notasParaFreteVO);
				
				// Totais das notas
				SimulacaoFrete.TotaisCalculoFrete totalNotas = SimulacaoFrete.getTotaisCalculoFrete(notasParaFreteVO);

				// Se houver menores preços calculados nas tabelas de frete.
				// Pega o primeiro (mais barato) e inclui um pedido de frete para essas notas
				if (valoresFrete == null || valoresFrete.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02149", new Exception(I18nServerSideBundle.getString("msgCalculoFreteInvalido", OrdemDespachoHelper.class) + "."));
				}

				// Seleciona o menor frete
				SimulacaoFrete.ValorFrete vf = valoresFrete.iterator().next();
				
				// Inclui Pedido de frete
				DynamicVO pedidoFreteVO = gerarPedidoFrete(cacHelper, vf, notaBaseParaPedidoFreteVO, authInfo);
				
				// Confirma o Pedido de frete
				confirmarPedidoFrete(pedidoFreteVO);

				// Gravar o frete para cada nota, respeitando o criterio de rateio em relacao ao total do frete para as notas.
				ajustarNotas(notasParaFreteEntity, pedidoFreteVO, vf, totalNotas);
			}			
		}
		
		// Fecha a ordem de despacho
		ordemDespachoVO.setProperty("STATUS", "F");
		ordemDespachoEntity.setValueObject((EntityVO) ordemDespachoVO);
	}
	
	/**
	 * Reabre uma OdD.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @throws Exception Se houver algum erro.
	 */
	public void reabrirOrdemDespacho(BigDecimal nuOdp) throws Exception {
		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[] { nuOdp });
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();

		// The invoices stay linked. Only the status and the freight orders are undone.
		validarDesfazimentoOrdemDespacho(ordemDespachoVO);

		ordemDespachoVO.setProperty("STATUS", "A");
		ordemDespachoEntity.setValueObject((EntityVO) ordemDespachoVO);

		// Sinaliza na sessao que os pedidos de frete da ordem de despacho estao sendo excluidos
		JapeSession.putProperty(OrdemDespachoHelper.EXCLUINDO_PEDIDOS_FRETE_ORDEM_DESPACHO, true);
		// The finder locates freight orders through the invoices' NUODP. That is why this deletion
		// has to come before any unlinking.
		dwfEntityFacade.removeByCriteria(getFinderPedidosDeFrete(nuOdp));
	}
	
	/**
	 * Desfaz uma OdD.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @throws Exception Se houver algum erro.
	 */
	public void desfazerOrdemDespacho(BigDecimal nuOdp) throws Exception {
		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[]{nuOdp});
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();

		validarDesfazimentoOrdemDespacho(ordemDespachoVO);
		
		ordemDespachoVO.setProperty("STATUS", "A");
		ordemDespachoEntity.setValueObject((EntityVO) ordemDespachoVO);
		
		// Sinaliza na sessao que os pedidos de frete da ordem de despacho estao sendo excluidos
		JapeSession.putProperty(OrdemDespachoHelper.EXCLUINDO_PEDIDOS_FRETE_ORDEM_DESPACHO, true);
		// Freight orders are deleted first. After desvincularNotas clears NUODP, the subquery
		// would no longer find them.
		dwfEntityFacade.removeByCriteria(getFinderPedidosDeFrete(nuOdp));
		
		// With desvincularTodas true, the null collection is never read.
		desvincularNotas(nuOdp, null, true);
		// The ODP record is removed last, once no invoice points to it.
		dwfEntityFacade.removeEntity("OrdemDespacho", new Object[]{nuOdp});
	}
	
	/**
	 * Imprime a minuta de despacho caso seja configurado na empresa.
	 *
	 * @param nuOdp Numero unico da ordem de despacho.
	 * @throws Exception Se houver algum erro.
	 */
	public void imprimirMinuta(BigDecimal nuOdp) throws Exception {
		
		PersistentLocalEntity ordemDespachoEntity = 
				dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[]{nuOdp});
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();

		// Busca relatorio em EmpresaFinanceiro
		DynamicVO empresaFinanceiroVO = ordemDespachoVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		// Nothing is printed unless the ODP's company has a dispatch report configured in its
		// financial data.
		if (empresaFinanceiroVO != null) {
			
			DynamicVO relatorioVO = empresaFinanceiroVO.asDymamicVO("RelatorioMinutaDespacho");
			if (relatorioVO != null) {

				// Busca o modelo de impressao
				Map<String, Object> reportParams = buildReportParams(nuOdp);
				Report report = ReportManager.getInstance().getReport(relatorioVO.asBigDecimal("NURFE"), dwfEntityFacade);

				// The report runs on the helper's own JDBC connection. The same connection is
				// passed again as REPORT_CONNECTION in buildReportParams.
				JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());

				byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
			    PrintManager printManager = PrintManager.getInstance();
			    
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
				BigDecimal userId = authInfo.getUserID();
				String userName = authInfo.getName();
				String jobDescription = jasperPrint.getName();
				
				PrintInfo printInfo = new PrintInfo();
				printInfo.setCopies(1);
				printInfo.setDocument(conteudo);
				printInfo.setDocTaste(DocTaste.JASPER);
				printInfo.setDocType(DocType.RELATORIO);
				printInfo.setLocalPrinterName("SEM IMPRESSORA");
				printInfo.setJobDescription(jobDescription);
				printInfo.setUserId(userId);
				printInfo.setUserName(userName);
				printInfo.setCodEmp(ordemDespachoVO.asBigDecimal("CODEMP"));
				
				printManager.print(printInfo);
			}
		}
	}	

	// --------------------------------------------------------------------------------------------
    // Metodos para apoiar na simulacao e na geracao do pedido de frete
	// --------------------------------------------------------------------------------------------

	/**
	 * Gera um pedido de frete na tabela CAB dadas as informacoes do calculo de frete.
	 *
	 * @param cacHelper O helper de CAC.
	 * @param vf Contem o valor e os eventos do calculo do frete.
	 * @param notaBaseVO Uma nota, não importa qual, da coleção de notas aplicadas no calculo de frete.
	 * @param authInfo AutenticationInfo
	 * @throws Exception Se houver algum erro.
	 */
	private DynamicVO gerarPedidoFrete(CACHelper cacHelper, SimulacaoFrete.ValorFrete vf, DynamicVO notaBaseVO, AuthenticationInfo authInfo) throws Exception {
		// The header is persisted first so that the items can be created under its generated
		// NUNOTA.
		PrePersistEntityState cabState = getCabecalhoPrePersistEntityState(notaBaseVO, vf);
		
		cacHelper.incluirAlterarCabecalho(authInfo, cabState);
		DynamicVO pedidoFreteVO = (DynamicVO) cabState.getEntity().getValueObject();

		Collection<PrePersistEntityState> itensState = getItensPrePersistEntityState(pedidoFreteVO, vf);
		cacHelper.incluirAlterarItem(pedidoFreteVO.asBigDecimal("NUNOTA"), 
				null, authInfo, itensState, false); 
		
		return pedidoFreteVO;
	}
	
	/**
	 * Confirma o pedido de frete e todos os seus itens.
	 *
	 * @param pedidoFreteVO pedido a ser confirmado
	 * @throws Exception Se houver algum erro.
	 */
	private void confirmarPedidoFrete(DynamicVO pedidoFreteVO) throws Exception {
		
		BigDecimal nuNota = pedidoFreteVO.asBigDecimal("NUNOTA");
		
		PersistentLocalEntity pedidoFreteEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });

		// The order is confirmed by writing STATUSNOTA "L" directly on the header and on every
		// item.
		pedidoFreteVO.setProperty("STATUSNOTA", "L");
		pedidoFreteEntity.setValueObject((EntityVO) pedidoFreteVO);

		Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
		for (PersistentLocalEntity itemEntity : itensEntity)  {
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			
			itemVO.setProperty("STATUSNOTA", "L");
			itemEntity.setValueObject((EntityVO)itemVO);
		}
	}

	/**
	 * Splits the freight order's VLRNOTA across the group's invoices and writes the share, the
	 * table and the freight order number on each invoice.
	 */
	private void ajustarNotas(Collection<PersistentLocalEntity> notasParaFreteEntity, DynamicVO pedidoFreteVO, SimulacaoFrete.ValorFrete vf, SimulacaoFrete.TotaisCalculoFrete totalFreteNotas) throws Exception {
		
		// Rateio das notas
		String criterioRateio = null;
		
		// A single invoice receives 100% of the freight, so it needs no split criterion. Two or
		// more invoices require the table's criterion: M is volume, P is weight, V is invoice
		// value.
		if (notasParaFreteEntity.size() > 1) {
			criterioRateio  = StringUtils.getEmptyAsNull(vf.getTabelaFrete().getCRITERIORATFRETE());
			if (criterioRateio == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02150", new Exception(I18nServerSideBundle.getString("msgCriteiroRateioInvalido", OrdemDespachoHelper.class, vf.getTabelaFrete().getNUCFR())));
			}
		}
		
		BigDecimal totalRateado = BigDecimal.ZERO;
		
		Iterator<PersistentLocalEntity> it = notasParaFreteEntity.iterator();
		
		while (it.hasNext()) {
			PersistentLocalEntity notaEntity = it.next();
			DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();

			BigDecimal percRateio = BigDecimalUtil.CEM_VALUE;
			if (criterioRateio != null) {
				SimulacaoFrete.TotaisCalculoFrete totalCorrente = SimulacaoFrete.getTotaisCalculoFrete(cabVO);
				// Share equals the invoice's total over the group total, times 100. If the group
				// total for the chosen criterion is zero, BigDecimal.divide throws
				// ArithmeticException.
				if 	    ("M".equals(criterioRateio)) { percRateio = totalCorrente.m3.divide(totalFreteNotas.m3, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX); }
				else if ("P".equals(criterioRateio)) { percRateio = totalCorrente.peso.divide(totalFreteNotas.peso, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX); }
				else if ("V".equals(criterioRateio)) { percRateio = totalCorrente.vlrNota.divide(totalFreteNotas.vlrNota, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX); }
				else {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02150", new Exception(I18nServerSideBundle.getString("msgCriteiroRateioInvalido", OrdemDespachoHelper.class, vf.getTabelaFrete().getNUCFR())));
				}
			}
			
			// Example: VLRNOTA 100.00 split over three equal invoices gives 33.33 each, 99.99 in
			// total. The last invoice then gets 33.34, so the shares add up to exactly VLRNOTA.
			BigDecimal valorFrete = pedidoFreteVO.asBigDecimalOrZero("VLRNOTA").multiply(percRateio,BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE,BigDecimalUtil.MATH_CTX);
			valorFrete = BigDecimalUtil.getRounded(valorFrete, 2);
			
			totalRateado = totalRateado.add(valorFrete);
			// A ultima nota absorve a diferenca de arredondamento do rateio
			if (!it.hasNext()) {
				if (totalRateado.compareTo(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA")) > 0) {
					valorFrete = valorFrete.subtract(totalRateado.subtract(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA")));
				} else if (totalRateado.compareTo(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA")) < 0) {
					valorFrete = valorFrete.add(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA").subtract(totalRateado));
				}
			}
			
			// CIF invoices with TIPFRETE "S" get the value in VLRFRETECALC when the
			// included-freight parameter is on. Otherwise the value goes to the configured extra
			// field if the invoice has it, and to VLRFRETE as a last resort.
			if (paramAquisicaoServFreteIncluso
					&& ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) && "S".equals(cabVO.asString("TIPFRETE"))) {
				cabVO.setProperty("VLRFRETECALC", valorFrete);
			} else if (paramCampoAdicionalParaFrete != null && cabVO.containsProperty(paramCampoAdicionalParaFrete)) {
				cabVO.setProperty(paramCampoAdicionalParaFrete, valorFrete);
			} else {
				cabVO.setProperty("VLRFRETE", valorFrete);
			}
			
			cabVO.setProperty("NUCFR", vf.getTabelaFrete().getNUCFR());
			cabVO.setProperty("NUPEDFRETE", pedidoFreteVO.getProperty("NUNOTA"));
			
			notaEntity.setValueObject((EntityVO)cabVO);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Metodos para agrupar as notas de acordo com o parceiro.
	// --------------------------------------------------------------------------------------------
		
	private FinderWrapper getFinderNotasParaFrete(BigDecimal nuOdp) throws Exception {
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.NUODP = ?", new Object[] { nuOdp });
		finderNotas.setMaxResults(-1);
		// Orders by CODPARC, but grouping uses getCodParc. Groups sit in a HashMap, so the order
		// in which partners are processed is not defined.
		finderNotas.setOrderBy("this.CODPARC");
		return finderNotas;
	}
	
	private FinderWrapper getFinderPedidosDeFrete(BigDecimal nuOdp) throws Exception {
		// Freight orders are found through the invoices currently linked to the ODP.
		StringBuffer wherePedido = new StringBuffer("this.NUNOTA IN (SELECT DISTINCT CAB.NUPEDFRETE FROM TGFCAB CAB WHERE CAB.NUODP = ?)");
		List parameters = new ArrayList();
		
		parameters.add(nuOdp);

		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", wherePedido.toString(), parameters.toArray());
		finderNotas.setMaxResults(-1);
		finderNotas.setOrderBy("this.CODPARC");
		return finderNotas;
	}

	/**
	 * Retorna as {@link DynamicVO} das notas agrupadas por parceiro.
	 * 
	 * @param nuOdp Numero unico da odp.
	 * @return map com notas agrupadas.
	 * @throws Exception
	 */
	private Map getNotasPorParceiroVO(BigDecimal nuOdp) throws Exception {
		return getNotasPorParceiro(nuOdp, false);
	}

	/**
	 * Retorna as {@link PersistentLocalEntity} das notas agrupadas por parceiro.
	 * 
	 * @param nuOdp Numero unico da odp.
	 * @return map com notas agrupadas.
	 * @throws Exception
	 */
	private Map getNotasPorParceiroEntity(BigDecimal nuOdp) throws Exception {
		return getNotasPorParceiro(nuOdp, true);
	}
	
	/**
	 * Agrupa as notas CIF da odp por parceiro.
	 *
	 * @param nuOdp Numero unico da odp.
	 * @param isEntity Informa se retorna entity ou vo.
	 * @return map com notas agrupadas por parceiro.
	 * @throws Exception
	 */
	private Map getNotasPorParceiro(BigDecimal nuOdp, boolean isEntity) throws Exception {
		Map notasPorParceiro = new HashMap();

		Collection<PersistentLocalEntity> notasEntity = dwfEntityFacade.findByDynamicFinder(getFinderNotasParaFrete(nuOdp));
			
		for (PersistentLocalEntity notaEntity : notasEntity) {
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			
			// FOB invoices stay linked to the ODP but are never grouped, so they get no freight
			// order and no split value.
			if (!ComercialUtils.isFreteCIF(notaVO.asString("CIF_FOB"))) {
				continue;
			}
			
			BigDecimal codParc = getCodParc(notaVO);
			
			Collection notasCollection = (Collection) notasPorParceiro.get(codParc);
			if (notasCollection == null) {
				notasCollection = new ArrayList();
				notasPorParceiro.put(codParc, notasCollection);
			}
			
			if (isEntity) {
				notasCollection.add(notaEntity);
			} else {
				notasCollection.add(notaVO);
			}
		}
		
		return notasPorParceiro;
	}
	
	// --------------------------------------------------------------------------------------------
	// Metodos para gerar o pedido de frete com as informacoes
	// --------------------------------------------------------------------------------------------
		
	/**
	 * Cria o pedido de frete baseando-se em uma nota para as informacoes patronais.
	 * @param cabVO A nota de referencia
	 * @param vf O valor e o os eventos calculados de frete.
	 * @return O estado do cabecalho do pedido de frete.
	 * @throws Exception
	 */
	private PrePersistEntityState getCabecalhoPrePersistEntityState(DynamicVO cabVO, SimulacaoFrete.ValorFrete vf) throws Exception {

		// Starts from the entity defaults. Values taken from the base invoice and the freight
		// calculation are set first; the model then fills the rest.
		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		newCabVO.setProperty("VLRNOTA", vf.getTabelaFrete().getVALORCALCULADO());
		// The freight order is issued against the carrier, which becomes its partner. Its own
		// carrier is zeroed.
		newCabVO.setProperty("CODPARC", cabVO.getProperty("CODPARCTRANSP"));
		newCabVO.setProperty("CODPARCTRANSP", BigDecimal.ZERO);
		newCabVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
		newCabVO.setProperty("CODEMPNEGOC", cabVO.getProperty("CODEMP"));
		newCabVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
		newCabVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
		newCabVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
		newCabVO.setProperty("DTNEG", TimeUtils.getNow());
		newCabVO.setProperty("DTALTER", TimeUtils.getNow());
		newCabVO.setProperty("PENDENTE", "N");
		
		// Fields the model must never overwrite. CODNAT, CODCENCUS and CODPROJ are not in this
		// list, so a non-null, non-zero model value replaces the one copied from the invoice.
		Collection<String> exceptFields = new ArrayList<String>();
		exceptFields.add("NUNOTA");
		exceptFields.add("TIPMOV");
		exceptFields.add("VLRNOTA");
		exceptFields.add("CODPARC");
		exceptFields.add("CODPARCTRANSP");
		exceptFields.add("CODEMP");
		exceptFields.add("CODEMPNEGOC");
		exceptFields.add("DTNEG");
		exceptFields.add("DTALTER");
		exceptFields.add("PENDENTE");
		exceptFields.add("VOLUME");
		exceptFields.add("QTDVOL");
		exceptFields.add("CHAVENFE");
		exceptFields.add("CHAVECTE");
		exceptFields.add("STATUSNFE");
		exceptFields.add("STATUSNOTA");
		
		EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		Map<?, ?> fieldsDescriptors = cabDAO.getSQLProvider().getPersistentFieldsByName();
		for (Iterator<?> iterator = fieldsDescriptors.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
			
			String propertyName = (String) entry.getKey();
			Object value = modeloNotaVO.getProperty(propertyName);
			
			if ("CODTIPOPER".equals(propertyName)) {
				DynamicVO vo = getTopVO((BigDecimal) value);
				// The model's operation type must be a purchase order (TIPMOV "O"). Otherwise no
				// freight order is created.
				if (!"O".equals(vo.asString("TIPMOV"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02151", new Exception(I18nServerSideBundle.getString("msgModeloPedFreteInvalido", OrdemDespachoHelper.class)));
				}
				
				newCabVO.setProperty("TIPMOV", vo.getProperty("TIPMOV"));
				newCabVO.setProperty(propertyName, value);
				// DHTIPOPER and DHTIPVENDA record the version (DHALTER) of the operation type and
				// negotiation type that were found.
				newCabVO.setProperty("DHTIPOPER", vo.getProperty("DHALTER"));
			} else if ("CODTIPVENDA".equals(propertyName)) {
				DynamicVO vo = getTipoNegociacaoVO((BigDecimal) value);
				newCabVO.setProperty(propertyName, value);
				newCabVO.setProperty("DHTIPVENDA", vo.getProperty("DHALTER"));
			} else {
				boolean ehNulo = value == null;
				// Null values and BigDecimal zeros from the model are skipped so they do not
				// overwrite defaults.
				boolean ehBigDecimalZero = !ehNulo && value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0;
				
				if (!ehNulo && !ehBigDecimalZero) {
					if (!exceptFields.contains(propertyName)) {
						newCabVO.setProperty(propertyName, value);
					}
				}
			}
		}
	
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newCabVO);
			
		return cabState;
	}

	/**
	 * Gera as entidades de Itens para serem incluídos no pedido de frete com base nos detalhes do calculo de frete.
	 * @param cabVO O cabecalho do pedido de frete.
	 * @param vf O valor e os eventos calculados.
	 * @return A lista de estados dos itens para ser incluida no pedido de frete.
	 * @throws Exception
	 */
	private Collection<PrePersistEntityState> getItensPrePersistEntityState(DynamicVO cabVO, SimulacaoFrete.ValorFrete vf) throws Exception {
		
		Collection<PrePersistEntityState> itensState = new ArrayList<PrePersistEntityState>();

		SimulacaoFrete.TabelaFrete tabelaFrete = vf.getTabelaFrete();
		Collection<SimulacaoFrete.EventoCalculado> eventos = tabelaFrete.getEventos();

		// One item per calculated freight event, with quantity 1 and unit price equal to the
		// event's value. The items therefore add up to the events' total.
		for (SimulacaoFrete.EventoCalculado evc : eventos) {
			BigDecimal valorEvento = BigDecimal.valueOf(evc.VLRCALCULADO);
			
			DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventoVeiculo", new Object[]{ BigDecimal.valueOf(evc.CODEVENTO) });
			// The event's CODSERV is used as the product code of the item. An event with no
			// service raises an error.
			DynamicVO servicoVO = getServicoVO(eventoVO.asBigDecimal("CODEVENTO"), eventoVO.asBigDecimal("CODSERV"));
			
			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
			itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
			itemVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
			itemVO.setProperty("CODPROD", servicoVO.getProperty("CODPROD"));
			itemVO.setProperty("USOPROD", servicoVO.getProperty("USOPROD"));
			itemVO.setProperty("CODVOL", servicoVO.getProperty("CODVOL"));
			itemVO.setProperty("CONTROLE", " ");
			itemVO.setProperty("PENDENTE", "N");
			itemVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
			itemVO.setProperty("QTDNEG", BigDecimal.ONE);
			itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
			itemVO.setProperty("VLRUNIT", valorEvento);
			itemVO.setProperty("VLRTOT", valorEvento);
			
			PrePersistEntityState itemState = PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO);
			itensState.add(itemState);
		}
		
		return itensState;
	}

	private DynamicVO getTopVO(BigDecimal codTipOper) throws Exception {
		String msg = I18nServerSideBundle.getString("msgTopNaoEncontrada", OrdemDespachoHelper.class) + ".";

		// A null or zero operation type is rejected before any query runs.
		if (BigDecimalUtil.getValueOrZero(codTipOper).compareTo(BigDecimal.ZERO) == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02152", new Exception(msg));
		}

		// Selects the most recent version of the operation type by DHALTER.
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)", new Object[] { codTipOper });
		Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);

		if (tops.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02152", new Exception(msg));
		}

		return (DynamicVO) tops.iterator().next();
	}
	
	private DynamicVO getTipoNegociacaoVO(BigDecimal codTipVenda) throws Exception {
		String msg = I18nServerSideBundle.getString("msgTipNegogNaoEncontrado", OrdemDespachoHelper.class) + ".";

		if (codTipVenda == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02153", new Exception(msg));
		}
		
		// Selects the most recent version of the negotiation type by DHALTER.
		FinderWrapper finder = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(TPV.DHALTER) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = this.CODTIPVENDA)", new Object[] { codTipVenda });
		Collection tiposNegociacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

		if (tiposNegociacao.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02154", new Exception());
		}

		return (DynamicVO) tiposNegociacao.iterator().next();
	}

	private DynamicVO getServicoVO(BigDecimal codEvento, BigDecimal codProd) throws Exception {
		String msgErro = I18nServerSideBundle.getString("msgNenhumServicoDefinido", OrdemDespachoHelper.class, codEvento) + ".";
		
		if (codProd == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02155", new Exception(msgErro));
		}
		
		DynamicVO servicoVO = null;
		try {
			servicoVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		} catch (FinderException ex) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02155", new Exception(msgErro));
		}
		
		return servicoVO;
	}
	
	// --------------------------------------------------------------------------------------------
	// Outros metodos auxiliares
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Retorna os parametros utilizados na impressao da minuta de despacho
	 *
	 * @param nuOdp numero unico do ordem de despacho.
	 * @return parametros
	 * @throws Exception Se ocorrer algum erro.
	 */
	private Map<String, Object> buildReportParams(BigDecimal nuOdp) throws Exception {
		Map<String, Object> reportParams = new HashMap<String, Object>();
		String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));

		reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
		reportParams.put("PK_NUODP", nuOdp);
		reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		return reportParams;
	}
	
	private BigDecimal getCodParc(DynamicVO notaVO) throws Exception {
		// The destination partner takes precedence when it is positive. Otherwise CODPARC is used,
		// and a missing value becomes zero.
		return notaVO.asBigDecimalOrZero("CODPARCDEST").intValue() > 0 ? notaVO.asBigDecimalOrZero("CODPARCDEST") : notaVO.asBigDecimalOrZero("CODPARC");
	}

	private boolean isGeraPedidoFrete(DynamicVO ordemDespachoVO) throws Exception {
		Collection<BigDecimal> parceirosECT = ServicosECT.getListaParceirosECT();
		
		boolean ehParceiroECT = parceirosECT.contains(ordemDespachoVO.asBigDecimal("CODPARCTRANSP"));
		// Freight orders are generated only when the carrier is neither an ECT partner nor flagged
		// as own transport.
		return !ehParceiroECT && !ordemDespachoVO.asBoolean("Parceiro.TRANSPPROPRIA");
	}

	private void validarTabelaFrete(Map notasPorParceiroVO, DynamicVO notaVO) throws Exception {
		
		// Se a nota foi calculada com uma tabela de frete, as demais notas do mesmo parceiro
		// vinculadas a Odp devem ter usado a mesma tabela de frete.
				
		if (notaVO.asBigDecimal("NUCFR") == null) {
			return;
		}
		
		BigDecimal codParc = getCodParc(notaVO);
		
		Collection<DynamicVO> notas = (Collection<DynamicVO>) notasPorParceiroVO.get(codParc);
		if (notas != null) {
			for (DynamicVO vo : notas) {
				if (vo.asBigDecimal("NUCFR") == null) {
					continue;
				}
				
				if (vo.asBigDecimal("NUCFR").compareTo(notaVO.asBigDecimal("NUCFR")) != 0) {
					StringBuffer msg = new StringBuffer();
					
					msg.append("Não é possível vincular a nota ").append(notaVO.asBigDecimal("NUNOTA")).append(" a Ordem de Despacho. ");
					msg.append("A tabela de frete utilizada no cálculo de frete dessa nota não é a mesma das notas que já estão vinculadas a Ordem de Despacho.");
					
					throw SKError.registry(TSLevel.ERROR, "CORE_E02156", new Exception(msg.toString()));
				}
			}
		}
	}

	private BigDecimal getTabelaFrete(Collection<DynamicVO> notas) throws Exception {
		
		// Determina a tabela de frete comum das notas; notas com tabelas de frete diferentes geram erro.
		
		BigDecimal nuCfr = null;
		
		if (notas != null && !notas.isEmpty()) {
			for (DynamicVO vo : notas) {
				// The first non-null NUCFR becomes the reference, and invoices without a table are
				// ignored. Example: null, 5, null, 5 returns 5, while null, 5, 7 raises an error.
				if (nuCfr == null) {
					nuCfr = vo.asBigDecimal("NUCFR");
					continue;
				}
				
				if (vo.asBigDecimal("NUCFR") == null) {
					continue;
				}
				
				if (nuCfr.compareTo(vo.asBigDecimal("NUCFR")) != 0) {
					StringBuffer msg = new StringBuffer();
					msg.append("Não foi possível determinar a tabela de frete para o recálculo de frete. ");
					msg.append("As notas do parceiro ").append(vo.asBigDecimal("CODPARC")).append(" utilizaram tabelas diferentes para o cálculo de frete.");
					throw SKError.registry(TSLevel.ERROR, "CORE_E02157", new Exception(msg.toString()));
				}
			}
		}
		
		return nuCfr;
	}
}
