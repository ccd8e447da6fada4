/*
 * Collects the SMTP accounts that a process diagram points to, writes them out as XML, and when
 * the diagram is imported, checks and remaps those accounts. On export, extractContaDiagrama scans
 * the diagram for the tags in tagsSmpt and calls addconta for each code it finds, which loads the
 * TSISMTP row into the contasSmtp set. buildElement then turns that set into a contasSmtp element.
 * On import, checaconflitos records every incoming account that has no matching row in the target
 * database. infuseConflitoSolution then rewrites the diagram's code attributes with the chosen
 * replacement codes.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class SmtpExporter {

    /**
     * Filled only by addconta and created there on first use, so it stays null until addconta
     * runs. Being a set, repeated lookups of the same code add one entry, because equal rows make
     * equal Smtp objects.
     */
    private HashSet<Smtp> contasSmtp = null;
    /**
     * Maps a diagram element name to the attribute that holds its SMTP code. The same attribute
     * name is used both to read the code on export and to write the replacement on import. HashMap
     * gives no fixed order for the keys.
     */
    private static Map<String, String> tagsSmpt = null;

    static {
        tagsSmpt = new HashMap();
        tagsSmpt.put("emailExtension", "codSmtp");
        tagsSmpt.put("slaAlert", "smtpaccount");
        tagsSmpt.put("prazoTarefaItemAlerta", "codsmtp");
    }

    /**
     * Value holder for one account row. equals and hashCode cover all five fields, so two rows
     * with the same code but any differing column count as distinct set entries.
     */
    private static class Smtp {

        private String usuario;
        private BigDecimal codsmtp;
        private String tipo;
        private String remetente;
        private String servidor;

        public Smtp(String usuario, BigDecimal codsmtp, String tipo,
                String remetente, String servidor) {
            super();
            this.usuario = usuario;
            this.codsmtp = codsmtp;
            this.tipo = tipo;
            this.remetente = remetente;
            this.servidor = servidor;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = 31 * result + ((codsmtp == null) ? 0 : codsmtp.hashCode());
            result = 31 * result
                    + ((remetente == null) ? 0 : remetente.hashCode());
            result = 31 * result
                    + ((servidor == null) ? 0 : servidor.hashCode());
            result = 31 * result + ((tipo == null) ? 0 : tipo.hashCode());
            result = 31 * result + ((usuario == null) ? 0 : usuario.hashCode());
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SmtpExporter.Smtp other = (SmtpExporter.Smtp) obj;
            if (this.codsmtp == null) {
                if (other.codsmtp != null) {
                    return false;
                }
            } else if (!this.codsmtp.equals(other.codsmtp)) {
                return false;
            }
            if (this.remetente == null) {
                if (other.remetente != null) {
                    return false;
                }
            } else if (!this.remetente.equals(other.remetente)) {
                return false;
            }
            if (this.servidor == null) {
                if (other.servidor != null) {
                    return false;
                }
            } else if (!this.servidor.equals(other.servidor)) {
                return false;
            }
            if (this.tipo == null) {
                if (other.tipo != null) {
                    return false;
                }
            } else if (!this.tipo.equals(other.tipo)) {
                return false;
            }
            if (this.usuario == null) {
                if (other.usuario != null) {
                    return false;
                }
            } else if (!this.usuario.equals(other.usuario)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Reads the TSISMTP row whose CODSMTP equals codeSmtp and adds it to the set. Only the first
     * row is used, and a code with no row adds nothing and raises no error.
     */
    public void addconta(BigDecimal codeSmtp, JdbcWrapper jdbc)
            throws Exception {

        if (contasSmtp == null) {
            contasSmtp = new HashSet();
        }

        NativeSql queryInstancia = new NativeSql(jdbc);
        try {
            queryInstancia.setReuseStatements(true);
            queryInstancia.appendSql("  SELECT ");
            queryInstancia.appendSql("     * ");
            queryInstancia.appendSql(" FROM ");
            queryInstancia.appendSql("     TSISMTP ");
            queryInstancia.appendSql(" WHERE CODSMTP = :CODSMTP ");
            queryInstancia.setNamedParameter("CODSMTP", codeSmtp);
            ResultSet rs = queryInstancia.executeQuery();
            if (rs.next()) {
                contasSmtp
                        .add(new SmtpExporter.Smtp(rs.getString("USUARIO"),
                                                   codeSmtp, rs.getString("TIPO"),
                                                   rs.getString("REMETENTE"),
                                                   rs.getString("SERVIDOR")));
            }
            // The result set is closed here on success, while the finally block releases the
            // statement even when the query or a getter throws.
            rs.close();
        } finally {
            NativeSql.releaseResources(queryInstancia);
        }
    }

    /**
     * Emits one contaSmtp child per collected account, carrying the attributes codigo, usuario,
     * tipo, remetente and servidor, the same names checaconflitos reads back. The set is only
     * created by addconta, so this relies on addconta having been called first.
     */
    public Element buildElement() {
        Element contasSmtpElement = new Element("contasSmtp");

        for (SmtpExporter.Smtp smpt : contasSmtp) {
            Element contaSmtp = new Element("contaSmtp");
            XMLUtils.addAttributeElement(contaSmtp, "codigo", smpt.codsmtp);
            XMLUtils.addAttributeElement(contaSmtp, "usuario", smpt.usuario);
            XMLUtils.addAttributeElement(contaSmtp, "tipo", smpt.tipo);
            XMLUtils.addAttributeElement(contaSmtp, "remetente",
                                         smpt.remetente);
            XMLUtils.addAttributeElement(contaSmtp, "servidor", smpt.servidor);

            contasSmtpElement.addContent(contaSmtp);
        }

        return contasSmtpElement;
    }

    public Boolean hasContasSmtp() {
        return (contasSmtp != null) && (contasSmtp.size() > 0);
    }

    /**
     * Selects the account elements at the XPath caminho inside xmlProcesso. Each one that has a
     * codigo and no equivalent row in the database is added to conflitos. The recorded conflict
     * carries usuario, code, servidor and remetente, but not tipo.
     */
    public void checaconflitos(String caminho, Element xmlProcesso,
            ConflitosImportacao conflitos, JdbcWrapper jdbc)
            throws Exception {

        ArrayList<Element> smtps = new ArrayList(
                                                 XMLUtils.SimpleXPath.selectNodes(xmlProcesso,
                                                                                  caminho));
        for (Element smtp : smtps) {
            BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(smtp,
                                                                  "codigo");
            // An element without a numeric codigo cannot be remapped later, so it is skipped
            // rather than reported.
            if (codigo == null) {
                continue;
            }
            SmtpExporter.Smtp smtpObject = new SmtpExporter.Smtp(XMLUtils.getAttributeAsString(smtp,
                                                                                               "usuario"),
                                                                 codigo,
                                                                 XMLUtils.getAttributeAsString(smtp,
                                                                                               "tipo"),
                                                                 XMLUtils.getAttributeAsString(smtp,
                                                                                               "remetente"),
                                                                 XMLUtils.getAttributeAsString(smtp,
                                                                                               "servidor"));

            if (!verificaExistenciaContaSmtp(smtpObject, jdbc)) {
                ConflitosImportacao.ConflitoStmp conflito = new ConflitosImportacao.ConflitoStmp(smtpObject.usuario,
                                                         smtpObject.codsmtp,
                                                         smtpObject.servidor,
                                                         smtpObject.remetente);
                conflitos.addConflitoStmp(conflito);
            }
        }
    }

    /**
     * Returns true when a TSISMTP row matches on REMETENTE, SERVIDOR, USUARIO and TIPO. CODSMTP is
     * not compared, so an account stored under a different code on the target still counts as
     * existing and raises no conflict.
     */
    private boolean verificaExistenciaContaSmtp(SmtpExporter.Smtp smtp,
            JdbcWrapper jdbc)
            throws Exception {
        boolean existe = false;

        NativeSql queryInstancia = new NativeSql(jdbc);
        try {
            queryInstancia.setReuseStatements(true);
            queryInstancia.appendSql("  SELECT ");
            queryInstancia.appendSql("    1 ");
            queryInstancia.appendSql(" FROM ");
            queryInstancia.appendSql("     TSISMTP ");
            queryInstancia.appendSql(" WHERE REMETENTE  = :REMETENTE ");
            queryInstancia.appendSql("   AND SERVIDOR  = :SERVIDOR ");
            queryInstancia.appendSql("   AND USUARIO   = :USUARIO ");
            queryInstancia.appendSql("   AND TIPO      = :TIPO ");
            queryInstancia.setNamedParameter("SERVIDOR", smtp.servidor);
            queryInstancia.setNamedParameter("TIPO", smtp.tipo);
            queryInstancia.setNamedParameter("REMETENTE", smtp.remetente);
            queryInstancia.setNamedParameter("USUARIO", smtp.usuario);
            ResultSet rs = queryInstancia.executeQuery();
            if (rs.next()) {
                existe = true;
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(queryInstancia);
        }
        return existe;
    }

    /**
     * For every tag in tagsSmpt, finds matching descendants and replaces the code attribute when
     * conflitos holds a substitute for it. For example, an emailExtension whose codSmtp is 5, with
     * 5 mapped to 12, ends up with codSmtp 12. Codes that have no substitute are left as they are.
     */
    public void infuseConflitoSolution(Element xmlDiagram,
            ConflitosImportacao conflitos) {
        for (String path : tagsSmpt.keySet()) {
            List<Element> smtps = new ArrayList(
                                                XMLUtils.SimpleXPath.selectNodes(xmlDiagram,
                                                                                 "*//.//" + path));
            for (Element smtp : smtps) {
                BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(smtp,
                                                                      tagsSmpt.get(path));
                if ((codigo != null) && conflitos.checaSmtpSubstituto(codigo)) {
                    XMLUtils.setAttibuteValue(smtp, tagsSmpt.get(path),
                                              conflitos.getSmtpSubstituto(codigo).toString());
                }
            }
        }
    }

    /**
     * Walks the same tag and attribute pairs as infuseConflitoSolution. Each code found triggers
     * one addconta query, even when the code repeats, and elements without a numeric code are
     * ignored.
     */
    public void extractContaDiagrama(Element diagrama, JdbcWrapper jdbc)
            throws Exception {
        for (String path : tagsSmpt.keySet()) {
            List<Element> emails = new ArrayList(
                                                 XMLUtils.SimpleXPath.selectNodes(diagrama,
                                                                                  "*//.//" + path));
            for (Element email : emails) {
                BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(email,
                                                                      tagsSmpt.get(path));
                if (codigo != null) {
                    addconta(codigo, jdbc);
                }
            }
        }
    }
}
