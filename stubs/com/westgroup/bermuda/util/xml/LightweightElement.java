package com.westgroup.bermuda.util.xml;

import org.w3c.dom.Element;

/**
 * Stand-in for the Bermuda lightweight DOM element: an element read by LightweightDOMParser.
 */
public class LightweightElement {

	private final Element element;

	LightweightElement(Element element) {
		this.element = element;
	}

	/**
	 * Returns the attribute's value, or null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
