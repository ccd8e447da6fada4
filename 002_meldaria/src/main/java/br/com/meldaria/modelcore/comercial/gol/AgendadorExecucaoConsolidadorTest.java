/*
 * Tests getDataHoraProximaExecucao with a clock fixed at 18:00:00.000 on the current day. Each
 * case passes two schedule strings, some of them out of order or null, and compares the result
 * with a Calendar built from the same fixed instant.
 */
package br.com.meldaria.modelcore.comercial.gol;

import java.util.Calendar;
import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AgendadorExecucaoConsolidadorTest {

	private Calendar calendar1800h;
	private AgendadorConsolidacaoGOL.Clock testClock1800h;

	@Before
	public void setUp() throws Exception {
		// Minutes, seconds and milliseconds are zeroed here, so expected values only need the hour
		// or the day changed.
		calendar1800h = Calendar.getInstance();
		calendar1800h.set(Calendar.HOUR_OF_DAY, 18);
		calendar1800h.set(Calendar.MINUTE, 0);
		calendar1800h.set(Calendar.SECOND, 0);
		calendar1800h.set(Calendar.MILLISECOND, 0);
		
		testClock1800h = new AgendadorConsolidacaoGOL.Clock() {
			@Override
			public Date now() {
				return calendar1800h.getTime();
			}
		};

	}

	/*package*/ Calendar getDateTest() {
		return calendar1800h;
	}

	@Test
	public void testAgendaProximaExecucaoProximoDia() throws Exception {
		// Both 07:00 and 17:59 fall before 18:00, so the expected result is tomorrow at the
		// earlier time, 07:00.
		String horaAgenda1 = "700";
		String horaAgenda2 = "1759";
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, 7);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

	@Test
	public void testAgendaProximaExecucaoHoraAgendada1() throws Exception {
		// The times are given out of order; after the swap 07:00 has passed, so 19:00 today is
		// chosen.
		String horaAgenda1 = "1900";
		String horaAgenda2 = "700";
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 19);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

	@Test
	public void testAgendaProximaExecucaoHoraAgendada1_test2() throws Exception {
		String horaAgenda1 = "1900";
		// With both times still ahead, the earlier one, 19:00, is chosen.
		String horaAgenda2 = "2000";
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 19);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

	@Test
	public void testAgendaProximaExecucaoHoraAgendada2() throws Exception {
		String horaAgenda1 = "700";
		String horaAgenda2 = "1900";
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);

		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 19);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

	@Test
	public void testAgendaProximaExecucaoHoraAgendada1_semHoraAgendada2() throws Exception {
		// A null second time leaves a single schedule at 19:00, which is still ahead of 18:00.
		String horaAgenda1 = "1900";
		String horaAgenda2 = null;
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);

		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 19);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

	@Test
	public void testAgendaProximaExecucaoHoraAgendada1_semHoraAgendada2_test2() throws Exception {
		// A null first time makes the second take its place, so 19:00 today is expected.
		String horaAgenda1 = null;
		String horaAgenda2 = "1900";
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);

		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 19);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

	@Test
	public void testAgendaProximaExecucaoHoraAgendada1_semHoraAgendada2_test3() throws Exception {
		String horaAgenda1 = null;
		// The only time, 08:00, has already passed at 18:00, so the run moves to 08:00 tomorrow.
		String horaAgenda2 = "0800";
		
		Date proximaExecucao = AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(horaAgenda1, horaAgenda2, testClock1800h);

		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar1800h.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.add(Calendar.DATE, 1);

		Assert.assertEquals(cal.getTime(), proximaExecucao);
	}

}
