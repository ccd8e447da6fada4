/*
 * Computes the contract form's ignored fields and hidden relation tabs. Thirteen TCSCON fields are
 * always ignored. Further groups are ignored when SAS is present without the tested license, or
 * when a feature parameter is false. getInvisibleOneToManyRelations hides the ParcelaAdicional and
 * EmpresaLicenciada tabs on the same kind of false-parameter test. Every check is independent, so
 * any combination of the optional groups may be added.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;

public class ContratoDynaformHelper extends DynaformHelperAdapter {

	
	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		
		// Each call builds a new list; the order of additions follows the checks below, with the
		// fixed fields first.
		Collection<String> ignoredFields = new ArrayList<String>();
		
		// These eight fields, together with the five value fields that follow, are ignored
		// regardless of any parameter or license.
		ignoredFields.add("TCSCON.DTVENCTO");
		ignoredFields.add("TCSCON.CONTDESINSTAL");
		ignoredFields.add("TCSCON.CONTCOMPLETO");
		ignoredFields.add("TCSCON.CONTINSTAL");
		ignoredFields.add("TCSCON.PARCELAFAT");
		ignoredFields.add("TCSCON.QTDFINPEND");
		ignoredFields.add("TCSCON.QTDPREV");
		ignoredFields.add("TCSCON.QTDGERARPREV");
		
		ignoredFields.add("TCSCON.VALOR");
		ignoredFields.add("TCSCON.VLRSERVICOS");
		ignoredFields.add("TCSCON.VLRORIGINAL");
		ignoredFields.add("TCSCON.VLRFINPEND");
		ignoredFields.add("TCSCON.VLRTOTAL");
		
		
		// Without SAS the license map is not queried and these five fields stay; with SAS they are
		// ignored only when the tested product key is missing.
		if (MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30608")) {
			ignoredFields.add("TCSCON.CODPARCPREST");
			ignoredFields.add("TCSCON.FERIADOEST");
			ignoredFields.add("TCSCON.FERIADOMUN");
			ignoredFields.add("TCSCON.FERIADONAC");
			ignoredFields.add("TCSCON.NUSLA");
		}
		
		// These checks cast getParameter to Boolean and unbox it, so a false value adds the field.
		if (!(Boolean) MGECoreParameter.getParameter("os.ver.historico.web")) {
			ignoredFields.add("TCSCON.ACESSAHISTSUBOS");
		}
		
		if (!(Boolean) MGECoreParameter.getParameter("os.usa.parceiro.secundario")) {
			ignoredFields.add("TCSCON.CODPARCSEC");
		}
		
		if (!(Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc")) {
			ignoredFields.add("TCSCON.DIAFIMMED");
		}
		
		// All five ISS/IRF fields go together when the service ISS/IRF parameter is false.
		if (!(Boolean) MGECoreParameter.getParameter("serv.iss.irf.contrato")) {
			ignoredFields.add("TCSCON.TEMISS");
			ignoredFields.add("TCSCON.TEMIRF");
			ignoredFields.add("TCSCON.RETEMISS");
			ignoredFields.add("TCSCON.PERCIRF");
			ignoredFields.add("TCSCON.PERCISS");
		}
		
		// Read through getParameterAsBoolean rather than a cast, but the rule is the same: false
		// ignores LOCACAOBEM.
		if (!MGECoreParameter.getParameterAsBoolean("controla.fat.loc.bem")) {
			ignoredFields.add("TCSCON.LOCACAOBEM");
		}
		
		return ignoredFields;
		
	}
	
	/**
	 * Returns relation tab names to hide; with both parameters true the list is empty, and with
	 * both false it holds ParcelaAdicional then EmpresaLicenciada.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		
		Collection<String> ignoredRelations = new ArrayList<String>();

		if (!(Boolean) MGECoreParameter.getParameter("mge.ser.trabalha.parcelas.adicionais.contratos")) {
			ignoredRelations.add("ParcelaAdicional");
		}
		
		// The EmpresaLicenciada tab depends on the integracao.sas parameter only, not on
		// MGEUtils.isSasPresent as the field checks above do.
		if (!(Boolean) MGECoreParameter.getParameter("integracao.sas")) {
			ignoredRelations.add("EmpresaLicenciada");
		}
		
		return ignoredRelations;
		
	}
	
	
	
	
}
