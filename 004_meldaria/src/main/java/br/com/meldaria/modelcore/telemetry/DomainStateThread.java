/*
 * Maps each Java Thread.State to a display description and hex color, and converts states to and
 * from single-letter codes.
 */
package br.com.meldaria.modelcore.telemetry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum DomainStateThread {

	NEW 			("New", 		"#A0F0EE"),
	RUNNABLE 		("Running", 	"#3AE467"),
	TERMINATED 		("Sleeping", 	"#9B86DD"),
	WAITING 		("Wait", 		"#FFE45a"),
	TIMED_WAITING 	("Park", 		"#E6801E"),
	BLOCKED 		("Monitor", 	"#FF0000");
	
	private final String descricao;
	private final String color;

	private DomainStateThread(String descricao, String color) {
		
		this.descricao = descricao;
		this.color = color;
	}

	public String getDescricao() {
		return descricao;
	}
	
	public String getColor() {
		return color;
	}

	public static String validColorToState(Thread.State state) {
		// Finds the constant with the same name as the Thread.State; all six Thread.State names
		// exist here, so every non-null state resolves.
		return valueOf(state.name()).getColor();
	}

	public static DomainStateThread getStateByValue(String value) {
		DomainStateThread st = null;

		// Codes are case-insensitive, so r and R both give RUNNABLE; an unknown code returns null,
		// and a null value throws a NullPointerException.
		if (value.equalsIgnoreCase("N")) {
			st = NEW;
		} else if (value.equalsIgnoreCase("R")) {
			st = RUNNABLE;
		} else if (value.equalsIgnoreCase("B")) {
			st = BLOCKED;
		} else if (value.equalsIgnoreCase("W")) {
			st = WAITING;
		} else if (value.equalsIgnoreCase("T")) {
			st = TERMINATED;
		} else if (value.equalsIgnoreCase("I")) {
			// TIMED_WAITING uses I, because T already belongs to TERMINATED.
			st = TIMED_WAITING;
		}

		return st;
	}

	public static String getValueByState(DomainStateThread state) {
		String st = null;

		// compareTo returns 0 only for the same constant, so each branch tests identity; the
		// result is the uppercase code getStateByValue accepts.
		if (state.compareTo(NEW) == 0) {
			st = "N";
		} else if (state.compareTo(BLOCKED) == 0) {
			st = "B";
		} else if (state.compareTo(RUNNABLE) == 0) {
			st = "R";
		} else if (state.compareTo(TERMINATED) == 0) {
			st = "T";
		} else if (state.compareTo(TIMED_WAITING) == 0) {
			st = "I";
		} else if (state.compareTo(WAITING) == 0) {
			st = "W";
		}

		return st;
	}

	public static List<Map<Object,String>> getLegends() {
		List<Map<Object,String>> legends = new ArrayList<>();
		// One single-entry map per constant, keyed by the constant itself, in declaration order
		// from NEW to BLOCKED.
		for (DomainStateThread d : values()) {
			Map<Object,String> map = new HashMap<>();
			map.put(d, d.getColor());
			legends.add(map);
		}
		return legends;
	}

}
