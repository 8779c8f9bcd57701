/*
 * Declares the asynchronous calls to the Lhia side: sending messages and events, getting a token
 * and signing out, transcribing audio and describing an image. Each result comes back as a Reactor
 * Mono holding at most one value.
 */
package com.lanvedor.tws2.client.lhia.service;

import com.lanvedor.tws2.data.RequestQuestionLhia;
import com.lanvedor.tws2.data.ResponseLhia;
import com.lanvedor.tws2.data.ResponseLhiaEvent;
import com.lanvedor.tws2.data.TokenKeyCloakModel;

import reactor.core.publisher.Mono;

public interface ApiLhiaService {
    Mono<ResponseLhia> sendMesssageToLhia(RequestQuestionLhia requestQuestionLhia, String token);
    Mono<ResponseLhiaEvent> sendEventToLhia(RequestQuestionLhia requestQuestionLhia, String token);
    Mono<TokenKeyCloakModel> getToken();
    Mono<String> getSignOut(String refreshToken);
    Mono<String> transcribeAudio(byte[] audioFile);
    Mono<String> describeImage(String imageUrl, String token);

}
