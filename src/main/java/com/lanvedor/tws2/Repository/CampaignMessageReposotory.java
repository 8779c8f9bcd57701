/*
 * Reactive MongoDB repository for CampaignModel keyed by String, where Spring Data derives each
 * query from its method name.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.CampaignModel;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CampaignMessageReposotory extends ReactiveMongoRepository<CampaignModel, String>{
    Mono<CampaignModel> findFirstByConversationIdOrderByCreatedAtDesc(String UID);
    /**
     * Emits every record whose send flag is false.
     */
    Flux<CampaignModel> findBySendFalse();
    Mono<CampaignModel> findFirstByConversationIdAndCanalOrderByCreatedAtDesc(String idPlatform, String canal);

}
