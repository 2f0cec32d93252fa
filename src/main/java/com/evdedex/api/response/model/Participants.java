package com.evdedex.api.response.model;

import java.util.Arrays;
import java.util.Collection;

/**
 * The participant ids of a conversation or dialog, grouped by role. No array is ever null: a role
 * without participants has an empty one.
 */
public class Participants {

    public String[] CONSUMER = new String[0];
    public String[] ASSIGNED_AGENT = new String[0];
    public String[] MANAGER = new String[0];
    public String[] READER = new String[0];
    public String[] CONTROLLER = new String[0];
    /** every agent id (assigned agent, manager, reader), each once */
    public String[] ALL_AGENTS = new String[0];

    public Participants() {
    }

    /**
     * Adds the ids under the role; a null role adds nothing.
     */
    public void add(String[] ids, ParticipantRole role) {
        // A null ids array is ignored as well, so no role array ever becomes null.
        if (ids == null || role == null) {
            return;
        }
        switch (role) {
            case CONSUMER:
                CONSUMER = append(CONSUMER, ids);
                break;
            case ASSIGNED_AGENT:
                ASSIGNED_AGENT = append(ASSIGNED_AGENT, ids);
                break;
            case MANAGER:
                MANAGER = append(MANAGER, ids);
                break;
            case READER:
                READER = append(READER, ids);
                break;
            case CONTROLLER:
                CONTROLLER = append(CONTROLLER, ids);
                break;
        }
        // Role arrays keep duplicates as given; only ALL_AGENTS skips them. Adding ["a","b"] as
        // READER and then ["a"] as MANAGER leaves ALL_AGENTS as ["a","b"].
        if (role.isAgent()) {
            for (String id : ids) {
                if (!Arrays.asList(ALL_AGENTS).contains(id)) {
                    ALL_AGENTS = append(ALL_AGENTS, new String[]{id});
                }
            }
        }
    }

    /**
     * Ids keep the collection's iteration order; a null collection adds nothing.
     */
    public void add(Collection<String> ids, ParticipantRole role) {
        if (ids != null) {
            add(ids.toArray(new String[0]), role);
        }
    }

    /**
     * @return the ids of every participant of every role, each once
     */
    public String[] extractAllParticipantsIds() {
        // Keeps first-seen order: consumers, assigned agents, managers, readers, then controllers.
        // An id in two roles appears once, under its first role.
        String[] all = new String[0];
        for (String[] ids : new String[][]{CONSUMER, ASSIGNED_AGENT, MANAGER, READER, CONTROLLER}) {
            for (String id : ids) {
                if (!Arrays.asList(all).contains(id)) {
                    all = append(all, new String[]{id});
                }
            }
        }
        return all;
    }

    /**
     * Returns a new array and changes neither input; [a] and [b, c] give [a, b, c].
     */
    private static String[] append(String[] array, String[] ids) {
        String[] result = Arrays.copyOf(array, array.length + ids.length);
        System.arraycopy(ids, 0, result, array.length, ids.length);
        return result;
    }

    @Override
    public String toString() {
        // ALL_AGENTS is left out because it repeats the agent roles.
        return "{ consumer: " + Arrays.toString(CONSUMER) + ", assignedAgent: " + Arrays.toString(ASSIGNED_AGENT)
                + ", manager: " + Arrays.toString(MANAGER)
                + ", reader: " + Arrays.toString(READER) + ", controller: " + Arrays.toString(CONTROLLER) + " }";
    }

    /**
     * A participant's role as the server names it.
     */
    public enum ParticipantRole {
        CONSUMER(false),
        ASSIGNED_AGENT(true),
        MANAGER(true),
        READER(true),
        /**
         * CONTROLLER is not an agent, so controller ids never reach ALL_AGENTS.
         */
        CONTROLLER(false);

        private final boolean mAgent;

        ParticipantRole(boolean agent) {
            mAgent = agent;
        }

        public boolean isAgent() {
            return mAgent;
        }

        /**
         * @param role the role string from the server, in any case
         * @return the role, or null for an empty or unknown one
         */
        public static ParticipantRole getParticipantRole(String role) {
            // Upper-cases first, then matches the exact name, so "reader" gives READER.
            return role == null ? null : parse(role.toUpperCase());
        }

        /**
         * @param role the exact role name
         * @return the role, or null for an unknown one
         */
        public static ParticipantRole parse(String role) {
            for (ParticipantRole participantRole : values()) {
                if (participantRole.name().equals(role)) {
                    return participantRole;
                }
            }
            return null;
        }
    }
}
