/*
 * Draws a random integer from 0 through maxValue inclusive and formats it as a zero-padded string.
 */
package com.obtevia.android.util;

import java.util.Random;

public class RandomUtil {

	public static int intValue(int maxValue){
		
		Random rand = new Random(); 
		int value = rand.nextInt(maxValue + 1); // きちんとローカルに初期化する
		
		return value; 
	}
	
	
	public static String stringValue(int maxValue, int figure){
		int value = intValue(maxValue);
		// Figure 3 turns 7 into 007.
		return String.format("%1$0"+ figure +"d", value);
	}
	
}
