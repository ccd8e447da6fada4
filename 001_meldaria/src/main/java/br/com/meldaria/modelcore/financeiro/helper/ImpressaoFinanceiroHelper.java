/*
 * Prints financial titles (advance and automatic settlement receipts, bank-slip receipts,
 * renegotiations, duplicates and bank slips) and stores each rendered output as an attachment of
 * its title. Public entry methods first cache the title in finVO through inicializaFinanceiro,
 * build an InfoImpressao with the template and printer, attach a per-document strategy, and hand
 * off to imprimirFinanceiro. That method renders either a plain-text template or a JasperReports
 * model. Prints that did not reach a printer are queued in impressoesSolicitadas, and models
 * without a key parameter can be collected in impressoesInvalidas. These collections and the
 * counter accumulate across calls on the same instance.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainPrinter;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.impressao.InfoImpressaoTXT;
import br.com.meldaria.modelcore.report.ReportPrinter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Holds per-operation state, so one instance is meant to serve a single printing run whose results
 * are read afterwards through the getters.
 */
public class ImpressaoFinanceiroHelper {

	/**
	 * The same type code is used to delete old print attachments, create new ones and tag queued
	 * requests, so all three stay consistent.
	 */
	public static final String TIPO_ANEXO_IMPRESSAO = "I";

	/**
	 * Current title; imprimirFinanceiro and the single-title overload read it, so it must be set
	 * by inicializaFinanceiro or imprimirBoleto first.
	 */
	private DynamicVO finVO;
	private EntityFacade dwfEntityFacade;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * When true, JRXML models lacking a key parameter or producing no pages raise an error; when
	 * false they are skipped instead.
	 */
	private boolean validarRelatorioVazio = true;
	/**
	 * Incremented on a failed text print, or on each non-empty JRXML report whether or not it
	 * printed.
	 */
	private int qtdImpressaoGerada;
	/**
	 * Keyed by report model number, so a second invalid title with the same model overwrites the
	 * earlier message.
	 */
	private Map<BigDecimal,String> impressoesInvalidas;

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	/**
	 * True when at least one print could not be sent and was queued for the caller to show.
	 */
	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

	/**
	 * The facade obtained here serves every later lookup, attachment write and JDBC session of
	 * this instance.
	 */
	public ImpressaoFinanceiroHelper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		impressoesSolicitadas = new ArrayList();
		impressoesInvalidas = new HashMap<BigDecimal, String>();
	}

	private void inicializaFinanceiro(BigDecimal nuFin) throws Exception {
		// Queries only when nothing is cached or the cached NUFIN differs by int value; asking for
		// 1050 twice in a row hits the database once.
		if (finVO == null || finVO.asInt("NUFIN") != nuFin.intValue()) {
			finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
					new Object[]{ nuFin });
		}
	}


	/**
	 * Realiza a impressão do recibo padrão de antecipação dos títulos informados
	 * @param financeiros da coleção selecionada
	 * @param impressora localPrint informado
	 * @throws Exception
	 */
	public void imprimirReciboAntecipacaoBaixa(Collection<BigDecimal> financeiros, String impressora) throws Exception {
		// Only the first title is cached; an empty collection makes iterator().next() throw
		// NoSuchElementException before anything prints.
		inicializaFinanceiro(financeiros.iterator().next());

		String nomeArquivo = "reciboBxAutomatica.txt";
		// The bundled text template is used; passing true below makes imprimirFinanceiro load it
		// as a classpath resource beside this class.
		InfoImpressao infoImpressao = (InfoImpressaoTXT) ImpressaoUtils.getInfoImpressaoTXT(nomeArquivo, impressora, "2", true);
		infoImpressao.setImpFinanceiro(new ImpressaoAntecipacaoBaixa());
		imprimirFinanceiro(infoImpressao, financeiros, true);
	}
	
	/**
	 * Realiza a impressão do recibo padrão de baixa automatica dos títulos
	 * informados
	 * 
	 * @param financeiros
	 *            coleção de titulos selecionados
	 * @param impressora
	 *            localPrint informado
	 * @throws Exception
	 */
	public void imprimirReciboBaixaAutomatica(Collection<BigDecimal> financeiros, String impressora) throws Exception {
		// Same flow and template as the advance receipt; only the strategy attached to the print
		// info differs.
		inicializaFinanceiro(financeiros.iterator().next());
		
		String nomeArquivo = "reciboBxAutomatica.txt";
		InfoImpressao infoImpressao = (InfoImpressaoTXT) ImpressaoUtils.getInfoImpressaoTXT(nomeArquivo, impressora, "2", true);

		infoImpressao.setImpFinanceiro(new ImpressaoBaixaAutomatica());
		imprimirFinanceiro(infoImpressao, financeiros, true);		
	}

	/**
	 * Realiza a impressão de recibo a partir do financeiro parametrizado
	 * @param nuFin no titulo no entity
	 * @throws Exception
	 */
	public void imprimirRecibo(BigDecimal nuFin) throws Exception {
		inicializaFinanceiro(nuFin);
		Collection<BigDecimal> financeiros = new ArrayList();
		financeiros.add(nuFin);
		// The single title is registered in the print queue before the bank account is inspected,
		// so it is queued even when no receipt follows.
		DynamicVO filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);
		ImpressaoUtils.setFilaImpressao(dwfEntityFacade, filaImpressaoVO, financeiros);
		DynamicVO contaBancariaVO = FinanceiroHelper.getContaBancariaFinanceiro(dwfEntityFacade, finVO);
		// Prints only when the title's bank account exists and has EMITEBOLETA set to "S";
		// otherwise the method returns without printing or error.
		if ((contaBancariaVO != null) && ("S".equals(contaBancariaVO.asString("EMITEBOLETA")))) {
			InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO);
			infoImpressao.setImpFinanceiro(new ImpressaoReciboBoleto());
			// The one-argument overload prints the title cached by inicializaFinanceiro above.
			imprimirFinanceiro(infoImpressao);
		}
	}

	/**
	 * Obtem o modelo de impressão para o parâmetro informado de renegociação e realiza a impressão.
	 * @param nuReneg nuneg parâmetro para impressão
	 * @throws Exception
	 */
	public void imprimirRenegociacao(BigDecimal nuReneg) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// A local facade shadows the field here; its JDBC wrapper is the one closed in the
			// finally block.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queRenegOrigem = new NativeSql(jdbc);
			queRenegOrigem.loadSql(this.getClass(), "queRenegOrigem.sql");
			queRenegOrigem.setNamedParameter("NURENEG1", nuReneg);
			// The query receives the renegotiation number in both signs, e.g. 37 and -37.
			queRenegOrigem.setNamedParameter("NURENEG2", BigDecimal.valueOf(nuReneg.intValue() * -1));
			ResultSet rsQueRenegOrigem = queRenegOrigem.executeQuery();
			
			// Without any row there is no original title to print from, so a registered
			// IllegalStateException is thrown.
			if (!rsQueRenegOrigem.next()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04014", new IllegalStateException("Título original da renegociação não foi encontrado!"));
			}
			// Only the first row is used; further rows are ignored.
			BigDecimal nuFin = rsQueRenegOrigem.getBigDecimal("NUFIN");
			
			inicializaFinanceiro(nuFin);
			
			InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoTGFNUM("IMPRENEG", BigDecimal.ONE);
			infoImpressao.setImpFinanceiro(new ImpressaoRenegociacao(nuReneg));
			imprimirFinanceiro(infoImpressao, Arrays.asList(nuFin));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Faz a validação da impressão de duplicatas para uma coleção de financeiros
	 * @param listaFinanceiros financeiros que deram origem às duplicatas
	 * @throws Exception
	 */
	public void imprimirDuplicata(Collection<BigDecimal> listaFinanceiros)
			throws Exception {
		// This wrapper only runs the lookup query; the printing further down opens and closes its
		// own session.
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);

			nativeSql.loadSql(this.getClass(), "queImpDuplicatas.sql");
			// The SQL text placeholder is replaced by the title numbers joined with commas, so the
			// list must not be empty for the query to be valid.
			StringUtils.replaceString("${titulos.lista}",
					StringUtils.getCollectionCommaSeparated(listaFinanceiros),
					nativeSql.getSqlBuf(), true);
			ResultSet rset = nativeSql.executeQuery();
			boolean hasRegister = rset.next();
			if (!hasRegister) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04015", new Exception("O Financeiro não foi encontrado para impressão!"));
			}
			// The company of the first returned row alone selects the duplicate template.
			BigDecimal codEmp = (BigDecimal) rset.getBigDecimal("CODEMP");
			// The caller's collection is cleared and refilled with the titles returned by the
			// query, so it must be modifiable and the caller sees the new contents.
			listaFinanceiros.clear();
			do {
				listaFinanceiros.add((BigDecimal) rset.getBigDecimal("NUFIN"));
				hasRegister = rset.next();
			} while (hasRegister);
			// Released before printing so the query resources are not held during rendering.
			NativeSql.releaseResources(nativeSql);
			// The first title returned becomes finVO, which the JRXML branch falls back to when
			// only one title is printed.
			inicializaFinanceiro(listaFinanceiros.iterator().next());
			InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoTGFNUM("DUPLICATAS", codEmp, true);

			infoImpressao.setImpFinanceiro(new ImpressaoDuplicata());
			imprimirFinanceiro(infoImpressao, listaFinanceiros);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Imprime um unico titulo a partir do padrao de impressão informado
	 * @param infoImpressao padrão para impressão
	 * @throws Exception
	 */
	private void imprimirFinanceiro(InfoImpressao infoImpressao) throws Exception {
		imprimirFinanceiro(infoImpressao, Arrays.asList(finVO.asBigDecimal("NUFIN")));
	}

	/**
	 * Imprime uma coleção de titulos a partir do padrão de impressão de relatorios informado
	 * @param infoImpressao parametrizacao para impressão do relatorio
	 * @param financeiros coleção de financeiros para impressão do respectivo relatorio
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void imprimirFinanceiro(InfoImpressao infoImpressao, Collection<BigDecimal> financeiros) throws Exception {
		// Passing false makes a text template be read from the file system path rather than from
		// the classpath.
		imprimirFinanceiro(infoImpressao, financeiros, false);
	}

	/**
	 * Imprime uma coleção de titulos a partir do padrão de impressão de relatorios informado
	 * @param infoImpressao parametrizacao para impressão do relatorio
	 * @param financeiros coleção de financeiros para impressão do respectivo relatorio
	 * @param ehArquivoSw apenas para identificar se o arquivo é um recurso procedente de um jar
	 * ou não de uma pasta especifica que possa ser alterada pelo usuario
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void imprimirFinanceiro(InfoImpressao infoImpressao, Collection<BigDecimal> financeiros, boolean ehArquivoSw) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// The session opened here is the one whose connection feeds the Jasper report and is
			// closed in the outer finally.
			jdbcWrapper.openSession();
			byte[] conteudo = null;
			boolean imprimiu = false;
			if (infoImpressao instanceof InfoImpressaoTXT) {
				String nomeArquivo = ((InfoImpressaoTXT) infoImpressao).getNomeArquivo();
				InputStream in = null;
				try {
					// Resource loading uses a path relative to this class, whereas the file branch
					// uses the name as a filesystem path.
					if (ehArquivoSw) {
						in = this.getClass().getResourceAsStream(nomeArquivo);
					} else {
						in = new FileInputStream(new File(nomeArquivo));
					}
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
					// The environment combines every title with the strategy so the template
					// macros can iterate over them; the printer type then configures it before
					// running.
					AmbienteImpressaoFinanceiroHelper ambImp = AmbienteImpressaoFinanceiroHelper.build(financeiros, infoImpressao.getImpFinanceiro());
					EnvironmentProcessor enviroment = ambImp.getEnvironment();
					PrintConfigurator.configure(enviroment, infoImpressao.getTipoImpressora());
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventListeners());
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
					TextPlainPrinter printer = new TextPlainPrinter(txtResult.getDocument());
					imprimiu = printer.print(infoImpressao.getImpressora());
					conteudo = ObjectSerializer.getByteArray(txtResult.getDocument());
					// The attachment goes to the cached finVO only, even when several titles were
					// rendered into the document.
					createAnexoImpressao(infoImpressao, finVO, conteudo);
					// A failed print is queued for the caller and counted.
					if (!imprimiu) {
						adicionarImpressaoSolicitada(infoImpressao, finVO);
						qtdImpressaoGerada++;
					}
				} finally {
					if (in != null) {
						in.close();
					}
				}
			} else if (infoImpressao instanceof InfoImpressaoJRXML) {
				// Read once, before the loop, to decide whether a server-side print is attempted
				// as a fallback.
				boolean paramImprimirNoServidor = (boolean) MGECoreParameter.getParameter("com.imprimir.nota.servidor");
				imprimiu = false;
				// Unless every title must be printed, the collection is replaced in place by the
				// cached title alone.
				if (!(boolean)MGECoreParameter.getParameter("mgefin.imprimir.todos.titulos.duplicata")) {
					financeiros.clear();
					financeiros.add(finVO.asBigDecimal("NUFIN"));
				}
				for (BigDecimal nroFinanceiro: financeiros) {
					// Each title is loaded separately; finVO is not changed by this loop.
					DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nroFinanceiro);
					BigDecimal numNota = (BigDecimal) financeiroVO.asBigDecimal("NUMNOTA");
					BigDecimal nufin = (BigDecimal) financeiroVO.asBigDecimal("NUFIN");
					// A missing NUNOTA becomes zero so the parameter is never null.
					BigDecimal nuNota = (BigDecimal) financeiroVO.asBigDecimalOrZero("NUNOTA");
					InfoImpressaoJRXML jrxmlInfo = (InfoImpressaoJRXML) infoImpressao;
					// The model is resolved again on every iteration from the same report number
					// in the print info.
					Report modeloImpressao = ReportManager.getInstance().getReport(jrxmlInfo.getRelatorio(), dwfEntityFacade);
					JRParameter[] params = modeloImpressao.getRootNode().getDesign().getParameters();
					boolean contemChaveRelatorio = false;
					Map<String, Object> parameters = new HashMap();
					// Parameter names are compared case-insensitively; any of NUNOTA, PK_NUNOTA,
					// NUFIN, NUMDUPL or NUMNOTA marks the model as usable.
					for (JRParameter jrParam: params) {
						if (("NUNOTA".equals(jrParam.getName().toUpperCase()))
								|| ("PK_NUNOTA".equals(jrParam.getName().toUpperCase()))) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), nuNota);
							continue;
						}
						if ("NUFIN".equals(jrParam.getName().toUpperCase())) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), nufin);
							continue;
						}
						if ("NUMDUPL".equals(jrParam.getName().toUpperCase())) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), financeiroVO.asBigDecimal("NUMDUPL"));
							continue;
						}
						if ("NUMNOTA".equals(jrParam.getName().toUpperCase())) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), numNota);
						}
					}
					// With validation on, the error stops the whole run; with it off, the message
					// is recorded and only this title is skipped.
					if (!contemChaveRelatorio) {
						String errorMsg = "Modelo de impressão de duplicatas formatados pelo Ireport deve possuir parâmetro com nome "
								+ "NUNOTA, NUFIN ou NUMDUPL do tipo numérico. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = " + modeloImpressao.getNuRfe() + ")";
						if (validarRelatorioVazio) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04016", new Exception(errorMsg));
						}
						impressoesInvalidas.put(modeloImpressao.getNuRfe(), errorMsg);
						continue;
					}
					// The models directory is passed so the report can resolve its own resources.
					parameters.put("PDIR_MODELO", (String) MGECoreParameter.getParameter("os.diretorio.modelos"));
					JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(parameters, jdbcWrapper.getConnection());
					// A null or zero-page result throws when validating; otherwise the title is
					// silently skipped, with no attachment and no queued request.
					if ((jasperPrint == null) || (jasperPrint.getPages().size() <= 0)) {
						if (validarRelatorioVazio) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04017", new Exception("Impressão de duplicatas cancelada.\nNenhuma página a apresentar. Verifique o filtro e tente novamente."));
						}
					} else {
						qtdImpressaoGerada++;

						// The copy count travels as a report property as well as in PrintInfo
						// below.
						jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias", String.valueOf(infoImpressao.getNumeroCopias()));
						// The serialized JasperPrint is kept for the attachment, while the
						// converted bytes below are what the print manager receives.
						conteudo = ObjectSerializer.getByteArray(jasperPrint);
						String localprintername = infoImpressao.getImpressora();
	                    byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint,byte[].class);
			
					    PrintManager printManager = PrintManager.getInstance();
					    BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
					    String userName = AuthenticationInfo.getCurrent().getName();
					    String jobDescription = infoImpressao.getJobName();
					    int copies = infoImpressao.getNumeroCopias();
					    BigDecimal codEmp = financeiroVO.asBigDecimal("CODEMP");
					    
					    PrintInfo printInfo = new PrintInfo(conteudoExportado,DocTaste.JASPER,DocType.NOTA,localprintername,jobDescription,copies,userId,userName,codEmp,numNota.toString());

					    imprimiu = printManager.print(printInfo);
					    
						// Server printing is tried only when the print manager failed and the
						// parameter allows it; any exception there just counts as not printed.
						if ((!imprimiu) && (paramImprimirNoServidor)) {
								try {
									ReportPrinter printer = new ReportPrinter(jasperPrint);
									imprimiu = printer.printPages(localprintername);
								} catch (Exception e) {
									imprimiu = false;
								}
						}
						// Each title that still did not print is queued on its own.
						if (!imprimiu) {
							adicionarImpressaoSolicitada(infoImpressao, financeiroVO);
						}
						// Attachment is written per title whether or not printing succeeded.
						this.createAnexoImpressao(infoImpressao, financeiroVO, conteudo);
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Adiciona uma impressão solicitada, para a qual não foi possível imprimir, para exibição no final da operação
	 * @param infoImpressao informacoes da impressão da operação
	 * @param finVO parâmetro que originou a impressão
	 */
	public void adicionarImpressaoSolicitada(InfoImpressao infoImpressao, DynamicVO finVO) {
		// The queued entry keeps the title number, description and printer so the caller can retry
		// or report it.
		impressoesSolicitadas.add(new ImpressaoSolicitada(finVO.asBigDecimal("NUFIN"), infoImpressao.getDescricao(), infoImpressao.getImpressora(), TIPO_ANEXO_IMPRESSAO));
	}


	/**
	 * Cria o anexo a partir das informações de impressão e do parâmetro consultado parametrizado
	 * @param infoImpressao padrão parametrizado do relatorio
	 * @param finVO dinamicVO da entidade de financeiro
	 * @param conteudo conteudo do arquivo a ser anexado
	 * @return Retorna o registro de anexo da entidade
	 * @throws Exception
	 */
	public PersistentLocalEntity createAnexoImpressao(InfoImpressao infoImpressao, DynamicVO finVO, byte[] conteudo) throws Exception {
		// Removing earlier attachments with the same title, type and description makes reprinting
		// replace the stored copy instead of adding another.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?",
				new Object[]{ finVO.asBigDecimal("NUFIN"), TIPO_ANEXO_IMPRESSAO, infoImpressao.getDescricao() }));
		DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
		anexoVO.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
		anexoVO.setProperty("CODATA", finVO.asBigDecimal("NUFIN"));
		anexoVO.setProperty("DESCRICAO", infoImpressao.getDescricao());
		anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		anexoVO.setProperty("CONTEUDO", conteudo);
		anexoVO.setProperty("ARQUIVO", infoImpressao.getImpressora());
		// The author is the user of the current authenticated session.
		anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		return dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);
	}

	/**
	 * Faz a impressão de boletos de acordo com a conta bancária
	 * informada, caso a conta não seja encontrada é gerada uma exceção.
	 * @param financeiroVO dynamicVO do registro de financeiro
	 * @throws Exception retorna exceção, caso não encontre informação para impressão de boleto
	 */
	public void imprimirBoleto(DynamicVO financeiroVO) throws Exception {
		// The given record becomes finVO directly, without a database lookup.
		finVO = financeiroVO;
		// The bank account is read as a related record of the title; without it the slip cannot be
		// generated and a registered error is raised.
		DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");
		if (contaBancariaVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04018", new Exception("É necessário informar uma Conta Bancária para o titulo \nNro Único: " +
					finVO.asBigDecimalOrZero("NUFIN") + ", Nro Nota: " + finVO.asBigDecimalOrZero("NUMNOTA") + ",\n" + "Parceiro: " +
					finVO.asBigDecimalOrZero("CODPARC") + " - " + finVO.asString("Parceiro.NOMEPARC")));
		}

		Collection<BigDecimal> finsGerarBoleto = new ArrayList();
		finsGerarBoleto.add(finVO.asBigDecimal("NUFIN"));
		BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
		// The slip is generated for this single title using the bank account taken from the title
		// itself, without sending email.
		cfg.setUsaContaBcoFinanceiros(true);
		cfg.setFinanceirosSelecionados(finsGerarBoleto);
		cfg.setTipoSaidaBoleto(0);
		cfg.setEnviarEmail(false);
		BoletoHelper boletoHelper = new BoletoHelper();
		boletoHelper.gerarBoleto(cfg);
		// When the slip helper queued prints, its collection replaces this instance's, dropping
		// any requests queued earlier.
		if (boletoHelper.hasImpressoesPendentes()) {
			impressoesSolicitadas = boletoHelper.getImpressoesSolicitadas();
		}
	}

	/**
	 * Must be called before printing to affect the JRXML branch's handling of invalid or empty
	 * reports.
	 */
	public void setValidarRelatorioVazioJRXML(boolean value) {
		validarRelatorioVazio = value;
	}

	public int getQtdImpressaoGerada() {
		return qtdImpressaoGerada;
	}

	/**
	 * The live map is returned, so later printing keeps adding to what the caller holds.
	 */
	public Map<BigDecimal, String> getImpressoesInvalidas() {
		return impressoesInvalidas;
	}
}
