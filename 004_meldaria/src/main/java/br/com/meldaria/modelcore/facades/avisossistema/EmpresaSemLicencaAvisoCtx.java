/*
 * Raises system notices for companies that a registry reports as missing from the license.
 * executar takes the company codes and dates from RegistroEmpresaSemLicenca and reads each
 * company's active flag and CNPJ from TSIEMP joined with TGFEMP. It then applies a delay kept in
 * the static lastTry: a call that finds companies only records the time, and the first call 15 or
 * more minutes later clears it and builds the notices. getAvisoTodasEmpresas rechecks each
 * license, drops companies that are gone or now licensed from the registry, and builds one HTML
 * table notice. When a parameter asks for it, each user of each active company also gets a notice.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.profile.ApplicationProfile;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.profile.RegistroEmpresaSemLicenca;
import br.com.meldaria.modelcore.servicos.AvisoSistemaService;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EmpresaSemLicencaAvisoCtx implements IAvisoSistemaCtx
{
    /**
     * Identifier given to every notice built here, the generic table notice and each per-user
     * notice alike.
     */
    public static final String ID_AVISO = "SYS_EMPNAOLICENCIADA";

    /**
     * Static, so all instances share one delay. Null means no wait has started. It is set on the
     * first call that finds companies and cleared when the wait ends or when none of the companies
     * exist in the database.
     */
    private static Timestamp lastTry;

    /**
     * Shared day/month/four-digit-year format, used for every deadline shown in the notices.
     */
    private static final SimpleDateFormat DTFORMAT = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Returns an empty string unless SASComm reports an outdated install. Otherwise it returns an
     * HTML block with the required version and a download link. Both notice paths append this
     * result to their solution text.
     */
    private String getMsgSasDesatualizado(boolean meldaria) throws Exception
    {
        StringBuffer buf = new StringBuffer();
        if (SASComm.isSASDesatualizado())
        {
            buf.append("<br/><br/><b>Importante</b>" + "<br/>A versão do SAS atualmente em uso nesta instalação não suporta a valição de CNPJ das empresas, portanto precisa ser atualizada.");
            buf.append("<br/>Faça download da versão ");
            buf.append(SASComm.SAS_REQUIRED_VERSION);
            buf.append(" ou maior na <a target='_blank' href='");
            // The flag is appProfile.isMeldariaW() in both callers, and it picks which link target
            // is written.
            if(meldaria)
                buf.append("http://downloads.contoso.example/#SAS");
            else
                buf.append("http://downloads.fabrikam.example/#SASFabrikam");
            buf.append("'>Central de Downloads</a>");
        }

        return buf.toString();
    }

    @Override
    public void executar(ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            RegistroEmpresaSemLicenca registroEmpSemLic = RegistroEmpresaSemLicenca.getInstance();
            // Keys are company codes. Each date plus 30 days is the deadline shown to users.
            Map<BigDecimal, Date> prazosEmp = registroEmpSemLic.getPrazoEmpresas();
            Map<BigDecimal, String> cnpjPorEmp = new HashMap<BigDecimal, String>();

            // With nothing registered, this returns before any query or delay handling, so lastTry
            // is left untouched.
            if (prazosEmp.isEmpty())
                return;

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            Map<BigDecimal, Boolean> empresasNoBD = new HashMap<BigDecimal, Boolean>();
            Statement statement = null;
            try {
                // The IN list is built by joining the registry keys, so keys 1 and 3 give "IN (1,
                // 3)". The map is non-empty here, so the list is never empty. Because of the inner
                // join, companies without a TGFEMP row do not come back.
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT ");
                sql.append("\tIEMP.CODEMP ");
                sql.append("\t, FEMP.ATIVO ");
                sql.append("\t, IEMP.CGC ");
                sql.append("FROM TSIEMP IEMP ");
                sql.append("\tINNER JOIN TGFEMP FEMP ON IEMP.CODEMP = FEMP.CODEMP ");
                sql.append("WHERE ");
                sql.append("\tIEMP.CODEMP IN (");

                Iterator<BigDecimal> ite = prazosEmp.keySet().iterator();

                while (ite.hasNext()) {
                    sql.append(ite.next());

                    if (ite.hasNext())
                        sql.append(", ");
                }
                sql.append(")");

                statement = jdbc.getConnection().createStatement();
                ResultSet rs = statement.executeQuery(sql.toString());
                while (rs.next()) {
                    BigDecimal codEmp = rs.getBigDecimal(1);
                    // Only an ATIVO of "S" counts as active. Null or any other value is stored as
                    // false.
                    boolean ativo = "S".equals(StringUtils.getNullAsEmpty(rs.getString(2)));
                    empresasNoBD.put(codEmp, ativo);
                    cnpjPorEmp.put(codEmp, StringUtils.getEmptyAsNull(rs.getString(3)));
                }
                rs.close();
            } finally {
                JdbcUtils.closeStatement(statement);
            }

            // None of the registered companies exist in the database, so the whole registry and
            // the delay are reset.
            if (empresasNoBD.isEmpty()) {
                registroEmpSemLic.clear();
                lastTry = null;
                return;
            }

            // A timing example: a first call at minute 0 records lastTry, calls at minutes 5 and
            // 10 return, and a call at minute 16 runs and clears lastTry. A later run then needs
            // another recording call and another 15 minutes.
            Timestamp now = new Timestamp(System.currentTimeMillis());

            // Não roda imediatamente, na primeira chamada apenas registra o horário
            if (lastTry == null)
            {
                lastTry = now;
                return;
            }

            // Roda somente depois de 15 min da primeira chamada
            if (TimeUtils.getDifferenceInMinutes(now, lastTry) < 15)
                return;

            lastTry = null; // Reset, volta aguardar novamente o prazo minimo para rodar

            ApplicationProfile appProfile = ApplicationProfileManager.getInstance();

            boolean avisoPorUsuario = MGECoreParameter.getParameterAsBoolean("mostrar.aviso.empresa.nao.licenciada.por.usuario");
            // Called before the per-user loop. Besides building the table, it removes companies
            // from the registry.
            AvisoSistemaHelper.AvisoSistema avisoGenerico = getAvisoTodasEmpresas(jdbc, prazosEmp, empresasNoBD, registroEmpSemLic, cnpjPorEmp);

            if (avisoGenerico != null)
            {
                // In per-user mode the shared notice is tagged with user code zero. Otherwise its
                // user code is left at the notice's default.
                if (avisoPorUsuario)
                    avisoGenerico.setCodUsuario(BigDecimal.ZERO);
                AvisoSistemaService.addAviso(avisoGenerico);
            }

            // Aviso individual para cada usuário das empresas sem licença
            if (avisoPorUsuario)
            {
                String titulo = "Problemas na licença de uso do sistema!";
                StringBuilder descricaoHtml = new StringBuilder();
                descricaoHtml.append("<p>Sua empresa ainda não consta na licença de uso.<br/>");
                descricaoHtml.append("Para realizar operações no sistema (Notas Fiscais, Lctos. Financeiros, etc) é necessário que o CNPJ da sua empresa conste na licença de uso do sistema.");

                StringBuilder solucaoStb = new StringBuilder();
                solucaoStb.append("Por favor, atualize seu cadastro junto a ");
                // The supplier name in the solution text depends on the same profile flag passed
                // to getMsgSasDesatualizado.
                solucaoStb.append(appProfile.isMeldariaW() ? "Contoso" : "Fabrikam");
                solucaoStb.append(" e solicite uma nova licença.");
                solucaoStb.append(getMsgSasDesatualizado(appProfile.isMeldariaW()));

                // empresas desativadas nao sao consideradas

                PreparedStatement stmCodUsu = null;
                try
                {
                    StringBuilder sql = new StringBuilder();
                    sql.append(" SELECT ");
                    sql.append("\tCODUSU ");
                    sql.append(" FROM ");
                    sql.append("    TSIUSU ");
                    sql.append(" WHERE ");
                    sql.append("\tTSIUSU.CODEMP = ? ");
                    stmCodUsu = jdbc.getConnection().prepareStatement(sql.toString());

                    // Only companies found in the database with the active flag true get per-user
                    // notices. Codes missing from empresasNoBD yield null and are skipped.
                    for (BigDecimal codEmp : prazosEmp.keySet())
                    {
                        Boolean ativa = empresasNoBD.get(codEmp);

                        if (ativa != null && ativa)
                        {
                            Calendar cal = GregorianCalendar.getInstance();
                            cal.setTime(prazosEmp.get(codEmp));
                            // The deadline is the registry date plus 30 days. For example, day 10
                            // of a 31-day month becomes day 9 of the next month.
                            cal.add(Calendar.DAY_OF_MONTH, +30);

                            String msgAviso = descricaoHtml.toString() + "<p>A data limite para adequação da licença é <b>" +
                                    DTFORMAT.format(cal.getTime()) + "</b>.</p>";

                            // A single prepared statement is reused for all companies. The company
                            // code is rebound each time, and each result set is closed before the
                            // next company.
                            stmCodUsu.setBigDecimal(1, codEmp);
                            ResultSet rs = stmCodUsu.executeQuery();
                            while (rs.next())
                            {
                                AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
                                aviso.setTitulo(titulo);
                                aviso.setDescricao(msgAviso);
                                aviso.setSolucao(solucaoStb.toString());
                                aviso.setIdentificador(ID_AVISO);
                                aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
                                aviso.setCodUsuario(rs.getBigDecimal("CODUSU"));
                                // One notice is added for each user whose CODEMP matches the
                                // company. A company with no users adds none.
                                AvisoSistemaService.addAviso(aviso);
                            }
                            rs.close();
                        }
                    }
                }
                finally
                {
                    JdbcUtils.closeStatement(stmCodUsu);
                }
            }
        } finally {
            // The session opened above is closed on every path, whether the method returns early
            // or throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Walks the registry and handles each company by its case. A company not in the database is
     * removed from the registry with no row. A company that validaLicencaEmpresa accepts and the
     * cache marks true is removed with no row. An AuthorizationException means the company is
     * unlicensed. An inactive company is skipped but stays registered. Any other company gets a
     * row with its code, deadline and CNPJ. Other exceptions propagate to executar.
     */
    private AvisoSistemaHelper.AvisoSistema getAvisoTodasEmpresas(JdbcWrapper jdbc, Map<BigDecimal, Date> prazosEmp, Map<BigDecimal, Boolean> empresasNoBD, RegistroEmpresaSemLicenca registroEmpSemLic, Map<BigDecimal, String> cnpjPorEmp) throws Exception
    {
        ApplicationProfile appProfile = ApplicationProfileManager.getInstance();
        // Um aviso para todas as empresas
        AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
        aviso.setTitulo("Problemas na licença de uso do sistema!");
        StringBuilder descricaoHtml = new StringBuilder();
        descricaoHtml.append("<p>Existem empresas cadastradas no sistema que ainda não costam na licença de uso.<br/>");
        descricaoHtml.append("Para realizar operações no sistema (Notas Fiscais, Lctos. Financeiros, etc) é necessário que o CNPJ da empresa conste na licença de uso do sistema.");
        descricaoHtml.append("<p>Veja na lista abaixo quais são estas empresas e a data limite para adequação da licença, evitando o bloqueio das operações:");
        descricaoHtml.append("<table cellspacing='0' style='border-collapse: collapse'>")
                .append("\t<tr>")
                .append("\t\t<th style='border: 1px solid #AAA; background-color: #EEE; text-align: center; padding-bottom: 2px; padding-top: 2px; padding-left: 5px; padding-right: 5px;'>Cód. Empresa</td>")
                .append("\t\t<th style='border: 1px solid #AAA; background-color: #EEE; text-align: center; padding-bottom: 2px; padding-top: 2px; padding-left: 5px; padding-right: 5px;'>Data de bloqueio</td>")
                .append("\t\t<th style='border: 1px solid #AAA; background-color: #EEE; text-align: center; padding-bottom: 2px; padding-top: 2px; padding-left: 5px; padding-right: 5px;'>CNPJ</td>")
                .append("\t</tr>");

        boolean hasAviso = false;
        Iterator<BigDecimal> ite = prazosEmp.keySet().iterator();
        while (ite.hasNext())
        {
            BigDecimal codEmp = ite.next();

            if (!empresasNoBD.containsKey(codEmp)) { // Se a empresa não existe remove
                registroEmpSemLic.remove(codEmp);
            }
            else {
                try {
                    appProfile.validaLicencaEmpresa(codEmp, jdbc);
                    // The cache is consulted after validation. A missing entry or a false value
                    // falls through to the notice row, the same as an exception would.
                    if (appProfile.getEmpresasLicenciadasCache().containsKey(codEmp)
                            && (Boolean) appProfile.getEmpresasLicenciadasCache().get(codEmp)) {
                        registroEmpSemLic.remove(codEmp);
                        continue;
                    }
                }
                catch (AuthorizationException e){
                    // Empresa sem licença: segue para o aviso
                }
                if (empresasNoBD.containsKey(codEmp) && !empresasNoBD.get(codEmp)) {
                    // empresa desativada, ignorar no aviso
                    continue;
                }
                hasAviso = true;
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(prazosEmp.get(codEmp));
                cal.add(Calendar.DAY_OF_MONTH, +30);

                descricaoHtml.append("\t<tr>")
                        .append("\t\t<td style='border: 1px solid #AAA; text-align: right; padding-bottom: 2px; padding-top: 2px; padding-left:5px; padding-right: 5px'>").append(codEmp.toString()).append("</td>")
                        .append("\t\t<td style='border: 1px solid #AAA; padding-bottom: 2px; padding-top: 2px; padding-left:5px; padding-right: 5px'>").append(DTFORMAT.format(cal.getTime())).append("</td>")
                        .append("\t\t<td style='border: 1px solid #AAA; padding-bottom: 2px; padding-top: 2px; padding-left:5px; padding-right: 5px'>").append(cnpjPorEmp.get(codEmp)).append("</td>")
                        .append("\t</tr>");
            }
        }

        // With no rows, null is returned, so executar adds no generic notice. The table is then
        // never closed or used.
        if (!hasAviso)
        {
            return null;
        }

        descricaoHtml.append("</table>");
        aviso.setDescricao(descricaoHtml.toString());

        StringBuilder solucaoStb = new StringBuilder();
        solucaoStb.append("Por favor, atualize seu cadastro junto a ");
        // This solution text ends the name with a period, unlike the per-user text.
        if (appProfile.isMeldariaW())
            solucaoStb.append("Contoso.");
        else
            solucaoStb.append("Fabrikam.");
        solucaoStb.append(getMsgSasDesatualizado(appProfile.isMeldariaW()));
        aviso.setSolucao(solucaoStb.toString());
        aviso.setIdentificador(ID_AVISO);
        // Same identifier and top importance as the per-user notices.
        aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
        return aviso;
    }
}
