/*
 * Root of the calendar feed; its item elements sit directly under it and may be absent, leaving
 * items null.
 */
package ru.vellavio.SovSport.cal;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Document {
	@ElementList(entry="item", inline=true, required=false)
	public List<Item> items;
}
