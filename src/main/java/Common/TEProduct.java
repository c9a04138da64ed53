/*
 * A product that CProducts reads from its package folder: its id, name, icon, plucode, prices and
 * layers for each orientation.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

public class TEProduct {
    public String productid;
    public String name;
    public String icon;
    public String productfolder;
    public String plucode;
    public List<TEPPrice> price = new ArrayList<>();
    public TEPAR landscape;
    public TEPAR portrait;
}
