/*
 * Runs queries on HistoryConversationItem through a ReactiveMongoTemplate, all sharing one
 * createdAt range filter. Messages per day and user sessions are counted in memory from the
 * fetched items, while the role count is done by the database. Malformed date text throws
 * DateTimeParseException as soon as a public method is called, when the criteria is built, before
 * any query is subscribed.
 */
package com.lanvedor.tws2.helpers;

import com.lanvedor.tws2.Documents.HistoryConversationItem;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Counts over history_conversation_item for the reports. Dates are yyyy-MM-dd and both days are
 * included.
 */
@Component
@RequiredArgsConstructor
public class HistoryConversationItemHelper {

    private final ReactiveMongoTemplate reactiveMongoTemplate;

    /**
     * Starts at midnight of the first day and stops before midnight after the last, so any time on
     * the end day still counts; an end before the start matches nothing.
     */
    private Criteria createdBetween(String startDate, String endDate) {
        return Criteria.where("createdAt")
                .gte(LocalDate.parse(startDate).atStartOfDay())
                .lt(LocalDate.parse(endDate).plusDays(1).atStartOfDay());
    }

    private Flux<HistoryConversationItem> findItems(String startDate, String endDate) {
        return reactiveMongoTemplate.find(Query.query(createdBetween(startDate, endDate)), HistoryConversationItem.class);
    }

    /**
     * One map per day that has messages, with its date and count, in date order.
     */
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDate, String endDate) {
        // A TreeMap keyed by yyyy-MM-dd text keeps days in date order; days with no items get no
        // entry, and every matching item is loaded to count them.
        return findItems(startDate, endDate)
                .collect(Collectors.groupingBy(item -> item.getCreatedAt().toLocalDate().toString(),
                        TreeMap::new, Collectors.counting()))
                .flatMapIterable(Map::entrySet)
                .map(day -> Map.of("date", day.getKey(), "count", day.getValue()));
    }

    /**
     * User sessions: the distinct pairs of user (idPlatform) and day.
     */
    public Mono<Integer> getUsersCountByDay(String startDate, String endDate) {
        // String.valueOf turns a null idPlatform into the text null, so items without a user count
        // as one user per day; a user active on three days counts three.
        return findItems(startDate, endDate)
                .map(item -> List.of(String.valueOf(item.getIdPlatform()), item.getCreatedAt().toLocalDate()))
                .distinct()
                .count()
                .map(Long::intValue);
    }

    /**
     * Counted in the database without loading items; an empty roles list matches no items.
     */
    public Mono<Integer> getMessagesCountByRoleAndDateRange(String startDate, String endDate, List<String> roles) {
        return reactiveMongoTemplate.count(Query.query(createdBetween(startDate, endDate).and("rol").in(roles)),
                        HistoryConversationItem.class)
                .map(Long::intValue);
    }
}
