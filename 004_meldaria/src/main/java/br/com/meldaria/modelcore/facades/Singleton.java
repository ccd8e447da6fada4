package br.com.meldaria.modelcore.facades;

/**
 * One instance per class loader holding t, the time (System.currentTimeMillis()) of the last run
 * of PrevisaoGetDataJobBean.onSchedule; 0 until the first run.
 */
public class Singleton {

	private static final Singleton INSTANCE = new Singleton();

	public long t;

	private Singleton() {
	}

	public static Singleton getInstance() {
		return INSTANCE;
	}

}
