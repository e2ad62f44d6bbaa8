/*
 * Lists the processing modes, with INVALID as a fallback, and converts them to and from their
 * upper-case names.
 */
package com.nokia.cartotowktpoly;

public enum CartoToWktSelectionType
{
	INVALID,
	COUNTRY,
	ORDER1,
	ORDER2,
	ORDER8,
	BUILTUP,
	CARTO_IDS,
	SPECIAL;
	
	/**
	 * Matches ignoring case, so "order2" gives ORDER2. Unknown text such as "ORDER3", and
	 * "INVALID" itself, fall through to INVALID. A null argument throws NullPointerException,
	 * since equalsIgnoreCase is called on it.
	 */
	public static CartoToWktSelectionType convertString(String strType) // Convert the given string into CartoToWktSelectionType, if not possible INVALID
	{
	    CartoToWktSelectionType eReturnType = INVALID;
	     
	    if (strType.equalsIgnoreCase("COUNTRY") == true)
	    {
	    	eReturnType = COUNTRY;
	    }
	    else if (strType.equalsIgnoreCase("ORDER1") == true)
	    {
	    	eReturnType = ORDER1;
	    }
	    else if (strType.equalsIgnoreCase("ORDER2") == true)
	    {
	    	eReturnType = ORDER2;
	    }
	    else if (strType.equalsIgnoreCase("ORDER8") == true)
	    {
	    	eReturnType = ORDER8;
	    }
	    else if (strType.equalsIgnoreCase("BUILTUP") == true)
	    {
	    	eReturnType = BUILTUP;
	    }
	    else if (strType.equalsIgnoreCase("CARTO_IDS") == true)
	    {
	    	eReturnType = CARTO_IDS;
	    }
	    else if (strType.equalsIgnoreCase("SPECIAL") == true)
	    {
	    	eReturnType = SPECIAL;
	    }

	    return(eReturnType);
	}
	
	/**
	 * Static overload taking the constant. It returns the same text as name() for each constant,
	 * and "INVALID" for INVALID or null. So toString(convertString(s)) gives the upper-case form
	 * of any known name.
	 */
	public static String toString(CartoToWktSelectionType eType)
	{
	    String strReturnType = "INVALID";
	    
	    if (eType == COUNTRY)
	    {
	    	strReturnType = "COUNTRY";
	    }
	    else if (eType == ORDER1)
	    {
	    	strReturnType = "ORDER1";
	    }
	    else if (eType == ORDER2)
	    {
	    	strReturnType = "ORDER2";
	    }
	    else if (eType == ORDER8)
	    {
	    	strReturnType = "ORDER8";
	    }
	    else if (eType == BUILTUP)
	    {
	    	strReturnType = "BUILTUP";
	    }
	    else if (eType == CARTO_IDS)
	    {
	    	strReturnType = "CARTO_IDS";
	    }
	    else if (eType == SPECIAL)
	    {
	    	strReturnType = "SPECIAL";
	    }
	    
	    return(strReturnType);
	    
	}
}
