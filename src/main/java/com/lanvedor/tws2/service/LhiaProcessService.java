/*
 * Single operation that takes extracted data and completes with no value once the send finishes.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.data.ExtractData;

import reactor.core.publisher.Mono;

public interface LhiaProcessService {
    Mono<Void> sendMessageLhiaSwitch(ExtractData extractData);
}
