package com.evdedex.messaging;

/**
 * The messaging controller: it holds the SDK's controllers and repositories, and runs its
 * commands. Java callers read its fields directly.
 */
public class Messaging {

    // infra members

    // api members

    // database and repository members

    // network members

}
