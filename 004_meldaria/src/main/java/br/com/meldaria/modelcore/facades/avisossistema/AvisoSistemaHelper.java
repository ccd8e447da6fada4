/*
 * Manages system notices kept in an HTTP session and formats their creation times. Notices are
 * AvisoSistema beans. Callers queue them with addAvisoSessao under the ID_AVISO_SESSAO attribute,
 * read the live list back with getAvisosSessao, and drop the whole list with clean. The method
 * validateXSS can be applied to a notice before display. When a core parameter enables it,
 * validateXSS parses the title, description and solution as HTML with jsoup and replaces all three
 * with a fixed error message if any of them fails a relaxed safelist that also allows target on
 * links. getDataAmigavel turns a timestamp into a short relative phrase, or into a full date after
 * a day.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpSession;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

public class AvisoSistemaHelper {
    private static final SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final String ID_AVISO_SESSAO = "mge.avisos.sistema.sessao";
    /**
     * The safelist is jsoup's relaxed set plus the target attribute on anchors, so links that open
     * in a new tab still validate.
     */
    private static final Safelist AVISO_SAFELIST = Safelist.relaxed().addAttributes("a", "target");

    /**
     * Branches on whole minutes between dtBase and now. For example, 0 gives "agora", 1 gives "há
     * 1 minuto", 45 gives "há 45 minutos", 60 gives "há 1 hora", and 150 gives "há 2 horas"
     * because integer division truncates. A difference of 1440 minutes or more falls through to a
     * dd/MM/yyyy HH:mm date. Any value below 1, including a negative one, also yields "agora".
     */
    public static String getDataAmigavel(Timestamp dtBase) {
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        long minutos = TimeUtils.getDifferenceInMinutes(dtBase, agora, true);
        if(minutos < 1)
            return "agora";
        else
        if(minutos == 1)
            return "há "+minutos+" minuto";
        else
        if(minutos < 60)
            return "há "+minutos+" minutos";
        if(minutos == 60)
            return "há "+(minutos/60)+" hora";
        if(minutos < 1440)
            return "há "+(minutos/60)+" horas";
        return ddMMyyyyHHmm.format(dtBase);
    }


    /**
     * This removes the entire notice list at once, and the next addAvisoSessao call starts a fresh
     * list.
     */
    public static void clean(HttpSession session) {
        session.removeAttribute(ID_AVISO_SESSAO);
    }

    /**
     * Serializable bean for one notice, so it can be held as a session attribute. Its defaults are
     * nuaviso zero, the display date "agora", a millisecond creation time taken at construction,
     * and codRemetente -1.
     */
    public static class AvisoSistema implements Serializable {
        private static final long serialVersionUID = 1L;
        private BigDecimal codUsuario;
        private BigDecimal codGrupo;
        private BigDecimal nuaviso;

        private BigDecimal nuavisoPai;
        private String titulo;
        private String descricao;
        private String solucao;
        private String identificador;
        private String dtCriacao = "agora";
        private long longDtCriacao = System.currentTimeMillis();
        private BigDecimal codRemetente = BigDecimal.valueOf(-1);
        private String nomeRemetente;
        private String rotina;
        private int importancia;
        private boolean visualizado;

        {
            nuaviso = BigDecimal.ZERO;
        }

        public BigDecimal getNuaviso() {
            return nuaviso;
        }

        public void setNuaviso(BigDecimal nuaviso) {
            this.nuaviso = nuaviso;
        }

        public BigDecimal getNuavisoPai() {
            return nuavisoPai;
        }

        public void setNuavisoPai(BigDecimal nuaviso) {
            this.nuavisoPai = nuaviso;
        }

        public String getTitulo() {
            return titulo;
        }

        public void setTitulo(String titulo) {
            this.titulo = titulo;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public String getSolucao() {
            return solucao;
        }

        public void setSolucao(String solucao) {
            this.solucao = solucao;
        }

        public String getIdentificador() {
            return identificador;
        }

        public void setIdentificador(String identificador) {
            this.identificador = identificador;
        }

        public int getImportancia() {
            return importancia;
        }

        public void setImportancia(int importancia) {
            this.importancia = importancia;
        }

        public boolean isVisualizado() {
            return visualizado;
        }

        public void setVisualizado(boolean visualizado) {
            this.visualizado = visualizado;
        }

        public String getDtCriacao() {
            return dtCriacao;
        }

        public void setDtCriacao(String dtCriacao) {
            this.dtCriacao = dtCriacao;
        }

        public BigDecimal getCodRemetente() {
            return codRemetente;
        }

        public void setCodRemetente(BigDecimal codRemetente) {
            this.codRemetente = codRemetente;
        }

        public String getNomeRemetente() {
            return nomeRemetente;
        }

        public void setNomeRemetente(String nomeRemetente) {
            this.nomeRemetente = nomeRemetente;
        }

        public long getLongDtCriacao() {
            return longDtCriacao;
        }

        public void setLongDtCriacao(long longDtCriacao) {
            this.longDtCriacao = longDtCriacao;
        }

        public BigDecimal getCodUsuario() {
            return codUsuario;
        }

        public void setCodUsuario(BigDecimal codUsuario) {
            this.codUsuario = codUsuario;
        }

        public BigDecimal getCodGrupo() {
            return codGrupo;
        }

        public void setCodGrupo(BigDecimal codGrupo) {
            this.codGrupo = codGrupo;
        }

        /**
         * A notice with neither a user code nor a group code set counts as addressed to everyone.
         */
        public boolean ehParaTodos() {
            return getCodUsuario() == null && getCodGrupo() == null;
        }

		public String getRotina() {
			return rotina;
		}

		public void setRotina(String rotina) {
			this.rotina = rotina;
		}
    }

    /**
     * For empty or null content the result is false. Otherwise the content is parsed as a body
     * fragment. Each href or src attribute whose normalised value is exactly "javascript:void(0)"
     * is removed first, so that placeholder link alone does not fail validation. The result is
     * true when the remaining HTML is not valid under AVISO_SAFELIST.
     */
    private static boolean isXSSAttack(String content) {
        if(!StringUtils.isEmpty(content)) {
            Document document = Jsoup.parseBodyFragment(content);
            for(Element element : document.body().getAllElements()) {
                for(Attribute attribute: element.attributes().asList()) {
                    String attributeName = attribute.getKey().toLowerCase();
                    if(!attributeName.equals("href") && !attributeName.equals("src"))
                        continue;
                    String value = attribute.getValue();
                    //Newlines, tabs, carriage returns, backslashes, null characters and spaces are stripped before checking
                    value = value.replaceAll("[\n\r\t\\n\\t\\r\\\\\\x00 ]","").trim();
                    if(value.equals("javascript:void(0)"))
                        element.removeAttr(attribute.getKey());
                }
            }
            // The validity check runs on the modified document, after any placeholder attributes
            // have been removed.
            return !Jsoup.isValid(document.body().html(), AVISO_SAFELIST);
        }
        return false;
    }

    /**
     * The same object is mutated and returned. The || evaluation stops at the first field that
     * fails. If the parameter lookup or its Boolean unboxing throws, for instance on a null value,
     * the exception is printed and the notice comes back unchanged.
     */
    public static AvisoSistema validateXSS(AvisoSistema avisoSistema) {
        try {
            boolean checkXSSParameter = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.security.validxss");
            if(checkXSSParameter) {
                if(isXSSAttack(avisoSistema.getDescricao()) || isXSSAttack(avisoSistema.getTitulo()) || isXSSAttack(avisoSistema.getSolucao())){
                    avisoSistema.setTitulo("Erro ao exibir a mensagem");
                    avisoSistema.setDescricao("Esta mensagem não se encaixa nos padrões exigidos pela Empresa Exemplo e por isso não poderá ser exibida.");
                    avisoSistema.setSolucao("");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return avisoSistema;
    }

    /**
     * When no list exists yet, a new ArrayList is stored in the session before the add, so the add
     * then mutates the stored list in place and needs no second setAttribute. Duplicate notices
     * are not filtered out.
     */
    public static void addAvisoSessao(AvisoSistema aviso, HttpSession session) {
        Collection<AvisoSistemaHelper.AvisoSistema> avisos = (Collection<AvisoSistema>) session.getAttribute(ID_AVISO_SESSAO);
        if(avisos == null) {
            avisos = new ArrayList<>();
            session.setAttribute(ID_AVISO_SESSAO, avisos);
        }
        avisos.add(aviso);
    }

    /**
     * When a list exists, the live session collection is returned, so changes a caller makes to it
     * affect the session. When none exists, a new empty list is returned and is not stored in the
     * session.
     */
    public static Collection<AvisoSistema> getAvisosSessao(HttpSession session) {
        Collection<AvisoSistema> avisos = (Collection<AvisoSistema>) session.getAttribute(ID_AVISO_SESSAO);
        if(avisos != null) {
            return avisos;
        }
        return new ArrayList<>();
    }
}
