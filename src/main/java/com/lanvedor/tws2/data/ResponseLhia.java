/*
 * Holds a text response together with a list of product records. Lombok generates accessors,
 * equals, hashCode, toString, an empty constructor and an all-fields constructor for both the
 * outer class and the nested class.
 */
package com.lanvedor.tws2.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResponseLhia {
    private String          response;
    private List<Product>   listProductVectorial;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Product{
        private int     id;
        private String  skuId;
        private String  descripcion;
        private String  titulo;
        private String  resumen;
        private String  categoria;
        private String  categoriaGlobal;
        private String  subCategoria;
        private String  tipoProducto;
        private String  marca;
        private String  link;
        private String  imagenUrl;
        /**
         * Both prices are kept as strings, so any arithmetic or comparison needs parsing first.
         */
        private String  precio;
        private String  precioCredito;
        private String  productCategory;
        private int     cantidad;
        private String  template;
    }

}
