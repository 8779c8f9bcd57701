/*
 * A fixed event catalogue in which each constant pairs an event key with two display strings, read
 * through getKey, getTitle and getDescription.
 */
package com.lanvedor.tws2.utils;

public enum EventLhiaEnum {
    VER_CARRITO("VER_CARRITO", "VER CARRITO", "VER CARRITO"),
    REDIRECT_ASESOR("REDIRECT_ASESOR", "REDIRECT_ASESOR", "REDIRECT_ASESOR"),
    AGREGAR_PRODUCTO("ADD_PRODUCT", "*Toca en el botón si deseas agregar al carrito\uD83D\uDC47*", "AGREGAR AL CARRITO"),
    COMPRAR("COMPRAR", "*Toca en el botón si deseas comprar\uD83D\uDC47*", "IR A PAGAR"),
    COMPRAR_CASH("COMPRAR_CASH", "*Toca en el botón si deseas comprar\uD83D\uDC47*", "T. Bancaria/Efectivo"),
    COMPRAR_CREDIT("COMPRAR_CREDIT", "*Toca en el botón si deseas comprar\uD83D\uDC47*", "Ecredit"),
    FINALIZAR("FINALIZAR", "FINALIZAR", "FINALIZAR"),
    ME_INTERESA("ME_INTERESA", "ME INTERESA", "*Toca el botón si te interesa este producto\uD83D\uDC47*"),
    /**
     * The key contains the literal token {CODE}, and nothing in this enum substitutes it.
     */
    ADD_CART_CODE("ADD_CART_{CODE}", "AGREGAR AL CARRITO", "*Toca en el botón si deseas agregar al carrito\uD83D\uDC47*"),
    DETAIL_CODE("DETAIL_{CODE}", "VER DETALLE", "Ver detalle del producto");

    private final String key;
    private final String title;
    private final String description;
    /**
     * Arguments bind in key, title, description order. AGREGAR_PRODUCTO through COMPRAR_CREDIT put
     * the prompt text in title and the button label in description, while ME_INTERESA,
     * ADD_CART_CODE and DETAIL_CODE hold them the other way round.
     */
    EventLhiaEnum(String key, String title, String description) {
        this.key = key;
        this.title = title;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }
}
