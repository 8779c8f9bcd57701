/*
 * Contract for posting a payload to the webhook and emitting its response body.
 */
package com.lanvedor.tws2.client.botpress.service;

import reactor.core.publisher.Mono;

public interface ApiBotpressService {
    Mono<String> notifyWebHook(Object data);
}
