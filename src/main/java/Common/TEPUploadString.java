/*
 * One part of CNetwork's multipart POST: the form field name, the file name and the XML text that
 * is sent.
 */
package Common;

public class TEPUploadString {
    public String field;
    public String filename;
    public String data;
}
