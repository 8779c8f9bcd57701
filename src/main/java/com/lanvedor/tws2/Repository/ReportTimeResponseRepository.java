/*
 * Reactive MongoDB queries over ReportTimeResponse records, filtered by when the user message was
 * created and optionally narrowed to one agent's username.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.ReportTimeResponse;

import java.time.LocalDate;

import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;

public interface ReportTimeResponseRepository extends ReactiveMongoRepository<ReportTimeResponse, String>{
    /**
     * ?0, ?1 and ?2 bind username, startDate and endDate in that order, and both date bounds are
     * inclusive.
     */
    @Query("{ 'secondThinkAgentAgentUsername': ?0, 'userCreatedAt': { $gte: ?1, $lte: ?2 } }")
    Flux<ReportTimeResponse> findByAgentUsernameAndUserCreatedAtBetween(
            String username,
            LocalDate startDate,
            LocalDate endDate
    );

    /**
     * Derived from the method name, this query ignores the agent and filters on the date range
     * alone.
     */
    Flux<ReportTimeResponse> findByUserCreatedAtBetween(LocalDate startDate, LocalDate endDate);
}
