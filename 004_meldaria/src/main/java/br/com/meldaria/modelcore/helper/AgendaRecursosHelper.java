/*
 * Saves and cancels scheduled events (the "EventoAgendado" entity) from an XML "evento" element,
 * keeping recurrence rules as iCalendar text in ICALEXP through ical4j. salvar picks one of four
 * save paths from tipoAlteracao, and cancelarEvento handles cancellation. Each path loads or
 * builds a DynamicVO, copies request fields with updateValueObject, applies setConfCancMot, and
 * then either creates a row or writes back to the loaded entity. When the owner (CODUSU) of an
 * existing event changes, the stored row is marked cancelled and a copy with no keys or sync
 * identifiers is inserted instead. Rows touched are flagged with SINCRONIZAR = "S".
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.sincagenda.ICalendarUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.FinderException;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Version;

import org.jdom.Element;

public class AgendaRecursosHelper {

    /**
     * Recognised tipoAlteracao values; any other value, or none, sends salvar to
     * criarAlterarEvento.
     */
    private static final String CRIAR_EVENTO = "CRIAR_EVENTO";

    private static final String NOVA_RECORRENCIA = "NOVA_RECORRENCIA";

    private static final String ALTERAR_RECORRENCIA = "ALTERAR_RECORRENCIA";

    /**
     * Shared pattern used only by getOnlyDate to keep the date part of a timestamp.
     */
    private static final SimpleDateFormat onlyDateConvertFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Checks permission against the request's codUsu (the target agenda), not the stored owner. It
     * then runs exactly one save path; only criarAlterarEvento receives the logged user.
     */
    public void salvar(EntityFacade dwfEntityFacade, BigDecimal codUsuLogado, Element requestBody) throws Exception {
        Element eventoElem = XMLUtils.getRequiredChild(requestBody, "evento");

        String tipoAlteracao = XMLUtils.getAttributeAsString(eventoElem, "tipoAlteracao");
        BigDecimal codUsuEve = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "codUsu");
        // A nuSelecao attribute skips the access check entirely; without it the logged user must
        // pass checkAccess for the target agenda.
        if (XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuSelecao") == null && !checkAccess(codUsuLogado, codUsuEve)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05425", new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda."));
        }

        if (CRIAR_EVENTO.equals(tipoAlteracao)) {
            persistirEventoDinamico(dwfEntityFacade, eventoElem);
        } else if (ALTERAR_RECORRENCIA.equals(tipoAlteracao)) {
            salvarRecorrencia(dwfEntityFacade, eventoElem);
        } else if (NOVA_RECORRENCIA.equals(tipoAlteracao)) {
            dividirRecorrencia(dwfEntityFacade, eventoElem);
        } else {
            criarAlterarEvento(dwfEntityFacade, eventoElem, codUsuLogado);
        }
    }

    /**
     * With nuEvento it cancels that stored row in place. Without it, it cancels one occurrence of
     * the recurring event nuEventoPai by inserting a cancelled exception row that points at the
     * parent.
     */
    public void cancelarEvento(EntityFacade dwfEntityFacade, BigDecimal codUsuLogado, Element requestBody) throws Exception {
        Element eventoElem = XMLUtils.getRequiredChild(requestBody, "evento");

        BigDecimal nuEvento = XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuEvento");
        if (nuEvento != null) {
            PersistentLocalEntity persistentEntity = dwfEntityFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEvento });
            DynamicVO vo = (DynamicVO) persistentEntity.getValueObject();

            BigDecimal codUsuEve = vo.asBigDecimal("CODUSU");
            // Same bypass as in salvar, but it reads NUSELECAO and CODUSU from the stored row
            // instead of the request.
            if (vo.asBigDecimal("NUSELECAO") == null && !checkAccess(codUsuLogado, codUsuEve)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05426", new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda."));
            }

            BigDecimal osVinculada = vo.asBigDecimal("NUMOS");
            // The linked service order is removed only if podeApagaOs allows it. NUMOS and
            // NUMETAPA are cleared and written first, so the event no longer points at the order
            // when the order is deleted.
            if (osVinculada != null && podeApagaOs(dwfEntityFacade, osVinculada)) {
                vo.setProperty("NUMOS", null);
                vo.setProperty("NUMETAPA", null);
                persistentEntity.setValueObject((EntityVO) vo);

                // Re-reads the value object after the write so the flags below are set on the
                // entity's current state.
                vo = (DynamicVO) persistentEntity.getValueObject();

                dwfEntityFacade.removeByCriteria(new FinderWrapper("OrdemServico", "this.NUMOS = ?", osVinculada));
            }

            vo.setProperty("SINCRONIZAR", "S");
            vo.setProperty("CANCELADO", "S");

            // isCanceled = true lets only CONFIRMADO come from the request, so the request cannot
            // undo CANCELADO = "S".
            setConfCancMot(eventoElem, vo, true);

            persistentEntity.setValueObject((EntityVO) vo);

        } else {
            BigDecimal codUsuEve = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "codUsu");
            if (!checkAccess(codUsuLogado, codUsuEve)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05426", new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda."));
            }

            BigDecimal nuEventoPai = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "nuEventoPai");
            // The parent is cloned and its keys are cleared so createEntity inserts a new row.
            // ICALEXP is dropped so the exception is not itself recurring, and NUEVENTOPAI plus
            // DHINICIOPAI identify which occurrence is cancelled.
            DynamicVO eventoCancelVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventoAgendado", new Object[] { nuEventoPai })).buildClone();
            eventoCancelVO.setPrimaryKey(null);
            eventoCancelVO.setProperty("NUEVENTO", null);
            eventoCancelVO.setProperty("ICALEXP", null);
            eventoCancelVO.setProperty("NUEVENTOPAI", nuEventoPai);
            eventoCancelVO.setProperty("DHINICIOPAI", XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "dhInicio"));
            eventoCancelVO.setProperty("DHINICIO", XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "dhInicio"));
            eventoCancelVO.setProperty("DHFINAL", XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "dhFinal"));
            eventoCancelVO.setProperty("CODUSU", codUsuEve);
            eventoCancelVO.setProperty("SINCRONIZAR", "S");
            eventoCancelVO.setProperty("CANCELADO", "S");

            setConfCancMot(eventoElem, eventoCancelVO, true);

            dwfEntityFacade.createEntity("EventoAgendado", (EntityVO) eventoCancelVO);
        }
    }

    /**
     * Returns false when the order has more than one item. With a single item it returns true if
     * any of INICEXEC, HRFINAL, HRINICIAL or SOLUCAO is null, so it is false only when all four
     * are filled. For example, an item with INICEXEC set but SOLUCAO null gives true.
     */
    private boolean podeApagaOs(EntityFacade dwfFacade, BigDecimal numOS) throws Exception {
        Collection<DynamicVO> itemVos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", numOS));
        if (itemVos.size() > 1) {
            return false;
        }

        DynamicVO itemVo = itemVos.iterator().next();
        boolean pode = itemVo.getProperty("INICEXEC") == null;
        pode = pode || itemVo.getProperty("HRFINAL") == null;
        pode = pode || itemVo.getProperty("HRINICIAL") == null;
        pode = pode || itemVo.getProperty("SOLUCAO") == null;
        return pode;
    }

    /**
     * Saves a single occurrence taken out of a recurrence. If the occurrence is new and keeps the
     * parent's owner, it becomes an exception row linked by NUEVENTOPAI and DHINICIOPAI. If it is
     * new with another owner, a cancelled exception is written under the parent's owner and the
     * new row is left unlinked. If it exists and the owner changes, it is cancelled and
     * re-inserted.
     */
    private void persistirEventoDinamico(EntityFacade entityFacade, Element eventoElem) throws Exception {
        BigDecimal nuEvento = XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuEvento");
        BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "codUsu");
        BigDecimal nuEventoPai = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "nuEventoPai");

        DynamicVO voEventoPai = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EventoAgendado", new Object[] { nuEventoPai });
        // Owners are compared by intValue, so fractional parts are ignored when deciding whether
        // the user changes.
        boolean trocandoUsuario = voEventoPai.asBigDecimal("CODUSU").intValue() != codUsu.intValue();

        boolean novo = nuEvento == null;
        Timestamp dhInicio = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "start");
        Timestamp dhFinal = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "end");
        PersistentLocalEntity persistentEntity = null;
        DynamicVO vo;
        if (novo) {
            vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EventoAgendado");
            if (trocandoUsuario) {
                // This cancellation keeps the parent's owner and description, so the occurrence
                // disappears from the original agenda while the new row goes to codUsu.
                DynamicVO voCancelamentoRec = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EventoAgendado");
                voCancelamentoRec.setProperty("NUEVENTOPAI", nuEventoPai);
                voCancelamentoRec.setProperty("DHINICIOPAI", XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "dhInicioPai"));
                voCancelamentoRec.setProperty("DHINICIO", dhInicio);
                voCancelamentoRec.setProperty("DHFINAL", dhFinal);
                voCancelamentoRec.setProperty("CODUSU", voEventoPai.asBigDecimal("CODUSU"));
                voCancelamentoRec.setProperty("SINCRONIZAR", "S");
                voCancelamentoRec.setProperty("CANCELADO", "S");
                voCancelamentoRec.setProperty("DESCRABREV", voEventoPai.asString("DESCRABREV"));

                setConfCancMot(eventoElem, voCancelamentoRec, true);

                entityFacade.createEntity("EventoAgendado", (EntityVO) voCancelamentoRec);
            } else {
                vo.setProperty("NUEVENTOPAI", nuEventoPai);
                vo.setProperty("DHINICIOPAI", XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "dhInicioPai"));
            }
        } else {
            persistentEntity = entityFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEvento });
            vo = (DynamicVO) persistentEntity.getValueObject();
            if (trocandoUsuario) {
                // The clone keeps the stored keys and is written back as cancelled. The original
                // vo then loses its key, NUEVENTO and the sync fields DHALTERSINC, IDSINC and
                // IDOFFICE, so createEntity inserts a fresh row.
                DynamicVO oldVo = vo.buildClone();
                oldVo.setProperty("CANCELADO", "S");
                oldVo.setProperty("SINCRONIZAR", "S");
                persistentEntity.setValueObject((EntityVO) oldVo);

                // Switches the final step from updating to createEntity.
                novo = true;
                vo.clearReferences();
                vo.setPrimaryKey(null);
                vo.setProperty("NUEVENTO", null);
                vo.setProperty("DHALTERSINC", null);
                vo.setProperty("IDSINC", null);
                vo.setProperty("IDOFFICE", null);
            }
        }
        // updateValueObject leaves DHINICIO, DHFINAL and CODUSU alone, so the values set here are
        // the ones saved.
        vo.setProperty("DHINICIO", dhInicio);
        vo.setProperty("DHFINAL", dhFinal);
        vo.setProperty("CODUSU", codUsu);

        updateValueObject(vo, eventoElem);

        // New rows pass isCanceled = true, so the request's cancelado and motivo are applied only
        // when an existing row is updated.
        if (novo) {
            setConfCancMot(eventoElem, vo, true);
            entityFacade.createEntity("EventoAgendado", (EntityVO) vo);
        } else {
            setConfCancMot(eventoElem, vo, false);
            persistentEntity.setValueObject((EntityVO) vo);
        }
    }

    /**
     * Saves a whole recurring series identified by the nuEventoPai attribute; when that is absent
     * a new series is created. The owner-change handling matches persistirEventoDinamico. ICALEXP
     * and the dates are rebuilt only for a new row or when alterouRecorrencia is set, otherwise
     * the stored rule is kept.
     */
    private void salvarRecorrencia(EntityFacade entityFacade, Element eventoElem) throws Exception {
        PersistentLocalEntity persistentEntity = null;
        BigDecimal nuEvento = XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuEventoPai");
        BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "codUsu");

        boolean novo = nuEvento == null;
        DynamicVO vo;
        if (novo) {
            vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EventoAgendado");
        } else {
            persistentEntity = entityFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEvento });
            vo = (DynamicVO) persistentEntity.getValueObject();

            if (vo.asBigDecimal("CODUSU").intValue() != codUsu.intValue()) {
                DynamicVO oldVo = vo.buildClone();
                oldVo.setProperty("CANCELADO", "S");
                oldVo.setProperty("SINCRONIZAR", "S");
                persistentEntity.setValueObject((EntityVO) oldVo);

                novo = true;
                vo.clearReferences();
                vo.setPrimaryKey(null);
                vo.setProperty("NUEVENTO", null);
                vo.setProperty("DHALTERSINC", null);
                vo.setProperty("IDSINC", null);
                vo.setProperty("IDOFFICE", null);
            }
        }

        boolean alterouRecorrencia = XMLUtils.getAttributeAsBoolean(eventoElem, "alterouRecorrencia");
        if (novo || alterouRecorrencia) {
            Timestamp start = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "start");
            Timestamp end = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "end");
            Element recurrenceElement = eventoElem.getChild("recurrence");

            // Keeps the series' stored date and takes only the time of day from the request. For
            // example, stored start on day X at 09:00 with a request on day Y at 14:30 gives day X
            // at 14:30, so editing from a later occurrence does not move the series start.
            if (alterouRecorrencia) {
                start = mesclarTimestamps(vo.asTimestamp("DHINICIO"), start);
                end = mesclarTimestamps(vo.asTimestamp("DHFINAL"), end);
            }

            vo.setProperty("DHINICIO", start);
            vo.setProperty("DHFINAL", end);
            // The all-day flag is read from the value object's current DIATODO, before
            // updateValueObject copies the request's diaTodo. The stored ICALEXP is the fallback
            // when no recurrence element is sent.
            vo.setProperty("ICALEXP", getRecurrenceExpression(start, end, "S".equals(vo.getProperty("DIATODO")), recurrenceElement, vo.asString("ICALEXP")));
        }

        vo.setProperty("CODUSU", codUsu);

        updateValueObject(vo, eventoElem);

        if (novo) {
            setConfCancMot(eventoElem, vo, true);
            entityFacade.createEntity("EventoAgendado", (EntityVO) vo);
        } else {
            setConfCancMot(eventoElem, vo, false);
            persistentEntity.setValueObject((EntityVO) vo);
        }
    }

    /**
     * Does nothing unless the parameter serv.os.hab.gestao.visual.agenda is on. A non-empty
     * confirmado is always copied. Non-empty cancelado (which also raises SINCRONIZAR) and motivo
     * are copied only when isCanceled is false.
     */
    private void setConfCancMot(Element eventoElem, DynamicVO vo, boolean isCanceled) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("serv.os.hab.gestao.visual.agenda")) {
            if (StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(eventoElem, "confirmado"))) {
                vo.setProperty("CONFIRMADO", XMLUtils.getAttributeAsString(eventoElem, "confirmado"));
            }

            if (!isCanceled && StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(eventoElem, "cancelado"))) {
                vo.setProperty("CANCELADO", XMLUtils.getAttributeAsString(eventoElem, "cancelado"));
                vo.setProperty("SINCRONIZAR", "S");
            }

            if (!isCanceled && StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(eventoElem, "motivo"))) {
                vo.setProperty("MOTIVO", XMLUtils.getAttributeAsString(eventoElem, "motivo"));
            }
        }
    }

    /**
     * Returns time2's time of day on time1's calendar date, both read in the JVM default time
     * zone. For example, time1 on day X at 08:00 and time2 on day Y at 17:15 give day X at 17:15.
     * Seconds and milliseconds come from time2.
     */
    private Timestamp mesclarTimestamps(Timestamp time1, Timestamp time2) {
        Calendar calOrigem = Calendar.getInstance();
        calOrigem.setTimeInMillis(time1.getTime());
        Calendar calDestino = Calendar.getInstance();
        calDestino.setTimeInMillis(time2.getTime());
        calDestino.set(Calendar.YEAR, calOrigem.get(Calendar.YEAR));
        calDestino.set(Calendar.MONTH, calOrigem.get(Calendar.MONTH));
        calDestino.set(Calendar.DAY_OF_MONTH, calOrigem.get(Calendar.DAY_OF_MONTH));
        return new Timestamp(calDestino.getTimeInMillis());
    }

    /**
     * Splits a series at start. When the owner is unchanged, the old rule gets an UNTIL one second
     * before the start day, and a new row with the new rule is inserted. When the owner differs,
     * the old rule's content is left as it was but is saved back with its time zone removed and
     * flagged for sync.
     */
    private void dividirRecorrencia(EntityFacade entityFacade, Element eventoElem) throws Exception {
        BigDecimal nuEventoPai = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "nuEventoPai");
        Timestamp start = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "start");
        Timestamp end = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "end");
        BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "codUsu");

        PersistentLocalEntity recorrenciaOriginal = entityFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEventoPai });
        DynamicVO voEventoOrig = (DynamicVO) recorrenciaOriginal.getValueObject();
        // The time zone is stripped before parsing. The stripped text is also the fallback rule
        // given to getRecurrenceExpression when the request has no recurrence element.
        String expresssaoRegraAntiga = ICalendarUtils.removerTimeZone(voEventoOrig.asString("ICALEXP"));
        CalendarBuilder builder = new CalendarBuilder();
        net.fortuna.ical4j.model.Calendar cal = builder.build(new StringReader(expresssaoRegraAntiga));
        VEvent icalEvent = (VEvent) cal.getComponent("VEVENT");
        RRule regra = (RRule) icalEvent.getProperty("RRULE");

        if (voEventoOrig.asBigDecimal("CODUSU").intValue() == codUsu.intValue()) {
            // Start is truncated to midnight and one second is subtracted. A start on day D at
            // 10:00 becomes D 00:00 and then day D-1 at 23:59:59, which is set as the UTC UNTIL,
            // so the old series ends the day before.
            Timestamp fimRegraAntiga = TimeUtils.clearTime(start);
            fimRegraAntiga = new Timestamp(TimeUtils.add(fimRegraAntiga.getTime(), -1, Calendar.SECOND));
            DateTime until = new DateTime(fimRegraAntiga);
            until.setUtc(true);
            regra.getRecur().setUntil(until);
        }

        voEventoOrig.setProperty("ICALEXP", cal.toString());
        voEventoOrig.setProperty("SINCRONIZAR", "S");
        recorrenciaOriginal.setValueObject((EntityVO) voEventoOrig);

        DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EventoAgendado");

        Element recurElem = eventoElem.getChild("recurrence");
        // DIATODO is read from a fresh default instance here, before updateValueObject copies the
        // request's value.
        vo.setProperty("ICALEXP", getRecurrenceExpression(start, end, "S".equals(vo.getProperty("DIATODO")), recurElem, expresssaoRegraAntiga));
        vo.setProperty("CODUSU", codUsu);

        setConfCancMot(eventoElem, vo, false);

        updateValueObject(vo, eventoElem);
        entityFacade.createEntity("EventoAgendado", (EntityVO) vo);
    }

    /**
     * The default save path. A missing or unknown nuEvento creates an event stamped with the
     * current time (DHLCTO) and the logged user as CODUSULANCADOR. For an existing event whose
     * owner changes, the logged user must also have access to the stored owner, unless NUSELECAO
     * is stored. The old row is then cancelled and a copy is inserted.
     */
    public void criarAlterarEvento(EntityFacade entityFacade, Element eventoElem, BigDecimal codUsuLogado) throws Exception {
        PersistentLocalEntity eventoEntity = null;
        BigDecimal nuEvento = XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuEvento");
        BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(eventoElem, "codUsu");

        if (nuEvento != null) {
            // FinderException is swallowed so a stale nuEvento produces a new event instead of an
            // error.
            try {
                eventoEntity = entityFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEvento });
            } catch (FinderException e) {
                // evento inexistente: segue como novo
            }
        }

        boolean novo = eventoEntity == null;
        DynamicVO eventoVO;
        if (novo) {
            eventoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EventoAgendado");
            eventoVO.setProperty("DHLCTO", new Timestamp(System.currentTimeMillis()));
            eventoVO.setProperty("CODUSULANCADOR", codUsuLogado);
        } else {
            eventoVO = (DynamicVO) eventoEntity.getValueObject();

            if (codUsu.intValue() != eventoVO.asBigDecimal("CODUSU").intValue()) {
                System.out.println("TEM");
                if (eventoVO.asBigDecimal("NUSELECAO") == null && !checkAccess(codUsuLogado, eventoVO.asBigDecimal("CODUSU"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05427", new IllegalStateException("Você não possui permissões para criar/alterar eventos dessa agenda."));
                }

                // Cloned before the keys are cleared, so the cancelled write below still targets
                // the stored row.
                DynamicVO oldVo = eventoVO.buildClone();

                novo = true;
                eventoVO.clearReferences();
                eventoVO.setPrimaryKey(null);
                eventoVO.setProperty("NUEVENTO", null);
                eventoVO.setProperty("DHALTERSINC", null);
                eventoVO.setProperty("IDSINC", null);
                eventoVO.setProperty("IDOFFICE", null);

                oldVo.setProperty("CANCELADO", "S");
                oldVo.setProperty("SINCRONIZAR", "S");
                eventoEntity.setValueObject((EntityVO) oldVo);
            }
        }

        Timestamp start = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "start");
        Timestamp end = XMLUtils.getRequiredAttributeAsTimestamp(eventoElem, "end");

        // Runs before the DIATODO check below, so that check sees the request's diaTodo.
        updateValueObject(eventoVO, eventoElem);
        eventoVO.setProperty("CODUSU", codUsu);

        if ("S".equals(eventoVO.asString("DIATODO"))) {
            // getOnlyDate drops the time, so all-day events are stored at local midnight of their
            // start and end days.
            eventoVO.setProperty("DHINICIO", new Timestamp(getOnlyDate(start)));
            eventoVO.setProperty("DHFINAL", new Timestamp(getOnlyDate(end)));
        } else {
            eventoVO.setProperty("DHINICIO", start);
            eventoVO.setProperty("DHFINAL", end);
        }

        Element recurElem = eventoElem.getChild("recurrence");
        // Receives the untruncated start and end; getRecurrenceExpression does its own all-day
        // truncation.
        eventoVO.setProperty("ICALEXP", getRecurrenceExpression(start, end, "S".equals(eventoVO.getProperty("DIATODO")), recurElem, eventoVO.asString("ICALEXP")));

        if (novo) {
            setConfCancMot(eventoElem, eventoVO, true);
            eventoEntity = entityFacade.createEntity("EventoAgendado", (EntityVO) eventoVO);
        } else {
            setConfCancMot(eventoElem, eventoVO, false);

            eventoEntity.setValueObject((EntityVO) eventoVO);
        }
    }

    /**
     * Builds full VCALENDAR text. With a recurrence element it creates a new RRULE. Without one it
     * reuses icalExp, replacing only DTSTART and DTEND. With neither, it returns null and the
     * event is stored as non-recurring.
     */
    private String getRecurrenceExpression(Date start, Date end, boolean allDay, Element source, String icalExp) throws Exception {
        net.fortuna.ical4j.model.Calendar cal;
        VEvent event;

        if (source == null) {
            if (StringUtils.getEmptyAsNull(icalExp) == null)
                return null;

            icalExp = ICalendarUtils.removerTimeZone(icalExp);

            CalendarBuilder builder = new CalendarBuilder();
            cal = builder.build(new StringReader(icalExp));
            event = (VEvent) cal.getComponent("VEVENT");

            // The old DTSTART and DTEND are removed so the ones added at the end replace them
            // instead of duplicating.
            event.getProperties().remove(event.getProperty("DTSTART"));
            event.getProperties().remove(event.getProperty("DTEND"));
        } else {
            String frequency = XMLUtils.getRequiredAttributeAsString(source, "frequency");
            Integer interval = XMLUtils.getRequiredAttributeAsBigDecimal(source, "interval").intValue();

            Recur recur = new Recur(frequency, -1);

            RRule recurRule = new RRule(recur);

            // An interval of 1 or less is left unset, so the rule uses the iCalendar default of 1.
            if (interval > 1) {
                recur.setInterval(interval);
            }

            if ("WEEKLY".equals(frequency)) {
                Element weekDays = source.getChild("days");

                if (weekDays != null) {
                    // Each child text of "days" is used as a weekday code and added to BYDAY.
                    for (Element dayElem : (List<Element>) weekDays.getChildren()) {
                        recur.getDayList().add(new WeekDay(dayElem.getText()));
                    }
                }
            } else if ("MONTHLY".equals(frequency)) {
                // Monthly rules are anchored on the start date: either its weekday and week
                // ordinal, or its day of the month.
                GregorianCalendar c = new GregorianCalendar();
                c.setTime(start);

                if ("BYWEEKDAY".equals(XMLUtils.getAttributeAsString(source, "monthlyFrequency"))) {
                    // Indexed by Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY = 7,
                    // so slot 0 is never used.
                    final String[] days = new String[] { "", "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
                    WeekDay weekDay = new WeekDay(days[c.get(Calendar.DAY_OF_WEEK)]);

                    int weekOfMonth = c.get(Calendar.WEEK_OF_MONTH);
                    // A week of the month above 4 becomes -1, meaning the last such weekday. For
                    // example, a Thursday in week 2 gives 2TH, while one in week 5 gives -1TH.
                    // WEEK_OF_MONTH follows the default locale's first day of the week.
                    weekDay = new WeekDay(weekDay, (weekOfMonth > 4) ? -1 : weekOfMonth);
                    recur.getDayList().add(weekDay);
                } else {
                    recur.getMonthDayList().add(c.get(Calendar.DAY_OF_MONTH));
                }
            }

            event = new VEvent();
            cal = new net.fortuna.ical4j.model.Calendar();
            cal.getComponents().add(event);
            cal.getProperties().add(new ProdId("-//Ben Fortuna//iCal4j 1.0//EN"));
            cal.getProperties().add(Version.VERSION_2_0);
            cal.getProperties().add(CalScale.GREGORIAN);

            // until takes precedence and count is read only when until is absent. With neither,
            // the rule has no end.
            Timestamp until = XMLUtils.getAttributeAsTimestamp(source, "until");
            if (until != null) {
                // All-day rules use a plain date for UNTIL. Timed rules put start's hour, minute
                // and second on until's date, marked as UTC, so the last occurrence on that day is
                // still included.
                if (allDay) {
                    recur.setUntil(new net.fortuna.ical4j.model.Date(until.getTime()));
                } else {
                    GregorianCalendar c = new GregorianCalendar();
                    c.setTimeInMillis(start.getTime());

                    int h = c.get(Calendar.HOUR_OF_DAY);
                    int m = c.get(Calendar.MINUTE);
                    int s = c.get(Calendar.SECOND);

                    c.setTimeInMillis(until.getTime());
                    c.set(Calendar.HOUR_OF_DAY, h);
                    c.set(Calendar.MINUTE, m);
                    c.set(Calendar.SECOND, s);

                    DateTime u = new DateTime(c.getTime());
                    u.setUtc(true);
                    recur.setUntil(u);
                }
            } else {
                BigDecimal count = XMLUtils.getAttributeAsBigDecimal(source, "count");
                if (count != null) {
                    recur.setCount(count.intValue());
                }
            }

            event.getProperties().add(recurRule);
        }

        DtStart dtStart = new DtStart();
        DtEnd dtEnd = new DtEnd();

        if (allDay) {
            start = new Date(TimeUtils.clearTime(start.getTime()));
            end = new Date(TimeUtils.clearTime(end.getTime()));

            // DTEND is exclusive for dates, so an all-day event starting and ending on day D gets
            // DTEND on day D+1 and covers exactly one day.
            if (start.compareTo(end) == 0) {
                GregorianCalendar c = new GregorianCalendar();
                c.setTimeInMillis(end.getTime());
                c.add(GregorianCalendar.DATE, 1);
                end = c.getTime();
            }

            dtStart.setDate(new net.fortuna.ical4j.model.Date(start.getTime()));
            dtEnd.setDate(new net.fortuna.ical4j.model.Date(end.getTime()));
        } else {
            dtStart.setDate(new DateTime(start.getTime()));
            dtEnd.setDate(new DateTime(end.getTime()));

            // Timed events carry the JVM default time zone ID on both DTSTART and DTEND.
            TzId tzParam = new TzId(TimeZone.getDefault().getID());
            dtStart.getParameters().add(tzParam);
            dtEnd.getParameters().add(tzParam);
        }

        event.getProperties().add(dtStart);
        event.getProperties().add(dtEnd);

        return cal.toString();
    }

    /**
     * Copies the request's descriptive fields and links and flags the row for sync. It does not
     * set DHINICIO, DHFINAL, CODUSU or ICALEXP, which callers set themselves before or after
     * calling it.
     */
    private void updateValueObject(DynamicVO eventoVo, Element eventoElem) {
        eventoVo.setProperty("SINCRONIZAR", "S");
        eventoVo.setProperty("DESCRABREV", XMLUtils.getContentChildAsString(eventoElem, "descrAbrev"));
        eventoVo.setProperty("DESCRLONGA", XMLUtils.getContentChildAsString(eventoElem, "descricao"));
        eventoVo.setProperty("LOCALEVENTO", XMLUtils.getContentChildAsString(eventoElem, "localEvento"));
        eventoVo.setProperty("CODPARC", XMLUtils.getAttributeAsBigDecimal(eventoElem, "codParc"));
        eventoVo.setProperty("CODPAP", XMLUtils.getAttributeAsBigDecimal(eventoElem, "codPap"));
        eventoVo.setProperty("NUMOS", XMLUtils.getAttributeAsBigDecimal(eventoElem, "numOs"));
        eventoVo.setProperty("SUBOS", XMLUtils.getAttributeAsBigDecimal(eventoElem, "subOs"));
        eventoVo.setProperty("NUFAP", XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuFap"));
        eventoVo.setProperty("NUMETAPA", XMLUtils.getAttributeAsBigDecimal(eventoElem, "numEtapa"));
        eventoVo.setProperty("NUSELECAO", XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuSelecao"));
        eventoVo.setProperty("NUCURRICULO", XMLUtils.getAttributeAsBigDecimal(eventoElem, "nuCurriculo"));
        eventoVo.setProperty("CODETAPA", XMLUtils.getAttributeAsBigDecimal(eventoElem, "codEtapa"));
        eventoVo.setProperty("DIATODO", XMLUtils.getAttributeAsString(eventoElem, "diaTodo"));
        eventoVo.setProperty("NUMCONTRATO", XMLUtils.getAttributeAsBigDecimal(eventoElem, "numContr"));
    }

    /**
     * For a Timestamp, toString begins with yyyy-mm-dd. parse reads that prefix and ignores the
     * rest, so a value at 14:30:00.0 returns midnight of the same day in the default time zone.
     */
    private long getOnlyDate(Date d) throws Exception {
        return onlyDateConvertFormat.parse(d.toString()).getTime();
    }

    /**
     * True when both codes match by intValue, or when ehGerenteServicos returns true for the pair.
     * The helper is not consulted when the logged user owns the agenda.
     */
    public static boolean checkAccess(BigDecimal codUsuLogado, BigDecimal codUsuEve) throws Exception {
        if (codUsuEve.intValue() != codUsuLogado.intValue() && !RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLogado, codUsuEve)) {
            return false;
        }
        return true;
    }
}
