/*
 * Contract for closing a Hiper PBX conversation identified by room id.
 */
package com.lanvedor.tws2.client.hiper.service;

import reactor.core.publisher.Mono;

public interface HiperApiService {

	Mono<String> closeConversationOnHiperPbx(String roomId);
}
