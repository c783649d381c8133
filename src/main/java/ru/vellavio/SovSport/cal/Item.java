/*
 * One feed section, with an optional title and match elements placed directly inside it; either
 * may be null.
 */
package ru.vellavio.SovSport.cal;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name="item")
public class Item {

	@Element(name="title", required=false)
	public String title;

	@ElementList(entry="match", inline=true, required=false)
	public List<Match> matches;
}
