/*
 * Forwards schedule and agent requests to TsaApiService and logs around each call. Each method
 * returns the client's Mono with logging attached for subscription, success and error. Errors are
 * logged and still passed on to the subscriber.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.client.tsa.TsaApiService;
import com.lanvedor.tws2.client.tsa.models.AgentInboxResponse;
import com.lanvedor.tws2.client.tsa.models.TSAScheduleModel;
import com.lanvedor.tws2.service.ScheduleService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ScheduleServiceImpl implements ScheduleService {

  private static final Logger log = LoggerFactory.getLogger(
    ScheduleServiceImpl.class
  );

  private TsaApiService tsaApiService;

  @Override
  public Mono<Void> saveSchedule(TSAScheduleModel tsaScheduleModel) {
    log.info(
      "[TSA] Iniciando proceso de guardado vía tsaApiService. Account ID: {}, Inbox ID: {}",
      tsaScheduleModel.getAccount_id(),
      tsaScheduleModel.getInbox_id()
    );

    // then() discards the client's response, so the caller gets an empty Mono that completes on
    // success or fails with the client's error. In the error log, SLF4J treats the trailing
    // Throwable beyond the placeholders as the exception, so its stack trace is logged too.
    return tsaApiService
      .saveScheduleByTSA(tsaScheduleModel)
      .doOnSubscribe(subscription ->
        log.info(
          "[TSA] Llamada a TSA iniciada. Account ID: {}, Inbox ID: {}",
          tsaScheduleModel.getAccount_id(),
          tsaScheduleModel.getInbox_id()
        )
      )
      .doOnSuccess(response ->
        log.info(
          "[TSA] Llamada a TSA completada exitosamente. Account ID: {}, Inbox ID: {}",
          tsaScheduleModel.getAccount_id(),
          tsaScheduleModel.getInbox_id()
        )
      )
      .doOnError(error ->
        log.error(
          "[TSA] Error al llamar a TSA. Account ID: {}, Inbox ID: {}. Error: {}",
          tsaScheduleModel.getAccount_id(),
          tsaScheduleModel.getInbox_id(),
          error.getMessage(),
          error
        )
      )
      .then();
  }

  @Override
  public Mono<Object> getSchedule() {
    log.info("[TSA] Iniciando proceso de guardado vía tsaApiService.");

    // The client's response passes through unchanged and typed only as Object. The "iniciada" line
    // is logged on subscription, not when this method returns.
    return tsaApiService
      .getScheduleByTSAData()
      .doOnSubscribe(subscription ->
        log.info("[TSA] Llamada a TSA iniciada.")
      )
      .doOnSuccess(response ->
        log.info("[TSA] Llamada a TSA completada exitosamente.")
      )
      .doOnError(error ->
        log.error(
          "[TSA] Error al llamar a TSA. Error: {}",
          error.getMessage(),
          error
        )
      );
  }

  @Override
  public Mono<List<AgentInboxResponse.AgentInbox>> getAllAgentByInbox() {
    log.info(
      "[TSA] Iniciando proceso de obtencion de agentes vía tsaApiService."
    );

    return tsaApiService
      .getAllAgentByInboxByTSAData()
      .doOnSubscribe(subscription ->
        log.info("[TSA] Llamada a TSA iniciada.")
      )
      .doOnSuccess(response ->
        log.info("[TSA] Llamada a TSA completada exitosamente.")
      )
      .doOnError(error ->
        log.error(
          "[TSA] Error al llamar a TSA. Error: {}",
          error.getMessage(),
          error
        )
      );
  }

  /**
   * The only constructor, used by Spring to inject the client.
   */
  public ScheduleServiceImpl(final TsaApiService tsaApiService) {
    this.tsaApiService = tsaApiService;
  }
}
