package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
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
 * Fills the print-environment variables for a note header (cabVO), such as tax totals, IPI
 * classes, freight documents, contact, contract and per-item control fields.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	private static final String VAZIO_10 = StringUtils.padr("", 10);
	private static final String VAZIO_14 = StringUtils.padr("", 14);

	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	private boolean agrupaProduto;
	private int tamDescricaoCidade = 0;
	private double vlrTotTribCab = 0;

	private void variaveisImpCabecalho() throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		BigDecimal vlrProdutos = BigDecimal.ZERO;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTotIte = new NativeSql(jdbc);

			// Sums item value net of item discount, counting only rows with SEQUENCIA above zero.
			queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
			queTotIte.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			rset = queTotIte.executeQuery();

			if (rset.next())
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE")).subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")));
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		double totTributos = vlrTotTribCab;
		double percTotalTrib = 0;
		// Falls back to the note total when the item sum is zero. For example, taxes 15 on items
		// netting 100 print "15.00 (15.00% )".
		double total = vlrProdutos.compareTo(BigDecimal.ZERO) == 0 ? cabVO.asDouble("VLRNOTA") : vlrProdutos.doubleValue();

		// The percentage stays 0 whenever VLRNOTA is zero, even if the item sum is not.
		if (cabVO.asDouble("VLRNOTA") != 0)
			percTotalTrib = (totTributos / total) * 100;

		env.putVariable("tottributos", new StringBuilder(String.valueOf(StringUtils.formatNumeric("#####,##0.00", totTributos))).append(" (").append(StringUtils.formatNumeric("#####,##0.00", percTotalTrib)).append("% )").toString());
	}

	private void variaveisClasseIpi() throws Exception {
		// The parameter must hold a BigDecimal, or the cast fails. Its value is also part of the
		// variable names: a value of 30 gives vclas301 to vclas309.
		int tamVclas = ((BigDecimal) MGECoreParameter.getParameter("tamanho.variavel.vclas")).intValue();

		// Every slot is blanked first, so the template gets padded text even when there are no
		// classes or the flag is off.
		for (int n = 1; n <= 4; n++)
			env.putVariable("vclas" + n, StringUtils.padr("", 60));

		for (int n = 1; n <= 9; n++)
			env.putVariable("vclas" + tamVclas + n, StringUtils.padr("", tamVclas));

		if (pTextPlain.getCarregaClasseIpi()) {
			JdbcWrapper jdbc = null;

			try {

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT DISTINCT I.CODIPI, I.CODFISIPI");
				buf.append(" FROM TGFITE ITE, TGFIPI I, TGFPRO P");
				buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
				buf.append(" AND ITE.CODPROD = P.CODPROD");
				buf.append(" AND P.CODIPI = I.CODIPI");
				buf.append(" AND P.CODIPI > 0");

				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

				ResultSet rset = sql.executeQuery(buf);
				StringBuffer bufClass = new StringBuffer();
				StringBuffer bufClass4 = new StringBuffer();

				int k = 1;
				int j = 1;
				int i = 0;
				// The next row is read before the flush checks, so the last row is detected and
				// its partial line is written.
				boolean hasRegister = rset.next();

				while (hasRegister) {

					String codFisIpi = rset.getString("CODFISIPI");
					bufClass4.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), BigDecimalUtil.valueOf(codFisIpi))).append(" ");

					bufClass.append(rset.getString("CODIPI") + "-").append(MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), BigDecimalUtil.valueOf(codFisIpi))).append(" ");

					hasRegister = rset.next();

					// "vclasN" holds four classes per line
					if (++i == 4 || !hasRegister) {
						env.putVariable("vclas" + (j), StringUtils.padr(bufClass4.toString(), 60));
						j++;
						bufClass4 = new StringBuffer();
						i = 0;
					}

					// "vclas<tam>N" breaks the line once it exceeds the configured size
					if ((tamVclas >= 14 && bufClass.toString().length() > tamVclas) || !hasRegister) {
						env.putVariable("vclas" + tamVclas + (k), StringUtils.padr(bufClass.toString(), tamVclas));
						k++;
						bufClass = new StringBuffer();
					}

				}

			} finally {
				if (jdbc != null)
					jdbc.closeSession();
			}

		}
	}

	/**
	 * Parameters are bound by position in array order. Only the first row is used; with no row,
	 * the variables are left as they were. This overload writes through the event's processor, the
	 * other writes to env directly.
	 */
	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace, TextPlainProcessor.MacroIterateEvent event) throws Exception {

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

	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace) throws Exception {

		JdbcWrapper jdbcWrapper = null;

		try {

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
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

	private void variaveisConhecimentoFrete() throws Exception {

		// Pre-fills slots 01 to 12 as blanks so unused positions still print with fixed width.
		for (int i = 1; i <= 12; i++) {
			addVariaveisConhecimentoFreteEmBranco(i);
		}

		FinderWrapper finder = new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<?> ncfretes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		int pos = 0;
		String sufixo = "";
		for (Iterator<?> ite = ncfretes.iterator(); ite.hasNext();) {
			pos++;
			// Two-digit suffix: the third record uses "03".
			sufixo = StringUtils.stringZero(Integer.valueOf(pos), 2);

			// On reaching a 13th record, blanks slots 13 to 24 first; the real values below then
			// overwrite slot 13.
			if (pos == 13) {
				for (int i = pos; i <= 24; i++) {
					addVariaveisConhecimentoFreteEmBranco(i);
				}
			}

			DynamicVO ncfretesVO = (DynamicVO) ite.next();
			env.putVariable("ctnum" + sufixo, StringUtils.stringZero(ncfretesVO.asInt("NUMERO"), 6));
			env.putVariable("ctdat" + sufixo, TimeUtils.formataDDMMYYYY(ncfretesVO.asTimestamp("DTEMISSAO")));
			env.putVariable("ctser" + sufixo, ncfretesVO.asString("SERIE"));
			env.putVariable("ctvlr" + sufixo, StringUtils.formatNumeric("###,###,##0.00", ncfretesVO.asDouble("VLRNOTA")));
		}
	}

	/**
	 * Blank widths match the filled formats: 6 digits for the number, 10 characters for a
	 * dd/mm/yyyy date and 14 for the value mask.
	 */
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
		/*------------------------------
		 * DADOS DO ENDERECO DO CONTATO -----------------------------
		 */
		env.putVariable("enderecont", formataEndereco(contatoVO.asString("Endereco.TIPO"), contatoVO.asString("Endereco.NOMEEND"), contatoVO.asString("NUMEND"), contatoVO.asString("COMPLEMENTO")));
		env.putVariable("baicont", StringUtils.padr(contatoVO.asString("Bairro.NOMEBAI"), 20));
		env.putVariable("cidadecont", StringUtils.padr(contatoVO.asString("Cidade.NOMECID"), tamDescricaoCidade));
		env.putVariable("estadocont", StringUtils.padr(contatoVO.asString("Cidade.UnidadeFederativa.UF"), 2));
		env.putVariable("cepcont", StringUtils.formataCep(contatoVO.asString("CEP")));
	}

	private void variaveisContrato() throws Exception {
		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asTimestamp("Contrato.DTCONTRATO") != null)
			env.putVariable("ctrmeses", Long.valueOf(TimeUtils.getDifferenceInMonths(cabVO.asTimestamp("Contrato.DTCONTRATO"), cabVO.asTimestamp("DTNEG"))));
		else
			env.putVariable("ctrmeses", "  ");

		// Cleared before adding so clauses from an earlier note do not remain.
		clearObservacao("ctrclaus");

		if (cabVO.asInt("NUMCONTRATO") != 0 && cabVO.asString("Contrato.CLAUSCONTRATO") != null)
			addObservacao(cabVO.asString("Contrato.CLAUSCONTRATO"), "ctrclaus");
	}

	private void variaveisControle(ResultSet rsItem, Map<String, Object> campoItem) throws Exception {

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });

		// Only applies when products are grouped and the product uses the control list. A null
		// list leaves the item fields unset.
		if (agrupaProduto && "S".equals(produtoVO.asString("TIPCONTEST"))) {
			if (produtoVO.asString("LISCONTEST") == null)
				return;

			String[] lisContest = produtoVO.asString("LISCONTEST").split("\r\n");
			StringBuffer bufTitControle = new StringBuffer();
			StringBuffer bufQtdControle = new StringBuffer();

			for (int i = 0; i < lisContest.length; i++) {
				// Each control title is cut to at most 3 characters and left-padded to 3, so
				// "AZUL" becomes "AZU".
				int tamContest = lisContest[i].length() >= 3 ? 3 : lisContest[i].length();
				bufTitControle.append(StringUtils.padl(lisContest[i].substring(0, tamContest), 3)).append(" ");
				bufQtdControle.append(StringUtils.formatNumeric("###", getQuantidadeControle(rsItem, lisContest[i]))).append(" ");
			}

			// Padding then cutting fixes each line at exactly 40 or 44 characters.
			campoItem.put("vtitcont01", StringUtils.padr(bufTitControle.toString(), 40).substring(0, 40));
			campoItem.put("vtitcont44", StringUtils.padr(bufTitControle.toString(), 44).substring(0, 44));
			campoItem.put("vqtdcont01", StringUtils.padr(bufQtdControle.toString(), 40).substring(0, 40));
			campoItem.put("vqtdcont44", StringUtils.padr(bufQtdControle.toString(), 44).substring(0, 44));
		}
	}

}
