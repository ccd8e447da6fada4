/*
 * Guards the lifecycle of "FormatadorRemessa" layout records, which form a tree whose codes are
 * split into levels by a digit mask. Before an insert it checks the code against the mask and
 * fills in CODPAI, GRAU and, when missing, ANALITICO from the parent code. Before insert and
 * update it runs the shared rules in fazValidacoes. Those rules check file names across ancestors
 * and descendants, dry-run the configured SELECT and reject clashing flags. Parent and child
 * lookups use the module held in the session property CHAVE_MODULO_EDI, while the file-name walks
 * always use module "C".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

public class FormatadorRemessaListener extends PersistenceEventAdapter
{
	/**
	 * Key of the session property that holds the EDI module; "B" switches the mask source and the
	 * value filters parent and child lookups.
	 */
	private static final String CHAVE_MODULO_EDI = "br.com.meldaria.edi.modulo";

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
        DynamicVO vo = (DynamicVO) event.getVo();

        // A delete is refused while any record of the session module points to this CODIGO through
        // CODPAI, so a subtree has to be removed from the leaves upwards.
        if (possuiFilhos(vo.asBigDecimal("CODIGO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03772",
					new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro."));
        }
    }


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
        DynamicVO vo = (DynamicVO) event.getVo();
        String modulo = (String) JapeSession.getProperty(CHAVE_MODULO_EDI);
        int[] mask;
        // A null or any other module value falls to the parameter-based mask, since
        // "B".equals(null) is false.
        if ("B".equals(modulo)) {
            mask = BuilderHierarqUtil.buildMascaraEntidade("FormatadorRemessa");
        } else {
            mask = BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.formatadoredi"));
        }

        BigDecimal codigo = vo.asBigDecimal("CODIGO");
        // A zero code is rejected before mask validation; the code is read through asInt here but
        // used as BigDecimal below.
        if (vo.asInt("CODIGO") == 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03773", new Exception("O código deve ser informado."));
        }

        MGEUtils.validaCodigo(codigo, mask);

        // The parent code is derived from the mask alone; a zero result means the code sits at the
        // first level.
        BigDecimal codPai = MGEUtils.getNivelAnterior(mask, codigo);

        if (vo.asString("ANALITICO") == null) {
            // ANALITICO is derived from the last mask group: for example masked groups [1, 2, 0]
            // give "N" (a grouping level) and [1, 2, 3] give "S" (a leaf).
            int[] maskedPK = MGEUtils.getMaskedValue(mask, codigo);
            vo.setProperty("ANALITICO", maskedPK[maskedPK.length - 1] != 0 ? "S" : "N");
        }

        // First-level records hang under the synthetic root code with GRAU 1, while deeper ones
        // take the parent's GRAU plus one, so a parent at GRAU 2 gives GRAU 3.
        if (codPai.intValue() == 0) {
            vo.setProperty("CODPAI", getCodigoRaiz(event.getTargetDAO()));
            vo.setProperty("GRAU", BigDecimal.ONE);
        } else {
            DynamicVO voPai = getVoPai(codPai);
            // Only non-analytic records may have children, so a leaf can never become a parent.
            if ("S".equals(voPai.asString("ANALITICO"))) {
            	throw SKError.registry(TSLevel.ERROR, "CORE_E03774", new Exception("O registro pai não pode ser analítico."));
            }
            vo.setProperty("CODPAI", codPai);
            vo.setProperty("GRAU", voPai.asBigDecimal("GRAU").add(BigDecimal.ONE));
        }

        // Validation runs after CODPAI is set, because the ancestor walks in fazValidacoes start
        // from CODPAI.
        fazValidacoes(vo);
		// Personalization is only recorded for an authenticated non-SUP user. Any exception inside
		// the try is dropped unless its message contains "meldaria ID", in which case
		// generateException is called instead.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				// *** Recupera o usuário logado ou null se não houver autenticação
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				// *** Se o usuário estiver logado e não for SUP então cria a personalização
			
				if (authInfo != null && !authInfo.isSUP()) {

					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)) {
						if(PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E07296", new Exception("É necessário logar com meldaria ID"));
						}
					}
					// *** Monta a PK composta passando a concatenação da PK simples
			    	String pkComposed = PersonalizationManagementHelper.assembleCompositeKey(vo.asString("MODULO"), vo.asBigDecimal("CODIGO").toString());
					// *** Cria a personalização
					PersonalizationManagementHelper.createPersonalization(
							pkComposed, vo.asString("TITULO"), PersonalizationObjectTypeEnum.EDI_REMESSA.getDescription(), TimeUtils.getNow());
				}
			} catch (Exception e) {
				if(e.getMessage().contains("meldaria ID")){
					PersonalizationManagementHelper.generateException();
				}				
			}
		}	
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
        ModifingFields mod = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();

        fazValidacoes(vo);

        // The child check only applies when ANALITICO changes from any old value other than "S",
        // including null. If children exist, the change is refused.
        if (mod.isModifing("ANALITICO") && !"S".equals(mod.getOldValue("ANALITICO"))) {
            if (possuiFilhos(vo.asBigDecimal("CODIGO"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03775",
						new PersistenceException("Registro não pode ser analítico, existem registros filhos."));
            }
        }
		// Same flow as in beforeInsert, but it updates the existing personalization by the same
		// composite key and passes no timestamp.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				// *** Recupera o usuário logado ou null se não houver autenticação
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				// *** Se o usuário estiver logado e não for SUP então atualiza a personalização
				if (authInfo != null && !authInfo.isSUP()) {
					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)) {
						if(PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E07297", new Exception("É necessário logar com meldaria ID"));	
						}
					}
					// *** Monta a PK composta passando a concatenação da PK simples
					String pkComposed = PersonalizationManagementHelper.assembleCompositeKey(vo.asString("MODULO"), vo.asBigDecimal("CODIGO").toString());
					// *** Atualiza a personalização
					PersonalizationManagementHelper.updatePersonalization(
							pkComposed, vo.asString("TITULO"), PersonalizationObjectTypeEnum.EDI_REMESSA.getDescription());
				}
			} catch (Exception e) {
				if(e.getMessage().contains("meldaria ID")){
					PersonalizationManagementHelper.generateException();
				}			
			}
		}
    }


    private void fazValidacoes(DynamicVO voOriginal) throws Exception {
        // Checks run on the object returned by buildClone, and the decrypt call below is applied
        // to that object rather than to voOriginal.
        DynamicVO vo = voOriginal.buildClone();
        // The file-name and query checks apply only to module "C", while the flag rules after this
        // block apply to every module.
        if ("C".equals(vo.asString("MODULO"))) {
            if (StringUtils.getEmptyAsNull(vo.asString("NOMEARQ")) != null) {
                if (vo.asString("NOMEARQ").indexOf("\\") > -1) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03776",
							new Exception("Não pode informar o diretório no nome do arquivo de destino."));
                }
                // A destination file name may sit at only one level of a branch, unless some
                // ancestor has ARQPORLAYOUTDETALHE = "S", which lifts both the ancestor and the
                // descendant checks.
                if (!possuiPaiComArqPorLayoutDetalhe(vo)) {
					if (possuiPaiComNomeArquivo(vo)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E03777",
								new Exception("Existe nome do arquivo destino em algum layout Pai."));
					}
					if (possuiFilhoComNomeArquivo(vo)) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E03778",
								new Exception("Existe nome do arquivo destino em algum layout Filho."));
					}
                }
            }

            // Decrypting comes before COMSELECT and COMGROUPBY are read for the dry run below.
            GeracaoEDIHelper.decrypt(vo);

            // An active layout with a SELECT is executed once as a syntax check, with a "1 = 0"
            // condition injected so that no rows are returned.
            if ("S".equals(vo.asString("ATIVO")) && StringUtils.getEmptyAsNull(vo.asString("COMSELECT")) != null) {
                JdbcWrapper jdbc = null;
                try {

                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    NativeSql sql = new NativeSql(jdbc);
                    sql.appendSql(vo.asString("COMSELECT"));
                    if (StringUtils.getEmptyAsNull(vo.asString("COMGROUPBY")) != null) {
                        // GROUP BY is only added when COMGROUPBY lacks it in any letter case:
                        // "CODPROD" becomes " GROUP BY  CODPROD", while "group by CODPROD" is
                        // appended as given.
                        if (vo.asString("COMGROUPBY").toUpperCase().indexOf("GROUP BY") == -1) {
                            sql.appendSql(" GROUP BY ");
                        }
                        sql.appendSql(" ");
                        sql.appendSql(vo.asString("COMGROUPBY"));
                    }
                    // The text is captured before "1 = 0" is injected, so the error message shows
                    // the query as the user wrote it.
                    String strQuery = sql.getSqlBuf().toString();
                    // WHERE is matched anywhere as a substring in any case. Without it, the
                    // condition goes before the first GROUP BY, HAVING or ORDER BY found, in that
                    // order, or else at the end; "SELECT A FROM T ORDER BY A" becomes "SELECT A
                    // FROM T  WHERE 1 = 0 ORDER BY A".
                    if (sql.getSqlBuf().toString().toUpperCase().indexOf("WHERE") == -1) {
                        String strQueryUpperCase = sql.getSqlBuf().toString().toUpperCase();
                        StringBuffer bufQuery = sql.getSqlBuf();
                        if (strQueryUpperCase.indexOf("GROUP BY") > -1) {
                            bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("GROUP BY"), " WHERE 1 = 0 ");
                        } else if (strQueryUpperCase.indexOf("HAVING") > -1) {
                            bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("HAVING"), " WHERE 1 = 0 ");
                        } else if (strQueryUpperCase.indexOf("ORDER BY") > -1) {
                            bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("ORDER BY"), " WHERE 1 = 0 ");
                        } else {
                            sql.appendSql(" WHERE 1 = 0 ");
                        }
                    } else {
                        // When a WHERE exists, the condition is inserted right after its first
                        // occurrence, so "... WHERE X = 1" becomes "... WHERE 1 = 0 AND  X = 1".
                        StringBuffer bufQuery = sql.getSqlBuf();
                        bufQuery.insert(bufQuery.toString().toUpperCase().indexOf("WHERE") + "WHERE".length(),
                                " 1 = 0 AND ");
                    }

                    try {
                        // Any execution failure is reported with the original query text, and the
                        // underlying cause is not attached.
                        sql.executeQuery();
                    } catch (Exception e) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E03779",
								new Exception("A consulta ao Banco de Dados contém erros ou não é válida. Veja:\n\n" + strQuery));
                    }

                } finally {
                    // The finally block closes the session on every path, including a failed
                    // query.
                    JdbcWrapper.closeSession(jdbc);
                }
            }

        }
        if ("S".equals(vo.asString("UTILIZASEQINFO")) && "S".equals(vo.asString("UTILIZASEQALT"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03780",
					new Exception("\"Utiliza Sequência Alternativa\" não pode ser usado junto com \"Utiliza Sequência Informada\"."));
        }

        // Choosing the informed sequence requires a SEQINFO value, and a null value is rejected.
        if ("S".equals(vo.asString("UTILIZASEQINFO")) && vo.asBigDecimal("SEQINFO") == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03781",
					new Exception("Informe o valor da \"Sequência Informada\"."));
        }

        // ORDENAR is read as a boolean here, while the next rule compares it with "S".
        if ("S".equals(vo.asString("FICHA")) && !vo.asBoolean("ORDENAR")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03782",
					new Exception("Opção \"Primeira coluna somente p/ ordenação\" deve ser usada junto com a opção \"Ordenar Arquivo\"."));
        }

        if ("S".equals(vo.asString("ARQPORLINHA")) && "S".equals(vo.asString("ORDENAR"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03783",
					new Exception("Opção de Gerar um arquivo para cada linha não pode ser usada junto com Ordenar arquivo."));
        }
    }



    /**
     * Walks up the CODPAI chain under module "C" by primary-key lookup, starting at the given
     * record's parent. It returns true at the first ancestor with a non-empty NOMEARQ and false
     * once a lookup throws FinderException.
     */
    private boolean possuiPaiComNomeArquivo(DynamicVO voFilho) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            DynamicVO formatadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa",
                    new Object[] { "C", voFilho.asBigDecimal("CODPAI") });

            if (StringUtils.getEmptyAsNull(formatadorVO.asString("NOMEARQ")) != null)
                return true;

            return possuiPaiComNomeArquivo(formatadorVO);
        } catch (FinderException fe) {
            return false;
        }
    }

    private boolean possuiFilhoComNomeArquivo(DynamicVO voPai) throws Exception {
        // The mask always comes from the parameter, even when the session module is "B".
        int[] mascaraRemessa = MGEUtils.getMascaraPorParametro("mge.mascara.formatadoredi");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal codLayoutProxNivel = MGEUtils.getProximoNivel(mascaraRemessa, voPai.asBigDecimal("CODIGO"));
        // Descendants are found by code range: every module "C" code strictly between this CODIGO
        // and the next code at the same level, as computed from the mask, that has a non-null
        // NOMEARQ.
        FinderWrapper finderRemessa = new FinderWrapper("FormatadorRemessa",
                "this.CODIGO > ? AND this.CODIGO < ? AND this.MODULO = 'C' AND this.NOMEARQ IS NOT NULL",
                new Object[] { voPai.asBigDecimal("CODIGO"), codLayoutProxNivel });
        Collection remessas = dwfEntityFacade.findByDynamicFinder(finderRemessa);
        return !remessas.isEmpty();
    }

    private BigDecimal getCodigoRaiz(EntityDAO dao) throws Exception {
        EntityPropertyDescriptor epd = dao.getSQLProvider().getAllFieldsByName().get("CODIGO");
        // For a CODIGO column of size 6, the root code is -99999.
        int size = epd.getColumnMetadata().getColumnSize();
        // A raiz recebe um código negativo formado por noves, com um dígito a menos que o tamanho da coluna
        return new BigDecimal("-" + StringUtils.replicate("9", size-1));
    }

    private DynamicVO getVoPai(final BigDecimal codPai) throws Exception
    {
        DynamicVO voPai = null;
        String modulo = (String) JapeSession.getProperty(CHAVE_MODULO_EDI);

        // The parent is looked up in the session module, and only the first match is used.
        Collection remessaPai = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("FormatadorRemessa", "this.MODULO = ? AND this.CODIGO = ?", new Object[] { modulo, codPai }));
        if (remessaPai.isEmpty())
        {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03784",
					new Exception("Registro pai não encontrado: " + codPai));
        }
        voPai = (DynamicVO) remessaPai.iterator().next();
        return voPai;
    }


    /**
     * Reports whether any record of the session module has this code as CODPAI.
     */
    private Boolean possuiFilhos(BigDecimal codigo) throws Exception
    {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        final String modulo = (String) JapeSession.getProperty(CHAVE_MODULO_EDI);
        Collection filhos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FormatadorRemessa", "this.MODULO = ? AND this.CODPAI = ?", new Object[] {modulo, codigo}));
        return !filhos.isEmpty();
    }

    /**
     * Verifica se algum layout pai para o layout voFilho possui ARQPORLAYOUTDETALHE == S
     * @param voFilho
     *   layout filho para o qual se verificará se algum layout pai possui ARQPORLAYOUTDETALHE == S
     * @return
     *   boolean true se algum layout pai (recursivamente) possuir ARQPORLAYOUTDETALHE == S
     */
   private boolean possuiPaiComArqPorLayoutDetalhe(final DynamicVO voFilho) {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            // The lookup is fixed to module "C", whatever the session module is.
            final DynamicVO formatadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[]{"C", voFilho.asBigDecimal("CODPAI")});

            if ("S".equals(formatadorVO.asString("ARQPORLAYOUTDETALHE")))
                return true;
            
            return possuiPaiComArqPorLayoutDetalhe(formatadorVO);
        } catch (final Exception e) {
            return false;
        }
    }

	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		// Each loaded record passes through the client-data decryption before callers see it.
		GeracaoEDIHelper.decriptDadosCliente(vo);
	}
}
