/*
 * Helpers for matching an input string against a space-separated name. IntelMatch finds the input
 * characters in order across the name's words. alphabetToNumber maps a letter to its phone keypad
 * digit.
 */
package com.baidu.search.other;

import java.util.ArrayList;

public class UtilMatch {
	/**
	 * Returns the index in strNameNm of each input character. Characters are matched in order
	 * within words, and a mismatch moves to the start of the next word. E.g. name "ab cd" with
	 * input "ac" gives [0, 3]. Returns null if the words run out first; empty input gives an empty
	 * list.
	 */
	public static ArrayList<Integer> IntelMatch(String strNameNm, String strNumIn) {
		ArrayList<Integer> arrayRet = new ArrayList<Integer>();	
		String[] numberList;
		if (strNameNm.contains(" "))
			numberList = strNameNm.split(" ");
		else {
			numberList = new String[] { strNameNm };
		}

		boolean bMatch = true;
		int i = 0, j = 0;
		int k = 0;
		while (k < strNumIn.length()) {
			if (i >= numberList.length) {
				bMatch = false;
				break;
			}
			char cCur = strNumIn.charAt(k);
			if (j < numberList[i].length() && cCur == numberList[i].charAt(j)) {
				int nPos = 0;
				if (i > 0) {
					for (int tt = 0; tt < i; tt++)
						nPos += (numberList[tt].length() + 1);					
				}
				
				arrayRet.add(nPos + j);
				j++;
				if (j == numberList[i].length()) {
					i++;
					j = 0;
				}
				k++;
			} else {
				// 当前字符不匹配时，用同一字符尝试下一个词
				i++;
				j = 0;
			}
		}
		if(!bMatch)
			return null;
		return arrayRet;
	}
	
	public static String transToNum(String strName) {
		StringBuilder sOut = new StringBuilder();
		return sOut.toString();
	}
	
	public static char alphabetToNumber(char letter) {
		char nLetter = letter;
		if (nLetter >= 'A' && nLetter <= 'Z')
			nLetter = (char) (nLetter - 'A' + 'a');
		// Keypad letter groups; e.g. 'S' becomes 's', index 18, giving '7'. Non-letters are
		// returned unchanged.
		char[] cNumMap = { '2', '2', '2', '3', '3', '3', '4', '4', '4', '5', '5', '5', '6', '6', '6',
				'7', '7', '7', '7', '8', '8', '8', '9', '9', '9', '9' };
		if (nLetter >= 'a' && nLetter <= 'z') {
			nLetter = cNumMap[nLetter - 'a'];
		}
		return nLetter;
	}
}
