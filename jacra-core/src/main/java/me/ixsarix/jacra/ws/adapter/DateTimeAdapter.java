package me.ixsarix.jacra.ws.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.joda.time.DateTime;

/**
 * JAXB form of a Joda date-time: its ISO 8601 text.
 */
public class DateTimeAdapter extends XmlAdapter<String, DateTime> {

	@Override
	public DateTime unmarshal(String value) {
		return new DateTime(value);
	}

	@Override
	public String marshal(DateTime value) {
		return value.toString();
	}
}
