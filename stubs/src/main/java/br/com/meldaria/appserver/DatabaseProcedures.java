/*
 * Stand-in for the database's own procedures and functions, which the program calls by name ({call ...}, names
 * inside its SQL text) and which the Oracle server holds: the database that stands in for it (H2) binds each name
 * to a method of this class by CREATE ALIAS in the schema script. Each one does only what its callers show they
 * rely on afterwards (a row they read back, an output they use); where no caller shows an effect, it does nothing.
 * A procedure's outputs are the columns of the result it answers, one column a parameter, in their order (the
 * inputs' columns stay empty), as the database's driver hands them to the callable statement.
 */
package br.com.meldaria.appserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.h2.tools.SimpleResultSet;

public final class DatabaseProcedures {
	private DatabaseProcedures() {
	}

	/**
	 * The procedures whose callers rely on no effect afterwards: the session's user and thread tags, the switches
	 * of the session's packages (stock deferral of the origin, WMS and guarantee checks, remittance, settlement and
	 * reversal flags, cost and provision batches), the cost recalculations and the custom calculations called on
	 * their way.
	 */
	public static void nothing(String... arguments) {
		// no caller reads anything these change
	}

	// ---------------------------------------------------------------- session switches read back

	/** STP_ADIARATUALIZACAOESTOQUE(S|N): the session's stock-update deferral, read back by GET_ADIARATUALIZACAOESTOQUE. */
	public static void adiarAtualizacaoEstoque(Connection conn, String ligar) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SET @ADIARATUALIZACAOESTOQUE = ?")) {
			ps.setString(1, ligar);
			ps.execute();
		}
	}

	/** GET_ADIARATUALIZACAOESTOQUE(): S while the session defers its stock updates, else N. */
	public static String getAdiarAtualizacaoEstoque(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT @ADIARATUALIZACAOESTOQUE")) {
			return rs.next() && "S".equals(rs.getString(1)) ? "S" : "N";
		}
	}

	// ---------------------------------------------------------------- notes and stock

	/** STP_CONFIRMANOTA2(NUNOTA, PROVISAO, ATUALFIN): the note is released (STATUSNOTA L), which its confirmation reads back. */
	public static void confirmaNota2(Connection conn, BigDecimal nuNota, String provisao, BigDecimal atualFin) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("UPDATE TGFCAB SET STATUSNOTA = 'L' WHERE NUNOTA = ?")) {
			ps.setBigDecimal(1, nuNota);
			ps.executeUpdate();
		}
	}

	/**
	 * STP_ATUALIZA_TGFEST(RESERVA, ATUALESTOQUE, CODEMP, CODPROD, CONTROLE, CODLOCAL, QTD, STATUSLOTE, OUT result):
	 * the deferred stock movement of an item: QTD times ATUALESTOQUE goes to the reserved quantity of the stock row
	 * when the item reserves (RESERVA S), to its stock otherwise; the row is created when there is none.
	 */
	public static ResultSet atualizaTgfest(Connection conn, String reserva, BigDecimal atualEstoque, BigDecimal codEmp, BigDecimal codProd,
			String controle, BigDecimal codLocal, BigDecimal qtd, String statusLote, String result) throws SQLException {
		ResultSet out = outputs(conn, 9, 9, Types.VARCHAR);
		if (out != null) {
			return out;
		}
		BigDecimal movimento = value(atualEstoque).multiply(value(qtd));
		String coluna = "S".equals(reserva) ? "RESERVADO" : "ESTOQUE";
		String chave = " WHERE CODEMP = ? AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ?";
		Object[] valores = { codEmp, codProd, value(codLocal), controle == null || controle.isEmpty() ? " " : controle };
		if (update(conn, "UPDATE TGFEST SET " + coluna + " = NVL(" + coluna + ", 0) + ?" + chave, movimento, valores) == 0) {
			update(conn, "INSERT INTO TGFEST (" + coluna + ", CODEMP, CODPROD, CODLOCAL, CONTROLE) VALUES (?, ?, ?, ?, ?)", movimento, valores);
		}
		return row(conn, 9, 9, Types.VARCHAR, null);
	}

	/**
	 * STP_VALIDA_ESTOQUE40(CODEMP, CODLOCAL, CONTROLE, CODPROD, STATUSLOTE, SOESTOQUE, OUT QTDEST, OUT VALEST): the
	 * stock free of reservations of the product in the company (in the place, unless 0; of the lot, unless [TODOS]),
	 * and I when the product has no stock row there (inactive or absent, as the callers read it), else S.
	 */
	public static ResultSet validaEstoque40(Connection conn, BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codProd,
			String statusLote, String soEstoque, String qtdEst, String valEst) throws SQLException {
		ResultSet out = outputs(conn, 8, 7, Types.NUMERIC, 8, Types.VARCHAR);
		if (out != null) {
			return out;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*), SUM(NVL(ESTOQUE, 0) - NVL(RESERVADO, 0)) FROM TGFEST WHERE CODEMP = ? AND CODPROD = ?"
				+ " AND (? = 0 OR CODLOCAL = ?) AND (? = '[TODOS]' OR CONTROLE = ?)")) {
			String lote = controle == null || controle.isEmpty() ? " " : controle;
			ps.setBigDecimal(1, codEmp);
			ps.setBigDecimal(2, codProd);
			ps.setBigDecimal(3, value(codLocal));
			ps.setBigDecimal(4, value(codLocal));
			ps.setString(5, lote);
			ps.setString(6, lote);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				boolean existe = rs.getInt(1) > 0;
				return row(conn, 8, 7, Types.NUMERIC, existe ? rs.getBigDecimal(2) : BigDecimal.ZERO, 8, Types.VARCHAR, existe ? "S" : "I");
			}
		}
	}

	/** STP_CALC_QTDPEDCOMP_PEND(CODPROD, CODEMP, CODLOCAL, CONTROLE, OUT QTDEPEND): what the company's pending purchase orders still have to deliver of the product. */
	public static ResultSet calcQtdPedCompPend(Connection conn, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String controle, String qtd)
			throws SQLException {
		ResultSet out = outputs(conn, 5, 5, Types.NUMERIC);
		if (out != null) {
			return out;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT SUM(NVL(ITE.QTDNEG, 0) - NVL(ITE.QTDENTREGUE, 0)) FROM TGFITE ITE JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA"
				+ " WHERE CAB.TIPMOV = 'O' AND ITE.PENDENTE = 'S' AND ITE.CODPROD = ? AND CAB.CODEMP = ? AND (? IS NULL OR ITE.CODLOCALORIG = ?) AND (? IS NULL OR ITE.CONTROLE = ?)")) {
			ps.setBigDecimal(1, codProd);
			ps.setBigDecimal(2, codEmp);
			ps.setBigDecimal(3, codLocal);
			ps.setBigDecimal(4, codLocal);
			ps.setString(5, controle);
			ps.setString(6, controle);
			try (ResultSet rs = ps.executeQuery()) {
				return row(conn, 5, 5, Types.NUMERIC, rs.next() ? rs.getBigDecimal(1) : null);
			}
		}
	}

	/** STP_OBTEM_PRECO2(NUTAB, CODPROD, DATA, OUT PRECO): the product's sale value in the price table, with no place or lot of its own. */
	public static ResultSet obtemPreco2(Connection conn, BigDecimal nuTab, BigDecimal codProd, Timestamp data, String preco) throws SQLException {
		ResultSet out = outputs(conn, 4, 4, Types.NUMERIC);
		return out != null ? out : row(conn, 4, 4, Types.NUMERIC, preco(conn, nuTab, codProd, BigDecimal.ZERO, " "));
	}

	/** STP_OBTEM_PRECO3(NUTAB, CODPROD, CODLOCAL, CONTROLE, DATA, OUT PRECO): the product's sale value in the price table for the place and lot (0 and a space: none). */
	public static ResultSet obtemPreco3(Connection conn, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data, String preco)
			throws SQLException {
		ResultSet out = outputs(conn, 6, 6, Types.NUMERIC);
		return out != null ? out : row(conn, 6, 6, Types.NUMERIC, preco(conn, nuTab, codProd, value(codLocal), controle == null ? " " : controle));
	}

	private static BigDecimal preco(Connection conn, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, String controle) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT VLRVENDA FROM TGFEXC WHERE NUTAB = ? AND CODPROD = ? AND NVL(CODLOCAL, 0) = ? AND NVL(CONTROLE, ' ') = ?")) {
			ps.setBigDecimal(1, nuTab);
			ps.setBigDecimal(2, codProd);
			ps.setBigDecimal(3, codLocal);
			ps.setString(4, controle);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		}
	}

	// ---------------------------------------------------------------- numbering

	/**
	 * STP_KEYGEN_NUMREMESSA(CAMPO, CAMPOLIMITE, TABELA, WHERE, OUT NUMERO): the record's counter goes one up and is
	 * answered; past the limit (0: 999999999) it starts again at 1; an empty counter answers nothing.
	 */
	public static ResultSet keygenNumRemessa(Connection conn, String campo, String campoLimite, String tabela, String where, String numero) throws SQLException {
		ResultSet out = outputs(conn, 5, 5, Types.NUMERIC);
		if (out != null) {
			return out;
		}
		BigDecimal proximo = null;
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT " + campo + (campoLimite != null ? ", " + campoLimite : "")
				+ " FROM " + tabela + " WHERE " + where + " FOR UPDATE")) {
			if (rs.next() && rs.getBigDecimal(1) != null) {
				proximo = rs.getBigDecimal(1).add(BigDecimal.ONE);
				if (campoLimite != null) {
					BigDecimal limite = rs.getBigDecimal(2) == null || rs.getBigDecimal(2).signum() == 0 ? new BigDecimal(999999999L) : rs.getBigDecimal(2);
					proximo = proximo.compareTo(limite) > 0 ? BigDecimal.ONE : proximo;
				}
			}
		}
		if (proximo != null) {
			try (PreparedStatement ps = conn.prepareStatement("UPDATE " + tabela + " SET " + campo + " = ? WHERE " + where)) {
				ps.setBigDecimal(1, proximo);
				ps.executeUpdate();
			}
		}
		return row(conn, 5, 5, Types.NUMERIC, proximo);
	}

	/** STP_KEYGEN_TGFNUM(ARQUIVO, CODEMP, TABELA, CAMPO, SINCRONIZANDO, OUT CHAVE): the next key of the numbering row, which keeps it. */
	public static ResultSet keygenTgfnum(Connection conn, String arquivo, BigDecimal codEmp, String tabela, String campo, BigDecimal sincronizando, String chave)
			throws SQLException {
		ResultSet out = outputs(conn, 6, 6, Types.NUMERIC);
		return out != null ? out : row(conn, 6, 6, Types.NUMERIC, proximoTgfnum(conn, arquivo, codEmp, null));
	}

	/** STP_NUMERAR_NOTA2(ARQUIVO, CODEMP, SERIE, CODMODDOC, CODTIPOPER, BASE, TIPNUMERACAO, CODPARC, SERIENOTA, OUT NUMNOTA): the next number of the note's numbering row, which keeps it. */
	public static ResultSet numerarNota2(Connection conn, String arquivo, BigDecimal codEmp, String serie, BigDecimal codModDoc, BigDecimal codTipOper,
			String base, String tipoNumeracao, BigDecimal codParc, String serieNota, String numNota) throws SQLException {
		ResultSet out = outputs(conn, 10, 10, Types.NUMERIC);
		return out != null ? out : row(conn, 10, 10, Types.NUMERIC, proximoTgfnum(conn, arquivo, codEmp, serie == null ? " " : serie));
	}

	private static BigDecimal proximoTgfnum(Connection conn, String arquivo, BigDecimal codEmp, String serie) throws SQLException {
		String chave = " WHERE ARQUIVO = ? AND CODEMP = ?" + (serie != null ? " AND SERIE = ?" : "");
		Object[] valores = serie != null ? new Object[] { arquivo, codEmp, serie } : new Object[] { arquivo, codEmp };
		if (update(conn, "UPDATE TGFNUM SET ULTCOD = NVL(ULTCOD, 0) + 1" + chave, null, valores) == 0) {
			return null;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(ULTCOD) FROM TGFNUM" + chave)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		}
	}

	// ---------------------------------------------------------------- procedures whose outputs no record holds

	/** STP_INFCPL_NFE(NUNOTA, CODTIPOPER, MODELO, OUT TEXTO): no additional text is kept for the note. */
	public static ResultSet infCplNfe(Connection conn, BigDecimal nuNota, BigDecimal codTipOper, BigDecimal modelo, String texto) throws SQLException {
		ResultSet out = outputs(conn, 4, 4, Types.VARCHAR);
		return out != null ? out : row(conn, 4, 4, Types.VARCHAR, null);
	}

	/** STP_AVALIA_FORM_PPG(NUNOTA, CODTIPVENDA, SEQUENCIA, OUT VALOR): the database evaluates no formula; the caller then takes its own way. */
	public static ResultSet avaliaFormPpg(Connection conn, BigDecimal nuNota, BigDecimal codTipVenda, BigDecimal sequencia, String valor) throws SQLException {
		ResultSet out = outputs(conn, 4, 4, Types.NUMERIC);
		return out != null ? out : row(conn, 4, 4, Types.NUMERIC, null);
	}

	/** STP_AVALIA_FORM_COMISSAO(NUNOTA, SEQUENCIA, CODFORM, CODVEND, CODGER, LIQ, PERCDESC, TAB, OUT VALOR): the database evaluates no formula (no value, counted as zero). */
	public static ResultSet avaliaFormComissao(Connection conn, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codForm, BigDecimal codVend, BigDecimal codGer,
			BigDecimal liq, BigDecimal percDesc, BigDecimal tab, String valor) throws SQLException {
		ResultSet out = outputs(conn, 9, 9, Types.NUMERIC);
		return out != null ? out : row(conn, 9, 9, Types.NUMERIC, null);
	}

	/** STP_SW_PRECO_FORNECEDOR(NUNOTA, CODPROD, CONTROLE, OUT PRECO): no supplier price is kept. */
	public static ResultSet precoFornecedor(Connection conn, BigDecimal nuNota, BigDecimal codProd, String controle, String preco) throws SQLException {
		ResultSet out = outputs(conn, 4, 4, Types.NUMERIC);
		return out != null ? out : row(conn, 4, 4, Types.NUMERIC, null);
	}

	/** GET_IMPOSTOS_RASTSTULTENTRADA(NUNOTA, SEQUENCIA, QTD, OUT x7): no entry taxes are tracked (the caller counts each as zero). */
	public static ResultSet impostosRastStUltEntrada(Connection conn, BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtd, String vlrIcms, String baseSubst,
			String vlrSubst, String baseFcp, String vlrFcp, String percFcp, String percSubst) throws SQLException {
		ResultSet out = outputs(conn, 10, 4, Types.NUMERIC, 5, Types.NUMERIC, 6, Types.NUMERIC, 7, Types.NUMERIC, 8, Types.NUMERIC, 9, Types.NUMERIC, 10, Types.NUMERIC);
		return out != null ? out : row(conn, 10, 4, Types.NUMERIC, null, 5, Types.NUMERIC, null, 6, Types.NUMERIC, null, 7, Types.NUMERIC, null, 8, Types.NUMERIC, null,
				9, Types.NUMERIC, null, 10, Types.NUMERIC, null);
	}

	// ---------------------------------------------------------------- functions in the program's SQL

	/** VALIDA_ATRASO_PARCEIRO(CODPARC): S, every partner's overdue titles count. */
	public static String validaAtrasoParceiro(BigDecimal codParc) {
		return "S";
	}

	/** SNK_TRUNC_DATE(date, 'DD'|'MM'|'YYYY'): the date cut to its day, month or year. */
	public static Timestamp truncDate(Timestamp date, String unit) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String u = unit == null ? "DD" : unit.trim().toUpperCase();
		if (u.startsWith("Y") || u.startsWith("M")) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		if (u.startsWith("Y")) {
			c.set(Calendar.MONTH, Calendar.JANUARY);
		}
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/** SNK_DATE_ADD(date, 'DD'|'MM'|'YYYY'|'HH'|'MI'|'SS', n): the date n units later. */
	public static Timestamp dateAdd(Timestamp date, String unit, BigDecimal n) {
		if (date == null || n == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String u = unit == null ? "DD" : unit.trim().toUpperCase();
		int field = u.startsWith("Y") ? Calendar.YEAR : u.startsWith("MI") ? Calendar.MINUTE : u.startsWith("M") ? Calendar.MONTH
				: u.startsWith("H") ? Calendar.HOUR_OF_DAY : u.startsWith("S") ? Calendar.SECOND : Calendar.DAY_OF_MONTH;
		c.add(field, n.intValue());
		return new Timestamp(c.getTimeInMillis());
	}

	/** SNK_TONUMBER(text) and TO_NUMBER(text): the number the text writes, nothing when it writes none. */
	public static BigDecimal toNumber(String text) {
		try {
			return text == null ? null : new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** TO_NUMBER(text, 'xxxx...'): the number the text writes in hexadecimal, as a whole number that BITAND takes. */
	public static Long toNumber(String text, String format) {
		return text == null ? null : new java.math.BigInteger(text.trim(), 16).longValueExact();
	}

	/** SNK_TODATE('dd/MM/yyyy'): the date the text writes. */
	public static Timestamp toDate(String text) throws java.text.ParseException {
		return text == null ? null : new Timestamp(new java.text.SimpleDateFormat("dd/MM/yyyy").parse(text.trim()).getTime());
	}

	/** SNK_TRIM(text): the text without its surrounding blanks. */
	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/** SNK_BITWISE_AND(hex access, mask): the bits both hold, written in ones and zeros. */
	public static String bitwiseAnd(String access, String mask) {
		if (access == null || mask == null) {
			return null;
		}
		return new java.math.BigInteger(access.trim(), 16).and(new java.math.BigInteger(mask.trim(), mask.trim().matches("\\d+") ? 10 : 16)).toString(2);
	}

	/** SNK_GET_ICMS_ESPECIAL_ITE(NUNOTA, SEQUENCIA, value, field): no special ICMS rule, the item's value as it is. */
	public static BigDecimal icmsEspecialItem(BigDecimal nuNota, BigDecimal sequencia, BigDecimal valor, String campo) {
		return valor;
	}

	/** SNK_GET_ICMS_ESPECIAL_CAB(NUNOTA, value, kind): no special ICMS rule, the note's value as it is. */
	public static BigDecimal icmsEspecialNota(BigDecimal nuNota, BigDecimal valor, BigDecimal tipo) {
		return valor;
	}

	/**
	 * The tax and cost amounts of a note or item that the database keeps apart from the note (SNK_GETSOMAVLRTGFDIN,
	 * SNK_GETVLRTGFDIN, SNK_GETVLRTGFDINSIMPLES, SNK_GETVLRPISCOFINSCSLL, SNK_GETSOMAPARTILHA, SNK_GETVLRREA,
	 * SNK_GET_ST_RECUPERAR, SNK_GET_CUS_VAR_TIT, F_WMS_GETESTOQUEDOCA_PARC, MULT_IMPOST_RETIDO_FIN): none is kept,
	 * zero, which is what the callers add or subtract.
	 */
	public static BigDecimal zero(String... arguments) {
		return BigDecimal.ZERO;
	}

	/** MULT_IMPOST_RETIDO_CAB(NUNOTA): no tax withheld on the note, its values are divided by 1. */
	public static BigDecimal um(BigDecimal nuNota) {
		return BigDecimal.ONE;
	}

	/** SNK_GET_DTREFCUSTOGOL(CODEMP, DTNEG): the reference date of the company's cost settings in force on the date. */
	public static Timestamp dtRefCusto(Connection conn, BigDecimal codEmp, Timestamp dtNeg) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(DTREF) FROM TGFCGM WHERE CODEMP = ? AND DTREF <= ?")) {
			ps.setBigDecimal(1, codEmp);
			ps.setTimestamp(2, dtNeg);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getTimestamp(1) : null;
			}
		}
	}

	/** GET_EMPRESA_CUSTO(S|N, other's, own): with cost per company the own company, else the other's (any matches). */
	public static BigDecimal empresaCusto(String porEmpresa, BigDecimal outro, BigDecimal proprio) {
		return "S".equals(porEmpresa) ? proprio : outro;
	}

	/** GET_EMPRESA_CUSTO(other's, own): as above, by the setting controla.custo.empresa. */
	public static BigDecimal empresaCusto(Connection conn, BigDecimal outro, BigDecimal proprio) throws SQLException {
		return empresaCusto(setting(conn, "controla.custo.empresa"), outro, proprio);
	}

	/** GET_LOCAL_CUSTO(S|N, other's, own): with cost per place the own place, else the other's. */
	public static BigDecimal localCusto(String porLocal, BigDecimal outro, BigDecimal proprio) {
		return "S".equals(porLocal) ? proprio : outro;
	}

	/** GET_LOCAL_CUSTO(other's, own): as above, by the setting controla.custo.local. */
	public static BigDecimal localCusto(Connection conn, BigDecimal outro, BigDecimal proprio) throws SQLException {
		return localCusto(setting(conn, "controla.custo.local"), outro, proprio);
	}

	/** GET_CONTROLE_CUSTO(S|N, other's, own): with cost per lot the own lot, else the other's. */
	public static String controleCusto(String porControle, String outro, String proprio) {
		return "S".equals(porControle) ? proprio : outro;
	}

	/** GET_CONTROLE_CUSTO(other's, own): as above, by the setting controla.custo.controle. */
	public static String controleCusto(Connection conn, String outro, String proprio) throws SQLException {
		return controleCusto(setting(conn, "controla.custo.controle"), outro, proprio);
	}

	/** SNK_GET_FAMILIA(CODPROD): no product family is kept, each product is its own. */
	public static BigDecimal familia(BigDecimal codProd) {
		return codProd;
	}

	/** SNK_MATGIR_GET_MULTCPA(CODPROD, CODPARC, CODVOL): no purchase multiple is kept (no rule applies). */
	public static BigDecimal multiploCompra(BigDecimal codProd, BigDecimal codParc, String codVol) {
		return null;
	}

	/** SNK_MATGIR_GET_QTDTOTALMULTCPA(CODPROD, CODPARC, QTD, CODVOL): with no purchase multiple the quantity stays as suggested. */
	public static BigDecimal qtdMultiploCompra(BigDecimal codProd, BigDecimal codParc, BigDecimal qtd, String codVol) {
		return qtd;
	}

	/** SNK_GET_NAT_FILHA_REC_DESP(CODNAT, ANALITICA, GRAU): no type is kept for a nature apart from its own. */
	public static String naturezaFilha(BigDecimal codNat, String analitica, BigDecimal grau) {
		return null;
	}

	/** SNK_GET_HIERARQUIA(table, field, parent field, code): the code and those below it in the table, comma separated. */
	public static String hierarquia(Connection conn, String tabela, String campo, String campoPai, BigDecimal codigo) throws SQLException {
		if (codigo == null) {
			return null;
		}
		Set<BigDecimal> codigos = new LinkedHashSet<BigDecimal>();
		Deque<BigDecimal> pendentes = new ArrayDeque<BigDecimal>();
		pendentes.add(codigo);
		try (PreparedStatement ps = conn.prepareStatement("SELECT " + campo + " FROM " + tabela + " WHERE " + campoPai + " = ?")) {
			while (!pendentes.isEmpty()) {
				BigDecimal atual = pendentes.poll();
				if (!codigos.add(atual)) {
					continue;
				}
				ps.setBigDecimal(1, atual);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						if (rs.getBigDecimal(1) != null) {
							pendentes.add(rs.getBigDecimal(1));
						}
					}
				}
			}
		}
		StringBuilder lista = new StringBuilder();
		for (BigDecimal c : codigos) {
			lista.append(lista.length() == 0 ? "" : ",").append(c.toPlainString());
		}
		return lista.toString();
	}

	/**
	 * MONTA_PATH_CONTROLE(NUCONTROLE): the control's menu path, its active screen and menu ancestors' descriptions
	 * down to its own, joined by "->", as the program writes a control's path itself.
	 */
	public static String pathControle(Connection conn, BigDecimal nuControle) throws SQLException {
		if (nuControle == null) {
			return null;
		}
		StringBuilder path = new StringBuilder();
		try (PreparedStatement descricao = conn.prepareStatement("SELECT DESCRCONTROLE FROM TRDCON WHERE NUCONTROLE = ?");
				PreparedStatement pai = conn.prepareStatement("SELECT FCO.NUCONTROLE, CON.DESCRCONTROLE FROM TRDFCO FCO JOIN TRDCON CON ON FCO.NUCONTROLE = CON.NUCONTROLE"
						+ " AND CON.TIPOCONTROLE IN ('FB', 'MN') WHERE NVL(FCO.ATIVO, 'S') = 'S' AND FCO.NUCONTROLEFILHO = ?")) {
			descricao.setBigDecimal(1, nuControle);
			try (ResultSet rs = descricao.executeQuery()) {
				path.append(rs.next() ? rs.getString(1) : "");
			}
			Set<BigDecimal> vistos = new LinkedHashSet<BigDecimal>();
			for (BigDecimal atual = nuControle; atual != null && vistos.add(atual);) {
				pai.setBigDecimal(1, atual);
				try (ResultSet rs = pai.executeQuery()) {
					if (!rs.next()) {
						break;
					}
					path.insert(0, rs.getString(2) + "->");
					atual = rs.getBigDecimal(1);
				}
			}
		}
		return path.toString();
	}

	/** SNK_GET_PRODTOK(terms, by key, any term): the products found by their search tokens; none are kept. */
	public static ResultSet produtosPorToken(Connection conn, String termos, String buscaPk, String qualquerTermo) {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("CODPROD", Types.NUMERIC, 10, 0);
		return rs;
	}

	/** GET_QTDNOTEX(NUNOTA, SEQUENCIA): the item's quantity. */
	public static BigDecimal qtdNotex(Connection conn, BigDecimal nuNota, BigDecimal sequencia) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA = ?")) {
			ps.setBigDecimal(1, nuNota);
			ps.setBigDecimal(2, sequencia);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : null;
			}
		}
	}

	/** EH_DIA_UTIL_EMP(date, CODEMP): 1 on a working day, 0 on a weekend or a national holiday. */
	public static BigDecimal ehDiaUtil(Connection conn, Timestamp data, BigDecimal codEmp) throws SQLException {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			return BigDecimal.ZERO;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM TSIFER WHERE TRUNC(DTFERIADO) = TRUNC(?) AND NACIONAL = 'S'")) {
			ps.setTimestamp(1, data);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0 ? BigDecimal.ZERO : BigDecimal.ONE;
			}
		}
	}

	/** FC_ROWS_TO_CLOB(columns, from, where): the rows of that query, one a line. */
	public static String rowsToClob(Connection conn, String colunas, String from, String where) throws SQLException {
		StringBuilder texto = new StringBuilder();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT " + colunas + " " + from + " " + (where == null ? "" : where))) {
			while (rs.next()) {
				texto.append(rs.getString(1)).append('\n');
			}
		}
		return texto.toString();
	}

	/** SNK_ANONIMIZA_DADOS_STRING(text, mode): the text hidden, one asterisk a character. */
	public static String anonimizaTexto(String texto, String modo) {
		return texto == null ? null : texto.replaceAll(".", "*");
	}

	/** SNK_ANONIMIZA_DADOS_NUMBER(number, mode): the number hidden, zero. */
	public static BigDecimal anonimizaNumero(BigDecimal numero, String modo) {
		return numero == null ? null : BigDecimal.ZERO;
	}

	/** SNK_ANONIMIZA_DADOS_DATE(date, mode): only the date's year is kept. */
	public static Timestamp anonimizaData(Timestamp data, String modo) {
		return truncDate(data, "YYYY");
	}

	/** USERENV('SESSIONID'): the session's number; other names are not kept. */
	public static BigDecimal userEnv(Connection conn, String nome) throws SQLException {
		if (!"SESSIONID".equalsIgnoreCase(nome)) {
			return null;
		}
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT SESSION_ID()")) {
			return rs.next() ? rs.getBigDecimal(1) : null;
		}
	}

	/** DBMS_METADATA.GET_DDL(type, name): the statement that creates the view, procedure, function or trigger; an error for an object the schema lacks. */
	public static String ddl(Connection conn, String tipo, String nome) throws SQLException {
		String sql = "VIEW".equalsIgnoreCase(tipo) ? "SELECT 'CREATE OR REPLACE VIEW ' || TABLE_NAME || ' AS ' || VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?"
				: "TRIGGER".equalsIgnoreCase(tipo) ? "SELECT 'CREATE TRIGGER ' || TRIGGER_NAME || ' ON ' || EVENT_OBJECT_TABLE || ' CALL \"' || JAVA_CLASS || '\"' FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA = SCHEMA() AND TRIGGER_NAME = ?"
				: "SELECT 'CREATE ALIAS ' || ROUTINE_NAME || ' FOR \"' || EXTERNAL_NAME || '\"' FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = SCHEMA() AND ROUTINE_NAME = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, nome == null ? null : nome.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("object \"" + nome + "\" of type " + tipo + " not found in schema");
				}
				return rs.getString(1);
			}
		}
	}

	/** DBMS_METADATA.GET_DEPENDENT_DDL('TRIGGER', table): the statements that create the table's triggers. */
	public static String dependentDdl(Connection conn, String tipo, String tabela) throws SQLException {
		StringBuilder ddl = new StringBuilder();
		try (PreparedStatement ps = conn.prepareStatement("SELECT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA = SCHEMA() AND EVENT_OBJECT_TABLE = ?")) {
			ps.setString(1, tabela == null ? null : tabela.toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ddl.append(ddl(conn, "TRIGGER", rs.getString(1))).append('\n');
				}
			}
		}
		return ddl.length() == 0 ? null : ddl.toString();
	}

	// ---------------------------------------------------------------- helpers

	private static BigDecimal value(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}

	private static String setting(Connection conn, String chave) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0")) {
			ps.setString(1, chave);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : "N";
			}
		}
	}

	private static int update(Connection conn, String sql, BigDecimal first, Object[] values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			int i = 1;
			if (first != null) {
				ps.setBigDecimal(i++, first);
			}
			for (Object v : values) {
				ps.setObject(i++, v);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * The result that carries a procedure's outputs, when the database only asks for its columns (before the call):
	 * {@code count} parameters, then pairs of (output position, type). Null when the call is a real one.
	 */
	private static ResultSet outputs(Connection conn, int count, Object... outputs) throws SQLException {
		return "jdbc:columnlist:connection".equals(conn.getMetaData().getURL()) ? columns(count, outputs) : null;
	}

	/** The outputs' row: {@code count} parameters, then triples of (output position, type, value). */
	private static ResultSet row(Connection conn, int count, Object... outputs) {
		Object[] types = new Object[outputs.length / 3 * 2];
		Object[] row = new Object[count];
		for (int i = 0, j = 0; i < outputs.length; i += 3) {
			types[j++] = outputs[i];
			types[j++] = outputs[i + 1];
			row[(Integer) outputs[i] - 1] = outputs[i + 2];
		}
		SimpleResultSet rs = columns(count, types);
		rs.addRow(row);
		return rs;
	}

	private static SimpleResultSet columns(int count, Object... outputs) {
		int[] types = new int[count];
		java.util.Arrays.fill(types, Types.VARCHAR);
		for (int i = 0; i < outputs.length; i += 2) {
			types[(Integer) outputs[i] - 1] = (Integer) outputs[i + 1];
		}
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < count; i++) {
			if (types[i] == Types.NUMERIC) {
				rs.addColumn("P" + (i + 1), Types.NUMERIC, 38, 10);
			} else {
				rs.addColumn("P" + (i + 1), types[i], types[i] == Types.VARCHAR ? 1000000 : 0, 0);
			}
		}
		return rs;
	}
}
