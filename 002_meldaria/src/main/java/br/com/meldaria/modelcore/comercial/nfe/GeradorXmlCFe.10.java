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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

@SuppressWarnings({"unchecked", "resource", "rawtypes"})
public class GeradorXmlCFe {

	// Formatos numericos do campo VALOR: ponto decimal (en) e virgula decimal (pt)
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);

	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", GeradorXmlCFe.DS_COMMA);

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
	
	private Boolean empUsaDescrComplemento;
	private ResumoTGFDIN resumoTGFDIN;

	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private boolean paramUsaProcDadosAdicionaisNFE;
	private int versaoNFe;
	private boolean paramConsidOCCabGerarTransp;

	private class VeiculoTransportador
	{
		String antt;
		String placa;
		String siglaUf;
		int codigoUf;
	}

    // Builds the composition text from TGFPCO rows for the current product. Rows with zero or
    // negative percentage are skipped.
    private String complementoComposicaoTextil() throws Exception
	{
		ResultSet rsetTGFPCO = null;
		double percentualComposicao;
		NumberFormat formatPorcentagem = new DecimalFormat("#0");
		StringBuilder composicao = new StringBuilder(64);

		try
		{
			queTGFPCO.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPCO = queTGFPCO.executeQuery();

			while (rsetTGFPCO.next())
			{
				percentualComposicao = rsetTGFPCO.getDouble("PERCCOMPOSICAO");
				if (percentualComposicao > 0)
				{
					// "#0" prints the percentage without decimals. Example: 60 with sigla A and 40
					// with sigla B gives "60%A 40%B".
					composicao.append( formatPorcentagem.format(percentualComposicao) ).append( "%" );
					composicao.append( rsetTGFPCO.getString("SIGLACOMPOSICAO") ).append( " " );
				}

			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetTGFPCO );
		}

		// Trimming removes the last separator. No rows gives an empty string.
		return composicao
		.toString()
		.trim();
	}

    // Joins CODGRUPOIMAGEM and REFERENCIAGRUPO of each TGFPIM row, separated by spaces.
    private String complementoSimbologiaTextil() throws Exception
	{
		ResultSet rsetTGFPIM = null;
		StringBuilder simbologia = new StringBuilder(64);

		try
		{
			queTGFPIM.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPIM = queTGFPIM.executeQuery();
			while (rsetTGFPIM.next())
			{
				simbologia
				.append( rsetTGFPIM.getString("CODGRUPOIMAGEM") )
				.append( rsetTGFPIM.getString("REFERENCIAGRUPO") )
				.append( " ");
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetTGFPIM );
		}

		return simbologia
		.toString()
		.trim();
	}

    private String complementoDifalFCP(String nomeComplemento)
	{
		// Por se tratar de um conjunto de campos que podem ser ditribuidos em mais de uma posição
		// do layout de NFe, a obtenção da informação é realizada sobre um arranjo de saídas
		// conforme o nome do campo informado como parâmetro de entrada
		// No caso de saída em branco por algum motivo, não será adicionado o conteúdo ao XML.
		String valor = "";

		ImpostoItem impostoICMS = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
		if (impostoICMS != null)
		{
			// The DIFAL/FCP destination fields are filled only when the DIFAL share percentage is
			// positive.
			if (impostoICMS.percPartDifal > 0)
			{
				if ("vBCUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.baseDifal);
				}
				else if ("pICMSInter".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.aliquotaDifal);
				}
				else if ("pICMSUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.aliqIntDest);
				}
				else if ("pICMSInterPart".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.percPartDifal);
				}
				else if ("vICMSUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.vlrDifalDest);
				}
				else if ("vICMSUFRemet".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.vlrDifalRem);
				}
				else if ("vBCFCPUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.baseFcp);
				}
				else if ("pFCPUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.percFcp);
				}
				else if ("vFCPUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.vlrFcp);
				}
			}

			// Campos do FCP interno (vBCFCP, pFCP, vFCP) apenas para versões de layout acima de 598
			if (versaoNFe > 598)
			{
				if (impostoICMS.percFCPInterno > 0)
				{
					if ("vBCFCP".equalsIgnoreCase(nomeComplemento))
					{
						valor = dfValor2_en.format(impostoICMS.baseFCPInterno);
					}
					else if ("pFCP".equalsIgnoreCase(nomeComplemento))
					{
						valor = dfValor2_en.format(impostoICMS.percFCPInterno);
					}
					else if ("vFCP".equalsIgnoreCase(nomeComplemento))
					{
						valor = dfValor2_en.format(impostoICMS.vlrFCPInterno);
					}
				}
			}
		}

        ImpostoItem impostoST = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoST != null)
		{
			// The ST fields follow the same version rule. Their names differ from the ICMS names,
			// so no earlier value is overwritten.
			if (this.versaoNFe > 598 && impostoST.percFCPInterno > 0)
			{
				if ("vBCFCPST".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoST.baseFCPInterno);
				}
				else if ("pFCPST".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoST.percFCPInterno);
				}
				else if ("vFCPST".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoST.vlrFCPInterno);
				}
			}
		}

		// A zero amount formats as "0.00" and is treated like no value, so the field is left out.
		// Otherwise the result reads "name: value".
		if (!"".equals(valor) && (!"0.00".equals(valor)))
		{
			valor = nomeComplemento + ": " + valor;
		}
		else
		{
			valor = "";
		}

		return valor;
	}

	private boolean ehPedido(String nomeVariavel) throws SQLException
	{
        // TIPMOV must be non-empty, because only its first character is read.
        char tipoMovimento = this.rsetTGFCAB.getString("TIPMOV").charAt(0);
		boolean ehPedido = false;

		// This matches any character of "V-C", so TIPMOV V or C is accepted, and so is '-'.
		ehPedido |= "Número do Pedido" .equals(nomeVariavel) && "V-C"        .indexOf(tipoMovimento) > -1;
		ehPedido |= "Nro. Pedido de Venda" .equals(nomeVariavel) && tipoMovimento == 'V';
		ehPedido |= "Nro. Pedido de Compra".equals(nomeVariavel) && tipoMovimento == 'C';

		return ehPedido;
	}

    private void appendInfoAdicional(StringBuffer buf, String s)
	{
		if (StringUtils.getEmptyAsNull(s) != null)
		{
			// The separator goes only between entries. Null or empty text adds nothing.
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
		}
	}

    private void appendInfoAdicional(StringBuilder buf, String descricao, String s)
	{
		/* Prefixa a descrição (sem caracteres especiais) quando a empresa usa descrição no complemento */
        if ((this.empUsaDescrComplemento) && (StringUtils.isNotEmpty(descricao)))
		{
			try
			{
				// If cleaning the description fails, the text is still added without the
				// description.
				appendInfoAdicional(buf, NFeUtils.removeCaracteresEspeciais(descricao).concat(": ").concat(s));
			}
			catch (Exception e)
			{
				appendInfoAdicional(buf, s);
			}
		}
		else
		{
			appendInfoAdicional(buf, s);
		}
	}

	private void appendInfoAdicional(StringBuilder buf, String s)
	{
		if (StringUtils.getEmptyAsNull(s) != null)
		{
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
		}
	}

	private TotaisItem totaisItem;
	private static class TotaisItem
	{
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

	private void prepararItemDaNota() throws Exception
	{
        this.infTmpXmlNFe.qtdNeg = this.iteAgrupada.getDouble("QTDNEG");
        this.infTmpXmlNFe.valorUnitario = this.iteAgrupada.getDouble("VLRUNIT");
        // An empty item origin falls back to the product's ORIGPROD.
        this.infTmpXmlNFe.origProd = StringUtils.getEmptyAsNull(this.iteAgrupada.getString("ORIGPROD")) == null ? this.produtoVO.asString("ORIGPROD") : this.iteAgrupada.getString("ORIGPROD");

		String codVolITE = this.iteAgrupada.getString("CODVOL");

		// CODVOLPARC replaces CODVOL only when the parameter is on and the column is not empty.
		if (paramUsaCodVolParc && !StringUtils.isEmpty(iteAgrupada.getString("CODVOLPARC")))
		{
			codVolITE = iteAgrupada.getString("CODVOLPARC");
		}

		infTmpXmlNFe.codigoVolume = codVolITE;

        // This parameter overrides any volume chosen above, including CODVOLPARC. In this branch
        // quantity and unit value are not converted.
        if (this.paramUSARUNIDPADNFE)
		{
            this.infTmpXmlNFe.codigoVolume = StringUtils.getNullAsEmpty(this.produtoVO.asString("CODVOL"));
		}
		else if (!this.iteAgrupada.getString("CODVOL").equals(this.produtoVO.asString("CODVOL")))
		{
			BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");
			String controle = this.iteAgrupada.getString("CONTROLE");

			BigDecimal quantidadeRenegociada = BigDecimal.valueOf( this.infTmpXmlNFe.qtdNeg);
			BigDecimal valorUnitario = BigDecimal.valueOf( this.infTmpXmlNFe.valorUnitario);
			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(codigoProduto, this.iteAgrupada.getString("CODVOL"), controle, quantidadeRenegociada, valorUnitario);

			// True when any origin note linked to this note through TGFVAR is a coupon, either by
			// series CF or by a TOP flagged CUPOMFISCAL. The TOP version is matched through
			// DHALTER.
			boolean acompanhamentoCupom = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCAB C, TGFVAR V, TGFTOP T", "C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')", new Object[] { this.iteAgrupada.getBigDecimal("NUNOTA")}))
					.intValue() > 0;

            this.infTmpXmlNFe.qtdNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
            // Values taken from a fiscal coupon are rounded to 2 decimals, so the unit value
            // matches the coupon's. Otherwise the full-precision converted value is kept.
            this.infTmpXmlNFe.valorUnitario = acompanhamentoCupom ?
                    BigDecimalUtil.getRoundedDouble(montantesVolAlt.getVlrVolAlternativo().doubleValue(), 2) : montantesVolAlt.getVlrVolAlternativo().doubleValue();
		}

        infTmpXmlNFe.vlrRepRed = this.getTotalRedRepasseItem(this.iteAgrupada.getInt("SEQUENCIA"));
		// A zero per-sequence total falls back to the item's own VLRREPRED column.
		if (infTmpXmlNFe.vlrRepRed == 0d)
		{
            infTmpXmlNFe.vlrRepRed = this.iteAgrupada.getDouble("VLRREPRED");
		}

		if (this.temValorLiquidoItemNfe)
		{
            // Zero quantity would divide by zero, so the whole discount and repasse are subtracted
            // from the unit value instead of their per-unit share.
            if (this.infTmpXmlNFe.qtdNeg == 0d)
			{
                if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0)
				{
					// Com motivo de desoneração, o repasse/redução não é abatido do valor unitário
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC");
				}
				else
				{
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC") - infTmpXmlNFe.vlrRepRed;
				}
			}
			else
			{
                if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0)
				{
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC") / this.infTmpXmlNFe.qtdNeg;
				}
				else
				{
                    // Discount and repasse are spread per unit. Example: VLRUNIT 10, VLRDESC 4,
                    // QTDNEG 2, vlrRepRed 2 gives 10 - 2 - 1 = 7.
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC") / this.infTmpXmlNFe.qtdNeg - infTmpXmlNFe.vlrRepRed / this.infTmpXmlNFe.qtdNeg;
				}
			}
		}


		// An item counts as a service with ISS only when USOPROD is "S" and CODTRIB is 41. It must
		// also either lack TEMICMS "S" or belong to a Simples Nacional company.
		this.infTmpXmlNFe.ehServicoComISS = false;

		if ("S".equals(this.produtoVO.asString("USOPROD")))
		{
            if (this.iteAgrupada.getInt("CODTRIB") == 41)
			{
                this.infTmpXmlNFe.ehServicoComISS = !"S".equals(this.produtoVO.asString("TEMICMS")) || NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO);
			}
		}


        // Totals are reset for each item, before the per-sequence taxes are built.
        this.totaisItem = new TotaisItem();

		boolean isImpPorSequencia = true;

        this.buildImpostosRetidoNota(isImpPorSequencia);
	}

	private String prepararModeloDadosAdicionais() throws Exception
	{
		String dadosAdicionais = null;

        BigDecimal modeloDadosAdicionais = tipoOperacaoVO.asBigDecimalOrZero("CODMODDAD");

		// CODMODDAD zero means no model, and the method returns null.
		if (modeloDadosAdicionais.intValue() != 0)
		{
			// Com o parâmetro ativo, a procedure devolve o texto já resolvido
            if (this.paramUsaProcDadosAdicionaisNFE)
			{
		    	dadosAdicionais = chamaProcDadosAdicionais(modeloDadosAdicionais);
			}
			else
			{
				// preparar enviroment e processor
				DynamicVO modeloNotaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", modeloDadosAdicionais);
				String caminhoTxt = modeloNotaVO.asString("CAMINHO");
				InputStream in = null;
				try
				{
					File arqMod = ArquivoModeloUtils.getFile(caminhoTxt);

					in = new FileInputStream(arqMod);
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

					AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(this.rsetTGFCAB.getBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
					EnvironmentProcessor enviroment = ambImp.getEnvironment();
					
					this.adicionaVariaveisModAdicional(enviroment);
				
					PrintConfigurator.configure(enviroment , modeloNotaVO.asString("TIPOIMPRESSORA"));
					
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
					
					// resolver modelo e obter modelo resolvido
					dadosAdicionais = txtResult.getDocument();
				}
				finally
				{
					if (in != null)
					{
						in.close();
					}
				}
			}
		}

		return dadosAdicionais;
	}

	private String chamaProcDadosAdicionais(BigDecimal modeloDadosAdicionais) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			
			Connection c = jdbc.getConnection();
			
			String cacheKey = GeradorXmlCFe.class.getName() + "@chamaProcDadosAdicionais.cachekey";
			
			// The statement is cached on the reusable connection under a per-class key. The out
			// parameter is registered once when the statement is created, and only the three
			// inputs are rebound on each call.
			CallableStatement procStm = (CallableStatement) ((ReusableConnection) c).getStatementFromCache(cacheKey);
			
			if (procStm == null)
			{
				procStm = c.prepareCall("{call STP_INFCPL_NFE(?,?,?,?)}");
				procStm.registerOutParameter(4, java.sql.Types.VARCHAR);
				((ReusableConnection) c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}			
			
			procStm.setBigDecimal(1, this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, this.tipoOperacaoVO.asBigDecimal("CODTIPOPER"));
			procStm.setBigDecimal(3, modeloDadosAdicionais);
			
			procStm.execute();
			
			// Parameter 4 is the VARCHAR out parameter and carries the resolved text.
			return procStm.getString(4);
		}
		finally
		{			
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void adicionaVariaveisModAdicional(EnvironmentProcessor enviroment) throws Exception
	{
		
		// Máximo da Aliquota do SIMPLES NACIONAL
		enviroment.putVariable("aliqicmssn", dfValor2_pt.format(resumoTGFDIN.maxAliqSimplesNacional));
		
		// Total do ICMS do SIMPLES NACIONAL
		enviroment.putVariable("vlricmssn", dfValor2_pt.format(resumoTGFDIN.totalIcmsSimplesNacional));
	}

	/**
	 * Calcula a quantidade de pacotes do item na unidade de desmembramento configurada
	 * e devolve a descrição "(nnnnnnPct)", ou null quando não se aplica.
	 */
	private String prepararPacotes() throws Exception
	{
		/*
		 * Caso a configuração referente ao código de unidade de desmembramento de
		 * volumes tenha sido feita, iremos calcular o volume e preparar a descrição
		 * da embalagem a ser impressa na DANFE.
		 */
        String controle = this.iteAgrupada.getString("CONTROLE");


		/*
		 * Controle vazio ou nulo é tratado como branco.
		 */
		if (StringUtils.isEmpty(controle))
		{
			// Control is passed as a single blank, so the lookup key is never empty.
			controle = " ";
		}

        BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");

		DynamicVO volumeAlternativoVO = null;

		// The lookup runs only when the package unit is configured and differs from the item's
		// volume. If no alternative volume is registered, there is no package text.
		if (!StringUtils.isEmpty(paramUNIPACITEDANTE) && !paramUNIPACITEDANTE.equals(infTmpXmlNFe.codigoVolume))
		{
			volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, paramUNIPACITEDANTE, controle);
			if (volumeAlternativoVO == null)
			{
				return null;
			}
		}

		if (volumeAlternativoVO != null)
		{
			double quantidadeVolumeAlternativo = volumeAlternativoVO.asDouble("QUANTIDADE");
			// A factor of 1 or below zero yields no text.
			if (quantidadeVolumeAlternativo > 0 && quantidadeVolumeAlternativo != 1d)
			{
                double quantidadeNegociada = this.iteAgrupada.getDouble("QTDNEG");
				// Se Divide
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")))
				{
					quantidadeNegociada /= quantidadeVolumeAlternativo;
				}
				else
				{
					quantidadeNegociada *= quantidadeVolumeAlternativo;
				}

				// Rounding to 9 places clears division residue before the value is accumulated and
				// formatted.
				quantidadeNegociada = BigDecimalUtil.getRoundedDouble(quantidadeNegociada, 9);

				// The total accumulates across items and uses the unformatted value.
				this.infTmpXmlNFe.acumQtdVolAlt += quantidadeNegociada;

				String qtdFormatada = StringUtils.padl( dfValor2_pt.format(quantidadeNegociada), 6);

				// The text keeps at most the last 6 characters. Example: QTDNEG 12 with factor 6
				// and "D" gives 2, shown as "(  2,00Pct)". 12345 would become "(345,00Pct)".
				return "(" + qtdFormatada.substring(Math.max(qtdFormatada.length() - 6, 0), qtdFormatada.length()) + "Pct)";
			}
		}

		return null;
	}

	/**
	 * Cria uma List de BigDecimal a partir de uma String separada por vírgulas.
	 * @param s
	 * @return
	 */
	private List buildListFromString (String s)
	{
		List result = new ArrayList();

		if (s != null)
		{
			// Null gives an empty list, and blank tokens are skipped. Example: "1, 2,,3" gives [1,
			// 2, 3]. A non-numeric token makes the BigDecimal constructor throw
			// NumberFormatException.
			StringTokenizer tokenizer = new StringTokenizer(s, ",");
			while(tokenizer.hasMoreTokens())
			{
				String tok = tokenizer.nextToken().trim();
				if (tok.length() > 0)
				{
					result.add(new BigDecimal(tok));
				}				
			}
		}

		return result;
	}



    private VeiculoTransportador veiculoTransportador() throws Exception
	{
		int codVeiculo = 0;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();

		veiculoTransportador.codigoUf = 0;
		veiculoTransportador.siglaUf = "";
		veiculoTransportador.antt = "";
		veiculoTransportador.placa = StringUtils.getNullAsEmpty(this.rsetTGFCAB.getString("PLACA")).toUpperCase().trim();

		// Caso não tenha placa definida, pega a placa e a UF do veículo.
		if (StringUtils.isEmpty(veiculoTransportador.placa))
		{
            // When the parameter is on, the load order's vehicle takes precedence over the
            // header's CODVEICULO. The header vehicle is used only if the load order gives zero.
            if (this.paramConsidOCCabGerarTransp && this.rsetTGFCAB.getInt("ORDEMCARGA") != 0)
            {
                DynamicVO ordemCargaVO = this.getOrdemCarga();
                codVeiculo = ordemCargaVO.asInt("CODVEICULO");
            }

			if (codVeiculo == 0)
			{
                codVeiculo = this.rsetTGFCAB.getInt("CODVEICULO");
			}

			if (codVeiculo != 0)
			{
				DynamicVO veiculoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", BigDecimalUtil.valueOf(codVeiculo));
				veiculoTransportador.placa = StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).toUpperCase().trim();
				veiculoTransportador.codigoUf = veiculoVO.asInt("Cidade.UF");
				veiculoTransportador.antt = veiculoVO.asString("ANTT");
			}                                
		}
		else
		{
			// A plate typed on the header requires UFVEICULO. With paramUsaPlacaNaCentral the
			// result is returned with a null plate and the UF and ANTT left blank. Otherwise an
			// error is raised.
			if (this.rsetTGFCAB.getInt("UFVEICULO") == 0)
			{
				if (paramUsaPlacaNaCentral)
				{
					veiculoTransportador.placa = null;
					return veiculoTransportador;
				}
				else
				{
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01582", new Exception("Informe UF do veículo para a nota " + this.rsetTGFCAB.getString("NUNOTA")));
				}
			}

            veiculoTransportador.codigoUf = this.rsetTGFCAB.getInt("UFVEICULO");
            veiculoTransportador.antt = this.rsetTGFCAB.getString("ANTT");
		}

		// The UF abbreviation stays empty when the code is zero or no matching UF is found.
		if (veiculoTransportador.codigoUf != 0)
		{
			DynamicVO ufVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf(veiculoTransportador.codigoUf));
			if (ufVO != null)
			{
				veiculoTransportador.siglaUf = ufVO.asString("UF");
			}
		}

		return veiculoTransportador;
	}

}
