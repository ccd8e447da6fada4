package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.ObjectNotFoundException;

public class GeracaoRemessaHelper {

	private class DataRow implements Comparable<DataRow> {
		private String linha;
		private BigDecimal codEstrutura;

		public DataRow(BigDecimal codEstrutura, String linha) {
			super();
			this.codEstrutura = codEstrutura;
			this.linha = linha;
		}

		@Override
		public int compareTo(DataRow o) {
			// Ordering uses only the line text; codEstrutura plays no part in it.
			return this.linha.compareTo(o.linha);
		}

	}

	private EntityFacade dwfEntityFacade;

	private BigDecimal valorTotalCheque;

	private BigDecimal numeroRemessa;
	private int numLinhaLote;
	private int numLinhaAtual;
	private int numSeqLote;
	private int numTotalDetalhe;
	private int numTotalGeral;

	private BufferedWriter bufWriteArquivo;
	private AvaliadorFormula avaliador;
	private EntityDAO contaBancariaDAO;
	private EntityDAO viewFinanceiroDAO;
	private DynamicVO contaBancariaVO;
	private ProcessorUtils.RegistryInfo regInfoContaBancaria;
	private ProcessorUtils.RegistryInfo regInfoFinanceiro;

	SimpleDateFormat sdfMMddyyyy;
	SimpleDateFormat sdfddMMyyyy;
	SimpleDateFormat sdfstrddMMyyyy;
	SimpleDateFormat sdfHHmmss;
	private boolean ordenarArquivo;
	private ArrayList<DataRow> linhasOrdenadas = new ArrayList<DataRow>();
	private BigDecimal codEstruturaAtual;

	public static void buildVoFromResultSet(DynamicVO viewFinVO, ResultSet rsVGFFREM, Map fields, EntityDAO dao)
					throws Exception {

		Iterator ite = fields.entrySet().iterator();
		while (ite.hasNext()) {

			Map.Entry obj = (Map.Entry) ite.next();

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) obj.getValue();
			String name = epd.getField().getName();
			try {
				// findColumn throws SQLException when the column is absent, which sends the
				// property to the catch that sets it to null.
				rsVGFFREM.findColumn(name);
				viewFinVO.setProperty(name, dao.getColumnFromResultSet(rsVGFFREM, epd, name));
			}
			catch (SQLException e) {
				// column not present in the result set
				viewFinVO.setProperty(name, null);
			}
		}

	}

	private DynamicVO getViewFinanceiroEDIVO(Long nuFin) throws Exception {
		// get(0) always has an element here. Both lookup paths either add at least one VO or
		// throw.
		return (DynamicVO) ((ArrayList) getViewFinanceiroEDIVOs(nuFin, null)).get(0);
	}

	private Collection<DynamicVO> getViewFinanceiroEDIVOs(Long nuFin, FinderWrapper finder) throws Exception {
		Collection<DynamicVO> titulos = new ArrayList<DynamicVO>();

		try {
			if (nuFin != null) {
				DynamicVO tituloVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI",
								new Object[] { BigDecimal.valueOf(nuFin.longValue()) });
				titulos.add(tituloVO);
			}
			else if (finder == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00738",
								new MGEModelException("Para buscar as remessas é necessário informar um NUFIN ou um Finder."));
			}
			else {
				titulos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

				// An empty finder result is raised on purpose, so the catch below retries against
				// the excluded records.
				if (titulos.size() == 0) {
					throw (ObjectNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E00739",
									new ObjectNotFoundException());
				}
			}
		}
		catch (ObjectNotFoundException e) {
			// not found in the view: look it up among the excluded financial records
			NativeSql sqlTGFFIN_EXC = new NativeSql(this.dwfEntityFacade.getJdbcWrapper());

			sqlTGFFIN_EXC.appendSql(" SELECT ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
			sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
			sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
			sqlTGFFIN_EXC.appendSql("\t\tCAST( CASE WHEN DHBAIXA IS NULL THEN ");
			sqlTGFFIN_EXC.appendSql("\t\t      VLRDESDOB ELSE VLRBAIXA END AS FLOAT ) AS VLRLIQUIDO, ");
			sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
			sqlTGFFIN_EXC.appendSql(" FROM   ");
			sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
			sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
			sqlTGFFIN_EXC.appendSql(" WHERE ");
			// This trailing AND needs one of the branches below to append a condition. The only
			// branch that appends none throws instead.
			sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO = 'X' AND ");

			if (nuFin != null) {
				sqlTGFFIN_EXC.appendSql(" (TGFFIN_EXC.NUFIN = ?)");
				sqlTGFFIN_EXC.addParameter(nuFin);
			}
			else if (finder == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00736",
								new MGEModelException("Para buscar as remessas é necessário informar um nuFin ou um finder."));
			}
			else {
				sqlTGFFIN_EXC.appendSql(" RAF.STATUS = 'A' AND ");
				// The order of these replacements matters: VGFFREM.CAMPO must become RAF.CAMPO
				// before every other VGFFREM. prefix is mapped to TGFFIN_EXC. Otherwise it would
				// turn into TGFFIN_EXC.CAMPO.
				sqlTGFFIN_EXC.appendSql(finder.getWhere().replace("VGFFREM.CAMPO", "RAF.CAMPO").replace("VGFFREM.", "TGFFIN_EXC."));

				for (Object o : finder.getValues()) {
					sqlTGFFIN_EXC.addParameter(o);
				}
			}

			ResultSet rsTGFFIN_EXC = null;

			try {
				EntityDAO dao = this.dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI");

				Map fields = dao.getSQLProvider().getAllFieldsByName();
				rsTGFFIN_EXC = sqlTGFFIN_EXC.executeQuery();

				if (!rsTGFFIN_EXC.next()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00737",
									new MGEModelException("Financeiro não encontrado"));
				}
				// This is a do-while because the first next() above already moved to the first
				// row.
				do {
					DynamicVO tituloVO = (DynamicVO) this.dwfEntityFacade
									.getDefaultValueObjectInstance("ViewFinanceiroEDI");

					tituloVO.setAceptTransientProperties(true);
					buildVoFromResultSet(tituloVO, rsTGFFIN_EXC, fields, dao);
					dao.populateDeattachedValueObject(tituloVO, null, false, false, false, false);
					titulos.add(tituloVO);
				}
				while (rsTGFFIN_EXC.next());
			}
			finally {
				NativeSql.releaseResources(sqlTGFFIN_EXC);
				JdbcUtils.closeResultSet(rsTGFFIN_EXC);
			}
		}
		return titulos;
	}

	private VariaveisFormula getVariaveis(Map<String, Double> totalizadores, DynamicVO tituloVO) throws Exception {
		VariaveisFormula variaveis = new VariaveisFormula();
		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());
		// The counter is incremented before use, so NROSEQUENCIAL starts at 1. geraLinha
		// decrements it again when a filter rejects the line.
		numLinhaAtual++;
		variaveis.NROREMESSA = this.numeroRemessa.intValue();
		variaveis.CARTEIRA = contaBancariaVO.asInt("CARTEIRA");
		variaveis.NROSEQUENCIAL = numLinhaAtual;
		variaveis.NROSEQLOTE = this.numLinhaLote;
		variaveis.SEQUENCIALOTE = numSeqLote;
		variaveis.TOTALDETALHE = numTotalDetalhe;
		// Example: with 10 detail lines, TOTAL135 is 12 and TOTAL01359 is 14.
		variaveis.TOTAL135 = numTotalDetalhe + 2;
		variaveis.TOTAL01359 = numTotalDetalhe + 4;
		variaveis.TOTALGERAL = numTotalGeral;
		variaveis.DATAVENCIMENTO = this.sdfMMddyyyy.format(tituloVO.asTimestamp("DTVENC"));
		variaveis.DATANEGOCIAÇÃO = this.sdfMMddyyyy.format(tituloVO.asTimestamp("DTNEG"));
		// Eight spaces keep the same width as an MMddyyyy date.
		variaveis.DATAMOVIMENTO = tituloVO.asTimestamp("DHMOV") == null ? "        "
						: this.sdfMMddyyyy.format(tituloVO.asTimestamp("DHMOV"));
		variaveis.ENDERECO = getStrEndereco(tituloVO.asString("Parceiro.Endereco.TIPO"),
						tituloVO.asString("Parceiro.Endereco.NOMEEND"), tituloVO.asString("Parceiro.NUMEND"),
						tituloVO.asString("Parceiro.COMPLEMENTO"), tituloVO.asBigDecimal("Parceiro.CODEND"));

		String tipoEndReceb = null;
		String endReceb = null;
		String strNumEndReceb = null;
		String complReceb = null;
		BigDecimal codEndReceb = null;
		// A partner with no receiving address code falls back to the main address fields.
		if (tituloVO.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
			tipoEndReceb = tituloVO.asString("Parceiro.Endereco.TIPO");
			endReceb = tituloVO.asString("Parceiro.Endereco.NOMEEND");
			strNumEndReceb = tituloVO.asString("Parceiro.NUMEND");
			complReceb = tituloVO.asString("Parceiro.COMPLEMENTO");
			codEndReceb = tituloVO.asBigDecimal("Parceiro.CODEND");
		}
		else {
			tipoEndReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO");
			endReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
			strNumEndReceb = tituloVO.asString("Parceiro.ComplementoParc.NUMRECEB");
			complReceb = tituloVO.asString("Parceiro.ComplementoParc.COMPLRECEB");
			codEndReceb = tituloVO.asBigDecimal("Parceiro.ComplementoParc.CODENDRECEB");
		}

		variaveis.ENDERECORECEB = getStrEndereco(tipoEndReceb, endReceb, strNumEndReceb, complReceb, codEndReceb);
		variaveis.VALORTOTAL = totalizadores.get("VLRDESDOB");
		variaveis.VALORTOTALLIQUIDO = totalizadores.get("VLRLIQUIDO");
		variaveis.TOTALJURO = totalizadores.get("VLRJURO");
		variaveis.TOTALDESCONTO = totalizadores.get("VLRDESC");
		variaveis.TOTALMULTA = totalizadores.get("VLRMULTA");
		variaveis.TOTALCHEQUE = totalizadores.get("VLRCHEQUE");
		variaveis.TOTALVALORCHEQUE = this.valorTotalCheque.doubleValue();

		variaveis.PERCENTUALDEJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter(
						"taxa.diaria.juros.atraso")).toString();
		variaveis.PERCJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso"))
						.doubleValue();
		variaveis.FIMLINHA = "\r\n";

		variaveis.DATAATUAL = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.HORAATUAL = this.sdfHHmmss.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = this.sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATE = this.sdfstrddMMyyyy.format(dataHoraAtual);
		return variaveis;
	}

	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO) throws Exception {
		return geraLinha(itensRemessa, variaveis, tituloVO, true);
	}

	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO, boolean writeFile)
					throws Exception {

		String linha = "";
		String strValor = "";
		Object valor = null;
		String campo = null;
		int qtdDecimais = 0;

		// These properties are set before instantiateType so that layout formulas can read them.
		tituloVO.setProperty("NUMREMESSA", this.numeroRemessa);
		if ("E".equals(tituloVO.asString("TIPO"))) {
			tituloVO.setProperty("OCORRENCIA", JapeSession.getProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", null));
		}

		this.avaliador.setPlainFields(variaveis, VariaveisFormula.class);
		this.avaliador.instantiateType("Dados_Detalhe", this.viewFinanceiroDAO, tituloVO, this.regInfoFinanceiro);
		this.avaliador.instantiateType("Dados_Gerais", this.contaBancariaDAO, this.contaBancariaVO, this.regInfoContaBancaria);

		for (DynamicVO itemRemessaVO : itensRemessa) {
			// Each SEQUENCIA -2 item holds ';'-separated expressions. Errors from them are
			// deliberately ignored.
			if (itemRemessaVO.asInt("SEQUENCIA") == -2) {
				// expressions separated by ';', evaluated only for their side effects
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				if (StringUtils.getEmptyAsNull(campo) != null) {
					for (String expressao : campo.split(";")) {
						try {
							this.avaliador.avalia(expressao);
						}
						catch (Exception e) {
						}
					}
				}
			}
			else if (itemRemessaVO.asInt("SEQUENCIA") == -1) {
				// filter: the line is skipped when the expression is false
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
				try {
					valor = this.avaliador.avalia(campo.toUpperCase());
				}
				catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00740",
									new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
													+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}

				// A filter must yield a Boolean; any other result is reported with the layout
				// code.
				if (!(valor instanceof Boolean)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00741",
									new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: "
													+ itemRemessaVO.asBigDecimal("CODIGO")));
				}

				if (!((Boolean) valor).booleanValue()) {
					// A rejected line gives back its sequence number. It does not count toward
					// numTotalGeral and nothing is written.
					this.numLinhaAtual--;
					return null;
				}
			}
			else {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
				String tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));

				// Formula compatibility mode is off only for items of type E.
				boolean useFormulaCompatibility = !"E".equals(tipo);

				Pattern p = Pattern.compile("^[0-9]{10,}$");
				Matcher m = p.matcher(campo);

				// long numeric literals are evaluated as long
				if (m.matches()) {
					// Ten or more digits can exceed int range (2147483647 has 10 digits). The L
					// suffix makes the literal evaluate as long.
					campo = campo + "L";
				}

				if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
					// Strips trailing spaces from the line built so far and ends it with CRLF. The
					// item itself adds no field.
					linha = StringUtils.rtrim(linha) + "\r\n";
					continue;
				}

				try {
					valor = this.avaliador.avalia(campo.toUpperCase(), Boolean.valueOf(useFormulaCompatibility));
				}
				catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00740",
									new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
													+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}

				qtdDecimais = itemRemessaVO.asInt("QTDDEC");
				if (valor == null) {
					strValor = "";
				}
				else if (valor instanceof Number) {
					// Rounds half-up (mode 4) to QTDDEC places, then drops the decimal point.
					// Example: 12.345 with 2 decimals becomes "12.35", then "1235".
					strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
				}
				else if (valor instanceof String) {
					strValor = preProcessaTexto(valor.toString());
				}
				else if (valor instanceof Date) {
					strValor = this.sdfddMMyyyy.format(valor);
				}

				int tamanho = itemRemessaVO.asInt("TAMANHO");
				if (strValor.length() < tamanho) {
					// Types A, C and F are zero-padded on the left. An empty type is too, since
					// indexOf("") is 0. Type E is space-padded on the right, other types on the
					// left, and longer values are cut from the right.
					if ("A-C-F".indexOf(tipo) > -1) {
						strValor = StringUtils.padl(strValor, tamanho, '0');
					}
					else if ("E".equals(tipo)) {
						strValor = StringUtils.padr(strValor, tamanho, ' ');
					}
					else {
						strValor = StringUtils.padl(strValor, tamanho, ' ');
					}
				}
				else if (strValor.length() > tamanho) {
					strValor = strValor.substring(0, tamanho);
				}
				linha = linha + strValor;
			}
		}

		// A line with no content is treated as no line at all.
		if (StringUtils.getEmptyAsNull(linha) == null) {
			linha = null;
		}

		if ((linha != null) && (writeFile)) {
			if (!(this.ordenarArquivo)) {
				this.bufWriteArquivo.write(linha);
			}
			else {
				this.linhasOrdenadas.add(new DataRow(this.codEstruturaAtual, linha));
			}
		}

		// Counted for every evaluated line that passes the filters, including empty lines and
		// calls with writeFile false.
		this.numTotalGeral++;

		return linha;
	}

	private String preProcessaTexto(String value) {
		String str = value;

		// dd/MM/yy or dd/MM/yyyy becomes ddMMyy or ddMMyyyy
		Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
		Matcher m = p.matcher(str);

		// Example: "05/03/2024" becomes "05032024" and "05/03/24" becomes "050324". Any other text
		// is returned unchanged.
		if (m.matches()) {
			str = m.group(1) + m.group(2) + m.group(3);
		}

		return str;
	}

	private String getStrEndereco(String tipo, String endereco, String nroEnd, String compl, BigDecimal codigo) {
		StringBuffer strEndereco = new StringBuffer();
		// A null or zero address code yields an empty string.
		if (BigDecimalUtil.getValueOrZero(codigo).intValue() != 0) {
			String strTipo = StringUtils.getNullAsEmpty(tipo).trim() + (StringUtils.getEmptyAsNull(tipo) != null ? " " : "");
			String strNro = (StringUtils.getEmptyAsNull(nroEnd) != null ? ", " : "") + StringUtils.getNullAsEmpty(nroEnd).trim();
			String strCompl = (StringUtils.getEmptyAsNull(compl) != null ? " " : "") + StringUtils.getNullAsEmpty(compl).trim();
			// A null street name becomes a single space.
			String strEnd = endereco != null ? endereco : " ";
			// the street name is cut so that the whole address fits in 37 characters
			int restanteEndereco = Math.max(37 - (strTipo.length() + strNro.length() + strCompl.length()), 0);
			strEndereco.append(strTipo).append(strEnd.substring(0, Math.min(strEnd.length(), restanteEndereco))).append(strNro)
							.append(strCompl);
		}

		return strEndereco.toString();
	}

}
