package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** J228: the long operations recorded in the monitoring index files are listed, filtered by type. */
public class MonitoramentoSistemaSPTest extends JobTestCase {

	@Test
	public void listsTheLongOperationsOfTheRequestedType() throws Exception {
		File base = new File("target/sysmon22801").getAbsoluteFile();
		File index = new File(base, "no1/tlong_ops/index");
		index.mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(index, "ops.idx")))) {
			writeOperation(out, "op-22801", "Gravar nota", "SERVICE", 1000L, 250L);
			writeOperation(out, "op-22802", "Relatorio", "REPORT", 2000L, 100L);
		}
		System.setProperty("monitoramento.path.sysmon", base.getPath());
		JsonArray result = call("MonitoramentoSistemaSP.loadFiles", "{\"filterType\":\"SERVICE\",\"request\":{\"entityName\":\"StandAloneEntity\","
				+ "\"fields\":[\"opId\",\"opDescription\",\"userName\",\"dbProportion\"],\"standAloneFieldsMD\":{\"opId\":{\"fieldType\":\"S\"},"
				+ "\"opDescription\":{\"fieldType\":\"S\"},\"userName\":{\"fieldType\":\"S\"},\"dbProportion\":{\"fieldType\":\"F\"}}}}").getAsJsonArray("result");
		assertEquals(1, result.size());
		JsonArray op = result.get(0).getAsJsonArray();
		assertEquals("op-22801", op.get(0).getAsString());
		assertEquals("Gravar nota", op.get(1).getAsString());
		assertEquals("SUP", op.get(2).getAsString());
		assertEquals(25, Double.valueOf(op.get(3).getAsString()).intValue());
	}

	private static void writeOperation(DataOutputStream out, String opId, String description, String type, long elapsed, long dbTime) throws Exception {
		out.writeUTF(opId);
		out.writeUTF("thread-1");
		out.writeUTF(description);
		out.writeUTF(type);
		out.writeLong(System.currentTimeMillis());
		out.writeLong(elapsed);
		out.writeLong(dbTime);
		out.writeInt(0);
	}
}
