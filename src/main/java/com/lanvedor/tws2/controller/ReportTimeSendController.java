/*
 * Exposes three POST endpoints under /report-time-response. Each accepts a JSON date-time request
 * body, hands it unchanged to the report service, and returns the service's Mono as the response
 * body. The controller does no validation or transformation of its own, and all report logic lives
 * in the service.
 */
package com.lanvedor.tws2.controller;

import com.lanvedor.tws2.client.tsa.models.DateTimeResponseDTO;
import com.lanvedor.tws2.service.ReportTimeResponseService;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Data
@RequestMapping("/report-time-response")
public class ReportTimeSendController {

    private static final Logger log = LoggerFactory.getLogger(ReportTimeSendController.class);

    private ReportTimeResponseService viewReportTimeSendService;

    @PostMapping(consumes = "application/json")
    public Mono<Map<String ,Object>> getTimeResponse(@RequestBody DateTimeResponseDTO body) {
        return viewReportTimeSendService.getListTimeResponse(body);
    }

    /**
     * Endpoint para obtener el tiempo de respuesta de un agente específico.
     */
    @PostMapping(value = "/agent", consumes = "application/json")
    public Mono<Map<String, Object>> getTimeResponseAgent(@RequestBody DateTimeResponseDTO body) {
        return viewReportTimeSendService.getListTimeResponseByAgentUsername(body);
    }

    /**
     * The result is a map whose values are lists of per-agent rows. The log line runs each time
     * the handler is called, before the returned Mono is subscribed.
     */
    @PostMapping(value = "/allAgentReportPromedio", consumes = "application/json")
    public Mono<Map<String, List<Map<String, Object>>>> getAgentReportForEveryAgent(@RequestBody DateTimeResponseDTO body) {
        // Aquí agregamos un log para indicar la generación del reporte
        log.info("Request received to generate total agent response time report.");
        return viewReportTimeSendService.getListTimeResponseByAllAgents(body);
    }



    /**
     * As the only explicit constructor, this is what Spring uses to inject the service.
     */
    public ReportTimeSendController(final ReportTimeResponseService viewReportTimeSendService) {
        this.viewReportTimeSendService = viewReportTimeSendService;
    }
}
