/*
 * Exposes reactive HTTP endpoints under /api for sending WhatsApp text, image, video, document and
 * template messages, reading templates, conversation summaries, image URLs and daily campaign
 * counts. Nearly every handler forwards its input to one injected service and returns that
 * service's Mono untouched, so status, body and error handling come from the service. Only
 * /send-message composes steps itself: it updates conversation state first, sends the text only
 * after that emits a value, and maps the outcome to a JSON map. The controller keeps no mutable
 * state; its five collaborators are final and set once in the constructor.
 */
package com.lanvedor.tws2.controller;

import com.lanvedor.tws2.DTO.DailyCountDTO;
import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Documents.ImagenModel;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ConversationSummaryResponse;
import com.lanvedor.tws2.data.DateConversation;
import com.lanvedor.tws2.data.FileMessageRequestFromHiper;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.templatesMeta.WhatsAppTemplate;
import com.lanvedor.tws2.data.templatesMeta.WhatsAppTemplateRequest;
import com.lanvedor.tws2.service.CampaignService;
import com.lanvedor.tws2.service.HiperService;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.TemplateService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api")
public class WhatsappController {

    /**
     * Shared by all handlers; only /test and /send-message write to it.
     */
    private static final Logger log = LoggerFactory.getLogger(WhatsappController.class);

    private final StateConversationService stateConversationService;

    private final ApiWhatsAppService whatsAppService;

    private final TemplateService templateService;

    private final CampaignService campaignService;

    private final HiperService hiperService;

    /**
     * The body is bound as a plain Object, so no field checks happen here and whatever JSON
     * arrives is handed to the service as is; the client gets an empty response once the returned
     * Mono completes.
     */
    @PostMapping("/asesor")
    public Mono<Void> receiveTemplateMessage(@RequestBody Object request) {
        return hiperService.receiveTemplateMessageFromHiper(request);
    }

    /**
     * Liveness check that touches no service: it logs each call and answers with the fixed map
     * {"status":"success"}.
     */
    @GetMapping("/test")
    public Mono<?> test() {
        Map<String, Object> successResponse = new HashMap<>();
        log.info("ENTRA AL SERVICIO CONSULTADO");
        successResponse.put("status", "success");
        return Mono.just(successResponse);
    }

    /**
     * Sending waits on the state step: if validateAndUpdateChatFromApi completes without a value,
     * flatMap and map never run and the response Mono completes empty. Any error from the state
     * step or the send becomes a 500 with a fixed message, and the cause goes only to the log.
     */
    @PostMapping("/send-message")
    public Mono<ResponseEntity<Map<String, Object>>> sendTextMessageTestHiper(@RequestBody TextMessageRequest req) {
        log.info("Sending message from hiper {}", req.getPhoneNumber());
        return stateConversationService.validateAndUpdateChatFromApi(req)
                .doOnNext(estado -> log.warn("\n\n\nEstado de la conversaci\u00f3n: " + estado + "\n\n\n"))
                .flatMap(estado -> whatsAppService.sendTextMessage(req))
                .map(response -> {
                    Map<String, Object> successResponse = new HashMap<>();
                    successResponse.put("status", "success");
                    successResponse.put("message", "Mensaje de texto enviado correctamente.");
                    return ResponseEntity.ok(successResponse);
                })
                .onErrorResume(e -> {
                    log.error("Failed to send text message: {}", e.getMessage());

                    Map<String, Object> errorResponse = new HashMap<>();
                    errorResponse.put("status", "error");
                    errorResponse.put("error", "Error al enviar el mensaje, contacte al administrador.");
                    return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse));
                });
    }


    /**
     * Same input type as /send-message but skips the conversation-state step and lets the service
     * build the whole response.
     */
    @PostMapping("/sendText")
    public Mono<ResponseEntity<String>> sendTextMessage(@RequestBody TextMessageRequest req) {
        return hiperService.sendTextMessage(req);
    }

    /**
     * Image, video and document endpoints share one request type and differ only in which service
     * method receives it.
     */
    @PostMapping("/sendImage")
    public Mono<ResponseEntity<String>> sendImageMessageReactive(
            @RequestBody FileMessageRequestFromHiper imageMessageRequest) {
        return hiperService.sendImageMessageReactive(imageMessageRequest);
    }

    @PostMapping("/sendVideo")
    public Mono<ResponseEntity<String>> sendVideoMessageReactive(
            @RequestBody FileMessageRequestFromHiper videoMessageRequest) {
        return hiperService.sendVideoMessageReactive(videoMessageRequest);
    }

    @PostMapping("/sendDocument")
    public Mono<ResponseEntity<String>> sendDocumentMessageReactive(
            @RequestBody FileMessageRequestFromHiper documentMessageRequest) {
        return hiperService.sendDocumentMessageReactive(documentMessageRequest);
    }

    /**
     * The declared checked exception is never thrown by this body; any failure arrives through the
     * Mono.
     */
    @GetMapping("/templates")
    public Mono<List<WhatsAppTemplate>> getTemplates() throws Exception {
        return templateService.getTemplates();
    }

    /**
     * The id is passed on as the raw path text without checks.
     */
    @GetMapping("/templates/{id}")
    public Mono<WhatsAppTemplate> getTemplateById(
            @PathVariable(value = "id", required = true) String id) {
        return templateService.getTemplateById(id);
    }

    @PostMapping("/send-template")
    public Mono<Void> sendTemplate(@RequestBody WhatsAppTemplateRequest request) {
        return templateService.sendMessageFromTemplate(request);
    }

    /**
     * Only the two date fields of the body are read and passed as start then end.
     */
    @PostMapping(value = "/analytics-conversation", produces = APPLICATION_JSON_VALUE)
    public Mono<ConversationSummaryResponse> getConversationSummary(@RequestBody DateConversation dateConversation) {

        return templateService.getConversationSummary(dateConversation.getFecha_inicio(),
                dateConversation.getFecha_fin());
    }

    @GetMapping("/conversations-incidents")
    public Mono<List<CampaignModel>> getAllConversationIncident(){
        return  templateService.getAllConversationIncident();
    }

    /**
     * Only idImagen and urlImagen are taken from the posted model; any other field it carries is
     * ignored.
     */
    @PostMapping("/imagen-url")
    public Mono<ImagenModel> guardarImagen(@RequestBody ImagenModel body) {
        return templateService.guardarUrlImagen(body.getIdImagen(), body.getUrlImagen());
    }

    @GetMapping("/imagen-url/{id}")
    public Mono<String> obtenerImagen(@PathVariable String id){
        return templateService.obtenerUrlImagen(id);
    }

    /**
     * Both keys must hold ISO year-month-day text; a missing key or other format makes
     * LocalDate.parse throw before any Mono is built, so the failure happens outside the reactive
     * chain.
     */
    @PostMapping("/campaigns-count")
    public Mono<List<DailyCountDTO>> getAllCampaigns(@RequestBody Map<String, String> body) {
        LocalDate initDate = LocalDate.parse(body.get("initDate"));
        LocalDate endDate = LocalDate.parse(body.get("endDate"));


        return campaignService.obtenerListaDeCompanasPorFecha(initDate, endDate);
    }

    /**
     * Constructor injection: every dependency is required at creation and assigned once.
     */
    public WhatsappController(final StateConversationService stateConversationService,
            final ApiWhatsAppService whatsAppService, final TemplateService templateService,
            final CampaignService campaignService, final HiperService hiperService) {
        this.stateConversationService = stateConversationService;
        this.whatsAppService = whatsAppService;
        this.templateService = templateService;
        this.campaignService = campaignService;
        this.hiperService = hiperService;
    }
}
