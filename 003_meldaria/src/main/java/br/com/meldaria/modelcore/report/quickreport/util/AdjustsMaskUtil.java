/*
 * Normalizes a numeric display mask in place, so that each thousands group between a comma and the
 * next separator holds exactly three characters and the character before a decimal point is a
 * zero. Both entry points return null for null input and leave masks with no comma or point
 * unchanged. Otherwise the StringBuilder passed in is itself modified, and its text is returned.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

public class AdjustsMaskUtil {

	private static final String thousandsSeparator = ",";
	private static final String fractionalSeparator = ".";
	private static final String arrobaSeparator = "@";
	
	public static String maskProcess(String sourceMask) {
		if(sourceMask == null){
			return null;
		}
		return maskProcess(new StringBuilder(sourceMask));
	}
	
	public static String maskProcess(StringBuilder sourceMask) {
		if(sourceMask == null){
			return null;
		}
		
		if(sourceMask.toString().contains(thousandsSeparator) || sourceMask.toString().contains(fractionalSeparator)){
			adjustsAmountCharactersMask(sourceMask);
		}
		
		return sourceMask.toString();
	}
	
	/**
	 * Walks a snapshot of the mask up to the first @. On each group-size fix it pads with # or
	 * deletes characters right after the comma, then rescans the changed builder from the start.
	 * For example, #,#.00 becomes #,0.00, then #,##0.00, and the rescan finds nothing more to
	 * change.
	 */
	private static void adjustsAmountCharactersMask(StringBuilder sourceMask){
		char[] charactersMask = sourceMask.toString().toCharArray();
		
		int previousPosition = 0;
		int currentPosition 	= 0;
		int countCharacter 	= 0;
		
		//TODO validar a adição da mascara 10@0,00 ou outras quantidades de caracteres do texto diferentes de @
		for(int i = 0; i < charactersMask.length; i++){
			if(arrobaSeparator.equals(String.valueOf(charactersMask[i]))){
				break;
			}
			
			if(thousandsSeparator.equals(String.valueOf(charactersMask[i])) ||
					fractionalSeparator.equals(String.valueOf(charactersMask[i]))){
				// Zero doubles as "not yet seen", so a separator at index 0 never opens a group.
				if(previousPosition == 0){
					previousPosition = i;
				}else if(currentPosition == 0){
					currentPosition  = i;
				}
				
				if(i > 0 && fractionalSeparator.equals(String.valueOf(charactersMask[i])) && !"0".equals(String.valueOf(charactersMask[i - 1]))){
					// adiciona numero 0
					sourceMask.deleteCharAt(i - 1);
					// The int 0 inserts the character 0, and the replacement keeps the length, so
					// the snapshot indexes stay aligned with the builder.
					sourceMask.insert(i - 1, 0);
				}
				if(previousPosition > 0 && currentPosition > 0){
					String previousSeparator = String.valueOf(charactersMask[previousPosition]);
					String currentSeparator  = String.valueOf(charactersMask[currentPosition]);
					
					if(thousandsSeparator.equals(previousSeparator)){
						if(countCharacter < 3){
							while(countCharacter < 3){
								sourceMask.insert(previousPosition + 1, "#");
								countCharacter++;
							}
							adjustsAmountCharactersMask(sourceMask);
							break;
						}else if(countCharacter > 3){
							while(countCharacter > 3){
								sourceMask.deleteCharAt(previousPosition + 1);
								countCharacter--;
							}
							adjustsAmountCharactersMask(sourceMask);
							break;
						}
					}
					
					if(fractionalSeparator.equals(currentSeparator)){
						previousPosition = 0;
					}else {
						previousPosition = currentPosition;
					}
					
					currentPosition  = 0;
					countCharacter = 0;
				}
			}else if(previousPosition > 0){
				countCharacter++;
			}
		}
		
	}
	
}
