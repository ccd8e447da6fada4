package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * Fixed-width blanks keep the plain-text layout's columns aligned when a value is absent.
	 */
	private static final String VAZIO_02 = StringUtils.padr("", 2);
	private static final String VAZIO_10 = StringUtils.padr("", 10);
	private static final String VAZIO_11 = StringUtils.padr("", 11);
	private static final String VAZIO_20 = StringUtils.padr("", 20);
	private static final String VAZIO_14 = StringUtils.padr("", 14);
	private static final String VAZIO_16 = StringUtils.padr("", 16);
	private static final String VAZIO_36 = StringUtils.padr("", 36);
	private static final String VAZIO_40 = StringUtils.padr("", 40);

	private static String ENDERECO_VAZIO = "";

	private DynamicVO cabVO;
	private StringBuffer tgfser;
	private StringBuffer tgfite;
	private StringBuffer tgfiteAgrupaProd;
	private StringBuffer tgfiteLocal;
	private StringBuffer tgfiteControle;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	private boolean agrupaProduto;

	private int tamDescricaoEndereco = 0;
	private int ordem;

	/**
	 * Substitutes the ordering and selection placeholders in the five SQL buffers. The buffers
	 * must still hold "FROM TGFITE I", "SEQUENCIA > 0" and the ${...} markers; once a marker has
	 * been replaced, later replacements of it find nothing.
	 */
	private void ordemItens() throws Exception {
		StringBuffer camposOrdem = new StringBuffer();
		String camposSelect = "";
		StringBuffer buf;
		boolean temCamposProduto = false;
		// verifica se a ordenacao dos itens eh por campos da tgfpro. pode ser
		// combinacao entre campos.
		Iterator<?> ite = pTextPlain.getCamposOrdemEspecial().iterator();
		while (ite.hasNext()) {
			String campo = (String) ite.next();
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append(campo);

			if ("P.".indexOf(campo) > -1) {
				temCamposProduto = true;
				break;
			}
		}

		// -1 means no order was given for this layout, so the system parameter decides.
		this.ordem = pTextPlain.getOrdem();
		if (this.ordem == -1) {
			this.ordem = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		}

		switch (this.ordem) {
		case 0: // ORDER BY I.SEQUENCIA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.SEQUENCIA");
			break;
		case 1: // ORDER BY P.DESCRPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.DESCRPROD");
			break;
		case 2: // ORDER BY P.LOCALIZACAO, P.DESCRPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.LOCALIZACAO, P.DESCRPROD");
			break;
		case 3: // ORDEM BY CODPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODPROD");
			break;
		case 4: // CODGRUPOPROD, I.CODPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, I.CODPROD");
			camposSelect = "P.CODGRUPOPROD";
			break;
		case 5: // CODLOCORIG,CODPROD
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.CODPROD");
			break;
		case 6: // EXECUCAO, SEQ. DO ITEM NA NOTA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODEXEC, I.SEQUENCIA");
			break;
		case 7: // LOCALORIG, I.SEQUENCIA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.SEQUENCIA");
			break;
		case 8: // DESCONTO MAXIMO, DESCRICAO DO PRODUTO
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			// The alias is needed in the SELECT list but is invalid in ORDER BY, so it is stripped
			// wherever camposOrdem is used as an ordering.
			camposOrdem.append("CASE WHEN I.CODPROMO <> 0 THEN 100 ELSE P.DESCMAX END AS DESCMAXQUEBRA, P.DESCRPROD");
			break;
		case 9: // GRUPO + DESCRICAO DO PRODUTO
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, P.DESCRPROD");
			camposSelect = "P.CODGRUPOPROD, P.DESCRPROD";
			break;
		case 10: // REFERENCIA
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("P.REFERENCIA");
			break;
		case 11: // CODCFO
			camposOrdem.append(camposOrdem.length() > 0 ? ", " : "");
			camposOrdem.append("I.CODCFO");
			break;
		default:
			// Any order code outside 0 to 11 stops the print with a registered error. Because
			// every other branch appends, camposOrdem is never empty after this switch.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05664",
					new IllegalStateException(
							"Ordem de impressão (ORDITENS) '" + this.ordem + "' ainda não implementada."));
		}

		// These orders, and any special order on P. columns, reference TGFPRO, so all five queries
		// must join it.
		if ((ordem == 1) || (ordem == 2) || (ordem == 4) || (ordem == 8) || (ordem == 9) || (ordem == 10)
				|| (temCamposProduto)) {
			// The join text is written with doubled spaces so the search patterns no longer match
			// afterwards, so a repeated pass cannot add TGFPRO or the CODPROD condition a second
			// time.
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfite, true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteAgrupaProd, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteAgrupaProd,
					true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteLocal, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteLocal, true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteControle, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteControle,
					true);

			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfser, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfser, true);
		}

		// Orders that use product columns must also select those columns in the grouped queries,
		// so they can appear in ORDER BY.
		if ((this.ordem == 1) || (this.ordem == 2) || (this.ordem == 4) || (this.ordem == 8) || (this.ordem == 9)) {
			// acrescenta campo adicional
			if (StringUtils.isNotEmpty(camposSelect)) {
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfite, true);
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfser, true);
			}
			if (this.ordem == 4) {
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteControle, true);
			} else {
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteAgrupaProd, true);
				// remove o ALIAS gerado pelo CASE na condicao do ORDER BY
				buf = new StringBuffer(camposOrdem);
				StringUtils.replaceString("AS DESCMAXQUEBRA", "", buf, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteControle, true);
			}
		} else {
			// Ordering by origin location needs the plain column instead of the MIN aggregate, so
			// each location keeps its own row.
			if ((this.ordem == 5) || (this.ordem == 7)) {
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteAgrupaProd,
						true);
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteControle,
						true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODLOCALORIG", tgfiteControle, true);
			}
			// Same for the item sequence. Order 7 needs both the location and the sequence
			// unaggregated.
			if ((this.ordem == 0) || (this.ordem == 6) || (this.ordem == 7)) {
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteControle, true);
			}
			if (this.ordem == 6) {
				StringUtils.replaceString("MAX(I.CODEXEC) AS CODEXEC", "I.CODEXEC", tgfiteAgrupaProd, true);
			}
		}

		// This runs before the generic ORDER BY below, so its text wins for order 4. If a kit
		// exists and tgfite is grouped, the marker is left for the generic replacement.
		if (this.ordem == 4) {
			// com kit de revenda ordena pela sequencia do item, quando nao ha agrupamento
			if (temKitRevenda()) {
				if (tgfite.toString().indexOf("GROUP BY") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfite, true);
				}
			} else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY P.CODGRUPOPROD, I.CODPROD", tgfite, true);
			}
		}

		if (temCamposProduto) // verifica se as ordens adcionadas sao de campos da tgfpro. mais de um campo.
		{
			StringBuffer camposProduto = new StringBuffer("");
			ite = pTextPlain.getCamposOrdemEspecial().iterator();
			while (ite.hasNext()) {
				camposProduto.append((String) ite.next() + ", ");
			}
			if (!camposProduto.toString().trim().equals("")) {
				camposProduto.toString().substring(0, (camposProduto.length() - 1));
			}

			// Drops the trailing ", " left by the loop: "A, B, " becomes "A, B".
			if (camposProduto.length() > 0) {
				camposProduto.setLength(camposProduto.length() - 2);
			}
			// Tratamento para criterio de ordenacao por N campos com suporte ao
			// critério DESC no final: DESCRPROD DESC
			StringUtils.replaceString(" DESC", "", camposProduto, true);

			// The special fields are selected and grouped as well, so they are valid in ORDER BY
			// for the grouped queries.
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfite, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfser, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteLocal, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteLocal, true);
			StringUtils.replaceString("${campos.ordem.selecao}", ", " + camposOrdem, tgfiteControle, true);
			StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteControle, true);

			StringUtils.replaceString(" AS DESCMAXQUEBRA", "", camposProduto, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfser, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteControle, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteLocal, true);
		} else {
			StringUtils.replaceString("AS DESCMAXQUEBRA", "", camposOrdem, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);

			if (agrupaProduto) {
				StringUtils.replaceString("${campos.grupo}", ", " + camposOrdem, tgfiteAgrupaProd, true);
			}

			// With sequence order, the location and batch queries still sort by product first, so
			// each product's breakdown stays together.
			if (ordem == 0) // I.SEQUENCIA
			{
				StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CODLOCALORIG", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CONTROLE", tgfiteControle, true);
			} else {
				// Cannot be null here because camposOrdem is never empty after the switch.
				String camposOrdemCorrente = StringUtils.getEmptyAsNull(camposOrdem);
				if (camposOrdemCorrente.startsWith(",")) {
					camposOrdemCorrente = camposOrdemCorrente.substring(1);
				}
				if (StringUtils.isEmpty(camposOrdemCorrente)) {
					StringUtils.replaceString("${campos.ordem}", "", tgfiteAgrupaProd, true);
				} else {
					StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdemCorrente, tgfiteAgrupaProd,
							true);
				}

				// CODLOCALORIG is appended as a tie-break only when the order does not already
				// contain a location column, which would otherwise be repeated.
				if (camposOrdem.indexOf("CODLOCAL") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem + ", I.CODLOCALORIG",
							tgfiteLocal, true);
				} else {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteLocal, true);
				}

				// Same rule for the batch column CONTROLE.
				if (camposOrdem.indexOf("CONTROLE") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem + ", I.CONTROLE",
							tgfiteControle, true);
				} else {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfiteControle, true);
				}
				StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdem, tgfser, true);
			}
		}
	}

	/**
	 * Fills every partner variable carrying this suffix with blanks of its field width, so a
	 * layout printed without a partner keeps its columns.
	 */
	private void setVariaveisParceiroVazio(String sufixo) throws Exception {
		/* Cliente (destinatario) */
		env.putVariable("codcli" + sufixo, StringUtils.padr("", 7));
		env.putVariable("nomcli" + sufixo, VAZIO_36);
		env.putVariable("razcli" + sufixo, VAZIO_36);
		env.putVariable("razcli4" + sufixo, VAZIO_40);
		env.putVariable("emailc" + sufixo, VAZIO_40);
		env.putVariable("loctra" + sufixo, VAZIO_36);
		env.putVariable("cgccpf" + sufixo, StringUtils.padr("", 18));
		env.putVariable("identi" + sufixo, VAZIO_16);
		env.putVariable("insjur" + sufixo, VAZIO_16);
		env.putVariable("insest" + sufixo, VAZIO_16);
		env.putVariable("imucli" + sufixo, VAZIO_16);
		env.putVariable("telcli" + sufixo, VAZIO_14);
		env.putVariable("numfax" + sufixo, VAZIO_14);
		env.putVariable("codsuf" + sufixo, VAZIO_11);

		/* Endereco cliente (destinatario) */
		env.putVariable("endcli" + sufixo, ENDERECO_VAZIO);
		env.putVariable("cidcli" + sufixo, VAZIO_20);
		env.putVariable("estcli" + sufixo, VAZIO_02);
		env.putVariable("baicli" + sufixo, VAZIO_20);
		env.putVariable("cepcli" + sufixo, VAZIO_10);

		/* Endereco cobranca */
		env.putVariable("endrec" + sufixo, ENDERECO_VAZIO);
		env.putVariable("cidrec" + sufixo, VAZIO_20);
		env.putVariable("estrec" + sufixo, VAZIO_02);
		env.putVariable("bairec" + sufixo, VAZIO_20);
		env.putVariable("ceprec" + sufixo, VAZIO_10);

		/* Endereco entrega */
		env.putVariable("endent" + sufixo, ENDERECO_VAZIO);
		env.putVariable("cident" + sufixo, VAZIO_20);
		env.putVariable("estent" + sufixo, VAZIO_02);
		env.putVariable("baient" + sufixo, VAZIO_20);
		env.putVariable("cepent" + sufixo, VAZIO_10);
		// Width follows the configured address description length plus 24; with the default of 0
		// it is 24 blanks.
		env.putVariable("locent" + sufixo, StringUtils.padr("", tamDescricaoEndereco + 24));

		env.putVariable("perfil" + sufixo, StringUtils.padr("", 60));
		env.putVariable("ctaemp" + sufixo, VAZIO_14);
	}

	/**
	 * Verifica se a nota possui itens de kit de revenda (USOPROD = 'D') com
	 * quantidade negociada.
	 * 
	 * @return <code>true</code> se possui ou <code>false</code> caso contrario
	 */
	private boolean temKitRevenda() throws Exception {
		JdbcWrapper jdbc = null;
		boolean temKitRevenda = false;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();

			buf.append(" SELECT COUNT(1) AS CONT");
			buf.append(" FROM TGFITE");
			buf.append(" WHERE NUNOTA = :NUNOTA");
			buf.append(" AND USOPROD = 'D'");
			buf.append(" AND QTDNEG <> 0");

			sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				temKitRevenda = rset.getBigDecimal("CONT").intValue() > 0;
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return temKitRevenda;
	}
}
