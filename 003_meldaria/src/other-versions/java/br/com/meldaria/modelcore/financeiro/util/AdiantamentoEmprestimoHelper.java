/*
 * Records an advance as one payable title and a set of receivable installments, saves them under
 * one shared settlement number, can undo them, and prints a document for them. The payable title
 * is built from data read out of an XML element. Its installments come from
 * ParcelamentoEmprestimoHelper after the correction amount is added and the rate is converted.
 * salvarParcelamento creates every title, gives them NUMDUPL and NUCOMPENS equal to a new
 * settlement number, and links each to an AcertoFrete row; the lookup, undo and print methods all
 * work from that number. The isPdfReport flag, set on the instance, chooses between a Jasper PDF
 * and a plain-text template when printing.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class AdiantamentoEmprestimoHelper {
	
	/**
	 * Read only by buildImpressaoDespesaAdiantamento, and only together with a non-null nuDupl; it
	 * starts false, so the text-template path runs unless setPdfReport(true) is called first.
	 */
	private boolean isPdfReport = false;

	/**
	 * Chooses where getReceitasAdiantamento puts the correction amount on the first installment:
	 * MULTA adds it to VLRMULTA, NEGOCIADO to VLRJURONEGOC, and EMBUTIDO and APENAS_ATRASO both
	 * fall to the default branch, which adds it to the installment value VLRDESDOB.
	 */
	public enum CobrancaJuros {
		EMBUTIDO,
		MULTA,
		NEGOCIADO,
		APENAS_ATRASO
	}

	/**
	 * Returns the payable title unsaved. RECDESP -1 marks it as the expense side, and DESDOBDUPL
	 * "ZZ" is the marker that every query in this class filters on, so a title without it would
	 * not be found by the next-number, lookup or undo methods.
	 */
	public DynamicVO buildDespesaAdiantamento(DadosDespesa dadosDespesa, boolean comRepasseFornecedor) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		if (dadosDespesa == null) {
			throw new IllegalArgumentException("Dados da despesa não foram inicializados!");
		}
		DynamicVO despesaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
		if (comRepasseFornecedor) {
			despesaVO.setProperty("NUMNOTA", dadosDespesa.numeroNota);
		} else {
			// With no pass-through to a supplier the note number stays null, and
			// salvarParcelamento later fills it with the next free "ZZ" note number.
			despesaVO.setProperty("NUMNOTA", null);
		}
		despesaVO.setProperty("RECDESP", BigDecimal.ONE.negate());
		despesaVO.setProperty("CODEMP", dadosDespesa.codigoEmpresa);
		despesaVO.setProperty("PROVISAO", "N");
		despesaVO.setProperty("CODTIPOPER", dadosDespesa.codigoTipoOperacao);
		despesaVO.setProperty("CODPARC", dadosDespesa.codigoParceiro);
		despesaVO.setProperty("CODFUNC", dadosDespesa.codigoFuncionario);
		despesaVO.setProperty("CODVEICULO", dadosDespesa.codigoVeiculo);
		despesaVO.setProperty("HISTORICO", dadosDespesa.historico);
		despesaVO.setProperty("CODCTABCOINT", dadosDespesa.codigoConta);
		despesaVO.setProperty("CODBCO", getCodigoBanco(dadosDespesa.codigoConta));
		despesaVO.setProperty("CODTIPTIT", dadosDespesa.codigoTipoTitulo);
		despesaVO.setProperty("CODNAT", dadosDespesa.codigoNatureza);
		despesaVO.setProperty("CODCENCUS", dadosDespesa.codigoCentroCusto);
		despesaVO.setProperty("ORIGEM", "F");
		despesaVO.setProperty("CODPROJ", dadosDespesa.codigoProjeto);
		despesaVO.setProperty("DTNEG", dadosDespesa.dataNegociacao);
		despesaVO.setProperty("DTVENC", dadosDespesa.dataVencimento);
		despesaVO.setProperty("DTVENCINIC", dadosDespesa.dataVencimento);
		despesaVO.setProperty("DESDOBRAMENTO", "0");
		despesaVO.setProperty("ORDEMCARGA", dadosDespesa.numeroOrdemCarga);
		despesaVO.setProperty("DESDOBDUPL", "ZZ");
		despesaVO.setProperty("TIPMARCCHEQ", "I");
		despesaVO.setProperty("TIPMULTA", "1");
		despesaVO.setProperty("TIPJURO", "1");
		despesaVO.setProperty("VLRDESDOB", dadosDespesa.valor);
		EntityDAO dao = dwfFacade.getDAOInstance("Financeiro");
		// Filling the related data comes before the checks below because they read linked fields
		// such as Natureza.ANALITICA and CentroResultado.ANALITICO from the value object.
		dao.populateDeattachedValueObject(despesaVO, null, true);
		if (!"S".equals(despesaVO.asString("Natureza.ANALITICA"))) {
			throw new IllegalArgumentException("Natureza deve ser analítica!");
		}
		// The project check applies only on MeldariaW.
		if (ApplicationProfileManager.getInstance().isMeldariaW() && !"S".equals(despesaVO.asString("Projeto.ANALITICO"))) {
			throw new IllegalArgumentException("Projeto deve ser analítico!");
		}
		// A non-analytic cost center is rejected on MeldariaW, and on JivaW only when product 20444
		// is licensed.
		if (!"S".equals(despesaVO.asString("CentroResultado.ANALITICO"))) {
			if (ApplicationProfileManager.getInstance().isMeldariaW()) {
				throw new IllegalArgumentException("Centro de resultado deve ser analítico!");
			}
			// The licence map is fetched whenever the cost center is not analytic and the profile
			// is not MeldariaW, even if the JivaW test that follows is false.
			Map licences = SASComm.getLicensedProducts();
			if ((ApplicationProfileManager.getInstance().isJivaW()) && (licences.containsKey("20444"))) {
				throw new IllegalArgumentException("Centro de resultado deve ser analítico!");
			}
		}
		return despesaVO;
	}

	/**
	 * Looks up the bank account by its primary key and returns its bank code, which
	 * buildDespesaAdiantamento copies onto the title next to the account code.
	 */
	private Object getCodigoBanco(BigDecimal codigoConta) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codigoConta);
		return contaVO.asBigDecimal("CODBCO");
	}

	/**
	 * Uses the expense title's own CODTIPTIT as the title type for every installment.
	 */
	public Collection<DynamicVO> getReceitasAdiantamento(DynamicVO despesaVO, DadosParcelamento dadosParcelamento, BigDecimal codigoTipoOperacao, BigDecimal codigoParceiro, CobrancaJuros cobranca, boolean comRepasseFornecedor) throws Exception {
		return getReceitasAdiantamento(despesaVO, dadosParcelamento, codigoTipoOperacao, despesaVO.asBigDecimal("CODTIPTIT"), codigoParceiro, cobranca, comRepasseFornecedor);
	}

	/**
	 * Builds the receivable installments for an expense title without saving them. The result
	 * comes from ParcelamentoEmprestimoHelper.parcelar. The correction is computed first, while
	 * dadosParcelamento still holds the monthly rate. calculaTaxaJuros then overwrites that rate,
	 * so the same DadosParcelamento passed to a second call would have its rate converted again.
	 */
	public Collection<DynamicVO> getReceitasAdiantamento(DynamicVO despesaVO, DadosParcelamento dadosParcelamento, BigDecimal codigoTipoOperacao, BigDecimal codigoTipoTitulo, BigDecimal codigoParceiro, CobrancaJuros cobranca, boolean comRepasseFornecedor) throws Exception {
		if (dadosParcelamento.getQtdParcelas() < 1) {
			throw new IllegalArgumentException("Número de parcelas deve ser maior que 0 (zero)!");
		}
		Collection<DynamicVO> despesas = new ArrayList();
		despesas.add(despesaVO);
		BigDecimal valorCorrecao = ParcelamentoEmprestimoHelper.calculaCorrecao(dadosParcelamento, despesaVO);
		calculaTaxaJuros(dadosParcelamento);
		Collection<DynamicVO> parcelas = ParcelamentoEmprestimoHelper.parcelar(dadosParcelamento, despesas, false);
		// Only the first installment carries the correction amount; the cobranca value decides
		// which of its fields receives it.
		DynamicVO primeiraParcelaVO = (DynamicVO) parcelas.iterator().next();
		switch (cobranca) {
		case MULTA:
			BigDecimal valorMulta = primeiraParcelaVO.asBigDecimalOrZero("VLRMULTA");
			primeiraParcelaVO.setProperty("VLRMULTA", valorCorrecao.add(valorMulta));
			break;
		case NEGOCIADO:
			BigDecimal valorJuroNeg = primeiraParcelaVO.asBigDecimalOrZero("VLRJURONEGOC");
			primeiraParcelaVO.setProperty("VLRJURONEGOC", valorCorrecao.add(valorJuroNeg));
			break;
		default:
			BigDecimal valorDesdob = primeiraParcelaVO.asBigDecimalOrZero("VLRDESDOB");
			primeiraParcelaVO.setProperty("VLRDESDOB", valorDesdob.add(valorCorrecao));
		}
		Timestamp negociacaoOriginal = despesaVO.asTimestamp("DTNEG");
		// Each installment is turned into a receivable (RECDESP 1) with the given operation and
		// title type. It keeps the negotiation date of the expense rather than any date set by the
		// split. The partner is replaced only when there is a pass-through to a supplier.
		for (DynamicVO parcelaVO : parcelas) {
			parcelaVO.setProperty("RECDESP", BigDecimal.ONE);
			parcelaVO.setProperty("CODTIPOPER", codigoTipoOperacao);
			parcelaVO.setProperty("CODTIPTIT", codigoTipoTitulo);
			parcelaVO.setProperty("DTNEG", negociacaoOriginal);
			if (comRepasseFornecedor) {
				parcelaVO.setProperty("CODPARC", codigoParceiro);
			}
			// For split type 3 every installment value changes sign, so an installment of 250.00
			// is stored as -250.00.
			if (dadosParcelamento.getTipoParcelamento() == 3) {
				parcelaVO.setProperty("VLRDESDOB", parcelaVO.asBigDecimalOrZero("VLRDESDOB").negate());
			}
			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			dao.populateDeattachedValueObject(parcelaVO, null, true);
		}
		return parcelas;
	}

	// Converte a taxa mensal informada para o intervalo entre as parcelas
	private void calculaTaxaJuros(DadosParcelamento dadosParcelamento) {
		// The frequency codes give an interval. Codes 1 to 4, and any code above 10 (which takes
		// the interval from dadosParcelamento), are treated as day counts and divided by 30. Codes
		// 0 and 5 to 10 are used as multiples of the monthly rate. The rate is given and returned
		// as a percentage.
		double taxaJuros = dadosParcelamento.getTaxaJuros();
		int intervalo;
		int frequencia = dadosParcelamento.getTipoFrequencia();
		switch (frequencia) {
		case 0:
			intervalo = 1;
			break;
		case 1:
			intervalo = 7;
			break;
		case 2:
			intervalo = 10;
			break;
		case 3:
			intervalo = 15;
			break;
		case 4:
			intervalo = 30;
			break;
		case 5:
			intervalo = 1;
			break;
		case 6:
			intervalo = 2;
			break;
		case 7:
			intervalo = 3;
			break;
		case 8:
			intervalo = 4;
			break;
		case 9:
			intervalo = 6;
			break;
		case 10:
			intervalo = 12;
			break;
		default:
			intervalo = dadosParcelamento.getIntervalo();
		}
		int tipoParcelamento = dadosParcelamento.getTipoParcelamento();
		// Split types 0 and 4 scale the rate linearly: 3% monthly with code 3 (15) gives 3 / 30 ×
		// 15 = 1.5%, and with code 9 (6) gives 3 × 6 = 18%. Any type other than 0, 1 and 4 leaves
		// the rate unchanged.
		switch (tipoParcelamento) {
		case 0:
		case 4:
			if (((frequencia > 0) && (frequencia <= 4)) || (frequencia > 10)) {
				taxaJuros = taxaJuros / 30.0D * intervalo;
			} else {
				taxaJuros *= intervalo;
			}
			break;
		case 1:
			taxaJuros /= 100.0D;
			// Type 1 compounds instead. With code 3 the monthly factor 1.03 is first reduced to a
			// daily factor by the 1/30 power and then raised to the 15th power, so the result is
			// 1.03^0.5 - 1 ≈ 1.489%. With code 8 the result is 1.03^4 - 1 ≈ 12.551%.
			if (((frequencia > 0) && (frequencia <= 4)) || (frequencia > 10)) {
				taxaJuros = Math.pow(1.0D + taxaJuros, 0.03333333333333333D);
				taxaJuros = Math.pow(taxaJuros, intervalo) - 1.0D;
			} else {
				taxaJuros = Math.pow(1.0D + taxaJuros, intervalo) - 1.0D;
			}
			taxaJuros *= 100.0D;
		}
		dadosParcelamento.setTaxaJuros(taxaJuros);
	}

	/**
	 * Saves the titles in two passes and returns the new settlement number. The first pass creates
	 * all the entities so that each gets its NUFIN. The second pass uses those NUFIN values for
	 * AcertoFrete rows of type "A" and writes the number into NUCOMPENS and NUMDUPL. For example,
	 * one expense and three installments give four Financeiro rows and four AcertoFrete rows, all
	 * with the same NUACERTO.
	 */
	public BigDecimal salvarParcelamento(Collection<DynamicVO> titulosParcelamento, BigDecimal codigoUsuario) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		if (titulosParcelamento == null) {
			throw new IllegalArgumentException("Títulos do parcelamento não pode ser nulo!");
		}
		// At least two titles are needed, the expense and at least one installment.
		if (titulosParcelamento.size() < 2) {
			throw new IllegalArgumentException("Títulos do parcelamento deve conter pelo menos 2 (dois) títulos!");
		}
		Collection<PersistentLocalEntity> colecaoNovosTitulos = new ArrayList();
		// One note number is fetched once and shared by every title that comes in without NUMNOTA,
		// so the whole group prints under a single number.
		BigDecimal numeroNota = getProximoNumeroNota();
		for (DynamicVO financeiroVO : titulosParcelamento) {
			if (financeiroVO.getProperty("NUMNOTA") == null) {
				financeiroVO.setProperty("NUMNOTA", numeroNota);
			}
			// The restriction check runs for each title before that title is created, so a title
			// that fails it stops the loop and no later title is created.
			RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(financeiroVO, codigoUsuario);
			colecaoNovosTitulos.add(dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO));
		}
		BigDecimal numeroAcerto = ComercialUtils.getProximoNumeroAcertoFrete(dwfFacade);
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		// This session flag is set to false before the second pass updates the titles that were
		// just created.
		JapeSession.putProperty("mov.financeiro.reavaliar.liberacao.metas", Boolean.FALSE);
		for (PersistentLocalEntity financeiroEntity : colecaoNovosTitulos) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			DynamicVO acertoFreteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete");
			acertoFreteVO.setProperty("TIPACERTO", "A");
			acertoFreteVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
			acertoFreteVO.setProperty("NUACERTO", numeroAcerto);
			acertoFreteVO.setProperty("DHALTER", agora);
			dwfFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
			financeiroVO.setProperty("NUCOMPENS", numeroAcerto);
			financeiroVO.setProperty("NUMDUPL", numeroAcerto);
			financeiroEntity.setValueObject((EntityVO) financeiroVO);
		}
		return numeroAcerto;
	}

	/**
	 * Returns the highest NUMNOTA among "ZZ" titles plus one: with a maximum of 41 it returns 42.
	 * It falls back to 1 when there are no such titles (MAX gives null), when no row comes back,
	 * and when any exception is thrown.
	 */
	private BigDecimal getProximoNumeroNota() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql proxNroNotaSql = new NativeSql(jdbc);
			proxNroNotaSql.appendSql(" SELECT (MAX( NUMNOTA ) + 1) AS ULTNUMERO");
			proxNroNotaSql.appendSql(" FROM TGFFIN");
			proxNroNotaSql.appendSql(" WHERE DESDOBDUPL = 'ZZ'");
			ResultSet rset = null;
			rset = proxNroNotaSql.executeQuery();
			if (rset.next()) {
				if (rset.getBigDecimal(1) == null) {
					return BigDecimal.ONE;
				}
				return rset.getBigDecimal(1);
			}
			return BigDecimal.ONE;
		} catch (Exception e) {
			return BigDecimal.ONE;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True on MeldariaW, or on JivaW when SAS is present and product 20444 is licensed. Only then
	 * does buildDadosDespesa require a cost center.
	 */
	private static boolean temOpcionalCR() {
		return (ApplicationProfileManager.getInstance().isMeldariaW()) || ((ApplicationProfileManager.getInstance().isJivaW()) && (MGEUtils.isSasPresent()) && (SASComm.getLicensedProducts().containsKey("20444")));
	}

	/**
	 * The argument is the settlement number returned by salvarParcelamento, which is stored in
	 * NUMDUPL. The undo is refused when any title in the group has RECDESP 0 or a settlement date.
	 * Otherwise the AcertoFrete links of type "A" are removed first, and then the titles
	 * themselves.
	 */
	public void desfazerAdiantamento(BigDecimal numeroAdiantamento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String where = "DESDOBDUPL = 'ZZ' AND (RECDESP = 0 OR DHBAIXA IS NOT NULL) AND NUMDUPL = ?";
		FinderWrapper finder = new FinderWrapper("Financeiro", where);
		finder.setFinderArguments(new Object[] { numeroAdiantamento });
		Collection baixadosOuRenegociados = dwfFacade.findByDynamicFinder(finder);
		if (!baixadosOuRenegociados.isEmpty()) {
			throw new Exception("Adiantamento não pode ser desfeito, pois existem parcelas renegociadas ou baixadas.");
		}
		finder = new FinderWrapper("AcertoFrete", "NUACERTO = ? AND TIPACERTO = 'A'");
		finder.setFinderArguments(new Object[] { numeroAdiantamento });
		dwfFacade.removeByCriteria(finder);
		// This criteria is the opposite of the check above, so once that check has passed it
		// covers the titles of the group that are still open.
		finder = new FinderWrapper("Financeiro", "DESDOBDUPL = 'ZZ' AND RECDESP <> 0 AND DHBAIXA IS NULL AND NUMDUPL = ?");
		finder.setFinderArguments(new Object[] { numeroAdiantamento });
		dwfFacade.removeByCriteria(finder);
	}

	/**
	 * Searches only company 1 and takes the first numbering control found for the file. When none
	 * exists, automatic printing gets null back, which callers must handle, while manual printing
	 * gets an ObjectNotFoundException that tells the user where to set up the model.
	 */
	public DynamicVO getControleNumeracao(String nomeArquivo, boolean ehImpressaoAutomatica) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("ControleNumeracao", "this.CODEMP = 1 AND this.ARQUIVO = ?");
		finder.setFinderArguments(new Object[] { nomeArquivo });
		Collection<DynamicVO> controles = dwfFacade.findByDynamicFinderAsVO(finder);
		DynamicVO controleNumeracaoVO = null;
		if (!controles.isEmpty()) {
			controleNumeracaoVO = (DynamicVO) controles.iterator().next();
		} else if (!ehImpressaoAutomatica) {
			StringBuffer msg = new StringBuffer(256);
			msg.append("Não há controle de numeração");
			msg.append("\npara o arquivo ").append(nomeArquivo);
			msg.append(".\nAcesse 'Outras opções->Modelo e impressora'");
			throw new ObjectNotFoundException(msg.toString());
		}
		return controleNumeracaoVO;
	}

	public byte[] buildImpressaoDespesaAdiantamento(Collection<DynamicVO> titulosAdiantamento, DynamicVO controleNumeracaoVO, BigDecimal codigoUsuario, String nomeUsuario) throws Exception {
		return buildImpressaoDespesaAdiantamento(titulosAdiantamento, controleNumeracaoVO, codigoUsuario, nomeUsuario, null);
	}

	/**
	 * The PDF path needs both isPdfReport and nuDupl. It fills the Jasper report whose number
	 * comes from the model's NURFE, passing NUMDUPL as its only parameter, and exports the result
	 * to PDF bytes. Otherwise the model file named in CAMINHO is read from the models directory,
	 * filled from the environment built for the titles, and encoded as ISO-8859-1.
	 */
	public byte[] buildImpressaoDespesaAdiantamento(Collection<DynamicVO> titulosAdiantamento, DynamicVO controleNumeracaoVO, BigDecimal codigoUsuario, String nomeUsuario, BigDecimal nuDupl) throws Exception {
		InputStream in = null;
		byte[] conteudo = null;		
		
		JdbcWrapper jdbc = null;
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		jdbc = facade.getJdbcWrapper();
		jdbc.openSession();

		String tipoImpressora = controleNumeracaoVO.asString("TIPOIMPRESSORA");
		BigDecimal nuRelatorio = controleNumeracaoVO.asBigDecimal("ModeloNotaFiscal.NURFE");
		
		if(isPdfReport && nuDupl != null) {
			Report modeloImpressao = ReportManager.getInstance().getReport(nuRelatorio, facade);
			Map reportParams = new HashMap();
			reportParams.put("NUMDUPL", nuDupl);
			JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
			conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
			jdbc.closeSession();
		} else {
					
			String nomeArquivo = StringUtils.getNomeArquivo(controleNumeracaoVO.asString("ModeloNotaFiscal.CAMINHO"));
			String pastaModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");		
			try {
				File f = new File(pastaModelos, nomeArquivo);
				// A missing, non-regular or empty template file fails here with its full path,
				// before any environment is built.
				if ((!f.isFile()) || (!f.exists()) || (f.length() == 0L)) {
					throw new Exception(new StringBuilder().append("Arquivo '").append(f.getCanonicalPath()).append("' não existe ou está vazio.").toString());
				}
				in = new FileInputStream(f);
				TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
				EnvironmentProcessor enviroment = buildEnvironmentProcessor(titulosAdiantamento, codigoUsuario, nomeUsuario);
				PrintConfigurator.configure(enviroment, tipoImpressora);
				TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
				conteudo = txtResult.getDocument().getBytes("ISO-8859-1");
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}		
		return conteudo;
	}

	/**
	 * Header variables come from the first title in the collection. When the collection comes from
	 * findTitulosAdiantamento it is ordered by RECDESP, so the expense title (-1) comes before the
	 * installments (1).
	 */
	private EnvironmentProcessor buildEnvironmentProcessor(Collection<DynamicVO> titulosAdiantamento, BigDecimal codigoUsuario, String nomeUsuario) throws Exception {
		DynamicVO despesaVO = (DynamicVO) titulosAdiantamento.iterator().next();
		BigDecimal carteiraConta = despesaVO.asBigDecimalOrZero("ContaBancaria.CARTEIRA");
		BigDecimal numeroConta = despesaVO.asBigDecimal("CODCTABCOINT");
		String linhaDigitavel = "";
		EnvironmentProcessor environment = new EnvironmentProcessor();
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(TimeUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String dataExtenso = SimpleDateFormat.getDateInstance(1).format(now);
		String horaSistema = SimpleDateFormat.getTimeInstance().format(now);
		environment.putVariable("datasis", TimeUtils.formataDDMMYYYY(now));
		environment.putVariable("datsisx", dataExtenso);
		environment.putVariable("horasis", horaSistema);
		environment.putVariable("dataneg", TimeUtils.formataDDMMYYYY(despesaVO.asTimestamp("DTNEG")));
		environment.putVariable("nomusu", nomeUsuario);
		environment.putVariable("nunota", StringUtils.padl(despesaVO.asBigDecimal("NUNOTA"), 9));
		environment.putVariable("numnot", StringUtils.padl(despesaVO.asBigDecimal("NUMNOTA"), 6));
		environment.putVariable("sernot", StringUtils.padr(despesaVO.asString("SERIENOTA"), 2));
		environment.putVariable("sernot3", StringUtils.padr(despesaVO.asString("SERIENOTA"), 3));
		environment.putVariable("numdup", StringUtils.padl(despesaVO.asBigDecimalOrZero("NUMDUPL"), 6));
		environment.putVariable("cartei", StringUtils.padl(carteiraConta, 3));
		environment.putVariable("numctam", new StringFormat().format(numeroConta.toString(), "#######-#"));
		environment.putVariable("lindig", linhaDigitavel);
		AmbienteImpressaoHelper impressaoHelper = new AmbienteImpressaoHelper(environment);
		// All twelve financial slots are reset before the real titles are added, so slots the
		// group does not use stay blank in the template.
		for (int i = 1; i <= 12; i++) {
			impressaoHelper.addFinanceiroLimpo(i);
		}
		// Only receivable titles (RECDESP 1) are counted, so the installment count leaves out the
		// expense.
		int numeroParcelas = 0;
		for (DynamicVO financeiroVO : titulosAdiantamento) {
			if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 1) {
				numeroParcelas++;
			}
		}
		BigDecimal totalEmprestimo = BigDecimal.ZERO;
		BigDecimal totalJuros = BigDecimal.ZERO;
		int parcela = 1;
		for (DynamicVO financeiroVO : titulosAdiantamento) {
			impressaoHelper.addFinanceiro(parcela, financeiroVO);
			// The position is padded to two digits, so position 3 gives variables such as
			// "desdob03" and "vrlven03".
			String indice = StringUtils.padl(Integer.valueOf(parcela), 2, '0');
			Timestamp dataVencimento = financeiroVO.asTimestamp("DTVENC");
			// The label is the position minus one over the installment count. With the expense
			// first and three installments, the labels are "0/3", "1/3", "2/3" and "3/3".
			environment.putVariable(new StringBuilder().append("desdob").append(indice).toString(), new StringBuilder().append(parcela - 1).append("/").append(numeroParcelas).toString());
			environment.putVariable(new StringBuilder().append("datvct").append(indice).toString(), TimeUtils.formataDDMMYY(dataVencimento));
			environment.putVariable(new StringBuilder().append("dat2vct").append(indice).toString(), TimeUtils.formataDDMMYYYY(dataVencimento));
			environment.putVariable(new StringBuilder().append("vrlven").append(indice).toString(), BigDecimalUtil.toCurrency(financeiroVO.asBigDecimal("VLRDESDOB")));
			if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == -1) {
				// The loan total adds only expense titles, each with its other taxes; the interest
				// total adds embedded interest from every title. For example, an expense of
				// 1000.00 with no taxes and three installments of 30.00 embedded interest give
				// totdup 1090.00.
				totalEmprestimo = totalEmprestimo.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB")).add(getValorOutrosImpostos(financeiroVO));
			}
			totalJuros = totalJuros.add(financeiroVO.asBigDecimalOrZero("VLRJUROEMBUT"));
			parcela++;
		}
		environment.putVariable("totjur", BigDecimalUtil.toCurrency(totalJuros));
		environment.putVariable("totemp", BigDecimalUtil.toCurrency(totalEmprestimo));
		BigDecimal totalDuplicata = totalEmprestimo.add(totalJuros);
		environment.putVariable("totdup", BigDecimalUtil.toCurrency(totalDuplicata));
		// The amount in words is padded with '#' to 250 characters, so the fixed cuts at 66 and 70
		// work even for short amounts.
		String extenso = StringUtils.padr(Extenso.getExtenso(totalDuplicata), 250, '#');
		environment.putVariable("extenso", extenso);
		environment.putVariable("extensoL1", extenso.substring(0, 66));
		environment.putVariable("extensoL2", extenso.substring(66, 70));
		impressaoHelper.variaveisVendedor(despesaVO.asDymamicVO("Vendedor"));
		impressaoHelper.variaveisEmpresa(despesaVO.asDymamicVO("Empresa"));
		impressaoHelper.variaveisParceiro(despesaVO.asDymamicVO("Parceiro"), "");
		return environment;
	}

	/**
	 * Adds VALOR weighted by TIPIMP over the title's tax rows, leaving out tax codes whose
	 * configuration has CALCBASEMENSAL 'S'. It returns zero when the sum is null or no row comes
	 * back.
	 */
	private BigDecimal getValorOutrosImpostos(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql outrosImpostosSql = new NativeSql(jdbc);
			outrosImpostosSql.setReuseStatements(true);
			outrosImpostosSql.appendSql(" SELECT SUM(VALOR * TIPIMP) AS VALOR");
			outrosImpostosSql.appendSql(" FROM TGFIMF");
			outrosImpostosSql.appendSql(" WHERE NUFIN = :NUFIN AND");
			outrosImpostosSql.appendSql(" CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");

			outrosImpostosSql.setNamedParameter("NUFIN", financeiroVO.asBigDecimalOrZero("NUFIN"));
			ResultSet rset = outrosImpostosSql.executeQuery();
			if (rset.next()) {
				return rset.getBigDecimal(1) != null ? rset.getBigDecimal(1) : BigDecimal.ZERO;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns every "ZZ" title of a settlement number, both the expense and its installments. They
	 * are ordered by RECDESP so that the expense comes first, which buildEnvironmentProcessor
	 * relies on when it reads its header from the first element.
	 */
	public Collection<DynamicVO> findTitulosAdiantamento(BigDecimal numeroAdiantamento) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUMDUPL = ? AND this.DESDOBDUPL = 'ZZ'");
		finder.setOrderBy("RECDESP");
		finder.setFinderArguments(new Object[] { numeroAdiantamento });
		Collection<DynamicVO> titulosAdiantamento = dwfFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);
		return titulosAdiantamento;
	}

	/**
	 * Holds the input for buildDespesaAdiantamento as public fields. Fields not filled by
	 * buildDadosDespesa stay null, and that null is copied as it is onto the title.
	 */
	public static class DadosDespesa {
		public BigDecimal numeroOrdemCarga;
		public BigDecimal codigoCentroCusto;
		public BigDecimal codigoNatureza;
		public BigDecimal codigoTipoTitulo;
		public BigDecimal codigoConta;
		public BigDecimal codigoVeiculo;
		public BigDecimal codigoFuncionario;
		public BigDecimal codigoEmpresa;
		public BigDecimal codigoParceiro;
		public BigDecimal codigoProjeto;
		public BigDecimal codigoTipoOperacao;
		public BigDecimal valor;
		public Timestamp dataNegociacao;
		public Timestamp dataVencimento;
		public String historico;
		public BigDecimal numeroNota;

		/**
		 * Required attributes fail inside XMLUtils when they are absent. The cost center is
		 * required only when temOpcionalCR is true and otherwise stays null. Note number, project,
		 * employee, vehicle, load order and history are optional.
		 */
		public static DadosDespesa buildDadosDespesa(Element despesa) throws Exception {
			DadosDespesa dadosDespesa = new DadosDespesa();
			dadosDespesa.codigoEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoEmpresa");
			dadosDespesa.codigoParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoParceiro");
			dadosDespesa.codigoTipoOperacao = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoTipoOperacao");
			dadosDespesa.codigoTipoTitulo = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoTipoTitulo");
			dadosDespesa.codigoNatureza = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoNatureza");
			if (AdiantamentoEmprestimoHelper.temOpcionalCR()) {
				dadosDespesa.codigoCentroCusto = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoCentroCusto");
			}
			dadosDespesa.codigoConta = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoConta");
			dadosDespesa.valor = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "valorAdiantamento");
			dadosDespesa.dataNegociacao = XMLUtils.getRequiredAttributeAsTimestamp(despesa, "dataNegociacao");
			dadosDespesa.dataVencimento = XMLUtils.getRequiredAttributeAsTimestamp(despesa, "vencimentoDespesa");
			dadosDespesa.numeroNota = XMLUtils.getAttributeAsBigDecimal(despesa, "numeroNota");
			dadosDespesa.codigoProjeto = XMLUtils.getAttributeAsBigDecimal(despesa, "codigoProjeto");
			dadosDespesa.codigoFuncionario = XMLUtils.getAttributeAsBigDecimal(despesa, "codigoFuncionario");
			dadosDespesa.codigoVeiculo = BigDecimal.ZERO;
			// This read replaces the zero set just above, so a missing codigoVeiculo attribute
			// leaves whatever getAttributeAsBigDecimal returns for it.
			dadosDespesa.codigoVeiculo = XMLUtils.getAttributeAsBigDecimal(despesa, "codigoVeiculo");
			dadosDespesa.numeroOrdemCarga = XMLUtils.getAttributeAsBigDecimal(despesa, "ordemCarga");
			dadosDespesa.historico = XMLUtils.getAttributeAsString(despesa, "historico");
			return dadosDespesa;
		}
	}

	public boolean isPdfReport() {
		return isPdfReport;
	}

	/**
	 * Must be called before buildImpressaoDespesaAdiantamento to have any effect on it, since that
	 * method reads the flag on every call.
	 */
	public void setPdfReport(boolean isPdfReport) {
		this.isPdfReport = isPdfReport;
	}
	
}
