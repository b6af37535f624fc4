/*
 * Wraps a list of Integer ids. getBrandIds returns the list itself, so edits through it change the
 * stored object, and setBrandIds replaces the reference without copying.
 */
package nordarex.com.pay_lib;

import java.util.ArrayList;

/**
 * The accepted card brand ids, kept in Paper under "brandIds". Empty until set.
 */
public class NordaRex_BrandIdArray {

    private ArrayList<Integer> brandIds;

    public NordaRex_BrandIdArray() {
        brandIds = new ArrayList<>();
    }

    public ArrayList<Integer> getBrandIds() {
        return brandIds;
    }

    public void setBrandIds(ArrayList<Integer> brandIds) {
        this.brandIds = brandIds;
    }
}
