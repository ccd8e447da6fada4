/*
 * Enforces the rules for approving limit-release requests as they are inserted and updated, and
 * then copies approved or reverted amounts back onto the linked financial record. Before insert
 * and before update, a missing liberator code becomes zero, confirmed-note and paid-title
 * restrictions are applied, and dynamic-rule liberators are held in place. The listener then calls
 * validarLimite and validaAlcadaUsuario, which look up the liberator's configured limit and
 * authority and throw PersistenceException when the amount goes beyond them. After update, for
 * event 16 on TGFFIN rows or event 42 with a split value, amounts move between VLRDESDOB and
 * VLRALIBERAR on the Financeiro entity. Session properties steer the flow: several flags skip
 * validations, and "mov.financeiro.ignoraValidacao" is set to TRUE around each financial write and
 * restored afterwards.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Locale;

import javax.ejb.FinderException;

public class LiberacaoLimiteListener extends PersistenceEventAdapter {

	/**
	 * Event 13 reverses the direction of the checks: on a confirmed note its release may not be
	 * increased, and in validarLimite the shortfall VLRLIMITE minus VLRLIBERADO is compared with
	 * the limit instead of the excess.
	 */
	private final static int EVENTO_VALOR_MINIMO_TIPO_NEGOCIACAO = 13;
    /**
     * Requests of this event skip validarLimite during update, even when a positive amount is
     * released.
     */
    private final static int EVENTO_BONIFICACAO = 23; //CONSTANTE USADA P/ BONIFICACAO
	/**
	 * Session property key; when it is true, both insert and update skip the liberator authority
	 * check. beforeUpdate reads the same key written as a literal.
	 */
	private final static String NAO_VALIDAR_ALCADA_USUARIO = "nao.validar.alcada.liberacao.limite.usuario"; 
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        BigDecimal codUsuLib = vo.asBigDecimal("CODUSULIB");

        // A missing liberator is stored as zero so the column is not left null; zero means no
        // liberator yet, and the authority check below is skipped.
        if (codUsuLib == null) {
        	vo.setProperty("CODUSULIB", BigDecimal.ZERO);
        	codUsuLib = BigDecimal.ZERO;
        }
        
        // On insert the limit check runs only when the caller has set this session flag; otherwise
        // limits are checked only during update.
        if ((Boolean) JapeSession.getProperty("autorizacao.pagamento.validarLimite", Boolean.FALSE)) {
            validarLimite(event.getJdbcWrapper(), vo, EntityFacadeFactory.getDWFFacade());
        }
        
        // Valida a alçada do usuário liberador.
        if (codUsuLib.intValue() != 0 && !JapeSession.getPropertyAsBoolean(NAO_VALIDAR_ALCADA_USUARIO, Boolean.FALSE)) {
        	// The event's connection is opened before it is handed to the authority helper as its
        	// JDBC wrapper.
        	event.getJdbcWrapper().openSession();
        	this.validaAlcadaUsuario(codUsuLib, vo, dwfEntityFacade, event.getJdbcWrapper());
        }
        
        // A null modifying-fields argument tells validaVlrAtual this is an insert, so the event-18
        // value check is applied.
        this.validaVlrAtual(vo, null);
	}

    /**
     * Runs after a request is saved and mirrors its approval state onto the Financeiro entity
     * whose key is the request's NUCHAVE.
     */
    public void afterUpdate( PersistenceEvent event ) throws Exception
    {
        DynamicVO vo = ( DynamicVO ) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Only financial-title requests of event 16, or event-42 requests with a non-zero
        // VLRDESDOB, touch the financial record; any other update leaves this method without
        // changes.
        if ( ( "TGFFIN".equals( vo.asString( "TABELA" ) ) && ( vo.asInt( "EVENTO" ) == 16 ) ) || ( vo.asInt( "EVENTO" ) == 42 && vo.asDouble( "VLRDESDOB" ) != 0 ) )
        {
            // The current flag value is kept so each finally block can put it back, keeping the
            // TRUE set around a financial write from lasting for the rest of the session.
            boolean oldPropertyIgnoraValidacao = ( Boolean ) JapeSessionContext.getProperty( "mov.financeiro.ignoraValidacao", Boolean.FALSE );

            // A released, non-rejected request restores the held amount on the title; a request
            // not yet released or rejected goes to the final else branch, which moves the amount
            // back to pending.
            if ( vo.asTimestamp( "DHLIB" ) != null && !"S".equals( vo.asString( "REPROVADO" ) ) )
            {
                if ( vo.asInt( "EVENTO" ) == 16 )
                {
                    JdbcWrapper jdbc = null;
                    try
                    {
                        // The event-16 path uses its own connection taken from the facade, closed
                        // in the outer finally whatever happens inside.
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        NativeSql sql = new NativeSql( jdbc );
                        // The first column of the loaded query's result decides below whether the
                        // title is updated; SEQUENCIA zero and TUDO "S" are passed along with the
                        // request's key, event and table.
                        sql.loadSql( this.getClass(), "LiberacaoLimiteListener_queTSILIBPend.sql" );
                        sql.setNamedParameter( "NUCHAVE", vo.asBigDecimal( "NUCHAVE" ) );
                        sql.setNamedParameter( "EVENTO", vo.asBigDecimal( "EVENTO" ) );
                        sql.setNamedParameter( "TABELA", vo.asString( "TABELA" ) );
                        sql.setNamedParameter( "SEQUENCIA", BigDecimal.ZERO );
                        sql.setNamedParameter( "TUDO", "S" );

                        ResultSet rs = sql.executeQuery();
                        // The title is changed only when the query returns no row or zero in its
                        // first column; while that value is positive the amount stays in
                        // VLRALIBERAR.
                        if ( !rs.next() || ( rs.getInt( 1 ) == 0 ) )
                        {
                            try
                            {
                                JapeSessionContext.putProperty( "mov.financeiro.ignoraValidacao", Boolean.TRUE );

                                // The flag stays TRUE for this lookup and save and is reset in
                                // finally even if the save throws; a FinderException for a missing
                                // title is swallowed.
                                PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey( "Financeiro", vo.asBigDecimal( "NUCHAVE" ) );

                                DynamicVO finVO = ( DynamicVO ) persistentFinanceiro.getValueObject();
                                // Only a title whose VLRDESDOB is still zero is changed: the whole
                                // VLRALIBERAR moves into VLRDESDOB and VLRALIBERAR is zeroed, e.g.
                                // 0 and 250 become 250 and 0.
                                if ( finVO.asDouble( "VLRDESDOB" ) == 0 )
                                {
                                    finVO.setProperty( "VLRDESDOB", finVO.asBigDecimal( "VLRALIBERAR" ) );
                                    finVO.setProperty( "VLRALIBERAR", BigDecimal.ZERO );

                                    persistentFinanceiro.setValueObject( ( EntityVO ) finVO );
                                }
                            } catch ( FinderException ignore )
                            {}
                            finally
                            {
                                JapeSessionContext.putProperty( "mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao );
                            }
                        }
                    } finally
                    {
                        JdbcWrapper.closeSession( jdbc );
                    }
                }
                else
                {
                    BigDecimal vlrDesdobFin = null;
                    // Event-42 path. When less was released than requested, the value is VLRDESDOB
                    // minus VLRATUAL minus VLRLIBERADO rounded to two places, e.g. 100, 30 and 20
                    // give 50; otherwise VLRDESDOB is taken unchanged. Null amounts count as zero.
                    if ( ( vo.asDouble( "VLRLIBERADO" ) ) < vo.asDouble( "VLRATUAL" ) )
                    {
                        vlrDesdobFin = BigDecimalUtil.getRounded( vo.asBigDecimalOrZero( "VLRDESDOB" ).subtract( vo.asBigDecimalOrZero( "VLRATUAL" ) ).subtract(
                                vo.asBigDecimalOrZero( "VLRLIBERADO" ) ), 2 );
                    }
                    else
                    { // vlrLiberado igual ou maior que vlrAtual
                        vlrDesdobFin = vo.asBigDecimalOrZero( "VLRDESDOB" );
                    }

                    if ( vlrDesdobFin != null )
                    {
                        try
                        {
                            JapeSessionContext.putProperty( "mov.financeiro.ignoraValidacao", Boolean.TRUE );

                            PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey( "Financeiro", vo.asBigDecimal( "NUCHAVE" ) );

                            DynamicVO finVO = ( DynamicVO ) persistentFinanceiro.getValueObject();
                            // As on the event-16 path, the title's VLRDESDOB is written only while
                            // it is still zero, so an existing split value is not overwritten.
                            if ( finVO.asDouble( "VLRDESDOB" ) == 0 )
                            {
                                finVO.setProperty( "VLRDESDOB", vlrDesdobFin );

                                persistentFinanceiro.setValueObject( ( EntityVO ) finVO );
                            }
                        } catch ( FinderException e )
                        {
                            // A missing title ends the method; the finally block still restores
                            // the flag.
                            return;
                        }
                        finally
                        {
                            JapeSessionContext.putProperty( "mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao );
                        }
                    }

                }
            }
            else
            {
                try
                {
                    JapeSessionContext.putProperty( "mov.financeiro.ignoraValidacao", Boolean.TRUE );

                    PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey( "Financeiro", vo.asBigDecimal( "NUCHAVE" ) );

                    DynamicVO finVO = ( DynamicVO ) persistentFinanceiro.getValueObject();
                    // A non-zero VLRDESDOB on the title is copied into VLRALIBERAR; event 42 also
                    // zeroes VLRDESDOB while event 16 keeps it, so 80 and 0 become 0 and 80 for
                    // event 42 but 80 and 80 for event 16.
                    if ( finVO.asDouble( "VLRDESDOB" ) != 0 )
                    {
                        finVO.setProperty( "VLRALIBERAR", finVO.asBigDecimal( "VLRDESDOB" ) );
                        if ( vo.asInt( "EVENTO" ) != 16 )
                        {
                            finVO.setProperty( "VLRDESDOB", BigDecimal.ZERO );
                        }

                        persistentFinanceiro.setValueObject( ( EntityVO ) finVO );
                    }
                } catch ( FinderException e )
                {
                    return;
                }
                finally
                {
                    JapeSessionContext.putProperty( "mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao );
                }
            }
        }
    }

	/**
	 * Validates an edited request and normalises its fields; each rejection is a thrown exception
	 * that aborts the update. The VO is marked for re-evaluation at the end, and also when
	 * CODUSULIB is defaulted, because several fields are rewritten here.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
		// Stays true unless the request belongs to a confirmed note and the confirmed-note
		// parameter is on; false turns on the four restrictions below, which compare against the
		// old VLRLIBERADO kept in vlrLiberado.
		boolean cancelarLiberacao = true;
		double vlrLiberado = 0;
		

        BigDecimal codUsuLib = vo.asBigDecimal("CODUSULIB");
        
        if (codUsuLib == null) {
        	codUsuLib = BigDecimal.ZERO;
        	vo.setProperty("CODUSULIB", codUsuLib);
        	modifingFields.setReavaliate(true);
        }
        
		// Only a request that was already released (old DHLIB set) and whose TABELA occurs in the
		// string "TGFCAB-TGFITE" is checked against its note header; indexOf accepts any
		// substring, such as "TGFCAB" or "TGFITE".
		if ((modifingFields.getOldValue("DHLIB") != null) && ("TGFCAB-TGFITE".indexOf(vo.asString("TABELA")) > -1)) {
			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUCHAVE")});
			if ("L".equals(cabecalhoVO.asString("STATUSNOTA"))) {
				boolean validarNotaConfirmada = (boolean) MGECoreParameter.getParameter("com.validar.nota.confirmada");
				cancelarLiberacao = !validarNotaConfirmada;
				vlrLiberado = ((BigDecimal) modifingFields.getOldValue("VLRLIBERADO")).doubleValue();
			
			}
		}

		if (!cancelarLiberacao) {
			// On a confirmed note the release cannot be zeroed or rejected. For event 13 it cannot
			// rise above the old value (old 500, new 600 fails); for other events it cannot fall
			// below it (old 500, new 400 fails).
			if (vo.asDouble("VLRLIBERADO") == 0) {
				throw new PersistenceException("Nota j\u00e1 Confirmada, libera\u00e7\u00e3o n\u00e3o pode ser eliminada.");
			}
			if ("S".equals(vo.asString("REPROVADO"))) {
				throw new PersistenceException("Nota j\u00e1 Confirmada, libera\u00e7\u00e3o n\u00e3o pode ser reprovada.");
			}
			if (vo.asInt("EVENTO") == EVENTO_VALOR_MINIMO_TIPO_NEGOCIACAO) {
				if (vo.asDouble("VLRLIBERADO") > vlrLiberado) {
					throw new PersistenceException("Nota j\u00e1 Confirmada, libera\u00e7\u00e3o n\u00e3o pode ser ampliada.");
				}
			} else {
				if (vo.asDouble("VLRLIBERADO") < vlrLiberado) {
					throw new PersistenceException("Nota j\u00e1 Confirmada, libera\u00e7\u00e3o n\u00e3o pode ser reduzida.");
				}
			}
		}
		
		// A financial-title request is rejected outright when its title already has a DHBAIXA
		// timestamp.
		if ("TGFFIN".equals(vo.asString("TABELA"))) {
			validaFinanceiro(dwfEntityFacade, vo.asBigDecimal("NUCHAVE"));			
		}
        
        // A rejection forces VLRLIBERADO to zero and fills a blank OBSLIB with the default denial
        // text.
        if ("S".equals(vo.asString("REPROVADO"))) {
        	if (StringUtils.getEmptyAsNull(vo.asString("OBSLIB")) == null) {
        		vo.setProperty("OBSLIB", "LIBERA\u00c7\u00c3O NEGADA.");
        	}        	
        	vo.setProperty("VLRLIBERADO", BigDecimal.ZERO);
        } else {
        	// Bonus-event requests and releases of zero or less skip the limit lookup.
        	if ( (vo.asInt("EVENTO") != EVENTO_BONIFICACAO) && (vo.asDouble("VLRLIBERADO") > 0) ) {
        		
        		validarLimite(event.getJdbcWrapper(), vo, dwfEntityFacade);
        	}
        	// The default denial text is cleared on a non-rejected save, compared
        	// case-insensitively after null becomes empty, so a re-approval does not keep it; any
        	// other note stays.
        	if ("LIBERA\u00c7\u00c3O NEGADA.".equals(StringUtils.getNullAsEmpty(vo.asString("OBSLIB")).toUpperCase())) {
        		vo.setProperty("OBSLIB", "");
        	}
        }
        
        // With DHLIB set, the previous percentage and value are reset to zero, except while the
        // session property marks the change as coming from the liberation helper.
        if ((vo.getProperty( "DHLIB" ) != null) && !JapeSession.getPropertyAsBoolean("liberacao.alcada.helper.modificando.liberacao", false)) {
        	
        	// zera o percentual e o valor da liberação anterior
        	
        	vo.setProperty("PERCANTERIOR", BigDecimal.ZERO);
        	vo.setProperty("VLRANTERIOR", BigDecimal.ZERO);
        }

        // Regra Dinamica.
        if(modifingFields.isModifing("CODUSULIB") 
        		&& !JapeSession.getPropertyAsBoolean("FROM_REGRA_DINAMICA_PROPERTY", false)) {
        	
        	// The old VO supplies the liberator to restore or compare in the dynamic-rule check
        	// below.
        	DynamicVO oldVo = (DynamicVO) event.getOldVO();
        	
        	if (vo.getProperty("NURNG") != null) {
        		DynamicVO regraNegocioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RegraNegocio", new Object[]{vo.getProperty("NURNG")});
            	boolean inibeAlteracaoLiberador = "S".equals(regraNegocioVO.asString("INIBELIB"));
            	
        		// With INIBELIB "S" on the request's business rule, clearing the liberator
        		// restores the old one, and replacing a non-zero liberator with another throws;
        		// assigning one where the old value was zero is allowed.
        		if (inibeAlteracaoLiberador) {
        			if (vo.asInt("CODUSULIB") == 0) {
        				vo.setProperty("CODUSULIB", oldVo.asBigDecimalOrZero("CODUSULIB"));
        			} else if (oldVo.asInt("CODUSULIB") != 0) {
        				throw new MGEModelException("N\u00e3o \u00e9 poss\u00edvel alterar o liberador quando a solicita\u00e7\u00e3o foi lan\u00e7ada por regra din\u00e2mica.");
        			}
				}
        	}        	
        }
        
        // Authority is re-checked only when the liberator changed, or when a request with
        // REPROVADO exactly "N" gets a new DHLIB and a non-zero release. codUsuLib still holds the
        // value read on entry, before any restore made by the dynamic-rule step.
        if (codUsuLib.intValue() != 0 && !JapeSession.getPropertyAsBoolean("nao.validar.alcada.liberacao.limite.usuario", Boolean.FALSE)
        	&& (modifingFields.isModifing("CODUSULIB") 
        			|| ("N".equals(vo.asString("REPROVADO")) && modifingFields.isModifing("DHLIB") && vo.asDouble("VLRLIBERADO") != 0)
        	)) {
        	this.validaAlcadaUsuario(codUsuLib, vo, dwfEntityFacade, event.getJdbcWrapper());
        }
        
        // Passing the modifying fields limits the event-18 check to updates that touch VLRATUAL.
        this.validaVlrAtual(vo, modifingFields);

        modifingFields.setReavaliate(true);
	}

	/**
	 * Event-18 requests must have VLRATUAL equal to 1, read as a long; this is checked on insert
	 * (null modFields) or when VLRATUAL is among the modified keys, and a failure throws
	 * IllegalArgumentException.
	 */
	private void validaVlrAtual(DynamicVO libVO, ModifingFields modFields) throws Exception {
		boolean insert = modFields == null;
		
        if ( (insert || modFields.containsKey("VLRATUAL")) && libVO.asInt("EVENTO") == 18) {
            if (libVO.asLong("VLRATUAL") != 1)
            	throw new IllegalArgumentException("Evento de libera\u00e7\u00e3o de Confirma\u00e7ao de nota (Evento 18) n\u00e3o pode possuir valor diferente de 1.");
        }
	}
	
	/**
	 * Asks LiberacaoHelper whether the liberator may approve the amount, using VLRLIBERADO when
	 * non-zero or else VLRATUAL, together with VLRLIMITE, VLRTOTAL and the event; the empty true
	 * branch means success returns silently.
	 */
	private void validaAlcadaUsuario(BigDecimal codUsuLib, DynamicVO vo, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		if (LiberacaoHelper.usuarioPossuiAlcada(codUsuLib,
        	(vo.asBigDecimalOrZero("VLRLIBERADO").doubleValue() != 0) ? vo.asBigDecimalOrZero("VLRLIBERADO") : vo.asBigDecimalOrZero("VLRATUAL"),
        	vo.asBigDecimalOrZero("VLRLIMITE"),
        	vo.asBigDecimalOrZero("VLRTOTAL"),
        	vo.asInt("EVENTO"),
        	jdbc)) {
        } else {
        	DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
        	
        	// On refusal the message names the user and shows VLRATUAL in Brazilian format, e.g.
        	// 1234.5 as "1.234,50", even when VLRLIBERADO was the amount checked.
        	DecimalFormat dfValor = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
        	
        	throw new PersistenceException("O usu\u00e1rio " + codUsuLib + " - " + usuarioVO.asString("NOMEUSU") + " n\u00e3o possui al\u00e7ada para o evento " + vo.asBigDecimal("EVENTO") + " com o valor solicitado de " + dfValor.format(vo.asBigDecimal("VLRATUAL")));
        }		
	}
	
	/**
	 * Loads the title by its number; a title with a DHBAIXA timestamp blocks any change to the
	 * request.
	 */
	private void validaFinanceiro(EntityFacade dwfEntityFacade, BigDecimal nuFin) throws Exception {
		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
		
		if (financeiroVO.asTimestamp("DHBAIXA") !=  null) {
			throw new PersistenceException("T\u00edtulo j\u00e1 est\u00e1 baixado. N\u00e3o pode ser alterado.");
		}		
	}

    /**
     * Finds the liberator's highest applicable limit for the event and checks VLRLIBERADO against
     * VLRLIMITE according to the limit type; a failure, or no limit row at all, throws
     * PersistenceException. The check is skipped entirely while the session says a note is being
     * confirmed.
     */
    private void validarLimite( JdbcWrapper jdbc, DynamicVO liberacaoLimiteVO, EntityFacade dwfEntityFacade ) throws Exception
    {

        // Starts true, so a branch that does not reject leaves the request accepted.
        boolean result = true;
        boolean confirmando = JapeSession.getPropertyAsBoolean( "CabecalhoNota.confirmando.nota", false );

        if ( confirmando )
            return;

        BigDecimal codUsuLib = liberacaoLimiteVO.asBigDecimal( "CODUSULIB" );

        DynamicVO usuarioVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Usuario", new Object[] { codUsuLib } );

        StringBuffer where = new StringBuffer();

        // Validando usuário, seus substitutos e sua hierarquia de grupos.
        where.append( " this.EVENTO = ? " );
        where.append( " AND (((this.CODUSU = ? " );
        where.append( "        OR this.CODUSU IN (SELECT CODUSU " );
        where.append( "                           FROM TSISUPL " );
        where.append( "                           WHERE CODUSUSUPL = ? " );
        where.append( "                              AND DTINICIO <= ? " );
        where.append( "                              AND (DTFIM IS NULL OR DTFIM >= ?)))" );
        where.append( "        AND this.CODGRU = 0) " );
        where.append( "        OR (this.CODUSU = 0 " );
        where.append( "            AND (this.CODGRU = ? " );
        where.append( "                 OR this.CODGRU IN (SELECT U.CODGRUPO " );
        where.append( "                                    FROM TSISUPL S, TSIUSU U " );
        where.append( "                                    WHERE S.CODUSUSUPL = ? " );
        where.append( "                                       AND DTINICIO <= ? " );
        where.append( "                                       AND (DTFIM IS NULL OR DTFIM >= ?) " );
        where.append( "                                       AND S.CODUSU = U.CODUSU))))" );
        Timestamp dataHoje = new Timestamp( TimeUtils.getToday() );

        // The nine placeholders are bound in text order: today's date fills each window bound
        // twice, and the liberator code is used three times.
        FinderWrapper finder = new FinderWrapper( "LimiteLiberacao", where.toString(), new Object[] { liberacaoLimiteVO.asBigDecimal( "EVENTO" ), codUsuLib,
                codUsuLib, dataHoje, dataHoje, usuarioVO.asBigDecimal( "CODGRUPO" ), codUsuLib, dataHoje, dataHoje } );
        // Sorting LIMITE descending makes the first row the largest limit among all matching user
        // and group rows.
        finder.setOrderBy( " this.LIMITE DESC " );

        Collection<DynamicVO> limiteLiberacao = dwfEntityFacade.findByDynamicFinderAsVO( finder );

        if ( !limiteLiberacao.isEmpty() )
        {
            DynamicVO limiteLiberacaoVO = ( DynamicVO ) limiteLiberacao.iterator().next();

            // Percentage limit: the excess of VLRLIBERADO over VLRLIMITE is measured as a
            // percentage of a base amount.
            if ( "P".equals( limiteLiberacaoVO.asString( "TIPOEVENTO" ) ) )
            {
                MathContext mathCtx = new MathContext( 64, RoundingMode.HALF_UP );
                BigDecimal BIG_100 = BigDecimal.valueOf( 100 );

                BigDecimal vlrTotal;

                // The base is VLRTOTAL; when its integer part is zero and PERCLIMITE is non-zero,
                // it is VLRLIMITE divided by PERCLIMITE times 100, e.g. VLRLIMITE 50 at PERCLIMITE
                // 10 gives 500.
                if ( liberacaoLimiteVO.asBigDecimalOrZero( "VLRTOTAL" ).intValue() == 0 && liberacaoLimiteVO.asBigDecimal( "PERCLIMITE" ).doubleValue() != 0 )
                {
                    vlrTotal = liberacaoLimiteVO.asBigDecimal( "VLRLIMITE" ).divide( liberacaoLimiteVO.asBigDecimal( "PERCLIMITE" ), mathCtx ).multiply( BIG_100 );
                }
                else
                {
                    vlrTotal = liberacaoLimiteVO.asBigDecimalOrZero( "VLRTOTAL" );
                }

                BigDecimal perc;

                // With VLRLIBERADO 60, VLRLIMITE 50 and base 500 the result is 2 percent; a zero
                // base counts as 100 percent.
                if ( vlrTotal.doubleValue() == 0 )
                {
                    perc = BIG_100;
                }
                else
                {
                    perc = liberacaoLimiteVO.asBigDecimal( "VLRLIBERADO" ).subtract( liberacaoLimiteVO.asBigDecimal( "VLRLIMITE" ) ).divide( vlrTotal, mathCtx )
                            .multiply( BIG_100 );
                }

                // A negative LIMITE bounds reductions from below (limit -5 accepts -3 and rejects
                // -8); a non-negative one bounds increases from above.
                if ( limiteLiberacaoVO.asDouble( "LIMITE" ) < 0 )
                {
                    result = perc.doubleValue() >= limiteLiberacaoVO.asDouble( "LIMITE" );
                }
                else
                {
                    result = perc.doubleValue() <= limiteLiberacaoVO.asDouble( "LIMITE" );
                }
            }
            else if ("M".equals(limiteLiberacaoVO.asString("TIPOLIMITE"))) {
                // Monthly limit, chosen by TIPOLIMITE rather than TIPOEVENTO. This request's
                // excess is added to the TOTALLIB returned for the liberator in the current month,
                // e.g. 300 released over 200 plus 850 gives 950, accepted against 1000. With no
                // row returned the request is accepted.
                NativeSql sql = new NativeSql(jdbc);
                sql.loadSql(this.getClass(), "queTotLiberado.sql");
                sql.setNamedParameter("EVENTO", liberacaoLimiteVO.asBigDecimal("EVENTO"));
                sql.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(TimeUtils.getToday())));
                sql.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getToday())));
                sql.setNamedParameter("CODUSULIB", codUsuLib);
                sql.setNamedParameter("DATHOJE", new Timestamp(TimeUtils.getToday()));

                ResultSet rs = sql.executeQuery();

                if (rs.next()) {
                    if ((liberacaoLimiteVO.asDouble("VLRLIBERADO") - liberacaoLimiteVO.asDouble("VLRLIMITE")) + rs.getDouble("TOTALLIB") > limiteLiberacaoVO.asDouble("LIMITE")) {
                        result = false;
                    }
                }
            }
            else
            {
                // Value limit. A negative LIMITE caps the reduction VLRLIMITE minus VLRLIBERADO at
                // its absolute value, e.g. 500 down to 350 is 150, rejected for -100.
                if ( limiteLiberacaoVO.asDouble( "LIMITE" ) < 0 )
                {
                    if ( ( liberacaoLimiteVO.asDouble( "VLRLIMITE" ) - liberacaoLimiteVO.asDouble( "VLRLIBERADO" ) ) > Math.abs( limiteLiberacaoVO.asDouble( "LIMITE" ) ) )
                    {
                        result = false;
                    }
                }
                else
                {
                    // Events 13 and 19 compare the shortfall below VLRLIMITE with a non-negative
                    // LIMITE; other events reject when the excess is larger, e.g. 620 against 500
                    // with LIMITE 100.
                    if ( ( liberacaoLimiteVO.asInt( "EVENTO" ) == EVENTO_VALOR_MINIMO_TIPO_NEGOCIACAO )
                            || ( liberacaoLimiteVO.asInt( "EVENTO" ) == 19 ) )
                    {
                        result = ( ( liberacaoLimiteVO.asDouble( "VLRLIMITE" ) - liberacaoLimiteVO.asDouble( "VLRLIBERADO" ) ) <= limiteLiberacaoVO.asDouble( "LIMITE" ) );
                    }
                    else
                    {
                        if ( ( liberacaoLimiteVO.asDouble( "VLRLIBERADO" ) - liberacaoLimiteVO.asDouble( "VLRLIMITE" ) ) > limiteLiberacaoVO.asDouble( "LIMITE" ) )
                        {
                            result = false;
                        }
                    }
                }
            }

            if ( !result )
            {
                // The message depends on the sign of LIMITE, not on which comparison failed.
                if ( limiteLiberacaoVO.asDouble( "LIMITE" ) < 0 )
                {
                    throw new PersistenceException( I18nServerSideBundle.getString( "lblVlrAbaixoPermitido", LiberacaoLimiteListener.class ) );
                }
                else
                {
                    throw new PersistenceException( I18nServerSideBundle.getString( "lblVlrAcimaPermitido", LiberacaoLimiteListener.class ) );
                }
            }
        }
        else
        {
            // No matching limit row: the request is rejected with the event, the liberator code
            // and the user name.
            throw new PersistenceException(
                    I18nServerSideBundle.getString( "lblEventoNaoCadastradoPraUser", LiberacaoLimiteListener.class, liberacaoLimiteVO.asBigDecimal( "EVENTO" ), codUsuLib ) + usuarioVO.asString( "NOMEUSU" ) );
        }
    }
	
}
