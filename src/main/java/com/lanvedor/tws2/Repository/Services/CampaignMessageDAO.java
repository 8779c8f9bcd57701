/*
 * Service layer over two repositories: it saves campaign records, reads a conversation's newest
 * record to extract its message template or user name, lists records not yet sent, and passes
 * daily count reports through. Both string lookups turn a missing record into an empty string, so
 * their callers get a value instead of an empty completion.
 */
package com.lanvedor.tws2.Repository.Services;

import com.lanvedor.tws2.DTO.DailyCountDTO;
import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Repository.CampaignMessageReposotory;
import com.lanvedor.tws2.Repository.CampaignReactiveReportRepository;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class CampaignMessageDAO {
    private static final Logger log = LoggerFactory.getLogger(CampaignMessageDAO.class);
    private final CampaignMessageReposotory campaignMessageReposotory;
    private final CampaignReactiveReportRepository campaignReactiveReportRepository;

    public Mono<CampaignModel> save(CampaignModel campaignModel){
        return campaignMessageReposotory.save(campaignModel);
    }

    /**
     * Takes the conversation's newest record by createdAt. The log hooks only observe, doOnSuccess
     * receives null when nothing was found, and defaultIfEmpty supplies the empty string in that
     * case.
     */
    public Mono<String> findLastMessageTemplateByConversationId(String conversationId){
        return campaignMessageReposotory.findFirstByConversationIdOrderByCreatedAtDesc(conversationId)
                .doOnNext(campaignModel -> log.info("CampaignModel encontrado: {}", campaignModel))
                .doOnSuccess(result -> log.info("Flujo completado con éxito: {}", result))
                .doOnError(error -> log.error("Error en el flujo: {}", error.getMessage()))
                .map(CampaignModel::getMessageTemplate)
                .defaultIfEmpty("");
    }

    /**
     * Collects every record whose send flag is false into one list, which is empty when none
     * match.
     */
    public Mono<List<CampaignModel>> getAllConversationIncident(){
        return campaignMessageReposotory.findBySendFalse().collectList();
    }

    /**
     * Passes the date range straight to the report repository, and no grouping or filtering
     * happens here.
     */
    public Flux<DailyCountDTO> obtenerReporteDiario(LocalDate inicio, LocalDate fin) {
        return campaignReactiveReportRepository.getDailyCounts(inicio, fin);
    }

    /**
     * Looks up the newest record matching both conversation and channel, and returns an empty
     * string when none matches or it has no user name.
     */
    public Mono<String> getLatestAgentUserName(String conversationId, String canal){
        return campaignMessageReposotory.findFirstByConversationIdAndCanalOrderByCreatedAtDesc(conversationId, canal)
                .mapNotNull(CampaignModel::getUserName).defaultIfEmpty("");
    }


    public CampaignMessageDAO(final CampaignMessageReposotory campaignMessageReposotory,
                              final CampaignReactiveReportRepository campaignReactiveReportRepository) {
        this.campaignMessageReposotory = campaignMessageReposotory;
        this.campaignReactiveReportRepository = campaignReactiveReportRepository;
    }
}
