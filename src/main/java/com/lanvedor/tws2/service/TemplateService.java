/*
 * Declares a reactive contract for templates, conversation summaries, campaigns and image URLs.
 * Every method returns a Mono, so each result or failure reaches the caller as a single
 * asynchronous signal.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Documents.ImagenModel;
import com.lanvedor.tws2.data.ConversationSummaryResponse;
import com.lanvedor.tws2.data.templatesMeta.WhatsAppTemplate;
import com.lanvedor.tws2.data.templatesMeta.WhatsAppTemplateRequest;

import java.util.Date;
import java.util.List;

import reactor.core.publisher.Mono;

public interface TemplateService {

    Mono<List<WhatsAppTemplate>> getTemplates();

    Mono<WhatsAppTemplate> getTemplateById(String id);

    /**
     * Completes with no value, so completion or an error is the only outcome the caller sees.
     */
    Mono<Void> sendMessageFromTemplate(WhatsAppTemplateRequest request);

    Mono<ConversationSummaryResponse> getConversationSummary(Date fechaInicio, Date fechaFin);

    Mono<List<CampaignModel>> getAllConversationIncident();

    /**
     * Takes the same String id as obtenerUrlImagen but yields an ImagenModel rather than the bare
     * URL string.
     */
    Mono<ImagenModel> guardarUrlImagen(String id, String url);

    Mono<String> obtenerUrlImagen(String id);
}
