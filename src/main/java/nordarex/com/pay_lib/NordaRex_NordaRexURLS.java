/*
 * Holds, as a lazily created singleton, the base URLs for the account web service and the vault in
 * each environment. getServiceURL and getVaultURL pick a URL from the production flag first and
 * then from the URLType selector, which defaults to TEST. setURLs writes one pair of URLs into
 * every environment, after which the selection no longer changes the result.
 */
package nordarex.com.pay_lib;

public class NordaRex_NordaRexURLS {

    public enum URLType {TEST, PRODUCTION, HOMOLOGATION}
    private static NordaRex_NordaRexURLS sharedInstance;
    private boolean isProduction;
    private String webServiceURL_Test = "https://conta.test.paylib.example/";
    private String vaultServiceURL_Test = "https://vault.test.paylib.example/";

    private String webServiceURL_Prod = "https://conta.api.paylib.example/";
    private String vaultServiceURL_Prod = "https://vault.api.paylib.example/";

    private String webServiceURL_Homolog = "https://conta.homolog-interna.paylib.example/";
    private String vaultServiceURL_Homolog = "https://vault.homolog-interna.paylib.example/";

    private URLType url = URLType.TEST;

    private NordaRex_NordaRexURLS(){

    }

    public static NordaRex_NordaRexURLS getNordaRexURLS(){
        if(sharedInstance == null){
            sharedInstance = new NordaRex_NordaRexURLS();
        }

        return sharedInstance;
    }

    public void setProduction(boolean production) {
        isProduction = production;
    }

    public String getServiceURL() {

        // The production flag takes precedence: when it is true, the URLType selector is ignored
        // and the production URL is returned.
        if(isProduction) {
            return webServiceURL_Prod;
        }else{
            switch (url) {
                case TEST:
                    return webServiceURL_Test;

                case HOMOLOGATION:
                    return webServiceURL_Homolog;

                case PRODUCTION:
                    return webServiceURL_Prod;

                default:
                    return webServiceURL_Test;
            }
        }
    }

    public String getVaultURL() {
        if(isProduction) {
            return vaultServiceURL_Prod;
        }else{
            switch (url) {
                case TEST:
                    return vaultServiceURL_Test;

                case HOMOLOGATION:
                    return vaultServiceURL_Homolog;

                case PRODUCTION:
                    return vaultServiceURL_Prod;

                default:
                    return vaultServiceURL_Test;
            }
        }
    }

    public void setUrl(URLType url) {
        this.url = url;
    }

    /**
     * Points every environment at the given service and vault URLs (read from resources by
     * NordaRexPayment.initLib).
     */
    public void setURLs(String serviceURL, String vaultURL) {
        // Chained assignment gives all three environments the same value, so after this call
        // getServiceURL and getVaultURL return these URLs whatever the production flag and URLType
        // are.
        webServiceURL_Test = webServiceURL_Homolog = webServiceURL_Prod = serviceURL;
        vaultServiceURL_Test = vaultServiceURL_Homolog = vaultServiceURL_Prod = vaultURL;
    }

}
