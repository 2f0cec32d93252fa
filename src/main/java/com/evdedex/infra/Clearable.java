package com.evdedex.infra;

/**
 * A holder of SDK data that can drop everything it keeps (on logout or clear history).
 */
public interface Clearable {

    void clear();
}
