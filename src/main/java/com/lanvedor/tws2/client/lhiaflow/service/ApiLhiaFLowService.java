/*
 * Contract for forwarding a LhiaFlowRequest and getting the reply body back as a reactive string.
 */
package com.lanvedor.tws2.client.lhiaflow.service;

import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;

import reactor.core.publisher.Mono;

public interface ApiLhiaFLowService {
	
	Mono<String> sendMesssageToAsesor(LhiaFlowRequest data);
}
