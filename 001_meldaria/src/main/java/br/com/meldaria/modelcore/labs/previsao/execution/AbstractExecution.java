/*
 * Base for forecast execution records identified by a codexec; subclasses supply the persistence
 * and the primary key. persistData(Collection) writes a record only when no entry in the given
 * collection has an equal codexec.
 */
package br.com.meldaria.modelcore.labs.previsao.execution;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.util.Collection;

public abstract class AbstractExecution {

	private final BigDecimal codexec;

	public AbstractExecution() {
		this.codexec = null;
	}

	public AbstractExecution(BigDecimal codexec) {
		this.codexec = codexec;
	}

	public abstract BigDecimal[] persistData(boolean bypass) throws MGEModelException;

	public BigDecimal[] persistData() throws MGEModelException {
		return persistData(false);
	}

	public void persistData(Collection<AbstractExecution> execInDatabase) throws MGEModelException {

		if (isIn(execInDatabase).compareTo(BigDecimal.ZERO) < 0)
			persistData();
	}

	public abstract Object[] getPrimaryKey();

	public boolean matches(AbstractExecution exec) {

		if (getCodexec().equals(exec.getCodexec())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the codexec of the first matching entry, or -1 as a not-found marker. matches calls
	 * equals on this object's codexec, so that value must be non-null.
	 */
	public BigDecimal isIn(Collection<AbstractExecution> execs) {

		BigDecimal codexec = new BigDecimal(-1);
		for (AbstractExecution exec : execs) {
			if (this.matches(exec)) {
				codexec = exec.getCodexec();
				break;
			}
		}

		return codexec;
	}

	public final BigDecimal getCodexec() {
		return codexec;
	}
}
