/*
 * Works out a background colour per value for a column shown on a two- or three-colour scale. The
 * constructor reads and checks the formatter element's colorScale attribute and its minimum,
 * maximum and, for tricolor, medium children; addValue then collects the column's values. The
 * first avaliateValues call turns each threshold into a number, gives every distinct value a
 * colour and caches the result. All addValue calls must therefore come before it, and later calls
 * only look the value up. The returned span keeps a $VALUE placeholder for the caller to fill.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class ColorScale {
	/**
	 * Keyed by distinct value in compareTo order, so 1.0 and 1.00 share one colour; ordenedValues
	 * keeps every occurrence, duplicates included, for percentiles.
	 */
	private Map<BigDecimal,String> colorValues = new TreeMap<BigDecimal,String>();
	List<BigDecimal> ordenedValues = new ArrayList<BigDecimal>();
	/**
	 * Set after the first sort so getPercentil sorts the list only once.
	 */
	private boolean isOrdened = false;
	
	private Element formatter;
	private String scale; //bicolor,tricolor
	private String columnType;
	private String minType;
	private String medType; //somente para tricolor
	private String maxType;
	private String minColor;
	private String medColor; //somente para tricolor
	private String maxColor;
	private BigDecimal minValue = null;
	private BigDecimal medValue = null; //somente para tricolor
	private BigDecimal maxValue = null;
	
	/**
	 * Running minimum and maximum of the added values, used for the menor and maior types.
	 */
	private BigDecimal smaller = null;
	private BigDecimal bigger = BigDecimal.ZERO;
	
	/**
	 * Once true, thresholds and colours are not recomputed.
	 */
	private boolean isAvaliated;
	
	public ColorScale(){
		
	}
	
	public ColorScale(Element formatter, String colName, String uiType) {
		super();
		this.formatter = formatter;
		// uiType must not be null; columns of type D and T get timestamp thresholds in
		// avaliateValues.
		this.columnType = uiType.toUpperCase();
		
		scale = formatter.getAttributeValue("colorScale").toLowerCase();
		if(!"bicolor".equals(scale) && !"tricolor".equals(scale)){
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02289",
					new IllegalArgumentException("Estilo de escala '"+scale+"' não permitido na coluna "+colName));
		}
		// A missing minimum or maximum child or type attribute ends in a NullPointerException
		// before validation. The minimum accepts menor, percentil or numero; the maximum accepts
		// maior, percentil or numero.
		minType = formatter.getChild("minimum").getAttributeValue("type").toLowerCase();
		minColor = formatter.getChild("minimum").getAttributeValue("color");
		maxType = formatter.getChild("maximum").getAttributeValue("type").toLowerCase();
		maxColor = formatter.getChild("maximum").getAttributeValue("color");
		if(!"menor".equals(minType) && !"percentil".equals(minType) && !"numero".equals(minType)){
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02291",
					new IllegalArgumentException("Tipo '"+minType+"' não permitido na coluna "+colName));
		}
		if(!"maior".equals(maxType) && !"percentil".equals(maxType) && !"numero".equals(maxType)){
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02290",
					new IllegalArgumentException("Tipo '"+maxType+"' não permitido na coluna "+colName));
		}
		
		// The medium stop is read only for tricolor and accepts only percentil or numero, since it
		// has no value derived from the data.
		if("tricolor".equals(scale)){
			medColor = formatter.getChild("medium").getAttributeValue("color");
			medType = formatter.getChild("medium").getAttributeValue("type").toLowerCase();
			if(!"percentil".equals(medType) && !"numero".equals(medType)){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02292",
						new IllegalArgumentException("Tipo '"+medType+"' não permitido na coluna "+colName));
			}
		}
		
	}
	
	public void addValue(BigDecimal value){
		if(smaller == null ||value.compareTo(smaller) < 0){
			smaller = value;
		}
		if(value.compareTo(bigger) > 0){
			bigger = value;
		}
		colorValues.put(value,null);
		ordenedValues.add(value);
	}
	

	public String avaliateValues(BigDecimal valor){
		if(!isAvaliated){
			// colunas de data/hora com valor fixo usam o timestamp em milissegundos
			if(("D".equals(columnType) || "T".equals(columnType)) && "numero".equals(minType)){
				// Thresholds of this kind become milliseconds, so values added for these columns
				// must be in the same unit to compare with them.
				Timestamp t = TimeUtils.buildTimestamp(formatter.getChild("minimum").getAttributeValue("value"));
				minValue = new BigDecimal(t.getTime()); 
			} else {
				if("menor".equals(minType)){
					minValue = smaller;
				}else if("numero".equals(minType)){
					minValue = new BigDecimal(formatter.getChild("minimum").getAttributeValue("value")); 
				}else if("percentil".equals(minType)){
					// Percentile thresholds need the complete value list, which is why they are
					// resolved on the first call and not in the constructor.
					minValue = getPercentil(Double.valueOf(formatter.getChild("minimum").getAttributeValue("value")));
				}
			}
			
			if(("D".equals(columnType) || "T".equals(columnType)) && "numero".equals(maxType)){
				Timestamp t = TimeUtils.buildTimestamp(formatter.getChild("maximum").getAttributeValue("value"));
				maxValue = new BigDecimal(t.getTime()); 
			} else {
				if("maior".equals(maxType)){
					maxValue = bigger;
				}else if("numero".equals(maxType)){
					maxValue = new BigDecimal(formatter.getChild("maximum").getAttributeValue("value")); 
				}else if("percentil".equals(maxType)){
					maxValue = getPercentil(Double.valueOf(formatter.getChild("maximum").getAttributeValue("value")));
				}
			}
			
			if("tricolor".equals(scale)){
				if(("D".equals(columnType) || "T".equals(columnType)) && "numero".equals(medType)){
					Timestamp t = TimeUtils.buildTimestamp(formatter.getChild("medium").getAttributeValue("value"));
					medValue = new BigDecimal(t.getTime()); 
				} else {
					if("numero".equals(medType)){
						medValue = new BigDecimal(formatter.getChild("medium").getAttributeValue("value")); 
					}else if("percentil".equals(medType)){
						medValue = getPercentil(Double.valueOf(formatter.getChild("medium").getAttributeValue("value")));
					}
				}
			}
			
			for(Map.Entry<BigDecimal, String> val:colorValues.entrySet()){
				BigDecimal value = val.getKey();
				if("bicolor".equals(scale)){
					// compareTo < 1 means value <= min and > -1 means value >= max. In between the
					// colour is linear: min 0, max 200 and value 50 give proportion 0.25 toward
					// maxColor.
					if(value.compareTo(minValue) < 1){
						colorValues.put(value,minColor);
					}else if(value.compareTo(maxValue) > -1){
						colorValues.put(value,maxColor);
					}else{
						Double proportion = (value.doubleValue()-minValue.doubleValue()) / (maxValue.doubleValue()-minValue.doubleValue());
						colorValues.put(value,calcNextColor(minColor,maxColor,proportion));
					}
				} else if("tricolor".equals(scale)){
					if(value.compareTo(minValue) < 1){
						colorValues.put(value,minColor);
					}else if(value.compareTo(medValue) == 0){
						colorValues.put(value,medColor);
					}else if(value.compareTo(maxValue) > -1){
						colorValues.put(value,maxColor);
					}else{
						if(value.compareTo(medValue) < 0){
							Double proportion = (value.doubleValue()-minValue.doubleValue()) / (medValue.doubleValue()-minValue.doubleValue());
							colorValues.put(value,calcNextColor(minColor,medColor,proportion));
						}else{
							Double proportion = (value.doubleValue()-medValue.doubleValue()) / (maxValue.doubleValue()-medValue.doubleValue());
							colorValues.put(value,calcNextColor(medColor,maxColor,proportion));
						}
					}
				}
			}
			
			
			isAvaliated = true;
		}
		
		// A value never passed to addValue finds no entry and puts null into the style.
		return "<span style=\"background-color:"+colorValues.get(valor)+"\">$VALUE</span>";
	}
	
	public BigDecimal getPercentil(Double perc){
		if(!isOrdened){
			Collections.sort(ordenedValues);
			isOrdened = true;
		}
		
		// Nearest-rank percentile: 10 values at 25 give ceil(2.5) = 3, which the decrement turns
		// into index 2; 0 gives index 0. An empty list throws IndexOutOfBoundsException.
		int pos = (int) Math.ceil((perc/100)*ordenedValues.size());
		if(pos > 0){
			pos--; // converte a posição para índice base zero
		}
		return ordenedValues.get(pos);
	}
	
	public String calcNextColor(String colorA,String colorB,Double perc){
		// Colours may come with or without '#' and are left-padded to six hex digits, so "FF" is
		// read as 0000FF.
		colorA = colorA.trim().replace("#", "");
		while(colorA.length()<6){
			colorA = "0"+colorA;
		}
		colorB = colorB.trim().replace("#", "");
		while(colorB.length()<6){
			colorB = "0"+colorB;
		}
		int aR = Integer.parseInt(colorA.substring(0,2),16);
		int aG = Integer.parseInt(colorA.substring(2,4),16);
		int aB = Integer.parseInt(colorA.substring(4,6),16);
		
		int bR = Integer.parseInt(colorB.substring(0,2),16);
		int bG = Integer.parseInt(colorB.substring(2,4),16);
		int bB = Integer.parseInt(colorB.substring(4,6),16);
		
		// Each channel is blended and rounded: from #000000 to #FF0000 at 0.25, red is
		// round(255*0.25) = 64, giving #400000.
		int newR = (int) Math.round((aR*(1-perc)) + (bR*perc));
		int newG = (int) Math.round((aG*(1-perc)) + (bG*perc));
		int newB = (int) Math.round((aB*(1-perc)) + (bB*perc));
		
		String newColor = "#";
		// Channels below 16 get a leading zero so each stays two hex digits.
		newColor += ((newR< 16)?"0":"") + Integer.toHexString(newR);
		newColor += ((newG< 16)?"0":"") + Integer.toHexString(newG);
		newColor += ((newB< 16)?"0":"") + Integer.toHexString(newB);
		return newColor.toUpperCase();
	}
}
