/*
 * Declares one visit overload per concrete element class so that a renderer can handle each
 * element type in its own method, with Visitable.accept as the entry point an element exposes.
 * Java picks an overload from the argument's compile-time type, so the element side must pass a
 * reference of its concrete class to reach the matching method.
 */
package com.evdedex.messaging.structuredcontent.visitor;

import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.LinkElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.WebViewElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;

/**
 * Interface for instantiating the rendering view for each element 
 */
public interface ElementVisitor {

    void visit(LayoutElement layoutElement);

    void visit(TextElement textElement);

    void visit(LinkElement linkElement);

    void visit(ButtonElement buttonElement);

    void visit(ImageElement imageElement);

    void visit(MapElement mapElement);

    /**
     * LinkElement and WebViewElement have overloads here although ElementParser never builds
     * either one.
     */
    void visit(WebViewElement webViewElement);

    void visit(CarouselElement carouselElement);

    void visit(QuickRepliesElement quickRepliesElement);
}
