package com.evdedex.messaging.structuredcontent.visitor;

/**
 * Interface that SimpleElement implements
 */
public interface Visitable {

    /**
     * Implementations call the visit overload for their own type, which picks the rendering method
     * by static type.
     */
    void accept(ElementVisitor visitor);

}
