/*
 * Counts documents in the campaign_model collection per UTC calendar day of createdAt, within an
 * inclusive date range, and streams one DailyCountDTO per day. An aggregation pipeline filters on
 * createdAt, projects each document to a year-month-day string, groups on that string with a
 * count, then sorts by it. Sorting that fixed-width string ascending gives chronological order.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.DTO.DailyCountDTO;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

@Repository
@RequiredArgsConstructor
public class CampaignReactiveReportRepository {
    private final ReactiveMongoTemplate reactiveMongoTemplate;

    public Flux<DailyCountDTO> getDailyCounts(LocalDate start, LocalDate end) {
        // The range runs from 00:00:00 UTC on start to the last millisecond of end in UTC, both
        // inclusive, so start equal to end covers one UTC day.
        Date startDate = Date.from(start.atStartOfDay().toInstant(ZoneOffset.UTC));
        Date endDate = Date.from(end.atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC));

        // The match runs first so that only documents inside the range reach the projection and
        // grouping.
        MatchOperation match = Aggregation.match(
                Criteria.where("createdAt").gte(startDate).lte(endDate)
        );

        // The projection keeps only the derived date string. MongoDB formats it in UTC by default,
        // which matches the UTC bounds above.
        ProjectionOperation project = Aggregation.project()
                .andExpression("dateToString('%Y-%m-%d', createdAt)").as("date");

        // The grouping key becomes _id and the count goes into total. Days with no documents
        // produce no entry, so the result can have gaps.
        GroupOperation group = Aggregation.group("date")
                .count().as("total");

        SortOperation sort = Aggregation.sort(Sort.by(Sort.Direction.ASC, "_id"));

        Aggregation aggregation = Aggregation.newAggregation(match, project, group, sort);

        // Each result document becomes a DTO from its _id date string and its total count.
        return reactiveMongoTemplate.aggregate(
                aggregation,
                "campaign_model", // nombre de la colección explícito
                Document.class
        ).map(doc -> new DailyCountDTO(
                doc.getString("_id"),
                doc.getInteger("total").intValue()
        ));
    }
}
