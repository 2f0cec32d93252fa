package com.evdedex.infra;

/**
 * A unit of work the SDK runs; its result, if any, goes to the callback it was built with.
 */
public interface Command {

    void execute();
}
