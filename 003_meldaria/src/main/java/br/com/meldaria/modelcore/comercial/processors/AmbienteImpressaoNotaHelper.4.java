package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.Iterator;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * Blank fields of fixed widths, used so a text layout keeps its column alignment when a value
	 * is absent.
	 */
	private static final String VAZIO_40 = StringUtils.padr("", 40);

	private static final String VAZIO_36 = StringUtils.padr("", 36);

	private static final String VAZIO_20 = StringUtils.padr("", 20);

	private static final String VAZIO_16 = StringUtils.padr("", 16);
	private static final String VAZIO_14 = StringUtils.padr("", 14);
	private static final String VAZIO_11 = StringUtils.padr("", 11);
	private static final String VAZIO_10 = StringUtils.padr("", 10);
	private static final String VAZIO_02 = StringUtils.padr("", 2);

	private static String ENDERECO_VAZIO = "";

	private StringBuffer tgfser;
	private StringBuffer tgfite;
	private StringBuffer tgfiteAgrupaProd;
	private StringBuffer tgfiteLocal;
	private StringBuffer tgfiteControle;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;

	private int tamDescricaoEndereco = 0;

	private int ordem;

	// Adjusts the item queries to the configured print order
	private void ordemItens() throws Exception {
		StringBuffer camposOrdem = new StringBuffer();
		String camposSelect = "";
		boolean temCamposProduto = false;
		Iterator ite = pTextPlain.getCamposOrdemEspecial().iterator();
		while (ite.hasNext()) {
			String campo = (String) ite.next();
			// A separator is added only between entries, so the list never starts with a comma.
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append(campo);
			if ("P.".indexOf(campo) > -1) {
				temCamposProduto = true;
				break;
			}
		}
		// -1 means the layout sets no order, and the system parameter decides instead. The
		// parameter is cast to BigDecimal, so a missing value fails here.
		ordem = pTextPlain.getOrdem();
		if (ordem == -1) {
			ordem = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		}
		switch (ordem) {
		case 0:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.SEQUENCIA");
			break;
		case 1:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.DESCRPROD");
			break;
		case 2:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.LOCALIZACAO, P.DESCRPROD");
			break;
		case 3:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODPROD");
			break;
		case 4:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, I.CODPROD");
			camposSelect = "P.CODGRUPOPROD";
			break;
		case 5:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.CODPROD");
			break;
		case 6:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODEXEC, I.SEQUENCIA");
			break;
		case 7:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODLOCALORIG, I.SEQUENCIA");
			break;
		case 8:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append(
					"CASE WHEN I.CODPROMO <> 0 THEN 100 ELSE P.DESCMAX END AS DESCMAXQUEBRA, P.DESCRPROD");
			break;
		case 9:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("P.CODGRUPOPROD, P.DESCRPROD");
			camposSelect = "P.CODGRUPOPROD, P.DESCRPROD";
			break;
		case 11:
			camposOrdem.append((camposOrdem.length() > 0) ? ", " : "");
			camposOrdem.append("I.CODCFO");
			break;
		// Order 10 and any value outside 0–9 and 11 stop printing with this exception.
		default:
			throw new IllegalStateException(
					"Ordem de impressão (ORDITENS) '" + ordem + "' ainda não implementada.");
		}
		// Orders 1, 2, 4, 8 and 9 sort by P. columns, so TGFPRO must be joined into all five
		// queries before any placeholder refers to P.
		if ((ordem == 1) || (ordem == 2)
				|| (ordem == 4)
				|| (ordem == 8) || (ordem == 9)
				|| temCamposProduto) {
			// The replacement text has two spaces ("TGFITE  I", "SEQUENCIA >  0"), so the result
			// no longer contains the search text and a repeated call cannot join TGFPRO or add the
			// CODPROD condition a second time.
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfite, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfite, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteAgrupaProd, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteAgrupaProd, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteLocal, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteLocal, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfiteControle, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfiteControle, true);
			StringUtils.replaceString("FROM TGFITE I", "FROM TGFITE  I, TGFPRO P", tgfser, true);
			StringUtils.replaceString("SEQUENCIA > 0", "SEQUENCIA >  0 AND I.CODPROD = P.CODPROD", tgfser, true);
		}
		// Orders that sort by item columns only. Once a placeholder is replaced in a buffer it is
		// gone, so later replacements of the same placeholder there have no effect unless the
		// template repeats it. The first replacement wins, which makes the order of these blocks
		// significant.
		if ((ordem != 1) && (ordem != 2)
				&& (ordem != 4)
				&& (ordem != 8) && (ordem != 9)) {
			// The grouped queries aggregate these columns with MIN or MAX. When the print order
			// sorts by one of them, the aggregate becomes the plain column and the column is
			// appended at ${campos.ordem}.
			if ((ordem == 5) || (ordem == 7)) {
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODLOCALORIG", tgfiteAgrupaProd, true);
				StringUtils.replaceString("MIN(I.CODLOCALORIG) AS CODLOCALORIG", "I.CODLOCALORIG", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODLOCALORIG", tgfiteControle, true);
			}
			if ((ordem == 0) || (ordem == 6) || (ordem == 7)) {
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteAgrupaProd, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteLocal, true);
				StringUtils.replaceString("MIN(I.SEQUENCIA) AS SEQUENCIA", "I.SEQUENCIA", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",I.SEQUENCIA", tgfiteControle, true);
			}
			if (ordem == 6) {
				StringUtils.replaceString("MAX(I.CODEXEC) AS CODEXEC", "I.CODEXEC", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",I.CODEXEC", tgfiteAgrupaProd, true);
			}
		} else {
			if (StringUtils.isNotEmpty(camposSelect)) {
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfite, true);
				StringUtils.replaceString("${campos.novos.selecao}", ", " + camposSelect, tgfser, true);
			}
			if (ordem == 4) {
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", ",P.CODGRUPOPROD", tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", ",P.CODGRUPOPROD", tgfiteControle, true);
			} else {
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteAgrupaProd, true);
				StringUtils.replaceString("${campos.ordem}", "," + camposOrdem, tgfiteAgrupaProd, true);
				// buf keeps camposOrdem without the DESCMAXQUEBRA alias. An alias is accepted in a
				// select list but not in an ordering or grouping list, so tgfiteLocal and
				// tgfiteControle get the stripped text for ${campos.ordem}.
				StringBuffer buf = new StringBuffer(camposOrdem);
				StringUtils.replaceString("AS DESCMAXQUEBRA", "", buf, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteLocal, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteLocal, true);
				StringUtils.replaceString("${campos.novos.selecao}", "," + camposOrdem, tgfiteControle, true);
				StringUtils.replaceString("${campos.ordem}", "," + buf.toString(), tgfiteControle, true);
			}
		}
		// Order 4 with a resale kit sorts tgfite by sequence only when it has no GROUP BY.
		// Otherwise the placeholder stays and the step below fills it with "ORDER BY
		// P.CODGRUPOPROD, I.CODPROD".
		if (ordem == 4) {
			if (temKitRevenda()) {
				if (tgfite.toString().indexOf("GROUP BY") == -1) {
					StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfite, true);
				}
			} else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY P.CODGRUPOPROD, I.CODPROD", tgfite, true);
			}
		}		
		// When special order fields are set, all five queries sort by camposOrdem and the method
		// returns early, skipping the order-0 orderings and the CODLOCALORIG/CONTROLE suffixes
		// below.
		if (temCamposProduto) {
			StringBuffer camposProduto = new StringBuffer("");
			Iterator ite1 = pTextPlain.getCamposOrdemEspecial().iterator();
			while (ite1.hasNext()) {
				camposProduto.append((String) ite1.next() + ", ");
			}
			if (!camposProduto.toString().trim().equals("")) {
				camposProduto.toString().substring(0, camposProduto.length() - 1);
			}
			if (camposProduto.length() > 0) {
				camposProduto.setLength(camposProduto.length() - 2);
			}
			StringUtils.replaceString(" DESC", "", camposProduto, true);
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
			return;
		}		
		// The alias is removed before camposOrdem goes into ORDER BY. For order 8 the ordering
		// becomes "CASE WHEN I.CODPROMO <> 0 THEN 100 ELSE P.DESCMAX END, P.DESCRPROD".
		StringUtils.replaceString("AS DESCMAXQUEBRA", "", camposOrdem, true);
		StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem, tgfite, true);
		if (ordem == 0) {
			StringUtils.replaceString("${campos.ordem}", " ORDER BY I.SEQUENCIA", tgfiteAgrupaProd, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CODLOCALORIG", tgfiteLocal, true);
			StringUtils.replaceString("${campos.ordem}", " ORDER BY I.CODPROD, I.CONTROLE", tgfiteControle, true);
		} else {			
			StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdem, tgfiteAgrupaProd, true);
			// tgfiteLocal always ends with the origin location unless the ordering already names
			// it. For order 3 this gives "ORDER BY I.CODPROD, I.CODLOCALORIG".
			if(camposOrdem.indexOf("CODLOCAL")==-1) {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem +", I.CODLOCALORIG", tgfiteLocal, true);	
			}else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY "  + camposOrdem, tgfiteLocal, true);
			}
			// tgfiteControle likewise always ends with I.CONTROLE. For order 3 this gives "ORDER
			// BY I.CODPROD, I.CONTROLE".
			if(camposOrdem.indexOf("CONTROLE")==-1) {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY " + camposOrdem +", I.CONTROLE", tgfiteControle, true);	
			}else {
				StringUtils.replaceString("${campos.ordem}", " ORDER BY "  + camposOrdem, tgfiteControle, true);
			}			
			StringUtils.replaceString("${campos.ordem}", "ORDER BY " + camposOrdem, tgfser, true);			
		}

	}

	/**
	 * Fills every partner variable with blanks of that field's width, so a layout without a
	 * partner still prints aligned columns. sufix selects which partner set the variables belong
	 * to.
	 */
	private void setVariaveisParceiroVazio(String sufix) throws Exception {
		// clientes
		env.putVariable("codcli" + sufix, StringUtils.padr("", 7));
		env.putVariable("nomcli" + sufix, VAZIO_36);
		env.putVariable("razcli" + sufix, VAZIO_36);
		env.putVariable("razcli4" + sufix, VAZIO_40);
		env.putVariable("emailc" + sufix, VAZIO_40);
		env.putVariable("loctra" + sufix, VAZIO_36);
		env.putVariable("cgccpf" + sufix, StringUtils.padr("", 18));
		env.putVariable("identi" + sufix, VAZIO_16);
		env.putVariable("insjur" + sufix, VAZIO_16);
		env.putVariable("insest" + sufix, VAZIO_16);
		env.putVariable("imucli" + sufix, VAZIO_16);
		env.putVariable("telcli" + sufix, VAZIO_14);
		env.putVariable("numfax" + sufix, VAZIO_14);
		env.putVariable("codsuf" + sufix, VAZIO_11);
		// clientes - endereco
		env.putVariable("endcli" + sufix, ENDERECO_VAZIO);
		env.putVariable("cidcli" + sufix, VAZIO_20);
		env.putVariable("estcli" + sufix, VAZIO_02);
		env.putVariable("baicli" + sufix, VAZIO_20);
		env.putVariable("cepcli" + sufix, VAZIO_10);

		// clientes - endereco de recebimento
		env.putVariable("endrec" + sufix, ENDERECO_VAZIO);
		env.putVariable("cidrec" + sufix, VAZIO_20);
		env.putVariable("estrec" + sufix, VAZIO_02);
		env.putVariable("bairec" + sufix, VAZIO_20);
		env.putVariable("ceprec" + sufix, VAZIO_10);

		// clientes - endereco de entrega
		env.putVariable("endent" + sufix, ENDERECO_VAZIO);
		env.putVariable("cident" + sufix, VAZIO_20);
		env.putVariable("estent" + sufix, VAZIO_02);
		env.putVariable("baient" + sufix, VAZIO_20);
		env.putVariable("cepent" + sufix, VAZIO_10);
		// The width follows the address description size. With tamDescricaoEndereco at 0 this is
		// 24 blanks.
		env.putVariable("locent" + sufix, StringUtils.padr("", tamDescricaoEndereco + 24));
		env.putVariable("perfil" + sufix, StringUtils.padr("", 60));
		env.putVariable("ctaemp" + sufix, VAZIO_14);
	}

}
