package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.service.ChatMarkdownService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Repository
@RequiredArgsConstructor
public class HistoryConversationItemReactive {

    private final HistoryConversationItemRepository historyConversationItemRepository;
    private final ChatMarkdownService chatMarkdownService;

    /**
     * Obtiene el historial de mensajes limitado por un marcador de inicio
     *
     * @param idPlatform ID de la plataforma
     * @param chatEvent Mensaje marcador que indica el inicio de la conversación
     * @return Flux con los mensajes de la conversación
     */
    private Flux<HistoryConversationItem> obtenerHistorialLimitado(String idPlatform, String chatEvent) {
        // Calcular la fecha de hace 24 horas
        LocalDateTime hace24Horas = LocalDateTime.now().minusHours(24);
        
        // Primero obtenemos todos los mensajes desde hace 24 horas
        return historyConversationItemRepository
                .findByIdPlatformAndCreatedAtAfterOrderByCreatedAtDesc(idPlatform, hace24Horas)
                .collectList()
                .flatMapMany(lista -> {
                    // The list arrives newest first. Messages are kept from the newest back to and
                    // including the first marker. If no marker exists, every message from the last
                    // 24 hours is kept.
                    List<HistoryConversationItem> resultado = new ArrayList<>();
                    
                    // Procesamos la lista para incluir mensajes hasta el marcador
                    for (HistoryConversationItem mensaje : lista) {
                        // The message is added before the marker check, so the marker message
                        // itself ends the result.
                        resultado.add(mensaje);
                        
                        // Only the message is upper-cased, so chatEvent must already be upper case
                        // or it never matches.
                        if (mensaje.getMessage() != null && 
                            mensaje.getMessage().toUpperCase().startsWith(chatEvent)) {
                            
                            // Encontramos el marcador, devolvemos lo que tenemos hasta ahora
                            break;
                        }
                    }
                    
                    // The result stays newest first.
                    return Flux.fromIterable(resultado);
                });
    }

    /**
     * Renders the conversation since the acceptance marker as Markdown. An empty history completes
     * empty rather than with the fallback text. Any fetch or rendering error becomes the fixed
     * fallback string.
     */
    public Mono<String> getConversationHistoryOnMarkDownEstructure(String title, String conversationId) {
        return obtenerHistorialLimitado(conversationId, "EL CHAT FUE ACEPTADO")
                .collectList()
                .flatMap(mensajes -> {
                    if (mensajes.isEmpty()) {
                        return Mono.empty();
                    }
                    return chatMarkdownService.generarConversacionMarkdown(title, mensajes);
                })
                .onErrorResume(e -> {
                    log.error("Error al obtener el historial limitado", e);
                    return Mono.just("NO SE PUDO OBTENER EL HISTORIAL");
                });
    }

    /**
     * This is the same as the Markdown variant, with the same empty and error behaviour, but it
     * renders plain text.
     */
    public Mono<String> getConversationHistoryEstructure(String title, String conversationId) {
        return obtenerHistorialLimitado(conversationId, "EL CHAT FUE ACEPTADO")
                .collectList()
                .flatMap(mensajes -> {
                    if (mensajes.isEmpty()) {
                        return Mono.empty();
                    }
                    return chatMarkdownService.generarConversacionSinMarkdown(title, mensajes);
                })
                .onErrorResume(e -> {
                    log.error("Error al obtener el historial limitado", e);
                    return Mono.just("NO SE PUDO OBTENER EL HISTORIAL");
                });
    }

}
