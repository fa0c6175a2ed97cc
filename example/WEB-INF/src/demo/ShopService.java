package demo;

import javax.jws.WebService;

/**
 * A web service of the example: /services/shop?wsdl gives its WSDL, and SOAP calls posted to
 * /services/shop are answered by its methods.
 */
@WebService
public class ShopService {

    public double total(double price, int count) {
        // A plain double product, so 0.1 and 3 give 0.30000000000000004, not 0.3.
        return price * count;
    }
}
