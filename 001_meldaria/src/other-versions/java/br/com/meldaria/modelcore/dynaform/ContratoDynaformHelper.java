/*
 * Chooses which contract screen fields and tabs to hide, based on the main entity name stored by
 * setMainEntityName, so that setter must run before either getter. Until it runs the name is null,
 * no branch matches, and both getters return empty lists. Fields are hidden for Contrato,
 * ContratoArmazenagemGeral and PrecoContrato, each with its own list, while tabs are hidden only
 * for Contrato. Much of the Contrato list depends on MGECoreParameter flags and on SASComm
 * licenses, which are read afresh on every call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("deprecation")
public class ContratoDynaformHelper extends DynaformHelperAdapter {

    /**
     * The helper's only state; every later decision compares it by exact, case-sensitive string
     * equality.
     */
    private String entityName;
    
    @Override
    public void setMainEntityName(String mainEntityName) {
        // Overwrites any earlier name, so reusing one instance for another entity switches both
        // getters to that entity's lists.
        this.entityName = mainEntityName;
    }

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        // A fresh list is built on every call. Names are TABLE.COLUMN: TCSCON for the two contract
        // entities, TCSPRE for PrecoContrato.
        Collection<String> ignoredFields = new ArrayList<String>();

        // Putting the literal first in equals keeps a null entityName from throwing; it simply
        // matches no branch and the empty list is returned.
        if ("Contrato".equals(this.entityName)) {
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
            // The && short-circuits, so getLicensedProducts is called only when SAS is present.
            // With SAS present and key 30608 not licensed, the five columns CODPARCPREST through
            // NUSLA are hidden; if either condition fails, they stay visible.
            if(MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30608")) {
                ignoredFields.add("TCSCON.CODPARCPREST");
                ignoredFields.add("TCSCON.FERIADOEST");
                ignoredFields.add("TCSCON.FERIADOMUN");
                ignoredFields.add("TCSCON.FERIADONAC");
                ignoredFields.add("TCSCON.NUSLA");
            }
            // Each (Boolean) cast unboxes the parameter value, so these keys must resolve to a
            // non-null Boolean or the call throws. A false value hides the column and true leaves
            // it shown.
            if (!(Boolean) MGECoreParameter.getParameter("os.ver.historico.web")) {
                ignoredFields.add("TCSCON.ACESSAHISTSUBOS");
            }
            if (!(Boolean) MGECoreParameter.getParameter("os.usa.parceiro.secundario")) {
                ignoredFields.add("TCSCON.CODPARCSEC");
            }
            if (!(Boolean) MGECoreParameter.getParameter("serv.import.serv.ped.parc")) {
                 ignoredFields.add("TCSCON.DIAFIMMED");
            }
            // One flag governs all five columns together: with serv.iss.irf.contrato false,
            // TEMISS, TEMIRF, RETEMISS, PERCIRF and PERCISS are all hidden.
            if (!(Boolean)MGECoreParameter.getParameter("serv.iss.irf.contrato")) {
                ignoredFields.add("TCSCON.TEMISS");
                ignoredFields.add("TCSCON.TEMIRF");
                ignoredFields.add("TCSCON.RETEMISS");
                ignoredFields.add("TCSCON.PERCIRF");
                ignoredFields.add("TCSCON.PERCISS");
            }
            // These columns are hidden for Contrato regardless of any parameter or license.
            ignoredFields.add("TCSCON.CODCENCUSEX");
            ignoredFields.add("TCSCON.CODNATEX");
            ignoredFields.add("TCSCON.CODTIPVENDAEX");
            ignoredFields.add("TCSCON.DEFTIPA");
            ignoredFields.add("TCSCON.DIACARENC");
            ignoredFields.add("TCSCON.DIACARENCEX");
            ignoredFields.add("TCSCON.NUMCONTIN");
            ignoredFields.add("TCSCON.PADCLASS");
            ignoredFields.add("TCSCON.PERCOBRA");
            ignoredFields.add("TCSCON.PERDESC");
            ignoredFields.add("TCSCON.PERDESCON");
            ignoredFields.add("TCSCON.QUEBRATEC");
            ignoredFields.add("TCSCON.SITCONT");
            ignoredFields.add("TCSCON.TABPRECUMI");
            ignoredFields.add("TCSCON.TIPCOBR");
            ignoredFields.add("TCSCON.TIPOTITULOEX");
            ignoredFields.add("TCSCON.TIPQUEBRA");
            ignoredFields.add("TCSCON.UMIDPADRA");
            ignoredFields.add("TCSCON.UNICONVSC");
            ignoredFields.add("TCSCON.VALPEDFIN");
            ignoredFields.add("TCSCON.COBPROPORCAR");
            ignoredFields.add("TCSCON.DIACARECAR");
            ignoredFields.add("TCSCON.CODCENCUSAR");
            ignoredFields.add("TCSCON.CODNATAR");
            ignoredFields.add("TCSCON.TIPOTITULOAR");
            ignoredFields.add("TCSCON.CODTIPVENDAAR");
            ignoredFields.add("TCSCON.RESPPAGAR");
            ignoredFields.add("TCSCON.ULTTABUMI");
            ignoredFields.add("TCSCON.TABPRECUMIAR");
            ignoredFields.add("TCSCON.CODSERV");
            ignoredFields.add("TCSCON.PERCOBRAAR");
            ignoredFields.add("TCSCON.CODSAF");
            // This flag is read through getParameterAsBoolean rather than the cast used above;
            // when it is false, LOCACAOBEM is hidden.
            if (!MGECoreParameter.getParameterAsBoolean("controla.fat.loc.bem")) {
                ignoredFields.add("TCSCON.LOCACAOBEM");
            }
        } else if ("ContratoArmazenagemGeral".equals(this.entityName)) {
            ignoredFields.add("TCSCON.ACESSAHISTSUBOS");
            ignoredFields.add("TCSCON.AMBIENTE");
            ignoredFields.add("TCSCON.ATIVO");
            ignoredFields.add("TCSCON.CLAUSCONTRATO");
            ignoredFields.add("TCSCON.CODCID");
            ignoredFields.add("TCSCON.CODCRITERIO");
            ignoredFields.add("TCSCON.CODIMPLANT");
            ignoredFields.add("TCSCON.CODMOEALTREAJ");
            ignoredFields.add("TCSCON.CODMONSANKHYA");
            ignoredFields.add("TCSCON.CODPARCPREST");
            ignoredFields.add("TCSCON.CODPARCSEC");
            ignoredFields.add("TCSCON.CODPROJSINT");
            ignoredFields.add("TCSCON.RETEMISS");
            ignoredFields.add("TCSCON.COLORFATFORASEQ");
            ignoredFields.add("TCSCON.CONTCOMPLETO");
            ignoredFields.add("TCSCON.CONTDESINSTAL");
            ignoredFields.add("TCSCON.CONTINSTAL");
            ignoredFields.add("TCSCON.CONTROLOCBENS");
            ignoredFields.add("TCSCON.CONTRORGPUBLICO");
            ignoredFields.add("TCSCON.DIAFIMMED");
            ignoredFields.add("TCSCON.DIAPAG");
            ignoredFields.add("TCSCON.DIAUTIL");
            ignoredFields.add("TCSCON.TIPO");
            ignoredFields.add("TCSCON.DTENVIOEMAIL");
            ignoredFields.add("TCSCON.DTREFPROXFAT");
            ignoredFields.add("TCSCON.DTREFULTFAT");
            ignoredFields.add("TCSCON.DTVENCTO");
            ignoredFields.add("TCSCON.DURACAO");
            ignoredFields.add("TCSCON.EQUIPAMENTO");
            ignoredFields.add("TCSCON.FATURPRORATA");
            ignoredFields.add("TCSCON.FERIADOEST");
            ignoredFields.add("TCSCON.FERIADOMUN");
            ignoredFields.add("TCSCON.FERIADONAC");
            ignoredFields.add("TCSCON.FREQREAJ");
            ignoredFields.add("TCSCON.FREQVISITAS");
            ignoredFields.add("TCSCON.GATILHO");
            ignoredFields.add("TCSCON.GERARFINNOTA");
            ignoredFields.add("TCSCON.GERARNF");
            ignoredFields.add("TCSCON.GRUPOFATURPRORATA");
            ignoredFields.add("TCSCON.IMPRIME");
            ignoredFields.add("TCSCON.IMPRPRECINDIV");
            ignoredFields.add("TCSCON.LOCACAOBEM");
            ignoredFields.add("TCSCON.NUMCONTRATOORIGEM");
            ignoredFields.add("TCSCON.NUNOTAPEDLOC");
            ignoredFields.add("TCSCON.NUSLA");
            ignoredFields.add("TCSCON.PARCELAATUAL");
            ignoredFields.add("TCSCON.PARCELAFAT");
            ignoredFields.add("TCSCON.PARCELAQTD");
            ignoredFields.add("TCSCON.PERCIRF");
            ignoredFields.add("TCSCON.PERCISS");
            ignoredFields.add("TCSCON.PERCLOC");
            ignoredFields.add("TCSCON.PRAZOVENCTO");
            ignoredFields.add("TCSCON.QTDFINPEND");
            ignoredFields.add("TCSCON.QTDGERARPREV");
            ignoredFields.add("TCSCON.QTDPARCPGCOM");
            ignoredFields.add("TCSCON.QTDPREV");
            ignoredFields.add("TCSCON.QTDPROVISAO");
            ignoredFields.add("TCSCON.REAJUSTENEGATIVO");
            ignoredFields.add("TCSCON.RECDESP");
            ignoredFields.add("TCSCON.REFERENCIA");
            ignoredFields.add("TCSCON.SERFATURCON");
            ignoredFields.add("TCSCON.TEMCRIRATESP");
            ignoredFields.add("TCSCON.TEMIRF");
            ignoredFields.add("TCSCON.TEMISS");
            ignoredFields.add("TCSCON.TEMMED");
            ignoredFields.add("TCSCON.TIPOCONTRATO");
            ignoredFields.add("TCSCON.TIPPAG");
            ignoredFields.add("TCSCON.TOPFATURCON");
            ignoredFields.add("TCSCON.TOTALCONTRATO");
            ignoredFields.add("TCSCON.TOTALFATURADO");
            ignoredFields.add("TCSCON.TOTALPROVPENDENTE");
            ignoredFields.add("TCSCON.VALOR");
            ignoredFields.add("TCSCON.VLRFINPEND");
            ignoredFields.add("TCSCON.VLRORIGINAL");
            ignoredFields.add("TCSCON.VLRSERVICOS");
            ignoredFields.add("TCSCON.VLRTOTAL");
            ignoredFields.add("TCSCON.OBSERVACOES");
        } else if ("PrecoContrato".equals(this.entityName)) {
            ignoredFields.add("TCSPRE.CODTERRESP");
        }
        return ignoredFields;
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        // The names added here are relation names, not TABLE.COLUMN strings like those returned by
        // getIgnoredFields.
        Collection<String> ignoredRelations = new ArrayList<String>();

        // Only Contrato hides tabs; the other entities get an empty list. Each tab below is hidden
        // when its flag is false, e.g. integracao.sas false hides EmpresaLicenciada. As with the
        // field checks, the casts need non-null Boolean values.
        if ("Contrato".equals(this.entityName)) {
            if (!(Boolean) MGECoreParameter.getParameter("mge.ser.trabalha.parcelas.adicionais.contratos")) {
                ignoredRelations.add("ParcelaAdicional");
            }
            if (!(Boolean) MGECoreParameter.getParameter("integracao.sas")) {
                ignoredRelations.add("EmpresaLicenciada");
            }
            if (!(Boolean) MGECoreParameter.getParameter("mge.ser.contratos.ultiliza.grupo.instalacao")) {
                ignoredRelations.add("GrupoInstalacao");
            }
        }
        return ignoredRelations;
    }
}
