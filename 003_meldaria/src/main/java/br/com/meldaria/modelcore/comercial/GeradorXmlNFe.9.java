package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeradorXmlNFe {
	private DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);

        private EntityFacade dwfEntityFacade;
	private InformacoesTmpXmlNFe infTmpXmlNFe;	
	private JdbcWrapper jdbc;
        private String paramSEPINFORMDANFE;
	private String paramUNIPACITEDANTE;	
	private Map<Integer, String[]> paramComplementosItem;
	private boolean paramUSARUNIDPADNFE;	
		
	private int paramCodObsGarantido;
	private Map<BigDecimal, DynamicVO> cacheUnidAlternTrib;
	private DynamicVO topVO;	
	private TGFDINNota tgfdinNota;
	
	private NativeSql queTGFDIN;

	private class VeiculoTransportador {
		int intUF;
		String strUF;
		String strANTT;
		String strPlaca;
	}		
		
	private class InformacoesTmpXmlNFe {
		String codVol = "";
		double acumQtdVolAlt = 0;
		double acumQtdeNeg = 0;
		double qdteNeg = 0;
		double totalImpImportacao = 0;
		double vlrUnit = 0;
	}
	
	private static class TGFDINNota {
		private Map<BigDecimal, Map<BigDecimal, TgfDinRow>> cache;
		
		public TGFDINNota() {
			cache = new HashMap<>();
		}

		private void add(BigDecimal sequencia, TgfDinRow row) {
			Map<BigDecimal, TgfDinRow> porSeq = cache.get(sequencia);
			if (porSeq == null) {
				porSeq = new HashMap<>();
				cache.put(sequencia, porSeq);
			}
			// One row per sequence and tax code. A repeated pair overwrites the earlier row.
			porSeq.put(row.CODIMP, row);
		}
		
		private TgfDinRow getRow(BigDecimal seq, BigDecimal codimp) {
			Map<BigDecimal, TgfDinRow> row = cache.get(seq);
			return row != null ? row.get(codimp) : null;
		}		
		
		/**
		 * Marks every tax row of the item. An unknown sequence is ignored.
		 */
		private void setUsoProd(BigDecimal seq, String usoProd) {
			Map<BigDecimal, TgfDinRow> porSeq = cache.get(seq);
			if (porSeq != null) {
				Iterator<TgfDinRow> ite = porSeq.values().iterator();
				while (ite.hasNext()) {
					TgfDinRow row = ite.next();
					row.usoProd = usoProd;
				}
			}
		}
		
		/**
		 * Sums over all items and taxes of the loaded note, giving 0 when nothing is loaded.
		 */
		private double sumByCriteria(Criteria c) {
			Iterator<Map<BigDecimal, TgfDinRow>> ite = cache.values().iterator();
			double val = 0;
			while (ite.hasNext()) {
				Map<BigDecimal, TgfDinRow> m = ite.next();
				Iterator<TgfDinRow> itite = m.values().iterator();
				while (itite.hasNext()) {
					TgfDinRow row = itite.next();
					val += c.sum(row);
				}
			}
			return val;
		}
			
		private static interface Criteria {
			public double sum(TgfDinRow row);
		}
		
	} //classe 

	private static class TgfDinRow {
		double ALIQUOTA;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double BASE;
		double BASERED;
		double VLRREPRED;
		double PAUTA;
		double VALOR;
		BigDecimal SEQUENCIA;
		BigDecimal CODIMP;
		String usoProd;
	} //classe

	private static class TotaisItens {
		double VLRTOTPROD;
		double VLRTOTSERV;
		double VLRTOTDESC;
		double VLRTOTJUROS;
		double pesoBruto;
		double pesoLiq;
		boolean temTGFIDI;
		boolean temTGFIII;

		/**
		 * Clears the per-note totals so they do not carry over to the next note.
		 */
		void reset() {
			pesoLiq = 0;
			pesoBruto = 0;
			VLRTOTJUROS = 0;
			VLRTOTDESC = 0;
			VLRTOTSERV = 0;
			VLRTOTPROD = 0;
			temTGFIDI = false;
			temTGFIII = false;
		}
	} //classe		
		
        private void appendInfoAdicional(StringBuffer buf, String s) {
            if (StringUtils.getEmptyAsNull(s) != null) {
                // The separator goes only between entries. Null or empty texts are skipped.
                buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
            }
	}

	private String prepararIdentInscEstad(String tipo, String strIE, BigDecimal nuNota, DynamicVO parceiroVO) throws Exception {
		String result = "";
		result = strIE;
		
		//Se IE for vazia... sai com IE vazia
		if ("".equals(result)) 
		{
			return "";
		}	
		
		if ("DEST".equals(tipo))
		{	
			if ("F".equals(parceiroVO.asString("TIPPESSOA")))
			{
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
				// This local hides the topVO field, which stays untouched.
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				String strCLASSIFICMS = ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), topVO, parceiroVO);
				if ("C-I-X".indexOf(strCLASSIFICMS)!=-1) {
					result = "";
				};			
			}
		};
		return result; 
	}

	private void prepararItemDaNota(BigDecimal codEmp, ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
				
		infTmpXmlNFe.qdteNeg = rsTGFITE.getDouble("QTDNEG");
		infTmpXmlNFe.vlrUnit = rsTGFITE.getDouble("VLRUNIT");
		infTmpXmlNFe.codVol  = rsTGFITE.getString("CODVOL");
		
		if (paramUSARUNIDPADNFE) {
			// The product's standard unit is used as is. Quantity and price are not converted, and
			// a blank unit becomes empty.
			infTmpXmlNFe.codVol = StringUtils.getEmptyAsNull(produtoVO.asString("CODVOL")) == null ? "" : produtoVO.asString("CODVOL");
		}
		else {		
			// An item in a unit other than the product's standard unit has its quantity and unit
			// price converted to the alternative volume.
			if (rsTGFITE.getString("CODVOL").equals(produtoVO.asString("CODVOL")) == false) {
				ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(
					rsTGFITE.getBigDecimal("CODPROD")
					, rsTGFITE.getString("CODVOL")
					, rsTGFITE.getString("CONTROLE")
					, BigDecimal.valueOf(infTmpXmlNFe.qdteNeg)
					, BigDecimal.valueOf(infTmpXmlNFe.vlrUnit)
				);
				infTmpXmlNFe.qdteNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
				infTmpXmlNFe.vlrUnit = montantesVolAlt.getVlrVolAlternativo().doubleValue();
			}
		}
			
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {codEmp});
		if (StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE")).equals("S")) {
			// With the company flag set, the unit price becomes net of discount and VLRREPRED per
			// unit, e.g. 10.00 - 6.00/3 - 0/3 = 8.00. It uses the quantity possibly already
			// converted above.
			infTmpXmlNFe.vlrUnit = infTmpXmlNFe.vlrUnit - rsTGFITE.getDouble("VLRDESC") / infTmpXmlNFe.qdteNeg - rsTGFITE.getDouble("VLRREPRED") / infTmpXmlNFe.qdteNeg;
		}		
	}

	private String prepararModeloDadosAdicionais(ResultSet rsTGFCAB) throws Exception {		
		return new DanfeUtils(jdbc.getConnection()).getDadosAdicionaisNfe(rsTGFCAB.getBigDecimal("NUNOTA"));
	}
	
	private String prepararRazaoSocial(int tipo, String razaoSocial, String nome) {
		String result = "";
		razaoSocial = razaoSocial == null ? "" : razaoSocial;
		nome = nome == null ? "" : nome;
		
		// 2 gives "razao/nome", 1 gives only the name, and any other value gives the corporate
		// name. Nulls count as empty.
		if (tipo == 2) {
			result = new StringBuilder(razaoSocial).append("/").append(nome).toString();
		}
		else if (tipo == 1) {
			result = nome;
		}
		else {
			result = razaoSocial;
		}
		
		return result;
	}
	
	private String prepararTelefone(String telefone) throws Exception {
		String result = GeradorXmlNFe.nroPuro(telefone);
		
		if (!"".equals(result)) {
			// Only the last 10 digits are kept, and a 9-digit number gets a leading zero, e.g.
			// "123456789" becomes "0123456789".
			result = rightString(result, 10);
			if (result.length() == 9) {
				result = new StringBuilder("0").append(result).toString();
			}
		}		
		
		return result;
	}	
	
	private String prepararUnidadesDePacotes(ResultSet rsTGFITE) throws Exception {
		String result = "";
		String controle = rsTGFITE.getString("CONTROLE");
		
		// A blank lot is looked up as a single space.
		if ("".equals(controle.trim())) {
			controle = " ";
		}
		
		if (!"".equals(paramUNIPACITEDANTE) && paramUNIPACITEDANTE.equals(infTmpXmlNFe.codVol) == false) {
			DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(rsTGFITE.getBigDecimal("CODPROD"),paramUNIPACITEDANTE, controle);
			if (volAltVO != null && volAltVO.asDouble("QUANTIDADE") > 0 && volAltVO.asDouble("QUANTIDADE") != 1) {
				MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
				BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rsTGFITE.getBigDecimal("QTDNEG"));

				// "D" multiplies by the volume factor and anything else divides: 10 units with
				// factor 4 give 40 or 2.5. The check above keeps the divisor positive and not 1.
				if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
					qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));
				}
				else {
					qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")),mathCtx);
				}
				
				// Two decimals with a comma, left-padded to 6 and cut to the last 6 characters:
				// 12.5 gives "( 12,50Pct)", while 1234.5 loses digits and gives "(234,50Pct)".
				result = new StringBuilder("(").append(rightString(StringUtils.padl(dfValor2_pt.format(qtdNeg.doubleValue()), 6), 6)).append("Pct)").toString();
				// This keeps adding across calls and is never reset here.
				infTmpXmlNFe.acumQtdVolAlt += qtdNeg.doubleValue();
			}
		}
		return result;
	}

	private void prepararVariaveis(int codEmp) throws Exception {
		if (paramComplementosItem.containsKey(codEmp) == false) {
			String strChaveErrada  = "FINUPREF_CPIT";
			// For company 5 the key is "FINUPREF_CPIT_005", read under company 0. If that is
			// absent, the unsuffixed key is read under the company itself. The result, even empty,
			// is cached, so each company is read once.
			String strChaveCorreta = new StringBuilder("FINUPREF_CPIT_").append(StringUtils.stringZero(Integer.valueOf(codEmp),3)).toString();
			String[] s = leTSICONF(0, strChaveCorreta);
			if (s.length == 0) {
				s = leTSICONF(codEmp, strChaveErrada);
			}
			paramComplementosItem.put(codEmp, s);
		}
	}

        private String rightString(String str, int tam) {
            // Keeps the last tam characters, or the whole string when it is shorter.
            return str.substring(Math.max(str.length() - tam, 0), str.length());
	}

	private void iniciaUnidAlternTrib() throws Exception {
		// Loaded once per instance with tax units only, keyed by product. A later row for the same
		// product replaces the earlier one.
		if (cacheUnidAlternTrib == null) {
			cacheUnidAlternTrib = new HashMap<>();
			FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S'");
			Iterator<DynamicVO> ite = ((Collection<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(finder)).iterator();
			while (ite.hasNext()) {
				DynamicVO vo = ite.next();
				cacheUnidAlternTrib.put(vo.asBigDecimal("CODPROD"), vo);
			}
		}
	}		
	
	private VeiculoTransportador veiculoTransportador(ResultSet rsTGFCAB) throws Exception {
		int codVeiculo = 0;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();
		veiculoTransportador.intUF = 0;
		veiculoTransportador.strUF = "";
		veiculoTransportador.strANTT = "";
		veiculoTransportador.strPlaca = rsTGFCAB.getString("PLACA") != null ? rsTGFCAB.getString("PLACA").trim() : "";
		// Without a plate on the note, the vehicle comes from the load order first, then from the
		// note. Plate, UF and ANTT are then all taken from that vehicle.
		if ("".equals(veiculoTransportador.strPlaca)) {
			//Numero do veiculo: buscar da ordem de carga se houver / senao da TGFCAB
			if (rsTGFCAB.getInt("ORDEMCARGA") != 0) {
				DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {rsTGFCAB.getBigDecimal("CODEMP"), rsTGFCAB.getBigDecimal("ORDEMCARGA")});
				if (ordemCargaVO != null) {
					codVeiculo = ordemCargaVO.asInt("CODVEICULO");
				}
			}
			
			if (codVeiculo == 0) {
				codVeiculo = rsTGFCAB.getInt("CODVEICULO");
			}
		
			if (codVeiculo != 0) {
				DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {BigDecimalUtil.valueOf(codVeiculo)});
				veiculoTransportador.strPlaca = veiculoVO.asString("PLACA");
				veiculoTransportador.intUF    = veiculoVO.asInt("Cidade.UF");
				veiculoTransportador.strANTT    = veiculoVO.asString("ANTT");
			}
		}
		else {
			//Placa informada na nota: exige o UF do veículo e usa UF e ANTT da nota
			if (rsTGFCAB.getInt("UFVEICULO")== 0) {
				 throw new Exception("Informe UF do veículo para a nota "+ rsTGFCAB.getString("NUNOTA"));
			} else {
				veiculoTransportador.intUF = rsTGFCAB.getInt("UFVEICULO");
				veiculoTransportador.strANTT = rsTGFCAB.getString("ANTT");
			}
		}
		
		// The numeric UF is turned into its abbreviation, which stays empty when not found.
		if (veiculoTransportador.intUF != 0) {		
			DynamicVO ufVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[] {Integer.valueOf(veiculoTransportador.intUF)});
			if (ufVO != null) {
				veiculoTransportador.strUF = ufVO.asString("UF");				
			}			
		}
		
		return veiculoTransportador;
	}
	
        private void carregaTGFDIN(BigDecimal nuNota) throws Exception {
		ResultSet rset = null;
		try {
			queTGFDIN.setNamedParameter("NUNOTA", nuNota);
			queTGFDIN.setNamedParameter("CODOBSPADRAO", paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();
			// The cache is replaced only after the query runs, so a failing query leaves the
			// previous note's data in place.
			tgfdinNota = new TGFDINNota();
			while(rset.next()) {
				BigDecimal seq = rset.getBigDecimal("SEQUENCIA");
				TgfDinRow row = new TgfDinRow();
				row.SEQUENCIA = seq;
				row.ALIQUOTA = rset.getDouble("ALIQUOTA");
				row.BASE     = rset.getDouble("BASE");
				row.BASERED  = rset.getDouble("BASERED");
				row.CODIMP   = rset.getBigDecimal("CODIMP");
				row.COMIVA   = rset.getString("COMIVA");
				row.CST      = rset.getInt("CST");
				row.IVA      = rset.getDouble("IVA");
				row.PAUTA    = rset.getDouble("PAUTA");
				row.PERCVLR  = rset.getString("PERCVLR");
				row.VALOR    = rset.getDouble("VALOR");
				row.VLRREPRED = rset.getDouble("VLRREPRED");
				
				tgfdinNota.add(seq, row);
			}
		}
		finally {
			closeResultSet(rset);
		}
	}		
		
}
