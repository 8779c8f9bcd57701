/*
 * Computes response-time statistics for chat reports by measuring the gap between a user's message
 * and an agent's reply within a date range. Each public method first fetches weekly business
 * schedules from TsaApiService and then loads reports from the repository. It shifts each report's
 * UTC timestamps to Ecuador time and classifies the report in processSingleReport as same-day,
 * different-day or no-reply. Same-day waits count elapsed wall-clock time, while cross-day waits
 * count only seconds inside scheduled opening hours (calculateWorkedSeconds). Averages are then
 * truncated to whole seconds and formatted as HH:MM:SS, per day for the first two methods and per
 * agent for the third.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.ReportTimeResponse;
import com.lanvedor.tws2.Repository.ReportTimeResponseRepository;
import com.lanvedor.tws2.client.tsa.TsaApiService;
import com.lanvedor.tws2.client.tsa.models.AgentInboxResponse;
import com.lanvedor.tws2.client.tsa.models.DateTimeResponseDTO;
import com.lanvedor.tws2.client.tsa.models.Schedule;
import com.lanvedor.tws2.service.ReportTimeResponseService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class ReportTimeResponseServiceImpl implements ReportTimeResponseService {

  private static final Logger log =
    LoggerFactory.getLogger(ReportTimeResponseServiceImpl.class);

  private ReportTimeResponseRepository reportTimeResponseRepository;

  private TsaApiService tsaApiService;

  /**
   * One classified report. date is the user's local date and serves as the grouping key. seconds
   * is the measured wait, or -1 when a timestamp is missing. type is one of "mismoDia",
   * "diferenteDia" or "sinRespuesta", the same keys read back when results are assembled.
   */
  private record ResponseResult(LocalDate date, long seconds, String type) {}

  @Override
  public Mono<Map<String, Object>> getListTimeResponse(
    DateTimeResponseDTO dateTimeResponseDTO
  ) {
    log.info(
      "[getListTimeResponse] Iniciando cálculo con DTO: {}",
      dateTimeResponseDTO
    );

    // Schedules are fetched first because cross-day classification needs them, and if that Mono
    // completes empty the flatMap never runs. The timezone shift must happen before
    // classification, since the same-day test compares local dates. Results are then grouped as
    // type, then date, then the list of seconds.
    return tsaApiService
      .getScheduleByTSA(dateTimeResponseDTO)
      .doOnNext(schedules ->
        log.info(
          "[getListTimeResponse] Schedules obtenidos: {}",
          schedules.size()
        )
      )
      .flatMap(schedules ->
        reportTimeResponseRepository
          .findByUserCreatedAtBetween(
            dateTimeResponseDTO.getInitDate(),
            dateTimeResponseDTO.getEndDate()
          )
          .map(this::ajustarFechasAZonaEcuadorIndividual)
          .flatMap(item -> processSingleReport(item, schedules))
          .collect(
            Collectors.groupingBy(
              ResponseResult::type,
              Collectors.groupingBy(
                ResponseResult::date,
                Collectors.mapping(
                  ResponseResult::seconds,
                  Collectors.toList()
                )
              )
            )
          )
          .map(groupedResults -> {
            log.info(
              "[getListTimeResponse] Agrupación reactiva completa."
            );
            // If no reports match, collect still emits an empty map, so each lookup here falls
            // back to an empty map and the output holds three empty lists.
            Map<LocalDate, List<Long>> mismoDiaMap = groupedResults.getOrDefault(
              "mismoDia",
              Collections.emptyMap()
            );
            Map<LocalDate, List<Long>> diferenteDiaMap = groupedResults.getOrDefault(
              "diferenteDia",
              Collections.emptyMap()
            );
            Map<LocalDate, List<Long>> sinRespuestaMap = groupedResults.getOrDefault(
              "sinRespuesta",
              Collections.emptyMap()
            );

            // Splits whole seconds into hours, minutes and seconds, so 3725 gives 01:02:05. Hours
            // are not wrapped at 24.
            Function<Long, String> formatHHMMSS = seconds -> {
              long hrs = seconds / 3600;
              long mins = (seconds % 3600) / 60;
              long secs = seconds % 60;
              return String.format("%02d:%02d:%02d", hrs, mins, secs);
            };
            Function<
              Map<LocalDate, List<Long>>,
              List<Map<String, Object>>
            > transformMap = map ->
              map
                .entrySet()
                .stream()
                .map(e -> {
                  // Negative values (the -1 markers of unanswered reports) are dropped before
                  // averaging, so a day with only unanswered reports averages 0.0. The average is
                  // then truncated, so [100, 251] gives 175.5 and then 175.
                  double rawAvg = e
                    .getValue()
                    .stream()
                    .mapToLong(Long::longValue)
                    .filter(s -> s >= 0)
                    .average()
                    .orElse(0.0);
                  long avg = (long) rawAvg;
                  Map<String, Object> res = new HashMap<>();
                  res.put("fecha", e.getKey().toString());
                  res.put("tiempoPromedioSegundos", avg);
                  // A zero average is shown as "-" rather than 00:00:00.
                  res.put(
                    "tiempoPromedioHHMMSS",
                    avg > 0 ? formatHHMMSS.apply(avg) : "-"
                  );
                  // The count covers every report of the day, including the -1 entries left out of
                  // the average.
                  res.put("cantidad", e.getValue().size());
                  return res;
                })
                .collect(Collectors.toList());

            Map<String, Object> resultado = new HashMap<>();
            resultado.put("mismoDia", transformMap.apply(mismoDiaMap));
            resultado.put("diferenteDia", transformMap.apply(diferenteDiaMap));
            resultado.put("sinRespuesta", transformMap.apply(sinRespuestaMap));
            log.info(
              "[getListTimeResponse] Resultado final generado correctamente."
            );
            return resultado;
          })
          .defaultIfEmpty(Collections.emptyMap())
      );
  }

  /**
   * Classifies one report without any I/O; Mono.just only wraps the result so it fits the
   * surrounding flatMap.
   */
  private Mono<ResponseResult> processSingleReport(
    ReportTimeResponse item,
    List<Schedule> schedules
  ) {
    LocalDateTime userCreatedAt = item.getUserCreatedAt();
    LocalDateTime agentCreatedAt = item.getSecondThinkAgentCreatedAt();

    // A missing timestamp marks the report unanswered. When the user timestamp itself is missing,
    // the date falls back to today in the JVM's default zone.
    if (agentCreatedAt == null || userCreatedAt == null) {
      LocalDate fecha = userCreatedAt != null
        ? userCreatedAt.toLocalDate()
        : LocalDate.now();
      return Mono.just(new ResponseResult(fecha, -1L, "sinRespuesta"));
    }

    LocalDate userDate = userCreatedAt.toLocalDate();
    LocalDate agentDate = agentCreatedAt.toLocalDate();

    // A same-day reply counts full elapsed time regardless of opening hours, so 10:00:00 to
    // 10:04:30 gives 270 seconds.
    if (agentDate.equals(userDate)) {
      Duration total = Duration.between(userCreatedAt, agentCreatedAt);
      return Mono.just(
        new ResponseResult(userDate, total.getSeconds(), "mismoDia")
      );
    } else {
      long workedSeconds = calculateWorkedSeconds(
        userCreatedAt,
        agentCreatedAt,
        schedules
      );
      return Mono.just(
        new ResponseResult(userDate, workedSeconds, "diferenteDia")
      );
    }
  }

  /**
   * Treats the stored timestamps as UTC and overwrites them in place on the given object as
   * Ecuador local time, leaving null timestamps untouched. A single offset, taken from the current
   * instant in America/Guayaquil, is applied to both values.
   */
  private ReportTimeResponse ajustarFechasAZonaEcuadorIndividual(
    ReportTimeResponse item
  ) {
    ZoneId zonaEcuador = ZoneId.of("America/Guayaquil");
    ZoneOffset offsetEcuador = ZonedDateTime
      .now(zonaEcuador)
      .getOffset();
    if (item.getUserCreatedAt() != null) {
      item.setUserCreatedAt(
        item
          .getUserCreatedAt()
          .atOffset(ZoneOffset.UTC)
          .withOffsetSameInstant(offsetEcuador)
          .toLocalDateTime()
      );
    }
    if (item.getSecondThinkAgentCreatedAt() != null) {
      item.setSecondThinkAgentCreatedAt(
        item
          .getSecondThinkAgentCreatedAt()
          .atOffset(ZoneOffset.UTC)
          .withOffsetSameInstant(offsetEcuador)
          .toLocalDateTime()
      );
    }
    return item;
  }

  /**
   * Walks day by day from start to end, adding each day's overlap between [current, end] and that
   * day's open–close window. For example, with start Monday 17:00, end Tuesday 10:00 and both days
   * open 09:00–18:00, Monday adds 3600 and Tuesday adds 09:00–10:00 = 3600, for 7200 in total. A
   * day with no matching schedule, or one closed all day, adds nothing.
   */
  private long calculateWorkedSeconds(
    LocalDateTime start,
    LocalDateTime end,
    List<Schedule> schedules
  ) {
    // AtomicLong lets the lambda below add to a running total, since a lambda cannot reassign a
    // captured local.
    AtomicLong workedSeconds = new AtomicLong(0);
    LocalDateTime current = start;
    while (!current.isAfter(end)) {
      // Maps ISO weekdays (Monday 1 through Sunday 7) to 0–6 with Sunday as 0, which is the
      // numbering schedule entries are compared against.
      int dayOfWeek = current.getDayOfWeek().getValue() % 7;
      LocalDate currentDate = current.toLocalDate();
      LocalDateTime currentCopy = current;

      schedules
        .stream()
        .filter(s -> s.getDayOfWeek().longValue() == dayOfWeek)
        .findFirst()
        .ifPresent(schedule -> {
          if (!schedule.getClosedAllDay()) {
            LocalDateTime open = currentDate.atTime(
              schedule.getOpenHour().intValue(),
              schedule.getOpenMinutes().intValue()
            );
            LocalDateTime close = currentDate.atTime(
              schedule.getCloseHour().intValue(),
              schedule.getCloseMinutes().intValue()
            );

            LocalDateTime effectiveStart = currentCopy.isBefore(open)
              ? open
              : currentCopy;
            // If end falls before opening time, or the start is after closing time, effectiveStart
            // lands after effectiveEnd and the day is skipped below.
            LocalDateTime effectiveEnd = end.isBefore(close) ? end : close;

            if (!effectiveStart.isAfter(effectiveEnd)) {
              Duration d = Duration.between(effectiveStart, effectiveEnd);
              workedSeconds.addAndGet(d.getSeconds());
            }
          }
        });

      // Only the first day starts mid-day, and later days start at midnight so the opening hour
      // bounds them. The loop ends once the next midnight passes end.
      current = current
        .plusDays(1)
        .withHour(0)
        .withMinute(0)
        .withSecond(0)
        .withNano(0);
    }
    return workedSeconds.get();
  }

  @Override
  public Mono<Map<String, Object>> getListTimeResponseByAgentUsername(
    DateTimeResponseDTO dateTimeResponseDTO
  ) {
    log.info(
      "[getListTimeResponseByAgentUsername] Iniciando cálculo con DTO: {}",
      dateTimeResponseDTO
    );

    // Uses the same steps and output shape as getListTimeResponse, but only reports matching the
    // DTO's agent username are loaded.
    return tsaApiService
      .getScheduleByTSA(dateTimeResponseDTO)
      .flatMap(schedules ->
        reportTimeResponseRepository
          .findByAgentUsernameAndUserCreatedAtBetween(
            dateTimeResponseDTO.getAgentUsername(),
            dateTimeResponseDTO.getInitDate(),
            dateTimeResponseDTO.getEndDate()
          )
          .map(this::ajustarFechasAZonaEcuadorIndividual)
          .flatMap(item -> processSingleReport(item, schedules))
          .collect(
            Collectors.groupingBy(
              ResponseResult::type,
              Collectors.groupingBy(
                ResponseResult::date,
                Collectors.mapping(
                  ResponseResult::seconds,
                  Collectors.toList()
                )
              )
            )
          )
          .map(groupedResults -> {
            Map<LocalDate, List<Long>> mismoDiaMap = groupedResults.getOrDefault(
              "mismoDia",
              Collections.emptyMap()
            );
            Map<LocalDate, List<Long>> diferenteDiaMap = groupedResults.getOrDefault(
              "diferenteDia",
              Collections.emptyMap()
            );
            Map<LocalDate, List<Long>> sinRespuestaMap = groupedResults.getOrDefault(
              "sinRespuesta",
              Collections.emptyMap()
            );

            Function<Long, String> formatHHMMSS = seconds -> {
              long hrs = seconds / 3600;
              long mins = (seconds % 3600) / 60;
              long secs = seconds % 60;
              return String.format("%02d:%02d:%02d", hrs, mins, secs);
            };

            Function<
              Map<LocalDate, List<Long>>,
              List<Map<String, Object>>
            > transformMap = map ->
              map
                .entrySet()
                .stream()
                .map(e -> {
                  double rawAvg = e
                    .getValue()
                    .stream()
                    .mapToLong(Long::longValue)
                    .filter(s -> s >= 0)
                    .average()
                    .orElse(0.0);
                  long avg = (long) rawAvg;

                  Map<String, Object> res = new HashMap<>();
                  res.put("fecha", e.getKey().toString());
                  res.put("tiempoPromedioSegundos", avg);
                  res.put(
                    "tiempoPromedioHHMMSS",
                    avg > 0 ? formatHHMMSS.apply(avg) : "-"
                  );
                  res.put("cantidad", e.getValue().size());
                  return res;
                })
                .collect(Collectors.toList());

            Map<String, Object> resultado = new HashMap<>();
            resultado.put("mismoDia", transformMap.apply(mismoDiaMap));
            resultado.put("diferenteDia", transformMap.apply(diferenteDiaMap));
            resultado.put("sinRespuesta", transformMap.apply(sinRespuestaMap));

            return resultado;
          })
      );
  }

  /**
   * Unlike the per-day lambda, zero formats as "00:00:00" here, and only negative input yields
   * "-".
   */
  private String formatHHMMSS(long seconds) {
    if (seconds < 0) return "-";
    long hrs = seconds / 3600;
    long mins = (seconds % 3600) / 60;
    long secs = seconds % 60;
    return String.format("%02d:%02d:%02d", hrs, mins, secs);
  }

  @Override
  public Mono<Map<String, List<Map<String, Object>>>> getListTimeResponseByAllAgents(
    DateTimeResponseDTO dateTimeResponseDTO
  ) {
    log.info(
      "[getListTimeResponseByAllAgents] Iniciando cálculo de promedios por agente."
    );

    // Schedules are fetched once and shared by every agent. flatMap runs the per-agent queries
    // concurrently, so the order inside "promedios" need not follow the agent list.
    return tsaApiService
      .getScheduleByTSA(dateTimeResponseDTO)
      .flatMap(schedules ->
        tsaApiService
          .getAllAgentByInboxByTSAData()
          .doOnNext(agents ->
            log.info(
              "[getListTimeResponseByAllAgents] Agentes encontrados: {}",
              agents.size()
            )
          )
          .flatMapMany(Flux::fromIterable)
          .flatMap(agent ->
            calculateAgentAverages(agent, schedules, dateTimeResponseDTO)
          )
          .collectList()
          .map(results -> {
            Map<String, List<Map<String, Object>>> finalMap = new HashMap<>();
            finalMap.put("promedios", results);
            log.info(
              "[getListTimeResponseByAllAgents] Cálculo de promedios finalizado."
            );
            return finalMap;
          })
          .defaultIfEmpty(Map.of("promedios", Collections.emptyList()))
      );
  }

  /**
   * Builds one agent's summary for the whole date range. The summary holds one average and one
   * count per type, with no per-day breakdown.
   */
  private Mono<Map<String, Object>> calculateAgentAverages(
    AgentInboxResponse.AgentInbox agent,
    List<Schedule> schedules,
    DateTimeResponseDTO dateTimeResponseDTO
  ) {
    String username = agent.getEmail();

    // The agent's email is passed as the username filter. Grouping is by type only, so each list
    // spans all dates. If this chain emits nothing, switchIfEmpty supplies the same keys with zero
    // values in an immutable Map.of.
    return reportTimeResponseRepository
      .findByAgentUsernameAndUserCreatedAtBetween(
        username,
        dateTimeResponseDTO.getInitDate(),
        dateTimeResponseDTO.getEndDate()
      )
      .map(this::ajustarFechasAZonaEcuadorIndividual)
      .flatMap(item -> processSingleReport(item, schedules))
      .collect(
        Collectors.groupingBy(
          ResponseResult::type,
          Collectors.mapping(ResponseResult::seconds, Collectors.toList())
        )
      )
      .map(groupedResults -> {
        Function<List<Long>, Long> calculateAverageSeconds = secondsList -> {
          if (secondsList == null || secondsList.isEmpty()) return 0L;
          double rawAvg = secondsList
            .stream()
            .mapToLong(Long::longValue)
            .filter(s -> s >= 0)
            .average()
            .orElse(0.0);
          return (long) rawAvg;
        };

        List<Long> listMismoDia = groupedResults.getOrDefault(
          "mismoDia",
          Collections.emptyList()
        );
        List<Long> listDiferenteDia = groupedResults.getOrDefault(
          "diferenteDia",
          Collections.emptyList()
        );
        List<Long> listSinRespuesta = groupedResults.getOrDefault(
          "sinRespuesta",
          Collections.emptyList()
        );

        long avgSecondsMismoDia = calculateAverageSeconds.apply(
          listMismoDia
        );
        long avgSecondsDiferenteDia = calculateAverageSeconds.apply(
          listDiferenteDia
        );
        // Unanswered reports carry -1, so their average is fixed at zero and shows as "00:00:00";
        // only their count carries information.
        long avgSecondsSinRespuesta = 0L;

        long countMismoDia = listMismoDia.size();
        long countDiferenteDia = listDiferenteDia.size();
        long countSinRespuesta = listSinRespuesta.size();

        Map<String, Object> agentResult = new HashMap<>();
        agentResult.put("agent", agent.getName());
        agentResult.put("email", agent.getEmail());
        agentResult.put("mismoDia", formatHHMMSS(avgSecondsMismoDia));
        agentResult.put("totalMismoDia", countMismoDia);
        agentResult.put("diferenteDia", formatHHMMSS(avgSecondsDiferenteDia));
        agentResult.put("totalDiferenteDia", countDiferenteDia);
        agentResult.put("sinRespuesta", formatHHMMSS(avgSecondsSinRespuesta));
        agentResult.put("totalSinRespuesta", countSinRespuesta);
        return agentResult;
      })
      .switchIfEmpty(Mono.fromSupplier(() ->
        Map.of(
          "agent",
          agent.getName(),
          "email",
          agent.getEmail(),
          "mismoDia",
          formatHHMMSS(0L),
          "totalMismoDia",
          0L,
          "diferenteDia",
          formatHHMMSS(0L),
          "totalDiferenteDia",
          0L,
          "sinRespuesta",
          formatHHMMSS(0L),
          "totalSinRespuesta",
          0L
        )
      ));
  }

  public ReportTimeResponseServiceImpl(
    final ReportTimeResponseRepository reportTimeResponseRepository,
    final TsaApiService tsaApiService
  ) {
    this.reportTimeResponseRepository = reportTimeResponseRepository;
    this.tsaApiService = tsaApiService;
  }
}
