/*
 * Static helpers over the data-dictionary entities, reached through the core facade: screen
 * controls, their child links, properties, field bindings, instances and field links. There are
 * also helpers that convert field values. Controls are found by number or name, and a form's root
 * instance and DAO are resolved through the control's sub-control. New field controls are created
 * as a ControleTela row, a CampoTela row and a ControleFilho link placed after the parent's
 * existing children. Deletion runs the other way: links and properties first, then each child
 * control with its typed sub-record, then the control itself. Other helpers copy applied filter
 * variables into a VO, cache instance lookups by name, convert strings to typed values and back,
 * and read an instance's description field through SQL.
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

/**
 * Holds only static methods and keeps no state of its own, apart from what goes through
 * DataDictionaryCache and the session context.
 */
public class ControleUtils {

    public static ControleTelaVO getControleTelaVO(BigDecimal numero) throws Exception {
        // The number is wrapped in a one-element array as the primary key, and the found entity is
        // dereferenced directly, so the control must exist.
        return (ControleTelaVO)EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.ControleTela", new Object[]{numero}).getValueObject();
    }

    /**
     * Returns the first match in whatever order the finder yields. No match raises
     * MGEModelException naming the control.
     */
    public static ControleTelaVO getControleTelaVO(String nome) throws Exception {
        FinderWrapper finder = new FinderWrapper("dd.ControleTela", null, "this.nome = ?", nome);
        Collection c = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(finder);
        if(c.isEmpty()) {
            throw new MGEModelException(new StringBuilder("Não foi encontrado controle pelo nome '").append(nome).append("'.").toString());
        } else {
            return (ControleTelaVO)c.iterator().next();
        }
    }

    /**
     * Uses the control's "virtualDatasourceName" property when it is present and not empty.
     * Otherwise the name is "DWFForm:" plus the control number, so control 120 opens
     * "DWFForm:120". The handle is opened on the singleton with the authentication id as an int.
     */
    public static DWFVirtualDatasource.DWFVirtualDatasourceHandle getDSVForControl(ControleTelaVO conVO, AuthenticationInfo authInfo) throws Exception {
        PropriedadeControleVO propNomeDSV = conVO.getPropriedades("virtualDatasourceName");
        String dsvName = null;
        if(propNomeDSV != null && StringUtils.getEmptyAsNull(propNomeDSV.getValor()) != null) {
            dsvName = propNomeDSV.getValor();
        } else {
            dsvName = (new StringBuilder("DWFForm:")).append(conVO.getNumero()).toString();
        }

        return DWFVirtualDatasource.getSingleton().open(dsvName, authInfo.getAuthenticationID().intValue());
    }

    /**
     * For an instance with numeroPai set, the parent instance's name is returned, so every child
     * instance resolves to its parent's entity.
     */
    public static String getNomeEntidade(InstanciaVO instVO) {
        return instVO.getNumeroPai() == null?instVO.getNome():instVO.getInstanciaPai().getNome();
    }

    /**
     * Expects a control whose sub-control is a screen. No sub-control raises PersistenceException,
     * while a screen with no instance number yields null rather than an error.
     */
    public static InstanciaVO getRootInstance(ControleTelaVO conVO) throws Exception {
        TelaVO telaVO = (TelaVO)conVO.getSubControle();
        if(telaVO == null) {
            throw new PersistenceException((new StringBuilder("Controle ")).append(conVO.getNumero()).append(" não está relacionado à uma tela.").toString());
        } else {
            return telaVO.getNumeroInstancia() == null?null:(InstanciaVO)EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Instancia", telaVO.getNumeroInstancia()).getValueObject();
        }
    }

    /**
     * True only when the "virtualDatasource" property exists and Boolean.valueOf reads its value
     * as true, ignoring case; any other text, or null, gives false.
     */
    public static boolean isVirtual(ControleTelaVO conVO) throws Exception {
        PropriedadeControleVO propVirtualDs = conVO.getPropriedades("virtualDatasource");
        return propVirtualDs != null && Boolean.valueOf(propVirtualDs.getValor()).booleanValue();
    }

    /**
     * Chains the lookups above: form number to control, control to root instance, instance to
     * entity name, then the DWF facade's DAO for that name. Returns null when the form's screen
     * has no instance.
     */
    public static EntityDAO getMainDaoByForm(BigDecimal idForm) throws Exception {
        ControleTelaVO conVO = getControleTelaVO(idForm);
        InstanciaVO instVO = getRootInstance(conVO);
        return instVO != null?EntityFacadeFactory.getDWFFacade().getDAOInstance(getNomeEntidade(instVO)):null;
    }

    /**
     * The three inserts must run in this order. The ControleTela row is created first so its
     * numero can be set on both the CampoTela record and the ControleFilho link.
     */
    public static void addCampoTela(BigDecimal nuControlePai, DynamicVO campoVO, BigDecimal nuInstanica) throws Exception {
        EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        ControleTelaVO controleTelaVO = (ControleTelaVO)coreEntityFacade.getDefaultValueObjectInstance("dd.ControleTela", ControleTelaVO.class);
        controleTelaVO.setDescricao((String)campoVO.getProperty("DESCRCAMPO"));
        controleTelaVO.setOrientacaoFilhos("V");
        controleTelaVO.setTipo("CP");
        // NOMETAB and NOMECAMPO are joined with no separator, so "ABC" and "XYZ" give the name
        // "ABCXYZ".
        controleTelaVO.setNome((new StringBuilder(String.valueOf((String)campoVO.getProperty("NOMETAB")))).append(campoVO.getProperty("NOMECAMPO")).toString());
        coreEntityFacade.createEntity("dd.ControleTela", controleTelaVO);
        CampoTelaVO campoTelaVO = (CampoTelaVO)coreEntityFacade.getDefaultValueObjectInstance("dd.CampoTela", CampoTelaVO.class);
        campoTelaVO.setNumeroControle(controleTelaVO.getNumero());
        campoTelaVO.setNumeroInstancia(nuInstanica);
        campoTelaVO.setChave("N");
        campoTelaVO.setNumeroCampo((BigDecimal)campoVO.getProperty("NUCAMPO"));
        coreEntityFacade.createEntity("dd.CampoTela", campoTelaVO);
        ControleFilhoVO controleFilhoVO = (ControleFilhoVO)coreEntityFacade.getDefaultValueObjectInstance("dd.ControleFilho", ControleFilhoVO.class);
        controleFilhoVO.setNumeroControle(nuControlePai);
        controleFilhoVO.setNumeroControleFilho(controleTelaVO.getNumero());
        // The new link's ordem is the number of links the parent already has, counted before the
        // new one is created; a parent with three links gives the new child ordem 3.
        FinderWrapper finder = new FinderWrapper("dd.ControleFilho", "this.numeroControle = ?", nuControlePai);
        Collection c = coreEntityFacade.findByDynamicFinder(finder);
        controleFilhoVO.setOrdem(BigDecimalUtil.valueOf(c.size()));
        coreEntityFacade.createEntity("dd.ControleFilho", controleFilhoVO);
    }

    /**
     * Child numbers are collected from getFilhos before the link rows are removed, because those
     * links are what tie the children to this control. The method goes one level down and does not
     * recurse into grandchildren.
     */
    public static void deleteControles(ControleTelaVO controleTelaVO, EntityFacade coreEntityFacade) throws Exception {
        Collection filhos = controleTelaVO.getFilhos();
        Collection nuControlesFilhos = new ArrayList();

        Iterator ite;
        ControleFilhoVO controleFilhoVO;
        // The loop body only reads the next link; the update clause then adds that link's child
        // number to the list.
        for(ite = filhos.iterator(); ite.hasNext(); nuControlesFilhos.add(controleFilhoVO.getNumeroControleFilho())) {
            controleFilhoVO = (ControleFilhoVO)ite.next();
        }

        FinderWrapper finder = new FinderWrapper("dd.ControleFilho", "this.numeroControle = ?", controleTelaVO.getNumero());
        Collection c = coreEntityFacade.findByDynamicFinder(finder);
        Iterator ite1 = c.iterator();

        while(ite1.hasNext()) {
            ((PersistentLocalEntity)ite1.next()).remove();
        }

        // Property rows of the control are removed next, before any child or the control row.
        FinderWrapper finderEvento = new FinderWrapper("dd.PropriedadeControle", "this.numeroControle = ?", controleTelaVO.getNumero());
        c = coreEntityFacade.findByDynamicFinder(finderEvento);
        Iterator ite2 = c.iterator();

        while(ite2.hasNext()) {
            ((PersistentLocalEntity)ite2.next()).remove();
        }

        // For each former child, a "CP" child also loses its CampoTela record and a "BT" child
        // loses the EventoControle keyed by the child number. A lookup or removal failure there is
        // swallowed by the empty catch. The child's ControleTela row is removed after its
        // sub-record.
        ite = nuControlesFilhos.iterator();

        while(ite.hasNext()) {
            PersistentLocalEntity entity = coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", ite.next());
            ControleTelaVO telaVO = (ControleTelaVO)((DynamicVO)entity.getValueObject()).wrapInterface(ControleTelaVO.class);
            if("CP".equals(telaVO.getTipo())) {
                coreEntityFacade.removeEntity("dd.CampoTela", (EntityPrimaryKey)((DynamicVO)telaVO.getSubControle()).getPrimaryKey());
            } else if("BT".equals(telaVO.getTipo())) {
                try {
                    coreEntityFacade.findEntityByPrimaryKey("dd.EventoControle", telaVO.getNumero()).remove();
                } catch (Exception e) {
                    ;
                }
            }

            entity.remove();
        }

        // A "DS" control's Tela sub-record is removed before the control row, which is always
        // deleted last.
        if("DS".equals(controleTelaVO.getTipo())) {
            coreEntityFacade.removeEntity("dd.Tela", (EntityPrimaryKey)((DynamicVO)controleTelaVO.getSubControle()).getPrimaryKey());
        }

        coreEntityFacade.removeEntity("dd.ControleTela", new Object[]{controleTelaVO.getNumero()});
    }

    /**
     * Removes only the link rows between this parent and this control, then the CampoTela record
     * for a "CP" control, then the control row. Unlike deleteControles, it touches no properties
     * or children.
     */
    public static void deleteControleCampo(BigDecimal nuControlePai, ControleTelaVO controleTelaVO) throws Exception {
        EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        FinderWrapper finder = new FinderWrapper("dd.ControleFilho", "this.numeroControle = ? and this.numeroControleFilho =?", new Object[]{nuControlePai, controleTelaVO.getNumero()});
        Collection c = coreEntityFacade.findByDynamicFinder(finder);
        Iterator ite = c.iterator();

        while(ite.hasNext()) {
            ((PersistentLocalEntity)ite.next()).remove();
        }

        if("CP".equals(controleTelaVO.getTipo())) {
            coreEntityFacade.removeEntity("dd.CampoTela", (EntityPrimaryKey)((DynamicVO)controleTelaVO.getSubControle()).getPrimaryKey());
        }

        coreEntityFacade.removeEntity("dd.ControleTela", new Object[]{controleTelaVO.getNumero()});
    }

    /**
     * Copies variables from the filter applied in the current model session into currentVO.
     * nomeControleNomeVo lists "variable,attribute" pairs separated by ";", with blanks around
     * names trimmed. For example, "dtIni,DTINICIAL;cod,CODPARC" sets DTINICIAL and CODPARC from
     * variables dtIni and cod of control nomeControleTela.
     */
    public static void transferVarToVO(DynamicVO currentVO, String nomeControleTela, String nomeControleNomeVo) {
        try {
            ModelSessionManager.ModelSession modelSession = (ModelSessionManager.ModelSession)JapeSessionContext.getRequiredProperty("modelSession");
            AppliedFilterVariables appliedFilterVariables = (AppliedFilterVariables)modelSession.getAttribute("appliedFilterVariables");
            if(appliedFilterVariables == null) {
                throw new IllegalArgumentException("O filtro deve ser aplicado.");
            } else {
                StringTokenizer token = new StringTokenizer(nomeControleNomeVo, ";");

                while(token.hasMoreElements()) {
                    String pair = token.nextToken();
                    // 44 is ',': separates the variable name from the VO attribute name
                    int coma = pair.indexOf(44);
                    // A pair without a comma aborts the call, but attributes from earlier pairs
                    // have already been set on the VO.
                    if(coma == -1) {
                        throw new IllegalArgumentException("Erro interno: O par Nome da Variável Nome do atributo de VO está em formato inválido.");
                    }

                    Object valorCampoFiltro = appliedFilterVariables.get(nomeControleTela, pair.substring(0, coma).trim());
                    currentVO.setProperty(pair.substring(coma + 1).trim(), valorCampoFiltro);
                }
            }
        } catch (PersistenceException e) {
            // A PersistenceException from the block, such as a missing modelSession, is rethrown
            // as IllegalArgumentException with the same message and the original as its cause.
            IllegalArgumentException ie = new IllegalArgumentException(e.getMessage());
            ie.initCause(e);
            throw ie;
        }
    }

    /**
     * Returns the LigacaoCampo value objects from an origin to a destination instance. A null
     * destination returns an empty list before any query runs.
     */
    public static Collection getLigacoes(BigDecimal numeroInstOrigem, BigDecimal numeroInstDestino) throws DataDictionaryException {
        try {
            Collection result = new ArrayList();
            if(numeroInstDestino == null) {
                return result;
            } else {
                InstanciaVO instOrigVO = (InstanciaVO)EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Instancia", numeroInstOrigem).getValueObject();
                // A child origin instance is replaced by its parent's number, matching how
                // getNomeEntidade resolves child instances.
                FinderWrapper finder = new FinderWrapper("dd.LigacaoCampo", (String)null, "this.numInstanciaOrigem = ? and this.numInstanciaDestino = ?", new Object[]{instOrigVO.getNumeroPai() == null?instOrigVO.getNumero():instOrigVO.getNumeroPai(), numeroInstDestino});
                Collection ligacoes = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);
                Iterator ite = ligacoes.iterator();

                while(ite.hasNext()) {
                    result.add(((PersistentLocalEntity)ite.next()).getValueObject());
                }

                return result;
            }
        } catch (Exception e) {
            // Every failure is handed to DataDictionaryException.throwMe; the null below is
            // returned only if that call returns.
            DataDictionaryException.throwMe(e);
            return null;
        }
    }

    /**
     * Memoizes lookups by name in DataDictionaryCache. After a miss, the result is stored even
     * when no instance was found, so null is cached too.
     */
    public static InstanciaVO getInstanciaPorNome(String nome) throws Exception {
        InstanciaVO result = null;
        if(DataDictionaryCache.getSingleton().existsInstanceOnCache(nome)) {
            result = DataDictionaryCache.getSingleton().getInstanceFromCache(nome);
        } else {
            Collection c = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[]{nome}));
            if(!c.isEmpty()) {
                result = (InstanciaVO)c.iterator().next();
            }

            DataDictionaryCache.getSingleton().addInstanceToCache(nome, result);
        }

        return result;
    }

    /**
     * Converts a non-empty string by the field type's rawType. A rawType of 0 builds a timestamp,
     * 1 keeps the string, 2 builds a BigDecimal, 3 gives ISO-8859-1 bytes and 4 gives a char
     * array. For example, "12.5" with rawType 2 yields BigDecimal 12.5. Null and strings that
     * getEmptyAsNull treats as empty yield null, and non-string values are returned unchanged.
     */
    public static Object getValorCampoTipado(String tipoCampo, Object valor) throws Exception {
        if(valor == null) {
            return null;
        } else if(valor instanceof String) {
            String valueAsString = StringUtils.getEmptyAsNull((String)valor);
            if(valueAsString == null) {
                return null;
            } else {
                try {
                    switch(FieldType.getType(tipoCampo).rawType) {
                        case 0:
                            valor = TimeUtils.buildTimestamp(valueAsString);
                            break;
                        case 1:
                            valor = valueAsString;
                            break;
                        case 2:
                            valor = BigDecimalUtil.valueOf(valueAsString);
                            break;
                        case 3:
                            valor = valueAsString.getBytes("ISO-8859-1");
                            break;
                        case 4:
                            valor = valueAsString.toCharArray();
                            break;
                        default:
                            throw new PersistenceError((new StringBuilder("Tipo não suportado para conversão de valor: ")).append(tipoCampo).toString());
                    }
                } catch (Exception e) {
                    throw new PersistenceException("Erro de conversão de valor");
                }

                return valor;
            }
        } else {
            return valor;
        }
    }

    /**
     * Turns a value back into text by tipo. Null gives "", 0 formats as "dd/MM/yyyy HH:mm", and 2
     * uses BigDecimal.toString, so 12.50 stays "12.50". A tipo of 4 builds the text from a char
     * array, while 3 and every other code, including 1, cast the value to String.
     */
    public static String getValueAsString(int tipo, String nomeCampo, Object value) {
        if(value == null) {
            return "";
        } else {
            String ret = null;
            SimpleDateFormat df;
            String ret1;
            switch(tipo) {
                case 0:
                    df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    ret1 = df.format(value);
                    ret = ret1;
                    break;
                case 2:
                    BigDecimal bd = (BigDecimal)value;
                    ret = bd.toString();
                    break;
                case 3:
                default:
                    ret = (String)value;
                    break;
                case 4:
                    ret = new String((char[])value);
            }

            return ret;
        }
    }

    /**
     * Finds the field of the instance's table marked APRESENTACAO = 'S', together with the
     * instance name, then loads the entity row by key and returns that field as a string. MAX
     * folds the join into one row, so with several such fields the greatest name is used.
     */
    public static String getValorCampoDescricao(BigDecimal nuInst, BigDecimal chave,BigDecimal chave2) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session opened here is closed in the finally block on every path, including when
            // the query throws.
            jdbc.openSession();
            StringBuffer bufSql = new StringBuffer(256);
            bufSql.append("SELECT MAX(CAM.NOMECAMPO), MAX(INS.NOMEINSTANCIA)");
            bufSql.append("FROM TDDINS INS INNER JOIN TDDCAM CAM ON (CAM.NOMETAB = INS.NOMETAB)");
            bufSql.append("WHERE CAM.APRESENTACAO = 'S' AND INS.NUINSTANCIA = ?");
            PreparedStatement prepStat = jdbc.getPreparedStatement(bufSql.toString());
            prepStat.setBigDecimal(1, nuInst);
            ResultSet rs = prepStat.executeQuery();
            String result = null;
            DynamicVO vo;
            String nomeInstancia;
            if(rs.next()) {
                String nomeCampoDescricao = rs.getString(1);
                nomeInstancia = rs.getString(2);
                if(nomeCampoDescricao != null && nomeInstancia != null) {
                    try {
                        // The key is chave alone when chave2 is null or zero; otherwise it is the
                        // pair (chave, chave2). For example, chave2 of 0 gives the key [chave].
                        vo = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(nomeInstancia, BigDecimalUtil.getValueOrZero(chave2).intValue() == 0 ?  new Object[]{chave} :  new Object[]{chave, chave2});
                        result = vo.asString(nomeCampoDescricao);
                    } catch (FinderException ignored) {
                        // A missing entity row only prints the trace and leaves the result null,
                        // as when no field or instance was found.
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
