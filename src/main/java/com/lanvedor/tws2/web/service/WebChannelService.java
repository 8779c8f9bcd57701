package com.lanvedor.tws2.web.service;

import com.lanvedor.tws2.client.lhiaflow.MarcimexCallbackResponse;

import reactor.core.publisher.Mono;

public interface WebChannelService {

    /**
     * Posts an advisor's message for a web conversation to the Botpress web channel.
     */
    Mono<String> sendMessageToBotpressWeb(MarcimexCallbackResponse message);
}
