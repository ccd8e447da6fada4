/*
 * Validates commercial note headers against their operation type (TOP), partner, negotiation type
 * and system parameters before they are inserted, updated or deleted, aborting the operation by
 * throwing a registered SKError. The insert and update hooks both delegate to one routine, which
 * checks required fields, normalises dates and, on insert, fills default values. It then runs
 * TOP-dependent checks whose scope depends on the session flags for confirmation and approval.
 * Deletion runs a separate chain of checks on the old state, covering numbering, cash movements,
 * electronic-document status and financial renegotiation.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.ValidaLocalNaTransferencia;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

/**
 * Rule hooked into the note persistence cycle through RegraAdapter; it keeps no state, so every
 * check reads the rule context, JapeSession properties or parameters on each call.
 */
@SuppressWarnings("unchecked")
public class VerificacoesBasicas extends RegraAdapter {
    public VerificacoesBasicas() {
        super();
    }

    /**
     * Works on the old VO because the record is being removed. Each check throws on failure, so
     * the first rule that is broken stops the delete and the later ones do not run.
     */
    public void beforeDelete( ContextoRegra ctx ) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getOldVO();
        DynamicVO topVO = cabVO.asDymamicVO( "TipoOperacao" );
        BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
        BigDecimal nuNota = cabVO.asBigDecimal( "NUNOTA" );
        if( "A".equals( topVO.asString( "TIPONUMERACAO" ) ) ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01834" , new IllegalStateException( "Proibida exclusão de pedido 'DAV'." ) );
        }
        else if( UsuarioUtil.getTiposDeGerente( codUsu ).indexOf( "E" ) < 0 && CaixaHelper.existeMovimentoCaixa( "E" , nuNota ) ) {
            // Reached only when the user's manager-type string has no "E" and CaixaHelper finds an
            // "E" cash movement for this NUNOTA; a user whose manager types include "E" skips the
            // cash check.
            throw SKError.registry( TSLevel.ERROR , "CORE_E01835" , new Exception( "A nota " + nuNota + " possui movimentações de caixa. Pode ser excluída somente pelo Gerente da Central de Atendimento." ) );
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Only one branch applies: NF-e and NFS-e notes each get their own exclusion validation,
        // and any other note must pass permiteExclusao.
        if( ComercialUtils.ehNFE( cabVO ) ) {
            ComercialUtils.validaExclusaoNFE( cabVO );
        }
        else if( ComercialUtils.ehNFSE( cabVO ) ) {
            ComercialUtils.validaExclusaoNFSE( cabVO );
        }
        else if( !ComercialUtils.permiteExclusao( cabVO ) ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01836" , new IllegalStateException( "Nota já foi confirmada e numerada. Não pode ser excluída, somente cancelada." ) );
        }

        // Set only after the numbering, cash and document-type checks have passed, but before the
        // renegotiation and TOP-restriction checks below.
        JapeSession.putProperty( "br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica" , Boolean.TRUE );

        // Any Financeiro row of this note with a non-null NURENEG blocks the delete; a note with
        // no financial rows passes.
        Collection<?> financeirosRenegociados = dwfEntityFacade.findByDynamicFinder( new FinderWrapper( "Financeiro" , "this.NUNOTA = ? AND this.NURENEG is not NULL" , new Object[] { cabVO.asBigDecimal( "NUNOTA" ) } ) );

        if( !financeirosRenegociados.isEmpty() ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01837", new Exception( "O Financeiro foi renegociado. A nota não pode ser excluída." ) );
        }

        RestricaoTopUtil.validarRestricaoExcecao( cabVO , codUsu );
    }

    /**
     * The false flag marks an insert, which enables the defaults block and skips the update-only
     * checks.
     */
    public void beforeInsert( ContextoRegra ctx ) throws Exception {
        this.validacoes( false, ctx );
    }

    /**
     * The true flag enables the TOP-change, negotiation-type and invoiced-item checks that apply
     * only to existing notes.
     */
    public void beforeUpdate( ContextoRegra ctx ) throws Exception {
        this.validacoes( true, ctx );
    }

    /**
     * Checks run in order and the first failure throws. The order matters: the insert defaults
     * (for example NUMNOTA = 0) are applied before the confirmation numbering checks read those
     * fields.
     */
    private void validacoes( boolean editando, ContextoRegra ctx ) throws Exception {
        // Each of these session flags is false when the property is absent. They narrow the
        // checks, for example the numbering and item checks run only while confirming.
        boolean confirmando = JapeSession.getPropertyAsBoolean( "CabecalhoNota.confirmando.nota", false );
        boolean aprovando = JapeSession.getPropertyAsBoolean( "CabecalhoNota.aprovando.nota", false );
        boolean confirmacaoMeldaria = JapeSession.getPropertyAsBoolean( "CabecalhoNota.confirmacao.Meldaria", false );
        boolean paramPermitirDatFatAnteriorDatNeg = (boolean)MGECoreParameter.getParameter( "com.permitir.datfat.ant.datneg" );
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO( "TipoOperacao" );
        BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
        // Used by the pre-sale checks; a value of 0 disables the serie "PV" confirmation block,
        // because that check requires a value above 0.
        int codTopPreVenda = MGECoreParameter.getParameterAsInt( "mge.cod.top.pre.venda" );
        EntityDAO dao = dwfEntityFacade.getDAOInstance( "CabecalhoNota" );

        // Partner code is defaulted to zero for TIPMOV J, Q, L or T, which also keeps the later
        // required-partner check, which exempts the same letters, from failing on them.
        if( cabVO.asBigDecimal( "CODPARC" ) == null && cabVO.getProperty( "TIPMOV" ) != null && "J-Q-L-T".indexOf( cabVO.asString( "TIPMOV" ) ) != -1 ) {
            cabVO.setProperty( "CODPARC" , BigDecimal.ZERO );
        }

        dao.populateDeattachedValueObject( cabVO , null , true );

        // Checks the delivery contact only when a contact code is set. The contact needs a CPF or
        // CNPJ and a city, and that city needs a UF.
        if( cabVO.asInt( "CODCONTATOENTREGA" ) != 0 ) {
            DynamicVO contatoEntregaVO = cabVO.asDymamicVO( "ContatoEntrega" );
            if( contatoEntregaVO != null ) {
                if( StringUtils.isEmpty( contatoEntregaVO.asString( "CPF" ) ) && StringUtils.isEmpty( contatoEntregaVO.asString( "CNPJ" ) ) ) {
                    throw SKError.registry( TSLevel.ERROR , "CORE_E01838" , new Exception( I18nServerSideBundle.getString( "msgCpfCnpjContatoEntregaNaoInformado" , VerificacoesBasicas.class ) ) );
                }
                if( contatoEntregaVO.asInt( "CODCID" ) == 0 ) {
                    throw SKError.registry( TSLevel.ERROR , "CORE_E01840" , new Exception( I18nServerSideBundle.getString( "msgCidadeContatoEntregaNaoInformada" , VerificacoesBasicas.class ) ) );
                }

                DynamicVO cidadeVO = contatoEntregaVO.asDymamicVO( "Cidade" );
                if( cidadeVO.asInt( "UF" ) == 0 ) {
                    throw SKError.registry( TSLevel.ERROR , "CORE_E01839" , new Exception( I18nServerSideBundle.getString( "msgCidadeContatoEntregaNaoTemUF" , VerificacoesBasicas.class ) ) );
                }
            }
        }

        // A partner flagged EXIGCONTATOENTCAB forces a delivery contact on every non-purchase
        // note.
        if( cabVO.asBoolean( "Parceiro.EXIGCONTATOENTCAB" ) && cabVO.asInt( "CODCONTATOENTREGA" ) == 0 && !ComercialUtils.ehCompra( cabVO.asString( "TIPMOV" ) ) ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01837" , new IllegalStateException( "Informação de 'Contato de Entrega' obrigatória." ) );
        }

        // Runs only on update and only when CODTIPOPER is among the modified fields.
        if( editando && ctx.getPrePersistEntityState().getModifingFields().isModifing( "CODTIPOPER" ) ) {
            if( "A".equals( topVO.asString( "BASENUMERACAO" ) ) ) {
                throw SKError.registry( TSLevel.ERROR , "CORE_E01841" , new Exception( "Não é permitido alterar o tipo de operação em pedido \"DAV\"" ) );
            }
            if( ComercialUtils.ehCupomFiscal( cabVO , topVO ) ) {
                throw SKError.registry( TSLevel.ERROR , "CORE_E01842" , new Exception( "Não é permitido alterar o tipo de operação de Cupom Fiscal." ) );
            }
        }

        // Required only on update, because on insert the code may still be defaulted further down
        // for some TIPMOV values.
        if( editando && cabVO.asBigDecimal( "CODTIPVENDA" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01843" , new Exception( "Campo 'Tipo de Negociação' é obrigatório!" ) );
        }

        if( cabVO.getProperty( "CODEMP" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01844" , new IllegalArgumentException( "O campo 'Empresa' é obrigatório!" ) );
        }

        if( cabVO.getProperty( "CODTIPOPER" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01845" , new IllegalArgumentException( "O campo 'Tipo de Operação' é obrigatório!" ) );
        }

        // With the parameter off, both dates set and DTFATUR earlier than DTNEG, the note is
        // rejected. The comparison uses full timestamps, because DTNEG is only truncated
        // afterwards.
        if( !paramPermitirDatFatAnteriorDatNeg ) {
            if( cabVO.asTimestamp( "DTFATUR" ) != null && cabVO.asTimestamp( "DTNEG" ) != null && cabVO.asTimestamp( "DTFATUR" ).compareTo( cabVO.asTimestamp( "DTNEG" ) ) < 0 ) {
                throw SKError.registry( TSLevel.ERROR , "CORE_E01846" , new IllegalStateException( "Data de Faturamento deve ser maior ou igual a data de Negociação." ) );
            }
        }

        if( "S".equals( topVO.asString( "EXIGEDTVAL" ) ) && cabVO.getProperty( "DTVAL" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01847" , new IllegalStateException( "A TOP exige que a Data de Validade seja informada." ) );
        }

        if( cabVO.getProperty( "DHTIPOPER" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01848" , new IllegalArgumentException( "Erro interno: O campo 'DHTIPOPER' não foi informado!" ) );
        }

        if( cabVO.getProperty( "TIPMOV" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01849" , new IllegalArgumentException( "Erro interno: O campo 'TIPMOV' não foi informado!" ) );
        }

        if( "T-J-Q-L".indexOf( cabVO.asString( "TIPMOV" ) ) < 0 && cabVO.getProperty( "CODPARC" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01850" , new IllegalArgumentException( "O campo 'Parceiro' é obrigatório!" ) );
        }

        if( cabVO.getProperty( "DTNEG" ) == null ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01851" , new IllegalArgumentException( "O campo 'Data de Negociação' é obrigatório!" ) );
        }

        // Drops the time of day, for example 10:45 on some date becomes 00:00 on the same date.
        cabVO.setProperty( "DTNEG" , new Timestamp( TimeUtils.clearTime( cabVO.asTimestamp( "DTNEG" ).getTime() ) ) );

        if( editando ) {
            // Update only: the modified fields are passed so the helper can decide whether
            // changing them is allowed for invoiced items.
            ItemFaturadoHelper.validaAlteracaoItemFaturado( cabVO.asBigDecimal( "NUNOTA" ), ctx.getPrePersistEntityState().getModifingFields() );
        }

        // A time part on DTENTSAI is kept in HRENTSAI before the date is cleared. For example,
        // 14:30 copies the full timestamp into HRENTSAI and leaves DTENTSAI at 00:00, while a
        // value already at midnight leaves HRENTSAI untouched.
        if( cabVO.getProperty( "DTENTSAI" ) != null ) {
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis( cabVO.asTimestamp( "DTENTSAI" ).getTime() );
            if( cal.get( Calendar.HOUR_OF_DAY ) != 0 || cal.get( Calendar.MINUTE ) != 0 || cal.get( Calendar.SECOND ) != 0 ) {
                cabVO.setProperty( "HRENTSAI" , cabVO.asTimestamp( "DTENTSAI" ) );
            }
            cabVO.setProperty( "DTENTSAI" , new Timestamp( TimeUtils.clearTime( cabVO.asTimestamp( "DTENTSAI" ).getTime() ) ) );
        }

        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO( "TipoOperacao" );
        DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO( "TipoNegociacao" );
        DynamicVO parceiroVO = cabVO.asDymamicVO( "Parceiro" );

        // Insert-only defaults: status and approval are always forced to "A" and "N", and the
        // other fields are filled only when null. The current time is read once so HRMOV and DTMOV
        // agree.
        if( !editando ) {
            long now = System.currentTimeMillis();
            long dtServidor = TimeUtils.clearTime( now );
            cabVO.setProperty( "STATUSNOTA" , "A" );
            cabVO.setProperty( "APROVADO" , "N" );

            if( cabVO.getProperty( "HRMOV" ) == null ) {
                cabVO.setProperty( "HRMOV" , TimeUtils.timestamp2BigDecimal( new Timestamp( now ) ) );
            }

            if( cabVO.getProperty( "DTMOV" ) == null ) {
                cabVO.setProperty( "DTMOV" , new Timestamp( dtServidor ) );
            }

            if( cabVO.getProperty( "NUMNOTA" ) == null ) {
                cabVO.setProperty( "NUMNOTA" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "BASEIPI" ) == null ) {
                cabVO.setProperty( "BASEIPI" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "VLRIPI" ) == null ) {
                cabVO.setProperty( "VLRIPI" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "BASEICMS" ) == null ) {
                cabVO.setProperty( "BASEICMS" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "VLRICMS" ) == null ) {
                cabVO.setProperty( "VLRICMS" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "VLRFRETECPL" ) == null ) {
                cabVO.setProperty( "VLRFRETECPL" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "CODCID" ) == null ) {
                cabVO.setProperty( "CODCID" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "PERCDESC" ) == null ) {
                cabVO.setProperty( "PERCDESC" , BigDecimal.ZERO );
            }

            if( cabVO.getProperty( "VLRREPREDTOT" ) == null ) {
                cabVO.setProperty( "VLRREPREDTOT" , BigDecimal.ZERO );
            }

            // The validity offset applies only to TIPMOV "P". A null parameter counts as 0, which
            // leaves DTVAL null.
            int diasValidacao = 0;
            if( "P".equals( cabVO.asString( "TIPMOV" ) ) ) {
                diasValidacao = BigDecimalUtil.getValueOrZero( (BigDecimal)MGECoreParameter.getParameter( "com.dias.validade.venda" ) ).intValue();
            }

            // Example: with a 30-day parameter and DTVAL empty, DTVAL becomes today's server date
            // at 00:00 plus 30 days.
            if( cabVO.getProperty( "DTVAL" ) == null && diasValidacao != 0 ) {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis( dtServidor );
                cal.add( Calendar.DATE , diasValidacao );
                cabVO.setProperty( "DTVAL" , new Timestamp( cal.getTimeInMillis() ) );
            }

            // For the listed TIPMOV letters with no negotiation type, sets type 0. It takes the
            // server date, already at midnight, and moves it to 1 January 1998 as the
            // negotiation-type date.
            if( cabVO.getProperty( "CODTIPVENDA" ) == null && cabVO.getProperty( "TIPMOV" ) != null && "J,Q,L,T,Z".indexOf( cabVO.asString( "TIPMOV" ) ) != -1 ) {
                cabVO.setProperty( "CODTIPVENDA" , BigDecimal.ZERO );
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis( dtServidor );
                cal.set( Calendar.DATE , 1 );
                cal.set( Calendar.MONTH , 0 );
                cal.set( Calendar.YEAR , 1998 );
                cabVO.setProperty( "DHTIPVENDA" , new Timestamp( cal.getTimeInMillis() ) );
            }
        }

        // Only a negative value combined with a TOP whose ATUALFIN is nonzero is rejected;
        // negative totals on TOPs without financial impact pass.
        if( cabVO.asDouble( "VLRNOTA" ) < 0 && tipoOperacaoVO.asInt( "ATUALFIN" ) != 0 ) {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01852", new Exception( "Nota/Pedido com financeiro não pode ter valor negativo." ) );
        }

        if( "N".equals( cabVO.asString( "TIPFRETE" ) ) ) {
            // Sums the freight already spread by the multiple-notes freight option, with nullValue
            // turning no rows into 0. For example, 150.00 recorded there against a header VLRFRETE
            // of 120.00 throws, while a sum of 0 skips the check.
            BigDecimal vlrFrete = NativeSql.getBigDecimal( "nullValue(SUM(VLRFRETE),0)" , "TGFFNF" , "NUNOTA = ? AND TIPFRETE = 'N'" , new Object[] { cabVO.getProperty( "NUNOTA" ) } );
            if( vlrFrete.compareTo( BigDecimal.ZERO ) > 0 ) {
                double totalVlrFrete = vlrFrete.doubleValue();
                if( totalVlrFrete != cabVO.asDouble( "VLRFRETE" ) ) {
                    throw SKError.registry( TSLevel.ERROR, "CORE_E01853" , new IllegalStateException( "Valor do frete não pode ser alterado, porque já foi lançado pela opção 'Frete para Multiplas nota'" ) );
                }
            }
        }

        // The else branch, which throws E01854, is taken only when the note is a fiscal coupon
        // (serie "CF" or a CUPOMFISCAL TOP) and VLRNOTA is being modified. Every other case
        // continues with the TOP checks.
        if( !("CF".equals( cabVO.asString( "SERIENOTA" ) ) || tipoOperacaoVO.asBoolean( "CUPOMFISCAL" ) ) || !ctx.getPrePersistEntityState().getModifingFields().isModifing( "VLRNOTA" ) ) {
            ComercialUtils.validaGeracaoCupom( cabVO , topVO );
            if( confirmando ) {
                // Defaults to true when the session property is absent, so automatic-numbering
                // checks run unless a caller turns them off.
                boolean validarNumeracaoAutomatica = JapeSession.getPropertyAsBoolean( "br.com.meldaria.regras.validar.numeracao.automatica.top" , true );
                // The pre-sale block applies only to the configured pre-sale TOP with serie "PV"
                // and only outside approval. When it fires, the numbering checks in the else
                // branch are skipped.
                if( codTopPreVenda > 0 && !aprovando && cabVO.asInt( "CODTIPOPER" ) == codTopPreVenda && "PV".equals( cabVO.asString( "SERIENOTA" ) ) ) {
                    throw SKError.registry( TSLevel.ERROR , "CORE_E01855" , new IllegalStateException( "Conforme determinação da SEFAZ, é vedada a confirmação de uma nota de pré-venda : " + cabVO.asBigDecimal( "NUNOTA" ) ) );
                } else {
                    // A note number typed on an auto-numbered TOP is rejected unless the note is
                    // in status "L" or the TOP's BASENUMERACAO is "A". On insert a missing NUMNOTA
                    // was already set to 0, so it does not trigger this.
                    if( validarNumeracaoAutomatica && !"L".equals( cabVO.asString( "STATUSNOTA" ) ) && tipoOperacaoVO.asBoolean( "NUMSOMAUT" ) && cabVO.asInt( "NUMNOTA" ) != 0 && !"A".equals( tipoOperacaoVO.asString( "BASENUMERACAO" ) ) ) {
                        throw SKError.registry( TSLevel.ERROR , "CORE_E01856" , new IllegalArgumentException( "Número da nota não pode ser informado." ) );
                    } else if( !editando && "S".equals( tipoOperacaoVO.asString( "BASENUMERACAO" ) ) && cabVO.asInt( "CODTIPOPER" ) != codTopPreVenda && !"N".equals( tipoOperacaoVO.asString( "TIPMOV" ) ) ) {
                        throw SKError.registry( TSLevel.ERROR , "CORE_E01857" , new IllegalStateException( "Número de nota deve ser diferente de zero." ) );
                    } else if( validarNumeracaoAutomatica && ComercialUtils.ehNFE( cabVO ) && !tipoOperacaoVO.asBoolean( "NUMSOMAUT" ) ) {
                        throw SKError.registry( TSLevel.ERROR , "CORE_E01858" , new IllegalStateException( "Para TOP configurada como NF-e a numeração da nota deve ser automática." ) );
                    }
                }
            }

            // Duplication is detected by the presence of the session property. It lifts the
            // transporter requirement and is passed on to the item location checks.
            boolean duplicandoNota = (BigDecimal)JapeSession.getProperty( "Cabecalho.nunota.duplicando" ) != null;
            // When the TOP has EXIGETRANSP, a transporter partner code of 0 is rejected.
            if( !duplicandoNota && tipoOperacaoVO.asBoolean( "EXIGETRANSP" ) && cabVO.asInt( "CODPARCTRANSP" ) == 0 ) {
                throw SKError.registry( TSLevel.ERROR , "CORE_E01859" , new IllegalStateException( "A TOP exige que a transportadora seja informada." ) );
            }

            // Stays 0 unless TIPMOV is "P" or "V", each reading its own transfer-TOP parameter,
            // where a null value also gives 0.
            int codTipOperAux = 0;

            if( "P".equals( cabVO.asString( "TIPMOV" ) ) ) {
                codTipOperAux = BigDecimalUtil.getValueOrZero( (BigDecimal)MGECoreParameter.getParameter( "com.top.transf.ped.venda" ) ).intValue();
            }
            else if( "V".equals( cabVO.asString( "TIPMOV" ) ) ) {
                codTipOperAux = BigDecimalUtil.getValueOrZero( (BigDecimal)MGECoreParameter.getParameter( "com.top.transf.venda.ped" ) ).intValue();
            }

            // The note's TIPMOV must match the TOP's, unless it is a 'Z' note or a transfer TOP between order and sale
            if( ( "Z".equals( cabVO.asString( "TIPMOV" ) ) && "V-P-D-C-O-F-3".indexOf( tipoOperacaoVO.asString( "TIPMOV" ) ) != -1 ) || ( ( tipoOperacaoVO.asString( "TIPMOV" ).equals( cabVO.asString( "TIPMOV" ) ) || cabVO.asInt( "CODTIPOPER" ) == codTipOperAux ) && ( tipoOperacaoVO.asString( "TIPMOV" ).equals( cabVO.asString( "TIPMOV" ) ) || StringUtils.getEmptyAsNull( cabVO.asString( "TIPMOV" ) ) == null || cabVO.asInt( "CODTIPOPER" ) != codTipOperAux ) ) ) {
                // A zero result-centre code is filled by the helper before the later checks run.
                if( cabVO.asLong( "CODCENCUS" ) == 0 ) {
                    ComercialUtils.inicializaCentroResultado( cabVO );
                }

                // The authorisation-group check is skipped during Meldaria confirmation and for
                // TOP complements "S" or "A". A null or empty complement also skips it, because
                // indexOf of an empty string returns 0.
                if( !confirmacaoMeldaria && "S-A".indexOf( StringUtils.getNullAsEmpty( tipoOperacaoVO.asString( "COMPLEMENTO" ) ) ) == -1 && "P-V-L".indexOf( cabVO.asString( "TIPMOV" ) ) > -1 ) {
                    String grpTPV = tipoNegociacaoVO == null ? null : StringUtils.getEmptyAsNull( tipoNegociacaoVO.asString( "GRUPOAUTOR" ) );
                    String grpPARC = StringUtils.getEmptyAsNull( parceiroVO.asString( "GRUPOAUTOR" ) );
                    // Group match is a substring test. For example, partner groups "ABC" with
                    // negotiation group "B" pass, and "D" fails. A negotiation type without a
                    // group always passes.
                    if( ( grpPARC == null && grpTPV != null ) || ( grpPARC != null && grpTPV != null && grpPARC.indexOf( grpTPV ) < 0 ) ) {
                        throw SKError.registry( TSLevel.ERROR , "CORE_E01861" , new IllegalArgumentException( "Tipo de negociação não autorizado para este cliente! Ver Grupo autorização.\n" + "Parceiro: " + parceiroVO.asBigDecimal( "CODPARC" ) + "\nTipo Negociação: " + tipoNegociacaoVO.asBigDecimal( "CODTIPVENDA" ) ) );
                    }
                }

                // Defaults the negotiating company to the note's company when it is missing.
                if( cabVO.asBigDecimal( "CODEMPNEGOC" ) == null ) {
                    cabVO.setProperty( "CODEMPNEGOC" , cabVO.asBigDecimal( "CODEMP" ) );
                }

                boolean fUtilizaLocal = (boolean)MGECoreParameter.getParameter( "com.utiliza.local" );
                boolean fUtilizaControle = (boolean)MGECoreParameter.getParameter( "com.utiliza.controle" );

                // For transfers with neither local nor control parameters on, source and
                // destination company must differ. A CODEMPNEGOC just defaulted from CODEMP
                // therefore fails here.
                if( "T".equals( cabVO.asString( "TIPMOV" ) ) && !fUtilizaLocal && !fUtilizaControle ) {
                    if( cabVO.asInt( "CODEMPNEGOC" ) == cabVO.asInt( "CODEMP" ) ) {
                        throw SKError.registry( TSLevel.ERROR , "CORE_E01862" , new IllegalStateException( "Empresa de destino deve ser diferente da empresa de origem." ) );
                    }
                }

                // Rejects the pairing where the TOP defers ICMS classification to the partner
                // ("A") and the partner defers it to the TOP ("T").
                if( "A".equals( tipoOperacaoVO.asString( "CLASSIFICMS" ) ) && "T".equals( parceiroVO.asString( "CLASSIFICMS" ) ) ) {
                    throw SKError.registry( TSLevel.ERROR , "CORE_E01863" , new IllegalStateException( "A Classificação de ICMS da TOP está marcada para 'Usar a do Parceiro'\nA Classificação de ICMS do PARCEIRO está marcada para 'Usar a da Top'\nEsta combinação não é permitida." ) );
                }

                RestricaoTopUtil.validarRestricaoExcecao( cabVO , codUsu );
                if( confirmando ) {

                    // Only items with SEQUENCIA above 0 are checked, and items with no CODPROD are
                    // skipped. Each product is loaded by primary key before the location checks
                    // run.
                    Collection<?> itensNota = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "ItemNota" , "this.NUNOTA = ? and this.SEQUENCIA > 0" , new Object[] { cabVO.asBigDecimal( "NUNOTA" ) } ) );
                    boolean ehTransferencia = "T".equals( cabVO.asString( "TIPMOV" ) );
                    // Transfer validation runs only for TIPMOV "T" that is not being duplicated;
                    // the duplication flag is also passed on separately.
                    boolean validaTransferencia = ehTransferencia && !duplicandoNota;

                    for (Object o : itensNota) {
                        DynamicVO iteVO = (DynamicVO) o;
                        if (iteVO.getProperty("CODPROD") != null) {
                            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", iteVO.asBigDecimal("CODPROD"));
                            ValidaLocalNaTransferencia.validaInformacaoLocal(iteVO, cabVO, produtoVO, duplicandoNota, validaTransferencia);
                            ValidaLocalNaTransferencia.valida(iteVO, cabVO, produtoVO, validaTransferencia);
                        }
                    }
                }

                // The two collection-document fields must be filled together. The message for a
                // missing number adds the data dictionary description of the code when one exists,
                // for example "12 - description", otherwise just the code.
                BigDecimal codDocArrecad = cabVO.asBigDecimal( "CODDOCARRECAD" );
                String numDocArrecad = cabVO.asString( "NUMDOCARRECAD" );
                if(codDocArrecad != null && numDocArrecad == null){
                    FieldOption fieldOption = DataDictionaryUtils.getFieldOptionPorValor("TGFCAB", "CODDOCARRECAD", codDocArrecad.toString());
                    throw SKError.registry(TSLevel.ERROR, "CORE_E06742", new IllegalStateException(String.format("O campo '%s' está igual a '%s', nesse caso o campo '%s' não pode ficar vazio.", "Cód. Mod. Documento de arrecadação", fieldOption != null ? codDocArrecad.toString() + " - " + fieldOption.getDescription() : codDocArrecad.toString(), "Número Documento de arrecadação")));
                }

                if(numDocArrecad != null && codDocArrecad == null){
                    throw SKError.registry(TSLevel.ERROR, "CORE_E06743", new IllegalStateException(String.format("O campo '%s' está igual a '%s', nesse caso o campo '%s' não pode ficar vazio.","Número Documento de arrecadação", numDocArrecad, "Cód. Mod. Documento de arrecadação")));
                }
            }
            else {
                // Reached when the note's TIPMOV passes neither the "Z" rule nor the TOP or
                // transfer-TOP match.
                throw SKError.registry( TSLevel.ERROR , "CORE_E01860" , new IllegalStateException( "Tipo de Movimento inválido nesta opção." ) );
            }
        }
        else {
            throw SKError.registry( TSLevel.ERROR , "CORE_E01854" , new MGEModelException( "Valor da nota não pode ser editado em cupom fiscal." ) );
        }
    }
}
