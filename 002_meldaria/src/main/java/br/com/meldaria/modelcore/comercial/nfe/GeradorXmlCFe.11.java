package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import org.jdom.Element;

public class GeradorXmlCFe {
	
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private String paramVersaoSistema;
	private ResultSet rsetTGFCAB;
	private EntityFacade dwfFacade;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;

	private DynamicVO getOrdemCarga() throws SQLException, Exception {
		DynamicVO ordemCargaVO = null;
		BigDecimal codEmpOC = this.empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODEMPOC");
		// Zero also covers a missing CODEMPOC, since asBigDecimalOrZero is used; the company of
		// the note then keys the load order.
		if (codEmpOC.intValue() == 0) {
			codEmpOC = this.rsetTGFCAB.getBigDecimal("CODEMP");
		}
		// Reads the current row of rsetTGFCAB, so carregaNota must have positioned it and it must
		// not be closed yet.
		ordemCargaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
				new Object[] { codEmpOC, this.rsetTGFCAB.getBigDecimal("ORDEMCARGA") });

		return ordemCargaVO;
	}

	/**
	 * False both for a null result set and for any SQLException from findColumn, not only for an
	 * absent column.
	 */
	private boolean findColumnInResultSet(ResultSet rs, String columnName) {

		boolean ret = false;
		if (rs != null) {
			try {
				rs.findColumn(columnName);
				ret = true;
			} catch (SQLException ne) {
				// just return false!!!
			}
		}
		return ret;
	}

	/**
	 * At most one zero is prepended, so only three- or four-digit codes come out as NN.NN: 107
	 * gives "01.07" and 1401 gives "14.01".
	 */
	private String formatListaServico(BigDecimal codLST) {
		String codigo = codLST.toString();
		if (codigo.length() < 4) {
			codigo = "0" + codigo;
		}
		StringBuffer result = new StringBuffer(codigo);
		result.insert(2, '.');

		return result.toString();
	}

	
	/**
	 * Classe interna que mantém diversas informações uteis ao longo da recuperação
	 * dos dados de cada item de produto
	 */
	private class InformacoesTmpXmlNFe {
		String codigoVolume = "";
		String origProd;
		double acumQtdVolAlt;
		double acumQtdeNeg;
		double qtdNeg;
		double totalImpImportacao;
		double valorUnitario;
		double vlrRepRed;
		boolean ehServicoComISS;
		boolean temSuframaNoItem;
	}

	/**
	 * Classe interna para guardar os dados de transporte do veículo (placa, UF)
	 */
	private class VeiculoTransportador {
		String antt;
		String placa;
		String siglaUf;
		int codigoUf;
	}

	/**
	 * Classe interna que guarda e calcula dados de impostos por item de
	 * produto/serviço
	 */
	static class ImpostoItem {
		int sequenciaItem;
		int codigoImposto;
		int codIncidencia;
		double aliquota;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double base;
		double baseReduzida;
		double VLRREPRED;
		double VLRREPREDSEMDESC;
		double pauta;
		double valor;
		BigDecimal codLST;
		String usoProduto;

		double valorICMSOperacao;
		double percDiferimento;
		double valorICMSDiferimento;

		// Valores para o difal
		double aliqIntDest;
		double percPartDifal;
		double vlrDifalDest;
		double vlrDifalRem;
		double aliquotaDifal;
		double percFcp;
		double vlrFcp;
		double percRedBase;
		double baseDifal;
		double baseFcp;

		// Valores FCP Interno
		double baseFCPInterno;
		double percFCPInterno;
		double vlrFCPInterno;
		double vlrRepasseDifalFcp;
		
		double percRedBaseEfetivo;
		double baseRedEfetivo;
		double aliquotaEfetivo;
		double vlrEfetivo;
		
		//valores icms diferimento antes do arredondamento de 2 casas
		double valorIcmsDiferimentoSemArred;
		double valorIcmsOperacaoSemArred;
		double aliquotaDeson;
		double valorDeson;
		BigDecimal tipCalcFcpEspec;

		/**
		 * An explicit percRedBase wins. Otherwise the percentage is derived: base 200 and reduced
		 * base 150 give 150/200*100 = 75, rounded to 4 places, so 25 is returned. Zero when base
		 * is not positive or nothing was reduced.
		 */
		double getPercentBaseReduzida() {
			if (this.percRedBase != 0) {
					return this.percRedBase;
			} else if (this.base > 0 && this.baseReduzida < this.base) {
				return 100 - BigDecimalUtil.getRoundedDouble((this.baseReduzida / this.base) * 100, 4);
			}
			return 0;
		}

		@Override
		public String toString() {
			return "[Seq: " + this.sequenciaItem + " C\u00f3d: " + this.codigoImposto + " Aliq: " + this.aliquota + " Iva: "
					+ this.IVA + " Cst: " + this.CST + " Base: " + this.base + " BaseRed: " + this.baseReduzida
					+ " Vlr:" + this.valor + "]";
		}

		/**
		 * Leaves out sequence, bases and values, so items of different sequences with the same
		 * code, rate, IVA, CST, PERCVLR and incidence share one key.
		 */
		public String getChaveAgrupamento() {
			return "[C\u00f3d: " + this.codigoImposto + " Aliq: " + this.aliquota + " COMIVA: " + this.COMIVA + " Iva: "
					+ this.IVA + " Cst: " + this.CST + " PERCVLR: " + this.PERCVLR + " CODINC: " + this.codIncidencia
					+ "]";
		}

		@Override
		public Object clone() {
			ImpostoItem clone = new ImpostoItem();
			clone.sequenciaItem = this.sequenciaItem;
			clone.codigoImposto = this.codigoImposto;
			clone.codIncidencia = this.codIncidencia;
			clone.aliquota = this.aliquota;
			clone.COMIVA = this.COMIVA;
			clone.IVA = this.IVA;
			clone.CST = this.CST;
			clone.PERCVLR = this.PERCVLR;
			clone.base = this.base;
			clone.baseReduzida = this.baseReduzida;
			clone.VLRREPRED = this.VLRREPRED;
			clone.VLRREPREDSEMDESC = this.VLRREPREDSEMDESC;
			clone.pauta = this.pauta;
			clone.valor = this.valor;
			clone.usoProduto = this.usoProduto;
			clone.codLST = this.codLST;

			clone.valorICMSOperacao = this.valorICMSOperacao;
			clone.percDiferimento = this.percDiferimento;
			clone.valorICMSDiferimento = this.valorICMSDiferimento;
			clone.aliqIntDest = this.aliqIntDest;
			clone.percPartDifal = this.percPartDifal;
			clone.vlrDifalDest = this.vlrDifalDest;
			clone.vlrDifalRem = this.vlrDifalRem;
			clone.aliquotaDifal = this.aliquotaDifal;
			clone.percFcp = this.percFcp;
			clone.vlrFcp = this.vlrFcp;
			clone.percRedBase = this.percRedBase;
			clone.baseDifal = this.baseDifal;
			clone.baseFcp = this.baseFcp;

			clone.baseFCPInterno = this.baseFCPInterno;
			clone.percFCPInterno = this.percFCPInterno;
			clone.vlrFCPInterno = this.vlrFCPInterno;
			clone.vlrRepasseDifalFcp = vlrRepasseDifalFcp;
			
			clone.percRedBaseEfetivo = this.percRedBaseEfetivo;
			clone.baseRedEfetivo = this.baseRedEfetivo;
			clone.aliquotaEfetivo = this.aliquotaEfetivo;
			clone.vlrEfetivo = this.vlrEfetivo;

			clone.valorIcmsDiferimentoSemArred = this.valorIcmsDiferimentoSemArred;
			clone.valorIcmsOperacaoSemArred = this.valorIcmsOperacaoSemArred;
			
			clone.aliquotaDeson =this.aliquotaDeson;
			clone.valorDeson = this.valorDeson;
			clone.tipCalcFcpEspec = this.tipCalcFcpEspec;
			return clone;
		}
	}

	/**
	 * Classe auxiliar que acumula informações relativas a totais de itens e
	 * impostos
	 */
	private static class TotaisItens {
		double produtos;
		double servicos;
		double servIssQn;
		double descontos;
		double descontosServ;
		double juros;
		double pesoBruto;
		double pesoLiquido;
		boolean temTGFIDI;
		boolean temTGFIII;
		boolean temServico;
		boolean temDifal;
		boolean temTotalServicoComTotalProduto;
		double somaValorTotalTributos; // Somatória de todos os vTotTrib total da nota
		double somaValorTotalNacTrib;
		double somaValorTotalFedNacionalTrib;
		double somaValorTotalFedImportadoTrib;
		double somaValorTotalEstTrib;
		double somaValorTotalMunTrib;
		double somaValorTotalImpTrib;
		double acumBaseIcms;
		double acumVlrIcms;
		double acumBaseST;
		double acumVlrST;
		double acumVlrDesoneracao;
		double acumVlrIpiDevol;
		double acumVlrIpi;
		double totalRepRedDesoneracao;
		double totalRepRedDesoneracaoDesc;
		double totalINSSRetido;
		double totalIcmsFcpInterno;
		double totalStFcpInterno;
		double totalStFcpInternoAnterior;
		double totalVlrDifalDestDeson;
		double totalVlrDifalRemDeson;
		double totalVlrFcpDeson;
		double totalVlrDesonICMSSN;
		double totalDescontoNegativoComRepasse;
		double vlrFrete;
		double outrosImpostos;

		/**
		 * Every accumulator has to be zeroed here, or totals from a previous run leak into the
		 * next one.
		 */
		void reset() {
			this.outrosImpostos = 0.0d;
			this.vlrFrete = 0.0d;
			this.somaValorTotalTributos = 0.0d;
			this.servIssQn = 0.0d;
			this.pesoLiquido = 0.0d;
			this.pesoBruto = 0.0d;
			this.juros = 0.0d;
			this.descontosServ = 0.0d;
			this.descontos = 0.0d;
			this.servicos = 0.0d;
			this.produtos = 0.0d;
			this.totalINSSRetido = 0.0d;
			this.totalRepRedDesoneracaoDesc = 0.0d;
			this.totalRepRedDesoneracao = 0.0d;
			this.acumVlrDesoneracao = 0.0d;
			this.acumVlrST = 0.0d;
			this.acumBaseST = 0.0d;
			this.acumVlrIcms = 0.0d;
			this.acumBaseIcms = 0.0d;
			this.somaValorTotalImpTrib = 0.0d;
			this.somaValorTotalMunTrib = 0.0d;
			this.somaValorTotalEstTrib = 0.0d;
			this.somaValorTotalFedImportadoTrib = 0.0d;
			this.somaValorTotalFedNacionalTrib = 0.0d;
			this.somaValorTotalNacTrib = 0.0d;
			this.totalStFcpInternoAnterior = 0.0d;
			this.totalStFcpInterno = 0.0d;
			this.totalIcmsFcpInterno = 0.0d;
			this.acumVlrIpi = 0.0d;
			this.acumVlrIpiDevol = 0.0d;
			this.totalVlrDesonICMSSN = 0.0d;
			this.totalDescontoNegativoComRepasse = 0.0d;

			this.totalVlrFcpDeson = 0.0d;
			this.totalVlrDifalRemDeson = 0.0d;
			this.totalVlrDifalDestDeson = 0.0d;

			this.temTGFIDI = false;
			this.temTGFIII = false;
			this.temServico = false;
			this.temDifal = false;
			this.temTotalServicoComTotalProduto = false;
		}
	}

	public Element gerarEmitenteDPEC(BigDecimal codigo) throws Exception {
		DynamicVO empresaVO = ((DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigo));

		Element ideDec = new Element("ideDec");
		XMLUtils.addContentElement(ideDec, "cUF", empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideDec, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
		XMLUtils.addContentElement(ideDec, "verProc", this.paramVersaoSistema);
		XMLUtils.addContentElement(ideDec, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(ideDec, "IE", NFeUtils
				.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		return ideDec;
	}

	/**
	 * The shorter overloads pass null for each trailing argument they lack.
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, null, null);
	}

	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, dhEmiss, modeloDocumento, null);
	}
	
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, dhEmiss, modeloDocumento, fusoEmissEpec, null);
	}
	

	/**
	 * carregaNota loads rsetTGFCAB, and the finally block closes it on every exit, so the result
	 * set is usable only inside the try.
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec, Element xmlNFe) throws Exception {
		Element resNFe = new Element(elementoName);

		// In DPEC mode the key is the first child of the element.
		if (ehDPEC) {
			XMLUtils.addContentElement(resNFe, "chNFe", chaveNFe.getChave());
		}

		DynamicVO empresaNegociacaoVO = null;
		try {
			carregaNota(numeroUnico);

			// When the recipient is a company, its data comes from the CODEMPNEGOC company rather
			// than from the partner.
			if (destinatarioEhEmpresa()) {
				empresaNegociacaoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
						rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));
				if (ehDPEC) {
					XMLUtils.addContentElement(resNFe, "CNPJ", empresaNegociacaoVO.asString("CGC"));
					XMLUtils.addContentElement(resNFe, "UF",
							empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
				} else {
					// In EPEC mode the element built above is replaced by the one gerarXmlEpec
					// returns, so elementoName has no effect there.
					resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, empresaNegociacaoVO, dhEmiss, modeloDocumento, fusoEmissEpec, xmlNFe);
				}
			} else if (ehDPEC) {
				// Partner type "F" is written under CPF; any other value is written under CNPJ.
				String tagCpfCnpj = "F".equals(this.parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
				// For a partner that is not Brazilian, the CPF/CNPJ tag is still added, but with a
				// null value.
				String cpfCnpf = ehParceiroBrasileiro(this.parceiroVO) ? this.parceiroVO.asString("CGC_CPF") : null;

				XMLUtils.addContentElement(resNFe, tagCpfCnpj, cpfCnpf);
				XMLUtils.addContentElement(resNFe, "UF", this.parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			} else {
				resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, null, dhEmiss, modeloDocumento, fusoEmissEpec, xmlNFe);
			}

			// Totals are written only in DPEC mode, all formatted with two decimals.
			if (ehDPEC) {
				XMLUtils.addContentElement(resNFe, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
				XMLUtils.addContentElement(resNFe, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
				XMLUtils.addContentElement(resNFe, "vST", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRSUBST")));
			}

		} finally {
			JdbcUtils.closeResultSet(this.rsetTGFCAB);
		}

		return resNFe;
	}

}
