/*
 * Mutable holder pairing an event type string with its callback message. Lombok's @Data also
 * generates equals, hashCode and toString from both fields. Where a getter or setter is written
 * out explicitly, Lombok does not generate its own.
 */
package com.lanvedor.tws2.client.tsa.models;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ResponseMessageEvent {
  
	private String eventType;
      
    private CallbackTsaMessage callbackTsaMessage;

	public String getEventType() {
		return eventType;
	}

	public CallbackTsaMessage getCallbackTsaMessage() {
		return callbackTsaMessage;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setCallbackTsaMessage(CallbackTsaMessage callbackTsaMessage) {
		this.callbackTsaMessage = callbackTsaMessage;
	}

	public ResponseMessageEvent(String eventType, CallbackTsaMessage callbackTsaMessage) {
		super();
		this.eventType = eventType;
		this.callbackTsaMessage = callbackTsaMessage;
	}

	/**
	 * The no-argument constructor lets mappers create an empty instance and then fill it through
	 * the setters.
	 */
	public ResponseMessageEvent() {

	}
}
