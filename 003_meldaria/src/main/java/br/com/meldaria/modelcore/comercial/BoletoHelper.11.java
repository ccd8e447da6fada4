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
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jboleto.JBoleto;
import org.jboleto.JBoletoBean;

public class BoletoHelper {
	
	private EntityFacade dwfEntityFacade;
	
	private ConfiguracaoBoleto configBoleto;
	
	private DynamicVO finVO = null;
	
	private Collection emailsNaoEnviados;
	
	private int qtdEmailEnviados;

	private int qtdBoletosGerados;

	private int qtdBoletosPreparados;

	private int qtdBoletosEnviadosParaImpressao;

	private static Map<String, String> descrCampos = initializeDescrCampos();
	
	public static class Boleto{
		private String codBarra;
		private String linhaDigitavel;
		private String nossoNumero;
		private BigDecimal codContaUtilizada;
		
		public String getNossoNumero() {
			return nossoNumero;
		}

		public void setNossoNumero(String nossoNumero) {
			this.nossoNumero = nossoNumero;
		}

		public String getCodBarra() {
			return codBarra;
		}

		public void setCodBarra(String codBarra) {
			this.codBarra = codBarra;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public BigDecimal getCodContaUtilizada() {
			return codContaUtilizada;
		}

		public void setCodContaUtilizada(BigDecimal codContaNossoNumero) {
			this.codContaUtilizada = codContaNossoNumero;
		}
	}
	
	/**
	 * A JBoleto is built only so that its constructor checks the bean data. The instance is thrown
	 * away, and any error from the library reaches the caller.
	 */
	private static void validaDadosBoleto(JBoletoBean jBoletoBean, int codigoBanco) {
		new JBoleto(jBoletoBean, codigoBanco);
	}
	
	private static void validaDadosBoleto(JBoletoBean jBoletoBean, int codigoBanco, int codBancoPadrao) {
		new JBoleto(jBoletoBean, codigoBanco, codBancoPadrao);
	}
	
	/**
	 * Gives the title the highest NUMDUPL already used by a title of the same note (NUNOTA), so
	 * titles of one note share a number. If there is none, it takes the next number from the
	 * company's DUPLICATAS counter. The change is stored through the Financeiro entity, and the
	 * number is returned.
	 */
	public static int atualizaNumDuplicata(EntityFacade dwfEntityFacade, DynamicVO finVO) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
		ResultSet rsMaxDupl = null;

		int novoNumDupl = 0;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String sql = "SELECT MAX(NUMDUPL) as NUMDUPL FROM TGFFIN WHERE NUNOTA = :NUNOTA  AND NUMDUPL IS NOT NULL";
			NativeSql queMaxDupl = new NativeSql(jdbcWrapper);
			queMaxDupl.appendSql(sql);
			queMaxDupl.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
			rsMaxDupl = queMaxDupl.executeQuery();

			// MAX over no rows gives SQL NULL. getInt reads that as 0, so the counter branch below
			// also runs when the note has no numbered title.
			if(rsMaxDupl.next()) {
				novoNumDupl = rsMaxDupl.getInt("NUMDUPL");
			}

			if (novoNumDupl == 0) {
				novoNumDupl = ComercialUtils.pegaCodigoTGFNUM("NUMDUPL", "Financeiro", "TGFFIN", "DUPLICATAS", finVO.asBigDecimal("CODEMP")).intValue();
			}

			finVO.setProperty("NUMDUPL", BigDecimal.valueOf(novoNumDupl));

			entityFinVO.setValueObject((EntityVO) finVO);

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return novoNumDupl;
	}

	/**
	 * Returns the remittance code to use. For an account with CONVENIO -1, this is the title's
	 * NUMDUPL, assigned here if it is zero. Otherwise it comes from calcularNossoNumero. It stays
	 * 0 when an existing nosso número is kept.
	 */
	public static int preparaCalculoNossoNumero(Boleto boleto, InfoBoleto infoBoleto) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean paramRenumeraNossoNumero = ((Boolean) MGECoreParameter.getParameter("renumera.nosso.numero"));

		int proxCodRemessa = 0;


		if (infoBoleto.getContaBancariaVO().asInt("CONVENIO") == -1) {

			if (infoBoleto.getFinVO().asInt("NUMDUPL") != 0) {
				proxCodRemessa = infoBoleto.getFinVO().asInt("NUMDUPL");
			}

			else {
				proxCodRemessa = atualizaNumDuplicata(dwfEntityFacade, infoBoleto.getFinVO());
			}

		} else {

			// When renumbering is on, the field-change check on settled titles is turned off for
			// this session, and the nosso número is always recalculated.
			if (paramRenumeraNossoNumero) {
				JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
				boleto.setNossoNumero(null);
			} else {
				// An empty NOSSONUM counts as missing and is recalculated below.
				boleto.setNossoNumero(StringUtils.getEmptyAsNull(infoBoleto.getFinVO().asString("NOSSONUM")));
			}

			if (boleto.getNossoNumero() == null) {

				proxCodRemessa = calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
				// The new number is copied into the VO before the account check and the save, so
				// both see it.
				infoBoleto.getFinVO().setProperty("NOSSONUM", boleto.getNossoNumero());

				verificarContaBoleto(boleto, infoBoleto.getFinVO());

				infoBoleto.getPersistentFinVO().setValueObject((EntityVO) infoBoleto.getFinVO());
			}
		}

		return proxCodRemessa;
	}

	/**
	 * Titles of companies 1 to 500 get conta1, and companies 501 to 999 get conta2. A null or zero
	 * account leaves its range unchanged. Errors are rethrown through MGEModelException, and the
	 * session is always closed.
	 */
	public static void alterarContas(BigDecimal nuNota, BigDecimal conta1, BigDecimal conta2) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (BigDecimalUtil.getValueOrZero(conta1).intValue() != 0) {
				alterarConta(nuNota, conta1, new Object[] { nuNota, BigDecimal.ONE, BigDecimal.valueOf(500) }, dwfEntityFacade);
			}

			if (BigDecimalUtil.getValueOrZero(conta2).intValue() != 0) {
				alterarConta(nuNota, conta2, new Object[] { nuNota, BigDecimal.valueOf(501), BigDecimal.valueOf(999) }, dwfEntityFacade);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	private static void alterarConta(BigDecimal nuNota, BigDecimal conta, Object[] params, EntityFacade dwfEntityFacade)
			throws Exception {
		DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { conta });

		BoletoHelper.validarContaEmpresa(nuNota, contaVO, false);

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODEMP >= ? and this.CODEMP <= ?", params));

		Iterator<?> ite = financeiros.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

			// CODBCO is copied from the account so that the title's bank always matches its
			// account.
			finVO.setProperty("CODCTABCOINT", conta);
			finVO.setProperty("CODBCO", contaVO.asBigDecimal("CODBCO"));

			financeiroEntity.setValueObject((EntityVO) finVO);
		}
	}
	
	/**
	 * contab true checks companies 1 to 500, and false checks 501 to 999. For an account marked
	 * EXCLUSIVA = S, every company with a title of the note in that range must be the account's
	 * CODEMP, or an exception is thrown. Notes with no titles in the range pass.
	 */
	private static void validarContaEmpresa(BigDecimal nuNota, DynamicVO contaVO, boolean contab) throws Exception {
		
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
	
			NativeSql queEmpresas = new NativeSql(jdbc);
	
			StringBuffer sql = new StringBuffer();
	
			sql.append("SELECT DISTINCT CODEMP ");
			sql.append("FROM  TGFFIN ");
			sql.append("WHERE NUNOTA =  :NUNOTA AND ");
			sql.append("      CODEMP >= :EMPINI AND ");
			sql.append("      CODEMP <= :EMPFIM ");
	
			queEmpresas.setNamedParameter("NUNOTA", nuNota);
	
			if (contab) {
				queEmpresas.setNamedParameter("EMPINI", BigDecimal.ONE);
				queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(500));
			} else {
				queEmpresas.setNamedParameter("EMPINI", BigDecimal.valueOf(501));
				queEmpresas.setNamedParameter("EMPFIM", BigDecimal.valueOf(999));
			}
	
			ResultSet rset = queEmpresas.executeQuery(sql);
	
			if ("S".equals(contaVO.asString("EXCLUSIVA"))) {
				while (rset.next()) {
					if (contaVO.asInt("CODEMP") != rset.getInt("CODEMP")) {
						throw new Exception("Conta exclusiva de outra empresa.");
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * The parameter is a comma-separated list of account numbers. If any token fails to parse, the
	 * list stays empty and the answer is false. BigDecimal.equals compares scale as well, so a
	 * token like "10.0" never matches 10.
	 */
	private static boolean contaBradescoUsaConvenio(int conta) throws Exception {
		String paramContCorBradConv = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("conta.correspondente.bradesco.usa.convenio"));
		Collection<BigDecimal> contas = new ArrayList<BigDecimal>();

		try{
			contas = StringUtils.buildTokens(paramContCorBradConv, ",", new StringUtils.TokenBuilder() {
				public Object buildToken(String token) {
					if(token != null) token = token.trim();
					return new BigDecimal(token);
				}
			});
		} catch (Exception e1) { }
		return contas.contains(BigDecimal.valueOf(conta));
	}

	private class BoletosAnexo{
		private BigDecimal codEmp;
		private Collection<byte[]> boletos;
		private Collection<NotaImpressa> notas;
		private Map<String, byte[]> outrosRelatorios;
		private Collection<Map<String, Object>> dados;
		private String prefixoBoletoAnexo;

		public BoletosAnexo(BigDecimal codEmp){
			this.codEmp = codEmp;
			this.boletos = new ArrayList<byte[]>();
			this.notas = new ArrayList<NotaImpressa>();
			this.outrosRelatorios = new HashMap<String, byte[]>();
			this.dados = new ArrayList<Map<String,Object>>();
		}

		public BoletosAnexo(BigDecimal codEmp, String prefixoAnexo){
			this.codEmp = codEmp;
			this.boletos = new ArrayList<byte[]>();
			this.notas = new ArrayList<NotaImpressa>();
			this.outrosRelatorios = new HashMap<String, byte[]>();
			this.dados = new ArrayList<Map<String,Object>>();
			this.prefixoBoletoAnexo = prefixoAnexo;
		}

		public BigDecimal getCodEmp(){
			return this.codEmp;
		}

		public String getPrefixoBoletoAnexo(){
			return this.prefixoBoletoAnexo;
		}

		public Collection<byte[]> getBoletos(){
			return this.boletos;
		}

		public Collection<NotaImpressa> getNotas(){
			return this.notas;
		}

		public Map<String, byte[]> getOutrosRelatorios(){
			return this.outrosRelatorios;
		}

		public Collection<Map<String, Object>> getDados(){
			return this.dados;
		}

		public void addBoletos(byte[] pdfBoletos, Collection<Map<String, Object>> dadosBoletos){
			this.boletos.add(pdfBoletos);
			this.dados.addAll(dadosBoletos);
		}

		public void addNota(byte[] pdfNota, String numero, BigDecimal nuNota, String prefixoAnexo){
			this.notas.add(new NotaImpressa(pdfNota, numero, nuNota, prefixoAnexo));
		}

		public void addOutrosRelatorios(String descricao, byte[] pdf){
			this.outrosRelatorios.put(descricao, pdf);
		}
	}

	private static class NotaImpressa{
		private byte[] pdf;
		private String numeroNota;
		private BigDecimal nuNota;
		private String prefixoAnexo;

		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota){
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
		}

		public NotaImpressa(byte[] pdf, String numeroNota, BigDecimal nuNota, String prefixoAnexo){
			this.pdf = pdf;
			this.numeroNota = numeroNota;
			this.nuNota = nuNota;
			this.prefixoAnexo = prefixoAnexo;
		}
	}

	public static class AnexosFunctions {

		Collection porNome;

		public AnexosFunctions(Collection c) {
			this.porNome = c;
		}

		/**
		 * A name ending in % matches any entry that starts with the rest, ignoring case. Without
		 * %, the whole name must match, ignoring case. A bare "%" matches any entry. Entries must
		 * be Strings.
		 */
		public boolean TEM_ANEXO(String nome) {
			boolean startsWith = false;
			if (nome.endsWith("%")) {
				startsWith = true;
				nome = nome.substring(0, nome.length() - 1);
			}
			Iterator ite = porNome.iterator();
			while (ite.hasNext()) {
				String itemNome = (String) ite.next();
				if (startsWith) {
					if (itemNome.length() >= nome.length() && itemNome.substring(0, nome.length()).equalsIgnoreCase(nome))
						return true;
				}else{
					if (itemNome.equalsIgnoreCase(nome))
						return true;
				}
			}
			return false;
		}

	}

	/**
	 * Must run before anything that reads configBoleto. A null configuration is rejected.
	 */
	public void validarGeracaoBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception{
		if(configuracaoBoleto == null){
			throw new Exception("Erro Interno! Configuração Boleto nula!");
		}
		this.configBoleto = configuracaoBoleto;
	}

	public Collection getEmailsNaoEnviados(){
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

	/**
	 * Does nothing when the fee is charged on the note total. Otherwise a receivable (RECDESP 1)
	 * with origin E, below the account's minimum and for a partner that is not exempt, gets the
	 * account fee as interest. Example: VLRMINBOLETA 50, TAXA 2.50 and VLRDESDOB 30 give VLRJURO
	 * 2.50. A zero fee never applies.
	 */
	public static void calculaTaxaEmissaoBoleto(DynamicVO financeiroVO) throws Exception {

		boolean taxaDoBoletoNaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		if (taxaDoBoletoNaNota) {
			return;
		}

		BigDecimal valorMinimoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.VLRMINBOLETA");
		BigDecimal taxaEmissaoBoleto = financeiroVO.asBigDecimalOrZero("ContaBancaria.TAXA");

		if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(valorMinimoBoleto) < 0
				&& taxaEmissaoBoleto.compareTo(BigDecimal.ZERO) > 0 
				&& (financeiroVO.asInt("RECDESP") == 1) 
				&& "E".equals(financeiroVO.asString("ORIGEM")) 
				&& !("S".equals(financeiroVO.asString("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA"))))
		{

			financeiroVO.setProperty("VLRJURO", taxaEmissaoBoleto);

			boolean juroIncluso = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")).booleanValue();

			// "1" marks the fee as included and "2" as not included, following the tipincluso
			// parameter.
			financeiroVO.setProperty("TIPJURO", juroIncluso ? "1" : "2");
		}
	}

	/**
	 * Fills the bean only when the account passes validaMontaLinhaDigitavel, and then validates it
	 * through JBoleto.
	 */
	public static void linhaDigitavelConfigurada(String nossoNumero, JBoletoBean jBoletoBean, double curValorBoleto, DynamicVO contaBancariaVO, Timestamp dtVencto) throws Exception {
		ContaBancariaHelper contaHelper = new ContaBancariaHelper(contaBancariaVO);

		if (contaHelper.validaMontaLinhaDigitavel()) {
			String campoLivre = contaHelper.montaCampoLivre(nossoNumero);
			jBoletoBean.setCampoLivre(campoLivre);
			jBoletoBean.setNossoNumero(nossoNumero);

			// String.valueOf(double) gives forms like "150.5", and the due date is sent as
			// dd/MM/yyyy.
			jBoletoBean.setValorBoleto(String.valueOf(curValorBoleto));
			jBoletoBean.setDataVencimento(new SimpleDateFormat("dd/MM/yyyy").format(dtVencto));
			validaDadosBoleto(jBoletoBean, contaBancariaVO.asInt("CODBCO"), 9999);
		}
	}

	/**
	 * Maps boleto field keys to the labels shown to users.
	 */
	private static Map initializeDescrCampos(){
		descrCampos = new HashMap<String, String>();
		descrCampos.put("NOSSONUMERO", "Nosso Número");
		descrCampos.put("CODPARC", "Cód. Parceiro");
		descrCampos.put("CARTEIRA", "Carteira");
		descrCampos.put("CONVENIO", "Convênio");
		descrCampos.put("CODAGE", "Agência bancária");
		descrCampos.put("CODCTABCO", "Conta");
		descrCampos.put("NUFIN", "Nro Único");
		descrCampos.put("CODCLIENTE","Cód. Cliente");
		descrCampos.put("MODALIDADE","Modalidade");
		descrCampos.put("NUMCLIENTE","Número do cliente");
		return descrCampos;
	}

	private interface DatasourceIterationListener {
		public void onNext(Map<String, Object> registro) throws Exception;
	}

	private interface CamposAdicionaisIterator {
		public void onNext(String nome, String tipo, String valor) throws Exception;
	}

}
