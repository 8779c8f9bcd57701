/*
 * Exposes schedule endpoints under /schedules that delegate to the schedule service: saving a
 * schedule, reading the stored schedule, and listing agents by inbox. Each handler wraps the
 * service Mono with logging hooks for subscription, success and error, then turns a successful
 * outcome into a 200 response. Service errors are logged and passed on unchanged, so none of these
 * endpoints turns a failure into a response of its own.
 */
package com.lanvedor.tws2.controller;

import com.lanvedor.tws2.client.tsa.models.AgentInboxResponse;
import com.lanvedor.tws2.client.tsa.models.TSAScheduleModel;
import com.lanvedor.tws2.service.ScheduleService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/schedules")
public class SchedulesController {

    private ScheduleService scheduleService;

    private static final Logger log = LoggerFactory.getLogger(SchedulesController.class);


    @PostMapping("")
    public Mono<ResponseEntity<String>> saveSchedule(@RequestBody TSAScheduleModel tsaScheduleModel) {
        log.info("[TSA] Inicio de actualización de horario. Datos recibidos: {}", tsaScheduleModel);

        // then discards the service result, so on success the client gets the fixed body "Update
        // Schedules" once saving completes. If the save fails, then never emits and the error
        // reaches the framework instead.
        return scheduleService.saveSchedule(tsaScheduleModel)
                .doOnSubscribe(subscription -> log.debug("[TSA] Proceso de guardado iniciado para Account ID: {}, Inbox ID: {}", tsaScheduleModel.getInbox_id(), tsaScheduleModel.getAccount_id()))
                .doOnSuccess(unused -> log.info("[TSA] Guardado exitoso del horario para Account ID: {}, Inbox ID: {}", tsaScheduleModel.getInbox_id(), tsaScheduleModel.getAccount_id()))
                .doOnError(error -> log.error("[TSA] Error al guardar el horario para Account ID: {}, Inbox ID: {}. Error: {}", tsaScheduleModel.getInbox_id(), tsaScheduleModel.getAccount_id(), error.getMessage(), error))
                .then(Mono.just(ResponseEntity.ok("Update Schedules")));
    }



    @GetMapping("")
    public Mono<ResponseEntity<Object>> getSchedule() {
        log.info("[TSA] Inicio de actualización de horario. Datos: {}");

        // map runs only when the service emits a value, so an empty service Mono yields no
        // ResponseEntity at all.
        return scheduleService.getSchedule()
                .doOnSubscribe(subscription -> log.debug("[TSA] Proceso de guardado iniciado:"))
                .doOnSuccess(unused -> log.info("[TSA] Guardado exitoso del horario"))
                .doOnError(error -> log.error("[TSA] Error al guardar el horario. Error: {}", error.getMessage(), error))
                .map(result -> ResponseEntity.ok().body(result));
    }

    @GetMapping("/all_agent_inbox")
    public Mono<ResponseEntity<List<AgentInboxResponse.AgentInbox>>> getAllAgentByInbox() {
        log.info("[TSA] Inicio de obtencion de agentes. Datos: {}");

        // This follows the same pattern as getSchedule and returns the agent list as the body of a
        // 200 response.
        return scheduleService.getAllAgentByInbox()
                .doOnSubscribe(subscription -> log.debug("[TSA] Proceso de obtencion de agentes iniciado:"))
                .doOnSuccess(unused -> log.info("[TSA] obtencion de agentes exitoso del horario"))
                .doOnError(error -> log.error("[TSA] Error al obtencion de agentes. Error: {}", error.getMessage(), error))
                .map(result -> ResponseEntity.ok().body(result));
    }



    /**
     * This sole constructor is used by Spring to inject the schedule service.
     */
    public SchedulesController(final ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }
}
