/*
 * Serves LGPD requests. Each method reads a "param" element or a JSON body from the
 * ServiceContext, reads or writes LGPD entities, and adds its answer to the response body. Most
 * persistence methods open a JapeSession and close it in finally. Their failures either pass
 * through throwExceptionRollingBack or are wrapped in an MGEModelException registered with
 * SKError. User exceptions are rows of ExcecoesUsuariosLgpd keyed by CODCLA and CODUSU: a row is
 * updated when found and created from defaults when not. Log entries are EntityLogLGPD values
 * whose TipoLogLGPD supplies the numeric TIPOLOG and the base DESCRICAO text, and getLogLGPD reads
 * them back into the same type.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ClassificacaoLgpdHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;

import org.jdom.CDATA;
import org.jdom.Element;

public class ClassificacaoLgpdSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;
    /**
     * Built once per bean instance in the constructor. It supplies the message text, the display
     * decision, the policy text and the display flag used by the JSON and CDATA endpoints.
     */
    private ClassificacaoLgpdHelper helper;

    public ClassificacaoLgpdSPBean(){

        this.helper = new ClassificacaoLgpdHelper();

    }

    /**
     * Upserts the ExcecoesUsuariosLgpd row for the CODCLA/CODUSU pair, setting TIPOVISU to the
     * chosen option. Example: CODCLA 3, CODUSU 10, TIPOVISU "N" updates row (3,10) if it exists,
     * otherwise creates it with those three values.
     */
    public void salvaExcecaoUsuario(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codClassificacao = XMLUtils.getAttributeAsBigDecimal(element, "CODCLA");
            BigDecimal codUsuario = XMLUtils.getAttributeAsBigDecimal(element, "CODUSU");
            String opcaoSelecionada = XMLUtils.getAttributeAsString(element, "TIPOVISU");

            PersistentLocalEntity excecaoUsuario = null;
            DynamicVO excecoesUsuarioVO;

            try {
                // A missing row raises ObjectNotFoundException. excecaoUsuario then stays null,
                // and that null is what sends the code to the create branch below.
                excecaoUsuario = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ExcecoesUsuariosLgpd", new Object[]{codClassificacao, codUsuario});
                excecoesUsuarioVO = (DynamicVO) excecaoUsuario.getValueObject();
            } catch (ObjectNotFoundException e) {
                excecoesUsuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ExcecoesUsuariosLgpd");
            }

            // On update only TIPOVISU and CODCLA are written back. CODUSU already matches, because
            // the row was found by that key.
            if (excecaoUsuario != null) {
                excecoesUsuarioVO.setProperty("TIPOVISU", opcaoSelecionada);
                excecoesUsuarioVO.setProperty("CODCLA", codClassificacao);
                excecaoUsuario.setValueObject((EntityVO) excecoesUsuarioVO);
            } else {
                excecoesUsuarioVO.setProperty("CODCLA", codClassificacao);
                excecoesUsuarioVO.setProperty("CODUSU", codUsuario);
                excecoesUsuarioVO.setProperty("TIPOVISU", opcaoSelecionada);
                EntityFacadeFactory.getDWFFacade().createEntity("ExcecoesUsuariosLgpd", (EntityVO) excecoesUsuarioVO);
            }
        } catch (Exception e) {

            // Any failure, including a request without a "param" child, goes through
            // throwExceptionRollingBack, while the finally still closes the session.
            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same upsert as salvaExcecaoUsuario, with an extra REMOVE attribute. When REMOVE is true the
     * pair's row is deleted instead, and TIPOVISU is ignored.
     */
    public void salvaExcecaoGrupoUsuario(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codClassificacao = XMLUtils.getAttributeAsBigDecimal(element, "CODCLA");
            BigDecimal codUsuario = XMLUtils.getAttributeAsBigDecimal(element, "CODUSU");
            Boolean remove = XMLUtils.getAttributeAsBoolean(element, "REMOVE");
            String opcaoSelecionada = XMLUtils.getAttributeAsString(element, "TIPOVISU");
            // REMOVE is unboxed here, so a null result from the attribute read throws
            // NullPointerException, which the catch below handles.
            if(remove){
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                JdbcWrapper jdbc = null;
                // jdbc is passed as null; removeUserClassExcep replaces it with the facade's own
                // wrapper before use.
                removeUserClassExcep(codClassificacao, codUsuario, entityFacade, jdbc);
            }else {
                PersistentLocalEntity excecaoUsuario = null;
                DynamicVO excecoesUsuarioVO;

                try {
                    excecaoUsuario = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ExcecoesUsuariosLgpd", new Object[]{codClassificacao, codUsuario});
                    excecoesUsuarioVO = (DynamicVO) excecaoUsuario.getValueObject();
                } catch (ObjectNotFoundException e) {
                    excecoesUsuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ExcecoesUsuariosLgpd");
                }

                if (excecaoUsuario != null) {
                    excecoesUsuarioVO.setProperty("TIPOVISU", opcaoSelecionada);
                    excecoesUsuarioVO.setProperty("CODCLA", codClassificacao);
                    excecaoUsuario.setValueObject((EntityVO) excecoesUsuarioVO);
                } else {
                    excecoesUsuarioVO.setProperty("CODCLA", codClassificacao);
                    excecoesUsuarioVO.setProperty("CODUSU", codUsuario);
                    excecoesUsuarioVO.setProperty("TIPOVISU", opcaoSelecionada);
                    EntityFacadeFactory.getDWFFacade().createEntity("ExcecoesUsuariosLgpd", (EntityVO) excecoesUsuarioVO);
                }

            }

        } catch (Exception e) {

            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Remove a exceção do usuário para a classificação, após enviar a mensagem "clear.cache".
     * @return false se a exclusão falhar
     */
    private boolean removeUserClassExcep(BigDecimal codClassificacao, BigDecimal codUsuario, EntityFacade entityFacade, JdbcWrapper jdbc) {
        // The clear.cache broadcast goes out before the delete runs, so it is sent even when the
        // delete then fails.
        MessageBroadcaster.getSingleton().sendMessage(new Message("anon.data", "clear.cache", null, null));

        // Example: CODCLA 3 and CODUSU 10 give "DELETE FROM TSIEXU WHERE CODCLA = '3' AND CODUSU =
        // '10'".
        String query = "DELETE FROM TSIEXU WHERE CODCLA = '" + codClassificacao + "' AND CODUSU = '" + codUsuario + "'";

        try {
            // The jdbc argument is overwritten with the facade's wrapper, and the finally closes
            // it whether the update succeeds or throws.
            jdbc = entityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.executeUpdate();

        } catch (Exception e) {
            // Errors are not rethrown; the caller learns of them only through the false result.
            return false;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return true;
    }

    /**
     * Lists the user's exceptions as itemExcecao children of a "result" element. When nothing
     * matches, an empty "result" is still appended.
     */
    public void getExcecaoPorUsuario(ServiceContext ctx) throws MGEModelException{
        SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        Element result = new Element("result");

        try {
            hnd = JapeSession.open();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codUsuario = XMLUtils.getAttributeAsBigDecimal(element, "CODUSU");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // Rows with TIPOVISU 'N' are left out. Example: CODUSU 10 gives "this.CODUSU = 10 AND
            // this.TIPOVISU <> 'N' ".
            String where = "this.CODUSU = " + codUsuario +
                        " AND this.TIPOVISU <> 'N' ";

            FinderWrapper finder = new FinderWrapper("ExcecoesUsuariosLgpd", where);
            Collection<DynamicVO> excecaoUsuariosList = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            for(DynamicVO excecaoUsuariosVO : excecaoUsuariosList) {
                Element itemExcecao = new Element("itemExcecao");
                // asInt writes both codes as plain integers, e.g. CODCLA 3 becomes "3".
                itemExcecao.setAttribute("CODUSU", String.valueOf(excecaoUsuariosVO.asInt("CODUSU")));
                itemExcecao.setAttribute("CODCLA", String.valueOf(excecaoUsuariosVO.asInt("CODCLA")));
                itemExcecao.setAttribute("TIPOVISU", String.valueOf(excecaoUsuariosVO.asString("TIPOVISU")));
                result.addContent(itemExcecao);
            }

            // The result is added only after every row has converted; an exception on any row
            // skips it.
            ctx.getBodyElement().addContent(result);

        } catch (Exception e) {

            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Opens no session itself, because getLogLGPD opens and closes its own. Writes a param element
     * whose "accepted" attribute holds "true" or "false".
     */
    public void getParamAcceptPolitics(ServiceContext ctx) throws MGEModelException{

        try {

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codUsuario = XMLUtils.getAttributeAsBigDecimal(element, "CODUSU");
            boolean politicsAccepts = false;

            Element elmtRet = new Element("param");
            // Acceptance means at least one log of type ACEITEPOLITICASLGPD (value 0) exists for
            // the user; how many there are does not matter.
            politicsAccepts = this.getLogLGPD(codUsuario,TipoLogLGPD.ACEITEPOLITICASLGPD.getValor()).size() > 0;

            elmtRet.setAttribute("accepted", Boolean.toString(politicsAccepts));

            ctx.getBodyElement().addContent(elmtRet);

        } catch (Exception e) {

            this.throwExceptionRollingBack(e);
        } 
    }

    /**
     * Builds an EntityLogLGPD from CODUSU, TIPOLOG and the optional RESORCEID attribute, stores it
     * through the overload below, and answers with an empty "result" element.
     */
    public void setLogsLGPD(ServiceContext ctx) throws MGEModelException{

        try {

            Element result = new Element("result");
            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codUsuario = XMLUtils.getAttributeAsBigDecimal(element, "CODUSU");
            BigDecimal tiplog = XMLUtils.getAttributeAsBigDecimal(element, "TIPOLOG");
            String resourceId = XMLUtils.getAttributeAsString(element, "RESORCEID");
            EntityLogLGPD LogLgpd = null;
            // Example: RESORCEID "abc" adds the complement "resourceId: abc" to the type
            // description; an absent or empty RESORCEID adds nothing.
            if(resourceId != null && !resourceId.isEmpty()){

                // findByValor throws IllegalArgumentException for an unknown code such as 9. A
                // missing TIPOLOG fails at intValue instead. Both end in the catch below.
                LogLgpd = new EntityLogLGPD(codUsuario, TipoLogLGPD.findByValor(tiplog.intValue()), "resourceId: "+resourceId);

            }else{
                // This constructor leaves complementLog at its empty default, so getMsgLogLGPD
                // returns the bare type description.
                LogLgpd = new EntityLogLGPD(codUsuario, TipoLogLGPD.findByValor(tiplog.intValue()));
            }

            setLogsLGPD(LogLgpd);

            ctx.getBodyElement().addContent(result);

        } catch (Exception e) {

            this.throwExceptionRollingBack(e);
        } 
    }


    /**
     * Set Log LGPD
     * @param LogLgpd EntityLogLGPD
     * @return PersistentLocalEntity
     */
    public PersistentLocalEntity setLogsLGPD(EntityLogLGPD LogLgpd) throws MGEModelException{
        JdbcWrapper jdbcWrapper = null;
        SessionHandle hnd = null;
        PersistentLocalEntity liberacaoEntity = null;
        try {

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            // The VO starts from the entity's defaults. TIPOLOG receives the enum's numeric value,
            // DESCRICAO the description plus complement, and DHREGISTRO the time the EntityLogLGPD
            // was built rather than the time of this insert.
            DynamicVO lgpdVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogProtecaoDados");
            lgpdVO.setProperty("CODUSU", LogLgpd.getCodUser());
            lgpdVO.setProperty("TIPOLOG", LogLgpd.getTipoLogLGPD());
            lgpdVO.setProperty("DESCRICAO", LogLgpd.getMsgLogLGPD());
            lgpdVO.setProperty("DHREGISTRO", LogLgpd.getDhRegistro());
            liberacaoEntity = dwfEntityFacade.createEntity("LogProtecaoDados", (EntityVO)lgpdVO);
        } catch (Exception e) {

            System.out.println("Erro setLogsLGPD");
            this.throwExceptionRollingBack(e);
        } finally {
            System.out.println("Close setLogsLGPD");
            JapeSession.close(hnd);
        }
        return liberacaoEntity;
    }

    /**
     * Each constant pairs the numeric TIPOLOG stored in LogProtecaoDados with the base text
     * written to DESCRICAO. getMsgLogLGPD adds a space before any complement. Example:
     * DOWNLOADREPARQUIVO with complement "resourceId: 7" gives "DOWNLOAD FEITO NO REPOSITÓRIO DE
     * ARQUIVO:  resourceId: 7".
     */
    public enum TipoLogLGPD {
        ACEITEPOLITICASLGPD(0, "ACEITE POLITICAS DE PRIVACIDADE LGPD"),
        ACEITEMSGVAZAMENTOLGPD(1, "ACEITE MENSAGEM VAZAMENTO DE DADOS LGPD: "),
        LOGDOWNLOAD(2, "ACEITE DOWNLOAD LOG SANKHYAOM"),
        DOWNLOADREPARQUIVO(3,"DOWNLOAD FEITO NO REPOSITÓRIO DE ARQUIVO: "),
        ACEITEMSGPGSENSIVEL(4, "ACEITE MENSAGEM DADOS SENSIVEIS LDPG: ");

        private final int valor;
        private final String descricao;

        TipoLogLGPD(int valor, String descricao) {
            this.valor = valor;
            this.descricao = descricao;
        }

        public int getValor() {
            return valor;
        }

        public String getDescricao() {
            return descricao;
        }

        /**
         * Scans values() in declaration order and returns the first match; findByValor(4) returns
         * ACEITEMSGPGSENSIVEL. An unmatched value such as 5 is registered under CORE_E06485 and
         * thrown as IllegalArgumentException.
         */
        public static TipoLogLGPD findByValor(int valor) {
            TipoLogLGPD tipo = null;

            for (TipoLogLGPD _tipo : TipoLogLGPD.values()) {
                if (_tipo.valor == valor) {
                    tipo = _tipo;
                    break;
                }
            }

            if (tipo == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06485",
                        new IllegalArgumentException("Valor do TipoLogLGPD inválido: " + valor));
            }

            return tipo;
        }
    }


    /**
     * Classe para representar um registro da tabela LogProtecaoDados
     */
    public static class EntityLogLGPD {

        private BigDecimal codUser;
        private TipoLogLGPD tipoLogLGPD;
        /**
         * Starts as an empty string so getMsgLogLGPD works for instances built without a
         * complement.
         */
        private String complementLog = new String();
        private Timestamp dhRegistro;
        /**
         * Filled only for entries read back by getLogLGPD. New entries keep it null; their stored
         * text comes from getMsgLogLGPD instead.
         */
        private String descricao;

        /**
         * Used by getLogLGPD, which fills the fields through the private setters. Such instances
         * keep dhRegistro null and complementLog empty.
         */
        private EntityLogLGPD(){ }

        /**
          * Construtor da classe EntityLogLGPD
          * @param codUser
          * @param tipoLogLGPD
          * @param complementLog
          */
        public EntityLogLGPD(BigDecimal codUser, TipoLogLGPD tipoLogLGPD, String complementLog){

            setCodUser(codUser);
            setTipoLogLGPD(tipoLogLGPD);
            setComplementoLogLGPD(complementLog);
            // The timestamp is taken at construction, so it marks when the entry was built, not
            // when it was saved.
            setdhRegistro(new Timestamp(System.currentTimeMillis()));
        }

        /**
        * Construtor da classe EntityLogLGPD
        * @param codUser
        * @param tipoLogLGPD
        */
        private EntityLogLGPD(BigDecimal codUser, TipoLogLGPD tipoLogLGPD){
    
            setCodUser(codUser);
            setTipoLogLGPD(tipoLogLGPD);
            setdhRegistro(new Timestamp(System.currentTimeMillis()));
        }

        /**
         * Define o valor da propriedade CODUSER
         * @param codUser
         */
        private void setCodUser(BigDecimal codUser){
            this.codUser = codUser;
        }

        /**
         * Retorna o valor da proprieda de CODUSER
         * @return BigDecimal
         */
        public BigDecimal getCodUser(){
            return this.codUser;
        }

        private void setdhRegistro(Timestamp dhRegistro){
            
            this.dhRegistro = dhRegistro;
            
            }
        
        public Timestamp getDhRegistro(){
            return this.dhRegistro;
        }

        /**
         * Define o tipo do log
         * @param tipoLogLGPD
         */
        private void setTipoLogLGPD(TipoLogLGPD tipoLogLGPD){
            this.tipoLogLGPD = tipoLogLGPD;
        }

        /**
         * Define o complemento da mensagem do log
         * @param complementLog
         */
        private void setComplementoLogLGPD(String complementLog){
            this.complementLog = complementLog;
        }

        /**
         * Retorna o valor da proprieda de TIPOLOG
         * @return BigDecimal
         */
        public BigDecimal getTipoLogLGPD(){
            // Turns the enum into its stored code, e.g. LOGDOWNLOAD becomes 2.
            return BigDecimal.valueOf(this.tipoLogLGPD.getValor());
        }

        /**
         * Retorna a mensagem do log
         * @return String
         */
        public String getMsgLogLGPD(){
            // Example: ACEITEPOLITICASLGPD with an empty complement returns only its description.
            // With "resourceId: abc" it returns the description, a space, then "resourceId: abc".
            return tipoLogLGPD.getDescricao().concat((complementLog.isEmpty() ? "" : " "+complementLog));
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public String getDescricao(){
            return descricao;
        }
        @Override
        public String toString(){
            // Example for a row read back with user 10 and type 0: "Usuario: 10 Log:0Descrição: "
            // followed by the stored DESCRICAO.
            return "Usuario: "+getCodUser().toString()+
                    " Log:"+getTipoLogLGPD().toString()+
                    "Descrição: "+getDescricao();
        }
    }

    /**
     * Retorna os registros de logs de um usuário
     * @param codUsu BigDecimal
     * @return List<EntityLogLGPD>
     */
    public List<EntityLogLGPD> getLogLGPD(BigDecimal codUsu) throws MGEModelException{

        // -1 means no type filter, because the TIPOLOG condition is added only when tipLog > -1.
        return this.getLogLGPD(codUsu, -1);
    }

    /**
     * Retorna os registros de logs de um usuário informado por parametro o tipo
     * @param codUsu BigDecimal
     * @param  tipLog int
     * @return List<EntityLogLGPD>
     */
    public List<EntityLogLGPD> getLogLGPD(BigDecimal codUsu, int tipLog) throws MGEModelException{

        SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        List<EntityLogLGPD> logsForUSer = new ArrayList<EntityLogLGPD>();

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // Example: codUsu 10 and tipLog 0 give "this.CODUSU = 10 AND this.TIPOLOG = 0"; -1 or
            // any lower value matches every type.
            String where = "this.CODUSU = " + codUsu.toString();
            if (tipLog > -1 ) {
                where += " AND this.TIPOLOG = "+ Integer.toString(tipLog);
            }

            FinderWrapper finder = new FinderWrapper("LogProtecaoDados", where);
            Collection<DynamicVO> logsForUserLGPD = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            for(DynamicVO logsVO : logsForUserLGPD) {

                // Rebuilt entries carry the user, the type and the stored DESCRICAO. DHREGISTRO is
                // not read, so getDhRegistro returns null for them.
                EntityLogLGPD log = new EntityLogLGPD();

                log.setCodUser(new BigDecimal(String.valueOf(logsVO.asInt("CODUSU"))));
                // A stored TIPOLOG with no matching constant makes findByValor throw, which ends
                // the whole read in the catch.
                log.setTipoLogLGPD(TipoLogLGPD.findByValor(logsVO.asInt("TIPOLOG")));
                log.setDescricao(String.valueOf(logsVO.asString("DESCRICAO")));

                logsForUSer.add(log);

            }

        } catch (Exception e) {

            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        
        return logsForUSer;
    }


    /**
     * Expects the JSON keys resourceId and codusu. Answers with {"mensagem", "exibir"}, and the
     * message text is fetched whatever the display decision. Any error, including a missing key,
     * is wrapped and registered under CORE_E06289.
     */
    public void getMensagemVazamentoDados(ServiceContext ctx) throws MGEModelException{
        try {
           
            JsonObject request = ctx.getJsonRequestBody();

            String resourceId = request.get("resourceId").getAsString();
            BigDecimal codusu = request.get("codusu").getAsBigDecimal();

            boolean exibirMensagem = helper.deveExibirMensagemParaUsuario(resourceId, codusu);
            String mensagem = helper.getMensagemTarjaLgpd();

            JsonObject response = new JsonObject();
            response.addProperty("mensagem", mensagem);
            response.addProperty("exibir", exibirMensagem);

            ctx.setJsonResponse(response);

        } catch (Exception e) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06289", new MGEModelException(e));
        }
    }

    /**
     * Records the user's acceptance for a resource and answers with an empty JSON object. Failures
     * are printed, then wrapped with their message and registered under CORE_E06290.
     */
    public void registrarLogAceite(ServiceContext ctx) throws MGEModelException{
        try {
            JsonObject request = ctx.getJsonRequestBody();
            String resourceId = request.get("resourceId").getAsString();
            BigDecimal codusu = request.get("codusu").getAsBigDecimal();

            registrarAceite(resourceId, codusu);

            ctx.setJsonResponse(new JsonObject());

        } catch (Exception e) {
            e.printStackTrace();
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06290", new MGEModelException("Erro ao registrar aceite: " + e.getLocalizedMessage(), e));
        }
    }

    /**
     * Inserts one LogAceiteProtecaoDados row with CODUSU, RESOURCEID and DHACEITE set to the
     * current time, inside its own JapeSession.
     */
    private void registrarAceite(String resourceId, BigDecimal codusu) throws Exception {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JapeWrapper dao = JapeFactory.dao("LogAceiteProtecaoDados");
            ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) dao.create().set("CODUSU", codusu)).set("RESOURCEID", resourceId)).set("DHACEITE", new Timestamp(System.currentTimeMillis()))).save();
        } catch (Exception e) {
            // Rethrows unchanged so registrarLogAceite can wrap it; the finally still closes the
            // session.
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Adiciona ao corpo da resposta, como CDATA, a política de proteção de dados.
     * @param ctx ServiceContext
     * @throws Exception
     */
    public void getPoliticaLgpd(ServiceContext ctx) throws Exception{

        // Opens no session, and exceptions from the helper reach the caller unwrapped, unlike the
        // endpoints above.
        String politicaLgpd = helper.getPoliticaLgpd();
            
        ctx.getBodyElement().addContent(new CDATA(politicaLgpd));
    }

    public void isViewTargeLgpd(ServiceContext ctx) throws Exception{
        // The flag is written as the literal text "true" or "false" inside CDATA.
        String VIEW_TARGE_LGPD = helper.isViewTargeLgpd()? "true":"false";

        ctx.getBodyElement().addContent(new CDATA(VIEW_TARGE_LGPD));
    }


}
