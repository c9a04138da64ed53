package Common;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a product in one orientation, landscape or portrait.
 */
public class TEPAR {
    public List<TEPLayer> layer = new ArrayList<>();
}
