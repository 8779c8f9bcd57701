/*
 * Classifies chat events that ask to move a conversation elsewhere and resolves the callback
 * channel for each from environment properties. An event is trimmed and matched by prefix to pick
 * a family, tsa or hiper, then by exact name within that family. Names with no exact match use the
 * family's default property.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.service.RedirectConversationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class RedirectConversationServiceImpl implements RedirectConversationService {

    private static final Logger log = LoggerFactory.getLogger(RedirectConversationServiceImpl.class);
    private final Environment env;

    /**
     * Null is never a redirect here, although getChannelFromChangeEvent maps null to the default
     * TSA channel.
     */
    @Override
    public boolean isEventRedirect(String event) {
        if((event == null)){
           return false;
        }
        event=event.trim();
        return (event.startsWith("redirect_conversation_to_tsa"))||(event.startsWith("redirect_conversation_to_hiper"));
    }

    /**
     * Expects a non-null, trimmed event. Only the ventas event has its own property, and every
     * other name, such as redirect_conversation_to_tsa_x, uses tsa.canal.callback.default.
     */
    private String getCanalesTsa(String event){
        String channel;
        switch(event){
            case "redirect_conversation_to_tsa_ventas":
                channel= env.getProperty("tsa.canal.callback.ventas");
                break;
            default:
                channel= env.getProperty("tsa.canal.callback.default");
                break;
        }
        return channel;
    }

    /**
     * Takes the same kind of input as getCanalesTsa. Unmatched hiper events use
     * lhiaflow.callback.atencion rather than a canal.callback property.
     */
    private String getCanalesHiper(String event){
       String channel;
        switch(event){
            case "redirect_conversation_to_hiper_atencion_cliente":
                channel= env.getProperty("canal.callback.atencion_cliente");
                break;
            case "redirect_conversation_to_hiper_cobranzas":
                channel= env.getProperty("canal.callback.cobranzas");
                break;
            case "redirect_conversation_to_hiper_servicio_tecnico":
                channel= env.getProperty("canal.callback.servicio_tecnico");
                break;
            default:
                channel= env.getProperty("lhiaflow.callback.atencion");
                break;
        }
    return channel;
    }

    /**
     * The event is trimmed before calling the helpers because their switches compare whole
     * strings. An event with neither prefix returns null.
     */
    @Override
    public String getChannelFromChangeEvent(String event) {
        if(event==null){
            return env.getProperty("tsa.canal.callback.default");
        }else if (event.trim().startsWith("redirect_conversation_to_tsa")){
            return getCanalesTsa(event.trim());
        }
        else if ((event.trim().startsWith("redirect_conversation_to_hiper"))) {
            return getCanalesHiper(event.trim());
        }
        else{
            return null;
        }
    }

    public RedirectConversationServiceImpl(final Environment env) {
        this.env = env;
    }
}
