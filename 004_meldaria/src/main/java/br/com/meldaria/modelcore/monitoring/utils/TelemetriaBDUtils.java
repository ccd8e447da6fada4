/*
 * Static helpers that turn lists of database telemetry records into Gson JsonElement trees for
 * charts and rankings. The top-five builder sorts the caller's list in place by five metrics in
 * turn and reads the first entries after each sort, so the list is left in the order of the last
 * sort. Each ranked row is labelled by getPartCommandName, which cuts a keyword-plus-identifier
 * fragment out of the SQL text. The performance builder groups records by date string, averages
 * them per date and orders the dates by time. Every builder serializes a DTO to JSON text and
 * parses it back into a tree.
 */
package br.com.meldaria.modelcore.monitoring.utils;

import br.com.meldaria.modelcore.monitoring.ConsolidateBDEventsObject;
import br.com.meldaria.modelcore.monitoring.SnapshotCommand;
import br.com.meldaria.modelcore.monitoring.dto.PerformanceBDDTO;
import br.com.meldaria.modelcore.monitoring.dto.Serie;
import br.com.meldaria.modelcore.monitoring.dto.TopsDTO;
import br.com.meldaria.modelcore.monitoring.dto.XAxis;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelemetriaBDUtils {

	/**
	 * Maximum number of rows kept in each ranking built by buildJsonElementConsolidateTops.
	 */
	private static final int LIMIT_TOP = 5;

	/**
	 * Adds the property to json, creating a new object when json is null, so a chain of calls can
	 * start from null; Gson's JsonObject.add replaces any existing property with the same name.
	 */
	public static JsonObject buildJsonResponse(String property, JsonElement value, JsonObject json) {
		if (json == null) {
			json = new JsonObject();
		}
		json.add(property, value);
		return json;
	}

	/**
	 * Compares only calendar day, month and year as reported by TimeUtils, so two timestamps on
	 * the same day at different hours count as the same day.
	 */
	public static boolean isSameDay(Timestamp t1, Timestamp t2) {
		int t1Day = TimeUtils.getDay(t1);
		int t2Day = TimeUtils.getDay(t2);
		int t1Month = TimeUtils.getMonth(t1);
		int t2Month = TimeUtils.getMonth(t2);
		int t1Year = TimeUtils.getYear(t1);
		int t2Year = TimeUtils.getYear(t2);

		return (t1Day == t2Day) && (t1Month == t2Month) && (t1Year == t2Year);
	}

	/**
	 * Sorts in place. Count, max time, average and average without max/min put the largest first;
	 * min time puts the smallest first. The type is matched ignoring case, and an unknown type
	 * leaves the list untouched. Collections.sort is stable, so ties keep the order left by the
	 * previous sort.
	 */
	public static void sortByConsolidate(List<ConsolidateBDEventsObject> listConsolidate, String type) {

		if (type.equalsIgnoreCase("topExecutors")) {
			// Ordenando por quantidade
			Collections.sort(listConsolidate, new Comparator<ConsolidateBDEventsObject>() {
				public int compare(ConsolidateBDEventsObject c1, ConsolidateBDEventsObject c2) {
					return c2.getCount().compareTo(c1.getCount());
				}
			});
		}

		else if (type.equalsIgnoreCase("topLarger")) {
			// Ordenando por maior tempo
			Collections.sort(listConsolidate, new Comparator<ConsolidateBDEventsObject>() {
				@Override
				public int compare(ConsolidateBDEventsObject c1, ConsolidateBDEventsObject c2) {
					// A larger max time in c2 returns 1, placing c2 first, which gives descending
					// order.
					if (c2.getMaxTime() > c1.getMaxTime()) {
						return 1;
					} else if (c2.getMaxTime() < c1.getMaxTime()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}

		else if (type.equalsIgnoreCase("topShorter")) {
			// Ordenando por menor tempo
			Collections.sort(listConsolidate, new Comparator<ConsolidateBDEventsObject>() {
				@Override
				public int compare(ConsolidateBDEventsObject c1, ConsolidateBDEventsObject c2) {
					// Signs are the reverse of the max-time comparator, so the smallest min time
					// comes first.
					if (c2.getMinTime() > c1.getMinTime()) {
						return -1;
					} else if (c2.getMinTime() < c1.getMinTime()) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}

		else if (type.equalsIgnoreCase("topAverage")) {
			// Ordenando por média
			Collections.sort(listConsolidate, new Comparator<ConsolidateBDEventsObject>() {
				public int compare(ConsolidateBDEventsObject c1, ConsolidateBDEventsObject c2) {
					return c2.getAverage().compareTo(c1.getAverage());
				}
			});
		}

		else if (type.equalsIgnoreCase("topAverageWithoutMaxMin")) {
			// Ordenando por média SEM max e min
			Collections.sort(listConsolidate, new Comparator<ConsolidateBDEventsObject>() {
				public int compare(ConsolidateBDEventsObject c1, ConsolidateBDEventsObject c2) {
					return c2.getAverageWithoutMaxMin().compareTo(c1.getAverageWithoutMaxMin());
				}
			});
		}
	}

	/**
	 * Same keys and sort directions as sortByConsolidate, applied to SnapshotCommand lists; ties
	 * keep their earlier order because the sort is stable.
	 */
	public static void sortBySnapshot(List<SnapshotCommand> listSnapshot, String type) {

		if (type.equalsIgnoreCase("topExecutors")) {
// Ordenando por quantidade
			Collections.sort(listSnapshot, new Comparator<SnapshotCommand>() {
				public int compare(SnapshotCommand c1, SnapshotCommand c2) {
					if (c2.getCount() > c1.getCount()) {
						return 1;
					} else if (c2.getCount() < c1.getCount()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		} else if (type.equalsIgnoreCase("topLarger")) {
// Ordenando por maior tempo
			Collections.sort(listSnapshot, new Comparator<SnapshotCommand>() {
				public int compare(SnapshotCommand c1, SnapshotCommand c2) {
					return c2.getMaxTime().compareTo(c1.getMaxTime());
				}
			});
		} else if (type.equalsIgnoreCase("topShorter")) {
// Ordenando por menor tempo
			Collections.sort(listSnapshot, new Comparator<SnapshotCommand>() {
				public int compare(SnapshotCommand c1, SnapshotCommand c2) {
					// Comparing c1 to c2 rather than c2 to c1 gives ascending order, so the
					// shortest min time comes first.
					return c1.getMinTime().compareTo(c2.getMinTime());
				}
			});
		} else if (type.equalsIgnoreCase("topAverage")) {
// Ordenando por média
			Collections.sort(listSnapshot, new Comparator<SnapshotCommand>() {
				public int compare(SnapshotCommand c1, SnapshotCommand c2) {
					return c2.getAverage().compareTo(c1.getAverage());
				}
			});
		} else if (type.equalsIgnoreCase("topAverageWithoutMaxMin")) {
// Ordenando por média SEM max e min
			Collections.sort(listSnapshot, new Comparator<SnapshotCommand>() {
				public int compare(SnapshotCommand c1, SnapshotCommand c2) {
					return c2.getAverageWithoutMaxMin().compareTo(c1.getAverageWithoutMaxMin());
				}
			});
		}

	}

	/**
	 * Round-trips the list through JSON text to get a tree; each element is serialized by Gson
	 * field reflection.
	 */
	public static JsonElement buildJsonElementCommands(List<?> list) {

		String json = new Gson().toJson(list);

		JsonElement element = new Gson().fromJson(json, JsonElement.class);

		return element;

	}

	/**
	 * Produces five rankings, each a list of rows [label, value as double, md5]. With 8 records
	 * each ranking holds 5 rows; with 3 records it holds all 3; with none all five are empty.
	 */
	public static JsonElement buildJsonElementConsolidateTops(List<ConsolidateBDEventsObject> listConsolidate) {

		List<ConsolidateBDEventsObject> tops = null;

		List<List<Object>> listTopExecutors = new ArrayList<List<Object>>();
		List<List<Object>> listTopLarger = new ArrayList<List<Object>>();
		List<List<Object>> listShorter = new ArrayList<List<Object>>();
		List<List<Object>> listTopAverage = new ArrayList<List<Object>>();
		List<List<Object>> listTopAverageWithoutMaxMin = new ArrayList<List<Object>>();

		String partCommandName = "";
		double value = 0;
		String md5 = "";

		sortByConsolidate(listConsolidate, "topExecutors");
		// subList returns a view backed by listConsolidate, and the next sort reorders that same
		// list. Each view is therefore read fully before the next sort, and tops is taken again
		// after every sort instead of being reused.
		tops = (listConsolidate.size() > 5) ? listConsolidate.subList(0, LIMIT_TOP) : listConsolidate;

		for (ConsolidateBDEventsObject obj : tops) {
			List<Object> lt = new ArrayList<Object>();
			value = obj.getCount().doubleValue();
			partCommandName = getPartCommandName(obj.getCommand());
			md5 = obj.getMd5();
			lt.add(partCommandName);
			lt.add(value);
			lt.add(md5);
			listTopExecutors.add(lt);

		}

		sortByConsolidate(listConsolidate, "topLarger");
		tops = (listConsolidate.size() > 5) ? listConsolidate.subList(0, LIMIT_TOP) : listConsolidate;

		for (ConsolidateBDEventsObject obj : tops) {
			List<Object> lt = new ArrayList<Object>();
			value = obj.getMaxTime();
			partCommandName = getPartCommandName(obj.getCommand());
			md5 = obj.getMd5();
			lt.add(partCommandName);
			lt.add(value);
			lt.add(md5);
			listTopLarger.add(lt);
		}

		sortByConsolidate(listConsolidate, "topShorter");
		tops = (listConsolidate.size() > 5) ? listConsolidate.subList(0, LIMIT_TOP) : listConsolidate;

		for (ConsolidateBDEventsObject obj : tops) {
			List<Object> lt = new ArrayList<Object>();
			value = obj.getMinTime();
			partCommandName = getPartCommandName(obj.getCommand());
			md5 = obj.getMd5();
			lt.add(partCommandName);
			lt.add(value);
			lt.add(md5);
			listShorter.add(lt);
		}

		sortByConsolidate(listConsolidate, "topAverage");
		tops = (listConsolidate.size() > 5) ? listConsolidate.subList(0, LIMIT_TOP) : listConsolidate;

		for (ConsolidateBDEventsObject obj : tops) {
			List<Object> lt = new ArrayList<Object>();
			value = obj.getAverage().doubleValue();
			partCommandName = getPartCommandName(obj.getCommand());
			md5 = obj.getMd5();
			lt.add(partCommandName);
			lt.add(value);
			lt.add(md5);
			listTopAverage.add(lt);
		}

		sortByConsolidate(listConsolidate, "topAverageWithoutMaxMin");
		tops = (listConsolidate.size() > 5) ? listConsolidate.subList(0, LIMIT_TOP) : listConsolidate;

		for (ConsolidateBDEventsObject obj : tops) {
			List<Object> lt = new ArrayList<Object>();
			value = obj.getAverageWithoutMaxMin().doubleValue();
			partCommandName = getPartCommandName(obj.getCommand());
			md5 = obj.getMd5();
			lt.add(partCommandName);
			lt.add(value);
			lt.add(md5);
			listTopAverageWithoutMaxMin.add(lt);
		}

		// Argument order sets which list becomes which field: executors, larger, shorter, average,
		// then average without max/min.
		TopsDTO top = new TopsDTO(listTopExecutors, listTopLarger, listShorter, listTopAverage,
				listTopAverageWithoutMaxMin);

		String json = new Gson().toJson(top);

		JsonElement element = new Gson().fromJson(json, JsonElement.class);

		return element;
	}

	/**
	 * Each date's value is the mean of getAverage over its records, rounded down to two decimals.
	 * For example, averages 1.0, 2.5 and 3.2 on one date give 6.7 / 3 = 2.2333, shown as 2.23.
	 * Categories and data are filled in the same loop, so index i of each refers to the same date.
	 */
	public static JsonElement buildJsonElementConsolidatePerformanceBD(List<ConsolidateBDEventsObject> list) {

		Map<String, ArrayList<ConsolidateBDEventsObject>> mapConsolidate = convertListConsolidateToMap(list);

		ArrayList<String> categories = new ArrayList<String>();
		ArrayList<Serie> series = new ArrayList<Serie>();
		ArrayList<Double> data = new ArrayList<Double>();
		Map<String, Double> unsortedMap = new TreeMap<>();
		// Orders keys by the time of the parsed date, so they come out chronologically. Two keys
		// that parse to the same instant compare as equal and merge into one entry, with the later
		// value replacing the earlier one.
		Map<String, Double> sortedMapSum = new TreeMap<String, Double>(new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				Date d1 = StringUtils.toDate(s1);
				Date d2 = StringUtils.toDate(s2);
				if (d2.getTime() < d1.getTime()) {
					return 1;
				} else if (d2.getTime() > d1.getTime()) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		for (Map.Entry<String, ArrayList<ConsolidateBDEventsObject>> entry : mapConsolidate.entrySet()) {
			// Dashes in the date key become slashes before the key is parsed and shown as a
			// category.
			String key = entry.getKey().replace("-", "/");
			ArrayList<ConsolidateBDEventsObject> lista = entry.getValue();
			int count = lista.size();
			double sum = 0;

			for (ConsolidateBDEventsObject obj : lista) {
				sum += obj.getAverage().doubleValue();
			}
			// count is never zero because each group is created only when a record is added to it.
			unsortedMap.put(key, sum / count);
		}

		// unsortedMap orders strings lexically, which is not chronological for day-first dates;
		// copying into the comparator-based map puts them in time order.
		sortedMapSum.putAll(unsortedMap);

		for (Map.Entry<String, Double> entry : sortedMapSum.entrySet()) {
			categories.add(entry.getKey());
			// FLOOR rounds toward negative infinity, so 2.2399 becomes 2.23 and -1.001 becomes
			// -1.01.
			data.add(new BigDecimal(entry.getValue()).setScale(2, RoundingMode.FLOOR).doubleValue());
		}

		// All dates go into a single series; its Portuguese label is what the chart displays.
		Serie serie = new Serie("Performance do banco", data);
		series.add(serie);
		XAxis xAxis = new XAxis(categories);

		PerformanceBDDTO performanceBD = new PerformanceBDDTO(xAxis, series);

		String json = new Gson().toJson(performanceBD);

		JsonElement element = new Gson().fromJson(json, JsonElement.class);

		return element;
	}

	/**
	 * Groups records by their date string, keeping input order within each group; the HashMap
	 * gives no order between dates. The put after add is what stores a newly created list.
	 */
	public static Map<String, ArrayList<ConsolidateBDEventsObject>> convertListConsolidateToMap(
			List<ConsolidateBDEventsObject> list) {
		Map<String, ArrayList<ConsolidateBDEventsObject>> map = new HashMap<String, ArrayList<ConsolidateBDEventsObject>>();
		for (ConsolidateBDEventsObject obj : list) {
			ArrayList<ConsolidateBDEventsObject> listConsolidate = null;
			if (map.containsKey(obj.getDate())) {
				listConsolidate = map.get(obj.getDate());
			} else {
				listConsolidate = new ArrayList<ConsolidateBDEventsObject>();
			}
			listConsolidate.add(obj);
			map.put(obj.getDate(), listConsolidate);
		}
		return map;
	}

	/**
	 * Every snapshot goes under one key, today's date formatted dd/MM/yyyy in the default time
	 * zone, whatever date the snapshot carries. An empty list gives an empty map.
	 */
	public static Map<String, ArrayList<SnapshotCommand>> convertListSnapshotToMap(List<SnapshotCommand> list) {

		Map<String, ArrayList<SnapshotCommand>> map = new HashMap<String, ArrayList<SnapshotCommand>>();
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

		for (SnapshotCommand obj : list) {
			ArrayList<SnapshotCommand> listSnapshot = null;

			if (map.containsKey(today)) {
				listSnapshot = map.get(today);
			} else {
				listSnapshot = new ArrayList<SnapshotCommand>();
			}
			listSnapshot.add(obj);
			map.put(today, listSnapshot);
		}

		return map;
	}

	/**
	 * Returns the whole match, keyword included, not just the captured name. For "SELECT a FROM
	 * orders" the first pattern yields "FROM orders". Only when no FROM, CALL, INTO or UPDATE is
	 * found is SET or SELECT tried, so "SET x = 1" yields "SET x". When neither matches, the full
	 * command is returned.
	 */
	public static String getPartCommandName(String command) {
		String partCommandName = command;

		// Definindo o padrão regex
		Pattern p = Pattern.compile("\\b(?:FROM|CALL|INTO|UPDATE)\\s+(\\w+)\\b", Pattern.CASE_INSENSITIVE);

		// Criando um objeto Matcher e aplicando o padrão para encontrar correspondências
		Matcher matcher = p.matcher(command);

		if (!matcher.find()) {
			p = Pattern.compile("\\b(?:SET|SELECT)\\s+(\\w+)\\b", Pattern.CASE_INSENSITIVE);
		}

		// Matches again with whichever pattern was chosen above, because the first matcher has
		// already been consumed.
		matcher = p.matcher(command);
		if (matcher.find()) {
			partCommandName = matcher.group();
		} 

		
		// \s+ can match line breaks and tabs, so these are removed from the label: "FROM\n orders"
		// becomes "FROM orders". When no pattern matched, they are removed from the full command
		// text.
		partCommandName = (partCommandName != null && !partCommandName.isEmpty()) ? partCommandName.replace("\r", "").replace("\n", "").replace("\t", "") : partCommandName;

		return partCommandName;
	}

}
