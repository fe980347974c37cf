/*
 * Parses the country XML string with SAX, using this object as the handler. Each country element
 * is collected into result as a CountryCode, and the list is sorted by CountryCode's natural order
 * once the whole document has been read. Call doParse before getResult. Each call replaces the
 * previous list.
 */
package com.lorvezo.vpn.parser;

import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads resources/data/country.xml, one {@code <country iso tel name/>} per country. This English
 * build shows the English name and sorts by it.
 */
public class CountryParser extends DefaultHandler {

    /**
     * This is null before any parse and after a failed one, while a file with no country elements
     * gives an empty list, so callers can tell failure from emptiness.
     */
    private List<CountryCode> result = null;

    public boolean doParse(String xml, ResourceBundle resources) {
        // A fresh list is needed before parsing, because startElement appends to it.
        result = new ArrayList<>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        } catch (Exception e) {
            LogUtil.e(e);
            // Countries read before the parse error are dropped with the partial list.
            result = null;
            return false;
        }
        Collections.sort(result);
        return true;
    }

    public List<CountryCode> getResult() {
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // qName is compared because the default factory is not namespace-aware, and localName can
        // then be empty. The case-insensitive match also accepts "Country". Other elements, such
        // as a root wrapper, are skipped.
        if (!qName.equalsIgnoreCase("country")) {
            return;
        }
        CountryCode item = new CountryCode();
        // SAX gives null for an attribute that is absent, so a country without iso or tel keeps
        // null here.
        item.isoCode = attributes.getValue("iso");
        item.telCode = attributes.getValue("tel");
        item.english = Tools.toString(attributes.getValue("name"));
        // locName and pinyin both take the English name, so any reader of either field gets the
        // same text.
        item.locName = item.english;
        item.pinyin = item.english;
        result.add(item);
    }
}
