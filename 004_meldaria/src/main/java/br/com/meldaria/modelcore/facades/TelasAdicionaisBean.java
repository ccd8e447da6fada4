package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.helper.TelasAdicionaisHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.dwfdata.DynamicReference;
import br.com.meldaria.ws.ServiceCanceledException;
import java.sql.Types;
import java.util.LinkedHashMap;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import com.meldaria.util.BigDecimalUtil;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import javax.ejb.FinderException;
import org.apache.commons.lang.BooleanUtils;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBException;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.modelcore.SerialFieldMetadata;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ProtecDataUtil;
import com.google.gson.Gson;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import javax.ejb.ObjectNotFoundException;
import java.sql.SQLException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Session bean behind the additional-table screens. Each service reads its parameters from the XML
 * request body and appends its result to the response body element.
 */
public class TelasAdicionaisBean implements SessionBean {

    private static final String IMAGE_FIELD = "I";
    private static final String BLOB_FIELD = "B";
    private static final String NULLABLE_EVENT = "br.com.meldaria.mge.dicionario.temValorNulo";
    private static final String NULLABLE_ATTR = "nullable";
    private static final int TAMANHO_MAXIMO_CAMPO_APRESENTACAO = 250;
    /**
     * Attribute name that marks a field as part of the primary key; its value is the field's
     * position in the key. The SQL in this class repeats the literal 'PKOrder', so keep them in
     * sync.
     */
    private static String KEY_PK = "PKOrder";

    private SessionContext context;

    /**
     * Returns the dictionary attributes of one field (NUCAMPO) as <atributo NOME VALOR> elements.
     * It adds a derived "nullable" entry and a default decimal count when those are not stored.
     */
    public void buscaAtributosCamposAdicionais(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            Element campoXml = ctx.getRequestBody().getChild("campo");
            BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(campoXml, "NUCAMPO");
            String tipoCampo = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(campoXml, "TIPCAMPO"));
            String nomeInstancia = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(campoXml, "NOMEINSTANCIA"));

            Element result = new Element("atributos");

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT RTRIM(NOME), VALOR");
            sql.appendSql(" FROM TDDPCO");
            sql.appendSql(" WHERE NUCAMPO = :NUCAMPO");
            sql.appendSql(" AND UPPER(RTRIM(NOME)) IN ");
            sql.appendSql(
                    "('NUCASASDECIMAIS', 'VISIVEL', 'REQUERIDO', 'READONLY','UITABNAME','UIGROUPNAME','COMBOBOX', 'NULLABLE', 'GRIDFOOTEROPER','CLASSIFICACAO','REGRA','TPVISUALIZACAO', 'IDNTFCATITULAR')");

            sql.setNamedParameter("NUCAMPO", nuCampo);

            ResultSet rset = sql.executeQuery();

            Collection<String> atributos = new ArrayList<>();

            while (rset.next()) {
                atributos.add(rset.getString(1));

                Element attr = new Element("atributo");
                // NOME is sent trimmed but with its stored case, even though the WHERE clause
                // matches names case-insensitively.
                XMLUtils.setAttibuteValue(attr, "NOME", rset.getString(1));
                XMLUtils.setAttibuteValue(attr, "VALOR", rset.getString(2));

                result.addContent(attr);
            }

            // The contains check is case-sensitive, so only a stored name spelled exactly
            // "nullable" suppresses the derived entry. Without NOMEINSTANCIA nothing is derived
            // and no Jape session is opened, so hnd stays null for the finally block.
            if (!atributos.contains(NULLABLE_ATTR) && nomeInstancia != null) {
                hnd = JapeSession.open();
                TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
                JapeWrapper campoDAO = JapeFactory.dao("Campo");
                DynamicVO campoVO = campoDAO.findByPK(new Object[] { nuCampo });
                boolean isNullable = helper.isNullable(nomeInstancia, campoVO.asString("NOMECAMPO"));
                Element attr = new Element("atributo");
                XMLUtils.setAttibuteValue(attr, "NOME", NULLABLE_ATTR);
                XMLUtils.setAttibuteValue(attr, "VALOR", isNullable ? "S" : "N");
                result.addContent(attr);
            }

            // Float fields ("F", after trim and upper-casing) default to 2 decimal places unless a
            // row named exactly "nuCasasDecimais" came back.
            if (tipoCampo != null && "F".equals(tipoCampo.toUpperCase().trim()) && !atributos.contains("nuCasasDecimais")) {
                Element attr = new Element("atributo");
                XMLUtils.setAttibuteValue(attr, "NOME", "nuCasasDecimais");
                XMLUtils.setAttibuteValue(attr, "VALOR", "2");

                result.addContent(attr);
            }

            ctx.getBodyElement().addContent(result);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the filter panel for table NOMETAB. Fields are grouped by their filterGroup
     * attribute, and each field carries all its filter* attributes as XML attributes.
     */
    public void buscarAtributosFiltro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            String nomeTab = XMLUtils.getContentChildAsString(XMLUtils.getChild(ctx.getRequestBody(), "params"),
                    "NOMETAB");
            String nomeInstancia = XMLUtils.getContentChildAsString(
                    XMLUtils.getChild(ctx.getRequestBody(), "params"), "NOMEINSTANCIA");
            FinderWrapper finderWrapper = new FinderWrapper("dd.Campo", "this.nomeTabela = ?",
                    new Object[] { nomeTab });
            Collection<CampoVO> listaCampos = coreEntityFacade.findByDynamicFinderAsVO(finderWrapper);
            Map<String, Map<String, List<AtributoCampoVO>>> camposPorGrupo = new HashMap<>();

            // The ungrouped bucket is seeded up front, so a "__SEMGRUPO__" group is always
            // emitted, even when it ends up with no fields.
            camposPorGrupo.put("__SEMGRUPO__", new HashMap<>());

            Element painelDeFiltros = new Element("painelDeFiltros");
            Map<String, List<AtributoCampoVO>> atributosPorCampo;

            for (CampoVO campoVO : listaCampos) {
                List<AtributoCampoVO> listaAtributos = (List<AtributoCampoVO>) coreEntityFacade
                        .findByDynamicFinderAsVO(new FinderWrapper("dd.AtributoCampo",
                                "this.numeroCampo = ? and UPPER(this.nome) LIKE 'FILTER%'",
                                new Object[] { campoVO.getNumero() }));
                String nomeGrupo = "__SEMGRUPO__";
                boolean campoComFiltro = false;

                // If several non-empty filterGroup values exist, the last one read wins.
                for (AtributoCampoVO atributoCampoVO : listaAtributos) {
                    if ("filterGroup".equalsIgnoreCase(atributoCampoVO.getNome())
                            && !StringUtils.isEmpty(atributoCampoVO.getValor())) {
                        nomeGrupo = atributoCampoVO.getValor();
                    }

                    // The query matched FILTER% case-insensitively, but a field only joins the
                    // panel if some attribute name starts with lowercase "filter".
                    if (atributoCampoVO.getNome() != null && atributoCampoVO.getNome().startsWith("filter")) {
                        campoComFiltro = true;
                    }
                }

                if (campoComFiltro) {
                    if (camposPorGrupo.containsKey(nomeGrupo)) {
                        atributosPorCampo = camposPorGrupo.get(nomeGrupo);
                    } else {
                        atributosPorCampo = new HashMap<>();
                    }

                    atributosPorCampo.put(campoVO.getNome(), listaAtributos);
                    camposPorGrupo.put(nomeGrupo, atributosPorCampo);
                }
            }

            int ordem = 0;

            // HashMap iteration gives no stable group or field order. The client has to rely on
            // the "ordem" attribute instead.
            for (String nomeGrupo : camposPorGrupo.keySet()) {
                Element grupo = new Element("grupo");
                XMLUtils.setAttibuteIfNotEmpty(grupo, "nomeGrupo", nomeGrupo);
                // ordem restarts for each group and ends as the highest filterOrder among its
                // fields. For example, fields with filterOrder 3 and 7 give ordem="7". A group
                // without any filterOrder gets "0".
                ordem = 0;

                for (String nomeCampo : camposPorGrupo.get(nomeGrupo).keySet()) {
                    Element campo = new Element("campo");
                    boolean temLabel = false;
                    boolean temVariavel = false;

                    for (AtributoCampoVO atributoCampoVO : camposPorGrupo.get(nomeGrupo).get(nomeCampo)) {
                        if ("filterOrder".equalsIgnoreCase(atributoCampoVO.getNome())) {
                            // A non-numeric filterOrder throws NumberFormatException and fails the
                            // whole request.
                            ordem = Math.max(ordem, Integer.parseInt(atributoCampoVO.getValor()));
                        }

                        if ("filterLabel".equalsIgnoreCase(atributoCampoVO.getNome())) {
                            temLabel = true;
                        }

                        if ("filterIdVar".equalsIgnoreCase(atributoCampoVO.getNome())) {
                            temVariavel = true;
                        }

                        XMLUtils.setAttibuteIfNotEmpty(campo, atributoCampoVO.getNome(), atributoCampoVO.getValor());
                    }

                    // nuCampo and the fallback label come from the runtime metadata of
                    // NOMEINSTANCIA, not from the finder results above.
                    FieldMetadata fieldMetadata = DataDictionaryUtils.getFieldMetadata(nomeInstancia, nomeCampo);
                    XMLUtils.setAttibuteValue(campo, "nuCampo", fieldMetadata.getId());
                    XMLUtils.setAttibuteValue(campo, "nomeCampo", nomeCampo);

                    // A stored filterLabel or filterIdVar is kept. Otherwise the field description
                    // and the field name are used.
                    if (!temLabel) {
                        XMLUtils.setAttibuteValue(campo, "filterLabel", fieldMetadata.getDescription());
                    }

                    if (!temVariavel) {
                        XMLUtils.setAttibuteValue(campo, "filterIdVar", nomeCampo);
                    }

                    grupo.addContent(campo);
                }

                XMLUtils.setAttibuteIfNotEmpty(grupo, "ordem", String.valueOf(ordem));
                painelDeFiltros.addContent(grupo);
            }

            ctx.getBodyElement().addContent(painelDeFiltros);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Replaces every filter* attribute of every field in NOMETAB with the ones in the request.
     */
    public void salvarAtributosFiltro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            Element atributos = ctx.getRequestBody().getChild("atributos");
            String nomeTab = XMLUtils.getAttributeAsString(atributos, "NOMETAB");
            List<Element> listaCampos = atributos.getChildren("campo");

            // Every existing FILTER% attribute of the table is deleted first. The request must
            // therefore carry the complete set; any field or attribute left out is lost.
            coreEntityFacade.removeByCriteria(new FinderWrapper("dd.AtributoCampo",
                    "this.numeroCampo IN (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = ?) AND UPPER(NOME) LIKE 'FILTER%'",
                    new Object[] { nomeTab }));

            for (Element campo : listaCampos) {
                List<Element> listaAtributos = campo.getChildren("atributo");
                BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(campo, "NUCAMPO");

                for (Element atributo : listaAtributos) {
                    String nome = XMLUtils.getAttributeAsString(atributo, "NOME");
                    String valor = XMLUtils.getAttributeAsString(atributo, "VALOR");

                    AtributoCampoVO atributoCampoVO = (AtributoCampoVO) coreEntityFacade.getDefaultValueObjectInstance(
                            "dd.AtributoCampo", AtributoCampoVO.class);
                    atributoCampoVO.setNumeroCampo(nuCampo);
                    atributoCampoVO.setNome(nome);
                    atributoCampoVO.setValor(valor);
                    coreEntityFacade.createEntity("dd.AtributoCampo", atributoCampoVO);
                }
            }
        } catch (Exception e) {
            // Marking rollback undoes the delete together with any inserts already made, so a
            // failure never leaves the filters half-replaced.
            context.setRollbackOnly();

            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Exports the custom entity nuInstancia into a session file and returns only its generated
     * name.
     */
    public void exportarEntidade(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal nuInstancia = XMLUtils.getRequiredAttributeAsBigDecimal(
                    XMLUtils.getRequiredChild(ctx.getRequestBody(), "entity"), "nuInstancia");
            jdbc = dwfEntityFacade.getJdbcWrapper();

            MetadataExporter exporter = new MetadataExporter();
            // The generated ID serves as both the file name and the HTTP session key, so the
            // client can fetch the file later by that name.
            String fileName = UIDGenerator.getNextID();
            SessionFile file = exporter.exportCustomEntity(jdbc, nuInstancia, fileName);
            ctx.putHttpSessionAttribute(fileName, file);
            Element fileElement = new Element("file");
            XMLUtils.addAttributeElement(fileElement, "name", fileName);

            ctx.getBodyElement().addContent(fileElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Imports entities from a metadata package uploaded earlier under fileKey, applying the module
     * and procedure conflict choices sent with the request.
     */
    public void importarEntidade(ServiceContext ctx) throws Exception {
        Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "importacaoMetadados");
        String tableSufix = XMLUtils.getAttributeAsString(source, "tableSufix");

        if (tableSufix != null) {
            // The suffix is cut to at most 5 characters and upper-cased. For example, "abcdefg"
            // becomes "ABCDE".
            tableSufix = tableSufix.substring(0, Math.min(5, tableSufix.length())).toUpperCase();
        }

        String fileKey = XMLUtils.getRequiredAttributeAsString(source, "fileKey");
        FileItem file = (FileItem) ServiceContext.getCurrent().getRequestSessionAttribute(fileKey);
        MetadataExporter exporter = new MetadataExporter();
        Element metadata = exporter.unpackMetadata(file);
        List<Element> conflictSolution = source.getChildren("moduleConflict");

        if (conflictSolution != null && !conflictSolution.isEmpty()) {
            for (Element solutionElement : conflictSolution) {
                exporter.addModuleConflictSolution(XMLUtils.getRequiredAttributeAsString(solutionElement, "target"),
                        XMLUtils.getRequiredAttributeAsString(solutionElement, "solution"));
            }
        }

        conflictSolution = source.getChildren("procedureConflict");

        if (conflictSolution != null && !conflictSolution.isEmpty()) {
            for (Element solutionElement : conflictSolution) {
                exporter.addProceduresConflictSolution(XMLUtils.getRequiredAttributeAsString(solutionElement, "target"),
                        XMLUtils.getRequiredAttributeAsString(solutionElement, "solution"));
            }
        }

        boolean importedFromOracle = MetadataExporter.importedFromOracle(metadata);
        Collection<String> entityNamesCollection = null;
        Element instanciasElem = XMLUtils.getRequiredChild(metadata, "instances");

        // Every instance is checked before importEntities runs, so a rejected package writes
        // nothing.
        for (Element instanceElem : (List<Element>) instanciasElem.getChildren("instance")) {
            String tipoForm = XMLUtils.getContentAsString(XMLUtils.getChild(instanceElem, "tipoForm"));

            // This is a substring test against "CP-CA". Besides "CP" and "CA", values such as "C",
            // "P" or "-" are rejected too.
            if (!StringUtils.isEmpty(tipoForm) && "CP-CA".indexOf(tipoForm) > -1) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03082",
                        new Exception("Formulário de Processo não pode ser importado como Tabela adicional."));
            }
        }

        entityNamesCollection = exporter.importEntities(XMLUtils.getRequiredChild(metadata, "instances"), tableSufix,
                importedFromOracle);
        // The upload is dropped from the session only after a successful import. When an exception
        // is thrown, it stays there.
        ServiceContext.getCurrent().removeRequestSessionAttribute(fileKey);

        // No <instances> element is added when nothing was imported.
        if (!entityNamesCollection.isEmpty()) {
            Element instances = createImportedInstancesElement(entityNamesCollection);
            ctx.getBodyElement().addContent(instances);
        }
    }

    private Element createImportedInstancesElement(Collection<String> instanceNames) {
        Element instances = new Element("instances");

        for (String name : instanceNames) {
            Element instance = new Element("instance");
            instance.setAttribute("name", name);
            instances.addContent(instance);
        }

        return instances;
    }

    /**
     * Lists the string fields of nomeEntidadeRelacionada that can serve as its presentation field.
     * defaultSelected marks the current presentation field.
     */
    public void carregarCamposApresentacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "carregarCamposApresentacao");
            String nomeEntidadeRelacionada = XMLUtils.getAttributeAsString(requestElem, "nomeEntidadeRelacionada");
            BigDecimal nuCampoOrigem = XMLUtils.getAttributeAsBigDecimal(requestElem, "nuCampoOrigem");

            if (nomeEntidadeRelacionada == null || nuCampoOrigem == null) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03083",
                        new IllegalStateException("Erro interno: Os atributos 'nomeEntidadeRelacionada' e 'nuCampoOrigem' são obrigatórios para o serviço 'carregarCamposApresentacao'."));
            }

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            String campoApresentacao = null;

            CampoVO campoVO = (CampoVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Campo", new Object[] { nuCampoOrigem });
            // An explicit "apresentacao" attribute on the origin field takes precedence over the
            // table's APRESENTACAO = 'S' flag. For the flag, only the first matching row is used.
            AtributoCampoVO atributoApresentacao = campoVO.getAtributos("apresentacao");
            ResultSet rs;

            if (atributoApresentacao != null) {
                campoApresentacao = atributoApresentacao.getValor();
            } else {
                StringBuffer queryBuf = new StringBuffer();
                queryBuf.append("SELECT NOMECAMPO FROM TDDCAM");
                queryBuf.append(" WHERE APRESENTACAO = 'S' AND");
                queryBuf.append(" NOMETAB=(SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?)");
                PreparedStatement pstm = jdbc.getPreparedStatement(queryBuf.toString());
                pstm.setString(1, nomeEntidadeRelacionada);
                rs = pstm.executeQuery();

                if (rs.next()) {
                    campoApresentacao = rs.getString(1);
                }
            }

            Collection instanciaVO = coreEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeEntidadeRelacionada }));

            // Only the first instance with that name is used.
            if (instanciaVO.isEmpty()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03084",
                        new IllegalArgumentException("Erro interno: Não foi possível encontra a instancia: '"
                                + nomeEntidadeRelacionada + "'"));
            }

            EntityDAO entityDAO = dwfEntityFacade
                    .getDAOInstance(ControleUtils.getNomeEntidade((InstanciaVO) instanciaVO.iterator().next()));
            Element camposElem = new Element("campos");
            int indice = 0;
            int indiceCampoApresentacao = 0;
            ArrayList listaCampos = new ArrayList();
            listaCampos.addAll(entityDAO.getSQLProvider().getAllFieldsByName().values());
            // Fields are ordered by description, so the list and defaultSelected follow that
            // order.
            Collections.sort(listaCampos, new Comparator() {
                public int compare(Object o1, Object o2) {
                    String descr1 = null;
                    String descr2 = null;

                    if (o1 != null) {
                        descr1 = ((EntityPropertyDescriptor) o1).getField().getDescription();
                    }

                    if (o2 != null) {
                        descr2 = ((EntityPropertyDescriptor) o2).getField().getDescription();
                    }

                    if (descr1 == null) {
                        return -1;
                    }

                    return descr1.compareTo(descr2 == null ? "" : descr2);
                }
            });
            Iterator ite = listaCampos.iterator();

            while (ite.hasNext()) {
                EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite.next();
                String fieldType = (String) ((Map) epd.getField().getUserObject()).get("tipo");
                int tamanhoCampo = epd.getColumnMetadata().getColumnSize();

                // Only string fields ("S") with a size from 2 to 250 inclusive qualify.
                // Single-character fields are excluded.
                if ("S".equals(fieldType) && tamanhoCampo > 1 && tamanhoCampo <= TAMANHO_MAXIMO_CAMPO_APRESENTACAO) {
                    String nomeCampo = epd.getField().getName();
                    Element campoElem = new Element("campo");
                    campoElem.setAttribute("nome", nomeCampo);
                    campoElem.setAttribute("descricao", epd.getField().getDescription());
                    // indice counts only listed fields, so defaultSelected is a position in the
                    // emitted list. For example, if the match is the third listed field, the value
                    // is "2". With no match, or no presentation field at all, the value is 0.
                    if (nomeCampo.equals(campoApresentacao)) {
                        indiceCampoApresentacao = indice;
                    }

                    camposElem.addContent(campoElem);
                    ++indice;
                }
            }

            camposElem.setAttribute("defaultSelected", String.valueOf(indiceCampoApresentacao));
            ctx.getBodyElement().addContent(camposElem);
        } catch (Exception e) {
            context.setRollbackOnly();

            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }

            JapeSession.close(hnd);
        }
    }

    public void carregarCamposTabela(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();
            Element table = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
            String nomeTab = XMLUtils.getAttributeAsString(table, "nomeTab");

            NativeSql sqlCampos = new NativeSql(jdbc);
            sqlCampos.appendSql(" SELECT ");
            sqlCampos.appendSql(" \tCAM.NUCAMPO, CAM.NOMECAMPO ");
            sqlCampos.appendSql(" FROM ");
            sqlCampos.appendSql(" \tTDDCAM CAM ");
            sqlCampos.appendSql(" WHERE ");
            sqlCampos.appendSql("\tNOMETAB = :TABNAME ");
            sqlCampos.appendSql(" AND ");
            // Excludes fields that already carry a PKOrder attribute, so only fields still
            // eligible to become keys are listed. With no match, the response holds an empty
            // CAMPOS element.
            sqlCampos.appendSql(" \tCAM.NUCAMPO NOT IN( ");
            sqlCampos.appendSql(" \t\tSELECT ");
            sqlCampos.appendSql(" \t\t\tPCO.NUCAMPO ");
            sqlCampos.appendSql(" \t\tFROM ");
            sqlCampos.appendSql(" \t\t \tTDDPCO PCO ");
            sqlCampos.appendSql(" \t\tWHERE ");
            sqlCampos.appendSql(" \t\t\tPCO.NOME = 'PKOrder') ");
            sqlCampos.setNamedParameter("TABNAME", nomeTab);
            ResultSet rs = sqlCampos.executeQuery();
            Element elementCampos = new Element("CAMPOS");
            while (rs.next()) {
                Element elementCampo = new Element("CAMPO");
                XMLUtils.setAttibuteValue(elementCampo, "NUCAMPO", rs.getString("NUCAMPO"));
                XMLUtils.setAttibuteValue(elementCampo, "NOMECAMPO", rs.getString("NOMECAMPO"));
                elementCampos.addContent(elementCampo);
            }

            ctx.getBodyElement().addContent(elementCampos);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void converterTabelaParaView(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();

            Element instancia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
            final String nomeIntancia = XMLUtils.getAttributeAsString(instancia, "nomeinst");
            boolean confirmadoPeloUsuario = XMLUtils.getAttributeAsBoolean(instancia, "confirmado");

            EntityDAO dao = dwfFacade.getDAOInstance(nomeIntancia);
            EntityMetaData emd = dao.getEntity();
            final String tableName = emd.getEntityObject(emd.getMainObject()).getTable();
            int databaseDialect = dao.getDatabaseType();

            // A screen already backed by a view cannot be converted again.
            if (DataDictionaryUtils.tabelaEhView(tableName)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03085", new IllegalStateException("A tela atual já utiliza uma VIEW como unidade de dados!"));
            }

            atualizTipoForm(nomeIntancia, dwfFacade);

            TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
            int registrosTabela = helper.getRegistrosTabela(tableName);
            // If the table holds rows, the client gets the row count and the call is cancelled.
            // The client is expected to repeat it with confirmado=true. The catch below marks the
            // transaction rollback-only, so work done earlier in this call's transaction is
            // undone.
            if (!confirmadoPeloUsuario && registrosTabela > 0) {
                ctx.addClientEvent("confirmacao.conversao.view.com.registros",
                        new Element("event").setAttribute("numregistros", String.valueOf(registrosTabela)));
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E03086",
                        new ServiceCanceledException());
            }

            final StringBuilder aliasFields = new StringBuilder();
            final StringBuilder valuesDefault = new StringBuilder();

            List<String> keys = new ArrayList<String>();
            for (Object element : dao.getEntity().getEntityKey().getMembers()) {
                EntityKeyMember m = (EntityKeyMember) element;
                keys.add(m.getFieldName());
            }

            Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getPersistentFieldsByName();

            for (EntityPropertyDescriptor epd : fieldsByName.values()) {
                EntityField field = epd.getField();
                String fieldName = field.getName();
                String valueDefault = getDefaultValueForType(databaseDialect, field.getSqlType());

                // Key fields receive the PKOrder attribute, so the view keeps the table's key
                // definition. The field's user object must be a map holding nuCampo.
                if (keys.contains(fieldName)) {
                    Map userField = (Map) epd.getField().getUserObject();
                    BigDecimal nuCampo = (BigDecimal) userField.get("nuCampo");
                    helper.definirAtributoComoPK(tableName, nuCampo);
                }

                // Both builders get their separator together, so column names and select
                // expressions stay aligned by position.
                if (aliasFields.length() != 0) {
                    aliasFields.append(",");
                    valuesDefault.append(",");
                }

                aliasFields.append(fieldName);
                valuesDefault.append(valueDefault);
                valuesDefault.append(" AS ");
                valuesDefault.append(fieldName);
            }

            // A tabela só é trocada pela view depois que a transação for confirmada
            TXManagerUtil.addOnSucessListener(new Runnable() {

                public void run() {
                    JdbcWrapper jdbc = null;

                    try {
                        jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
                        jdbc.openSession();

                        // Dialect 0 drops referencing constraints through CASCADE CONSTRAINTS.
                        // Dialect 1 has no such clause, so foreign keys from AD_ tables are
                        // dropped first; a plain DROP TABLE is refused while another table's
                        // foreign key points at it.
                        if (jdbc.getDialect() == 0) {
                            NativeSql sqlDropTable = new NativeSql(jdbc);
                        	sqlDropTable.executeUpdate("DROP TABLE " + tableName + " CASCADE CONSTRAINTS");
                        } else if (jdbc.getDialect() == 1) {

                        	removerFKReferenciasAdicionais(jdbc, dao, tableName);

                            NativeSql sqlDropTable = new NativeSql(jdbc);
                        	sqlDropTable.executeUpdate("DROP TABLE " + tableName);
                        } else {
                            // Thrown inside the try, so the catch below still sets the status
                            // message before rethrowing.
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07094", new Exception("Não foi possível criar a view, dialeto não suportado"));
                        }

                        // The view returns a single row of type defaults, with the same name and
                        // columns as the dropped table. For example, CODIGO NUMERIC and NOME
                        // VARCHAR give: CREATE VIEW T (CODIGO,NOME) AS SELECT 1.0 AS CODIGO,'' AS
                        // NOME FROM DUAL.
                        NativeSql sqlCreateView = new NativeSql(jdbc);
                        sqlCreateView.appendSql(" CREATE VIEW ");
                        sqlCreateView.appendSql(tableName);
                        sqlCreateView.appendSql(" (");
                        sqlCreateView.appendSql(aliasFields.toString());
                        sqlCreateView.appendSql(") AS SELECT ");
                        sqlCreateView.appendSql(valuesDefault.toString());

                        sqlCreateView.appendSql(" FROM DUAL ");

                        sqlCreateView.executeUpdate();

                        // The entity's cached metadata still describes the table, so it is
                        // reloaded after the object changes.
                        dwfFacade.restartEntity(nomeIntancia);
                    } catch (Exception e) {
                        ServiceContext servCtx = ServiceContext.getCurrent();
                        servCtx.setStatusMessage("Não foi possível criar fisicamente no banco a view personalizada");
                        servCtx.setStatus(0);

                        PersistenceError.throwMe(e);
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception e) {
            // Undoes the dictionary changes, and the success listener is not run.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    void removerFKReferenciasAdicionais(JdbcWrapper jdbc, EntityDAO dao, String targetTable) throws Exception {
        for(EntityReference ref : dao.getEntity().getEntityReferences().values()) {
        	String originTable = ref.getTargetEntity();

        	// Each reference's target entity name is used as a table name. Only names starting
        	// with AD_ have their foreign keys dropped.
        	if(!originTable.startsWith("AD_")) { // tabela não adicional.
        		continue;
        	}

            // Lists the foreign keys declared on originTable. Only those whose referenced table
            // equals targetTable exactly, case included, are dropped below.
            String fkQuery = "SELECT  object_name(parent_object_id) ParentTableName," +
                    " object_name(referenced_object_id) RefTableName, " +
                    " name FROM sys.foreign_keys " +
                    " WHERE parent_object_id = object_id('"+originTable+"')";

            NativeSql sqlQueryFKsByTable = new NativeSql(jdbc);
            sqlQueryFKsByTable.appendSql(fkQuery);
            ResultSet rs = sqlQueryFKsByTable.executeQuery();

            while (rs.next()) {
                if(targetTable.equals(rs.getString("RefTableName"))) {
                    String fkName = rs.getString("name");
                    NativeSql sqlDropFK = new NativeSql(jdbc);
                    sqlDropFK.executeUpdate("ALTER TABLE " + originTable + " DROP CONSTRAINT " + fkName);
                }
            }
        }
    }

    public void definirCampoComoPK(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();

            String nomeTab = XMLUtils.getAttributeAsString(ctx.getRequestBody().getChild("params"), "nomeTab");
            BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("params"), "nuCampo");

            TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
            helper.definirAtributoComoPK(nomeTab, nuCampo);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    public void removerCampoPK(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            Element campomElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(campomElem, "nuCampo");
            String nomeTab = XMLUtils.getAttributeAsString(campomElem, "nomeTab");
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();

            // Keeps at least one key field. A count of 0 is refused as well.
            if (getQuantidadePKsTabela(dwfEntityFacade, nomeTab) <= 1) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03087", new IllegalStateException("A unidade de dados dessa tela, requer no mínimo uma PK."));
            }

            // Removes this field's PKOrder attribute. The remaining key positions are then
            // renumbered so they have no gap.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("dd.AtributoCampo", " this.numeroCampo = ? AND this.nome = ? ", new Object[] { nuCampo, KEY_PK }));

            reordenarCamposPK(nomeTab);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    private int getQuantidadePKsTabela(EntityFacade entityFacade, String nomeTab) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        int qtdPKs = 0;

        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT COUNT(CAM.NUCAMPO) AS QTDPKS ");
            sql.appendSql(" FROM TDDCAM CAM ");
            sql.appendSql(" INNER JOIN TDDPCO PCO ON(PCO.NUCAMPO = CAM.NUCAMPO) ");
            sql.appendSql(" WHERE CAM.NOMETAB = :NOMETAB ");
            sql.appendSql(" AND PCO.NOME = 'PKOrder' ");
            sql.setNamedParameter("NOMETAB", nomeTab);

            ResultSet rs = sql.executeQuery();
            // COUNT returns exactly one row. The result stays 0 if nothing is read.
            while (rs.next()) {
                qtdPKs = rs.getInt("QTDPKS");
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return qtdPKs;
    }

    /**
     * Renumbers the remaining key fields 1..n in their current order. For example, positions 1, 3
     * and 4 become 1, 2 and 3. VALOR is stored as text and converted to a number so that 10 sorts
     * after 2. ORDER BY 2 refers to that converted column.
     */
    private void reordenarCamposPK(String nomeTab) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbcWrapper);
        if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
            sql.appendSql(" SELECT P.NUCAMPO,CONVERT(NUMERIC,CONVERT(VARCHAR, P.VALOR)) AS VALOR ");
        } else {
            sql.appendSql(" SELECT P.NUCAMPO,convertToNumber(P.VALOR) AS VALOR ");
        }

        sql.appendSql(" FROM TDDPCO P ");
        sql.appendSql(" INNER JOIN TDDCAM C ON(C.NUCAMPO = P.NUCAMPO) ");
        sql.appendSql(" WHERE C.NOMETAB = :NOMETAB ");
        sql.appendSql(" AND P.NOME = 'PKOrder' ");
        sql.appendSql(" ORDER BY 2 ");
        sql.setNamedParameter("NOMETAB", nomeTab);
        ResultSet rs = sql.executeQuery();

        int ordemPK = 0;
        while (rs.next()) {
            ordemPK++;
            BigDecimal nuCampo = rs.getBigDecimal("NUCAMPO");
            reordenarPK(nuCampo, ordemPK);
        }
    }

    private void reordenarPK(BigDecimal nuCampo, int ordemPK) throws Exception {
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
        AtributoCampoVO atributoVO = null;
        PersistentLocalEntity atributoNotaEntity = null;

        // dd.AtributoCampo is keyed by (field number, attribute name).
        atributoNotaEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo", new Object[] { nuCampo, KEY_PK });
        atributoVO = (AtributoCampoVO) atributoNotaEntity.getValueObject();

        // The new position is stored as text, matching how VALOR is read back.
        atributoVO.setValor(String.valueOf(ordemPK));
        atributoNotaEntity.setValueObject(atributoVO);
    }

    /**
     * Gives the literal each column shows in the view. Types not listed get NULL. The date default
     * is the literal 01/01/1970 in each dialect's syntax.
     */
    private String getDefaultValueForType(int databaseDialect, int type) {
        String valorDefault = "NULL";
        switch (type) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
            valorDefault = "1.0";
            break;
        case Types.CHAR:
        case Types.VARCHAR:
            valorDefault = "''";
            break;
        case Types.INTEGER:
            valorDefault = "0";
            break;
        case Types.DATE:
        case Types.TIMESTAMP:
            if ( databaseDialect == 1 ) {
                valorDefault = " DATEADD(DAY, DATEDIFF(DAY, 0, '01/01/1970'), 0) ";
            } else {
                valorDefault = " TO_DATE('01/01/1970') ";
            }
            break;
        case Types.BLOB:
            if ( databaseDialect == 1 ) {
                valorDefault = " CAST(NULL AS IMAGE) ";
            } else {
                valorDefault = " EMPTY_BLOB() ";
            }
        }

        return valorDefault;
    }

    public void createUserRelationship(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
            jdbc = coreFacade.getJdbcWrapper();

            Element relationshipElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relationship");
            BigDecimal localInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "localInstanceNum");
            BigDecimal targetInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "targetInstanceNum");
            List fields = relationshipElem.getChildren("field");

            InstanciaVO instanciaLocal = (InstanciaVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", localInstanceNum);
            // A child instance is resolved through its parent's entity.
            String nomeEntidadeLocal = (instanciaLocal.getNumeroPai() == null) ? instanciaLocal.getNome() : instanciaLocal.getInstanciaPai().getNome();
            EntityDAO localDao = DataDictionaryUtils.getDao(nomeEntidadeLocal, EntityFacadeFactory.getDWFFacade());

            String targetInstanceName = ((InstanciaVO) coreFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", targetInstanceNum)).getNome();

            // A local field named exactly like the target instance blocks the relationship.
            for (Object fieldName : localDao.getSQLProvider().getAllFieldsByName().keySet()) {
                if (targetInstanceName.equals(fieldName)) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Não é permitido efetuar a ligação da instância '");
                    msg.append(instanciaLocal.getNome());
                    msg.append("' para a instâcia '");
                    msg.append(targetInstanceName);
                    msg.append("' pois a instância '");
                    msg.append(instanciaLocal.getNome());
                    msg.append("' possui um campo com o nome '");
                    msg.append(targetInstanceName);
                    msg.append("'.");

                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03088", new IllegalArgumentException(msg.toString()));
                }
            }

            if ((localInstanceNum == null) || (targetInstanceNum == null)) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03089", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'relationship'."));
            }

            DataDictionaryUtils.validarNovaLigacao(coreFacade, localInstanceNum, targetInstanceNum, fields, false);

            InstanciaVO instanciaDestinoVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc, localInstanceNum, targetInstanceNum);
            // From here on, the target is the instance chosen for the additional relationship,
            // which may differ from the requested one.
            targetInstanceNum = instanciaDestinoVO.getNumero();

            // Keeps the field pairs in request order. A repeated localField keeps its first
            // position but takes the last targetField given.
            LinkedHashMap<BigDecimal, BigDecimal> campos = new LinkedHashMap<BigDecimal, BigDecimal>();

            Iterator ite = fields.iterator();
            while (ite.hasNext()) {
                Element fieldElem = (Element) ite.next();
                BigDecimal targetFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "targetField");
                BigDecimal localFieldNum = XMLUtils.getAttributeAsBigDecimal(fieldElem, "localField");
                if ((targetFieldNum == null) || (localFieldNum == null)) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03090", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'."));
                }
                campos.put(localFieldNum, targetFieldNum);
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            EntityDAO destinoDAO = dwfEntityFacade.getDAOInstance(ControleUtils.getNomeEntidade(instanciaDestinoVO));

            boolean criarConstraintFK = true;

            EntityMetaData em = destinoDAO.getEntity();

            // No physical foreign key is created when the target has a composite key or reads its
            // data from another datasource.
            if ((em.getEntityKey().getMembers().size() > 1) || (em.getDatasourceForData() != null)) {
                criarConstraintFK = false;
            }

            DataDictionaryUtils.criarRelacionamentoAdicional(localInstanceNum, targetInstanceNum, campos, criarConstraintFK, false);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    public void createUserTable(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            Element tableElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
            Element pkElem = XMLUtils.getRequiredChild(tableElem, "pk");
            List pkFieldElement = pkElem.getChildren("field");
            // At least one PK field is required. This also guarantees pkFields is non-empty when
            // the hierarchy block takes its first element.
            if (pkFieldElement.isEmpty()) {
                throw (IllegalAccessException)SKError.registry(TSLevel.ERROR, "CORE_E03091", new IllegalAccessException("Erro interno: Os campos de PK não foram definidos na requisição."));
            }
            String instcName = XMLUtils.getAttributeAsString(tableElem, "name");
            String tipoForm = XMLUtils.getAttributeAsString(tableElem, "tipoForm");
            String tableDescription = XMLUtils.getAttributeAsString(tableElem, "description");
            BigDecimal parentEntityNum = XMLUtils.getAttributeAsBigDecimal(tableElem, "parentEntity");
            String mask = XMLUtils.getAttributeAsString(tableElem, "mask");
            String presField = XMLUtils.getAttributeAsString(tableElem, "presField");
            String presFieldDesc = XMLUtils.getAttributeAsString(tableElem, "presFieldDesc");
            String autoNumFieldName = XMLUtils.getAttributeAsString(pkElem, "autoNumField");
            // Uppercased to match the field names, which are uppercased as they are read, when the
            // field is looked up by name after the table is created.
            if (autoNumFieldName != null) {
                autoNumFieldName = autoNumFieldName.toUpperCase();
            }

            // Only name and description are required. tipoForm, parentEntity, mask and the
            // presentation field are optional.
            if (instcName == null || tableDescription == null) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03092", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'table'."));
            }

            // A request name of "cliente" yields both table and instance "AD_CLIENTE".
            String tableName = "AD_" + instcName.toUpperCase();
            String instanceName = tableName;
            jdbc = coreEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Connection connection = jdbc.getConnection();
            DatabaseMetaData dbmd = connection.getMetaData();
            String extraNameChars = dbmd.getExtraNameCharacters();
            // The table name is concatenated into the CREATE TABLE text, so it is limited to
            // letters, digits, '_' and the driver's extra name characters. Field names and
            // presField get the same check for the same reason.
            this.checkIdentifier(tableName, extraNameChars);
            // Any column returned for this name in the current user's schema means the table
            // already exists physically.
            if (dbmd.getColumns(null, dbmd.getUserName(), tableName, null).next()) {
                throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03093", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' no banco de dados."));
            }

            // Finding the entry is the error case. The normal path continues in the
            // FinderException handler, which holds the rest of the method.
            try {
                coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", tableName);
                throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03094", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' registrada no dicionário de dados do sistema."));
            } catch (FinderException e) {
                // The table is not yet in the data dictionary, so it can be created.
                if (!coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[]{instanceName})).isEmpty()) {
                    throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03095", new MGEModelException("Já existe uma instancia o nome '" + instanceName + "' no dicionário de dados do sistema."));
                }

                Map fkFieldsMap = new LinkedHashMap();
                Map fieldsVO = new HashMap();
                StringBuffer pkFieldsBuf = new StringBuffer();
                StringBuffer fieldsBuf = new StringBuffer();
                EntityDAO parentDAO = null;
                if (parentEntityNum != null) {
                    InstanciaVO parentInstanceVO = (InstanciaVO)coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", parentEntityNum);
                    parentDAO = dwfEntityFacade.getDAOInstance(parentInstanceVO.getNome());
                    FinderWrapper campoSample = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", (Object[])null);
                    Iterator ite = parentDAO.getEntity().getEntityKey().getMembers().iterator();

                    // Copies the parent's key fields into the new table as part of its primary key.
                    while(ite.hasNext()) {
                        EntityKeyMember keyMember = (EntityKeyMember)ite.next();
                        campoSample.setFinderArguments(new Object[]{parentInstanceVO.getNomeTabela(), keyMember.getFieldName()});
                        Collection campoVOCollection = coreEntityFacade.findByDynamicFinderAsVO(campoSample);
                        if (campoVOCollection.isEmpty()) {
                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03096", new IllegalStateException("Erro interno: Campo '" + parentInstanceVO.getNome() + "->" + keyMember.getFieldName() + "' não encontrado no dicionário de dados do sistema."));
                        }

                        CampoVO camVO = (CampoVO)campoVOCollection.iterator().next();
                        // An instance may not share its name with any of the parent's key fields.
                        if (instanceName.equals(camVO.getNome())) {
                            StringBuilder msg = new StringBuilder();
                            msg.append("Não é permitido criar instâncias cujo o nome seja igual a algum campo da entidade pai.");
                            msg.append(" Esta nova instância ('");
                            msg.append(instanceName);
                            msg.append("') possui o mesmo nome de um campo da entidade pai (");
                            msg.append(parentInstanceVO.getNome());
                            msg.append("->");
                            msg.append(instanceName);
                            msg.append(")");
                            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03097", new IllegalArgumentException(msg.toString()));
                        }

                        Collection fieldOptions = new ArrayList();
                        Iterator optionIte = camVO.getOpcoes().iterator();

                        while(optionIte.hasNext()) {
                            OpcaoCampoVO optionVO = (OpcaoCampoVO)optionIte.next();
                            ((DynamicVO)optionVO).setPrimaryKey(null);
                            optionVO.setNumeroCampo(null);
                            fieldOptions.add(optionVO);
                        }

                        // The parent's field number must be captured here, before setNumero(null)
                        // clears it. The relationship built at the end maps this number to the
                        // copied field. LinkedHashMap keeps the parent key order.
                        fkFieldsMap.put(camVO.getNome(), camVO.getNumero());
                        ((DynamicVO)camVO).setPrimaryKey(null);
                        ((DynamicVO)camVO).clearReferences();
                        camVO.setNomeTabela(tableName);
                        camVO.setNumero(null);
                        camVO.setAdicional("S");
                        camVO.setOpcoes(fieldOptions);
                        fieldsVO.put(camVO.getNome(), camVO);
                        if (fieldsBuf.length() > 0) {
                            fieldsBuf.append(", ");
                        }

                        fieldsBuf.append(this.getAtomicFieldSQLScript(camVO.getNome(), camVO.getApresentacao(), camVO.getTipo(), true));
                        if (pkFieldsBuf.length() > 0) {
                            pkFieldsBuf.append(", ");
                        }

                        pkFieldsBuf.append(camVO.getNome());
                    }
                }

                String maskName = null;
                Collection pkFields = new ArrayList();
                // Request PK fields get negative orders ending at -1, so they sort ahead of fields
                // with non-negative orders. With three PK fields the orders are -3, -2 and -1, and
                // the IDTAREFA field added for "FF" forms then gets 0. Fields copied from the
                // parent keep the order they had there.
                int order = -pkFieldElement.size();
                Iterator pkFieldIte = pkFieldElement.iterator();

                while(pkFieldIte.hasNext()) {
                    Element fieldElement = (Element)pkFieldIte.next();
                    String fieldName = XMLUtils.getAttributeAsString(fieldElement, "id");
                    String fieldPresentationType = XMLUtils.getAttributeAsString(fieldElement, "presentationType");
                    String fieldType = XMLUtils.getAttributeAsString(fieldElement, "type");
                    String fieldDescription = XMLUtils.getAttributeAsString(fieldElement, "description");
                    if (fieldName == null) {
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03098", new IllegalArgumentException("Erro interno: Informe o atributo 'id' para o elemento 'field'."));
                    }

                    fieldName = fieldName.toUpperCase();
                    this.checkIdentifier(fieldName, extraNameChars);
                    CampoVO fieldVO = (CampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
                    fieldVO.setNome(fieldName);
                    fieldVO.setTipoApresentacao(fieldPresentationType);
                    fieldVO.setTipo(fieldType);
                    fieldVO.setNomeTabela(tableName);
                    fieldVO.setDescricao(fieldDescription);
                    fieldVO.setAdicional("S");
                    fieldVO.setPermitePesquisa("S");
                    fieldVO.setVisivelGridPesquisa("S");
                    fieldVO.setOrdem(BigDecimalUtil.valueOf(order));
                    // Rejects a PK field named like a field copied from the parent or an earlier
                    // PK field of the request.
                    if (fieldsVO.containsKey(fieldName)) {
                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03099", new IllegalStateException("O campo '" + fieldName + "' já foi criado ou é parte da ligação com a fonte de dados principal."));
                    }

                    // checkIdentifier accepts digits anywhere, so a leading digit is rejected
                    // separately.
                    if (Character.isDigit(fieldName.charAt(0))) {
                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05700", new IllegalStateException("Não são permitidos nomes começando com números. Por favor, informe outro nome."));
                    }

                    fieldsVO.put(fieldName, fieldVO);
                    fieldVO.setOpcoes(this.getFieldOptions(fieldElement, XMLUtils.getAttributeAsString(fieldElement, "defaultOption")));
                    Collection<Element> fieldAttributes = fieldElement.getChildren("attribute");
                    if (!fieldAttributes.isEmpty()) {
                        Map<String, AtributoCampoVO> attributes = new HashMap();
                        Iterator attributeIte = fieldAttributes.iterator();

                        while(attributeIte.hasNext()) {
                            Element attributeElement = (Element)attributeIte.next();
                            String name = attributeElement.getAttributeValue("name");
                            String value = attributeElement.getAttributeValue("value");
                            AtributoCampoVO atributoCampoVO = (AtributoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                            atributoCampoVO.setNome(name);
                            atributoCampoVO.setValor(value);
                            attributes.put(name, atributoCampoVO);
                            // If several PK fields carry this attribute, the last one read wins.
                            if ("mascaraHierarquia".equals(name)) {
                                maskName = value;
                            }
                        }

                        fieldVO.setAtributos(attributes);
                    }

                    if (fieldsBuf.length() > 0) {
                        fieldsBuf.append(", ");
                    }

                    fieldsBuf.append(this.getAtomicFieldSQLScript(fieldName, fieldPresentationType, fieldType, true));
                    if (pkFieldsBuf.length() > 0) {
                        pkFieldsBuf.append(", ");
                    }

                    pkFieldsBuf.append(fieldName);
                    pkFields.add(fieldName);
                    order++;
                }

                // "FF" forms get an IDTAREFA column, VARCHAR(100) in the table and marked not
                // visible, which is not part of the primary key.
                if ("FF".equals(tipoForm)) {
                    String nomeCampo = "IDTAREFA";
                    CampoVO fieldVO = (CampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
                    fieldVO.setNome(nomeCampo);
                    fieldVO.setTipoApresentacao("P");
                    fieldVO.setTipo("S");
                    fieldVO.setNomeTabela(tableName);
                    fieldVO.setDescricao("Tarefa");
                    fieldVO.setAdicional("S");
                    fieldVO.setOrdem(BigDecimalUtil.valueOf(order));
                    Map<String, AtributoCampoVO> attributes = new HashMap();
                    AtributoCampoVO attributeVO = (AtributoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                    attributeVO.setNome("visivel");
                    attributeVO.setValor("N");
                    attributes.put("visivel", attributeVO);
                    fieldVO.setAtributos(attributes);
                    fieldsVO.put(nomeCampo, fieldVO);
                    if (fieldsBuf.length() > 0) {
                        fieldsBuf.append(",");
                    }

                    fieldsBuf.append(nomeCampo).append(" ").append(" VARCHAR(100) ");
                    order++;
                }

                if (mask != null) {
                    // Hierarchical tables get degree, analytic and parent-key fields.
                    String pkFieldName = (String)pkFields.iterator().next();
                    String grau = "GRAU";
                    String analitico = "ANALITICO";
                    String pai = pkFieldName + "PAI";
                    fieldsVO.put(grau, this.buildHierarchyFieldVO(grau, "Grau", null, "I", tableName, false));
                    CampoVO analiticoCampoVO = this.buildHierarchyFieldVO(analitico, "Analítico", "P", "S", tableName, true);
                    Collection<OpcaoCampoVO> opcoes = new ArrayList();
                    OpcaoCampoVO simVO = (OpcaoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
                    simVO.setOpcao("Sim");
                    simVO.setValor("S");
                    OpcaoCampoVO naoVO = (OpcaoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
                    naoVO.setOpcao("Não");
                    naoVO.setValor("N");
                    opcoes.add(simVO);
                    opcoes.add(naoVO);
                    analiticoCampoVO.setOpcoes(opcoes);
                    Map<String, AtributoCampoVO> attributes = new HashMap();
                    AtributoCampoVO atributoCampoVO = (AtributoCampoVO)ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                    atributoCampoVO.setNome("UITabName");
                    atributoCampoVO.setValor("__main");
                    attributes.put("UITabName", atributoCampoVO);
                    analiticoCampoVO.setAtributos(attributes);
                    fieldsVO.put(analitico, analiticoCampoVO);
                    fieldsVO.put(pai, this.buildHierarchyFieldVO(pai, pkFieldName + " pai", null, "I", tableName, false));
                    if (presField != null && presFieldDesc != null) {
                        this.checkIdentifier(presField, extraNameChars);
                        CampoVO apresentacaoCampoVO = this.buildHierarchyFieldVO(presField, presFieldDesc, null, "S", tableName, true);
                        apresentacaoCampoVO.setApresentacao("S");
                        apresentacaoCampoVO.setVisivelGridPesquisa("S");
                        apresentacaoCampoVO.setPermitePesquisa("S");
                        fieldsVO.put(presField, apresentacaoCampoVO);
                    }

                    // Column order in the DDL is GRAU, ANALITICO with a database default of 'S',
                    // the parent column, then the presentation field when both presField and
                    // presFieldDesc are given.
                    if (fieldsBuf.length() > 0) {
                        fieldsBuf.append(",");
                    }

                    fieldsBuf.append(this.getAtomicFieldSQLScript(grau, null, "T", false));
                    fieldsBuf.append(",");
                    fieldsBuf.append(this.getAtomicFieldSQLScript(analitico, "F", "S", false));
                    fieldsBuf.append(" DEFAULT 'S',");
                    fieldsBuf.append(this.getAtomicFieldSQLScript(pai, null, "I", false));
                    if (presField != null && presFieldDesc != null) {
                        fieldsBuf.append(",");
                        fieldsBuf.append(this.getAtomicFieldSQLScript(presField, null, "S", true));
                    }
                }

                TabelaVO tabVO = (TabelaVO)ValueObjectManager.getSingleton().getValueObjectProxy(TabelaVO.class);
                tabVO.setNome(tableName);
                tabVO.setDescricao(tableDescription);
                tabVO.setTipoNumeracao(autoNumFieldName == null ? "M" : "A");
                tabVO.setAdicional("S");
                tabVO.setCampos(new ArrayList(fieldsVO.values()));
                PersistentLocalEntity tableEntity = coreEntityFacade.createEntity("dd.Tabela", tabVO);
                tabVO = (TabelaVO)tableEntity.getValueObject();
                // The auto-number field can only be resolved once the table and its fields exist
                // in the dictionary. Its name must match a field sent or copied, after
                // uppercasing, or the request fails.
                if (autoNumFieldName != null) {
                    FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[]{tableName, autoNumFieldName});
                    Collection c = coreEntityFacade.findByDynamicFinder(finder);
                    if (c.isEmpty()) {
                        throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E03100", new MGEModelException("Erro interno: O campo informado para autonumeração não foi encontrado na entidade."));
                    }

                    PersistentLocalEntity campoEntity = (PersistentLocalEntity)c.iterator().next();
                    // The first key value of the field entity is its field number.
                    BigDecimal nuCampo = (BigDecimal)((EntityPrimaryKey)campoEntity.getPrimaryKey()).getValues()[0];
                    tabVO.setCampoAutoNum(nuCampo);
                    tableEntity.setValueObject(tabVO);
                }

                InstanciaVO instVO = (InstanciaVO)ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);
                instVO.setNome(instanceName);
                instVO.setDescricao(tableDescription);
                instVO.setNomeTabela(tableName);
                instVO.setAdicional("S");
                if (tipoForm != null) {
                    instVO.setTipoForm(tipoForm);
                }

                PersistentLocalEntity instEntity = coreEntityFacade.createEntity("dd.Instancia", instVO);
                // The instance number is returned to the caller in the "instancia" element at the
                // end.
                BigDecimal nuInstancia = (BigDecimal)((EntityPrimaryKey)instEntity.getPrimaryKey()).getValues()[0];
                // With a copied parent key CODEMP and a PK field ID this becomes "CREATE TABLE
                // AD_CLIENTE ( <fields> , CONSTRAINT PK_AD_CLIENTE PRIMARY KEY (CODEMP, ID))".
                // Parent key fields are always listed before the request's PK fields.
                StringBuffer createSQLBuf = new StringBuffer("CREATE TABLE ${table.name} ( ${fields} , CONSTRAINT PK_${table.name} PRIMARY KEY (${pk.names}))");
                StringUtils.replaceString("${table.name}", tableName, createSQLBuf, true);
                StringUtils.replaceString("${fields}", fieldsBuf.toString(), createSQLBuf, true);
                StringUtils.replaceString("${pk.names}", pkFieldsBuf.toString(), createSQLBuf, true);
                // Copies for the anonymous Runnable, which can only capture effectively final
                // locals.
                EntityDAO finalParentDao = parentDAO;
                boolean isHierarchy = mask != null;
                // The physical table is created and registered only after the transaction commits.
                TXManagerUtil.addOnSucessListener(new Runnable() {
                    @Override
                    public void run() {
                        JdbcWrapper jdbcWrapper = null;

                        try {
                            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                            jdbcWrapper.openSession();
                            Statement stm = jdbcWrapper.getConnection().createStatement();
                            stm.executeUpdate(createSQLBuf.toString());
                            EventListener eventListener = null;
                            // Hierarchy tables are registered with HierarquiaListener, named by
                            // class, with no listener instance.
                            if (isHierarchy) {
                                eventListener = new EventListener() {
                                    public String getClassName() {
                                        return HierarquiaListener.class.getName();
                                    }

                                    public Map getExcludeMethods() {
                                        return null;
                                    }

                                    public Map getIncludeMethods() {
                                        return null;
                                    }

                                    public PersistenceEventListener getListenerInstance() {
                                        return null;
                                    }

                                    public void setListenerInstance(PersistenceEventListener l) {
                                    }
                                };
                            }

                            // Metadata is read from the physical table, so this must follow the
                            // CREATE TABLE.
                            EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(instanceName, eventListener, jdbcWrapper.getConnection());
                            dwfEntityFacade.registryEntity(entity);
                            TelasAdicionaisBean.this.sendClusterEventCreateEntity(instanceName, BooleanUtils.toStringTrueFalse(isHierarchy));
                            // Only the first reference found is attached to the parent.
                            // refreshRelations makes the parent DAO pick it up.
                            if (finalParentDao != null) {
                                Collection c = EntityLoadingUtils.getReferencesForInstance(finalParentDao.getEntity().getName(), jdbcWrapper.getConnection(), instanceName);
                                if (!c.isEmpty()) {
                                    finalParentDao.getEntity().addEntityReference((EntityReference)c.iterator().next());
                                    finalParentDao.refreshRelations();
                                }
                            }
                        } catch (Exception e) {
                            ServiceContext servCtx = ServiceContext.getCurrent();
                            servCtx.setStatusMessage("Não foi possível criar fisicamente no banco a tabela personalizada");
                            servCtx.setStatus(0);
                            PersistenceError.throwMe(e);
                        } finally {
                            if (jdbcWrapper != null) {
                                jdbcWrapper.closeSession();
                            }

                        }

                    }
                });
                // Maps each parent key field number to the number of its copy in the new table, in
                // parent key order.
                if (parentEntityNum != null) {
                    LinkedHashMap<BigDecimal, BigDecimal> camposLigacao = new LinkedHashMap();
                    Iterator ite = fkFieldsMap.entrySet().iterator();

                    while(ite.hasNext()) {
                        Map.Entry fkFieldEntry = (Map.Entry)ite.next();
                        camposLigacao.put((BigDecimal)fkFieldEntry.getValue(), ((CampoVO)fieldsVO.get(fkFieldEntry.getKey())).getNumero());
                    }

                    LigacaoVO ligacaoVO = (LigacaoVO)ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
                    ligacaoVO.setExcluir("S");
                    DataDictionaryUtils.criarRelacionamentoAdicional(parentEntityNum, nuInstancia, camposLigacao, true, true, ligacaoVO);
                }

                // The mask parameter is created only when both a mask and a "mascaraHierarquia"
                // field attribute were sent.
                if (mask != null && maskName != null) {
                    DataDictionaryUtils.createMaskParameter(EntityFacadeFactory.getDWFFacade(), maskName, mask, "Máscara para " + tableDescription);
                }

                Element instanciaElement = new Element("instancia");
                instanciaElement.setAttribute("numero", nuInstancia.toString());
                ctx.getBodyElement().addContent(instanciaElement);
            }
        } catch (Exception e) {
            // Marks the container transaction for rollback so the dictionary rows created above
            // are undone.
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }

            JapeSession.close(hnd);
        }

    }

    /**
     * Rejects an empty name or one with a character other than a letter, digit, '_' or one of
     * extraNameChars. A null extraNameChars allows no extras. Character.isLetterOrDigit also
     * accepts non-ASCII letters. "AD_CLIENTE" passes, while "AD-CLIENTE" fails unless the driver
     * reports '-' as an extra character.
     */
    private void checkIdentifier(String name, String extraNameChars) {
        String extra = extraNameChars == null ? "" : extraNameChars;
        boolean valid = name.length() > 0;
        for (int i = 0; valid && i < name.length(); i++) {
            char c = name.charAt(i);
            valid = Character.isLetterOrDigit(c) || c == '_' || extra.indexOf(c) >= 0;
        }
        if (!valid) {
            throw new IllegalArgumentException("Nome inválido: '" + name + "'.");
        }
    }

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbCreate() throws CreateException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void importField(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element relationshipElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relationship");
			BigDecimal localInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "instanceNum");
			BigDecimal sourceInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "childInstanceNum");
			// Both instance numbers are required. A missing one fails before anything is read or
			// created.
			if(localInstanceNum == null || sourceInstanceNum == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03101",
						new IllegalArgumentException(
								"Erro interno: Informe todos os atributos do elemento 'relationship'."));
			}

			Element newFieldsElem = new Element("fields");
			Collection<Element> fields = relationshipElem.getChildren("field");
			InstanciaVO localInstanceVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia",
					localInstanceNum);
			InstanciaVO sourceInstanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreEntityFacade, jdbc, localInstanceNum, sourceInstanceNum);
			EntityDAO sourceDao = dwfEntityFacade.getDAOInstance(ControleUtils.getNomeEntidade(sourceInstanceVO));

			String localTableName = localInstanceVO.getNomeTabela();
			LinkedHashMap<BigDecimal, BigDecimal> camposRelacionamento = new LinkedHashMap<BigDecimal, BigDecimal>();
			StringBuffer createFieldsScript = new StringBuffer();
			Map<String, EntityPropertyDescriptor> sourceFieldsByName = sourceDao.getSQLProvider().getAllFieldsByName();
			// Dialect 0 is treated as Oracle here and in getOpcoesAndAlterTable. Every other
			// dialect gets the non-Oracle syntax.
			boolean isOrcl = EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect() == 0;
			for (Element fieldElem : fields) {
				String sourceFieldName = XMLUtils.getAttributeAsString(fieldElem, "name");
				String localFieldName = XMLUtils.getAttributeAsString(fieldElem, "localName");
				String localFieldDescription = XMLUtils.getAttributeAsString(fieldElem, "description");
				if(sourceFieldName == null || localFieldDescription == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03102",
							new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'."));
				}

				// localName is optional and defaults to the source field name.
				if(localFieldName == null) {
					localFieldName = sourceFieldName;
				}
				localFieldName = localFieldName.toUpperCase();
				// Columns added to a non-additional table get the AD_ prefix. Upper-casing first
				// stops a double prefix: "preco" becomes "AD_PRECO", and "ad_preco" also becomes
				// "AD_PRECO".
				if(!"S".equals(localInstanceVO.getAdicional()) && !localFieldName.startsWith("AD_")) {
					localFieldName = "AD_" + localFieldName;
				}
				// Validation runs after upper-casing and prefixing, because localFieldName is
				// concatenated directly into the DDL at 210. Only names that pass this check reach
				// the script.
				if(!isNomeColunaValido(localFieldName)) {
					throw new IllegalArgumentException("Nome de campo inválido: '" + localFieldName + "'.");
				}

				// Rejects a name that already exists in the dictionary for the local table.
				Collection fieldsByName = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Campo",
						"this.nomeTabela = ? and this.nome = ?", new Object[] { localTableName, localFieldName, }));
				if(!fieldsByName.isEmpty()) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03103",
							new IllegalArgumentException("Já existe um campo nesta tabela com o nome '" + localFieldName
									+ "'.\nPor favor escolha outro nome para o campo."));
				}

				// Obter o campo da tabela original
				Collection fieldsCollection = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo",
						"this.nome = ? and this.nomeTabela = ?",
						new Object[] { sourceFieldName, sourceInstanceVO.getNomeTabela() }));
				if(fieldsCollection.isEmpty()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03104",
							new IllegalStateException("Erro interno: O campo '" + sourceFieldName
									+ "' não foi encontrado na tabela '" + sourceInstanceVO.getNomeTabela() + "'."));
				}
				// If several dictionary rows match, the first one is used.
				CampoVO sourceFieldVO = (CampoVO) fieldsCollection.iterator().next();

				// Copia as propriedades, com exceção da chave primária, o ID e o nome
				CampoVO newLocalFieldVO = (CampoVO) ((DynamicVO) sourceFieldVO).buildClone();
				((DynamicVO) newLocalFieldVO).setPrimaryKey(null);
				((DynamicVO) newLocalFieldVO).clearReferences();
				newLocalFieldVO.setNumero(null);
				newLocalFieldVO.setOrdem(null);
				newLocalFieldVO.setNomeTabela(localTableName);
				newLocalFieldVO.setNome(localFieldName);
				newLocalFieldVO.setDescricao(localFieldDescription);
				newLocalFieldVO.setAdicional("S"); // Campo criado pelo usuário

				// Cria o campo e atualiza a tabela para incluí-lo
				PersistentLocalEntity newLocalFieldEntity = coreEntityFacade.createEntity("dd.Campo", newLocalFieldVO);
				// The first key value of the created entity is the new field number.
				BigDecimal numeroNovoCampo = (BigDecimal) ((EntityPrimaryKey) newLocalFieldEntity.getPrimaryKey())
						.getValues()[0];

				// Obtem o tipo do campo na base e normaliza
				DBColumnMetadata cm = sourceDao.getSQLProvider().getAllFieldsByName().get(sourceFieldName).getColumnMetadata();
				String fieldType = "";
				// The source column type is copied with its size. NUMERIC(10,2) becomes
				// NUMBER(10,2), and VARCHAR(40) becomes VARCHAR2(40) on Oracle or VARCHAR(40)
				// otherwise. Any other type aborts the whole import, so the dd.Campo row created
				// at 153 is rolled back.
				switch(cm.getSqlDataType()) {
					case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: {
						fieldType = "NUMBER(" + cm.getColumnSize() + "," + cm.getDecimalDigits() + ")";
						break;
					}

					case java.sql.Types.DATE: case java.sql.Types.TIMESTAMP: {
						fieldType = isOrcl ? "DATE" : "DATETIME";
						break;
					}

					case java.sql.Types.VARCHAR: {
						fieldType = isOrcl ? "VARCHAR2(" : "VARCHAR(";
						fieldType += cm.getColumnSize() + ")";
						break;
					}

					case java.sql.Types.CHAR: {
						fieldType = "CHAR(" + cm.getColumnSize() + ")";
						break;
					}

					case java.sql.Types.INTEGER: {
						fieldType = "INT";
						break;
					}

					case java.sql.Types.SMALLINT: {
						fieldType = "SMALLINT";
						break;
					}

					case java.sql.Types.FLOAT: {
						fieldType = "FLOAT";
						break;
					}

					default: {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05651",
								new IllegalStateException(
										"Não é possível importar o campo referenciado. O tipo do campo no banco de dados não foi reconhecido: java.sql.Types."
												+ cm.getSqlDataType()));
					}
				}

				// Maps each new local field number to its source field number. LinkedHashMap keeps
				// request order, which is the pairing order passed to criarRelacionamentoAdicional
				// at 304.
				camposRelacionamento.put(numeroNovoCampo, sourceFieldVO.getNumero());

				// Builds a comma-separated list, for example "AD_A NUMBER(10,2), AD_B CHAR(1)".
				if(createFieldsScript.length() > 0) {
					createFieldsScript.append(", ");
				}
				createFieldsScript.append(newLocalFieldVO.getNome()).append(" ").append(fieldType);

				Element newFieldElem = new Element("field");
				newFieldElem.setAttribute("nuCampo", numeroNovoCampo.toString());
				newFieldsElem.addContent(newFieldElem);

				// Logica para cria relacionamentos de campos importados
				EntityReference sourceRef = DataDictionaryUtils.getSearchRelationship(sourceInstanceVO.getNome(),
						sourceFieldsByName.get(sourceFieldName), dwfEntityFacade);
				// If the source field has a search relationship, the same relationship is rebuilt
				// from the new local field to the matching field of the target instance. Only the
				// first member of the reference is used.
				if(sourceRef != null) {

					FinderWrapper instanceFinder = new FinderWrapper("dd.Instancia", "this.nome = ?",
							new Object[] { sourceRef.getTargetEntity() });
					Collection<DynamicVO> resultInstance = coreEntityFacade.findByDynamicFinderAsVO(instanceFinder);
					DynamicVO resultInstanceVO = resultInstance.iterator().next();

					InstanciaVO targetInsctanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreEntityFacade,
							jdbc, localInstanceVO.getNumero(), resultInstanceVO.asBigDecimal("numero"));

					DynamicReferenceLink dynaRefLink = (DynamicReferenceLink) sourceRef.getMembers().iterator().next();

					// This finds the dd.Campo row created at 153 in this same session.
					DynamicVO localFieldVO = getField(coreEntityFacade, localFieldName, localInstanceVO.getNomeTabela());
					DynamicVO targetFieldVO = getField(coreEntityFacade, dynaRefLink.getTargetField(), targetInsctanceVO.getNomeTabela());

					LinkedHashMap<BigDecimal, BigDecimal> campos = new LinkedHashMap<BigDecimal, BigDecimal>();
					campos.put(localFieldVO.asBigDecimal("numero"), targetFieldVO.asBigDecimal("numero"));

					DataDictionaryUtils.criarRelacionamentoAdicional(localInstanceVO.getNumero(),
							targetInsctanceVO.getNumero(), campos, false, false);
				}
			}

			// Script de alteração na tabela
			StringBuffer alterTableTemplate = new StringBuffer(
					isOrcl ? "ALTER TABLE ${TABLE_NAME} ADD (${FIELDS_SCRIPT})" : "ALTER TABLE ${TABLE_NAME} ADD ${FIELDS_SCRIPT}");
			// Oracle takes the column list in parentheses, for example "ALTER TABLE T ADD (AD_A
			// NUMBER(10,2), AD_B CHAR(1))". The other dialect gets the same list without them.
			StringUtils.replaceString("${TABLE_NAME}", localTableName, alterTableTemplate, true);
			StringUtils.replaceString("${FIELDS_SCRIPT}", createFieldsScript.toString(), alterTableTemplate,
					true);

			InstanciaVO instPai = localInstanceVO.getInstanciaPai();
			String instanceName = instPai != null ? instPai.getNome() : localInstanceVO.getNome();

			// Objeto final temporário para ser utilizado pelo onSuccessListener a seguir
			final String alterTableScript = alterTableTemplate.toString();

			// The ALTER TABLE and entity restart are registered as an on-success listener instead
			// of running inline. The table is only changed after the dictionary work in this call
			// has gone through, and a rollback at 310 skips it. If the DDL fails here, the status
			// is set to 0 with a message and the error is rethrown.
			TXManagerUtil.addOnSucessListener(new Runnable() {
				@Override
				public void run() {
					JdbcWrapper jdbcWrapper = null;

					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						Statement stm = jdbcWrapper.getConnection().createStatement();
						stm.executeUpdate(alterTableScript);

						// Faz o restart das entidades
						PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(
								"SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = ? AND NUINSTANCIAPAI IS NULL");
						pstm.setString(1, localTableName);
						ResultSet rset = pstm.executeQuery();
						while(rset.next()) {
							dwfEntityFacade.restartEntity(rset.getString(1));
						}
					} catch(Exception e) {
						ServiceContext servCtx = ServiceContext.getCurrent();
						servCtx.setStatusMessage("Não foi possível alterar a estrutura da tabela " + localTableName);
						servCtx.setStatus(0);
						PersistenceError.throwMe(e);
					} finally {
						if(jdbcWrapper != null) {
							jdbcWrapper.closeSession();
						}
					}
				}
			});

			String expressao = null;
			boolean criarConstraintFK = true;

			// Se forem importados menos campos do que a PK da tabela mãe, e nesse caso a filha vira um
			// relacionamento 1..1
			EntityMetaData em = sourceDao.getEntity();
			// If fewer fields are imported than the source primary key has, the link can't
			// reference the full key. It is forced one-to-one and no FK constraint is created.
			if(em.getEntityKey().getMembers().size() > fields.size()) {
				expressao = "@ref-param[force-one-to-one=true]";
				criarConstraintFK = false;
			}
			// caso a tabela filha esteja espalhada
			if((criarConstraintFK && em.getDatasourceForData() != null)) {
				criarConstraintFK = false;
			}

			LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
			ligacaoVO.setExpressao(expressao);
			DataDictionaryUtils.criarRelacionamentoAdicional(localInstanceVO.getNumero(),
					sourceInstanceVO.getNumero(), camposRelacionamento, criarConstraintFK, false, ligacaoVO);

			ctx.getBodyElement().addContent(newFieldsElem);

		} catch(Exception e) {
			// Marking the transaction rollback-only undoes every dictionary row and relationship
			// created in this call.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * The first character must be a letter. The rest may be letters, digits, '_', '$' or '#'.
	 * Character.isLetter also accepts non-ASCII letters. An empty name is invalid, so "AD_1X"
	 * passes and "AD-X" fails.
	 */
	private static boolean isNomeColunaValido(String nome) {
		if(nome.length() == 0 || !Character.isLetter(nome.charAt(0))) {
			return false;
		}
		for(int i = 1; i < nome.length(); i++) {
			char c = nome.charAt(i);
			if(!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first dd.Campo row matching name and table. Throws CORE_E03105 when none exists.
	 */
	private DynamicVO getField(EntityFacade coreEntityFacade, String fieldName, String tableName) throws Exception {
		FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nome = ? and this.nomeTabela = ?");
		finder.setFinderArguments(new Object[] { fieldName, tableName });
		Collection<DynamicVO> fields = coreEntityFacade.findByDynamicFinderAsVO(finder);
		if(fields.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03105",
					new IllegalStateException("Não foi possível realizar a importação.\nChave primária '" + fieldName
							+ "' não encontrado na tabela '" + tableName + "'"));
		}
		return fields.iterator().next();
	}

	/**
	 * Gera opções e auto-alterar o tamanho do campo OpcaoCampo.Valor quando necessário.
	 */
	private Collection<EntityVO> getOpcoesAndAlterTable(String tipoMGE, String opcoes, int tamanhoCampo,
			EntityFacade coreFacade, JdbcWrapper jdbc) throws Exception {
		int maxOpcaoValor = 0;

		Collection<EntityVO> opcoesNew = getOpcoesAsVOCollection(tipoMGE, opcoes, tamanhoCampo, coreFacade);

		for(EntityVO entityVO : opcoesNew) {
			String valorOpcao = ((OpcaoCampoVO) entityVO).getValor();
			int size = valorOpcao.length();

			if(size > maxOpcaoValor) {
				maxOpcaoValor = size;
			}
		}

		// Se os valores não estiverem vazios
		if(maxOpcaoValor > 0) {
			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();

			// Se o campo for menor do que o necessário, alterar o tamanho do campo na TDDOPC
			ResultSet dbMetadataResultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), "TDDOPC", "VALOR");

			// Se há resultado
			if(dbMetadataResultSet.next()) {
				int tamanhoColuna = dbMetadataResultSet.getInt("COLUMN_SIZE");
				// Se for menor do que o necessário...
				if(maxOpcaoValor > tamanhoColuna) {
					Statement stmt = null;

					try {
						stmt = jdbc.getConnection().createStatement();
						// Oracle
						if(coreFacade.getDSDescriptor().getDialect() == 0) {
							StringBuffer sql = new StringBuffer();
							sql.append("ALTER TABLE TDDOPC");
							sql.append(" MODIFY VALOR");
							sql.append(" VARCHAR2(");
							sql.append(maxOpcaoValor);
							sql.append(")");

							stmt.executeUpdate(sql.toString());
							// SQLServer
						} else {
							// VALOR is part of PK_TDDOPC (NUCAMPO, VALOR), so SQL Server needs the
							// constraint dropped before the column can be altered. It is recreated
							// right after, so these three statements must stay in this order.
							stmt.executeUpdate("ALTER TABLE TDDOPC DROP CONSTRAINT PK_TDDOPC");

							StringBuffer sql = new StringBuffer();
							sql.append("ALTER TABLE TDDOPC ALTER COLUMN VALOR VARCHAR( ");
							sql.append(maxOpcaoValor);
							sql.append(") NOT NULL ");

							stmt.executeUpdate(sql.toString());

							stmt.executeUpdate("ALTER TABLE TDDOPC ADD CONSTRAINT PK_TDDOPC PRIMARY KEY (NUCAMPO, VALOR)");
						}
					} finally {
						if(stmt != null) {
							stmt.close();
						}
					}

					// Both DAOs cache the column size. Reloading it keeps later validation using
					// the new width.
					coreFacade.getDAOInstance("dd.OpcaoCampo").reloadColumnMetadata("VALOR");
					EntityFacadeFactory.getDWFFacade().getDAOInstance("OpcaoCampo").reloadColumnMetadata("VALOR");
				}
			}
		}
		return opcoesNew;
	}

	public void importarCamposAdicionais(ServiceContext ctx) throws MGEModelException { 
		// Set when a description changed, options were rebuilt, or a field was created. It is
		// returned as the "importado" attribute.
		boolean campoImportadoFlag = false;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
 		try {
 			hnd = JapeSession.open();
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = coreFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql camposAdicionaisSql = new NativeSql(jdbc);
			camposAdicionaisSql.appendSql(" SELECT * ");
			camposAdicionaisSql.appendSql(" FROM TSICOL COL  ");
			camposAdicionaisSql.appendSql("      INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS)");
			camposAdicionaisSql.appendSql(" WHERE UPPER(TAB.CODTABELA) = ? ");
			Element instancia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
			String nomeTabela = XMLUtils.getAttributeAsString(instancia, "nometab");
			camposAdicionaisSql.addParameter(nomeTabela);
			
			ResultSet camposAdicionaisResultSet = camposAdicionaisSql.executeQuery();
			Map<String, BigDecimal> foreignKeyCampoMap = new HashMap<>();
			DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
			
			Collection<CampoVO> camposAdicionais = new ArrayList<>();
			Map<String, String> foreignKeyNamesByField = new HashMap<>();
			
			//Percorre o resultset importando apenas os campos adicionais que ainda não foram importados
			while (camposAdicionaisResultSet.next()) {
				String tipoCampo = null;
				String nomeCampo = camposAdicionaisResultSet.getString("CODCOLUNA").trim();
				// Trimming first makes a blank-only description count as empty, so the column code
				// is used as the description.
				String descrCampo = StringUtils.getEmptyAsNull(camposAdicionaisResultSet.getString("NOMECOLUNA").trim());
				//A descrição dos campos adicionais é opcional
				descrCampo = (descrCampo != null) ? descrCampo : nomeCampo;
				
				//Verifica se o campo adicional ainda não existe no DD
				Collection<CampoVO> campoAdicionalExistente = coreFacade
						.findByDynamicFinder(new FinderWrapper("dd.Campo", "UPPER(NOMECAMPO) = ? AND UPPER(NOMETAB) = ?",
								new Object[] {camposAdicionaisResultSet.getString("CODCOLUNA").toUpperCase().trim(),nomeTabela.toUpperCase()}));
				if(!campoAdicionalExistente.isEmpty()) {
					//Verifica se a descrição do campo no DD é diferente da descrição do sis
					PersistentLocalEntity persistentLocal = (PersistentLocalEntity) campoAdicionalExistente.iterator().next();  
					CampoVO campoAdicionalExistenteVO = (CampoVO) persistentLocal.getValueObject();
					boolean isChanged = false;
					if (!campoAdicionalExistenteVO.getDescricao().equals(descrCampo)) {
						campoAdicionalExistenteVO.setDescricao(descrCampo);
						isChanged = true;
						campoImportadoFlag = true;
					}
					
					//Verifica se o campo é de opções (alterou o campo após ser importado para o DD) e atualiza as mesmas
					String tipoMGE = camposAdicionaisResultSet.getString("TIPO").toUpperCase().trim();
					// Type "M" fields are always removed and recreated with freshly built options,
					// even when nothing changed, so the flag is always set for them.
					if (tipoMGE.equals("M")) {
						int tamanhoMGE = camposAdicionaisResultSet.getInt("TAMCAMPO");
						Collection<EntityVO> opcoesNew = getOpcoesAndAlterTable(tipoMGE,
								camposAdicionaisResultSet.getString("OPCOESCOMBO"), tamanhoMGE, coreFacade, jdbc);
						// Reset because the row is removed and recreated below from this same VO,
						// which already holds any new description. Calling setValueObject at 120
						// on the removed entity must be skipped.
						isChanged = false;
						coreFacade.removeByCriteria(
								new FinderWrapper("dd.Campo", "UPPER(NOMECAMPO) = ? AND UPPER(NOMETAB) = ?",
										new Object[] {
												camposAdicionaisResultSet.getString("CODCOLUNA").toUpperCase().trim(),
												nomeTabela.toUpperCase() }));
						campoAdicionalExistenteVO.setOpcoes(opcoesNew);
						coreFacade.createEntity("dd.Campo", campoAdicionalExistenteVO);
						campoImportadoFlag = true;
					}
					if (isChanged) {
						persistentLocal.setValueObject(campoAdicionalExistenteVO);
						campoImportadoFlag = true;
					}
					// Fields already in the dictionary never reach camposAdicionais or
					// foreignKeyNamesByField, so no lookup relationship is created for them here,
					// even when they have an FK.
					continue;
				}
				
				//Recupera os meta dados do banco de dados para determinar o tipo do campo
				ResultSet columnsResultSet = metadata.getColumns(null, metadata.getUserName(), nomeTabela, nomeCampo);
				if (columnsResultSet.next()) {
					String tipoMGE = camposAdicionaisResultSet.getString("TIPO").toUpperCase().trim();
					int tamanhoMGE = camposAdicionaisResultSet.getInt("TAMCAMPO");
					tipoCampo = getTipoCampoFromSis(tipoMGE);
					String mascara = StringUtils.getEmptyAsNull(camposAdicionaisResultSet.getString("MASCARA"));
					Collection<EntityVO> opcoes = getOpcoesAndAlterTable(tipoMGE,
							camposAdicionaisResultSet.getString("OPCOESCOMBO"), tamanhoMGE, coreFacade, jdbc);
					
					//Cria o value object do campo adicional com os dados recuperados
					CampoVO campoAdicionalVO = (CampoVO) coreFacade.getDefaultValueObjectInstance("dd.Campo", CampoVO.class);
					campoAdicionalVO.setNumero(null);
					campoAdicionalVO.setNomeTabela(nomeTabela);
					campoAdicionalVO.setNome(nomeCampo);
					campoAdicionalVO.setDescricao(descrCampo);
					campoAdicionalVO.setTipo(tipoCampo);
					// Presentation rule: any options give "O"; type "T" with size at least 100
					// gives "T" (100 gives "T", 99 gives "P"); everything else gives "P".
					if (!opcoes.isEmpty()) {
						campoAdicionalVO.setTipoApresentacao("O");
					} else if ("T".equals(tipoMGE) && tamanhoMGE >= 100) {
						campoAdicionalVO.setTipoApresentacao("T");
					} else {
						campoAdicionalVO.setTipoApresentacao("P");
					}
					if(mascara != null) {
						campoAdicionalVO.setMascara(mascara);
					}
					if (!opcoes.isEmpty()) {
						campoAdicionalVO.setOpcoes(opcoes);
					}
					campoAdicionalVO.setAdicional("S");
					camposAdicionais.add(campoAdicionalVO);
					String foreingKeyName = StringUtils.getEmptyAsNull(camposAdicionaisResultSet.getString("FK"));
					if (foreingKeyName != null) {
						foreignKeyNamesByField.put(campoAdicionalVO.getNome(), foreingKeyName.trim());
					}
				}
			}
			
			//Importa os campos adicionais para o DD
			for (CampoVO campoAdicionalVO : camposAdicionais) {
				PersistentLocalEntity campoEntity = (PersistentLocalEntity) coreFacade.createEntity("dd.Campo", campoAdicionalVO);
				String foreingKeyName = foreignKeyNamesByField.get(campoAdicionalVO.getNome());
				if (foreingKeyName != null) {
					// Maps the constraint name to the first primary key value of the new dd.Campo
					// row. Only fields created in this call can be linked in the loop over
					// imported keys.
					foreignKeyCampoMap.put(foreingKeyName, (BigDecimal) ((EntityPrimaryKey) campoEntity.getPrimaryKey()).getValues()[0]);
				}
				campoImportadoFlag = true;
			}
			
			BigDecimal nuInstOrigem = XMLUtils.getAttributeAsBigDecimal(instancia, "nuinst");
			HashMap<String, String> campoTabelaIncompativel = new HashMap<>();
			if(!foreignKeyCampoMap.isEmpty()) {
				//Cria relacionamentos de Pesquisa para os novos campos importados
				ResultSet fksRSet = metadata.getImportedKeys(null, metadata.getUserName(), nomeTabela);
				
				FinderWrapper tabelaFinder = new FinderWrapper("dd.Instancia", "this.nomeTabela = ? AND this.numeroPai IS NULL ");
				tabelaFinder.setOrderBy("this.numero");
				
				FinderWrapper campoFinder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ? ");
					
				while(fksRSet.next()){
					String foreignKeyName = fksRSet.getString("FK_NAME");
					if(foreignKeyCampoMap.containsKey(foreignKeyName)){
						String nomeTabDest = fksRSet.getString("PKTABLE_NAME").toUpperCase();
						String nomeCampoDest = fksRSet.getString("PKCOLUMN_NAME").toUpperCase();
						tabelaFinder.setFinderArguments(new Object[]{nomeTabDest});
						campoFinder.setFinderArguments(new Object[]{nomeTabDest, nomeCampoDest});
						
						Collection instanciaVOCol = coreFacade.findByDynamicFinderAsVO(tabelaFinder, InstanciaVO.class);
						
						// The destination table has no root instance (numeroPai IS NULL). The
						// field stays imported as a plain field and is reported to the client
						// instead of failing the import.
						if (instanciaVOCol.isEmpty()) {
							// Keyed by destination column name, so a later FK pointing to a column
							// with the same name replaces the earlier entry and only one message
							// is shown for it.
							campoTabelaIncompativel.put(nomeCampoDest, nomeTabDest);
							continue;
						} 
						
						InstanciaVO instanciaDestVO = (InstanciaVO) instanciaVOCol.iterator().next();
						instanciaDestVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc,nuInstOrigem, instanciaDestVO.getNumero());
						Collection campDestVOCol = coreFacade.findByDynamicFinderAsVO(campoFinder, CampoVO.class);	
						//valida se o campo foi encontrado, caso contrário, lança exceção
						if (campDestVOCol.isEmpty()) {
							// Aborts the whole import. The catch marks the transaction
							// rollback-only, so fields created above in this call are rolled back
							// too.
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03106", new Exception(String.format("Campo \"%s->%s\" não importado para o dicionário de dados (FK: %s).", nomeTabela, nomeCampoDest, foreignKeyName)));
						}
						CampoVO campoDestVO =  (CampoVO) coreFacade.findByDynamicFinderAsVO(campoFinder, CampoVO.class).iterator().next();
						
						LinkedHashMap<BigDecimal, BigDecimal> campos = new LinkedHashMap<BigDecimal, BigDecimal>();
						campos.put(foreignKeyCampoMap.get(foreignKeyName), campoDestVO.getNumero());
						
						DataDictionaryUtils.criarRelacionamentoAdicional(nuInstOrigem, instanciaDestVO.getNumero(), campos, false, false);
					}
				}
			}
			
			if(!campoTabelaIncompativel.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (String campo : campoTabelaIncompativel.keySet()) {
					sb.append(String.format("O campo %s foi importado, por\u00e9m n\u00e3o ser\u00e1 do tipo pesquisa pois ele aponta para a tabela %s que n\u00e3o \u00e9 compat\u00edvel com vers\u00e3o atual do sistema.", campo, campoTabelaIncompativel.get(campo)));
					sb.append("\n\n");
				}
				// Status 2 returns the warning text with the result; the import itself still
				// completes.
				ctx.setStatus(2);
				ctx.setStatusMessage(sb.toString());
			}
			
			// Runs even when nothing was imported, so the origin instance is reloaded on every
			// call.
			DataDictionaryUtils.restartEntity(nuInstOrigem);
			
			 Element result = new Element("result");
	         XMLUtils.setAttibuteValue(result, "importado", campoImportadoFlag);
	         ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Rollback must be requested before rethrowing; throwMe only wraps and rethrows the
			// exception.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void removeUserTable(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper connection = null;
		
		try{
			hnd = JapeSession.open();
			
			Element tableElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
			BigDecimal nuInstance = XMLUtils.getAttributeAsBigDecimal(tableElem,"nuInstance");
			String tableName = XMLUtils.getAttributeAsString(tableElem, "name");
			
			TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
			helper.removeUserTable(nuInstance, tableName);
		}catch(Exception e){
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally{
			if (connection != null)
				connection.closeSession();
			
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove os regitros da TDDCAM que apontam para campos que não existem.
	 * */
	public void removerCamposSemTabela(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try{
			Element instancia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
			String nomeTabela = XMLUtils.getAttributeAsString(instancia, "nometab");
			String nomeInstancia = XMLUtils.getAttributeAsString(instancia, "nomeinst");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql camposSql = new NativeSql(jdbc);
			// Only additional, non-calculated fields are checked; NOMETAB is compared as given,
			// without UPPER.
			camposSql.appendSql("SELECT NUCAMPO , NOMECAMPO FROM TDDCAM WHERE NOMETAB = ? AND UPPER(ADICIONAL) = 'S' AND UPPER(CALCULADO) <> 'S' ORDER BY NOMECAMPO");
			camposSql.addParameter(nomeTabela);
			
			ResultSet rset = camposSql.executeQuery();
			EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);
			List<String> camposRemovidos = new ArrayList<>();
			while(rset.next()){
				String columnName = rset.getString("NOMECAMPO");
				if(!dao.columnExistsAtDatabase(nomeTabela, columnName)){
					dwfEntityFacade.removeEntity("Campo", new Object[]{rset.getBigDecimal("NUCAMPO")});
					camposRemovidos.add(columnName);
				}
			}
			
			if(!camposRemovidos.isEmpty()){
				Element camposRemovidosXml = new Element("removidos");
				Iterator<String> ite = camposRemovidos.iterator();
				while(ite.hasNext()){
					XMLUtils.addContentElement(camposRemovidosXml, "campo", ite.next());
				}
				
				// The entity is restarted only when at least one field was removed; otherwise the
				// response body gets nothing.
				dwfEntityFacade.restartEntity(nomeInstancia);
				ctx.getBodyElement().addContent(camposRemovidosXml);
			}
		}catch(Exception e){
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void restartEntity(ServiceContext ctx) throws Exception {
		String nomeInstancia = XMLUtils
				.getRequiredAttributeAsString(XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia"), "nomeinst");
		
		// Runs outside the try, so a failure here propagates unwrapped and no children are
		// restarted.
		EntityFacadeFactory.getDWFFacade().restartEntity(nomeInstancia);
		
		sendClusterEventRestartEntity(nomeInstancia);
		
		JdbcWrapper jdbc = null;
		NativeSql instanciasSql = null;
		ProtecDataUtil.resetCache();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			instanciasSql = new NativeSql(jdbc);
			instanciasSql.appendSql("SELECT INS.NOMEINSTANCIA FROM TDDINS INS");
			instanciasSql.appendSql(" WHERE ATIVO = 'S' AND INS.NUINSTANCIAPAI IN (");
			instanciasSql.appendSql(" SELECT NUINSTANCIA FROM TDDINS");
			instanciasSql.appendSql(" WHERE NOMEINSTANCIA = ? AND");
			// INS is the outer alias, so the LIKE tests the child's name: "AD" followed by exactly
			// three characters. Children of a non-root parent are restarted only when their name
			// matches this pattern.
			instanciasSql.appendSql(" ( RAIZ = 'S' OR INS.NOMEINSTANCIA LIKE '%AD___')");
			instanciasSql.appendSql(" AND ATIVO = 'S') ORDER BY NUINSTANCIA ASC");
			instanciasSql.addParameter(nomeInstancia);
			
			ResultSet rset = instanciasSql.executeQuery();
			while (rset.next()) {
				// Each child is restarted independently; a failure is only printed so the
				// remaining children are still processed.
				try {
					String instancia = rset.getString("NOMEINSTANCIA");
					EntityFacadeFactory.getDWFFacade().restartEntity(instancia);
					sendClusterEventRestartEntity(instancia);
				} catch (Exception ignoredException) {
					//A exceção não precisa ser propagada por uma instância que não existe/foi removida
					ignoredException.printStackTrace();
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(instanciasSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void sendClusterEventRestartEntity(String nomeInstancia) throws Exception {
		// Without a cluster only this node reloads the entity metadata.
		if (ClusterFactory.isClusterConfigured()) {
			Event.build()
					.setAction("entityMetadataRestart")
					.putParam("entityName", nomeInstancia)
					.post();
		}
	}

	private void sendClusterEventCreateEntity(String nomeInstancia, String isHierarchy) throws Exception {
		if (ClusterFactory.isClusterConfigured()) {
			Event.build()
					.setAction("entityMetadataCreate")
					.putParam("entityName", nomeInstancia)
					.putParam("isHierarchy", isHierarchy)
					.post();
		}
	}

	/**
	 * @param ctx ServiceContext do pedido
	 * @throws MGEModelException
	 */
	public void salvaAtributosCamposAdicionais(ServiceContext ctx) throws MGEModelException { 
		JapeSession.SessionHandle hnd = null;
		
 		try {
 			hnd = JapeSession.open();
 	// declarando a lista para percorrer os atributos recebidos
 			List<Element> atributesCol = ctx.getRequestBody().getChild("atributos").getChildren("atributo");
 			
 			BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("atributos"), "NUCAMPO");
 			String nomeInstancia = XMLUtils.getAttributeAsString(ctx.getRequestBody().getChild("atributos"), "NOMEINSTANCIA");
 			
 		// variável que receberá a metadata quando o campo possuir valores nulos
 			Element changeNullableFieldMetadata = null;
 			
 		// iterando a lista
 			for(Element atribElem : atributesCol) {
 				String nome = XMLUtils.getAttributeAsString(atribElem, "NOME");
				String valor = XMLUtils.getAttributeAsString(atribElem, "VALOR");
				
				TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
				
				if("nullable".equals(nome)) {
					JapeWrapper campoDAO = JapeFactory.dao("Campo");
					// The field is loaded before the instance name is checked, so a missing
					// NUCAMPO can fail before the CORE_E03110 error is reached.
					DynamicVO campoVO = campoDAO.findByPK(new Object[]{nuCampo});
					if(nomeInstancia == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03110", new Exception(I18nServerSideBundle.getString("missingInstanceName", TelasAdicionaisBean.class)));
					} else if("N".equals(valor)) {
						// A false result means the column could not be made NOT NULL. The metadata
						// is kept so the client can ask for a default value instead.
						if(!helper.makeFieldNotNull(nomeInstancia, campoVO)) {
							changeNullableFieldMetadata = prepareDefaultValueEvent(nomeInstancia, campoVO);
						}
					} else if("S".equals(valor)) {
						helper.setCampoAsNullable(nomeInstancia, campoVO);
					}
				}
				
 			// tratando o flag NULLABLE para não ser salvo se o campo possuir valores nulos. nesse caso um evento de nullableMetadata deve ser feito
				if("nullable".equals(nome)) {
					// Once any nullable change was refused, this and every later "nullable"
					// attribute are not saved. Other attributes are still written.
					if(changeNullableFieldMetadata == null) {
						helper.createOrUpdateAtributoCampo(nuCampo, nome, valor);
					}
				} else {
					helper.createOrUpdateAtributoCampo(nuCampo, nome, valor);
				}
 			}
 			
 			// Runs before the cancellation below, so attribute changes already written are
 			// reloaded even when the request ends cancelled.
 			DataDictionaryUtils.restartEntity("TDDPCO");
 			
 		// envia metadata informando ao frontend que o campo possui valor nulo. O GSON serializa a metadata para ser manejado no frontend
 			if(changeNullableFieldMetadata != null) {
 				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.dicionario.temValorNulo", changeNullableFieldMetadata);
 				// Raised after the client event so the frontend receives the metadata even though
 				// the request ends as cancelled. This catch does not mark the transaction
 				// rollback-only.
 				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E03111", new ServiceCanceledException());
 			}
 			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * pega a metadata com base no campo e na instância solicitada. cria a estrutura XML e serializa a metadata utilizando GSON
	 * @param nomeInstancia
	 * @param campoVO
	 * @return elemento fieldMetadata com a metadata serializada
	 * @throws Exception
	 */
	private Element prepareDefaultValueEvent(String nomeInstancia, DynamicVO campoVO) throws Exception {
		FieldMetadata metaData = DataDictionaryUtils.getFieldMetadata(nomeInstancia, campoVO.asString("NOMECAMPO"));
		
		// Fields with user type "B" or presentation type "I" cannot get a default-value prompt, so
		// the request fails instead of returning metadata.
		if("B".equals(metaData.getUserType()) || "I".equals(metaData.getPresentationType())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03112", new Exception(I18nServerSideBundle.getString("notNullBLOBError", TelasAdicionaisBean.class)));
		}
				
		SerialFieldMetadata serialFieldMetadata = new SerialFieldMetadata(metaData, nomeInstancia);
		Element changeNullableFieldMetadata = new Element("fieldMetadata");
		
		//Criando um objeto GSON
		Gson gson = new Gson();
		String stringFieldMetadata = gson.toJson(serialFieldMetadata);
		// Stored as CDATA so the JSON text is sent as-is inside the "metadata" element.
		XMLUtils.addCDATAContentElement(changeNullableFieldMetadata, "metadata", stringFieldMetadata);
		return changeNullableFieldMetadata;
	}

	/**
	 * Raised when two option lines reduce to the same stored value after truncation to the column
	 * size.
	 */
	public class AmbiguosOptionValueException extends PersistenceException {
        public AmbiguosOptionValueException()
        {
        }


        public AmbiguosOptionValueException(String msg)
        {
            super(msg);
        }


        public AmbiguosOptionValueException(Throwable e)
        {
            super(e);
        }


        public AmbiguosOptionValueException(String msg, Throwable e)
        {
            super(msg, e);
        }
    }

	public void saveDefaultValueAndSetNotNull(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		Element valorPadrao = ctx.getRequestBody().getChild("valorPadrao");
		BigDecimal nuCampo = XMLUtils.getRequiredAttributeAsBigDecimal(valorPadrao, "NUCAMPO");
		String nomeInstancia = XMLUtils.getRequiredAttributeAsString(valorPadrao, "NOMEINSTANCIA");
		String valueToSave = XMLUtils.getRequiredAttributeAsString(valorPadrao, "valor");
		try {
			hnd = JapeSession.open();
			
			JapeWrapper campoDAO = JapeFactory.dao("Campo");
			DynamicVO campoVO = campoDAO.findByPK(nuCampo);
			
			TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
			// The default value is saved before the column is made NOT NULL. The "nullable"
			// attribute is set to N only after both steps return without error.
			helper.saveDefaultValues(campoVO, valueToSave);
			helper.makeFieldNotNull(nomeInstancia, campoVO);
			helper.createOrUpdateAtributoCampo(nuCampo, "nullable", "N");
		}catch (Exception e){
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva o campo de apresentacao de um campo de relacionamento.
	 *
	 * @param ctx
	 *            Elemento requestBody deve conter o elemento campoApresentacao.
	 *            <p>
	 *            Elemento campoApresentacao:
	 *            <br>
	 *            Obrigatorio :S
	 *            <br>
	 *            Atributos:
	 *            <br>
	 *            entidadeDestino: Nome da entidade de destino da Fk
	 *            <br>
	 *            nuCampoOrigem: Numero do campo de Fk do qual será criado o campo
	 *            de apresentacao.
	 *            <br>
	 *            nomeCampoApresentacao: Nome do campo de apresentacao referente ao
	 *            campo de relacionamento.
	 *            </p>
	 * @throws MGEModelException
	 */
	public void salvarCampoApresentacaoRelacionamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            // Recupera os atributos da requisição
            Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "campoApresentacao");
            BigDecimal nuCampoOrigem = XMLUtils.getAttributeAsBigDecimal(requestElem, "nuCampoOrigem");
            String nomeCampoApresentacao = XMLUtils.getAttributeAsString(requestElem, "nomeCampoApresentacao");
            if ((nomeCampoApresentacao == null) || (nuCampoOrigem == null))
            {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03113", new IllegalStateException("Erro interno: Os atributos 'nomeCampoApresentacao' e 'nuCampoOrigem' são obrigatórios para o serviço 'salvarCampoApresentacaoRelacionamento'."));
            }
            // Procura o atributo se ele ja foi salvo
            PersistentLocalEntity persistentLocalEntity = null;
            AtributoCampoVO atributoApresentacao = null;
            // Verifica se o campo padrao foi selecionado.
            String entidadeDestino = XMLUtils.getAttributeAsString(requestElem, "entidadeDestino");
            boolean ehPadrao = false;
            // The selection counts as the default only when a destination entity is given and its
            // own presentation field has the same name. In that case no override attribute is
            // kept.
            if (entidadeDestino != null)
            {
                String presentationField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), entidadeDestino);
                if (presentationField != null)
                {
                    ehPadrao = presentationField.equals(nomeCampoApresentacao);
                }
            }
            try {
                // The attribute key is the pair (origin field number, "apresentacao").
                persistentLocalEntity = coreEntityFacade.findEntityByPrimaryKey("dd.AtributoCampo", new Object[] {nuCampoOrigem, "apresentacao"});
                atributoApresentacao = (AtributoCampoVO) persistentLocalEntity.getValueObject();
                // Se o atributo foi encontrado e o campo padrao foi selecionado novamente, excluimos o atributo apresentacao
                if (ehPadrao)
                {
                    // Picking the default again removes the stored override instead of saving a
                    // redundant one.
                    persistentLocalEntity.remove();
                }
                else
                {
                    atributoApresentacao.setValor(nomeCampoApresentacao);
                    persistentLocalEntity.setValueObject(atributoApresentacao);
                }
            } catch (ObjectNotFoundException e) {
                if(ehPadrao)
                {
                    // Nothing is stored yet and the default is wanted, so there is nothing to do.
                    return;
                }
                atributoApresentacao = (AtributoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                atributoApresentacao.setNome("apresentacao");
                atributoApresentacao.setValor(nomeCampoApresentacao);
                atributoApresentacao.setNumeroCampo(nuCampoOrigem);
                coreEntityFacade.createEntity("dd.AtributoCampo", atributoApresentacao);
            }
        } catch (Exception e) {
            // The transaction is marked for rollback so that a partial change to the attribute is
            // not committed.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
	}

	/**
	 * Salva os atributos que marcam uma tabela como personalizada, ou seja,
     * alem do nome da tabela, a expressão de filtro e, opcionalmente, o campo
     * de apresentacao.
     * Quando o campo de apresentacao é atualizado, as instâncias raiz da
     * tabela são reiniciadas para que os novos atributos sejam propagados.
	 *
	 * @param ctx
	 *            Elemento requestBody deve conter o elemento tabela.
	 */
	public void saveAtributosTabelaPersonalizada(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		    
		    // salvando a expressao na instancia
		    Element tabelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "tabela");
		    Element expressaoElem = XMLUtils.getRequiredChild(tabelaElem, "expressao");
		    String nomeInstancia = XMLUtils.getRequiredAttributeAsString(tabelaElem, "instancia");
		    Collection instancia = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] {nomeInstancia}));
		    if (instancia.isEmpty())
		    {
		        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03114", new IllegalArgumentException("Erro interno: Não foi possível localizar a instância '" + nomeInstancia + "' ."));
		    }
		    // When several instances share the name, only the first one found is updated.
		    PersistentLocalEntity instanciaEntity = (PersistentLocalEntity) instancia.iterator().next();
		    InstanciaVO instanciaVO = (InstanciaVO)instanciaEntity.getValueObject();
		    if (expressaoElem != null)
		    {
		        instanciaVO.setExpressao(expressaoElem.getText());
		    }
		    instanciaEntity.setValueObject(instanciaVO);
		    
		    // salvando o campo de apresentação
		    Element campoApresElem = tabelaElem.getChild("campoApresentacao");
		    if (campoApresElem != null)
		    {
		        String nomeTab = XMLUtils.getRequiredAttributeAsString(tabelaElem, "nome");
		        BigDecimal nuCampo = XMLUtils.getRequiredAttributeAsBigDecimal(campoApresElem, "nuCampo");
		        
		        // recupera os campos da tabela e coloca N em todos campo de apresentacao, exceto no campo selecionado
		        PersistentLocalEntity tabelaEntity = coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", new Object[]{nomeTab});
		        TabelaVO tabelaVO = (TabelaVO)tabelaEntity.getValueObject();
		        Iterator ite = tabelaVO.getCampos().iterator();
		        // Exactly the field whose number matches gets "S", and every other field gets "N".
		        // If nuCampo matches no field of the table, none is left marked.
		        while(ite.hasNext()){
		            CampoVO campoVO = (CampoVO)ite.next();
		            if (nuCampo.compareTo(campoVO.getNumero()) == 0)
		            {
		                campoVO.setApresentacao("S");
		            }
		            else
		            {
		                campoVO.setApresentacao("N");
		            }
		        }
		        tabelaEntity.setValueObject(tabelaVO);
		        // Após o commit, reinicia as instâncias raiz da tabela.
		        final String finalNomeTab = nomeTab;
                // The listener runs only after a successful commit, so the restart sees the
                // committed presentation flags. It opens its own session because it runs outside
                // this method's session.
                TXManagerUtil.addOnSucessListener(new Runnable() {
                    @Override
                    public void run() {
                        JapeSession.SessionHandle hnd = null;
                        try {
                            hnd = JapeSession.open();
                            EntityFacade ef = EntityFacadeFactory.getDWFFacade();
                            // Only root instances of the table (no parent instance) are restarted.
                            Iterator ite = ef.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMETAB = ? and this.NUINSTANCIAPAI IS NULL", new Object[] { finalNomeTab })).iterator();
                            while(ite.hasNext()) {
                                DynamicVO instancia = (DynamicVO)ite.next();
                                EntityFacadeFactory.getDWFFacade().restartEntity((String)instancia.getProperty("NOMEINSTANCIA"));
                            }
                        } catch (Exception e) {
                            // At this point the data is already committed. A failure only changes
                            // the response status and rethrows; it cannot undo the save.
                            ServiceContext servCtx = ServiceContext.getCurrent();
                            servCtx.setStatusMessage("Não foi possível salvar atributos da tabela personalizada");
                            servCtx.setStatus(0);
                            PersistenceError.throwMe(e);
                        } finally {
                            JapeSession.close(hnd);
                        }
                    }
                });
		    }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
	}

	/**
	 * Salva a opção padrão de um campo.
	 * Apenas uma opção pode ser padrão; as demais são desmarcadas.
	 *
	 * @param ctx
	 *            Elemento requestBody deve ser construido da seguinte forma:
	 *            <a:requestBody xmlns:a="HTTP://LOCALHOST:8080">
	 *            		<campo nuCampo=$nuCampo$ opcaoPadrao=$opcaoPadrao$/>
	 *            	</a:requestBody$
	 *            Atributos:
	 *            <br>
	 *            nuCampo: Código do campo da opção padrão.
	 *            <br>
	 *            opcaoPadrao: Valor da opção padrão do campo.
	 *            <br>
	 *            <p>
	 * @throws MGEModelException
	 */
	public void setOpcaoPadrao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			// Recupera o valor da opcao padrao e do campo
			Element campoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "campo");
			BigDecimal nuCampo =XMLUtils.getAttributeAsBigDecimal(campoElem, "nuCampo");
			String opcaoPadrao = XMLUtils.getAttributeAsString(campoElem, "opcaoPadrao");
			
			// Both attributes are required. Null values are rejected before any lookup.
			if(nuCampo == null || opcaoPadrao == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05794", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'campo'."));
					
			PersistentLocalEntity campoEntity = coreEntityFacade.findEntityByPrimaryKey("dd.Campo", new Object[]{nuCampo});
			CampoVO campoVO = (CampoVO)campoEntity.getValueObject();
			Iterator ite = campoVO.getOpcoes().iterator();
			while (ite.hasNext()) {
			    OpcaoCampoVO opcaoVO = (OpcaoCampoVO) ite.next();
			    // Only the option whose value equals opcaoPadrao is marked. All others are cleared
			    // to null, not "N". If no value matches, the field ends with no default option.
			    if (opcaoPadrao.equals(opcaoVO.getValor())) {
			        opcaoVO.setPadrao("S");
			    } else {
			        opcaoVO.setPadrao(null);
			    }
			}
			campoEntity.setValueObject(campoVO);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Método para recuperar o FiltroFormulario da Instancia de origem para a Instancia de destino.
	 *
	 * @param ctx
	 *            Elemento requestBody deve ser construido da seguinte forma:
	 *            <a:requestBody xmlns:a="HTTP://LOCALHOST:8080">
             *   <param NUINSTORIG=$nuinstorig$ NUINSTDEST=$nuinstdest></param>
             *   </a:requestBody$
	 *            Atributos:
	 *            <br>
	 *            NUINSTORIG: Código da instancia de origem.
	 *            <br>
	 *            NUINSTDEST: Código da instancia de destino.
	 *         <p>
	 */

	public void buscarInstanciasByPk(ServiceContext ctx ) throws MGEModelException, Exception{
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			// Recupera os códigos das instâncias da requisição
		     Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			 BigDecimal nuInstOrig = XMLUtils.getAttributeAsBigDecimal(paramElem, "NUINSTORIG");
			 BigDecimal nuInstDest = XMLUtils.getAttributeAsBigDecimal(paramElem, "NUINSTDEST");
			 DynamicVO campoVOOrig = null;
			 DynamicVO campoVODest = null;
			 JapeWrapper campoDAO = JapeFactory.dao("Instancia");
				if (nuInstOrig != null && nuInstDest != null) {
				campoVOOrig = campoDAO.findByPK(nuInstOrig);
				campoVODest = campoDAO.findByPK(nuInstDest);
			}

			// Both instance codes are required here. Without them the lookups above are skipped
			// and these calls have no record to read.
			String nameInstOrig = campoVOOrig.asString("NOMEINSTANCIA");
			String nameInstDest = campoVODest.asString("NOMEINSTANCIA");
			String expression = "";
			if(!nameInstOrig.isEmpty() && nameInstOrig != null && !nameInstDest.isEmpty() && nameInstDest != null){
				JapeWrapper fltForm = JapeFactory.dao("FiltroFormulario");
				DynamicVO campoFltForm = fltForm.findByPK(nameInstOrig, nameInstDest);
				if(campoFltForm != null && campoFltForm.asString("EXPRESSAO") != null && !campoFltForm.asString("EXPRESSAO").isEmpty()) {
					expression = campoFltForm.asString("EXPRESSAO");
				}
			}
			Element responseElem = new Element("result");
			Element metadata = new Element("metadata");
			if(expression.contains("@form-filter")) {
				// This reverses the wrapping done in salvarLigacaoInstancias. Everything after the
				// first "[" is kept, minus the final character, so "@form-filter[A = 1]" becomes
				// "A = 1".
				expression = expression.substring(expression.indexOf("[") + 1, expression.length() - 1);
			}
			XMLUtils.addAttributeElement(metadata, "nameInstOrig",  nameInstOrig);
			XMLUtils.addAttributeElement(metadata, "nameInstDest",  nameInstDest);
			XMLUtils.addAttributeElement(metadata, "expression", expression);
			responseElem.addContent(metadata);
			ctx.getBodyElement().addContent(responseElem);
		}finally {
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Método para salvar o FiltroFormulario da Instancia de origem
	 * para a Instancia de destino.
	 *
	 * @param ctx
	 *            Elemento requestBody deve ser construido da seguinte forma:
	 *            <a:requestBody xmlns:a="HTTP://LOCALHOST:8080">
             *   <param NUINSTORIG=$nomeinstorig$ NUINSTDEST=$nomeinstdest$ EXPRESSAO=$expressao$></param>
             *   </a:requestBody$
	 *            Atributos:
	 *            <br>
	 *            NUINSTORIG: Nome da instancia de origem.
	 *            <br>
	 *            NUINSTDEST: Nome da instancia de destino.
	 *            <br>
	 *            EXPRESSAO: Expressão do filtro de formulário.
	 *         <p>
	 */
	public void salvarLigacaoInstancias(ServiceContext ctx) throws MGEModelException, Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Recupera os atributos da requisição
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String nomeInstOrig = XMLUtils.getAttributeAsString(paramElem, "NUINSTORIG");
			String nomeInstDest = XMLUtils.getAttributeAsString(paramElem, "NUINSTDEST");
			String expressao = XMLUtils.getAttributeAsString(paramElem, "EXPRESSAO");
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			PersistentLocalEntity entity =null;
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Date data = Calendar.getInstance().getTime();

			Timestamp date = new Timestamp(data.getTime());
			// DHALTER keeps only the date, so two changes on the same day store the same value.
			date = TimeUtils.clearTime(date);
			String formatExpression = "@form-filter[%]";
			if(nomeInstOrig!=null && nomeInstDest!=null) {
				try {
					// The row is keyed by the pair (origin name, destination name). A
					// FinderException here means no link exists yet, so the catch creates one
					// instead of updating.
					entity = dwfEntityFacade.findEntityByPrimaryKey("FiltroFormulario", new Object[] {nomeInstOrig,nomeInstDest});
					DynamicVO vo = (DynamicVO)entity.getValueObject();
					if(expressao!= null && !expressao.isEmpty()) {
						// String.replace is literal, not a regex, so an expression containing "%"
						// or "$" is inserted unchanged. "x > 0" is stored as "@form-filter[x >
						// 0]". A null or empty expression is stored as it is, without the wrapper.
						expressao = formatExpression.replace("%", expressao);
					}
					vo.setProperty("EXPRESSAO", expressao);
					vo.setProperty("CODUSU", codUsuLogado);
					vo.setProperty("DHALTER", date);
					entity.setValueObject((EntityVO)vo);
				}catch(FinderException f) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FiltroFormulario");// instanciando o modelo da entidade				
					vo.setProperty("NOMEINSTORIG", nomeInstOrig);
					vo.setProperty("NOMEINSTDEST", nomeInstDest);
					if(expressao!= null && !expressao.isEmpty()){
						expressao = formatExpression.replace("%", expressao);
					}
					vo.setProperty("EXPRESSAO", expressao);
					vo.setProperty("CODUSU", codUsuLogado);
					vo.setProperty("DHALTER", date);
					dwfEntityFacade.createEntity("FiltroFormulario", (EntityVO)vo);// salvando a entidade modelada
				}
			}else{
				ServiceContext servCtx = ServiceContext.getCurrent();
				servCtx.setStatusMessage("Não foi possível salvar o filtro de formulário.");
				servCtx.setStatus(0);
			}
				EntityFacade facade = EntityFacadeFactory.getDWFFacade();
				facade.restartEntity(nomeInstOrig);
			// The dictionary cache is cleared so later reads see the changed filter.
			DataDictionaryCache.getSingleton().invalidateCache();
		} catch (Exception e) {
			// Every failure, including a checked one, leaves as an IllegalStateException
			// registered under CORE_E03115.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03115",
					new IllegalStateException(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Builds one column definition in the form "name type", with " NOT NULL" appended when notNull
	 * is true. The type comes from the dictionary mapping of type and presentationType.
	 */
	private String getAtomicFieldSQLScript(String fieldName, String presentationType, String type, boolean notNull) throws Exception {
		StringBuffer fieldScript = new StringBuffer();
        
		String fieldType= DataDictionaryUtils.getSGDBColulmnType(type, presentationType);					
		
		fieldScript.append(fieldName).append(" ").append(fieldType);
		if(notNull) {
			fieldScript.append(" NOT NULL");	
		}
		
		return fieldScript.toString();
	}

	public void verificaSeEhView(ServiceContext ctx) throws Exception{
		Element elementTable = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
		String nomeTab = XMLUtils.getAttributeAsString(elementTable, "nometab");
		// The response carries an ehView attribute telling whether the named table is a view.
		boolean ehView = DataDictionaryUtils.tabelaEhView(nomeTab);
		Element table = new Element("table");
		XMLUtils.setAttibuteValue(table, "ehView", ehView);
		ctx.getBodyElement().addContent(table.detach());

	}

	public void getCategories(ServiceContext ctx) throws MGEModelException{
	    JdbcWrapper jdbc = null;
	    try {
	    	Element requestBody = ctx.getRequestBody();
			String tipoForm = XMLUtils.getContentChildAsString(requestBody, "tipoForm");

	        // Carrega a lista de categorias diferente de null
	        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        NativeSql sql = new NativeSql(jdbc);
	        sql.appendSql(" SELECT DISTINCT CATEGORIA ");
	        sql.appendSql(" FROM TDDINS ");
	        sql.appendSql(" WHERE CATEGORIA IS NOT NULL ");
	        // Only additional instances that do not extend another instance contribute categories.
	        sql.appendSql(" AND (ADICIONAL = 'S' AND NUINSTANCIAEXT IS NULL) ");
			// A null tipoForm does not mean "any type": it restricts the list to rows whose
			// TIPOFORM is null.
			if (tipoForm != null) {
				sql.appendSql(" AND TIPOFORM = :TIPOFORM");
				sql.setNamedParameter("TIPOFORM", tipoForm);
			} else {
				sql.appendSql(" AND TIPOFORM IS NULL ");
			}
	        
	        sql.appendSql(" ORDER BY CATEGORIA ");
	        
	        ResultSet rset = sql.executeQuery();
	        Element categoriesElement = new Element("categories");
	        while (rset.next()) {	           
	            // DISTINCT with ORDER BY yields each category once, sorted.
	            XMLUtils.addContentElement(categoriesElement, "category", rset.getString(1));
	        }
	        
	        ctx.getBodyElement().addContent(categoriesElement);
	    } catch (Exception e) {
	        MGEModelException.throwMe(e);
	    } finally {
	        JdbcWrapper.closeSession(jdbc);
	    }
	}

	private Collection getFieldOptions(Element fieldElem, String defautValue){
		Collection options = new ArrayList();
		if(fieldElem != null){
			Iterator ite = fieldElem.getChildren("option").iterator();
			while(ite.hasNext()){
				Element optionElement = (Element)ite.next();
				OpcaoCampoVO optionVO = (OpcaoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
				optionVO.setValor(XMLUtils.getAttributeAsString(optionElement, "value"));
				optionVO.setOpcao(XMLUtils.getAttributeAsString(optionElement, "description"));
				// A null default marks every option "N". Otherwise only options whose value equals
				// it get "S".
				optionVO.setPadrao(defautValue != null && defautValue.equals(optionVO.getValor())?"S":"N");
				options.add(optionVO);
			}
		}
		return options;
	}

	private Collection<EntityVO> getOpcoesAsVOCollection(String tipoMGE, String opcoes, int tamanhoCampo, EntityFacade coreFacade) throws Exception{
		ArrayList<EntityVO> opcoesCol = new ArrayList<EntityVO>();
		// "C" always yields the fixed pair S/Sim and N/Não. "M" builds options from the text, and
		// any other type yields an empty collection.
		if("C".equals(tipoMGE)){
			OpcaoCampoVO opcaoVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo");
			opcaoVO.setValor("S");
			opcaoVO.setOpcao("Sim");
			opcoesCol.add(opcaoVO);
			opcaoVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo");
			opcaoVO.setValor("N");
			opcaoVO.setOpcao("Não");
			opcoesCol.add(opcaoVO);
		}else if("M".equals(tipoMGE)){
			if(opcoes != null){
				// Each line of the text becomes one option. trim also strips a trailing carriage
				// return, so CRLF input gives the same labels as LF input.
				String[] opcoesArray = opcoes.split("\n");
				Map valores = new HashMap();
				for(int i=0; i<opcoesArray.length; ++i){
					String label = opcoesArray[i].trim();
					OpcaoCampoVO opcaoVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo");
					// The stored value is the label cut to the column size. tamanhoCampo must not
					// be negative, and a size of 0 yields an empty value for every line, so every
					// line is skipped.
					String valor = label.substring(0, Math.min(tamanhoCampo, label.length()));
					// The duplicate check runs on the truncated value, so labels that differ only
					// past tamanhoCampo collide. With tamanhoCampo 3, "Alto" and "Altissimo" both
					// give "Alt", and the whole import fails. Blank lines are skipped below and
					// never recorded, so they never count as duplicates.
					if(valores.containsKey(valor)){
						throw (AmbiguosOptionValueException) SKError.registry(TSLevel.ERROR, "CORE_E03116", new AmbiguosOptionValueException("Valores de opções ambíguos detectados. Não foi possível importar o campo"));
					}
					if(StringUtils.getEmptyAsNull(label) == null || StringUtils.getEmptyAsNull(valor) == null)
					{
						continue;
					}
					opcaoVO.setValor(valor);
					opcaoVO.setOpcao(label);
					opcoesCol.add(opcaoVO);
					valores.put(valor, null);
				}
			}
		}
		return opcoesCol;
	}

	// Maps the system data type letter to the data dictionary field type
	private String getTipoCampoFromSis(String tipoSis) {
		if (tipoSis != null) {
			char tipo = tipoSis.toUpperCase().charAt(0);
			switch (tipo) {
				case 'C':
				case 'M':
				case 'T':
					return "S";
				case 'D':
					return "D";
				case 'F':
					return "F";
				case 'G':
				case 'I':
					return "I";
				case 'Y':
					return "C";
				default:
					break;
			}
		}
		return null;
	}

	/**
	 * The field gets one attribute, "visivel", set to "S" or "N". It is marked as additional.
	 */
	private CampoVO buildHierarchyFieldVO(String fieldName, String fieldDescription, String fieldPresentationType, String fieldType, String tableName, boolean visible) {
		CampoVO fieldVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
		fieldVO.setNome(fieldName);
		fieldVO.setTipoApresentacao(fieldPresentationType);
		fieldVO.setTipo(fieldType);
		fieldVO.setNomeTabela(tableName);
		fieldVO.setDescricao(fieldDescription);
		fieldVO.setAdicional("S");

		AtributoCampoVO attributeVO = (AtributoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
		attributeVO.setNome("visivel");
		attributeVO.setValor(visible ? "S" : "N");

		Map<String, AtributoCampoVO> attributes = new HashMap<String, AtributoCampoVO>();
		attributes.put("visivel", attributeVO);

		fieldVO.setAtributos(attributes);

		return fieldVO;
	}

	/**
	 * This returns only categories of additional instances that are not extensions and whose form
	 * type is set and differs from FF. With no rows the response holds an empty categories
	 * element.
	 */
	public void getCategoriesFormulariosProcesso(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT CATEGORIA ");
			sql.appendSql(" FROM TDDINS ");
			sql.appendSql(" WHERE CATEGORIA IS NOT NULL ");
			sql.appendSql(" AND (ADICIONAL = 'S' AND NUINSTANCIAEXT IS NULL) ");
			sql.appendSql(" AND TIPOFORM IS NOT NULL AND TIPOFORM <> 'FF'");
			sql.appendSql(" ORDER BY CATEGORIA ");

			ResultSet rset = sql.executeQuery();

			Element categoriesElement = new Element("categories");

			while (rset.next()) {
				XMLUtils.addContentElement(categoriesElement, "category", rset.getString(1));
			}

			ctx.getBodyElement().addContent(categoriesElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void createUserTableFormulariosProcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

			Element tableElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");

			Element pkElem = XMLUtils.getRequiredChild(tableElem, "pk");

			List pkFieldElement = pkElem.getChildren("field");

			// At least one request key field is required even when a parent entity supplies key
			// fields.
			if (pkFieldElement.isEmpty()) throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "CORE_E03117", new IllegalAccessException("Erro interno: Os campos de PK não foram definidos na requisição."));

			String instanceName = XMLUtils.getAttributeAsString(tableElem, "name");

			String tableDescription = XMLUtils.getAttributeAsString(tableElem, "description");

			BigDecimal parentEntityNum = XMLUtils.getAttributeAsBigDecimal(tableElem, "parentEntity");

			String tipoTela = XMLUtils.getAttributeAsString(tableElem, "tipoTela");

			String autoNumFieldName = XMLUtils.getAttributeAsString(pkElem, "autoNumField");

			// The name is upper-cased to match field names, which are upper-cased before they are
			// stored.
			if (autoNumFieldName != null) autoNumFieldName = autoNumFieldName.toUpperCase();

			// Name and description are mandatory. parentEntity, tipoTela and autoNumField may be
			// absent.
			if ((instanceName == null) || (tableDescription == null)) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03118", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'table'."));

			validarIdentificador(instanceName);

			// The physical and dictionary table name is the instance name prefixed and
			// upper-cased, so "pedidos" becomes "AD_PEDIDOS".
			String tableName = "AD_" + instanceName.toUpperCase();

			jdbc = coreEntityFacade.getJdbcWrapper();

			jdbc.openSession();

			Connection connection = jdbc.getConnection();

			DatabaseMetaData dbmd = connection.getMetaData();

			// The table name is already upper case, so this metadata lookup only finds an existing
			// table stored under that exact case in the connected user's schema.
			if (dbmd.getColumns(null, dbmd.getUserName(), tableName, null).next()) { throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03119", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' no banco de dados.")); }

			try {
				// Finding the table is the error case. Only the FinderException path, meaning no
				// dictionary entry exists, goes on to build the new table.
				coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", tableName);

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03120", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' registrada no dicionário de dados do sistema."));
			} catch (FinderException e) {
				if (!coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { instanceName })).isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03121", new MGEModelException("Já existe uma instancia o nome '" + instanceName + "' no dicionário de dados do sistema."));

				Map fkFieldsMap = new LinkedHashMap();

				Map fieldsVO = new HashMap();

				StringBuffer pkFieldsBuf = new StringBuffer();

				StringBuffer fieldsBuf = new StringBuffer();

				EntityDAO parentDAO = null;

				if (parentEntityNum != null) {
					InstanciaVO parentInstanceVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", parentEntityNum);

					parentDAO = dwfEntityFacade.getDAOInstance(parentInstanceVO.getNome());

					FinderWrapper fieldFinder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", (Object[]) null);

					// Parent key fields become the first columns and primary key members of the
					// new table. The LinkedHashMap keeps their order for the link built at the
					// end.
					Iterator ite = parentDAO.getEntity().getEntityKey().getMembers().iterator();

					while (ite.hasNext()) {
						EntityKeyMember keyMember = (EntityKeyMember) ite.next();

						fieldFinder.setFinderArguments(new Object[] { parentInstanceVO.getNomeTabela(), keyMember.getFieldName() });

						Collection campoVOCollection = coreEntityFacade.findByDynamicFinderAsVO(fieldFinder);

						if (campoVOCollection.isEmpty()) { throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03122", new IllegalStateException("Erro interno: Campo '" + parentInstanceVO.getNome() + "->" + keyMember.getFieldName() + "' não encontrado no dicionário de dados do sistema.")); }

						CampoVO camVO = (CampoVO) campoVOCollection.iterator().next();

						// This rejects an instance whose name equals a parent key field name. The
						// instance name is compared as given, without upper-casing.
						if (instanceName.equals(camVO.getNome())) {
							StringBuilder msg = new StringBuilder();

							msg.append("Não é permitido criar instâncias cujo o nome seja igual a algum campo da entidade pai.");

							msg.append(" Esta nova instância ('");

							msg.append(instanceName);

							msg.append("') possui o mesmo nome de um campo da entidade pai (");

							msg.append(parentInstanceVO.getNome());

							msg.append("->");

							msg.append(instanceName);

							msg.append(")");

							throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03123", new IllegalArgumentException(msg.toString()));
						}

						Collection fieldOptions = new ArrayList();

						Iterator ite2 = camVO.getOpcoes().iterator();

						while (ite2.hasNext()) {
							OpcaoCampoVO optionVO = (OpcaoCampoVO) ite2.next();

							((DynamicVO) optionVO).setPrimaryKey(null);

							optionVO.setNumeroCampo(null);

							fieldOptions.add(optionVO);
						}

						// The parent's field number is stored before setNumero(null) below.
						// camposLigacao later maps it, as the parent side of the link, to the
						// copied field.
						fkFieldsMap.put(camVO.getNome(), camVO.getNumero());

						((DynamicVO) camVO).setPrimaryKey(null);

						((DynamicVO) camVO).clearReferences();

						camVO.setNomeTabela(tableName);

						camVO.setNumero(null);

						camVO.setAdicional("S");

						camVO.setOpcoes(fieldOptions);

						fieldsVO.put(camVO.getNome(), camVO);

						if (fieldsBuf.length() > 0) fieldsBuf.append(", ");

						fieldsBuf.append(getAtomicFieldSQLScript(camVO.getNome(), camVO.getApresentacao(), camVO.getTipo(), true));

						if (pkFieldsBuf.length() > 0) pkFieldsBuf.append(", ");

						pkFieldsBuf.append(camVO.getNome());
					}
				}

				Collection<String> pkFields = new ArrayList();

				int order = 0;
				// The loop assigns order 0 to IDIPROC and order 1 to IDEFX, and leaves order at 2.
				// Fields from the request are therefore numbered 2, 3 and so on. Both fields are
				// always registered in the dictionary, but they become columns and key members
				// only when there is no parent entity.
				for (; order <= 1; order++) {
					String nomeField = null;
					if (order == 0) nomeField = "IDIPROC";
					else nomeField = "IDEFX";

					CampoVO fieldVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);

					fieldVO.setNome(nomeField);

					fieldVO.setTipoApresentacao("P");

					fieldVO.setTipo("I");

					fieldVO.setNomeTabela(tableName);

					fieldVO.setDescricao(nomeField);

					fieldVO.setAdicional("S");

					fieldVO.setPermitePesquisa("S");

					fieldVO.setVisivelGridPesquisa("S");

					fieldVO.setOrdem(BigDecimalUtil.valueOf(order));

					fieldsVO.put(nomeField, fieldVO);

					if (parentEntityNum == null) {
						if (fieldsBuf.length() > 0) fieldsBuf.append(", ");

						fieldsBuf.append(getAtomicFieldSQLScript(nomeField, "P", "I", true));

						if (pkFieldsBuf.length() > 0) pkFieldsBuf.append(", ");

						pkFieldsBuf.append(nomeField);

						pkFields.add(nomeField);
					}
				}

				Iterator ite = pkFieldElement.iterator();

				while (ite.hasNext()) {
					Element fieldElement = (Element) ite.next();

					String fieldName = XMLUtils.getAttributeAsString(fieldElement, "id");

					String fieldPresentationType = XMLUtils.getAttributeAsString(fieldElement, "presentationType");

					String fieldType = XMLUtils.getAttributeAsString(fieldElement, "type");

					String fieldDescription = XMLUtils.getAttributeAsString(fieldElement, "description");

					if (fieldName == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03124", new IllegalArgumentException("Erro interno: Informe o atributo 'id' para o elemento 'field'."));

					fieldName = fieldName.toUpperCase();

					validarIdentificador(fieldName);

					CampoVO fieldVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);

					fieldVO.setNome(fieldName);

					fieldVO.setTipoApresentacao(fieldPresentationType);

					fieldVO.setTipo(fieldType);

					fieldVO.setNomeTabela(tableName);

					fieldVO.setDescricao(fieldDescription);

					fieldVO.setAdicional("S");

					fieldVO.setPermitePesquisa("S");

					fieldVO.setVisivelGridPesquisa("S");

					fieldVO.setOrdem(BigDecimalUtil.valueOf(order));

					// This catches a request field that repeats another request field, a copied
					// parent key field, IDIPROC or IDEFX. Names are compared after upper-casing.
					if (fieldsVO.containsKey(fieldName)) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03125", new IllegalStateException("O campo '" + fieldName + "' já foi criado ou é parte da ligação com a fonte de dados principal."));

					fieldsVO.put(fieldName, fieldVO);

					fieldVO.setOpcoes(getFieldOptions(fieldElement, XMLUtils.getAttributeAsString(fieldElement, "defaultOption")));

					if (fieldsBuf.length() > 0) fieldsBuf.append(", ");

					fieldsBuf.append(getAtomicFieldSQLScript(fieldName, fieldPresentationType, fieldType, true));

					if (pkFieldsBuf.length() > 0) pkFieldsBuf.append(", ");

					pkFieldsBuf.append(fieldName);

					pkFields.add(fieldName);

					order++;
				}

				TabelaVO tabVO = (TabelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(TabelaVO.class);

				tabVO.setNome(tableName);

				tabVO.setDescricao(tableDescription);

				// "A" marks automatic numbering when an autonumber field was named. Otherwise "M"
				// is used.
				tabVO.setTipoNumeracao(autoNumFieldName == null ? "M" : "A");

				tabVO.setAdicional("S");

				tabVO.setCampos(new ArrayList(fieldsVO.values()));

				PersistentLocalEntity tableEntity = coreEntityFacade.createEntity("dd.Tabela", tabVO);

				tabVO = (TabelaVO) tableEntity.getValueObject();

				// The autonumber field is looked up only after the table entity is created,
				// because its field number exists only then. The first key value of the found
				// dd.Campo is taken as that number.
				if (autoNumFieldName != null) {
					FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { tableName, autoNumFieldName });

					Collection c = coreEntityFacade.findByDynamicFinder(finder);

					if (c.isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03126", new MGEModelException("Erro interno: O campo informado para autonumeração não foi encontrado na entidade."));

					PersistentLocalEntity campoEntity = (PersistentLocalEntity) c.iterator().next();

					BigDecimal nuCampo = (BigDecimal) ((EntityPrimaryKey) campoEntity.getPrimaryKey()).getValues()[0];

					tabVO.setCampoAutoNum(nuCampo);

					tableEntity.setValueObject(tabVO);
				}

				InstanciaVO instVO = (InstanciaVO) ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);

				instVO.setNome(instanceName);

				instVO.setDescricao(tableDescription);

				instVO.setNomeTabela(tableName);

				instVO.setAdicional("S");

				instVO.setTipoForm(tipoTela);

				instVO.setIsLib("S");

				instVO.setDefinicaoInst("L");

				PersistentLocalEntity instEntity = coreEntityFacade.createEntity("dd.Instancia", instVO);

				BigDecimal nuInstancia = (BigDecimal) ((EntityPrimaryKey) instEntity.getPrimaryKey()).getValues()[0];

				// With table AD_X, this yields for example "CREATE TABLE AD_X ( IDIPROC ..., IDEFX
				// ..., COD ... , CONSTRAINT PK_AD_X PRIMARY KEY (IDIPROC, IDEFX, COD))".
				StringBuffer createSQLBuf = new StringBuffer("CREATE TABLE ${table.name} ( ${fields} , CONSTRAINT PK_${table.name} PRIMARY KEY (${pk.names}))");

				StringUtils.replaceString("${table.name}", tableName, createSQLBuf, true);

				StringUtils.replaceString("${fields}", fieldsBuf.toString(), createSQLBuf, true);

				StringUtils.replaceString("${pk.names}", pkFieldsBuf.toString(), createSQLBuf, true);

				EntityDAO finalParentDao = parentDAO;

				// The physical table is created only after the transaction commits
				TXManagerUtil.addOnSucessListener(new Runnable() {
					public void run() {
						JdbcWrapper jdbcWrapper = null;
						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							Statement stm = jdbcWrapper.getConnection().createStatement();

							stm.executeUpdate(createSQLBuf.toString());

							EventListener eventListener = null;

							EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(instanceName, eventListener, jdbcWrapper.getConnection());

							dwfEntityFacade.registryEntity(entity);

							// Only the first reference found for the new instance is added to the
							// parent entity. The parent's relations are then refreshed.
							if (finalParentDao != null) {
								Collection c = EntityLoadingUtils.getReferencesForInstance(finalParentDao.getEntity().getName(), jdbcWrapper.getConnection(), instanceName);

								if (!c.isEmpty()) {
									finalParentDao.getEntity().addEntityReference((EntityReference) c.iterator().next());

									finalParentDao.refreshRelations();
								}
							}
						} catch (Exception e) {
							ServiceContext servCtx = ServiceContext.getCurrent();
							servCtx.setStatusMessage("Não foi possível criar fisicamente no banco a tabela personalizada");
							servCtx.setStatus(0);
							PersistenceError.throwMe(e);
						} finally {
							if (jdbcWrapper != null) jdbcWrapper.closeSession();
						}
					}
				});
				if (parentEntityNum != null) {
					LinkedHashMap<BigDecimal, BigDecimal> camposLigacao = new LinkedHashMap();

					Iterator ite1 = fkFieldsMap.entrySet().iterator();

					while (ite1.hasNext()) {
						Map.Entry fkFieldEntry = (Map.Entry) ite1.next();

						// The key is the parent field number and the value is the copied field's
						// number. That number was cleared while copying, so this reads whatever
						// the table creation left on the same VO object.
						camposLigacao.put((BigDecimal) fkFieldEntry.getValue(), ((CampoVO) fieldsVO.get(fkFieldEntry.getKey())).getNumero());
					}

					LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);

					ligacaoVO.setExcluir("S");

					DataDictionaryUtils.criarRelacionamentoAdicional(parentEntityNum, nuInstancia, camposLigacao, true, true, ligacaoVO);
				}

				Element instanciaElement = new Element("instancia");

				instanciaElement.setAttribute("numero", nuInstancia.toString());

				ctx.getBodyElement().addContent(instanciaElement);
			}
		} catch (Exception e1) {
			// Any failure marks the transaction for rollback, so the dictionary rows are discarded
			// and the on-success listener does not run.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e1);
		} finally {
			if (jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Names are joined straight into the CREATE TABLE text, so only identifiers are accepted. An
	 * identifier starts with a letter or '_' and continues with letters, digits, '_', '$' or '#'.
	 * For example, "COD_1" passes and "1COD" or "A-B" fails.
	 */
	private void validarIdentificador(String nome) {
		if (!nome.matches("[\\p{L}_][\\p{L}\\p{N}_$#]*")) throw new IllegalArgumentException("Nome inválido para tabela ou campo: '" + nome + "'.");
	}

	/**
	 * Every FormularioProcessoInstancia with this instance name and a non-null TIPOFORM gets "CP".
	 * No match leaves everything unchanged.
	 */
	private void atualizTipoForm(String nomeInstancia, EntityFacade dwfFacade) throws Exception {
		Collection<PersistentLocalEntity> atividadesEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("FormularioProcessoInstancia", "this.NOMEINSTANCIA = ? AND this.TIPOFORM IS NOT NULL", new Object[]{nomeInstancia}));
    
	    for (PersistentLocalEntity atividadeEntity : atividadesEntity) {
	    	DynamicVO atividadeVO = (DynamicVO) atividadeEntity.getValueObject();
	    	atividadeVO.setProperty("TIPOFORM", "CP");
	    	atividadeEntity.setValueObject((EntityVO) atividadeVO);
    	}
	}

	/**
	 * Grava ou retorna as propriedades da instancia (ordenacao e limite).
	 *
	 * @throws MGEModelException
	 */
	public void managesInstanceProperties(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		JapeSession.SessionHandle hnd = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			Element campoXml = ctx.getRequestBody().getChild("params");
			Boolean save = XMLUtils.getAttributeAsBoolean(campoXml, "save");
			Element result = new Element("propriedades");
			if (save) {
				saveProperties(ctx, jdbc, hnd, result, campoXml);
			} else {
				returnProperties(ctx, jdbc, result);
			}

			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Every failure reaches the caller as an MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);

			JapeSession.close(hnd);
		}

	}

	private static void returnProperties(ServiceContext ctx, JdbcWrapper jdbc, Element result)
			throws Exception, SQLException {
		String nomeTab = XMLUtils.getContentChildAsString(
				XMLUtils.getChild(ctx.getRequestBody(), "params"), "NOMETAB");
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql("   PROP.* ");
		sql.appendSql(" FROM TDDINS INS ");
		sql.appendSql("     INNER JOIN TDDPIN PROP ON (INS.NUINSTANCIA = PROP.NUINSTANCIA) ");
		// Properties are found by table name through the instance, not by nuInstancia.
		sql.appendSql(" WHERE INS.NOMETAB = :NOMETAB");

		sql.setNamedParameter("NOMETAB", nomeTab);
		ResultSet rset = sql.executeQuery();

		Map<String, String> objectValues = new HashMap<String, String>();

		objectValues = DataDictionaryUtils.configureParams(rset, objectValues, "", "");

		// The element is added only when orderBy or limit is non-empty. Otherwise the response
		// holds an empty propriedades element.
		if (!objectValues.get("orderBy").equals("") || !objectValues.get("limit").equals("")) {
			Element attr = new Element("atributo");
			XMLUtils.setAttibuteValue(attr, "ORDERBY", objectValues.get("orderBy"));
			XMLUtils.setAttibuteValue(attr, "LIMIT", objectValues.get("limit"));
			result.addContent(attr);
		}
	}

	/**
	 * Assigning hnd and jdbc here rebinds only the parameters, so the session and connection
	 * opened below are closed in this method's finally, not the caller's.
	 */
	private void saveProperties(ServiceContext ctx, JdbcWrapper jdbc, JapeSession.SessionHandle hnd,
			Element result, Element campoXml)
			throws MGEModelException, IllegalStateException, SystemException {
		Transaction tx = null;
		try {

			String nuInstancia = XMLUtils.getAttributeAsString(campoXml, "nuInstancia");
			String nomeInstancia = XMLUtils.getAttributeAsString(campoXml, "nomeInstancia");
			String orderBy = XMLUtils.getAttributeAsString(campoXml, "orderBy");
			String limit = XMLUtils.getAttributeAsString(campoXml, "limit");
			// recupera sessão
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// inicia uma transaction do SessionHandle
			tx = hnd.beginTransaction();

			JapeWrapper propsInstanciaDAO = JapeFactory.dao("PropriedadesDeInstancia");

			// The value and name are placeholders that distinctValues fills per property. FROMUSER
			// is always written as "S".
			InstancePropertiesContext instantePropsCtx = buildContext(null, propsInstanciaDAO, "",
					"S", nuInstancia, "", null, "NUINSTANCIA = ? AND NOME = ?");

			distinctValues("orderBy", orderBy, instantePropsCtx);
			distinctValues("limit", limit, instantePropsCtx);

			// Committing first lets restartEntity see the saved properties.
			tx.commit();

			EntityFacadeFactory.getDWFFacade().restartEntity(nomeInstancia);

		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			// Any failure in either property rolls back both, so orderBy and limit are saved
			// together or not at all.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05795",
					new IllegalStateException(e));
		} finally {

			JdbcWrapper.closeSession(jdbc);
			// fecha a sessão pegando o escopo do SessionHandle
			JapeSession.close(hnd);

		}
	}

	private void distinctValues(String fieldName, String fieldValue,
			InstancePropertiesContext instantePropsCtx) throws Exception {
		// The same context is reused for each property, so every field that depends on the name is
		// overwritten here before the lookup.
		instantePropsCtx.fieldName = fieldName;
		instantePropsCtx.fieldValue = fieldValue;
		// The key order (nuInstancia, name) must match the placeholder order of whereForPKs,
		// "NUINSTANCIA = ? AND NOME = ?".
		instantePropsCtx.primaryKeys = new Object[] { instantePropsCtx.nuInstancia,
				instantePropsCtx.fieldName };
		instantePropsCtx.propsInstanciaVOs = instantePropsCtx.propsInstanciaDAO
				.find(instantePropsCtx.whereForPKs, instantePropsCtx.primaryKeys);

		operateAttribute(instantePropsCtx);
	}

	// Remove, atualiza ou cria a propriedade conforme o valor informado e a existencia do registro.
	private void operateAttribute(InstancePropertiesContext instantePropsCtx) throws Exception {
		// A null value deletes an existing row, and with no row it does nothing. A non-null value,
		// including an empty string, updates the row or creates one.
		if (!instantePropsCtx.propsInstanciaVOs.isEmpty()) {
			if (instantePropsCtx.fieldValue == null) {
				instantePropsCtx.propsInstanciaDAO.deleteByCriteria(instantePropsCtx.whereForPKs,
						instantePropsCtx.primaryKeys);
			} else {
				instantePropsCtx.propsInstanciaDAO
						.prepareToUpdateByPK(instantePropsCtx.primaryKeys)
						.set("VALOR", instantePropsCtx.fieldValue)
						.set("FROMUSER", instantePropsCtx.fromUser).update();
			}
		} else {
			if (instantePropsCtx.fieldValue != null) {
				instantePropsCtx.propsInstanciaDAO.create()
						.set("VALOR", instantePropsCtx.fieldValue)
						.set("FROMUSER", instantePropsCtx.fromUser)
						.set("NUINSTANCIA", new BigDecimal(instantePropsCtx.nuInstancia))
						.set("NOME", instantePropsCtx.fieldName).save();
			}
		}

	}

	private static class InstancePropertiesContext {
		Collection<DynamicVO> propsInstanciaVOs;
		JapeWrapper propsInstanciaDAO;
		String fieldValue;
		String fromUser;
		String nuInstancia;
		String fieldName;
		Object[] primaryKeys;
		String whereForPKs;
	}

	private InstancePropertiesContext buildContext(Collection<DynamicVO> propsInstanciaVOs,
			JapeWrapper propsInstanciaDAO, String fieldValue, String fromUser, String nuInstancia,
			String fieldName, Object[] primaryKeys, String whereForDelete) {
		InstancePropertiesContext instantePropsCtx = new InstancePropertiesContext();
		instantePropsCtx.propsInstanciaVOs = propsInstanciaVOs;
		instantePropsCtx.propsInstanciaDAO = propsInstanciaDAO;
		instantePropsCtx.fieldValue = fieldValue;
		instantePropsCtx.fromUser = fromUser;
		instantePropsCtx.nuInstancia = nuInstancia;
		instantePropsCtx.fieldName = fieldName;
		instantePropsCtx.primaryKeys = primaryKeys;
		instantePropsCtx.whereForPKs = whereForDelete;
		return instantePropsCtx;
	}
}
