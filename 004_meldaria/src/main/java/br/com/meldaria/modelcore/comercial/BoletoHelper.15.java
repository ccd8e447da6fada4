package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jboleto.JBoleto;
import org.jboleto.JBoletoBean;

public class BoletoHelper
{
	private static EntityFacade dwfEntityFacade;
	private ConfiguracaoBoleto configBoleto;
	
	private DynamicVO cabVO;
	private DynamicVO contaBancariaVO = null;
	private DynamicVO filaImpressaoVO = null;
	private DynamicVO finVO = null;
	
	private Collection emailsNaoEnviados;
	
	private int qtdEmailEnviados;
	private int qtdBoletosGerados;
	private int qtdBoletosPreparados;
	private int qtdBoletosEnviadosParaImpressao;
	
	public static double getValorBoletos(InfoBoleto infoBoleto) throws java.sql.SQLException, Exception
	{
		DynamicVO finVO = infoBoleto.getFinVO();
		double curValorBoleto = 0;
		if (infoBoleto.getVlrTotBoleto() == null) {
			JdbcWrapper jdbc = null;
			try	{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
	
				// A null total from getTotDupl is read as zero. The session is closed before the
				// parameter read below.
				curValorBoleto = BigDecimalUtil.getValueOrZero(getTotDupl(jdbc.getConnection(), finVO.asBigDecimal("NUFIN"))).doubleValue();
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
			
			// The parameter must resolve to a Boolean; null would throw NullPointerException on
			// unboxing.
			boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			// Without that parameter the exchange variation is deducted, e.g. a total of 1000.00
			// with VLRVARCAMBIAL 25.00 gives 975.00. A preset total from infoBoleto is returned
			// without this deduction.
			if (!usaMeldariaCivil) {
				curValorBoleto -= finVO.asDouble("VLRVARCAMBIAL");
			}
		} else {
			curValorBoleto = infoBoleto.getVlrTotBoleto().doubleValue();
		}

		return curValorBoleto;
	}
	
	private static void validaDadosBoleto(JBoletoBean jBoletoBean, final int codigoBanco) {
		// The instance is discarded; only the constructor's checks and exceptions matter.
		new JBoleto(jBoletoBean, codigoBanco);	
	}
	
	private static void validaDadosBoleto(JBoletoBean jBoletoBean, final int codigoBanco, int codBancoPadrao) {
		new JBoleto(jBoletoBean, codigoBanco, codBancoPadrao);
	}

	public static BigDecimal atualizaNumDuplicata(EntityFacade dwfEntityFacade, DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		PersistentLocalEntity entityFinVO;
		entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
				finVO
				.asBigDecimal("NUFIN"));
		ResultSet rsMaxDupl = null;
		BigDecimal novoNumDupl = BigDecimal.ZERO;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// MAX without GROUP BY always yields one row, with NULL when the note has no numbered
			// title, and that NULL becomes zero below. Titles of the same NUNOTA therefore reuse
			// the note's highest NUMDUPL.
			String sql = "SELECT MAX(NUMDUPL) as NUMDUPL FROM TGFFIN WHERE NUNOTA = :NUNOTA  AND NUMDUPL IS NOT NULL";
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.appendSql(sql);
			nativeSql.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
			rsMaxDupl = nativeSql.executeQuery();
			if (rsMaxDupl.next()) {
				novoNumDupl = BigDecimalUtil.getValueOrZero(rsMaxDupl
						.getBigDecimal("NUMDUPL"));
			}
			// A new number is drawn from the per-company "DUPLICATAS" sequence only when the note
			// has no duplicate number yet.
			if (novoNumDupl.compareTo(BigDecimal.ZERO) == 0) {
				novoNumDupl = ComercialUtils.pegaCodigoTGFNUM("NUMDUPL",
						"Financeiro", "TGFFIN", "DUPLICATAS", finVO.asBigDecimal("CODEMP"));
			}
			finVO.setProperty("NUMDUPL", novoNumDupl);
			entityFinVO.setValueObject((EntityVO) finVO);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return novoNumDupl;
	}
	
	public static BigDecimal preparaCalculoNossoNumero(Boleto boleto, InfoBoleto infoBoleto) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		boolean paramRenumeraNossoNumero = (Boolean)MGECoreParameter.getParameter("renumera.nosso.numero");
		BigDecimal proxCodRemessa = BigDecimal.ZERO;
		
		// Accounts with CONVENIO -1 use the duplicate number as the code and never compute a nosso
		// número.
		if (infoBoleto.getContaBancariaVO().asInt("CONVENIO") == -1) {
			if (infoBoleto.getFinVO().asInt("NUMDUPL") != 0) {
				proxCodRemessa = infoBoleto.getFinVO().asBigDecimalOrZero("NUMDUPL");
			} else {
				proxCodRemessa = atualizaNumDuplicata(dwfEntityFacade, infoBoleto.getFinVO());
			}
		} else {
			if (paramRenumeraNossoNumero) {
				// Turning this check off for the session is what lets NOSSONUM be rewritten here
				// even on titles already settled.
				JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
				boleto.setNossoNumero(null);
			} else {
				boleto.setNossoNumero(StringUtils.getEmptyAsNull(infoBoleto.getFinVO().asString("NOSSONUM")));
			}
			// A blank NOSSONUM counts as missing and triggers a new calculation. When an existing
			// value is kept, nothing is persisted and the method returns zero.
			if (boleto.getNossoNumero() == null) {
				// Order matters: the calculation fills the boleto's nosso número, which is copied
				// to finVO and checked against the account before finVO is persisted.
				proxCodRemessa = calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
				infoBoleto.getFinVO().setProperty("NOSSONUM", boleto.getNossoNumero());
				verificarContaBoleto(boleto, infoBoleto.getFinVO());
				infoBoleto.getPersistentFinVO().setValueObject((EntityVO) infoBoleto.getFinVO());
			}
		}
		return proxCodRemessa;
	}
	
	public static void alterarContas(BigDecimal nuNota, BigDecimal conta1, BigDecimal conta2)
			throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			int c1 = BigDecimalUtil.getValueOrZero(conta1).intValue();
			int c2 = BigDecimalUtil.getValueOrZero(conta2).intValue();

			// Both accounts empty is a no-op; the finally block still closes the session.
			if (c1 == 0 && c2 == 0) {
				return;
			}

			if (c1 == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01420",
						new Exception("Alteração de conta: Conta 1 não informada"));
			}
			// Only conta1 is ever applied; conta2 may be empty or equal to it, and any other value
			// is rejected.
			if (c2 != 0 && c1 != c2) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E01421",
						new Exception(
								"Erro SNK9898: Contas diferentes não suportado. Entre em contato com nosso suporte"));
			}

			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
					new Object[] { conta1 });
			Collection financeiros = dwfEntityFacade.findByDynamicFinder((new FinderWrapper("Financeiro","this.NUNOTA = ?",nuNota)));
			Iterator ite = financeiros.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

				// An exclusive account may only be assigned to titles of its own company.
				if ("S".equals(contaVO.asString("EXCLUSIVA"))
						&& finVO.asInt("CODEMP") != contaVO.asInt("CODEMP")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01422",
							new Exception("Conta exclusiva de outra empresa"));
				}
				
				finVO.setProperty("CODCTABCOINT", conta1);
				finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));
				
				financeiroEntity.setValueObject((EntityVO) finVO);
			}
			
			
		} catch (Exception e) {
			// Every failure, including the registered errors above, leaves through
			// MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/** Indica se a conta está entre as contas correspondentes Bradesco que usam convênio */
	private static boolean contaBradescoUsaConvenio(int conta) throws Exception {
		String paramContCorBradConv = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("conta.correspondente.bradesco.usa.convenio"));
		Collection<BigDecimal> contas = new ArrayList<BigDecimal>();
		try {
			contas = StringUtils.buildTokens(paramContCorBradConv, ",", new StringUtils.TokenBuilder() {
				@Override
				public Object buildToken(String token) {
					if (token != null) {
						token = token.trim();
					}
					return new BigDecimal(token);
				}
			});	
		} catch (Exception e1) {
			// ignore
		}
		// Entries must be plain integers to match: "123" and BigDecimal.valueOf(123) both have
		// scale 0 and are equal, but "123.0" has scale 1 and never matches. If building the list
		// throws, the list stays empty and the result is false.
		return contas.contains(BigDecimal.valueOf(conta));
	}
	
	/**
	 * Per-company set of boleto PDFs, printed notes and other reports to attach; the prefix stays
	 * null with the single-argument constructor.
	 */
	private class BoletosAnexo {

		private BigDecimal codEmp;
		private Collection<byte[]> boletos;
        private Collection<NotaImpressa> notas;

        /* Outros relatórios, além de notas e boletos */
        private Map<String, byte[]> outrosRelatorios;

		private Collection<Map<String, Object>> dados;
		private String prefixoBoletoAnexo;
		
		public BoletosAnexo(BigDecimal codEmp) {
			this.codEmp = codEmp;
			boletos = new ArrayList<byte[]>();
            notas = new ArrayList<NotaImpressa>();
            outrosRelatorios = new HashMap<String, byte[]>();

			dados = new ArrayList<Map<String, Object>>();
		}

		public BoletosAnexo(BigDecimal codEmp, String prefixoAnexo) {
			this.codEmp = codEmp;
			boletos = new ArrayList<byte[]>();
			notas = new ArrayList<NotaImpressa>();
			outrosRelatorios = new HashMap<String, byte[]>();

			dados = new ArrayList<Map<String, Object>>();
			prefixoBoletoAnexo = prefixoAnexo;
		}
		
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		
		public String getPrefixoBoletoAnexo() {
			return prefixoBoletoAnexo;
		}
		
		public Collection<byte[]> getBoletos() {
			return boletos;
		}
		
		public Collection<NotaImpressa> getNotas() {
			return notas;
		}
		
		public Map<String, byte[]> getOutrosRelatorios() {
			return outrosRelatorios;
		}

		public Collection<Map<String, Object>> getDados() {
			return dados;
		}

		/**
		 * The PDF and its data rows are appended together so both collections describe the same
		 * boletos.
		 */
		public void addBoletos(byte[] pdfBoletos, Collection<Map<String, Object>> dadosBoletos) {
			boletos.add(pdfBoletos);
			dados.addAll(dadosBoletos);
		}

		public void addNota(byte[] pdfNota, String numero, BigDecimal nuNota, String prefixoAnexo) {
			notas.add(new NotaImpressa(pdfNota, numero, nuNota, prefixoAnexo));
		}
		
		public void addOutrosRelatorios(String descricao, byte[] pdf) {
			// A repeated description replaces the earlier PDF.
			outrosRelatorios.put(descricao, pdf);
		}
		
	}
	
	private static class NotaImpressa {
		private byte[] pdf;
		private String numeroNota;
		private BigDecimal nuNota;
		private String prefixoAnexo;
		
		/**
		 * prefixoAnexo stays null with this constructor.
		 */
		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
		}
		
		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo) {
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
			this.prefixoAnexo = prefixoAnexo;
		}
	}
	
	/** Classe auxiliar para verificar a existência de anexos pelo nome (sufixo "%" busca pelo prefixo) */
	public static class AnexosFunctions {
		Collection porNome;
		public AnexosFunctions(Collection c) {
			this.porNome = c;
		}
		public boolean TEM_ANEXO(String nome) {
			boolean startsWith = false;
			// A single trailing "%" turns the search into a case-insensitive prefix match, so
			// "NF%" matches "nf_123.pdf". A lone "%" matches any name in a non-empty collection.
			if (nome.endsWith("%")) {
				startsWith = true;
				nome = nome.substring(0, nome.length() - 1);
			}
			for (Iterator ite = porNome.iterator(); ite.hasNext();) {
				// Every element of the collection must be a String.
				String itemNome = (String) ite.next();
				if (startsWith) {
					// The length check keeps substring from throwing on names shorter than the
					// prefix.
					if (nome.length() <= itemNome.length()) {
						if (itemNome.substring(0, nome.length()).equalsIgnoreCase(
								nome)) {
							return true;
						}
					}
				} else {
					if (itemNome.equalsIgnoreCase(nome)) {
						return true;
					}
				}
			}

			return false;
		}
	}
	
	private interface DatasourceIterationListener {
		void onNext(Map<String, Object> registro) throws Exception;
	}
		
	private interface CamposAdicionaisIterator {
		void onNext(String campo, String valor, String descricao) throws Exception;
	}
	
	public void validarGeracaoBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		// A null configuration is rejected before it can replace the current one.
		if (configuracaoBoleto == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01423", new Exception(
					"Erro Interno! Configura\u00e7\u00e3o Boleto nula!"));
		}

		this.configBoleto = configuracaoBoleto;
	}
	
	public Collection getEmailsNaoEnviados() {
		return this.emailsNaoEnviados;
	}
	
	public int getQtdEmailEnviados() {
		return qtdEmailEnviados;
	}

	public int getQtdBoletosGerados() {
		return qtdBoletosGerados;
	}

	public int getQtdBoletosPreparados() {
		return qtdBoletosPreparados;
	}
	
	public int getQtdBoletosEnviadosParaImpressao() {
		return qtdBoletosEnviadosParaImpressao;
	}
	
	public static void calculaTaxaEmissaoBoleto(DynamicVO financeiroVO) throws Exception {
		boolean taxaDoBoletoNaNota = (Boolean)MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		// With this parameter the fee is handled in the note total, so titles are left untouched.
		if (taxaDoBoletoNaNota) {
			return;
		}

		BigDecimal valorMinimoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.VLRMINBOLETA");
		BigDecimal taxaEmissaoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.TAXA");
		// The fee is charged only on receivable titles from origin "E" below the account's
		// minimum, with a positive fee and a partner not marked exempt. Example: VLRDESDOB 40.00,
		// minimum 50.00, fee 3.50 gives VLRJURO 3.50.
		if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(valorMinimoBoleto) < 0
				&& taxaEmissaoBoleto.compareTo(BigDecimal.ZERO) > 0
				&& financeiroVO.asInt("RECDESP") == 1
				&& "E".equals(financeiroVO.asString("ORIGEM"))
				&& !"S".equals(financeiroVO.asString("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA"))) {
			financeiroVO.setProperty("VLRJURO", taxaEmissaoBoleto);

			boolean juroIncluso = (boolean)MGECoreParameter.getParameter("com.taxa.boleta.tipincluso");
			
			// TIPJURO is "1" when the fee is included and "2" otherwise.
			financeiroVO.setProperty("TIPJURO", (juroIncluso) ? "1" : "2");		
		}
	}
	
	public static void linhaDigitavelConfigurada(String nossoNumero, JBoletoBean jBoletoBean, 
			double curValorBoleto, DynamicVO contaBancariaVO, Timestamp dtVencto) throws Exception
	{
		ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);
		
		if (contaHelper.validaMontaLinhaDigitavel()) {
			// Upper-casing first means both "x" and "X" become "0", e.g. "12x4" becomes "1204";
			// that converted value goes into both the campo livre and the bean.
			nossoNumero = StringUtils.replaceString(nossoNumero.toUpperCase(), "X", "0");
			
			String campoLivre = contaHelper.montaCampoLivre(nossoNumero);
			
			jBoletoBean.setCampoLivre(campoLivre);
			jBoletoBean.setNossoNumero(nossoNumero);
			// String.valueOf(double) prints e.g. 150.5 as "150.5".
			jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
			jBoletoBean.setDataVencimento(new java.text.SimpleDateFormat("dd/MM/yyyy").format(dtVencto));
			
			validaDadosBoleto(jBoletoBean, contaBancariaVO.asInt("CODBCO"), 9999);
		}
	}
	
	private static Map<String, String> descrCampos = initializeDescrCampos();
	
	/**
	 * Assigns the static field itself as well as returning it; maps field codes to their display
	 * labels.
	 */
	private static Map initializeDescrCampos() {
		
		descrCampos = new HashMap();
		descrCampos.put("NOSSONUMERO","Nosso Número");
		descrCampos.put("CODPARC", "Cód. Parceiro");
		descrCampos.put("CARTEIRA", "Carteira");
		descrCampos.put("CONVENIO", "Convênio");
		descrCampos.put("CODAGE", "Agência bancária");
		descrCampos.put("CODCTABCO", "Conta");
		descrCampos.put("NUFIN", "Nro Único");
		descrCampos.put("CODCLIENTE", "Cód. Cliente");
		descrCampos.put("MODALIDADE", "Modalidade");
		descrCampos.put("NUMCLIENTE", "Número do cliente");
		
		return descrCampos;
	}
	
	/**
	 * Mutable state holder for one print run: all boletos, grouped boletos and per-partner
	 * attachments.
	 */
	public static class ImpressaoBoleto {
		
		private ConfiguracaoBoleto configboleto;
		
		private Collection<Map<String, Object>> todosBoletos = new ArrayList<Map<String, Object>>();
		private Collection<Map<String, Object>> boletosAgrupados = new ArrayList<Map<String, Object>>();
		private Map<Object, BoletosAnexo> anexosParceiro = new HashMap<Object, BoletosAnexo>();
		
		private DynamicVO contaBancariaVO;
		private DynamicVO filaImpressaoVO;
		
		private boolean imprimirBoleto;
		private BigDecimal codEmp;
		private DynamicVO cabVO;
		
		public ConfiguracaoBoleto getConfigboleto() {
			return configboleto;
		}
		
		public void setConfigboleto(ConfiguracaoBoleto configboleto) {
			this.configboleto = configboleto;
		}
		
		public Collection<Map<String, Object>> getTodosBoletos() {
			return todosBoletos;
		}
		
		public void setTodosBoletos(Collection<Map<String, Object>> todosBoletos) {
			this.todosBoletos = todosBoletos;
		}
		
		public Collection<Map<String, Object>> getBoletosAgrupados() {
			return boletosAgrupados;
		}
		
		public void setBoletosAgrupados(Collection<Map<String, Object>> boletosAgrupados) {
			this.boletosAgrupados = boletosAgrupados;
		}
		
		public Map<Object, BoletosAnexo> getAnexosParceiro() {
			return anexosParceiro;
		}
		
		public void setAnexosParceiro(Map<Object, BoletosAnexo> anexosParceiro) {
			this.anexosParceiro = anexosParceiro;
		}
		
		public DynamicVO getContaBancariaVO() {
			return contaBancariaVO;
		}
		
		public void setContaBancariaVO(DynamicVO contaBancariaVO) {
			this.contaBancariaVO = contaBancariaVO;
		}
		
		public DynamicVO getFilaImpressaoVO() {
			return filaImpressaoVO;
		}
		
		public void setFilaImpressaoVO(DynamicVO filaImpressaoVO) {
			this.filaImpressaoVO = filaImpressaoVO;
		}
		
		public boolean isImprimirBoleto() {
			return imprimirBoleto;
		}
		
		public void setImprimirBoleto(boolean imprimirBoleto) {
			this.imprimirBoleto = imprimirBoleto;
		}
		
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
		
		public DynamicVO getCabVO() {
			return cabVO;
		}
		
		public void setCabVO(DynamicVO cabVO) {
			this.cabVO = cabVO;
		}

	}
	
}
