/*
 * Enforces the rules for saving, changing and deleting bank entries of the "MovimentoBancario"
 * entity, where a transfer is stored as an origin entry (RECDESP -1) and a mirror entry (RECDESP
 * 1) in the destination account, both sharing one NUMTRANSF. beforeInsert stamps the user and
 * launch time on the origin, generates NUMTRANSF under a transaction lock and runs validador plus
 * balance and operation-type checks. afterInsert then records the cash-register movement, creates
 * the mirror and links the two through NUBCOCP and CODCTABCOCONTRA. beforeUpdate copies origin
 * changes onto the mirror, and beforeDelete reverses or records cash-register movements. A VO
 * whose user object is set is treated as a mirror, so nested events skip the origin-only steps.
 * The session property IGNORE_MODIFING_FIELDS lets the link-field writes pass beforeUpdate's
 * cash-movement check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classe utilizada para tratar as regras de negocio de gravação do DWFFacade.createEntity("MovimentoBancario")
 */
public class MovimentoBancarioListener extends PersistenceEventAdapter {

    /**
     * Precision of 64 significant digits with HALF_UP rounding, used by validador both to convert
     * VLRLANC into VLRLANC_DESTINO and to convert it back when checking the result.
     */
    private static final MathContext mathCtx = new MathContext(64,
            RoundingMode.HALF_UP);

    // Usado para ignorar campos do modifingFields quando o movimento correspondente da transferência é atualizado
    private static final String IGNORE_MODIFING_FIELDS = "br.com.meldaria.modelcore.dwfdata.listeners.tgf.MovimentoBancarioListener.ignore.modifingFields";

    private static final int RECEITA = 1;

    /**
     * Runs after the row exists, so the origin already has its NUBCO and can be linked to the
     * mirror. Entries whose ORIGMOV is "F" are left untouched here.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        try {
            DynamicVO vo = (DynamicVO) event.getVo();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // Inclui no caixa e gera o movimento destino da transferência.
            if (!"F".equals(vo.getProperty("ORIGMOV"))) {

                // Inclui movimento no caixa se o usuario for um ou possuir um caixa aberto para o usuário logado
                BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
                // Yields the user's open cash register, or null when there is none; account ids
                // are compared as ints.
                DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);
                // A cash movement of type "B" is written only when the open register's account is
                // the entry's own account. The entry's NUBCO is passed twice and RECDESP is passed
                // with its sign (-1 for an origin, 1 for a mirror).
                if (caixaVO != null && caixaVO.asInt("CODCTABCOINT") == vo.asBigDecimal("CODCTABCOINT").intValue())
                    CaixaHelper.gravarMovimentoCaixa(vo.asBigDecimal("NUBCO"), vo.asBigDecimal("RECDESP"), vo.asBigDecimal("NUBCO"), "B", vo.asBigDecimal("VLRLANC"), codUsuLogado);

                // Caso o ValueObject do movimento origem, não possua o UserObject, quer dizer, que ele veio de uma operação de transferência.
                if (vo.getUserObject() == null) {

                    // Inclui movimento destino (espelho) somente na origem da transferência.
                    DynamicVO newVO = (DynamicVO) event.getTargetDAO().getDefaultValueObjectInstance();

                    // Efetua uma cópia dos atributos do ValueObject de origem para o destino.
                    ValueObjectManager manager = ValueObjectManager.getSingleton();
                    // After copying every attribute, the key and NUBCO are cleared so that the
                    // facade assigns a fresh number to the mirror instead of reusing the origin's.
                    manager.copyValueObject(vo, newVO);
                    newVO.setPrimaryKey(null);
                    newVO.setProperty("NUBCO", null);

                    // Atualiza campos do movimento destino. (espelho).
                    atualizaAtributosVO(vo, newVO);

                    // Seta o UserObject como sendo o ValueObject destino, para que as validações da origem não sejam refeitas para este novo movimento.
                    newVO.setUserObject(newVO);

                    // Creating the mirror fires this listener again for newVO. Because its user
                    // object is set, beforeInsert skips the origin block and this method skips
                    // mirror creation. The mirror can still get its own cash movement when its
                    // account matches the open register.
                    dwfFacade.createEntity("MovimentoBancario", (EntityVO) newVO);

                    // Valida se o número de transferência é único e se os dois movimentos possuem a mesma data.
                    BigDecimal nuTransf = newVO.asBigDecimal("NUMTRANSF");
                    // Once the mirror is saved, a transfer number should match exactly two rows:
                    // the origin and its mirror.
                    FinderWrapper finder = new FinderWrapper(
                            "MovimentoBancario", "this.NUMTRANSF = ?",
                            new Object[]{nuTransf});
                    Collection<DynamicVO> movimentos = dwfFacade
                            .findByDynamicFinderAsVO(finder);

                    // A third row means the number was already taken by another transfer, so the
                    // insert is aborted.
                    if (movimentos.size() > 2)
                        throw new Exception(
                                "Número de transferência já existe na base de dados: "
                                        + nuTransf);

                    // With exactly the pair present, both launch times must fall in the same
                    // minute.
                    if (movimentos.size() == 2) {
                        List<DynamicVO> listMovimentos = new ArrayList<DynamicVO>(
                                movimentos);

                        Timestamp dtLancamento0 = listMovimentos.get(0)
                                .asTimestamp("DTLANC");
                        Timestamp dtLancamento1 = listMovimentos.get(1)
                                .asTimestamp("DTLANC");

                        // Seconds and milliseconds are cleared before comparing. For example,
                        // 10:15:42.300 and 10:15:05 both become 10:15:00 and count as equal, while
                        // 10:15 and 10:16 throw.
                        dtLancamento0 = TimeUtils
                                .clearFields(dtLancamento0, new int[]{
                                        Calendar.SECOND,
                                        Calendar.MILLISECOND});
                        dtLancamento1 = TimeUtils
                                .clearFields(dtLancamento1, new int[]{
                                        Calendar.SECOND,
                                        Calendar.MILLISECOND});

                        if (dtLancamento0.compareTo(dtLancamento1) != 0)
                            throw new Exception(
                                    "Foram lançadas duas transferências com o mesmo número para datas diferentes!");
                    }

                    // **************************************** Atualiza campos no movimento ORIGEM ****************************************
					FinderWrapper finderMovBanc = new FinderWrapper(
							"MovimentoBancario", null, "this.NUBCO = ?",
							new Object[] { vo.asBigDecimal("NUBCO") });
                    // The origin is reloaded as a persistent entity, so that setValueObject below
                    // writes the link fields to the database.
                    Collection iterator = dwfFacade.findByDynamicFinder(finderMovBanc);

                    if (!iterator.isEmpty()) {
                        // Recuperando entidade da base
                        PersistentLocalEntity entity1 = (PersistentLocalEntity) iterator.iterator().next();
                        DynamicVO originalVO = (DynamicVO) entity1.getValueObject();
                        // NUBCOCP receives the mirror's generated NUBCO and CODCTABCOCONTRA
                        // receives the mirror's account, making the link two-way;
                        // atualizaAtributosVO already linked the mirror back to the origin.
                        originalVO.setProperty("NUBCOCP",
                                newVO.getProperty("NUBCO"));
                        originalVO.setProperty("CODCTABCOCONTRA",
                                newVO.getProperty("CODCTABCOINT"));
                        try {
                            // setValueObject triggers beforeUpdate on the origin. This flag makes
                            // it disregard the two link fields, so they alone do not count as a
                            // change blocked by existing cash movements.
                            JapeSession
                                    .putProperty(
                                            MovimentoBancarioListener.IGNORE_MODIFING_FIELDS,
                                            "NUBCOCP-CODCTABCOCONTRA");
                            entity1.setValueObject((EntityVO) originalVO);
                        } finally {
                            // Cleared in finally so that later updates in the same session are
                            // judged normally, even when setValueObject throws.
                            JapeSession
                                    .putProperty(
                                            MovimentoBancarioListener.IGNORE_MODIFING_FIELDS,
                                            null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in this method, including the validation messages above, leaves
            // through PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        }
    }

    /**
     * Deleta transferência
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Acts only on entries that belong to a transfer, meaning NUMTRANSF is not null. It checks
        // who may delete an entry with cash movements, reverses the movement of a closed register,
        // and writes offsetting movements for the logged user's open register.
        try {
            DynamicVO vo = (DynamicVO) event.getVo();
            // Retorna a Transferencia Bancária
            BigDecimal numTransf = (BigDecimal) vo.getProperty("NUMTRANSF");

            JdbcWrapper jdbc = event.getJdbcWrapper();
            // The session opened here backs the native MAX query below.
            jdbc.openSession();

            // Verifica se não está nula, para que possa excluir a transferencia
            if (numTransf != null) {

                BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
                DynamicVO	caixaVO		= CaixaHelper.getVOCaixaAberto(codUsuLogado);

                // Users whose manager types lack "F" cannot delete an entry that already has "B"
                // cash movements.
                if (UsuarioUtil.getTiposDeGerente(codUsuLogado).indexOf("F") < 0) {
                    if (CaixaHelper.existeMovimentoCaixa("B", vo.asBigDecimal("NUBCO")))
                        throw new PersistenceException("Este lançamento possui movimentações de caixa. Pode ser excluído somente pelo Gerente Financeiro.");
                }
                // An "F" manager with no open register of their own may delete, but only after the
                // first cash movement tied to this NUBCO is reversed, and only when that
                // movement's register is already closed.
                if (caixaVO == null) {
                    if (UsuarioUtil.getTiposDeGerente(codUsuLogado).indexOf("F") >= 0) {
                        Collection<DynamicVO> movimentosCaixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("MovimentacaoCaixa", "this.NUBCO = ?", new Object[] {vo.asBigDecimal("NUBCO")}));

                        if (!movimentosCaixa.isEmpty()) {
                            // Usado para estornar o movimento no caixa equivalente
                            DynamicVO movCaixaVO = movimentosCaixa.iterator().next();
                            // Verifica se o caixa esta aberto ou fechado
                            DynamicVO caiVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ControleCaixa", new Object[] {movCaixaVO.asBigDecimal("NUCAIXA")});

                            // A register with no closing time is still open, so only its own
                            // operator may delete the entry.
                            if (caiVO.asTimestamp("DTFECHAMENTO") == null)
                                throw new Exception("O Caixa " + caiVO.asBigDecimal("NUCAIXA") + " está aberto! Somente o usuário que está logado no caixa tem permissão para excluir este Movimento Bancário.");

                            // The reversal gets the next NROUNICO, computed as the current maximum
                            // of TGFMCX plus one. For example, a maximum of 57 gives 58.
                            NativeSql sql = new NativeSql(jdbc);

                            sql.appendSql("SELECT");
                            sql.appendSql(" MAX(NROUNICO) AS NROUNICO");
                            sql.appendSql(" FROM TGFMCX");

                            ResultSet rset = sql.executeQuery();

                            BigDecimal nroUnico = null;

                            if (rset.next())
                                nroUnico = rset.getBigDecimal("NROUNICO").add(BigDecimal.ONE);

                            JdbcUtils.closeResultSet(rset);

                            // The reversal's sign is the opposite of the original. A movement with
                            // RECDESP 1 is reversed with -1, and any other value is reversed with
                            // +1.
                            if (movCaixaVO.asInt("RECDESP") == 1)
                                CaixaHelper.gravarMovimentoCaixaEstorno(movCaixaVO, nroUnico, BigDecimal.ONE.negate());
                            else
                                CaixaHelper.gravarMovimentoCaixaEstorno(movCaixaVO, nroUnico, BigDecimal.ONE);
                        }
                    }
                }

                // Inclui movimento no caixa se o usuario for um ou possuir um caixa aberto para o usuário logado
                if (caixaVO != null && caixaVO.asInt("CODCTABCOINT") == vo.asInt("CODCTABCOINT"))
                    CaixaHelper.gravarMovimentoCaixa(vo.asBigDecimal("NUBCO"), BigDecimal.ONE, vo.asBigDecimal("NUBCO"), "B", vo.asBigDecimal("VLRLANC"), codUsuLogado);

                // Finds the RECDESP 1 row of the same transfer, which is the mirror; when the row
                // being deleted is itself the mirror, it finds that row. The step just above
                // offsets the deleted entry on its account with +1. Here the mirror's account is
                // offset with -1, using the deleted entry's VLRLANC, but only when it is the open
                // register's account.
                FinderWrapper finder = new FinderWrapper("MovimentoBancario", null, "this.NUMTRANSF = ? AND this.RECDESP = 1", new Object[] { numTransf });
                Collection ejbs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

                if (!ejbs.isEmpty()) {
                    // Pega a primeira transferência bancária da lista
                    DynamicVO movimentoVO = (DynamicVO) ejbs.iterator().next();

                    // Inclui movimento no caixas se o usuario for um ou possuir um caixa aberto para o usuário logado
                    if (caixaVO != null && caixaVO.asInt("CODCTABCOINT") == movimentoVO.asInt("CODCTABCOINT"))
                        CaixaHelper.gravarMovimentoCaixa(movimentoVO.asBigDecimal("NUBCO"), BigDecimal.ONE.negate(), movimentoVO.asBigDecimal("NUBCO"), "B", vo.asBigDecimal("VLRLANC"), codUsuLogado);
                }
            }
        } catch (Exception e) {
            // Failures leave through PersistenceException.throwMe, which keeps the delete from
            // going on.
            PersistenceException.throwMe(e);
        }
    }

    /**
     * Handles both origins and mirrors. Only an entry with no user object that does not come from
     * "F" gets the transfer steps: it becomes an expense, receives NUMTRANSF and passes all the
     * validations.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // vo referente ao movimento origem, no caso de transferência.
        DynamicVO vo = (DynamicVO) event.getVo();
        // CODUSU is always overwritten with the logged user, whatever the caller set.
        setUsuario(vo);
        JdbcWrapper jdbc = event.getJdbcWrapper();
        // Opens the session used by the direct queries in the helper methods below.
        jdbc.openSession();

        // Evita lançamentos na hora 00:00:00 quando a origem é o financeiro
        if (vo.getUserObject() == null && "F".equals(vo.getProperty("ORIGMOV"))) {
            // An entry from "F" whose DTLANC equals TimeUtils.getToday() exactly is given the
            // current date and time, built from a string formatted to the second.
            long today = TimeUtils.getToday();
            long dtlanc = vo.asTimestamp("DTLANC").getTime();
            if (today == dtlanc) {
                vo.setProperty("DTLANC", TimeUtils.buildTimestamp(TimeUtils.getNow("dd/MM/yyyy HH:mm:ss")));
            }
        }
        // Sem data, ou lançamento de origem na data atual, recebe a data/hora atual
        Timestamp dtLanc = vo.asTimestamp("DTLANC");
        // DTLANC is filled with the current time when it is missing. An origin dated today also
        // receives the current time, while a mirror keeps the time copied from its origin.
        Timestamp now = TimeUtils.getNow();
        if (dtLanc == null) {
            vo.setProperty("DTLANC", now);
        } else if (vo.getUserObject() == null && TimeUtils.compareOnlyDates(dtLanc, now) == 0) {
            vo.setProperty("DTLANC", now);
        }

        if (vo.getUserObject() == null && !"F".equals(vo.getProperty("ORIGMOV"))) {
            // The origin of a transfer is always an expense (-1); atualizaAtributosVO sets the
            // mirror to 1.
            vo.setProperty("RECDESP", BigDecimalUtil.valueOf(-1L));

			/* Data de conciliação passa a ser a data atual */
			if ("S".equals(vo.getProperty("CONCILIADO")) && vo.asTimestamp("DHCONCILIACAO") != null)
				vo.setProperty("DHCONCILIACAO", new Timestamp(TimeUtils.getToday()));

            /*
             * Gera o número da transferência usando lock da transação
             */
            if (vo.getProperty("NUMTRANSF") == null) {
                // The number is generated only when the caller left NUMTRANSF empty. The
                // transaction lock serializes generation across concurrent inserts.
                TgfNumKeyGen key = new TgfNumKeyGen("MovimentoBancario",
                        "TGFMBC", "NUMTRANSF", "TGFMBC_TRF");
                key.setUseTxLock(true);
                BigDecimal numTransf = (BigDecimal) key
                        .generateKey(new KeyGenerateEvent(event.getTargetDAO(),
                                event.getJdbcWrapper(), (EntityVO) vo));
                vo.setProperty("NUMTRANSF", numTransf);
            }
            // On insert the launch-date window is always checked, because true is passed as "date
            // modified".
            validador(vo, jdbc, true);

            // The balance is SALDO from the first conciliated income row of the account with a
            // positive SALDO dated up to DTLANC, or zero when no row exists.
            BigDecimal saldo = validaSaldo((BigDecimal) vo.getProperty("CODCTABCOINT"), (Timestamp) vo.getProperty("DTLANC"), jdbc);
            boolean codctabcoint = validaCodctabcoint((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);
            // The insert is refused when the account is not active and VLRLANC exceeds that
            // balance. For example, a balance of 100 against a VLRLANC of 150 throws.
            if (codctabcoint == false && saldo.doubleValue() < vo.asBigDecimal("VLRLANC").doubleValue()) {
                throw new IllegalArgumentException("Não encontramos lançamentos conciliados originados do Financeiro para esta conta suficientes para este valor.");
            }


			// validaTop returns true when no version of the operation type exists at or before
			// DTLANC.
			if (validaTop(vo, jdbc))
				throw new IllegalArgumentException("Não foi possível buscar a data mais recente para a TOP escolhida!");
		}
	}

    /**
     * Runs before each change. It blocks changes to entries that have cash movements, revalidates
     * origins, and copies origin changes onto the mirror.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();

        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();

        boolean validaMovimentacaoCaixa = false;

        // Holds the dash-joined field names set by this listener during link writes, or an empty
        // string otherwise.
        String ignoredFields = StringUtils.getNullAsEmpty(JapeSession
                .getPropertyAsString(MovimentoBancarioListener.IGNORE_MODIFING_FIELDS));

		/* Verifica se esta sendo chamado pela conciliação */
		boolean callConciliacaoBancaria = JapeSession.getPropertyAsBoolean("chamado.pela.conciliacao.bancaria", Boolean.FALSE);

		/* Verifica se algum campo alterado exige a validação da movimentação de caixa */
		Iterator<Map.Entry<String, Object[]>> ite = modifingFields.entrySet().iterator();
		// The loop stops at the first field that is neither ignored nor harmless; matching is by
		// substring containment within the dash-joined lists.
		while (ite.hasNext()) {
			Map.Entry<String, Object[]> atual = ite.next();
			String campo = atual.getKey();

            if (ignoredFields.indexOf(campo) > -1)
                continue;

            // Any change outside CODUSU, DTALTER, CONCILIADO and DHCONCILIACAO requires the
            // cash-movement check. For example, changing only CONCILIADO does not require it,
            // while changing VLRLANC does.
            if ("CODUSU-DTALTER-CONCILIADO-DHCONCILIACAO".indexOf(campo) == -1) {
                validaMovimentacaoCaixa = true;
                break;
            }
        }


		// The change is refused only when a relevant field changed and the entry has "B" cash
		// movements.
		if (validaMovimentacaoCaixa && CaixaHelper.existeMovimentoCaixa("B", vo.asBigDecimal("NUBCO")))
			throw new PersistenceException("Este lançamento possui movimentações de caixa. Não pode ser alterado.");


		// Only origins (negative RECDESP) that do not come from "F" are revalidated, and the date
		// window is enforced only when DTLANC itself is changing.
		if (vo.asBigDecimal("RECDESP").intValue() < 0 && !"F".equals(vo.getProperty("ORIGMOV"))) {
            validador(vo, jdbc, event.getModifingFields().isModifing("DTLANC"));
        }

        // Every update records the logged user as CODUSU.
        setUsuario(vo);

        /**
         * Reavalia os campos controlados por SQLs de negócio.
         */
		modifingFields.setReavaliate(true);

		// Propagation to the mirror is skipped when conciliation is the caller, when this entry is
		// itself a mirror (its user object is set), and for entries from "F".
		if (!callConciliacaoBancaria && vo.getUserObject() == null && !("F").equals(vo.getProperty("ORIGMOV"))) {
            // Retorna a Transferencia Bancária
            BigDecimal numTransf = (BigDecimal) vo.getProperty("NUMTRANSF");

            // Verifica se não está nula, para atualizar o movimento destino da transferência
            if (numTransf != null) {

                // RECDESP 1 picks the mirror of the transfer, which holds the destination side.
                FinderWrapper finder = new FinderWrapper("MovimentoBancario", null, "this.NUMTRANSF = ? AND this.RECDESP = 1", new Object[] { numTransf });

				Collection ejbs = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

				if (!ejbs.isEmpty()) {
					// Pega o primeiro registro
					PersistentLocalEntity entity = (PersistentLocalEntity) ejbs.iterator().next();
					DynamicVO newVO = (DynamicVO) entity.getValueObject();
					// Marking the mirror stops the nested beforeUpdate from trying to propagate
					// again.
					newVO.setUserObject(newVO);

					setUsuario(newVO);
					// Destination values are rebuilt from the origin's *DEST fields. Its VLRLANC
					// comes from VLRLANC_DESTINO, which validador recomputes during this update
					// for origins.
					atualizaAtributosVO(vo, newVO);
					try {
                        // The nested beforeUpdate ignores the rewritten link fields while judging
                        // the mirror's changes.
                        JapeSession.putProperty(MovimentoBancarioListener.IGNORE_MODIFING_FIELDS, "NUBCOCP-CODCTABCOCONTRA");
                        entity.setValueObject((EntityVO) newVO);
                    } finally {
                        JapeSession.putProperty(MovimentoBancarioListener.IGNORE_MODIFING_FIELDS, null);
                    }
				}
			}
		}
	}

    /**
     * Maps the origin's destination fields onto the mirror. It marks the mirror as income, keeps
     * the origin's date, operation type, document and history, clears DHTIPOPER, and points
     * NUBCOCP and CODCTABCOCONTRA back at the origin.
     */
    private void atualizaAtributosVO(DynamicVO vo, DynamicVO newVO) throws Exception {
        newVO.setProperty("CODCTABCOINT", vo.getProperty("CODCTABCOINTDEST"));
        newVO.setProperty("CODLANC", vo.getProperty("CODLANCDEST"));
        newVO.setProperty("CONCILIADO", vo.getProperty("CONCILIADODEST"));
        newVO.setProperty("RECDESP", BigDecimalUtil.valueOf(1L));
        newVO.setProperty("ORIGMOV", vo.getProperty("ORIGMOV"));
        newVO.setProperty("DTLANC", vo.getProperty("DTLANC"));
        newVO.setProperty("CODTIPOPER", vo.getProperty("CODTIPOPER"));
        newVO.setProperty("DHTIPOPER", null);
        newVO.setProperty("NUMDOC", vo.getProperty("NUMDOC"));
        newVO.setProperty("VLRLANC", vo.getProperty("VLRLANC_DESTINO"));
        newVO.setProperty("HISTORICO", vo.getProperty("HISTORICO"));
        newVO.setProperty("NUBCOCP", vo.getProperty("NUBCO"));
        newVO.setProperty("CODCTABCOCONTRA", vo.getProperty("CODCTABCOINT"));
    }

    /**
     * Usado para inserir o usuário logado no ValueObject
     *
     * @param vo
     * @throws Exception
     */
    private void setUsuario(DynamicVO vo) throws Exception {
        // Reads the user from the session context on every call, so the value always reflects the
        // user running the current operation.
        vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
    }

    /**
     * Returns true only when a TSICTA row exists for the account and its EXCLUSIVA is "S". A null
     * account matches no row and gives false.
     */
    private boolean validaBooCta(BigDecimal conta, JdbcWrapper jdbcWrapper) throws Exception {
        boolean validadorIntCta = false;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT *");
        sql.append(" FROM TSICTA ");
        sql.append(" WHERE (CODCTABCOINT = ?)");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, conta);

        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            if (rs.getString("EXCLUSIVA").equals("S"))
                validadorIntCta = true;
        }
        rs.close();
        return validadorIntCta;
    }

    /**
     * Reads LOGICO from a TRANSFMBEXC row in TSIPAR that belongs to the user or to user 0, or
     * returns null when no such row exists.
     */
    private String validaBooExclusiva(BigDecimal codUsu, JdbcWrapper jdbcWrapper) throws Exception {
        String exclusivo = null;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT *");
        sql.append(" FROM TSIPAR");
        sql.append(" WHERE CHAVE = 'TRANSFMBEXC'");
        sql.append(" AND (CODUSU = ? OR CODUSU = 0)");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        pstm.setBigDecimal(1, codUsu);

        ResultSet rs = pstm.executeQuery();

        if (rs.next()) {
            exclusivo = rs.getString("LOGICO");
        }
        rs.close();
        return exclusivo;
    }

    /**
     * Returns the account's CODEMP, or zero when the row or the value is missing.
     */
    private BigDecimal validaCodEmp(BigDecimal Conta, JdbcWrapper jdbcWrapper)
            throws Exception {
        BigDecimal codEmp = BigDecimal.ZERO;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT CODEMP");
        sql.append(" FROM TSICTA ");
        sql.append(" WHERE (CODCTABCOINT = ?)");

        PreparedStatement pstm = jdbcWrapper
                .getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, Conta);

        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            codEmp = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODEMP"));

        }
        rs.close();
        return codEmp;
    }

    /**
     * Returns the account's CODMOEDA, with zero meaning "no currency" both for a missing row and
     * for a null value.
     */
    private BigDecimal validaCodMoeda(BigDecimal conta, JdbcWrapper jdbcWrapper)
            throws Exception {
        BigDecimal codMoeda = BigDecimal.ZERO;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT CODMOEDA");
        sql.append(" FROM TSICTA ");
        sql.append(" WHERE (CODCTABCOINT = ?)");

        PreparedStatement pstm = jdbcWrapper
                .getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, conta);

        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            codMoeda = rs.getBigDecimal("CODMOEDA");
        }

        if (codMoeda == null) {
            codMoeda = BigDecimal.ZERO;
        }
        rs.close();
        return codMoeda;
    }

    /**
     * True only when COUNT finds an active TSICTA row for the account. A null account counts zero
     * and gives false.
     */
    private boolean validaCodctabcoint(BigDecimal codConta,
                                       JdbcWrapper jdbcWrapper) throws Exception {
        boolean validadorCodctabcoint = false;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" COUNT(1)");
        sql.append(" FROM TSICTA ");
        sql.append(" WHERE ATIVA = 'S' AND CODCTABCOINT = ?");

        PreparedStatement pstm = jdbcWrapper
                .getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, codConta);

        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            BigDecimal total = rs.getBigDecimal(1);
            if (total != null && total.signum() != 0) {
                validadorCodctabcoint = true;
            }
        }
        rs.close();
        return validadorCodctabcoint;
    }

    /**
     * Stays zero when no row qualifies; otherwise only the first row's SALDO is used.
     */
    private BigDecimal validaSaldo(BigDecimal codctabcoint, Timestamp dtlanc, JdbcWrapper jdbcWrapper) throws Exception {

        BigDecimal saldo = BigDecimalUtil.valueOf(0L);

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT *");
        sql.append(" FROM TGFMBC ");
        sql.append(" WHERE CODCTABCOINT = ?");
        sql.append(" AND SALDO > 0");
        sql.append(" AND RECDESP = 1");
        sql.append(" AND CONCILIADO = 'S'");
        sql.append(" AND DTLANC <= ?");

        PreparedStatement pstm = jdbcWrapper
                .getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, codctabcoint);
        pstm.setTimestamp(2, dtlanc);

        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            saldo = rs.getBigDecimal("SALDO");

        }
        rs.close();
        return saldo;
    }

	/**
	 * Inverted result: false means a TGFTOP version was found, true means none was. The version
	 * taken is the one with the latest DHALTER not after DTLANC. For example, with versions
	 * altered on days 1 and 10 and an entry on day 5, the day-1 version is used.
	 */
	private boolean validaTop(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
        boolean validador = true;

        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT *");
        sql.append(" FROM TGFTOP T");
        sql.append(" WHERE T.CODTIPOPER = ?");
        sql.append(" AND T.DHALTER = (SELECT MAX(T.DHALTER)");
        sql.append(" FROM TGFTOP T");
        sql.append(" WHERE T.CODTIPOPER = ?");
        sql.append(" AND T.DHALTER <= ?)");

        PreparedStatement pstm = jdbcWrapper
                .getPreparedStatementForSearch(sql.toString());
        pstm.setBigDecimal(1, vo.asBigDecimal("CODTIPOPER"));
        pstm.setBigDecimal(2, vo.asBigDecimal("CODTIPOPER"));
        pstm.setTimestamp(3, vo.asTimestamp("DTLANC"));

        ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            validador = false;
        }
        rs.close();

        return validador;
    }

    /**
     * Validations run in order, and the first failure throws. They cover active accounts,
     * exclusivity, currency rules and the VLRLANC_DESTINO computation, distinct codes and
     * accounts, the cashier's account, the date window and the conversion check.
     */
    private void validador(DynamicVO vo, JdbcWrapper jdbc,
                           boolean dataLancModificada) throws Exception {
        try {
            // Retroaction and future-day limits are read per logged user and are used only when
            // the date is checked.
            int codUsuarioLogado = ((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado")).intValue();
            BigDecimal diasRetro = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diasretroacao", codUsuarioLogado);
            BigDecimal diasFuturo = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos", codUsuarioLogado);

            // The origin account must be active.
            boolean codctabcoint = validaCodctabcoint((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);

            if (codctabcoint == false) {
                throw new IllegalArgumentException("Conta de origem deve estar Ativa.");
            }

            // The destination account needs to be active only when one is given.
            boolean codctabcointdest = validaCodctabcoint((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);

            if (!codctabcointdest && vo.getProperty("CODCTABCOINTDEST") != null) {
				throw new IllegalArgumentException("Conta de destino deve estar Ativa.");
			}

			/* Buscando qual o valor no campo TRANSFMBEXC */
			String booTransExclusiva = validaBooExclusiva((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"), jdbc);

			/* Pegando o valor no campo EXCLUSIVA, conta de origem */
			boolean booCtaOrigExclusiva = validaBooCta((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);

			/* Pegando o codigo da empresa da conta de origem */
			BigDecimal intCtaOrigCodEmp = validaCodEmp((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);

			/* Pegando o valor no campo EXCLUSIVA, conta de destino */
			boolean booCtaDestExclusiva = validaBooCta((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);

			/* Pegando o codigo da empresa da conta de destino */
			BigDecimal intCtaDestCodEmp = validaCodEmp((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);

			/*
			 * Verificando se conta destino e origem tem a mesma empresa ou se
			 * uma das contas tem o campo exclusivo marcado
			 */
			if ("S".equals(booTransExclusiva) && booCtaDestExclusiva && booCtaOrigExclusiva && intCtaDestCodEmp.intValue() != intCtaOrigCodEmp.intValue()) {
                // Throws only when the TRANSFMBEXC flag is "S", both accounts are exclusive and
                // their companies differ. For example, companies 1 and 2 with both accounts
                // exclusive are refused.
                throw new IllegalArgumentException("As empresas das contas de origem/destino devem ser iguais ou uma das contas não pode ser exclusiva.");
            }


			// Currency codes are read with zero meaning "no currency", for the origin here and for
			// the destination below.
			BigDecimal intCtaOrigCodMoeda = validaCodMoeda((BigDecimal) vo.getProperty("CODCTABCOINT"), jdbc);

			BigDecimal intCtaDestCodMoeda = validaCodMoeda((BigDecimal) vo.getProperty("CODCTABCOINTDEST"), jdbc);


			/* Validando se alguma das contas tem moeda */
			if ((intCtaOrigCodMoeda.intValue() != 0 && intCtaDestCodMoeda.intValue() != 0)) {
                // Both accounts carrying a currency is refused.
                throw new IllegalArgumentException("Uma das contas deve ser sem moeda.");
            }

            // Without currencies on either side, a positive VLRMOEDA is refused; when exactly one
            // side has a currency, VLRMOEDA must not be zero.
            if ((intCtaOrigCodMoeda.intValue() == 0 && intCtaDestCodMoeda.intValue() == 0)) {
                if ((vo.asBigDecimalOrZero("VLRMOEDA").doubleValue() > 0)) {
                    throw new IllegalArgumentException("Valor de Moeda deve ser zero.");
                }
            } else if (vo.asBigDecimalOrZero("VLRMOEDA").doubleValue() == 0) {
				throw new IllegalArgumentException("Valor de Moeda deve ser maior que zero.");
			}


			// VLRLANC_DESTINO is VLRLANC divided by VLRMOEDA when the destination has a currency,
			// or multiplied when the origin has one, or else copied unchanged. For example, 500
			// with rate 5 becomes 100 in the first case and 2500 in the second.
			if (intCtaDestCodMoeda.intValue() != 0)
				vo.setProperty("VLRLANC_DESTINO", vo.asBigDecimal("VLRLANC").divide(vo.asBigDecimal("VLRMOEDA"), mathCtx));
			else if (intCtaOrigCodMoeda.intValue() != 0)
				vo.setProperty("VLRLANC_DESTINO", vo.asBigDecimal("VLRLANC").multiply(vo.asBigDecimal("VLRMOEDA"), mathCtx));
			else
				vo.setProperty("VLRLANC_DESTINO", vo.asBigDecimal("VLRLANC"));


			// The origin and destination entry codes must differ.
			if (vo.asBigDecimal("CODLANC").equals(vo.asBigDecimal("CODLANCDEST"))) {
				throw new IllegalArgumentException("Lançamento de origem deve ser diferente do destino!");
			}

            // The origin and destination accounts must differ.
            if (vo.asBigDecimal("CODCTABCOINT").equals(vo.asBigDecimal("CODCTABCOINTDEST"))) {
                throw new IllegalArgumentException("Conta de origem deve ser diferente do destino!");
            }

            // A user with an open register must use its account as either the origin or the
            // destination.
            DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
            if (caixaVO != null && vo.asInt("CODCTABCOINT") != caixaVO.asInt("CODCTABCOINT") && vo.asInt("CODCTABCOINTDEST") != caixaVO.asInt("CODCTABCOINT"))
                throw new PersistenceException("Voce é um operador de caixa e possui uma conta, por isso uma das contas deve ser igual a sua!");


            // Only dates are compared. With 3 retroaction days, 2 future days and today being day
            // 10, a DTLANC from day 7 to day 12 passes.
            if (dataLancModificada) {
                Calendar dataRetro = new GregorianCalendar();
                Calendar dataFuturo = new GregorianCalendar();
                dataRetro.add(Calendar.DAY_OF_MONTH, -diasRetro.intValue());
                dataFuturo.add(Calendar.DAY_OF_MONTH, diasFuturo.intValue());

                if (TimeUtils.compareOnlyDates(vo.asTimestamp("DTLANC"), new Timestamp(dataRetro.getTimeInMillis())) < 0 || TimeUtils.compareOnlyDates(vo.asTimestamp("DTLANC"), new Timestamp(dataFuturo.getTimeInMillis())) > 0)
                    throw new IllegalArgumentException("A data de lançamento deve respeitar os parâmetros de \"Dias para Retroação\" e \"Dias para Lançamentos Futuros\".");
            }

            // The check converts back, multiplying VLRLANC_DESTINO by VLRMOEDA. With 500 and rate
            // 4 this gives 125 × 4 = 500, so the difference is zero.
            BigDecimal correcaoValor = vo.asBigDecimalOrZero("VLRLANC_DESTINO").multiply(vo.asBigDecimalOrZero("VLRMOEDA"), mathCtx);
            BigDecimal diferenca = vo.asBigDecimalOrZero("VLRLANC").subtract(correcaoValor, mathCtx);

            // The check applies only when the destination has a currency, and any difference in
            // the double values throws, with the difference shown as currency.
            if (  (intCtaDestCodMoeda.intValue() != 0)
                    && (  vo.asDouble("VLRLANC") != correcaoValor.doubleValue()  )
            )
                throw new IllegalArgumentException("A conversão p/moeda está com diferença de "+BigDecimalUtil.toCurrency(diferenca));
        } catch (Exception e) {
            // Every validation failure, including those raised as IllegalArgumentException, leaves
            // through PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        }
    }

}
