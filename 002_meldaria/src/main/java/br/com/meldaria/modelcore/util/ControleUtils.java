/*
 * Static helpers over the screen metadata kept as core entities such as dd.ControleTela,
 * dd.CampoTela, dd.ControleFilho and dd.Instancia, all reached through the facades of
 * EntityFacadeFactory. They find controls by number or name, resolve a form's root instance,
 * entity DAO or virtual datasource, create field controls under a parent, delete controls together
 * with their links, properties and dependent rows, and copy applied filter variables into a value
 * object. They also convert values between strings and typed field values, and read a record's
 * description field through plain JDBC. The only state they share is the DataDictionaryCache
 * singleton and the model session.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

public class ControleUtils {

    /**
     * The number is wrapped in a one-element key array, and the found entity is returned as its
     * value object.
     */
    public static ControleTelaVO getControleTelaVO(BigDecimal numero) throws Exception {
        return (ControleTelaVO) EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.ControleTela", new Object[] { numero }).getValueObject();
    }

    /**
     * When the name matches several controls, the first element the result iterator yields is
     * returned; no match registers CORE_E05405 and throws.
     */
    public static ControleTelaVO getControleTelaVO(String nome) throws Exception {
        FinderWrapper finder = new FinderWrapper("dd.ControleTela", null, "this.nome = ?", (Object) nome);
        Collection c = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(finder);
        if (c.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05405",
                    new MGEModelException("Não foi encontrado controle pelo nome '" + nome + "'."));
        } else {
            return (ControleTelaVO) c.iterator().next();
        }
    }

    /**
     * The datasource name comes from the virtualDatasourceName property when it is set and not
     * blank, otherwise it is built from the control number, so control 120 opens "DWFForm:120".
     * The authentication ID is passed as an int.
     */
    public static DWFVirtualDatasource.DWFVirtualDatasourceHandle getDSVForControl(ControleTelaVO conVO, AuthenticationInfo authInfo) throws Exception {
        PropriedadeControleVO propNomeDSV = conVO.getPropriedades("virtualDatasourceName");
        String dsvName = null;
        if (propNomeDSV != null && StringUtils.getEmptyAsNull(propNomeDSV.getValor()) != null) {
            dsvName = propNomeDSV.getValor();
        } else {
            dsvName = "DWFForm:" + conVO.getNumero();
        }

        return DWFVirtualDatasource.getSingleton().open(dsvName, authInfo.getAuthenticationID().intValue());
    }

    /**
     * A child instance (one with a parent number) resolves to its parent's entity name, so both
     * share the same entity.
     */
    public static String getNomeEntidade(InstanciaVO instVO) {
        return instVO.getNumeroPai() == null ? instVO.getNome() : instVO.getInstanciaPai().getNome();
    }

    /**
     * The subcontrol is cast to TelaVO, and a missing subcontrol throws CORE_E05406. A screen with
     * no instance number yields null rather than an error.
     */
    public static InstanciaVO getRootInstance(ControleTelaVO conVO) throws Exception {
        TelaVO telaVO = (TelaVO) conVO.getSubControle();
        if (telaVO == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05406",
                    new PersistenceException("Controle " + conVO.getNumero() + " não está relacionado à uma tela."));
        } else {
            return telaVO.getNumeroInstancia() == null ? null : (InstanciaVO) EntityFacadeFactory.getCoreFacade()
                    .findEntityByPrimaryKey("dd.Instancia", telaVO.getNumeroInstancia()).getValueObject();
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a missing property or any
     * other text means not virtual.
     */
    public static boolean isVirtual(ControleTelaVO conVO) throws Exception {
        PropriedadeControleVO propVirtualDs = conVO.getPropriedades("virtualDatasource");
        return null != propVirtualDs && Boolean.valueOf(propVirtualDs.getValor()).booleanValue();
    }

    /**
     * Chains number lookup, root instance and entity name, then takes the DAO from the DWF facade
     * rather than the core one; returns null when the form's screen has no instance.
     */
    public static EntityDAO getMainDaoByForm(BigDecimal idForm) throws Exception {
        ControleTelaVO conVO = getControleTelaVO(idForm);
        InstanciaVO instVO = getRootInstance(conVO);
        if (null != instVO) {
            return EntityFacadeFactory.getDWFFacade().getDAOInstance(getNomeEntidade(instVO));
        }
        return null;
    }

    /**
     * Three rows are created in a fixed order: the ControleTela first, because its number is read
     * back after createEntity to link the CampoTela and the ControleFilho. The control name is
     * NOMETAB followed directly by NOMECAMPO, so "ABC" and "X" give "ABCX". The field is stored as
     * not a key ("N").
     */
    public static void addCampoTela(BigDecimal nuControlePai, DynamicVO campoVO, BigDecimal nuInstanica) throws Exception {
        EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        ControleTelaVO controleTelaVO = (ControleTelaVO) coreEntityFacade.getDefaultValueObjectInstance("dd.ControleTela",
                ControleTelaVO.class);
        controleTelaVO.setDescricao((String) campoVO.getProperty("DESCRCAMPO"));
        controleTelaVO.setOrientacaoFilhos("V");
        controleTelaVO.setTipo("CP");
        controleTelaVO.setNome((String) campoVO.getProperty("NOMETAB") + campoVO.getProperty("NOMECAMPO"));
        coreEntityFacade.createEntity("dd.ControleTela", controleTelaVO);
        CampoTelaVO campoTelaVO = (CampoTelaVO) coreEntityFacade.getDefaultValueObjectInstance("dd.CampoTela",
                CampoTelaVO.class);
        campoTelaVO.setNumeroControle(controleTelaVO.getNumero());
        campoTelaVO.setNumeroInstancia(nuInstanica);
        campoTelaVO.setChave("N");
        campoTelaVO.setNumeroCampo((BigDecimal) campoVO.getProperty("NUCAMPO"));
        coreEntityFacade.createEntity("dd.CampoTela", campoTelaVO);
        ControleFilhoVO controleFilhoVO = (ControleFilhoVO) coreEntityFacade.getDefaultValueObjectInstance("dd.ControleFilho",
                ControleFilhoVO.class);
        controleFilhoVO.setNumeroControle(nuControlePai);
        controleFilhoVO.setNumeroControleFilho(controleTelaVO.getNumero());

        // The count runs before the new link is created, so the new child gets a zero-based
        // position: with 3 existing children its ordem is 3.
        FinderWrapper finder = new FinderWrapper("dd.ControleFilho", "this.numeroControle = ?", nuControlePai);
        Collection c = coreEntityFacade.findByDynamicFinder(finder);

        controleFilhoVO.setOrdem(BigDecimalUtil.valueOf(c.size()));
        coreEntityFacade.createEntity("dd.ControleFilho", controleFilhoVO);
    }

    /**
     * Child control numbers are copied from the VO before any link rows are removed, and the loops
     * below use them to remove each child control. Then come the parent's links, its properties,
     * any children, the dd.Tela for a "DS" control, and last the parent control itself.
     */
    public static void deleteControles(ControleTelaVO controleTelaVO, EntityFacade coreEntityFacade) throws Exception {
        Collection filhos = controleTelaVO.getFilhos();
        Collection nuControlesFilhos = new ArrayList();
        Iterator i = filhos.iterator();

        while (i.hasNext()) {
            ControleFilhoVO controleFilhoVO = (ControleFilhoVO) i.next();
            nuControlesFilhos.add(controleFilhoVO.getNumeroControleFilho());
        }

        FinderWrapper finder = new FinderWrapper("dd.ControleFilho", "this.numeroControle = ?",
                controleTelaVO.getNumero());
        Collection c = coreEntityFacade.findByDynamicFinder(finder);

        PersistentLocalEntity entity;
        // The loop's update clause calls remove on the entity just assigned in the body, so every
        // link row found is removed.
        for (i = c.iterator(); i.hasNext(); entity.remove()) {
            entity = (PersistentLocalEntity) i.next();
        }

        FinderWrapper finderEvento = new FinderWrapper("dd.PropriedadeControle", "this.numeroControle = ?",
                controleTelaVO.getNumero());
        c = coreEntityFacade.findByDynamicFinder(finderEvento);

        // Same pattern as above, removing every dd.PropriedadeControle row of this control.
        for (i = c.iterator(); i.hasNext(); entity.remove()) {
            entity = (PersistentLocalEntity) i.next();
        }

        // The labeled block only ends the current body; the loop's update clause still runs
        // entity.remove(), so each child ControleTela is removed whatever branch ran.
        for (i = nuControlesFilhos.iterator(); i.hasNext(); entity.remove()) {
            breakLoop: {
                // entity stays typed as PersistentLocalEntity, so the remove in the update clause
                // acts on this child control.
                entity = coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", i.next());

                ControleTelaVO telaVO = (ControleTelaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(ControleTelaVO.class);
                // A "CP" child also owns a dd.CampoTela row, found through its subcontrol's
                // primary key, which is removed before the child control itself.
                if ("CP".equals(telaVO.getTipo())) {
                    coreEntityFacade.removeEntity("dd.CampoTela",
                            (EntityPrimaryKey) ((DynamicVO) telaVO.getSubControle()).getPrimaryKey());
                } else if ("BT".equals(telaVO.getTipo())) {
                    // For a "BT" child the dd.EventoControle keyed by the control number is
                    // removed if it exists; any exception, such as no event being found, is
                    // swallowed so the child control is still removed.
                    try {
                        coreEntityFacade.findEntityByPrimaryKey("dd.EventoControle", telaVO.getNumero()).remove();
                        break breakLoop;
                    } catch (Exception e) {
                        break breakLoop;
                    }
                }
            }
        }

        if ("DS".equals(controleTelaVO.getTipo())) {
            coreEntityFacade.removeEntity("dd.Tela",
                    (EntityPrimaryKey) ((DynamicVO) controleTelaVO.getSubControle()).getPrimaryKey());
        }

        coreEntityFacade.removeEntity("dd.ControleTela", new Object[] { controleTelaVO.getNumero() });
    }

    /**
     * Only the link between this parent and this child is removed (both numbers are in the
     * finder), then the field row for a "CP" control, then the control itself.
     */
    public static void deleteControleCampo(BigDecimal nuControlePai, ControleTelaVO controleTelaVO) throws Exception {
        EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        FinderWrapper finder = new FinderWrapper("dd.ControleFilho",
                "this.numeroControle = ? and this.numeroControleFilho =?",
                new Object[] { nuControlePai, controleTelaVO.getNumero() });
        Collection c = coreEntityFacade.findByDynamicFinder(finder);

        PersistentLocalEntity entity;
        for (Iterator i = c.iterator(); i.hasNext(); entity.remove()) {
            entity = (PersistentLocalEntity) i.next();
        }

        if ("CP".equals(controleTelaVO.getTipo())) {
            coreEntityFacade.removeEntity("dd.CampoTela",
                    (EntityPrimaryKey) ((DynamicVO) controleTelaVO.getSubControle()).getPrimaryKey());
        }

        coreEntityFacade.removeEntity("dd.ControleTela", new Object[] { controleTelaVO.getNumero() });
    }

    /**
     * nomeControleNomeVo holds "variable,attribute" pairs separated by ';'. Each side is trimmed,
     * so "codigo , CODPROD" copies the filter variable codigo of control nomeControleTela into the
     * attribute CODPROD. Without applied filter variables in the model session, CORE_E05408 is
     * thrown.
     */
    public static void transferVarToVO(DynamicVO currentVO, String nomeControleTela, String nomeControleNomeVo) {
        try {
            ModelSessionManager.ModelSession modelSession = (ModelSessionManager.ModelSession) JapeSessionContext.getRequiredProperty("modelSession");
            AppliedFilterVariables appliedFilterVariables = (AppliedFilterVariables) modelSession.getAttribute("appliedFilterVariables");
            if (appliedFilterVariables == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05408",
                        new IllegalArgumentException("O filtro deve ser aplicado."));
            } else {
                StringTokenizer token = new StringTokenizer(nomeControleNomeVo, ";");

                while (token.hasMoreElements()) {
                    String pair = token.nextToken();
                    // 44 is the ',' separating variable name and VO attribute
                    int coma = pair.indexOf(44);
                    // A pair without a comma aborts the whole call with CORE_E05409; pairs already
                    // copied stay set on the VO.
                    if (coma == -1) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05409",
                                new IllegalArgumentException("Erro interno: O par Nome da Variável Nome do atributo de VO está em formato inválido."));
                    }

                    Object valorCampoFiltro = appliedFilterVariables.get(nomeControleTela,
                            pair.substring(0, coma).trim());
                    currentVO.setProperty(pair.substring(coma + 1).trim(), valorCampoFiltro);
                }

            }
        } catch (PersistenceException e) {
            // A PersistenceException raised inside the block is re-registered as CORE_E05407 and
            // rethrown as an IllegalArgumentException with the original as its cause.
            IllegalArgumentException ie = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05407",
                    new IllegalArgumentException(e.getMessage()));
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Returns the dd.LigacaoCampo value objects between two instances. A null destination yields
     * an empty list without any query.
     */
    public static Collection getLigacoes(BigDecimal numeroInstOrigem, BigDecimal numeroInstDestino)
            throws DataDictionaryException {
        try {
            Collection result = new ArrayList();
            if (numeroInstDestino != null) {
                InstanciaVO instOrigVO = (InstanciaVO) EntityFacadeFactory.getCoreFacade()
                        .findEntityByPrimaryKey("dd.Instancia", numeroInstOrigem).getValueObject();
                FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo", null,
                        "this.numInstanciaOrigem = ? and this.numInstanciaDestino = ?",
                        new Object[] { instOrigVO.getNumeroPai() == null ? instOrigVO.getNumero() : instOrigVO.getNumeroPai(), numeroInstDestino });
                Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);
                Iterator ite = ligacoes.iterator();

                while (ite.hasNext()) {
                    result.add(((PersistentLocalEntity) ite.next()).getValueObject());
                }
            }

            return result;
        } catch (Exception e) {
            // Any failure goes through DataDictionaryException.throwMe; the null return after it
            // is reached only if that call returns normally.
            DataDictionaryException.throwMe(e);
            return null;
        }
    }

    /**
     * Retorna um InstanciaVO contendo a instância passada como parâmetro
     *
     * @param nome - Nome da instância
     * @return InstanciaVO - VO com as informações a instância
     * @throws Exception
     */
    public static InstanciaVO getInstanciaPorNome(String nome) throws Exception {
        InstanciaVO result = null;

        // Cache lookups by name skip the finder. On a miss the result is stored in the cache even
        // when it is null.
        if (DataDictionaryCache.getSingleton().existsInstanceOnCache(nome)) {
            result = DataDictionaryCache.getSingleton().getInstanceFromCache(nome);
        } else {

            Collection c = EntityFacadeFactory.getCoreFacade()
                    .findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nome }));

            if (!c.isEmpty()) {
                result = (InstanciaVO) c.iterator().next();
            }

            DataDictionaryCache.getSingleton().addInstanceToCache(nome, result);
        }

        return result;
    }

    /**
     * Only strings are converted: null gives null, and other objects are returned unchanged. A
     * string that is empty as checked by getEmptyAsNull gives null before the field type is looked
     * up.
     */
    public static Object getValorCampoTipado(String tipoCampo, Object valor) throws Exception {
        Object ret = valor;

        if (valor == null) {
            return null;
        }

        if (valor instanceof String) {
            String valueAsString = StringUtils.getEmptyAsNull((String) valor);
            if (valueAsString == null) {
                return null;
            }

            try {
                // The raw type selects the target: 0 a timestamp, 1 the string itself, 2 a
                // BigDecimal, 3 ISO-8859-1 bytes, 4 a char array. So "12.5" with a type of raw
                // type 2 becomes BigDecimal 12.5.
                switch (FieldType.getType(tipoCampo).rawType) {
                    case 0:
                        ret = TimeUtils.buildTimestamp(valueAsString);
                        break;
                    case 1:
                        ret = valueAsString;
                        break;
                    case 2:
                        ret = BigDecimalUtil.valueOf(valueAsString);
                        break;
                    case 3:
                        ret = valueAsString.getBytes("ISO-8859-1");
                        break;
                    case 4:
                        ret = valueAsString.toCharArray();
                        break;
                    default:
                        throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E05694",
                                new PersistenceError("Tipo não suportado para conversão de valor: " + tipoCampo));
                }
            } catch (Exception e) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05410",
                        new PersistenceException("Erro de conversão de valor"));
            }
        }

        return ret;
    }

    /**
     * The reverse of getValorCampoTipado for the raw type codes: null becomes an empty string.
     * Type 2 uses BigDecimal.toString, type 0 the pattern day/month/year hours:minutes, and type 4
     * builds a String from the char array. Any other type must already hold a String, or the cast
     * fails.
     */
    public static String getValueAsString(int tipo, String nomeCampo, Object value) {
        if (value == null) {
            return "";
        }

        String ret = null;

        switch (tipo) {
        case 2:
            ret = ((BigDecimal) value).toString();
            break;
        case 0:
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            ret = df.format(value);
            break;
        case 4:
            ret = new String((char[]) (char[]) value);
            break;
        default:
            ret = (String) value;
        }

        return ret;
    }

    /**
     * Looks up, for an instance, the name of a field marked for presentation ('S') and the
     * instance's entity name, then loads the record with that key and returns the field as a
     * string. It returns null when nothing matches or the record is not found.
     */
    public static String getValorCampoDescricao(BigDecimal nuInst, BigDecimal chave, BigDecimal chave2) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session opened here is closed in the finally block whether the query succeeds or
            // throws.
            jdbc.openSession();

            StringBuffer bufSql = new StringBuffer(256);
            // MAX makes the query return a single row, with null columns when the instance has no
            // presentation field; both names must be non-null before the record is loaded.
            bufSql.append("SELECT MAX(CAM.NOMECAMPO), MAX(INS.NOMEINSTANCIA)");
            bufSql.append("FROM TDDINS INS INNER JOIN TDDCAM CAM ON (CAM.NOMETAB = INS.NOMETAB)");
            bufSql.append("WHERE CAM.APRESENTACAO = 'S' AND INS.NUINSTANCIA = ?");
            PreparedStatement prepStat = jdbc.getPreparedStatement(bufSql.toString());
            prepStat.setBigDecimal(1, nuInst);
            ResultSet rs = prepStat.executeQuery();
            String result = null;

            if (rs.next()) {
                String nomeCampoDescricao = rs.getString(1);
                String nomeInstancia = rs.getString(2);

                if (nomeCampoDescricao != null && nomeInstancia != null) {
                    try {
                        DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                                .findEntityByPrimaryKeyAsVO(nomeInstancia,
                                BigDecimalUtil.getValueOrZero(chave2).intValue() == 0 ? new Object[] { chave }
                                                                                      : new Object[] { chave, chave2 });

                        result = vo.asString(nomeCampoDescricao);
                    } catch (FinderException ignored) {
                        ignored.printStackTrace();
                    }
                }
            }

            return result;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
