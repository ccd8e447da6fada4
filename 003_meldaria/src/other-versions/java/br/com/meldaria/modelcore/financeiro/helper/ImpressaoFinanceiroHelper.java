/*
 * Prints financial documents (automatic-settlement and advance receipts, slip receipts,
 * renegotiations, duplicates and bank slips) for financial titles and stores each printed content
 * as an attachment of the title. Most public entry points load the target title into the cached
 * finVO through inicializaFinanceiro, build an InfoImpressao naming the template, printer and
 * strategy, then call the three-argument imprimirFinanceiro. That method renders either a
 * plain-text template or a JasperReports design, depending on the InfoImpressao subtype. Prints
 * that are not sent are queued as ImpressaoSolicitada entries for the caller, while a counter and
 * a map of rejected templates gather results. All of this is instance state that builds up across
 * calls.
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

public class ImpressaoFinanceiroHelper {
	/**
	 * Type code written to TIPO on the attachment and on queued prints. Together with the title's
	 * NUFIN and the print description, it identifies the attachment that createAnexoImpressao
	 * replaces.
	 */
	public static final String TIPO_ANEXO_IMPRESSAO = "I";

	/**
	 * Title currently in context. The TXT branch attaches its output to it, the one-argument
	 * imprimirFinanceiro prints its NUFIN, and the JRXML branch falls back to it when printing
	 * every duplicate is disabled.
	 */
	private DynamicVO finVO;
	private EntityFacade dwfEntityFacade;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * When true, a JasperReports template without a key parameter, or one that produces no pages,
	 * aborts printing with an exception. When false, the title is skipped, and a missing key is
	 * recorded in impressoesInvalidas.
	 */
	private boolean validarRelatorioVazio = true;
    /**
     * Incremented once per rendered JRXML title with pages, and once per TXT document the printer
     * did not take.
     */
    private int qtdImpressaoGerada;
    
    /**
     * Keyed by the template number from getNuRfe. A later failure of the same template overwrites
     * the earlier message.
     */
    private Map<BigDecimal, String> impressoesInvalidas;

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

	public ImpressaoFinanceiroHelper() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.impressoesSolicitadas = new ArrayList<>();
		this.impressoesInvalidas = new HashMap<>();
	}

	private void inicializaFinanceiro(BigDecimal nuFin) throws Exception {
		// The record is reloaded only when it is absent or its NUFIN differs, compared as int.
		// Example: with 10 loaded, a call with 10 makes no query and a call with 11 reloads.
		if (finVO == null || finVO.asInt("NUFIN") != nuFin.intValue()) {
			finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
		}
	}

	/**
	 * Only the first NUFIN becomes finVO and receives the attachment, but the whole collection
	 * goes to the template environment.
	 */
	public void imprimirReciboAntecipacaoBaixa(Collection<BigDecimal> financeiros, String impressora) throws Exception {

		// recebe sempre o primeiro nufin
		inicializaFinanceiro(financeiros.iterator().next());

		String nomeArquivo = "reciboBxAutomatica.txt";
		// The "reciboBxAutomatica.txt" template is shared with imprimirReciboBaixaAutomatica. The
		// two differ only in the strategy object set below.
		InfoImpressaoTXT infoImpressao = (InfoImpressaoTXT) ImpressaoUtils.getInfoImpressaoTXT(nomeArquivo, impressora, "2", true);
		infoImpressao.setImpFinanceiro(new ImpressaoAntecipacaoBaixa());
		// The true flag makes imprimirFinanceiro read the template as a classpath resource of this
		// class instead of a file path.
		imprimirFinanceiro(infoImpressao, financeiros, true);
	}

	/**
	 * Same template and flow as imprimirReciboAntecipacaoBaixa, but it uses the
	 * ImpressaoBaixaAutomatica strategy.
	 */
	public void imprimirReciboBaixaAutomatica(Collection<BigDecimal> financeiros, String impressora) throws Exception {

		// recebe sempre o primeiro nufin
		inicializaFinanceiro(financeiros.iterator().next());

		String nomeArquivo = "reciboBxAutomatica.txt";
		InfoImpressaoTXT infoImpressao = (InfoImpressaoTXT) ImpressaoUtils.getInfoImpressaoTXT(nomeArquivo, impressora, "2", true);
		infoImpressao.setImpFinanceiro(new ImpressaoBaixaAutomatica());
		imprimirFinanceiro(infoImpressao, financeiros, true);
	}

	/**
	 * Prints only when the title's bank account has EMITEBOLETA equal to "S". Otherwise nothing is
	 * printed, although the print queue has already been assigned.
	 */
	public void imprimirRecibo(BigDecimal nuFin) throws Exception {
		inicializaFinanceiro(nuFin);

		Collection<BigDecimal> financeiros = new ArrayList<BigDecimal>();
		financeiros.add(nuFin);

		DynamicVO filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);
		// The queue is assigned to this title before the slip model is resolved from it.
		ImpressaoUtils.setFilaImpressao(dwfEntityFacade, filaImpressaoVO, financeiros);

		DynamicVO contaBancariaVO = FinanceiroHelper.getContaBancariaFinanceiro(dwfEntityFacade, finVO);
		if (contaBancariaVO != null && "S".equals(contaBancariaVO.asString("EMITEBOLETA"))) {
			InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO);
			infoImpressao.setImpFinanceiro(new ImpressaoReciboBoleto());
			// The one-argument overload prints finVO's own NUFIN.
			imprimirFinanceiro(infoImpressao);
		}
	}

	public void imprimirRenegociacao(BigDecimal nuReneg) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// This local facade shadows the field and is used only for the query session.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queRenegOrigem = new NativeSql(jdbc);
			queRenegOrigem.loadSql(getClass(), "queRenegOrigem.sql");
			queRenegOrigem.setNamedParameter("NURENEG1", nuReneg);
			// The query receives the renegotiation number and its negation. Example: 45 binds
			// NURENEG1=45 and NURENEG2=-45. Any fractional part is dropped by intValue.
			queRenegOrigem.setNamedParameter("NURENEG2", BigDecimal.valueOf(nuReneg.intValue() * -1));

			ResultSet rsQueRenegOrigem = queRenegOrigem.executeQuery();
			// Only the first row is used. Its NUFIN becomes finVO and is the single title printed.
			if (rsQueRenegOrigem.next()) {
				BigDecimal nuFin = rsQueRenegOrigem.getBigDecimal("NUFIN");
				this.inicializaFinanceiro(nuFin);

				InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoTGFNUM("IMPRENEG", BigDecimal.ONE);
				infoImpressao.setImpFinanceiro(new ImpressaoRenegociacao(nuReneg));
				this.imprimirFinanceiro(infoImpressao, Arrays.asList(nuFin));
			} else {
				throw new IllegalStateException("Título original da renegociação não foi encontrado!");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The caller's collection is cleared and refilled with the NUFINs the query returns, so it
	 * must be modifiable and holds the query's titles afterwards.
	 */
	public void imprimirDuplicata(Collection<BigDecimal> listaFinanceiros) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.loadSql(getClass(), "queImpDuplicatas.sql");
			// The ids are inlined into the SQL text by replacing the placeholder with their
			// comma-separated list.
			StringUtils.replaceString("${titulos.lista}", StringUtils.getCollectionCommaSeparated(listaFinanceiros),
					nativeSql.getSqlBuf(), true);

			ResultSet rset = nativeSql.executeQuery();
			boolean hasRegister = rset.next();
			BigDecimal codEmp;
			if (!hasRegister) {
				throw new Exception("O Financeiro não foi encontrado para impressão!");
			} else {
				// The company code comes from the first row only and selects the DUPLICATAS model
				// for the whole batch.
				codEmp = rset.getBigDecimal("CODEMP");
				listaFinanceiros.clear();
				do {
					listaFinanceiros.add(rset.getBigDecimal("NUFIN"));
					hasRegister = rset.next();
				} while (hasRegister);
			}

			// Query resources are released here. The session itself stays open until the finally
			// block.
			NativeSql.releaseResources(nativeSql);

			this.inicializaFinanceiro(listaFinanceiros.iterator().next());
			InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoTGFNUM("DUPLICATAS", codEmp, true);
			infoImpressao.setImpFinanceiro(new ImpressaoDuplicata());
			imprimirFinanceiro(infoImpressao, listaFinanceiros);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void imprimirFinanceiro(InfoImpressao infoImpressao) throws Exception {
		this.imprimirFinanceiro(infoImpressao, Arrays.asList(finVO.asBigDecimal("NUFIN")));
	}

	/**
	 * Passes false, so a TXT template name is treated as a file-system path.
	 */
	private void imprimirFinanceiro(InfoImpressao infoImpressao, Collection<BigDecimal> financeiros)
			throws Exception {
		imprimirFinanceiro(infoImpressao, financeiros, false);
	}

	/**
	 * Opens a JDBC session for the whole run. The JRXML branch hands its connection to the report,
	 * and the finally block closes it even when a branch throws.
	 */
	private void imprimirFinanceiro(InfoImpressao infoImpressao, Collection<BigDecimal> financeiros,
			boolean ehArquivoSw) throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			byte[] conteudo = null;
			boolean imprimiu = false;

			// The text branch renders a single document for all titles and attaches it only to
			// finVO.
			if (infoImpressao instanceof InfoImpressaoTXT) {
				String nomeArquivo = ((InfoImpressaoTXT) infoImpressao).getNomeArquivo();
				InputStream in = null;
				try {
					if (ehArquivoSw) {
						in = getClass().getResourceAsStream(nomeArquivo);
					} else {
						in = new FileInputStream(new File(nomeArquivo));
					}
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

					// The environment is built from every title plus the strategy in the
					// InfoImpressao. Its macro listeners are what let the template iterate over
					// the titles.
					final AmbienteImpressaoFinanceiroHelper ambImp = AmbienteImpressaoFinanceiroHelper
							.build(financeiros, infoImpressao.getImpFinanceiro());

					final EnvironmentProcessor enviroment = ambImp.getEnvironment();
					PrintConfigurator.configure(enviroment, infoImpressao.getTipoImpressora());

					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventListeners());

					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
					TextPlainPrinter printer = new TextPlainPrinter(txtResult.getDocument());

					// print reports whether the document was sent. The document is serialized for
					// the attachment in either case.
					imprimiu = printer.print(infoImpressao.getImpressora());
					conteudo = ObjectSerializer.getByteArray(txtResult.getDocument());

					// The attachment is written before the outcome is checked, so it exists even
					// when the print is queued.
					createAnexoImpressao(infoImpressao, finVO, conteudo);
					if (!imprimiu) {
						adicionarImpressaoSolicitada(infoImpressao, finVO);

                        this.qtdImpressaoGerada += 1;
					}
				} finally {
					if (in != null) {
						in.close();
					}
				}

			} else if (infoImpressao instanceof InfoImpressaoJRXML) {

				boolean paramImprimirNoServidor = (Boolean) MGECoreParameter
						.getParameter("com.imprimir.nota.servidor");

				imprimiu = false;
				// With the parameter false, the caller's collection is reduced to finVO's NUFIN
				// alone, so only one duplicate is printed.
				if (!(Boolean) MGECoreParameter.getParameter("mgefin.imprimir.todos.titulos.duplicata")) {
					financeiros.clear();
					financeiros.add(finVO.asBigDecimal("NUFIN"));
				}

				// Each title is reloaded and gets its own report, print attempt and attachment.
				for (BigDecimal nroFinanceiro : financeiros) {

					DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("Financeiro", nroFinanceiro);
					BigDecimal numNota = financeiroVO.asBigDecimal("NUMNOTA");
					BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
					InfoImpressaoJRXML jrxmlInfo = (InfoImpressaoJRXML) infoImpressao;

					Report modeloImpressao = ReportManager.getInstance().getReport(jrxmlInfo.getRelatorio(),
							dwfEntityFacade);
					JRParameter[] params = modeloImpressao.getRootNode().getDesign().getParameters();

					boolean contemChaveRelatorio = false;
					Map<String, Object> parameters = new HashMap<String, Object>();
					// Names are compared upper-cased and the value is stored under the upper-cased
					// name. NUNOTA and PK_NUNOTA both receive the title's NUMNOTA.
					for (JRParameter jrParam : params) {
						if ("NUNOTA".equals(jrParam.getName().toUpperCase())
								|| "PK_NUNOTA".equals(jrParam.getName().toUpperCase())) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), numNota);
						} else if ("NUFIN".equals(jrParam.getName().toUpperCase())) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), nufin);
						} else if ("NUMDUPL".equals(jrParam.getName().toUpperCase())) {
							contemChaveRelatorio = true;
							parameters.put(jrParam.getName().toUpperCase(), financeiroVO.asBigDecimal("NUMDUPL"));
						}
					}

					// A design must declare at least one of NUNOTA, PK_NUNOTA, NUFIN or NUMDUPL.
					// Otherwise validarRelatorioVazio decides between throwing and recording.
					if (!contemChaveRelatorio) {
                        String errorMsg = new StringBuilder(
                                "Modelo de impressão de duplicatas formatados pelo Ireport deve possuir parâmetro com nome NUNOTA, NUFIN ou NUMDUPL do tipo numérico. Corrija o modelo e tente novamente. (Modelo do Relatório Formatado = ")
                        .append(modeloImpressao.getNuRfe()).append(")").toString();

                        if (validarRelatorioVazio) {
                            throw new Exception(errorMsg);
                        } else {
                            impressoesInvalidas.put(modeloImpressao.getNuRfe(), errorMsg);
                            continue;
                        }
					}

					// The models directory is passed to every report, whether or not the design
					// declares it.
					parameters.put("PDIR_MODELO", (String) MGECoreParameter.getParameter("os.diretorio.modelos"));

					JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(parameters,
							jdbcWrapper.getConnection());
					// A null or zero-page result either aborts the run or skips this title,
					// according to validarRelatorioVazio.
					if (jasperPrint != null && jasperPrint.getPages().size() > 0) {

                        qtdImpressaoGerada += 1;
	
						// The copy count travels as a report property, in addition to being set in
						// PrintInfo.
						jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias",
								String.valueOf(infoImpressao.getNumeroCopias()));

						// The attachment stores the serialized JasperPrint, while the print
						// manager receives the converted bytes produced below.
						conteudo = ObjectSerializer.getByteArray(jasperPrint);

						String localprintername = infoImpressao.getImpressora();

						byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint,
								byte[].class);
						PrintManager printManager = PrintManager.getInstance();
						BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
						String userName = AuthenticationInfo.getCurrent().getName();
						String jobDescription = infoImpressao.getJobName();
						int copies = infoImpressao.getNumeroCopias();
						BigDecimal codEmp = financeiroVO.asBigDecimal("CODEMP");

						PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.NOTA,
								localprintername, jobDescription, copies, userId, userName, codEmp,
								numNota.toString());
						imprimiu = printManager.print(printInfo);

						// tenta imprimir no servidor quando o PrintManager nao imprimiu
						if (!imprimiu && paramImprimirNoServidor) {
							try {
								ReportPrinter printer = new ReportPrinter(jasperPrint);
								imprimiu = printer.printPages(localprintername);
							} catch (Exception e) {
								imprimiu = false;
							}
						}

						// The pending entry uses this iteration's title, unlike the TXT branch,
						// which always uses finVO.
						if (!imprimiu) {
							adicionarImpressaoSolicitada(infoImpressao, financeiroVO);
						}
                        createAnexoImpressao(infoImpressao, financeiroVO, conteudo);

					} else {
						if(validarRelatorioVazio) {
                            throw new Exception("Impressão de duplicatas cancelada.\nNenhuma página a apresentar. Verifique o filtro e tente novamente.");
                        } else {
						    continue;
                        }
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Queues the title's NUFIN with the print description, printer and attachment type, for
	 * retrieval through getImpressoesSolicitadas.
	 */
	public void adicionarImpressaoSolicitada(InfoImpressao infoImpressao, DynamicVO finVO) {
		impressoesSolicitadas.add(new ImpressaoSolicitada(finVO.asBigDecimal("NUFIN"), infoImpressao.getDescricao(),
				infoImpressao.getImpressora(), TIPO_ANEXO_IMPRESSAO));
	}

	public PersistentLocalEntity createAnexoImpressao(InfoImpressao infoImpressao, DynamicVO finVO, byte[] conteudo)
			throws Exception {

		// Existing attachments with the same title, type and description are deleted first, so
		// each reprint replaces the earlier one.
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?",
						new Object[] { finVO.asBigDecimal("NUFIN"), TIPO_ANEXO_IMPRESSAO, infoImpressao.getDescricao() }));

		DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
		anexoVO.setProperty("TIPO", TIPO_ANEXO_IMPRESSAO);
		anexoVO.setProperty("CODATA", finVO.asBigDecimal("NUFIN"));
		anexoVO.setProperty("DESCRICAO", infoImpressao.getDescricao());
		anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		anexoVO.setProperty("CONTEUDO", conteudo);
		// ARQUIVO holds the printer name, not a file name.
		anexoVO.setProperty("ARQUIVO", infoImpressao.getImpressora());
		anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		return dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);
	}

	/**
	 * Metodo responsavel por imprimir o boleto do titulo passado em contexto.
	 */
	public void imprimirBoleto(DynamicVO financeiroVO) throws Exception {
		// The given record replaces finVO, so later inicializaFinanceiro calls compare against
		// this title.
		finVO = financeiroVO;
		DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");

		// A title with no bank account is rejected with its number, note, partner code and name.
		if(contaBancariaVO == null){
			throw new Exception("É necessário informar uma Conta Bancária para o titulo " +

					"\nNro Único: " + finVO.asBigDecimalOrZero("NUFIN")
					+ ", Nro Nota: " + finVO.asBigDecimalOrZero("NUMNOTA") + "," +
					"\nParceiro: " + finVO.asBigDecimalOrZero("CODPARC") + " - " +
					finVO.asString("Parceiro.NOMEPARC"));
		}

		Collection<BigDecimal> finsGerarBoleto = new ArrayList<>();
		finsGerarBoleto.add(finVO.asBigDecimal("NUFIN"));

		BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
		// Slip generation uses the title's own bank account, covers only this title, uses output
		// type 0 and sends no email.
		cfg.setUsaContaBcoFinanceiros(true);
		cfg.setFinanceirosSelecionados(finsGerarBoleto);
		cfg.setTipoSaidaBoleto(0);
		cfg.setEnviarEmail(false);

		BoletoHelper boletoHelper = new BoletoHelper();
		boletoHelper.gerarBoleto(cfg);

		// When the slip helper has pending prints, its collection replaces this instance's list,
		// dropping any entries queued earlier.
		if (boletoHelper.hasImpressoesPendentes()) {
			impressoesSolicitadas = boletoHelper.getImpressoesSolicitadas();
		}
	}

    /**
     * Switches the JRXML branch between aborting and skipping invalid or empty reports.
     */
    public void setValidarRelatorioVazioJRXML(boolean value) {
        this.validarRelatorioVazio = value;
    }

    public int getQtdImpressaoGerada() {
        return qtdImpressaoGerada;
    }

    /**
     * Returns the live map, so it reflects later print runs on this instance.
     */
    public Map<BigDecimal, String> getImpressoesInvalidas() {
        return impressoesInvalidas;
	}

}
