/*
 * Holds string constants for conversation event names, redirect targets, upper-case marker texts
 * for deleted, closed and accepted chats, and fixed Spanish texts about contacting an advisor. The
 * one method passes an event string through unchanged.
 */
package com.lanvedor.tws2.utils;

public class EventsUtils {

    public static final String EVT_NEW_MESSAGE_DELIVERED = "message_new_delivered";
    public static final String EVT_NEW_CONVERSATION_OPENED = "new_conversation_opened";

    /**
     * Every redirect event shares the prefix redirect_conversation_to_ followed by a target
     * suffix, and some targets add a further suffix after it.
     */
    public static final String EVT_REDIRECT_CONVERSATION_TO_TSA = "redirect_conversation_to_tsa";
    public static final String EVT_REDIRECT_CONVERSATION_TO_TSA_VENTAS = "redirect_conversation_to_tsa_ventas";
    public static final String EVT_REDIRECT_CONVERSATION_TO_HIPER = "redirect_conversation_to_hiper";
    public static final String EVT_REDIRECT_CONVERSATION_TO_HIPER_ATENCION_CLIENTE = "redirect_conversation_to_hiper_atencion_cliente";
    public static final String EVT_REDIRECT_CONVERSATION_TO_HIPER_COBRANZAS = "redirect_conversation_to_hiper_cobranzas";
    public static final String EVT_REDIRECT_CONVERSATION_TO_HIPER_SERVICIO_TECNICO = "redirect_conversation_to_hiper_servicio_tecnico";

    /**
     * These marker texts are all upper case, unlike the mixed-case message texts from
     * SOLICITUD_ASESOR onward.
     */
    public static final String MENSAJE_ELIMINADO = "ESTE MENSAJE SE HA ELIMINADO";
    public static final String CHAT_CERRADO_TSA = "POR FAVOR CALIFICA ESTA CONVERSACI";
    public static final String CHAT_CERRADO_HIPER = "EL CHAT FUE CERRADO";
    public static final String EVT_END_CONVERSATION_BOTPRESS = "close_conversation_bot";
    public static final String CONVERSATION_STARTED = "EL CHAT FUE ACEPTADO";
    public static final String SOLICITUD_ASESOR = "En un momento un asesor se pondrá en contacto contigo ⏳";
    public static final String DIRECCION_CLIENTE_ASESOR = "Hola, necesito ayuda de un asesor.";
    public static final String REDIRECCION_LHIA_ASESOR = "Hola, este usuario fue dirigido a ti por Marci y ahora requiere asistencia personalizada.";

    /**
     * Returns the event string unchanged, so the destination channel is the event name itself, and
     * a null input gives a null result.
     */
    public static String identificarCanalDestino(String event){
        return event;
    }

}
