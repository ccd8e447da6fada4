package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Fills print-template variables for a note header (cabVO): tax totals, IPI classes, freight
 * documents, contact, contract and per-item control fields.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * Blank fillers sized like the formatted values they replace: 10 for a dd/mm/yyyy date, 14 for
	 * a value in the ###,###,##0.00 pattern.
	 */
	private static final String VAZIO_10 = StringUtils.padr("", 10);
	private static final String VAZIO_14 = StringUtils.padr("", 14);
	
	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;

	private boolean agrupaProduto;

	private int tamDescricaoCidade = 0;
	private double vlrTotTribCab = 0d;
	
	private boolean paramAddFreteAoTotTribNaLeiTransparencia;

	
	private void variaveisImpCabecalho() throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		BigDecimal vlrProdutos = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTotIte = new NativeSql(jdbc);
			// Items with SEQUENCIA 0 or below are left out of the product total.
			queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC, SUM(VLRREPRED) AS TOTALREPRED"
					+ " FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
			queTotIte.setNamedParameter("NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
			rset = queTotIte.executeQuery();
			if (rset.next()) {
				// Net product value is items minus discount minus VLRREPRED; for example 100 - 10
				// - 0 = 90.
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE"))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALREPRED")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		double totTributos = this.vlrTotTribCab;
		double percTotalTrib = 0d;
		double total = 0.0d;

		// With no net item value, the note value is the base for the tax percentage.
		if (vlrProdutos.compareTo(BigDecimal.ZERO) == 0) {
			total = cabVO.asDouble("VLRNOTA");
		} else {
			total = vlrProdutos.doubleValue();
			
			// Freight joins the base only when items gave a value; for example 90 + 5 freight =
			// 95, and 19 of tax gives 20.00%.
			if (paramAddFreteAoTotTribNaLeiTransparencia) {
				total += cabVO.asDouble("VLRFRETE");
			}
		}

		// A zero note value leaves the percentage at 0 instead of dividing.
		if (cabVO.asDouble("VLRNOTA") != 0.0d) {
			percTotalTrib = (totTributos / total) * 100d;
		}

		// tottributos holds the tax total followed by its percentage in parentheses.
		this.env.putVariable("tottributos", StringUtils.formatNumeric("#####,##0.00", totTributos) + " ("
				+ StringUtils.formatNumeric("#####,##0.00", percTotalTrib) + "% )");
	}

	private void variaveisClasseIpi() throws Exception {
		
		// The parameter value is both a width and part of the variable names: 30 gives vclas301 to
		// vclas309, each 30 wide.
		int tamVclas = ((BigDecimal) MGECoreParameter.getParameter("tamanho.variavel.vclas")).intValue();
		// Every name is set to blanks first, so the template resolves it even when the note has
		// fewer classes or none.
		for (int n = 1; n <= 4; ++n) {
			this.env.putVariable("vclas" + n, StringUtils.padr("", 60));
		}

		for (int n = 1; n <= 9; ++n) {
			this.env.putVariable(("vclas" + tamVclas) + n, StringUtils.padr("", tamVclas));
		}

		if (this.pTextPlain.getCarregaClasseIpi()) {

			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();

				buf.append(" SELECT DISTINCT I.CODIPI, I.CODFISIPI");
				buf.append(" FROM TGFITE ITE, TGFIPI I, TGFPRO P");
				buf.append(" WHERE ITE.NUNOTA     =   :NUNOTA");
				buf.append(" AND ITE.CODPROD      =   P.CODPROD");
				buf.append(" AND P.CODIPI         =   I.CODIPI");
				buf.append(" AND P.CODIPI         >   0");
				sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
				ResultSet rset = sql.executeQuery(buf);
				StringBuffer bufClass = new StringBuffer();
				StringBuffer bufClass4 = new StringBuffer();

				int k = 1;
				int j = 1;
				int i = 0;

				// The next row is read before flushing, so the last partial group is written when
				// the rows run out.
				boolean hasRegister = rset.next();
				
				while (hasRegister) {
					
					String codFisIpi = rset.getString("CODFISIPI");
					bufClass4.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), 
							BigDecimalUtil.valueOf(codFisIpi))).append(" ");
					bufClass.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), 
							BigDecimalUtil.valueOf(codFisIpi))).append(" ");

					hasRegister = rset.next();
					
					// groups of four classes per "vclasN" line
					++i;
					if (i == 4 || !hasRegister) {
						this.env.putVariable("vclas" + j, StringUtils.padr(bufClass4.toString(), 60));
						++j;
						bufClass4 = new StringBuffer();
						i = 0;
					}

					// At 14 or more, classes go into a new variable once the text passes the
					// width; below that, all classes go into one variable at the end.
					if (tamVclas >= 14) {
						if (bufClass.toString().length() > tamVclas || !hasRegister) {
							this.env.putVariable(("vclas" + tamVclas) + k, StringUtils.padr(bufClass.toString(), tamVclas));
							++k;
							bufClass = new StringBuffer();
						}
					} else if (!hasRegister) {
						this.env.putVariable(("vclas" + tamVclas) + k, StringUtils.padr(bufClass.toString(), tamVclas));
						++k;
					}
				}		

			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}

		}

	}

	/**
	 * Parameters bind by position in codigo order. Only the first row is used; with no row the
	 * namespace is left as it was.
	 */
	private void variaveisComNameSpace(final String query, final Object[] codigo, final String nameSpace, final TextPlainProcessor.MacroIterateEvent event)
			throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			
			natSql.appendSql(query);
			
			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();
			
			if (rset.next()) {
				event.getProcessor().updateEnviromentVar(nameSpace, rset);
			}
			if (rset != null) {
				rset.close();
			}
		
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Same as the overload above, but runs on dwfEntityFacade and puts the row straight into env.
	 */
	private void variaveisComNameSpace(final String query, final Object[] codigo, final String nameSpace) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();

			NativeSql natSql = new NativeSql(jdbcWrapper);
			natSql.appendSql(query);

			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}

			ResultSet rset = natSql.executeQuery();

			if (rset.next()) {
				env.putVariable(nameSpace, rset);
			}

			if (rset != null) {
				rset.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private void variaveisConhecimentoFrete()
			throws Exception {
		
		// Slots 01 to 12 always exist; unused ones stay blank.
		for (int i = 1; i <= 12; i++) {
			addVariaveisConhecimentoFreteEmBranco(i);
		}
		
		FinderWrapper finder = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<?> ncfretes = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		int pos = 0;
		String sufixo = "";
		Iterator<?> ite = ncfretes.iterator();
		while (ite.hasNext()) {
			
			++pos;
			// Zero-padded to two digits: position 3 gives ctnum03.
			sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);
			
			// On the 13th document, slots 13 to 24 are blanked before it is written, so the second
			// page of slots is complete.
			if (pos == 13) {
				for (int i = pos; i <= 24; i++) {
					addVariaveisConhecimentoFreteEmBranco(i);
				}
			}
			
			DynamicVO ncfretesVO = (DynamicVO) ite.next();
			env.putVariable("ctnum" + sufixo, StringUtils.stringZero(ncfretesVO.asString("NUMERO"), 6));
			env.putVariable("ctdat" + sufixo, TimeUtils.formataDDMMYYYY(ncfretesVO.asTimestamp("DTEMISSAO")));
			env.putVariable("ctser" + sufixo, ncfretesVO.asString("SERIE"));
			env.putVariable("ctvlr" + sufixo, StringUtils.formatNumeric("###,###,##0.00", ncfretesVO.asDouble("VLRNOTA")));
		}
	}

	private void addVariaveisConhecimentoFreteEmBranco(int index) throws Exception {
		
		String sufixo = StringUtils.stringZero(Integer.valueOf(index), 2);
		
		env.putVariable("ctnum" + sufixo, StringUtils.padr("", 6));
		env.putVariable("ctdat" + sufixo, VAZIO_10);
		env.putVariable("ctser" + sufixo, "");
		env.putVariable("ctvlr" + sufixo, VAZIO_14);
	}

	private void variaveisContato() throws Exception {
		DynamicVO contatoVO = cabVO.asDymamicVO("Contato");

		env.putVariable("codcontat", StringUtils.padr(cabVO.asBigDecimalOrZero("CODCONTATO"), 20));
		env.putVariable("contat", StringUtils.padr(contatoVO.asString("NOMECONTATO"), 40));
		env.putVariable("nomcont", StringUtils.padr(contatoVO.asString("NOMECONTATO"), 40));
		env.putVariable("apecont", StringUtils.padr(contatoVO.asString("APELIDO"), 15));
		env.putVariable("telcont", StringUtils.formataTelefone(contatoVO.asString("TELEFONE")));
		env.putVariable("faxcont", StringUtils.formataTelefone(contatoVO.asString("FAX")));
		env.putVariable("cargo", StringUtils.padr(contatoVO.asString("CARGO"), 20));
		env.putVariable("emailcont", StringUtils.padr(contatoVO.asString("EMAIL"), 20));
		env.putVariable("enderecont", formataEndereco(contatoVO.asString("Endereco.TIPO"),
				contatoVO.asString("Endereco.NOMEEND"), contatoVO.asString("NUMEND"), contatoVO.asString("COMPLEMENTO")));
		env.putVariable("baicont", StringUtils.padr(contatoVO.asString("Bairro.NOMEBAI"), 20));
		env.putVariable("cidadecont", StringUtils.padr(contatoVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
		env.putVariable("estadocont",
				StringUtils.padr(contatoVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("cepcont", StringUtils.formataCep(contatoVO.asString("CEP")));
	}
	
	
	private void variaveisContrato() throws Exception {
		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asTimestamp("Contrato.DTCONTRATO") != null) {
			env.putVariable("ctrmeses", TimeUtils.getDifferenceInMonths(cabVO.asTimestamp("Contrato.DTCONTRATO"),
							cabVO.asTimestamp("DTNEG")));
		} else {
			// Two spaces keep the field width when there is no contract or contract date.
			env.putVariable("ctrmeses", "  ");
		}

		// Cleared first so clauses from an earlier note do not stay when this one has no contract.
		clearObservacao("ctrclaus");
		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asString("Contrato.CLAUSCONTRATO") != null) {
			addObservacao(cabVO.asString("Contrato.CLAUSCONTRATO"), "ctrclaus");
		}
	}
	
	
	private void variaveisControle(ResultSet rsItem, Map<String, Object> campoItem) throws Exception {
		
		BigDecimal codEmp = rsItem.getBigDecimal("CODEMP");
		// An item without its own company uses the header's company.
		if (codEmp == null) {
			codEmp = cabVO.asBigDecimal("CODEMP");
		}
		
		BigDecimal codProd = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"));

		if (agrupaProduto) {
			if ("S".equals(ComercialUtils.getTipoControleEstoque(codEmp, codProd))) {

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				// Without a control list the four control fields are not set.
				if (produtoVO.asString("LISCONTEST") == null) {
					return;
				}

				// One control per CRLF-separated line; each title is cut to 3 characters and
				// padded to 3, so LOTE prints as LOT.
				String[] lisContest = produtoVO.asString("LISCONTEST").split("\r\n");

				StringBuffer bufTitControle = new StringBuffer();
				StringBuffer bufQtdControle = new StringBuffer();

				for (int i = 0 ; i < lisContest.length; i++) {
					int tamContest = lisContest[i].length() >= 3 ? 3 : lisContest[i].length();
					bufTitControle.append(StringUtils.padl(lisContest[i].substring(0, tamContest), 3)).append(" ");
					bufQtdControle.append(StringUtils.formatNumeric("###", getQuantidadeControle(rsItem, lisContest[i]))).append(" ");
				}

				// Pad then cut so the value is exactly 40 (or 44) characters, however many
				// controls there are.
				campoItem.put("vtitcont01", StringUtils.padr(bufTitControle.toString(), 40).substring(0, 40));
				campoItem.put("vtitcont44", StringUtils.padr(bufTitControle.toString(), 44).substring(0, 44));

				campoItem.put("vqtdcont01", StringUtils.padr(bufQtdControle.toString(), 40).substring(0, 40));
				campoItem.put("vqtdcont44", StringUtils.padr(bufQtdControle.toString(), 44).substring(0, 44));

			}
		}
	}
}
