/*
 * Declares reactive conversation-state operations: reading a conversation's status and callback
 * id, and validating and updating state from user responses, API text requests or Meta templates.
 * It also covers closing a conversation, setting a state directly, and checking whether a
 * conversation was redirected.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.events.UserResponse;
import com.lanvedor.tws2.data.state.UpdateStateConversationRequest;

import reactor.core.publisher.Mono;

public interface StateConversationService {

    Mono<String> getStatusCoonversation(String conversationId);

    /**
     * May complete empty; AsesorHiperServiceImpl then falls back to a default callback id.
     */
    Mono<String> getCallbackIdFromConversationId(String conversationId);

    Mono<String> validateAndUpdateChatFromUserResponse(UserResponse userResponse);

    Mono<Void> validateStateAsesor(String idConversation) ;

    /**
     * AsesorHiperServiceImpl calls this with ST_ASESOR after campaign messages are sent.
     */
    Mono<Void> validateAndUpdateChat(String conversationId, String status, String callBackId) ;

    Mono<String> validateAndUpdateChatFromApi(TextMessageRequest messageRequest);
    
    Mono<Void> updateStateCloseConversation(String idConversation);
    
    Mono<Void> updateStateConversation(UpdateStateConversationRequest request);

    Mono<Void> validateAndUpdateChatFromMetaTemplate(String conversationId, String canalCallback, String campaignMessage, String categoria);

    Mono<Void> updateStateByConversationId(String conversationId, String status);
    
    Mono<String> validateIfConversationWasRedirectedAndEventIdCloseFromHiper(String conversationId, String stateConversation,
			String callback);

}
