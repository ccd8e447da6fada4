/*
 * Chooses which contract form columns and child tabs to omit, keyed on the main entity name the
 * caller sets beforehand. getIgnoredFields builds a list of column names for each entity: the
 * Contrato and ContratoArmazenagemGeral cases mix fixed entries with entries that depend on system
 * parameters or SAS product licensing, and PrecoContrato omits a single column.
 * getInvisibleOneToManyRelations hides child relations only for Contrato. Both methods read
 * entityName, so setMainEntityName must run first; without it every comparison fails and both
 * return empty lists.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;

public class ContratoDynaformHelper extends DynaformHelperAdapter {
    /**
     * Null until setMainEntityName runs, which makes every string comparison below false.
     */
    private String entityName;

    public ContratoDynaformHelper() {
    }

    /**
     * Neither method caches its result, so lists built after this call follow the latest name.
     */
    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    /**
     * Returns a new ArrayList on every call, filled by at most one branch chosen by an exact,
     * case-sensitive match on entityName; any other name gives an empty list. Entries are
     * table-qualified column names, TCSCON for the contract header and TCSPRE for contract prices.
     */
    public Collection<String> getIgnoredFields() throws Exception {
        Collection<String> ignoredFields = new ArrayList();
        if ("Contrato".equals(this.entityName)) {
            // These fourteen columns are always omitted for Contrato, whatever the parameters.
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
            ignoredFields.add("TCSCON.PPAUTASC");
            // Short-circuit: when SAS is not present the licensing service is never queried and
            // these five columns stay. They are omitted only when SAS is present and the
            // licensed-products map has no key "30608".
            if (MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30608")) {
                ignoredFields.add("TCSCON.CODPARCPREST");
                ignoredFields.add("TCSCON.FERIADOEST");
                ignoredFields.add("TCSCON.FERIADOMUN");
                ignoredFields.add("TCSCON.FERIADONAC");
                ignoredFields.add("TCSCON.NUSLA");
            }

            // Each parameter check below omits its columns when the parameter is false; the cast
            // unboxes the value, so a null parameter throws NullPointerException rather than
            // counting as false.
            if (!(Boolean)MGECoreParameter.getParameter("os.ver.historico.web")) {
                ignoredFields.add("TCSCON.ACESSAHISTSUBOS");
            }

            if (!(Boolean)MGECoreParameter.getParameter("os.usa.parceiro.secundario")) {
                ignoredFields.add("TCSCON.CODPARCSEC");
            }

            if (!(Boolean)MGECoreParameter.getParameter("serv.import.serv.ped.parc")) {
                ignoredFields.add("TCSCON.DIAFIMMED");
            }

            // One parameter governs five tax columns together: when it is false, TEMISS, TEMIRF,
            // RETEMISS, PERCIRF and PERCISS are all omitted.
            if (!(Boolean)MGECoreParameter.getParameter("serv.iss.irf.contrato")) {
                ignoredFields.add("TCSCON.TEMISS");
                ignoredFields.add("TCSCON.TEMIRF");
                ignoredFields.add("TCSCON.RETEMISS");
                ignoredFields.add("TCSCON.PERCIRF");
                ignoredFields.add("TCSCON.PERCISS");
            }

            // Shares its parameter with the NumeroTerminaisTelefonicos relation check in
            // getInvisibleOneToManyRelations, so that column and that tab appear or disappear
            // together.
            if (!(Boolean)MGECoreParameter.getParameterAsBoolean("utiliza.campos.de.comunicacao.telecomunicacao.contrato")) {
                ignoredFields.add("TCSCON.NUMCSTC");
            }

            // The columns from here to the LOCACAOBEM check are omitted on every Contrato form.
            // This includes the negotiation columns from MODALIDADE to EXIGEPEDIDOPES, which the
            // storage branch omits only under a licensing condition.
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
            ignoredFields.add("TCSCON.CODSERV");
            ignoredFields.add("TCSCON.PERCOBRAAR");
            ignoredFields.add("TCSCON.CODSAF");
            ignoredFields.add("TCSCON.COBPROQUE");
            ignoredFields.add("TCSCON.FORMFATEXPREC");
            ignoredFields.add("TCSCON.FORMFATARMAZE");
            ignoredFields.add("TCSCON.DTREFEXPREC");
            ignoredFields.add("TCSCON.DTREFARMAZE");
            ignoredFields.add("TCSCON.CIF_FOB");
            ignoredFields.add("TCSCON.ENDERECO");
            ignoredFields.add("TCSCON.VALQUEBTRANS");
            ignoredFields.add("TCSCON.REGLAUDSAIDA");
            ignoredFields.add("TCSCON.GRUPO");
            ignoredFields.add("TCSCON.MODALIDADE");
            ignoredFields.add("TCSCON.TOTNEG");
            ignoredFields.add("TCSCON.VALNEGSC");
            ignoredFields.add("TCSCON.QTDNEG");
            ignoredFields.add("TCSCON.PERCTOLEXCED");
            ignoredFields.add("TCSCON.DTFINENTREGA");
            ignoredFields.add("TCSCON.DTINIENTREGA");
            ignoredFields.add("TCSCON.TIPCON");
            ignoredFields.add("TCSCON.EXIGEPEDIDOPES");
            // LOCACAOBEM shows only when controla.fat.loc.bem is true; the storage branch always
            // omits it.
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
            ignoredFields.add("TCSCON.TABPRECUMIAR");
            ignoredFields.add("TCSCON.NUMCSTC");
            ignoredFields.add("TCSCON.CODOBS");
            ignoredFields.add("TCSCON.DIAFIXO");
            ignoredFields.add("TCSCON.PRAZOMENSAL");
            ignoredFields.add("TCSCON.DIACARENCEX");
            ignoredFields.add("TCSCON.DIACARECAR");
            // Same short-circuit as the Contrato licensing check, but against key "30935" and the
            // negotiation columns. For example, when SAS is present and the key is absent, ten
            // entries are added; when SAS is absent, none are.
            if (MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30935")) {
                ignoredFields.add("TCSCON.MODALIDADE");
                ignoredFields.add("TCSCON.PPAUTASC");
                ignoredFields.add("TCSCON.TOTNEG");
                ignoredFields.add("TCSCON.VALNEGSC");
                ignoredFields.add("TCSCON.QTDNEG");
                ignoredFields.add("TCSCON.PERCTOLEXCED");
                ignoredFields.add("TCSCON.DTFINENTREGA");
                ignoredFields.add("TCSCON.DTINIENTREGA");
                ignoredFields.add("TCSCON.TIPCON");
                ignoredFields.add("TCSCON.EXIGEPEDIDOPES");
            }
        } else if ("PrecoContrato".equals(this.entityName)) {
            ignoredFields.add("TCSPRE.CODTERRESP");
        }

        // Callers get a list that may be empty, never null.
        return ignoredFields;
    }

    /**
     * Hides child relations for Contrato only; any other name, or none, gives an empty list. For
     * example, with all four parameters true the result is just ["GrupoEconomicoContrato"]; with
     * all false it holds five names in the order they were added.
     */
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> ignoredRelations = new ArrayList();
        if ("Contrato".equals(this.entityName)) {
            // Same unboxing rule as in getIgnoredFields: a null parameter value throws rather than
            // hiding the relation.
            if (!(Boolean)MGECoreParameter.getParameter("mge.ser.trabalha.parcelas.adicionais.contratos")) {
                ignoredRelations.add("ParcelaAdicional");
            }

            if (!(Boolean)MGECoreParameter.getParameter("integracao.sas")) {
                ignoredRelations.add("EmpresaLicenciada");
            }

            if (!(Boolean)MGECoreParameter.getParameter("mge.ser.contratos.ultiliza.grupo.instalacao")) {
                ignoredRelations.add("GrupoInstalacao");
            }

            if (!(Boolean)MGECoreParameter.getParameterAsBoolean("utiliza.campos.de.comunicacao.telecomunicacao.contrato")) {
                ignoredRelations.add("NumeroTerminaisTelefonicos");
            }

            // Added after the conditional checks, so it is always the last entry and is hidden on
            // every Contrato form.
            ignoredRelations.add("GrupoEconomicoContrato");
        }

        return ignoredRelations;
    }
}
