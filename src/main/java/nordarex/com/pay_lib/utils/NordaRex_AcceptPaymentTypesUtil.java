/*
 * Process-wide store of the accepted card brand IDs and payment types, loaded once from Paper's
 * default book when the singleton is first built and written back on every set. Each getter
 * returns the stored list, or a library default when the stored list is missing or empty.
 */
package nordarex.com.pay_lib.utils;

import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_BrandIdArray;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.PAYTYPE;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;

public class NordaRex_AcceptPaymentTypesUtil {

    private static NordaRex_AcceptPaymentTypesUtil instance;
    private Book userBook;
    private NordaRex_BrandIdArray brandIds;
    private ArrayList<PAYTYPE> paytypes;

    public static NordaRex_AcceptPaymentTypesUtil getInstance() {
        if (instance == null)
            instance = new NordaRex_AcceptPaymentTypesUtil();
        return instance;
    }


    /**
     * An empty list is persisted as given, but it makes getBrandIds fall back to the accepted-card
     * defaults.
     */
    public void setBrandId(ArrayList<Integer> value) {
        brandIds.setBrandIds(value);
        userBook.write("brandIds",brandIds);
    }

    public ArrayList<Integer> getBrandIds() {
        if (brandIds.getBrandIds() == null || brandIds.getBrandIds().size() == 0)
            return NordaRex_AcceptedCards.getInstance().getAcceptedCards();
        else
            return brandIds.getBrandIds();
    }

    public boolean listContainsBrandId(byte brandId) {
        // The byte is boxed as Integer so that equals can match the stored Integer values.
        return getInstance().getBrandIds().contains(Integer.valueOf(brandId));
    }

    public ArrayList<PAYTYPE> getPaytypes() {

        if (paytypes == null || paytypes.size() == 0) {
            return NordaRex_Lib4all.getPaymentType();
        } else {
            return paytypes;
        }

    }

    public void setPaytypes(ArrayList<PAYTYPE> paytypes) {

        this.paytypes = paytypes;
        userBook.write("payTypes", paytypes);

    }

    private NordaRex_AcceptPaymentTypesUtil() {
         userBook = Paper.book();
        // The defaults apply only when a key has never been written.
        brandIds = userBook.read("brandIds", new NordaRex_BrandIdArray());
        paytypes = userBook.read("payTypes", new ArrayList<PAYTYPE>());
    }
}
