/*
 * Declares response-time reports built from one DateTimeResponseDTO: an overall map, a map for one
 * agent username, and a map of lists of row maps.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.client.tsa.models.DateTimeResponseDTO;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

public interface ReportTimeResponseService {

    Mono<Map<String, Object>> getListTimeResponse(DateTimeResponseDTO request);

    Mono<Map<String, Object>> getListTimeResponseByAgentUsername(DateTimeResponseDTO request);

    Mono<Map<String, List<Map<String, Object>>>> getListTimeResponseByAllAgents(DateTimeResponseDTO request);
}
