/*
 * One price from a product's teplate.xml, parsed from the text of a price element.
 */
package Common;

public class TEPPrice {
    public double price;
}
