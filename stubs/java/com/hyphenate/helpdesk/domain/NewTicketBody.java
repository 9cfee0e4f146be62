/*
 * Stand-in for the Hyphenate customer-service SDK's NewTicketBody (com.hyphenate.helpdesk.domain): a
 * leave-message ticket as the app writes it, turned into the JSON TicketManager takes with Gson.
 */
package com.hyphenate.helpdesk.domain;

public class NewTicketBody {
    private String content;
    private CreatorBean creator;

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreator(CreatorBean creator) {
        this.creator = creator;
    }

    /** Who wrote the ticket. */
    public static class CreatorBean {
        private String name;
        private String email;
        private String phone;

        public void setName(String name) {
            this.name = name;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
