// Replacement for com.meldaria.util.FinalWrapper: a mutable holder for values set inside anonymous classes and lambdas.
package com.meldaria.util;

public class FinalWrapper<T> {

	private T wrapperReference;

	public FinalWrapper() {
	}

	public FinalWrapper(T value) {
		this.wrapperReference = value;
	}

	public T getWrapperReference() {
		return wrapperReference;
	}

	public void setWrapperReference(T value) {
		this.wrapperReference = value;
	}

	@Override
	public String toString() {
		return String.valueOf(wrapperReference);
	}
}
