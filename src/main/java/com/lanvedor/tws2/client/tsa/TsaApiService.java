/*
 * Declares the asynchronous operations on the TSA side: sending a message with a callback id,
 * closing a conversation, reading and saving schedules, and listing agents per inbox. Each result
 * comes back as a Reactor Mono.
 */
package com.lanvedor.tws2.client.tsa;

import com.lanvedor.tws2.client.tsa.models.AgentInboxResponse;
import com.lanvedor.tws2.client.tsa.models.DateTimeResponseDTO;
import com.lanvedor.tws2.client.tsa.models.ResponseMessageEvent;
import com.lanvedor.tws2.client.tsa.models.Schedule;
import com.lanvedor.tws2.client.tsa.models.TSAScheduleModel;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;

import java.util.List;

import reactor.core.publisher.Mono;

public interface TsaApiService {

        Mono<ResponseMessageEvent> sendMesssageToAsesor(RequestMessageModel requestMessageModel, String callbackId);
        Mono<String> closeConvesation(String identifier) ;
        Mono<List<Schedule>> getScheduleByTSA(DateTimeResponseDTO dtoResponse);
        Mono<String> saveScheduleByTSA(TSAScheduleModel schedule);
        /**
         * Unlike getScheduleByTSA, this takes no filter and its result is an untyped Object.
         */
        Mono<Object> getScheduleByTSAData();
        Mono<List<AgentInboxResponse.AgentInbox>> getAllAgentByInboxByTSAData();
}
