/*
 * Turns message-template data from the WhatsApp API service into local template objects, sends
 * template messages and records the outcome. A send builds header and body components from the
 * request, normalizes the phone number, resolves the advisor channel from environment properties
 * and calls the API. On success it updates conversation state and then saves a history item; on
 * failure it logs the error and stores a campaign record marked as not sent. Lookup by id reuses
 * the full template list and attaches a stored image URL when one exists. Incident listings
 * replace known channel identifiers with titles from a fixed static map.
 */
package com.lanvedor.tws2.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Documents.ImagenModel;
import com.lanvedor.tws2.Repository.ImagenMessageRepository;
import com.lanvedor.tws2.Repository.Services.CampaignMessageDAO;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ConversationSummaryResponse;
import com.lanvedor.tws2.data.campaigns.whatsapp.ComponentWhatsapp;
import com.lanvedor.tws2.data.campaigns.whatsapp.TemplateWhatsApp;
import com.lanvedor.tws2.data.campaigns.whatsapp.WhatsAppCampaignModel;
import com.lanvedor.tws2.data.templatesMeta.WhatsAppTemplate;
import com.lanvedor.tws2.data.templatesMeta.WhatsAppTemplateRequest;
import com.lanvedor.tws2.exceptions.TemplateNotFoundException;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.TemplateService;
import com.lanvedor.tws2.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class TemplateServiceImpl implements TemplateService {

  private static final Logger log = LoggerFactory.getLogger(TemplateServiceImpl.class);
  private final ApiWhatsAppService whatsAppService;
  private final StateConversationService stateConversationService;
  private final HistoryConversationItemService historyConversationItemService;
  /**
   * Holds the channel callback properties that getCanal reads on every send.
   */
  private final Environment env;
  private final CampaignMessageDAO campaignMessageDAO;
  private final ObjectMapper objectMapper;
  private final ImagenMessageRepository imagenRepository;





  /**
   * Filled once in the static block below and only read afterwards, by getAllConversationIncident.
   * Keys are channel identifiers as stored on campaign records, and values are the titles shown in
   * their place.
   */
  private static final Map<String, String> CHANNEL_TITLES = new HashMap<>();

  static {
    CHANNEL_TITLES.put("45fe8e1646aa61-e0901b1abd129c-68dc0ee3ddd74d", "ATENCIÓN CLIENTE");
    CHANNEL_TITLES.put("6bf1a1f91cd9b8-b7720508e294b9-0d07ec71d2be65", "COBRANZAS");
    CHANNEL_TITLES.put("4f6e419d3a8b25-6dbdcf5ab9486b-62ec01ee0ab6bc", "VENTAS");
    CHANNEL_TITLES.put("62e80355d4463f-bf7e415142af71-5e24020cef4625", "SERVICIO TÉCNICO");
  }

  @Override
  public Mono<List<WhatsAppTemplate>> getTemplates() {
    log.info("FILTER ALL TEMPLATES");

    // Rebuilds each returned template as a WhatsAppTemplate, copying name, language, status,
    // category and id, and for each component its type, text and format. No other component data
    // is carried over.
    return whatsAppService.getTemplates().flatMap(data -> {
      try {
        List<WhatsAppTemplate> templates = new ArrayList<>();

        // A missing response or a missing data list yields an empty list rather than an error.
        if (data == null || data.getData() == null) {
          return Mono.just(templates);
        }

        for (var templateNode : data.getData()) {
          WhatsAppTemplate template = new WhatsAppTemplate();
          template.setName(templateNode.getName());
          template.setLanguage(templateNode.getLanguage());
          template.setStatus(templateNode.getStatus());
          template.setCategory(templateNode.getCategory());
          template.setId(templateNode.getId());

          List<WhatsAppTemplate.Component> components = new ArrayList<>();

          for (var componentNode : templateNode.getComponents()) {
            WhatsAppTemplate.Component component = new WhatsAppTemplate.Component();
            component.setType(componentNode.getType());
            component.setText(componentNode.getText());
            component.setFormat(componentNode.getFormat());

            components.add(component);
          }

          template.setComponents(components);
          templates.add(template);
        }

        return Mono.just(templates);
      } catch (Exception e) {
        // Any failure while copying is logged with its cause and surfaced as a generic
        // RuntimeException inside the Mono.
        log.error("Error parsing templates", e);
        return Mono.error(new RuntimeException("Error parsing templates"));
      }
    });
  }

  @Override
  public Mono<WhatsAppTemplate> getTemplateById(final String id) {
    // Fetches the whole template list and keeps the first template whose id equals the argument.
    // If nothing matches, the result is a TemplateNotFoundException rather than an empty Mono.
    final Mono<WhatsAppTemplate> monoTemplate = this.getTemplates().flatMapMany(Flux::fromIterable)
        .filter(template -> template.getId().equals(id)).next()
        .switchIfEmpty(Mono.error(new TemplateNotFoundException(id)));

     // The image lookup is empty when no record exists, so the marker S/N stands in for that case
     // and the template is returned with its file URL untouched. Otherwise the stored URL is set
     // on the template.
     return monoTemplate.flatMap(tem -> obtenerUrlImagen(tem.getId())
        .switchIfEmpty(Mono.just("S/N"))
        .flatMap(imgUrl -> {
          if (imgUrl.equals("S/N")) {
            return Mono.just(tem);
          }else {
            tem.setFileUrl(imgUrl);
            return Mono.just(tem);
          }
        }));
  }

  /**
   * Normalizes a number before sending: it removes spaces, strips a leading plus and replaces a
   * leading 0 with 593. Example: 099 123 4567 becomes 0991234567 and then 593991234567, and +593
   * 99 123 4567 becomes 593991234567.
   */
  private String validatePhoneNumber(String phoneNumber) {
    // cambiar espacios en blanco en vacios
    phoneNumber = phoneNumber.replace(" ", "");

    // verificar el inicio si comienza con un +, si es asi quitar
    if (phoneNumber.startsWith("+")) {
      // Removes every plus sign in the string, but only runs when the number starts with one.
      phoneNumber = phoneNumber.replace("+", "");
    }
    // si empieza con 0 cambiara al prefijo de ecuador
    if (phoneNumber.startsWith("0")) {
      phoneNumber = "593" + phoneNumber.substring(1);
    }

    return phoneNumber;
  }

  @Override
  public Mono<Void> sendMessageFromTemplate(final WhatsAppTemplateRequest request) {
    try {

      ArrayList<ComponentWhatsapp> components = new ArrayList<ComponentWhatsapp>();
      // Header and body components are added only when the request builds them, so a template may
      // go out with either, both or neither.
      ComponentWhatsapp headerCompoent = request.generarHeaderComponent(request.getHeader());
      if (headerCompoent != null) {
        components.add(headerCompoent);
      }

      ComponentWhatsapp bodyComponent = request.generarBodyComponent(request.getBody());
      log.info("Body component: {}", bodyComponent);
      if (bodyComponent != null) {
        components.add(bodyComponent);
      }

      TemplateWhatsApp template =
          new TemplateWhatsApp(request.getTemplateName(), components, request.getLanguage());
      String phoneNumber = this.validatePhoneNumber(request.getNumber());
      WhatsAppCampaignModel campaign = new WhatsAppCampaignModel(phoneNumber, template);

      // Serialized only for the log line below; the API call receives the campaign object itself.
      String campaignJson = objectMapper.writeValueAsString(campaign);

      log.info("Sending template message to numbers, {}", campaignJson);
      log.info("Sending template message to numbers");


      // Resolved before the send so that the same channel value reaches both the success path
      // (conversation state) and the failure path (campaign record).
      String canal_asesor = getCanal(request.getCanal());

      // GUARDAMOS EL CHAT DEL USUARIO
      HistoryConversationItem userHistoryConversation =
          new HistoryConversationItem(phoneNumber, "whatsapp", request.getTemplate(),
              StatusUtil.ST_ASESOR, "CAMPANA", "User");


      // On success the conversation state is updated first, and the user history item is saved
      // only after that completes. An error in either step is logged and passed on.
      return whatsAppService.sendMessageTemplateToWhatsAppAPI(campaign)
          .flatMap(
              response -> {
                log.info("Response from WhatsApp API: {}", response);

                return this.stateConversationService.validateAndUpdateChatFromMetaTemplate(phoneNumber,canal_asesor, request.getTemplate(),request.getCategoria())
                    .then(this.historyConversationItemService.save(userHistoryConversation)).doOnError(e -> log.error("ERROR AL CAMBIAR EL ESTADO", e));
              })
          .doOnError(e -> {
            log.error("Error sending message to " + phoneNumber + ": " + e.getMessage());

            // For HTTP error responses, the response body is read from the exception and logged
            // alongside the message.
            if (e instanceof WebClientResponseException) {
              String errorBody =
                  ((WebClientResponseException) e).getResponseBodyAsString();
              log.error("Error body from WhatsApp API: {}", errorBody);

            }


            // A failed send is kept as a campaign record with send set to false, using the
            // normalized phone number as the conversation id, so that getAllConversationIncident
            // can list it later. doOnError does not swallow the error, so the caller still
            // receives it.
            CampaignModel camp = new CampaignModel();
            // INCIDENCIA EN CAMPAÑA, SEGUIMIENTO A LA CONVERSACION
            camp.setConversationId(phoneNumber);
            camp.setMessageTemplate(request.getTemplate());
            camp.setCategoria(request.getCategoria());
            camp.setCanal(canal_asesor);
            camp.setSend(false);
            // The save is subscribed separately rather than chained, so the returned Mono does not
            // wait for it.
            this.campaignMessageDAO.save(camp).subscribe();
          });
    } catch (Exception e) {
      // Catches failures while building the request, such as JSON serialization, and returns them
      // as an error Mono instead of throwing.
      return Mono.error(e);
    }
  }

  private String getCanal(String codigoCanal) {
    // All five properties are read on each call. Environment returns null for a property that is
    // not set, so the chosen channel can be null.
    String canalDefecto = this.env.getProperty("tsa.canal.callback.default");

    String channel1 = this.env.getProperty("canal.callback.channel1");
    String channel2 = this.env.getProperty("canal.callback.channel2");
    String channel3 = this.env.getProperty("tsa.canal.callback.channel3");
    String channel4 = this.env.getProperty("canal.callback.channel4");

    // Codes 1 to 4 select the matching channel property. Any other code, for example 7, falls back
    // to the default property.
    switch (codigoCanal) {
      case "1":
        return channel1;
      case "2":
        return channel2;
      case "3":
        return channel3;
      case "4":
        return channel4;
      default:
        return canalDefecto;
    }
  }

  @Override
  public Mono<ConversationSummaryResponse> getConversationSummary(final Date fecha_inicio,
      final Date fecha_fin) {
    // Passes the date range straight to the WhatsApp API service with no checks or mapping.
    return whatsAppService.getConversationSummary(fecha_inicio, fecha_fin);
  }

  @Override
  public Mono<List<CampaignModel>> getAllConversationIncident() {
    // Changes each campaign's channel in place to its title when the identifier is in
    // CHANNEL_TITLES; unknown identifiers are left as they are.
    return this.campaignMessageDAO.getAllConversationIncident().map(campaignList -> {
      campaignList.forEach(campaign -> {
        String title = CHANNEL_TITLES.get(campaign.getCanal());
        if (title != null) {
          campaign.setCanal(title);
        }
      });
      return campaignList;
    });
  }

  @Override
  public Mono<ImagenModel> guardarUrlImagen(final String id, final String url) {
    // Links the given id to the URL. obtenerUrlImagen reads it back by the same id, and
    // getTemplateById calls that with template ids.
    final ImagenModel imagen = new ImagenModel(id, url);
    return imagenRepository.save(imagen);
  }

  @Override
  public Mono<String> obtenerUrlImagen(final String id) {
    // Empty when no image record matches the id, which getTemplateById treats as having no image.
    return imagenRepository.findByIdImagen(id)
        .map(ImagenModel::getUrlImagen);
  }

}
