/*
 * Formats captions from a ResponseLhia.Product: either a summary with a bold description, a price
 * line and the link, or the product's own template passed to Utils.truncateString with a limit of
 * 1024.
 */
package com.lanvedor.tws2.utils;

import com.lanvedor.tws2.data.ResponseLhia;

public class BuildLhiaMessageUtils {

    public static String captionListProducts(ResponseLhia.Product product) {
        StringBuilder template = new StringBuilder();

        template.append("*").append(product.getDescripcion()).append("*").append("\n\n")
                .append("Oferta de Contado o Tarjeta: ").append(product.getPrecio()).append("\n")
                .append(product.getLink());
        return template.toString();
    }

    public static String captionListProductsDetail(ResponseLhia.Product product) {
        return Utils.truncateString(product.getTemplate(), 1024);
    }

}
