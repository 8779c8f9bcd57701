/*
 * Declares reactive schedule saving and lookup, with the lookup typed only as Object, plus a
 * listing of AgentInbox entries.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.client.tsa.models.AgentInboxResponse;
import com.lanvedor.tws2.client.tsa.models.TSAScheduleModel;

import java.util.List;

import reactor.core.publisher.Mono;

public interface ScheduleService {

    Mono<Void> saveSchedule(TSAScheduleModel schedule) ;

    Mono<Object> getSchedule();

    Mono<List<AgentInboxResponse.AgentInbox>> getAllAgentByInbox();
}
