/*
 * Reorders Pair rows whose second element is a DynamicVO so that rows with STATUS 2 come first and
 * all other rows follow, each group keeping its incoming order. Every row that is not STATUS 2 is
 * set to STATUS 3, except the first of them, which is set to STATUS 1. SORTORDER is then
 * renumbered from 0 across the combined list.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.SorterListener;

import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CursoAlunoSorterListener implements SorterListener {
	public Collection doBefore(Collection rows) throws Exception {
		Collection result = new ArrayList();
		ArrayList listaConcluidos = new ArrayList();
		ArrayList listaAbertos = new ArrayList();
		Iterator ite = rows.iterator();
		Pair p;
		DynamicVO cursoVO;
		while (ite.hasNext()) {
			p = (Pair) ite.next();
			cursoVO = (DynamicVO) p.getSecond();
			if (2 == cursoVO.asInt("STATUS")) {
				listaConcluidos.add(p);
			} else {
				// Each non-2 row is reset here, so any STATUS other than 2 is lost before the
				// first of these rows is raised to 1.
				cursoVO.setProperty("STATUS", BigDecimal.valueOf(3L));
				listaAbertos.add(p);
			}
		}
		if (!listaAbertos.isEmpty()) {
			((DynamicVO) ((Pair) listaAbertos.get(0)).getSecond()).setProperty("STATUS", BigDecimal.ONE);
		}
		// Example: incoming statuses [1,2,3,2] give [2,2,1,3] with SORTORDER 0,1,2,3. The
		// numbering continues across both loops, so open rows always sort after the STATUS 2 rows.
		int sortOrder = 0;
		
		Iterator listaIte = listaConcluidos.iterator();

	     Pair pc;
	     while(listaIte.hasNext()) {
	       pc = (Pair)listaIte.next();
	       ((DynamicVO)pc.getSecond()).setProperty("SORTORDER", BigDecimal.valueOf(sortOrder));
	       ++sortOrder;
	       result.add(pc);
	     }

	     listaIte = listaAbertos.iterator();

	     while(listaIte.hasNext()) {
	       pc = (Pair)listaIte.next();
	       ((DynamicVO)pc.getSecond()).setProperty("SORTORDER", BigDecimal.valueOf(sortOrder));
	       ++sortOrder;
	       result.add(pc);
	     }

	     return result;
	}
}
