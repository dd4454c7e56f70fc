/*
 * Masks a string by keeping its first showFirstChars characters and replacing every later
 * character with an asterisk, treating null as empty.
 */
package com.qualetra.helper;

public class StringPeek {
	public static String showOnlyXFirstChars(String hideme, int showFirstChars) {
	   
		String toHide = "";
		if(hideme!=null)
	   {
		   toHide = hideme;
	   }
		
	   if(showFirstChars > toHide.length())
	   {
		   showFirstChars = toHide.length();
	   }
	   
	   int hiddenLength = toHide.length()-showFirstChars;
	   
	   String starSequence = "";
	   
	   for(int i = 0; i < hiddenLength; ++i)
	   {
		   starSequence += "*";
	   }
	   
	   // For example, "secret" with 2 gives "se****".
	   return toHide.substring(0, showFirstChars) + starSequence;
	}
}
