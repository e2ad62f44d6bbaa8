/*
 * Plain holder for one name record: an admin id, a language code, an exonym flag and the name
 * text. The constructor sets them to -1, null, false and null.
 */
package com.nokia.cartotowktpoly;

public class CartoToWktName 
{
    private long m_lAdminID;
    private String m_strLanguageCode;
    private boolean m_bIsExonym;
    private String m_strName;

    public CartoToWktName()
    {
        setAdminID(-1);
        setLanguageCode(null);
        setIsExonym(false);
        setName(null);
    }
    
    public long getAdminID() { return m_lAdminID; }
    public void setAdminID(long lAdminID) { this.m_lAdminID = lAdminID; }
    public String getLanguageCode() { return m_strLanguageCode; }
    public void setLanguageCode(String strLanguageCode) { m_strLanguageCode = strLanguageCode; }
    public boolean getIsExonym() { return m_bIsExonym; }
    public void setIsExonym(boolean bIsExonym) { m_bIsExonym = bIsExonym; }
    public String getName() { return m_strName; }
    public void setName(String strName) { m_strName = strName; }
}
