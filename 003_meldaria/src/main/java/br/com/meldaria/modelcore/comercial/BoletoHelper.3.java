package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import org.jdom.Element;

public class BoletoHelper {
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private EntityFacade dwfEntityFacade;
	private ConfiguracaoBoleto configBoleto;
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private DynamicVO contaBancariaVO = null;
	private DynamicVO filaImpressaoVO = null;
	private DynamicVO finVO = null;

	public static class Boleto {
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

		/**
		 * Stores the bank account used for the boleto, whatever the parameter is called.
		 */
		public void setCodContaUtilizada(BigDecimal codNossoNumero) {
			this.codContaUtilizada = codNossoNumero;
		}
	}

	/**
	 * Groups boletos by CODCTABCOINT. LinkedHashMap keeps the accounts in first-seen order, and
	 * each group keeps the input order. One boleto without an account fails the whole call and
	 * reports its NUFIN.
	 */
	private Map<BigDecimal, Collection<Map<String, Object>>> getBoletosAgrupadosPorConta(Collection<Map<String, Object>> boletos)
			throws Exception {
		Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = new LinkedHashMap<BigDecimal, Collection<Map<String, Object>>>();
		for (Map<String, Object> b : boletos) {
			BigDecimal conta = (BigDecimal) b.get("CODCTABCOINT");
			if (conta == null) {
				throw new Exception("Erro interno: Conta não preenchida no titulo financeiro de número: " + b.get("NUFIN"));
			}

			Collection<Map<String, Object>> grupo = agrupamento.get(conta);
			if (grupo == null) {
				grupo = new ArrayList<Map<String, Object>>();
				agrupamento.put(conta, grupo);
			}

			grupo.add(b);
		}

		return agrupamento;
	}

	/**
	 * Busca a conta bancaria pela chave primaria
	 */
	private DynamicVO getContaVo(BigDecimal codCtaBcoInt) throws Exception {
		return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {codCtaBcoInt});
	}

	private void atualizaContaBancaria(Collection<DynamicVO> contasBancariasVO) throws Exception {

		// Flag que marca que foi localizada uma conta da empresa do financeiro;
		// com ela o sistema dá preferência às contas da empresa em vez das contas globais
		boolean hasExclusiva = false;

		for (DynamicVO contaVO : contasBancariasVO) {
			// Se achou uma conta para esta empresa, então usa-a
			if (contaVO.asInt("CODEMP") == finVO.asInt("CODEMP") && "S".equals(contaVO.asString("EMITEBOLETA"))) {
				contaBancariaVO = contaVO;
				hasExclusiva = true;
			} else if (!hasExclusiva && "S".equals(contaVO.asString("EMITEBOLETA")) && "N".equals(contaVO.asString("EXCLUSIVA"))) {
				// Não achou uma conta da empresa então pega a global
				contaBancariaVO = contaVO;
			}
		}

		// contaBancariaVO is a field that is not cleared in this method, so a value left by an
		// earlier call also satisfies this check.
		if (contaBancariaVO == null) {
			throw new Exception("Impossível gerar boleto, não foi encontrado conta bancária para o financeiro desta nota.");
		}
	}

	private InputStream buildPDFBoletos(Collection<Map<String, Object>> boletos, DynamicVO contaVO) throws Exception {
		// Fails before any report is built, so an empty group never yields an empty PDF.
		if (boletos.isEmpty()) {
			throw new Exception("Erro interno: Não existem boletos para serem armazenados no repositório!");
		}

		JasperPrint jasperPrint = gerarJasperPrint(boletos, contaVO);

		// The whole PDF is held in memory and returned as a stream over that byte array.
		ByteArrayInputStream bis = new ByteArrayInputStream(JasperExportManager.exportReportToPdf(jasperPrint));

		return bis;
	}

	/**
	 * Draws the next number from the natureza's account counter. It works without a note or title,
	 * which is why InfoBoleto gets null finVO and print queue. calcularNossoNumero fills the
	 * returned Boleto.
	 */
	public static Boleto calcularPelaNatureza(BigDecimal codNat) throws Exception {

		BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finder = new FinderWrapper("NaturezaContaBancaria", "this.CODNAT = ?", new Object[] {codNat });
		// Ordering by REMBCO and taking the first row picks, among the accounts linked to this
		// natureza, the one with the lowest counter.
		finder.setOrderBy("this.REMBCO");

		Collection<?> naturezas = dwfEntityFacade.findByDynamicFinder(finder);

		// Fails when the natureza has no linked bank account.
		if (naturezas.isEmpty()) {
			throw new Exception("Conta Bancária da Natureza não foi informada.");
		}

		// Only the first row, the one with the lowest REMBCO, is used.
		PersistentLocalEntity persistentLocalNatCtaBanc = (PersistentLocalEntity) naturezas.iterator().next();
		DynamicVO naturezaCtaBancariaVO = (DynamicVO) persistentLocalNatCtaBanc.getValueObject();

		// Serializes callers per bank account: the key holds the account code, so two callers for
		// the same account wait on each other, and callers for different accounts do not. The lock
		// is taken before REMBCO is incremented and written back.
		TXLock.getSingleton().lockResource("calcularPelaNatureza:" + naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT"));

		// The REMBCO counter of the chosen natureza/account row grows by one per call, e.g. 41
		// becomes 42. The new value is stored on the entity before calcularNossoNumero runs.
		BigDecimal proxNum = naturezaCtaBancariaVO.asBigDecimal("REMBCO").add(BigDecimal.ONE);
		naturezaCtaBancariaVO.setProperty("REMBCO", proxNum);
		persistentLocalNatCtaBanc.setValueObject((EntityVO) naturezaCtaBancariaVO);

		DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
				new Object[] {naturezaCtaBancariaVO.asBigDecimal("CODCTABCOINT")});

		InfoBoleto infoBoleto = new InfoBoleto();

		infoBoleto.setCalcularPelaNatureza(true);
		infoBoleto.setContaBancariaVO(contaBancariaVO);
		infoBoleto.setFilaImpressaoVO(null);
		infoBoleto.setFinVO(null);
		infoBoleto.setNaturezaCtaBancariaVO(naturezaCtaBancariaVO);

		calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);

		return boleto;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
	}

	/**
	 * impressoesSolicitadas must have been set before this is called.
	 */
	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

	/**
	 * Must run before validacoesImpressaoBoleta, which reads cabVO, topVO and tpvVO.
	 */
	private void inicializaNota(BigDecimal nuNota) throws Exception {
		cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		topVO = cabVO.asDymamicVO("TipoOperacao");
		tpvVO = cabVO.asDymamicVO("TipoNegociacao");
	}

	/**
	 * Requires inicializaNota to have run and configBoleto to be set. The note checks run before
	 * any title is read, so a rejected note makes no query on Financeiro.
	 */
	private void validacoesImpressaoBoleta(boolean ingorarParcelasVista, boolean ehPedidoWeb) throws Exception {
		if (cabVO == null) {
			throw new Exception("Erro interno: Cabeçalho nota não inicializada!");
		}

		if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
			throw new IllegalArgumentException("Confirme a nota antes de imprimir.");
		}

		if ("P".equals(topVO.asString("EMITEBOLETA"))) {
			throw new IllegalArgumentException("TOP proíbe impressão de Boleto/Duplicata.");
		}

		if (topVO.asInt("ATUALFIN") == 0) {
			throw new IllegalArgumentException("TOP não atualiza financeiro.");
		}

		if ("P".equals(tpvVO.asString("EMITEBOLETA"))) {
			throw new IllegalArgumentException("Tipo de Negociação proíbe impressão de Boleto/Duplicata.");
		}

		// Only non-split titles of a numbered note are read, ordered by company and due date. That
		// order is the order of financeirosSelecionados.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL IS NULL AND NUMNOTA <> 0",
				new Object[] {cabVO.asBigDecimal("NUNOTA")});
		finder.setOrderBy("this.CODEMP, this.DTVENC");
		finder.setMaxResults(-1);

		Collection<PersistentLocalEntity> financeirosPersistent = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosPersistent != null && !financeirosPersistent.isEmpty()) {
			// Replaces any selection already held in configBoleto with the titles of this note.
			configBoleto.financeirosSelecionados = new ArrayList<BigDecimal>();

			if (configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0) {
				validaTipoTitulo(configBoleto.tipoTitulo);
			}

			Iterator<?> ite = financeirosPersistent.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ((PersistentLocalEntity) ite.next()).getValueObject();

				// Somente parcelas a prazo e ainda não baixadas
				if (TimeUtils.getDifference(finVO.asTimestamp("DTNEG"), finVO.asTimestamp("DTVENC")) > 0
						&& finVO.asTimestamp("DHBAIXA") == null) {
					configBoleto.financeirosSelecionados.add(finVO.asBigDecimal("NUFIN"));
				}

				// Sem tipo de título informado, valida o tipo de cada financeiro
				if (configBoleto.tipoTitulo == null || configBoleto.tipoTitulo.intValue() == 0) {
					validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
				}
			}

			if (configBoleto.financeirosSelecionados.isEmpty()) {
				// When only cash installments exist and the caller allows it, this returns without
				// error and without setting filaImpressaoVO.
				if (ingorarParcelasVista) {
					return;
				}
				throw new Exception("Financeiros não encontrados para imprimir boleta!");
			}

			// The print queue is fetched and filled only when at least one title was selected.
			filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);
			ImpressaoUtils.setFilaImpressao(dwfEntityFacade, filaImpressaoVO, configBoleto.financeirosSelecionados);
			return;
		}

		// Reached when the finder returns null or an empty collection.
		throw new Exception("O Financeiro não foi encontrado para imprimir boleta!");
	}

	public static class ConfiguracaoBoleto {

		// Tipos de envio de e-mail para o contato
		public static final String TIPOENVIOEMAILCONTATO_NAO_ENVIAR = "";
		public static final String TIPOENVIOEMAILCONTATO_USAFILTRO = "EMAIL_CONTATO_USAFILTRO";
		public static final String TIPOENVIOEMAILCONTATO_RECEBEMAILBOLETO = "EMAIL_CONTATO_RECEBEMBOLETOEMAIL";

		/**
		 * Default 1 means one title per boleto, as in quebraAgrupamento.
		 */
		private int agrupamentoBoleto = 1;
		private BigDecimal codigoConta;
		private BigDecimal codBco;
		private BigDecimal codEmp;
		private BigDecimal nossoNumComecando;
		private BigDecimal tipoTitulo;
		private BigDecimal codCtaBcoInt;
		private boolean gerarNumeroBoleto;
		private boolean alterarTipo;
		private boolean bcoIgualConta;
		private boolean empIgualConta;
		private boolean reimprimirBoleta;
		private String tipoReimpressao;
		private String nroBoletoIni;
		private String nroBoletoFim;
		private Collection<BigDecimal> financeirosSelecionados;
		private Collection<BigDecimal> notasGeradasFaturamento;
		private BigDecimal codigoRelatorio;
		/**
		 * Default 1 matches getORDEM_PARCEIRO_NENHUMA.
		 */
		private int tipoOrdemParceiro = 1;
		private boolean gerarVarTitVencidos;
		private boolean registraConta;
		private boolean dupRenegociadas;
		private boolean enviarEmail;
		private boolean procBoletoConfigParceiro;
		private boolean usaContaBcoFinanceiros;
		private boolean enviarEmailParceiro;
		private boolean enviarNotaJuntoComBoleto;
		private boolean enviarTudoOuNada;
		private String tipoEnvioContatoParceiro;
		private Element personalizedFilter;
		private int tipoSaidaBoleto = 0;
		private boolean visualizaPDFBoleto;
		private boolean apenasPreparar;

		public int getTipoSaidaBoleto() {
			return tipoSaidaBoleto;
		}

		public void setTipoSaidaBoleto(int tipoSaidaBoleto) {
			this.tipoSaidaBoleto = tipoSaidaBoleto;
		}

		public void setAgrupamentoBoleto(int agrupamentoBoleto) {
			this.agrupamentoBoleto = agrupamentoBoleto;
		}

		public int getAgrupamentoBoleto() {
			return agrupamentoBoleto;
		}

		public BigDecimal getCodigoConta() {
			return codigoConta;
		}

		public BigDecimal getCodBco() {
			return codBco;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getNossoNumComecando() {
			return nossoNumComecando;
		}

		public BigDecimal getTipoTitulo() {
			return tipoTitulo;
		}

		public BigDecimal getCodCtaBcoInt() {
			return codCtaBcoInt;
		}

		public boolean isGerarNumeroBoleto() {
			return gerarNumeroBoleto;
		}

		public boolean isAlterarTipo() {
			return alterarTipo;
		}

		public boolean isBcoIgualConta() {
			return bcoIgualConta;
		}

		public boolean isEmpIgualConta() {
			return empIgualConta;
		}

		public boolean isReimprimirBoleta() {
			return reimprimirBoleta;
		}

		public String getTipoReimpressao() {
			return tipoReimpressao;
		}

		public String getNroBoletoIni() {
			return nroBoletoIni;
		}

		public String getNroBoletoFim() {
			return nroBoletoFim;
		}

		public Collection<BigDecimal> getFinanceirosSelecionados() {
			return financeirosSelecionados;
		}

		public BigDecimal getCodigoRelatorio() {
			return codigoRelatorio;
		}

		public int getTipoOrdemParceiro() {
			return tipoOrdemParceiro;
		}

		public boolean isGerarVarTitVencidos() {
			return gerarVarTitVencidos;
		}

		public boolean isRegistraConta() {
			return registraConta;
		}

		public boolean isDupRenegociadas() {
			return dupRenegociadas;
		}

		public boolean isEnviarEmail() {
			return enviarEmail;
		}

		public boolean isProcBoletoConfigParceiro() {
			return procBoletoConfigParceiro;
		}

		public Element getPersonalizedFilter() {
			return personalizedFilter;
		}

		public static int getORDEM_PARCEIRO_NENHUMA() {
			return 1;
		}

		public static int getORDEM_PARCEIRO_NOME() {
			return 2;
		}

		public static int getORDEM_PARCEIRO_RAZAO_SOCIAL() {
			return 3;
		}

		public boolean isVisualizaPDFBoleto() {
			return visualizaPDFBoleto;
		}

		public void setCodigoConta(BigDecimal codigoConta) {
			this.codigoConta = codigoConta;
		}

		public void setCodBco(BigDecimal codBco) {
			this.codBco = codBco;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setNossoNumComecando(BigDecimal nossoNumComecando) {
			this.nossoNumComecando = nossoNumComecando;
		}

		public void setTipoTitulo(BigDecimal tipoTitulo) {
			this.tipoTitulo = tipoTitulo;
		}

		public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) {
			this.codCtaBcoInt = codCtaBcoInt;
		}

		public void setGerarNumeroBoleto(boolean gerarNumeroBoleto) {
			this.gerarNumeroBoleto = gerarNumeroBoleto;
		}

		public void setAlterarTipo(boolean alterarTipo) {
			this.alterarTipo = alterarTipo;
		}

		public void setBcoIgualConta(boolean bcoIgualConta) {
			this.bcoIgualConta = bcoIgualConta;
		}

		public void setEmpIgualConta(boolean empIgualConta) {
			this.empIgualConta = empIgualConta;
		}

		public void setReimprimirBoleta(boolean reimprimirBoleta) {
			this.reimprimirBoleta = reimprimirBoleta;
		}

		public void setTipoReimpressao(String tipoReimpressao) {
			this.tipoReimpressao = tipoReimpressao;
		}

		public void setNroBoletoIni(String nroBoletoIni) {
			this.nroBoletoIni = nroBoletoIni;
		}

		public void setNroBoletoFim(String nroBoletoFim) {
			this.nroBoletoFim = nroBoletoFim;
		}

		public void setFinanceirosSelecionados(Collection<BigDecimal> financeirosSelecionados) {
			this.financeirosSelecionados = financeirosSelecionados;
		}

		public void setCodigoRelatorio(BigDecimal codigoRelatorio) {
			this.codigoRelatorio = codigoRelatorio;
		}

		public void setTipoOrdemParceiro(int ordParceiro) {
			this.tipoOrdemParceiro = ordParceiro;
		}

		public void setGerarVarTitVencidos(boolean gerarVarTitVencidos) {
			this.gerarVarTitVencidos = gerarVarTitVencidos;
		}

		public void setRegistraConta(boolean registraConta) {
			this.registraConta = registraConta;
		}

		public void setDupRenegociadas(boolean dupRenegociadas) {
			this.dupRenegociadas = dupRenegociadas;
		}

		public void setEnviarEmail(boolean enviarEmail) {
			this.enviarEmail = enviarEmail;
		}

		public void setProcBoletoConfigParceiro(boolean procBoletoConfigParceiro) {
			this.procBoletoConfigParceiro = procBoletoConfigParceiro;
		}

		public void setPersonalizedFilter(Element personalizedFilter) {
			this.personalizedFilter = personalizedFilter;
		}

		public boolean isUsaContaBcoFinanceiros() {
			return usaContaBcoFinanceiros;
		}

		public void setUsaContaBcoFinanceiros(boolean usaContaBcoFinanceiros) {
			this.usaContaBcoFinanceiros = usaContaBcoFinanceiros;
		}

		public boolean isEnviarEmailParceiro() {
			return enviarEmailParceiro;
		}

		public void setEnviarEmailParceiro(boolean enviarEmailParceiro) {
			this.enviarEmailParceiro = enviarEmailParceiro;
		}

		public String getTipoEnvioContatoParceiro() {
			return tipoEnvioContatoParceiro;
		}

		public void setTipoEnvioContatoParceiro(String tipoEnvioContatoParceiro) {
			this.tipoEnvioContatoParceiro = tipoEnvioContatoParceiro;
		}

		public boolean isEnviarNotaJuntoComBoleto() {
			return enviarNotaJuntoComBoleto;
		}

		public void setEnviarNotaJuntoComBoleto(boolean enviarNotaJuntoComBoleto) {
			this.enviarNotaJuntoComBoleto = enviarNotaJuntoComBoleto;
		}

		public boolean isEnviarTudoOuNada() {
			return enviarTudoOuNada;
		}

		public void setEnviarTudoOuNada(boolean enviarTudoOuNada) {
			this.enviarTudoOuNada = enviarTudoOuNada;
		}

		public Collection<BigDecimal> getNotasGeradasFaturamento() {
			return this.notasGeradasFaturamento;
		}

		public void setNotasGeradasFaturamento(Collection<BigDecimal> notasGeradasFaturamento) {
			this.notasGeradasFaturamento = notasGeradasFaturamento;
		}

		public void setVisualizaPDFBoleto(boolean visualizaPDFBoleto) {
			this.visualizaPDFBoleto = visualizaPDFBoleto;
		}

		public void setApenasPreparar(boolean apenasPreparar) {
			this.apenasPreparar = apenasPreparar;
		}

		public boolean isApenasPreparar() {
			return this.apenasPreparar;
		}
	}

	/**
	 * Retorna true caso o registro deva se quebrar por: </br>
	 *
	 * Reimpressão do tipo "T" - Novo nosso nro. - Nova linha digitável - Novo código de barras
	 *
	 * 1 - Novo número do título
	 *
	 * 2 - Novo parceiro ou nova data de vencimento
	 *
	 * 3 - Novo parceiro, nova data de vencimento ou novo número da duplicata
	 *
	 * 4 - Novo nosso número
	 *
	 * 5 - Novo parceiro
	 *
	 * @param codParc
	 * @param dtVenc
	 * @param numDupl
	 * @param nossoNum
	 * @param linhaDig
	 * @param codBarra
	 * @param nuFin
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private boolean quebraAgrupamento(BigDecimal codParc, Timestamp dtVenc, BigDecimal numDupl, String nossoNum, String linhaDig,
			String codBarra, BigDecimal nuFin, ResultSet rs) throws Exception {

		// Any agrupamento value other than 1 to 5 keeps the default of true, so every row starts a
		// new boleto.
		boolean result = true;

		// Reprint type "T" ignores agrupamentoBoleto. Rows break only when nosso número, barcode
		// or linha digitável differ, with null and empty treated as equal.
		if (configBoleto.reimprimirBoleta && "T".equalsIgnoreCase(configBoleto.tipoReimpressao)) {

			result = (!StringUtils.getNullAsEmpty(nossoNum).equals(StringUtils.getNullAsEmpty(rs.getString("NOSSONUM"))))
					|| (!StringUtils.getNullAsEmpty(codBarra).equals(StringUtils.getNullAsEmpty(rs.getString("CODIGOBARRA"))))
					|| (!StringUtils.getNullAsEmpty(linhaDig).equals(StringUtils.getNullAsEmpty(rs.getString("LINHADIGITAVEL"))));
		} else {

			switch (configBoleto.agrupamentoBoleto) {
			// Enviar 1 título por boleto: quebra a cada novo título
			case 1:
				// Codes are compared through intValue(), so any fractional part is dropped before
				// comparing.
				result = (nuFin.intValue() != rs.getBigDecimal("NUFIN").intValue());
				break;

			// Quebra as linhas mudando o parceiro ou a data de vencimento.
			case 2:
				// A null dtVenc always breaks the group. A non-null one needs a non-null DTVENC in
				// the row.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue()) || (dtVenc == null
						|| (dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime()));
				break;

			// 3 - Agrupar boleto por duplicata
			case 3:
				// A null NUMDUPL in the row counts as zero. The numDupl argument itself must not
				// be null.
				result = (codParc.intValue() != rs.getBigDecimal("CODPARC").intValue()) || (dtVenc == null
						|| (dtVenc.getTime() != rs.getTimestamp("DTVENC").getTime()))
						|| (numDupl.intValue() != BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUMDUPL")).intValue());
				break;

			// Mantém os títulos no mesmo boleto, até trocar o nosso número
			case 4:
				// An empty nossoNum or a row without NOSSONUM always breaks, so titles without
				// nosso número are never grouped. A null nossoNum reaches equals() when the row
				// has a value.
				result = ("".equals(nossoNum)) || (rs.getString("NOSSONUM") == null) || (!nossoNum.equals(rs.getString("NOSSONUM")));
				break;

			// Agrupa os títulos de um mesmo parceiro mesmo que não sejam da mesma duplicata.
			case 5:
				result = codParc.intValue() != rs.getBigDecimal("CODPARC").intValue();
			}
		}

		return result;
	}

}
