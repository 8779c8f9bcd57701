/*
 * Holds the agent list TSA returns, with each agent's name and email under payload.
 */
package com.lanvedor.tws2.client.tsa.models;

import java.util.List;

import lombok.Data;

@Data
public class AgentInboxResponse {
    private List<AgentInbox> payload;

    @Data
    public static class AgentInbox {
        private String name;
        private String email;
    }
}
