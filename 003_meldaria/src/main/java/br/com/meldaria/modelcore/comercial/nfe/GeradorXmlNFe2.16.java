package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class GeradorXmlNFe2 {
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);

	private String paramSEPINFORMDANFE;

	private String paramUNIPACITEDANTE;

	private boolean paramUSARUNIDPADNFE;

	private boolean paramUsaCodVolParc;
	
	private boolean paramUsaPlacaNaCentral;

	private NativeSql queTGFPCO;
	private NativeSql queTGFPIM;

	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;

	private DynamicVO empresaVO;

	private DynamicVO produtoVO;

	private boolean temValorLiquidoItemNfe;

	private EntityFacade dwfFacade;

	private InformacoesTmpXmlNFe infTmpXmlNFe;
    private ResumoTGFDIN resumoTGFDIN;

    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
    private TotaisItem totaisItem;

	private boolean paramUsaProcDadosAdicionaisNFE;
	
	private static class TotaisItem {
        private double valorTotalTributos;
	    private double valorTotalNacTrib;
        private double valorTotalFedNacionalTrib;
        private double valorTotalFedImportadoTrib;
        private double valorTotalEstTrib;
        private double valorTotalMunTrib;
        private double valorTotalImpTrib;

        private double percValorNacTrib;
        private double percValorFedNacionalTrib;
        private double percValorFedImportadoTrib;
        private double percValorEstTrib;
        private double percValorMunTrib;
        private double percValorImpTrib;
    }

	/**
	 * Builds text such as "60%CO 40%PES". Entries with zero or negative percentage are skipped,
	 * percentages are rounded to whole numbers, and the result is empty when there are no rows.
	 */
	private String complementoComposicaoTextil() throws Exception {		
		ResultSet rsetTGFPCO = null;
		NumberFormat formatPorcentagem = new DecimalFormat("#0");
		StringBuilder composicao = new StringBuilder(64);
		try {
			queTGFPCO.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPCO = queTGFPCO.executeQuery();
			while (rsetTGFPCO.next()) {
				double percentualComposicao = rsetTGFPCO.getDouble("PERCCOMPOSICAO");
				if (percentualComposicao>0) {
				  composicao.append(formatPorcentagem.format(percentualComposicao)).append("%");
				  composicao.append(rsetTGFPCO.getString("SIGLACOMPOSICAO")).append(" ");	
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPCO);
		}
		return composicao.toString().trim();
	}

	private String complementoSimbologiaTextil() throws Exception {		
		ResultSet rsetTGFPIM = null;
		StringBuilder simbologia = new StringBuilder(64);
		try {
			queTGFPIM.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPIM = queTGFPIM.executeQuery();
			while (rsetTGFPIM.next()) {
				// Group code and reference are joined without a separator, and entries are
				// separated by a space.
				simbologia.append(rsetTGFPIM.getString("CODGRUPOIMAGEM")).append(rsetTGFPIM.getString("REFERENCIAGRUPO")).append(" ");	
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPIM);
		}
		return simbologia.toString().trim();
	}

	/**
	 * "Número do Pedido" matches both sales and purchases. TIPMOV must be non-empty for charAt(0).
	 */
	private boolean ehPedido(String nomeVariavel) throws SQLException {
		char tipoMovimento = rsetTGFCAB.getString("TIPMOV").charAt(0);
		boolean ehPedido = false;
		ehPedido |= "Número do Pedido".equals(nomeVariavel) && "V-C".indexOf(tipoMovimento) > -1;
		ehPedido |= "Nro. Pedido de Venda".equals(nomeVariavel) && tipoMovimento == 'V';
		ehPedido |= "Nro. Pedido de Compra".equals(nomeVariavel) && tipoMovimento == 'C';
		return ehPedido;
	}

	/**
	 * Null or empty text is skipped. The separator goes only between pieces, never before the
	 * first.
	 */
	private void appendInfoAdicional(StringBuffer buf, String s) {
		if (StringUtils.getEmptyAsNull(s) != null) {
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
		}
	}

   private void appendInfoAdicional(StringBuilder buf, String s) {

        if (StringUtils.getEmptyAsNull(s) != null) {

            buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
        }
    }

	/**
	 * Fills the per-item scratch values. Quantity and unit value start from the grouped item and
	 * may be converted to the product's default unit and then reduced to a net value.
	 */
	private void prepararItemDaNota() throws Exception {
		infTmpXmlNFe.qtdNeg = this.iteAgrupada.getDouble("QTDNEG");
		infTmpXmlNFe.valorUnitario = this.iteAgrupada.getDouble("VLRUNIT");
		infTmpXmlNFe.origProd = StringUtils.getEmptyAsNull(this.iteAgrupada.getString("ORIGPROD")) == null
				? this.produtoVO.asString("ORIGPROD")
				: this.iteAgrupada.getString("ORIGPROD");
		String codVolITE = this.iteAgrupada.getString("CODVOL");
		if (paramUsaCodVolParc && !StringUtils.isEmpty(this.iteAgrupada.getString("CODVOLPARC"))) {
			codVolITE = this.iteAgrupada.getString("CODVOLPARC");
		}
		infTmpXmlNFe.codigoVolume = codVolITE;
		// With this parameter on, only the unit code is swapped for the product's default.
		// Quantity and value stay in the item's own unit.
		if (paramUSARUNIDPADNFE) {
			infTmpXmlNFe.codigoVolume = StringUtils.getNullAsEmpty(this.produtoVO.asString("CODVOL"));
		} else if (!this.iteAgrupada.getString("CODVOL").equals(this.produtoVO.asString("CODVOL"))) {
			BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");
			String controle = this.iteAgrupada.getString("CONTROLE");
			BigDecimal quantidadeRenegociada = BigDecimal.valueOf(infTmpXmlNFe.qtdNeg);
			BigDecimal valorUnitario = BigDecimal.valueOf(infTmpXmlNFe.valorUnitario);
			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils
					.calcularVolumeAlternativo(codigoProduto, this.iteAgrupada.getString("CODVOL"), controle,
							quantidadeRenegociada, valorUnitario);
			// Note that accompanies a fiscal coupon: unit value rounded to 2 decimals
			boolean acompanhamentoCupom = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)",
					"TGFCAB C, TGFVAR V, TGFTOP T",
					"C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')",
					new Object[] { this.iteAgrupada.getBigDecimal("NUNOTA") })).intValue() > 0;
			infTmpXmlNFe.qtdNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
			infTmpXmlNFe.valorUnitario = acompanhamentoCupom
					? BigDecimalUtil.getRoundedDouble(montantesVolAlt.getVlrVolAlternativo().doubleValue(), 2)
					: montantesVolAlt.getVlrVolAlternativo().doubleValue();
		}
		// The reduction total for the sequence takes precedence. The item's own VLRREPRED is used
		// only when that total is zero.
		infTmpXmlNFe.vlrRepRed = getTotalRedRepasseItem(this.iteAgrupada.getInt("SEQUENCIA"));
		if (infTmpXmlNFe.vlrRepRed == 0) {
			infTmpXmlNFe.vlrRepRed = this.iteAgrupada.getDouble("VLRREPRED");
		}
		// Net unit value example: VLRUNIT 10, QTDNEG 4, VLRDESC 2, reduction 1 gives 10 - 2/4 -
		// 1/4 = 9.25. When an ICMS exemption reason is set, the reduction is not subtracted.
		if (this.temValorLiquidoItemNfe) {
			// With zero quantity, the amounts are subtracted whole, so there is no division by
			// zero.
			if (infTmpXmlNFe.qtdNeg == 0) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
					infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC");
				} else {
					infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC")
							- infTmpXmlNFe.vlrRepRed;
				}
			} else if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario
						- this.iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg;
			} else {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario
						- this.iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg
						- infTmpXmlNFe.vlrRepRed / infTmpXmlNFe.qtdNeg;
			}
		}
		infTmpXmlNFe.ehServicoComISS = false;
		// A service product with CODTRIB 41 is treated as ISS when it has no ICMS or the company
		// opts for Simples.
		if (("S".equals(this.produtoVO.asString("USOPROD")))
				&&
				(this.iteAgrupada.getInt("CODTRIB") == 41)) {
			infTmpXmlNFe.ehServicoComISS = (!"S".equals(this.produtoVO.asString("TEMICMS")))
					|| (NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO));
		}

        // Each item starts with zeroed totals, so nothing carries over from the previous item.
        totaisItem = new TotaisItem();

		boolean isImpPorSequencia = true;
		buildImpostosRetidoNota(isImpPorSequencia);

    }

	/**
	 * Returns null when the operation type has no additional-data model (CODMODDAD zero or
	 * absent).
	 */
	private String prepararModeloDadosAdicionais() throws Exception {
		String dadosAdicionais = null;
		BigDecimal modeloDadosAdicionais = this.tipoOperacaoVO.asBigDecimalOrZero("CODMODDAD");
		if (modeloDadosAdicionais.intValue() != 0) {
			if (paramUsaProcDadosAdicionaisNFE) {
				dadosAdicionais = chamaProcDadosAdicionais(modeloDadosAdicionais);
			} else {
				DynamicVO modeloNotaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal",
						modeloDadosAdicionais);
				String caminhoTxt = modeloNotaVO.asString("CAMINHO");
				InputStream in = null;
				try {
					File arqMod = ArquivoModeloUtils.getFile(caminhoTxt);
					in = new FileInputStream(arqMod);
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
					AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper
							.build(this.rsetTGFCAB.getBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
					EnvironmentProcessor enviroment = ambImp.getEnvironment();

					// Variables must be registered before the template runs, so the template can
					// reference them.
					adicionaVariaveisModAdicional(enviroment);

					PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
					dadosAdicionais = txtResult.getDocument();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		}
		return dadosAdicionais;
	}

	private String chamaProcDadosAdicionais(BigDecimal modeloDadosAdicionais) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			String cacheKey = new StringBuilder(String.valueOf(GeradorXmlNFe2.class.getName()))
					.append("@chamaProcDadosAdicionais").append(".cachekey").toString();
			// The call is prepared once per reusable connection and kept in its statement cache
			// under a key built from the class name. It is not closed here, and parameters are set
			// again on every call.
			CallableStatement procStm = (CallableStatement) ((ReusableConnection) c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall("{call STP_INFCPL_NFE(?,?,?,?)}");
				// 12 is java.sql.Types.VARCHAR, which holds the text returned by the procedure.
				procStm.registerOutParameter(4, 12);
				((ReusableConnection) c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}
			procStm.setBigDecimal(1, this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, this.tipoOperacaoVO.asBigDecimal("CODTIPOPER"));
			procStm.setBigDecimal(3, modeloDadosAdicionais);
			procStm.execute();
			return procStm.getString(4);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void adicionaVariaveisModAdicional(EnvironmentProcessor enviroment) throws Exception {
		enviroment.putVariable("aliqicmssn", dfValor2_pt.format(this.resumoTGFDIN.maxAliqSimplesNacional));
		enviroment.putVariable("vlricmssn", dfValor2_pt.format(this.resumoTGFDIN.totalIcmsSimplesNacional));
	}

	/**
	 * Per-item working values filled by prepararItemDaNota and read while the item is written.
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

	private String prepararPacotes() throws Exception {
		String controle = this.iteAgrupada.getString("CONTROLE");
		if (StringUtils.isEmpty(controle)) {
			// The alternative-volume lookup receives a single space instead of an empty control.
			controle = " ";
		}
		BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");
		DynamicVO volumeAlternativoVO = null;
		// Nothing is returned when the package unit is unset, equals the item's unit, has no
		// alternative volume, or has a factor of 0 or 1.
		if ((!StringUtils.isEmpty(paramUNIPACITEDANTE)) && (!paramUNIPACITEDANTE.equals(infTmpXmlNFe.codigoVolume))) {
			volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, paramUNIPACITEDANTE, controle);
			if (volumeAlternativoVO == null) {
				return null;
			}
			double quantidadeVolumeAlternativo = volumeAlternativoVO.asDouble("QUANTIDADE");
			if ((quantidadeVolumeAlternativo > 0) && (quantidadeVolumeAlternativo != 1)) {
				double quantidadeNegociada = this.iteAgrupada.getDouble("QTDNEG");
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
					quantidadeNegociada /= quantidadeVolumeAlternativo;
				} else {
					quantidadeNegociada *= quantidadeVolumeAlternativo;
				}
				quantidadeNegociada = BigDecimalUtil.getRoundedDouble(quantidadeNegociada, 9);
				infTmpXmlNFe.acumQtdVolAlt += quantidadeNegociada;
				// Example: QTDNEG 10, factor 4, D gives 2.5, formatted with two decimals and
				// padded left to 6 characters. Only the last 6 characters are kept if it is
				// longer.
				String qtdFormatada = StringUtils.padl(dfValor2_pt.format(quantidadeNegociada), 6);
				return "(" + qtdFormatada.substring(Math.max(qtdFormatada.length() - 6, 0), qtdFormatada.length())
						+ "Pct)";
			}
		}
		return null;
	}

	/**
	 * Example: "1, 2,,3" gives [1, 2, 3]. Blank tokens are skipped, null gives an empty list, and
	 * a non-numeric token throws NumberFormatException.
	 */
	private List buildListFromString(String s) {
		List<BigDecimal> result = new ArrayList<>();
		if (s != null) {
			StringTokenizer tokenizer = new StringTokenizer(s, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken().trim();
				if (tok.length() > 0) {
					result.add(new BigDecimal(tok));
				}
			}
			return result;
		}
		return result;
	}

	private class VeiculoTransportador {
		String antt;
		String placa;
		String siglaUf;
		int codigoUf;
	}

	/**
	 * The note's own plate wins. Otherwise the vehicle comes from the load order (company
	 * CODEMPOC, or the note's company when zero), then from the note's CODVEICULO.
	 */
	private VeiculoTransportador veiculoTransportador() throws Exception {
		int codVeiculo = 0;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();
		veiculoTransportador.codigoUf = 0;
		veiculoTransportador.siglaUf = "";
		veiculoTransportador.antt = "";
		veiculoTransportador.placa = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("PLACA")).trim();
		if (StringUtils.isEmpty(veiculoTransportador.placa)) {
			if (0 != rsetTGFCAB.getInt("ORDEMCARGA")) {
				BigDecimal codEmpOC = empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODEMPOC");
				if (codEmpOC.intValue() == 0) {
					codEmpOC = rsetTGFCAB.getBigDecimal("CODEMP");
				}
				DynamicVO ordemCargaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
						new Object[] { codEmpOC, rsetTGFCAB.getBigDecimal("ORDEMCARGA") });
				codVeiculo = ordemCargaVO.asInt("CODVEICULO");
			}
			if (0 == codVeiculo) {
				codVeiculo = rsetTGFCAB.getInt("CODVEICULO");
			}
			if (0 != codVeiculo) {
				DynamicVO veiculoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo",
						BigDecimalUtil.valueOf(codVeiculo));
				veiculoTransportador.placa = StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).trim();
				veiculoTransportador.codigoUf = veiculoVO.asInt("Cidade.UF");
				veiculoTransportador.antt = veiculoVO.asString("ANTT");
			}
		} else {
			// A plate without a UF is an error, unless the central plate parameter is set. In that
			// case the plate comes back as null and the other fields stay empty.
			if (rsetTGFCAB.getInt("UFVEICULO") == 0) {
				if (paramUsaPlacaNaCentral) {
					veiculoTransportador.placa = null;
					return veiculoTransportador;
				} else {
					throw new Exception("Informe UF do veículo para a nota " + rsetTGFCAB.getString("NUNOTA"));
				}
			}
			veiculoTransportador.codigoUf = rsetTGFCAB.getInt("UFVEICULO");
			veiculoTransportador.antt = rsetTGFCAB.getString("ANTT");
		}
		// siglaUf stays empty when the UF code is zero or not found.
		if (veiculoTransportador.codigoUf != 0) {
			DynamicVO ufVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa",
					Integer.valueOf(veiculoTransportador.codigoUf));
			if (ufVO != null) {
				veiculoTransportador.siglaUf = ufVO.asString("UF");
			}
		}
		return veiculoTransportador;
	}
	
   	/**
   	 * Returns false for a null result set or a missing column. The SQLException from findColumn
   	 * signals absence.
   	 */
   	private boolean findColumnInResultSet(ResultSet rs, String columnName) {
		boolean ret = false;
		if (rs != null) {
			try {
				rs.findColumn(columnName);
				ret = true;
			} catch (SQLException e) {
			}
		}
		return ret;
	}
   	
   	/**
   	 * Example: 105 becomes "0105" and then "01.05", and 1401 becomes "14.01".
   	 */
   	private String formatListaServico(BigDecimal codLST) {

        String codigo = codLST.toString();

        if (codigo.length() < 4) codigo = "0" + codigo;

        StringBuffer result = new StringBuffer(codigo);

        result.insert(2, '.');

        return result.toString();

    }

}
