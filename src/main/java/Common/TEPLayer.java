/*
 * One layer of a product orientation, taken from a layer element's type, prompt and zindex
 * attributes.
 */
package Common;

public class TEPLayer {
    public String type;
    public String prompt;
    public String zindex;
}
