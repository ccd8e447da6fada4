/*
 * Serves the dashboard's service calls. Each public method reads its request, either the XML body
 * (usually a "gol" child) or the JSON body, opens a JapeSession and, in all methods but
 * getVendedores, a JdbcWrapper from the DWF facade. It hands the query work to helper classes and
 * writes the answer into the response body as XML elements, as JSON wrapped in a CDATA "json"
 * element, or by returning the JSON request object after the helper has worked on it. Wrapper and
 * session are closed in each method's finally block. The two methods that rethrow through
 * throwsMGEExceptionRollingBack depend on setSessionContext having stored the container context
 * first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.business.registroapuracao.RegistroApuracaoICMSService;
import br.com.meldaria.modelcore.business.registroapuracao.RegistroApuracaoIPIService;
import br.com.meldaria.modelcore.business.registroapuracao.helper.RegistroApuracaoHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.ImpostosHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.PainelGraficoHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.PontoEquilibrioGadgetHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless by design apart from the container context: every call builds its own helpers, filters
 * and connection, so nothing carries over between requests.
 */
public class GerenteOnLineSPBean implements SessionBean {
	
	/**
	 * Assigned by the container through setSessionContext and read only by
	 * throwsMGEExceptionRollingBack to mark the current transaction for rollback.
	 */
	private SessionContext context;

	/**
	 * Builds a "resultadosGerais" element with up to four sections. Each section needs two things:
	 * its request flag set to true, and the user's matching access right from UsuarioUtil.
	 */
	public void getResultadosGerais(ServiceContext ctx) throws Exception {		
		Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
		// "1" or "yes" turns that section off.
		boolean atualizarVendas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "vendas"));
		boolean atualizarCompras = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "compras"));
		boolean atualizarReceitas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "rec"));
		boolean atualizarDespesas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(golElement, "desp"));
		// The reference date is looked up in three steps: the "dtRef" attribute, then "DTREF",
		// then today. A request carrying only DTREF uses that value. A request carrying neither
		// uses today.
		Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(golElement, "dtRef");
		if (dtRef == null) {
			dtRef = XMLUtils.getAttributeAsTimestamp(golElement, "DTREF");
		}
		if (dtRef == null) {
			dtRef = new Timestamp(TimeUtils.getToday());
		}
		

		// Both handles start as null outside the try so the finally block can release whatever was
		// actually opened. jdbc stays null if a failure happens before getJdbcWrapper returns,
		// hence the null check below.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {			
			hnd = JapeSession.open();
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// The flag is true only when the dialect code equals 1. It is passed to FiltersGOL,
			// which builds the filters from the request.
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			// realiza a montagem do objeto de configuração do Gerente Online
			final GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo)ctx.getAutentication()).getUserID());
			// Cria uma instância do helper do Gerente Online (que será usada apenas em uma conexão)
			final GerenteOnLineHelper gerenteOnLine = new GerenteOnLineHelper(jdbc, config);
			// Set before any query method is called on the helper.
			gerenteOnLine.setRemoveSQLCommentsGOL(true);
			
			// Loaded once per call for the authenticated user. Its permitir/exibir checks gate the
			// four sections below independently of the request flags.
			UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(config.getUserID(), entityFacade);
			
			// Filters are parsed from the same "gol" element and copied into the helper through
			// the setters before any query runs. Vendas and compras also receive filtersGOL
			// directly, while receitas and despesas get only dtRef, so whatever filtering applies
			// to them comes from the state already held by the helper.
			FiltersGOL filtersGOL = new FiltersGOL(golElement, isSqlServer);
			gerenteOnLine.setEmpresas(filtersGOL.getEmpresas());
			gerenteOnLine.setParceiros(filtersGOL.getParceiros());
			gerenteOnLine.setCRs(filtersGOL.getCRs());
			gerenteOnLine.setTOPs(filtersGOL.getTOPs());
			gerenteOnLine.setCidades(filtersGOL.getCidades());
			gerenteOnLine.setEstados(filtersGOL.getEstados());
			gerenteOnLine.setGerentes(filtersGOL.getGerentes());
			gerenteOnLine.setGrupoProdutos(filtersGOL.getGrupoProdutos());
			gerenteOnLine.setProdutos(filtersGOL.getProdutos());
			gerenteOnLine.setNaturezas(filtersGOL.getNaturezas());
			gerenteOnLine.setProjetos(filtersGOL.getProjetos());
			gerenteOnLine.setRegioesVenda(filtersGOL.getRegioesVenda());
			gerenteOnLine.setVendedores(filtersGOL.getVendedores());
			
			Element resultadosGeraisElement = new Element("resultadosGerais");

			// Sections are appended in a fixed order: vendas, compras, receitas, despesas. A
			// section that is switched off or not permitted is absent from the XML rather than
			// present and empty.
			if (atualizarVendas && acessos.permitirVendas()) {
				GerenteOnLineHelper.Resultado vendas = gerenteOnLine.getVendas(dtRef, filtersGOL);
				// The overload of processarResultado is chosen by the static type: Resultado here
				// and for compras, ResultadoRecDesp for receitas and despesas.
				resultadosGeraisElement.addContent(processarResultado(vendas , "vendas"));
			}
			if (atualizarCompras && acessos.permitirCompras()) {
				GerenteOnLineHelper.Resultado compras = gerenteOnLine.getCompras(dtRef, filtersGOL);
				resultadosGeraisElement.addContent(processarResultado(compras, "compras"));
			}
			if (atualizarReceitas && acessos.exibirReceitas()) {				
				GerenteOnLineHelper.ResultadoRecDesp receitas = gerenteOnLine.getReceitas(dtRef);
				resultadosGeraisElement.addContent(processarResultado(receitas, "receitas"));
			}
			if (atualizarDespesas && acessos.exibirDespesas()) {
				GerenteOnLineHelper.ResultadoRecDesp despesas = gerenteOnLine.getDespesas(dtRef);
				resultadosGeraisElement.addContent(processarResultado(despesas, "despesas"));
			}
			// The element is attached to the response only after every requested section has been
			// computed, so an exception in any query leaves the body without a partial
			// "resultadosGerais".
			ctx.getBodyElement().addContent(resultadosGeraisElement);
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			JapeSession.close(hnd);
		}
	 }	

		
	/**
	 * Returns the four operating-cycle figures from PainelGraficoHelper for a required reference
	 * date and an optional company.
	 */
	public void getCicloOperacional(ServiceContext ctx) throws Exception {
		Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");

		Timestamp dtRef = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtRef");
		// A missing EMPRESA attribute makes JDOM return null. The value then goes through
		// getEmptyAsNull before reaching the helper.
		String empresa = StringUtils.getEmptyAsNull(golElement.getAttributeValue("EMPRESA"));

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// realiza a montagem do objeto de configuração do Gerente Online
			final GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo)ctx.getAutentication()).getUserID());

			// obtem os dados do ciclo operacional
			PainelGraficoHelper painelGrafico = new PainelGraficoHelper(jdbc, config);
			// The helper receives the same config built from the authenticated user as the other
			// dashboard calls, so results follow that user's configuration.
			PainelGraficoHelper.DadosCicloOperacional dadosCicloOperacional = painelGrafico.getDadosCicloOperacional(dtRef, empresa);
			
			Element cicloOperacionalElement = new Element("cicloOperacional");
			// Each figure becomes its own child element named after the field: pme, pmpc, pmrv and
			// vendasDia.
			XMLUtils.addContentElement(cicloOperacionalElement, "pme", dadosCicloOperacional.pme);
			XMLUtils.addContentElement(cicloOperacionalElement, "pmpc", dadosCicloOperacional.pmpc);
			XMLUtils.addContentElement(cicloOperacionalElement, "pmrv", dadosCicloOperacional.pmrv);
			XMLUtils.addContentElement(cicloOperacionalElement, "vendasDia", dadosCicloOperacional.vendasDia);
			
			ctx.getBodyElement().addContent(cicloOperacionalElement);			
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds the tax-book summary from ImpostosHelper. When the parameter "com.gol.usar.icms.ipi"
	 * is on, it then adds the ICMS and IPI adjustment figures from the apuração services to the
	 * credit, debit and balance totals.
	 */
	public void getLivrosFiscais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();			
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");
			final Timestamp dtInicial = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtIni"); 
			final Timestamp dtFinal = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtFin"); 			
			// Moves the final date to the end of its own day so records dated on the last day fall
			// inside the range. For example, a dtFin at midnight of the 31st now covers all of the
			// 31st. This changes the Timestamp object in place.
			dtFinal.setTime(TimeUtils.getDayEndNotMillisecond(dtFinal.getTime()));
			FiltersGOL filtersGOL = new FiltersGOL(golElement, isSqlServer);

			// The company filter comes as a string: it can be null, a single code, or a
			// comma-separated list of codes.
			String codemp = filtersGOL.getEmpresas();
			
			boolean usarInfoIcmsIpi = (Boolean) MGECoreParameter.getParameter("com.gol.usar.icms.ipi");

			ImpostosHelper.DadosLivrosFiscais livrosFiscais = new ImpostosHelper.DadosLivrosFiscais();
			
			// realiza a montagem do objeto de configuração do Gerente Online
			final GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo)ctx.getAutentication()).getUserID());
			// Cria uma instância do helper do Gerente Online (que será usada apenas em uma conexão)			
			ImpostosHelper impostos = new ImpostosHelper(jdbc, config, filtersGOL);
			
			// Monta dados do objeto livros
			livrosFiscais = impostos.getLivrosFiscais(dtInicial, dtFinal);
		
			if (usarInfoIcmsIpi) {				
				// With no company filter and exactly one row in TSIEMP, that row's CODEMP is used.
				// With two or more companies and no filter, codemp stays null and the check below
				// fails.
				if (codemp == null && NativeSql.getBigDecimal("COUNT(1)", "TSIEMP", null).compareTo(BigDecimal.ONE) == 0) {
					codemp = NativeSql.getBigDecimal("CODEMP", "TSIEMP", null).toString();
				}
				
				// The adjustment figures are computed per company, so exactly one code is
				// required. For example, "1,2" splits into two parts and raises the error
				// registered as CORE_E06578, while "1" passes.
				if (codemp == null || codemp.isEmpty() || codemp.split(",").length > 1) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06578", new Exception("Quando 'Usar informa\u00c3\u00a7\u00c3\u00b5es da apura\u00c3\u00a7\u00c3\u00a3o de ICMS/IPI' estiver marcado, \u00c3\u00a9 necess\u00c3\u00a1rio selecionar no filtro somente uma Empresa"));					
				}
				
				// The ICMS service takes dates as dd/MM/yyyy strings, while the IPI service
				// further down takes the Timestamps themselves.
				final BigDecimal codEmp = BigDecimalUtil.valueOf(codemp);
				final String dataInicial = TimeUtils.formataDDMMYYYY(dtInicial);
				final String dataFinal = TimeUtils.formataDDMMYYYY(dtFinal);
				final String tipoICMS = "C";
				final boolean imprimeApenasImob = false;
				
				final RegistroApuracaoICMSService service = new RegistroApuracaoICMSService(jdbc, EntityFacadeFactory.getDWFFacade());
				// The returned map holds totals by integer code. Codes 2, 3, 6 and 7 are read
				// below.
				HashMap<Integer, BigDecimal> totaisICMS = service.demonstrativos(codEmp, dataInicial, tipoICMS, BigDecimal.ZERO);
						
				// Other debits are the code 2 total from the demonstrativos plus the TGFAJD
				// adjustments for code 2. Other credits follow the same pattern with code 6.
				final BigDecimal outrosDebitos = RegistroApuracaoHelper.somaValores(RegistroApuracaoHelper.buscarTotalDoCodigo(totaisICMS, 2),  service.buscaDemonstrativosTGFAJD(codEmp, dataInicial, dataFinal, 2, tipoICMS, imprimeApenasImob));
				final BigDecimal outrosCreditos = RegistroApuracaoHelper.somaValores(RegistroApuracaoHelper.buscarTotalDoCodigo(totaisICMS, 6), service.buscaDemonstrativosTGFAJD(codEmp, dataInicial, dataFinal, 6, tipoICMS, imprimeApenasImob));

				livrosFiscais.vlrIcmsOutrosCreditos = outrosCreditos;
				livrosFiscais.vlrIcmsEstornoDebitos = RegistroApuracaoHelper.buscarTotalDoCodigo(totaisICMS, 7);
				// Each total is updated only after its component fields are assigned, because the
				// sum reads those fields. Credits add other credits and the code 7 reversal;
				// debits add other debits and the code 3 reversal. For example, credits 100 + 10 +
				// 5 = 115 and debits 80 + 4 + 1 = 85, giving saldoICMS 30.
				livrosFiscais.totalCreditoICMS = livrosFiscais.totalCreditoICMS.add(livrosFiscais.vlrIcmsOutrosCreditos).add(livrosFiscais.vlrIcmsEstornoDebitos);
				livrosFiscais.vlrIcmsOutrosDebitos = outrosDebitos;
				livrosFiscais.vlrIcmsEstornoCreditos = RegistroApuracaoHelper.buscarTotalDoCodigo(totaisICMS, 3);
				livrosFiscais.totalDebitoICMS = livrosFiscais.totalDebitoICMS.add(livrosFiscais.vlrIcmsOutrosDebitos).add(livrosFiscais.vlrIcmsEstornoCreditos);
				livrosFiscais.saldoICMS = livrosFiscais.totalCreditoICMS.subtract(livrosFiscais.totalDebitoICMS);

				// The constructor takes the facade first and the wrapper second, the reverse of
				// the ICMS service above.
				final RegistroApuracaoIPIService serviceIpi = new RegistroApuracaoIPIService(EntityFacadeFactory.getDWFFacade(), jdbc);
				
				final RegistroApuracaoIPIService.DemonstrativoIPI demonstrativosIpi = serviceIpi.getDemonstrativosFromDataBase(codEmp, dtInicial, dtFinal);

				livrosFiscais.vlrIpiOutrosCreditos = demonstrativosIpi.getNroOutrosCreditos();
				livrosFiscais.vlrIpiEstornoDebitos = demonstrativosIpi.getNroEstornoDebitos();
				// IPI follows the same rule as ICMS: credit total plus other credits and debit
				// reversals, debit total plus other debits and credit reversals, and the balance
				// is credit minus debit.
				livrosFiscais.totalCreditoIPI = livrosFiscais.totalCreditoIPI.add(livrosFiscais.vlrIpiOutrosCreditos).add(livrosFiscais.vlrIpiEstornoDebitos);
				livrosFiscais.vlrIpiOutrosDebitos = demonstrativosIpi.getNroOutrosDebitos();
				livrosFiscais.vlrIpiEstornoCreditos = demonstrativosIpi.getNroEstornoCreditos();
				livrosFiscais.totalDebitoIPI = livrosFiscais.totalDebitoIPI.add(livrosFiscais.vlrIpiOutrosDebitos).add(livrosFiscais.vlrIpiEstornoCreditos);				
				livrosFiscais.saldoIPI = livrosFiscais.totalCreditoIPI.subtract(livrosFiscais.totalDebitoIPI);
			}
			
			// The whole DadosLivrosFiscais object, including any adjusted totals, is turned into
			// XML under a "livros" element.
			ctx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(livrosFiscais, "livros"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the PIS/COFINS figures for a required date range. The end date is stretched to the
	 * end of its day, as in getLivrosFiscais. The result is written under an "impostos" element.
	 */
	public void getPISCOFINS(ServiceContext ctx) throws Exception {
		Element golElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "gol");

		final Timestamp dtInicial = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtIni"); 
		final Timestamp dtFinal = XMLUtils.getRequiredAttributeAsTimestamp(golElement, "dtFin");		
		dtFinal.setTime(TimeUtils.getDayEndNotMillisecond(dtFinal.getTime()));
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			boolean isSqlServer = jdbc.getDialect() == 1;
			final GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo)ctx.getAutentication()).getUserID());
			FiltersGOL filtersGOL = new FiltersGOL(golElement, isSqlServer);
			ImpostosHelper impostos = new ImpostosHelper(jdbc, config, filtersGOL);
			// The helper gets the filters parsed from the same "gol" element, so company and other
			// filters narrow the totals.
			ImpostosHelper.DadosPISCOFINS livrosFiscais = impostos.getPISCOFINS(dtInicial, dtFinal);
			ctx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(livrosFiscais, "impostos"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Splits all sellers into two lists. The "selecionados" list holds the user's stored choice,
	 * in the order saved in the parameter. The "disponiveis" list holds every other seller, in the
	 * order the finder returns them. For example, a parameter of "3-1-9" with sellers 1, 2 and 3
	 * yields disponiveis [2] and selecionados [3, 1]; code 9 is dropped because no seller matches
	 * it.
	 */
	public void getVendedores(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			String paramSelecionados = (String) MGECoreParameter.getParameter("com.gol.vendedores.selecionados", ((AuthenticationInfo)ctx.getAutentication()).getUserID().intValue());
			
			// StringTokenizer skips empty tokens, so "1--2" gives two codes. A non-numeric token
			// makes the BigDecimal constructor throw NumberFormatException.
			StringTokenizer tokenizer = new StringTokenizer(paramSelecionados, "-");
			Map<BigDecimal, String> selecionados = new LinkedHashMap<BigDecimal, String>();
			while(tokenizer.hasMoreTokens()) {			
				// The value starts as null and is filled only when a matching seller is found. A
				// repeated code keeps its first position, because re-putting a key into a
				// LinkedHashMap does not move it.
				selecionados.put((BigDecimal)(new BigDecimal(tokenizer.nextToken())), null);
			}
			
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			final FinderWrapper finder = new FinderWrapper("Vendedor", null);
			Collection<DynamicVO> vendedores = entityFacade.findByDynamicFinderAsVO(finder);
			Element vendedoresElement = new Element("vendedores");
			Element disponiveisElement = new Element("disponiveis");
			for (DynamicVO vendedorVO : vendedores) {
				final BigDecimal codVend = vendedorVO.asBigDecimal("CODVEND");
				final String apelido = vendedorVO.asString("APELIDO");
				// containsKey relies on BigDecimal.equals, which also compares scale, so a stored
				// token "1.0" would not match a seller code 1.
				if (selecionados.containsKey(codVend)) {
					selecionados.put(codVend, apelido);
				} else {
					Element vendedorElement = new Element("vendedor");
					// Codes are left-padded with zeros to five characters, so 3 becomes "00003".
					XMLUtils.addContentElement(vendedorElement, "CODVEND", StringUtils.padl(codVend, 5, '0'));
					XMLUtils.addContentElement(vendedorElement, "APELIDO", apelido);
					disponiveisElement.addContent(vendedorElement);
				}
			}
			vendedoresElement.addContent(disponiveisElement);
			Element selecionadosElement = new Element("selecionados");
			for (Map.Entry<BigDecimal, String> entry : selecionados.entrySet()) {
				// Selected codes still null after the loop are skipped: either no seller had that
				// code, or the matching seller has a null APELIDO.
				if (entry.getValue() != null) {
					Element vendedorElement = new Element("vendedor");
					XMLUtils.addContentElement(vendedorElement, "CODVEND", StringUtils.padl(entry.getKey(), 5, '0'));
					XMLUtils.addContentElement(vendedorElement, "APELIDO", entry.getValue());
					selecionadosElement.addContent(vendedorElement);
				}				
			}
			vendedoresElement.addContent(selecionadosElement);
			ctx.getBodyElement().addContent(vendedoresElement);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Opens the JDBC session explicitly and passes the JSON request object to the helper. The same
	 * object is then set as the response, so whatever the helper put into it is returned to the
	 * caller.
	 */
	public void getProdutosSemCusto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			margemContribuicao.getProdutosSemCusto(requestBody);
			ctx.setJsonResponse(requestBody);
		} catch (Exception e) {
			// Marks the container transaction for rollback before rethrowing, so no partial
			// database work is committed.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the cost update through the helper and reports how many costs it updated as the
	 * "atualizados" attribute of a "resultado" element. Any failure triggers rollback.
	 */
	public void atualizarCustosProdutosSemCusto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			MargemContribuicaoHelper margemContribuicao = new MargemContribuicaoHelper(jdbc);
			int custosAtualizados = margemContribuicao.atualizarCustos();

			Element resultElement = new Element("resultado");
			XMLUtils.setAttibuteValue(resultElement, "atualizados", custosAtualizados);
			ctx.getBodyElement().addContent(resultElement);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The static helper receives the facade, the wrapper, the JSON request and the user code. The
	 * same JSON object is returned as the response, so the answer is whatever the helper wrote
	 * into the request.
	 */
	public void getConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			JsonObject requestBody = ctx.getJsonRequestBody();

			GerenteOnLineHelper.buildConfig(dwfFacade, jdbc, requestBody, codUsu);
			ctx.setJsonResponse(requestBody);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Follows the same request-as-response pattern as getConfig, delegating to
	 * buildDashboardsPersonalizados.
	 */
	public void getDashboardsPersonalizados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			JsonObject requestBody = ctx.getJsonRequestBody();

			GerenteOnLineHelper.buildDashboardsPersonalizados(dwfFacade, jdbc, requestBody, codUsu);
			ctx.setJsonResponse(requestBody);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads CODGRUPO and NUDSB as ints and CONS as a string from the JSON body, then saves them
	 * through the helper. Nothing is written to the response. If a member is missing,
	 * getAsJsonPrimitive returns null and the following getAs call throws; throwMe then rethrows
	 * that failure.
	 */
	public void saveAcessoGrupo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			final int codGrupo = ctx.getJsonRequestBody().getAsJsonObject().getAsJsonPrimitive("CODGRUPO").getAsInt();
			final int nuDsb = ctx.getJsonRequestBody().getAsJsonObject().getAsJsonPrimitive("NUDSB").getAsInt();
			final String cons = ctx.getJsonRequestBody().getAsJsonObject().getAsJsonPrimitive("CONS").getAsString();

			// realiza a montagem do objeto de configuração do Gerente Online
			final GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo)ctx.getAutentication()).getUserID());
			// Cria uma instância do helper do Gerente Online (que será usada apenas em uma conexão)
			final GerenteOnLineHelper gerenteOnLineHelper = new GerenteOnLineHelper(jdbc, config);

			gerenteOnLineHelper.saveAcessoGrupo(nuDsb, codGrupo, cons);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
		
	/**
	 * Returns contribution-margin data as JSON. The period comes from QTDDIAS when that attribute
	 * is present, otherwise from the required PERIODO.INI and PERIODO.FIN attributes.
	 */
	public void getMargemContribuicao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			final Element mcElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "mcElem");
			final BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Timestamp dtIni = null;
			Timestamp dtFim = null;
			BigDecimal qtdDiasAnalisar = XMLUtils.getAttributeAsBigDecimal(mcElem, "QTDDIAS");
			
			if(qtdDiasAnalisar != null) {
				// With QTDDIAS, the period starts on the first day of the month reached by going
				// back that many days, and ends now. For example, on 20 March with QTDDIAS = 30,
				// going back lands on 18 February, so the start is 1 February. intValue drops any
				// fractional part of the number of days.
				dtIni = calcInitDate(qtdDiasAnalisar.intValue(), TimeUtils.getNow());
				dtFim = TimeUtils.getNow();
			}
			else {
				dtIni = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.INI"); 
				dtFim = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.FIN");
			}
			
			final String agrupamento = XMLUtils.getAttributeAsString(mcElem, "LISTA");
			
			FiltersGOL filtersGOL = new FiltersGOL(mcElem, isSqlServer);
			MargemContribuicaoHelper helper = new MargemContribuicaoHelper(jdbc, filtersGOL);
			// Only the exact value "D" switches on daily grouping. A missing or different LISTA
			// leaves the helper's default.
			if ("D".equals(agrupamento)) {				
				helper.setAgrupamentoDiario(true);
			}
			// The dd/MM/yyyy pattern applies only to Date values inside the result maps when Gson
			// serializes them.
			Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
			Map<String, Map> result = null;
			// The filters decide which helper query runs: the consolidated-table version or the
			// regular one. Both take the same period and user.
			if (filtersGOL.isUsaTabelaConsolidada()) {
				result = helper.getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu);
			} else {
				result = helper.getMargemContribuicao(dtIni, dtFim, codUsu);
			}
			// The JSON is placed in a CDATA section under a "json" element, so its quotes and
			// angle brackets survive inside the XML response.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(result));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Subtracts the days through Calendar, so month and year rollover is handled, then snaps to
	 * the start of the resulting month. A negative count moves the date forward instead.
	 */
	private Timestamp calcInitDate(final int days, Timestamp reference) {
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(reference);
		c.add(Calendar.DAY_OF_MONTH, days * -1);
		long initDateAsLong = TimeUtils.getMonthStart(c.getTimeInMillis());
		return new Timestamp(initDateAsLong);
	}
	
	/**
	 * Returns break-even data for the current month up to now when MESATUAL is true, otherwise for
	 * the required PERIODO.INI to PERIODO.FIN range.
	 */
	public void getPontoEquilibrio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			final Element pontoEquilibrioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pontoEquilibrioElem");
			final BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			
			Boolean isMesAtual = XMLUtils.getAttributeAsBoolean(pontoEquilibrioElem, "MESATUAL");
			Timestamp dtIni = null;
			Timestamp dtFim = null;			
			
			// The Boolean is unboxed here, so the condition uses whatever getAttributeAsBoolean
			// returned for MESATUAL.
			if (isMesAtual) {
				dtIni = TimeUtils.getMonthStart(TimeUtils.getNow());
				dtFim = TimeUtils.getNow();
			} else {
				dtIni = XMLUtils.getRequiredAttributeAsTimestamp(pontoEquilibrioElem, "PERIODO.INI"); 
				dtFim = XMLUtils.getRequiredAttributeAsTimestamp(pontoEquilibrioElem, "PERIODO.FIN");
			}			
			
			FiltersGOL filtersGOL = new FiltersGOL(pontoEquilibrioElem, isSqlServer);			
			
			// The helper returns rows as Object arrays. Gson serializes them as a JSON array of
			// arrays, keeping the column order.
			Collection<Object[]> pontoEquilibrioData = PontoEquilibrioGadgetHelper.processarPontoEquilibrio(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			Gson gson = new GsonBuilder().create();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(pontoEquilibrioData));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * LISTA is required here. With "D", the period is the single day given by the "dia" attribute,
	 * from the parsed timestamp to the end of that day, and daily grouping is switched on. Any
	 * other value uses the explicit PERIODO range.
	 */
	public void getDistribuicaoGF(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			final Element mcElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "distribuicaoGFElem");
			final BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();			
			final String agrupamento = XMLUtils.getRequiredAttributeAsString(mcElem, "LISTA");
			Timestamp dtIni = null;
			Timestamp dtFim = null;			
			
			// This check is repeated further down, once to choose the dates and once to set the
			// grouping, so both must keep testing the same value.
			if ("D".equals(agrupamento)) {
				final String dia = XMLUtils.getRequiredAttributeAsString(mcElem, "dia");
				dtIni = TimeUtils.toTimestamp(dia);
				dtFim = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtIni.getTime()));				
			} else {
				dtIni = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.INI"); 
				dtFim = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.FIN");
			}
			
			FiltersGOL filtersGOL = new FiltersGOL(mcElem, isSqlServer);						
			MargemContribuicaoHelper helper = new MargemContribuicaoHelper(jdbc, filtersGOL);
			if ("D".equals(agrupamento)) {				
				helper.setAgrupamentoDiario(true);
			}
			Collection<Object[]> distribuicaoGF = helper.getDistribuicaoGF(dtIni, dtFim, codUsu);
			Gson gson = new GsonBuilder().create();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(distribuicaoGF));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Works like getDistribuicaoGF: LISTA chooses between a single "dia" and the PERIODO range. It
	 * also needs TIPO_GF, which is passed to the helper's detail query.
	 */
	public void getDetalhamentoGF(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			boolean isSqlServer = jdbc.getDialect() == 1;
			
			final Element mcElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "detalhamentoGFElem");
			final BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();			
			final String agrupamento = XMLUtils.getRequiredAttributeAsString(mcElem, "LISTA");
			Timestamp dtIni = null;
			Timestamp dtFim = null;			
			
			if ("D".equals(agrupamento)) {
				final String dia = XMLUtils.getRequiredAttributeAsString(mcElem, "dia");
				dtIni = TimeUtils.toTimestamp(dia);
				dtFim = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtIni.getTime()));				
			} else {
				dtIni = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.INI"); 
				dtFim = XMLUtils.getRequiredAttributeAsTimestamp(mcElem, "PERIODO.FIN");
			}
			
			// Read before the helper is built, so a missing TIPO_GF fails before any query runs.
			final String tipo = XMLUtils.getRequiredAttributeAsString(mcElem, "TIPO_GF");
			
			FiltersGOL filtersGOL = new FiltersGOL(mcElem, isSqlServer);			
			MargemContribuicaoHelper helper = new MargemContribuicaoHelper(jdbc, filtersGOL);
			if ("D".equals(agrupamento)) {				
				helper.setAgrupamentoDiario(true);
			}
			Collection<Object[]> distribuicaoGF = helper.getDetalhamentoGF(dtIni, dtFim, codUsu, tipo);
			Gson gson = new GsonBuilder().create();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(distribuicaoGF));
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Takes NUDSB from the XML request body but hands the JSON request body to the helper. That
	 * JSON object is then returned as the response, carrying whatever the helper wrote into it.
	 */
	public void getControleAcessoGrupo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			final BigDecimal nuDsb = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "NUDSB");
			// realiza a montagem do objeto de configuração do Gerente Online
			final GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(((AuthenticationInfo)ctx.getAutentication()).getUserID());
			final GerenteOnLineHelper gerenteOnLineHelper = new GerenteOnLineHelper(jdbc, config);
			gerenteOnLineHelper.buildControleAcessoGrupo(nuDsb, ctx.getJsonRequestBody());
			ctx.setJsonResponse(ctx.getJsonRequestBody());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * setRollbackOnly runs before the exception is rethrown, so the container rolls back even
	 * though the caller only sees the wrapped MGEModelException. It depends on context having been
	 * set by setSessionContext.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	/**
	 * The lifecycle callbacks hold no resources, because every business method opens and closes
	 * its own session and connection.
	 */
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Stores the container's context for later rollback requests.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Writes each payment-type figure only when it is non-zero, so zero values are absent from the
	 * XML rather than sent as 0.
	 */
	private Element processarResultado(GerenteOnLineHelper.Resultado resultado, final String xmlRoot) throws Exception {
		Element resultadoElement = new Element(xmlRoot);
		if (resultado.vista != 0) {
			XMLUtils.addContentElement(resultadoElement, "VISTA", resultado.vista);
		}
		if (resultado.prazo != 0) {
			XMLUtils.addContentElement(resultadoElement, "PRAZO", resultado.prazo);
		}
		if (resultado.parcelado != 0) {
			XMLUtils.addContentElement(resultadoElement, "PARCELADO", resultado.parcelado);
		}
		if (resultado.chequePreDatado != 0) {
			XMLUtils.addContentElement(resultadoElement, "CHEQUEPRE", resultado.chequePreDatado);
		}
		if (resultado.crediario != 0) {
			XMLUtils.addContentElement(resultadoElement, "CREDIARIO", resultado.crediario);
		}
		if (resultado.financeira != 0) {
			XMLUtils.addContentElement(resultadoElement, "FINANCEIRA", resultado.financeira);
		}
		if (resultado.cartao != 0) {
			XMLUtils.addContentElement(resultadoElement, "CARTAO", resultado.cartao);
		}
		if (resultado.cartaoDebito != 0) {
			XMLUtils.addContentElement(resultadoElement, "CARTAODEBITO", resultado.cartaoDebito);
		}
		if (resultado.voucher != 0) {
			XMLUtils.addContentElement(resultadoElement, "VOUCHER", resultado.voucher);
		}
		if (resultado.totalDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTAL", resultado.totalDia);
		}
		if (resultado.totalDevDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "DEVOLUCOES", resultado.totalDevDia);	
		}
		// The net daily figure is written whenever either part is non-zero, even if TOTAL itself
		// was skipped. For example, totalDia 0 and totalDevDia 50 give DEVOLUCOES 50 and DIFTOTDEV
		// -50 with no TOTAL. Values are rounded to two decimals, so 1500.456 - 200.1 gives
		// 1300.36.
		if (resultado.totalDia != 0 || resultado.totalDevDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "DIFTOTDEV", BigDecimalUtil.getRounded(resultado.totalDia - resultado.totalDevDia, 2));
		}
		if (resultado.totalMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "ACUMMES", resultado.totalMes);
		}
		if (resultado.totalDevMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "DEVMES", resultado.totalDevMes);
		}
		// Same rule for the month: DIFACUMDEV is totalMes minus totalDevMes, written whenever
		// either one is non-zero.
		if (resultado.totalMes != 0 || resultado.totalDevMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "DIFACUMDEV", BigDecimalUtil.getRounded(resultado.totalMes - resultado.totalDevMes, 2));
		}
		return resultadoElement;
	}
	
	/**
	 * Revenue and expense variant: non-zero figures only. Both net values subtract
	 * totalTitulosPerdidos, one from totalDia and one from totalGeral.
	 */
	private Element processarResultado(GerenteOnLineHelper.ResultadoRecDesp resultado, final String xmlRoot) throws Exception {
		Element resultadoElement = new Element(xmlRoot);
		if (resultado.dia != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRDIA", resultado.dia);
		}
		if (resultado.acumuladoMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRACUMMES", resultado.acumuladoMes);
		}
		if (resultado.vencDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRVENCDIA", resultado.vencDia);
		}
		if (resultado.acumuladoVencMes != 0) {
			XMLUtils.addContentElement(resultadoElement, "VLRVENCMES", resultado.acumuladoVencMes);
		}
		if (resultado.totalDia != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTDIA", resultado.totalDia);
		}
		if (resultado.totalTitulosPerdidos != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTTITPERD", resultado.totalTitulosPerdidos);
		}
		if (resultado.totalDia != 0 || resultado.totalTitulosPerdidos != 0) {
			XMLUtils.addContentElement(resultadoElement, "DIFVLRDIATITPERD", BigDecimalUtil.getRounded(resultado.totalDia - resultado.totalTitulosPerdidos, 2));	
		}
		if (resultado.totalGeral != 0) {
			XMLUtils.addContentElement(resultadoElement, "TOTGERAL", resultado.totalGeral);			
		}
		// For example, totalGeral 0 and totalTitulosPerdidos 10 give TOTTITPERD 10 and
		// DIFTOTGERALTITPERD -10 with no TOTGERAL element.
		if (resultado.totalGeral != 0 || resultado.totalTitulosPerdidos != 0) {			
			XMLUtils.addContentElement(resultadoElement, "DIFTOTGERALTITPERD", BigDecimalUtil.getRounded(resultado.totalGeral - resultado.totalTitulosPerdidos, 2));
		}
		
		return resultadoElement;
	}

}
