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
        for (Element instanceElem : instanciasElem.getChildren("instance")) {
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
}
