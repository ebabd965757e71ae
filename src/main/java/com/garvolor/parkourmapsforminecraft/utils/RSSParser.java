/*
 * Parses a whole feed into a DOM and makes one RSSEntry per item element, taking the trimmed text
 * of the first title inside it. An item without a title still yields an entry, whose title stays
 * null. For example, "<item><title> Second </title></item>" gives "Second".
 */
package com.garvolor.parkourmapsforminecraft.utils;

import com.garvolor.parkourmapsforminecraft.models.rss.RSSEntry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the item elements of an RSS feed, in document order. Malformed XML throws.
 */
public class RSSParser {

    public List<RSSEntry> parse(InputSource source) throws Exception {
        // The channel's own title lies outside every item, so it is never read.
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source)
                .getElementsByTagName("item");
        List<RSSEntry> entries = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            NodeList titles = ((Element) items.item(i)).getElementsByTagName("title");
            RSSEntry entry = new RSSEntry();
            if (titles.getLength() > 0) {
                entry.setTitle(titles.item(0).getTextContent().trim());
            }
            entries.add(entry);
        }
        return entries;
    }
}
