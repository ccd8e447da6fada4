package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class ConferenciaHelper {
    private DynamicVO configConferenciaVO;
    private DynamicVO cabVO;
    private static final Pattern FIELD_PRESENTATION = Pattern.compile("&[{]{0,1}\\w+(\\.\\w+){0,4}[}]{0,1}");

    public static ConfiguracaoColetor getConfiguracaoColetor(String name) throws Exception {
        ConferenciaHelper.ConfiguracaoColetor configColetor = new ConferenciaHelper.ConfiguracaoColetor();
        Element configAsXML = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.mgecom.conf.layout.coletor.conferencia.ConfiguracaoLayoutColetorConferenciaID");
        JsonObject configAsJson = null;
        Set<String> campos = new HashSet();
        Set<String> filtros = new HashSet();
        Collection<ConferenciaHelper.CampoColetor> camposOrdernacao = new ArrayList(10);
        if (configAsXML != null) {
            configAsJson = Json2XMLParser.elementToJson(configAsXML);
        } else {
            // With no saved configuration, the default layout bundled next to this class is used.
            configAsJson = JsonUtils.convertStringToJsonObject(StringUtils.loadStringFromResource(ConferenciaHelper.class, ConferenciaHelper.class.getSimpleName() + "_configuracaoPadraoColetor.json"));
        }

        if (configAsJson != null) {
            // The named layout must exist. campoApresentacao, camposSelecionados and
            // camposOrdenacaoSelecionados are read without null checks, and only camposFiltro is
            // optional.
            JsonObject layout = configAsJson.getAsJsonObject(name);
            String campoApresentacao = layout.get("campoApresentacao").getAsString();
            configColetor.campoApresentacao = campoApresentacao;
            JsonElement elem = layout.get("camposSelecionados");
            JsonArray camposSelecionados = null;
            JsonObject campo;
            // A single entry can arrive as a plain object instead of an array, so it is wrapped in
            // a one-element array.
            if (elem.isJsonArray()) {
                camposSelecionados = elem.getAsJsonArray();
            } else {
                camposSelecionados = new JsonArray();
                camposSelecionados.add(elem);
            }

            Iterator it = camposSelecionados.iterator();

            while (it.hasNext()) {
                campo = (JsonObject) it.next();
                campos.add(campo.get("name").getAsString());
            }

            elem = layout.get("camposOrdenacaoSelecionados");
            camposSelecionados = null;
            if (elem.isJsonArray()) {
                camposSelecionados = elem.getAsJsonArray();
            } else {
                camposSelecionados = new JsonArray();
                camposSelecionados.add(elem);
            }

            it = camposSelecionados.iterator();

            while (it.hasNext()) {
                campo = (JsonObject) it.next();
                // Only "S" marks descending order. Any other value sorts ascending.
                camposOrdernacao.add(new ConferenciaHelper.CampoColetor(JsonUtils.getString(campo, "name"), "S".equals(JsonUtils.getString(campo, "ordenacaoDescendente"))));
            }

            // Fields referenced in the presentation expression are also loaded, even if they were
            // not selected.
            campos.addAll(getCamposApresentacao(campoApresentacao));
            elem = layout.get("camposFiltro");
            JsonArray camposFiltro;
            if (elem != null) {
                camposFiltro = null;
                if (elem.isJsonArray()) {
                    camposFiltro = elem.getAsJsonArray();
                } else {
                    camposFiltro = new JsonArray();
                    camposFiltro.add(elem);
                }

                it = camposFiltro.iterator();

                while (it.hasNext()) {
                    campo = (JsonObject) it.next();
                    filtros.add(campo.get("id").getAsString());
                }
            }
        }

        configColetor.camposLayout = campos;
        configColetor.camposOrdenacao = camposOrdernacao;
        configColetor.camposFiltro = filtros;
        return configColetor;
    }

    // Collects the field names written as &{FIELD} in the presentation expression
    private static Set<String> getCamposApresentacao(String expressao) throws Exception {
        Set<String> campos = new HashSet();
        // Each match is cut out of the buffer and the matcher is rebuilt on the shortened text, so
        // every field name is collected once. Example: "&{CODPROD} - &{DESCRPROD}" gives CODPROD
        // and DESCRPROD.
        StringBuffer buf = new StringBuffer(expressao);
        Matcher m = FIELD_PRESENTATION.matcher(buf.toString());

        while (m.find()) {
            int bodyStart = buf.indexOf("&", m.start());
            int bodyEnd = buf.indexOf("}", m.start()) + 1;
            // indexOf returns -1 when no "}" remains, which makes bodyEnd 0 and ends the loop.
            if (bodyStart < 0 || bodyEnd <= 0) {
                break;
            }

            // Skips the "&{" prefix and the closing "}".
            String fieldName = buf.substring(bodyStart + 2, bodyEnd - 1);
            campos.add(fieldName);
            buf.replace(bodyStart, bodyEnd, "");
            m = FIELD_PRESENTATION.matcher(buf.toString());
        }

        return campos;
    }

    public static void calcularStatusConferencia(DynamicVO cabVO, String fieldName, String statusConf) throws Exception {
        // Enabled before setProperty so that fieldName can be a transient property of cabVO.
        cabVO.setAceptTransientProperties(true);
        DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
        // With no conference, the caller's statusConf is stored as is.
        if (conferenciaVO == null) {
            cabVO.setProperty(fieldName, statusConf);
        } else {
            String status = conferenciaVO.asString("STATUS");
            // Any status that is not part of "C-R-F-Z" gets the "R" prefix when the conference has
            // an origin conference. Example: "A" with NUCONFORIG 5 becomes "RA". A null STATUS
            // fails here.
            if ("C-R-F-Z".indexOf(status) == -1) {
                if (conferenciaVO.asInt("NUCONFORIG") != 0) {
                    status = "R" + status;
                }
            }

            // For a released note ("L") with a finished conference ("F"), statusConf replaces the
            // status only when the TOP config has MOMENTOCONFERENCIA "F" and MULTENTREGAS "S" and
            // the note has LIBCONF "S".
            if ("L".equals(cabVO.asString("STATUSNOTA")) && "F".equals(status)) {
                DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
                if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && "S".equals(configConferenciaVO.asString("MULTENTREGAS")) && "S".equals(cabVO.asString("LIBCONF"))) {
                    status = statusConf;
                }
            }

            cabVO.setProperty(fieldName, status);
        }

    }

    public static void solicitarRecontagem(DynamicVO itemVO) throws Exception {
        // A null item or a zero NUNOTA does nothing.
        if (itemVO != null && itemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal nuNota = itemVO.asBigDecimalOrZero("NUNOTA");
            DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            if (cabVO == null) {
                return;
            }

            // A note with no current conference (NUCONFATUAL zero) has nothing to recount.
            if (cabVO.asBigDecimalOrZero("NUCONFATUAL").compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            NativeSql queSolicitaRecontagem = null;
            JdbcWrapper jdbc = null;

            try {
                ResultSet rs = null;
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                queSolicitaRecontagem = new NativeSql(jdbc);
                queSolicitaRecontagem.loadSql(ConferenciaHelper.class, "ConferenciaHelper_queSolicitaRecontagem.sql");
                queSolicitaRecontagem.setNamedParameter("NUNOTA", nuNota);
                rs = queSolicitaRecontagem.executeQuery();
                // A recount is only requested when the bundled query returns at least one row for
                // the note.
                if (rs.next()) {
                    StringBuffer where = new StringBuffer();
                    where.append("this.NUCONF = ?");
                    where.append(" AND this.CODPROD = ?");
                    where.append(" AND this.CONTROLE = ?");
                    // Detail lines for this product and batch are deleted only when less was
                    // counted than negotiated. The status still changes to "R" either way.
                    if (itemVO.asDouble("QTDCONFERIDA") < itemVO.asDouble("QTDNEG")) {
                        dwfFacade.removeByCriteria(new FinderWrapper("DetalhesConferencia", where.toString(), new Object[]{cabVO.asBigDecimalOrZero("NUCONFATUAL"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE")}));
                    }

                    ConferenciaHelper helper = new ConferenciaHelper(nuNota);
                    helper.atualizarStatusConferencia("R", false);
                }
            } finally {
                // Runs even when the query or the status update throws, so the session is always
                // closed.
                NativeSql.releaseResources(queSolicitaRecontagem);
                JdbcWrapper.closeSession(jdbc);
            }

        }
    }

    public void validaConferenciaIniciada() throws Exception {
        String status = getStatusConferencia(this.cabVO);
        // "RA" is the in-progress status of a recount. See the "R" prefix in
        // calcularStatusConferencia.
        Boolean ehStatusEmAndamento = "A".equals(status) || "RA".equals(status);
        if (ehStatusEmAndamento) {
            DynamicVO configConferenciaVO = this.getConfiguracaoConferencia();
            // Blocks changes only when the conference config exists and forbids it.
            if (configConferenciaVO != null && configConferenciaVO.asBoolean("PROIBEALTERARDOCUMENTO")) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01881", new BusinessException(String.format("O documento <b>Nro único %s</b>, não pode ser alterado, pois existe uma conferência em andamento.", this.cabVO.asBigDecimal("NUNOTA"))));
            }
        }

    }

    public static class CampoColetor {
        private String nome;
        private boolean ordenacaoDescendente;

        public CampoColetor(String nome, boolean ordenacaoDescendente) {
            this.nome = nome;
            this.ordenacaoDescendente = ordenacaoDescendente;
        }

        public String getNome() {
            return this.nome;
        }

        public boolean isOrdenacaoDescendente() {
            return this.ordenacaoDescendente;
        }
    }

    /**
     * Getters return the internal collections themselves, so callers that modify them change this
     * configuration.
     */
    public static class ConfiguracaoColetor {
        private Set<String> camposLayout = new HashSet();
        private Set<String> camposFiltro = new HashSet();
        private Collection<ConferenciaHelper.CampoColetor> camposOrdenacao = new ArrayList(10);
        private String campoApresentacao;

        public Set<String> getCamposLayout() {
            return this.camposLayout;
        }

        public Set<String> getCamposFiltro() {
            return this.camposFiltro;
        }

        public Collection<ConferenciaHelper.CampoColetor> getCamposOrdenacao() {
            return this.camposOrdenacao;
        }

        public String getCampoApresentacao() {
            return this.campoApresentacao;
        }
    }
}
