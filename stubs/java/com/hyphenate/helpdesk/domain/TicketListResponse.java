/*
 * Stand-in for the Hyphenate customer-service SDK's TicketListResponse (com.hyphenate.helpdesk.domain):
 * one page of tickets, read with Gson from the JSON TicketManager.getTickets gives.
 */
package com.hyphenate.helpdesk.domain;

import java.util.List;

public class TicketListResponse {
    private List<TicketEntity> entities;

    public List<TicketEntity> getEntities() {
        return entities;
    }
}
