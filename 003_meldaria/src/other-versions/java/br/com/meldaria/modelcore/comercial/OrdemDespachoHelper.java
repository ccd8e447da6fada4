/*
 * Runs the life cycle of a dispatch order (OrdemDespacho): it links and unlinks CabecalhoNota
 * records through their NUODP, concludes the order, reopens or undoes it, and prints its report.
 * The constructor reads two parameters and loads a model header once, and every freight order this
 * instance generates copies that model. Concluding splits the linked notes that
 * ComercialUtils.isFreteCIF accepts into groups by destination partner. For each group it runs
 * SimulacaoFrete, creates and confirms a freight order through CACHelper, then spreads its value
 * over the notes and points their NUPEDFRETE at it. Reopening and undoing find those freight
 * orders through NUPEDFRETE to delete them.
 */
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
import java.util.Map.Entry;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperPrint;

public class OrdemDespachoHelper {

	/**
	 * Key that reabrirOrdemDespacho and desfazerOrdemDespacho set to TRUE in the JapeSession right
	 * before removing freight orders, so code reading the session during those removals can see
	 * that they come from this helper.
	 */
	public static final String EXCLUINDO_PEDIDOS_FRETE_ORDEM_DESPACHO = "br.com.meldaria.modelcore.comercial.OrdemDespachoHelper_EXCLUIR_PEDIDOS";

	/**
	 * STATUS values of an OrdemDespacho. Linking and unlinking are refused only under FECHADA,
	 * concluding needs ABERTA, and reopening or undoing needs FECHADA.
	 */
	private static final String ABERTA = "A";
	private static final String FECHADA = "F";

	/**
	 * Used for every entity lookup, update and removal in this class.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Used only for the native count in validarDesfazimentoOrdemDespacho and as the connection
	 * handed to the report.
	 */
	private JdbcWrapper jdbc;

	// Parâmetros
	private String paramCampoAdicionalParaFrete;
	/**
	 * NUNOTA of the CabecalhoNota that serves as the model for generated freight orders. It is
	 * loaded into modeloNotaVO.
	 */
	private BigDecimal paramCodModeloPedidoFrete;

	/**
	 * Loaded once by the constructor. getCabecalhoPrePersistEntityState copies its non-null,
	 * non-zero fields into each new freight order header.
	 */
	private DynamicVO modeloNotaVO;

	/**
	 * Construction fails when the model note cannot be found, so a live instance always holds a
	 * loaded modeloNotaVO.
	 */
	public OrdemDespachoHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		inicializarParametrosVariaveis();
	}

	/**
	 * An empty value for the extra-field parameter becomes null, and then ajustarNotas writes the
	 * freight to VLRFRETE. A FinderException on the model note is rethrown as a plain Exception
	 * with a localized message.
	 */
	private void inicializarParametrosVariaveis() throws Exception {
		// MODELO DE NOTA GERAR PEDIDO FRETE
		paramCodModeloPedidoFrete = BigDecimal.valueOf(MGECoreParameter.getParameterAsInt("mgecore.modelo.para.gerar.pedido.de.frete"));
		// CAMPO ADICIONAL PARA INFORMAR O CALCULO DE FRETE
		paramCampoAdicionalParaFrete = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.campo.adicional.para.gravar.calculo.frete"));
		try {
			modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { paramCodModeloPedidoFrete });
		} catch (FinderException ex) {
			throw new Exception(I18nServerSideBundle.getString("msgNenhumModeloInformado", OrdemDespachoHelper.class) + ".");
		}
	}

	/**
	 * Only a STATUS of exactly "F" blocks changes, so a null or any other status lets notes be
	 * linked or unlinked.
	 */
	private void validarAlteracaoOrdemDespacho(DynamicVO ordemDespachoVO) throws Exception {
		if (FECHADA.equals(ordemDespachoVO.asString("STATUS"))) {
			throw new Exception(I18nServerSideBundle.getString("msgOdpConcluida", OrdemDespachoHelper.class) + ".");
		}
	}

	/**
	 * Requires exactly "A". An order reopened by reabrirOrdemDespacho passes again because that
	 * method sets "A".
	 */
	private void validarConclusaoOrdemDespacho(DynamicVO ordemDespachoVO) throws Exception {
		if (!ABERTA.equals(ordemDespachoVO.asString("STATUS"))) {
			throw new Exception(I18nServerSideBundle.getString("msgOdpNaoAberta", OrdemDespachoHelper.class) + ".");
		}
	}

	/**
	 * Undoing needs a concluded order and also needs that none of its freight orders has PENDENTE
	 * = 'N'.
	 */
	private void validarDesfazimentoOrdemDespacho(DynamicVO ordemDespachoVO) throws Exception {
		if (!FECHADA.equals(ordemDespachoVO.asString("STATUS"))) {
			throw new Exception(I18nServerSideBundle.getString("msgOdpNaoConcluida", OrdemDespachoHelper.class) + ".");
		}
		// NO CASO DE HAVER PEDIDOS DE FRETE, TODOS TEM QUE ESTAR PENDENTES
		NativeSql quePedidosNaoPendentes = null;
		try {
			quePedidosNaoPendentes = new NativeSql(jdbc);
			quePedidosNaoPendentes.appendSql("SELECT COUNT(*) AS QTD ");
			quePedidosNaoPendentes.appendSql("FROM TGFCAB PF ");
			quePedidosNaoPendentes.appendSql("WHERE ");
			// nullValue maps notes without a freight order to -1, so the IN list holds no null.
			// For example, linked notes with NUPEDFRETE 500 and null give IN (500, -1), and the
			// count is 1 only if note 500 has PENDENTE 'N'.
			quePedidosNaoPendentes.appendSql("PF.NUNOTA IN (SELECT DISTINCT nullValue(CAB.NUPEDFRETE, -1) FROM TGFCAB CAB WHERE CAB.NUODP = :NUODP) ");
			quePedidosNaoPendentes.appendSql("AND PF.PENDENTE = 'N'");
			quePedidosNaoPendentes.setNamedParameter("NUODP", ordemDespachoVO.asBigDecimal("NUODP"));
			// The inner finally closes the result set and the outer one releases the statement, so
			// both are freed even when the count check throws.
			ResultSet rs = null;
			try {
				rs = quePedidosNaoPendentes.executeQuery();
				if (rs.next() && rs.getInt("QTD") > 0) {
					throw new Exception(I18nServerSideBundle.getString("msgPedidosNaoPendentes", OrdemDespachoHelper.class) + ".");
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(quePedidosNaoPendentes);
		}
	}

	/**
	 * The checks run in a fixed order and the first failure decides the message. For example, a
	 * note with a different carrier and a different company reports only the carrier. The order's
	 * carrier and company are read with null as zero. The note must also have STATUSNOTA "L",
	 * STATUSNFE "A", a TIPMOV found inside "V-E" (such as V or E), and no NUODP already set.
	 */
	private void validarNota(DynamicVO ordemDespachoVO, DynamicVO notaVO) throws Exception {

		boolean validarTransportadora = ordemDespachoVO.asBigDecimalOrZero("CODPARCTRANSP").compareTo(notaVO.asBigDecimal("CODPARCTRANSP")) != 0;
		boolean validarEmpresa = ordemDespachoVO.asBigDecimalOrZero("CODEMP").compareTo(notaVO.asBigDecimal("CODEMP")) != 0;

		if (validarTransportadora) {
			throw new Exception(I18nServerSideBundle.getString("msgTransportadoraInvalida", OrdemDespachoHelper.class) + ".");
		} else if (validarEmpresa) {
			throw new Exception(I18nServerSideBundle.getString("msgEmpresaInvalida", OrdemDespachoHelper.class) + ".");
		} else if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
			throw new Exception(I18nServerSideBundle.getString("msgNotaNaoConfirmada", OrdemDespachoHelper.class, notaVO.asBigDecimal("NUNOTA")) + ".");
		} else if (!"A".equals(notaVO.asString("STATUSNFE"))) {
			throw new Exception(I18nServerSideBundle.getString("msgNotaNaoAprovada", OrdemDespachoHelper.class, notaVO.asBigDecimal("NUNOTA")) + ".");
		} else if ("V-E".indexOf(notaVO.asString("TIPMOV")) < 0) {
			throw new Exception(I18nServerSideBundle.getString("msgNotaNaoEVenda", OrdemDespachoHelper.class) + ".");
		} else if (notaVO.getProperty("NUODP") != null) {
			throw new Exception(I18nServerSideBundle.getString("msgNotaVinculadaAOutraOdp", OrdemDespachoHelper.class, notaVO.asBigDecimal("NUNOTA"), notaVO.getProperty("NUODP")) + ".");
		}
	}

	/**
	 * Loads the order and checks its status first. All requested notes are then fetched with no
	 * result limit (-1), and numbers that match no note are simply not returned.
	 */
	public void vincularNotas(BigDecimal nuOdp, Collection<BigDecimal> nuNotaCollection) throws Exception {

		DynamicVO ordemDespachoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemDespacho", new Object[] { nuOdp });
		validarAlteracaoOrdemDespacho(ordemDespachoVO);

		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]", new Object[] { nuNotaCollection });
		finderNotas.setMaxResults(-1);
		Collection<PersistentLocalEntity> notasEntities = dwfEntityFacade.findByDynamicFinder(finderNotas);
		// Validation runs per note inside the loop. The first invalid note throws, and by then the
		// notes before it in the iteration have already had NUODP written through setValueObject.
		for (PersistentLocalEntity notaEntity : notasEntities) {
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			validarNota(ordemDespachoVO, notaVO);
			notaVO.setProperty("NUODP", nuOdp);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * The key must be exactly 44 characters, and a null key becomes empty and fails this check
	 * before any lookup.
	 */
	public void vincularNotaPorChaveNFE(BigDecimal nuOdp, String chaveNFE) throws Exception {

		if (StringUtils.getNullAsEmpty(chaveNFE).length() != 44) {
			throw new Exception(I18nServerSideBundle.getString("msgChaveNFEInvalida", OrdemDespachoHelper.class) + ".");
		}

		DynamicVO ordemDespachoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemDespacho", new Object[] { nuOdp });
		validarAlteracaoOrdemDespacho(ordemDespachoVO);

		// Sorting by NUNOTA DESC means that when several notes share the key, only the one with
		// the highest NUNOTA is validated and linked.
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ?", new Object[] { chaveNFE });
		finderNotas.setMaxResults(-1);
		finderNotas.setOrderBy("NUNOTA DESC");
		Collection<PersistentLocalEntity> notasEntities = dwfEntityFacade.findByDynamicFinder(finderNotas);
		if (notasEntities.isEmpty()) {
			throw new Exception(I18nServerSideBundle.getString("msgNenhumaNotaComChaveNFE", OrdemDespachoHelper.class) + ".");
		}
		PersistentLocalEntity notaEntity = notasEntities.iterator().next();
		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		validarNota(ordemDespachoVO, notaVO);
		notaVO.setProperty("NUODP", nuOdp);
		notaEntity.setValueObject((EntityVO) notaVO);

	}

	/**
	 * When desvincularTodas is true the selection uses NUODP only and ignores the collection,
	 * which may then be null, as desfazerOrdemDespacho passes. Otherwise it selects by the given
	 * NUNOTA list.
	 */
	public void desvincularNotas(BigDecimal nuOdp, Collection<BigDecimal> nuNotaCollection, boolean desvincularTodas) throws Exception {

		DynamicVO ordemDespachoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemDespacho", new Object[] { nuOdp });
		validarAlteracaoOrdemDespacho(ordemDespachoVO);

		StringBuffer whereNotas = new StringBuffer();
		List parameters = new ArrayList();
		if (desvincularTodas) {
			whereNotas.append("this.NUODP = ?");
			parameters.add(nuOdp);
		} else {
			whereNotas.append("$IN{this.NUNOTA}IN$ inCollection[0]");
			parameters.add(nuNotaCollection);
		}
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", whereNotas.toString(), parameters.toArray());
		finderNotas.setMaxResults(-1);
		Collection<PersistentLocalEntity> notasEntities = dwfEntityFacade.findByDynamicFinder(finderNotas);

		// Clearing NUODP is the whole unlink. NUPEDFRETE and any freight values written by
		// ajustarNotas stay on the note.
		for (PersistentLocalEntity notaEntity : notasEntities) {
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("NUODP", null);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * Validates the open status, then requires at least one linked note. Freight is generated only
	 * when the carrier is neither in the ECT partner list nor flagged as own transport. Otherwise
	 * the order closes with no freight orders. STATUS is written only after every group succeeds,
	 * so an exception in any group leaves the order unchanged by this call.
	 */
	public void concluirOrdemDespacho(BigDecimal nuOdp) throws Exception {

		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[] { nuOdp });
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

		validarConclusaoOrdemDespacho(ordemDespachoVO);

		Collection<BigDecimal> parceirosECT = ServicosECT.getListaParceirosECT();

		Collection<PersistentLocalEntity> notasEntity = dwfEntityFacade.findByDynamicFinder(getFinderNotasParaFrete(nuOdp));
		if (notasEntity.isEmpty()) {
			throw new Exception(I18nServerSideBundle.getString("msgOdpSemNotasVinculadas", OrdemDespachoHelper.class) + ".");
		}

		// Parceiro.TRANSPPROPRIA is read through the order's relation to its carrier partner.
		boolean ehParceiroECT = parceirosECT.contains(ordemDespachoVO.asBigDecimal("CODPARCTRANSP"));
		if (!ehParceiroECT && !ordemDespachoVO.asBoolean("Parceiro.TRANSPPROPRIA")) {

			// An empty map, meaning no note passed the CIF check, skips the simulation, and the
			// order is still closed below.
			Map<BigDecimal, Collection<PersistentLocalEntity>> notasPorParceiro = getNotasPorParceiro(notasEntity);
			// SEM NOTAS CIF NÃO É REALIZADA A SIMULAÇÃO DE FRETE
			if (notasPorParceiro != null && !notasPorParceiro.isEmpty()) {
				// PODE HAVER VARIAS NOTAS DE PARCEIROS DE DESTINO DIFERENTES, GERANDO UM PEDIDO DE FRETE POR PARCEIRO
				SimulacaoFrete simulador = new SimulacaoFrete();
				CACHelper cacHelper = new CACHelper();
				// Each map entry is one destination partner and yields exactly one freight order.
				// HashMap gives no fixed order in which the groups are processed.
				for (Iterator<Entry<BigDecimal, Collection<PersistentLocalEntity>>> it = notasPorParceiro.entrySet().iterator(); it.hasNext();) {
					Entry<BigDecimal, Collection<PersistentLocalEntity>> entry = it.next();
					Collection<PersistentLocalEntity> notasParaFreteEntity = entry.getValue();
					simulador.setCodParcTransp(ordemDespachoVO.asBigDecimal("CODPARCTRANSP"));
					Collection<DynamicVO> notasParaFreteVO = new ArrayList();
					DynamicVO notaBaseParaPedidoFreteVO = null;
					// The loop variable is overwritten on each pass, so the header of the last
					// note in the group becomes the base copied into the freight order.
					for (PersistentLocalEntity notaEntity : notasParaFreteEntity) {
						notaBaseParaPedidoFreteVO = (DynamicVO) notaEntity.getValueObject();
						notasParaFreteVO.add(notaBaseParaPedidoFreteVO);
					}
					Collection<SimulacaoFrete.ValorFrete> valoresFrete = simulador.calcularMenoresPrecos(notasParaFreteVO);
					// The group totals become the denominators for proration in ajustarNotas.
					SimulacaoFrete.TotaisCalculoFrete totalNotas = SimulacaoFrete.getTotaisCalculoFrete(notasParaFreteVO);
					if (valoresFrete == null || valoresFrete.isEmpty()) {
						throw new Exception(I18nServerSideBundle.getString("msgCalculoFreteInvalido", OrdemDespachoHelper.class) + ".");
					}
					// Only the first ValorFrete returned by calcularMenoresPrecos is used.
					SimulacaoFrete.ValorFrete vf = valoresFrete.iterator().next();
					DynamicVO pedidoFreteVO = gerarPedidoFrete(cacHelper, vf, notaBaseParaPedidoFreteVO, authInfo);
					// The three steps must run in this order: the header NUNOTA exists only after
					// gerarPedidoFrete, and ajustarNotas reads the order's VLRNOTA and NUNOTA.
					confirmarPedidoFrete(pedidoFreteVO);
					ajustarNotas(notasParaFreteEntity, pedidoFreteVO, vf, totalNotas);
				}
			}
		}

		ordemDespachoVO.setProperty("STATUS", FECHADA);
		ordemDespachoEntity.setValueObject((EntityVO) ordemDespachoVO);
	}

	/**
	 * Reverts a concluded order to open and deletes its freight orders, but keeps the notes
	 * linked. Their NUPEDFRETE and freight fields are not cleared here.
	 */
	public void reabrirOrdemDespacho(BigDecimal nuOdp) throws Exception {
		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[] { nuOdp });
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();

		validarDesfazimentoOrdemDespacho(ordemDespachoVO);
		ordemDespachoVO.setProperty("STATUS", ABERTA);
		ordemDespachoEntity.setValueObject((EntityVO) ordemDespachoVO);

		// Removendo os pedidos de frete
		JapeSession.putProperty(OrdemDespachoHelper.EXCLUINDO_PEDIDOS_FRETE_ORDEM_DESPACHO, Boolean.TRUE);
		// The finder locates freight orders through NUPEDFRETE on the notes still linked to this
		// order.
		dwfEntityFacade.removeByCriteria(getFinderPedidosDeFrete(nuOdp));

	}

	/**
	 * Same steps as reabrirOrdemDespacho, then it unlinks every note and deletes the order itself.
	 */
	public void desfazerOrdemDespacho(BigDecimal nuOdp) throws Exception {

		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[] { nuOdp });
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();

		validarDesfazimentoOrdemDespacho(ordemDespachoVO);
		ordemDespachoVO.setProperty("STATUS", ABERTA);
		ordemDespachoEntity.setValueObject((EntityVO) ordemDespachoVO);

		// Removendo os pedidos de frete
		JapeSession.putProperty(OrdemDespachoHelper.EXCLUINDO_PEDIDOS_FRETE_ORDEM_DESPACHO, Boolean.TRUE);
		// This must run before desvincularNotas. The freight-order finder selects through notes
		// with this NUODP, and after unlinking it would match nothing.
		dwfEntityFacade.removeByCriteria(getFinderPedidosDeFrete(nuOdp));

		// Desvinculando as notas
		desvincularNotas(nuOdp, null, true);

		// Removendo a ordem de despacho
		dwfEntityFacade.removeEntity("OrdemDespacho", new Object[] { nuOdp });
	}

	/**
	 * Does nothing, without error, when the order's company has no EmpresaFinanceiro or no
	 * RelatorioMinutaDespacho report configured.
	 */
	public void imprimirMinuta(BigDecimal nuOdp) throws Exception {

		PersistentLocalEntity ordemDespachoEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemDespacho", new Object[] { nuOdp });
		DynamicVO ordemDespachoVO = (DynamicVO) ordemDespachoEntity.getValueObject();
		DynamicVO empresaFinanceiroVO = ordemDespachoVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		if (empresaFinanceiroVO != null) {
			DynamicVO relatorioVO = empresaFinanceiroVO.asDymamicVO("RelatorioMinutaDespacho");
			if (relatorioVO != null) {
				Map<String, Object> reportParams = buildReportParams(nuOdp);
				Report report = ReportManager.getInstance().getReport(relatorioVO.asBigDecimal("NURFE"), dwfEntityFacade);
				// The report is filled on this helper's JDBC connection, which is also passed as
				// REPORT_CONNECTION in the parameters.
				JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
				byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);

				PrintManager printManager = PrintManager.getInstance();
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
				BigDecimal userId = authInfo.getUserID();
				String userName = authInfo.getName();
				String jobDescription = jasperPrint.getName();

				// Sends a single copy as a JASPER report document, using the literal printer name
				// "SEM IMPRESSORA", the JasperPrint name as the job description, and the current
				// user and the order's company.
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

	/**
	 * The header is inserted first because its NUNOTA, read back from the state's entity, is
	 * needed as the key for the items built from the freight events.
	 */
	private DynamicVO gerarPedidoFrete(CACHelper cacHelper, SimulacaoFrete.ValorFrete vf, DynamicVO notaBaseVO, AuthenticationInfo authInfo) throws Exception {
		PrePersistEntityState cabState = getCabecalhoPrePersistEntityState(notaBaseVO, vf);
		cacHelper.incluirAlterarCabecalho(authInfo, cabState);
		DynamicVO pedidoFreteVO = (DynamicVO) cabState.getEntity().getValueObject();
		Collection<PrePersistEntityState> itensState = getItensPrePersistEntityState(pedidoFreteVO, vf);
		cacHelper.incluirAlterarItem(pedidoFreteVO.asBigDecimal("NUNOTA"), null, authInfo, itensState, false);
		return pedidoFreteVO;
	}

	/**
	 * Sets STATUSNOTA "L" on the freight header and on every ItemNota with the same NUNOTA. It
	 * writes the VO passed in, not a fresh one read from the entity.
	 */
	private void confirmarPedidoFrete(DynamicVO pedidoFreteVO) throws Exception {
		BigDecimal nuNota = pedidoFreteVO.asBigDecimal("NUNOTA");
		PersistentLocalEntity pedidoFreteEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		pedidoFreteVO.setProperty("STATUSNOTA", "L");
		pedidoFreteEntity.setValueObject((EntityVO) pedidoFreteVO);
		Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
		for (PersistentLocalEntity itemEntity : itensEntity) {
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("STATUSNOTA", "L");
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * A single note takes 100% and needs no criterion. With several notes, CRITERIORATFRETE from
	 * the freight table must be "M" (m3), "P" (weight) or "V" (note value), and anything else
	 * throws. Each share is the note total divided by the group total, times 100. A group total of
	 * zero makes BigDecimal.divide throw ArithmeticException.
	 */
	private void ajustarNotas(Collection<PersistentLocalEntity> notasParaFreteEntity, DynamicVO pedidoFreteVO, SimulacaoFrete.ValorFrete vf,
			SimulacaoFrete.TotaisCalculoFrete totalFreteNotas) throws Exception {
		String criterioRateio = null;
		// Recuperando o criterio de rateio
		if (notasParaFreteEntity.size() > 1) {
			criterioRateio = StringUtils.getEmptyAsNull(vf.getTabelaFrete().getCRITERIORATFRETE());
			if (criterioRateio == null) {
				throw new Exception(I18nServerSideBundle.getString("msgCriteiroRateioInvalido", OrdemDespachoHelper.class, vf.getTabelaFrete().getNUCFR()));
			}
		}
		BigDecimal totalRateado = BigDecimal.ZERO;
		for (Iterator<PersistentLocalEntity> it = notasParaFreteEntity.iterator(); it.hasNext();) {
			PersistentLocalEntity notaEntity = it.next();
			DynamicVO cabVO = (DynamicVO) notaEntity.getValueObject();
			BigDecimal percRateio = BigDecimalUtil.CEM_VALUE;
			if (criterioRateio != null) {
				SimulacaoFrete.TotaisCalculoFrete totalCorrente = SimulacaoFrete.getTotaisCalculoFrete(cabVO);
				if ("M".equals(criterioRateio)) {
					// POR METRO CUBICO
					percRateio = totalCorrente.m3.divide(totalFreteNotas.m3, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
				} else if ("P".equals(criterioRateio)) {
					// POR PESO
					percRateio = totalCorrente.peso.divide(totalFreteNotas.peso, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
				} else if ("V".equals(criterioRateio)) {
					// POR VALOR DA NOTA
					percRateio = totalCorrente.vlrNota.divide(totalFreteNotas.vlrNota, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
				} else {
					throw new Exception(I18nServerSideBundle.getString("msgCriteiroRateioInvalido", OrdemDespachoHelper.class, vf.getTabelaFrete().getNUCFR()));
				}
			}
			// Each value is rounded to 2 places, and the last note takes the difference. For
			// example, 100.00 split evenly over three notes gives 33.33 each, the running total is
			// 99.99, and the last note gets 33.34.
			BigDecimal valorFrete = pedidoFreteVO.asBigDecimalOrZero("VLRNOTA").multiply(percRateio, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			valorFrete = BigDecimalUtil.getRounded(valorFrete, 2);
			totalRateado = totalRateado.add(valorFrete);
			// Ultima nota do rateio
			if (!it.hasNext()) {
				// Ajustando o valor para que no final a soma do rateio seja igual ao valor
				// calculado para a tabela de frete
				if (totalRateado.compareTo(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA")) > 0) {
					valorFrete = valorFrete.subtract(totalRateado.subtract(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA")));
				} else if (totalRateado.compareTo(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA")) < 0) {
					valorFrete = valorFrete.add(pedidoFreteVO.asBigDecimalOrZero("VLRNOTA").subtract(totalRateado));
				}
			}
			// The value goes to the parameterized extra field only when that property exists on
			// the note VO. Otherwise it goes to VLRFRETE.
			if (paramCampoAdicionalParaFrete != null && cabVO.containsProperty(paramCampoAdicionalParaFrete)) {
				cabVO.setProperty(paramCampoAdicionalParaFrete, valorFrete);
			} else {
				cabVO.setProperty("VLRFRETE", valorFrete);
			}
			// NUPEDFRETE is the link that getFinderPedidosDeFrete and
			// validarDesfazimentoOrdemDespacho later follow back to the freight order.
			cabVO.setProperty("NUPEDFRETE", pedidoFreteVO.getProperty("NUNOTA"));
			notaEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * Has no result limit and is ordered by CODPARC. Grouping in getNotasPorParceiro uses a
	 * HashMap, so this order does not fix the group order.
	 */
	private FinderWrapper getFinderNotasParaFrete(BigDecimal nuOdp) throws Exception {
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "this.NUODP = ?", new Object[] { nuOdp });
		finderNotas.setMaxResults(-1);
		finderNotas.setOrderBy("this.CODPARC");
		return finderNotas;
	}

	private FinderWrapper getFinderPedidosDeFrete(BigDecimal nuOdp) throws Exception {
		// The subquery gathers the NUPEDFRETE of every note linked to the order. removeByCriteria
		// deletes exactly those headers.
		StringBuffer wherePedido = new StringBuffer("this.NUNOTA IN (SELECT DISTINCT CAB.NUPEDFRETE FROM TGFCAB CAB WHERE CAB.NUODP = ?)");
		List parameters = new ArrayList();
		parameters.add(nuOdp);
		FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", wherePedido.toString(), parameters.toArray());
		finderNotas.setMaxResults(-1);
		finderNotas.setOrderBy("this.CODPARC");
		return finderNotas;
	}

	/**
	 * Skips notes that are not CIF. The key is CODPARCDEST when it is positive, otherwise CODPARC,
	 * with null read as zero. For example, a note with CODPARCDEST 0 and CODPARC 7 goes to group
	 * 7.
	 */
	private Map<BigDecimal, Collection<PersistentLocalEntity>> getNotasPorParceiro(Collection<PersistentLocalEntity> notasEntity) throws Exception {
		Map<BigDecimal, Collection<PersistentLocalEntity>> notasPorParceiro = new HashMap();
		for (PersistentLocalEntity notaEntity : notasEntity) {
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			// VERIFICANDO SE O FRETE É CIF OU FOB
			if (!ComercialUtils.isFreteCIF(notaVO.asString("CIF_FOB"))) {
				continue;
			}
			BigDecimal codParc = notaVO.asBigDecimalOrZero("CODPARCDEST").intValue() > 0 ? notaVO.asBigDecimalOrZero("CODPARCDEST") : notaVO.asBigDecimalOrZero("CODPARC");
			Collection<PersistentLocalEntity> notasCollection = notasPorParceiro.get(codParc);
			if (notasCollection == null) {
				notasCollection = new ArrayList();
				notasPorParceiro.put(codParc, notasCollection);
			}
			notasCollection.add(notaEntity);
		}
		return notasPorParceiro;
	}

	/**
	 * The freight header takes the base note's carrier as CODPARC with CODPARCTRANSP zero, the
	 * note's company as CODEMP and CODEMPNEGOC, the current time, and PENDENTE "N". CODNAT,
	 * CODCENCUS and CODPROJ are not in exceptFields, so non-null, non-zero model values overwrite
	 * the ones copied from the note.
	 */
	private PrePersistEntityState getCabecalhoPrePersistEntityState(DynamicVO cabVO, SimulacaoFrete.ValorFrete vf) throws Exception {
		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		newCabVO.setProperty("VLRNOTA", vf.getTabelaFrete().getVALORCALCULADO());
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

		Collection<String> exceptFields = new ArrayList();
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
		// Walks every persistent field of CabecalhoNota and copies the model's value unless it is
		// null, a BigDecimal equal to zero, or an excepted field. CODTIPOPER and CODTIPVENDA are
		// instead resolved to their latest versions.
		for (Iterator<?> iterator = fieldsDescriptors.entrySet().iterator(); iterator.hasNext();) {
			Entry<?, ?> entry = (Entry<?, ?>) iterator.next();
			String propertyName = (String) entry.getKey();
			Object value = modeloNotaVO.getProperty(propertyName);
			if ("CODTIPOPER".equals(propertyName)) {
				DynamicVO vo = getTopVO((BigDecimal) value);
				// The model's operation type must have TIPMOV "O". Its TIPMOV and DHALTER become
				// the header's TIPMOV and DHTIPOPER.
				if (!"O".equals(vo.asString("TIPMOV"))) {
					throw new Exception(I18nServerSideBundle.getString("msgModeloPedFreteInvalido", OrdemDespachoHelper.class));
				}
				newCabVO.setProperty("TIPMOV", vo.getProperty("TIPMOV"));
				newCabVO.setProperty(propertyName, value);
				newCabVO.setProperty("DHTIPOPER", vo.getProperty("DHALTER"));
			} else if ("CODTIPVENDA".equals(propertyName)) {
				DynamicVO vo = getTipoNegociacaoVO((BigDecimal) value);
				newCabVO.setProperty(propertyName, value);
				newCabVO.setProperty("DHTIPVENDA", vo.getProperty("DHALTER"));
			} else {
				boolean ehNulo = value == null;
				boolean ehBigDecimalZero = !ehNulo && ((value instanceof BigDecimal)) && (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0);
				if (!ehNulo && !ehBigDecimalZero && !exceptFields.contains(propertyName)) {
					newCabVO.setProperty(propertyName, value);
				}
			}
		}
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", newCabVO);
		return cabState;
	}

	/**
	 * Builds one ItemNota for each calculated event: quantity 1, no discount, and unit and total
	 * value both equal to the event value. The product is the service set on the EventoVeiculo.
	 */
	private Collection<PrePersistEntityState> getItensPrePersistEntityState(DynamicVO cabVO, SimulacaoFrete.ValorFrete vf) throws Exception {
		Collection<PrePersistEntityState> itensState = new ArrayList();
		SimulacaoFrete.TabelaFrete tabelaFrete = vf.getTabelaFrete();
		Collection<SimulacaoFrete.EventoCalculado> eventos = tabelaFrete.getEventos();
		for (SimulacaoFrete.EventoCalculado evc : eventos) {
			BigDecimal valorEvento = BigDecimal.valueOf(evc.VLRCALCULADO);
			DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventoVeiculo", new Object[] { BigDecimal.valueOf(evc.CODEVENTO) });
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

	/**
	 * A null or zero code is rejected. The finder keeps only the row with the greatest DHALTER for
	 * that CODTIPOPER, so the latest version is returned.
	 */
	private DynamicVO getTopVO(BigDecimal codTipOper) throws Exception {
		String msg = I18nServerSideBundle.getString("msgTopNaoEncontrada", OrdemDespachoHelper.class) + ".";
		if (BigDecimalUtil.getValueOrZero(codTipOper).compareTo(BigDecimal.ZERO) == 0) {
			throw new Exception(msg);
		}
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)", new Object[] { codTipOper });
		Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);
		if (tops.isEmpty()) {
			throw new Exception(msg);
		}
		return (DynamicVO) tops.iterator().next();
	}

	/**
	 * Only null is rejected here, not zero. As in getTopVO, the row with the greatest DHALTER is
	 * chosen.
	 */
	private DynamicVO getTipoNegociacaoVO(BigDecimal codTipVenda) throws Exception {
		String msg = I18nServerSideBundle.getString("msgTipNegogNaoEncontrado", OrdemDespachoHelper.class) + ".";
		if (codTipVenda == null) {
			throw new Exception(msg);
		}
		FinderWrapper finder = new FinderWrapper("TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(TPV.DHALTER) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = this.CODTIPVENDA)", new Object[] { codTipVenda });
		Collection tiposNegociacao = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (tiposNegociacao.isEmpty()) {
			throw new Exception();
		}
		return (DynamicVO) tiposNegociacao.iterator().next();
	}

	/**
	 * A missing CODSERV or a product that cannot be found both raise the same message, which names
	 * the event code.
	 */
	private DynamicVO getServicoVO(BigDecimal codEvento, BigDecimal codProd) throws Exception {
		String msgErro = I18nServerSideBundle.getString("msgNenhumServicoDefinido", OrdemDespachoHelper.class, codEvento) + ".";
		if (codProd == null) {
			throw new Exception(msgErro);
		}
		DynamicVO servicoVO;
		try {
			servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
			return servicoVO;
		} catch (FinderException ex) {
			throw new Exception(msgErro);
		}
	}

	/**
	 * An empty model-folder parameter is passed as null in PDIR_MODELO. The order key and the
	 * current user's ID and name fill the remaining parameters.
	 */
	private Map<String, Object> buildReportParams(BigDecimal nuOdp) throws Exception {
		Map<String, Object> reportParams = new HashMap();
		String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
		reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
		reportParams.put("PK_NUODP", nuOdp);
		reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
		return reportParams;
	}
}
