/*
 * One registration's details, which CXml writes out as registration XML and user data XML.
 */
package Common;

public class TEPReg {
    public int regid;
    public String code;
    public String email;
    public String name;
    public String lastname;
    public String phone;
    public String postalcode;
    public boolean optin;
    public int attempts;
}
