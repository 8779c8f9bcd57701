/*
 * Role and conversation status names as public static, non-final strings, plus two fixed Spanish
 * message texts.
 */
package com.lanvedor.tws2.utils;

public class StatusUtil {

    //ROLES
    public static String ROL_SYSTEM = "SYSTEM";
    public static String ROL_USER = "USER";
    /**
     * ROL_THINKAGENT and ST_THINKAGENT hold the same value "THINKAGENT", so a role string and a
     * status string cannot be told apart by value alone.
     */
    public static String ROL_THINKAGENT = "THINKAGENT";

    //STATUS
    public static String ST_NORMAL = "NORMAL";
    public static String ST_LHIA = "LHIA";
    public static String ST_ASESOR = "ASESOR";
    public static String ST_CAMPANA = "CAMPANA";
    public static String ST_THINKAGENT = "THINKAGENT";
    public static String ST_FINALIZAR = "FINALIZAR";
    public static String MSG_SOLICITUD_ASESOR = "Gracias por tu paciencia. Un asesor te atenderá en unos momentos.";
    public static String MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR = "Tu producto de interés ha sido enviado a uno de nuestros asesores. Te responderemos lo más pronto posible para brindarte más información. Por ahora, Marci solo puede ayudarte con mensajes de texto, no con archivos. ¡Si tienes alguna pregunta u otro producto de interés, escríbele!";
}
