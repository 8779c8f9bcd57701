/*
 * Calls an external TSA HTTP API through Spring's reactive WebClient to post advisor messages,
 * close conversations, read and save schedules, and list agents by inbox. Each method reads its
 * endpoint, account id, token and auth header name from the Spring Environment on every call,
 * builds a new WebClient from the shared builder, and returns a Mono that sends nothing until
 * subscribed. The service keeps no state of its own between calls, so the methods need no
 * particular call order.
 */
package com.lanvedor.tws2.client.tsa.service;

import com.lanvedor.tws2.client.tsa.TsaApiService;
import com.lanvedor.tws2.client.tsa.models.AgentInboxResponse;
import com.lanvedor.tws2.client.tsa.models.DateTimeResponseDTO;
import com.lanvedor.tws2.client.tsa.models.ResponseMessageEvent;
import com.lanvedor.tws2.client.tsa.models.Schedule;
import com.lanvedor.tws2.client.tsa.models.TSAScheduleModel;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Slf4j
@RequiredArgsConstructor
public class TsaApiServiceImpl implements TsaApiService {
    /**
     * Shared builder; build() runs once per request, so each call gets its own WebClient.
     */
    private final WebClient.Builder webClient;
    /**
     * Source of every tsa.api.* setting; each method reads its settings on each call, so they must
     * be set.
     */
    private final Environment env;

    /**
     * Sends the caller's message to the channel given by callbackId and emits the decoded
     * ResponseMessageEvent.
     */
    @Override
    public Mono<ResponseMessageEvent> sendMesssageToAsesor(RequestMessageModel data, String callbackId) {

        log.info("Sending message to THINK SERVICE AGENT");
        String token = env.getProperty("tsa.api.token");
        String tokenHeader = env.getProperty("tsa.api.header");
        // Overwrites the caller's request object: any callback URL already set on it is replaced
        // by the configured one before sending.
        data.setCallbackUrl(env.getProperty("tsa.api.callback.url"));
        String url = env.getProperty("tsa.api.url.messages");
        // Fills the channel placeholder, e.g. "/conversations/{channel}/messages" with callbackId
        // "42" becomes "/conversations/42/messages".
        String API_URL = url.replace("{channel}", callbackId);
        log.info(API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The auth header name itself is configured, and the token is sent under it.
        headers.add(tokenHeader, token);

        log.info("CONNECTING TO TSA -> URL: {} | BODY: {}", API_URL, data);
        // retrieve() turns a 4xx or 5xx reply into an error signal; the flatMap only logs and
        // passes the same event on.
        return this.webClient.build().post().uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(data).retrieve()
                .bodyToMono(ResponseMessageEvent.class)
                .flatMap(responseMessageEvent -> {
                    log.info("response webhook {}", responseMessageEvent);
                    return Mono.just(responseMessageEvent);
                });

    }

    /**
     * Closes the conversation named by identifier with a PUT and emits the raw reply body as text.
     */
    @Override
    public Mono<String> closeConvesation(String identifier) {

        log.info("Closing conversation");
        String accountId = env.getProperty("tsa.api.accountid");
        String token = env.getProperty("tsa.api.token");
        String tokenHeader = env.getProperty("tsa.api.header");

        String url = env.getProperty("tsa.api.close.conversation.url");
        // Fills both placeholders, e.g. "/accounts/{accountId}/conversations/{identifier}" with
        // account "7" and identifier "abc" gives "/accounts/7/conversations/abc".
        String API_URL = url.replace("{identifier}", identifier).replace("{accountId}", accountId);
        log.info(API_URL);

        HttpHeaders headers = new HttpHeaders();
        // No content type is set here because this PUT sends no body.
        headers.add(tokenHeader, token);
        return this.webClient.build().put().uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response webhook close event {}", response);
                    return Mono.just(response);
                });

    }

    /**
     * Posts the date and time filter and expects a JSON array of schedules in reply.
     */
    @Override
    public Mono<List<Schedule>> getScheduleByTSA(DateTimeResponseDTO dateTimeResponseDTO) {
        log.info("Sending request to TSA...");

        String accountId = env.getProperty("tsa.api.accountid");
        String token = env.getProperty("tsa.api.token");
        String tokenHeader = env.getProperty("tsa.api.header");
        String url = env.getProperty("tsa.api.report.time.response.url");
        HttpHeaders headers = new HttpHeaders();
        headers.add(tokenHeader, token);
        // The account id becomes the last path segment, e.g. "/reports" and "7" give "/reports/7";
        // bodyToFlux plus collectList gathers the array into one list, and an empty array gives an
        // empty list.
        return this.webClient.build().post().uri(url + "/" + accountId)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(dateTimeResponseDTO)
                .retrieve()
                .bodyToFlux(Schedule.class)
                .collectList()
                .doOnNext(schedules -> log.info("Received {} schedules from TSA", schedules.size()))
                .doOnError(error -> log.error("Error while calling TSA API: {}", error.getMessage()));
    }

    /**
     * Posts to the bare schedules URL with no account segment, and emits the reply as raw text.
     */
    @Override
    public Mono<String> saveScheduleByTSA(TSAScheduleModel tsaScheduleModel) {
        log.info("Sending request to TSA...");

        String token = env.getProperty("tsa.api.token");
        String tokenHeader = env.getProperty("tsa.api.header");
        String url = env.getProperty("tsa.api.schedules.url");
        log.info("TSA URL: {}", url);
        HttpHeaders headers = new HttpHeaders();
        headers.add(tokenHeader, token);
        return this.webClient.build().post().uri(url)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(tsaScheduleModel)
                .retrieve()
                .bodyToMono(String.class)
                .doOnNext(schedules -> log.info("TSA response: {}", schedules))
                .doOnError(error -> log.error("Error while calling TSA API: {}", error.getMessage()));
    }

    /**
     * Reads the same schedules URL that the save method posts to, but with a GET and the account
     * id appended.
     */
    @Override
    public Mono<Object> getScheduleByTSAData() {
        log.info("Sending request to TSA...");

        String account = env.getProperty("tsa.api.accountid");
        String token = env.getProperty("tsa.api.token");
        String tokenHeader = env.getProperty("tsa.api.header");
        String url = env.getProperty("tsa.api.schedules.url");
        log.info("TSA URL: {}", url);

        HttpHeaders headers = new HttpHeaders();
        headers.add(tokenHeader, token);
        // Decoding to Object.class leaves the JSON untyped, so callers get generic maps and lists
        // rather than a model class.
        return this.webClient.build().get().uri(url + "/" + account)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .bodyToMono(Object.class)
                .doOnNext(schedules -> log.info("TSA response: {}", schedules))
                .doOnError(error -> log.error("Error while calling TSA API: {}", error.getMessage()));
    }

    /**
     * Unwraps the agent inbox envelope so callers receive only its payload list.
     */
    @Override
    public Mono<List<AgentInboxResponse.AgentInbox>> getAllAgentByInboxByTSAData() {
        log.info("Sending request to TSA...");

        String accountId = env.getProperty("tsa.api.accountid");
        String token = env.getProperty("tsa.api.token");
        String tokenHeader = env.getProperty("tsa.api.header");
        String url = env.getProperty("tsa.api.agent.inbox.url");

        HttpHeaders headers = new HttpHeaders();
        headers.add(tokenHeader, token);

        return this.webClient.build().get().uri(url + "/" + accountId)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .bodyToMono(AgentInboxResponse.class)
                .map(AgentInboxResponse::getPayload) // Extraemos solo la lista "payload"
                .doOnNext(schedules -> log.info("Received {} schedules from TSA", schedules.size()))
                .doOnError(error -> log.error("Error while calling TSA API: {}", error.getMessage()));
    }

}
