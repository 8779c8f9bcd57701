/*
 * Declares reactive campaign operations: daily counts over a date range, forwarding message
 * statuses from a user response, and the latest agent username for a conversation and channel.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.DTO.DailyCountDTO;
import com.lanvedor.tws2.data.events.UserResponse;

import java.time.LocalDate;
import java.util.List;

import reactor.core.publisher.Mono;

public interface CampaignService {

    Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate startDate, LocalDate endDate);

    Mono<Void> notifyMessageStatuses(UserResponse userResponse);

    Mono<String> getLatestAgentUserName(String conversationId, String canal);
}
