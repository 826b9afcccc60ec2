// Stand-in for the outside service framework: a service that describes itself as a product.
package com.hp.mw.csf;

public interface Product
{
    ProductDescriptor getProductDescriptor();
}
