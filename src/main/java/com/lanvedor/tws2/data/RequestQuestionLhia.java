/*
 * Lombok bean with six string fields, question through activity, none of them checked here.
 */
package com.lanvedor.tws2.data;

import lombok.Data;

@Data
public class RequestQuestionLhia {
    private String question;
    private String descripcion;
    private String usuario;
    private String idPlatform;
    private String platform;
    private String activity;
}
