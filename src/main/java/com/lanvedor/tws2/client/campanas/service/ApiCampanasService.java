/*
 * Declares a reactive call that sends a statuses payload and completes with no value.
 */
package com.lanvedor.tws2.client.campanas.service;

import reactor.core.publisher.Mono;

public interface ApiCampanasService {
    Mono<Void> notifyStatusesMessages(Object statusesDto);
}
