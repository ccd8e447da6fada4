/*
 * Enforces the rules for promotional discount records (TGFDES) around insert, update and delete
 * persistence events. Before insert and update it checks dates, discount value against percentage
 * and the required group types, and it rejects duplicates. A session property can carry a
 * delimited list of controls. One insert assigns the first control to the record and, after the
 * insert, clones the record and its quantity discounts once for each remaining control. When the
 * checkout module is installed, changes to synchronized fields flag the promotion and its TGFDPQ
 * rows for a version update and record stale item and promotion rows in TFXADE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class DescontoListener extends PersistenceEventAdapter {
    private static final String TIPO_DESCONTO = "D";
    private static final String TIPO_PARCEIRO = "P";
    private static final String TODOS_LABEL = "***************";
    /**
     * Session flag key. When true, an insert skips the VLRDESC reset, field validation and the
     * copying of quantity discounts from an earlier promotion, but the duplicate checks and the
     * control expansion still run.
     */
    public static final String IGNORE = CategoriasRotaListener.class.getName() + ".ignore.clone";
    /**
     * Session property key. It holds the controls as one string delimited by "&!&" until
     * prepararDescontoPorControle replaces it with a collection of the remaining controls, which
     * explodirDescontoPorControle consumes and clears.
     */
    private static final String DESCONTO_POR_CONTROLE = "mgecom.desconto.promocional.controles";

    private static final long serialVersionUID = -4147874925594146960L;


	/**
	 * Marca a promoção para atualização de versão quando um dos campos sincronizados é alterado
	 * @param jdbc
	 * @param event
	 * @param vo
	 * @param old_vo
	 * @throws Exception
	 */
	private void validaAtualizacaoUpdateNUVERSAO(JdbcWrapper jdbc,
			PersistenceEvent event, DynamicVO vo, DynamicVO old_vo) throws Exception {

		// Relies on the event's list of modified fields, unlike validaAtualizacaoNUVERSAO, which
		// compares new and old values field by field.
		ModifingFields modFields = event.getModifingFields();

		// Se é um dos campos que serão sincronizados...
		if (modFields.isModifing("NUPROMOCAO") ||
				modFields.isModifing("CODPROD") ||
				modFields.isModifing("GRUPODESCPROD") ||
				modFields.isModifing("PERCENTUAL") ||
				modFields.isModifing("VLRDESC") ||
				modFields.isModifing("DTINICIAL") ||
				modFields.isModifing("DTFINAL") ||
				modFields.isModifing("USADESCQTD") ||
				modFields.isModifing("CODVOL") ||
				modFields.isModifing("DESCRPROMOCAO") ||
				modFields.isModifing("CODPARC") ||
				modFields.isModifing("GRUPODESCPARC") ||
				modFields.isModifing("CODTAB") ) {

			// Seta flag para controle
			vo.setProperty("ATUNUVERSAO","S");

			// Se foi alterado o produto
			if (old_vo != null && modFields.isModifing("CODPROD")  ) {
				// The old values identify the item rows that the product change leaves behind, and
				// asBigDecimalOrZero turns missing values into 0. Example: promotion 10, product
				// 55 and version 3 give the condition CODPROMOCAO = 10 AND CODPRODUTO = 55 AND
				// NUVERSAO <= 3 for TITEMPROMOCAO.
				BigDecimal codPromocao = old_vo.asBigDecimalOrZero("NUPROMOCAO");
				BigDecimal codProduto = old_vo.asBigDecimalOrZero("CODPROD");
				BigDecimal nuVersao = old_vo.asBigDecimalOrZero("NUVERSAO");
				addTFXADE(jdbc, "TITEMPROMOCAO", "CODPROMOCAO = "+codPromocao+" " +
						" AND CODPRODUTO =  "+codProduto +" " +
						" AND NUVERSAO <=  "+nuVersao);
			}

			// Also flags every TGFDPQ row of the promotion, found by the new NUPROMOCAO.
			atualizaVersaoTGFDPQ(jdbc, vo.asBigDecimalOrZero("NUPROMOCAO"));
		}

	}

    /**
	 * Marca a promoção para atualização de versão quando um dos campos sincronizados difere do valor anterior
	 * @param jdbc
	 * @param event
	 * @param vo
	 * @param old_vo
	 * @throws Exception
	 */
	private void validaAtualizacaoNUVERSAO(JdbcWrapper jdbc,
			PersistenceEvent event, DynamicVO vo, DynamicVO old_vo) throws Exception {
		// Se é um dos campos que serão sincronizados...
		if (! CheckoutUtil.hasChanged(vo,old_vo,"NUPROMOCAO") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"CODPROD") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"GRUPODESCPROD") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"PERCENTUAL") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"VLRDESC") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"DTINICIAL") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"DTFINAL") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"USADESCQTD") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"CODVOL") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"DESCRPROMOCAO") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"CODPARC") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"GRUPODESCPARC") &&
				! CheckoutUtil.hasChanged(vo,old_vo,"CODTAB") ) {
			// Returns without setting ATUNUVERSAO or touching any table when none of the thirteen
			// synchronized fields differs.
			return;
		}

		// Seta flag para controle
		vo.setProperty("ATUNUVERSAO","S");

		// Se foi alterado o produto
		if (old_vo != null && CheckoutUtil.hasChanged(vo, old_vo,"CODPROD") ) {
			// beforeInsert passes a null old VO, so the TFXADE record is written only when a
			// previous row exists to describe.
			BigDecimal codPromocao = old_vo.asBigDecimalOrZero("NUPROMOCAO");
			BigDecimal codProduto = old_vo.asBigDecimalOrZero("CODPROD");
			BigDecimal nuVersao = old_vo.asBigDecimalOrZero("NUVERSAO");
			addTFXADE(jdbc, "TITEMPROMOCAO", "CODPROMOCAO = "+codPromocao+" " +
					" AND CODPRODUTO =  "+codProduto +" " +
					" AND NUVERSAO <=  "+nuVersao);
		}

		atualizaVersaoTGFDPQ(jdbc, vo.asBigDecimalOrZero("NUPROMOCAO"));
	}

	/**
	 * Adiciona na TFXADE
	 * @param jdbc
	 * @param tabela
	 * @param condicao
	 * @throws Exception
	 */
	public static void addTFXADE(JdbcWrapper jdbc, String tabela, String condicao) throws Exception {
		// Blank strings become null, so both empty and missing arguments are caught by the guard
		// below, which then inserts nothing.
		condicao = StringUtils.getEmptyAsNull(condicao);
		tabela = StringUtils.getEmptyAsNull(tabela);
		if ( StringUtils.isEmpty(condicao) || StringUtils.isEmpty(tabela) ) return;

		NativeSql queTGFEMP = null;
		try {

			queTGFEMP = new NativeSql(jdbc);
			// Stores the table name together with a textual condition that names its stale rows;
			// the condition is kept as text and is not executed here.
			queTGFEMP.appendSql("INSERT INTO TFXADE (NOMETAB, STRPK) VALUES (:TABELA, :CONDICAO)");
			queTGFEMP.setNamedParameter("TABELA", tabela);
			queTGFEMP.setNamedParameter("CONDICAO", condicao);

			queTGFEMP.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			// Statement resources are released whether the insert succeeds or throws.
			NativeSql.releaseResources(queTGFEMP);
		}
	}

	/**
	 * Atualiza a versao para controle TGFDPQ
	 * @param jdbc
	 * @param nuPromocao
	 * @throws Exception
	 */
	private void atualizaVersaoTGFDPQ(JdbcWrapper jdbc, BigDecimal nuPromocao) throws Exception {

		NativeSql queTGFDPQ = null;
		try {

			// Marks every TGFDPQ row that has this promotion number; when there are none, the
			// update affects zero rows and does not fail.
			queTGFDPQ = new NativeSql(jdbc);

			queTGFDPQ.appendSql("UPDATE TGFDPQ ");
			queTGFDPQ.appendSql("SET ATUNUVERSAO = 'S' ");
			queTGFDPQ.appendSql("WHERE NUPROMOCAO = :P_NUPROMOCAO ");
			queTGFDPQ.setNamedParameter("P_NUPROMOCAO", nuPromocao);

			queTGFDPQ.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(queTGFDPQ);
		}

	}

    @Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
        DynamicVO novoDescVo = (DynamicVO) event.getVo();
        // Under the IGNORE flag the VLRDESC reset and field validation are skipped, but the
        // duplicate checks below still run.
        if (!(Boolean) JapeSession.getProperty(IGNORE, Boolean.FALSE)) {
            // With CODPROD 0 the discount value is forced to zero, so validateFields cannot reject
            // the record for having both a value and a percentage.
            if (novoDescVo.asLong("CODPROD") == 0) {
                novoDescVo.setProperty("VLRDESC", BigDecimal.ZERO);
            }
            validateFields(novoDescVo, event);
        }
        // Must run before prepararDescontoPorControle, because it reads the controls session
        // property as the delimited string that the next call replaces with a collection.
        validarExcecaoJaExistente(novoDescVo, event.getTargetDAO());
        prepararDescontoPorControle(event);

        // Runs after the first control has been assigned, so the CONTROLE value is part of the
        // duplicate match.
        validarDescontoJaExistente(novoDescVo);

        JdbcWrapper jdbc= event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
        	DynamicVO vo = (DynamicVO) event.getVo();
    		// An insert has no previous VO, and passing null keeps the TFXADE record for a product
    		// change from being written.
    		validaAtualizacaoNUVERSAO(jdbc, event, vo, null);
        }
    }

    @Override
	public void afterInsert(final PersistenceEvent event) throws Exception {
        DynamicVO novoDescVo = (DynamicVO) event.getVo();
        if (!(Boolean) JapeSession.getProperty(IGNORE, Boolean.FALSE)) {
            // When this is set, the quantity-discount rows of that earlier promotion are copied to
            // the newly inserted one under its NUPROMOCAO.
            BigDecimal oldNuPromocao = JapeSession.getPropertyAsBigDecimal("desconto.old.nupromocao");
            BigDecimal nuPromocao = (BigDecimal) novoDescVo.getProperty("NUPROMOCAO");
            if (oldNuPromocao != null) {
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

                Collection descontosQtdeVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?", oldNuPromocao));
                for (Iterator ite = descontosQtdeVO.iterator(); ite.hasNext(); ) {
                    DynamicVO itemVO = (DynamicVO) ite.next();
                    itemVO.setProperty("NUPROMOCAO", nuPromocao);
                    entityFacade.createEntity("DescontoPorQuantidade", (EntityVO) itemVO);
                }
            }
        }
        // Runs even under the IGNORE flag, and acts only when prepararDescontoPorControle left a
        // collection of pending controls in the session.
        explodirDescontoPorControle(event);
    }

    @Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (vo.asLong("CODPROD") == 0) {
            vo.setProperty("VLRDESC", BigDecimal.ZERO);
        }

		 if (event.getModifingFields().isModifing("DTFINAL")) {
			 Timestamp dtFinal = vo.asTimestamp("DTFINAL");
			 // Rejects a final date earlier than today's date with its time cleared, so ending the
			 // promotion today is allowed. Example: a DTFINAL of yesterday compares below the
			 // cleared timestamp and throws, while today at 00:00 compares equal and passes.
			 if (dtFinal != null && dtFinal.compareTo(TimeUtils.clearTime(new Timestamp(System.currentTimeMillis()))) < 0) {
				 throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03702", new IllegalArgumentException("Não é possível finalizar a promoção no passado."));
			 }
		 }

        //Valida campos
        validateFields(vo, event);

        ModifingFields modifiedFields = event.getModifingFields();
        // A change to quantity discounting or to the product must be checked against the
        // promotion's destination links before it is saved.
        if (modifiedFields.isModifingAny("USADESCQTD,CODPROD")) {
            GestaoVerbaHelper.validarDescontoComDestinacao(vo.asBigDecimal("NUPROMOCAO"));
        }

        JdbcWrapper jdbc= event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            DynamicVO old_vo = (DynamicVO) event.getOldVO();
    		// Uses the modified-fields list and the old VO, so a product change also records the
    		// old item rows in TFXADE.
    		validaAtualizacaoUpdateNUVERSAO(jdbc, event, vo, old_vo);

        }
    }

    private void validateFields(DynamicVO vo, PersistenceEvent event) throws Exception {
        // Equal dates pass; only a start date after the end date is rejected.
        if (vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03703", new PersistenceException("Data Final deve ser maior ou igual a Data Inicial."));
        }
        // The 60-day limit applies on event type 0, or on type 4 only when DTINICIAL itself is
        // modified, so an old start date already saved does not block other edits.
        if ((event.getType() == 0) || ((event.getType() == 4) && (event.getModifingFields().isModifing("DTINICIAL")))) {
            Calendar calSessentaDiasAtras = new GregorianCalendar();
            calSessentaDiasAtras.setTime(new Date());
            // The limit keeps the current time of day. Example: run at 10:00, the limit is 60 days
            // earlier at 10:00, so a DTINICIAL on that day at 00:00 falls before it and is
            // rejected.
            calSessentaDiasAtras.add(GregorianCalendar.DAY_OF_MONTH, -60);
            if (vo.asTimestamp("DTINICIAL").before(calSessentaDiasAtras.getTime())) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03704", new PersistenceException("A Data Inicial não pode ser anterior a 60 dias."));
            }
        }
        // A value and a percentage both above zero are rejected; either one alone, or both zero,
        // passes.
        if ((vo.asBigDecimalOrZero("VLRDESC").doubleValue() > 0.0D) && (vo.asBigDecimalOrZero("PERCENTUAL").doubleValue() > 0.0D)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03705", new PersistenceException("Informe o Percentual ou Valor do Desconto."));
        }
        // Both group type fields are required, and an empty string counts as missing.
        if (StringUtils.isEmpty(vo.asString("TIPGRUPO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03706", new PersistenceException("Informe o Tipo Grupo"));
        }
        if (StringUtils.isEmpty(vo.asString("TIPGRUPOPROD"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03707", new PersistenceException("Informe o Tipo Grupo Produto"));
        }
    }


    /**
     * Generates the next NUPROMOCAO from the TGFDES numbering under a transaction lock, through
     * the Desconto DAO, with no VO in the key event.
     */
    public static BigDecimal getProximoNumeroPromocao(JdbcWrapper jdbc) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        TgfNumKeyGen geradorDeNuPromocao = new TgfNumKeyGen("Desconto", "TGFDES", "NUPROMOCAO");
        geradorDeNuPromocao.setUseTxLock(true);
        EntityDAO descontoDAO = dwfFacade.getDAOInstance("Desconto");
        return (BigDecimal) geradorDeNuPromocao.generateKey(new KeyGenerateEvent(descontoDAO, jdbc, null));
    }

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO novoDescVo = (DynamicVO) event.getVo();
		// Checks the promotion's destination links first, and uses the given message key when the
		// deletion is not allowed.
		GestaoVerbaHelper.validarVinculoDestinacao(novoDescVo.asBigDecimal("NUPROMOCAO"),"msgErrAlterarValorDestinacaoDesconto");


        JdbcWrapper jdbc=event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
        	DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codPromocao = vo.asBigDecimalOrZero("NUPROMOCAO");
			BigDecimal nuVersao = vo.asBigDecimalOrZero("NUVERSAO");
			// Records all item rows of the promotion and the promotion row at its current version.
			// Example: promotion 10 at version 3 gives CODPROMOCAO = 10 for TITEMPROMOCAO and
			// CODPROMOCAO = 10 AND NUVERSAO = 3 for TPROMOCAO.
			addTFXADE(jdbc, "TITEMPROMOCAO","CODPROMOCAO = "+codPromocao);
			addTFXADE(jdbc, "TPROMOCAO","CODPROMOCAO = "+codPromocao+" AND NUVERSAO = "+nuVersao);
        }

	}

    /**
     * <p>
     * Atribui ao desconto o primeiro controle informado na sessão; os demais controles
     * ficam na sessão para serem replicados em explodirDescontoPorControle.
     * </p>
     *
     * @param evt
     * @throws Exception
     */
    private void prepararDescontoPorControle(PersistenceEvent evt) throws Exception {
        DynamicVO descOrigemVO = (DynamicVO) evt.getVo();

        Object descontoPorControle = JapeSession.getPropertyAsString(DESCONTO_POR_CONTROLE);
        // Applies only when the record has no CONTROLE of its own; a record that already has one
        // leaves the session string untouched.
        if (descontoPorControle != null && descontoPorControle instanceof String && StringUtils.isEmpty((Object) descOrigemVO.getProperty("CONTROLE"))) {
            // Splits the string on the "&!&" delimiter and turns null tokens into empty strings.
            Collection<String> controles = StringUtils.buildTokens((String) descontoPorControle, "&!&", new StringUtils.TokenBuilder() {
                @Override
				public Object buildToken(String token) {
                    return StringUtils.getNullAsEmpty(token);
                }
            });
            if (CollectionUtils.isNotEmpty(controles)) {
                Iterator<String> it = controles.iterator();
                // Example: "A&!&B&!&C" assigns A to this record and leaves B and C in the session
                // as a collection. With a single control the stored collection is empty, and no
                // clones are made later.
                String controle = it.next();
                it.remove();

                descOrigemVO.setProperty("CONTROLE", controle);
                JapeSession.putProperty(DESCONTO_POR_CONTROLE, controles);
            }
        }
    }

    private void explodirDescontoPorControle(PersistenceEvent evt) throws Exception {
        Object descontoPorControle = JapeSession.getProperty(DESCONTO_POR_CONTROLE);
        if (descontoPorControle != null && descontoPorControle instanceof Collection) {
            // The property is cleared before any copy is created, so the list is consumed once and
            // later inserts in the session find no pending controls.
            JapeSession.putProperty(DESCONTO_POR_CONTROLE, null);
            DynamicVO descOrigemVO = (DynamicVO) evt.getVo();
            Collection<String> controles = (Collection) descontoPorControle;

            ValueObjectManager manager = ValueObjectManager.getSingleton();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            for (String controle : controles) {
                DynamicVO descDestinoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Desconto");
                // Each copy starts from a default Desconto VO filled from the inserted record,
                // then loses its key, references and promotion number, so it is created as a
                // separate promotion carrying its own control.
                manager.copyValueObject(descOrigemVO, descDestinoVO);
                descDestinoVO.setPrimaryKey(null);
                descDestinoVO.clearReferences();
                descDestinoVO.setProperty("NUPROMOCAO", null);
                descDestinoVO.setProperty("CONTROLE", controle);

                dwfFacade.createEntity("Desconto", (EntityVO) descDestinoVO);

                // Cria os descontos por quantidade
                Collection descQtdeOrigVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?",
                        descOrigemVO.getProperty("NUPROMOCAO")));
                for (Iterator ite = descQtdeOrigVO.iterator(); ite.hasNext(); ) {
                    DynamicVO itemVO = (DynamicVO) ite.next();
                    itemVO.setProperty("NUPROMOCAO", descDestinoVO.getProperty("NUPROMOCAO"));
                    dwfFacade.createEntity("DescontoPorQuantidade", (EntityVO) itemVO);
                }
            }
        }
    }

    private void validarDescontoJaExistente(DynamicVO novoDescVo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            // Uses the facade's JDBC wrapper rather than the event's wrapper.
            sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());

            sql.appendSql("SELECT NUPROMOCAO ");
            sql.appendSql("  FROM TGFDES ");

            // Matches the new record exactly on dates, partner, product, company, location,
            // promotion type and seller fields.
            sql.appendSql(" WHERE DTINICIAL = :DTINICIAL ");
            sql.appendSql("   AND DTFINAL = :DTFINAL ");
            sql.appendSql("   AND GRUPODESCPARC = :GRUPODESCPARC ");
            sql.appendSql("   AND CODPARC = :CODPARC ");
            sql.appendSql("   AND GRUPODESCPROD = :GRUPODESCPROD ");
            sql.appendSql("   AND CODPROD = :CODPROD ");
            sql.appendSql("   AND CODEMP = :CODEMP ");
            sql.appendSql("   AND CODLOCAL = :CODLOCAL ");
            sql.appendSql("   AND TIPPROMOCAO = :TIPPROMOCAO ");
            sql.appendSql("   AND GRUPODESCVEND = :GRUPODESCVEND ");
            sql.appendSql("   AND CODVEND = :CODVEND ");

            // A null CODTAB, CODVOL or CONTROLE is matched with IS NULL, since an equality test
            // against NULL matches no row in SQL.
            if (novoDescVo.getProperty("CODTAB") != null) {
                sql.appendSql("   AND CODTAB = :CODTAB ");
                sql.setNamedParameter("CODTAB", novoDescVo.getProperty("CODTAB"));
            } else {
                sql.appendSql("   AND CODTAB IS NULL ");
            }

            if (novoDescVo.getProperty("CODVOL") != null) {
                sql.appendSql("   AND CODVOL = :CODVOL ");
                sql.setNamedParameter("CODVOL", novoDescVo.getProperty("CODVOL"));
            } else {
                sql.appendSql("   AND CODVOL IS NULL ");
            }

            if (novoDescVo.getProperty("CONTROLE") != null) {
                sql.appendSql("   AND CONTROLE = :CONTROLE");
                sql.setNamedParameter("CONTROLE", novoDescVo.getProperty("CONTROLE"));
            } else {
                sql.appendSql("   AND CONTROLE IS NULL");
            }

            sql.setNamedParameter("DTINICIAL", novoDescVo.getProperty("DTINICIAL"));
            sql.setNamedParameter("DTFINAL", novoDescVo.getProperty("DTFINAL"));
            sql.setNamedParameter("GRUPODESCPARC", novoDescVo.getProperty("GRUPODESCPARC"));
            sql.setNamedParameter("CODPARC", novoDescVo.getProperty("CODPARC"));
            sql.setNamedParameter("GRUPODESCPROD", novoDescVo.getProperty("GRUPODESCPROD"));
            sql.setNamedParameter("CODPROD", novoDescVo.getProperty("CODPROD"));
            sql.setNamedParameter("CODEMP", novoDescVo.getProperty("CODEMP"));
            sql.setNamedParameter("CODLOCAL", novoDescVo.getProperty("CODLOCAL"));
            sql.setNamedParameter("TIPPROMOCAO", novoDescVo.getProperty("TIPPROMOCAO"));
            sql.setNamedParameter("GRUPODESCVEND", novoDescVo.getProperty("GRUPODESCVEND"));
            sql.setNamedParameter("CODVEND", novoDescVo.getProperty("CODVEND"));

            rs = sql.executeQuery();

            // Any matching row rejects the insert, and the message shows the NUPROMOCAO of the
            // first match.
            if (rs.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07329", new Exception("Existe um desconto promocional cadastrados com os mesmos dados informados.\n\nPromoção Nro. Único: " + rs.getBigDecimal("NUPROMOCAO")));
            }
        } finally {
            // Releases the statement and closes the result set even when the duplicate error is
            // thrown.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
        }
    }

    public void validarExcecaoJaExistente(DynamicVO novoDescVo, EntityDAO novoDescDAO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql sql = null;
        ArrayList<String> controles = new ArrayList<String>();
        try {
            Object descontoPorControle = JapeSession.getProperty(DESCONTO_POR_CONTROLE);
            // Runs only while the controls session property is set; otherwise nothing is checked.
            if (descontoPorControle != null) {
            sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sql.appendSql(" SELECT CONTROLE FROM TGFDES ");
            // Requires the same exact period. The filters below are added only for fields that are
            // filled, so a missing field matches any stored value.
            sql.appendSql("  WHERE DTINICIAL = :DTINICIAL");
            sql.setNamedParameter("DTINICIAL", novoDescVo.getProperty("DTINICIAL"));
            sql.appendSql("    AND DTFINAL = :DTFINAL ");
            sql.setNamedParameter("DTFINAL", novoDescVo.getProperty("DTFINAL"));

            if (novoDescVo.getProperty("CODEMP") != null) {
                sql.appendSql(" AND CODEMP = :CODEMP ");
                sql.setNamedParameter("CODEMP", novoDescVo.getProperty("CODEMP"));
            }
            if (novoDescVo.getProperty("CODLOCAL") != null) {
                sql.appendSql(" AND CODLOCAL = :CODLOCAL ");
                sql.setNamedParameter("CODLOCAL", novoDescVo.getProperty("CODLOCAL"));
            }
            if (novoDescVo.getProperty("CODPARC") != null) {
                sql.appendSql(" AND CODPARC = :CODPARC ");
                sql.setNamedParameter("CODPARC", novoDescVo.getProperty("CODPARC"));
            }
            if (novoDescVo.getProperty("CODPROD") != null) {
                sql.appendSql(" AND CODPROD = :CODPROD ");
                sql.setNamedParameter("CODPROD", novoDescVo.getProperty("CODPROD"));
            }
            if (novoDescVo.getProperty("CODTAB") != null) {
                sql.appendSql(" AND CODTAB = :CODTAB ");
                sql.setNamedParameter("CODTAB", novoDescVo.getProperty("CODTAB"));
            }
            if (novoDescVo.getProperty("CODVEND") != null) {
                sql.appendSql(" AND CODVEND = :CODVEND ");
                sql.setNamedParameter("CODVEND", novoDescVo.getProperty("CODVEND"));
            }
            if (novoDescVo.getProperty("CODVOL") != null) {
                sql.appendSql(" AND CODVOL = :CODVOL ");
                sql.setNamedParameter("CODVOL", novoDescVo.getProperty("CODVOL"));
            }
            if (!StringUtils.isEmpty((Object) novoDescVo.getProperty("GRUPODESCPARC"))) {
                sql.appendSql(" AND GRUPODESCPARC = :GRUPODESCPARC ");
                sql.setNamedParameter("GRUPODESCPARC", novoDescVo.getProperty("GRUPODESCPARC"));
            }
            if (!StringUtils.isEmpty((Object) novoDescVo.getProperty("GRUPODESCPROD"))) {
                sql.appendSql(" AND GRUPODESCPROD = :GRUPODESCPROD ");
                sql.setNamedParameter("GRUPODESCPROD", novoDescVo.getProperty("GRUPODESCPROD"));
            }
            if (!StringUtils.isEmpty((Object) novoDescVo.getProperty("GRUPODESCVEND"))) {
                sql.setNamedParameter("GRUPODESCVEND", novoDescVo.getProperty("GRUPODESCVEND"));
            }
            if (!StringUtils.isEmpty((Object) novoDescVo.getProperty("TIPPROMOCAO"))) {
                sql.setNamedParameter("TIPPROMOCAO", novoDescVo.getProperty("TIPPROMOCAO"));
            }
            // Restricts the search to the controls named in the session string, quoted for the IN
            // clause.
            sql.appendSql(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("CONTROLE", JapeSession.getPropertyAsString(DESCONTO_POR_CONTROLE)));
            ResultSet rset = sql.executeQuery();
            // Collects every non-empty control that already has a promotion in the period, and if
            // any are found the insert fails with the list.
            while (rset.next()) {
                if (!StringUtils.isEmpty(rset.getString("CONTROLE"))) {
                    controles.add(StringUtils.getNullAsEmpty(rset.getString("CONTROLE")));
                }
            }
            if (!controles.isEmpty()) {
                StringBuffer msg = new StringBuffer("Existe desconto promocional cadastrado dentro do período e empresa informados para o(s) controle(s):\n\n");
                msg.append(controles.toString());
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01698", new Exception(msg.toString()));
            }
            }
        } catch (PersistenceException e) {
            // A PersistenceException caused by InstanceNotFoundException is swallowed, so a
            // missing instance does not block the insert; other persistence errors are rethrown.
            if (!ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
                throw e;
            }
        }
    }

}
