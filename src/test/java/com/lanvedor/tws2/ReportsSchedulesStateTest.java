/*
 * Covers the response-time report endpoints, the schedule and agent endpoints backed by TSA, and
 * the conversation-state endpoints. Report tests save ReportTimeResponse documents directly and
 * override the TSA schedule path with a week whose weekend is closed, then check grouped averages
 * in the JSON answers. State tests post events to /state/updateStateConversation and check the
 * stored StateConversation together with the outside calls that were made, or that none were.
 */
package com.lanvedor.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Documents.ReportTimeResponse;
import com.lanvedor.tws2.Documents.StateConversation;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;

/** Response-time reports over TSA's schedules, schedules and agents, conversation state. */
class ReportsSchedulesStateTest extends IntegrationTest {

    /**
     * %s splices extra fields after endDate, so anything passed in must start with a comma; an
     * empty string gives the plain range.
     */
    static final String RANGE = "{\"initDate\":\"2024-01-08\",\"endDate\":\"2024-01-20\"%s}";

    /** Monday to Friday 09:00 to 18:00; Saturday (6) and Sunday (0) closed. */
    static void weekSchedule() {
        // One entry per day_of_week from 0 to 6. Open days give opening and closing times as
        // separate hour and minute fields.
        answer("/tsa/reports/schedules/1", IntStream.rangeClosed(0, 6).mapToObj(day -> day == 0 || day == 6
                        ? "{\"day_of_week\":%d,\"closed_all_day\":true}".formatted(day)
                        : "{\"day_of_week\":%d,\"closed_all_day\":false,\"open_hour\":9,\"open_minutes\":0,\"close_hour\":18,\"close_minutes\":0}".formatted(day))
                .collect(Collectors.joining(",", "[", "]")));
    }

    /** Times are stored in UTC; the reports read them in Ecuador (UTC-5). */
    void record(String id, String agent, String user, String answered) {
        // The unanswered flag is true exactly when answered is null, and the message texts are
        // fixed.
        save(new ReportTimeResponse(id, "hola", LocalDateTime.parse(user), "buenas",
                answered == null ? null : LocalDateTime.parse(answered), answered == null, agent));
    }

    void records() {
        weekSchedule();
        // r1 takes 600 seconds and r2 takes 1200 seconds, both answered on the day they were
        // asked.
        record("r1", "ana@tws.ec", "2024-01-10T15:00:00", "2024-01-10T15:10:00");
        record("r2", "luis@tws.ec", "2024-01-10T16:00:00", "2024-01-10T16:20:00");
        // Friday 17:00 to Monday 09:30 in Ecuador: one hour on Friday and half an hour on Monday.
        record("r3", "ana@tws.ec", "2024-01-12T22:00:00", "2024-01-15T14:30:00");
        // r4 has no answer, so it counts only as unanswered.
        record("r4", "ana@tws.ec", "2024-01-11T15:00:00", null);
    }

    void updateState(String body) {
        // Asserts 200 only; callers then read the stored state and the recorded calls.
        post("/state/updateStateConversation", body).expectStatus().isOk();
    }

    @Test
    void responseTimesAreGroupedByKindAndDay() {
        records();

        // Same day: (600 + 1200) / 2 = 900 over two records. Different day counts open hours only:
        // one hour on Friday (3600) plus half an hour on Monday (1800) gives 5400, shown as
        // 01:30:00. Unanswered records show - as their time.
        post("/report-time-response", RANGE.formatted("")).expectStatus().isOk().expectBody()
                .jsonPath("$.mismoDia[0].fecha").isEqualTo("2024-01-10")
                .jsonPath("$.mismoDia[0].tiempoPromedioSegundos").isEqualTo(900)
                .jsonPath("$.mismoDia[0].cantidad").isEqualTo(2)
                .jsonPath("$.diferenteDia[0].fecha").isEqualTo("2024-01-12")
                .jsonPath("$.diferenteDia[0].tiempoPromedioSegundos").isEqualTo(5400)
                .jsonPath("$.diferenteDia[0].tiempoPromedioHHMMSS").isEqualTo("01:30:00")
                .jsonPath("$.sinRespuesta[0].fecha").isEqualTo("2024-01-11")
                .jsonPath("$.sinRespuesta[0].tiempoPromedioHHMMSS").isEqualTo("-");

        // The request for the schedule carries the report range.
        assertThat(sent("/tsa/reports/schedules/1").get(0).json().get("initDate").asText()).isEqualTo("2024-01-08");
    }

    @Test
    void responseTimesOfOneAgent() {
        records();

        // Filtering on the first agent leaves r1 (600 seconds, 00:10:00) for the same day, plus
        // one different-day record and one unanswered record.
        post("/report-time-response/agent", RANGE.formatted(",\"agentUsername\":\"ana@tws.ec\"")).expectStatus().isOk()
                .expectBody()
                .jsonPath("$.mismoDia[0].tiempoPromedioHHMMSS").isEqualTo("00:10:00")
                .jsonPath("$.mismoDia[0].cantidad").isEqualTo(1)
                .jsonPath("$.diferenteDia[0].cantidad").isEqualTo(1)
                .jsonPath("$.sinRespuesta[0].cantidad").isEqualTo(1);
    }

    @Test
    void averagesForEveryAgentOfTheInbox() {
        records();
        answer("/tsa/agents/1", "{\"payload\":[{\"name\":\"Ana\",\"email\":\"ana@tws.ec\"},{\"name\":\"Eva\",\"email\":\"eva@tws.ec\"}]}");

        // Every agent of the inbox is listed, even one with no records, whose averages are
        // 00:00:00 with a count of 0. JSONPath filters return lists, hence List.of.
        post("/report-time-response/allAgentReportPromedio", RANGE.formatted("")).expectStatus().isOk().expectBody()
                .jsonPath("$.promedios[?(@.email=='ana@tws.ec')].diferenteDia").isEqualTo(List.of("01:30:00"))
                .jsonPath("$.promedios[?(@.email=='ana@tws.ec')].totalSinRespuesta").isEqualTo(List.of(1))
                .jsonPath("$.promedios[?(@.email=='eva@tws.ec')].mismoDia").isEqualTo(List.of("00:00:00"))
                .jsonPath("$.promedios[?(@.email=='eva@tws.ec')].totalMismoDia").isEqualTo(List.of(0));
    }

    @Test
    void schedulesAndAgentsComeFromTsa() {
        answer("/tsa/schedules/1", "[{\"day_of_week\":1,\"open_hour\":9}]");
        answer("/tsa/agents/1", "{\"payload\":[{\"name\":\"Ana\",\"email\":\"ana@tws.ec\"}]}");

        post("/schedules", "{\"account_id\":\"1\",\"inbox_id\":\"5\",\"working_hours\":[{\"day_of_week\":1,\"open_hour\":9}]}")
                .expectStatus().isOk().expectBody(String.class).isEqualTo("Update Schedules");
        client.get().uri("/schedules").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[0].open_hour").isEqualTo(9);
        client.get().uri("/schedules/all_agent_inbox").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[0].email").isEqualTo("ana@tws.ec");

        // This prefix also matches the later GET on /tsa/schedules/1; index 0 is the POST because
        // it was made first.
        JsonNode saved = sent("/tsa/schedules").get(0).json();
        assertThat(saved.get("inbox_id").asText()).isEqualTo("5");
        assertThat(saved.at("/working_hours/0/open_hour").asInt()).isEqualTo(9);
    }

    @Test
    void stateIsReadAndClosed() {
        // Closing sets the state to NORMAL and keeps the callback id.
        save(new StateConversation(FROM, "THINKAGENT", "TWS-VENTAS"));

        client.get().uri("/state/userStateConversation/" + FROM).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.status").isEqualTo("THINKAGENT").jsonPath("$.conversationId").isEqualTo(FROM);
        client.post().uri("/state/updateStateCloseConversation?conversationId=" + FROM).exchange().expectStatus().isOk();

        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", "TWS-VENTAS");
    }

    @Test
    void botLhiaAndCampaignEventsOnlyStoreTheState() {
        // A bot event stores NORMAL and the callback id as given.
        updateState("{\"conversationId\":\"%s\",\"event\":\"bot\",\"callbackId\":\"%s\"}".formatted(FROM, ATENCION));
        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("NORMAL", ATENCION);
        // The event has a leading space and is lower case, yet it yields LHIA, and the callback
        // becomes TWS-ATENCION without being sent.
        updateState("{\"conversationId\":\"%s\",\"event\":\" lhia\"}".formatted(FROM));
        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("LHIA", "TWS-ATENCION");
        updateState("{\"conversationId\":\"%s\",\"event\":\"CAMPANA\"}".formatted(FROM));
        assertThat(conversation().getStateConversation()).isEqualTo("CAMPANA");

        // None of these three events calls an outside service.
        assertThat(SENT).isEmpty();
    }

    @Test
    void asesorWithATsaChannelOpensTheChatInTsa() {
        // With the TSA sales channel, the app opens the chat in TSA with Hola and the nick, and
        // records only the accepted marker in history.
        updateState("{\"conversationId\":\"%s\",\"event\":\"Asesor\",\"callbackId\":\"TWS-VENTAS\",\"nick\":\"Ana\"}".formatted(FROM));

        assertThat(conversation().getStateConversation()).isEqualTo("THINKAGENT");
        JsonNode tsa = sent(TSA + "TWS-VENTAS/messages").get(0).json();
        assertThat(tsa.at("/payload/content").asText()).isEqualTo("Hola");
        assertThat(tsa.get("nick").asText()).isEqualTo("Ana");
        assertThat(all(HistoryConversationItem.class)).extracting(HistoryConversationItem::getMessage)
                .containsExactly("EL CHAT FUE ACEPTADO");
        assertThat(sent(FLOW)).isEmpty();
    }

    @Test
    void asesorWithAnotherChannelGoesThroughTheAdvisorFlow() {
        // With any other callback, the message goes to the flow path, and the nick defaults to
        // Desconocido when none is given.
        updateState("""
                {"conversationId":"%s","event":"ASESOR","callbackId":"%s","initialMessage":"Necesito ayuda"}""".formatted(FROM, COBRANZAS));

        assertThat(conversation().getStateConversation()).isEqualTo("ASESOR");
        JsonNode flow = sent(FLOW).get(0).json();
        assertThat(flow.get("callbackId").asText()).isEqualTo(COBRANZAS);
        assertThat(flow.get("message").asText()).isEqualTo("Necesito ayuda");
        assertThat(flow.get("nick").asText()).isEqualTo("Desconocido");
        assertThat(sent(TSA)).isEmpty();
    }

    @Test
    void unknownEventHandsTheChatToTsaAndAsksToWait() {
        // An unknown event hands the chat to the TSA atención channel and tells the user to wait.
        updateState("{\"conversationId\":\"%s\",\"event\":\"transferir\"}".formatted(FROM));

        assertThat(conversation()).extracting(StateConversation::getStateConversation, StateConversation::getCallbackId)
                .containsExactly("THINKAGENT", "TWS-ATENCION");
        assertThat(sent(TSA + "TWS-ATENCION/messages")).hasSize(1);
        assertThat(sent(WA).get(0).json().at("/text/body").asText())
                .isEqualTo("En un momento un asesor se pondrá en contacto contigo ⏳");
    }

    @Test
    void updateStateWithoutConversationIdIsABadRequest() {
        // Without conversationId the answer is 400, and nothing is stored or sent.
        post("/state/updateStateConversation", "{\"event\":\"ASESOR\"}").expectStatus().isBadRequest();

        assertThat(all(StateConversation.class)).isEmpty();
        assertThat(SENT).isEmpty();
    }
}
