/*
 * Tailors a company form. It appends requests for UF and CODMUNFIS on the company's city paths to
 * the data set. It hides TGFEMP fields according to Boolean parameters and licensed products. It
 * hides the FaturamentoCruzado tab unless its parameter is on.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class EmpresaFinanceiroDynaformHelper extends DynaformHelperAdapter {

	public EmpresaFinanceiroDynaformHelper() {
	}

	public void visitDataSetElement(Element dataSet) throws Exception{
		// Each new entity element has a path attribute and a single field child, and both are
		// added after the data set's existing content.
		Element UFentity = new Element("entity").setAttribute("path", "Empresa.Cidade.UnidadeFederativa");
		Element UFfield = new Element("field").setAttribute("name", "UF");
		UFentity.addContent(UFfield);
		dataSet.addContent(UFentity);
		Element cidadeEntity = new Element("entity").setAttribute("path", "Empresa.Cidade");
		Element codmumField = new Element("field").setAttribute("name", "CODMUNFIS");
		cidadeEntity.addContent(codmumField);
		dataSet.addContent(cidadeEntity);
	}

	public Collection<String> getInvisibleFields() throws Exception {
		// Three fields are always hidden. The rest depend on parameters that must hold Booleans,
		// since the casts unbox them.
		Collection<String> fields = new ArrayList<>();
		fields.add("TGFEMP.MAXDEBINDENIZ");
		fields.add("TGFEMP.MAXCREDINDENIZ");
		fields.add("TGFEMP.COMPLITEMNOTA");


		if (!(Boolean)MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms")) {
			fields.add("TGFEMP.TEMREAICMS");
		}

		if (!(Boolean)MGECoreParameter.getParameter("com.usar.tabela.preco.empresa")) {
			fields.add("TGFEMP.CODTAB");
		}

		if (!(Boolean)MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa")) {
			fields.add("TGFEMP.CODTABALT");
		}

		// A false controla.custo.empresa hides both CODTABCALC and CODFORMPREC.
		if (!(Boolean)MGECoreParameter.getParameter("controla.custo.empresa")) {
			fields.add("TGFEMP.CODTABCALC");
			fields.add("TGFEMP.CODFORMPREC");
		}

		// Licence-based hiding happens only when isSasPresent is true; otherwise these fields stay
		// visible whatever is licensed.
		if (MGEUtils.isSasPresent()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> licences = SASComm.getLicensedProducts();

			// These are hidden only when none of the four keys is licensed; a single licensed key
			// keeps them.
			if (!licences.containsKey("20426") && !licences.containsKey("20457")
			    && !licences.containsKey("30706") && !licences.containsKey("30619")) {
				fields.add("TGFEMP.NFSE");
				fields.add("TGFEMP.INCENTCULT");
				fields.add("TGFEMP.REGIMEESPTRIBISS");
			}
			if (licences != null) {
				// FLEX is hidden when none of the three keys is licensed.
				if (!licences.containsKey("30353") && !licences.containsKey("30342") && !licences.containsKey("20480")) {
					fields.add("TGFEMP.FLEX");
				}
			}

			// && binds tighter than ||, so these fields are hidden when key 20455 is unlicensed or
			// when isJivaW is false. For example, a licensed 20455 with isJivaW false still hides
			// them.
			if (licences != null && !licences.containsKey("20455") || !ApplicationProfileManager.getInstance().isJivaW()) {
				fields.add("TGFEMP.CODTIPPARC");
				fields.add("TGFEMP.HORAINICIAL");
				fields.add("TGFEMP.HORAFINAL");
				fields.add("TGFEMP.INTERVALO");
				fields.add("TGFEMP.NOTAMODELODAGENDA");
				fields.add("TGFEMP.QTDLIMITEMES");
				fields.add("TGFEMP.VALIDACPFCNPJ");
				fields.add("TGFEMP.CORAGENDADO");
				fields.add("TGFEMP.CORENCAIXADO");
				fields.add("TGFEMP.CORFIXADO");
				fields.add("TGFEMP.CORATENDIDO");
				fields.add("TGFEMP.CORBLOQUEADO");
				fields.add("TGFEMP.CORFATURADO");
			}

			// JOBKEYNDD and CONECTORNFSE are hidden when neither key is licensed.
			if (!licences.containsKey("30658") && !licences.containsKey("20487")) {
			    fields.add("TGFEMP.JOBKEYNDD");
                fields.add("TGFEMP.CONECTORNFSE");
            }

			// The same four-key test adds this longer list when none of those keys is licensed.
			if (!licences.containsKey("20426") && !licences.containsKey("20457")
					&& !licences.containsKey("30706") && !licences.containsKey("30619")) {
				fields.add("TGFEMP.INCENTCULT");
				fields.add("TGFEMP.NFSE");
				fields.add("TGFEMP.REGIMEESPTRIBISS");
				fields.add("TGFEMP.AGRUPASERVFAT");
				fields.add("TGFEMP.MARCANOTRPS");
				fields.add("TGFEMP.CONSVLRLIQNFSE");
				fields.add("TGFEMP.SENHANFSE");
				fields.add("TGFEMP.USUARIONFSE");
				fields.add("TGFEMP.FRASENFSE");
				fields.add("TGFEMP.CODEMPMATRIZNFSE");
				fields.add("TGFEMP.JOBKEYNDD");
				fields.add("TGFEMP.CONECTORNFSE");
				fields.add("TGFEMP.TIPTRANSMNFSE");
				fields.add("TGFEMP.CODUSUNFSE");
				fields.add("TGFEMP.CODCONTRINFSE");
				fields.add("TGFEMP.SERNAOTRIBBASEISS");
			}
		}

		// These last two checks run whether or not licence data is present.
		if (!(Boolean)MGECoreParameter.getParameter("com.permite.duplicar.aliquota.icms")) {
			fields.add("TGFEMP.FILTROALIQICMSSQL");
		}
		if (!(Boolean)MGECoreParameter.getParameter("mgecom.reduz.icms.base.pisCofins")) {
			fields.add("TGFEMP.REDICMSBCPISCONFINS");
		}
		return fields;

	}


	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<>();

		// FaturamentoCruzado shows only while fin.baixa.faturamento.cruzado.empresas is true.
		if (!(Boolean)MGECoreParameter.getParameter("fin.baixa.faturamento.cruzado.empresas")) {
			abasOcultas.add("FaturamentoCruzado");
		}

		return abasOcultas;
	}

}
