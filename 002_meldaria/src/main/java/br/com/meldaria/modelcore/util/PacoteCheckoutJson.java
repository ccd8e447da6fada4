/*
 * Turns a JDBC ResultSet into a Gson JsonArray holding one JsonObject per row, and cuts the output
 * into packages. All the work happens in the constructor. Afterwards, getJsonArray returns the
 * kept rows, while getMaiorVersao and getUltPk return the highest NUVERSAO and the highest key
 * among them; both start at -1, meaning nothing was kept. Paging and key tracking are off when
 * usaPag is false, and key tracking is also off when pkName is null or blank.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PacoteCheckoutJson {

	private String pkName;

	private BigDecimal ultPk;

	private BigDecimal maiorVersao;

	private JsonArray result;

	private boolean usaPaginacao;

	private boolean usaPk = true;

	public PacoteCheckoutJson(ResultSet rset, String pkName) throws SQLException {
		this(rset, pkName, true);
	}

	public PacoteCheckoutJson(ResultSet rset, String pkName, boolean usaPag) throws SQLException {
		this(rset, pkName, usaPag, false);
	}

	public PacoteCheckoutJson(ResultSet rset, String pkName, boolean usaPag, boolean pkIsVarchar) throws SQLException {
		this.usaPaginacao = usaPag;
		// pkName is upper-cased because it is matched against metadata column names with
		// case-sensitive equals.
		this.usaPk = this.usaPaginacao && pkName != null && !pkName.trim().isEmpty();
		maiorVersao = BigDecimal.ONE.negate();
		if (this.usaPk) {
			this.pkName = pkName.toUpperCase();
		}
		ultPk = BigDecimal.ONE.negate();
		convertResultSetToJson(rset, pkIsVarchar);
	}

	public static int getTamanhoPacote() {
		return 1000;
	}

	public BigDecimal getMaiorVersao() {
		return this.maiorVersao;
	}

	public BigDecimal getUltPk() {
		return this.ultPk;
	}

	public JsonArray getJsonArray() {
		return this.result;
	}

	private void convertResultSetToJson(ResultSet rset, boolean pkIsVarchar) throws SQLException {
		// Formato que será retornado
		result = new JsonArray();

		// meta data do resultset
		ResultSetMetaData metadata = null;
		// Tamanho do pacote
		int tamPacote = getTamanhoPacote();

		// contador de pacotes
		int pacote = 0;
		// Flag de controle do bloco de paginação
		boolean continua = true;
		// Versão do registro sendo lido
		BigDecimal NuVersao = BigDecimal.ONE.negate();
		// Pk do registro sendo lido
		BigDecimal Pk = BigDecimal.ONE.negate();

		while (rset.next() && continua) {
			JsonObject jo = new JsonObject();
			Object value;

			if (metadata == null) {
				metadata = rset.getMetaData();
			}

			int columnCount = metadata.getColumnCount();
			String columnName;
			for (int i = 1; i <= columnCount; i++) {
				columnName = metadata.getColumnName(i);
				value = rset.getObject(i);
				// Recupera o valor do atributo Pk para fazer o controle
				if (usaPk && columnName.equals(pkName)){
					if (pkIsVarchar) {
						// A text key is converted to a BigDecimal by CheckoutUtil.stringToUnicode
						// so the same comparisons apply to it.
						Pk = CheckoutUtil.stringToUnicode(rset.getString(i));
					} else {
						Pk = rset.getBigDecimal(i);
					}
				}
				// Recupera a versao do registro, para contrle de paginação
				if (columnName.equals("NUVERSAO") || columnName.equals("NUVERSAOIMG")) {
					// Either version column is emitted as a plain decimal string, with null
					// written as 0. The last such column read in the row becomes the row's
					// version.
					if (value == null) {
						NuVersao = BigDecimal.ZERO;
					}else{
						NuVersao = rset.getBigDecimal(i);
					}
										
					jo.addProperty(columnName, NuVersao.toPlainString());
				} else {
					if (value == null) {
						// Gson's addProperty turns a null String into JSON null, so null columns
						// appear as null rather than being omitted.
						jo.addProperty(columnName, value == null ? null : value.toString());
					} else if (Number.class.isAssignableFrom(value.getClass())) {
						jo.addProperty(columnName, rset.getBigDecimal(i));
					} else if (Date.class.isAssignableFrom(value.getClass())
							|| java.sql.Date.class.isAssignableFrom(value.getClass())) {
						// Dates become dd/MM/yyyy text, formatted in the JVM's default time zone.
						SimpleDateFormat sdff = new SimpleDateFormat("dd/MM/yyyy");
						String data = sdff.format(rset.getDate(i));
						jo.addProperty(columnName, data);
					}else if (Time.class.isAssignableFrom(value.getClass())) {
						SimpleDateFormat sdff = new SimpleDateFormat("HH:mm:ss");
						String hora = sdff.format(rset.getTime(i));
						jo.addProperty(columnName, hora);
					} else if (Timestamp.class.isAssignableFrom(value.getClass())) {
						SimpleDateFormat sdff = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						String data = sdff.format(rset.getTimestamp(i));
						jo.addProperty(columnName, data);
					} else if (value.getClass() == String.class) {
						jo.addProperty(columnName, rset.getString(i));
					} else if (value instanceof Clob) {
						Clob clob = rset.getClob(i);
						Reader reader = clob.getCharacterStream();
						// The whole CLOB is read with a single read call into a buffer sized to
						// its length. A non-empty read that falls short of that length is
						// registered and thrown as an SQLException.
						char[] charArray = new char[(int) clob.length()];
						try {
							int charsReaden = reader.read(charArray);
							if ((charsReaden > 0) && (charsReaden != (int) clob.length())) {
								throw (SQLException) SKError.registry(TSLevel.ERROR, "CHK_E00029",
										new SQLException("Erro ao ler coluna CLOB (larg: " + clob.length()
												+ ", lidos:" + charsReaden + ")."));
							}
						} catch (IOException e) {
						}
						jo.addProperty(columnName, new String(charArray));
					} else if (value instanceof Blob) {
						Blob blob = rset.getBlob(i);						
						// JDBC blob positions start at 1, so this takes every byte, and the Base64
						// text is trimmed before it is stored.
						String resourceID = Base64Impl
								.encode(blob.getBytes((long) 1, (Double.valueOf(blob.length())).intValue()))
								.trim();
						jo.addProperty(columnName, resourceID);
					} else if (value instanceof byte[]) {
					    byte[] imagem =  (byte[]) value;
						String resourceID = Base64Impl.encode(imagem).trim();
						jo.addProperty(columnName, resourceID);
					
					} else {
						jo.addProperty(columnName, value == null ? null : value.toString());
					}
				}
			}

			if (usaPk){
				// Pk still at its -1 starting value after all columns means the key column was not
				// found in the row.
				if (Pk.compareTo(BigDecimal.ONE.negate()) == 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CHK_E00031", new IllegalStateException(
							"Pk \"" + pkName + "\" não está presente na query"));
				} else if ((NuVersao.compareTo(BigDecimal.ZERO) == 0) && (ultPk.compareTo(Pk) > 0)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CHK_E00030",
							new IllegalStateException("Pk não está ordenada na query"));
				}
			}

			// Verifica se o registro lido está em uma versão diferente da maior versão obtida
			// até o momento, ou na mesma versão com uma Pk diferente da última Pk registrada.
			if (this.usaPaginacao && ((NuVersao.compareTo(this.maiorVersao) != 0)
					|| ((NuVersao.compareTo(this.maiorVersao) == 0)
							&& (Pk.compareTo(this.ultPk) != 0)))) {
				// Com o pacote cheio, encerra e deixa o registro para o próximo pacote.
				if (pacote > tamPacote) {
					// With tamPacote 1000, pacote exceeds it only after 1001 rows have been added.
					// The next row with a new version, or with the same version and a new key,
					// then stops the loop, while rows repeating both the highest version and the
					// highest key seen are still added.
					continua = false;
				}
			}

			// The row that triggered the stop is left out, and it does not move maiorVersao or
			// ultPk.
			if (continua) {
				// Registra a maior versao
				if (this.maiorVersao.compareTo(NuVersao) < 0) {
					this.maiorVersao = NuVersao;
				}
				// Registra a ultima pk lida
				if (this.ultPk.compareTo(Pk) < 0) {
					// Both trackers only grow, so they hold maxima rather than the values of the
					// last row.
					this.ultPk = Pk;
				}

				// Soma mais um pacote
				pacote++;
				this.result.add(jo);
			}
		}
	}

}
