/*
 * Serves campaign data as Reactor Monos in three ways: it returns a per-day report for a date
 * range, forwards Meta events to the campaigns API only when at least one change carries statuses,
 * and looks up the latest agent user name for a conversation. Reads go to the DAO and outbound
 * calls to the API service, and the class keeps no mutable state.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.DTO.DailyCountDTO;
import com.lanvedor.tws2.Repository.Services.CampaignMessageDAO;
import com.lanvedor.tws2.client.campanas.service.ApiCampanasService;
import com.lanvedor.tws2.data.events.UserResponse;
import com.lanvedor.tws2.service.CampaignService;
import com.lanvedor.tws2.utils.Utils;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class CampaignServiceImpl implements CampaignService {

    private static final Logger log = LoggerFactory.getLogger(CampaignServiceImpl.class);


    private final CampaignMessageDAO campaignMessageDAO;
    private final ApiCampanasService apiCampanasService;

    @Override
    public Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin) {
        // The DAO's rows are gathered into one list so the utility can see the whole report
        // together with both range bounds.
        return campaignMessageDAO.obtenerReporteDiario(inicio, fin)
                .collectList()
                .map(lista -> Utils.completarDiasFaltantes(lista, inicio, fin));
    }

    @Override
    public Mono<Void> notifyMessageStatuses(UserResponse metaEvent) {
        // Exceptions raised while walking the event, such as a null entry or changes list, are
        // logged and returned as Mono.error instead of being thrown to the caller.
        try {
            List<UserResponse.Entry> listEntries = metaEvent.getEntry();
            boolean shouldNotify = false;

            for (UserResponse.Entry entry : listEntries) {
                List<UserResponse.Change> changes = entry.getChanges();
                for (UserResponse.Change change : changes) {
                    UserResponse.Value value = change.getValue();
                    if (value != null && value.getStatuses() != null && !value.getStatuses().isEmpty()) {
                        shouldNotify = true;
                        break;
                    }
                }
                // The inner break only leaves the changes loop, so this second check is what ends
                // the outer scan after a match.
                if (shouldNotify) {
                    break;
                }
            }

            if (shouldNotify) {
                // The whole event is forwarded, not only the change that matched.
                return apiCampanasService.notifyStatusesMessages(metaEvent);
            } else {
                // An event with no status updates completes empty and makes no outbound call.
                return Mono.empty();
            }
        } catch (Exception e) {
            log.error("Error procesando evento de meta", e);
            return Mono.error(e);
        }
    }

    @Override
    public Mono<String> getLatestAgentUserName(String conversationId, String canal) {
        return campaignMessageDAO.getLatestAgentUserName(conversationId, canal);
    }

    public CampaignServiceImpl(final CampaignMessageDAO campaignMessageDAO,
                               final ApiCampanasService apiCampanasService) {
        this.campaignMessageDAO = campaignMessageDAO;
        this.apiCampanasService = apiCampanasService;
    }


}
